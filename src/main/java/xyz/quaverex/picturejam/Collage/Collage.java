/*
 * Builds an editable photo collage from an XML model and keeps that model as the record of the
 * user's edits. The private constructor walks the model's DOM. It loads the background, an
 * optional layout mask, one photoslot per "photoslot" element and an optional foreground into a
 * single Beatmup Scene, and restores any saved user data it finds. The same DOM is kept as
 * stateDoc: the state* methods write photo file names, alignments, colors and border settings back
 * into it, and compileXml serializes it so that restoreFromXml can rebuild the collage later.
 * Bitmaps loaded from a pack are cached by pack and file name, while user photos and placeholders
 * are tracked separately. recycleBitmaps frees all of them and disposes the scene.
 */
package xyz.quaverex.picturejam.Collage;

import Beatmup.Bitmap;
import Beatmup.Context;
import Beatmup.Geometry.AffineMapping;
import Beatmup.Imaging.AndroidBitmap;
import Beatmup.Imaging.Color;
import Beatmup.Imaging.Filters.Local.ColorMatrixTransform;
import Beatmup.Imaging.PixelFormat;
import Beatmup.Rendering.Scene;

import android.content.res.AssetManager;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xyz.quaverex.picturejam.BuildConfig;
import xyz.quaverex.picturejam.IOControl.ImageLoader;

/**
 * Instances come only from createFromTemplate or restoreFromXml. A photoslot's ID is its position
 * among the document's photoslot elements, because the constructor numbers them in document order.
 * Every state* method relies on this to find a slot's element again in stateDoc.
 */
public class Collage {
    /**
     * Name of the model list looked up inside a pack by createFromTemplate through findStream.
     */
    public final static String XML_FILENAME = "models.xml";
    public final static String RANDOM_COLORED_BACKGROUND_IMAGE = "random-colors.jpg";
    /**
     * Base placeholder image, opened from the root of the assets and tinted per color group in
     * getPlaceholderImage.
     */
    public final static String PHOTO_PLACEHOLDER = "photo-placeholder.png";
    /**
     * Root folder of model packs, used both under the app's files directory and inside the assets;
     * see findStream.
     */
    public final static String BASE_DIR = "collage-models";
    /**
     * Canvas size used only when the model has no background element, or when its background has
     * no image and no width or height attributes.
     */
    public final static int DEFAULT_WIDTH = 1024;
    public final static int DEFAULT_HEIGHT = 768;
    /**
     * Number of tinted placeholder groups. The placeholders array gets one extra entry at index 0
     * for the untinted image.
     */
    public final static int PLACEHOLDER_GROUP_COUNT = 4;

    /**
     * Shared by both factory methods for all parsing. It stays null if the parser configuration
     * fails below.
     */
    private static DocumentBuilder xmlDocBuilder;

    static {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because the code looks elements up with
        // getElementsByTagNameNS and switches on getLocalName in applyEffects. A parser that is
        // not namespace aware gives null local names.
        dbf.setNamespaceAware(true);
        // Do not resolve external entities
        try {
            // Both features turn off external entity expansion. If the parser rejects either one,
            // the exception is swallowed and that parser's defaults stay in force.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser
        }
        try {
            // Built once when the class loads and reused for every later parse.
            xmlDocBuilder = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // This exception should not occur. Else, the OS is inappropriate.
            e.printStackTrace();
        }
    }

    private Context context;
    /**
     * Set only by the selectPhotoslot overloads, and written as the "active-slot" attribute by
     * compileXml.
     */
    private Photoslot selectedPhotoslot;
    private Scene scene;
    private ArrayList<Photoslot> slots;
    /**
     * Cache of pack bitmaps keyed as "pack::filename". getBitmap hands the same object to every
     * caller that asks for the same file.
     */
    private HashMap<String, Bitmap> bitmaps;
    /**
     * Photos decoded from the files directory, kept only so recycleBitmaps can free them.
     */
    private List<Bitmap> userBitmaps;
    private int width, height;
    /**
     * Stays null when the model has no background element or no background image could be
     * produced.
     */
    private Scene.BitmapLayer background;
    /**
     * Either the separate layout mask or the background bitmap itself. At the end of the
     * constructor it is disposed unless it is the bitmap shown by the background layer.
     */
    private Bitmap maskBitmap;
    private Scene.BitmapLayer foreground;
    /**
     * Index 0 holds the untinted placeholder and indices 1 to PLACEHOLDER_GROUP_COUNT hold tinted
     * copies. Each entry is filled lazily by getPlaceholderImage.
     */
    private Bitmap[] placeholders;
    /**
     * These three maxima are the largest values reported by any slot, and they start at 0 before
     * any slot is seen.
     */
    private float maxCornerRadius;
    private float maxBorderWidth;
    private float maxBorderSlope;
    /**
     * Each of these flags becomes true as soon as one slot reports the capability, and never turns
     * false again.
     */
    private boolean hasColorizableSlots;
    private boolean hasColorizableBackground;
    private boolean isCornerRadiusAdjustable;
    private boolean isBorderWidthAdjustable;
    private boolean isBorderSlopeAdjustable;
    /**
     * Read from the background's "preview-width" attribute. It defaults to 1 and must be positive.
     */
    private float recommendedPreviewWidth;
    private String modelName;
    private String packInternalName;
    /**
     * The live model document, whose root is the collage element. Loading reads it, and the state*
     * methods modify it in place.
     */
    private Document stateDoc;

