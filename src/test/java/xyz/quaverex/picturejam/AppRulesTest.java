/*
 * Tests three app rules under Robolectric. Request codes round-trip an action and a non-negative
 * slot. Referral strings fill in a page source for empty fields and keep the others.
 * RemoteAppConfig ignores empty values and treats stored data as fresh for about a day. The
 * newProcess step clears the config singleton so each check starts from what was persisted.
 */
package xyz.quaverex.picturejam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Request codes, the install referrer and the remote configuration store. */
public class AppRulesTest extends AppTestBase {

    /** A new process: the configuration singleton kept by the sandbox is dropped. */
    @Before
    public void newProcess() throws Exception {
        // Clearing the static field forces the next getInstance to build a fresh object from
        // stored preferences, as after a restart.
        Field instance = RemoteAppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void requestCodeCarriesActionAndSlotAndRejectsNegativeSlots() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityCodeMapping.startActivityForResult(activity, new Intent(),
                ActivityCodeMapping.Action.LOAD_FROM_CAMERA, 5);
        // Robolectric records the request code of the started activity.
        int code = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        assertEquals(ActivityCodeMapping.Action.LOAD_FROM_CAMERA, ActivityCodeMapping.getAction(code));
        assertEquals(5, ActivityCodeMapping.getActionParameter(code));
        // A negative slot is rejected before any activity starts.
        assertThrows(IllegalArgumentException.class, () -> ActivityCodeMapping.startActivityForResult(
                activity, new Intent(), ActivityCodeMapping.Action.LOAD_FROM_GALLERY, -1));
    }

    @Test
    public void referrerFallsBackToThePageSourceAndKeepsOtherFields() {
        // no referrer stored: the store link still names the page as source and medium
        assertEquals("referrer=utm_source%3Dpicturejampage%26utm_medium%3Dpicturejampage",
                new Referrer("").createReferralString());
        // The empty utm_source is filled with the page source, while medium and term are kept.
        assertEquals("referrer=utm_source%3Dpicturejampage%26utm_medium%3Dads%26utm_term%3Dcollage",
                new Referrer("utm_source=&utm_medium=ads&utm_term=collage").createReferralString());
    }

    @Test
    public void emptyConfigurationValuesNeverReplaceStoredOnes() {
        RemoteAppConfig config = RemoteAppConfig.getInstance();
        Bundle first = new Bundle();
        first.putString(RemoteAppConfig.MAIN_TOP_BANNER_ID, "ca-app-pub-1/1");
        config.assignConfig(app, first);
        Bundle second = new Bundle();
        second.putString(RemoteAppConfig.MAIN_TOP_BANNER_ID, "");
        second.putString(RemoteAppConfig.WEB_TOP_BANNER_ID, null);
        config.assignConfig(app, second);
        // Neither the empty string nor null overwrote anything; WEB_TOP_BANNER_ID was never
        // stored, so the default "x" is returned.
        assertEquals("ca-app-pub-1/1", config.readConfig(app, RemoteAppConfig.MAIN_TOP_BANNER_ID, "x"));
        assertEquals("x", config.readConfig(app, RemoteAppConfig.WEB_TOP_BANNER_ID, "x"));
    }

    @Test
    public void configurationOutlivesTheProcessForADay() throws Exception {
        assertFalse(RemoteAppConfig.getInstance().isUpToDate(app));
        Bundle bundle = new Bundle();
        bundle.putString(RemoteAppConfig.MAIN_TOP_BANNER_ID, "ca-app-pub-1/1");
        RemoteAppConfig.getInstance().assignConfig(app, bundle);

        newProcess();
        // After a simulated restart, the stored value and its timestamp still count as up to date.
        assertTrue(RemoteAppConfig.getInstance().isUpToDate(app));
        assertEquals("ca-app-pub-1/1", RemoteAppConfig.getInstance().readConfig(app, RemoteAppConfig.MAIN_TOP_BANNER_ID, null));

        newProcess();
        // A timestamp 25 hours in the past makes the stored configuration stale.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(RemoteAppConfig.CONFIG_TIMESTAMP,
                System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        assertFalse(RemoteAppConfig.getInstance().isUpToDate(app));
    }
}
