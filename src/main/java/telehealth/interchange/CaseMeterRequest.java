/*
 * Builds an AddNewData XML request that carries account credentials and one meter record for the
 * case given by pid. The constructor only stores values. toXml fills the inner Meter template
 * first and keeps the result in meterXml, then embeds it unescaped into the outer envelope.
 */
package telehealth.interchange;

import android.text.TextUtils;

import meter.MeterInfo;

public class CaseMeterRequest {
    public MeterInfo meter;
    public int meterExId;
    public String account;
    public String password;
    public String meterXml;
    public String pid;

    public CaseMeterRequest(String account, String password, String pid, MeterInfo meter, int meterExId) {
        this.account = account;
        this.password = password;
        this.pid = pid;
        this.meter = meter;
        this.meterExId = meterExId;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<AddNewData>");
        sb.append("<Account>%s</Account>");
        sb.append("<Password>%s</Password>");
        sb.append("<ACase>");
        sb.append("<CaseMeterData PID=\"%s\">%s</CaseMeterData>");
        sb.append("</ACase>");
        sb.append("</AddNewData>");
        StringBuilder meterSb = new StringBuilder();
        meterSb.append("<Meter>");
        meterSb.append("<MeterType>TD%s</MeterType>");
        meterSb.append("<MeterExID>%d</MeterExID>");
        meterSb.append("<MeterID>%s</MeterID>");
        meterSb.append("<GatewayID>1122334455667788</GatewayID>");
        meterSb.append("</Meter>");
        // The meter's model lands after the literal "TD" prefix, and MeterExID is sent one higher
        // than stored, so meterExId 0 is written as 1. Model and name are HTML-escaped so that
        // markup characters cannot break the element.
        this.meterXml = String.format(meterSb.toString(), new Object[]{TextUtils.htmlEncode(this.meter.getModel()), this.meterExId + 1, TextUtils.htmlEncode(this.meter.getName())});
        // Arguments follow the order of the %s slots in the envelope. meterXml is inserted as is
        // because it is already markup, while account, password and pid are escaped. A '%' inside
        // any value is safe because values are format arguments, not part of the template.
        return String.format(sb.toString(), new Object[]{TextUtils.htmlEncode(this.account), TextUtils.htmlEncode(this.password), TextUtils.htmlEncode(this.pid), this.meterXml});
    }
}
