/*
 * Runs the badges task from a broadcast only once both broadcast intervals are known: a nonzero
 * first interval and a stored repeat interval.
 */
package com.pribelio.starmagic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.filter.BroadcastTaskHandler;

public class BadgesTaskReceiver extends BroadcastReceiver {

    private final String tag = BadgesTaskReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {

        // 获取广播第一次间隔时间
        long overTime = AdUtils.getFirstBroadcastInterval(context);
        // Zero means the first interval is not fetched yet, and BootCompleteReceiver fetches it,
        // so nothing runs until both values exist.
        if (overTime != 0 && AdUtils.hasRepeatInterval(context)) {
            BroadcastTaskHandler taskHandler = new BroadcastTaskHandler();
            taskHandler.runBadgesTask(context, intent);
        }
    }
}
