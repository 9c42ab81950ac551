/*
 * Settings menu shown inside the fragment_stack container of its parent's child manager, where
 * SettingHostFragment adds it. Menu taps either replace the menu with a sub-screen on the back
 * stack or open a dialog, and canNavigate blocks further taps from the commit until onStart runs
 * again. The static helpers show a help dialog, plus a fresh meter dialog when unpaired, whenever
 * neither a stored meter nor a paired device exists; a helpPromptState of 1 triggers this once on
 * view creation. onDestroyView dismisses the loading and meter dialogs it still holds.
 */
package app.taldaro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.PreferenceUtils;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.view.LoadingDialog;

public class SettingFragment extends Fragment {

    /**
     * False before onStart and after a transaction is committed, so a second tap cannot commit
     * another screen on top.
     */
    private boolean canNavigate;
    private ImageButton importButton;
    private ImageButton uploadServiceButton;
    private ImageButton taldaRoButton;
    private ImageButton dailyRoutineButton;
    private ImageButton meterButton;
    private ImageButton aboutButton;
    /**
     * Replaced by showMeterSettings and by the return value of showHelpIfNeeded, and cleared in
     * onDestroyView.
     */
    public MeterSettingDialog meterDialog;
    LoadingDialog loadingDialog;
    /**
     * Static, so it is shared by all instances and holds the most recent help dialog.
     */
    private static DialogFragment helpDialog;
    /**
     * A value of 1 makes the next onCreateView show help and move the state to 2, so it fires
     * once; 0 and 2 do nothing here.
     */
    public static int helpPromptState = 0;

    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!canNavigate) {
                return;
            }

            int id = v.getId();
            Fragment fragment = null;
            String tag = "";

            // Import and meter open dialogs and leave fragment null, so no transaction runs and
            // canNavigate stays true.
            switch(id) {

                case R.id.iv_import:

                    showLoadingDialog();
                    break;

                case R.id.upload_service:

                    fragment = UploadServiceFragment.newInstance();
                    tag = "UploadServiceFragment";

                    break;

                case R.id.health_target:

                    fragment = TaldaRoFragment.newInstance();
                    tag = "TaldaRoFragment";

                    break;

                case R.id.daily_routine:

                    fragment = DailyRoutineFragment.newInstance();
                    tag = DailyRoutineFragment.TAG;

                    break;

                case R.id.iv_meter:

                    showMeterSettings("");
                    break;

                case R.id.about:

                    fragment = AboutFragment.newInstance();
                    tag = "AboutFragment";
                    break;
            }

            // Every branch that sets a fragment also sets a non-empty tag.
            if (fragment != null && tag.length() > 0) {

                // Uses the parent's child manager, the one that holds this menu, so replace swaps
                // the menu out and back returns to it.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_stack, fragment, tag);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();

                // Cleared only after a real transaction; onStart sets it back when the menu returns.
                canNavigate = false;
            }
        }
    };

    private void showLoadingDialog() {

        // show loading dialog
        loadingDialog = new LoadingDialog(getActivity());
        // Called before show.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.show();
    }

    private void bindViews(View v) {

        importButton = (ImageButton)v.findViewById(R.id.iv_import);
        uploadServiceButton = (ImageButton)v.findViewById(R.id.upload_service);
        taldaRoButton = (ImageButton)v.findViewById(R.id.health_target);
        dailyRoutineButton = (ImageButton)v.findViewById(R.id.daily_routine);
        meterButton = (ImageButton)v.findViewById(R.id.iv_meter);
        aboutButton = (ImageButton)v.findViewById(R.id.about);
    }

    // help is needed while no meter has been set up
    public static boolean shouldShowHelp(MainActivity mainActivity, boolean paired) {

        // Worked cases: paired true skips both lookups and returns false. Unpaired with zero
        // stored meters and two devices gives meterSet true, so it returns false. Zero in both
        // counts returns true.
        boolean meterSet = paired;

        if (!paired) {

            int count = MeterSettingDialog.getMeterCount(mainActivity);

            meterSet = count > 0;

            if (!meterSet) {

                // Falls back to the paired-device count when no meter is stored, so either
                // source having one suppresses help.
                count = MeterSettingDialog.getDeviceCount();
                meterSet = count > 0;
            }
        }

        return !meterSet;
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    private void bindClickListeners() {

        importButton.setOnClickListener(menuClickListener);
        uploadServiceButton.setOnClickListener(menuClickListener);
        taldaRoButton.setOnClickListener(menuClickListener);
        dailyRoutineButton.setOnClickListener(menuClickListener);
        meterButton.setOnClickListener(menuClickListener);
        aboutButton.setOnClickListener(menuClickListener);
    }

    /**
     * Marks help confirmed, opens a fresh meter dialog when unpaired, then shows help over it;
     * closing help notifies that meter dialog. Returns the meter dialog now open, or
     * currentMeterDialog when none was opened.
     */
    public static MeterSettingDialog showHelpIfNeeded(final MainActivity mainActivity, MeterSettingDialog currentMeterDialog, boolean paired) {

        if (shouldShowHelp(mainActivity, paired)) {

            // set help dialog confirmed
            PreferenceUtils.putPreference(mainActivity, "HELP_DIALOG_CONFIRMED", Boolean.TRUE);

            // Only when unpaired, any given dialog is dismissed and replaced. The new one goes on
            // the activity's fragment manager, not a child manager as in showMeterSettings.
            if (!paired) {

                if (currentMeterDialog != null) {

                    currentMeterDialog.dismiss();
                }

                currentMeterDialog = MeterSettingDialog.newInstance(false, "");
                currentMeterDialog.show(mainActivity.getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
            }

            // A final copy for the listener. When paired it is the caller's dialog, which may be
            // null.
            final MeterSettingDialog capturedMeterDialog = currentMeterDialog;

            helpDialog = HelpDialog.newInstance(new HelpDialog.OnHelpDismissListener() {

                @Override
                public void onDismissed() {

                    if (capturedMeterDialog != null) {

                        capturedMeterDialog.onHelpClosed();
                    }
                }
            }, R.layout.help_meter);

            helpDialog.show(mainActivity.getSupportFragmentManager(), "FRAGMENT_HELP_DIALOG");

        }
        return currentMeterDialog;
    }

    /**
     * Replaces any open meter dialog with a new one for the meter's Bluetooth address, then asks for
     * Bluetooth permission if missing.
     */
    public void showMeterSettings(String address) {

        // Dismissing first keeps at most one meter dialog held by this fragment.
        if (meterDialog != null) {

            meterDialog.dismiss();
        }

        meterDialog = MeterSettingDialog.newInstance(true, address);
        meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");

        // request bluetooth permission if not granted yet
        MainActivity mainActivity = (MainActivity)getActivity();

        // Checked after the dialog is already shown, so the permission request appears over it.
        if (!mainActivity.checkBluetoothPermissions()) {

            mainActivity.requestBluetoothPermissions();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // restore its navigation behaviour
        canNavigate = true;

        // Devices without Bluetooth LE get a disabled meter button. The check runs in both onStart
        // and onCreateView.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            meterButton.setEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.setting, container, false);

        bindViews(rootView);
        bindClickListeners();

        final MainActivity mainActivity = (MainActivity)getActivity();

        if (helpPromptState == 1) {

            helpPromptState = 2;

            // Passes false, so the decision rests on the stored meter and device counts.
            meterDialog = showHelpIfNeeded(mainActivity, meterDialog, false);
        }

        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            meterButton.setEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {

        // hide loading dialog upon view destruction
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // hide meter dialog upon view destruction
        if (meterDialog != null) {

            // The dismiss happens only while MainActivity.isResumed is set; either way the
            // reference is cleared below.
            if (MainActivity.isResumed) {

                meterDialog.dismiss();
            }

            meterDialog = null;
        }

        super.onDestroyView();
    }
}
