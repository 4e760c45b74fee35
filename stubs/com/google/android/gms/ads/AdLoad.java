// Part of the Google Mobile Ads stand-in (play-services-ads is not served on Maven Central): there
// is no ad network here, so every load fails. The failure is posted to the main thread, as the
// SDK reports its results there.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class AdLoad {
    private AdLoad() {
    }

    static void fail(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        });
    }
}
