package callback;

/**
 * Progress and result of one data interchange request.
 */
public interface DataCallback {
    void onProgress(String requestId, String opCode, Integer... values);

    void onResult(String requestId, String opCode, Object result);
}
