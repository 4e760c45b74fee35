/*
 * Runs a full-screen video export. onCreate sizes a render view and the output frame from intent
 * extras and the display, and initViews builds a hidden render view and a progress panel. The
 * first gain of window focus then starts a ClipTimeline export. The renderer and exporter report
 * back only through messageHandler, whose numeric message codes show the panel, map progress,
 * retry after encoder failures and finish the run. Static flags on FxConfig, VideoPlayer and
 * ClipStats carry export state between these parts, and they are reset both when a run ends and in
 * onDestroy. On success the file is registered and handed to a share target chosen by the
 * shareChannel extra; on cancel it is deleted and the editor is reopened.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.ads.AdConstants;
import com.pribelio.starmagic.bean.ItemInfo;
import com.pribelio.starmagic.filter.ExportNotifier;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.media.MediaScanner;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.CrashHandler;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.EventTracker;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.ScreenStateMonitor;
import com.xvideostudio.videoeditor.activity.Tools;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.FxRenderer;
import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.RenderMode;
import hl.productor.fxlib.VideoEncoder;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.stagex.danmaku.player.VideoMuxer;
import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * One export run per activity; instance is pointed at the most recently created activity in
 * onCreate so the run can be reached statically.
 */
public class FullScreenExportActivity extends BaseActivity {
    private String tag = "FullScreenExportActivity";
    /**
     * Renders the project and drives encoding. Message 24 releases it and sets it to null, so any
     * later handler step (such as message 52) must check for null.
     */
    private VideoPlayer renderView = null;
    /**
     * Created once by startExport; the null check there is what keeps a second focus gain from
     * starting another export.
     */
    private ClipTimeline exporter = null;
    /**
     * Filled from ClipStats.exportPath only on the success path of message 24, then read by every
     * share branch.
     */
    private String exportPath;
    private MediaDatabase mediaDatabase = null;
    private Context appContext = null;
    public static FullScreenExportActivity instance;
    /**
     * Created lazily by the first progress update that needs a notification, and also published on
     * VideoEditorApplication.exportNotifier.
     */
    private ExportNotifier progressNotifier = null;
    /**
     * Set by message 23 or by a confirmed stop request; message 24 reads it to choose the cancel
     * or success path and clears it on cancel.
     */
    private boolean exportCancelled = false;
    /**
     * True from startExport until message 24 ends the run; progress messages are ignored while it
     * is false.
     */
    private boolean exporting = false;
    /**
     * On-screen size of the render view. It starts from the glViewWidth and glViewHeight extras
     * and is then fitted to the display in onCreate.
     */
    private int glWidth;
    private int glHeight;
    /**
     * Display size in pixels, swapped in the landscape branch of onCreate when the preview height
     * does not fit the display width.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Set in initViews and consumed on the first focus gain, so the export is started exactly
     * once.
     */
    private boolean pendingStart = false;
    /**
     * Phase sent with each progress message. Value 1 shows the muxer title and aborts through
     * VideoMuxer; value 0 shows the output title and aborts the encoder.
     */
    private int exportState = 0;
    /**
     * From the exportvideoquality extra, default 1. Values 2 and 3 keep FxConfig.previewWidth
     * during sizing, 3 also shows the 1080p tip view, and the value is passed to beginOutput.
     */
    private int exportQuality = 1;
    /**
     * Pixel size of the encoded output. onCreate computes it before initViews passes it to
     * FxManager and startExport passes it to the exporter.
     */
    private int glExportWidth;
    private int glExportHeight;
    private RelativeLayout exportContainer;
    private RelativeLayout glContainer;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView exportTipsText;
    private Button cancelButton;
    private Button backstageButton;
    /**
     * Tip strings from a resource array, shown in turn every 5 seconds; tipIndex is the next one
     * to show and wraps to 0 in message 1000.
     */
    private String[] tipTexts;
    private int tipIndex = 0;
    private TextView tipTextView;
    /**
     * True for about 2 seconds after a first stop request; a second request inside that window
     * performs the real abort.
     */
    private boolean stopRequested = false;
    private boolean hasWindowFocus = true;
    private boolean resumedAfterFocus = false;
    private int unusedCounterA = 0;
    private int unusedCounterB = 0;
    private boolean unusedFlag = false;

    private ScreenStateMonitor screenMonitor;

    private PackageManager packageManager;
    private int shareChannel = 0;// 0未定义，1为公共，2为微信，3为其它
    /**
     * Parsed from the exporttype extra with Integer.valueOf, so a non-numeric string throws
     * NumberFormatException in onCreate; it stays -1 when the extra is absent.
     */
    private int exportTypeCode = -1;
    private String editorType = "";
    String instagramUrl = VideoEditorApplication.storeUrlPrefix + "apps/"
            + "details?id=com.instagram.android";
    String youtubeUrl = VideoEditorApplication.storeUrlPrefix + "apps/"
            + "details?id=com.google.android.youtube";
    String facebookUrl = VideoEditorApplication.storeUrlPrefix + "apps/"
            + "details?id=com.facebook.katana";
    String whatsappUrl = VideoEditorApplication.storeUrlPrefix + "apps/"
            + "details?id=com.whatsapp";
    String lineUrl = VideoEditorApplication.storeUrlPrefix + "apps/"
            + "details?id=jp.naver.line.android";
    String weixinUrl = "http://weixin.qq.com/";
    String youkuUrl = "http://mobile.youku.com/index/wireless";
    String weiboUrl = "http://m.weibo.com/web/cellphone.php?topnav=1&wvr=4"
            + "#android";
    /**
     * 导出项目名称
     */
    private String exportName = "";
    /**
     * 导出项目序号
     */
    private int exportOrdinal = 0;
    boolean renderFlag = false;
    private boolean exportSucceeded = false;

    /**
     * Screen-bright wake lock held only between onResume and onPause.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Updated only by the ScreenStateMonitor callbacks registered in onCreate.
     */
    private boolean screenOn = true;
    private LinearLayout bannerLayout;
    private AdView adView;
    /**
     * Kept in a field so onDestroy can pass the same runnable to removeCallbacks.
     */
    private Runnable tipRotation;

