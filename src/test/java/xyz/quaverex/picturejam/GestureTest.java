/*
 * Drives the collage view and the photo-aligning page with synthetic touch events under
 * Robolectric and checks what each gesture changes: the whole collage's pan and zoom, a photo's
 * transform in its slot, swapping or emptying slots, and the aligning page's Done and Back. Every
 * test first calls startWithTwoPhotos, which sets the shared activity and view fields that the
 * helpers below read. Touch points come from slotCentre, which derives pixel positions from the
 * current collage geometry, so they are taken again after anything moves the collage. Results are
 * read back as transforms, bitmaps, saved files and the collage XML.
 */
package xyz.quaverex.picturejam;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import Beatmup.Bitmap;
import Beatmup.Geometry.AffineMapping;
import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;

import static android.view.MotionEvent.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.quaverex.picturejam.PhotoLoadingTest.slotCentre;
import static xyz.quaverex.picturejam.PhotoLoadingTest.touch;

public class GestureTest extends AppTestBase {
    /**
     * Set by startWithTwoPhotos; holdAndDrag, collageMapping and the page helpers read these, so
     * they only work after it has run.
     */
    private MainWorkActivity activity;
    private View view;

    /** The quad model with photos in its two upper slots, loaded from the gallery */
    private Collage startWithTwoPhotos() throws Exception {
        activity = startApp();
        useModel(activity, "quad");
        addToMediaStore(photo("a.jpg", Color.RED));
        addToMediaStore(photo("b.jpg", Color.BLUE));
        // Gallery (item 0 of the slot dialog) on slot 0 with both images ticked: the first fills
        // the tapped slot and the second the next empty one, slot 1.
        PhotoLoadingTest.pick(activity, PhotoLoadingTest.chooseSource(activity, 0, 0), 0, 1);
        // Slot 1's file name appears in the saved state only once the second photo is in, so
        // waiting for it covers both photos.
        PhotoLoadingTest.waitUntilSaved("pslot_img_1.jpg");
        view = activity.findViewById(R.id.collageView);
        return Static.getCollage();
    }

    /** Holds the first pointer on a slot until the hold fires, then drags it to the point and lets go */
    private void holdAndDrag(float[] from, float... to) throws Exception {
        touch(view, ACTION_DOWN, from);
        // Advances the main looper's clock by 500 ms with the finger still down, so the delayed
        // hold runs before the move; without it the move is a plain drag, which moves the photo
        // instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(view, ACTION_MOVE, to);
        touch(view, ACTION_UP, to);
        // Runs settle() after the release so the caller's checks see the swap or removal that the
        // drop started.
        settle();
    }

    /**
     * The preview layer's transform places the whole collage in the view: x and y are its offset
     * and getScale its zoom, as the pinch and drag checks below read them.
     */
    private AffineMapping collageMapping() {
        return activity.getRenderingManager().getCollagePreviewLayer().getTransform();
    }

