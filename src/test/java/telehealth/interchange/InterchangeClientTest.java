package telehealth.interchange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.PreferenceUtils;
import callback.InterchangeListener;
import meter.MeterInfo;
import stub.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class InterchangeClientTest {
    private final List<String> replies = new ArrayList<String>();
    private GatewayServer gateway;
    private InterchangeClient client;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayServer.start();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtils.putPreference(context, "TEMP_TELEHEALTH_URL", gateway.siteUrl());
        InterchangeListener listener = (InterchangeListener) Proxy.newProxyInstance(InterchangeListener.class.getClassLoader(),
                new Class<?>[]{InterchangeListener.class}, (proxy, method, args) -> {
                    replies.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
                    return null;
                });
        client = new InterchangeClient(context, listener);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private String reply() throws InterruptedException {
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return replies.remove(0);
    }

    private static String api(String funcCode, String xml) {
        return new ApiRequest("apUser", "apPwd", funcCode, xml, false, false).toXml();
    }

    private static String newPatient(String account, String password) {
        return new PatientCaseRequest("g", "gp", account, account, password, "1980/01/05", "0", "a@example.com",
                "07:00", "08:00", "12:00", "18:00", "23:00", "Carer", "Nick", "1", false, false).buildXml("E01");
    }

    @Test
    public void registersNewAccountOnce() throws Exception {
        client.submitPatient(api("A0001", newPatient("ann", "pw")), false, false);
        assertEquals("onAccountRegistered[00, OK, Stand-in, ann]", reply());
        client.submitPatient(api("A0001", newPatient("ann", "pw")), false, false);
        assertEquals("onAccountRegistered[03, Account already exists, Stand-in, ann]", reply());
    }

    @Test
    public void accountCheckTellsWrongPasswordAndUnknownAccount() throws Exception {
        client.submitPatient(api("A0001", newPatient("ann", "pw")), false, false);
        reply();
        client.queryAccount(api("Q0005", new RegisterRequest("g", "gp", "ann", "pw").toXml()));
        assertEquals("onLoginResult[00, OK, null, Stand-in, 1, ann, 1]", reply());
        client.queryAccount(api("Q0005", new RegisterRequest("g", "gp", "ann", "bad").toXml()));
        assertEquals("onLoginResult[02, Wrong password, , , , , ]", reply());
        client.queryAccount(api("Q0005", new RegisterRequest("g", "gp", "bob", "pw").toXml()));
        assertEquals("onLoginResult[01, Account does not exist, , , , , ]", reply());
    }

    @Test
    public void mappedMetersAreListed() throws Exception {
        client.submitPatient(api("A0001", newPatient("ann", "pw")), false, false);
        reply();
        MeterInfo meter = new MeterInfo();
        meter.setModel("4183");
        meter.setName("SN1");
        client.submitCase(api("A0002", new CaseMeterRequest("g", "gp", "ann", meter, 0).toXml()), false, false);
        assertEquals("onMeterRegistered[00, OK, Stand-in, ann]", reply());
        client.queryMeters(api("Q0004", new LoginRequest("g", "gp", "ann").toXml()));
        assertEquals("onMetersQueried[00, OK, , , , TD4183, 1, SN1, 1122334455667788]", reply());
    }

    @Test
    public void emptyAccountGivesServerErrorCode() throws Exception {
        client.queryAccount(api("Q0005", new RegisterRequest("g", "gp", "", "pw").toXml()));
        assertEquals("onErrorCode[4006]", reply());
    }

    @Test
    public void stoppedGatewayTimesOut() throws Exception {
        gateway.stop();
        client.queryMeters(api("Q0004", new LoginRequest("g", "gp", "ann").toXml()));
        assertEquals("onTimeout[]", reply());
    }
}
