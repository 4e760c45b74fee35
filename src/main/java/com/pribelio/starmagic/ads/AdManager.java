/*
 * Lazily created singleton that holds an AdView and forwards pause and destroy calls to it. Both
 * calls do nothing while no view is held.
 */
package com.pribelio.starmagic.ads;

import com.google.android.gms.ads.AdView;

public class AdManager {

    private AdView mAdView;
    // Singleton's instance
    private static AdManager instance;

    private boolean enabled = true;
    private boolean active = false;

    // Singleton getInstance() method
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }
    public void pauseAd() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void destroyAd() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }
}
