// Stand-in for Google Mobile Ads' AdListener (play-services-ads, legacy API before 20.0), which is
// not served on Maven Central. Callbacks of an ad load; here only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    /** errorCode: one of AdRequest.ERROR_CODE_*. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
