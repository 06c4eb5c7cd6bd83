/*
 * Collects the element and attribute names of the namespaced template XML together with small DOM
 * helpers that read them. Tags are matched by is, which requires both the local name and the fixed
 * namespace URI, so documents must be parsed namespace-aware. Attribute readers fall back to a
 * default by turning it into a string and parsing it like a real value. getLocalizedMessage picks
 * text from option children by language. The nested InsufficientVersion exception checks a collage
 * element's required xml-version against VERSION.
 */
package xyz.quaverex.picturejam.Collage;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XML {

    /**
     * The message is the given text followed by the node's toString between blank lines, so node
     * must be non-null.
     */
    static public class IncorrectXML extends Exception {
        public IncorrectXML(String message, Node node) {
            super(message + "\n\n" + node.toString() + "\n\n");
        }
    }

    /**
     * Highest descriptor format understood; assertVersion rejects collages that require a higher
     * one.
     */
    final static public Integer VERSION = 2;

    /**
     * Compared with each node's namespace URI in is and serves only as an identifier.
     */
    final static public String NAMESPACE = "http://quaverex.xyz";
    final static public String NAMESPACE_PREFIX = "ph:";

    final static public String TAG_TITLE = "title";
    final static public String TAG_LANGUAGE_OPTION = "option";
    final static public String TAG_EFFECTS = "effects";

    final static public String ATTR_LANGUAGE = "lang";
    final static public String ATTR_PHOTOSLOT_TYPE = "type";

    /**
     * getBooleanAttr treats only the exact value yes as true, so true, 1 or YES all read as false.
     */
    final static public String ATTRVAL_TRUE = "yes";
    final static public String ATTRVAL_FALSE = "no";



    /**
     * Text nodes, and elements from a parser that is not namespace-aware, have a null local name,
     * so they never match.
     */
    public static boolean is(Node node, String tag) {
        return tag.equals(node.getLocalName()) && NAMESPACE.equals(node.getNamespaceURI());
    }

    /**
     * A trailing % divides by 100, so "50%" gives 0.5 while "0.25" gives 0.25. Anything
     * unparsable, including an empty string or a bare "%", throws NumberFormatException.
     */
    public static float parseFraction(String val) {
        if (val.endsWith("%")) {
            float percentage = Float.parseFloat(val.substring(0, val.length() - 1));
            return percentage / 100.f;
        }
        else
            return Float.parseFloat(val);
    }

    /**
     * node must be an element, since getAttributes returns null for other node types. Passing a
     * null default lets callers tell a missing attribute apart from a present one.
     */
    public static String getAttr(Node node, String attrName, String defaultValue) {
        Node attr = node.getAttributes().getNamedItem(attrName);
        return attr != null
                ? node.getAttributes().getNamedItem(attrName).getNodeValue()
                : defaultValue;
    }

    /**
     * The default goes through toString and parseFloat like a real value, so it must be non-null.
     * A present but non-numeric attribute throws NumberFormatException.
     */
    public static float getFloatAttr(Node node, String attrName, Float defaultValue) {
        return Float.parseFloat(getAttr(node, attrName, defaultValue.toString()));
    }

    /**
     * A missing attribute with default 1 becomes "1" and then 1; a value such as "abc" throws
     * NumberFormatException.
     */
    public static int getIntAttr(Node node, String attrName, Integer defaultValue) {
        return Integer.parseInt(getAttr(node, attrName, defaultValue.toString()));
    }

    /**
     * A missing attribute returns defaultValue, because the default is first turned into yes or
     * no.
     */
    public static boolean getBooleanAttr(Node node, String attrName, boolean defaultValue) {
        return getAttr(node, attrName, defaultValue ? ATTRVAL_TRUE : ATTRVAL_FALSE)
                .equals(ATTRVAL_TRUE);
    }

    public static boolean hasAttr(Node node, String attrName) {
        return node.getAttributes().getNamedItem(attrName) != null;
    }

    /**
     * attrVal must be non-null because it is the receiver of equals. Nodes lacking the attribute
     * get the null default and so never match. The result is the first matching node, or null.
     */
    public static Node getNodeByAttr(NodeList nodes, String attrName, String attrVal) {
        Node node = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            if (attrVal.equals(XML.getAttr(nodes.item(i), attrName, null))) {
                node = nodes.item(i);
                break;
            }
        }
        return node;
    }

    /**
     * Looks only at direct children and returns the first in the template namespace with that
     * local name, or null.
     */
    public static Node getChildByTagName(Node node, String tag) {
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node child = node.getChildNodes().item(i);
            if (is(child, tag))
                return child;
        }
        return null;
    }

    /**
     * An option in preferredLang returns at once. Otherwise the last option in fallbackLang wins,
     * and defaultValue is kept when neither appears. Example: options de and en, with fr preferred
     * and en as fallback, give the en text. node must be non-null.
     */
    public static String getLocalizedMessage(Node node,
                                             String preferredLang, String fallbackLang,
                                             String defaultValue) {
        String candidate = defaultValue;
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node n = node.getChildNodes().item(i);
            if (!is(n, TAG_LANGUAGE_OPTION)) continue;
            // An option element without a lang attribute is skipped.
            String lang = XML.getAttr(n, ATTR_LANGUAGE, null);
            if (lang == null) continue;
            if (lang.equals(preferredLang))
                return n.getTextContent();
            else if (lang.equals(fallbackLang))
                candidate = n.getTextContent();
        }
        return candidate;
    }

    // template metadata
    final static public String ATTR_VERSION = "version";
    final static public String ATTR_RECOMMENDED_PREVIEW_WIDTH = "preview-width";
    /**
     * Read through getBooleanAttr, so only yes enables a template for autocollage.
     */
    final static public String ATTR_AUTOCOLLAGE_FLAG = "autocollage";

    // template descriptor
    final static public String TAG_COLLAGE_MODEL = "collage";
    /**
     * Same local name as TAG_PHOTOSLOT_BACKGROUND; only the parent element tells the two apart.
     */
    final static public String TAG_COLLAGE_BACKGROUND = "background";
    final static public String TAG_COLLAGE_FOREGROUND = "foreground";
    /**
     * TemplateManager counts direct collage children with this tag to get a template's photoslot
     * count.
     */
    final static public String TAG_COLLAGE_PHOTOSLOT = "photoslot";
    final static public String TAG_COLLAGE_LAYOUT_MASK = "layout-mask";

    /**
     * Shares its value with TAG_BACKGROUND_USER_DATA.
     */
    final static public String TAG_SLOT_USER_DATA = "user-data";
    final static public String TAG_IMAGE_FILENAME = "image";

    final static public String TAG_PHOTOSLOT_BACKGROUND = "background";

    // mask user data
    final static public String TAG_PHOTOSLOT_MASK = "mask";
    final static public String TAG_MASK_CORNER_ROUNDING = "rounding";
    final static public String TAG_PHOTOSLOT_MASK_SEED = "seed";
    final static public String TAG_PHOTOSLOT_BORDER_WIDTH = "border-width";
    final static public String ATTR_MASK_SEED_X = "x";
    final static public String ATTR_MASK_SEED_Y = "y";
    final static public String TAG_MASK_BORDER_COLOR = "color";

    final static public String ATTR_MASK_BITS_PER_PIXEL = "bpp";
    final static public String ATTR_MASK_CORNER_RADIUS = "corner-radius";

    // background user data
    final static public String TAG_BACKGROUND_USER_DATA = "user-data";
    final static public String ATTR_BACKGROUND_MODULATE = "modulate";
    final static public String ATTR_BACKGROUND_COLORIZABLE = "colorizable";

    final static public String TAG_IMG_TRANSFORM = "alignment";

    /**
     * Same attribute name as ATTR_MASK_SEED_X; the element being read decides which meaning
     * applies.
     */
    final static public String ATTR_MASK_POS_X = "x";
    final static public String ATTR_MASK_POS_Y = "y";
    final static public String ATTR_MASK_BORDER_PROCESSING = "postprocessing";

    final static public String ATTR_MASK_PROCESSING_HOLD = "hold";
    final static public String ATTR_MASK_PROCESSING_RELEASE = "release";
    final static public String ATTR_MASK_TOLERANCE = "tolerance";
    final static public String ATTR_MASK_COPY_FROM = "copy-from";
    final static public String ATTR_MASK_BORDER_WIDTH = "border-width";

    final static public String ATTR_MASK_OUTER_SLOPE = "outer-width";
    final static public String ATTR_MASK_INNER_SLOPE = "inner-width";
    final static public String ATTR_MASK_BORDER_COLOR = "border-color";
    final static public String ATTR_MASK_CENTER_X = "center-x";
    final static public String ATTR_MASK_CENTER_Y = "center-y";

    // collage model template
    final static public String ATTR_COLLAGE_WIDTH = "width";
    final static public String ATTR_COLLAGE_HEIGHT = "height";
    final static public String ATTR_ACTIVE_SLOT = "active-slot";
    /**
     * TemplateManager reads this as the template name and uses Unnamed model when it is absent.
     */
    final static public String ATTR_COLLAGE_MODEL_NAME = "name";
    final static public String ATTR_CONST_BORDER = "const-border";

    // collage model slot
    final static public String TAG_PHOTOSLOT_TRANSFORM = "transform";
    final static public String ATTR_PHOTOSLOT_MAX_CORNER_RADIUS = "max-corner-radius";
    final static public String ATTR_PHOTOSLOT_POS_X = "px";
    final static public String ATTR_PHOTOSLOT_POS_Y = "py";
    final static public String ATTR_PHOTOSLOT_CENTER_X = "center-px";
    final static public String ATTR_PHOTOSLOT_CENTER_Y = "center-py";
    final static public String ATTR_PHOTOSLOT_OFFSET_X = "photo-offset-px";
    final static public String ATTR_PHOTOSLOT_OFFSET_Y = "photo-offset-py";

    final static public String ATTR_PHOTOSLOT_COLORIZABLE = "colorizable";
    final static public String ATTR_SOURCE_PACK = "pack";
    final static public String TAG_PHOTOSLOT_SPAN_AXES = "span-axes";
    final static public String ATTR_SPAN_PHOTO_SCALE = "photo-scale";
    final static public String ATTR_SPAN_ORIGIN_X = "origin-px";
    final static public String ATTR_SPAN_ORIGIN_Y = "origin-py";

    final static public String TAG_PHOTOSLOT_BORDER_SLOPE = "border-slope";
    final static public String ATTR_PHOTOSLOT_MAX_BORDER_WIDTH = "max-border-width";
    final static public String ATTR_PHOTOSLOT_MAX_BORDER_SLOPE = "max-border-slope";
    final static public String ATTR_PHOTOSLOT_PLACEHOLDER_GROUP = "placeholder-group";
    final static public String ATTR_PHOTOSLOT_PLACEHOLDER_TRANSF = "placeholder-transform";

    // collage model slot image shaping
    final static public String ATTRVAL_SHAPED_PHOTOSLOT = "shape";
    final static public String ATTRVAL_MASKED_PHOTOSLOT = "mask";

    // effects
    final static public String TAG_EFF_BRIGHTNESS =        "brightness";
    final static public String TAG_EFF_SATURATION_FACTOR = "saturation";
    final static public String TAG_EFF_HUE_OFFSET =        "hue_offset";

    /**
     * Package-private name groups, one nested class per effect, each holding the effect's element
     * name and its attribute names.
     */
    static final class Effects {
        static final class ColorMatrix {
            static final String NAME             = "color-matrix";
            static final String TAG_COEFFICIENTS = "coefficients";
            static final String ATTR_OUT_CHANNEL = "out";
            static final String ATTR_INPUT_R     = "in-r";
            static final String ATTR_INPUT_G     = "in-g";
            static final String ATTR_INPUT_B     = "in-b";
            static final String ATTR_INPUT_A     = "in-a";
            static final String ATTR_INPUT_ADD   = "add";
        }
        static final class HSVCorrection {
            static final String NAME             = "hsv-correction";
            static final String ATTR_HUE         = "hue-offset";
            static final String ATTR_VALUE       = "value-scale";
            static final String ATTR_SATURATION  = "saturation-scale";
        }
        static final class ColorInversion {
            static final String NAME                = "color-inversion";
            static final String ATTR_PRESERVED_COLOR= "preserved-color";
            static final String ATTR_SATURATION     = "saturation-scale";
            static final String ATTR_VALUE          = "value-scale";
        }
    }

    // collage model image transformation
    public static final class Transform {
        public  static final String ATTR_FIXED_X  = "keep-x";
        public  static final String ATTR_FIXED_Y  = "keep-y";
        public  static final String ROOT          = "transform";
        public  static final String TAG_ROTATE    = "rotate";
        public  static final String TAG_SCALE     = "scale";
        public  static final String TAG_FLIP      = "flip";
        public  static final String TAG_SKEW      = "skew";
        public  static final String TAG_ASSIGN    = "set";
    }

    // user tip
    static final public class UserTip {
        public static final String ROOT         = "user-tip";
        public static final String ATTR_SINCE_VERSION = "since-version";
    }

    // exceptions
    static public class InsufficientVersion extends IncorrectXML {
        /**
         * Private, so only assertVersion creates it; the message quotes the required version,
         * VERSION and the collage node.
         */
        private InsufficientVersion(Node templateNode, int requiredVersion) {
            super("Insufficient XML version: version " + Integer.toString(requiredVersion)
                    + " is required whereas the current is " + VERSION.toString(), templateNode);
        }
        final static public String ATTR_XML_VERSION = "xml-version";

        /**
         * The node must be a collage element in the template namespace, otherwise
         * IllegalArgumentException is thrown. A missing xml-version defaults to VERSION and
         * passes. An xml-version of 3 against VERSION 2 throws InsufficientVersion, and a
         * non-numeric value throws NumberFormatException.
         */
        static void assertVersion(Node templateNode) throws InsufficientVersion, IllegalArgumentException {
            if (!is(templateNode, TAG_COLLAGE_MODEL))
                throw new IllegalArgumentException("Passed node is not collage but " + templateNode.getLocalName());
            int requiredVersion = XML.getIntAttr(templateNode, XML.InsufficientVersion.ATTR_XML_VERSION, VERSION);
            if (requiredVersion > VERSION)
                throw new InsufficientVersion(templateNode, requiredVersion);
        }
    }
}
