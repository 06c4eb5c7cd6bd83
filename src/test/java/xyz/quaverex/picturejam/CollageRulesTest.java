/*
 * Exercises collage model rules without the main activity: Static is initialized with a bare
 * activity before each test, and collages are created either from the shipped pack or from a
 * models file written into the files directory. The tests cover saving and restoring the state
 * document, how a photo is fitted and turned in a slot, EXIF orientation, the choice of user tip,
 * version and name checks when a model is loaded, models with and without a background image,
 * constant borders, moving photos between slots and the constant-colour colorizer. Assertions read
 * the collage through its getters or its compiled XML.
 */
package xyz.quaverex.picturejam;

import Beatmup.Geometry.AffineMapping;
import Beatmup.Geometry.Rectangle;
import Beatmup.Imaging.AndroidBitmap;
import Beatmup.Imaging.Color;
import Beatmup.Rendering.Scene;

import android.app.Activity;
import android.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Colorizer;
import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.Collage.XML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The collage state document, photo placement in a slot, user tips and model checks. */
public class CollageRulesTest extends AppTestBase {

    @Before
    public void initialize() {
        // Gives Static a context, which the collage creation and bitmap calls here take through
        // Static.getContext().
        Static.initialize(Robolectric.buildActivity(Activity.class).get());
    }

    private Collage quad() throws Exception {
        return Collage.createFromTemplate(app.getFilesDir(), app.getAssets(), Static.getContext(), "basic", "quad");
    }

    @Test
    public void savedStateRestoresPhotosAlignmentColourAndAdjustments() throws Exception {
        // The photo is copied under the slot's file name first, because the state refers to that
        // name and restoring loads it from the files directory.
        Files.copy(photo("p.jpg", 0x3366cc).toPath(), new File(app.getFilesDir(), "pslot_img_1.jpg").toPath());
        Collage collage = quad();
        Photoslot slot = collage.getPhotoslot(1);
        collage.stateAddPhotoToPhotoslot(slot, "pslot_img_1.jpg");
        // A half-size transform shifted by 0.1 and 0.2; stateSaveImageTransform must be called
        // after it for it to reach the document.
        slot.getPhotoLayer().setImageTransform(AffineMapping.parse("0.5 0 0 0.5 0.1 0.2"));
        collage.stateSaveImageTransform(slot);
        collage.stateSaveFrameColor(collage.getPhotoslot(0), new Color(229, 57, 53, 255));
        collage.stateSaveCollageAdjustment("brightness", 0.7f);
        collage.selectPhotoslot(2);
        Static.setCollage(collage);
        Static.saveCollageXml(app.getFilesDir());

        // Restores from the document Static saved, not from the object in memory.
        Collage restored = Collage.restoreFromXml(app.getFilesDir(), app.getAssets(), Static.getContext(),
                Static.restoreCollageXml(app.getFilesDir()), null);
        Static.setCollage(restored);
        assertTrue(restored.getPhotoslot(1).isPhotoLoaded());
        // Quad has four slots and only slot 1 got a photo, so three stay empty.
        assertEquals(3, restored.getEmptySlotsCount());
        // The transform comes back parsed as floats, hence 0.0 where 0 was written.
        assertEquals("0.5 0.0 0.0 0.5 0.1 0.2", restored.getPhotoslot(1).getPhotoLayer().getImageTransform().toString());
        assertEquals(new Color(229, 57, 53, 255).getCode(),
                restored.getPhotoslot(0).getBackgroundLayer().getModulationColor().getCode());
        assertEquals(0.7f, restored.stateGetCollageAdjustment("brightness"), 0);
        // Hue was never set, and an unset adjustment reads as -1.
        assertEquals(-1f, restored.stateGetCollageAdjustment("hue"), 0);
        assertEquals(2, restored.getSelectedPhotoslot().getPhotoslotID());
    }

