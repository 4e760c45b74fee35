// Stand-in for Google Mobile Ads' AdSize (play-services-ads, legacy API before 20.0), which is not
// served on Maven Central. Only the standard banner size is used.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
