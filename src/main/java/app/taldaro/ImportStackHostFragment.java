package app.taldaro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.peltalin.tdlink.hm.R;

public class ImportStackHostFragment extends Fragment {
    public static final String TAG = ImportStackHostFragment.class
            .getSimpleName();

    /**
     * This instance's child manager, which holds the stack.
     */
    private FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Puts the analysis pager into the stack container as its first fragment, under its own
        // tag for later lookup; a recreated host gets its pager back from the saved state.
        if (savedInstanceState == null) {
            Fragment fragment = AnalysisPagerFragment.newInstance();
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.fragment_stack, fragment,
                    AnalysisPagerFragment.TAG);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
        // Saved only after the first transaction is committed.
        fragmentManager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stack,
                container, false);

        return rootView;
    }
}
