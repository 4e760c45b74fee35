package com.pribelio.starmagic.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.slideshow.activity.SplashActivity;
import com.pribelio.starmagic.tool.Logger;

/**
 * The evening reminder of BusinessTimeTaskReceiver, execute(context, intent): a local notification
 * whose tap opens the app; dismissing it is told to LocalPushDeleteReceiver.
 */
public class LoginRewardTask extends AsyncTask<Object, Void, Void> {
    static final int NOTIFICATION_ID = 0x4c52;
    static final String CHANNEL_ID = "login_reward";

    @Override
    protected Void doInBackground(Object... params) {
        Context context = ((Context) params[0]).getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.login_reward_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        Intent open = new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.login_reward_title))
                .setContentText(context.getString(R.string.login_reward_content))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent(context, LocalPushDeleteReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
        Logger.logInfo("cxs", "NEWPUSH_LOCAL_MSG_SHOW");
        return null;
    }
}
