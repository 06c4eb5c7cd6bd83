/*
 * Checks how a finished collage leaves the app: saving to the public Pictures folder, sharing
 * through a chooser, sending to one installed app, and mailing. Tests start the app through
 * FramesTest.start, put flat-colour photos into slots, press the export panel's buttons and then
 * decode the written or attached JPEG to test pixels inside the slots. Installed apps are faked by
 * registering activities and intent filters with Robolectric's package manager. The last test
 * checks that the export panel waits for storage permission.
 */
package xyz.quaverex.picturejam;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExportTest extends AppTestBase {

    /**
     * The saved images: files whose names start with PictureJam_ in the PictureJam folder of the
     * public Pictures directory.
     */
    static File[] saved() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PictureJam")
                .listFiles((dir, name) -> name.startsWith("PictureJam_"));
    }

    /** Presses Export and Save and decodes the newest saved image. */
    static Bitmap save(MainWorkActivity activity) {
        activity.findViewById(R.id.buttonExport).performClick();
        activity.findViewById(R.id.buttonSave).performClick();
        File newest = null;
        // Keeps the file with the latest modification time; on a tie, the one listed first stays.
        for (File file : saved()) if (newest == null || file.lastModified() > newest.lastModified()) newest = file;
        return BitmapFactory.decodeFile(newest.getPath());
    }

    static Bitmap streamed(Intent intent) {
        // Reads the shared stream's URI path as a local file path and decodes that file.
        return BitmapFactory.decodeFile(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    static void assertNear(int expected, int pixel) {
        // Passes when the red, green and blue differences add up to less than 40; for example,
        // pure red against (240, 10, 5) gives 15 + 10 + 5 = 30. The pixel in hex is the failure
        // message.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel)) + Math.abs(Color.green(expected)
                - Color.green(pixel)) + Math.abs(Color.blue(expected) - Color.blue(pixel)) < 40);
    }

    static void install(String pkg, IntentFilter filter) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A fake activity named after the package plus .Send.
        ComponentName activity = new ComponentName(pkg, pkg + ".Send");
        packages.addActivityIfNotPresent(activity);
        // Implicit activity intents only match filters in the default category, so that category
        // is added to each filter here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void saveWritesTheCollageAndShareOffersIt() throws Exception {
        MainWorkActivity activity = FramesTest.start("quad").get();
        FramesTest.putPhoto(0, Color.RED);
        FramesTest.putPhoto(3, Color.BLUE);
        Bitmap image = save(activity);
        // Child 6 of the flipper is the panel shown after Export.
        assertEquals(6, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertTrue(saved()[0].getName().matches("PictureJam_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        // The saved image is the full 1024 by 768 collage.
        assertEquals(1024, image.getWidth());
        assertEquals(768, image.getHeight());
        // slots 0 and 3 hold the photos; slot 1 shows the placeholder
        assertNear(Color.RED, image.getPixel(262, 198));
        assertNear(Color.BLUE, image.getPixel(762, 570));
        int placeholder = image.getPixel(762, 198);
        // The placeholder is only checked not to be white: at least one of red or blue is below
        // 200.
        assertTrue(Color.red(placeholder) < 200 || Color.blue(placeholder) < 200);
        assertTrue(analytics().contains("action=Collage saved to file"));

        activity.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the image as its stream extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertNear(Color.BLUE, streamed(share).getPixel(762, 570));
        assertTrue(analytics().contains("action=Collage shared (somewhere)"));
    }

    @Test
    public void appButtonSharesTheImageToItsInstalledApp() throws Exception {
        install("com.whatsapp", new IntentFilter(Intent.ACTION_SEND, "image/*"));
        MainWorkActivity activity = FramesTest.start("quad").get();
        FramesTest.putPhoto(0, Color.RED);
        activity.findViewById(R.id.buttonExport).performClick();
        // The button of an app that is not installed stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonFacebook).getVisibility());
        View whatsapp = activity.findViewById(R.id.whatsappButton);
        assertEquals(View.VISIBLE, whatsapp.getVisibility());
        whatsapp.performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The send intent is addressed to the registered fake activity.
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Send"), sent.getComponent());
        assertNear(Color.RED, streamed(sent).getPixel(262, 198));
        assertTrue(analytics().contains("action=Collage shared to com.whatsapp"));
    }

    @Test
    public void emailOffersTheMailAppOrTellsThereIsNone() throws Exception {
        MainWorkActivity activity = FramesTest.start("quad").get();
        activity.findViewById(R.id.buttonExport).performClick();
        View email = activity.findViewById(R.id.buttonEmail);
        email.performClick();
        // With no app handling mailto, nothing is started and a toast says so.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_email_notification), ShadowToast.getTextOfLatestToast());

        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        install("org.example.mail", mailto);
        email.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Once a mail app is installed, the chooser holds an intent aimed at it, with the collage
        // attached at full width.
        assertEquals("org.example.mail", mail.getComponent().getPackageName());
        assertEquals(1024, streamed(mail).getWidth());
    }

    @Test
    public void exportPanelOpensOnceStorageIsAllowed() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainWorkActivity activity = FramesTest.start("quad").get();
        activity.findViewById(R.id.buttonExport).performClick();
        ViewFlipper panels = activity.findViewById(R.id.viewFlipper);
        // Without the permission, the click leaves the first panel shown and asks for storage
        // access instead.
        assertEquals(0, panels.getDisplayedChild());
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting it opens the export panel directly, with no second click.
        assertEquals(6, panels.getDisplayedChild());
    }
}
