// Stand-in for Google Analytics' CampaignTrackingReceiver (play-services-analytics), which is not
// served on Maven Central. It would hand the install referrer to Google Analytics; there is no
// analytics service here, so the referrer is only written to the system log.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CampaignTracking", "referrer " + intent.getStringExtra("referrer"));
    }
}