    /**
     * Do not use this constructor. Only 2 supported ways of creation:
     * 1) XML template using createFromTemplate() (from resources/assets)
     * 2) Restore from XML (e.g., saved in shared preferences)
     * @param filesDir External files dir to load user images
     * @param assets Assets manager to access the bundled resources
     */
    private Collage(File filesDir, AssetManager assets, Context context, String templatePack, Document doc, ProgressCallback progressCallback) throws XML.IncorrectXML, IOException {
        // Asks the VM for a collection before large bitmaps are allocated below.
        System.gc();
        this.context = context;
        selectedPhotoslot = null;
        modelName = null;
        scene = new Scene();
        slots = new ArrayList<>();
        bitmaps = new HashMap<>();
        userBitmaps = new LinkedList<>();
        width = DEFAULT_WIDTH;
        height = DEFAULT_HEIGHT;
        hasColorizableBackground = hasColorizableSlots = false;
        isBorderSlopeAdjustable = isBorderWidthAdjustable = isCornerRadiusAdjustable = false;
        // Size is group count plus one, so group numbers 1 to 4 can index the array directly, with
        // 0 reserved for the base image.
        placeholders = new Bitmap[Collage.PLACEHOLDER_GROUP_COUNT + 1];
        maxCornerRadius = maxBorderSlope = maxBorderWidth = 0f;
        recommendedPreviewWidth = 1f;
        stateDoc = doc;
        Node xml = doc.getDocumentElement();
        packInternalName = templatePack;
        // The model name is the English title text. The collage's "name" attribute is passed in as
        // the fallback value.
        modelName = XML.getLocalizedMessage(XML.getChildByTagName(xml, "title"), "en", "en", XML.getAttr(xml, "name", ""));

        //// LOADING ////

        if (progressCallback != null) progressCallback.setProgress(0);

        /* Background */

        // Determining the canvas size and loading the background
        Node backgroundNode = XML.getChildByTagName(xml, "background");
        // The background is optional. Without it the canvas keeps its default size and no
        // background layer exists.
        background = null;
        if (backgroundNode != null) {
            writeLog("Loading background...");
            Bitmap bc = null;

            // Look for a separate mask and load it
            Node layoutMaskNode = XML.getChildByTagName(xml, "layout-mask");
            if (layoutMaskNode != null) {
                Node imageFileNode = XML.getChildByTagName(layoutMaskNode, "image");
                if (imageFileNode != null) {
                    // The layout mask is decoded straight from its stream and is not put in the
                    // bitmap cache, so it can be disposed on its own later.
                    String fileName = imageFileNode.getTextContent();
                    InputStream stream = findStream(filesDir, assets, templatePack, fileName);
                    writeLog("- Loading " + fileName + "...");
                    maskBitmap = AndroidBitmap.decodeStream(context, stream);
                    stream.close();
                }
            }

            // Load the background
            bc = getBitmap(filesDir, assets, templatePack, backgroundNode, false);
            // Without a separate layout mask, the background image also serves as the mask source
            // for the photoslots.
            if (maskBitmap == null) maskBitmap = bc;
            if (bc != null) {
                // The canvas takes its size from the background image first. Attributes read
                // further down may override it.
                width = bc.getWidth();
                height = bc.getHeight();
            }

            // Check if there is user-loaded image for the background
            Node userBitmapNode = XML.getChildByTagName(backgroundNode, "user-data");
            if (userBitmapNode != null) {
                // The template background is about to be recycled in favour of the user's image. A
                // mask that shares it is cloned first so it stays usable.
                if (maskBitmap != null && maskBitmap == bc) {
                    maskBitmap = maskBitmap.clone();
                }

                Bitmap.recycle(bc);
                // The user's own image is tried first. If it is missing or fails to decode, an
                // "image" child of user-data is loaded from the pack instead.
                bc = getUserBitmap(filesDir, userBitmapNode);
                if (bc == null) bc = getBitmap(filesDir, assets, templatePack, userBitmapNode, false);
            }

            if (bc != null) {
                // Apply global effects if any
                Node effectsNode = XML.getChildByTagName(backgroundNode, "effects");
                if (effectsNode != null) {
                    // applyEffects returns a copy whenever it runs at least one effect, so the
                    // cached template bitmap itself is never altered.
                    bc = applyEffects(bc, effectsNode);
                }

                hasColorizableBackground = XML.getBooleanAttr(backgroundNode, "colorizable", false);

                // The background layer is created before any photoslot or foreground layer.
                background = scene.createNewBitmapLayer();
                background.setPosition(0,0);
                background.setBitmap(bc);
            }

            // Explicit width and height attributes override the image size. They must be settled
            // here, because every coordinate parsed later is divided by width.
            width = XML.getIntAttr(backgroundNode, "width", width);
            height = XML.getIntAttr(backgroundNode, "height", height);
            if (width <= 0 || height <= 0) throw new XML.IncorrectXML("Collage size must be positive", backgroundNode);

            // Rejects zero and negative values, and so does the size check above. A missing
            // attribute counts as 1.
            recommendedPreviewWidth = XML.getFloatAttr(backgroundNode, "preview-width", 1f);
            if (recommendedPreviewWidth <= 0)
                throw new XML.IncorrectXML("Recommended collage preview width/scale must be positive", backgroundNode);
        }

        /* Photoslots */

        NodeList nodes = xml.getChildNodes();
        // Slots are counted first so progress can be reported as even steps over the slots plus
        // one loading stage.
        int photoslotCount = 0;
        {   // Count photoslots
            for (int i = 0; i < nodes.getLength(); ++i) {
                if (XML.is(nodes.item(i), "photoslot"))
                    photoslotCount++;
            }
        }

        // With 3 slots this reports 100 / 4 = 25. Each finished slot then reports (k + 1) * 100 /
        // 4, giving 50, 75 and 100.
        if (progressCallback != null)
            progressCallback.setProgress(100 / (photoslotCount + 1));

        // Becomes the slot's ID, and later the index of its element in the stateDoc photoslot
        // list.
        int photoslotNumber = 0;
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);

