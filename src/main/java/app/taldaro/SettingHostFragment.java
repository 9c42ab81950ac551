/*
 * Container whose layout supplies fragment_stack. On first creation it adds SettingFragment there
 * through its child manager, and the menu and its sub-screens then replace one another in that
 * container.
 */
package app.taldaro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.peltalin.tdlink.hm.R;

public class SettingHostFragment extends Fragment {

    public static final String TAG = SettingHostFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated host gets its menu back from the saved state.
        if (savedInstanceState == null) {
            SettingFragment settingFragment = SettingFragment.newInstance();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The tag "SettingFragment" lets the menu be found again in the child manager.
            transaction.add(R.id.fragment_stack, settingFragment, "SettingFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_stack, container, false);

        return rootView;
    }
}
