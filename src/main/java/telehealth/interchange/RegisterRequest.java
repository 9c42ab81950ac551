package telehealth.interchange;

import android.text.TextUtils;

/**
 * Inner XML of Q0005: the state of a patient account, checked with its password.
 */
public class RegisterRequest extends LoginRequest {
    public String patientPassword;

    public RegisterRequest(String account, String password, String pid, String patientPassword) {
        super(account, password, pid);
        this.patientPassword = patientPassword;
    }

    @Override
    protected String moreXml() {
        return String.format("<QPwd>%s</QPwd>", TextUtils.htmlEncode(this.patientPassword));
    }
}
