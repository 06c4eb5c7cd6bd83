/*
 * Runs the whole app once under Robolectric from a launcher intent and reports the screen it
 * reaches. It starts the content server, registers a media store provider, fills it with the JPEG
 * files of a given folder, grants the storage and camera permissions, then launches
 * MainWorkActivity. Because the start-up flow finishes on background threads and posts its end to
 * the main looper, the test alternates real sleeps with main-looper idles until a collage exists
 * or a minute passes, then draws the decor view to a PNG and prints the collage's pack, model and
 * filled slot count.
 */
package xyz.quaverex.picturejam;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import mediastore.MediaStoreProvider;
import server.ContentServer;
import xyz.quaverex.picturejam.Collage.Collage;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher icon does, playing the phone's part: the media
 * store (filled from -Dpicturejam.photos=DIR), the permissions a user allows and the servers.
 * Writes target/picturejam-screen.png and prints which collage is shown.
 * Run: mvn -q test -Dtest=PictureJamLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class PictureJamLauncher {

    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String photos = System.getProperty("picturejam.photos");
        // With no property, or a path that is not a readable folder, files stays null and the
        // media store starts empty.
        File[] files = photos == null ? null : new File(photos).listFiles();
        if (files != null) for (File file : files) {
            // Lowercasing first makes the match ignore case: IMG_1.JPG and x.jpeg pass, x.png and
            // x.jpg.bak are skipped.
            if (!file.getName().toLowerCase().matches(".*\\.jpe?g")) continue;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            // Each row holds only the file's absolute path in the DATA column.
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainWorkActivity.class);
        MainWorkActivity activity = Robolectric.buildActivity(MainWorkActivity.class, launch).setup().get();
        // the start flow runs on background threads and posts its end to the UI thread
        long deadline = System.currentTimeMillis() + 60000;
        do {
            // The real sleep lets background threads progress; the idle then runs what they posted
            // to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!Static.hasCollage() && System.currentTimeMillis() < deadline);
        // About half a second more of the same, so work posted after the collage appears runs
        // before the screenshot.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File out = new File("target/picturejam-screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();

        Collage collage = Static.getCollage();
        // E.g. 4 slots with 3 empty prints 1 of 4.
        int filled = collage.getSlotCount() - collage.getEmptySlotsCount();
        System.out.println("PictureJam shows " + collage.getPackInternalName() + "/" + collage.getModelName() + ": "
                + filled + " of " + collage.getSlotCount() + " slots hold photos; screenshot " + out.getPath());
        server.stop();
    }
}
