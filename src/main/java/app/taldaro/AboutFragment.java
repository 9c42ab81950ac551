/*
 * Shows the about screen with a demo-mode checkbox and saves it through SavePromptFragment's load,
 * hasChanges and save cycle. load copies the DEMO_MODE preference into the box, hasChanges
 * compares box and preference, and save writes the preference, has DemoDataManager start and
 * refresh the demo when the box is on, and then asks MainActivity to refresh its data.
 */
package app.taldaro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import analysis.DemoDataManager;
import app.util.DatabaseHelper;
import app.util.PreferenceUtils;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;

/**
 * About the app, with the demo mode switch: in demo mode every screen shows sample readings.
 */
public class AboutFragment extends SavePromptFragment {

    private CheckBox demoModeBox;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.about, container, false);
        root.findViewById(R.id.btn_back).setOnClickListener(backClickListener);
        root.findViewById(R.id.tv_title).setOnClickListener(backClickListener);
        demoModeBox = (CheckBox) root.findViewById(R.id.cb_demo_mode);
        load();
        return root;
    }

    private boolean isDemoMode() {
        // The preference comes back as an Object, so toString and Boolean.valueOf turn a stored
        // true or "true" into true and anything else into false.
        return Boolean.valueOf(PreferenceUtils.getPreference(getActivity(), "DEMO_MODE", false).toString());
    }

    @Override
    protected void load() {
        demoModeBox.setChecked(isDemoMode());
    }

    @Override
    public boolean hasChanges() {
        return demoModeBox.isChecked() != isDemoMode();
    }

    @Override
    protected void save() {
        boolean demoMode = demoModeBox.isChecked();
        PreferenceUtils.putPreference(getActivity(), "DEMO_MODE", demoMode);
        // Turning demo mode off only writes the preference; MainActivity is refreshed in both
        // cases.
        if (demoMode) {
            // fresh sample readings each time the demo starts
            DemoDataManager demo = new DemoDataManager(DatabaseHelper.getInstance(getActivity()).getDatabase(), true);
            demo.startDemo(getActivity(), true);
            demo.refreshDemo(getActivity());
        }
        ((MainActivity) getActivity()).refreshDemoData();
    }
}
