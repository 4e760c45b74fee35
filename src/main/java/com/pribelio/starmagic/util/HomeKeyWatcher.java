package com.pribelio.starmagic.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the home key is pressed (or held for the recent apps) between startWatch
 * and stopWatch.
 */
public class HomeKeyWatcher extends BroadcastReceiver {
    public interface HomeKeyListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private final Context context;
    private HomeKeyListener listener;
    /**
     * Keeps register and unregister paired. Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean watching;

    public HomeKeyWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(HomeKeyListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        if (!watching) {
            watching = true;
            // The system sends this broadcast with a "reason" extra when home or recent apps is
            // pressed.
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    public void stopWatch() {
        if (watching) {
            watching = false;
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra("reason");
        // Dialog closings without a reason, and those before a listener is set, are ignored.
        if (listener == null || reason == null) {
            return;
        }
        if (reason.equals("homekey")) {
            listener.onHomePressed();
        } else if (reason.equals("recentapps")) {
            listener.onHomeLongPressed();
        }
    }
}
