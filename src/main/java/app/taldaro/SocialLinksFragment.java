/*
 * Shows a header image and five link rows. Tapping a row opens the matching web page through an
 * ACTION_VIEW intent, and tapping the header pops the parent fragment's child back stack. The
 * network is checked once in onViewCreated and again on every row tap. When offline, a connection
 * alert is shown, and confirming it closes this fragment. onCreateView binds the views and
 * attaches the listeners before onViewCreated runs, so taps already work when the alert appears.
 */
package app.taldaro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import com.peltalin.tdlink.hm.R;

import app.util.NetworkUtils;

public class SocialLinksFragment extends Fragment {

	/**
	 * Set in onViewCreated from the current configuration, then replaced by Locale.US when the
	 * network is available.
	 */
	private Locale locale;

	private ImageView topImage;
	private LinearLayout websiteLayout;
	private LinearLayout youtubeLayout;
	private LinearLayout facebookLayout;
	private LinearLayout twitterLayout;
	private LinearLayout linkedinLayout;

	private String languageCode;
	private boolean offline;

	private View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			closeFragment();
		}
	};

	/**
	 * Ids that match no row return early, so no intent is ever built with a null URL.
	 */
	private View.OnClickListener linkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (isOffline()) {
				showOfflineDialog();
			} else {
				String url = null;

				switch (v.getId()) {
				case R.id.ll_fora_website:
					url = "http://www.company.example/";
					break;
				case R.id.ll_fora_youtube:
					url = "https://www.youtube.com/user/examplecompany";
					break;
				case R.id.ll_fora_facebook:
					url = "https://www.facebook.com/examplecompany";
					break;
				case R.id.ll_fora_twitter:
					url = "https://twitter.com/ExampleCompany";
					break;
				case R.id.ll_fora_linkedin:
					url = "https://www.linkedin.com/company/example-company";
					break;
				default:
					return;
				}

				// The intent names no target package, so the system chooses whichever installed
				// app handles the URL.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		}
	};

	private void bindViews(View view) {
		topImage = (ImageView) view.findViewById(R.id.imageViewTop);
		websiteLayout = (LinearLayout) view.findViewById(R.id.ll_fora_website);
		youtubeLayout = (LinearLayout) view.findViewById(R.id.ll_fora_youtube);
		facebookLayout = (LinearLayout) view
				.findViewById(R.id.ll_fora_facebook);
		twitterLayout = (LinearLayout) view.findViewById(R.id.ll_fora_twitter);
		linkedinLayout = (LinearLayout) view
				.findViewById(R.id.ll_fora_linkedin);
	}

	/**
	 * Always sets Locale.US.
	 */
	private void setDefaultLocale() {
		try {
			locale = Locale.US;
		} catch (Exception ex) {

		}
	}

	private boolean isOffline() {
		Context context = getActivity();
		return !NetworkUtils.isNetworkAvailable(context);
	}

	public static SocialLinksFragment newInstance() {
		SocialLinksFragment fragment = new SocialLinksFragment();
		return fragment;
	}

	private void setClickListeners() {

		topImage.setOnClickListener(closeListener);
		websiteLayout.setOnClickListener(linkClickListener);
		youtubeLayout.setOnClickListener(linkClickListener);
		facebookLayout.setOnClickListener(linkClickListener);
		twitterLayout.setOnClickListener(linkClickListener);
		linkedinLayout.setOnClickListener(linkClickListener);
	}

	/**
	 * The alert is added to this fragment's child fragment manager under a fixed tag. Its confirm
	 * callback closes this fragment.
	 */
	private void showOfflineDialog() {
		BaseFragment.ConnectionAlertDialog dialog = BaseFragment.ConnectionAlertDialog.newInstance();
		dialog.setConfirmListener(new BaseFragment.ConnectionAlertDialog.OnConfirmListener() {

			@Override
			public void onConfirmed(Dialog dialog) {
				closeFragment();
			}
		});

		dialog.show(
				getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Configuration config = getResources().getConfiguration();
		locale = config.locale;
		// Locale.US.getLanguage() is "en", so this is the same value whatever the device
		// configuration.
		languageCode = Locale.US.getLanguage();

		offline = isOffline();
		if (offline) {
			showOfflineDialog();
		} else {
			setDefaultLocale();
		}
	}

	/**
	 * Pops the parent fragment's child back stack, not this fragment's own. This relies on the
	 * fragment being hosted as a child of another fragment.
	 */
	public void closeFragment() {
		getParentFragment().getChildFragmentManager()
				.popBackStack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.faq_us_link, container, false);
		bindViews(view);
		setClickListeners();
		return view;            
	}
}
