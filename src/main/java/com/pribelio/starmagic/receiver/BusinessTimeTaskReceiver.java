/*
 * Once a day, on a broadcast received at 20:00 or later, starts LoginRewardTask with the context
 * and intent; a stored date string gates the repeat.
 */
package com.pribelio.starmagic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.TimeUtil;

import java.util.Calendar;

public class BusinessTimeTaskReceiver extends BroadcastReceiver {

    private final String tag = BusinessTimeTaskReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        Logger.logInfo(tag, "LoginRewardsReceiver Action:" + intent
                .getAction() + " | hours:" + hours);
        String currentDay = TimeUtil.formatCurrentTime("yyyy-MM-dd");
        try {
            // Broadcasts before hour 20 do nothing and store no date, so a later broadcast the
            // same evening can still run the task.
            if (hours >= 20) {
                String preTime = SettingsUtil.getBusinessTaskDate(context, "");
                if (!preTime.equals(currentDay)) {//每天领取一次
                    // The date is saved before the task starts, so a second evening broadcast sees
                    // the same yyyy-MM-dd string and skips.
                    SettingsUtil.setBusinessTaskDate(context, currentDay);
                    new LoginRewardTask().execute(context, intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