            if (XML.is(node, "photoslot")) {
                writeLog("Setting up photoslot #" + Integer.toString(slots.size()) + "...");

                // Every slot gets a placeholder image, which is shared between slots of the same
                // color group.
                final Bitmap thumbnailBitmap = getPlaceholderImage(assets, node);
                final Photoslot slot;
                // A missing "type" attribute means a masked slot. Any value other than "mask" or
                // "shape" throws.
                switch (XML.getAttr(node, "type", "mask")) {
                    case "mask":
                        slot = new MaskedPhotoslot(photoslotNumber, scene, node, thumbnailBitmap);
                        break;

                    case "shape":
                        slot = new ShapedPhotoslot(photoslotNumber, scene, node, thumbnailBitmap);
                        break;

                    default:
                        throw new XML.IncorrectXML("Unknown photoslot type", node);
                }
                // The slot is added before its mask is parsed, so slots.size() already counts it
                // when a "copy-from" index is checked.
                slots.add(slot);

                // Background
                final AffineMapping photoMapping = new AffineMapping();
                final AffineMapping maskMapping = new AffineMapping();
                {   // Finding the axes positions to derive transforms from
                    Node axesSpecNode = XML.getChildByTagName(node, "span-axes");
                    if (axesSpecNode != null) {
                        // PARSE AXES
                        final AffineMapping axesPos = new AffineMapping();
                        // Origin and axis values are pixels divided by canvas width, so both X and
                        // Y end up in units of the canvas width.
                        axesPos.x = parseX(axesSpecNode, "origin-px", 0f);
                        axesPos.y = parseY(axesSpecNode, "origin-py", 0f);
                        // The four numbers must be separated by single spaces. Repeated spaces
                        // produce empty tokens, which fail either the count check or the float
                        // parsing.
                        String[] axes = axesSpecNode.getTextContent().trim().split(" ");
                        if (axes.length != 4)
                            throw new XML.IncorrectXML("Expected 4 values split with spaces for axes specification", axesSpecNode);

                        // The values fill a11, a21, a12, a22 in that order. This differs from the
                        // a11, a12, a21, a22 order used by a "set" transform.
                        axesPos.a11 = Float.parseFloat(axes[0]) / width;
                        axesPos.a21 = Float.parseFloat(axes[1]) / width;
                        axesPos.a12 = Float.parseFloat(axes[2]) / width;
                        axesPos.a22 = Float.parseFloat(axes[3]) / width;

                        // Put the center of (0.5, 0.5) into the position and scale according to spec
                        photoMapping.scale(parseFraction(axesSpecNode, "photo-scale", 1f));
                        // The center is the origin plus half of each axis pair. At width 1024,
                        // origin (0.1, 0.1) with "409.6 0 0 307.2" gives a11 = 0.4 and a22 = 0.3,
                        // so the center is (0.3, 0.25).
                        photoMapping.setCenterPosition(
                                axesPos.x + 0.5f * (axesPos.a11 + axesPos.a21),
                                axesPos.y + 0.5f * (axesPos.a12 + axesPos.a22));

                        // Calculate mask mapping
                        AffineMapping.compose(maskMapping, photoMapping.getInverse(), axesPos);
                    }
                }
                {   // Initializing the background layer beneath the photo for this photoslot
                    Node slotBackgroundNode = XML.getChildByTagName(node, "background");
                    if (slotBackgroundNode != null) {
                        // Slot backgrounds keep their alpha channel (QuadByte) and come from the
                        // shared cache.
                        Bitmap slotBackground = getBitmap(filesDir, assets, templatePack, slotBackgroundNode, true);

                        if (slotBackground != null) {
                            Node effectsNode = XML.getChildByTagName(slotBackgroundNode, "effects");
                            if (effectsNode != null) {
                                slotBackground = applyEffects(slotBackground, effectsNode);
                            }

                            // A slot without its own background bitmap still gets its background
                            // layer's transform set below.
                            slot.getBackgroundLayer().setBitmap(slotBackground);

                            String modulationColor = XML.getAttr(slotBackgroundNode, "modulate", null);
                            if (modulationColor != null)
                                slot.getBackgroundLayer().setModulationColor(Color.parseString(modulationColor));
                        }

                        // A transform element zeroes only the translation of the photo mapping.
                        // The scale and axes set above remain, and the listed operations are
                        // applied on top of them.
                        Node axesSpecNode = XML.getChildByTagName(slotBackgroundNode, "transform");
                        if (axesSpecNode != null) {
                            photoMapping.y = photoMapping.x = 0f;
                            parseTransform(axesSpecNode, photoMapping);

                            // Considering the center position if specified
                            if (XML.hasAttr(axesSpecNode, "center-px") || XML.hasAttr(axesSpecNode, "center-py")) {
                                photoMapping.setCenterPosition(
                                        parseX(axesSpecNode, "center-px", 0f),
                                        parseY(axesSpecNode, "center-py", 0f));
                            } else {
                                photoMapping.x += parseX(axesSpecNode, "px", 0f);
                                photoMapping.y += parseY(axesSpecNode, "py", 0f);
                            }
                        }

                        // Assign imported transform to the background layer
                        slot.getBackgroundLayer().setTransform(photoMapping);

                        // Applying user-defined adjustments on top of that
                        if (axesSpecNode != null) {
                            // "photo-offset-px" and "photo-offset-py" move the photo relative to
                            // its slot background, in the same width-normalized units.
                            photoMapping.x += parseX(axesSpecNode, "photo-offset-px", 0f);
                            photoMapping.y += parseY(axesSpecNode, "photo-offset-py", 0f);
                        }
                    } else {
                        // Without a slot background element, the layer gets the axes-derived
                        // mapping, or an unmodified one if no "span-axes" element exists.
                        slot.getBackgroundLayer().setTransform(photoMapping);
                    }
                }
                // Transform for the photo layer
                slot.getPhotoLayer().setTransform(photoMapping);

                // Photoslot mask
                Node maskNode = XML.getChildByTagName(node, "mask");
                if (maskNode != null) {
                    String copyFromStr = XML.getAttr(maskNode, "copy-from", null);
                    if (copyFromStr != null) {
                        // "copy-from" is 1-based. On the third slot, copy-from="2" gives index 1,
                        // the second slot. Any index outside the slots created so far is rejected.
                        int copyFromIdx = Integer.parseInt(copyFromStr) - 1;
                        if (copyFromIdx < 0 || slots.size() <= copyFromIdx)
                            throw new XML.IncorrectXML("Bad index of mask source photoslot, or the latter is not initialized yet", maskNode);

                        if (!slots.get(copyFromIdx).hasMask())
                            throw new XML.IncorrectXML("No mask to copy from photoslot #" + copyFromStr, maskNode);

                        slot.maskSource = slots.get(copyFromIdx);

                        // Masks are shared only between slots of the same concrete class, because
                        // assignMask is called on the source slot.
                        if (slot.maskSource.getClass() != slot.getClass())
                            throw new XML.IncorrectXML("Unable to copy mask from photoslot #" + copyFromStr + ". This photoslot is of different type.", maskNode);

                        slot.maskSource.assignMask(slot);
                        // The border entries are copied one by one from the source slot into this
                        // slot's own border list.
                        for (int maskBorderDef = 0; maskBorderDef < slot.maskSource.border.size(); maskBorderDef++)
                            slot.border.add(slot.maskSource.border.get(maskBorderDef));

                        writeLog("Copying mask from " + Integer.toString(copyFromIdx));
                    } else {
                        writeLog("Setting up a mask...");

                        // Mask transforms use fractions through parseFraction, while slot
                        // background transforms use pixel values through parseX and parseY.
                        Node maskTransform = XML.getChildByTagName(maskNode, "transform");
                        if (maskTransform != null) {
                            maskMapping.y = maskMapping.x = 0f;
                            parseTransform(maskTransform, maskMapping);

                            // Considering the center position if specified
                            if (XML.hasAttr(maskTransform, "center-x") || XML.hasAttr(maskTransform, "center-y")) {
                                maskMapping.setCenterPosition(
                                        parseFraction(maskTransform, "center-x", 0f),
                                        parseFraction(maskTransform, "center-y", 0f));
                            } else {
                                maskMapping.x += parseFraction(maskTransform, "x", 0f);
                                maskMapping.y += parseFraction(maskTransform, "y", 0f);
                            }
                        }

                        // The transform must be set before computeMask runs. computeMask receives
                        // this collage while maskBitmap is still alive, since it is disposed only
                        // at the end of the constructor.
                        slot.setMaskTransform(maskMapping);
                        slot.computeMask(this, maskNode);
                    }
                }

                // Is there a user-loaded photo?
                Node userDataNode = XML.getChildByTagName(node, "user-data");
                if (userDataNode != null) {
                    // Returns null when there is no "image" child or the file fails to decode. In
                    // that case no photo is inserted, but the other saved settings are still
                    // applied.
                    Bitmap userPhoto = getUserBitmap(filesDir, userDataNode);
                    if (userPhoto != null) {
                        // Apply effects to the photo if any
                        Node effectsNode = XML.getChildByTagName(userDataNode, "effects");
                        if (effectsNode != null)
                            userPhoto = applyEffects(userPhoto, effectsNode);

                        // The photo is inserted with DefaultMapping.KEEP. A saved "alignment"
                        // element, if present, then overrides the image transform.
                        slot.insertPhoto(userPhoto, Photoslot.DefaultMapping.KEEP, true);
                    }

                    // Look for the saved alignment
                    Node alignmentNode = XML.getChildByTagName(userDataNode, "alignment");
                    if (alignmentNode != null) {
                        // The saved alignment is applied to the photo layer and also becomes the
                        // slot's placeholder mapping.
                        final AffineMapping mapping = AffineMapping.parse(alignmentNode.getTextContent());
                        slot.getPhotoLayer().setImageTransform(mapping);
                        slot.getPlaceholderMapping().assign(mapping);
                    }

                    // Color is specified?
                    if (slot.isColorizable()) {
                        Node colorNode = XML.getChildByTagName(userDataNode, "color");
                        if (colorNode != null) {
                            slot.colorize(Color.parseString(colorNode.getTextContent()));
                        }
                    }

                    if (slot.isCornerRadiusAdjustable()) {
                        Node roundingNode = XML.getChildByTagName(userDataNode, "rounding");
                        if (roundingNode != null) {
                            slot.roundCorners(Float.parseFloat(roundingNode.getTextContent()));
                        }
                    }

                    if (slot.isBorderWidthAdjustable()) {
                        Node borderWidthNode = XML.getChildByTagName(userDataNode, "border-width");
                        if (borderWidthNode != null) {
                            slot.setBorderWidth(Float.parseFloat(borderWidthNode.getTextContent()));
                        }
                    }

                    if (slot.isBorderSlopeAdjustable()) {
                        Node borderSlopeNode = XML.getChildByTagName(userDataNode, "border-slope");
                        if (borderSlopeNode != null) {
                            slot.setBorderSlope(Float.parseFloat(borderSlopeNode.getTextContent()));
                        }
                    }
                }

                // These collage-wide flags are the logical OR of the capabilities of all slots.
                if (slot.isColorizable()) {
                    hasColorizableSlots = true;
                }

                if (slot.isCornerRadiusAdjustable()) {
                    isCornerRadiusAdjustable = true;
                }

                if (slot.isBorderWidthAdjustable()) {
                    isBorderWidthAdjustable = true;
                }

                if (slot.isBorderSlopeAdjustable()) {
                    isBorderSlopeAdjustable = true;
                }

                // Each maximum covers every slot, including slots that cannot adjust that feature.
                maxCornerRadius = Math.max(maxCornerRadius, slot.getMaxCornerRadius());
                maxBorderWidth = Math.max(maxBorderWidth, slot.getMaxBorderWidth());
                maxBorderSlope = Math.max(maxBorderSlope, slot.getMaxBorderSlope());

                // Placeholder mapping: applying or storing to XML
                String placeholderMappingStr = XML.getAttr(node, "placeholder-transform", null);
                if (placeholderMappingStr != null) {
                    slot.getPlaceholderMapping().assign(AffineMapping.parse(placeholderMappingStr));
                    // A loaded photo keeps the alignment it already received, so the placeholder
                    // mapping is applied only to empty slots.
                    if (!slot.isPhotoLoaded())
                        slot.getPhotoLayer().setImageTransform(slot.getPlaceholderMapping());
                } else {
                    ((Element) node).setAttribute("placeholder-transform", slot.getPlaceholderMapping().toString());
                }

                // Incremented only after the slot is fully set up, so IDs stay equal to the
                // document order of photoslot elements.
                photoslotNumber++;

                if (progressCallback != null)
                    progressCallback.setProgress((photoslotNumber + 1) * 100 / (photoslotCount + 1));
            }
        }

        /* Foreground */

        // Initialize the foreground
        Node foregroundNode = XML.getChildByTagName(xml, "foreground");
        if (foregroundNode != null) {
            writeLog("Loading foreground...");
            // The foreground keeps its alpha channel and is created after every slot layer.
            Bitmap fc = getBitmap(filesDir, assets, templatePack, foregroundNode, true);

            if (fc != null) {
                // Apply global effects if any
                Node effectsNode = XML.getChildByTagName(foregroundNode, "effects");
                if (effectsNode != null) {
                    fc = applyEffects(fc, effectsNode);
                }

                foreground = scene.createNewBitmapLayer();
                foreground.scale(1);
                foreground.setPosition(0,0);
                foreground.setBitmap(fc);
                foreground.setPhantom(true);
            }
        }

        // Read the state (active photoslot)
        {
            // Restores the selection saved by compileXml. A non-numeric value throws
            // NumberFormatException, and an ID that matches no slot simply leaves nothing
            // selected.
            Node activeSlotAttr = xml.getAttributes().getNamedItem("active-slot");

            if (activeSlotAttr != null) {
                selectPhotoslot(Integer.parseInt(activeSlotAttr.getNodeValue()));
            }
        }

        writeLog("TEMPLATE LOADED.");
        // The mask is needed only while slots compute their masks. It is released here unless it
        // is the bitmap that the background layer displays.
        if (maskBitmap != null && maskBitmap != background.getBitmap()) {
            maskBitmap.dispose();
            maskBitmap = null;
        }
    }

    private static void writeLog(String message) {
        Log.i("Picturejam - XML loader", message);
    }

    private static InputStream findStream(File filesDir, AssetManager assets, String subdir, String filename) throws IOException {
        InputStream stream;

        {
            File assetFile = new File(new File(BASE_DIR, subdir).getPath(), filename);
            File internalStorageFile = new File(filesDir, assetFile.getPath());

            if (internalStorageFile.exists()) {
                stream = new FileInputStream(internalStorageFile);
            } else {
                // Fall back to the bundled assets
                try {
                    stream = assets.open(assetFile.getPath());
                } catch (Exception e) {
                    stream = assets.open(filename);
                }
            }
        }

        return stream;
    }

    /**
     * Returns null when the node has no "image" child. Otherwise it returns a cached bitmap that
     * may be shared with other callers, so callers must not change it in place. A cache miss
     * decodes the file and converts it to QuadByte when keepAlpha is set, or TripleByte otherwise.
     */
    private Bitmap getBitmap(File filesDir, AssetManager assets, String packName, Node slotNode, boolean keepAlpha) throws IOException {
        final Bitmap bitmap;        {
            Node fileNode = XML.getChildByTagName(slotNode, "image");
            if (fileNode == null)
                bitmap = null;
            else {
                String filename = fileNode.getTextContent();
                String uniqueAssetName = packName + "::" + filename;

                Bitmap result = bitmaps.get(uniqueAssetName);
                if (result == null) {
                    writeLog("- Loading " + filename + "...");

                    InputStream stream = findStream(filesDir, assets, packName, filename);
                    AndroidBitmap abitmap = AndroidBitmap.decodeStream(context, stream);
                    stream.close();
                    // The decoded Android bitmap is converted into the requested format and then
                    // recycled. Only the converted copy is cached.
                    result = abitmap.clone(keepAlpha ? PixelFormat.QuadByte : PixelFormat.TripleByte);
                    Bitmap.recycle(abitmap);
                    bitmaps.put(uniqueAssetName, result);
                }
                bitmap = result;
            }
        }
        return bitmap;
    }

    /**
     * Resolves the "image" text against filesDir and decodes it through ImageLoader. The result is
     * recorded in userBitmaps for recycleBitmaps, and null is returned when there is no image node
     * or decoding fails.
     */
    private Bitmap getUserBitmap(File filesDir, Node node) {
        Bitmap result = null;
        Node imageFileNode = XML.getChildByTagName(node, "image");
        if (imageFileNode != null) {
            // The sampling argument is the number of slots created so far. That is 0 while the
            // background is restored, and 1 for the first slot.
            int scalingFactor = slots.size();
            final String photoPath = filesDir.getPath() + File.separatorChar + imageFileNode.getTextContent();
            Log.i("restoring images", photoPath);

            AndroidBitmap rawBitmap = ImageLoader.decodeSampledBitmapFromFile(context,
                    photoPath, scalingFactor);
            if (rawBitmap != null) {
                String photoPathLowercase = photoPath.toLowerCase();
                // The pixel format follows the file extension, ignoring case. ".jpg" and ".jpeg"
                // files get three channels, and every other file keeps an alpha channel.
                if (photoPathLowercase.endsWith(".jpg") || photoPathLowercase.endsWith(".jpeg")) {
                    result = rawBitmap.clone(PixelFormat.TripleByte);
                } else {
                    result = rawBitmap.clone(PixelFormat.QuadByte);
                }

                Bitmap.recycle(rawBitmap);
                userBitmaps.add(result);
            }
        }
        return result;
    }

    /**
     * Converts a pixel value or a percentage of the given domain into canvas-width units. At
     * 1024x768, "512" gives 0.5, and "50%" with the height domain gives 768 * 50 / 100 / 1024 =
     * 0.375.
     */
    private float parseCoordinate(String val, int domain) {
        return val.endsWith("%")
                ? domain * Float.parseFloat(val.substring(0, val.length() - 1)) / 100f / width
                : Float.parseFloat(val) / width;
    }

    /**
     * Parse the size value, can track percentage
     * @param val String from XML document
     * @return Displacement size (percentage is related to canvas width)
     */
    protected float parseSize(String val) {
        // Unlike parseCoordinate, the result stays in pixels. At width 1024, "10%" gives 102.4 and
        // "20" gives 20.
        return val.endsWith("%")
                ? width * Float.parseFloat(val.substring(0, val.length() - 1)) / 100f
                : Float.parseFloat(val);
    }

    protected float parseX(Node node, String attr, Float defVal) {
        // The default is passed through toString, so 0f becomes "0.0" and parses back to zero. X
        // values use the canvas width as the percentage domain.
        return parseCoordinate(XML.getAttr(node, attr, defVal.toString()), width);
    }

    protected float parseY(Node node, String attr, Float defVal) {
        // Y percentages are taken of the canvas height, but the result is still divided by width.
        return parseCoordinate(XML.getAttr(node, attr, defVal.toString()), height);
    }

    protected float parseFraction(Node node, String attr, Float defVal) {
        return XML.parseFraction(XML.getAttr(node, attr, defVal.toString()));
    }

    /**
     * Runs the child effects in document order, all on one working buffer that is both source and
     * target. The first effect element triggers a copy, so the input, which may be a cached
     * bitmap, is never modified. With no effect elements the input is returned as it is.
     */
    private Bitmap applyEffects(Bitmap bmp, Node effectsNode) throws XML.IncorrectXML {
        NodeList effects = effectsNode.getChildNodes();
        Bitmap result = bmp;
        for (int effectNum = 0; effectNum < effects.getLength(); ++effectNum) {
            Node effect = effects.item(effectNum);
            NodeList subNodes = effect.getChildNodes();
            // Whitespace text nodes have no local name in a namespace-aware DOM and are skipped
            // without causing a copy.
            if (effect.getLocalName() == null) continue;

            // See if we need to duplicate the buffer
            if (result == bmp) {
                result = context.copyBitmap(bmp, bmp.getPixelFormat());
            }

            switch (effect.getLocalName()) {
                case "color-matrix":
                    writeLog("- Applying color matrix transform...");
                    ColorMatrixTransform cmt = new ColorMatrixTransform(context);
                    cmt.setBitmaps(result, result);
                    // Each "coefficients" child sets one output channel. The offset is "add" and
                    // the weights are "in-r", "in-g", "in-b" and "in-a", each defaulting to 0.
                    for (int i = 0; i < subNodes.getLength(); ++i) {
                        if (XML.is(subNodes.item(i), "coefficients")) {
                            Node coefficientsNode = subNodes.item(i);
                            int channel;
                            // The channel name is matched case-insensitively: r, g, b and a map to
                            // 0 to 3, and anything else, including a missing attribute, throws.
                            switch (XML.getAttr(coefficientsNode, "out", "").toLowerCase()) {
                                case "r": channel = 0; break;
                                case "g": channel = 1; break;
                                case "b": channel = 2; break;
                                case "a": channel = 3; break;
                                default: throw new XML.IncorrectXML("Bad or unspecified output channel", coefficientsNode);
                            }
                            cmt.setCoefficients(channel,
                                    XML.getFloatAttr(coefficientsNode, "add", 0f),
                                    XML.getFloatAttr(coefficientsNode, "in-r", 0f),
                                    XML.getFloatAttr(coefficientsNode, "in-g", 0f),
                                    XML.getFloatAttr(coefficientsNode, "in-b", 0f),
                                    XML.getFloatAttr(coefficientsNode, "in-a", 0f));
                        }
                    }
                    cmt.execute();
                    cmt.dispose();
                    break;

                case "hsv-correction":
                    writeLog("- Applying HSV correction...");
                    ColorMatrixTransform cmt_hsv = new ColorMatrixTransform(context);
                    cmt_hsv.setBitmaps(result, result);
                    // The defaults (hue offset 0, both scales 1) are passed when the attributes
                    // are absent.
                    cmt_hsv.setHSVCorrection(
                            XML.getFloatAttr(effect, "hue-offset", 0f),
                            XML.getFloatAttr(effect, "saturation-scale", 1f),
                            XML.getFloatAttr(effect, "value-scale", 1f)
                    );
                    cmt_hsv.execute();
                    cmt_hsv.dispose();
                    break;

                case "color-inversion":
                    writeLog("- Applying color inversion...");
                    ColorMatrixTransform cmt_inv = new ColorMatrixTransform(context);
                    cmt_inv.setBitmaps(result, result);
                    cmt_inv.setColorInversion(
                            Color.parseString(XML.getAttr(effect, "preserved-color", "FFFFFF")),
                            XML.getFloatAttr(effect, "saturation-scale", 1f),
                            XML.getFloatAttr(effect, "value-scale", 1f)
                    );
                    cmt_inv.execute();
                    cmt_inv.dispose();
                    break;

                // An unknown effect throws after the working copy has already been made. That copy
                // is then dropped together with the exception.
                default: throw new XML.IncorrectXML("Unknown effect", effect);
            }
        }
        return result;
    }

    /**
     * Applies each child element to the mapping in place, in document order, so earlier operations
     * are composed with later ones. Children with blank text are skipped. A single value is reused
     * as the second value, so "scale" with "2" scales both axes by 2.
     */
    private void parseTransform(Node parent, AffineMapping am) throws XML.IncorrectXML {
        NodeList subNodes = parent.getChildNodes();
        for (int j = 0; j < subNodes.getLength(); ++j) {
            Node node = subNodes.item(j);
            if (node.getTextContent().trim().isEmpty()) continue;
            String[] vals = node.getTextContent().trim().split(" ");
            float val1 = vals.length > 0 ? Float.parseFloat(vals[0].trim()) : 0f;
            float val2 = vals.length > 1 ? Float.parseFloat(vals[1].trim()) : val1;

            // "keep-x" and "keep-y" give the fixed point of the operation as fractions, and each
            // defaults to 0.
            float fX = parseFraction(node, "keep-x", 0f);
            float fY = parseFraction(node, "keep-y", 0f);

            if (XML.is(node, "scale")) {
                am.scaleAround(fX, fY, val1, val2);
            } else if (XML.is(node, "rotate")) {
                if (vals.length > 1)
                    throw new XML.IncorrectXML("Too many values in rotate transform", node);
                // Rotation takes exactly one value, and a second one is rejected above.
                am.rotateAround(fX, fY, val1);
            } else if (XML.is(node, "skew")) {
                am.skewAround(fX, fY, val1, val2);
            } else if (XML.is(node, "flip")) {
                // Each axis is flipped when its value is positive, so "1" alone flips both axes
                // and "1 0" flips only X.
                am.flipAround(fX, fY, val1 > 0f, val2 > 0f);
            } else if (XML.is(node, "set")) {
                if (vals.length != 4)
                    throw new XML.IncorrectXML("Exactly 4 numeric values are expected", node);
                // Replaces the linear part in a11, a12, a21, a22 order and leaves the translation
                // untouched.
                am.a11 = val1;
                am.a12 = val2;
                am.a21 = Float.parseFloat(vals[2].trim());
                am.a22 = Float.parseFloat(vals[3].trim());
            } else {
                throw new XML.IncorrectXML("Unknown transform", node);
            }
        }
    }

    /**
     * Returns the base placeholder for group 0, an out-of-range group or an unparsable
     * "placeholder-group" value. Groups 1 to 4 get tinted copies, which are built once and cached
     * in placeholders.
     */
    private Bitmap getPlaceholderImage(AssetManager assets, Node photoslotNode) throws IOException {
        int usedColorGroup = 0;
        {   // Find which placeholder color group may be used
            String colorGroupAttr = XML.getAttr(photoslotNode, "placeholder-group", null);
            if (colorGroupAttr != null)
                try {
                    usedColorGroup = Integer.parseInt(colorGroupAttr);
                } catch (Throwable e) {
                    usedColorGroup = 0;
                }
        }

        if (placeholders[0] == null) {
            // The base image is always opened from the root of the assets and does not go through
            // the pack lookup.
            InputStream stream = assets.open(new File(PHOTO_PLACEHOLDER).getPath());
            placeholders[0] = AndroidBitmap.decodeStream(context, stream);
            stream.close();
        }

        final Bitmap bitmap;
        if (usedColorGroup < 1 || usedColorGroup > PLACEHOLDER_GROUP_COUNT) {
            bitmap = placeholders[0];
        } else {
            // Generate (only on demand)
            if (placeholders[usedColorGroup] == null) {
                placeholders[usedColorGroup] = Bitmap.createEmpty(placeholders[0]);
                ColorMatrixTransform colorizer = new ColorMatrixTransform(context);
                colorizer.setBitmaps(placeholders[0], placeholders[usedColorGroup]);
                // The groups are spread evenly around the hue circle: group 1 is at 0°, group 2 at
                // 90°, group 3 at 180° and group 4 at 270°.
                final float hue = (usedColorGroup - 1) * 360f / PLACEHOLDER_GROUP_COUNT;
                final Color targetColor = Color.byHue(hue);
                final float magic = 0.25f;
                // Each channel is multiplied by 1 + 0.25 * (1 - c / 255), where c is that channel
                // of the target color. A channel at 255 stays at ×1, and a channel at 0 is boosted
                // to ×1.25.
                colorizer.setCoefficients(0, 0f, 1f + magic * (1f - targetColor.r / 255f), 0f, 0f, 0f);
                colorizer.setCoefficients(1, 0f, 0f, 1f + magic * (1f - targetColor.g / 255f), 0f, 0f);
                colorizer.setCoefficients(2, 0f, 0f, 0f, 1f + magic * (1f - targetColor.b / 255f), 0f);
                colorizer.execute();
                colorizer.dispose();
            }
            bitmap = placeholders[usedColorGroup];
        }
        return bitmap;
    }

    public Scene getScene() {
        return scene;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The models file is searched for a "collage" element in the quaverex namespace whose "name"
     * matches. A missing model raises IllegalArgumentException, and a model that is too new fails
     * the version assertion.
     */
    public static Collage createFromTemplate(File filesDir, AssetManager assets, Context context, String modelPack, String modelName) throws SAXException, IOException, IllegalArgumentException, XML.IncorrectXML {
        // The matching element is deep-cloned into a fresh document and tagged with the pack name.
        // restoreFromXml requires that attribute later. No progress callback is used.
        InputStream stream = findStream(filesDir, assets, modelPack, XML_FILENAME);

        // Search for the model and save a new stateDoc
        NodeList modelNodes = xmlDocBuilder.parse(stream).getElementsByTagNameNS(XML.NAMESPACE, "collage");
        Node modelNode = XML.getNodeByAttr(modelNodes, "name", modelName);
        if (modelNode == null) throw new IllegalArgumentException("Model '" + modelName + "' is not found in '" + modelPack + "'.");
        XML.InsufficientVersion.assertVersion(modelNode);

        final Document stateDoc = xmlDocBuilder.newDocument();
        Node stateDocNode = stateDoc.adoptNode(modelNode.cloneNode(true));
        ((Element)stateDocNode).setAttribute("pack", modelPack);
        stateDoc.appendChild(stateDocNode);

        return new Collage(filesDir, assets, context, modelPack, stateDoc, null);
    }

    public static Collage restoreFromXml(File filesDir, AssetManager assets, Context context, String xmlContent, ProgressCallback progressCallback) throws SAXException, XML.IncorrectXML, IOException {
        // The text is encoded as UTF-8 and parsed as a whole. The parsed document itself becomes
        // the collage's state and is not copied.
        Document doc = xmlDocBuilder.parse(new ByteArrayInputStream(xmlContent.getBytes("UTF-8")));
        Node xml = doc.getDocumentElement();
        XML.InsufficientVersion.assertVersion(xml);

        String modelPack = XML.getAttr(xml, "pack", null);
        // Only the pack name is checked here. Any other malformed content surfaces in the
        // constructor as XML.IncorrectXML or a parsing exception.
        if (modelPack == null)
            throw new XML.IncorrectXML("Unspecified pack name ('pack' attribute is expected in the doc root)", xml);

        return new Collage(filesDir, assets, context, modelPack, doc, progressCallback);
    }

    /**
     * Writes the current selection into the root, then serializes the whole state document as
     * indented UTF-8 text that restoreFromXml accepts.
     */
    public String compileXml() throws TransformerException {
        writeLog("Compiling XML...");

        Element rootNode = stateDoc.getDocumentElement();

        // With no slot selected, any "active-slot" attribute left from earlier is kept unchanged.
        if (selectedPhotoslot != null) {
            rootNode.setAttribute("active-slot", Integer.toString(selectedPhotoslot.getPhotoslotID()));
        }

        Transformer tr = TransformerFactory.newInstance().newTransformer();
        tr.setOutputProperty(OutputKeys.INDENT, "yes");
        tr.setOutputProperty(OutputKeys.METHOD, "xml");
        tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        StringWriter writer = new StringWriter();
        tr.transform(new DOMSource(stateDoc), new StreamResult(writer));
        return writer.getBuffer().toString();
    }

    /**
     * Picks the "user-tip" with the largest "since-version" not above the app's version code (72);
     * a tip without the attribute counts as that version. With tips at 60 and 70, the one at 70
     * wins. A tip at exactly the current version is returned immediately.
     */
    public String getUserTip() {
        final Element rootNode = stateDoc.getDocumentElement();
        String answer = null;
        int versionFit = -1;

        for (int childIndex = 0; childIndex < rootNode.getChildNodes().getLength(); childIndex++) {
            final Node node = rootNode.getChildNodes().item(childIndex);

            if (XML.is(node, "user-tip")) {
                // A tip without "since-version" counts as the current version, so it is returned
                // at once.
                int sinceVersion = XML.getIntAttr(node, "since-version", BuildConfig.VERSION_CODE);
                if (sinceVersion <= BuildConfig.VERSION_CODE) {
                    // A tip replaces the answer only when it is strictly closer to the current
                    // version, so of two tips with the same version the first in document order
                    // wins.
                    if (versionFit < 0 || BuildConfig.VERSION_CODE - sinceVersion < versionFit) {
                        versionFit = BuildConfig.VERSION_CODE - sinceVersion;
                        // The text is localized to the device's default language.
                        answer = XML.getLocalizedMessage(node, Locale.getDefault().getLanguage(), null, null);

                        if (versionFit == 0) return answer; else continue;
                    }
                }
            }
        }

        return answer;
    }

    /**
     * Scales the canvas size and rounds each side, so a scale of 0.5 turns 1024x768 into 512x384.
     */
    public Point getResolution(float scale) {
        return new Point(
            Math.round(width * scale),
            Math.round(height * scale)
        );
    }

    /**
     * Finds the slot whose photo layer equals the given layer. If none matches, the selection is
     * cleared and null is returned.
     */
    public Photoslot selectPhotoslot(Scene.Layer layer) {
        for (Photoslot ph : slots)
            if (ph.getPhotoLayer().equals(layer)) {
                Log.i("Collage", "SELECTED SLOT " + ph.getPhotoLayer().getName());
                selectedPhotoslot = ph;
                return ph;
            }

        selectedPhotoslot = null;
        return null;
    }

    /**
     * Looks a slot up by ID. An unknown ID clears the selection and returns null.
     */
    public Photoslot selectPhotoslot(int slotID) {
        for (Photoslot ph : slots)
            if (ph.getPhotoslotID() == slotID) {
                Log.i("Collage", "SELECTED SLOT " + ph.getPhotoLayer().getName());
                selectedPhotoslot = ph;
                return ph;
            }

        selectedPhotoslot = null;
        return null;
    }

    public Scene.BitmapLayer getBackground() {
        return background;
    }

    public Bitmap getMaskBitmap() {
        // The constructor keeps this mask only when it is also the background bitmap, and
        // otherwise clears it to null.
        return maskBitmap;
    }

    public Photoslot getSelectedPhotoslot() {
        return selectedPhotoslot;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Indexed by position in the slot list, which equals the slot ID. Out-of-range values throw
     * IndexOutOfBoundsException.
     */
    public Photoslot getPhotoslot(int i) { return slots.get(i); }

    public int getPhotoslotCount() {
        return slots.size();
    }

    /**
     * How large the rounding of corners may be in this collage.
     * @return The largest maximum corner radius among the photoslots
     */
    public float getMaxCornerRadius() {
        return maxCornerRadius;
    }

    /**
     * How large the border width may be in this collage (in different slots).
     * @return The largest maximum border width among the photoslots
     */
    public float getMaxBorderWidth() {
        return maxBorderWidth;
    }

    /**
     * How large the border slope may be in this collage (in different slots).
     * @return The largest maximum border slope among the photoslots
     */
    public float getMaxBorderSlope() {
        return maxBorderSlope;
    }

    /**
     * Records the photo file name for the slot, creating "user-data" and "image" elements in the
     * model namespace with the "ph" prefix when they are missing. An existing name is overwritten
     * through the element's first child. A null slot is ignored.
     */
    public void stateAddPhotoToPhotoslot(Photoslot activeSlot, String imageFileName) {
        if (activeSlot == null) return;
        NodeList slotsList = stateDoc.getElementsByTagNameNS(XML.NAMESPACE, "photoslot");
        // The slot ID indexes the photoslot elements in document order, matching the numbering
        // used by the constructor.
        Node slot = slotsList.item(activeSlot.getPhotoslotID());

        Node userData = XML.getChildByTagName(slot, "user-data");
        if (userData == null) {
            userData = stateDoc.createElementNS(XML.NAMESPACE, "ph:user-data");
            slot.appendChild(userData);
        }

        Node photoNode = XML.getChildByTagName(userData, "image");
        if (photoNode == null) {
            photoNode = stateDoc.createElementNS(XML.NAMESPACE, "ph:image");
            userData.appendChild(photoNode);
        }

        if (photoNode.getChildNodes().getLength() == 0)
            photoNode.appendChild(stateDoc.createTextNode(imageFileName));
        else
            photoNode.getFirstChild().setNodeValue(imageFileName);
    }

    /**
     * Removes only the "image" element. Alignment, color and border values stored under user-data
     * stay in place.
     */
    public void stateRemoveUserPhoto(Photoslot activeSlot) {
        if (activeSlot == null) return;
        NodeList slotsList = stateDoc.getElementsByTagNameNS(XML.NAMESPACE, "photoslot");
        Node slot = slotsList.item(activeSlot.getPhotoslotID());
        Node userData = XML.getChildByTagName(slot, "user-data");
        if (userData == null) return;

        Node photoNode = XML.getChildByTagName(userData, "image");
        if (photoNode == null) return;

        userData.removeChild(photoNode);
    }

    /**
     * Does nothing when the slot has no user-data yet, so it takes effect only after something
     * else, such as stateAddPhotoToPhotoslot, has created that element.
     */
    public void stateSaveImageTransform(Photoslot activeSlot) {
        if (activeSlot == null) return;
        NodeList slotsList = stateDoc.getElementsByTagNameNS(XML.NAMESPACE, "photoslot");
        Node slot = slotsList.item(activeSlot.getPhotoslotID());
        Node userData = XML.getChildByTagName(slot, "user-data");
        if (userData == null) return;

        Node transformNode = XML.getChildByTagName(userData, "alignment");
        if (transformNode == null) {
            transformNode = stateDoc.createElementNS(XML.NAMESPACE, "ph:alignment");
            userData.appendChild(transformNode);
        }

        // Stores the photo layer's current image transform as text. The constructor reads it back
        // with AffineMapping.parse.
        String transform = activeSlot.getPhotoLayer().getImageTransform().toString();

        if (transformNode.getChildNodes().getLength() == 0)
            transformNode.appendChild(stateDoc.createTextNode(transform));
        else
            transformNode.getFirstChild().setNodeValue(transform);
    }

    /**
     * Deletes a saved alignment. On the next restore, the photo keeps the mapping produced by
     * insertPhoto with DefaultMapping.KEEP.
     */
    public void removeImageTransform(Photoslot activeSlot) {
        if (activeSlot == null) return;
        NodeList slotsList = stateDoc.getElementsByTagNameNS(XML.NAMESPACE, "photoslot");
        Node slot = slotsList.item(activeSlot.getPhotoslotID());
        Node userData = XML.getChildByTagName(slot, "user-data");
        if (userData == null) return;

        Node transformNode = XML.getChildByTagName(userData, "alignment");
        if (transformNode == null) return;

        userData.removeChild(transformNode);
    }

    public boolean hasColorizableSlots() {
        return hasColorizableSlots;
    }

    public boolean hasColorizableBackground() {
        return hasColorizableBackground;
    }

    public boolean isCornerRadiusAdjustable() {
        return isCornerRadiusAdjustable;
    }

    public boolean isBorderWidthAdjustable() {
        return isBorderWidthAdjustable;
    }

    public boolean isBorderSlopeAdjustable() {
        return isBorderSlopeAdjustable;
    }

    public void stateSaveFrameColor(@NonNull Photoslot activeSlot, Color color) {
        NodeList nodes = stateDoc.getElementsByTagNameNS(XML.NAMESPACE, "photoslot");
        // The element is looked up before the colorizable check, but nothing is written for a slot
        // that cannot be colorized.
        Node slotNode = nodes.item(activeSlot.getPhotoslotID());

        if (!activeSlot.isColorizable()) return;
        Node userData = XML.getChildByTagName(slotNode, "user-data");
        if (userData == null) {
            userData = stateDoc.createElementNS(XML.NAMESPACE, "ph:user-data");
            slotNode.appendChild(userData);
        }

        Node colorNode = XML.getChildByTagName(userData, "color");

        if (colorNode == null) {
            colorNode = stateDoc.createElementNS(XML.NAMESPACE, "ph:color");
            userData.appendChild(colorNode);
        }

        // Stored as decimal "r,g,b,a", for example 255,0,0,255. On restore the constructor passes
        // this text to Color.parseString.
        String colorString = Integer.toString(color.r);
        colorString += ("," + Integer.toString(color.g));
        colorString += ("," + Integer.toString(color.b));
        colorString += ("," + Integer.toString(color.a));

        if (colorNode.getChildNodes().getLength() == 0)
            colorNode.appendChild(stateDoc.createTextNode(colorString));
        else
            colorNode.getFirstChild().setNodeValue(colorString);
    }

    /**
     * Creates a background element when the model has none. It then records the user's image file,
     * which the constructor loads in place of the template background on restore.
     */
    public void stateSaveBackgroundImage(String imageFileName) {
        // Search for the background node
        Node backgroundNode = XML.getChildByTagName(stateDoc.getDocumentElement(), "background");
        if (backgroundNode == null) {
            backgroundNode = stateDoc.createElementNS(XML.NAMESPACE, "ph:background");
            stateDoc.getDocumentElement().appendChild(backgroundNode);
        }

        // Look for the user-defined background image...
        Node userData = XML.getChildByTagName(backgroundNode, "user-data");
        if (userData == null) {
            userData = stateDoc.createElementNS(XML.NAMESPACE, "ph:user-data");
            backgroundNode.appendChild(userData);
        }
        Node photoNode = XML.getChildByTagName(userData, "image");
        if (photoNode == null) {
            photoNode = stateDoc.createElementNS(XML.NAMESPACE, "ph:image");
            userData.appendChild(photoNode);
        }

        // ...replace or write to the model
        if (photoNode.getChildNodes().getLength() == 0)
            photoNode.appendChild(stateDoc.createTextNode(imageFileName));
        else
            photoNode.getFirstChild().setNodeValue(imageFileName);

        // Remove effects from the model - new pic to be loaded without effects
        Node effectsNode = XML.getChildByTagName(backgroundNode, "effects");
        if (effectsNode != null) {
            backgroundNode.removeChild(effectsNode);
        }
    }

    /**
     * Ignores null slots and slots without adjustable corners. Otherwise it writes the value with
     * Float.toString, which the constructor reads back with Float.parseFloat.
     */
    public void stateSaveFrameRoundings(Photoslot activeSlot, float rounding) {
        if (activeSlot == null) return;

        if (!activeSlot.isCornerRadiusAdjustable()) return;

        NodeList slotsList = stateDoc.getElementsByTagNameNS(XML.NAMESPACE, "photoslot");
        Node slot = slotsList.item(activeSlot.getPhotoslotID());
        Node userData = XML.getChildByTagName(slot, "user-data");
        if (userData == null) {
            userData = stateDoc.createElementNS(XML.NAMESPACE, "ph:user-data");
            slot.appendChild(userData);
        }

        Node roundingNode = XML.getChildByTagName(userData, "rounding");
        if (roundingNode == null) {
            roundingNode = stateDoc.createElementNS(XML.NAMESPACE, "ph:rounding");
            userData.appendChild(roundingNode);
        }

        if (roundingNode.getChildNodes().getLength() == 0)
            roundingNode.appendChild(stateDoc.createTextNode(Float.toString(rounding)));
        else
            roundingNode.getFirstChild().setNodeValue(Float.toString(rounding));
    }

    /**
     * Same pattern as the corner rounding: the value is stored only for slots whose border width
     * is adjustable.
     */
    public void stateSaveBorderWidth(Photoslot activeSlot, float borderWidth) {
        if (activeSlot == null) return;

        if (!activeSlot.isBorderWidthAdjustable()) return;

        NodeList slotsList = stateDoc.getElementsByTagNameNS(XML.NAMESPACE, "photoslot");
        Node slot = slotsList.item(activeSlot.getPhotoslotID());
        Node userData = XML.getChildByTagName(slot, "user-data");
        if (userData == null) {
            userData = stateDoc.createElementNS(XML.NAMESPACE, "ph:user-data");
            slot.appendChild(userData);
        }

        Node borderWidthNode = XML.getChildByTagName(userData, "border-width");
        if (borderWidthNode == null) {
            borderWidthNode = stateDoc.createElementNS(XML.NAMESPACE, "ph:border-width");
            userData.appendChild(borderWidthNode);
        }

        if (borderWidthNode.getChildNodes().getLength() == 0)
            borderWidthNode.appendChild(stateDoc.createTextNode(Float.toString(borderWidth)));
        else
            borderWidthNode.getFirstChild().setNodeValue(Float.toString(borderWidth));
    }

    /**
     * Same pattern again: the value is stored only for slots whose border slope is adjustable.
     */
    public void stateSaveBorderSlope(Photoslot activeSlot, float borderSlope) {
        if (activeSlot == null) return;

        if (!activeSlot.isBorderSlopeAdjustable()) return;

        NodeList slotsList = stateDoc.getElementsByTagNameNS(XML.NAMESPACE, "photoslot");
        Node slot = slotsList.item(activeSlot.getPhotoslotID());
        Node userData = XML.getChildByTagName(slot, "user-data");
        if (userData == null) {
            userData = stateDoc.createElementNS(XML.NAMESPACE, "ph:user-data");
            slot.appendChild(userData);
        }

        Node borderSlopeNode = XML.getChildByTagName(userData, "border-slope");
        if (borderSlopeNode == null) {
            borderSlopeNode = stateDoc.createElementNS(XML.NAMESPACE, "ph:border-slope");
            userData.appendChild(borderSlopeNode);
        }

        if (borderSlopeNode.getChildNodes().getLength() == 0)
            borderSlopeNode.appendChild(stateDoc.createTextNode(Float.toString(borderSlope)));
        else
            borderSlopeNode.getFirstChild().setNodeValue(Float.toString(borderSlope));
    }

    /**
     * Stores a named float under a root-level user-data element. adjustName becomes the element's
     * local name, so it must be a valid XML name. The constructor does not read these values
     * itself.
     */
    public void stateSaveCollageAdjustment(String adjustName, float value) {
        Element root = stateDoc.getDocumentElement();
        Node userData = XML.getChildByTagName(root, "user-data");
        if (userData == null) {
            userData = stateDoc.createElementNS(XML.NAMESPACE, "ph:user-data");
            root.appendChild(userData);
        }

        Node adjustmentNode = XML.getChildByTagName(userData, adjustName);
        if (adjustmentNode == null) {
            adjustmentNode = stateDoc.createElementNS(XML.NAMESPACE, "ph:" + adjustName);
            userData.appendChild(adjustmentNode);
        }

        if (adjustmentNode.getChildNodes().getLength() == 0)
            adjustmentNode.appendChild(stateDoc.createTextNode(Float.toString(value)));
        else
            adjustmentNode.getFirstChild().setNodeValue(Float.toString(value));
    }

    /**
     * Returns -1 when the value was never saved, so a stored -1 cannot be told apart from a
     * missing one.
     */
    public float stateGetCollageAdjustment(String adjustName) {
        Node root = stateDoc.getDocumentElement();
        Node userData = XML.getChildByTagName(root, "user-data");
        if (userData != null) {
            Node adjustmentNode = XML.getChildByTagName(userData, adjustName);
            if (adjustmentNode != null && adjustmentNode.getChildNodes().getLength() != 0)
                return Float.parseFloat(adjustmentNode.getFirstChild().getTextContent());
        }
        return -1f;
    }

    /**
     * The constructor reports values from 0 to 100 through this callback while it loads.
     */
    public interface ProgressCallback {
        void setProgress(int percents);
    }

    /**
     * Frees the background bitmap, each slot's bitmaps, the cached pack bitmaps, the user photos
     * and the placeholders. It then clears the caches, flushes the GPU garbage and finally
     * disposes the scene.
     */
    public void recycleBitmaps() {
        // Background
        if (background != null) Bitmap.recycle(background.getBitmap());

        // Photoslot bitmaps
        for (Photoslot slot : slots) {
            slot.recycleBitmaps();
        }

        // Template bitmaps
        for (Bitmap bmp : bitmaps.values()) {
            Bitmap.recycle(bmp);
        }
        bitmaps.clear();

        // User photos
        for (Bitmap bmp : userBitmaps) {
            Bitmap.recycle(bmp);
        }
        userBitmaps.clear();

        // Placeholder templates
        for (int i = 0; i < placeholders.length; i++) {
            Bitmap.recycle(placeholders[i]);
            // Each entry is nulled, so a later getPlaceholderImage call would load and tint the
            // images again.
            placeholders[i] = null;
        }

        // Drop everything that is left out there
        context.recycleGPUGarbage();

        scene.dispose();
    }

    public int getSlotCount() {
        return slots.size();
    }

    /**
     * Counts the slots in which no photo is loaded.
     */
    public int getEmptySlotsCount() {
        int total = 0;
        for (int i = 0; i < slots.size(); i++) {
            if (!slots.get(i).isPhotoLoaded()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Returns the saved "image" text for the slot, or null when the slot is null or no photo is
     * recorded.
     */
    public String getUserPhotoFileName(Photoslot slot) {
        String fileName = null;
        if (slot == null) return fileName;
        NodeList slotsList = stateDoc.getElementsByTagNameNS(XML.NAMESPACE, "photoslot");
        Node node = slotsList.item(slot.getPhotoslotID());
        Node userData = XML.getChildByTagName(node, "user-data");
        if (userData != null) {
            Node fileNode = XML.getChildByTagName(userData, "image");
            if (fileNode != null) {
                fileName = fileNode.getTextContent();
            }
        }
        return fileName;
    }

    /**
     * Returns a new list of the slots without a photo, in slot order.
     */
    public ArrayList<Photoslot> getEmptySlotsList() {
        ArrayList<Photoslot> idList = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            if (!slots.get(i).isPhotoLoaded()) {
                idList.add(slots.get(i));
            }
        }
        return idList;
    }

    public String getModelName() {
        return modelName;
    }

    public String getPackInternalName() {
        return packInternalName;
    }

    /**
     * Read from the background's "preview-width" attribute, and 1 when that attribute or the
     * background itself is missing.
     */
    public float getRecommendedPreviewWidth() {
        return recommendedPreviewWidth;
    }
}
