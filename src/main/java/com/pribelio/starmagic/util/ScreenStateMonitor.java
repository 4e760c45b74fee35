package com.pribelio.starmagic.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen is turned on or off, from setListener until unregister.
 */
public class ScreenStateMonitor extends BroadcastReceiver {
    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();
    }

    private final Context context;
    private ScreenStateListener listener;

    public ScreenStateMonitor(Context context) {
        this.context = context;
    }

    /**
     * Every call registers the receiver; pair each call with one unregister.
     */
    public void setListener(ScreenStateListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(this, filter);
    }

    public void unregister() {
        // A set listener doubles as the registered flag, so a second unregister does nothing
        // instead of throwing.
        if (listener != null) {
            listener = null;
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast arriving after unregister is dropped.
        if (listener == null) {
            return;
        }
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScreenOff();
        }
    }
}
