package telehealth.interchange;

/**
 * Inner XML of Q0005: the state of a patient account, checked with its password.
 */
public class RegisterRequest {
    public String account;
    public String password;
    public String pid;
    public String patientPassword;

    public RegisterRequest(String account, String password, String pid, String patientPassword) {
        this.account = account;
        this.password = password;
        this.pid = pid;
        this.patientPassword = patientPassword;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<QueryData>");
        sb.append("<Account>%s</Account>");
        sb.append("<Password>%s</Password>");
        sb.append("<PID>%s</PID>");
        sb.append("<QPwd>%s</QPwd>");
        sb.append("</QueryData>");
        return String.format(sb.toString(), new Object[]{this.account, this.password, this.pid, this.patientPassword});
    }
}
