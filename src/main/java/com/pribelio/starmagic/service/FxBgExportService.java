/*
 * Runs a video export inside a Service and shows its progress in a system-alert overlay window. A
 * start or bind intent reaches initFromIntent, which reads the project and quality, fits the
 * preview and export sizes to the screen, builds the overlay and the VideoPlayer, and then
 * startExport creates a ClipTimeline that reports back through bgExportHandler. That handler turns
 * encoder and muxer progress into one percentage for the overlay and a notification. At the end it
 * restores codec flags, releases the player, marks the draft, and then either deletes the output
 * or hands it to a share screen. The bound activity drives pause, resume and cancel through the
 * Messenger, and much of the state lives in static fields of FxConfig, FxRenderer and VideoPlayer,
 * so each end path resets them itself.
 */
package com.pribelio.starmagic.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.bean.ItemInfo;
import com.pribelio.starmagic.filter.ExportNotifier;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.slideshow.activity.ShareActivity;
import com.pribelio.starmagic.slideshow.activity.ShareBackgroundActivity;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.ScreenStateMonitor;
import com.pribelio.starmagic.util.EventTracker;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.HomeKeyWatcher;
import com.xvideostudio.videoeditor.activity.Tools;

import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.VideoEncoder;
import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.FxRenderer;
import hl.productor.fxlib.RenderMode;
import hl.productor.view.VideoPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.stagex.danmaku.player.VideoMuxer;
import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * 导出服务
 */
public class FxBgExportService extends Service {
    /**
     * Static link to the activity that started the export. onCreate copies it into context, so it
     * must be set before the service is created; the end and share paths use it to unbind and
     * finish that activity, then null it.
     */
    public static ShareActivity shareActivity;
    /**
     * Set true on the worker thread just before output begins. Cleared when the end message is
     * handled and at the start of every initFromIntent call.
     */
    public static boolean isExportRunning = false;
    private int glWidth;
    private int glHeight;
    private int glExportWidth;
    private int glExportHeight;
    /**
     * Created in initViews and released and nulled when the end message arrives; the init-finished
     * worker checks it for null because it may already be gone.
     */
    private VideoPlayer glView = null;
    /**
     * Built once by startExport; the null check there keeps a second call from starting another
     * export.
     */
    private ClipTimeline videoExporter = null;
    private MediaDatabase mediaDatabase = null;
    private RelativeLayout glContainer;
    private Context context = null;
    /**
     * Set by initViews and consumed at the end of initFromIntent, so the export starts only after
     * the window and views exist.
     */
    private boolean needsViewInit = false;
    private ExportNotifier progressNotifier = null;
    /**
     * Set by a confirmed cancel or an abort message and read at the end message to choose between
     * deleting the output and sharing it; reset once the file is deleted.
     */
    private boolean exportAborted = false;
    /**
     * Gates progress handling and the overlay pause and resume; true from startExport until the
     * end message.
     */
    private boolean isExporting = false;
    /**
     * Phase reported in each progress message: 0 selects the encoder's abort and title, 1 the
     * muxer's.
     */
    private int exportType = 0;
    /**
     * Read from the intent with a default of 1; values 2 and 3 skip the ratio-based size choice,
     * and 3 also shows the 1080p tip.
     */
    private int exportQuality = 1;
    /**
     * True for one second after a first cancel request; a second request inside that window really
     * aborts.
     */
    private boolean exitTipShowing = false;
    /**
     * Index into fullContextTexts for the rotating tip; wraps to 0 at the array length.
     */
    private int fullContextIndex = 0;
    private boolean isScreenOn = true;
    private boolean homePressed = false;
    private ScreenStateMonitor screenStateReceiver;
    private RelativeLayout exportLayout;
    private TextView progressText;
    private ProgressBar progressBar;
    private TextView exportTipsText;
    private Button cancelButton;
    private Button backstageButton;
    private int unusedCountA = 0;
    private int unusedCountB = 0;
    private boolean unusedFlag = false;
    /**
     * 0 means open ShareActivity after a successful export; other listed values go to
     * ShareBackgroundActivity instead.
     */
    private int shareChannel = 0;
    private String[] fullContextTexts;
    private TextView fullContextText;

    private int screenWidth;
    private int screenHeight;
    String instagramUrl = VideoEditorApplication.storeUrlPrefix + "apps/details?id=com.instagram.android";
    String youtubeUrl = VideoEditorApplication.storeUrlPrefix + "apps/details?id=com.google.android.youtube";
    String facebookUrl = VideoEditorApplication.storeUrlPrefix + "apps/details?id=com.facebook.katana";
    String whatsappUrl = VideoEditorApplication.storeUrlPrefix + "apps/details?id=com.whatsapp";
    String lineUrl = VideoEditorApplication.storeUrlPrefix + "apps/details?id=jp.naver.line.android";
    String weixinUrl = "http://weixin.qq.com/";
    String youkuUrl = "http://mobile.youku.com/index/wireless";
    String weiboUrl = "http://m.weibo.com/web/cellphone.php?topnav=1&wvr=4#android";
    String shareTag = "#reelcraft made with @reelcraft";
    private String exportPath;
    private HomeKeyWatcher homeKeyWatcher;
    private String exportName = "";
    private int exportOrdinal = 0;

