package com.pribelio.starmagic.filter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.bean.ItemInfo;

/**
 * An export's progress in the notification area: one notification titled item.itemKey, showing
 * the stage (item.title) and the percentage (item.duration). When item.category names a screen
 * ("activity.ShareActivity"), a tap opens it. update(null, true) removes the notification.
 */
public class ExportNotifier {
    /**
     * One fixed id, so every update replaces the same notification and cancel removes it.
     */
    static final int NOTIFICATION_ID = 0x4578;
    static final String CHANNEL_ID = "export";
    static final String SCREEN_PACKAGE = "com.pribelio.starmagic.slideshow.";

    final Context context;
    final NotificationManager manager;

    public ExportNotifier(Context context) {
        // The application context, so the notifier doesn't keep an activity alive.
        this.context = context.getApplicationContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; below that the builder takes no channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.export_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** cancel: the export was stopped and the notification goes. */
    public void update(ItemInfo item, boolean cancel) {
        // When cancel is false, item must not be null.
        if (cancel) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(item.itemKey)
                .setContentText(item.title)
                .setProgress(100, item.duration, false)
                .setOnlyAlertOnce(true)
                .setOngoing(item.duration < 100);
        if (item.category != null) {
            // For example, category "activity.ShareActivity" opens
            // com.pribelio.starmagic.slideshow.activity.ShareActivity. NEW_TASK is needed because
            // the start doesn't come from an activity.
            Intent intent = new Intent().setClassName(context, SCREEN_PACKAGE + item.category)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Removes the notification once it has been tapped.
            builder.setAutoCancel(true);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
