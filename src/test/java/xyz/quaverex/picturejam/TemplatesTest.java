/*
 * Drives the template picker end to end. The templates button asks for a WebWrapper.WebActivity
 * for a result; the test builds that activity from the recorded intent, plays a user action taken
 * from the page's own Android.userAction('...') calls, and hands the page's result to
 * MainWorkActivity.onActivityResult. Covers the offline asset page, an online pack that is
 * downloaded once and then reused, and a failed download with the server stopped.
 */
package xyz.quaverex.picturejam;

import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.quaverex.picturejam.Collage.Collage;
import xyz.quaverex.picturejam.Collage.TemplateManager;
import xyz.quaverex.picturejam.IOControl.AppServerConnection;
import xyz.quaverex.picturejam.IOControl.WebWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TemplatesTest extends AppTestBase {
    /**
     * Captures the quoted argument, e.g. "pack=extra&model=wide&version=2&zip=/packs/extra.zip".
     */
    private static final Pattern USER_ACTION = Pattern.compile("Android\\.userAction\\('([^']*)'\\)");
    private MainWorkActivity activity;
    /**
     * openTemplates sets this and choose reuses it, so a page must be opened before choosing.
     */
    private int requestCode;

    /** Presses the templates button and starts the page activity it asked for. */
    private WebWrapper.WebActivity openTemplates() {
        activity.findViewById(R.id.buttonTemplates).performClick();
        // Robolectric records the started activity instead of launching it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        return Robolectric.buildActivity(WebWrapper.WebActivity.class, started.intent).setup().get();
    }

    /** Plays the page's Android.userAction(data) and hands the page's result to the main activity. */
    private void choose(WebWrapper.WebActivity web, String data) {
        web.userAction(data);
        // The main activity gets the result code and intent the page activity set.
        activity.onActivityResult(requestCode, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    }

    private static String page(java.io.InputStream in) {
        // The \A delimiter makes the whole stream one token; an empty stream would make next()
        // throw.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Whether the collage shown is the model the page's data names (a collage is named by its model's title). */
    private boolean shows(String data) {
        // Prefixing "?" lets Uri read the data as a query: for "pack=extra&model=wide", pack is
        // extra and model is wide.
        Uri query = Uri.parse("?" + data);
        String pack = query.getQueryParameter("pack");
        // The model's title is compared with the collage's model name.
        return pack.equals(Static.getCollage().getPackInternalName()) && new TemplateManager(app)
                .getTemplate(pack, query.getQueryParameter("model")).title.equals(Static.getCollage().getModelName());
    }

    private static WebView webView(WebWrapper.WebActivity web) {
        return (WebView) web.findViewById(R.id.webView);
    }

    @Test
    public void entryOfTheOfflinePageLoadsItsModel() throws Exception {
        activity = startApp();
        // The first entry of the asset page is the one the test plays.
        Matcher entry = USER_ACTION.matcher(page(app.getAssets().open("templates.html")));
        assertTrue(entry.find());
        WebWrapper.WebActivity web = openTemplates();
        assertEquals("file:///android_asset/templates.html", shadowOf(webView(web)).getLastLoadedUrl());
        Collage before = Static.getCollage();
        choose(web, entry.group(1));
        // Loading a model creates a new Collage object rather than changing the one shown before.
        assertNotSame(before, Static.getCollage());
        assertTrue(shows(entry.group(1)));
        assertTrue(analytics().contains(AnalyticsHelper.LOAD_TEMPLATE));
    }

    @Test
    public void onlinePackIsDownloadedOnceThenLoaded() throws Exception {
        activity = startApp();
        WebWrapper.WebActivity web = openTemplates();
        String online = AppServerConnection.getInstance().getServer() + "/templates/online.html";
        // goOnline reports true here, when the test server is running.
        assertTrue(web.goOnline());
        assertEquals(online, shadowOf(webView(web)).getLastLoadedUrl());
        // The test fetches the online page itself to find an entry the page offers.
        Matcher entry = USER_ACTION.matcher(page(new URL(online).openStream()));
        assertTrue(entry.find());
        choose(web, entry.group(1));
        // The pack is downloaded first, so the test waits until the collage shows the model.
        waitUntil(() -> shows(entry.group(1)));
        assertTrue(new File(app.getFilesDir(), "collage-models/extra/models.xml").exists());

        // installed and up to date now: loaded again with no server to download from
        server.stop();
        Collage before = Static.getCollage();
        // A fresh page activity is opened, and choosing the same entry must load the model without
        // any download.
        choose(openTemplates(), entry.group(1));
        assertNotSame(before, Static.getCollage());
        assertTrue(shows(entry.group(1)));
    }

    @Test
    public void withTheServerStoppedTheCollageStaysAndAToastShows() throws Exception {
        activity = startApp();
        server.stop();
        Collage before = Static.getCollage();
        WebWrapper.WebActivity web = openTemplates();
        // With no server, goOnline reports false.
        assertFalse(web.goOnline());
        // Names a pack that is not installed, so loading it needs a download, which fails.
        choose(web, "pack=extra&model=wide&version=2&zip=/packs/extra.zip");
        String failed = activity.getString(R.string.download_failed);
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The collage object shown before is kept unchanged.
        assertSame(before, Static.getCollage());
        // The failed download leaves no pack installed.
        assertFalse(new File(app.getFilesDir(), "collage-models/extra/models.xml").exists());
    }
}
