package stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the Bluetooth blood-glucose meter. It holds the readings it is given and answers
 * the app over Robolectric's shadowed RFCOMM socket with the meter's line protocol:
 * "SN" gets "SN,serial,model"; "READ" gets one "R,type,value,yyyy-MM-dd HH:mm" line a reading
 * (in the order given, newest first) and "END".
 * A meter that is paired but not switched on accepts the link and never answers; one that is out
 * of reach cannot be connected. Robolectric hands every app socket the same shadow socket, so
 * the app needs BLUETOOTH_CONNECT granted before the meter is switched on.
 */
public class StubMeter {

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final String serial;
    private final String model;
    private final List<String> readings = new ArrayList<String>();

    public StubMeter(String mac, String serial, String model) {
        this.device = ShadowBluetoothDevice.newInstance(mac);
        this.serial = serial;
        this.model = model;
    }

    /** type: GLU (mg/dL), KET, HCT, HB, LAC, UA or CHOL; time: "yyyy-MM-dd HH:mm". */
    public StubMeter addReading(String type, String value, String time) {
        readings.add("R," + type + "," + value + "," + time);
        return this;
    }

    /** Pairs the meter with the phone. */
    public void pair() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    /** The meter answers the app's requests from now on, on a new link (the last one may have been closed). */
    public void switchOn() throws IOException {
        ShadowBluetoothDevice.reset();
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID));
        Thread answering = new Thread(() -> answer(socket), "StubMeter");
        answering.setDaemon(true);
        answering.start();
    }

    /** The meter links to the phone, as the system reports it (ACL_CONNECTED). */
    public void connectTo(Context context) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Every connection attempt of the app fails. */
    public void outOfReach() throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        shadowOf(socket).setConnectException(new IOException("meter out of reach"));
        socket.close();
    }

    private void answer(ShadowBluetoothSocket socket) {
        OutputStream out = socket.getInputStreamFeeder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                socket.getOutputStreamSink(), StandardCharsets.US_ASCII))) {
            for (String request; (request = in.readLine()) != null; ) {
                List<String> answer = new ArrayList<String>();
                if (request.equals("SN")) {
                    answer.add("SN," + serial + "," + model);
                } else if (request.equals("READ")) {
                    answer.addAll(readings);
                    answer.add("END");
                }
                for (String line : answer) {
                    out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
                }
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }
}
