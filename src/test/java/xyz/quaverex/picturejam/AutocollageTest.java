/*
 * Drives the automatic collage through its two entry points on a simulated phone: the main
 * screen's button, which asks for gallery access, and the notification receiver run on a
 * package-replaced broadcast. Each test seeds the media store with generated photos first, since
 * both paths build collages from the gallery. Results are read back through the shared collage
 * held by Static, the collage state file in the app's files directory, the posted notifications
 * and the analytics log lines. The tests also show which photo counts and intent extras make the
 * app build a collage, suggest one or skip it.
 */
package xyz.quaverex.picturejam;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;

import xyz.quaverex.picturejam.Autocollage.NotificationReceiver;
import xyz.quaverex.picturejam.Collage.Collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutocollageTest extends AppTestBase {

    /**
     * Robolectric's view of the notification manager, used to count and fetch the posted
     * notifications.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Adds count photos named p0.jpg, p1.jpg and so on to the media store; the red channel steps
     * by 50 (40, 90, 140 and 190 for four), so each photo has its own colour.
     */
    private void photos(int count) throws Exception {
        for (int i = 0; i < count; i++) addToMediaStore(photo("p" + i + ".jpg", Color.rgb(40 + 50 * i, 160, 90)));
    }

    @Test
    public void buttonAsksForTheGalleryThenBuildsACollageFromIt() throws Exception {
        photos(1);
        MainWorkActivity activity = startApp();
        Collage before = Static.getCollage();
        // Revoked only after startup, so that the permission request under test is the one made by
        // the button.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.buttonAutocollage).performClick();
        assertTrue(analytics().contains(AnalyticsHelper.AUTOCOLLAGE));
        // The request code comes from the activity's last permission request, so the answers below
        // reach that same request.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // refused on demand: the collage stays (no default model as at the first start)
        activity.onRequestPermissionsResult(requestCode, asked, new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        // The same object, not just an equal one: a refusal must not replace the collage at all.
        assertSame(before, Static.getCollage());

        activity.onRequestPermissionsResult(requestCode, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // Compared by identity, so this waits until the grant has produced a new collage object.
        waitUntil(() -> Static.getCollage() != before);
        settle();
        // its progress dialog showed and is gone
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Collage collage = Static.getCollage();
        // The gallery holds one photo, so the built collage has one slot and it is filled; its
        // image is stored in the files directory under the collage's file name for that slot.
        assertEquals(1, collage.getSlotCount());
        assertEquals(0, collage.getEmptySlotsCount());
        assertTrue(new File(app.getFilesDir(), collage.getUserPhotoFileName(collage.getPhotoslot(0))).exists());
    }

    @Test
    public void notificationSuggestsACollageThatItsTapShows() throws Exception {
        photos(4);
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());
        // Checks the manifest registration: the first receiver resolved for this package's
        // replaced broadcast must be NotificationReceiver.
        assertEquals(NotificationReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(replaced, 0).get(0).activityInfo.name);
        // While the receiver is disabled, a delivered broadcast must post nothing.
        NotificationReceiver.setEnabled(app, false);
        new NotificationReceiver().onReceive(app, replaced);
        assertEquals(0, notifications().size());

        NotificationReceiver.setEnabled(app, true);
        new NotificationReceiver().onReceive(app, replaced);
        Notification notification = notifications().getNotification(0);
        // The suggestion written when the notification is posted, kept to compare with what the
        // tap later shows.
        String suggestion = new String(Files.readAllBytes(new File(app.getFilesDir(), "current-collage.xml").toPath()));

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // a rendered preview: the tap shows the saved suggestion instead of building one
        assertFalse(open.hasExtra(NotificationReceiver.AUTOCOLLAGE_FROM_SCRATCH_INTENT_FLAG));
        Robolectric.buildActivity(MainWorkActivity.class, open).setup();
        waitUntil(Static::hasCollage);
        settle();
        Collage shown = Static.getCollage();
        // Whitespace is stripped from both sides, so only the XML content is compared and not its
        // formatting.
        assertEquals(suggestion.replaceAll("\\s", ""), shown.compileXml().replaceAll("\\s", ""));
        assertEquals(0, shown.getEmptySlotsCount());
        assertTrue(analytics().contains(AnalyticsHelper.NOTIFICATION_AUTOCOLLAGE));
    }

    @Test
    public void twoPhotosGiveNoNotification() throws Exception {
        photos(2);
        // Two photos lead to neither a notification nor a saved suggestion, while the four photos
        // of the test above do.
        new NotificationReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(0, notifications().size());
        assertFalse(new File(app.getFilesDir(), "current-collage.xml").exists());
    }

    @Test
    public void notificationWithoutPreviewBuildsANewCollage() throws Exception {
        // first start, empty gallery: an automatic collage with empty slots, saved on pause
        ActivityController<MainWorkActivity> first = Robolectric.buildActivity(MainWorkActivity.class).setup();
        waitUntil(Static::hasCollage);
        settle();
        Collage empty = Static.getCollage();
        // Every slot is empty: with no photos in the gallery, the automatic collage still keeps
        // its slots.
        assertEquals(empty.getSlotCount(), empty.getEmptySlotsCount());
        assertEquals(0.55f, empty.stateGetCollageAdjustment("brightness"), 1e-6);
        // Pausing saves the collage state; clearing Static afterwards makes the next start rely on
        // that saved state rather than on the object in memory.
        first.pause().stop().destroy();
        Static.setCollage(null);

        photos(1);
        // Both extras mark a notification tap that asks for a new collage, so the saved all-empty
        // collage must give way to one built from the single photo.
        Robolectric.buildActivity(MainWorkActivity.class, new Intent(app, MainWorkActivity.class)
                .putExtra(NotificationReceiver.AUTOCOLLAGE_NOTIFICATION_INTENT_FLAG, true)
                .putExtra(NotificationReceiver.AUTOCOLLAGE_FROM_SCRATCH_INTENT_FLAG, true)).setup();
        waitUntil(Static::hasCollage);
        settle();
        assertEquals(1, Static.getCollage().getSlotCount());
        assertEquals(0, Static.getCollage().getEmptySlotsCount());
    }
}
