/*
 * Creates the analytics Tracker lazily on the first call to getDefaultTracker and returns the same
 * instance afterwards. The method is synchronized, so concurrent first calls cannot create two
 * trackers, and the tracker is set to collect the advertising id.
 */
package xyz.quaverex.picturejam;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class PictureJamApplication extends Application {
    private Tracker tracker;

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("UA-XXXXXXXX-X");
            tracker.enableAdvertisingIdCollection(true);
        }

        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
