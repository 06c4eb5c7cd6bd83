/*
 * Keeps string settings, received as a Bundle, in a process-wide singleton map and in the default
 * SharedPreferences, and records when they last arrived. assignConfig stores every non-empty
 * string entry in both places and stamps the time. readConfig serves a key from memory first and
 * falls back to preferences or the caller's default. isUpToDate reports whether the last
 * assignment, in this process or a stored earlier one, is less than a day old.
 */
package xyz.quaverex.picturejam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.util.HashMap;

public class RemoteAppConfig {
    public static final String DEFAULT_LAUNCH_INTERSTITIAL_AD_ID = "ca-app-pub-0000000000000000/0000000001";
    public static final String DEFAULT_MAIN_TOP_BANNER_ID = "ca-app-pub-0000000000000000/0000000002";
    public static final String DEFAULT_WEB_TOP_BANNER_ID = "ca-app-pub-0000000000000000/0000000003";
    public static final String DEFAULT_EXPORT_INTERSTITIAL_AD_ID = "ca-app-pub-0000000000000000/0000000004";

    public static final String LAUNCH_INTERSTITIAL_AD_ID = "launch-interstitial-ad-id";
    public static final String MAIN_TOP_BANNER_ID = "main-top-banner-id";
    public static final String WEB_TOP_BANNER_ID = "web-top-banner-id";
    public static final String EXPORT_INTERSTITIAL_AD_ID = "export-interstitial-ad-id";
    public static final String CONFIG_TIMESTAMP = "timestamp";

    public static final String NO_BANNER = "none";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int.
     */
    private static final int CONFIG_VALIDITY_TIME_HORIZON = 24 * 60 * 60 * 1000;

    private static RemoteAppConfig instance;

    private HashMap<String, Pair<String, Boolean> > config; // value, stored in preferences
    private long timestamp;

    private RemoteAppConfig() {
        config = new HashMap<>();
    }

    public static synchronized RemoteAppConfig getInstance() {
        if (instance == null)
            instance = new RemoteAppConfig();
        return instance;
    }

    /**
     * Memory takes precedence over preferences. A key missing from both yields defaultValue.
     */
    public synchronized String readConfig(Context context, String key, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String result;
        if (config.containsKey(key)) {
            Pair<String, Boolean> value = config.get(key);
            // An entry not yet persisted is written to preferences and marked as stored, so it is
            // written once. The value returned is the same either way.
            if (!value.second) {
                preferences.edit().putString(key, value.first).apply();
                config.put(key, new Pair<>(value.first, true));
            }
            result = value.first;
        }
        else
            result = preferences.getString(key, defaultValue);
        return result;
    }

    /**
     * Writes through the static instance, creating it if needed, so the data lands in the
     * singleton whichever object receives the call. Bundle.getString gives null for non-string
     * values, so those entries are skipped with the empty ones.
     */
    public synchronized void assignConfig(Context context, Bundle bundle) {
        if (instance == null)
            instance = new RemoteAppConfig();
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String key: bundle.keySet()) {
            if (!key.isEmpty()) {
                String value = bundle.getString(key);
                if (value != null && !value.isEmpty()) {
                    preferences.putString(key, value);
                    instance.config.put(key, new Pair<>(value, true));
                }
            }
        }
        // The timestamp is refreshed and saved even when no entry qualified. commit() writes
        // synchronously before returning.
        instance.timestamp = System.currentTimeMillis();
        preferences.putLong(CONFIG_TIMESTAMP, instance.timestamp);
        preferences.commit();
    }

    /**
     * A non-zero in-memory timestamp means config was assigned in this process, so preferences are
     * not read. Otherwise a missing stored stamp (0) counts as stale. With a stamp T, the result
     * is false from T + 86,400,000 on, because the comparison is <=.
     */
    public synchronized boolean isUpToDate(Context context) {
        boolean up = true;
        long thisTimestamp = getInstance().timestamp;
        if (thisTimestamp > 0)
        {
            if (thisTimestamp + CONFIG_VALIDITY_TIME_HORIZON <= System.currentTimeMillis())
                up = false;
        }
        else {
            thisTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(CONFIG_TIMESTAMP, 0);
            if (thisTimestamp <= 0 || thisTimestamp + CONFIG_VALIDITY_TIME_HORIZON <= System.currentTimeMillis())
                up = false;
        }
        return up;
    }
}
