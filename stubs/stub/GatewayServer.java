package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the telehealth gateway of the meter maker's partners and for the maker's FAQ web
 * site, on 127.0.0.1 at an ephemeral port. It keeps accounts, their meters and uploaded readings in
 * memory and computes every reply from the requests:
 * <ul>
 * <li>POST .../WebService/WS_DataInterchangeService.asmx: the SOAP envelope of
 * telehealth.interchange.ApiRequest; FuncCode A0001 (new account), A0002 (map a meter), A0005
 * (update an account), A0003 (send a forgotten password to the account's e-mail), Q0004 (meters
 * of an account), Q0005 (account state, checked with the password). Replies: ReCode 00 on
 * success, 01 unknown account, 02 wrong password, 03 account exists, 04 meter mapped to another
 * account, 05 e-mail not the account's; a request it cannot read gets a short code:
 * 4004 unknown FuncCode, 4005 unreadable XML, 4006 an empty required value.</li>
 * <li>POST .../DeliverData/GatewayAPI.aspx: one reading as a form (analysis.TelehealthUploader).
 * Replies 200 stored, 2002 account unknown or meter not mapped to it, 2003 already stored,
 * 2004 bad m_datetime, 4006 empty PID, 4010 account not active.</li>
 * <li>GET /faq/{lang}/faq.txt: the FAQ list, UTF-8, one question a line:
 * group TAB question TAB page (relative to the list's URL); GET /faq/{lang}/{page}: the page.
 * Languages en and zh_TW; any other gives 404.</li>
 * </ul>
 */
public class GatewayServer {

    public static class Account {
        public String password;
        public String email;
        // Q0005 AcctState: 0 disabled, 1 active, 2 locked.
        public String state = "1";
        // meter id to {MeterType, MeterExID}
        public final Map<String, String[]> meters = new LinkedHashMap<String, String[]>();
    }

    private static final String[][] FAQ_EN = {
            {"Meter", "How do I pair my meter?", "pair.html", "Turn Bluetooth on and hold the meter's button until it blinks."},
            {"Meter", "How do I import readings?", "import.html", "Open Settings, Import, and choose your meter."},
            {"Upload", "How do I upload readings?", "upload.html", "Choose your site in Settings, Upload service, then tap Upload."}};
    private static final String[][] FAQ_ZH_TW = {
            {"血糖機", "如何配對血糖機？", "pair.html", "開啟藍牙，按住血糖機按鍵直到閃爍。"},
            {"上傳", "如何上傳量測資料？", "upload.html", "在設定的上傳服務中選擇網站，再按上傳。"}};

    public final Map<String, Account> accounts = new HashMap<String, Account>();
    public final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
    // When set, the interchange calls get this short text with status 503, as from a site that is down.
    public String shortReply;
    private final Map<String, String[][]> faqs = new HashMap<String, String[][]>();
    private HttpServer server;

    public static GatewayServer start() throws IOException {
        GatewayServer gateway = new GatewayServer();
        gateway.faqs.put("en", FAQ_EN);
        gateway.faqs.put("zh_TW", FAQ_ZH_TW);
        gateway.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.server.createContext("/", gateway::handle);
        gateway.server.start();
        return gateway;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // The site URL the app is given (upload settings); the interchange calls derive theirs from it.
    public String siteUrl() {
        return baseUrl() + "/DeliverData/GatewayAPI.aspx";
    }

    public String faqUrl() {
        return baseUrl() + "/faq";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String lower = path.toLowerCase(Locale.US);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            if (lower.endsWith("/webservice/ws_datainterchangeservice.asmx")) {
                interchange(exchange, body);
            } else if (lower.endsWith("/deliverdata/gatewayapi.aspx")) {
                reply(exchange, 200, "text/plain", upload(parseForm(body)));
            } else if (lower.startsWith("/faq/")) {
                faq(exchange, path.substring(5).split("/"));
            } else {
                reply(exchange, 404, "text/plain", "Not found");
            }
        }
    }

    private void interchange(HttpExchange exchange, String body) throws IOException {
        if (shortReply != null) {
            reply(exchange, 503, "text/plain", shortReply);
            return;
        }
        Element data;
        String func;
        try {
            Document envelope = parse(body);
            func = text(envelope.getDocumentElement(), "FuncCode");
            data = parse(text(envelope.getDocumentElement(), "XmlData")).getDocumentElement();
        } catch (Exception e) {
            reply(exchange, 200, "text/plain", "4005");
            return;
        }
        String result;
        if (func.equals("A0001")) {
            result = addAccount(text(data, "PAcct"), text(data, "PPwd"), text(data, "PEMail"));
        } else if (func.equals("A0002")) {
            Element caseMeter = (Element) data.getElementsByTagName("CaseMeterData").item(0);
            result = caseMeter == null ? null : mapMeter(caseMeter.getAttribute("PID"), text(data, "MeterType"),
                    text(data, "MeterExID"), text(data, "MeterID"));
        } else if (func.equals("A0003")) {
            result = sendPassword(text(data, "PID"), text(data, "PEMail"));
        } else if (func.equals("A0005")) {
            result = updateAccount(text(data, "PID"), text(data, "PPwd"), text(data, "PEMail"));
        } else if (func.equals("Q0004")) {
            result = queryMeters(text(data, "PID"));
        } else if (func.equals("Q0005")) {
            result = queryAccount(text(data, "PID"), text(data, "QPwd"));
        } else {
            reply(exchange, 200, "text/plain", "4004");
            return;
        }
        if (result == null) {
            reply(exchange, 200, "text/plain", "4006");
            return;
        }
        String escaped = escape(result);
        reply(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<DataInterchangeResponse xmlns=\"http://tempuri.org/\"><DataInterchangeResult>" + escaped
                + "</DataInterchangeResult></DataInterchangeResponse></soap:Body></soap:Envelope>");
    }

    private String addAccount(String pid, String password, String email) {
        if (pid.isEmpty() || password.isEmpty()) return null;
        if (accounts.containsKey(pid)) return added("03", "Account already exists", pid);
        Account account = new Account();
        account.password = password;
        account.email = email;
        accounts.put(pid, account);
        return added("00", "OK", pid);
    }

    private String mapMeter(String pid, String type, String exId, String meterId) {
        if (pid.isEmpty() || meterId.isEmpty()) return null;
        if (!accounts.containsKey(pid)) return added("01", "Account does not exist", pid);
        for (Map.Entry<String, Account> other : accounts.entrySet()) {
            if (!other.getKey().equals(pid) && other.getValue().meters.containsKey(meterId)) {
                return added("04", "Meter is mapped to another account", pid);
            }
        }
        accounts.get(pid).meters.put(meterId, new String[]{type, exId});
        return added("00", "OK", pid);
    }

    private String updateAccount(String pid, String password, String email) {
        if (pid.isEmpty()) return null;
        Account account = accounts.get(pid);
        if (account == null) return added("01", "Account does not exist", pid);
        if (!password.isEmpty()) account.password = password;
        if (!email.isEmpty()) account.email = email;
        return added("00", "OK", pid);
    }

    private String sendPassword(String pid, String email) {
        if (pid.isEmpty() || email.isEmpty()) return null;
        Account account = accounts.get(pid);
        if (account == null) return added("01", "Account does not exist", pid);
        if (!email.equalsIgnoreCase(account.email)) return added("05", "E-mail does not match the account", pid);
        return added("00", "OK", pid);
    }

    private String queryMeters(String pid) {
        if (pid.isEmpty()) return null;
        Account account = accounts.get(pid);
        if (account == null) return "<QueryResult><ReCode>01</ReCode><ReMsg>Account does not exist</ReMsg></QueryResult>";
        StringBuilder meters = new StringBuilder();
        for (Map.Entry<String, String[]> meter : account.meters.entrySet()) {
            meters.append("<Meter><MeterType>").append(meter.getValue()[0]).append("</MeterType><MeterExID>")
                    .append(meter.getValue()[1]).append("</MeterExID><MeterID>").append(meter.getKey())
                    .append("</MeterID><GatewayID>1122334455667788</GatewayID></Meter>");
        }
        String caseMeters = meters.length() == 0 ? "<CaseMeterData/>" : "<CaseMeterData>" + meters + "</CaseMeterData>";
        return "<QueryResult><ReCode>00</ReCode><ReMsg>OK</ReMsg><ReData>" + caseMeters + "</ReData></QueryResult>";
    }

    private String queryAccount(String pid, String password) {
        if (pid.isEmpty()) return null;
        Account account = accounts.get(pid);
        if (account == null) return "<QueryResult><ReCode>01</ReCode><ReMsg>Account does not exist</ReMsg></QueryResult>";
        if (!account.password.equals(password)) return "<QueryResult><ReCode>02</ReCode><ReMsg>Wrong password</ReMsg></QueryResult>";
        return "<QueryResult><ReCode>00</ReCode><ReMsg>OK</ReMsg><ReData><GroupName>Stand-in</GroupName>"
                + "<AcctType>1</AcctType><AcctAuthName>" + escape(pid) + "</AcctAuthName><AcctState>" + account.state
                + "</AcctState></ReData></QueryResult>";
    }

    private static String added(String code, String message, String pid) {
        return "<AddNewResult><ReCode>" + code + "</ReCode><ReMsg>" + message + "</ReMsg>"
                + "<Caregiver>Stand-in</Caregiver><CName>" + escape(pid) + "</CName></AddNewResult>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String upload(Map<String, String> reading) {
        String pid = reading.getOrDefault("PID", "");
        if (pid.isEmpty()) return "4006";
        try {
            Long.parseLong(reading.getOrDefault("m_datetime", ""));
        } catch (NumberFormatException e) {
            return "2004";
        }
        Account account = accounts.get(pid);
        if (account == null || !account.meters.containsKey(reading.getOrDefault("device_id", ""))) return "2002";
        if (!account.state.equals("1")) return "4010";
        for (Map<String, String> record : records) {
            if (record.get("PID").equals(pid) && record.get("device_id").equals(reading.get("device_id"))
                    && record.get("m_type").equals(reading.get("m_type"))
                    && record.get("m_datetime").equals(reading.get("m_datetime"))
                    && record.get("value_1").equals(reading.get("value_1"))) {
                return "2003";
            }
        }
        records.add(reading);
        return "200";
    }

    private void faq(HttpExchange exchange, String[] parts) throws IOException {
        String[][] faq = faqs.get(parts[0]);
        if (faq != null && parts.length == 2) {
            if (parts[1].equals("faq.txt")) {
                StringBuilder list = new StringBuilder();
                for (String[] item : faq) {
                    list.append(item[0]).append('\t').append(item[1]).append('\t').append(item[2]).append('\n');
                }
                reply(exchange, 200, "text/plain; charset=utf-8", list.toString());
                return;
            }
            for (String[] item : faq) {
                if (item[2].equals(parts[1])) {
                    reply(exchange, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>"
                            + item[1] + "</title></head><body><h1>" + item[1] + "</h1><p>" + item[3] + "</p></body></html>");
                    return;
                }
            }
        }
        reply(exchange, 404, "text/plain", "Not found");
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    // The text of the first element with that name, "" when there is none.
    private static String text(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        Node node = nodes.getLength() > 0 ? nodes.item(0) : null;
        return node == null ? "" : node.getTextContent().trim();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