    /**
     * Main-thread handler that receives renderer, exporter and crash-handler callbacks, with
     * msg.what selecting the step. It also sends to itself: 24 after 23, 52 after an encoder
     * retry, and 1000 for the tip rotation.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reached with the exception text in obj. Only texts naming MediaCodecRecorder or
                // EncodeThread start the encoder fallback; anything else is only logged.
                case -1: {
                    if (msg.obj != null) {
                        String exInfo = (String) msg.obj;
                        Logger.logInfo(null, "FullScreenExportActivity exInfo:"
                                + exInfo);

                        if (exInfo != null
                                && (exInfo.contains("MediaCodecRecorder") || exInfo
                                .contains("EncodeThread"))) {
                            // The user is told that hardware encoding failed before either retry
                            // branch below runs.
                            ToastHelperV2.showResId(R.string.export_hw_encoder_err_auto_change_to_sw);
                            Logger.logInfo("cxs",
                                    "HW_ENCODER_ERR");
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("osVersion", DeviceUtil.getSdkInt() + " "
                                    + DeviceUtil.getAndroidVersionName());
                            map.put("device", DeviceUtil.getModel());
                            map.put("cpuCommand", DeviceUtil.getCpuAbi());
                            map.put("cpuName", DeviceUtil.getCpuName());
                            map.put("cpuCoreNum", "" + DeviceUtil.getCpuCoreCount());
                            map.put("romMemory",
                                    "" + FileUtil.formatSize(Tools.getRomSize(1),
                                            1073741824L));
                            map.put("screenWH",
                                    DeviceUtil.getScreenLongSide(appContext)
                                            + "*"
                                            + DeviceUtil.getScreenShortSide(appContext));

                            // First retry with rate control mode 2, then fall back to software encoding
                            if (FxConfig.getVideoRateControlId() != 2) {
                                Logger.logInfo(tag, "EXPORT_VIDEO_NOT_BITRATE_MODE_CBR");
                                Logger.logInfo("cxs", "EXPORT_VIDEO_NOT_BITRATE_MODE_CBR");

                                FxConfig.setVideoRateControlId(2);
                            } else {
                                // On a failure that happens after rate control is already 2, the
                                // error is recorded in settings, the hardware encode mode is set
                                // to 0, the codec exception count goes up by one, and FxConfig is
                                // switched to forced software encoding.
                                SettingsUtil.setHwEncoderError(appContext, true);
                                SettingsUtil.setHwEncodeMode(appContext, 0);
                                SettingsUtil.setCodecExceptionCount(appContext,
                                        SettingsUtil.getCodecExceptionCount(appContext) + 1);
                                // initViews attaches the render view only when hardware encoding
                                // is off, so the view is attached here. The flag is tested before
                                // it is cleared, so the view is added only when it was not
                                // attached already.
                                if (FxConfig.videoHwEncodeEnable) {
                                    glContainer
                                            .addView(renderView.getView());
                                }
                                FxConfig.videoHwEncodeEnable = false;
                                FxConfig.videoSwEncodeForced = true;
                                // The project is marked for software encoding and saved as a draft
                                // on a background thread.
                                if (mediaDatabase != null) {
                                    mediaDatabase.isSWEncodeMode = true;
                                    saveDraft();
                                }
                            }
                            // Both branches restart output through message 52, which uses the
                            // changed encoder settings.
                            messageHandler.sendEmptyMessage(52);
                        }
                    }
                }
                break;

                // Sent by startExport right after prepareExport. It makes the progress panel
                // visible and reports the start with the render view's duration.
                case 21: {
                    ClipStats.setExportMode(4);

                    exportContainer.setVisibility(View.VISIBLE);
                    EventTracker.getInstance().onExportStart(renderView.getDuration(), 1);
                    Logger.logInfo("cxs", "FG_EXPORT_PREPARED");
                }
                break;
                case 22: {
                    if (exporting) {
                        Bundle bundle = msg.getData();
                        // exportState is updated on every progress message, so requestStopExport
                        // always aborts the phase most recently reported.
                        exportState = bundle.getInt("state");
                        int progress = bundle.getInt("progress");
                        Logger.logInfo(tag,
                                "FullScreenExportActivity FX_STATE_VIDEO_EXPORT_UPDATE_PROGRESS progress1:" + progress);

                        // Each phase's own 0 to 100 progress is mapped onto one bar: phase 0 fills
                        // 0 up to rate times 100, and phase 1 fills the remainder. With rate 0.80,
                        // phase 0 at 50 shows 40 and phase 1 at 0 shows 80. The asymutex mode
                        // gives phase 0 a larger share at 0.95.
                        float rate = 0.80f;
                        if (FxConfig.videoHwDecodeEncodeAsymutexEnable) {
                            rate = 0.95f;
                        }
                        Logger.logInfo(tag, "FullScreenExportActivity rate:"
                                + rate);
                        if (1 == exportState) {
                            progress = ((int) ((1.0f - rate) * progress))
                                    + (int) (100.0f * rate);
                        } else if (exportState == 0) {
                            progress = (int) (rate * progress);
                        }
                        EventTracker.getInstance().onExportProgress("" + progress);
                        updateProgress(progress);

                        Logger.logInfo(null,
                                "FullScreenExportActivity FX_STATE_VIDEO_EXPORT_UPDATE_PROGRESS progress2:"
                                        + progress);

                        // A notification mirrors the bar only for background exports or
                        // hardware-encoded runs; its title follows the same phase values as the
                        // bar.
                        if (FxConfig.backgroundExport || FxConfig.videoHwEncodeEnable) {
                            ItemInfo itemInfo = new ItemInfo();
                            itemInfo.itemKey = getResources().getString(
                                    R.string.app_name);
                            itemInfo.duration = progress;
                            itemInfo.coverUrl = "";
                            itemInfo.localPath = "";

                            if (1 == exportState) {
                                itemInfo.title = getString(R.string.export_output_muxer_tip);
                            } else if (exportState == 0) {
                                itemInfo.title = appContext
                                        .getString(R.string.export_output_title);
                            }
                            // The notifier is made once per activity and reused for the completion
                            // update in message 24.
                            if (progressNotifier == null) {
                                progressNotifier = new ExportNotifier(
                                        appContext);
                                VideoEditorApplication.exportNotifier = progressNotifier;
                            }
                            progressNotifier.update(itemInfo, false);
                        }
                    }
                }
                break;

                // Cancels from the notification side: the notification is cleared and the common
                // end step 24 runs with exportCancelled set.
                case 23: {
                    if (progressNotifier != null) {
                        progressNotifier.update(null, true);
                    }
                    exportCancelled = true;
                    sendEmptyMessage(24);
                }
                break;
                case 24: {
                    // The draft's export result is written only while it is still 0: -1 for a
                    // cancel and 1 for a success, so an earlier result is never overwritten.
                    if (exportCancelled) {
                        if (mediaDatabase != null && mediaDatabase.isDraftExportSuccessful == 0) {
                            mediaDatabase.isDraftExportSuccessful = -1;
                            saveDraft();
                        }
                    } else {
                        if (mediaDatabase != null && mediaDatabase.isDraftExportSuccessful == 0) {
                            mediaDatabase.isDraftExportSuccessful = 1;
                            saveDraft();
                        }
                    }

                    // After 1000 ms the hardware encode and decode flags are overwritten with
                    // their backup fields, which also replaces the software fallback set in
                    // message -1.
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logInfo(tag, "FX_STATE_VIDEO_EXPORT_END FxConfig.video_hw_encode_enable:" + FxConfig.videoHwEncodeEnable
                                    + " FxConfig.video_hw_encode_enable_bak:" + FxConfig.videoHwEncodeEnableBak);
                            FxConfig.videoHwEncodeEnable = FxConfig.videoHwEncodeEnableBak;
                            Logger.logInfo(tag, "FX_STATE_VIDEO_EXPORT_END FxConfig.video_hw_decode_enable:" + FxConfig.videoHwDecodeEnable
                                    + " FxConfig.video_hw_decode_enable_bak:" + FxConfig.videoHwDecodeEnableBak);
                            FxConfig.videoHwDecodeEnable = FxConfig.videoHwDecodeEnableBak;
                        }
                    }, 1000);
                    EventTracker.getInstance().onExportEnd();
                    // The shared encoding buffer is released and the GL buffers cleared before the
                    // renderer goes back to preview mode and the view is released.
                    VideoEncoder.ReleaseEncodingBuffer();

                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                            | GLES20.GL_DEPTH_BUFFER_BIT);
                    FxRenderer.setRenderMode(RenderMode.Preview);
                    if (renderView != null) {
                        renderView.setActive(false);
                        renderView.release();

                        // Once released, the view is detached and the field is nulled, so message
                        // 52 and the tip code no longer see a renderer.
                        glContainer.removeView(renderView.getView());
                        if ((true == FxConfig.backgroundExport)
                                && (renderView.getView() != null)) {
                            HLRenderThread.clearSurface();
                        }
                        renderView = null;
                    }

                    // Cancel path: the partial file at ClipStats.exportPath is deleted and the
                    // static export flags are reset. Then EditorActivity is opened with the same
                    // project and the current draft, and this activity finishes.
                    if (exportCancelled) {
                        FileUtil.deleteFile(ClipStats.exportPath);
                        exportCancelled = false;
                        Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE",
                                "FX_STATE_VIDEO_EXPORT_END");
                        FxConfig.backgroundExport = false;
                        VideoPlayer.outPutMode = false;
                        VideoPlayer.outPutPrepared = false;

                        FxConfig.isExporting = false;
                        Logger.logInfo(tag,
                                "Set MyView.outPutMode----7 = "
                                        + VideoPlayer.outPutMode);
                        exporting = false;

                        Intent intent = new Intent(FullScreenExportActivity.this, EditorActivity.class);
                        intent.putExtra("serializableImgData", mediaDatabase);
                        intent.putExtra("draftboxentity", VideoEditorApplication.getInstance().getDraftManager().getCurrentDraft());
                        startActivity(intent);
                        finish();
                        if (!FxConfig.videoHwEncodeEnable) {
                            Logger.logInfo("cxs",
                                    "EXPORT_SW_FG_CANCEL");
                        } else {
                            Logger.logInfo("cxs",
                                    "EXPORT_HW_BG_CANCEL");
                        }
                    } else {

                        if (!FxConfig.videoHwEncodeEnable) {
                            Logger.logInfo("cxs",
                                    "EXPORT_SW_FG_SUCCESSFUL");
                        } else {
                            Logger.logInfo("cxs",
                                    "EXPORT_HW_BG_SUCCESSFUL");
                            // A successful hardware run is remembered in settings; the check skips
                            // rewriting a flag that is already true.
                            if (!SettingsUtil.isHwEncodeSucceeded(appContext)) {
                                SettingsUtil.setHwEncodeSucceeded(
                                        appContext, true);
                            }
                        }

                        // The notification switches to the completed title at 100 and carries the
                        // MyStudioActivity category; it only exists when a progress update created
                        // the notifier.
                        if ((FxConfig.backgroundExport || FxConfig.videoHwEncodeEnable)
                                && (progressNotifier != null)) {
                            ItemInfo updateItemNItemInfo = new ItemInfo();
                            updateItemNItemInfo.itemKey = getResources()
                                    .getString(R.string.app_name);
                            updateItemNItemInfo.duration = 100;
                            updateItemNItemInfo.coverUrl = "";
                            updateItemNItemInfo.localPath = "";
                            updateItemNItemInfo.title = getResources()
                                    .getString(
                                            R.string.export_output_complete);
                            updateItemNItemInfo.category = "activity.MyStudioActivity";
                            progressNotifier.update(updateItemNItemInfo, false);
                        }
                        // The static output flags are reset before any share activity starts, so
                        // the next screen sees no export in progress.
                        VideoPlayer.outPutMode = false;
                        VideoPlayer.outPutPrepared = false;
                        FxConfig.isExporting = false;
                        Logger.logInfo(tag,
                                "Set MyView.outPutMode----8 = "
                                        + VideoPlayer.outPutMode);

                        exporting = false;
                        FxConfig.backgroundExport = false;

                        Logger.logInfo("cxs", "VIDEO_EXPORT_SUCCESS_FULLSCREEN");

                        // Success path. The output path moves from ClipStats into exportPath and
                        // ClipStats.exportPath is cleared, so later code must use exportPath. The
                        // file is registered with the app and the media scanner before any share
                        // starts.
                        exportSucceeded = true;
                        exportPath = ClipStats.exportPath;

                        // The second argument is true when a name was passed in the intent;
                        // TextUtils.isEmpty counts null as empty.
                        VideoEditorApplication.getInstance()
                                .addExportedVideo(exportPath,
                                        !TextUtils.isEmpty(exportName),
                                        exportOrdinal);
                        new MediaScanner(appContext, new File(exportPath));

                        ClipStats.exportPath = null;
                        // A nonzero shareChannel from the launching intent picks a direct target,
                        // and 0 falls through to ShareActivity. Channels 3, 4, 5, 6, 7 and 11
                        // build the component from the paramResolveInfo extra; 2, 8 and 9 name a
                        // fixed component; 10 and 13 leave resolution to the system; 15 does
                        // nothing.
                        if (shareChannel != 0) {
                            // Channel 1 logs an analytics event and opens MyStudioActivity with
                            // the path and export flags. It then finishes through appContext,
                            // which onCreate set to this activity.
                            if (shareChannel == 1) {
                                Logger.logInfo("PPPPP", "Jump ShareResultActivity 111");
                                Bundle bundle = new Bundle();
                                FirebaseAnalytics.getInstance(
                                        FullScreenExportActivity.this)
                                        .logEvent("EXPORT_SUCCESS_OPENGL",
                                                bundle);
                                Logger.logInfo("PPPPP", "EXPORT_SUCCESS_OPENGL");
                                Intent shareIntent = new Intent();
                                shareIntent.setClass(appContext,
                                        MyStudioActivity.class);
                                shareIntent.putExtra("shareChannel",
                                        shareChannel);
                                shareIntent.putExtra("export2share", true);
                                shareIntent.putExtra("path", exportPath);
                                shareIntent.putExtra("exportok", true);
                                appContext.startActivity(shareIntent);
                                ((Activity) appContext).finish();
                            } else if (shareChannel == 15) {
                            } else if (shareChannel == 2) {
                                // Channel 2 sends the file only when it exists as a regular file;
                                // otherwise no activity starts.
                                if (exportPath != null) {
                                    Intent intent = new Intent();
                                    ComponentName comp = new ComponentName(
                                            "com.tencent.mm",
                                            "com.tencent.mm.ui.tools.ShareImgUI");
                                    intent.setComponent(comp);
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.setType("video/*");

                                    File f = new File(exportPath);
                                    if (f != null && f.exists() && f.isFile()) {
                                        intent.setType("video/*");
                                        Uri u = Uri.fromFile(f);
                                        intent.putExtra(Intent.EXTRA_STREAM, u);
                                        startActivity(intent);
                                    }
                                }
                            } else if (shareChannel == 3) {
                                // 分享到某App
                                Intent mIntent = getIntent();
                                // Channels 3 and 4 target the activity named by the resolved info
                                // and, like channel 2, share only when the file exists.
                                ResolveInfo resolveInfo = mIntent
                                        .getParcelableExtra("paramResolveInfo");
                                if (exportPath != null) {
                                    ComponentName componentName = new ComponentName(
                                            resolveInfo.activityInfo.applicationInfo.packageName,
                                            resolveInfo.activityInfo.name);
                                    Intent shareIntent = new Intent(
                                            Intent.ACTION_SEND);
                                    shareIntent.setType("video/*");
                                    shareIntent.setComponent(componentName);
                                    File mFile = new File(exportPath);
                                    if (mFile != null && mFile.exists()
                                            && mFile.isFile()) {
                                        shareIntent.setType("video/*");
                                        Uri u = Uri.fromFile(mFile);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, u);
                                        startActivity(shareIntent);
                                    }
                                }
                            } else if (shareChannel == 4) {
                                Intent mIntent = getIntent();
                                ResolveInfo resolveInfo = mIntent
                                        .getParcelableExtra("paramResolveInfo");

                                if (exportPath != null) {
                                    Intent shareIntent = new Intent();
                                    shareIntent.setComponent(new ComponentName(
                                            resolveInfo.activityInfo.applicationInfo.packageName,
                                            resolveInfo.activityInfo.name));
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.setType("video/*");
                                    File mFile = new File(exportPath);
                                    if (mFile != null && mFile.exists()
                                            && mFile.isFile()) {
                                        shareIntent.setType("video/*");
                                        Uri u = Uri.fromFile(mFile);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, u);
                                        startActivity(shareIntent);
                                    }
                                }
                            } else if (shareChannel == 5) {
                                Intent mIntent = getIntent();
                                ResolveInfo mResolveInfo = mIntent
                                        .getParcelableExtra("paramResolveInfo");

                                if (exportPath != null) {
                                    // Channels 5, 8 and 9 pass the file uri of the exported path
                                    // as the stream.
                                    Uri uri = Uri.fromFile(new File(exportPath));
                                    ComponentName componentName = new ComponentName(
                                            mResolveInfo.activityInfo.applicationInfo.packageName,
                                            mResolveInfo.activityInfo.name);
                                    Intent shareIntent = new Intent(
                                            Intent.ACTION_SEND);
                                    shareIntent.setType("video/*");
                                    shareIntent.setComponent(componentName);
                                    // Unlike channels 2 to 4, channel 5 adds fixed title, subject
                                    // and text extras and does not check that the file exists.
                                    shareIntent.putExtra(Intent.EXTRA_TITLE, "Title");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                            "Subject");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                                            "#sampleapp made with @sampleapp");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                    startActivity(shareIntent);
                                }
                            } else if (shareChannel == 6) {
                                // Channel 6 first inserts a MediaStore video row for the file, so
                                // the target receives a content uri. If the insert returns null,
                                // an existing row is looked up by path; if none is found, a toast
                                // is shown and the share stops.
                                ContentValues content = new ContentValues(4);
                                // DATE_ADDED is in seconds, hence the division of
                                // currentTimeMillis by 1000.
                                content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
                                        System.currentTimeMillis() / 1000);
                                content.put(MediaStore.Video.Media.MIME_TYPE,
                                        "video/mp4");
                                Logger.logInfo("cxs", "share path = " + exportPath);
                                content.put(MediaStore.Video.Media.DATA, exportPath);
                                ContentResolver resolver = appContext
                                        .getContentResolver();
                                Uri uri = resolver.insert(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        content);
                                if (uri == null) {
                                    String videoUri = findVideoUri(
                                            appContext, exportPath);
                                    if (videoUri == null) {
                                        ToastHelperV2
                                                .showWithDuration(
                                                        appContext
                                                                .getResources()
                                                                .getString(
                                                                        R.string.share_info_error),
                                                        -1,
                                                        1);
                                        Logger.logInfo("cxs",
                                                "SHARE_VIA_YOUTUBE_FAIL");
                                        return;
                                    } else {
                                        uri = Uri.parse(videoUri);
                                    }
                                }

                                // The component comes from the paramResolveInfo extra only after a
                                // content uri has been obtained.
                                Intent mIntent = getIntent();
                                ResolveInfo mResolveInfo = mIntent
                                        .getParcelableExtra("paramResolveInfo");
                                ComponentName componentName = new ComponentName(
                                        mResolveInfo.activityInfo.applicationInfo.packageName,
                                        mResolveInfo.activityInfo.name);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("video/*");
                                shareIntent.setComponent(componentName);
                                shareIntent.putExtra(Intent.EXTRA_TITLE, "Title");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                        "Created by SampleApp:http://sampleapp.example/free");
                                shareIntent
                                        .putExtra(Intent.EXTRA_TEXT,
                                                "#sampleapp made with @sampleapp");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(shareIntent);

                            }
                            // Line
                            else if (shareChannel == 8) {
                                // Channels 8 and 9 send a plain file uri with fixed title, subject
                                // and text to a fixed package and activity.
                                Uri uri = Uri.fromFile(new File(exportPath));
                                Intent mIntent = getIntent();
                                ResolveInfo mResolveInfo = mIntent
                                        .getParcelableExtra("paramResolveInfo");
                                ComponentName comp = new ComponentName(
                                        "jp.naver.line.android",
                                        "jp.naver.line.android.activity.selectchat.SelectChatActivity");

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("video/*");
                                sendIntent.setComponent(comp);
                                sendIntent.putExtra(Intent.EXTRA_TITLE, "Title");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                                sendIntent
                                        .putExtra(Intent.EXTRA_TEXT,
                                                "#sampleapp made with @sampleapp");
                                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(sendIntent);
                            }
                            // whatsapp
                            else if (shareChannel == 9) {
                                Uri uri = Uri.fromFile(new File(exportPath));
                                ComponentName comp = new ComponentName(
                                        "com.whatsapp",
                                        "com.whatsapp.ContactPicker");

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("video/*");
                                sendIntent.setComponent(comp);
                                sendIntent.putExtra(Intent.EXTRA_TITLE, "Title");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                                sendIntent
                                        .putExtra(Intent.EXTRA_TEXT,
                                                "#sampleapp made with @sampleapp");
                                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(sendIntent);
                            }
                            // 短信
                            else if (shareChannel == 10) {
                                // Channel 10 sends through an smsto: data uri, with the subject
                                // set to the file name and the body taken from a string resource.
                                File file = new File(exportPath);
                                Intent sendIntent = new Intent(Intent.ACTION_SEND,
                                        Uri.parse("smsto:"));
                                sendIntent.putExtra("subject", file.getName());
                                sendIntent.setType("video/*");
                                sendIntent
                                        .putExtra(
                                                "body",
                                                appContext
                                                        .getResources()
                                                        .getString(
                                                                R.string.send_to_friend_sms));
                                sendIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.fromFile(file));
                                startActivity(sendIntent);
                            } else if (shareChannel == 11) {
                                // Channel 11 sends only the text and stream extras to the resolved
                                // component.
                                Intent mIntent = getIntent();
                                ResolveInfo mResolveInfo = mIntent
                                        .getParcelableExtra("paramResolveInfo");
                                File videoFile = new File(exportPath);
                                Uri uri = Uri.fromFile(videoFile);

                                ComponentName componentName = new ComponentName(
                                        mResolveInfo.activityInfo.applicationInfo.packageName,
                                        mResolveInfo.activityInfo.name);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("video/*");
                                shareIntent.setComponent(componentName);
                                shareIntent
                                        .putExtra(Intent.EXTRA_TEXT,
                                                "#sampleapp made with @sampleapp");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(shareIntent);
                            } else if (shareChannel == 13) {
                                // Channel 13 is channel 10 without the smsto: data and without a
                                // component, so any ACTION_SEND handler for video can take it.
                                File file = new File(exportPath);
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                                sendIntent.putExtra("subject", file.getName());
                                sendIntent.setType("video/*");
                                sendIntent
                                        .putExtra(
                                                "body",
                                                appContext
                                                        .getResources()
                                                        .getString(
                                                                R.string.send_to_friend_sms));
                                sendIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.fromFile(file));
                                startActivity(sendIntent);
                            } else if (shareChannel == 7) {
                                Intent mIntent = getIntent();
                                ResolveInfo mResolveInfo = mIntent
                                        .getParcelableExtra("paramResolveInfo");
                                File videoFile = new File(exportPath);
                                Uri uri = Uri.fromFile(videoFile);
                                // Channel 7 shares the file uri directly with any package except
                                // one fixed name. Only that package goes through the MediaStore
                                // insert-and-lookup route used by channel 6.
                                if (!mResolveInfo.activityInfo.packageName
                                        .equals("com.google.android.youtube")) {
                                    Logger.logDebug("shareDefault",
                                            "packageName"
                                                    + mResolveInfo.activityInfo.packageName
                                                    + "name"
                                                    + mResolveInfo.activityInfo.name);
                                    Intent shareIntent = new Intent(
                                            Intent.ACTION_SEND);
                                    shareIntent.setType("video/*");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                    shareIntent
                                            .putExtra(Intent.EXTRA_TEXT,
                                                    "#sampleapp made with @sampleapp");
                                    shareIntent.setComponent(new ComponentName(
                                            mResolveInfo.activityInfo.packageName,
                                            mResolveInfo.activityInfo.name));
                                    startActivity(shareIntent);
                                    return;
                                }
                                ContentValues content = new ContentValues(4);
                                content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
                                        System.currentTimeMillis() / 1000);
                                content.put(MediaStore.Video.Media.MIME_TYPE,
                                        "video/mp4");
                                Logger.logInfo("cxs", "share path = " + exportPath);
                                content.put(MediaStore.Video.Media.DATA, exportPath);
                                ContentResolver resolver = appContext
                                        .getContentResolver();
                                Uri uri1 = resolver.insert(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        content);
                                if (uri1 == null) {
                                    String videoUri = findVideoUri(
                                            appContext, exportPath);
                                    if (videoUri == null) {
                                        ToastHelperV2
                                                .showWithDuration(
                                                        appContext
                                                                .getResources()
                                                                .getString(
                                                                        R.string.share_info_error),
                                                        -1,
                                                        1);
                                        Logger.logInfo("cxs",
                                                "SHARE_VIA_YOUTUBE_FAIL");
                                        return;
                                    } else {
                                        uri1 = Uri.parse(videoUri);
                                    }
                                }
                                ComponentName componentName = new ComponentName(
                                        mResolveInfo.activityInfo.applicationInfo.packageName,
                                        mResolveInfo.activityInfo.name);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("video/*");
                                shareIntent.setComponent(componentName);
                                shareIntent.putExtra(Intent.EXTRA_TITLE, "Title");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                                shareIntent
                                        .putExtra(Intent.EXTRA_TEXT,
                                                "#sampleapp made with @sampleapp");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri1);
                                startActivity(shareIntent);
                            }
                        } else {
                            // The default share screen gets the project as "date" and is marked as
                            // a draft with ads enabled. The global shareState is reset first.
                            Log.e("PPPPP", "Jump ShareActivity.class 444");
                            Intent intent = new Intent();
                            intent.setClass(appContext, ShareActivity.class);
                            intent.putExtra("path", exportPath);
                            intent.putExtra("exporttype", "4");
                            intent.putExtra("date", mediaDatabase);
                            intent.putExtra("isDraft", true);
                            intent.putExtra("enableads", true);
                            intent.putExtra("export2share", true);
                            intent.putExtra("shareChannel", shareChannel);
                            VideoEditorApplication.shareState = 0;
                            appContext.startActivity(intent);
                            ((Activity) appContext).finish();
                            ClipStats.exportPath = null;
                        }
                    }
                }
                break;
                // Output begins on a new worker thread so beginOutput does not run on the main
                // thread. It is skipped if message 24 has already released the render view.
                case 52: {
                    Logger.logInfo(null, "Export FX_STATE_BACKGROUND_EXPORT_INIT_FINISHED received~");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (renderView != null) {
                                Logger.logInfo(null,
                                        "Export BeginOutput start~");
                                renderView.beginOutput(exportQuality, glExportWidth,
                                        glExportHeight);
                            }
                        }
                    }).start();
                }
                break;
                case 1000:
                    // The index wraps to the first tip after the last one has been shown.
                    if (tipIndex >= tipTexts.length) {
                        tipIndex = 0; // 回到第一条
                    }
                    tipTextView.setText(tipTexts[tipIndex]);
                    tipIndex++;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logInfo(tag, "onCreate begin");
        super.onCreate(savedInstanceState);
        appContext = this;
        instance = this;
        // The screen is kept on while this window is visible; onResume also takes a wake lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        CrashHandler crashHandler = CrashHandler.getInstance();
        // CrashHandler messages are routed to messageHandler, where case -1 reads the exception
        // text to decide on the encoder fallback.
        crashHandler.setHandler(messageHandler);

        packageManager = getPackageManager();

        Intent intent = getIntent();
        mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra(
                "serializableImgData");

        this.exportQuality = getIntent().getIntExtra("exportvideoquality", 1);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // When the extras are missing, the view size falls back to the full display size.
        glWidth = intent.getIntExtra("glViewWidth", screenWidth);
        glHeight = intent.getIntExtra("glViewHeight", screenHeight);

        shareChannel = intent.getIntExtra("shareChannel", 0);

        exportName = intent.getStringExtra("name");
        exportOrdinal = intent.getIntExtra("ordinal", 0);
        String exportTypeText = intent.getStringExtra("exporttype");
        if (null != exportTypeText) {
            exportTypeCode = Integer.valueOf(exportTypeText);
        }
        this.editorType = intent.getStringExtra("editorType");
        if (null == this.editorType) {
            this.editorType = "";
        }
        // lscreen means the requested view is wider than it is tall. The fitting branch below can
        // clear it when the fitted view is laid out in portrait.
        boolean lscreen = (glWidth > glHeight) ? true : false;
        boolean scaleInside;

        if (lscreen) {
            // widthScale is long side over short side. For quality 2 or 3 the base width is
            // FxConfig.previewWidth; otherwise ratios below 1.3, below 1.7 and from 1.7 up select
            // thumbWidth, thumbHeight and tileSize.
            float widthScale = glWidth * 1.0f / glHeight;
            int previewWidth = FxConfig.previewWidth;

            if (exportQuality == 2 || exportQuality == 3) {
                previewWidth = FxConfig.previewWidth;
            } else {
                if (widthScale < 1.3f) {
                    previewWidth = FxConfig.thumbWidth;
                } else {
                    if (widthScale < 1.7f) {
                        previewWidth = FxConfig.thumbHeight;
                    } else {
                        previewWidth = FxConfig.tileSize;
                    }
                }
            }

            // previewHeight is widthScale times the base width, rounded down to a multiple of 8,
            // and is used only to choose the fitting branch below.
            int previewHeight = (int) (widthScale * previewWidth) / 8 * 8;
            previewWidth = (previewWidth / 8) * 8;

            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            // Example for this branch: a 1080x1920 display is treated as 1920x1080. For a 1280x720
            // request, 720*1920/1280 = 1080 is not above 1080, so the view becomes 1920x1080 and
            // lscreen stays true.
            if (previewHeight > screenWidth) {
                // the export does not fit the screen width: fit against the swapped screen size
                screenHeight = metrics.widthPixels;
                screenWidth = metrics.heightPixels;
                if (glHeight * screenWidth / glWidth > screenHeight) {
                    glWidth = glWidth * screenHeight / glHeight;
                    glHeight = screenHeight;
                } else {
                    glHeight = glHeight * screenWidth / glWidth;
                    glWidth = screenWidth;
                }
                scaleInside = false;
            } else {
                // Otherwise the view is fitted into the display as it is. With a 1080x1920 display
                // and 1280x720, 1280*1920/720 = 3413 exceeds 1080, so the height becomes
                // 720*1080/1280 = 607 (integer division drops the .5) and the width becomes 1080.
                if (glWidth * screenHeight / glHeight > screenWidth) {
                    glHeight = glHeight * screenWidth / glWidth;
                    glWidth = screenWidth;
                } else {
                    glWidth = glWidth * screenHeight / glHeight;
                    glHeight = screenHeight;
                }
                // Clearing lscreen and setting scaleInside still gives a landscape export frame
                // below, even though the fitted view is placed on a portrait screen.
                lscreen = false;
                scaleInside = true;
            }

        } else {

            float widthScale = glHeight * 1.0f / glWidth;
            int previewWidth = FxConfig.previewWidth;
            if (exportQuality == 2 || exportQuality == 3) {
                previewWidth = FxConfig.previewWidth;
            } else {
                if (widthScale < 1.3f) {
                    previewWidth = FxConfig.thumbWidth;
                } else {
                    if (widthScale < 1.7f) {
                        previewWidth = FxConfig.thumbHeight;
                    } else {
                        previewWidth = FxConfig.tileSize;
                    }
                }
            }

            int previewHeight = (int) (widthScale * previewWidth) / 8 * 8;
            previewWidth = (previewWidth / 8) * 8;

            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            // Portrait requests are fitted without swapping. With a 1080x1920 display and
            // 720x1280, 720*1920/1280 = 1080 is not above 1080, so the view becomes 1080x1920.
            if (glWidth * screenHeight / glHeight > screenWidth) {
                glHeight = glHeight * screenWidth / glWidth;
                glWidth = screenWidth;
            } else {
                glWidth = glWidth * screenHeight / glHeight;
                glHeight = screenHeight;
            }
            scaleInside = false;
        }

        Logger.logInfo(tag,
                "onCreate formatExportSize befor glWidth:" + glWidth
                        + " glHeight:" + glHeight);
        // Sizes within 16 pixels of 720x1280 or 1080x1920, in either orientation, snap to the
        // exact size: 1080x1917 becomes 1080x1920, while 1080x1890 stays as it is.
        if (Math.abs(glWidth - 720) <= 16 && Math.abs(glHeight - 1280) <= 16) {
            glWidth = 720;
            glHeight = 1280;
        } else {
            if (Math.abs(glHeight - 720) <= 16
                    && Math.abs(glWidth - 1280) <= 16) {
                glWidth = 1280;
                glHeight = 720;
            }
        }
        if (Math.abs(glWidth - 1080) <= 16 && Math.abs(glHeight - 1920) <= 16) {
            glWidth = 1080;
            glHeight = 1920;
        } else {
            if (Math.abs(glHeight - 1080) <= 16
                    && Math.abs(glWidth - 1920) <= 16) {
                glWidth = 1920;
                glHeight = 1080;
            }
        }
        Logger.logInfo(tag,
                "onCreate formatExportSize after glWidth:" + glWidth
                        + " glHeight:" + glHeight);

        // The export size is built from the long and short sides. Landscape exports long by short
        // and lays the view out short by long, so the swapped example exports 1920x1080 in a
        // 1080x1920 view. scaleInside also exports long by short (1080x607 in the example above),
        // and plain portrait exports short by long.
        if (lscreen) {
            glExportWidth = Math.max(glWidth, glHeight);
            glExportHeight = Math.min(glWidth, glHeight);
            glWidth = glExportHeight;
            glHeight = glExportWidth;
        } else {
            if (scaleInside) {
                glExportWidth = Math.max(glWidth, glHeight);
                glExportHeight = Math.min(glWidth, glHeight);
            } else {
                glExportHeight = Math.max(glWidth, glHeight);
                glExportWidth = Math.min(glWidth, glHeight);
            }
        }
        // The layout and initViews must come after the sizing above, because initViews reads
        // glWidth, glHeight and the export size.
        setContentView(R.layout.activity_fullscreen_export);
        initViews();

        screenMonitor = new ScreenStateMonitor(this);
        screenMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
            @Override
            public void onScreenOn() {
                Logger.logInfo(tag, "onScreenOn");
                screenOn = true;

            }

            @Override
            public void onScreenOff() {
                Logger.logInfo(tag, "onScreenOff");
                screenOn = false;
            }
        });
        // A banner ad loads only when AdConstants.adMode is 0; any other mode leaves the banner
        // slot invisible but still taking space.
        if (AdConstants.adMode == 0) {
            bannerLayout = (LinearLayout) findViewById(R.id.ly_banner);
            initAdView(false);
        } else {
            bannerLayout = (LinearLayout) findViewById(R.id.ly_banner);
            bannerLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a banner AdView when none exists or when the backup unit ID is asked for, destroying
     * any previous view first. The first load uses highBannerAdUnitId; a no-fill failure on it
     * calls this method again with bannerAdUnitId. Failures on the backup ID are only logged, so a
     * chain makes at most one retry.
     */
    private void initAdView(final boolean useBackupAdId){
        if(adView==null||useBackupAdId){
            if(adView!=null){
                adView.destroy();
            }
            adView = new AdView(this);
            if(!useBackupAdId){
                Log.e("ADMOB","Admob Banner initAdview:NEW_BANNER_HIGH_ID");
                adView.setAdUnitId(AdConstants.highBannerAdUnitId);
            }else{
                Log.e("ADMOB","Admob Banner initAdview:BANNER_ADMOB_ID");
                adView.setAdUnitId(AdConstants.bannerAdUnitId);
            }

            adView.setAdSize(AdSize.BANNER);
            AdListener adListener = new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.e("ADMOB","Admob Banner onAdLoaded:");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Log.e("ADMOB","Admob Banner onAdFailedToLoad:"+i);
                    Log.e("ADMOB","Admob Banner ERROR_CODE_INTERNAL_ERROR is 0");
                    Log.e("ADMOB","Admob Banner ERROR_CODE_INVALID_REQUEST is 1");
                    Log.e("ADMOB","Admob Banner ERROR_CODE_NETWORK_ERROR is 2");
                    Log.e("ADMOB","Admob Banner ERROR_CODE_NO_FILL is 3");
                    super.onAdFailedToLoad(i);
                    /**
                     * 使用上一个广告id
                     *
                     * */
                    if(i==AdRequest.ERROR_CODE_NO_FILL&&!useBackupAdId){
                        Log.e("ADMOB","Admob Banner onAdFailedToLoad: Bingo! Switch to default ID");
                        initAdView(true);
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
            // Clearing the layout first leaves only one banner in it when the backup view replaces
            // the first one.
            bannerLayout.removeAllViews();

            bannerLayout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            Log.e("ADMOB","Admob Banner addView and loadAd");
        }

    }

    /**
     * Back goes through the same two-press stop as the cancel button instead of closing the
     * activity.
     */
    @Override
    public void onBackPressed() {
        requestStopExport();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.logInfo(tag, "onWindowFocusChanged begin  hasFocus:" + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        hasWindowFocus = hasFocus;

        if (!hasFocus) {
            Logger.logInfo(tag, "onWindowFocusChanged-wh hasFocus == false");

        } else {
            // The export starts on the first focus gain after initViews set pendingStart. The flag
            // is cleared first, so later focus changes do not start the export again; the logged
            // sizes come from the view after it has been laid out.
            if (pendingStart) {
                pendingStart = false;
                showExportInfoTip();
                updateProgress(0);
                startExport();
                Logger.logInfo(tag, "onWindowFocusChanged glWidth:"
                        + renderView.getView().getWidth() + " glHeight:"
                        + renderView.getView().getHeight() + " glExportWidth:"
                        + glExportWidth + " glExportHeight:"
                        + glExportHeight);
            }

            resumedAfterFocus = false;
        }
    }

    /**
     * Creates the render view with messageHandler as its callback target, sizes it to glWidth by
     * glHeight, and gives FxManager the export size. The view is fully transparent and is attached
     * only for software encoding; message -1 attaches it if the run falls back. It also builds the
     * progress panel and its buttons and starts the tip rotation.
     */
    private void initViews() {
        glContainer = (RelativeLayout) findViewById(R.id.rl_fx_openglview);

        pendingStart = true;
        FxManager.initFxManager();

        renderView = new VideoPlayer(this, messageHandler);
        renderView.setExportName(exportName);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(glWidth,glHeight);
        renderView.getView().setLayoutParams(relativeLayoutParams);
        renderView.getView().setVisibility(View.VISIBLE);
        FxManager.setScreenSize(glExportWidth,
                glExportHeight);

        renderView.getView().setAlpha(0.0f);
        if (!FxConfig.videoHwEncodeEnable) {
            glContainer.addView(renderView.getView());
        }

        //导出rendering面板
        exportContainer =(RelativeLayout) findViewById(R.id.fm_export);

        progressBar = (ProgressBar) findViewById(R.id.ProgressBar_circular);
        progressBar.setProgress(0);
        progressText = (TextView) findViewById(R.id.ProgressBar_circular_text);
        progressText.setText("0%");
        exportTipsText = (TextView) findViewById(R.id.tv_export_tips);
        // Quality 3 shows an extra tip view next to the normal export tips.
        if (exportQuality == 3) {
            TextView exportTipsText2 = (TextView) findViewById(R.id.tv_export_1080p_tips);
            exportTipsText2.setVisibility(View.VISIBLE);
        }
        cancelButton = (Button) findViewById(R.id.bt_export_cancel);
        backstageButton = (Button) findViewById(R.id.bt_export_backstage);
        // The backstage button is styled as an underlined link but starts out hidden.
        backstageButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        backstageButton.getPaint().setAntiAlias(true);
        backstageButton.setVisibility(View.GONE);

        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaDatabase != null
                        && mediaDatabase.getClipArray() != null) {
                    JSONObject paramJson = new JSONObject();
                    try {
                        paramJson.put("片段数", mediaDatabase.getClipArray()
                                .size());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The cancel button follows the same two-press rule as back; the first tap only
                // shows a toast.
                requestStopExport();
            }
        };
        cancelButton.setOnClickListener(cancelClickListener);
        // The backstage button only opens the home screen; the export keeps running in this
        // activity.
        backstageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        });

