package listener;

/**
 * Answers of the forgot-password dialog.
 */
public interface ForgetPassListener {
    void onCancel();

    void onSubmit(String account, String email);
}
