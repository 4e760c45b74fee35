package com.pribelio.starmagic.slideshow.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.ads.AdConstants;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.materialdownload.DownloadListener2;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.AdPolicy;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.view.HorizontalListView;
import hl.productor.fxlib.FxConfig;
import hl.productor.player.VideoPlayer;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

public class EditorActivity extends BaseActivity implements View.OnTouchListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, DownloadListener2 {
    public static int screenWidth;
    public static int screenHeight;
    public static boolean autoPlay = true;

    private RelativeLayout editor_layout;
    int glWidth;
    int glHeight;

    private MSeekbarNew mSeekBar;
    Dialog loadingDialog;
    boolean ready;

    ResolveInfo pendingResolveInfo;
    int choiceIndex;

    private ClipTimeline timeline;
    private MediaDatabase project;

    private boolean hasRewardAccess;
    private boolean clipTypeFlag = false;

    public static Context appContext;

    private SlidingFxAdapter fxAdapter;

    private AdView adView;
    private LinearLayout adContainer;
    private String loadType;
    private VideoPlayer player;
    private boolean fullscreenLaunched;

    private int exportFormat;
    public static int[] backgroundOptionLabels = {R.string.music_preload_loacal, R.string.effectnone};
    boolean backgroundExport;
    private HorizontalListView fxListView2;

    private class EditorEventListener implements MessageListener {

