/*
 * Sends an XML body by HTTP POST to a web service on a background thread, then reduces the XML
 * inside the response's DataInterchangeResult element to a "name=value;name=value" string, or to
 * an "Error:..." code. The constructor derives the endpoint from a stored preference URL.
 * doInBackground does the round trip, the status check and two XML parses, and writes the outcome
 * to the result field. onPostExecute hands that field, not the returned string, to the
 * DataCallback together with the request id and operation code.
 */
package telehealth.interchange;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import analysis.TelehealthUploader;
import callback.DataCallback;
import app.util.HttpClientFactory;
import app.util.PreferenceUtils;

public class DataInterchangeTask extends AsyncTask<String, Integer, String> {
    private final String endpointUrl;
    private final DataCallback callback;
    private final String requestId;
    private final String operationCode;
    private final String operationName;
    private final String requestBody;
    /**
     * Used only as the socket read timeout; the connection timeout is set separately to 120000 ms.
     */
    private final int timeoutMillis = 10000;
    /**
     * The value delivered to the callback. On a successful parse it is assigned only when the
     * flattened text ended in ';', so otherwise it stays null.
     */
    private Object result;
    private boolean showProgress;
    private boolean dismissOnDone;

    public DataInterchangeTask(Context ctx, String requestId, String operationName, String operationCode, String xmlBody, DataCallback cb, boolean showProgress, boolean dismissOnDone) {
        // Anything from "/DeliverData" onward is cut off, matched case-insensitively, so a stored
        // value "base/deliverdata/x" becomes "base" before the service path is appended.
        String baseUrl = PreferenceUtils.getPreference(ctx, "TEMP_TELEHEALTH_URL", "").toString();
        if (baseUrl.toLowerCase(Locale.US).contains("/DeliverData".toLowerCase(Locale.US))) {
            int endIndex = baseUrl.toLowerCase(Locale.US).indexOf("/DeliverData".toLowerCase(Locale.US));
            baseUrl = baseUrl.substring(0, endIndex);
        }
        this.requestId = requestId;
        this.operationCode = operationCode;
        this.requestBody = xmlBody;
        this.operationName = operationName;
        this.showProgress = showProgress;
        this.dismissOnDone = dismissOnDone;
        this.endpointUrl = baseUrl + "/WebService/WS_DataInterchangeService.asmx";
        this.callback = cb;
    }

    // Flattens leaf elements below the node into "name=value;" pairs appended to str.
    private String appendNodeValues(Node node, String str) {
        // Recurses into every child when a node has more than one child; whitespace text nodes
        // count. With exactly one child it emits this node's name and that child's value ("" when
        // the child is an element), then descends into the child. So <A><B>1</B><C>2</C></A> gives
        // "B=1;C=2;", <A><B>x</B></A> gives "A=;B=x;", and an element with no children adds
        // nothing.
        int i = 0;
        if (node != null) {
            NodeList children = node.getChildNodes();
            if (children.getLength() > 0) {
                if (node.getChildNodes().getLength() > 1) {
                    while (i < node.getChildNodes().getLength()) {
                        str = appendNodeValues(node.getChildNodes().item(i), str);
                        i++;
                    }
                } else {
                    String nodeName = node.getNodeName();
                    Node child = node.getChildNodes().item(0);
                    String nodeValue = child.getNodeValue();
                    StringBuilder sb = new StringBuilder();
                    sb.append(str);
                    str = String.format("%s=%s;", nodeName, nodeValue != null ? nodeValue : "");
                    sb.append(str);
                    str = sb.toString();
                    if (child.getChildNodes().getLength() > 0) {
                        str = appendNodeValues(child, str);
                    }
                }
            }
        }
        return str;
    }

