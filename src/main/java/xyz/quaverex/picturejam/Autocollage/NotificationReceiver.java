/*
 * Posts a periodic collage-suggestion notification in response to broadcasts. Each broadcast reads
 * a disabled flag and a last-notification timestamp from private shared preferences, which the
 * static helpers also write. When more than six days have passed, it builds a suggestion with
 * Builder on a fresh engine, renders a preview and posts a notification that opens
 * MainWorkActivity. If that fails, it runs an engine-less build only to check that a suggestion is
 * possible, and then notifies without a preview.
 */
package xyz.quaverex.picturejam.Autocollage;

import Beatmup.AndroidContext;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import xyz.quaverex.picturejam.MainWorkActivity;
import xyz.quaverex.picturejam.R;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String SHARED_PREFS_NAME = "autocollage-stuff";
    private static final String PREFKEY_LAST_NOTIF = "last-notification";
    private static final String PREFKEY_DISABLED = "disabled";

    /**
     * Times are in milliseconds, so INTERVAL is six days, or 518400000 ms.
     */
    private static final long ONE_DAY = 86400000L;
    private static final long INTERVAL = ONE_DAY * 6L;

    /**
     * Extra keys set on the intent that opens MainWorkActivity; the from-scratch key is added only
     * when no preview bitmap is attached.
     */
    public static final String AUTOCOLLAGE_NOTIFICATION_INTENT_FLAG = "autocollage-wahahaha";
    public static final String AUTOCOLLAGE_FROM_SCRATCH_INTENT_FLAG = "autocollage-from-scratch";

    /**
     * The receiver and its static helpers use the same application-level preferences file, so
     * values written by the helpers are seen by onReceive.
     */
    private static SharedPreferences getSharedPreferences(Context context){
        return context.getApplicationContext().
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Storing the current time as the last notification makes the next notification wait a full
     * INTERVAL; onReceive also calls this whenever it fires or detects a bad timestamp.
     */
    public static void resetNotificationTimeout(Context context){
        getSharedPreferences(context).edit().putLong(PREFKEY_LAST_NOTIF, System.currentTimeMillis()).apply();
    }

    /**
     * Stored inverted as a disabled flag, so a missing key (read with default false) means
     * enabled.
     */
    public static void setEnabled(Context context, boolean enable){
        getSharedPreferences(context).edit().putBoolean(PREFKEY_DISABLED, !enable).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (preferences.getBoolean(PREFKEY_DISABLED, false)){
            // The receiver's disabled
            return;
        }

        synchronized (this){
            // Check the notification timeout
            long lastTime = preferences.getLong(PREFKEY_LAST_NOTIF, 0);
            long interval = System.currentTimeMillis() - lastTime;
            boolean itsTime = false;
            // A missing preference reads as 0, so the interval is huge; a negative interval means
            // the clock went back. Anything over five intervals (30 days) is treated the same way:
            // the timer restarts, and it fires at once only for a package-replaced broadcast.
            if (interval < 0 || interval > INTERVAL * 5){
                // Hmm, it seems like the time has been changed. Or the preference hasn't been set yet.
                // Reset the timer to the current time; fire right away only if the package was just replaced
                itsTime = intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED);
                resetNotificationTimeout(context);
            } else if (interval > INTERVAL){
                itsTime = true;
                resetNotificationTimeout(context);
            }
            if (itsTime) {
                boolean success = false;
                Beatmup.Context engine = null;
                Builder builder = null;
                try {
                    // A new engine is created for every attempt and disposed in the finally block,
                    // after the builder has released its collage bitmaps.
                    engine = new AndroidContext(1, context.getFilesDir());
                    builder = new Builder(context, engine, false, true);
                    // Asks for 3 to 10 slots with empty slots forbidden, so build returns false
                    // when there are no photos or not every slot could be filled.
                    if (builder.build(3, 10)){
                        sendNotification(context, builder.render());
                        success = true;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                } finally {
                    if (builder != null) builder.recycle();
                    if (engine != null) engine.dispose();
                }
                // If the collage couldn't be built or rendered, check without an engine whether
                // a suggestion is possible at all and notify without a preview
                try {
                    // With a null engine, build stops after checking for photos and matching
                    // templates and returns true without loading any images.
                    if (!success && (new Builder(context, null, false, true)).build(3, 10)){
                        sendNotification(context, null);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendNotification(Context context, Bitmap backgroundPreview){
        Intent resultIntent = new Intent(context, MainWorkActivity.class);
        resultIntent.putExtra(AUTOCOLLAGE_NOTIFICATION_INTENT_FLAG, true);
        if (backgroundPreview == null) {
            resultIntent.putExtra(AUTOCOLLAGE_FROM_SCRATCH_INTENT_FLAG, true);
        }

        // FLAG_CANCEL_CURRENT replaces a pending intent left by an earlier notification, and
        // FLAG_ONE_SHOT lets this one be sent only once.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
                );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.photos_white_24dp)
                .setLargeIcon(backgroundPreview == null ?
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_google_play) : backgroundPreview)
                .setContentTitle(context.getString(R.string.autocollage_notif_title))
                .setContentText(context.getString(R.string.autocollage_notif_text))
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new suggestion replace the previous notification instead of
        // stacking.
        mNotifyMgr.notify(0, mBuilder.build());
    }
}
