package com.pribelio.starmagic.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Catches a crash of a worker thread (the hardware encoder's, during an export) and hands its text
 * to the screen's handler as message -1 instead of ending the app. Main-thread crashes go on to the
 * handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler previous;
    private Handler handler;

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Only the first call installs this handler and remembers the handler it replaces. Later calls
     * only switch the target, so this instance never becomes its own previous handler.
     */
    public synchronized void setHandler(Handler handler) {
        this.handler = handler;
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Read once, so a concurrent setHandler cannot change the target between the check and the
        // send.
        Handler target = handler;
        if (target != null && thread != Looper.getMainLooper().getThread()) {
            // The message's what is -1 and its obj is the thread name, a newline, then the stack
            // trace. It is handled on the handler's own looper.
            target.obtainMessage(-1, thread.getName() + "\n" + Log.getStackTraceString(e)).sendToTarget();
        } else if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
