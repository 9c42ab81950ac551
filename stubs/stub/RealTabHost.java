package stub;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for the phone's own TabHost: Robolectric's built-in ShadowTabHost puts the tab
 * indicators on the TabHost instead of its TabWidget. These two empty shadows replace it, so the
 * framework's real TabHost and TabSpec code runs. They are registered for every test in
 * src/test/resources/robolectric.properties.
 */
public class RealTabHost {

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
