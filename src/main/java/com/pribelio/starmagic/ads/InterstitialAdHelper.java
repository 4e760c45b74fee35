/*
 * Manages one shared interstitial ad through static state. The ad is first created with the high
 * unit id and is recreated with the default id after a no-fill failure. Callers get the instance
 * and call loadAds. In mode 1 a loaded ad is shown either at once or after a two-second
 * please-wait dialog, whose dismissal on a Handler triggers the display. After an ad closes, a new
 * one is requested in mode 0 so it is preloaded without being shown. MainActivity's static flags
 * decide whether the dialog is shown and whether an ad is displayed once loaded.
 */
package com.pribelio.starmagic.ads;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.slideshow.activity.MainActivity;

public class InterstitialAdHelper {

    /**
     * Cleared when the user leaves the app through the ad, and set again each time an ad is shown.
     */
    private static boolean adEnabled = true;
    private static InterstitialAd interstitialAd = null;
    private static InterstitialAdHelper instance = null;
    /**
     * True from a show or onAdOpened until the ad closes or a load fails; loadAds and
     * displayInterstitial do nothing while it is true.
     */
    private static boolean adOpened = false;
    /**
     * 1 means the latest caller wants the ad shown once it loads; reloadAd resets it to 0 so
     * background reloads are not shown.
     */
    private static int loadMode = 0;
    /**
     * 0 means no request is pending, 1 means a request is in flight, and 2 means loaded; loadAds
     * skips starting a request while the state is 1.
     */
    private static int loadState = 0;
    private static Context context;
    private static ProgressDialog progressDialog;//the loading dialog

    /**
     * Later calls ignore adContext; updateContext changes the context used for the dialog and
     * preferences.
     */
    public static InterstitialAdHelper getInstance(Context adContext) {
        if (instance == null) {
            instance = new InterstitialAdHelper(adContext);
        }
        return instance;
    }

    public InterstitialAdHelper(Context adContext) {
        initInterstitial(adContext, false);
    }

    /**
     * Swaps only the context used for dialogs and preferences; the existing ad is not recreated.
     */
    public static void updateContext(Context adContext) {
        Log.e("ADMOB" , "Admob updateContext");
        context = adContext;
    }

