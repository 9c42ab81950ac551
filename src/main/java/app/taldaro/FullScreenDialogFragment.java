/*
 * The dialog base used by ForgetPassFragment. In onCreate it removes the title bar and applies the
 * full-screen dialog theme, before the dialog is built.
 */
package app.taldaro;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.peltalin.tdlink.hm.R;

public class FullScreenDialogFragment extends DialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
	}
}
