/*
 * Checks the frame and colour settings of a collage: the three frame bars, which adjust buttons a
 * model allows, the brightness, saturation and hue bars, frame colours, background motifs, and a
 * custom background from the gallery. Helpers start the app on a shipped model, put a flat photo
 * into a slot the way photo loading does, drag seek bars by touch, wait for the colourization task
 * and render the collage at export size; ExportTest and CollageRulesTest reuse several of them.
 * Results are checked in the compiled collage XML, in the layers of a slot and in pixels of saved
 * or rendered images.
 */
package xyz.quaverex.picturejam;

import Beatmup.Imaging.AndroidBitmap;
import Beatmup.Rendering.Scene;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FramesTest extends AppTestBase {

    /** Starts the app and loads a basic model as the templates page does. */
    static ActivityController<MainWorkActivity> start(String model) throws Exception {
        // Built without the launcher intent; the model is applied only after the start flow has
        // produced a collage, so the start flow cannot replace it afterwards.
        ActivityController<MainWorkActivity> controller = Robolectric.buildActivity(MainWorkActivity.class).setup();
        waitUntil(Static::hasCollage);
        settle();
        useModel(controller.get(), model);
        settle();
        return controller;
    }

    /** A JPEG of one colour whose left and right quarters have another. */
    static File image(File file, int width, int height, int color, int sides) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(sides);
        Paint paint = new Paint();
        paint.setColor(color);
        // The middle half gets color and the quarter on each side keeps sides; for a width of 2048
        // the middle runs from x 512 to 1536.
        new Canvas(bitmap).drawRect(width / 4, 0, width * 3 / 4, height, paint);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /** Puts a photo of one colour into a slot as LoadPhotoTask does. */
    static void putPhoto(int slotId, int color) throws IOException {
        Collage collage = Static.getCollage();
        Photoslot slot = collage.getPhotoslot(slotId);
        // A 400 by 300 image in one colour, since color is passed for both parts.
        File file = image(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                LoadPhotoTask.PHOTOSLOT_IMAGE + slotId + ".jpg"), 400, 300, color, color);
        // Inserting fits the photo; recording its file name and then its transform afterwards puts
        // both into the state, so saving and compiling include the photo.
        slot.insertPhoto(AndroidBitmap.decodeFile(Static.getContext(), file.getPath(), null), Photoslot.DefaultMapping.FIT, true);
        collage.stateAddPhotoToPhotoslot(slot, file.getName());
        collage.stateSaveImageTransform(slot);
    }

    /** Drags the bar's thumb with a finger to a fraction of its length. */
    static void drag(Activity activity, int id, float fraction) throws Exception {
        // Idles first so that earlier clicks have taken effect and the bar is laid out, because
        // the touch point is computed from its width.
        settle();
        SeekBar bar = activity.findViewById(id);
        // The point a fraction along the track between the paddings: with a width of 200 and
        // paddings of 10, a fraction of 0.5 gives 10 + 0.5 * 180 = 100.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // A press and a release at the same point, 50 ms apart, like a finger tap on the track.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    static int progress(Activity activity, int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    /** Clicks a button of the frame colour panel and waits for its colourization task. */
    static void colorize(Activity activity, View button) throws Exception {
        button.performClick();
        View back = activity.findViewById(R.id.buttonBackToSettingsFromFrameColor);
        // The back button is disabled while the task runs, and its becoming enabled again marks
        // the task's end.
        assertFalse(back.isEnabled());
        waitUntil(back::isEnabled);
    }

    /** The collage rendered at full size as the export renders it. */
    static Bitmap render(MainWorkActivity activity) {
        // Rendered at the export size of 1024 by 768.
        AndroidBitmap image = AndroidBitmap.createColorBitmap(Static.getContext(), 1024, 768);
        activity.getRenderingManager().renderImage(image);
        return image.getBitmap();
    }

    @Test
    public void frameBarsShapeTheSlotsAndAreSavedOnRelease() throws Exception {
        MainWorkActivity activity = start("quad").get();
        int photo = Color.rgb(200, 40, 40);
        putPhoto(0, photo);
        ViewFlipper panels = activity.findViewById(R.id.viewFlipper);
        int[][] views = {
                {R.id.buttonFrameThicknessAdjust, R.id.frameThicknessSeekBar, R.id.buttonBackToSettingsFromFrameThickness},
                {R.id.buttonFrameSlopeAdjust, R.id.frameSlopeSeekBar, R.id.buttonBackToSettingsFromFrameSlope},
                {R.id.buttonFrameRoundingAdjust, R.id.cornerRoundingSeekBar, R.id.buttonBackToSettingsFromCornerRounding}};
        // Half of each bar gives half of quad's maxima: 20 of 40 for the border width, 10 of 20
        // for the slope and 50 of 100 for the rounding.
        String[] saved = {"<ph:border-width>20.0<", "<ph:border-slope>10.0<", "<ph:rounding>50.0<"};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(views[i][0]).performClick();
            drag(activity, views[i][1], 0.5f);
            // Read right after the drag, before the back button is pressed; five pieces mean four
            // matches.
            assertEquals(5, Static.getCollage().compileXml().split(saved[i]).length); // in all four slots
            activity.findViewById(views[i][2]).performClick();
            assertEquals(0, panels.getDisplayedChild());
            if (i == 1) {
                // with no rounding, the photo fills the slot inside the 20 px frame (from x 44), its edge softened
                Bitmap image = ExportTest.save(activity);
                ExportTest.assertNear(photo, image.getPixel(262, 198));
                int edge = image.getPixel(48, 198);
                // The photo's own green is 40, so a value above 80 shows the edge blended rather
                // than the bare photo.
                assertTrue(Integer.toHexString(edge), Color.green(edge) > 80 && Color.green(edge) < 200);
            }
        }
        // maxima 100, 40, 20 of quad
        Scene.ShapedBitmapLayer layer = (Scene.ShapedBitmapLayer) Static.getCollage().getPhotoslot(3).getPhotoLayer();
        // Read from slot 3, which holds no photo, so the values also reach empty slots.
        assertEquals(50, layer.getCornerRadius(), 1e-3);
        assertEquals(20, layer.getBorderWidth(), 1e-3);
        assertEquals(10, layer.getSlopeWidth(), 1e-3);
    }

    @Test
    public void adjustButtonsShowOnlyWhatTheModelAllows() throws Exception {
        MainWorkActivity activity = start("trio").get();
        int[] buttons = {R.id.buttonFrameRoundingAdjust, R.id.buttonFrameThicknessAdjust, R.id.buttonFrameSlopeAdjust};
        // trio: no corner radius; single: corners only
        int[][] visible = {{View.GONE, View.VISIBLE, View.VISIBLE}, {View.VISIBLE, View.GONE, View.GONE}};
        for (int m = 0; m < 2; m++) {
            // The second pass switches to the single model in the same activity, so the buttons
            // must follow a model change.
            if (m == 1) {
                useModel(activity, "single");
                settle();
            }
            for (int i = 0; i < 3; i++)
                assertEquals(visible[m][i], activity.findViewById(buttons[i]).getVisibility());
        }
    }

    @Test
    public void colourBarsChangeTheExportAndAreRestoredOnNextStart() throws Exception {
        ActivityController<MainWorkActivity> first = start("quad");
        MainWorkActivity activity = first.get();
        putPhoto(0, Color.rgb(200, 40, 40));
        activity.findViewById(R.id.buttonCollageAdjust).performClick();
        // Brightness goes to 0.3 of its bar, saturation to the end and hue to the middle.
        drag(activity, R.id.brightnessAdjustSeekBar, 0.3f);
        drag(activity, R.id.saturationAdjustSeekBar, 1);
        drag(activity, R.id.hueAdjustSeekBar, 0.5f);
        int[] bars = {R.id.brightnessAdjustSeekBar, R.id.saturationAdjustSeekBar, R.id.hueAdjustSeekBar};
        int[] positions = new int[3];
        // The bar positions are kept to compare after the restart.
        for (int i = 0; i < 3; i++) positions[i] = progress(activity, bars[i]);
        // hue turned half a circle: the red photo exports cyan
        int pixel = ExportTest.save(activity).getPixel(262, 198);
        // A red photo of 200, 40, 40 turned halfway round the hue circle: green and blue must each
        // exceed red by over 100.
        assertTrue(Color.green(pixel) > Color.red(pixel) + 100 && Color.blue(pixel) > Color.red(pixel) + 100);

        // Closing the activity saves the state, and clearing Static makes startApp restore it from
        // the saved file.
        first.pause().stop().destroy();
        Static.setCollage(null);
        activity = startApp();
        for (int i = 0; i < 3; i++) assertEquals(positions[i], progress(activity, bars[i]));
        // The restored settings must render exactly the same pixel as before.
        assertEquals(pixel, ExportTest.save(activity).getPixel(262, 198));
    }

    @Test
    public void colourButtonAndMotifColourFramesAndBackground() throws Exception {
        MainWorkActivity activity = start("quad").get();
        activity.findViewById(R.id.buttonFrameColorAdjust).performClick();
        View panel = activity.getWindow().getDecorView();
        // The colour buttons are found by their tags anywhere in the window.
        colorize(activity, panel.findViewWithTag("E53935"));
        // The button tagged E53935 should write 229,57,53,255 into the state; five pieces mean
        // four slots carry it.
        assertEquals(5, Static.getCollage().compileXml().split("<ph:color>229,57,53,255<").length);
        // a frame (8 px wide from x 24) and the background outside it
        Bitmap image = render(activity);
        assertEquals(0xffe53935, image.getPixel(28, 200));
        assertEquals(0xffe53935, image.getPixel(5, 200));

        colorize(activity, panel.findViewWithTag("GREEN_GRASS"));
        assertTrue(Static.getCollage().compileXml().contains("<ph:image>collage-bg/green-grass.jpg<"));
        // The motif is read straight from the app's assets to compare with the rendering.
        Bitmap grass = BitmapFactory.decodeStream(app.getAssets().open("collage-bg/green-grass.jpg"));
        // The rendered background pixel is expected to equal the asset's top-left pixel.
        assertEquals(grass.getPixel(0, 0), render(activity).getPixel(5, 200));
    }

    @Test
    public void customBackgroundFromTheGalleryIsCroppedToTheCollage() throws Exception {
        MainWorkActivity activity = start("quad").get();
        // wider than the collage: its blue sides are cropped off
        addToMediaStore(image(new File(app.getExternalFilesDir(null), "wide.jpg"), 2048, 768, Color.RED, Color.BLUE));
        activity.findViewById(R.id.buttonFrameColorAdjust).performClick();
        activity.findViewById(R.id.buttonCustomBackground).performClick();

        // The custom background button opens the album picker for a result; the picker is built
        // from that same intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        AlbumSelectActivity picker = Robolectric.buildActivity(AlbumSelectActivity.class, started.intent).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        // Picks the first listed album and confirms; the picker's result is then handed back to
        // the main activity under the original request code.
        list.performItemClick(list.getChildAt(0), 0, 0);
        picker.findViewById(android.R.id.button1).performClick();
        activity.onActivityResult(started.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Handling the picked image runs as a task that disables the back button, so its
        // re-enabling marks the end.
        waitUntil(activity.findViewById(R.id.buttonBackToSettingsFromFrameColor)::isEnabled);
        Bitmap saved = BitmapFactory.decodeFile(new File(app.getFilesDir(), "custom-bg.jpg").getPath());
        assertEquals(1024, saved.getWidth());
        assertEquals(768, saved.getHeight());
        // Cropping 2048 by 768 to 1024 across from the centre starts at x 512, exactly where the
        // red middle half begins, so both the saved file near its corner and the rendered
        // background are red.
        for (int pixel : new int[] {saved.getPixel(3, 3), render(activity).getPixel(5, 200)})
            assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        assertTrue(Static.getCollage().compileXml().contains("<ph:image>custom-bg.jpg<"));
    }

    @Test
    public void colourTaskWithNothingChosenChangesNothing() throws Exception {
        MainWorkActivity activity = start("quad").get();
        String state = Static.getCollage().compileXml();
        // Run directly, with no colour or motif picked in the panel.
        new FramesColorizationTask(activity).execute();
        waitUntil(activity.findViewById(R.id.buttonBackToSettingsFromFrameColor)::isEnabled);
        // Compared with the XML taken before the task, the state must be left as it was.
        assertEquals(state, Static.getCollage().compileXml());
    }
}