    /**
     * Kept so the end handler can later read the ResolveInfo extra for some share channels.
     */
    Intent startIntent = null;
    /**
     * Full overlay size captured before the size fitting changes screenWidth and screenHeight;
     * used when the window is created and when it is restored after a pause.
     */
    private int initScreenWidth = 0;
    private int initScreenHeight = 0;

    boolean serviceActive = false;
    private boolean exportSucceeded = false;
    private int exportTypeCode = -1;
    private String editorType = "";
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Created with no Looper argument, so it runs on the thread that builds the service. It
     * receives state messages from VideoPlayer and ClipTimeline plus its own tip-rotation message
     * 1000.
     */
    final Handler bgExportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.logInfo("FxBgExportService", "ShareActivity.bgExportHandler.handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                // The log names this as background-export init finished. beginOutput runs on a new
                // thread so the handler thread stays free to handle the progress and end messages
                // it triggers.
                case 52:
                    Logger.logInfo("FxBgExportService", "ShareActivity.bgExportHandler.handleMessage msg.what:FX_STATE_BACKGROUND_EXPORT_INIT_FINISHED");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (glView != null) {
                                isExportRunning = true;
                                glView.beginOutput(exportQuality, glExportWidth, glExportHeight);
                            }
                        }
                    }).start();
                    break;
                // Sent by startExport after prepareExport; shows the progress layout and reports
                // the start with the player's duration.
                case 21:
                    ClipStats.setExportMode(4);
                    exportLayout.setVisibility(View.VISIBLE);
                    EventTracker.getInstance().onExportStart(glView.getDuration(), 1);
                    Logger.logInfo("cxs", "BG_EXPORT_PREPARED");
                    break;
                // Progress update. Ignored unless an export is running, so a late message after
                // the end message changes nothing.
                case 22: {
                    Logger.logInfo("FxBgExportService", "ShareActivity.bgExportHandler.handleMessage msg.what:FX_STATE_VIDEO_EXPORT_UPDATE_PROGRESS isExporting:" + isExporting);
                    if (!isExporting) {
                        break;
                    }
                    Bundle data = msg.getData();
                    exportType = data.getInt("state");
                    int progress = data.getInt("progress");
                    Logger.logInfo("FxBgExportService", "FxBgExportService FX_STATE_VIDEO_EXPORT_UPDATE_PROGRESS progress1:" + progress);
                    // rate is the share of the bar given to encoding: 80%, or 95% when the
                    // asynchronous codec flag is on. With rate 0.8, phase 0 at 50 shows 40, and
                    // phase 1 maps 0..100 onto about 80..100.
                    float rate = 0.8f;
                    if (FxConfig.videoHwDecodeEncodeAsymutexEnable) {
                        rate = 0.95f;
                    }
                    Logger.logInfo("FxBgExportService", "FullScreenExportActivity rate:" + rate);
                    // 编码阶段占前段进度，合成阶段占剩余进度
                    if (1 == exportType) {
                        progress = (int) ((1.0f - rate) * progress) + (int) (100 * rate);
                    } else if (exportType == 0) {
                        progress = (int) (progress * rate);
                    }
                    EventTracker.getInstance().onExportProgress(progress + "");
                    updateProgress(progress);
                    Logger.logInfo("FxBgExportService", "FxBgExportService FX_STATE_VIDEO_EXPORT_UPDATE_PROGRESS progress2:" + progress);
                    // When no notification exists yet and the renderer is not in background mode,
                    // only the overlay is updated; a notification starts once the export goes to
                    // the background and then keeps updating.
                    if (progressNotifier == null) {
                        if (!FxRenderer.bkExporting && !FxConfig.backgroundExport) {
                            break;
                        }
                    }
                    ItemInfo itemInfo = new ItemInfo();
                    itemInfo.itemKey = getResources().getString(R.string.app_name);
                    itemInfo.duration = progress;
                    itemInfo.coverUrl = "";
                    itemInfo.localPath = "";
                    if (1 == exportType) {
                        itemInfo.title = getString(R.string.export_output_muxer_tip);
                    } else if (exportType == 0) {
                        itemInfo.title = context.getString(R.string.export_output_title);
                    }
                    if (progressNotifier == null) {
                        progressNotifier = new ExportNotifier(context);
                    }
                    progressNotifier.update(itemInfo, false);
                    break;
                }
                // Abort: passes a null item with the true flag to the notifier, marks the export
                // aborted, and reuses the end handling by sending message 24.
                case 23:
                    Logger.logInfo("FxBgExportService", "ShareActivity.bgExportHandler.handleMessage msg.what:FX_STATE_VIDEO_EXPORT_ABORT");
                    if (progressNotifier != null) {
                        progressNotifier.update(null, true);
                    }
                    exportAborted = true;
                    bgExportHandler.sendEmptyMessage(24);
                    break;
                case 24:
                    Logger.logInfo("FxBgExportService", "ShareActivity.bgExportHandler msg.what:FX_STATE_VIDEO_EXPORT_END  isExportAbortByUser:" + exportAborted + " shareChannel:" + shareChannel);
                    // Captured now because the delete branch below resets exportAborted before the
                    // delayed runnable runs one second later.
                    final boolean abortedAtEnd = exportAborted;
                    // One second later, restores the hardware encode and decode flags from their
                    // backups and, only if the draft is still unmarked (0), marks it -1 on abort
                    // or 1 on success before saving it.
                    bgExportHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logInfo("FxBgExportService", "FX_STATE_VIDEO_EXPORT_END FxConfig.video_hw_encode_enable:" + FxConfig.videoHwEncodeEnable + " FxConfig.video_hw_encode_enable_bak:" + FxConfig.videoHwEncodeEnableBak);
                            FxConfig.videoHwEncodeEnable = FxConfig.videoHwEncodeEnableBak;
                            Logger.logInfo("FxBgExportService", "FX_STATE_VIDEO_EXPORT_END FxConfig.video_hw_decode_enable:" + FxConfig.videoHwDecodeEnable + " FxConfig.video_hw_decode_enable_bak:" + FxConfig.videoHwDecodeEnableBak);
                            FxConfig.videoHwDecodeEnable = FxConfig.videoHwDecodeEnableBak;

                            if (abortedAtEnd) {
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

                        }
                    }, 1000);
                    // Releases encoder buffers and returns the renderer to preview mode before the
                    // player is torn down.
                    isExportRunning = false;
                    VideoEncoder.ReleaseEncodingBuffer();
                    EventTracker.getInstance().onExportEnd();
                    // Clears the current GL surface's colour and depth to opaque black.
                    GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    FxRenderer.setRenderMode(RenderMode.Preview);
                    // Deactivates and releases the player, detaches its view from the overlay, and
                    // clears the render surface if this was a background export.
                    if (glView != null) {
                        glView.setActive(false);
                        glView.release();
                        glContainer.removeView(glView.getView());
                        if (true == FxConfig.backgroundExport) {
                            if (glView.getView() != null) {
                                HLRenderThread.clearSurface();
                            }
                        }
                        glView = null;
                    }
                    // Abort path: deletes the partial output file, resets every static export
                    // flag, and has the activity unbind and be dropped so the service can finish.
                    if (exportAborted) {
                        FileUtil.deleteFile(ClipStats.exportPath);
                        exportAborted = false;
                        Logger.logInfo("FxBgExportService", "EditorActivityStatesEntity.FX_STATE_VIDEO_EXPORT_END");
                        FxConfig.backgroundExport = false;
                        VideoPlayer.outPutMode = false;
                        VideoPlayer.outPutPrepared = false;
                        FxConfig.isExporting = false;
                        Logger.logInfo("FxBgExportService", "Set MyView.outPutMode----A = " + VideoPlayer.outPutMode);
                        isExporting = false;
                        //释放导出service引用
                        shareActivity.unbindExportService();
                        FxRenderer.bkExporting = false;
                        shareActivity = null;
                        String s = "BG_EXPORT_CANCEL";
                        Logger.logInfo("cxs", s);
                    } else {
                        String s = "BG_EXPORT_SUCCESSFUL";
                        Logger.logInfo("cxs", s);
                        // Background exports get a final 100% notification with the completed
                        // title.
                        if (FxRenderer.bkExporting || FxConfig.backgroundExport) {
                            if (progressNotifier != null) {
                                ItemInfo itemInfo = new ItemInfo();
                                itemInfo.itemKey = getResources().getString(R.string.app_name);
                                itemInfo.duration = 100;
                                itemInfo.coverUrl = "";
                                itemInfo.localPath = "";
                                itemInfo.title = getResources().getString(R.string.export_output_complete);
                                itemInfo.category = "activity.MyStudioActivity";
                                progressNotifier.update(itemInfo, false);
                            }
                        }

                        VideoPlayer.outPutMode = false;
                        VideoPlayer.outPutPrepared = false;
                        FxConfig.isExporting = false;
                        Logger.logInfo("FxBgExportService", "Set MyView.outPutMode----B = " + VideoPlayer.outPutMode);
                        isExporting = false;
                        FxConfig.backgroundExport = false;
                        FxRenderer.bkExporting = false;
                        Logger.logInfo("cxs", "VIDEO_EXPORT_SUCCESS_FULLSCREEN");
                        // The path is copied before ClipStats.exportPath is cleared and is
                        // registered as an exported video, noting whether a name was supplied.
                        exportSucceeded = true;
                        exportPath = ClipStats.exportPath;
                        VideoEditorApplication.getInstance().addExportedVideo(exportPath, !TextUtils.isEmpty(exportName), exportOrdinal);
                        ClipStats.exportPath = null;
                        // Share routing: 15, 16, 2, 8, 9, 10, 13 and 14 open
                        // ShareBackgroundActivity with only the path, while 3, 4, 5, 6, 7 and 11
                        // also pass the ResolveInfo from the start intent. Any other non-zero
                        // value launches nothing.
                        if (shareChannel != 0) {
                            // 后台分享
                            if (shareChannel == 15) {
                                if (exportPath != null) {
                                    shareExport(shareChannel, exportPath, null);
                                }
                            } else if (shareChannel == 16) {
                                if (exportPath != null) {
                                    shareExport(shareChannel, exportPath, null);
                                }
                            } else {
                                if ((shareChannel == 2)
                                        || (shareChannel == 8)
                                        || (shareChannel == 9)
                                        || (shareChannel == 10)
                                        || (shareChannel == 14)
                                        || (shareChannel == 13)) {
                                    if (exportPath != null) {
                                        shareExport(shareChannel, exportPath, null);
                                    }
                                } else if (shareChannel == 3
                                        || shareChannel == 4
                                        || shareChannel == 5
                                        || shareChannel == 6
                                        || shareChannel == 11
                                        || shareChannel == 7) {
                                    if (exportPath != null) {
                                        ResolveInfo info = startIntent.getParcelableExtra("paramResolveInfo");
                                        shareExport(shareChannel, exportPath, info);
                                    }
                                }
                            }
                        } else {
                            // 跳转分享界面
                            Intent intent = new Intent();
                            // Channel 0 opens ShareActivity in a new task with the file, project
                            // and flags, then finishes the activity that started the export.
                            intent.setClass(context, ShareActivity.class);
                            intent.putExtra("path", exportPath);
                            intent.putExtra("exporttype", "4");
                            intent.putExtra("date", mediaDatabase);
                            intent.putExtra("isDraft", true);
                            intent.putExtra("enableads", true);
                            intent.putExtra("export2share", true);
                            intent.putExtra("shareChannel", shareChannel);
                            VideoEditorApplication.shareState = 0;
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            if (shareActivity != null && !shareActivity.isFinishing()) {
                                shareActivity.unbindExportService();
                                shareActivity.finish();
                                shareActivity = null;
                            }
                            ClipStats.exportPath = null;
                        }
                    }
                    break;
                // Shows the next tip and wraps around; with three texts the order is 0, 1, 2, 0.
                case 1000:
                    // 轮换显示提示文字
                    if (fullContextIndex >= fullContextTexts.length) {
                        fullContextIndex = 0;
                    }
                    fullContextText.setText(fullContextTexts[fullContextIndex]);
                    fullContextIndex++;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 1 after a resume message and 0 after a stop message; the delayed check in resumeExportView
     * reads it so a stop that arrives within 500 ms keeps the renderer in background mode.
     */
    public int activityState = 1;

    /**
     * The Messenger returned from onBind; the activity sends it 0 on stop, 1 on resume and 2 on
     * back.
     */
    final IncomingHandler incomingHandler = new IncomingHandler();
    final Messenger messenger = new Messenger(incomingHandler);

    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    activityState = 0;
                    Logger.logInfo("FxBgExportService", "IncomingHandler.handleMessage msg.what:MSG_IS_ONSTOP");
                    pauseExportView();
                    break;
                case 1:
                    activityState = 1;
                    Logger.logInfo("FxBgExportService", "IncomingHandler.handleMessage msg.what:MSG_IS_RESUME");
                    resumeExportView();
                    break;
                // Back key goes through stopExport, so a single press only shows the tip and a
                // second press within a second aborts.
                case 2:
                    Logger.logInfo("FxBgExportService", "IncomingHandler.handleMessage msg.what:MSG_IS_ON_BACKKEY");
                    stopExport();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.logInfo("FxBgExportService", "onConfigurationChanged begin");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Debug builds only: shows a toggle that flips FxConfig's stored render flag, with a label
     * that names the action the next tap will take.
     */
    private void showExportInfoTip() {
        if (Tools.isDebugMode(context)) {
            final RelativeLayout show_exportinfo_tip_layout = (RelativeLayout) rootView.findViewById(R.id.rl_show_exportinfo_tip);
            final TextView show_exportinfo_tip_tv = (TextView) rootView.findViewById(R.id.tv_show_exportinfo_tip);
            if (FxConfig.isRenderFlag(context)) {
                show_exportinfo_tip_tv.setText("关闭导出详情");
            } else {
                show_exportinfo_tip_tv.setText("打开导出详情");
            }
            show_exportinfo_tip_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean show_exportinfo = FxConfig.isRenderFlag(context);
                    if (!show_exportinfo) {
                        show_exportinfo_tip_tv.setText("关闭导出详情");
                    } else {
                        show_exportinfo_tip_tv.setText("打开导出详情");
                    }
                    FxConfig.setRenderFlag(context, !show_exportinfo);
                }
            });
            show_exportinfo_tip_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the bar and its label, for example 40 shows "40%".
     */
    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }

    /**
     * Switches the player from preview to export, gives ClipTimeline the export size and project,
     * prepares it, and then posts message 21 so the overlay shows progress.
     */
    private void startExport() {
        if (videoExporter == null) {
            glView.setClipRange(0, 1);
            glView.setPreviewEnabled(false);
            glView.setExportEnabled(true);
            videoExporter = new ClipTimeline(this, glView, bgExportHandler);
            videoExporter.setExportSize(glExportWidth, glExportHeight);
            videoExporter.setMediaDatabase(mediaDatabase);
            // 导出
            videoExporter.prepareExport(true, 0);
            isExporting = true;
            Message message = new Message();
            message.what = 21;
            bgExportHandler.sendMessage(message);
        }
    }

    /**
     * The first call only shows a toast and opens a one-second window. A call inside that window
     * aborts the current phase: the muxer in phase 1, or the software or hardware encoder in phase
     * 0. It also sets exportAborted, so the end message later deletes the output. Phases other
     * than 0 and 1 only set the flag.
     */
    private void stopExport() {
        Logger.logInfo("FxBgExportService", "stopExportTip() is called~  isfinished:" + exitTipShowing);
        if (exitTipShowing) {
            if (1 == exportType) {
                Logger.logInfo("JNIMsg", "VideoMuxer.nativeAbortTranscodingRunningInfo called");
                VideoMuxer.nativeAbortTranscodingRunningInfo();
            } else if (exportType == 0) {
                if (!FxConfig.videoHwEncodeEnable) {
                    Logger.logInfo("JNIMsg", "VideoEncoder.AbortEncode called");
                    VideoEncoder.AbortEncode();
                } else {
                    Logger.logInfo("JNIMsg", "hw VideoEncoder.AbortEncode called");
                    VideoPlayer.encodeFrameIsNotEnded = false;
                    Logger.logInfo("FxBgExportService", "Set encodeFrameIsNotEnded----1 = " + VideoPlayer.encodeFrameIsNotEnded);
                    Logger.logInfo("FxBgExportService", "video_hw_decode_encode_asymutex_enable:" + FxConfig.videoHwDecodeEncodeAsymutexEnable);
                    // With hardware encoding in asynchronous mode the muxer also runs, so it is
                    // aborted too and ClipStats records the request.
                    if (FxConfig.videoHwDecodeEncodeAsymutexEnable) {
                        VideoMuxer.nativeAbortTranscodingRunningInfo();
                        ClipStats.abortRequested = true;
                    }
                }
            }
            exportAborted = true;
            String s = "OUTPUT_STOP_EXPORTING";
            Logger.logInfo("cxs", s);
        } else {
            Logger.logInfo("FxBgExportService", "stopExportTip() press again to exit export.");
            ToastHelperV2.showWithDuration(context.getResources().getString(R.string.stop_exporting_video_tip), -1, 1);
            // 一秒内再次按下才停止导出
            new Thread() {

                @Override
                public void run() {
                    exitTipShowing = true;
                    try {
                        Thread.sleep(1000);
                        exitTipShowing = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Starts ShareBackgroundActivity for a channel with the output path and project, adding the
     * ResolveInfo only when one is given, then finishes and unbinds the starting activity.
     */
    private void shareExport(int pos, String exportPath1, ResolveInfo info) {
        Intent intent = new Intent();
        intent.setClass(context, ShareBackgroundActivity.class);
        intent.putExtra("shareChannel", pos);
        intent.putExtra("path", exportPath1);
        intent.putExtra("date", mediaDatabase);
        if (info != null) {
            intent.putExtra("paramResolveInfo", info);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (shareActivity != null && !shareActivity.isFinishing()) {
            shareActivity.unbindExportService();
            shareActivity.finish();
            shareActivity = null;
        }
    }

    /**
     * Writes the draft on its own thread so the handler thread that calls it is not blocked.
     */
    public void saveDraft() {
        new Thread() {
            @Override
            public void run() {
                VideoEditorApplication.getInstance().getDraftManager().saveDraft(mediaDatabase);
            }
        }.start();
    }

    /**
     * Takes its context from the static shareActivity and starts watching the Home key; a Home
     * press only shows the background-export toast, because exitToHome(true) skips launching the
     * launcher.
     */
    @Override
    public void onCreate() {
        Logger.logInfo("FxBgExportService", "FxBgExportService.onCreate() is called~");
        super.onCreate();
        context = shareActivity;

        //注册"home"监听器
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setOnHomePressedListener(new HomeKeyWatcher.HomeKeyListener() {

            @Override
            public void onHomeLongPressed() {
                //home键长按
                Logger.logInfo("FxBgExportService", "FxBgExportService.onHomeLongPressed() is called~");
            }

            @Override
            public void onHomePressed() {
                Logger.logInfo("FxBgExportService", "FxBgExportService.onHomePressed() is called~");
                exitToHome(true);
                homePressed = true;
                String s = "BG_EXPORT_ONCLICK_HOME_KEY";
                Logger.logInfo("cxs", s);
            }
        });
        homeKeyWatcher.startWatch();

    }

    /**
     * Shows the background-export toast unless the user turned it off. When onlyHome is false it
     * also opens the home screen, using the activity if one exists, or else the service with
     * FLAG_ACTIVITY_NEW_TASK, which a non-activity context needs to start an activity.
     */
    private void exitToHome(boolean onlyHome) {
        //toast提醒
        if (!SettingsUtil.isBackgroundExportTipHidden(shareActivity)) {
            ToastHelperV2.showResIdWithDuration(R.string.background_export_tips, Gravity.BOTTOM, 5000);
        }
        //返回Home页面
        if (!onlyHome) {
            Intent homeIntent = new Intent();
            homeIntent.setAction(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            if (shareActivity != null) {
                shareActivity.startActivity(homeIntent);
            } else {
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            }
        }
        String s = "BG_EXPORT_ONCLICK_TO_HOME";
        Logger.logInfo("cxs", s);
    }

    /**
     * Started-service entry point; onBind runs the same initFromIntent.
     */
    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        Logger.logInfo("FxBgExportService", "FxBgExportService.onStart() is called~ intent:" + intent + " startId:" + startId);
        super.onStart(intent, startId);
        initFromIntent(intent);
    }

    /**
     * Reads the project, quality, view size, share channel, name and ordinal from the intent. It
     * then fits the view to the screen and derives the export size, builds the overlay and views,
     * and starts the export. A null intent returns after only clearing isExportRunning.
     */
    void initFromIntent(Intent intent) {
        Logger.logInfo("FxBgExportService", "FxBgExportService.init() is called~ intent:" + intent);
        isExportRunning = false;
        if (intent == null) {
            return;
        }
        Logger.logInfo("FxBgExportService", "init begin");
        startIntent = intent;
        FxRenderer.bkExporting = false;
        mediaDatabase = (MediaDatabase) startIntent
                .getSerializableExtra("serializableImgData");
        exportQuality = startIntent.getIntExtra("exportvideoquality", 1);
        screenWidth = VideoEditorApplication.screenWidth;
        screenHeight = VideoEditorApplication.screenHeight;
        initScreenWidth = screenWidth;
        initScreenHeight = screenHeight;
        glWidth = startIntent.getIntExtra("glViewWidth", screenWidth);
        glHeight = startIntent.getIntExtra("glViewHeight", screenHeight);
        shareChannel = startIntent.getIntExtra("shareChannel", 0);
        String tempString = startIntent.getStringExtra("exporttype");
        exportName = startIntent.getStringExtra("name");
        exportOrdinal = startIntent.getIntExtra("ordinal", 0);
        if (tempString != null) {
            // A non-numeric exporttype string makes Integer.valueOf throw NumberFormatException.
            exportTypeCode = Integer.valueOf(tempString);
        }
        editorType = startIntent.getStringExtra("editorType");
        if (editorType == null) {
            editorType = "";
        }
        boolean isLandscape;
        // A square view counts as portrait because the comparison is strict.
        isLandscape = glWidth > glHeight;
        boolean isOversize;
        if (isLandscape) {// landscape
            float whRatio = glWidth * 1.0f / glHeight;
            int finalSize = FxConfig.previewWidth;
            if (exportQuality != 2 && exportQuality != 3) {
                if (whRatio < 1.3f) {
                    finalSize = FxConfig.thumbWidth;
                } else if (whRatio < 1.7f) {
                    finalSize = FxConfig.thumbHeight;
                } else {
                    finalSize = FxConfig.tileSize;
                }
            } else {
                finalSize = FxConfig.previewWidth;
            }
            int tempHeight2 = (int) (whRatio * finalSize) / 8 * 8;
            int tempWidth2 = finalSize / 8 * 8;
            screenWidth = VideoEditorApplication.screenWidth;
            screenHeight = VideoEditorApplication.screenHeight;
            // When the scaled size is wider than the portrait screen, the screen is treated as
            // landscape. For example, on a 1080x1920 screen with a 1920x1080 view, the sizes are
            // swapped to 1920x1080 and the view stays 1920x1080.
            if (tempHeight2 > screenWidth) {
                isOversize = false;
                screenWidth = VideoEditorApplication.screenHeight;
                screenHeight = VideoEditorApplication.screenWidth;
                if (glHeight * screenWidth / glWidth > screenHeight) {
                    glWidth = glWidth * screenHeight / glHeight;
                    glHeight = screenHeight;
                } else {
                    glHeight = glHeight * screenWidth / glWidth;
                    glWidth = screenWidth;
                }
            } else {
                // Otherwise the landscape view is fitted inside the portrait screen and treated as
                // portrait-oversize. On a 1080x1920 screen, a 1920x1080 view becomes 1080x607
                // through integer division, and later exports at 1080 wide by 607 high.
                isOversize = true;
                if (glWidth * screenHeight / glHeight > screenWidth) {
                    glHeight = glHeight * screenWidth / glWidth;
                    glWidth = screenWidth;
                    isLandscape = false;
                } else {
                    glWidth = glWidth * screenHeight / glHeight;
                    glHeight = screenHeight;
                    isLandscape = false;
                }
            }
        } else {// portrait

            float whRatio = glHeight * 1.0f / glWidth;

            int finalSize = FxConfig.previewWidth;
            if (exportQuality != 2 && exportQuality != 3) {
                if (whRatio < 1.3f) {
                    finalSize = FxConfig.thumbWidth;
                } else if (whRatio < 1.7f) {
                    finalSize = FxConfig.thumbHeight;
                } else {
                    finalSize = FxConfig.tileSize;
                }
            } else {
                finalSize = FxConfig.previewWidth;
            }
            int tempHeight2 = (int) (whRatio * finalSize) / 8 * 8;
            int tempWidth2 = finalSize / 8 * 8;

            screenWidth = VideoEditorApplication.screenWidth;
            screenHeight = VideoEditorApplication.screenHeight;
            isOversize = false;
            // Fits the portrait view inside the screen by aspect. On 1080x1920, a 720x960 view
            // becomes 1080x1440 because 720*1920/960 = 1440 exceeds 1080.
            if (glWidth * screenHeight / glHeight > screenWidth) {
                glHeight = glHeight * screenWidth / glWidth;
                glWidth = screenWidth;
            } else {
                glWidth = glWidth * screenHeight / glHeight;
                glHeight = screenHeight;
            }
        }
        Logger.logInfo("FxBgExportService", "onCreate formatExportSize befor glWidth:" + glWidth + " glHeight:" + glHeight);
        // 接近720p/1080p时对齐到标准尺寸
        if (Math.abs(glWidth - 720) <= 16 && Math.abs(glHeight - 1280) <= 16) {
            glWidth = 720;
            glHeight = 1280;
        } else if (Math.abs(glHeight - 720) <= 16 && Math.abs(glWidth - 1280) <= 16) {
            glWidth = 1280;
            glHeight = 720;
        }
        if (Math.abs(glWidth - 1080) <= 16 && Math.abs(glHeight - 1920) <= 16) {
            glWidth = 1080;
            glHeight = 1920;
        } else if (Math.abs(glHeight - 1080) <= 16 && Math.abs(glWidth - 1920) <= 16) {
            glWidth = 1920;
            glHeight = 1080;
        }
        Logger.logInfo("FxBgExportService", "onCreate formatExportSize after glWidth:" + glWidth + " glHeight:" + glHeight);

        // The export size keeps the long side as its width for landscape and oversize cases and as
        // its height for plain portrait; in the landscape case the on-screen view gets the
        // transposed size.
        if (isLandscape) {
            glExportWidth = Math.max(glWidth, glHeight);
            glExportHeight = Math.min(glWidth, glHeight);
            glWidth = glExportHeight;
            glHeight = glExportWidth;
        } else {
            if (isOversize) {
                glExportWidth = Math.max(glWidth, glHeight);
                glExportHeight = Math.min(glWidth, glHeight);
            } else {
                glExportHeight = Math.max(glWidth, glHeight);
                glExportWidth = Math.min(glWidth, glHeight);
            }
        }

        //监听屏幕点亮和灭屏
        screenStateReceiver = new ScreenStateMonitor(this);
        screenStateReceiver.setListener(new ScreenStateMonitor.ScreenStateListener() {

            @Override
            public void onScreenOn() {
                Logger.logInfo("FxBgExportService", "onScreenOn");
                isScreenOn = true;

            }

            @Override
            public void onScreenOff() {
                Logger.logInfo("FxBgExportService", "onScreenOff");
                isScreenOn = false;
            }
        });
        // initWindow must come first because initViews looks up its views inside rootView.
        initWindow();
        initViews();

        initialized = true;

        // needsViewInit was just set by initViews, so the export starts here right after the views
        // are built.
        if (needsViewInit) {
            needsViewInit = false;

            showExportInfoTip();
            updateProgress(0);
            startExport();
            Logger.logInfo("FxBgExportService", "onWindowFocusChanged glWidth:" + glView.getView().getWidth() + " glHeight:" + glView.getView().getHeight() + " glExportWidth:" + glExportWidth + " glExportHeight:" + glExportHeight);
        }
        homePressed = false;
    }

    WindowManager.LayoutParams layoutParams;
    WindowManager windowManager;
    RelativeLayout rootView;

    /**
     * Adds the full-screen progress layout as a non-focusable TYPE_SYSTEM_ALERT overlay at the
     * bottom right, sized to the screen recorded before fitting; adding that window type needs the
     * overlay permission.
     */
    private void initWindow() {
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication()
                .getSystemService(getApplication().WINDOW_SERVICE);
        Logger.logInfo("FxBgExportService", "mWindowManager--->" + windowManager);
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.x = 0;
        layoutParams.y = 0;

        layoutParams.width = initScreenWidth;
        layoutParams.height = initScreenHeight;

        rootView = (RelativeLayout) LayoutInflater.from(getApplication()).inflate(
                R.layout.activity_fullscreen_export, null);
        windowManager.addView(rootView, layoutParams);
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
    }

    /**
     * Clears the static output flags, removes the overlay, stops the Home and screen listeners,
     * and stops the tip rotation. It removes both the runnable and any queued 1000 message, since
     * the runnable may already have sent one.
     */
    @Override
    public void onDestroy() {
        Logger.logInfo("FxBgExportService", "FxBgExportService.onDestroy() is called~");
        VideoPlayer.outPutPrepared = false;
        VideoPlayer.outPutMode = false;
        FxConfig.isExporting = false;
        Logger.logInfo("FxBgExportService", "Set MyView.outPutMode----9 = " + VideoPlayer.outPutMode);

        super.onDestroy();
        if (rootView != null) {
            windowManager.removeView(rootView);
        }
        rootView = null;
        layoutParams = null;
        serviceActive = false;
        if (homeKeyWatcher != null) {
            homeKeyWatcher.stopWatch();
        }
        if (screenStateReceiver != null) {
            screenStateReceiver.unregister();
        }
        if (textRotationRunnable != null) {
            bgExportHandler.removeCallbacks(textRotationRunnable);
        }
        bgExportHandler.removeMessages(1000);

        // 恢复被临时改为1080的输出尺寸
        if (FxConfig.previewWidth == 1080 && FxConfig.previewWidthBak != 0 && FxConfig.exportWidthBak != 0) {
            FxConfig.previewWidth = FxConfig.previewWidthBak;
            FxConfig.exportWidth = FxConfig.exportWidthBak;
            FxConfig.previewWidthBak = 0;
            FxConfig.exportWidthBak = 0;
        }
    }

    /**
     * While exporting, shrinks the overlay to a transparent 1x1 window instead of removing it, so
     * the view stays attached, and puts the renderer into background-export mode.
     */
    private void pauseExportView() {
        Logger.logInfo("FxBgExportService", "FxBgExportService.onHomeKeyPressedHandler() is called~  isExporting:" + isExporting);
        if (isExporting && rootView != null && layoutParams != null) {
            FxRenderer.bkExporting = true;
            layoutParams.width = 1;
            layoutParams.height = 1;
            layoutParams.alpha = 0f;
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    /**
     * Restores the overlay's full size and opacity; 500 ms later the renderer leaves background
     * mode only if the activity is still resumed.
     */
    private void resumeExportView() {
        Logger.logInfo("FxBgExportService", "FxBgExportService.onHomeKeyBackHandler() is called~  isExporting:" + isExporting);
        if (isExporting && rootView != null && layoutParams != null) {
            layoutParams.width = initScreenWidth;
            layoutParams.height = initScreenHeight;
            layoutParams.alpha = 1f;
            windowManager.updateViewLayout(rootView, layoutParams);
            incomingHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (activityState == 1) {
                        FxRenderer.bkExporting = false;
                    }
                }
            }, 500);
        }
    }

    private boolean initialized = true;

    /**
     * Runs the same setup as onStart, then returns the Messenger binder through which the activity
     * sends its stop, resume and back messages.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.logInfo("FxBgExportService", "FxBgExportService.onBind() is called~  intent:" + intent);
        initFromIntent(intent);
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logInfo("FxBgExportService", "FxBgExportService.onUnbind() is called~  intent:" + intent);
        return super.onUnbind(intent);
    }

    /**
     * Creates the VideoPlayer with bgExportHandler so its state messages reach this service, sizes
     * its view to the fitted size, and makes it invisible with alpha 0. The view is attached to
     * the overlay only for software encoding, and FxManager is given the export size, not the view
     * size.
     */
    private void initViews() {
        glContainer = (RelativeLayout) rootView.findViewById(R.id.rl_fx_openglview);
        needsViewInit = true;
        FxManager.initFxManager();

        glView = new VideoPlayer(this, bgExportHandler);
        glView.setExportName(exportName);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                glWidth, glHeight);

        glView.getView().setLayoutParams(lp);
        glView.getView().setVisibility(View.VISIBLE);

        FxManager.setScreenSize(glExportWidth, glExportHeight);
        glView.getView().setAlpha(0);
        if (!FxConfig.videoHwEncodeEnable) {
            glContainer.addView(glView.getView());
        }

        exportLayout = (RelativeLayout) rootView.findViewById(R.id.fm_export);

        progressBar = (ProgressBar) rootView.findViewById(R.id.ProgressBar_circular);
        progressText = (TextView) rootView.findViewById(R.id.ProgressBar_circular_text);
        exportTipsText = (TextView) rootView.findViewById(R.id.tv_export_tips);
        if (exportQuality == 3) {
            TextView tv_export_1080p_tips = (TextView) rootView.findViewById(R.id.tv_export_1080p_tips);
            tv_export_1080p_tips.setVisibility(View.VISIBLE);
        }

        cancelButton = (Button) rootView.findViewById(R.id.bt_export_cancel);
        backstageButton = (Button) rootView.findViewById(R.id.bt_export_backstage);
        backstageButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        backstageButton.getPaint().setAntiAlias(true);
        if (SettingsUtil.getBackstageButtonState(context, 0) == 0) {
            backstageButton.setVisibility(View.VISIBLE);
        } else {
            backstageButton.setVisibility(View.GONE);
        }
        // Cancel goes through stopExport, so it needs two taps within a second to abort.
        View.OnClickListener exportOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("FxBgExportService", "bt_export_cancel.onClick is called~");
                JSONObject info = new JSONObject();
                try {
                    info.put("片段数", mediaDatabase.getClipArray().size());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                stopExport();
            }
        };
        cancelButton.setOnClickListener(exportOnClickListener);
        backstageButton.setVisibility(View.GONE);
        // Sends the user to the home screen while the export continues behind the overlay.
        backstageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitToHome(false);
            }
        });

        fullContextText = (TextView) rootView.findViewById(R.id.tv_full_context);
        fullContextTexts = this.getResources().getStringArray(R.array.text_full_context);
        startTextRotation();
    }

    private Runnable textRotationRunnable;

    /**
     * Posts the runnable at once; each run sends message 1000 to show the next tip and reposts
     * itself five seconds later.
     */
    private void startTextRotation() {
        Logger.logDebug("FxBgExportService", fullContextTexts.length + "1");
        // Posts itself again every five seconds until onDestroy removes it.
        textRotationRunnable = new Runnable() {

            @Override
            public void run() {
                Logger.logDebug("FxBgExportService", fullContextTexts.length + "2");
                Message msg = new Message();
                msg.what = 1000;
                bgExportHandler.sendMessage(msg);
                bgExportHandler.postDelayed(this, 5 * 1000);
            }
        };
        bgExportHandler.post(textRotationRunnable);
    }

}
