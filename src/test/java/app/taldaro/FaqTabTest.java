/*
 * Drives the FAQ tab of MainActivity under Robolectric against a GatewayServer started for each
 * test. The server's FAQ address is stored in preferences before the activity launches, so
 * FaqFragment loads from it. Each test reaches FaqFragment through the tab host, then opens a page
 * onto its child stack R.id.faq_stack: either the question list, whose download is awaited by
 * polling, or the follow-us page. The list tests check which language the device qualifier selects
 * and how search filters the list. The others check the question page with back and close, the
 * follow-us links, and the offline alert.
 */
package app.taldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.PreferenceUtils;
import com.peltalin.tdlink.hm.AppTestSupport;
import com.peltalin.tdlink.hm.MainActivity;
import com.peltalin.tdlink.hm.R;
import stub.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class FaqTabTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets a fresh server.
     */
    private GatewayServer gateway;
    private MainActivity activity;
    private FaqFragment faq;

    @Rule
    public final AppTestSupport support = new AppTestSupport();

    @Before
    public void setUp() throws Exception {
        gateway = GatewayServer.start();
        // Must be written before the activity starts, because the FAQ fragment takes its address
        // from this preference.
        PreferenceUtils.putPreference(RuntimeEnvironment.getApplication(), FaqFragment.FAQ_URL, gateway.faqUrl());
        activity = support.start().get();
        // The tab switch only posts the fragment transaction; idling the main looper commits it so
        // the lookup by tag finds FaqFragment.
        activity.getTabHost().setCurrentTabByTag(MainActivity.TabManager.TAB_FAQ);
        idle();
        faq = (FaqFragment) activity.getSupportFragmentManager().findFragmentByTag(FaqFragment.TAG);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps the FAQ row and waits for the list download.
    private FaqContentFragment openList() throws InterruptedException {
        // The list is fetched off the main thread, so the adapter is absent right after the click.
        faq.getView().findViewById(R.id.tv_faq_list).performClick();
        FaqContentFragment content = (FaqContentFragment) faq.getChildFragmentManager().findFragmentById(R.id.faq_stack);
        // Polls up to 500 times with a 10 ms sleep, about five seconds, idling between tries so
        // the result posted back to the main thread is applied; the loop ends early once an
        // adapter is set.
        for (int i = 0; i < 500 && content.expandableList.getExpandableListAdapter() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return content;
    }

    // "group: question" for every question the list shows.
    private static List<String> shown(FaqContentFragment content) {
        List<String> items = new ArrayList<String>();
        ExpandableListAdapter adapter = content.expandableList.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                items.add(((Map<?, ?>) adapter.getGroup(g)).get("text") + ": " + ((Map<?, ?>) adapter.getChild(g, c)).get("text"));
            }
        }
        return items;
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void listLoadsInDeviceLanguageAndSearchNarrowsIt() throws Exception {
        FaqContentFragment content = openList();
        // The zh-rTW qualifier sets the device locale, and the list served for it holds two
        // questions in two groups.
        assertEquals(List.of("血糖機: 如何配對血糖機？", "上傳: 如何上傳量測資料？"), shown(content));

        // The search narrows on the text change alone; no looper idle is needed before reading the
        // list again.
        content.searchEdit.setText("上傳");
        assertEquals(List.of("上傳: 如何上傳量測資料？"), shown(content));
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageTheSiteLacksFallsBackToEnglish() throws Exception {
        FaqContentFragment content = openList();
        // A French device gets the English list, which holds three questions, one more than the
        // zh-rTW list.
        assertEquals(List.of("Meter: How do I pair my meter?", "Meter: How do I import readings?",
                "Upload: How do I upload readings?"), shown(content));

        // The term matches the Upload question's text and drops both Meter rows.
        content.searchEdit.setText("upload");
        assertEquals(List.of("Upload: How do I upload readings?"), shown(content));
    }

    @Test
    public void questionShowsItsPageAndBackAndCloseReturnToTheList() throws Exception {
        FaqContentFragment content = openList();
        ExpandableListView list = content.expandableList;
        for (int round = 0; round < 2; round++) {
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
            String url = shadowOf(content.faqWebView).getLastLoadedUrl();
            // The page address is the FAQ address plus the language folder and the question's
            // page.
            assertEquals(gateway.faqUrl() + "/en/import.html", url);
            // Robolectric's WebView loads nothing, so the finished callback is fired by hand; that
            // callback swaps the list background for the page layout.
            shadowOf(content.faqWebView).getWebViewClient().onPageFinished(content.faqWebView, url);
            assertEquals(View.VISIBLE, content.faqContentLayout.getVisibility());
            assertEquals(View.INVISIBLE, content.contentBackground.getVisibility());

            // Round 0 leaves the page with the back key and round 1 with the close button; both
            // must hide the page and keep the list fragment.
            if (round == 0) activity.onBackPressed(); else content.closeButton.performClick();
            idle();
            assertEquals(View.INVISIBLE, content.faqContentLayout.getVisibility());
            assertEquals(View.VISIBLE, content.contentBackground.getVisibility());
            assertTrue(content.isAdded());
        }
        // With no page open, back now pops the list fragment itself.
        activity.onBackPressed();
        assertFalse(content.isAdded());
    }

    @Test
    public void followUsOpensEachLinkAndOfflineAlertClosesThePage() {
        faq.getView().findViewById(R.id.tv_follow_us).performClick();
        View page = faq.getChildFragmentManager().findFragmentById(R.id.faq_stack).getView();
        // Each of the five rows must start a browser view intent.
        int[] rows = {R.id.ll_fora_website, R.id.ll_fora_youtube, R.id.ll_fora_facebook, R.id.ll_fora_twitter, R.id.ll_fora_linkedin};
        for (int row : rows) {
            page.findViewById(row).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // intent from its own click.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString().startsWith("http"));
        }
        // Pops the follow-us page so the stack is empty before the offline case.
        activity.onBackPressed();

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so opening the page shows the
        // connect-to-internet alert instead.
        shadowOf(manager).setActiveNetworkInfo(null);
        faq.getView().findViewById(R.id.tv_follow_us).performClick();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connet_to_internet), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the alert leaves the child back stack empty, so the page is closed again.
        assertEquals(0, faq.getChildFragmentManager().getBackStackEntryCount());
    }
}
