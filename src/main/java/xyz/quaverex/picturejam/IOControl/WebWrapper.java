/*
 * Shows a template-selection web page and returns the user's choice to the calling activity.
 * browse packs an offline URL and a server-relative online path into an intent and starts
 * WebActivity for a result. WebActivity loads the online page when the last session ended online
 * and the server is reachable, and the offline page otherwise. Page script reaches the activity
 * through an object named Android, which answers version and connectivity queries and switches to
 * the online page. Its userAction method finishes the activity, returning the page's data plus the
 * offline URL and saving whether the session ended online.
 */
package xyz.quaverex.picturejam.IOControl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import xyz.quaverex.picturejam.ActivityCodeMapping;
import xyz.quaverex.picturejam.AnalyticsHelper;
import xyz.quaverex.picturejam.BuildConfig;
import xyz.quaverex.picturejam.ExceptionHandler;
import xyz.quaverex.picturejam.MainWorkActivity;
import xyz.quaverex.picturejam.PictureJamApplication;
import xyz.quaverex.picturejam.R;
import xyz.quaverex.picturejam.Referrer;
import xyz.quaverex.picturejam.RemoteAppConfig;
import xyz.quaverex.picturejam.UserFeedbackRequestDialog;

public class WebWrapper {

    public static final String RESULT_KEY_BASE_URL = "url";
    public static final String RESULT_KEY_USER_ACTION_DATA = "data";

    private static final String SHARED_PREFERENCES = "default";
    private static final String SHARED_PREFERENCES_ONLINE_KEY = "online";

    private static final String INITIAL_URL_KEY = "initial_url_key";
    private static final String ONLINE_URL_WITHOUT_SERVER_KEY = "online_url_key";

    /**
     * Created lazily under the class lock; WebWrapper holds no instance state of its own.
     */
    private static WebWrapper instance;


    public static synchronized WebWrapper getInstance() {
        if (instance == null) instance = new WebWrapper();
        return instance;
    }

    /**
     * Both URLs travel as Uri parcelables, which WebActivity turns back into strings; the result
     * comes back under the SELECT_TEMPLATE action.
     */
    public static void browse(MainWorkActivity activity,
                              String offlineUrl,
                              String onlineUrlWithoutServer) {

        Intent intent = new Intent(activity.getApplicationContext(), WebActivity.class);
        intent.putExtra(INITIAL_URL_KEY, Uri.parse(offlineUrl));
        intent.putExtra(ONLINE_URL_WITHOUT_SERVER_KEY, Uri.parse(onlineUrlWithoutServer));

        ActivityCodeMapping.startActivityForResult(activity, intent,
                ActivityCodeMapping.Action.SELECT_TEMPLATE);
    }


    public static class WebActivity extends Activity {


        private WebView webView;
        private UserFeedbackRequestDialog feedbackRequest;
        /**
         * Whether the online page is showing; it is read from shared preferences at start and
         * written back by userAction, so the next launch starts where this one ended.
         */
        protected boolean onlineHit;
        private String onlineUrlWithoutServer;

        private Tracker analyticsDefaultTracker;


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ExceptionHandler.use(getApplicationContext());
            setContentView(R.layout.activity_web);

            // Pending config jobs are dropped before the server connection is given the
            // application context.
            AppServerConnection.getInstance().cancelConfigJobs();
            AppServerConnection.getInstance().useContext(getApplicationContext());
            PictureJamApplication application = (PictureJamApplication) getApplication();
            analyticsDefaultTracker = application.getDefaultTracker();

            webView = (WebView) findViewById(R.id.webView);
            feedbackRequest = new UserFeedbackRequestDialog(this);
            WebSettings settings = webView.getSettings();

            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);

            // Every method marked @JavascriptInterface on this activity becomes callable from page
            // script as Android.<name>.
            webView.addJavascriptInterface(this, "Android");

