package app.taldaro;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.model.NavigationOrigin;
import app.util.DialogUtils;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;

/**
 * A settings page whose edits are kept until it is left: leaving with changes (back, the title,
 * the tab bar) asks to save, discard or stay, as TaldaRoFragment does.
 */
public abstract class SavePromptFragment extends Fragment {

    /**
     * True while the question is open or an approved tab switch runs; MainActivity's tab code
     * lets the switch through then.
     */
    public boolean saved;

    private Dialog confirmDialog;

    /** For the back button and the title. */
    protected View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestLeave(NavigationOrigin.Back, null);
        }
    };

    public abstract boolean hasChanges();

    /** Stores the edited values. */
    protected abstract void save();

    /** Shows the stored values, dropping the edits. */
    protected abstract void load();

    public void requestLeave(final NavigationOrigin origin, final Object tab) {
        if (!hasChanges()) {
            navigateTo(origin, tab);
            return;
        }
        confirmDialog = DialogUtils.showSaveDialog(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View source) {
                confirmDialog.dismiss();
                saved = false;
                if (source.getId() == R.id.btn_cancel) {
                    return;
                }
                if (source.getId() == R.id.btn_yes) {
                    save();
                } else {
                    load();
                }
                navigateTo(origin, tab);
            }
        });
        saved = true;
    }

    private void navigateTo(NavigationOrigin origin, Object tab) {
        if (origin == NavigationOrigin.Back) {
            getParentFragmentManager().popBackStack();
        } else if (origin == NavigationOrigin.Tab) {
            saved = true;
            getParentFragmentManager().popBackStack();
            ((MainActivity) getActivity()).getTabHost().setCurrentTabByTag(tab.toString());
            saved = false;
        }
    }
}
