// Stand-in for the analytics service's CampaignTrackingReceiver: logs the install referrer.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(Tracker.LOG_TAG, "campaign " + intent.getStringExtra("referrer"));
    }
}
