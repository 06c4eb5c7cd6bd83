/*
 * Holds fixed category, action and label strings for analytics events, and one method that sends
 * an event hit through a Google Analytics Tracker.
 */
package xyz.quaverex.picturejam;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsHelper {

    public static final String GET_FULL_APP_CLICK = "Get full version event";
    public static final String REMOVE_ADS_CLICK = "Remove ads event";
    public static final String SAVE_TO_FILE_CLICK = "Collage saved to file";
    public static final String SHARE_VIA_CLICK = "Collage shared (somewhere)";
    /**
     * Unlike the other labels, this one ends with a trailing space.
     */
    public static final String SHARE_TO_X_CLICK = "Collage shared to ";
    public static final String LOAD_TEMPLATE = "Template loaded";

    public static final String CATEGORY_PURCHASE = "purchase";

    public static final String CATEGORY_SHARE = "share";


    public static final String CATEGORY_NOTIFICATIONS = "notifications";
    /**
     * The stored category value is "loaded", not "input".
     */
    public static final String CATEGORY_INPUT = "loaded";

    public static final String NOTIFICATION_OPEN_APP = "App opened from notification";
    public static final String NOTIFICATION_AUTOCOLLAGE = "App opened by autocollage";
    public static final String NOTIFICATION_OPEN_GP = "GP opened from notification";
    public static final String NOTIFICATION_OPEN_ONLINE_TEMPLATES_PAGE = "Online templates hit";
    public static final String NOTIFICATION_OPEN_DIALOG = "Dialog opened from notification";
    public static final String NOTIFICATION_OPEN_GP_DIALOG = "GP opened from notification dialog";

    public static final String AUTOCOLLAGE = "Autocollage";

    /**
     * These are label values describing which store page is opened.
     */
    public static final String PARAMETER_FULL = "Open full version page";
    public static final String PARAMETER_FREE = "Open free version page";

    /**
     * Each call creates a fresh EventBuilder, so no category, action or label carries over from an
     * earlier event. The three strings are passed on exactly as given.
     */
    public static void makeAnalyticsEvent(Tracker tracker, String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
