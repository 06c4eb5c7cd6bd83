/*
 * Keeps one process-wide connection object that holds the app context and talks to the content
 * server. useContext must run first: it stores the context that isInternetConnectionAvailable
 * reads, and it starts a background ConfigJob when RemoteAppConfig reports the stored
 * configuration as stale. ConfigJob downloads the configuration JSON and flattens its top-level
 * entries into a Bundle of strings. Unless the job was cancelled, it passes that Bundle to
 * RemoteAppConfig.assignConfig. isServerAvailable probes the same configuration URL and keeps the
 * answer in serverAvailable, so later cached calls can reuse it.
 */
package xyz.quaverex.picturejam.IOControl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Scanner;

import xyz.quaverex.picturejam.RemoteAppConfig;

/**
 * Link to the content server: keeps the app context, refreshes the remote configuration (a JSON
 * object of strings) when the stored one is stale, and tells whether the server answers.
 */
public class AppServerConnection {

    private static final String CONTENT_SERVER_URL = "https://content.example";
    private static final String CONFIG_PATH = "/config.json";
    /**
     * Milliseconds, applied separately to connecting and to reading, so a probe can wait about
     * three seconds in each phase.
     */
    private static final int TIMEOUT = 3000;

    /**
     * Created lazily by getInstance; the method is synchronized so two threads cannot each build
     * their own instance.
     */
    private static AppServerConnection instance;

    private Context context;
    private ConfigJob configJob;
    private Boolean serverAvailable;    // null until checked

    public static synchronized AppServerConnection getInstance() {
        if (instance == null) instance = new AppServerConnection();
        return instance;
    }

    /**
     * Each call made while the configuration is stale starts another job and overwrites configJob,
     * so cancelConfigJobs reaches only the most recently started one.
     */
    public void useContext(Context context) {
        this.context = context;
        if (!RemoteAppConfig.getInstance().isUpToDate(context)) {
            configJob = new ConfigJob();
            // The thread pool executor lets the download run alongside other AsyncTasks instead of
            // queueing behind them on the serial executor.
            configJob.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        }
    }

    public void cancelConfigJobs() {
        // cancel(true) also interrupts the worker; the isCancelled check in doInBackground then
        // keeps a cancelled job from storing its result. Nulling the field makes a repeated call
        // do nothing.
        if (configJob != null) configJob.cancel(true);
        configJob = null;
    }

    /**
     * Precondition: useContext has already stored a context on the singleton. With no active
     * network the manager returns null, which yields false.
     */
    public static boolean isInternetConnectionAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * With cached set, the last known answer is returned when there is one; otherwise the server
     * is asked now.
     */
    public boolean isServerAvailable(boolean cached) {
        // With cached false the server is probed every time; with cached true it is probed only
        // until a first answer exists.
        if (!cached || serverAvailable == null) {
            try {
                HttpURLConnection connection = openConfig();
                // Only status 200 counts as available, so a 404 or 500 answer is stored as false.
                serverAvailable = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                connection.disconnect();
            }
            catch (Exception e) {
                Log.w("App server", "Server unavailable: " + e);
                // Any failure, including a timeout, is cached as false, so later cached calls do
                // not retry.
                serverAvailable = false;
            }
        }
        return serverAvailable;
    }

    public String getServer() {
        return CONTENT_SERVER_URL;
    }

    /**
     * Opening does not contact the server yet; the request goes out at getResponseCode or
     * getInputStream.
     */
    private HttpURLConnection openConfig() throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(CONTENT_SERVER_URL + CONFIG_PATH).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private class ConfigJob extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            try {
                HttpURLConnection connection = openConfig();
                // The "\A" delimiter (start of input) makes next() return the whole body as one
                // token. An empty body has no token, so "{}" is parsed instead.
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
                scanner.close();
                connection.disconnect();

                Bundle bundle = new Bundle();
                // Only top-level keys are copied. getString turns non-string values into their
                // text, so a nested object is stored as its JSON text.
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    bundle.putString(key, json.getString(key));
                }
                // params[0] is the context passed to executeOnExecutor in useContext.
                if (!isCancelled()) RemoteAppConfig.getInstance().assignConfig(params[0], bundle);
            }
            catch (Exception e) {
                // On failure nothing is stored. The configuration therefore stays stale, and the
                // next useContext call starts a new download.
                Log.e("App server", "Unable to fetch the configuration", e);
            }
            return null;
        }
    }
}
