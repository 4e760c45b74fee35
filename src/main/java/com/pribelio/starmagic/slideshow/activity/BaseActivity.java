/*
 * Base for the app's screens: it registers each screen with AppManager on create and removes it on
 * destroy. It requests a window feature before subclasses set content, and tracks a public
 * finished flag. On every resume it clears the application-wide download listener and runs
 * ProChecker once whenever AdUtils reports a pending check.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.AppManager;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.util.ProChecker;

public class BaseActivity extends AppCompatActivity {
    /**
     * Set true by finish() and back to false on each resume; public so other code can test it.
     */
    public boolean finished;
    private boolean checkingPro = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        // Called after super.onCreate but before subclasses call setContentView, since window
        // features must be requested before content is set.
        supportRequestWindowFeature(1);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        finished = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        finished = false;
        // Clears on every resume, so a screen that needs this listener must register it again
        // after its own super.onResume().
        if (VideoEditorApplication.getInstance().downloadListener != null) {
            VideoEditorApplication.getInstance().downloadListener = null;
        }

        // Clearing the stored flag first means one request triggers a single check, even on later
        // resumes.
        if (AdUtils.needsProCheck(this) && !checkingPro) {
            checkingPro = true;
            AdUtils.setNeedsProCheck(this, false);
            ProChecker.check(this);
            checkingPro = false;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }

    /** Waits for a backup copy that a screen makes on its own thread, before the copy is restored. */
    protected static void awaitBackup(Thread backup) {
        // A null thread means there is nothing to wait for; if interrupted, the error is printed
        // and the method returns before the copy is sure to be done.
        if (backup != null) {
            try {
                backup.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
