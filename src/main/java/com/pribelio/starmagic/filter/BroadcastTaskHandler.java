package com.pribelio.starmagic.filter;

import android.content.Context;
import android.content.Intent;

import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.slideshow.activity.SplashActivity;
import com.pribelio.starmagic.tool.Logger;

import org.xvideo.videoeditor.database.ConfigServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The badge task of the receivers: a badge on the launcher icon (the Samsung launcher's
 * BADGE_COUNT_UPDATE broadcast). When it first comes and how often it comes back are intervals in
 * ms fetched from the server, each a number in a text file under
 * ConfigServer.getZoneFileUrl() + "badges/" (first_interval, repeat_interval).
 */
public class BroadcastTaskHandler {
    private static final String TAG = "BroadcastTaskHandler";

    public void runBadgesTask(Context context, Intent intent) {
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // The count is always 1, whatever the intent carries.
        badge.putExtra("badge_count", 1);
        badge.putExtra("badge_count_package_name", context.getPackageName());
        // Names SplashActivity as the activity whose icon gets the badge.
        badge.putExtra("badge_count_class_name", SplashActivity.class.getName());
        // On launchers that don't handle this action, nothing receives the broadcast and it has no
        // effect.
        context.sendBroadcast(badge);
        Logger.logInfo("cxs", "BGS_SHOW_BADGE");
    }

    public void fetchFirstInterval(Context context, Intent intent) {
        fetchInterval(context, "first_interval", true);
    }

    public void fetchRepeatInterval(Context context, Intent intent) {
        fetchInterval(context, "repeat_interval", false);
    }

    private void fetchInterval(final Context context, final String name, final boolean first) {
        // Runs on a new thread because network calls on Android's main thread throw
        // NetworkOnMainThreadException.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(ConfigServer.getZoneFileUrl() + "badges/" + name).openConnection();
                    // Allows 15 s to connect and 15 s to read; a timeout ends in the catch.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    // Only the first line counts, and it must be a whole number of ms; spaces
                    // around it are trimmed. An empty file gives a null line, which throws here.
                    long interval = Long.parseLong(in.readLine().trim());
                    in.close();
                    if (first) {
                        // Stored only after a successful parse, so a failed fetch leaves the
                        // earlier interval in place.
                        AdUtils.setFirstBroadcastInterval(context, interval);
                    } else {
                        AdUtils.setRepeatInterval(context, interval);
                    }
                } catch (Exception e) {
                    // Failures are logged and never retried.
                    Logger.logInfo(TAG, name + " not fetched: " + e);
                }
            }
        }.start();
    }
}