        tipTextView = (TextView) findViewById(R.id.tv_full_context);
        tipTexts = getResources().getStringArray(R.array.text_full_context);
        // 初始显示第一条提示文本
        startTextRotation();
    }

    /**
     * Exposed to a JavaScript bridge; shows the given string as a short toast, and a null argument
     * appears as the text null.
     */
    @JavascriptInterface
    public void add(String str) {
        Toast.makeText(appContext, "" + str, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRestart() {
        Logger.logInfo(tag, "onRestart begin");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Logger.logInfo(tag, "onStart begin");
        super.onStart();
    }

    @Override
    protected void onPause() {
        Logger.logInfo(tag, "onPause begin");

        // Releases the wake lock and pauses the banner. onResume makes a new lock, so one is held
        // only while the activity is in the foreground.
        if(wakeLock!=null){
            wakeLock.release();
            wakeLock = null;
        }

        if(adView!=null){
            adView.pause();
        }
        super.onPause();

    }

    @Override
    protected void onResume() {
        Logger.logInfo(tag, "onResume begin");
        super.onResume();

        if(wakeLock==null){
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The lock is acquired without a timeout; the release in onPause is what balances it,
            // and the null check keeps a single lock at a time.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"XYTEST");
            wakeLock.acquire();

        }

        if(adView!=null){
            adView.resume();
        }
    }

    @Override
    protected void onStop() {
        Logger.logInfo(tag, "onStop begin");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.logInfo(tag, "onDestroy begin");
        Logger.logDebug("WebViewURLAd", "onDestroy");
        // The static output flags are reset here even if message 24 never ran, so a destroyed
        // activity leaves no export marked as running.
        renderFlag = false;
        VideoPlayer.outPutPrepared = false;
        VideoPlayer.outPutMode = false;
        FxConfig.isExporting = false;
        Logger.logInfo(tag, "Set MyView.outPutMode----6 = "
                + VideoPlayer.outPutMode);
        super.onDestroy();

        // The screen monitor is unregistered and both the tip runnable and any queued tip messages
        // are removed, so no tip update reaches a destroyed view.
        screenMonitor.unregister();
        messageHandler.removeCallbacks(tipRotation);
        messageHandler.removeMessages(1000);

        // When the preview width is 1080 and both backups are nonzero, the preview and export
        // widths are restored and the backups set to 0, so the restore happens only once.
        if (FxConfig.previewWidth == 1080) {
            if ((FxConfig.previewWidthBak != 0) && (FxConfig.exportWidthBak != 0)) {
                FxConfig.previewWidth = FxConfig.previewWidthBak;
                FxConfig.exportWidth = FxConfig.exportWidthBak;
                FxConfig.previewWidthBak = 0;
                FxConfig.exportWidthBak = 0;
            }
        }
        if(adView!=null){
            adView.destroy();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.logInfo(tag, "onConfigurationChanged begin");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Debug builds only: shows a toggle that flips the stored render flag. Its label switches
     * between two fixed texts and always names the action the next tap will take.
     */
    private void showExportInfoTip() {
        if (Tools.isDebugMode(appContext)) {

            RelativeLayout rlshowExportInfoTip = (RelativeLayout) findViewById(R.id.rl_show_exportinfo_tip);
            final TextView tv_show_exportinfo_tip = (TextView) findViewById(R.id.tv_show_exportinfo_tip);
            if (FxConfig.isRenderFlag(appContext)) {
                tv_show_exportinfo_tip.setText("关闭导出详情");
            } else {
                tv_show_exportinfo_tip.setText("打开导出详情");
            }
            rlshowExportInfoTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isRF = FxConfig.isRenderFlag(appContext);
                    if (!isRF) {
                        tv_show_exportinfo_tip.setText("关闭导出详情");
                    } else {
                        tv_show_exportinfo_tip.setText("打开导出详情");
                    }
                    FxConfig.setRenderFlag(appContext, !isRF);
                }
            });

            rlshowExportInfoTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on the main thread from message 22 and once with 0 on focus gain.
     */
    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(progress+"%");
    }

    /**
     * Creates the exporter once. The render view is put into export-only mode with setClipRange(0,
     * 1), the exporter gets the export size and project, prepareExport runs, exporting becomes
     * true, and message 21 shows the panel.
     */
    private void startExport() {
        if (exporter == null) {
            renderView.setClipRange(0, 1);
            renderView.setPreviewEnabled(false);
            renderView.setExportEnabled(true);
            exporter = new ClipTimeline(
                    this, renderView, messageHandler);
            exporter.setExportSize(glExportWidth,
                    glExportHeight);
            exporter.setMediaDatabase(mediaDatabase);
            exporter.prepareExport(true, 0);
            exporting = true;
            Message msg = new Message();
            msg.what = 21;
            messageHandler.sendMessage(msg);
        }
    }


    /**
     * A first request shows a toast and opens a 2-second window in stopRequested; a second request
     * inside it aborts the current phase. Phase 1 aborts the muxer. Phase 0 aborts the software
     * encoder, or for hardware encoding clears VideoPlayer.encodeFrameIsNotEnded and, with
     * videoHwDecodeEncodeAsymutexEnable set, also aborts the muxer and sets
     * ClipStats.abortRequested. Every confirmed stop sets exportCancelled, which message 24 reads.
     */
    private void requestStopExport() {
        if (stopRequested) {
            // cancel
            if (1 == exportState) {
                Logger.logInfo("JNIMsg",
                        "VideoMuxer.nativeAbortTranscodingRunningInfo called");
                VideoMuxer.nativeAbortTranscodingRunningInfo();
            } else if (0 == exportState) {
                if (!FxConfig.videoHwEncodeEnable) {
                    Logger.logInfo("JNIMsg", "VideoEncoder.AbortEncode called");
                    VideoEncoder.AbortEncode();
                } else {
                    Logger.logInfo("JNIMsg",
                            "hw VideoEncoder.AbortEncode called");
                    VideoPlayer.encodeFrameIsNotEnded = false;
                    Logger.logInfo(tag,
                            "Set encodeFrameIsNotEnded----9 = "
                                    + VideoPlayer.encodeFrameIsNotEnded);
                    Logger.logInfo(tag, "video_hw_decode_encode_asymutex_enable:"+FxConfig.videoHwDecodeEncodeAsymutexEnable);
                    if(FxConfig.videoHwDecodeEncodeAsymutexEnable) {
                        VideoMuxer.nativeAbortTranscodingRunningInfo();
                        ClipStats.abortRequested = true;
                    }
                }
            }
            exportCancelled = true;
            Logger.logInfo("cxs", "OUTPUT_STOP_EXPORTING");
        } else {
            String initString = appContext.getResources().getString(
                    R.string.stop_exporting_video_tip);
            ToastHelperV2.showWithDuration(initString, -1,
                    1);
            // The flag is set on the worker thread, so the window opens just after the toast and
            // closes 2000 ms later unless the sleep is interrupted.
            new Thread() {
                @Override
                public void run() {
                    stopRequested = true;
                    try {
                        Thread.sleep(2000);
                        stopRequested = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

    }

    /**
     * Rotates the view 270 degrees about its centre over 10 ms and keeps the final angle, so the
     * view ends up turned almost at once.
     */
    public void showAnimation(View v) {
        RotateAnimation rotateAnimation = new RotateAnimation(0, 270,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setDuration(10);
        rotateAnimation.setFillAfter(true);
        v.startAnimation(rotateAnimation);
    }

    /**
     * Looks up the external MediaStore video row whose _data matches path and returns its content
     * uri as a string, such as the base uri plus /42 for id 42. It returns null when no row
     * matches or on any exception; the exception case also shows the share-error toast. Callers
     * treat null as a failed share.
     */
    public static String findVideoUri(Context context, String path) {
        ContentResolver contentResolver = context.getContentResolver();
        String videoUriStr = null;
        try {
            Uri contentUri = MediaStore.Video.Media.getContentUri("external");
            String[] projection = {"_id"};
            Cursor cursor = contentResolver.query(contentUri, projection, "_data LIKE ?", new String[]{path}, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(projection[0]);
            Logger.logDebug("cxs", "columnIndex=" + columnIndex);
            // An empty result leaves the string null; otherwise the _id column of the first row is
            // used.
            if (cursor.getCount() == 0) {
                videoUriStr = null;
            } else {
                long videoId = cursor.getLong(columnIndex);
                cursor.close();
                if (videoId != -1L) {
                    videoUriStr = contentUri.toString() + "/" + videoId;
                } else {
                    videoUriStr = null;
                }
                Logger.logInfo("cxs", "videoUriStr=" + videoUriStr);
            }
        } catch (Exception e) {
            ToastHelperV2.showWithDuration(context.getResources().getString(R.string.share_info_error), -1, 1);
            Logger.logInfoWithContext("cxs", context, "SHARE_VIA_YOUTUBE_FAIL");
        }
        return videoUriStr;
    }

    /**
     * Each call saves the current project on a new thread, so the handler never waits on the draft
     * write.
     */
    public void saveDraft() {
        new Thread() {
            @Override
            public void run() {
                VideoEditorApplication.getInstance()
                        .getDraftManager().saveDraft(mediaDatabase);
            }
        }.start();
    }

    /**
     * Posts a tip update right away and then every 5 seconds. The runnable reposts itself on
     * messageHandler until onDestroy removes it.
     */
    private void startTextRotation() {
        // Assigning tipRotation inside the post call is what lets onDestroy remove this exact
        // runnable.
        messageHandler.post(tipRotation = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1000;
                messageHandler.sendMessage(msg);
                messageHandler.postDelayed(this, 5000);
            }
        });
    }
}
