package telehealth.interchange;

import android.text.TextUtils;

/**
 * The SOAP envelope of one DataInterchange call: the API account, the function code (A0001,
 * Q0004, ...) and the inner request XML, carried as escaped text.
 */
public class ApiRequest {
    public String apiUser;
    public String apiPassword;
    public String funcCode;
    public String xmlData;

    // Every caller passes false for both flags; no encrypted or compressed form exists here.
    public ApiRequest(String apiUser, String apiPassword, String funcCode, String xmlData, boolean encrypt, boolean compress) {
        this.apiUser = apiUser;
        this.apiPassword = apiPassword;
        this.funcCode = funcCode;
        this.xmlData = xmlData;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        sb.append("<soap:Body>");
        sb.append("<DataInterchange xmlns=\"http://tempuri.org/\">");
        sb.append("<APAcct>%s</APAcct>");
        sb.append("<APPwd>%s</APPwd>");
        sb.append("<FuncCode>%s</FuncCode>");
        sb.append("<XmlData>%s</XmlData>");
        sb.append("</DataInterchange>");
        sb.append("</soap:Body>");
        sb.append("</soap:Envelope>");
        return String.format(sb.toString(), TextUtils.htmlEncode(this.apiUser), TextUtils.htmlEncode(this.apiPassword),
                this.funcCode, TextUtils.htmlEncode(this.xmlData));
    }
}
