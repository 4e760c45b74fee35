package com.pribelio.starmagic.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.tool.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls once a second after start. When the app's own process is neither foreground nor visible,
 * it stops polling and shows a full-screen overlay. Tapping the overlay removes it and stops the
 * service.
 */
public class AdsService extends Service {

   @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Handler handler = new Handler();

    ActivityManager activityManager;

    /**
     * Returns false when no process entry matches the package name, or when the list is null. Both
     * cases are treated as being in the background.
     */
    private synchronized boolean isAppForeground() {
        if (activityManager == null)
            activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        boolean isAppprepare = false;
        List<RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
        if (appProcessInfos != null)
            for (RunningAppProcessInfo appProcess : appProcessInfos) {
                if (getApplicationContext().getPackageName().equals(appProcess.processName)) {
                    isAppprepare = (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE);
                    return isAppprepare;
                }
            }
        return false;

    }

    private WindowManager windowManager;
    private View			adView;
	@Override
	public void onCreate() {
		super.onCreate();
		adView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_ad_jump, null);
		adTextView = (TextView)adView.findViewById(R.id.native_ad_title);
		// adJumpType must be non-null here, or this throws.
		if (VideoEditorApplication.adJumpType.equals("REMOVE_WATER")) {
			adTextView.setText("1.Download and open app\n2.Remove watermark");
		} else {
			adTextView.setText("1.Download and open app\n2.Enjoy pro materials");
		}
	}

    private TextView	adTextView;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onStartCommand ran. If the timer was never created, this throws a
        // NullPointerException.
        timer.cancel();
        timer = null;
        Logger.logDebug("ShareActivity", "click to onDestroy view in service");
    }

    // Once the app is no longer in the foreground, stop polling and show the overlay.
    private TimerTask checkTask = new TimerTask() {

        @Override
        public void run() {
            android.util.Log.d("test", "check back to ground");
            if (!isAppForeground()) {
                // Cancelled from its own task, so it runs once. The view must be added on the main
                // thread, hence the post.
                timer.cancel();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        android.util.Log.d("test", "create view in service");
                        showAdView();
                    }
                });
            }
        }
    };

    private Timer timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The guard keeps repeated start commands from scheduling checkTask twice. A TimerTask can
        // be scheduled only once.
        if (timer == null) {
            timer = new Timer();
            android.util.Log.d("test", "start to schedual");
            timer.scheduleAtFixedRate(checkTask, 500L, 1000L);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showAdView() {
        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        LayoutParams layoutParams = new LayoutParams();
        layoutParams.width = LayoutParams.FILL_PARENT;
        layoutParams.height = LayoutParams.FILL_PARENT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // A system alert window requires the overlay permission. Without it, addView throws.
        layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        Logger.logDebug("ShareActivity", "add view in service");
        windowManager.addView(adView, layoutParams);

        adView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Logger.logDebug("ShareActivity", "click to remove view in service");
                // Removal and stopSelf happen together, so onDestroy cancels the already-cancelled
                // timer.
                windowManager.removeView(adView);
                AdsService.this.stopSelf();
            }
        });
    }
}
