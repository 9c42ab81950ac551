/*
 * Holds the caller's credentials and a patient's profile, and renders them as an AddNewData XML
 * request with one Case element. buildXml assembles a format template with sixteen %s slots and
 * fills them in order from the fields in one String.format call.
 */
package telehealth.interchange;

import android.text.TextUtils;

public class PatientCaseRequest {
    public String account,
            password,
            pid,
            birthday,
            sex,
            email,
            getUpTime,
            breakfastTime,
            lunchTime,
            dinnerTime,
            sleepTime,
            firstName,
            lastName,
            diabetesType,
            patientAccount,
            patientPassword;
    private boolean enabled, verified;


    public PatientCaseRequest(String account, String password, String pid, String patientAccount, String patientPassword, String bday, String sex, String email, String getUpTime, String breakfastTime, String lunchTime, String dinnerTime, String sleepTime, String firstName, String lastName, String diabetesType, boolean enabled, boolean verified) {
        this.account = account;
        this.password = password;
        this.pid = pid;
        this.patientAccount = patientAccount;
        this.patientPassword = patientPassword;
        this.birthday = bday;
        this.sex = sex;
        this.email = email;
        this.getUpTime = getUpTime;
        this.breakfastTime = breakfastTime;
        this.lunchTime = lunchTime;
        this.dinnerTime = dinnerTime;
        this.sleepTime = sleepTime;
        this.firstName = firstName;
        this.lastName = lastName;
        this.diabetesType = diabetesType;
        this.enabled = enabled;
        this.verified = verified;
    }

    public String buildXml(String groupName) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<AddNewData>");
        sb.append("<Account>%s</Account>");
        sb.append("<Password>%s</Password>");
        sb.append("<ACase>");
        sb.append("<Case>");
        sb.append("<PID>%s</PID>");
        sb.append("<PAcct>%s</PAcct>");
        sb.append("<PPwd>%s</PPwd>");
        // The PSAID element is added only when groupName is non-empty. Otherwise it is left out
        // entirely, not sent empty.
        if (!TextUtils.isEmpty(groupName))
            sb.append(String.format("<PSAID>%s</PSAID>",TextUtils.htmlEncode(groupName)).replace("%", "%%"));
        sb.append("<PTZ></PTZ>");
        sb.append("<PName></PName>");
        sb.append("<PFName>%s</PFName>");
        sb.append("<PLName>%s</PLName>");
        sb.append("<PBirthday>%s</PBirthday>");
        sb.append("<PSex>%s</PSex>");
        sb.append("<PHeight></PHeight>");
        sb.append("<PWeight></PWeight>");
        sb.append("<PTel1></PTel1>");
        sb.append("<PTel2></PTel2>");
        sb.append("<PEMail>%s</PEMail>");
        sb.append("<PTGetUp>%s</PTGetUp>");
        sb.append("<PTBreakfast>%s</PTBreakfast>");
        sb.append("<PTLunch>%s</PTLunch>");
        sb.append("<PTDinner>%s</PTDinner>");
        sb.append("<PTSleep>%s</PTSleep>");
        sb.append("<PAddr></PAddr>");
        // diabetesType follows a literal "0", so "2" is sent as "02".
        sb.append("<PDiaType DTNote=\"\">0%s</PDiaType>");
        sb.append("<PRaceNo RaceNote=\"\"></PRaceNo>");
        sb.append("</Case>");
        sb.append("</ACase>");
        sb.append("</AddNewData>");
        // Arguments must stay in the same order as the %s slots. Adding a slot means inserting its
        // argument at the matching position. Name, account, password and email values are
        // HTML-escaped, while birthday, sex, the five times and diabetesType are inserted as
        // given.
        return String.format(sb.toString(), new Object[]{TextUtils.htmlEncode(this.account), TextUtils.htmlEncode(this.password), TextUtils.htmlEncode(this.pid), TextUtils.htmlEncode(this.patientAccount), TextUtils.htmlEncode(this.patientPassword), TextUtils.htmlEncode(this.firstName), TextUtils.htmlEncode(this.lastName), this.birthday, this.sex, TextUtils.htmlEncode(this.email),
        this.getUpTime, this.breakfastTime, this.lunchTime, this.dinnerTime, this.sleepTime, this.diabetesType});
    }
}
