/*
 * Handles the install-referrer broadcast in two steps. It first forwards the intent unchanged to
 * the analytics CampaignTrackingReceiver. It then URL-decodes the "referrer" extra and stores the
 * result under the key "referrer" in the private "appPrefs" preferences. If the extra is absent or
 * its encoding is malformed, nothing is stored.
 */
package xyz.quaverex.picturejam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MultipleInstallTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CampaignTrackingReceiver referrerReceiver = new CampaignTrackingReceiver();
        referrerReceiver.onReceive(context, intent);
        // Gets the Google referrer and saves it in SharedPreferences
        String referrer = intent.getStringExtra("referrer");
        if(referrer!=null) {
            try {
                // URLDecoder throws IllegalArgumentException on a bad percent sequence such as
                // "%zz"; the catch below logs it and skips the write.
                referrer = URLDecoder.decode(referrer, "utf-8");
                SharedPreferences shPref = context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE);

                // apply() writes the preference asynchronously, so onReceive returns without
                // waiting for the disk.
                shPref.edit().putString("referrer", referrer).apply();

            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
