/*
 * Holds process-wide state in static fields: one Beatmup context with an effect-preview renderer
 * and its single bitmap layer, plus the current collage. initialize must run first, because
 * setCollage uses the context. The collage can be saved to and read back from a fixed-name XML
 * file in a given directory. An MD5 hex helper is also provided.
 */
package xyz.quaverex.picturejam;

import Beatmup.AndroidContext;
import Beatmup.Rendering.Scene;
import Beatmup.Rendering.SceneRenderer;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Photoslot;

public class Static {
    /**
     * Null until initialize runs. Later calls to initialize keep the first context and renderer.
     */
    private static AndroidContext context;
    private static SceneRenderer effectPreviewRenderer;
    private static Scene.BitmapLayer effectPreviewLayer;

    public static final String CURRENT_COLLAGE_XML_FILE = "current-collage.xml";

    private static Collage collage;

    public static void initialize(Activity main) {
        if (context == null) {
            context = new AndroidContext(1, main.getFilesDir());
            effectPreviewRenderer = new SceneRenderer(context);
            Scene scene = new Scene();
            effectPreviewRenderer.setScene(scene);
            effectPreviewLayer = scene.createNewBitmapLayer();
        }
    }

    public static AndroidContext getContext() {
        return context;
    }

    public static SceneRenderer getEffectPreviewRenderer() {
        return effectPreviewRenderer;
    }

    public static Scene.BitmapLayer getEffectPreviewLayer() {
        return effectPreviewLayer;
    }

    public static boolean hasCollage() {
        return collage != null;
    }

    public static Collage getCollage() {
        return collage;
    }

    public static void setCollage(Collage newbie) {
        // Waits for the running task before recycling the old collage's bitmaps, so that task does
        // not draw from recycled memory.
        context.waitForTask(false);
        if (collage != null) collage.recycleBitmaps();
        collage = newbie;
    }

    public static Photoslot selectedPhotoslot() {
        // Fails with a NullPointerException when no collage is set, so check hasCollage first.
        return collage.getSelectedPhotoslot();
    }

    /**
     * A null XML result writes nothing and leaves any earlier file in place. Every exception is
     * printed and swallowed. The bytes use the platform default charset, as restoreCollageXml
     * does.
     */
    public static void saveCollageXml(File cacheDir) {
        if (collage != null) try {
            String projectXml = collage.compileXml();
            if (projectXml != null) {
                FileOutputStream out = new FileOutputStream(new File(cacheDir, CURRENT_COLLAGE_XML_FILE));
                try {
                    out.write(projectXml.getBytes());
                }
                finally {
                    out.close();
                }
            }
        }
        catch (Exception whatever) {
            whatever.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or empty, or when reading fails with an IOException.
     */
    public static String restoreCollageXml(File cacheDir) {
        String collageXML = null;
        try {
            File collageXmlFile = new File(cacheDir, CURRENT_COLLAGE_XML_FILE);
            Log.d("Picturejam", "Reading " + collageXmlFile.getAbsolutePath());
            if (collageXmlFile.exists()) {
                // Sized to the file length; a single read is assumed to fill it. An empty file
                // gives no XML.
                byte[] datum = new byte[(int) collageXmlFile.length()];
                FileInputStream in = new FileInputStream(collageXmlFile);
                try {
                    int length = in.read(datum);
                    if (length > 0) collageXML = new String(datum, 0, length);
                }
                finally {
                    in.close();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return collageXML;
    }

    /**
     * @param cacheDir directory holding the project XML file
     * @return whether previously stored project XML file is found
     */
    public static boolean storedCollageExists(File cacheDir) {
        File collageXmlFile = new File(cacheDir, CURRENT_COLLAGE_XML_FILE);
        return collageXmlFile.exists();
    }

    /**
     * Gives lowercase hex, two digits per byte, 32 characters in all. A byte 0x0A becomes "a" and
     * is padded to "0a". Returns an empty string if MD5 is unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }
}
