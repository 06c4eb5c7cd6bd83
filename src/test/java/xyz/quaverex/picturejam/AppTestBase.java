package xyz.quaverex.picturejam;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Callable;

import mediastore.MediaStoreProvider;
import server.ContentServer;
import xyz.quaverex.picturejam.IOControl.WebWrapper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the app tests: the media store, the servers and the permissions a
 * user allows; starts the app as its launcher icon does and waits for its background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ContentServer server;

    @Before
    public void setUpPhone() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = ContentServer.start();
        // Registers the test media store under the "media" authority, so MediaStore URIs and the
        // gallery listing resolve to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Every test starts with storage and camera allowed; a test that needs a prompt denies a
        // permission afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void tearDownPhone() {
        server.stop();
        // the app's crash handler and collage outlive the test otherwise
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (Static.getContext() != null) Static.setCollage(null);
    }

    /** Idles the UI thread, where background work posts its results, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Thirty seconds, so a condition that never holds fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The sleep gives background threads time to post before the UI queue is run again.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets queued background work and its UI-thread ends run out. */
    protected static void settle() throws Exception {
        // Ten rounds of 30 ms, about 300 ms in all. This has no condition, so work slower than
        // that can still be pending.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the main activity from the launcher and waits for its start flow to show a collage. */
    protected MainWorkActivity startApp() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainWorkActivity.class);
        MainWorkActivity activity = Robolectric.buildActivity(MainWorkActivity.class, launch).setup().get();
        waitUntil(Static::hasCollage);
        // The collage shows before the work that follows it has run out.
        settle();
        return activity;
    }

    /** Shows a model of the shipped pack as the templates page's choice does. */
    protected static void useModel(MainWorkActivity activity, String model) {
        // The request code is the ordinal of SELECT_TEMPLATE. The data string has the form the
        // templates page returns, always from the "basic" pack.
        activity.onActivityResult(ActivityCodeMapping.Action.SELECT_TEMPLATE.ordinal(), ActivityCodeMapping.WEBPAGE_RESULT_USER_ACTION,
                new Intent().putExtra(WebWrapper.RESULT_KEY_USER_ACTION_DATA, "pack=basic&model=" + model));
    }

    /** The analytics hits sent so far, one a line. */
    protected static String analytics() {
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) hits.append(item.msg).append('\n');
        return hits.toString();
    }

    /** A JPEG of one colour with light noise, large enough (over 512 KiB) for the gallery listing. */
    protected File photo(String name, int color) throws IOException {
        int size = 1000;
        int[] pixels = new int[size * size];
        // Seeding with the colour makes the same call give the same photo.
        Random random = new Random(color);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = color ^ (random.nextInt() & 0x1f1f1f);
        Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        File file = new File(app.getExternalFilesDir(null), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    protected Uri addToMediaStore(File file) {
        ContentValues values = new ContentValues();
        // Only the file path is set; insert returns the new row's URI.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