    @Override
    protected String doInBackground(String... args) {
        BasicHttpParams basicHttpParams = new BasicHttpParams();
        // The connection may take up to 120 s, but each read waits at most timeoutMillis (10 s).
        HttpConnectionParams.setConnectionTimeout(basicHttpParams, 120000);
        HttpConnectionParams.setSoTimeout(basicHttpParams, this.timeoutMillis);
        // The operation name goes in the "op" query parameter. The operation code is not sent; it
        // only steers parsing and dispatch.
        HttpPost httpPost = new HttpPost(this.endpointUrl + "?op=" + this.operationName);
        ByteArrayEntity entity = new ByteArrayEntity(this.requestBody.getBytes());
        entity.setContentType("text/xml; charset=utf-8");
        httpPost.setEntity(entity);
        HttpClient client = HttpClientFactory.create(basicHttpParams);
        HttpResponse response;
        try {
            // Any failure of the request, not only a timeout, is reported as
            // ERROR_CONNECTION_TIMEOUT.
            response = client.execute(httpPost);
        } catch (Exception e) {
            this.result = "Error:ERROR_CONNECTION_TIMEOUT";
            return "Error:ERROR_CONNECTION_TIMEOUT";
        }

        String shortBody;
        try {
            // Only bodies of at most four bytes are read here for the status check.
            if (response.getEntity().getContentLength() > 0L && response.getEntity().getContentLength() <= 4L) {
                // A body of 1 to 4 bytes, such as a short numeric code, is read byte by byte. An
                // unknown length (-1) or an empty body gives "".
                BufferedInputStream stream = new BufferedInputStream(response.getEntity().getContent());
                ByteArrayBuffer buffer = new ByteArrayBuffer(4);

                int read;
                while (true) {
                    read = stream.read();
                    if (read == -1) {
                        break;
                    }

                    buffer.append((byte) read);
                }

                shortBody = new String(buffer.toByteArray());
            } else {
                shortBody = "";
            }
        } catch (Exception e) {
            this.result = "Error:ERROR_CONNECTION_TIMEOUT";
            return "Error:ERROR_CONNECTION_TIMEOUT";
        }

        String action = "";
        // The uploader's check decides success from the HTTP status and the short body. Only then
        // is the full body parsed.
        if (TelehealthUploader.isUploadSuccess(response.getStatusLine().getStatusCode(), shortBody, true)) {
            try {
                String body = EntityUtils.toString(response.getEntity());
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource source = new InputSource();
                source.setCharacterStream(new StringReader(body));
                Document document = builder.parse(source);
                // The text of the first DataInterchangeResult element is itself an XML document,
                // so it is taken out as a string and parsed again below.
                String resultText = document.getElementsByTagName("DataInterchangeResult").item(0).getChildNodes().item(0).getNodeValue();
                // For Q0005 results, each literal "<QPwd>" opening tag is turned into escaped text
                // before the second parse.
                String resultXml = this.operationCode.startsWith("Q0005") ? resultText.replace("<QPwd>", "&lt;QPwd&gt;") : resultText;
                DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource resultSource = new InputSource();
                resultSource.setCharacterStream(new StringReader(resultXml));
                document = builder.parse(resultSource);
                if (this.operationCode.startsWith("Q")) {
                    NodeList queryResults = document.getElementsByTagName("QueryResult");
                    // Any direct child of QueryResult without its own child gives a null item(0).
                    // The resulting exception is caught and reported as ERROR_XML_PARSE.
                    for (int i = 0; i < document.getElementsByTagName("QueryResult").item(0).getChildNodes().getLength(); i++) {
                        action = action + String.format("%s=%s;",
                                document.getElementsByTagName("QueryResult").item(0).getChildNodes().item(i).getNodeName(),
                                document.getElementsByTagName("QueryResult").item(0).getChildNodes().item(i).getChildNodes().item(0).getNodeValue());
                    }

                    // The walk gives every leaf once, the direct ones of the loop above included.
                    action = this.appendNodeValues(queryResults.item(0), "");
                } else if (this.operationCode.startsWith("A")) {
                    document.getElementsByTagName("AddNewResult");
                    for (int i = 0; i < document.getElementsByTagName("AddNewResult").item(0).getChildNodes().getLength(); i++) {
                        action = action + String.format("%s=%s;", new Object[]{document.getElementsByTagName("AddNewResult").item(0).getChildNodes().item(i).getNodeName(), document.getElementsByTagName("AddNewResult").item(0).getChildNodes().item(i).getChildNodes().item(0).getNodeValue()});
                    }
                }

                // Removes the trailing separator, so "ReCode=0;ReMsg=OK;" becomes
                // "ReCode=0;ReMsg=OK".
                if (action.endsWith(";")) {
                    action = action.substring(0, action.length() - 1);
                    this.result = action;
                }

                return action;
            } catch (Exception e) {
                // Any exception while parsing or walking the response, including a missing result
                // element, ends here and is stored at the end of the method.
                action = "Error:ERROR_XML_PARSE";
            }
        } else {
            // An all-digit short body is reported in place of the HTTP status. A body "105" gives
            // "Error:ERROR_RESPONSE_CODE:105"; status 500 with an empty body gives
            // "Error:ERROR_RESPONSE_CODE:500". InterchangeClient reads the third part as an
            // integer.
            if (shortBody.matches("\\d+")) {
                action = String.format("%s:%s:%s", new Object[]{"Error", "ERROR_RESPONSE_CODE", shortBody});
            } else {
                action = String.format("%s:%s:%s", new Object[]{"Error", "ERROR_RESPONSE_CODE", Integer.valueOf(response.getStatusLine().getStatusCode())});
            }
        }

        this.result = action;
        return action;
    }

    @Override
    protected void onPostExecute(String str) {
        DataCallback cb = this.callback;
        if (cb != null) {
            // Runs on the main thread after doInBackground. It passes the result field, which can
            // differ from str (see the result field).
            cb.onResult(this.requestId, this.operationCode, this.result);
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        DataCallback cb = this.callback;
        if (cb != null) {
            // Forwards progress values with the same id and code used for results.
            cb.onProgress(this.requestId, this.operationCode, values);
        }

    }
}
