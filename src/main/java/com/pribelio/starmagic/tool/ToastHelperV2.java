/*
 * Works like ToastHelper but keeps its own static toast, timer and counters, so its repeat
 * sequences never cancel or count ToastHelper's. It also adds string-resource entry points that
 * take gravity and duration. Calls resolve a resource id through the application's resources and
 * then run through showWithDuration. That method maps the requested duration onto the platform's
 * short or long toast and, above 3500 ms, shows the toast again every 100 ms from a Timer thread
 * until the computed count is reached.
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

public class ToastHelperV2 {
    public static String lastText = null;
    private static Toast toast;
    private static TextView toastView;
    private static int shownCount = 0;
    private static final byte[] lock = new byte[0];
    private static Timer timer = null;
    private static TimerTask timerTask = null;
    private static int repeatCount = 0;

    /**
     * Resolves the id with the application instance's resources, so the caller needs no Context.
     */
    public static void showResId(int id) {
        show(VideoEditorApplication.getInstance().getResources().getString(id));
    }

    public static void showResIdWithGravity(int id, int gravity) {
        showWithGravity(VideoEditorApplication.getInstance().getResources().getString(id), gravity);
    }

    public static void showResIdWithDuration(int id, int gravity, int duration) {
        showWithDuration(VideoEditorApplication.getInstance().getResources().getString(id), gravity, duration);
    }

    public static void show(String text) {
        showWithGravity(text, -1);
    }

    public static void showWithGravity(String text, int gravity) {
        showWithDuration(text, gravity, Toast.LENGTH_SHORT);
    }

    public static void showWithDuration(String text, int gravity, int duration) {
        if (text != null) {
            if (toast == null) {
                View layout = LayoutInflater.from(VideoEditorApplication.getInstance()).inflate(R.layout.layout_toast_style, null);
                toastView = (TextView) layout.findViewById(R.id.tv_toast_content);
                toast = new Toast(VideoEditorApplication.getInstance());
                toast.setView(layout);
            }
            if (gravity != -1) {
                toast.setGravity(gravity, 0, 0);
            }
            toastView.setText(text);
            // Example: 2000 ms maps to the short toast, 2001 to 3500 ms to the long one, and 0 or
            // 1 are taken as the platform constants themselves.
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
                    double delta = (duration - 3500) * 1.0d / 100.0d;
                    int repeat = (int) delta;
                    if (delta - repeat >= 0.5d) {
                        repeat++;
                    }
                    // Resetting under the lock before scheduling means a restarted sequence counts
                    // from zero instead of continuing the old count.
                    synchronized (lock) {
                        shownCount = 0;
                    }
                    TimeUtil.startTimer();
                    scheduleRepeat(0, 100, repeat);
                }
            }
        }
    }

    private static void showToast() {
        if (toast != null) {
            try {
                // Any exception from show() is printed and swallowed, so a failed show does not
                // stop the timer task.
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void scheduleRepeat(int delay, int period, int repeatTime) {
        repeatCount = repeatTime;
        // Cancelling the old task and timer first means the new sequence replaces any earlier one
        // for this class.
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
                ToastHelperV2.showToast();
                synchronized (ToastHelperV2.lock) {
                    // The increment and the stop test hold the same lock as the reset in
                    // showWithDuration.
                    ToastHelperV2.shownCount = ToastHelperV2.shownCount + 1;
                    Logger.logInfo("EdToast", "Showing GapTime:" + TimeUtil.getElapsedMillis() + "ms");
                    // Once shownCount reaches repeatCount, the task cancels itself and its timer
                    // and resets the count; for example, a repeat count of 15 stops after the tick
                    // at 1400 ms.
                    if (ToastHelperV2.shownCount >= ToastHelperV2.repeatCount) {
                        ToastHelperV2.timerTask.cancel();
                        ToastHelperV2.timerTask = null;
                        ToastHelperV2.timer.cancel();
                        ToastHelperV2.timer = null;
                        ToastHelperV2.shownCount = 0;
                        Logger.logInfo("EdToast", "Finished GapTime:" + TimeUtil.getElapsedMillis() + "ms");
                    }
                }
            }
        };
        timer.schedule(timerTask, delay, period);
    }
}