        @Override
        public void onMessage(MessageEnvelope envelope) {
            switch (envelope.getKey()) {
                case 6:
                case 7:
                case 8:
                case 9:
                    refreshMaterialAdapters();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Builds the export-quality dialog for the chosen share target. The target and index are kept
     * in fields so that later steps can read them after the dialog is gone.
     */
    private void showExportQualityDialog(final int which, final ResolveInfo resolveInfo) {

        pendingResolveInfo = resolveInfo;
        choiceIndex = which;

        // The screen-area checks run before the dialog is built, so the resolution toast appears
        // as soon as the export choice opens, whichever option is then picked. Only clips with
        // mediaType 0 are compared against the screen area.
        if (VideoEditorApplication.getScreenWidth(appContext, true) * VideoEditorApplication.screenHeight >= 384000
                && VideoEditorApplication.getScreenWidth(appContext, true) * VideoEditorApplication.screenHeight < 921600) {
            boolean show_defintion_toast = false;
            for (MediaClip clip : project.getClipArray()) {
                if (clip.mediaType == 0) {
                    // In this band, a clip is flagged when its real pixel area is at least the
                    // screen area. For example, a screen area of 500000 flags a 1000x500 clip,
                    // since 500000 >= 500000.
                    if (clip.video_w_real * clip.video_h_real >= VideoEditorApplication.getScreenWidth(appContext, true) * VideoEditorApplication.screenHeight) {
                        Logger.logInfo("cxs", "EXPORT_SELECT_SHOW_DEFINITION_TOAST");
                        show_defintion_toast = true;
                        break;
                    }
                }
            }
            // At most one toast is shown per dialog, however many clips pass the check, because
            // the loop breaks at the first match.
            if (show_defintion_toast) {
                ToastHelperV2.showResId(R.string.export_video_resolution_limit);
            }
        } else if (VideoEditorApplication.getScreenWidth(appContext, true) * VideoEditorApplication.screenHeight == 921600) {
            boolean show_defintion_toast = false;
            for (MediaClip clip : project.getClipArray()) {
                if (clip.mediaType == 0) {
                    if (clip.video_w_real * clip.video_h_real > 921600) {
                        Logger.logInfo("cxs", "EXPORT_SELECT_SHOW_DEFINITION_TOAST");
                        show_defintion_toast = true;
                        break;
                    }
                }
            }
            if (show_defintion_toast) {
                ToastHelperV2.showResId(R.string.export_video_resolution_limit);
            }
        }

        View.OnClickListener qualityListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Logger.logInfo("EditorActivity", "export btn onClick is called~ MyView.beginOutPut:" + VideoPlayer.beginOutPut);

                // Taps are ignored while an export is already running (VideoPlayer.beginOutPut) or
                // when they come too fast, so one dialog cannot start two exports.
                if (!isRapidTouch() && !VideoPlayer.beginOutPut) {
                    switch (which) {
                        case 15:
                            break;
                        default:
                            break;
                    }

                    SharedPreferences preferencesq;
                    int rewarded_flagq;

                    preferencesq = getSharedPreferences("REWARD_VIDEO", MODE_PRIVATE);
                    // A REWARDED_FLAG of 0, the default when the key is absent, means no stored
                    // reward. Together with adLoadCount 0, this sends the HD and 1080 choices
                    // through the rewarded-ad path.
                    rewarded_flagq = preferencesq.getInt("REWARDED_FLAG", 0);

                    SharedPreferences remoteShowVideoAdsPre;
                    remoteShowVideoAdsPre = getSharedPreferences("REMOTE_SHOW_VIDEOADS", MODE_PRIVATE);
                    remoteShowVideoAdsPre.getInt("REMOTE_SHOW_VIDEOADS", 1);

                    Logger.logDebug("PPPPP", "Ready export onClick rewarded_flag:" + rewarded_flagq + ",needShowVideoAds:1");

                    int isVideoReady = 0;

                    switch (v.getId()) {
                        case R.id.ll_HD_mode: {
                            /** 告别点选时的Loading框 */
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }

                            Bundle params = new Bundle();
                            FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_HD_CLICK", params);

                            // When a rewarded ad is loaded, this branch only shows it; it does not
                            // call startExport. When no ad is loaded but the network is up, export
                            // is unlocked right away. With no network, nothing is exported.
                            if (rewarded_flagq == 0 && AdConstants.adLoadCount == 0) {

                                if (MainActivity.rewardedVideoAd != null && MainActivity.rewardedVideoAd.isLoaded()) {
                                    isVideoReady = 0;
                                    Log.d("ADMOB_DEBUG", "Videoads loaded, remote_flag==1, Show the Video Ads");

                                    Bundle paramsOutput = new Bundle();
                                    FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_HD_SHOW_VIDEOAD_SUCCESS", paramsOutput);
                                    MainActivity.rewardedVideoAd.show();
                                } else {
                                    Log.d("PPPPP", "Network error~~~");

                                    if (isNetworkAvailable(EditorActivity.this)) {
                                        isVideoReady = 1;
                                        Bundle paramsOutput = new Bundle();
                                        FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_HD_SHOWAD_V2_LUCKY", paramsOutput);

                                        //No ads? JUST LUCKY THANK YOU~
                                        Toast toast = Toast.makeText(appContext, R.string.unlock_now, Toast.LENGTH_LONG);
                                        toast.show();
                                    } else {
                                        isVideoReady = 0;
                                        Bundle paramsOutput = new Bundle();
                                        FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_HD_SHOWAD_V2_FAILED", paramsOutput);

                                        Toast.makeText(appContext, R.string.network_connect_error, Toast.LENGTH_LONG).show();
                                    }
                                }

                                // isVideoReady is set to 1 only on the "no ad, network up" path.
                                // The reward flag is reset to 0 before exporting, so the next HD
                                // tap goes through the ad check again.
                                if (isVideoReady == 1) {
                                    SharedPreferences.Editor editorq = getSharedPreferences("REWARD_VIDEO", MODE_PRIVATE).edit();
                                    editorq.putInt("REWARDED_FLAG", 0);
                                    editorq.apply();

                                    // This path sets the export format to 2 but leaves
                                    // exportFormat and the output quality unchanged, unlike the
                                    // direct HD branch below.
                                    SettingsUtil.setExportFormat(EditorActivity.appContext, 2);
                                    startExport();
                                }

                            } else {
                                Bundle paramsOutput = new Bundle();
                                FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_HD_EXPORT_START", paramsOutput);

                                Logger.logInfo("EditorActivity", "mode_hd export btn onClick is called~");
                                Logger.logInfo("PPPPP", "OUTPUT_CLICK_KEEP_QUALITY");
                                SettingsUtil.setOutputQuality(EditorActivity.appContext, 1);
                                exportFormat = 2;
                                SettingsUtil.setExportFormat(EditorActivity.appContext, 2);

                                startExport();
                                // This break leaves the switch directly, so the break after this
                                // if/else is reached only from the ad path.
                                break;
                            }

                            break;

                        }
                        case R.id.ll_1080HD_mode:
                        case R.id.ll_1080HD_mode_pro: {
                            /** 告别点选时的Loading框 */
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }

                            Bundle params = new Bundle();
                            FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_1080HD_CLICK", params);

                            // This mirrors the HD ad gate. The 1080 ids share it, and when export
                            // is unlocked they use output quality 2 and export format 3.
                            if (rewarded_flagq == 0 && AdConstants.adLoadCount == 0) {

                                if (MainActivity.rewardedVideoAd != null && MainActivity.rewardedVideoAd.isLoaded()) {
                                    isVideoReady = 0;
                                    Bundle paramsOutput = new Bundle();
                                    FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_1080HD_SHOW_VIDEOAD_SUCCESS", paramsOutput);
                                    MainActivity.rewardedVideoAd.show();
                                } else {
                                    Log.d("PPPPP", "1080P:Network error~~~");

                                    if (isNetworkAvailable(EditorActivity.this)) {
                                        isVideoReady = 1;
                                        Bundle paramsOutput = new Bundle();
                                        FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_1080HD_SHOWAD_V2_LUCKY", paramsOutput);

                                        //No ads? JUST LUCKY THANK YOU~
                                        Toast toast = Toast.makeText(appContext, R.string.unlock_now, Toast.LENGTH_LONG);
                                        toast.show();
                                    } else {
                                        isVideoReady = 0;
                                        Bundle paramsOutput = new Bundle();
                                        FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_1080HD_SHOWAD_V2_FAILED", paramsOutput);

                                        Toast.makeText(appContext, R.string.network_connect_error, Toast.LENGTH_LONG).show();
                                    }
                                }

                                // Only the "no ad, network up" path reaches this point. A shown
                                // rewarded ad leaves the export to whatever handles the reward.
                                if (isVideoReady == 1) {
                                    Bundle paramsOutput = new Bundle();
                                    FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_1080HD_EXPORT_START", paramsOutput);

                                    Logger.logInfo("EditorActivity", "mode_1080p_pro export btn onClick is called~");
                                    Logger.logInfo("PPPPP", "OUTPUT_CLICK_1080P_QUALITY");
                                    SettingsUtil.setOutputQuality(EditorActivity.appContext, 2);
                                    exportFormat = 3;
                                    Logger.logInfo("cxs", "OUTPUT_CLICK_1080P_QUALITY_PRO");

                                    SettingsUtil.setExportFormat(EditorActivity.appContext, 3);

                                    SharedPreferences.Editor editorq = getSharedPreferences("REWARD_VIDEO", MODE_PRIVATE).edit();
                                    editorq.putInt("REWARDED_FLAG", 0);
                                    editorq.apply();

                                    startExport();
                                }
                            } else {
                                Bundle paramsOutput = new Bundle();
                                FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_1080HD_EXPORT_START", paramsOutput);

                                Logger.logInfo("EditorActivity", "mode_1080p_pro export btn onClick is called~");
                                Logger.logInfo("PPPPP", "OUTPUT_CLICK_1080P_QUALITY");
                                SettingsUtil.setOutputQuality(EditorActivity.appContext, 2);
                                exportFormat = 3;
                                Logger.logInfo("cxs", "OUTPUT_CLICK_1080P_QUALITY_PRO");

                                SettingsUtil.setExportFormat(EditorActivity.appContext, 3);

                                startExport();
                            }

                            break;

                        }
                        case R.id.ll_fast_mode: {
                            Logger.logInfo("EditorActivity", "mode_fast export btn onClick is called~");
                            Logger.logInfo("PPPPP", "OUTPUT_CLICK_COMPRESS_QUALITY");
                            SettingsUtil.setOutputQuality(EditorActivity.appContext, 0);
                            // The fast mode never passes through the ad gate. It always exports
                            // with quality 0 and format 1.
                            exportFormat = 1;
                            /** 告别点选时的Loading框 */
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }

                            SettingsUtil.setExportFormat(EditorActivity.appContext, 1);

                            startExport();
                            break;

                        }
                        default:
                            break;
                    }


                    // The FxConfig widths are chosen from exportFormat after startExport has
                    // already been called in each case above. Moving startExport after this block
                    // would change which widths it sees. Format 3 forces a preview width of 1080
                    // and an export width of 1920.
                    if (exportFormat == 3) {
                        FxConfig.previewWidth = 1080;
                        FxConfig.exportWidth = 1920;
                    } else if (FxConfig.defaultPreviewWidth != 0 && FxConfig.defaultExportWidth != 0) {

                        FxConfig.previewWidth = FxConfig.defaultPreviewWidth;
                        FxConfig.exportWidth = FxConfig.defaultExportWidth;
                    }

                    // exportVideo runs after every accepted tap, including an HD or 1080 tap that
                    // only showed an ad or failed for lack of network.
                    exportVideo(which, resolveInfo);
                }
            }
        };

        String[] listItems = null;

        boolean exportBtnTestFlag = FxConfig.exportBtnTestFlag;

        // The 1080_pro entry is offered only when the test flag and clipTypeFlag are both set, the
        // shorter screen side is at least 1080, and the device is not low-end. Otherwise the first
        // slot is an empty string, so the dialog receives three items either way.
        if (!exportBtnTestFlag || !clipTypeFlag || Math.min(VideoEditorApplication.screenWidth, VideoEditorApplication.screenHeight) < 1080 || VideoEditorApplication.isLowEndDevice()) {

            listItems = new String[]{"", "fast", "hd"};
        } else {
            listItems = new String[]{"1080_pro", "fast", "hd"};
        }

        // When ads are disabled, both ad modes are switched off. When ads are enabled, only the
        // mode matching exportAdMode is switched on, and the other flag keeps its earlier value.
        if (!AdPolicy.isAdEnabled(appContext)) {
            FxConfig.exportAdModeOneOn = false;
            FxConfig.exportAdModeZeroOn = false;
        } else {
            if (FxConfig.exportAdMode == 0)
                FxConfig.exportAdModeZeroOn = true;
            else if (FxConfig.exportAdMode == 1)
                FxConfig.exportAdModeOneOn = true;
        }

        Log.e("PPPPP", "setVideoQualityDialogVungle FINAL");

        Log.e("PPPPP", "setVideoQualityDialogVungle toggleExportVideoDialog_bottom");
        // The returned dialog is kept in loadingDialog so the click handlers can dismiss it and
        // clear it to null.
        loadingDialog = DialogUtils.createShareExportTypeDialog(EditorActivity.this, listItems, qualityListener);


    }

    /**
     * Returns true only when a ConnectivityManager exists and it reports an active network that is
     * available. A missing manager or no active network gives false.
     */
    public boolean isNetworkAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取NetworkInfo对象
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isAvailable()) {
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Creates and loads a banner when none exists yet, or when useDefaultId is true. A call with
     * false does nothing once adView is set.
     */
    private void loadBannerAd(boolean useDefaultId) {
        if (adView == null || useDefaultId) {
            adView = new AdView(this);
            // The first attempt uses the high banner id, and a retry with useDefaultId true uses
            // the default banner id.
            if (!useDefaultId) {
                Log.e("ADMOB", "Admob Banner initAdview:NEW_BANNER_HIGH_ID");
                adView.setAdUnitId(AdConstants.highBannerAdUnitId);
            } else {
                Log.e("ADMOB", "Admob Banner initAdview:BANNER_ADMOB_ID");
                adView.setAdUnitId(AdConstants.bannerAdUnitId);
            }
            adView.setAdSize(AdSize.BANNER);

            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.e("ADMOB", "Admob Banner onAdLoaded:");
                    if (adView != null && adView.getAdUnitId() == AdConstants.highBannerAdUnitId) {

                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Log.e("ADMOB", "Admob Banner onAdFailedToLoad:" + i);
                    Log.e("ADMOB", "Admob Banner ERROR_CODE_INTERNAL_ERROR is 0");
                    Log.e("ADMOB", "Admob Banner ERROR_CODE_INVALID_REQUEST is 1");
                    Log.e("ADMOB", "Admob Banner ERROR_CODE_NETWORK_ERROR is 2");
                    Log.e("ADMOB", "Admob Banner ERROR_CODE_NO_FILL is 3");

                    super.onAdFailedToLoad(i);
                    // on no fill, fall back to the default banner id once
                    if (i == 3 && !useDefaultId) {
                        Log.e("ADMOB", "Admob Banner onAdFailedToLoad: Bingo! Switch to default ID");
                        loadBannerAd(true);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
            };

            adView.setAdListener(adListener);
            // The old banner is removed before the new one is added, so the container holds only
            // one AdView.
            adContainer.removeAllViews();
            adContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            Log.e("ADMOB", "Admob Banner addView and loadAd");
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.simplemode: {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("MUSIC_SIMPLEMODE_CLICK", params);
                showSimpleMusicMode();
                break;
            }
            case R.id.timelinemode: {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("MUSIC_TIMELINEMODE_CLICK", params);
                Logger.logInfoWithContext("cxs", EditorActivity.this, "CLICK_EDITOR_SCREEN_BG_MUSIC");
                // These flags are set before leaving for the music screen, so that playback does
                // not resume automatically on return.
                fullscreenLaunched = true;
                autoPlay = false;
                Logger.logInfo("cxs", "toolbox_music");
                Intent musicIntent = new Intent(EditorActivity.appContext, ConfigMusicActivity.class);
                Bundle data = new Bundle();
                //传入mediadatabase参数
                data.putSerializable("serializableImgData", project);
                musicIntent.putExtra("load_type", loadType);

                musicIntent.putExtra("musicset_video", 50);
                musicIntent.putExtra("musicset_voice", 50);

                // The current render time and its clip index are passed on so that the music
                // screen can start from the same position. Request code 2 identifies the result
                // coming back from that screen.
                float curTime = player.getRenderTime();
                musicIntent.putExtra("editorRenderTime", curTime);
                int offset = timeline.getClipIndex(curTime);
                musicIntent.putExtra("editorClipIndex", offset);

                musicIntent.putExtra("glWidthEditor", glWidth);
                musicIntent.putExtra("glHeightEditor", glHeight);

                musicIntent.putExtras(data);
                startActivityForResult(musicIntent, 2);
                break;
            }
            default:
                break;
        }
        // Returning false reports the click as not consumed, including for the two handled items.
        return false;
    }
}
