/*
 * Tests filling collage slots from the gallery picker, a camera app and a chooser answer, plus the
 * unreadable-file and too-many-images cases, and provides the static helpers GestureTest reuses.
 * Each test taps a slot, picks a source in the dialog, captures the intent the app starts for a
 * result, plays the other app's part and hands the result to onActivityResult. Loading runs off
 * the UI thread, so tests wait on the saved state file or the latest toast before asserting on
 * slots and files. In these tests dialog item 0 leads to the album picker, item 1 to the camera
 * and item 2 to a chooser.
 */
package xyz.quaverex.picturejam;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import Beatmup.Geometry.AffineMapping;
import Beatmup.Rendering.Scene;
import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoLoadingTest extends AppTestBase {

    /** The centre of a slot in pixels of the collage view, from the collage geometry */
    static float[] slotCentre(MainWorkActivity activity, int id) {
        // The slot's photo layer carries both its place in the collage and the mask that outlines
        // the slot.
        Scene.CustomMaskedBitmapLayer layer = Static.getCollage().getPhotoslot(id).getPhotoLayer();
        // Chains the collage preview transform with the layer and mask transforms, so the mask's
        // unit square maps into the collage view.
        AffineMapping m = activity.getRenderingManager().getCollagePreviewLayer().getTransform()
                .compose(layer.getTransform().compose(layer.getMaskTransform()));
        int width = activity.findViewById(R.id.collageView).getWidth();
        // (.5, .5) is the middle of the mask; both coordinates are multiplied by the view's width,
        // y included, e.g. a mapped (0.25, 0.6) on an 800 px wide view gives (200, 480).
        return new float[] {m.mapX(.5f, .5f) * width, m.mapY(.5f, .5f) * width};
    }

    /** Dispatches a touch event with the pointers at the given pixel positions (x, y, x, y...) */
    static void touch(View view, int action, float... xy) {
        // Values come in x, y pairs; an odd trailing value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, so a pointer index shifted into the action, as
            // GestureTest does for ACTION_POINTER_DOWN, names pointer id 1.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the remaining arguments are zero meta and button
        // state, precision 1 in x and y, and zero device id, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, so a view must not keep the event past dispatchTouchEvent.
        event.recycle();
    }

    static void tap(MainWorkActivity activity, float[] at) {
        View view = activity.findViewById(R.id.collageView);
        // Down and up with no looper idle between, so no hold fires and the app sees a tap.
        touch(view, MotionEvent.ACTION_DOWN, at);
        touch(view, MotionEvent.ACTION_UP, at);
    }

    /** Taps the slot and picks the source in the dialog; returns what the app started for the result */
    static ShadowActivity.IntentForResult chooseSource(MainWorkActivity activity, int slot, int source) {
        // A tap on a slot opens the source dialog; clickOnItem chooses by list index.
        tap(activity, slotCentre(activity, slot));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        // Returns the next intent started for a result, with the request code onActivityResult
        // needs.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Plays the user in the picker: ticks the listed images at the positions, then Done */
    static void pick(MainWorkActivity activity, ShadowActivity.IntentForResult picking, int... positions) {
        // Built from the app's own intent, so the picker sees the extras the app set, such as the
        // limit.
        AlbumSelectActivity picker = Robolectric.buildActivity(AlbumSelectActivity.class, picking.intent).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        // Each click ticks the image at that list position.
        for (int position : positions) shadowOf(list).performItemClick(position);
        // button1 is the picker's Done.
        picker.findViewById(android.R.id.button1).performClick();
        // The picker's result code and intent go back with the app's request code, as the system
        // would pass them.
        activity.onActivityResult(picking.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Waits until the saved state names the file, which the app saves when the photos are in */
    static void waitUntilSaved(String file) throws Exception {
        File state = new File(RuntimeEnvironment.getApplication().getFilesDir(), Static.CURRENT_COLLAGE_XML_FILE);
        // Polls until the saved collage XML contains the file name, which the app writes into it
        // per loaded slot.
        waitUntil(() -> new String(Files.readAllBytes(state.toPath())).contains(file));
    }

    private static void waitForToast(int text) throws Exception {
        // Compares the resource text with the latest toast's text; while no matching toast has
        // been shown the comparison is false and waiting goes on.
        waitUntil(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void galleryFillsTheTappedSlotAndTheNextEmptyOne() throws Exception {
        MainWorkActivity activity = startApp();
        useModel(activity, "quad");
        addToMediaStore(photo("a.jpg", Color.RED));
        addToMediaStore(photo("b.jpg", Color.BLUE));
        // Slot 1 is tapped and item 0 chooses the gallery.
        ShadowActivity.IntentForResult picking = chooseSource(activity, 1, 0);
        // All four quad slots are empty, so the picker may take up to four images.
        assertEquals(4, picking.intent.getIntExtra("limit", 0));
        pick(activity, picking, 0, 1);
        waitUntilSaved("pslot_img_1.jpg");
        waitUntilSaved("pslot_img_2.jpg");
        Collage collage = Static.getCollage();
        // The tapped slot gets the first image and the next empty slot, 2, the second; slots 0 and
        // 3 stay empty.
        assertTrue(collage.getPhotoslot(1).isPhotoLoaded() && collage.getPhotoslot(2).isPhotoLoaded());
        assertEquals(2, collage.getEmptySlotsCount());
        assertTrue(new File(app.getFilesDir(), "pslot_img_2.jpg").exists());
    }

    @Test
    public void cameraAppWritesThroughTheProviderAndExifTurnsThePhoto() throws Exception {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        // Registers a camera activity for the capture intent so the app finds one to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        MainWorkActivity activity = startApp();
        useModel(activity, "quad");
        // Slot 3, item 1: the camera.
        ShadowActivity.IntentForResult shooting = chooseSource(activity, 3, 1);
        // the camera app writes a JPEG turned by a quarter in its EXIF data where it is told
        File shot = photo("shot.jpg", Color.GREEN);
        ExifInterface exif = new ExifInterface(shot.getPath());
        // ORIENTATION_ROTATE_90 is the EXIF value for a picture stored turned by a quarter.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The output URI is the one the app put in the capture intent; writing through the content
        // resolver plays the camera app.
        OutputStream out = app.getContentResolver().openOutputStream((Uri) shooting.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        out.write(Files.readAllBytes(shot.toPath()));
        out.close();
        // Null data: the app must read the image from the URI it chose, not from the result
        // intent.
        activity.onActivityResult(shooting.requestCode, Activity.RESULT_OK, null);
        waitUntilSaved("pslot_img_3.jpg");
        // The EXIF rotation makes the slot's default mapping fit the photo and turn it by 90
        // degrees.
        assertEquals(Photoslot.DefaultMapping.FIT_AND_ROTATE_90,
                Photoslot.getClosestDefaultMapping(Static.getCollage().getPhotoslot(3).getPhotoLayer().getImageTransform()));
    }

    @Test
    public void fileThatIsNoImageIsToastedAndLeavesTheSlotEmpty() throws Exception {
        MainWorkActivity activity = startApp();
        useModel(activity, "quad");
        // Text bytes under a .jpg name: the media store lists it, but it cannot be read as an
        // image.
        File note = new File(app.getExternalFilesDir(null), "note.jpg");
        Files.write(note.toPath(), "no pixels here".getBytes());
        addToMediaStore(note);
        pick(activity, chooseSource(activity, 0, 0), 0);
        waitForToast(R.string.empty_image_got);
        settle();
        // All four quad slots stay empty and no photo file is written for slot 0.
        assertEquals(4, Static.getCollage().getEmptySlotsCount());
        assertFalse(new File(app.getFilesDir(), "pslot_img_0.jpg").exists());
    }

    @Test
    public void moreImagesThanEmptySlotsFillWhatTheyCanAndSaySo() throws Exception {
        MainWorkActivity activity = startApp();
        // The single model has one slot.
        useModel(activity, "single");
        ShadowActivity.IntentForResult choosing = chooseSource(activity, 0, 2);
        // Item 2 wraps the request in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, choosing.intent.getAction());
        // another app answers with two images for the one empty slot
        ClipData clip = ClipData.newRawUri(null, addToMediaStore(photo("a.jpg", Color.RED)));
        clip.addItem(new ClipData.Item(addToMediaStore(photo("b.jpg", Color.BLUE))));
        Intent data = new Intent();
        data.setClipData(clip);
        activity.onActivityResult(choosing.requestCode, Activity.RESULT_OK, data);
        waitUntilSaved("pslot_img_0.jpg");
        // The first image fills the slot, and the toast says there were too many.
        waitForToast(R.string.img_load_too_many);
        assertEquals(0, Static.getCollage().getEmptySlotsCount());
    }
}
