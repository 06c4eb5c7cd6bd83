/*
 * Loads collage template packs from the app's files directory and from bundled assets into an
 * in-memory map keyed by folder name, and answers queries about them. The constructor builds a
 * namespace-aware DOM parser, makes sure the base template directory exists, then parses every
 * folder on disk before any asset folder. Because parseTemplatePack will not let an asset pack
 * replace a key already present, a disk pack shadows an asset pack with the same folder name.
 * parseZip unpacks a downloaded pack and reparses it, replacing any earlier entry. The lookup
 * methods read only the map, so they see only packs parsed since construction.
 */
package xyz.quaverex.picturejam.Collage;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xyz.quaverex.picturejam.IOControl.FileDownloader;

public class TemplateManager {
    static final private boolean USE_XML_LISTING = false;
    /**
     * Written as the version attribute of the listing root element in save.
     */
    static final private int XML_LISTING_VERSION = 1;
    static final private String MAIN_LISTING_XML = "templates.xml";
    /**
     * Each pack folder holds one descriptor with this name, opened from assets or from filesDir
     * depending on where the pack lives.
     */
    static final private String TEMPLATE_PACK_XML = "models.xml";

    private DocumentBuilder documentBuilder;
    private AssetManager assets;
    private File filesDir;
    /**
     * Keyed by pack folder name, so there is at most one pack per folder; parsing a disk pack
     * again replaces the earlier entry.
     */
    private HashMap<String, TemplatePack> templatePacks;

    /**
     * Joins with '/' and does no normalisation: buildPath("/data", "a", "b") gives "/data/a/b",
     * and with no elements the base path comes back unchanged.
     */
    private static String buildPath(String absolutePath, String... elements) {
        String result = absolutePath;
        for (String e : elements) { result += '/' + e; }
        return result;
    }

    public class TemplatePack {
        final public String folder;
        final public boolean fromAssets;
        /**
         * Filled only by the Template constructor, which appends itself, so models keep the order
         * in which collage elements appear in the descriptor.
         */
        private ArrayList<Template> models = new ArrayList<>();
        public String title;
        public int version;

        public class Template {
            /**
             * Registers the new template with owner as a side effect; adding it again elsewhere
             * would list it twice.
             */
            public Template(TemplatePack owner, String name, boolean useInAutocollage) {
                owner.models.add(this);
                this.name = name;
                this.useInAutocollage = useInAutocollage;
            }

            public String name;
            public String title;
            boolean useInAutocollage;
            /**
             * Set by parseTemplatePack to the number of direct photoslot children of the collage
             * element; getMatchingTemplates filters on it.
             */
            int photoslotCount;
            public int getPhotoslotCount() { return photoslotCount; }
        }

        public TemplatePack(String folder, boolean fromAssets) {
            this.folder = folder;
            this.fromAssets = fromAssets;
        }

        public int getModelCount() {
            return models.size();
        }

        final public Template getModel(int index) {
            return models.get(index);
        }
    }

