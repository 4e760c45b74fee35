package com.pribelio.starmagic.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.receiver.BadgesTaskReceiver;

/**
 * Started at boot by BootCompleteReceiver: schedules the badge broadcast (BadgesTaskReceiver),
 * first after the fetched first interval, then every hour; the receiver itself runs the badge task
 * only once both intervals are known.
 */
public class BadgesService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent badges = PendingIntent.getBroadcast(this, 0, new Intent(this, BadgesTaskReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AdUtils.getFirstBroadcastInterval(this), AlarmManager.INTERVAL_HOUR, badges);
        return START_STICKY;
    }
}
