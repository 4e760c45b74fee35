/*
 * Only logs an ignore event for a local push message when this broadcast arrives; it changes no
 * state.
 */
package com.pribelio.starmagic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pribelio.starmagic.tool.Logger;

public class LocalPushDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("cxs", "NEWPUSH_LOCAL_MSG_IGNORE");
    }
}
