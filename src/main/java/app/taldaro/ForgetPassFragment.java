/*
 * A full-screen dialog that collects an account name and an email address for a password reset. It
 * fills both fields from stored preferences and enables the send button only while both fields
 * hold text. On send it checks the network, validates the fields and passes both values to a
 * ForgetPassListener. The cancel button, the cancel layout and releasing the back key all lead to
 * listener.onCancel. onCreateView sets things up in a fixed order: it resolves the activity and
 * listener, binds the views, attaches the listeners and then loads the saved values, because each
 * step uses fields set by the one before.
 */
package app.taldaro;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.widget.edittext.AEditText;

import listener.ForgetPassListener;
import listener.TextChangeListener;
import app.util.DialogUtils;
import app.util.NetworkUtils;
import app.util.PreferenceUtils;

public class ForgetPassFragment extends FullScreenDialogFragment {

	/**
	 * Assigned in onCreateView; the click handlers and keyboard hiding use it, so they depend on
	 * the view having been created.
	 */
	private MainActivity activity;
	public static final String TAG = ForgetPassFragment.class.getSimpleName();

	private AEditText accountEditText;
	private AEditText emailEditText;
	private Button sendButton;
	private ImageButton cancelButton;
	private RelativeLayout cancelLayout;

	private ForgetPassListener listener;

	 
	/**
	 * One handler serves the send button, the cancel button and the cancel layout. It drops focus
	 * and hides the keyboard first, so no keyboard stays open behind an alert or after cancelling.
	 */
	private View.OnClickListener buttonClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			clearFocusAndHideKeyboard();

			switch (v.getId()) {
			case R.id.btn_send:
				// When there is no network, an alert is shown and the fields are neither validated
				// nor submitted.
				if(!NetworkUtils.isNetworkAvailable(activity)){
					DialogUtils.showAlert(activity, R.string.registeration,  R.string.connet_to_internet, false, null);
				}else{
				// validateFields shows its own alert when a field is empty, so this branch only
				// has to stop.
				if (validateFields())
					submitForm();
				else
					return;
				}
				break;
			// Both cancel views fall through to the same onCancel call.
			case R.id.rl_cancel:
			case R.id.btn_cancel:
				listener.onCancel();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * If the email field is focused it overrides the account field. When neither field has focus,
	 * nothing is cleared and the keyboard is left as it is.
	 */
	private void clearFocusAndHideKeyboard() {
		AEditText tempEditText = null;
		if (accountEditText.isFocused())
			tempEditText = accountEditText;
		if (emailEditText.isFocused())
			tempEditText = emailEditText;

		if (tempEditText != null) {
			tempEditText.clearFocus();
			DialogUtils.hideKeyboard(activity, tempEditText,
					8);
		}
	}

	private void bindViews(View view) {
		accountEditText = (AEditText) view.findViewById(R.id.et_account);
		emailEditText = (AEditText) view.findViewById(R.id.et_email);
		sendButton = (Button) view.findViewById(R.id.btn_send);
		cancelButton = (ImageButton) view.findViewById(R.id.btn_cancel);
		cancelLayout = (RelativeLayout) view.findViewById(R.id.rl_cancel);
	}

	/**
	 * Only non-empty stored values are written into the fields. An empty value leaves the field as
	 * inflated. The account value is then stored back under the same key, which stores an empty
	 * string when nothing was saved.
	 */
	private void loadSavedCredentials() {
		Object accountObject = PreferenceUtils.getPreference(getActivity(),
				"TEMP_USERNAME", "");
		Object emailObject = PreferenceUtils.getPreference(getActivity(),
				"EMAIL", "");
		String account = accountObject.toString();
		String email = emailObject.toString();

		if (!TextUtils.isEmpty(account))
			accountEditText.setText(account);
		if (!TextUtils.isEmpty(email))
			emailEditText.setText(email);

		PreferenceUtils.putPreference(activity, "TEMP_USERNAME",
				account);
	}

	/**
	 * The listener is kept only in a field, not in arguments; a fragment recreated by the system
	 * takes it again from the login dialog that opened it, in onCreateView.
	 */
	public static ForgetPassFragment newInstance(
			ForgetPassListener listener) {
		ForgetPassFragment fragment = new ForgetPassFragment();
		fragment.listener = listener;
		return fragment;
	}

	/**
	 * Must run after bindViews because it uses the bound fields. Both edit texts share one
	 * back-key listener and one text listener.
	 */
	private void setListeners() {

		accountEditText.setOnEditTextImeBackListener(imeBackListener);
		emailEditText.setOnEditTextImeBackListener(imeBackListener);
		accountEditText.setTextWatcherExtendedListener(textWatcher);
		emailEditText.setTextWatcherExtendedListener(textWatcher);
		sendButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener); 
		cancelLayout.setOnClickListener(buttonClickListener);
	}

	/**
	 * Only afterTextChanged does anything: each edit in either field recomputes whether the send
	 * button is enabled.
	 */
	private TextChangeListener textWatcher = new TextChangeListener() { 
		@Override
		public void beforeTextChanged(View field, CharSequence text, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(View field, CharSequence text, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(View field, Editable editable) {
			updateSendButtonState();
		}
	};

	/**
	 * The keyboard back key on a field removes focus and hides the keyboard. It does not close the
	 * dialog.
	 */
	private AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {  
		@Override
		public void onImeBack(AEditText editText, String text) {
			editText.clearFocus();
			DialogUtils.hideKeyboard(activity, editText,
					8);
		}
	};

	/**
	 * The button is enabled only when both fields have at least one character. For example,
	 * account "a" with an empty email disables it. Spaces count as content.
	 */
	private void updateSendButtonState() {
		boolean enabled = true;
		if (accountEditText.getText().length() == 0
				|| emailEditText.getText().length() == 0) {
			enabled = false;
		}
		sendButton.setEnabled(enabled);
	}

	/**
	 * Uses the same emptiness rule as updateSendButtonState but shows an alert on failure. It
	 * returns false without changing the button.
	 */
	private boolean validateFields() {
		if (accountEditText.getText().length() != 0
				&& emailEditText.getText().length() != 0) {
			return true;
		}
		DialogUtils.showAlert(activity, R.string.registeration,
				R.string.callwebservice_fill_field_error, false, null);
		return false;
	}

	/**
	 * The text is passed exactly as typed, without trimming, so leading or trailing spaces reach
	 * onSubmit.
	 */
	public void submitForm() {

		String account = accountEditText.getText().toString();
		String email = emailEditText.getText().toString();

		listener.onSubmit(account, email);
	}


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.forget_pass, container, false);
		activity = (MainActivity) getActivity();
		if (listener == null) {
			listener = ((LoginFragment) getParentFragmentManager().findFragmentByTag(LoginFragment.TAG)).forgetPassListener;
		}
		bindViews(view);
		setListeners();
		// Runs after bindViews and setListeners because it writes into the bound fields.
		loadSavedCredentials();

		// Releasing the back key acts like the cancel button
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// The key listener is called for both the press and the release. The press
					// returns false and the release returns true, so the release is consumed and
					// closing is left to the cancel path. If the cancel layout is not visible,
					// releasing back does nothing.
					if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)
						&& (event.getAction() != KeyEvent.ACTION_DOWN)) {
							 if (cancelLayout.getVisibility() == View.VISIBLE) {
								cancelLayout.performClick();
							}
				 
					return true;
				}
				
					return false;
				}   
			});

		return view;
	}
}
