/*
 * Builds a QueryData XML string holding the account, the password and the PID, followed by
 * whatever moreXml adds; RegisterRequest overrides moreXml to append a QPwd element.
 */
package telehealth.interchange;

import android.text.TextUtils;

/**
 * Inner XML of Q0004: the meters mapped to a patient account.
 */
public class LoginRequest {
    public String account;
    public String password;
    public String pid;

    public LoginRequest(String account, String password, String pid) {
        this.account = account;
        this.password = password;
        this.pid = pid;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<QueryData>");
        sb.append("<Account>%s</Account>");
        sb.append("<Password>%s</Password>");
        sb.append("<PID>%s</PID>");
        sb.append("%s");
        sb.append("</QueryData>");
        // The fields are escaped and passed as format arguments, so a % or < in them is read
        // neither as format nor as markup. The moreXml text goes in unescaped, so an override must
        // escape its own values, as RegisterRequest does.
        return String.format(sb.toString(), new Object[]{TextUtils.htmlEncode(this.account), TextUtils.htmlEncode(this.password), TextUtils.htmlEncode(this.pid), moreXml()});
    }

    /**
     * Elements a query adds after PID.
     */
    protected String moreXml() {
        return "";
    }
}
