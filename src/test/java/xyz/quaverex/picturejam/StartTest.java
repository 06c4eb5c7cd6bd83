/*
 * Checks how MainWorkActivity picks its first collage: built from the gallery when the saved
 * project file is empty, the four-slot "basic" model when reading storage is refused, and read
 * back from storage on a later start. Each test reads the result through the static
 * Static.getCollage(), so the third test clears that holder before its second start.
 */
package xyz.quaverex.picturejam;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import xyz.quaverex.picturejam.Collage.Collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartBuildsAnAutomaticCollageFromTheGallery() throws Exception {
        addToMediaStore(photo("beach.jpg", Color.rgb(200, 40, 40)));
        // a saved project left empty by a failed write counts as none
        new File(app.getFilesDir(), Static.CURRENT_COLLAGE_XML_FILE).createNewFile();
        startApp();
        Collage collage = Static.getCollage();
        // one gallery photo: the one-slot model, filled with it
        assertEquals(1, collage.getSlotCount());
        assertEquals(0, collage.getEmptySlotsCount());
        // The slot's photo must exist as a file in the app's files dir under the name the collage
        // gives it.
        assertTrue(new File(app.getFilesDir(), collage.getUserPhotoFileName(collage.getPhotoslot(0))).exists());
    }

    @Test
    public void refusedStoragePermissionGivesTheDefaultModel() throws Exception {
        // With the permission denied, the activity asks for it at setup.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainWorkActivity activity = org.robolectric.Robolectric.buildActivity(MainWorkActivity.class).setup().get();
        // Robolectric only records the request, so the test answers it itself with the same
        // request code.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals("basic", Static.getCollage().getPackInternalName());
        assertEquals(4, Static.getCollage().getSlotCount());
        // the default model's user tip
        assertEquals("Tap a frame to put a photo in it.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextStartRestoresTheCollageWithItsPhotos() throws Exception {
        addToMediaStore(photo("beach.jpg", Color.rgb(200, 40, 40)));
        ActivityController<MainWorkActivity> first = org.robolectric.Robolectric.buildActivity(MainWorkActivity.class).setup();
        // The collage appears some time after setup, so the test waits for it before reading slot
        // 0.
        waitUntil(() -> Static.hasCollage());
        settle();
        String photoFile = Static.getCollage().getUserPhotoFileName(Static.getCollage().getPhotoslot(0));
        // Taking the first activity through pause, stop and destroy runs its full shutdown before
        // the second start.
        first.pause().stop().destroy();
        // Without this, the next start could reuse the collage still held in memory and prove
        // nothing about restoring.
        Static.setCollage(null);

        startApp();
        Collage restored = Static.getCollage();
        // The same photo file name shows the saved photo was kept rather than a new copy made.
        assertEquals(photoFile, restored.getUserPhotoFileName(restored.getPhotoslot(0)));
        assertEquals(0, restored.getEmptySlotsCount());
    }
}
