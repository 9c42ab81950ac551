/*
 * A dialog fragment base that removes the title bar and applies the second full-screen dialog
 * theme in onCreate, before the dialog is built.
 */
package app.taldaro;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.peltalin.tdlink.hm.R;

public class FullScreenDialog2Fragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog2);
	}
}