    @Test
    public void pinchAndDragBetweenSlotsMoveTheCollageAndDragOnAPhotoMovesIt() throws Exception {
        Collage collage = startWithTwoPhotos();
        float[] a = slotCentre(activity, 0), d = slotCentre(activity, 3);
        // The midpoint of the centres of slots 0 and 3 lies between the slots, so gestures there
        // reach the collage rather than a photo.
        float x = (a[0] + d[0]) / 2, y = (a[1] + d[1]) / 2;
        // the pinch on the line between the slot rows spreads the fingers twice as far apart
        touch(view, ACTION_DOWN, x - 10, y);
        // Pointer index 1 shifted into the action marks the second finger going down; the event
        // carries both pointers, 20 px apart.
        touch(view, ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), x - 10, y, x + 10, y);
        // Both fingers move out to 40 px apart; the zoom follows the ratio of the distances, 40 /
        // 20 = 2, which the check below expects.
        touch(view, ACTION_MOVE, x - 20, y, x + 20, y);
        // Pointer 1 is lifted first, then pointer 0 alone, ending the gesture in the order a
        // device reports it.
        touch(view, ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), x - 20, y, x + 20, y);
        touch(view, ACTION_UP, x - 20, y);
        assertEquals(2, collageMapping().getScale(), 1e-3);
        // a drag far to the right, in two moves, stops where the collage's left edge meets the view's
        float top = collageMapping().y;
        touch(view, ACTION_DOWN, x, y);
        // Each move adds 100 px; after 200 px the collage would pass the view's left edge, so its
        // offset is held at 0 instead of growing.
        touch(view, ACTION_MOVE, x + 100, y);
        touch(view, ACTION_MOVE, x + 200, y);
        touch(view, ACTION_UP, x + 200, y);
        assertEquals(0, collageMapping().x, 1e-6);
        // A purely horizontal drag must leave the vertical offset as it was.
        assertEquals(top, collageMapping().y, 1e-6);
        // a drag on a photo moves it in its slot, and the saved alignment follows
        Photoslot slot = collage.getPhotoslot(0);
        // Compared as strings; the same text is then searched for in compileXml, so this check
        // relies on the XML writing the transform in its toString form.
        String before = slot.getPhotoLayer().getImageTransform().toString();
        // Taken again after the zoom and pan, since slotCentre composes the collage's current
        // transform.
        float[] photo = slotCentre(activity, 0);
        // No hold before the move, so this is a plain drag that moves the photo within its slot.
        touch(view, ACTION_DOWN, photo);
        touch(view, ACTION_MOVE, photo[0] + 30, photo[1] + 30);
        touch(view, ACTION_UP, photo[0] + 30, photo[1] + 30);
        String after = slot.getPhotoLayer().getImageTransform().toString();
        assertNotEquals(before, after);
        assertTrue(collage.compileXml().contains(after));
    }

    @Test
    public void holdAndDragSwapsTwoPhotosOrEmptiesTheSlot() throws Exception {
        Collage collage = startWithTwoPhotos();
        Photoslot first = collage.getPhotoslot(0), second = collage.getPhotoslot(1);
        // Kept to check that the swap exchanges the bitmap objects themselves, which assertSame
        // requires.
        Bitmap firstPhoto = first.getPhotoLayer().getBitmap(), secondPhoto = second.getPhotoLayer().getBitmap();
        File firstFile = new File(app.getFilesDir(), collage.getUserPhotoFileName(first));
        File secondFile = new File(app.getFilesDir(), collage.getUserPhotoFileName(second));
        // Read before the swap so slot 0's saved file can be compared with what slot 1's file
        // held.
        byte[] secondBytes = Files.readAllBytes(secondFile.toPath());

        // Hold on slot 0, drop on slot 1.
        holdAndDrag(slotCentre(activity, 0), slotCentre(activity, 1));
        assertSame(secondPhoto, first.getPhotoLayer().getBitmap());
        assertSame(firstPhoto, second.getPhotoLayer().getBitmap());
        // Slot 0's photo file now has the bytes slot 1's file had, so the swap is stored and not
        // only shown.
        assertArrayEquals(secondBytes, Files.readAllBytes(firstFile.toPath()));

        // dropped between the slots, the photo leaves its slot
        float[] a = slotCentre(activity, 0), d = slotCentre(activity, 3);
        // Slot 1 now holds the red photo; it is dropped on the midpoint between slots, where no
        // slot takes it.
        holdAndDrag(slotCentre(activity, 1), (a[0] + d[0]) / 2, (a[1] + d[1]) / 2);
        assertFalse(second.isPhotoLoaded());
        // An emptied slot has no user photo file name.
        assertNull(collage.getUserPhotoFileName(second));
    }

    private AnimatedImageView openAlignPage() {
        activity.findViewById(R.id.buttonAlign).performClick();
        // Runs the page switch posted by the click before the aligning view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.photoAligningImageView);
    }

    private void openAlignPageAndPan() {
        View aligning = openAlignPage();
        // A 40 px drag to the right on the aligning view, with no object on it, pans the photo;
        // Done or Back then decides whether the pan is kept.
        touch(aligning, ACTION_DOWN, 100, 100);
        touch(aligning, ACTION_MOVE, 140, 100);
        touch(aligning, ACTION_UP, 140, 100);
    }

    @Test
    public void objectOnTheAlignPageIsDrawnOverThePhotoAndDraggedInsteadOfIt() throws Exception {
        startWithTwoPhotos();
        AnimatedImageView aligning = openAlignPage();
        // Copied so the later comparison sees the mapping as it was before the drag; moved starts
        // as the identity and becomes the object's matrix through the initializer below.
        Matrix viewport = new Matrix(aligning.getViewportMapping()), moved = new Matrix();
        // The test never stores or adds the object; the green pixel check shows that constructing
        // it with the view is enough for the view to draw it.
        new AnimatedImageView.MobileObject(aligning) {
            { matrix = moved; }

            @Override
            public boolean isPointed(float x, float y) {
                // Claims every point, so any touch on the view lands on the object.
                return true;
            }

            @Override
            public void draw(Canvas canvas) {
                // Fills the whole canvas green, so the centre pixel is green only if the object is
                // drawn over the red or blue photo.
                canvas.drawColor(Color.GREEN);
            }
        };
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(aligning.getWidth(), aligning.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        aligning.draw(new Canvas(shot));
        assertEquals(Color.GREEN, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));

        touch(aligning, ACTION_DOWN, 100, 100);
        touch(aligning, ACTION_MOVE, 140, 100);
        touch(aligning, ACTION_UP, 140, 100);
        float[] values = new float[9];
        moved.getValues(values);
        // The object's translation equals the 40 px drag.
        assertEquals(40, values[Matrix.MTRANS_X], 1e-3);
        // The viewport mapping is unchanged, so the drag went to the object and not to the photo;
        // Matrix.equals compares all nine values.
        assertEquals(viewport, aligning.getViewportMapping());
    }

    @Test
    public void alignPageDoneKeepsThePanAndBackDropsIt() throws Exception {
        Collage collage = startWithTwoPhotos();
        // The aligning page works on the selected slot, so this slot's transform is the one
        // checked.
        Photoslot slot = collage.getSelectedPhotoslot();
        String before = slot.getPhotoLayer().getImageTransform().toString();
        ViewFlipper pages = activity.findViewById(R.id.mainFragment); // the fragment root takes its id

        openAlignPageAndPan();
        // Child 1 of the flipper is the aligning page, child 0 the collage page.
        assertEquals(1, pages.getDisplayedChild());
        activity.findViewById(R.id.buttonAlignBack).performClick();
        assertEquals(0, pages.getDisplayedChild());
        // Back leaves the slot's transform as it was before the pan.
        assertEquals(before, slot.getPhotoLayer().getImageTransform().toString());

        openAlignPageAndPan();
        activity.findViewById(R.id.buttonAlignDone).performClick();
        assertEquals(0, pages.getDisplayedChild());
        String after = slot.getPhotoLayer().getImageTransform().toString();
        // Done writes the pan to the slot and into the saved XML.
        assertNotEquals(before, after);
        assertTrue(collage.compileXml().contains(after));
    }
}