    /**
     * The stream is closed in finally even when parsing fails. IO and SAX errors propagate to the
     * caller, and if they occur here the map is left untouched.
     */
    private void parseTemplatePack(String templateFolderName, boolean fromAssets)
            throws IOException, SAXException {

        Log.i("Template manager", "Parsing " + (fromAssets ? "asset " : "") + templateFolderName + "...");

        InputStream mainXml;
        if (fromAssets)
            mainXml = assets.open(buildPath(Collage.BASE_DIR, templateFolderName, TEMPLATE_PACK_XML));
        else
            mainXml = new FileInputStream
                    (buildPath(filesDir.getAbsolutePath(),
                            Collage.BASE_DIR, templateFolderName, TEMPLATE_PACK_XML));
        Document doc;
        try {
            doc = documentBuilder.parse(mainXml);
        }
        finally {
            mainXml.close();
        }

        // an asset pack never replaces an already loaded pack of the same name
        if (fromAssets && templatePacks.containsKey(templateFolderName))
            return;

        // The pack is put into the map before its models are read, so an exception thrown further
        // down leaves it registered with only the models read up to that point.
        templatePacks.remove(templateFolderName);
        // A missing version attribute counts as 1; a non-numeric one throws NumberFormatException.
        int version = XML.getIntAttr(doc.getDocumentElement(), "version", 1);
        TemplatePack pack = new TemplatePack(templateFolderName, fromAssets);
        pack.version = version;
        templatePacks.put(templateFolderName, pack);


        // English is asked for as both the preferred and the fallback language, so the default
        // title is used when no English option exists.
        pack.title = XML.getLocalizedMessage(XML.getChildByTagName(doc.getDocumentElement(), "title"),
                "en", "en", "Unnamed model pack");

        // getElementsByTagNameNS searches the whole document, so collage elements are found at any
        // depth, not only as direct children of the root.
        NodeList modelNodes = doc.getElementsByTagNameNS(XML.NAMESPACE, XML.TAG_COLLAGE_MODEL);
        for (int j = 0; j < modelNodes.getLength(); j++) {
            Node modelNode = modelNodes.item(j);

            if (!XML.is(modelNode, XML.TAG_COLLAGE_MODEL)) continue;
            TemplatePack.Template model =
                    pack.new Template(pack, XML.getAttr(modelNode, XML.ATTR_COLLAGE_MODEL_NAME, "Unnamed model"),
                            XML.getBooleanAttr(modelNode, XML.ATTR_AUTOCOLLAGE_FLAG, false));
            model.title = XML.getLocalizedMessage(XML.getChildByTagName(modelNode, "title"),
                    "en", "en", "Unnamed model");

            // Only direct children in the template namespace are counted, so a collage with three
            // photoslot children gets a count of 3 and deeper photoslots are ignored.
            model.photoslotCount = 0;
            NodeList modelNodeChildren = modelNode.getChildNodes();
            for (int k = 0; k < modelNodeChildren.getLength(); k++) {
                if (XML.is(modelNodeChildren.item(k), XML.TAG_COLLAGE_PHOTOSLOT))
                    model.photoslotCount += 1;
            }
        }
    }

