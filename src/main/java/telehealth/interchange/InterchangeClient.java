/*
 * Starts DataInterchangeTask requests for six operation codes, all under the request id
 * "ID_DATA_INTER_CHANGE", and acts as their DataCallback. It turns each outcome into a call on an
 * InterchangeListener. "Error:" strings go to the timeout, failure, error-code or cancel hooks.
 * Other results are split into name=value pairs, sorted into fifteen slots, and passed to the
 * listener method chosen by operation code.
 */
package telehealth.interchange;

import android.content.Context;

import com.peltalin.tdlink.hm.R;

import callback.DataCallback;
import callback.InterchangeListener;

public class InterchangeClient implements DataCallback {
    private final Context context;
    private InterchangeListener listener;

    public InterchangeClient(Context context, InterchangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void onProgress(String requestId, String operationCode, Integer... values) {
    }

    @Override
    public void onResult(String requestId, String operationCode, Object result) {
        // A null result, such as a successful parse whose text had no trailing ';', produces no
        // listener call.
        if (result != null) {
            if (result.toString().startsWith("Error:")) {
                String resultText = result.toString();
                if (resultText.startsWith("Error:")) {
                    // "Error:ERROR_RESPONSE_CODE:404" splits into ["Error", "ERROR_RESPONSE_CODE",
                    // "404"]. Only the response-code case reads parts[2], and Integer.valueOf
                    // throws if it is not numeric.
                    String[] parts = resultText.split(":");
                    String errorStr = parts[1];
                    this.context.getString(R.string.callwebservice_unknow);
                    if (errorStr.equals("ERROR_CONNECTION_TIMEOUT")) {
                        this.listener.onTimeout();
                    } else if (errorStr.equals("ERROR_XML_PARSE")) this.listener.onFailure();
                    else if (errorStr.equals("ERROR_RESPONSE_CODE")) this.listener.onErrorCode(Integer.valueOf(parts[2]));
                    else this.listener.onCancel();
                    return;
                }
            }

            // Only results under this request id are decoded, and only while a listener is set.
            if (requestId.equals("ID_DATA_INTER_CHANGE") && this.listener != null) {
                String[] resultArr = result.toString().split(";");
                // Slots by index: 0 ReCode, 1 ReMsg, 2 Caregiver, 3 CName, 4 ReData, 5
                // CaseMeterData, 6 Meter, 7 MeterType, 8 MeterExID, 9 MeterID, 10 GatewayID, 11
                // GroupName, 12 AcctType, 13 AcctAuthName, 14 AcctState. Keys not received stay
                // "".
                String[] parsedValues = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

                // Keys are matched as substrings anywhere in a pair, and the first test in this
                // order wins. The value is the text after the first '='. Slots 0–6 keep the last
                // value seen. Slots 7–10 collect one comma-ended entry per meter, and slots 11–14
                // join repeats with no separator.
                for (int i = 0; i < resultArr.length; ++i) {
                    if (resultArr[i].contains("ReCode=")) parsedValues[0] = resultArr[i].substring(resultArr[i].indexOf('=') + 1);
                    else if (resultArr[i].contains("ReMsg=")) parsedValues[1] = resultArr[i].substring(resultArr[i].indexOf('=') + 1);
                    else if (resultArr[i].contains("Caregiver=")) parsedValues[2] = resultArr[i].substring(resultArr[i].indexOf('=') + 1);
                    else if (resultArr[i].contains("CName=")) parsedValues[3] = resultArr[i].substring(resultArr[i].indexOf('=') + 1);
                    else if (resultArr[i].contains("ReData=")) parsedValues[4] = resultArr[i].substring(resultArr[i].indexOf('=') + 1);
                    else if (resultArr[i].contains("CaseMeterData=")) parsedValues[5] = resultArr[i].substring(resultArr[i].indexOf('=') + 1);
                    else if (resultArr[i].contains("Meter=")) parsedValues[6] = resultArr[i].substring(resultArr[i].indexOf('=') + 1);
                    else if (resultArr[i].contains("MeterType=")) parsedValues[7] = parsedValues[7] + resultArr[i].substring(resultArr[i].indexOf('=') + 1) + ",";
                    else if (resultArr[i].contains("MeterExID=")) parsedValues[8] = parsedValues[8] + resultArr[i].substring(resultArr[i].indexOf('=') + 1) + ",";
                    else if (resultArr[i].contains("MeterID=")) parsedValues[9] = parsedValues[9] + resultArr[i].substring(resultArr[i].indexOf('=') + 1) + ",";
                    else if (resultArr[i].contains("GatewayID=")) parsedValues[10] = parsedValues[10] + resultArr[i].substring(resultArr[i].indexOf('=') + 1) + ",";
                    else if (resultArr[i].contains("GroupName=")) parsedValues[11] = parsedValues[11] + resultArr[i].substring(resultArr[i].indexOf('=') + 1);
                    else if (resultArr[i].contains("AcctType=")) parsedValues[12] = parsedValues[12] + resultArr[i].substring(resultArr[i].indexOf('=') + 1);
                    else if (resultArr[i].contains("AcctAuthName=")) parsedValues[13] = parsedValues[13] + resultArr[i].substring(resultArr[i].indexOf('=') + 1);
                    else if (resultArr[i].contains("AcctState=")) parsedValues[14] = parsedValues[14] + resultArr[i].substring(resultArr[i].indexOf('=') + 1);
                }

                // Drops the trailing comma of the meter lists, so two meters give MeterType
                // "TDa,TDb" rather than "TDa,TDb,".
                for (int i = 7; i <= 10; ++i) {
                    if (parsedValues[i].endsWith(",")) parsedValues[i] = parsedValues[i].substring(0, parsedValues[i].length() - 1);
                }

                // Each operation code picks which slots reach the listener. A code not listed here
                // produces no callback.
                if (operationCode.equals("A0001")) this.listener.onAccountRegistered(parsedValues[0], parsedValues[1], parsedValues[2], parsedValues[3]);
                else if (operationCode.equals("A0005")) this.listener.onGatewayResult(parsedValues[0], parsedValues[1], parsedValues[2], parsedValues[3]);
                else if (operationCode.equals("Q0004")) this.listener.onMetersQueried(parsedValues[0], parsedValues[1], parsedValues[4], parsedValues[5], parsedValues[6], parsedValues[7], parsedValues[8], parsedValues[9], parsedValues[10]);
                else if (operationCode.equals("Q0005")) this.listener.onLoginResult(parsedValues[0], parsedValues[1], parsedValues[4], parsedValues[11], parsedValues[12], parsedValues[13], parsedValues[14]);
                else if (operationCode.equals("A0002")) this.listener.onMeterRegistered(parsedValues[0], parsedValues[1], parsedValues[2], parsedValues[3]);
                else if (operationCode.equals("A0003")) this.listener.onPasswordSent(parsedValues[0], parsedValues[1]);
            }

        }
    }

    /**
     * The two flags fill the task's showProgress and dismissOnDone positions, in that order. The
     * task ignores the execute arguments.
     */
    public void submitCase(String requestXml, boolean dismissOnResult, boolean showResult) {
        new DataInterchangeTask(this.context, "ID_DATA_INTER_CHANGE", "DataInterchange", "A0002", requestXml, this, dismissOnResult, showResult).execute(new String[0]);
    }

    public void submitUpdate(String requestXml, boolean dismissOnResult, boolean showResult) {
        new DataInterchangeTask(this.context, "ID_DATA_INTER_CHANGE", "DataInterchange", "A0005", requestXml, this, dismissOnResult, showResult).execute(new String[0]);
    }

    public void submitPatient(String requestXml, boolean dismissOnResult, boolean showResult) {
        new DataInterchangeTask(this.context, "ID_DATA_INTER_CHANGE", "DataInterchange", "A0001", requestXml, this, dismissOnResult, showResult).execute(new String[0]);
    }

    /**
     * The password, meter-query and account-query requests pass false for both flags.
     */
    public void sendPassword(String requestXml) {
        new DataInterchangeTask(this.context, "ID_DATA_INTER_CHANGE", "DataInterchange", "A0003", requestXml, this, false, false).execute(new String[0]);
    }

    public void queryMeters(String requestXml) {
        new DataInterchangeTask(this.context, "ID_DATA_INTER_CHANGE", "DataInterchange", "Q0004", requestXml, this, false, false).execute(new String[0]);
    }

    public void queryAccount(String requestXml) {
        new DataInterchangeTask(this.context, "ID_DATA_INTER_CHANGE", "DataInterchange", "Q0005", requestXml, this, false, false).execute(new String[0]);
    }
}
