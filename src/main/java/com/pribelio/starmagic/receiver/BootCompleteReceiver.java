/*
 * On a system broadcast, and only for one manufacturer and the lite package, makes sure the badges
 * service is running and then fetches whichever broadcast interval is still missing. The two fetch
 * checks are independent, so one broadcast can trigger both fetches, each through its own
 * BroadcastTaskHandler. BadgesTaskReceiver checks these fetched values before it runs its badge
 * task.
 */
package com.pribelio.starmagic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.filter.BroadcastTaskHandler;
import com.pribelio.starmagic.service.BadgesService;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.xvideostudio.videoeditor.activity.Tools;

public class BootCompleteReceiver extends BroadcastReceiver {

    private final String tag = BootCompleteReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both conditions must hold; on any other device or package the whole broadcast is
        // ignored, including the interval fetches.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && VideoEditorApplication.packageName
                .equals("com.pribelio.starmagiclite")) {
            Logger.logInfo("cxs", "BGS_RECEIVE_SYS_BROADCAST");
            Logger.logInfo(tag, "BootCompleteReceiver Action:" + intent
                    .getAction() + "----" + BadgesService.class.getName());
            // The service is started only when it is not already running, and each branch logs
            // which case occurred.
            if (!(VideoEditorApplication.isServiceRunning(context, BadgesService.class.getName()))) {
                Intent mIntent = new Intent(context, BadgesService.class);
                context.startService(mIntent);
                Logger.logInfo("cxs", "BGS_RESTART_BADGE_SERVICE");
                Logger.logInfo(tag, "BootCompleteReceiver starting！");
            } else {
                Logger.logInfo("cxs", "BGS_NOT_RESTART_BADGE_SERVICE");
                Logger.logInfo(tag, "BootCompleteReceiver has started！");
            }
            // 获取广播第一次间隔时间
            long overTime = AdUtils.getFirstBroadcastInterval(context);
            // Zero stands for a first interval that is not fetched yet; in debug mode a toast of 3
            // * 1000 = 3000 ms also signals the fetch.
            if (overTime == 0) {
                if (Tools.isDebugMode(context)) {
                    ToastHelperV2.showWithDuration("------广播获取第一次间隔------", -1, 3 * 1000);
                }
                Logger.logInfo(tag, "=====广播获取第一次间隔=====");
                BroadcastTaskHandler taskHandler = new BroadcastTaskHandler();
                taskHandler.fetchFirstInterval(context, intent);
            }
            // 获取广播重复间隔时间
            if (!AdUtils.hasRepeatInterval(context)) {
                if (Tools.isDebugMode(context)) {
                    ToastHelperV2.showWithDuration("------广播获取重复时间间隔------", -1, 3 * 1000);
                }
                Logger.logInfo(tag, "=====广播获取重复时间间隔=====");
                BroadcastTaskHandler taskHandler = new BroadcastTaskHandler();
                taskHandler.fetchRepeatInterval(context, intent);
            }
        }


    }


}
