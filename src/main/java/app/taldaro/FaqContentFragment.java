/*
 * Shows FAQ pages in a WebView placed inside a layout that reports its own size changes.
 * loadFaqUrl switches the activity window to resize for the soft keyboard, makes the third tab
 * unfocusable and loads the page. Each finished page hides the search and content backgrounds and
 * shows the FAQ layout. The close button and onStop undo these activity changes: pan mode, a
 * focusable third tab and a visible tab widget. While the layout is shown, its change listener
 * hides the tab widget when the WebView bottom moves up from the first value it recorded.
 */
package app.taldaro;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DialogUtils;

import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import com.peltalin.tdlink.hm.view.KeyboardAwareRelativeLayout;

public class FaqContentFragment extends BaseFragment {

    protected ExpandableListView expandableList;
    protected EditText searchEdit;
    protected ImageButton backButton;
    protected TextView titleText;
    protected RelativeLayout searchBackground;
    protected RelativeLayout contentBackground;
    protected KeyboardAwareRelativeLayout faqContentLayout;
    protected ImageButton closeButton;
    /**
     * 0 means no baseline yet. The first layout change records the WebView bottom here, and
     * nothing in this class resets it.
     */
    protected int keyboardBaseBottom;
    protected WebView faqWebView;
    private MainActivity mainActivity;

    private void bindViews(View view) {

        expandableList = (ExpandableListView)view.findViewById(R.id.elv_content);
        searchEdit = (EditText)view.findViewById(R.id.edit_search);

        backButton = (ImageButton)view.findViewById(R.id.btn_back);
        titleText = (TextView)view.findViewById(R.id.tv_title);
        searchBackground = (RelativeLayout)view.findViewById(R.id.search_background);
        contentBackground = (RelativeLayout)view.findViewById(R.id.content_background);

        faqContentLayout = (KeyboardAwareRelativeLayout)view.findViewById(R.id.faq_content_background);
        closeButton = (ImageButton)view.findViewById(R.id.btn_close);
        faqWebView = (WebView)view.findViewById(R.id.wv_faq_content);
    }

    @Override
    public void onStop() {

        super.onStop();

        mainActivity.setTabWidgetVisibility(View.VISIBLE);
        // restore pan mode for the soft input
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Index 2 assumes the tab widget has at least three tabs; the same index is made
        // unfocusable in loadFaqUrl.
        mainActivity.getTabHost().getTabWidget().getChildAt(2).setFocusable(true);
    }

    protected void setupListeners() {

        faqContentLayout.setOnLayoutChangedListener(layoutChangeListener);

        backButton.setOnClickListener(backClickListener);
        titleText.setOnClickListener(backClickListener);
        closeButton.setOnClickListener(closeClickListener);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void loadFaqUrl(String url) {

        faqWebView.getSettings().setJavaScriptEnabled(true);

        // resize the window for the soft input while the faq is shown
        mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Reversed in onStop and in the close listener, which set the same tab focusable again.
        mainActivity.getTabHost().getTabWidget().getChildAt(2).setFocusable(false);

        faqWebView.requestFocus(View.FOCUS_DOWN);

        // Gives the WebView focus on touch down or up. Returning false still lets the WebView
        // handle the event itself, for scrolling and clicks.
        faqWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int eventAction = event.getAction();

                // take focus on touch down or up
                if (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_UP) {

                    if (!v.hasFocus()) {

                        v.requestFocus();
                    }
                }

                return false;
            }
        });

        faqWebView.setWebViewClient(new WebViewClient() {

            // Runs for every finished page, including pages reached through links.
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // hide search and content background
                faqContentLayout.setVisibility(View.VISIBLE);
                contentBackground.setVisibility(View.INVISIBLE);
                searchBackground.setVisibility(View.INVISIBLE);

                // hide back button
                backButton.setVisibility(View.INVISIBLE);

                // scroll to top
                view.scrollTo(0, 0);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);
                return true;
            }
        });
        faqWebView.loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.faq_content, container, false);

        bindViews(rootView);
        setupListeners();

        // Assigned after the listeners are attached; that order works because the listeners read
        // mainActivity only when they fire. The cast requires the host activity to be
        // MainActivity.
        mainActivity = (MainActivity)getActivity();

        return rootView;
    }

    /**
     * Worked case: the first callback stores a bottom of, say, 1200. A later layout with the
     * keyboard up gives 800, and 1200 > 800 hides the tab widget. A return to 1200 shows it again.
     */
    private KeyboardAwareRelativeLayout.OnLayoutChangedListener layoutChangeListener = new KeyboardAwareRelativeLayout.OnLayoutChangedListener() {

        @Override
        public void onLayoutChanged(boolean sizeChanged, int w, int h, int oldw, int oldh) {

            if (keyboardBaseBottom == 0) {

                keyboardBaseBottom = faqWebView.getBottom();
            }
            else {

                int currentBottom = faqWebView.getBottom();
                int visibility = View.VISIBLE;

                if (keyboardBaseBottom > currentBottom) {

                    visibility = View.INVISIBLE;
                }

                mainActivity.setTabWidgetVisibility(visibility);
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            navigateBack();
        }
    };

    /**
     * Puts back the search view and undoes the window, tab and focus changes made by loadFaqUrl,
     * then hands the WebView to DialogUtils.resetWebView.
     */
    protected View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // show search and content background
            faqContentLayout.setVisibility(View.INVISIBLE);
            searchBackground.setVisibility(View.VISIBLE);
            contentBackground.setVisibility(View.VISIBLE);

            // show back button
            backButton.setVisibility(View.VISIBLE);

            mainActivity.setTabWidgetVisibility(View.VISIBLE);

            mainActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            mainActivity.getTabHost().getTabWidget().getChildAt(2).setFocusable(true);

            // reset the faq web view
            DialogUtils.resetWebView(getActivity(), faqWebView, 8);
        }
    };
}
