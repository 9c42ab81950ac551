package app.taldaro;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.DatabaseHelper;
import app.util.PreferenceUtils;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;

/**
 * The user's meters (the meter-profile table) with their count, and adding a meter by its
 * Bluetooth address: the app reads the meter once in listen mode, which stores its profile.
 */
public class MeterSettingDialog extends NoBorderDialogFragment {

    private EditText addressField;

    /** cancelable false keeps the dialog open until Close is tapped (first run, under the help). */
    public static MeterSettingDialog newInstance(boolean cancelable, String address) {
        MeterSettingDialog dialog = new MeterSettingDialog();
        Bundle args = new Bundle();
        args.putBoolean("CANCELABLE", cancelable);
        args.putString("ADDRESS", address);
        dialog.setArguments(args);
        return dialog;
    }

    /** The meters stored in the meter-profile table (the demo one in demo mode). */
    public static int getMeterCount(Context context) {
        return loadMeters(context).size();
    }

    /** The Bluetooth devices paired with the phone; 0 without Bluetooth or its permission. */
    public static int getDeviceCount() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            return adapter == null ? 0 : adapter.getBondedDevices().size();
        } catch (SecurityException e) {
            return 0;
        }
    }

    /** One line per meter: its id (serial number) and its Bluetooth address. */
    private static List<String> loadMeters(Context context) {
        boolean isDemo = Boolean.valueOf(PreferenceUtils.getPreference(context, "DEMO_MODE", false).toString());
        Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().query(
                isDemo ? "demo_meter_profile" : "meter_profile", new String[] {"device_id", "device_mac"},
                null, null, null, null, "_id");
        List<String> meters = new ArrayList<String>();
        while (cursor.moveToNext()) {
            meters.add(cursor.getString(0) + "  " + cursor.getString(1));
        }
        cursor.close();
        return meters;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(getArguments().getBoolean("CANCELABLE"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meter_setting, container, false);
        List<String> meters = loadMeters(getActivity());
        ((TextView) view.findViewById(R.id.tv_meter_count)).setText(getString(R.string.meter_count, meters.size()));
        ((ListView) view.findViewById(R.id.lv_meter)).setAdapter(
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, meters));
        addressField = (EditText) view.findViewById(R.id.et_meter_address);
        addressField.setText(getArguments().getString("ADDRESS"));
        view.findViewById(R.id.btn_add_meter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMeter();
            }
        });
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    private void addMeter() {
        String address = addressField.getText().toString().trim().toUpperCase(Locale.US);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            addressField.setError(getString(R.string.meter_address_invalid));
            return;
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        dismiss();
        // Listen mode reads only the meter's serial number and model and stores its profile.
        mainActivity.startImportActivity(address, true);
    }

    /** The first-run help has closed: the user goes on with the meter's address. */
    public void onHelpClosed() {
        if (addressField != null) {
            addressField.requestFocus();
        }
    }
}
