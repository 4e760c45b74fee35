/*
 * Shows text in one shared, lazily built custom toast and stretches long durations past the
 * platform's long toast by showing it again on a timer. Each show path funnels into
 * showWithDuration, which sets text and gravity on the shared toast and then picks a platform
 * duration. Above 3500 ms it also starts a Timer that shows the toast again every 100 ms. The
 * timer, its task and both counters are static, and a new long request cancels the previous repeat
 * sequence.
 */
package com.pribelio.starmagic.tool;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.util.TimeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ToastHelper {
    public static String lastText = null;
    private static Toast toast;
    private static TextView toastView;
    private static int shownCount = 0;
    /**
     * Guards shownCount between the calling thread and the Timer thread.
     */
    private static final byte[] lock = new byte[0];
    private static Timer timer = null;
    private static TimerTask timerTask = null;
    private static int repeatCount = 0;

    public static void showResId(int id) {
        show(VideoEditorApplication.getInstance().getResources().getString(id));
    }

    public static void show(String text) {
        showWithGravity(text, -1);
    }

    public static void showWithGravity(String text, int gravity) {
        showWithDuration(text, gravity, Toast.LENGTH_SHORT);
    }

    public static void showWithDuration(String text, int gravity, int duration) {
        if (text != null) {
            // The toast is built once from the application context and reused, so a later call
            // changes the text of a toast already on screen.
            if (toast == null) {
                View layout = LayoutInflater.from(VideoEditorApplication.getInstance()).inflate(R.layout.layout_toast_style, null);
                toastView = (TextView) layout.findViewById(R.id.tv_toast_content);
                toast = new Toast(VideoEditorApplication.getInstance());
                toast.setView(layout);
            }
            // -1 means keep whatever gravity the toast already has.
            if (gravity != -1) {
                toast.setGravity(gravity, 0, 0);
            }
            toastView.setText(text);
            // 0 and 1 are passed straight through as the platform's short and long constants;
            // other values are read as milliseconds, and negative ones fall into the short branch.
            if (1 == duration || duration == 0) {
                toast.setDuration(duration);
                showToast();
            } else if (duration <= 2000) {
                toast.setDuration(Toast.LENGTH_SHORT);
                showToast();
            } else if (duration <= 3500) {
                toast.setDuration(Toast.LENGTH_LONG);
                showToast();
            } else {
                toast.setDuration(Toast.LENGTH_LONG);
                showToast();
                if (duration * 1.0d / 3500.0d > 1.0d) {
                    // The repeat count is the time past 3500 ms in 100 ms steps, rounded half up:
                    // 5000 ms gives 15.0, so 15; 3560 ms gives 0.6, so 1.
                    double delta = (duration - 3500) * 1.0d / 100.0d;
                    int repeat = (int) delta;
                    if (delta - repeat >= 0.5d) {
                        repeat++;
                    }
                    synchronized (lock) {
                        shownCount = 0;
                    }
                    TimeUtil.startTimer();
                    // The first tick runs at once; with a repeat count of 0 (e.g. 3540 ms) that
                    // tick still shows the toast once, because the stop check runs after the show.
                    scheduleRepeat(0, 100, repeat);
                }
            }
        }
    }

    private static void showToast() {
        if (toast != null) {
            try {
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void scheduleRepeat(int delay, int period, int repeatTime) {
        repeatCount = repeatTime;
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                ToastHelper.showToast();
                synchronized (ToastHelper.lock) {
                    ToastHelper.shownCount = ToastHelper.shownCount + 1;
                    Logger.logInfo("EdToast", "Showing GapTime:" + TimeUtil.getElapsedMillis() + "ms");
                    if (ToastHelper.shownCount >= ToastHelper.repeatCount) {
                        ToastHelper.timerTask.cancel();
                        ToastHelper.timerTask = null;
                        ToastHelper.timer.cancel();
                        ToastHelper.timer = null;
                        ToastHelper.shownCount = 0;
                        Logger.logInfo("EdToast", "Finished GapTime:" + TimeUtil.getElapsedMillis() + "ms");
                    }
                }
            }
        };
        timer.schedule(timerTask, delay, period);
    }
}
