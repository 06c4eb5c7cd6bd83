/*
 * Exercises TemplateManager and FileDownloader on files written straight into the app's files dir,
 * where a downloaded pack sits at collage-models/<pack>/models.xml beside the built-in asset pack
 * named basic. The tests cover matching models by slot count and flag, version checks, a
 * downloaded pack hiding the asset pack of the same name until it is invalidated, unzip refusing
 * an entry that leaves its folder, and a download whose size the server does not state ending in
 * failure.
 */
package xyz.quaverex.picturejam;

import android.app.Activity;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import xyz.quaverex.picturejam.Collage.TemplateManager;
import xyz.quaverex.picturejam.IOControl.FileDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Template packs: matching, versions, downloaded packs, and the download and unzip checks. */
public class TemplateRulesTest extends AppTestBase {

    /**
     * A shape photoslot with span axes "10 0 0 10"; each copy placed directly in a collage counts
     * as one slot.
     */
    private static final String SLOT = "<ph:photoslot type='shape'><ph:span-axes>10 0 0 10</ph:span-axes></ph:photoslot>";
    private static final String TITLE = "<ph:title/>";

    /** A downloaded pack in the files dir: models.xml with the given version and collage elements. */
    private void writePack(String folder, int version, String models) throws IOException {
        File dir = new File(app.getFilesDir(), "collage-models/" + folder);
        dir.mkdirs();
        // The version goes on the root element and is what isPackUpToDate compares against.
        Files.write(new File(dir, "models.xml").toPath(), ("<ph:models xmlns:ph='http://quaverex.xyz' version='"
                + version + "'>" + TITLE + models + "</ph:models>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void modelsMatchBySlotCountAndTheAutocollageFlag() throws Exception {
        // Model a is flagged 'yes', b 'true', and c has one counted slot plus a slot inside its
        // background and an unprefixed photoslot.
        writePack("mine", 1, "<ph:collage name='a' autocollage='yes'>" + TITLE + SLOT + SLOT + "</ph:collage>"
                + "<ph:collage name='b' autocollage='true'>" + TITLE + SLOT + SLOT + "</ph:collage>"
                + "<ph:collage name='c' autocollage='yes'>" + TITLE + SLOT + "<ph:background>" + SLOT + "</ph:background>"
                + "<photoslot/></ph:collage>");
        TemplateManager manager = new TemplateManager(app);
        // With slot counts 2 to 3 and the flag required, b drops out although it has two slots, so
        // only 'yes' counts as the flag; basic's single and quad fall outside the range.
        assertEquals(new HashSet<>(Arrays.asList(Pair.create("basic", "duo"), Pair.create("basic", "trio"),
                Pair.create("mine", "a"))), new HashSet<>(manager.getMatchingTemplates(2, 3, true)));
        // Model c matches a range of 0 to 1, so neither the slot inside its background nor the
        // unprefixed photoslot is counted.
        assertEquals(new HashSet<>(Arrays.asList(Pair.create("basic", "single"), Pair.create("mine", "c"))),
                new HashSet<>(manager.getMatchingTemplates(0, 1, false)));
        // Without the flag requirement the same range gives duo, trio, a and b: four models.
        assertEquals(4, manager.getMatchingTemplates(2, 3, false).size());
    }

    @Test
    public void downloadedPackWinsOverTheAssetPackUntilInvalidated() throws Exception {
        // The downloaded pack takes the asset pack's name basic, at version 3, with only model x.
        writePack("basic", 3, "<ph:collage name='x'>" + TITLE + SLOT + "</ph:collage>");
        TemplateManager manager = new TemplateManager(app);
        // Up to date holds for the installed version, not for a newer one (4) or for a pack that
        // is not installed.
        assertTrue(manager.isPackUpToDate("basic", 3));
        assertFalse(manager.isPackUpToDate("basic", 4));
        assertFalse(manager.isPackUpToDate("extra", 1));
        // The downloaded basic replaces the asset pack as a whole, so the asset model quad is not
        // found.
        assertNull(manager.getTemplate("basic", "quad"));

        // Invalidating deletes the pack's folder from the files dir.
        manager.invalidatePack("basic");
        assertFalse(new File(app.getFilesDir(), "collage-models/basic").exists());
        // A fresh manager is built so it reads the packs as they now stand on disk.
        manager = new TemplateManager(app);
        // With only the asset copy left, basic is not reported up to date for version 2.
        assertFalse(manager.isPackUpToDate("basic", 2));
        // Once the downloaded folder is gone, the asset pack's quad can be looked up again.
        assertNotNull(manager.getTemplate("basic", "quad"));
    }

    @Test
    public void unzipRejectsEntriesOutsideTheFolder() throws Exception {
        File zip = new File(app.getFilesDir(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The first entry stays inside the target; the second climbs one level above it.
            for (String name : new String[] {"sub/inner.txt", "../outside.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
                out.closeEntry();
            }
        }
        File target = new File(app.getFilesDir(), "collage-models/evil");
        assertThrows(IOException.class, () -> FileDownloader.unzip(zip.getPath(), target.getPath()));
        // The entry before the bad one is already written, so entries are checked one by one as
        // they are extracted rather than all before extraction.
        assertTrue(new File(target, "sub/inner.txt").exists());
        // Nothing is written next to the target folder.
        assertFalse(new File(target.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void downloadWithoutAKnownSizeFails() throws Exception {
        // a pack served without Content-Length (chunked) cannot be size-checked
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes the JDK HttpServer send the body chunked, with no Content-Length
            // header.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[100]);
            exchange.close();
        });
        chunked.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // Slot 0 records success and slot 1 failure; an array lets the listener write them.
            boolean[] result = new boolean[2];
            new FileDownloader(activity, new FileDownloader.FileDownloaderListener() {
                public void onFileDownloadStarted() {}
                public void onFileDownloadSizeGot(int totalBytes) {}
                public void onFileDownloadProgress(int downloadedBytes) {}
                public void onFileDownloadSuccess(FileDownloader d, String storedAs) { result[0] = true; }
                public void onFileDownloadFailed(FileDownloader d) { result[1] = true; }
            }).execute("http://127.0.0.1:" + chunked.getAddress().getPort() + "/p.zip", "p.zip");
            // Waiting for either callback keeps the test from hanging on success and lets the next
            // assert tell which one came.
            waitUntil(() -> result[0] || result[1]);
            assertTrue(result[1]);
        } finally {
            // Stopping with no delay frees the port even when an assertion above fails.
            chunked.stop(0);
        }
    }
}
