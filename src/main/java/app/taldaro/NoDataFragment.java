/*
 * Empty-state screen whose lifecycle callbacks start the permission flow and, once, move a user
 * with no meters or devices to the settings tab. MainActivity.finishReason is the shared state
 * here. While it is 0, the first onStart or onResume sets it to 1 when checkAllPermissions fails
 * and requests location permissions, or sets it to 2 otherwise.
 */
package app.taldaro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;

public class NoDataFragment extends Fragment {

    ///////////////////////////////////////////////////////////////////////////
    //  Android Classes
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // Same check as onStart but without the Bluetooth request.
        if (activity.finishReason == 0) {
            activity.finishReason = !activity.checkAllPermissions() ? 1 : 2;
            if (activity.finishReason == 1) {
                activity.requestLocationPermissions();
            }
        }
        // After the start dialog, with no meters or devices, the app switches to the settings tab once.
        // helpPromptState 1 stops this from repeating.
        if (activity.startDialogDismissed && (SettingFragment.helpPromptState == 0)) {
            if ((MeterSettingDialog.getMeterCount(activity) == 0) &&
                    (MeterSettingDialog.getDeviceCount() == 0)) {
                SettingFragment.helpPromptState = 1;
                activity.setCurrentTab("TAB_SETTING");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity activity = (MainActivity) getActivity();
        // onStart runs before onResume, so finishReason normally leaves 0 here. With value 2,
        // Bluetooth permissions are also requested if they are missing.
        if (activity.finishReason == 0) {
            activity.finishReason = !activity.checkAllPermissions() ? 1 : 2;
            if (activity.finishReason == 1) {
                activity.requestLocationPermissions();
            } else if (activity.finishReason == 2) {
                if (!activity.checkBluetoothPermissions()) {
                    activity.requestBluetoothPermissions();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.no_data, container, false);
        return view;
    }
}
