package com.google.android.gms.ads.reward;

/**
 * Stands for Google Mobile Ads' rewarded video ad (the legacy API, not served on Maven Central):
 * the members the app calls. The app never holds one, since no ad is ever loaded.
 */
public interface RewardedVideoAd {
    boolean isLoaded();

    void show();
}
