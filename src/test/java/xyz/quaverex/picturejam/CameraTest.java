/*
 * Checks the in-app camera on the quad model: opening it turns the selected slot into a live
 * preview, further slots can join the preview, the switch button moves to the other camera, and
 * one shutter press fills every previewing slot. A shadowed camera supplies the JPEG data, and two
 * cameras are registered before each test. Closing the camera without a shot is checked to leave
 * the slot empty, with its image transform as before.
 */
package xyz.quaverex.picturejam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import xyz.quaverex.picturejam.Collage.Photoslot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static xyz.quaverex.picturejam.PhotoLoadingTest.slotCentre;
import static xyz.quaverex.picturejam.PhotoLoadingTest.tap;

/**
 * The camera shadow declared below replaces Robolectric's default one for every test in this
 * class.
 */
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest extends AppTestBase {

    /** The camera device: gives a JPEG of the picture size set on the shutter */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Camera.Size size = getParameters().getPictureSize();
            Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    private MainWorkActivity activity;

    @Before
    public void registerCameras() {
        // Camera 0 faces back with orientation 90 and camera 1 faces front with orientation 270,
        // so the last opened id tells which camera is in use.
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /** The quad model with its slot selected by a tap (the source dialog is left unanswered) */
    private Photoslot startAndSelect(int slot) throws Exception {
        activity = startApp();
        useModel(activity, "quad");
        tap(activity, slotCentre(activity, slot));
        // Cancelling the source dialog keeps the slot selected without loading a gallery photo
        // into it.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        return Static.getCollage().getSelectedPhotoslot();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void shutterFillsEveryPreviewingSlot() throws Exception {
        Photoslot first = startAndSelect(2);
        click(R.id.buttonCamera);
        assertTrue(first.isCameraPreview());
        // The back camera, id 0, is the one opened first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ViewFlipper panels = activity.findViewById(R.id.viewFlipper);
        // Opening the camera switches the panel flipper to child 7.
        assertEquals(7, panels.getDisplayedChild());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonCameraSwitch).getVisibility());

        // Tapping another slot while the camera is open adds that slot to the preview instead of
        // closing the camera.
        tap(activity, slotCentre(activity, 0));
        Photoslot second = Static.getCollage().getPhotoslot(0);
        assertTrue(second.isCameraPreview());
        click(R.id.buttonCameraSwitch);
        // Switching reopens with camera 1, and both slots keep previewing.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(first.isCameraPreview() && second.isCameraPreview());

        click(R.id.buttonCameraShutter);
        // Gives the captured picture time to be written and loaded into the slots.
        settle();
        assertTrue(first.isPhotoLoaded() && second.isPhotoLoaded());
        assertFalse(first.isCameraPreview() || second.isCameraPreview());
        assertEquals(0, panels.getDisplayedChild());
        String state = new String(Files.readAllBytes(new File(app.getFilesDir(), Static.CURRENT_COLLAGE_XML_FILE).toPath()));
        // Both slot images are recorded in the saved collage state under their slot numbers.
        assertTrue(state.contains("pslot_img_2.jpg") && state.contains("pslot_img_0.jpg"));
        // the largest picture size of the preview's aspect (the camera offers 4:3 ones up to 800x600)
        assertEquals(800, BitmapFactory.decodeFile(new File(app.getFilesDir(), "pslot_img_0.jpg").getPath()).getWidth());
    }

    @Test
    public void closeRestoresTheSlots() throws Exception {
        Photoslot slot = startAndSelect(1);
        // The transform's text form is kept, so the check below shows that closing restores it
        // exactly.
        String before = slot.getPhotoLayer().getImageTransform().toString();
        click(R.id.buttonCamera);
        assertTrue(slot.isCameraPreview());
        click(R.id.buttonCameraClose);
        // Closing without a shot leaves the slot neither previewing nor holding a photo.
        assertFalse(slot.isCameraPreview() || slot.isPhotoLoaded());
        assertEquals(before, slot.getPhotoLayer().getImageTransform().toString());
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }
}
