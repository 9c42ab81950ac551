package helper;

import android.widget.TabHost;

import androidx.fragment.app.FragmentActivity;

/**
 * Remembers which tab the activity shows: refreshed after every tab change, cleared when the
 * activity stops.
 */
public class TabState {

    private final FragmentActivity activity;
    private String currentTab;

    public TabState(FragmentActivity activity) {
        this.activity = activity;
    }

    public void refreshState() {
        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        currentTab = (tabHost != null) ? tabHost.getCurrentTabTag() : null;
    }

    public void clearState() {
        currentTab = null;
    }
}
