/*
 * Handles the install referrer broadcast: for lite-channel referrers it sets the application's
 * lite upgrade flag to 0, then always passes the intent on to the analytics library's
 * CampaignTrackingReceiver.
 */
package com.pribelio.starmagic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.tool.Logger;

public class VideoTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logInfo("GAV3", "[xxw]com.android.vending.INSTALL_REFERRER");
		// Referrers from the lite channel are flagged on the application
		if (VideoEditorApplication.shouldTrackLiteReferrer()) {
			String referrer = intent.getStringExtra("referrer");
			// Both the plain and the URL-encoded forms of the utm_source=lite prefix are matched,
			// because the referrer may arrive encoded.
			if (referrer != null && (referrer.startsWith("utm_source=lite&") || referrer.startsWith("utm_source%3Dlite%26"))) {
				Logger.logInfo("cxs", "LITE_UNLOCK_PRO_TIME_INSTALL_REFERRER");
				((VideoEditorApplication) context.getApplicationContext()).setLiteUpgradeFlag(0);
			}
		}
		new CampaignTrackingReceiver().onReceive(context, intent);
	}
}
