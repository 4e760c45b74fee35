package com.pribelio.starmagic.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.service.BadgesService;
import com.pribelio.starmagic.slideshow.activity.SplashActivity;

import materialserver.MaterialServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Each receiver, sent its broadcast as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The time zone and manufacturer are global, and tests change them. They are saved here and
     * put back in reset.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private final String manufacturer = Build.MANUFACTURER;
    private MaterialServer server;

    @After
    public void reset() {
        TimeZone.setDefault(zone);
        // Build.MANUFACTURER is a static final field, so it is set through reflection.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        // The lite test changes the static package name.
        VideoEditorApplication.packageName = app.getPackageName();
        System.clearProperty("starmagic.server");
        if (server != null) {
            server.stop();
        }
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper. Idling makes onReceive finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper every 20 ms until done holds. At the timeout it returns without
     * failing, so the caller's asserts report the failure.
     */
    private static void await(long timeoutMs, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    @Test
    public void bootOnASamsungLiteInstallStartsTheBadgesAndFetchesTheirIntervals() throws Exception {
        // Served as the intervals in milliseconds: 600000 is 10 minutes first, and 3600000 is an
        // hour between repeats.
        write(new File(folder.getRoot(), "badges/first_interval"), "600000\n");
        write(new File(folder.getRoot(), "badges/repeat_interval"), "3600000\n");
        server = new MaterialServer(folder.getRoot(), 0);
        System.setProperty("starmagic.server", server.getUrl());
        // Boot starts the badges only with a samsung manufacturer and the lite package name. The
        // next test shows the manufacturer alone is not enough.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        VideoEditorApplication.packageName = "com.pribelio.starmagiclite";

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(BadgesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        final Context context = app;
        // The intervals are fetched off the main thread, so the test waits up to 5 s for both.
        await(5000, () -> AdUtils.getFirstBroadcastInterval(context) != 0 && AdUtils.hasRepeatInterval(context));
        assertEquals(600000, AdUtils.getFirstBroadcastInterval(app));
        assertTrue(AdUtils.hasRepeatInterval(app));
    }

    @Test
    public void bootOnAnotherInstallDoesNothing() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theBadgesAlarmBadgesTheIconOnceBothIntervalsAreKnown() {
        Intent alarm = new Intent(app, BadgesTaskReceiver.class);
        send(alarm);
        // Without both intervals stored, the alarm sends no badge.
        assertFalse(badged());

        AdUtils.setFirstBroadcastInterval(app, 600000);
        AdUtils.setRepeatInterval(app, 3600000);
        send(alarm);
        assertTrue(badged());
    }

    private boolean badged() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // The badge broadcast names the app's package and its launch activity.
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                assertEquals(app.getPackageName(), sent.getStringExtra("badge_count_package_name"));
                assertEquals(SplashActivity.class.getName(), sent.getStringExtra("badge_count_class_name"));
                return true;
            }
        }
        return false;
    }

    /** A default time zone in which it is now the given hour. */
    private static void setLocalHour(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = ((hour - utc) % 24 + 24) % 24;
        if (offset > 12) {
            offset -= 24;
        }
        // %+03d always writes a sign and two digits, such as +06 or -10.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theBusinessTimeAlarmSendsTheDaysReminderOnceFrom8pm() throws Exception {
        Intent alarm = new Intent(app, BusinessTimeTaskReceiver.class);
        setLocalHour(10);
        send(alarm);
        // The receiver may work off the main thread, so the test waits before claiming nothing was
        // posted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());

        // 21 is past 8pm local time.
        setLocalHour(21);
        send(alarm);
        await(5000, () -> !notifications().isEmpty());
        assertEquals(1, notifications().size());
        Notification reminder = notifications().get(0);
        ShadowPendingIntent open = shadowOf(reminder.contentIntent);
        assertEquals(SplashActivity.class.getName(), open.getSavedIntent().getComponent().getClassName());

        // dismissing it reaches LocalPushDeleteReceiver, which only logs
        ShadowPendingIntent dismissed = shadowOf(reminder.deleteIntent);
        assertTrue(dismissed.isBroadcast());
        assertEquals(LocalPushDeleteReceiver.class.getName(), dismissed.getSavedIntent().getComponent().getClassName());
        reminder.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        send(alarm);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aLiteReferrerIsRecordedOnce() {
        // A referrer from another source leaves shouldTrackLiteReferrer true.
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        send(install.putExtra("referrer", "utm_source=google&utm_medium=cpc"));
        assertTrue(VideoEditorApplication.shouldTrackLiteReferrer());

        // A utm_source=lite referrer makes it false.
        send(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=lite&utm_medium=app"));
        assertFalse(VideoEditorApplication.shouldTrackLiteReferrer());
    }
}