    @Test
    public void fittedPhotoCoversTheSlotAndKeepsItsQuarterTurn() throws Exception {
        Photoslot slot = quad().getPhotoslot(0);
        Rectangle box = slot.getPhotoLayer().getMaskTransform().getAxesBoundingBox();
        Rectangle image = new Rectangle();
        image.x2 = 1;
        // A 1.5:1 image in unit coordinates, width 1 and height 1/1.5, matching the aspect ratio
        // 1.5 given to fitImage.
        image.y2 = 1 / 1.5f;
        for (Photoslot.DefaultMapping mode : new Photoslot.DefaultMapping[] {Photoslot.DefaultMapping.FIT,
                Photoslot.DefaultMapping.FIT_AND_ROTATE_90, Photoslot.DefaultMapping.FIT_AND_ROTATE_180,
                Photoslot.DefaultMapping.FIT_AND_ROTATE_270}) {
            AffineMapping mapping = slot.fitImage(1.5f, mode);
            // swapping photos between slots relies on reading the quarter turn back
            assertEquals(mode, Photoslot.getClosestDefaultMapping(mapping));
            // The fitted image's box in collage space: the fitted mapping applied to the image
            // rectangle.
            Rectangle shown = mapping.compose(new AffineMapping(image)).getAxesBoundingBox();
            float e = 1e-4f;
            // Cover fit: on all four sides the image box reaches the slot's mask box, within 1e-4.
            assertTrue(mode.name(), shown.x1 <= box.x1 + e && shown.y1 <= box.y1 + e
                    && shown.x2 >= box.x2 - e && shown.y2 >= box.y2 - e);
            // It is also no larger than needed: one side matches the slot exactly, so the image is
            // not scaled beyond covering.
            assertTrue(mode.name(), Math.abs(shown.getWidth() - box.getWidth()) < e
                    || Math.abs(shown.getHeight() - box.getHeight()) < e);
        }
    }

    @Test
    public void exifOrientationTurnsThePhoto() throws Exception {
        File file = photo("turned.jpg", 0x808080);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        assertEquals(Photoslot.DefaultMapping.FIT_AND_ROTATE_270, LoadPhotoTask.getMappingFromExif(file));
        // Without a file there is nothing to read, and the plain fit is returned.
        assertEquals(Photoslot.DefaultMapping.FIT, LoadPhotoTask.getMappingFromExif(null));
    }

