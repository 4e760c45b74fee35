/*
 * Kills background processes of packages outside a name-based white list, either once through
 * clearBackgroundProcesses or every 20 seconds through scheduleAutoClear, logging available memory
 * before and after each pass. A lazily created singleton carries the calls, and a static flag lets
 * the repeating timer start at most once per process.
 */
package com.pribelio.starmagic.util;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.pribelio.starmagic.tool.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Kills background processes of other packages to free memory.
 */
public class MemoryClearUtil {
    private String tag = "MemoryClearUtil";
    private static MemoryClearUtil instance = null;
    /**
     * Set on the first scheduleAutoClear call, before the permission and Activity checks, so a
     * call that schedules nothing still blocks every later call.
     */
    private static boolean timerStarted = false;

    public static MemoryClearUtil getInstance() {
        if (null == instance) {
            instance = new MemoryClearUtil();
        }
        return instance;
    }

    /**
     * Kills the background processes whose packages are not on the white list
     * and logs the available memory before and after.
     */
    public void clearBackgroundProcesses(Activity context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();
        mActivityManager.getRunningServices(100);

        int count = 0;
        // The release figure logged at the end is after minus before, so it can come out negative
        // if memory was taken in between.
        long before = DeviceUtil.getAvailMemory(context);
        Logger.logInfo(tag, "-----------before clear --- memory size: " + FileUtil.formatSize(before, 1024 * 1024 * 1024));

        if (appProcessList != null) {
            final int size = appProcessList.size();
            Logger.logInfo(tag, "process size:" + size);

            for (int i = 0; i < size; i++) {
                ActivityManager.RunningAppProcessInfo p = appProcessList.get(i);
                Logger.logInfo(tag, "process importance: " + p.importance + " name : " + p.processName);
                // Larger importance values mean less important processes, so only processes ranked
                // past 200 have their packages killed.
                if (p.importance > 200) {
                    String[] pakList = p.pkgList;
                    if (pakList != null) {
                        final int length = pakList.length;
                        Logger.logInfo(tag, "child process size:" + length);

                        for (int j = 0; j < length; j++) {
                            //非白名单的清除
                            if (!pakList[j].contains("com.xvideostudio")) {
                                Logger.logInfo(tag, "It will be killed, package name : " + pakList[j]);
                                // count grows per package killed, so one process that lists
                                // several packages adds more than one.
                                mActivityManager.killBackgroundProcesses(pakList[j]);
                                count++;
                            }
                        }
                    }
                }
            }
        }

        long after = DeviceUtil.getAvailMemory(context);
        Logger.logInfo(tag, "-----------afte clear --- memory size: " + FileUtil.formatSize(after, 1024 * 1024 * 1024));
        Logger.logInfo(tag, "clear " + count + " process, release:" + FileUtil.formatSize((after - before), 1024 * 1024 * 1024));
    }

    public void scheduleAutoClear(final Context context) {
        if (timerStarted){
            return ;
        }
        timerStarted = true;

        // Without KILL_BACKGROUND_PROCESSES or an Activity context nothing is scheduled, yet
        // timerStarted stays true.
        if (PermissionUtils.hasPermission(context, permission.KILL_BACKGROUND_PROCESSES)) {
            if (context instanceof Activity) {
                // Runs first with no delay, then every 20 * 1000 ms on the Timer's own thread,
                // keeping the Activity referenced for as long as the timer lives.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MemoryClearUtil.getInstance().clearBackgroundProcesses((Activity) context);
                    }
                }, 0, 20 * 1000);
            }
        }
    }
}