    /**
     * Creates an ad only when none exists or when a switch is requested: false picks the high unit
     * id and true picks the default one. The listener captures needChangeAdUnitId, so only a
     * high-id ad falls back on no-fill.
     */
    public static void initInterstitial(Context adContext, boolean needChangeAdUnitId) {
        if (interstitialAd == null || needChangeAdUnitId) {
            Log.e("ADMOB" , "Admob new InterstitialAd()");
            interstitialAd = new InterstitialAd(adContext);
            if (needChangeAdUnitId == false) {
                Log.e("ADMOB", "Admob new InterstitialAd() load High Ad");
                interstitialAd.setAdUnitId(AdConstants.highAdUnitId);
            } else {
                Log.e("ADMOB", "Admob new InterstitialAd() load default Ad");
                interstitialAd.setAdUnitId(AdConstants.defaultAdUnitId);
            }

            context = adContext;

            AdListener listener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.e("ADMOB", "Admob onAdLoaded!" + ":loadMode:" + loadMode);
                    Log.e("ADMOB", "Admob onAdLoaded!" + ":isInAdActivity:" + MainActivity.resumedFlag);
                    Log.e("ADMOB", "Admob onAdLoaded!" + ":needLoadInterstitialAd:" + MainActivity.needLoadInterstitialAd);
                    if (interstitialAd != null) {
                        if (interstitialAd.getAdUnitId() == AdConstants.highAdUnitId) {
                        }
                    }

                    // When a show was requested but MainActivity is not resumed, the ad is not
                    // shown: state is reset and a fresh ad is requested in mode 0.
                    if (loadMode == 1) {
                        if (!MainActivity.resumedFlag) {
                            Log.d("ADMOB", "skip this ad display!");
                            setAdOpened(false);
                            setLoadState(0);
                            reloadAd();
                            Log.e("ADMOB", "onAdLoaded set needLoadInterstitialAd false");
                            MainActivity.needLoadInterstitialAd = false;
                        } else {
                            showLoadingDialog();//show interstitial ad
                            MainActivity.needShowLoadingDialog = false;
                        }
                    }
                    setLoadState(2);

                }

                @Override
                public void onAdClosed() {
                    Log.e("ADMOB" , "onAdClosed");
                    super.onAdClosed();
                    setAdOpened(false);
                    setLoadState(0);
                    reloadAd();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e("ADMOB", "Admob onAdFailedToLoad:" + errorCode);
                    //ERROR_CODE_INTERNAL_ERROR is 0.
                    //ERROR_CODE_INVALID_REQUEST is 1.
                    //ERROR_CODE_NETWORK_ERROR is 2.
                    //ERROR_CODE_NO_FILL is 3.
                    Log.e("ADMOB", "Admob ERROR_CODE_INTERNAL_ERROR is 0");
                    Log.e("ADMOB", "Admob ERROR_CODE_INVALID_REQUEST is 1");
                    Log.e("ADMOB", "Admob ERROR_CODE_NETWORK_ERROR is 2");
                    Log.e("ADMOB", "Admob ERROR_CODE_NO_FILL is 3");
                    super.onAdFailedToLoad(errorCode);
                    setAdOpened(false);
                    setLoadState(0);
                    // Example: the high-id ad fails with code 3, so a default-id ad is built and
                    // requested; if that one also fails with code 3, its listener was built with
                    // true and no further switch happens. Other error codes leave state 0 with no
                    // retry until the next loadAds call.
                    if (errorCode == AdRequest.ERROR_CODE_NO_FILL && !needChangeAdUnitId) {
                        Log.e("ADMOB", "Admob onAdFailedToLoad: Bingo! Switch to default ID");
                        initInterstitial(context, true);
                        // Unlike reloadAd, this keeps loadMode, so a pending show request in mode
                        // 1 still shows the fallback ad once it loads.
                        retryLoadAd();
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    setAdOpened(true);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    adEnabled = false;
                }
            };
            interstitialAd.setAdListener(listener);
            Log.e("ADMOB" , "Admob new InterstitialAd() setAdListener");
        }
    }

    /**
     * Background preload: loadMode is reset to 0 after the request, so onAdLoaded only records the
     * load.
     */
    private static void reloadAd() {
        Log.e("ADMOB" , "reLoad Ad");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        setLoadState(1);
        interstitialAd.loadAd(adRequest);
        Log.e("ADMOB", "try to load admob again");

        loadMode = 0;
    }

    private static void retryLoadAd() {
        Log.e("ADMOB" , "reLoad Ad");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        setLoadState(1);
        interstitialAd.loadAd(adRequest);
        Log.e("ADMOB", "try to load admob again");
    }

    private static void setAdOpened(boolean isOpen) {
        adOpened = isOpen;
    }

    /**
     * Returns at once while an ad is open. If a request is already in flight it only records the
     * mode, so the pending onAdLoaded honours the latest call. A loaded ad is shown only in mode
     * 1, through the dialog when MainActivity.needShowLoadingDialog is set. With no loaded ad, a
     * request is started, and onAdLoaded shows the ad later if the mode is still 1.
     */
    public void loadAds(int fromRotated) {
        Log.e("ADMOB" , "loadAds：" + adOpened);
        if (!adOpened) {
            setLoadMode(fromRotated);
            if (loadState != 1) {
                if (isAdLoaded()) {
                    if (fromRotated == 1) {
                        if (MainActivity.needShowLoadingDialog) {
                            showLoadingDialog();//show interstitial ad
                            MainActivity.needShowLoadingDialog = false;
                        } else {
                            displayInterstitial();
                        }
                    }
                } else {
                    AdRequest adRequest = null;
                    adRequest = new AdRequest.Builder()
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("32F995FBE35508C11B7F5DF4A0F010B0")
                            .addTestDevice("0435CE93DE35CA05C2A03369E01858F3")
                            .addTestDevice("C3C4018433C38479DF6562908DB9A97E")
                            .build();
                    setLoadState(1);
                    interstitialAd.loadAd(adRequest);
                    Log.e("ADMOB", "interstitial.loadAd start");
                }
            }
        }
    }

    /**
     * Shows a spinner dialog that the user cannot cancel, then a background thread waits 2000 ms
     * and messages the handler, which dismisses the dialog and displays the ad.
     */
    private static void showLoadingDialog() {
        Log.e("ADMOB", "do this ad display!");

        progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.please_wait), true, false);
        Log.e("ADMOB", "showing dialog");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        new Thread() {
            public void run() {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * A Handler built without a Looper binds to the thread that initialises this class, so that
     * thread needs a Looper, as the main thread has.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("ADMOB", "Admob handleMessage test try catch");
            try {
                // The ad is displayed only if the dialog is still showing; any exception thrown
                // here is logged and swallowed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    displayInterstitial();
                    Log.e("ADMOB", "Admob handleMessage displayInterstitial");
                }
            } catch (Exception e) {
                Log.e("ADMOB", "Exception "+e);
            }

        }
    };

    private static SharedPreferences prefs=null;
    /**
     * The elapsed time since the last display is only logged. The block below runs on every call
     * and saves the current time under last_displayads_time before trying to show.
     */
    private static void displayInterstitial() {

        Log.e("ADMOB", "displayInterstitial admob");
        prefs=context.getSharedPreferences("last_displayads_time", Context.MODE_PRIVATE);
        long last_displayads_time =  prefs.getLong("last_displayads_time", 0);
        long current_time = System.currentTimeMillis();
        long duration = current_time - last_displayads_time;


        Log.e("ADMOB", "last_displayads_time:" + last_displayads_time);
        Log.e("ADMOB", "current_time:" + current_time);
        Log.e("ADMOB", "duration:" + duration);

        {
            Log.e("ADMOB", "displayInterstitial shouldDisplay is true!!!");
            prefs=context.getSharedPreferences("last_displayads_time", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last_displayads_time", current_time);
            editor.commit();

                Log.e("ADMOB", "save current_time:" + current_time);

                // Shows only when no ad is open and one is loaded, then clears
                // MainActivity.needLoadInterstitialAd and marks the ad as opened.
                if (!adOpened) {
                    if (interstitialAd.isLoaded()) {
                        Log.e("ADMOB", "show admob now!");
                        interstitialAd.show();
                        Log.e("ADMOB", "set needLoadInterstitialAd false");
                        MainActivity.needLoadInterstitialAd = false;

                        setAdOpened(true);
                        adEnabled = true;
                    }
                }
        }

    }

    private void setLoadMode(int loadMode) {
        this.loadMode = loadMode;
    }

    private static void setLoadState(int loadState) {
        InterstitialAdHelper.loadState = loadState;
    }

    /**
     * False before the first ad has been created.
     */
    public static boolean isAdLoaded() {
        if (interstitialAd != null) {
            return interstitialAd.isLoaded();
        }
        return false;
    }
}
