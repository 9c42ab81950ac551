package helper;

import com.peltalin.tdlink.hm.MainActivity;

/**
 * Makes sure location is on once the permissions are granted, as Bluetooth LE scanning needs it.
 * startLocation() checks it once; showLocationSettings() asks the user once to turn it on.
 */
public class LocationHelper {

    private final MainActivity activity;
    public boolean started;
    public boolean shown;

    public LocationHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void startLocation() {
        started = true;
        if (!activity.isLocationEnabled()) {
            showLocationSettings();
        }
    }

    public void showLocationSettings() {
        shown = true;
        activity.requestLocationSettings();
    }
}
