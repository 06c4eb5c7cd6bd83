package xyz.quaverex.picturejam.Autocollage;

import Beatmup.Imaging.AndroidBitmap;
import Beatmup.Imaging.PixelFormat;
import Beatmup.Rendering.SceneRenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.Colorizer;
import xyz.quaverex.picturejam.Collage.Photoslot;
import xyz.quaverex.picturejam.Collage.TemplateManager;
import xyz.quaverex.picturejam.Collage.XML;
import xyz.quaverex.picturejam.IOControl.ImageLoader;
import xyz.quaverex.picturejam.LoadPhotoTask;
import xyz.quaverex.picturejam.Static;

/**
 * Builds one random collage suggestion from the newest gallery photos, saves it to
 * current-collage.xml in the files directory and renders a preview; build() has to run before
 * render() or get().
 */
public class Builder {

    private Context context;
    private Beatmup.Context engine;
    private boolean allowEmptySlots;
    private boolean lowResolution;
    private Collage.ProgressCallback progressCallback;

    private Collage collage;

    public Builder(Context context, Beatmup.Context engine, boolean allowEmptySlots, boolean lowResolution){
        this.context = context;
        this.engine = engine;
        this.allowEmptySlots = allowEmptySlots;
        this.lowResolution = lowResolution;
    }

    public void setProgressCallback(Collage.ProgressCallback progressCallback){
        this.progressCallback = progressCallback;
    }

