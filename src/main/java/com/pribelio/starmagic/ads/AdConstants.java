package com.pribelio.starmagic.ads;

/**
 * Shared ad settings and counters, held in static fields for the whole process.
 */
public class AdConstants {
    public static int adLoadCount = 0;
    public static int adRetryCount = 0;
    /** 0: the export screen shows a banner; any other mode keeps the slot hidden. */
    public static int adMode = 0;
    public static String appId = "YOUR_ADMOB_APP_ID";
    public static String  nativeAdUnitId = "YOUR_NATIVE_AD_UNIT_ID";
    public static String  bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    public static String  backupBannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    /**
     * Unit id for the first banner created; bannerAdUnitId is used after a no-fill failure.
     */
    public static String  highBannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    /**
     * Used only after a no-fill failure on highAdUnitId.
     */
    public static String defaultAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Unit id for the first interstitial created.
     */
    public static String  highAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    public static String placeholderAdUnitId = "??????";
}
