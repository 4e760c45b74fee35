package com.pribelio.starmagic.tool;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Plain stand-in for the chat app's share SDK (not served): there is no chat app here, so its
 * intent handler answers that the intent is not its own, and a share goes to the system's share
 * sheet, after which the callback is told.
 */
public class ShareHelper {
    public interface ShareCallback {
        void onShare();
    }

    /** The SDK's entry for intents coming back from the chat app. */
    public static class Delegate {
        public boolean handleIntent(Intent intent, Handler handler) {
            // Always false, so the caller handles every intent itself.
            return false;
        }
    }

    /**
     * Created eagerly when the class loads; every caller shares it.
     */
    private static final ShareHelper instance = new ShareHelper();
    public final Delegate delegate = new Delegate();

    public static ShareHelper getInstance() {
        return instance;
    }

    public static void shareWithCallback(Activity activity, ShareCallback callback, String path) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("video/*");
        // The authority must match a FileProvider declared for this package, and the path must lie
        // inside its configured roots, or getUriForFile throws IllegalArgumentException.
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", new File(path)));
        // Lets the chosen app read the content URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, null));
        // Runs as soon as the chooser is started, whether or not the user shares.
        if (callback != null) {
            callback.onShare();
        }
    }
}
