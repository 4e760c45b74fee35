package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.google.android.gms.ads.AdView;
import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.ads.InterstitialAdHelper;
import com.pribelio.starmagic.bean.DimensionInfo;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.materialdownload.DownloadListener2;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.AdPolicy;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.SystemRuntimeInfo;
import com.pribelio.starmagic.view.HorizontalListView;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.MediaPin;
import hl.productor.player.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

public class EditorActivity extends BaseActivity implements View.OnTouchListener,
        PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, DownloadListener2 {

    public static int screenWidth;
    public static int screenHeight;
    public static Context appContext;
    public static Bitmap cachedBitmap = null;
    public static int[] iconResIds = {
            R.drawable.icon_music_local,
            R.drawable.icon_effect_none
    };
    public static int[] backgroundOptionLabels = {
            R.string.music_preload_loacal,
            R.string.effectnone
    };
    public static int currentClipIndex = 0;
    public static int currentTrackIndex = 0;
    public static boolean autoPlay = true;
    int glWidth;
    int glHeight;
    private RelativeLayout floatContainer;
    private LinearLayout bottomBar;
    private RelativeLayout playerContainer;
    private MSeekbarNew progressSeekBar;
    private Button actionButton;
    private Button exportButton;
    private boolean fullscreenLaunched;
    private boolean isLoaded;
    private Handler delayHandler;
    private HorizontalListView effectListView;
    private SlidingFxAdapter effectAdapter3;
    private AdView adView;
    private EditorEventListener eventListener;
    private long lastClickTime;
    private long lastTouchTime;
    private boolean clipTypeFlag;
    private VideoPlayer player;
    private ClipTimeline playerController;
    private MediaDatabase mediaDatabase;
    private int exportFormat;
    private PowerManager.WakeLock wakeLock;
    private boolean hasWindowFocus;
    private boolean clickSuppressed;
    Dialog loadingDialog;
    private boolean clipDeleted;
    private boolean hasShownStartupDialog;
    boolean isPending;
    private boolean needsReload;
    final Handler uiHandler;
    boolean initialized;
    int fadeInFrames;
    int glOriginHeight;
    int cropX;
    int cropY;
    int cropWidth;
    int columnIndex;
    private boolean hasLaidOut;
    Dialog exportDialog;
    boolean backgroundExport;
    boolean exportActive;
    boolean effectFilterFlag;

    /**
     * Message keys 6 to 9 refresh the theme adapter. All other keys are ignored.
     */
    private class EditorEventListener implements MessageListener {
        @Override
        public void onMessage(MessageEnvelope message) {

                switch (message.getKey()) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        EditorActivity.this.refreshThemeAdapter();
                        break;
                    default:
                        break;
                }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        FxConfig.appInBackground = false;
        InterstitialAdHelper.getInstance(this);
        InterstitialAdHelper.updateContext(this);
        clickSuppressed = false;
        VideoEditorApplication.getInstance().editorActivity = this;
        Logger.logInfo("TimeTag", "EditorActivity.onResume begin");
        Logger.logInfo("EditorActivity", "onResume=====");
        SystemRuntimeInfo.logMemoryInfo("EditorActivity onResume before:");
        // During an export the rest of resume is skipped, so the wake lock, auto play and ad view
        // are left as they are.
        if (this.exportActive) {
            return;
        }

        if (wakeLock != null) {
            wakeLock.acquire();
        }

        // Auto play on resume needs a non-zero view size, no fullscreen launch or pending load, no
        // new camera clip and no visible export dialog.
        if (currentClipIndex != 0 && currentTrackIndex != 0 && !fullscreenLaunched && !isLoaded
                && !EditorChooseActivityTab.cameraClipAdded
                && (exportDialog == null || !exportDialog.isShowing())) {
            if (playerController == null) {
                if (player != null) {
                    player.setClipRange(0,
                            mediaDatabase.getClipArray().size() - 1);
                    playerController = new ClipTimeline(this, player, uiHandler);
                }
            }

            // A visible loading dialog disables auto play.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                autoPlay = false;
            } else {
                autoPlay = true;
            }
            if (!this.exportActive && autoPlay && !this.player.isPlaying()) {
                togglePlayback(this.player.isPlaying(), true);
            }
        }
        if (player != null) {
            player.setActive(true);

        }

        // isLoaded makes playback restart once on resume. It is then reset.
        if (isLoaded) {
            if (player != null) {

                if (!player.isPlaying()) {
                    togglePlayback(player.isPlaying(), true);
                }
            }

            isLoaded = false;
        }
        SystemRuntimeInfo.logMemoryInfo("EditorActivity onResume after:");
        Logger.logInfo("TimeTag", "EditorActivity.onResume end");
        updateWatermarkState();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * When the watermark has been removed, the watermark button is hidden and any loading dialog
     * is dismissed. The success toast is shown only once, as tracked by the stored flag.
     */
    private void updateWatermarkState() {
        if (AdUtils.isWatermarkRemoved(appContext)) {
            actionButton.setVisibility(View.GONE);
            if (this.loadingDialog != null) {
                if (this.loadingDialog.isShowing()) {
                    this.loadingDialog.dismiss();
                }
                this.loadingDialog = null;
            }
            if (!AdUtils.isWatermarkTipShown(appContext)) {
                ToastHelperV2.show(getString(R.string.remove_watermark_success));
                AdUtils.setWatermarkTipShown(appContext, true);

            }
        }

    }

    @Override
    public void onStop() {
        Logger.logInfo("TimeTag", "EditorActivity.onStop begin");
        super.onStop();
        // During an export the player stays active and services keep running.
        if (this.exportActive) {
            return;
        }
        if (player != null) {
            this.player.setActive(false);

            // The surface is cleared only when the config asks for it and the player has a view.
            if (true == FxConfig.clearSurfaceOnStop && this.player.getView() != null) {
                HLRenderThread.clearSurface();
            }
        }

        SystemRuntimeInfo.logMemoryInfo("EditorActivity onStop before:");
        Logger.logInfo("VIDEOEDIT", "EditorActivity onStop");
        stopAllServices();
        Logger.logInfo("ClearVideoPath", "EditorActivity.onStop");

        SystemRuntimeInfo.logMemoryInfo("EditorActivity onStop after:");
        Logger.logInfo("TimeTag", "EditorActivity.onStop end");

    }

    /**
     * A click within 1000 ms of the last accepted click counts as rapid. The timestamp moves only
     * on accepted clicks, so a stream of taps stays suppressed until there is a full one-second
     * gap. A zero or negative gap, as from a clock change, is accepted.
     */
    public boolean isRapidClick() {
        boolean isRapid = false;

        long currentClickTime = System.currentTimeMillis();
        if (0 < (currentClickTime - this.lastClickTime)
                && (currentClickTime - this.lastClickTime) < 1000) {
            isRapid = true;
        } else {
            this.lastClickTime = currentClickTime;
        }
        return isRapid;
    }

    /**
     * Works the same as isRapidClick, with its own timestamp for touches.
     */
    public boolean isRapidTouch() {
        boolean isRapid = false;

        long currentTouchTime = System.currentTimeMillis();
        if (0 < (currentTouchTime - this.lastTouchTime)
                && (currentTouchTime - this.lastTouchTime) < 1000) {
            isRapid = true;
        } else {
            this.lastTouchTime = currentTouchTime;
        }
        return isRapid;
    }

    /**
     * Returns {type, width, height} for the player view. With no database or no clip list it
     * returns type 0 and the current static width and height unchanged, so callers can always read
     * three entries.
     */
    private int[] computeViewSize() {
        float oriWidthHeightScale = 0f;
        float widthHeightScale = 0f;
        float aspectRatio = 0f;
        if (mediaDatabase == null) {
            return new int[]{0, currentClipIndex, currentTrackIndex};
        }

        ArrayList<MediaClip> mediaClips = mediaDatabase.getClipArray();
        if (mediaClips == null) {
            return new int[]{0, currentClipIndex, currentTrackIndex};
        }

        int type = 0;
        int viewWidth = currentClipIndex;
        int viewHeight = currentTrackIndex;
        int viewMode = 0;
        {// 处理模板的宽高变化
            Object[] objArray = mediaDatabase.getClipType();
            type = (Integer) objArray[0];
            ArrayList dimensions = (ArrayList) objArray[1];
            clipTypeFlag = (Boolean) objArray[2];
            // 点击模板时视频尺寸控制
            viewMode = mediaDatabase.videoMode;
            // A mode of -1, or a theme whose id is above 1 that does not support size 3, takes its
            // mode from the clip type: types 0 and 1 give 0, type 2 gives 2, and type 3 gives 1.
            if (viewMode == -1
                    || ((null != mediaDatabase.getFxThemeU3DEntity() && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1) && !mediaDatabase
                    .getIsThemeSupportSize(3))) {
                switch (type) {
                    case 0:
                        viewMode = 0;
                        break;
                    case 1:
                        viewMode = 0;
                        break;
                    case 2:
                        viewMode = 2;
                        break;
                    case 3:
                        viewMode = 1;
                        break;
                    default:
                        break;
                }
            }
            // The computed mode is written back only when no theme with a positive id is set.
            // Otherwise the stored mode is kept.
            if (mediaDatabase.getFxThemeU3DEntity() == null || mediaDatabase.getFxThemeU3DEntity().fxThemeId <= 0) {
                mediaDatabase.videoMode = viewMode;
            }

            System.out.println("videoMode:" + mediaDatabase.videoMode);
            int mediaClipsCount = mediaClips.size();
            switch (viewMode) {
                case 0: {
                    if (type == 2) {
                        viewHeight = screenWidth * 9 / 16;
                        viewWidth = screenWidth;
                        break;
                    }
                    FxConfig.keepOriginalRatio = true;
                    viewWidth = cropX;
                    if (dimensions.size() == 0) {
                        break;
                    }
                    int maxOriWidthIndex = 0;
                    oriWidthHeightScale = 0;
                    // Entries with zero width or a non-zero angle are skipped. If every entry is
                    // skipped, index 0 is still used below.
                    for (int i = 0; i < dimensions.size(); ++i) {
                        DimensionInfo dimensionInfo = (DimensionInfo) dimensions.get(i);
                        if (dimensionInfo.width == 0 || dimensionInfo.angle != 0) {
                            continue;
                        }
                        float scale = dimensionInfo.width * 1f / dimensionInfo.height;
                        if (scale > oriWidthHeightScale) {
                            oriWidthHeightScale = scale;
                            maxOriWidthIndex = i;
                        }

                    }

                    DimensionInfo dimensionInfo = (DimensionInfo) dimensions.get(maxOriWidthIndex);
                    // aspectRatio is still 0 here, so this branch always runs. Setting columnIndex
                    // to -1 makes it differ from every type, which forces changeGlViewSizeDynamic
                    // to rebuild the player.
                    if (0 == aspectRatio) {
                        aspectRatio = widthHeightScale = dimensionInfo.width * 1f / dimensionInfo.height;
                        columnIndex = -1;
                    } else if (aspectRatio != oriWidthHeightScale) {
                        widthHeightScale = dimensionInfo.width * 1f / dimensionInfo.height;
                        columnIndex = -1;
                    }
                    if (dimensionInfo.width != 0) {
                        // Height follows the widest clip at the fixed width. For example, a
                        // 1920x1080 clip at a width of 1080 gives 1080 * 1080 / 1920 = 607.
                        viewHeight = dimensionInfo.height * viewWidth / dimensionInfo.width;
                    }
                    // Views flatter than 16:9 are raised to screenWidth * 9 / 16. For example,
                    // 1080 gives 607.
                    if ((float) viewHeight / (float) viewWidth < 1f / 16 * 9) {
                        viewHeight = screenWidth * 9 / 16;
                    }

                    break;
                }
                case 1: {
                    viewHeight = screenWidth;
                    FxConfig.keepOriginalRatio = false;
                    FxConfig.fixedRatio = true;
                    viewWidth = viewHeight;
                    break;
                }
                case 2: {
                    FxConfig.keepOriginalRatio = true;

                    viewHeight = glOriginHeight;
                    if (dimensions.size() == 0) {
                        break;
                    }
                    widthHeightScale = 0;
                    int maxWidthHeightRatioIndex = 0;
                    for (int i = 0; i < dimensions.size(); ++i) {
                        DimensionInfo dimensionInfo = (DimensionInfo) dimensions.get(i);
                        if (dimensionInfo.height == 0) {
                            continue;
                        }
                        float scale = dimensionInfo.width * 1f / dimensionInfo.height;
                        if (scale > widthHeightScale) {
                            widthHeightScale = scale;
                            maxWidthHeightRatioIndex = i;
                        }
                    }
                    DimensionInfo dimensionInfo = (DimensionInfo) dimensions.get(maxWidthHeightRatioIndex);
                    // As in mode 0, aspectRatio is 0 at this point. Resetting columnIndex to -1
                    // forces the player to be rebuilt.
                    if (0 == aspectRatio) {
                        aspectRatio = oriWidthHeightScale = dimensionInfo.width * 1f / dimensionInfo.height;
                        columnIndex = -1;
                    } else if (aspectRatio != widthHeightScale) {
                        oriWidthHeightScale = dimensionInfo.width * 1f / dimensionInfo.height;
                        columnIndex = -1;
                    }
                    if (dimensionInfo.width != 0) {
                        // Width follows the widest clip at the fixed height. For example, a
                        // 1280x720 clip at a height of 900 gives 1280 * 900 / 720 = 1600, which is
                        // then clamped to screenWidth below.
                        viewWidth = dimensionInfo.width * viewHeight / dimensionInfo.height;
                    }
                    break;
                }
                default:
                    break;
            }

            // The view is never larger than the screen in either dimension.
            if (viewWidth > screenWidth) {
                viewWidth = screenWidth;
            }
            if (viewHeight > screenHeight) {
                viewHeight = screenHeight;
            }

            // 特效宽高处理
            if (null != mediaDatabase.getFxThemeU3DEntity() && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1) {
                float ratio = (float) viewWidth / viewHeight;
                viewWidth = screenWidth;
                // The aspect thresholds decide between a square, 4:3 or 16:9 output, always at
                // full screen width. A ratio of 1.0 gives square, 1.33 gives 3:4 of the width, and
                // 1.78 gives 9/16 of the width.
                if (ratio <= 1.1111111111111112) {
                    if (mediaDatabase.getIsThemeSupportSize(3)) {
                        FxConfig.fixedRatio = true;
                        viewHeight = viewWidth;
                    } else {
                        viewHeight = (int) (viewWidth * 3.0 / 4);
                        FxConfig.fixedRatio = true;
                    }
                } else if (ratio <= 1.5555555555555556) {
                    viewHeight = (int) (viewWidth * 3.0 / 4);
                    FxConfig.fixedRatio = true;
                } else {
                    viewHeight = (int) (viewWidth * 9.0 / 16);
                    FxConfig.fixedRatio = true;
                }
            // 字幕模板特效宽高处理
            } else if (!mediaDatabase.squareModeEnabled && mediaDatabase.videoMode != 1
                    && mediaDatabase.titleEntity != null
                    && (mediaDatabase.titleEntity.foldSize > 0)) {
                float ratio = (float) viewWidth / viewHeight;
                viewWidth = screenWidth;
                if (mediaDatabase.titleEntity.foldSize == 1 && viewWidth != viewHeight) {
                    FxConfig.fixedRatio = true;
                    viewHeight = viewWidth;
                } else if (ratio <= 1.1111111111111112) {
                    FxConfig.fixedRatio = true;
                    viewHeight = viewWidth;
                } else if (ratio <= 1.5555555555555556) {
                    viewHeight = (int) (viewWidth * 3.0 / 4);
                    FxConfig.fixedRatio = true;
                    // A 4:3 title layout needs a theme folder whose name ends in "4". Without it
                    // the view falls back to square.
                    File dir = new File(mediaDatabase.titleEntity.themeFilePath + "4");
                    if (!dir.isDirectory()) {
                        viewHeight = viewWidth;
                    }
                } else {
                    viewHeight = (int) (viewWidth * 9.0 / 16);
                    FxConfig.fixedRatio = true;
                    // A 16:9 title layout needs a theme folder whose name ends in "16". Without it
                    // the view falls back to square.
                    File dir = new File(mediaDatabase.titleEntity.themeFilePath + "16");
                    if (!dir.isDirectory()) {
                        viewHeight = viewWidth;
                    }
                }
            } else if (mediaDatabase.getFxU3DEntityList().size() > 0) {
                float ratio = (float) viewWidth / viewHeight;
                // With effect entities present, the width is always screenWidth and only the
                // height shrinks for wider sources.
                viewHeight = screenWidth;
                viewWidth = screenWidth;
                if (ratio <= 1.1111111111111112) {
                    FxConfig.fixedRatio = true;
                    viewWidth = viewHeight;
                } else if (ratio <= 1.5555555555555556) {
                    FxConfig.fixedRatio = true;
                    viewWidth = viewHeight;
                    viewHeight = (int) (viewHeight * 3.0 / 4);
                } else {
                    FxConfig.fixedRatio = true;
                    viewWidth = viewHeight;
                    viewHeight = (int) (viewHeight * 9.0 / 16);
                }
            }

            System.out.println("after videoMode:" + mediaDatabase.videoMode);
            return new int[]{type, viewWidth, viewHeight};
        }
    }

    private void resizeGlViewDefault() {
        changeGlViewSizeDynamic(false);
    }

    /**
     * Rebuilds the VideoPlayer when a reload is requested, when the layout type changed, or when
     * there is no player yet. Otherwise it only drops the controller so it can be recreated below.
     * The static width and height are overwritten from computeViewSize first.
     */
    private void changeGlViewSizeDynamic(boolean needResume) {

        int[] viewSize = computeViewSize();
        int type = viewSize[0];
        currentClipIndex = viewSize[1];
        currentTrackIndex = viewSize[2];

        // The same type as last time means the player may be reused, so pinned media is cleared
        // instead.
        if (columnIndex == type) {
            MediaPin.clear();
        }

        if (needsReload || columnIndex != type || player == null) {
            needsReload = false;
            // The old player view is detached and released before a new one is created, so only
            // one player holds the render surface.
            if (player != null) {
                startPlayback();
                playerContainer.removeView(player.getView());
                player.release();
                player = null;
            }

            Logger.logInfo("ClearVideoPath", "EditorActivity.changeGlViewSizeDynamic");

            FxManager.initFxManager();

            playerController = null;

            player = new VideoPlayer(EditorActivity.this, uiHandler);

            Logger.logInfo("EditorActivity", "changeGlViewSizeDynamic myViewWidth2:" + currentClipIndex
                    + " myViewHeight2:" + currentTrackIndex);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    currentClipIndex, currentTrackIndex);

            player.getView().setLayoutParams(params);

            FxManager.setScreenSize(currentClipIndex, currentTrackIndex);

            player.getView().setVisibility(View.VISIBLE);

            if (VideoEditorApplication.getScreenWidth(appContext, true) * VideoEditorApplication.screenHeight >= 384000) {
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(
                        appContext, 28.0F), DisplayUtil.dpToPx(appContext, 28.0F));
                params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params1.setMargins(
                        0,
                        0,
                        (screenWidth - currentClipIndex) / 2 + DisplayUtil.dpToPx(appContext, 7.0F),
                        (screenWidth - currentTrackIndex) / 2 + DisplayUtil.dpToPx(appContext, 6.0F));
                exportButton.setLayoutParams(params1);
            }

            if (AdPolicy.isAdAllowedInEditor(appContext)) {
                RelativeLayout.LayoutParams layoutParams;
                if (VideoEditorApplication.isSmallScreen()) {
                    layoutParams = new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(appContext, 51.0F),
                            DisplayUtil.dpToPx(appContext, 28.0F));
                } else {
                    layoutParams = new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(appContext, 92.0F),
                            DisplayUtil.dpToPx(appContext, 38.0F));
                }
                if (VideoEditorApplication.getScreenWidth(appContext, true) * VideoEditorApplication.screenHeight == 153600) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.setMargins(0,
                            (screenWidth - currentTrackIndex) / 2 + DisplayUtil.dpToPx(appContext, 6.0F),
                            (screenWidth - currentClipIndex) / 2 + DisplayUtil.dpToPx(appContext, 7.0F), 0);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.setMargins(0, 0, (screenWidth - currentClipIndex) / 2 + DisplayUtil
                            .dpToPx(appContext, 7.0F), (screenWidth - currentTrackIndex) / 2 + DisplayUtil
                            .dpToPx(appContext, 6.0F));
                }
                actionButton.setLayoutParams(layoutParams);
                actionButton.setVisibility(View.VISIBLE);
            }

            // Clip zoom values are kept only when the size change is small. Zoom is cleared when
            // the widths differ after rounding down to a multiple of 16, or the heights differ by
            // 125 or more, or either size is square. For example, 1080 becomes 1072 after
            // rounding, and 1088 stays 1088, so those two widths clear the zoom.
            if (cropWidth != 0 && mediaDatabase != null) {
                if (cropWidth != currentClipIndex || cropY != currentTrackIndex) {
                    if (cropWidth - cropWidth % 16 != currentClipIndex - currentClipIndex % 16
                            || cropY != currentTrackIndex && Math.abs(cropY - currentTrackIndex) >= 125
                            || currentClipIndex == currentTrackIndex || cropWidth == cropY) {

                        mediaDatabase.clearClipZoomValue();
                    }
                }
            }

            // The player view replaces all children of the container. The float container and
            // bottom bar are then brought back above it.
            playerContainer.removeAllViews();
            playerContainer.addView(player.getView());
            floatContainer.bringToFront();
            bottomBar.bringToFront();

            // Remembers the type so the next call can tell whether a rebuild is needed.
            columnIndex = type;
        } else {
            playerController = null;
        }

        Logger.logInfo("OpenGL", "changeGlViewSizeDynamic width:" + currentClipIndex + " height:"
                + currentTrackIndex);

        cropWidth = currentClipIndex;
        cropY = currentTrackIndex;
        // A view that has not been laid out reports 0. In that case the computed size is used.
        glWidth = player.getView().getWidth() == 0 ? currentClipIndex : player.getView().getWidth();
        glHeight = player.getView().getHeight() == 0 ? currentTrackIndex : player.getView().getHeight();

        if (playerController == null) {
            // The clip range spans every clip, so the last index is size - 1. An empty clip list
            // gives an end of -1.
            player.setClipRange(0, mediaDatabase.getClipArray().size() - 1);
            playerController = new ClipTimeline(EditorActivity.this, player, uiHandler);
            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "changeGlViewSizeDynamic");

            // Message 9 asks the handler to resume playback after the reset, and 8 asks for a
            // reset without resuming.
            Message msg = new Message();
            msg.what = (needResume ? 9 : 8);

            uiHandler.sendMessage(msg);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.logInfo("TimeTag", "onWindowFocusChanged begin");
        Logger.logInfo("EditorActivity", "onWindowFocusChanged==============" + hasFocus);
        hasWindowFocus = true;
        if (hasFocus) {
            // The initialized flag makes this block run on only the first focus gain. The
            // container size becomes the base size that mode 0 and mode 2 scale from.
            if (initialized) {
                initialized = false;
                currentClipIndex = this.playerContainer.getWidth();
                currentTrackIndex = this.playerContainer.getHeight();
                this.glOriginHeight = currentTrackIndex;
                this.cropX = currentClipIndex;
                // Once a player exists, its own view size replaces the container size as the
                // current size.
                if (this.player != null) {
                    currentClipIndex = this.player.getView().getWidth();
                    currentTrackIndex = this.player.getView().getHeight();
                }

                hasLaidOut = true;

                Logger.logInfo("EditorActivity", "onWindowFocusChanged glOriginWidth:" + this.cropX
                        + " glOriginHeight:" + this.glOriginHeight);

                if (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1) {
                    changeGlViewSizeDynamic(true);
                } else {
                    changeGlViewSizeDynamic(false);
                }

                if (VideoEditorApplication.autoExport) {
                    fadeInFrames = 0;

                    if (mediaDatabase.getClipArray().size() > 0) {
                        setCurrentClipAt(0, false);

                        progressSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000.0F);
                    }

                    // Plays the project once, then stops and opens the export dialog
                    delayHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!player.isPlaying()) {
                                togglePlayback(player.isPlaying(), true);
                            }

                            delayHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (player.isPlaying()) {
                                        togglePlayback(player.isPlaying(), true);
                                    }
                                    exportFormat = 1;
                                    Logger.logInfo("showExportDialog", "showExportDialog---99999");

                                    startExport();
                                }
                            }, mediaDatabase.getTotalDuration() + 5000);
                        }
                    }, 3000);
                }

                // Theme listeners are registered only once, together with creating the listener.
                if (eventListener == null) {
                    eventListener = new EditorEventListener();
                    registerThemeListeners();
                }

                if (clipDeleted) {
                    clipDeleted = false;

                    DialogUtils.createKeyDialog(appContext,
                            getString(R.string.draftbox_is_null_tip_revert), new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    dialog.dismiss();
                                    return false;
                                }
                            });
                }

            } else if (EditorChooseActivityTab.cameraClipAdded) {
                EditorChooseActivityTab.cameraClipAdded = false;

                mediaDatabase.addCameraClipAudio();// 把刚拍摄的clip加到mediaDatabase

                resizeGlViewDefault();
            }
            EditorChooseActivityTab.cameraClipAdded = false;
            Logger.logInfo("TimeTag", "onWindowFocusChanged end");

            if ((effectListView != null && effectListView.getVisibility() == View.VISIBLE)) {
                effectAdapter3.setShowEditIcon(effectFilterFlag);
                effectAdapter3.notifyDataSetChanged();
            }
            // The auto-play choice runs only once per activity, 300 ms after focus, guarded by
            // hasShownStartupDialog.
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (EditorActivity.this.hasShownStartupDialog) {
                        return;
                    }

                    hasShownStartupDialog = true;
                    if (!SettingsUtil.isAutoPlayEnabled(appContext)) {
                        onPlayStopped();
                    } else {
                        onPlayStarted();
                    }
                }
            }, 300);

        }
    }

    @Override
    protected void onDestroy() {
        Logger.logInfo("TimeTag", "EditorActivity.onDestroy begin");
        stopAllServices();
        MediaPin.releaseMediaPlayer();

        // The bitmap is static, so it is recycled and nulled here, or it would outlive the
        // activity.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        dismissProgressDialog();
        super.onDestroy();

        Logger.logInfo("ClearVideoPath", "EditorActivity.onDestroy");
        // Pinned media is kept when the clip state is 4. Otherwise it is cleared.
        if (ClipStats.getState() != 4) {
            MediaPin.clear();
        }

        Logger.logInfo("TimeTag", "EditorActivity.onDestroy end");
        if (adView != null) {
            adView.destroy();
        }
    }

}