    /**
     * Builds one pack element per loaded pack, holding its version, folder and asset flag, and
     * transforms the document to templates.xml in filesDir as indented UTF-8. Any failure is
     * printed and swallowed, so callers get no signal.
     */
    public void save() {
        Document dom = documentBuilder.newDocument();
        Element root = dom.createElement("templates");
        root.setAttribute("version", Integer.toString(XML_LISTING_VERSION));
        for (TemplatePack pack : templatePacks.values()) {
            Element packElem = dom.createElement("pack");
            packElem.setAttribute("version", Integer.toString(pack.version));
            packElem.setAttribute("folder", pack.folder);
            packElem.setAttribute("assets", Boolean.toString(pack.fromAssets));
            root.appendChild(packElem);
        }

        Log.i("Template manager", "Saving template listing in XML...");

        try {
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            tr.setOutputProperty(OutputKeys.METHOD, "xml");
            tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            File xmlFile = new File(filesDir, MAIN_LISTING_XML);
            // Overwrites any existing listing; the inner finally closes the stream even if the
            // transform fails.
            FileOutputStream out = new FileOutputStream(xmlFile);
            try {
                tr.transform(new DOMSource(dom), new StreamResult(out));
            }
            finally {
                out.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unzip and parse errors propagate to the caller. The archive is deleted before parsing, so
     * with deleteZip set a parse failure still removes it. The reparse as a disk pack replaces any
     * entry with the same name, including an asset pack.
     */
    public void parseZip(String zipFileName, String packName, boolean deleteZip)
            throws IOException, SAXException {
        FileDownloader.unzip(zipFileName, buildPath(filesDir.getAbsolutePath(), Collage.BASE_DIR, packName));
        if (deleteZip) (new File(zipFileName)).delete();
        parseTemplatePack(packName, false);
    }

    /**
     * True only when the pack is loaded and its version is at least the one asked for: a loaded
     * version 3 checked against 2 gives true, a loaded 1 checked against 2 gives false, and an
     * unknown name gives false.
     */
    public boolean isPackUpToDate(String name, int version) {
        TemplatePack tp = templatePacks.get(name);
        return tp != null && tp.version >= version;
    }

    public TemplateManager(Context context) {
        assets = context.getAssets();
        filesDir = context.getFilesDir();
        templatePacks = new HashMap<>();

        // Namespace awareness is needed because XML.is matches on local name and namespace URI. If
        // the builder cannot be created, the error is only printed and documentBuilder stays null.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            documentBuilder = dbf.newDocumentBuilder();
        }
        catch (Exception e) { e.printStackTrace(); }

        boolean initFromContentPlease = true;

        File templatesBaseDir = new File(filesDir, Collage.BASE_DIR);
        if (!templatesBaseDir.exists()) {
            Log.i("Template manager", "Creating templates directory...");
            if (!templatesBaseDir.mkdir())
                Log.e("Template manager", "Unable to create template directory!");
        }

        if (initFromContentPlease) {
            // Disk folders are parsed first so they claim their names before assets do. A failing
            // folder is logged and skipped without stopping the others. list returns null when the
            // directory cannot be read.
            String[] dirs = templatesBaseDir.list();
            if (dirs != null && dirs.length > 0) for (String dir : dirs) {
                try {
                    parseTemplatePack(dir, false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                String[] assetDirs = assets.list(Collage.BASE_DIR);
                if (assetDirs.length > 0) {
                    for (String dir : assetDirs) try {
                        parseTemplatePack(dir, true);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the descriptor, then each direct entry of the folder, then the folder itself, always
     * under filesDir. File.delete returns false for a non-empty subdirectory, and the entry in
     * templatePacks is not removed. An unknown name does nothing.
     */
    public void invalidatePack(String packName) {
        TemplatePack templatePack = templatePacks.get(packName);
        if (templatePack != null) {
            File dir = new File(buildPath(filesDir.getAbsolutePath(), Collage.BASE_DIR, templatePack.folder));
            try {
                new File(dir, TEMPLATE_PACK_XML).delete();
                String[] children = dir.list();
                for (String child : children) {
                    (new File(dir, child)).delete();
                }
                dir.delete();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: pack "basic" titled "Basics" with model "grid" gives "Basics / grid". A loaded pack
     * without a title gives "(basic) / grid", and a collage with no pack name gives "? / grid".
     */
    public String getReadableTemplateSignature(Collage collage) {
        String s;
        if (collage.getPackInternalName() != null) {
            TemplatePack pack = templatePacks.get(collage.getPackInternalName());
            if (pack == null || pack.title == null || pack.title.isEmpty())
                s = "(" + collage.getPackInternalName() + ")";
            else
                s = pack.title;
            s += " / " + collage.getModelName();
        }
        else {
            s = "? / " + collage.getModelName();
        }
        return s;
    }

    /**
     * Returns (folder, template name) pairs for templates whose photoslot count lies in the
     * inclusive range. Packs come in HashMap iteration order, and templates within a pack in
     * descriptor order. Example: for a range of 2 to 4, a 3-slot template without the autocollage
     * flag is kept when useInAutocollageOnly is false and skipped when it is true.
     */
    public ArrayList<Pair<String, String>> getMatchingTemplates(int minPhotos, int maxPhotos, boolean useInAutocollageOnly) {
        ArrayList<Pair<String, String>> result = new ArrayList<>();
        for (TemplatePack pack : templatePacks.values()) {
            for (TemplatePack.Template template : pack.models) {
                int numPhotos = template.getPhotoslotCount();
                // The else belongs to the inner if, so an out-of-range template is never added.
                if (minPhotos <= numPhotos && numPhotos <= maxPhotos)
                    if (useInAutocollageOnly && !template.useInAutocollage) continue;
                    else result.add(new Pair<>(pack.folder, template.name));
            }
        }
        return result;
    }

    /**
     * The first template whose name matches exactly wins; the result is null when either the pack
     * or the template is unknown.
     */
    public TemplatePack.Template getTemplate(String packName, String templateName) {
        TemplatePack pack = templatePacks.get(packName);
        if (pack != null)
            for (TemplatePack.Template t : pack.models)
                if (t.name.equals(templateName))
                    return t;
        return null;
    }
}