    /**
     * Builds a suggested collage
     * @param minSlots min inclusive number of photo slots allowed in a collage
     * @param maxSlots max inclusive number of photo slots allowed in a collage
     * @return true if the suggestion was built successfully; false if the images or templates didn't suffice
     * @throws SAXException
     * @throws IOException
     * @throws XML.IncorrectXML
     */
    public boolean build(int minSlots, int maxSlots) throws SAXException, IOException, XML.IncorrectXML {
        // A listing that fails to build is treated like an empty gallery rather than aborting the
        // build.
        PhotoListing photoListing = null;
        try {
            photoListing = new PhotoListing(context);
        } catch (Exception e){
            e.printStackTrace();
        }

        // With photos, the slot limit is capped by the photo count, so a template never needs more
        // photos than exist; minSlots stays as is, so nothing matches when there are fewer photos
        // than minSlots.
        if (photoListing != null && photoListing.getCount() > 0) {
            // Photos exist: select valid templates according to their number
            maxSlots = Math.min(maxSlots, photoListing.getCount());

        } else if (!allowEmptySlots) {
            // No photos exist: don't build anything
            return false;
        }

        // Obtain available templates
        TemplateManager templateManager = new TemplateManager(context);
        ArrayList<Pair<String, String>> allTemplates = templateManager.getMatchingTemplates(minSlots, maxSlots, true);

        if (allTemplates.isEmpty()) {
            // No valid templates of required size found - nothing to do
            return false;
        }

        // With no engine, only whether a suggestion is possible at all is checked, and no collage
        // is created.
        if (engine == null) {
            // Not given an engine reference: the actual building isn't required
            return true;
        }

        // Select the template
        int selectedTemplate = (int) (allTemplates.size() * Math.random());

        // Create the collage
        String packageName = allTemplates.get(selectedTemplate).first;
        collage = Collage.createFromTemplate(context.getFilesDir(), context.getAssets(), engine,
                packageName, allTemplates.get(selectedTemplate).second);

        // Prepare the images
        int photosRequired = collage.getPhotoslotCount();
        // Slot i gets file name "pslot_img_<id>", e.g. slot ID 7 gives "pslot_img_7";
        // prepareLocalSelection adds the extension.
        String[] destinationNames = new String[photosRequired];
        for (int i = 0; i < photosRequired; i++){
            int slotId = collage.getPhotoslot(i).getPhotoslotID();
            destinationNames[i] = LoadPhotoTask.PHOTOSLOT_IMAGE + Integer.toString(slotId);
        }
        if (photoListing != null) {
            if (progressCallback != null) {
                progressCallback.setProgress(0);
            }
            // Random start in 0..count-photosRequired so enough later photos remain, e.g. 12
            // photos and 4 slots give 0..8; with fewer photos than slots it is 0.
            int arrayOffset = Math.max(0, (int) ((photoListing.getCount() - photosRequired + 1) * Math.random()));
            File[] photoFiles = photoListing.prepareLocalSelection(
                    context, destinationNames, arrayOffset);

            // Insert the images, stopping at the first missing one
            for (int i = 0; i < photosRequired && photoFiles[i] != null; i++) {
                Photoslot slot = collage.getPhotoslot(i);
                Log.d("Picturejam Autocollage", "Loading " + photoFiles[i].getAbsolutePath());
                AndroidBitmap bitmap = ImageLoader.decodeSampledBitmapFromFile(
                        engine, photoFiles[i].getAbsolutePath(), lowResolution ? -1 : photosRequired);
                // The slot gets a three-byte copy, while face alignment still reads the original
                // bitmap, which is disposed only after that.
                slot.insertPhoto(bitmap.clone(PixelFormat.TripleByte), Photoslot.DefaultMapping.FIT, false);
                slot.autoalignByFaceDetection(bitmap);
                bitmap.dispose();
                collage.stateAddPhotoToPhotoslot(slot, photoFiles[i].getName());
                collage.stateSaveImageTransform(slot);
                if (progressCallback != null) {
                    // Progress in percent, e.g. the 2nd of 4 slots gives 50.
                    progressCallback.setProgress((i + 1) * 100 / photosRequired);
                }
            }
        }
        // Without allowEmptySlots, a collage that ran out of photos is dropped and no file is
        // written.
        if (allowEmptySlots || collage.getEmptySlotsCount() == 0){
            // Tweak the collage, saving all changes to the saved state
            collage.stateSaveCollageAdjustment("brightness", 0.55f);
            collage.stateSaveCollageAdjustment("saturation", 0.55f);
            // If the scene has place for colorization motif, apply a random one
            if (collage.hasColorizableBackground()) {
                Colorizer.Mode[] possibleModes = {
                        Colorizer.Mode.GREEN_GRASS,
                        Colorizer.Mode.SANDY_SAND,
                        Colorizer.Mode.METALLIC_GRADIENT,
                        Colorizer.Mode.RAINBOW_GRADIENT,
                        Colorizer.Mode.RANDOM_COLORS
                };
                int randomModeIndex = (int) (possibleModes.length * Math.random());
                new Colorizer(possibleModes[randomModeIndex]).apply(context, engine, collage);
            }

            String xml = null;
            try {
                // A compile failure only skips saving; true is still returned.
                xml = collage.compileXml();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            if (xml != null) {
                File suggestedCollage = new File(context.getFilesDir(), Static.CURRENT_COLLAGE_XML_FILE);
                FileOutputStream out = new FileOutputStream(suggestedCollage);
                Log.d("Picturejam", "Saving collage suggestion to file " + suggestedCollage.getAbsolutePath());
                try {
                    out.write(xml.getBytes());
                }
                finally {
                    out.close();
                }
            }
            return true;
        } else {
            // Not everything was set: cancel this suggestion
            return false;
        }
    }

    private final static int PREVIEW_WIDTH = 256;

    /**
     * Renders the suggested collage
     * @return the preview bitmap, or null if no engine is given
     */
    public Bitmap render(){
        // render() also needs a prior successful build(); otherwise collage is null here.
        if (engine == null){
            return null;
        }
        SceneRenderer renderer = new SceneRenderer(engine);
        // The preview is 256 wide with the collage aspect kept, e.g. a 1000x1500 collage gives
        // 256x384.
        AndroidBitmap bitmap = AndroidBitmap.createColorBitmap(engine, PREVIEW_WIDTH,
                collage.getHeight() * PREVIEW_WIDTH / collage.getWidth());
        renderer.setScene(collage.getScene());
        renderer.setOutputReferenceWidth(collage.getWidth());
        renderer.setOutput(bitmap);
        renderer.setOutputMapping(SceneRenderer.OutputMapping.FIT_WIDTH_TO_TOP);
        renderer.execute();
        // A mutable ARGB_8888 copy is made so the result outlives the engine bitmap disposed next.
        Bitmap result = bitmap.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        bitmap.dispose();
        return result;
    }

    /**
     * Releases the collage bitmaps; get() returns null afterwards.
     */
    public void recycle(){
        if (collage != null){
            collage.recycleBitmaps();
            collage = null;
        }
    }

    public Collage get(){
        return collage;
    }
}