            FrameLayout banner = (FrameLayout) findViewById(R.id.adViewWeb);
            ImageButton getFullButton = (ImageButton) findViewById(R.id.getAdFreeButton);

            // The banner and the purchase button are always hidden on this screen.
            banner.setVisibility(View.GONE);
            getFullButton.setVisibility(View.GONE);

            SharedPreferences pref =
                    getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
            // Defaults to offline until a session has ended online.
            onlineHit = pref.getBoolean(SHARED_PREFERENCES_ONLINE_KEY, false);
            Bundle bundle = getIntent().getExtras();
            onlineUrlWithoutServer = bundle.getParcelable(ONLINE_URL_WITHOUT_SERVER_KEY).toString();

            // Going online needs all three: the last session ended online, a network is present,
            // and the server check passes (called with true here, with false in goOnline). The
            // online URL is the server plus the stored path.
            if (onlineHit && AppServerConnection.isInternetConnectionAvailable() &&
                    AppServerConnection.getInstance().isServerAvailable(true)) {

                webView.loadUrl(
                        AppServerConnection.getInstance().getServer() + onlineUrlWithoutServer
                );
            } else {
                webView.loadUrl(bundle.getParcelable(INITIAL_URL_KEY).toString());
            }
        }


        public void feedbackButtonClick(View view) {
            feedbackRequest.askForUserFeedback();
        }

        /**
         * Appends the stored referrer, tagged with remove_ads_button, to the store link; if no app
         * handles market: links, the same query is opened as the web store page. The analytics
         * event is sent in both cases.
         */
        public void installFullApp(View view) {
            SharedPreferences sharedPreferences =
                    getSharedPreferences("appPrefs", MODE_PRIVATE);
            String referrerString = sharedPreferences.getString(
                    "referrer",
                    ""
            );
            Referrer gaReferrer = new Referrer(referrerString);
            gaReferrer.setUtmContent("remove_ads_button");
            referrerString = "&" + gaReferrer.createReferralString();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=" + BuildConfig.APPLICATION_ID + referrerString)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID + referrerString)));
            }
            AnalyticsHelper.makeAnalyticsEvent(analyticsDefaultTracker, AnalyticsHelper.CATEGORY_PURCHASE,
                    AnalyticsHelper.REMOVE_ADS_CLICK, null);
        }


        @JavascriptInterface
        public boolean isFreeVersion() {
            return false;
        }


        @JavascriptInterface
        public boolean goOnline() {

            if (AppServerConnection.getInstance().isServerAvailable(false)) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(AppServerConnection.getInstance().getServer() + onlineUrlWithoutServer);
                        onlineHit = true;
                    }
                });

                return true;
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
                onlineHit = false;
                return false;
            }
        }

        @JavascriptInterface
        public boolean internetConnectionAvailable() {
            return AppServerConnection.isInternetConnectionAvailable();
        }


        @JavascriptInterface
        public int getAppVersion() {
            return BuildConfig.VERSION_CODE;
        }

        @JavascriptInterface
        public void showToast(String text) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getAppConfigString(String name) {
            return RemoteAppConfig.getInstance().readConfig(
                    getApplicationContext(),
                    name, null);
        }


        @JavascriptInterface
        public void userAction(String data) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(WebWrapper.RESULT_KEY_USER_ACTION_DATA, data);
            // The offline URL is returned as the base even when the online page was the one shown.
            resultIntent.putExtra(WebWrapper.RESULT_KEY_BASE_URL, (Parcelable) getIntent().getExtras().getParcelable(INITIAL_URL_KEY));
            setResult(ActivityCodeMapping.WEBPAGE_RESULT_USER_ACTION, resultIntent);

            // commit writes synchronously, so the flag is stored before finish ends the activity.
            getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE).edit().putBoolean(
                    SHARED_PREFERENCES_ONLINE_KEY, onlineHit).commit();

            finish();
        }

    }
}
