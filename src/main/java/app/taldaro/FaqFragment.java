/*
 * Builds the FAQ tab: the two menu rows push either the FAQ list or the follow-us page onto a
 * child back stack in R.id.faq_stack. FaqLoadTask downloads the list from the device-language URL
 * with the default-language URL as second choice; the lines are parsed and shown in an expandable
 * list that a search box filters. Opening a question loads its page into the same content fragment
 * and adds an empty back-stack entry, and pageEntries records that depth so that Back or the close
 * button, by popping the entry, makes the back-stack listener close the page.
 */
package app.taldaro;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.PreferenceUtils;

import com.peltalin.tdlink.hm.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Root of the FAQ tab: a menu whose rows open the FAQ list and the "follow us" page in its child
 * fragment manager. The list comes from the FAQ site ({base}/{language}/faq.txt, English when the
 * site has no file for the device's language), one question a line: group TAB question TAB page,
 * the page relative to the list's URL.
 */
public class FaqFragment extends BaseFragment {

    public static final String TAG = FaqFragment.class.getSimpleName();

    // Preference holding the FAQ site's base URL.
    public static final String FAQ_URL = "FAQ_URL";

    private FaqContentFragment contentFragment;
    /**
     * Each entry is one parsed line, [group, question, page]; showFaqItems fills it and
     * filterFaqItems reads it.
     */
    private final List<String[]> faqItems = new ArrayList<String[]>();
    /**
     * The URL the list was loaded from; relative page paths are resolved against it.
     */
    private URL listUrl;
    // Back stack size while a page is shown (it has its own entry, so Back closes it), 0 when none.
    private int pageEntries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {

                // Runs on every back-stack change; only a drop below the recorded depth means the
                // page's entry was popped, e.g. depth 2 after opening a page falls to 1 after
                // Back.
                if (pageEntries > 0 && getChildFragmentManager().getBackStackEntryCount() < pageEntries) {

                    // Reset first so that a later pop, such as the list page's own entry, does not
                    // close the page again.
                    pageEntries = 0;
                    // Calls the content fragment's closeClickListener directly instead of clicking
                    // the button, whose listener now pops the back stack; isAdded covers the list
                    // page having been removed already.
                    if (contentFragment.isAdded()) contentFragment.closeClickListener.onClick(contentFragment.closeButton);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.faq_main, container, false);

        rootView.findViewById(R.id.tv_faq_list).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showFaqList();
            }
        });
        rootView.findViewById(R.id.tv_follow_us).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showPage(SocialLinksFragment.newInstance());
            }
        });

        return rootView;
    }

    private void showPage(Fragment page) {

        // Each page gets its own back-stack entry so Back removes it; executing at once makes the
        // page added, with its views, before the caller goes on.
        getChildFragmentManager().beginTransaction().add(R.id.faq_stack, page).addToBackStack(null).commit();
        getChildFragmentManager().executePendingTransactions();
    }

    private void showFaqList() {

        contentFragment = new FaqContentFragment();
        showPage(contentFragment);

        // A stored preference overrides the built-in base URL; the base should not end in "/"
        // because one is added below.
        String baseUrl = (String) PreferenceUtils.getPreference(getActivity(), FAQ_URL, "http://www.company.example/faq");
        try {

            URL deviceLanguageUrl = new URL(baseUrl + "/" + getLanguageCode(currentLocale) + "/faq.txt");
            URL defaultLanguageUrl = new URL(baseUrl + "/" + defaultLanguage + "/faq.txt");

            // loadedUrl, set by the task, is handed on so that page links resolve against
            // whichever list file was actually loaded.
            new FaqLoadTask() {

                @Override
                protected void onPostExecute(ByteArrayBuffer result) {

                    dismissProcessDialog();
                    showFaqItems(result, loadedUrl);
                }
            }.execute(deviceLanguageUrl, defaultLanguageUrl);

        } catch (MalformedURLException e) {

            Log.e(TAG, "bad FAQ URL " + baseUrl, e);
            // With no valid URL there is nothing to download, so this goes straight to the
            // connection alert.
            showFaqItems(null, null);
        }
    }

    // A failed download shows the connection alert, whose OK closes the list page.
    private void showFaqItems(ByteArrayBuffer result, URL url) {

        // The user may have left the list page while the download ran; then there is nothing to
        // fill.
        if (!contentFragment.isAdded()) return;

        if (result == null) {

            contentFragment.showConnectionAlert();
            return;
        }

        faqItems.clear();
        // For example "Setup\tHow to pair?\tpair.html" becomes one item, while blank lines and
        // lines with two or four fields are dropped.
        for (String line : new String(result.toByteArray(), StandardCharsets.UTF_8).split("\n")) {

            String[] item = line.split("\t");
            if (item.length == 3) faqItems.add(item);
        }
        listUrl = url;

        // Refilters the list after every edit of the search text.
        contentFragment.searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                filterFaqItems(s.toString());
            }
        });
        contentFragment.expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // SimpleExpandableListAdapter hands back the child map built in filterFaqItems,
                // with its text and page keys.
                Map<?, ?> question = (Map<?, ?>) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                try {

                    // Resolves the page relative to the list, e.g. "pair.html" against
                    // {base}/en/faq.txt gives {base}/en/pair.html.
                    contentFragment.loadFaqUrl(new URL(listUrl, (String) question.get("page")).toString());
                    // An empty transaction only adds a back-stack entry, so Back has something to
                    // pop while the page shows inside the same fragment.
                    getChildFragmentManager().beginTransaction().addToBackStack(null).commit();
                    getChildFragmentManager().executePendingTransactions();
                    // Records the depth including that new entry, which the listener set up in
                    // onCreate compares against.
                    pageEntries = getChildFragmentManager().getBackStackEntryCount();

                } catch (MalformedURLException e) {

                    Log.e(TAG, "bad FAQ page " + question.get("page"), e);
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
        // A page's close button pops its entry; the listener in onCreate then closes it.
        contentFragment.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getChildFragmentManager().popBackStack();
            }
        });

        // Applies any text already typed to the newly loaded items.
        filterFaqItems(contentFragment.searchEdit.getText().toString());
    }

    // Shows the questions whose text or group contains the typed text, every group expanded.
    private void filterFaqItems(String text) {

        // Matching ignores case and surrounding spaces; a blank search keeps every item.
        String typed = text.trim().toLowerCase(Locale.ROOT);
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> questions = new ArrayList<List<Map<String, String>>>();

        for (String[] item : faqItems) {

            if (!item[0].toLowerCase(Locale.ROOT).contains(typed) && !item[1].toLowerCase(Locale.ROOT).contains(typed)) continue;

            // A group header starts only when the group differs from the previous kept item's, so
            // the lines must arrive grouped; groups A, B, A give three headers.
            if (groups.isEmpty() || !groups.get(groups.size() - 1).get("text").equals(item[0])) {

                Map<String, String> group = new HashMap<String, String>();
                group.put("text", item[0]);
                groups.add(group);
                questions.add(new ArrayList<Map<String, String>>());
            }

            Map<String, String> question = new HashMap<String, String>();
            question.put("text", item[1]);
            question.put("page", item[2]);
            questions.get(questions.size() - 1).add(question);
        }

        String[] from = {"text"};
        int[] to = {android.R.id.text1};
        ExpandableListView list = contentFragment.expandableList;
        // Group and child rows both put the map's "text" value into android.R.id.text1 of the
        // platform layouts.
        list.setAdapter(new SimpleExpandableListAdapter(getActivity(), groups, android.R.layout.simple_expandable_list_item_1,
                from, to, questions, android.R.layout.simple_list_item_1, from, to));

        // Expands every group after each refilter so all matching questions stay visible.
        for (int i = 0; i < groups.size(); i++) list.expandGroup(i);
    }
}