    /**
     * Writes models.xml under collage-models/tips in the files directory, which the tests below
     * load as pack tips; the models are wrapped in a ph:models root carrying the namespace the
     * parser expects.
     */
    private void writeModels(String models) throws Exception {
        File dir = new File(app.getFilesDir(), "collage-models/tips");
        dir.mkdirs();
        Files.write(new File(dir, "models.xml").toPath(), ("<ph:models xmlns:ph='http://quaverex.xyz'>" + models
                + "</ph:models>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a tip element available from the given version, with one English text.
     */
    private static String tip(int since, String text) {
        return "<ph:user-tip since-version='" + since + "'><ph:option lang='en'>" + text + "</ph:option></ph:user-tip>";
    }

    @Test
    public void userTipIsTheNewestOneThisVersionKnows() throws Exception {
        writeModels("<ph:collage name='t'><ph:title><ph:option lang='en'>T</ph:option></ph:title>"
                + tip(60, "old") + tip(80, "future") + tip(70, "recent") + "</ph:collage>");
        Collage collage = Collage.createFromTemplate(app.getFilesDir(), app.getAssets(), Static.getContext(), "tips", "t");
        // With tips since 60, 80 and 70, getting recent means the tip from 70 is accepted and the
        // one from 80 is refused as newer than the running version.
        assertEquals("recent", collage.getUserTip());
    }

    @Test
    public void modelsTooNewOrMissingAreNotLoaded() throws Exception {
        writeModels("<ph:collage name='next' xml-version='3'><ph:title/></ph:collage>");
        // A model that declares xml-version 3 is refused with InsufficientVersion; a model name
        // absent from the file fails with IllegalArgumentException.
        assertThrows(XML.InsufficientVersion.class, () -> Collage.createFromTemplate(app.getFilesDir(),
                app.getAssets(), Static.getContext(), "tips", "next"));
        assertThrows(IllegalArgumentException.class, () -> Collage.createFromTemplate(app.getFilesDir(),
                app.getAssets(), Static.getContext(), "tips", "gone"));
    }

    @Test
    public void modelsWithoutABackgroundImageLoadAndAreReleased() throws Exception {
        FramesTest.image(new File(app.getFilesDir(), "own-bg.jpg"), 64, 48, 0xffff0000, 0xffff0000);
        writeModels("<ph:collage name='bare'><ph:title/></ph:collage><ph:collage name='own'><ph:title/>"
                + "<ph:background width='640' height='480'><ph:user-data><ph:image>own-bg.jpg</ph:image></ph:user-data>"
                + "</ph:background></ph:collage>");
        // The bare model has no background element; releasing its bitmaps must still succeed.
        Collage.createFromTemplate(app.getFilesDir(), app.getAssets(), Static.getContext(), "tips", "bare").recycleBitmaps();
        Collage own = Collage.createFromTemplate(app.getFilesDir(), app.getAssets(), Static.getContext(), "tips", "own");
        // The collage takes its size from the background element's 640 px width, while the
        // background bitmap keeps the file's own 64 px width.
        assertEquals(640, own.getWidth());
        assertEquals(64, own.getBackground().getBitmap().getWidth());
    }

    @Test
    public void constantBorderAboveTheMaximumKeepsNeighboursTouching() throws Exception {
        // Each slot spans 502 px across and 768 down from its origin; origins 0 and 522 leave a 20
        // px gap between the slots, and each mask asks for a constant border of 20.
        String slot = "<ph:photoslot type='shape'><ph:span-axes origin-px='%d' origin-py='0'>502 0 0 768</ph:span-axes>"
                + "<ph:mask const-border='20'/></ph:photoslot>";
        writeModels("<ph:collage name='gap'><ph:title/>" + String.format(slot, 0) + String.format(slot, 522) + "</ph:collage>");
        Collage collage = Collage.createFromTemplate(app.getFilesDir(), app.getAssets(), Static.getContext(), "tips", "gap");
        Rectangle[] outline = new Rectangle[2];
        for (int i = 0; i < 2; i++) {
            Scene.CustomMaskedBitmapLayer layer = collage.getPhotoslot(i).getPhotoLayer();
            // The outline is the mask placed in collage space: the mask transform first, then the
            // layer transform.
            outline[i] = layer.getTransform().compose(layer.getMaskTransform()).getAxesBoundingBox();
        }
        // The two outlines must meet edge to edge, within 1e-4.
        assertEquals(outline[0].x2, outline[1].x1, 1e-4);
    }

    @Test
    public void photoMovedToAnEmptySlotOutlivesEmptyingItsFormerSlot() throws Exception {
        Collage collage = quad();
        Photoslot first = collage.getPhotoslot(0), second = collage.getPhotoslot(1);
        first.insertPhoto(AndroidBitmap.createColorBitmap(Static.getContext(), 8, 8), Photoslot.DefaultMapping.FIT, true);
        // Swapping with the empty second slot moves the photo there; swapping with null then
        // empties the first slot.
        first.swapPhotos(second);
        first.swapPhotos(null);
        assertTrue(second.isPhotoLoaded());
        // Emptying the first slot must not recycle the bitmap that now belongs to the second.
        assertFalse(second.getPhotoLayer().getBitmap().getBitmap().isRecycled());
    }

    @Test
    public void constantColourModeColoursTheFramesWhite() throws Exception {
        Collage collage = Collage.createFromTemplate(app.getFilesDir(), app.getAssets(), Static.getContext(), "basic", "trio");
        new Colorizer(Colorizer.Mode.CONSTANT_COLOR).apply(app, Static.getContext(), collage);
        // Trio has three frames; three white colour entries split the XML into four pieces.
        assertEquals(4, collage.compileXml().split("<ph:color>255,255,255,255<").length);
    }
}
