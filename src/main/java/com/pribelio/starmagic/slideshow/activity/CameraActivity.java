/*
 * Runs a camera screen that records video clips or takes photos, and lets the user pick a filter,
 * background music and a capture size before passing the captured files on. startPreview opens the
 * camera, reads its supported sizes into the size lists and starts the preview on the shared
 * SurfaceTexture. Recording through startRecordVideos and photo capture through jpegCallback both
 * append to three index-aligned lists (capturedPaths, filterIds, soundEntities), which the OK
 * button later packs into a result or into a MediaDatabase for the editor. The flags recording,
 * capturing, switchingCamera, previewing and leaving are shared state that gate which steps may
 * run, and because startPreview is also called from worker threads, the UI updates it triggers are
 * posted to uiHandler. The stop and back paths release the camera, player, wake lock and battery
 * receiver, and the next resume and window focus rebuild them.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.CaptureClipAdapter;
import com.pribelio.starmagic.adapter.DpiAdapter;
import com.pribelio.starmagic.adapter.FilterAdapter;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.clip.FxFilterEntity;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.media.MediaScanner;
import com.pribelio.starmagic.image.BitmapProcessor;
import com.pribelio.starmagic.service.CaptureAudioService;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.PopupWindowHelper;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.CameraSizeComparator;
import com.pribelio.starmagic.util.CameraUtil;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.NumberUtil;
import com.pribelio.starmagic.util.OrientationListener;
import com.pribelio.starmagic.util.PermissionUtils;
import com.pribelio.starmagic.util.PreviewSize;
import com.pribelio.starmagic.util.ScreenOrientation;
import com.pribelio.starmagic.view.HorizontalListView;
import com.pribelio.starmagic.view.RotateImageView;
import com.pribelio.starmagic.view.RotateViewGroup;
import com.xvideostudio.videoeditor.activity.Tools;

import hl.productor.view.VideoPlayer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

/**
 * Acts as its own click handler and gesture listener. The gesture callbacks below all return false
 * or do nothing, so the GestureDetector it feeds never reports an event as consumed.
 */
@SuppressLint("ResourceAsColor")
public class CameraActivity extends BaseActivity implements GestureDetector.OnGestureListener,
        View.OnClickListener {
    /**
     * Preview dimensions in portrait terms: the camera preview size with width and height swapped,
     * each capped by the screen. Replaced on every successful startPreview. Because it is static,
     * the value is shared by all instances.
     */
    public static PreviewSize previewSize;
    /**
     * Surface that startPreview attaches the camera to. It is set through setSurfaceTexture, and
     * every startPreview call in this class passes this field.
     */
    public static SurfaceTexture previewTexture;
    /**
     * Becomes true in setSurfaceTexture and false in resetCaptureState and when the screen stops.
     * The preview thread started on window focus polls it every 100 ms before it opens the camera.
     */
    public static boolean surfaceAvailable = false;
    // 屏幕的宽和高
    private int screenWidth;
    private int screenHeight;
    // 短边和长边
    private int shortSide;
    /**
     * Taken from the display at creation and never swapped on rotation. They size the video player
     * view and the effect renderer, and they guide the choice of camera preview size.
     */
    private int longSide;
    private View rootView;

    // 录制按钮，切换录制状态
    private RotateImageView toggleButton;
    // 已录制个数
    private TextView countTipsView;

    // 关闭返回箭头
    private RotateImageView backArrow;
    // 闪光灯按钮
    private RotateImageView flashlightButton;
    // 切换摄像头按钮
    private RotateImageView switchShootButton;
    // 更多按钮，用于展示和隐藏分辨率浮动列表
    private RotateImageView moreButton;
    // 录制和缩放布局，用于旋转操作
    private RotateViewGroup recRotateLayout;
    // 录制提示、录制时长
    private LinearLayout recDurationLayout, zoomLayout;
    private ImageView recMarkerView;
    private TextView durationView, zoomView;

    // 顶部和底部的整体布局
    private LinearLayout navigationLayout, bottomLayout;
    // 滤镜按钮
    private RotateImageView filterButton;
    // 配乐按钮
    private RotateImageView musicButton;
    // 片段按钮
    private RotateViewGroup clipRotateLayout;
    private RotateImageView clipButton;
    // 直接制作按钮，生成视频并跳转到编辑界面
    private RotateImageView okButton;

    // 视频和图片的切换布局
    private LinearLayout captureModeLayout;
    // 视频模式和图片模式按钮
    private Button videoModeButton;
    private Button photoModeButton;

    // 分辨率浮动列表，展示支持的分辨率列表
    private RelativeLayout dpiFloatLayout;
    private LinearLayout dpiLayout;
    private ListView dpiListView;
    /**
     * Backs the size list. startPreview and switchCaptureMode refill it through setItems, passing
     * 0 with video labels and 1 with photo labels, together with the current camera index.
     */
    private DpiAdapter dpiAdapter;

    // 滤镜和片段浮动列表相关控件
    private PopupWindow toolboxPopup;
    private HorizontalListView fxListView;
    private HorizontalListView clipListView;
    private TextView noPictureTipView;
    private GestureDetector gestureDetector;
    /**
     * Shows capturedPaths in the clip list. setRecordingUi reads its count to decide whether the
     * OK button is enabled.
     */
    private CaptureClipAdapter clipAdapter;

    // EditorRenderView
    private RelativeLayout fxGlViewLayout;

    private final int maxZoomPercent = 100;

    private VideoPlayer videoPlayer = null;
    /**
     * Timeline that drives videoPlayer from mediaDatabase. It is created in onWindowFocusChanged
     * and prepared again whenever a filter is chosen, so the live preview picks up that filter.
     */
    private ClipTimeline editorController = null;

    /**
     * Project that feeds the preview renderer. It is rebuilt on each window focus gain with a
     * single transparent image clip, replaced by the project the music screen returns with its
     * mute flag, and rebuilt from the captures when the OK button opens the editor.
     */
    private MediaDatabase mediaDatabase = null;
    /**
     * Open camera or null. It is opened only in startPreview and released on stop, on back and
     * when switching cameras.
     */
    private Camera camera = null;

    /**
     * Video sizes of the open camera after sorting and removeBadSize. When the camera reports no
     * video sizes, the preview sizes are used instead.
     */
    public List<Camera.Size> supportedVideoSizes = new ArrayList<Camera.Size>();
    public List<Camera.Size> supportedPictureSizes = new ArrayList<Camera.Size>();
    /**
     * Size passed to MediaRecorder.setVideoSize. startPreview first resets it to the first offered
     * option, then the saved setting may override it, and a pick from the size list overrides it
     * again.
     */
    public PreviewSize videoPreviewSize;
    public PreviewSize photoPreviewSize;

    /**
     * Holds the supported flash modes last read by applyFlashMode.
     */
    List<String> resolutionLabels;

    /**
     * At most this many video sizes are offered, but the limit applies only when the camera
     * supports more sizes than this.
     */
    public final int videoSizeLimit = 3;
    public final int photoSizeLimit = 3;
    /**
     * Index used to open the camera, to look up the CamcorderProfile and to load and save the size
     * settings. The switch button alternates it between 0 and 1.
     */
    private int cameraIndex = 0; // 当前摄像头索引
    private MediaRecorder mediaRecorder;
    private File captureDir;
    /**
     * Temporary file the recorder writes into. saveRecordedVideo renames it to a timestamped name
     * in the capture directory.
     */
    private File tempVideoFile;

    /**
     * Milliseconds shown in the duration label. It grows by 100 on each recordTicker run, and it
     * is recomputed from the clip durations when a clip is removed or when the OK button builds
     * the editor project.
     */
    private int totalDuration = 0; // 拍摄总时长
    /**
     * True once startPreview has configured and started the camera. It is cleared when the camera
     * is released, so the next startPreview opens a new one.
     */
    public boolean previewing = false;
    private boolean recording = false; // 是否录制状态（录制过程中不能大部分切换）
    private boolean capturing = false; // 是否正在拍照（拍照过程中不能切换到录制）
    private boolean switchingCamera = false; // 是否正在切换前后置摄像头

    final String logTag = "CameraActivity";
    /**
     * Filter position recorded with each new capture. applyFilterToClip overwrites it on every
     * call.
     */
    private int filterIndex = 0;
    /**
     * Set in onBackPressed and cleared in onResume. While it is true, startPreview returns at
     * once, so a pending preview thread cannot reopen the camera during exit.
     */
    private boolean leaving = false;

    /**
     * Captured files in capture order. filterIds and soundEntities hold one entry per path at the
     * same index, and the OK button reads all three by that index, so the lists must grow and
     * shrink together.
     */
    private ArrayList<String> capturedPaths = new ArrayList<String>();
    private ArrayList<Integer> filterIds = new ArrayList<Integer>();
    private List<SoundEntity> soundEntities = new ArrayList<SoundEntity>();

    /**
     * Asks the next focused window to build the video player, the timeline and the preview thread.
     * It is raised in bindViews and again after the screen stops.
     */
    private boolean pendingInit = false;
    /**
     * Intent action this screen started with. When it is null, the OK button returns the captures
     * to the caller; otherwise the OK button opens the editor itself.
     */
    private String action;
    private OrientationListener orientationListener;

    /**
     * Pair from getVideoAngles for the current recording. Element 0 is the back-camera angle or
     * the mirrored front angle; element 1 is the unmirrored front angle, or 0 for a back camera.
     */
    private int[] videoAngles = new int[] {};
    /**
     * Music picked on the music screen. When it is set, recording starts the audio service first,
     * and each new video stores this sound next to its path.
     */
    private SoundEntity selectedSound;
    private CaptureAudioService audioService;

    private boolean hasFlash = false; // 手机是否具备拍照闪光灯功能
    private boolean flashOn = false; // 手机闪光灯开关状态
    /**
     * Set while a flash change and its one-second recheck are pending. While it is set,
     * updateFlashIcon returns flashModeIniting instead of touching the camera.
     */
    private boolean flashBusy = false;
    /**
     * Sentinel that applyFlashMode returns when none of the lit flash modes is supported. onClick
     * compares against it to choose a toast.
     */
    private String flashModeNone = "FLASH_MODE_NONE";
    /**
     * Sentinel that updateFlashIcon returns while an earlier flash change is still pending.
     */
    private String flashModeIniting = "FLASH_MODE_INITTING";
    /**
     * Device rotation rounded to a multiple of 90 by orientationCallback, or -1 until the first
     * orientation event. getVideoAngles uses it to compute the recorder rotation.
     */
    private int orientationDegrees = -1; // 手机方向
    private ScreenOrientation orientation = ScreenOrientation.PORTRAIT;

    private final int lowBatteryLevel = 15; // 最低电量，不高于15%电量时将关闭闪光灯
    /**
     * Keeps the screen bright while the screen is resumed. updateCameraState(false) acquires it
     * and updateCameraState(true) releases it.
     */
    private PowerManager.WakeLock wakeLock = null;
    private boolean videoMode = true; // 当前模式是否为视频模式(注意：视频与拍照切换时是先切换按钮状态，再执行切换)
    /**
     * Set for one second after each handled orientation change. Changes that arrive during that
     * second are dropped, not queued.
     */
    private boolean orientationChanging = false; // 方向切换操作过程中的限制标志
    // 已录制个数、使用滤镜个数、使用配乐个数
    private int recordedCount = 0;
    /**
     * Only saveRecordedVideo changes these, and only for videos: recordedFilterCount rises when
     * filterIndex is above 0 and recordedSoundCount when a sound is selected. Photos leave all
     * three counters unchanged.
     */
    private int recordedFilterCount = 0;
    private int recordedSoundCount = 0;

    private List<Camera.Size> videoSizeOptionsUnusedGuard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logInfo(logTag, "onCreate begin");
        super.onCreate(savedInstanceState);
        action = this.getIntent().getAction();

        // The callback turns raw rotation events into calls to applyOrientation. The listener
        // itself is enabled in onResume and disabled in onPause.
        orientationListener = new OrientationListener(this, orientationCallback);

        // The display size is read once. shortSide and longSide do not depend on the current
        // rotation: a 1080 by 1920 display gives 1080 and 1920 in either orientation.
        Display mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = mDisplay.getWidth();
        screenHeight = mDisplay.getHeight();
        shortSide = Math.min(screenHeight, screenWidth);
        longSide = Math.max(screenHeight, screenWidth);

        rootView = LayoutInflater.from(this).inflate(
                R.layout.activity_camera, null);
        setContentView(rootView);
        gestureDetector = new GestureDetector(this, this);
        // 初始化控件
        bindViews();
        // 绑定各个模块的监听器（按钮以及各种回调）
        bindClickListeners();
        // 准备拍摄所使用的临时目录
        prepareCaptureDir();
        // 初始化滤镜列表
        initToolbox();
    }

    /**
     * Fades and scales the size panel around its centre over 200 ms. Showing goes from scale 0.8
     * and alpha 0 to full; hiding runs the reverse. The more button is disabled while the
     * animation runs, and afterwards its selected state mirrors whether the panel is shown, which
     * onClick reads to toggle the panel.
     */
    private void animateDpiPanel(final boolean show) {
        AnimationSet animSet = new AnimationSet(true);
        final float scaleFrom = !show ? 1f : 0.8f;
        final float scaleTo = !show ? 0.8f : 1f;
        final float alphaFrom = !show ? 1f : 0f;
        final float alphaTo = !show ? 0f : 1f;

        AlphaAnimation alphaAnim = new AlphaAnimation(alphaFrom, alphaTo);
        ScaleAnimation scaleAnim = new ScaleAnimation(scaleFrom, scaleTo,
                scaleFrom, scaleTo, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        animSet.addAnimation(alphaAnim);
        animSet.addAnimation(scaleAnim);

        animSet.setDuration(200);
        animSet.setFillAfter(true);
        animSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The panel must be visible for a show animation to be seen; when hiding, it is
                // visible already.
                dpiLayout.setVisibility(View.VISIBLE);
                moreButton.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation drops the fill-after transform, so the final visibility
                // is set explicitly afterwards.
                dpiLayout.clearAnimation();
                dpiLayout.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
                moreButton.setSelected(true);

                if (!show) {
                    dpiLayout.setVisibility(View.INVISIBLE);
                    moreButton.setSelected(false);
                }
            }
        });

        dpiLayout.startAnimation(animSet);
    }

    /**
     * Builds the labels on the calling thread, which may be a worker thread inside startPreview,
     * and posts only the adapter update to the UI thread. videoSizeOptions is rebuilt on every
     * call, but the visible list changes only while in video mode.
     */
    private void updateVideoDpiList() {
        final List<String> labels = buildVideoSizeLabels();
        if (videoMode) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    dpiAdapter.setItems(labels, 0, cameraIndex);
                    moreButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Photo-mode counterpart of updateVideoDpiList. photoSizeOptions is rebuilt on every call, but
     * the visible list changes only while in photo mode.
     */
    private void updatePhotoDpiList() {
        final List<String> labels = buildPhotoSizeLabels();
        if (!videoMode) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    dpiAdapter.setItems(labels, 1, cameraIndex);
                    moreButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * Matches on height alone unless exactMatch is set; then the first entry with the same height
     * must also match the width. With 1280×720 in the list, 960×720 counts as present when
     * exactMatch is false and absent when it is true. A null or empty list returns false.
     */
    private boolean containsSize(List<Camera.Size> sizeList, Camera.Size sizeItem, boolean exactMatch) {
        if (sizeList == null || sizeList.size() == 0) {
            return false;
        }
        int count = sizeList.size();
        for (int i = 0; i < count; i++) {
            Camera.Size size = sizeList.get(i);

            if (sizeItem.height == size.height) {
                return exactMatch ? (sizeItem.width == size.width) : true;
            }
        }
        return false;
    }

    /**
     * Sizes behind the labels last built by buildVideoSizeLabels. startPreview takes element 0 as
     * the default video size, so the list must hold at least one size by then, or the preview
     * setup fails into its catch.
     */
    List<Camera.Size> videoSizeOptions = new ArrayList<Camera.Size>();
    List<Camera.Size> photoSizeOptions = new ArrayList<Camera.Size>();

    /**
     * When the camera offers more than videoSizeLimit sizes, it walks the preset targets from
     * largest to smallest, takes CameraUtil.findClosestSize for each, keeps the result unless that
     * height was already chosen, and stops at three. Otherwise every supported size is used.
     * Labels read width×height with the multiplication sign, the separator that startPreview and
     * the size-list click handler split on.
     */
    private List<String> buildVideoSizeLabels() {
        List<String> labels = new ArrayList<String>();
        int length = supportedVideoSizes.size();

        int i;

        final int[][] optimalVideoSizeList = {
                {1280, 720}, // 720p
                {864, 480},
                {800, 480}, // 5:3

                {720, 480}, // D1
                {640, 480}, // VGA
                {480, 320}, // HVGA
                {352, 288}, // CIF
                {320, 240}, // QVGA
                {176, 144} // QCIF
        };

        // Cleared first, so options from a previous camera do not survive a camera switch.
        videoSizeOptions.clear();

        // With three or fewer supported sizes, the preset matching is skipped and the loop below
        // fills the options from all of them.
        if (videoSizeLimit < length) {
            int validCount = 0;
            int optimalSizeLen = optimalVideoSizeList.length;

            for (i = 0; i < optimalSizeLen; i++) {
                Camera.Size bestSize = CameraUtil.findClosestSize(supportedVideoSizes,
                        optimalVideoSizeList[i][0], optimalVideoSizeList[i][1]);

                // Two presets can resolve to the same supported height; for example, 864×480 and
                // 800×480 on a camera with a single 480-line size. The repeat is skipped and does
                // not count towards the limit.
                if (containsSize(videoSizeOptions, bestSize, false)) {
                    continue;
                }
                videoSizeOptions.add(bestSize);
                ++validCount;

                if (validCount >= videoSizeLimit)
                    break;
            }
        }

        // Uses the preset picks when there are any; otherwise uses all supported sizes.
        List<Camera.Size> originSizeList = videoSizeOptions.size() > 0 ? videoSizeOptions
                : supportedVideoSizes;

        length = originSizeList.size();

        for (i = 0; i < length; i++) {
            Camera.Size size = originSizeList.get(i);
            String dpiText = "" + size.width + "\u00d7" + size.height;

            // In the fallback case, this copies each supported size whose height is new into the
            // options. When the preset picks are used, every entry is already present.
            if (!containsSize(videoSizeOptions, size, false)) {
                videoSizeOptions.add(size);
            }

            labels.add(dpiText);
        }

        return labels;
    }

    /**
     * Applies the same selection as buildVideoSizeLabels to the picture sizes, with a preset table
     * that starts at larger photo resolutions and its own limit of three.
     */
    private List<String> buildPhotoSizeLabels() {
        List<String> labels = new ArrayList<String>();
        int length = supportedPictureSizes.size();

        int i;

        final int[][] optimalPictureSizeList = {
                {3264, 2448}, // 800万像素
                {2592, 1944}, // 500万像素
                {2048, 1536}, // 300万像素
                {1920, 1080}, // 1080p
                {1280, 720}, // 720p
                {720, 480}, // D1
                {640, 480}, // VGA
                {480, 320}, // HVGA
                {352, 288}, // CIF
                {320, 240}, // QVGA
                {176, 144} // QCIF
        };

        photoSizeOptions.clear();

        // With three or fewer picture sizes, all of them are offered unchanged.
        if (photoSizeLimit < length) {
            int validCount = 0;
            int optimalSizeLen = optimalPictureSizeList.length;

            for (i = 0; i < optimalSizeLen; i++) {
                Camera.Size bestSize = CameraUtil.findClosestSize(supportedPictureSizes,
                        optimalPictureSizeList[i][0], optimalPictureSizeList[i][1]);

                if (containsSize(photoSizeOptions, bestSize, false)) {
                    continue;
                }
                photoSizeOptions.add(bestSize);
                ++validCount;

                if (validCount >= photoSizeLimit)
                    break;
            }
        }

        final List<Camera.Size> originSizeList = photoSizeOptions.size() > 0 ? photoSizeOptions
                : supportedPictureSizes;

        length = originSizeList.size();

        for (i = 0; i < length; i++) {
            Camera.Size size = originSizeList.get(i);
            String dpiText = "" + size.width + "\u00d7" + size.height;

            if (!containsSize(photoSizeOptions, size, false)) {
                photoSizeOptions.add(size);
            }
            labels.add(dpiText);
        }

        return labels;
    }

    /**
     * Selects the index that CameraUtil.findBackCameraId returns, and clears the preview, surface
     * and flash flags as well as the shared clip duration cache. It runs at startup and again from
     * onDestroy.
     */
    void resetCaptureState() {
        // 默认启动的时候用的后置摄像头
        cameraIndex = CameraUtil.findBackCameraId();

        previewing = false;
        surfaceAvailable = false;
        flashOn = false;

        CaptureClipAdapter.durationCache.clear();
    }

    /**
     * Must run before any recording, because startRecordVideos creates its temporary file in
     * captureDir.
     */
    void prepareCaptureDir() {
        resetCaptureState();

        String dirPath = StoragePaths.getCaptureDir();
        captureDir = new File(dirPath);
    }

    /**
     * Shared callback for every autoFocus call in this class; the focus result is ignored.
     */
    private static Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };

    /**
     * Hides every control that must not be used during a recording and restores them afterwards.
     * On restore, the count label shows capturedPaths.size(), and the OK button is enabled only
     * when the clip adapter holds at least one clip.
     */
    public void setRecordingUi(boolean start) {
        if (start) {
            // 录制状态时，隐藏左上角关闭、闪光灯、音乐等按钮、录制次数和发布
            toggleButton.setSelected(true);
            backArrow.setVisibility(View.INVISIBLE);
            flashlightButton.setVisibility(View.INVISIBLE);
            filterButton.setVisibility(View.INVISIBLE);
            musicButton.setVisibility(View.INVISIBLE);
            clipButton.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.INVISIBLE);
            countTipsView.setVisibility(View.INVISIBLE);
            switchShootButton.setVisibility(View.INVISIBLE);
            moreButton.setVisibility(View.INVISIBLE);

            if (recDurationLayout.getVisibility() != View.VISIBLE) {
                recDurationLayout.setVisibility(View.VISIBLE);
            }
            recMarkerView.setVisibility(View.VISIBLE);
        } else {
            // 停止录制后，恢复左上角关闭、闪光灯、音乐等按钮、录制次数和发布
            toggleButton.setSelected(false);
            backArrow.setVisibility(View.VISIBLE);
            flashlightButton.setVisibility(View.VISIBLE);
            filterButton.setVisibility(View.VISIBLE);
            musicButton.setVisibility(View.VISIBLE);
            clipButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            countTipsView.setVisibility(View.VISIBLE);
            switchShootButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);

            recMarkerView.setVisibility(View.INVISIBLE);
            countTipsView.setVisibility(View.VISIBLE);
            countTipsView.setText("" + capturedPaths.size());

            if (clipAdapter.getCount() == 0) {
                okButton.setEnabled(false);
            } else {
                okButton.setEnabled(true);
            }
        }
    }

    /**
     * 开始拍摄（录制模式）
     * 
     * @param startRecord
     */
    public boolean startRecordVideos(boolean startRecord) {
        // With true, it opens the camera if needed, checks free space, configures and starts
        // MediaRecorder, and starts the tick timer. With false, it stops the recorder, saves the
        // file as a clip and restores the preview UI. Callers pass !recording, so every call
        // toggles the state. The return value tells whether starting, or saving, succeeded.
        Logger.logInfo(logTag, "CameraActivity.startRecordVideos startRecord:" + startRecord);

        // An earlier failed preview may have left no camera. Clearing previewing makes
        // startPreview open one.
        if (startRecord) { // 录制录制准备工作
            if (camera == null) {
                previewing = false;
                startPreview(previewTexture);
            }

            if (camera == null) {
                ToastHelperV2.showResId(R.string.camera_recording_failed);
                return false;
            }

            // Free space on the primary or secondary storage, whichever the application setting
            // selects. For example, 8 MB refuses to record, 30 MB records with a warning, and 60
            // MB records silently.
            double freeMemory = FileUtil.getFreeSpaceMb(Tools
                    .getStoragePath(VideoEditorApplication.isSecondaryStorage() ? 2 : 1));

            // 内存低于10m不可用
            if (freeMemory < 10) {
                ToastHelperV2.showResId(R.string.camera_freememory_space_no_tip);
                return false;
            } else if (freeMemory >= 10 && freeMemory < 50) {
                ToastHelperV2.showResId(R.string.camera_freememory_space_low_tip);
            }

            // The UI switches to recording mode before the recorder starts. If starting fails, the
            // catch below restores it through startRecordVideos(false).
            setRecordingUi(startRecord);

            // The audio service is started, or bound, before the recorder, so the recorder thread
            // below can wait on the CaptureAudioService flags.
            if (selectedSound != null)
            {
                Logger.logInfo(null, "TestTime start to play audio");
                startAudioRecording();
            }

            // One recorder is reused across recordings. reset returns it to the idle state so it
            // can be configured again.
            if (mediaRecorder == null) {
                mediaRecorder = new MediaRecorder();
            } else {
                mediaRecorder.reset();
            }

            try
            {
                // MediaRecorder can only use a camera after Camera.unlock, done here through
                // CameraUtil.unlockCamera with the preview stopped and restarted around it.
                // Failures are logged, and configuration continues.
                camera.stopPreview();
                CameraUtil.unlockCamera(camera);
                camera.startPreview();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Sources are set before the profile, and the output file and frame size after it, the
            // order MediaRecorder requires. Any exception in this block stops the half-started
            // recording through startRecordVideos(false).
            try {
                // 开始配置录制参数
                mediaRecorder.setCamera(camera);
                mediaRecorder
                        .setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                mediaRecorder
                        .setVideoSource(MediaRecorder.VideoSource.CAMERA);

                videoAngles = getVideoAngles(cameraIndex, camera);
                Logger.logInfo(logTag, "videoAngle:["
                                + videoAngles[0]
                                + ","
                                + videoAngles[1] + "]");
                // Worked cases: a back camera with sensor angle 90 held at 0 degrees gives [90,
                // 0], not a multiple of 180, so the hint is 90. Held at 90 degrees it gives [0,
                // 0], so the hint is |180 - 0| = 180; model names containing the prefix checked
                // below get 0 instead. A front camera with sensor 270 at 0 degrees gives [90, 270]
                // and uses 270.
                if ((videoAngles[0] % 180) == 0) {
                    if (!DeviceUtil.getModel().contains("SM-T")) {
                        mediaRecorder
                                .setOrientationHint(Math
                                        .abs(180 - videoAngles[0]));
                    } else {
                        mediaRecorder.setOrientationHint
                        (Math.abs(videoAngles[0]));
                    }
                } else if (videoAngles[1] != 0) {
                    mediaRecorder.setOrientationHint(videoAngles[1]);
                } else {
                    mediaRecorder.setOrientationHint(videoAngles[0]);
                }

                // Tries the high-quality profile for this camera first and the low-quality one if
                // that lookup returns null. If both are null, only the sources and the settings
                // below are configured.
                CamcorderProfile profile = CamcorderProfile.get(cameraIndex,
                        CamcorderProfile.QUALITY_HIGH);

                if (profile == null)
                {
                    profile = CamcorderProfile.get(cameraIndex,
                            CamcorderProfile.QUALITY_LOW);
                }

                if (profile != null)
                {
                    mediaRecorder.setProfile(profile);
                }

                // 录制视频保存
                try {
                    // Each recording gets a new, uniquely named temporary file in captureDir.
                    tempVideoFile = File.createTempFile("Video", ".3gp",
                            captureDir);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                mediaRecorder.setOutputFile(tempVideoFile
                        .getAbsolutePath());

                mediaRecorder.setPreviewDisplay(null);
                // Overrides the profile's frame size with the size chosen in the size list.
                mediaRecorder.setVideoSize(videoPreviewSize.getWidth(),
                        videoPreviewSize.getHeight());

                mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        Logger.logInfo(null, "TestTime recorder onInfo what:" + what + " extra:" + extra);
                        Logger.logInfo(logTag,
                                "setOnInfoListener what:" + what + " extra:" + extra);
                    }

                });

                mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        Logger.logInfo(logTag,
                                "setOnErrorListener what:" + what);
                    }

                });

                // prepare must succeed before start; if it fails, control jumps to the catch that
                // stops the recording.
                mediaRecorder.prepare();
                CaptureAudioService.isRecorderStarted = false;
                // With music, start is deferred to a worker thread. That thread polls every 10 ms
                // until the audio service reports that it is prepared and bound, then tells the
                // service on the UI thread that recording has begun. If start fails there,
                // stopping the recording is posted to the UI thread.
                if (selectedSound != null)
                {
                    // 等待配乐服务就绪后再开始录制
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Logger.logInfo(null, "TestTime recorder want to start---111");
                                while (!CaptureAudioService.isAudioPrepared ||
                                        !CaptureAudioService.isServiceBound) {
                                    Logger.logInfo(null, "TestTime recorder sleep~");
                                    Thread.sleep(10);
                                }
                                mediaRecorder.start();
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Logger.logInfo(null, "TestTime recorder want to start---222");
                                        if (audioService != null) {
                                            Logger.logInfo(null, "TestTime recorder want to start---333");
                                            audioService.onRecorderStarted();
                                        }
                                        Logger.logInfo(null, "TestTime recorder want to start---444");

                                    }
                                });

                                Logger.logInfo(null, "TestTime recorder want to start---555");
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        startRecordVideos(false);
                                    }
                                });

                            }
                        }
                    }).start();
                }
                else
                {
                    // Without music, the recorder starts at once on the calling thread.
                    mediaRecorder.start();
                }

                Logger.logInfo(null, "TestTime recorder start");
            } catch (Exception e) {
                e.printStackTrace();
                // Stopping here releases the recorder, relocks the camera and restores the UI that
                // setRecordingUi already switched.
                startRecordVideos(false);
                return false;
            }

            // 录制时间计数器
            uiHandler.postDelayed(recordTicker, 1000);
            Logger.logInfo(logTag, "开始录制");
            bottomLayout.setBackgroundColor(Color.TRANSPARENT);
            navigationLayout.setBackgroundColor(Color.TRANSPARENT);
            // Flips from false to true. The start branch runs only when not recording, because
            // every caller passes !recording.
            recording = !recording;
            return true;
        } else {
            // 录制完成后，保存录制文件
            bottomLayout.setBackgroundColor(getResources().getColor(
                    R.color.capture_transcent_color));
            navigationLayout
                    .setBackgroundResource(R.drawable.bt_capture_bar_bg);
            boolean hasSaved = false;

            try {
                // MediaRecorder.stop throws when nothing usable was captured. The recorder is
                // dropped either way, so the next start creates a new one.
                try {
                    if (mediaRecorder != null) {
                        mediaRecorder.stop();
                        mediaRecorder.release();
                    }
                    mediaRecorder = null;
                } catch (Exception e) {
                    mediaRecorder = null;
                    e.printStackTrace();
                }

                // Relocks the camera for this screen's own preview after the recorder has used it.
                try {
                    if (camera != null) {
                        CameraUtil.lockCamera(camera);
                        camera.stopPreview();
                        camera.startPreview();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Pauses the music of a bound service and clears
                // CaptureAudioService.isAudioRunning before the file is saved.
                pauseAudioRecording();

                hasSaved = saveRecordedVideo();
            } catch (Exception e) {
                e.printStackTrace();
                hasSaved = false;
            }

            // The flag is cleared before setRecordingUi and startPreview, because startPreview
            // returns at once while recording is true.
            recording = false;
            setRecordingUi(startRecord);

            try {
                startPreview(previewTexture);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // MediaScanner is given the last entry of capturedPaths, where saveRecordedVideo
            // appends a new clip.
            if (hasSaved) {
                Logger.logInfo(logTag, "录制完成，已保存");
                new MediaScanner(this, new File(
                        capturedPaths.get(capturedPaths.size() - 1)));
                return true;
            } else {
                Logger.logInfo(logTag, "录制失败");
                ToastHelperV2.showResId(R.string.camera_recording_failed);
                CaptureAudioService.isAudioRunning = false;
                return false;
            }
        }
    }

    /**
     * Moves the temporary recording to a timestamped name in the capture directory: VideoShow_
     * followed by the date and time down to milliseconds, plus the temporary file's extension. It
     * then measures the clip and appends it to the three parallel lists with the current filter
     * and sound. A clip without a positive duration is deleted and reported as not saved;
     * otherwise the result is whether the rename succeeded.
     */
    protected boolean saveRecordedVideo() {
        boolean hasSaved = false;
        String dirPath = StoragePaths.getCaptureDir();
        String name = "VideoShow_"
                + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        String fileName = name
                + "."
                + FileUtil.getExtension(tempVideoFile.getAbsolutePath());
        File mediaFile = new File(dirPath);
        // 检查创建目录
        if (!mediaFile.exists()) {
            mediaFile.mkdirs();
        }

        File file = new File(dirPath, fileName);

        if (tempVideoFile.exists()) {
            boolean renamed = tempVideoFile.renameTo(file);
            if (renamed) {
                String filePath = file.getAbsolutePath();
                try {
                    // Tries the primary duration reader first. A negative result falls back to
                    // Tools.getVideoRealWidthHeight, whose element 3 is taken as the duration.
                    int videoTime = BitmapProcessor.getVideoDuration(filePath);
                    if (videoTime < 0) {
                        int[] videoArgs = Tools
                                .getVideoRealWidthHeight(filePath);
                        videoTime = videoArgs[3];
                    }

                    if (videoTime > 0) {
                        // Caching the duration here spares the clip list and the OK button from
                        // measuring the file again.
                        CaptureClipAdapter.durationCache.put(filePath, videoTime);
                    } else {
                        // 无视频长度，删除
                        file.delete();
                        return hasSaved;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Guards the parallel lists against a second entry for the same file.
                if (!capturedPaths.contains(filePath)) {
                    capturedPaths.add(filePath);

                    // 已录制个数
                    recordedCount += 1;
                    // 选择的滤镜位置索引
                    filterIds.add(new Integer(filterIndex));

                    if (filterIndex > 0) {
                        // 使用滤镜个数加1
                        recordedFilterCount += 1;
                    }
                    // When no sound is selected, a null entry is added, which keeps soundEntities
                    // the same length as capturedPaths.
                    soundEntities.add(selectedSound);
                    if (selectedSound != null) {
                        recordedSoundCount += 1;
                    }
                }
            }
            hasSaved = renamed;
        }

        return hasSaved;
    }

    // 快门按下的时候onShutter()被回调
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Logger.logInfo(logTag, "myShutterCallback:onShutter...");
        }
    };
    // 拍摄的未压缩原数据的回调,可以为null
    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Logger.logInfo(logTag, "myRawCallback:onPictureTaken...");
        }
    };

    // 处理拍照图片数据
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        // Runs when takePicture delivers JPEG data. It decodes the data, stops the preview, writes
        // the image as VideoShow_ plus a millisecond timestamp and .jpg into the capture
        // directory, and appends the photo to the parallel lists with a null sound. The preview
        // restarts and capturing is cleared even when no bitmap was decoded, which re-enables the
        // shutter.
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Logger.logInfo(logTag, "myJpegCallback:onPictureTaken...");

            // 创建后未启动
            new Thread(new Runnable() {

                @Override
                public void run() {
                }
            });

            Bitmap bitmap = null;
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                camera.stopPreview();
            }

            if (bitmap != null) {
                String dirPath = StoragePaths.getCaptureDir();
                File mediaFile = new File(dirPath);
                // 检查创建目录
                if (!mediaFile.exists()) {
                    mediaFile.mkdirs();
                }

                String filePath = dirPath + "VideoShow_"
                        + new SimpleDateFormat("yyyyMMddHHmmssSSS")
                                .format(new Date()) + ".jpg";
                FileUtil.saveBitmap(bitmap, filePath, 100, 0);

                // Only a file that actually exists on disk is recorded.
                if (FileUtil.exists(filePath)
                        && !capturedPaths.contains(filePath)) {
                    capturedPaths.add(filePath);

                    filterIds.add(new Integer(filterIndex));
                    soundEntities.add(null);
                }
            }

            camera.startPreview();
            capturing = false;
        }
    };

    /**
     * Message code that uiHandler handles by hiding the zoom label. applyZoom sends and removes it
     * as the literal 0.
     */
    final int MSG_ZOOM_SET_TIMEOUT = 0;

    /**
     * Decodes the frame and discards it, then restarts the preview and marks the preview as
     * running.
     */
    private Camera.PictureCallback previewPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            BitmapFactory.decodeByteArray(data, 0, data.length);
            camera.stopPreview();
            camera.startPreview();
            previewing = true;
        }
    };

    /**
     * Static entry point for whichever code owns the preview surface. Storing the texture and
     * raising surfaceAvailable releases the preview thread waiting in onWindowFocusChanged.
     */
    public static void setSurfaceTexture(SurfaceTexture surface) {
        previewTexture = surface;
        surfaceAvailable = true;
    }

    public static void setDisplayOrientation(int degrees, Camera camera) {
        camera.setDisplayOrientation(degrees);
    }

    /**
     * Rounds an angle to the nearest of 0, 90, 180 or 270; ties at 45, 135, 225 and 315 round
     * down. A negative input is first brought into 0..359: -30 becomes 330 and then 0. Likewise,
     * 100 becomes 90 and 300 becomes 270, while 0 matches no branch and is returned unchanged.
     */
    public int snapToRightAngle(int angle) {
        if (angle < 0) {
            // 负角度转为正角度
            angle = (360 + angle) % 360;
        }
        if (angle > 0 && angle <= 45 || angle > 315) {
            angle = 0;
        } else if (angle > 45 && angle <= 135) {
            angle = 90;
        } else if (angle > 135 && angle <= 225) {
            angle = 180;
        } else if (angle > 225 && angle <= 315) {
            angle = 270;
        }

        return angle;
    }

    /**
     * Combines the camera's sensor orientation with orientationDegrees. For a front camera,
     * element 1 is (sensor + device) mod 360 and element 0 is its mirror, (360 - that) mod 360.
     * For a back camera, element 0 is (sensor - device + 360) mod 360 and element 1 stays 0. Both
     * are then snapped to right angles: back sensor 90 at device 270 gives 180, and before any
     * orientation event the -1 gives 91, which snaps to 90.
     */
    public int[] getVideoAngles(int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = orientationDegrees;
        Logger.logInfo(logTag, "getCameraDisplayOrientation degrees:"
                + degrees);
        int result;
        int[] results = new int[2];

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            results[1] = result;
            results[0] = (360 - result) % 360; // compensate the mirror
        } else {
            // back-facing
            result = (info.orientation - degrees + 360) % 360;
            results[0] = result;
        }
        Logger.logInfo(logTag, "getCameraDisplayOrientation result["
                        + results[0] + "," + results[1] + "]");

        results[0] = snapToRightAngle(results[0]);
        results[1] = snapToRightAngle(results[1]);
        Logger.logInfo(logTag, "getCameraDisplayOrientation result2["
                        + results[0] + "," + results[1] + "]");
        return results;
    }

    /**
     * Debug dump of what the camera supports. startPreview calls it only when Logger.debugEnabled
     * is set.
     */
    public static void logCameraParameters(Camera.Parameters parameters) {
        CameraUtil.logSizes(
                parameters.getSupportedVideoSizes(),
                "VideoSizes");
        CameraUtil.logSizes(
                parameters.getSupportedPreviewSizes(),
                "PreviewSizes");
        CameraUtil.logSizes(
                parameters.getSupportedPictureSizes(),
                "PictureSizes");

        CameraUtil.logSizes(
                parameters.getSupportedJpegThumbnailSizes(),
                "JpegThumbnailSizes");

        CameraUtil.logStrings(
                parameters.getSupportedFocusModes(), "FocusModes");
        CameraUtil.logStrings(
                parameters.getSupportedFlashModes(), "FlashModes");
        CameraUtil.logStrings(
                parameters.getSupportedSceneModes(), "SceneModes");
        CameraUtil.logStrings(
                parameters.getSupportedWhiteBalance(), "WhiteBalance");

        CameraUtil.logStrings(
                parameters.getSupportedColorEffects(), "ColorEffects");

        CameraUtil.logStrings(
                parameters.getSupportedAntibanding(), "Antibanding");

        CameraUtil.logIntegers(
                parameters.getSupportedPreviewFrameRates(),
                "PreviewFrameRates");
    }

    // 同时存在1088和1080高度时，去掉1088之后出现的1080尺寸
    public void removeBadSize(List<Camera.Size> supportedSizes) {
        // Removes at most one entry: the first 1080-high size that appears after a 1088-high one.
        // For [1920×1088, 1280×720, 1920×1080] the last entry goes; if the 1080 size comes before
        // the 1088 size, nothing is removed. A null list is left alone.
        int index = -1;
        int i = 0;
        boolean _1088preview = false;

        if (supportedSizes == null)
            return;

        int vLen = supportedSizes.size();

        for (i = 0; i < vLen; i++) {
            Camera.Size size = supportedSizes.get(i);

            if (size.height == 1088) {
                _1088preview = true;
            } else if (size.height == 1080 && _1088preview) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            supportedSizes.remove(index);
        }
    }

    /**
     * If no preview is running, it opens the camera for cameraIndex, reads the sizes into the
     * video and photo options, restores the saved sizes, picks a preview size for the screen, sets
     * the display rotation and starts the preview on surfaceTexture. It does nothing while
     * recording, leaving or already inside another call. It returns true only when it started a
     * new preview, and it may run on a worker thread.
     */
    public boolean startPreview(SurfaceTexture surfaceTexture) {
        if (recording || leaving || switchingCamera) {
            return false;
        }

        // Raised for the whole call, so a second thread cannot open the camera at the same time.
        // Every return path after this point clears it again.
        switchingCamera = true;

        // A camera still held without a running preview is released before a new one is opened.
        if (!previewing) {
            if (camera != null) {
                if (previewing) {
                    camera.stopPreview();
                }
                camera.release(); // 释放照相机
                camera = null;
            }

            camera = CameraUtil.openCamera(cameraIndex);
        }

        // Configuration runs only for a freshly opened camera. A call made while a preview is
        // already running falls through to the final return false.
        if (!previewing && camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();

                if (Logger.debugEnabled) {
                    logCameraParameters(parameters);
                }

                // getSupportedVideoSizes returns null when the camera has no separate video
                // output, so the preview sizes are used instead.
                supportedVideoSizes = parameters.getSupportedVideoSizes();
                if (supportedVideoSizes == null || supportedVideoSizes.size() == 0) {
                    supportedVideoSizes = parameters.getSupportedPreviewSizes();
                }

                // Sorted with CameraSizeComparator(-1) before removeBadSize, so "after" in that
                // method refers to this sorted order.
                Collections.sort(supportedVideoSizes, new CameraSizeComparator(-1));

                removeBadSize(supportedVideoSizes);

                supportedPictureSizes = parameters.getSupportedPictureSizes();
                Collections.sort(supportedPictureSizes, new CameraSizeComparator(-1));

                // Refreshes videoSizeOptions and photoSizeOptions, which the defaults below read
                // at index 0.
                updateVideoDpiList();
                updatePhotoDpiList();

                // 视频预览尺寸
                String previewDpiText = SettingsUtil.getVideoDpi(
                        CameraActivity.this, cameraIndex);

                // The default is the first offered option. A saved setting in width×height form
                // replaces it; for example, 1280×720 gives 1280 and 720. A saved value without the
                // separator keeps the default.
                if (videoPreviewSize == null) {
                    videoPreviewSize = new PreviewSize(videoSizeOptions.get(0).width,
                            videoSizeOptions.get(0).height);
                } else {
                    videoPreviewSize.setSize(videoSizeOptions.get(0).width,
                            videoSizeOptions.get(0).height);
                }
                if (previewDpiText.contains("\u00d7")) {
                    String dpiArgs[] = previewDpiText.split("\u00d7");

                    videoPreviewSize.setSize(Integer
                            .parseInt(dpiArgs[0]),
                            Integer.parseInt(dpiArgs[1]));
                }

                // 照片预览尺寸
                previewDpiText = SettingsUtil.getPhotoDpi(
                        CameraActivity.this, cameraIndex);

                // Same default-then-saved logic for the photo size, using the photo setting of
                // this camera.
                if (photoPreviewSize == null) {
                    photoPreviewSize = new PreviewSize(photoSizeOptions.get(0).width,
                            photoSizeOptions.get(0).height);
                } else {
                    photoPreviewSize.setSize(photoSizeOptions.get(0).width,
                            photoSizeOptions.get(0).height);
                }

                if (previewDpiText.contains("\u00d7")) {
                    String dpiArgs[] = previewDpiText.split("\u00d7");

                    photoPreviewSize.setSize(Integer
                            .parseInt(dpiArgs[0]),
                            Integer.parseInt(dpiArgs[1]));
                }

                // 设置预览尺寸
                List<Camera.Size> sizes = parameters
                        .getSupportedPreviewSizes();
                Collections.sort(sizes, new CameraSizeComparator(-1));

                // CameraUtil.getOptimalPreviewSize chooses among the sorted preview sizes using
                // the screen's short and long side.
                Camera.Size previewsize = CameraUtil
                        .getOptimalPreviewSize(sizes, shortSide, longSide);
                parameters.setPreviewSize(previewsize.width,
                        previewsize.height);
                camera.setParameters(parameters);

                String model = DeviceUtil.getModel();

                // Two device models identified by name get explicit rotations per camera facing;
                // every other device uses 90 degrees for both cameras.
                if (model.contains("Nexus 5X")) {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraIndex, cameraInfo);

                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        setDisplayOrientation(90, camera);
                    } else {
                        setDisplayOrientation(270, camera);
                    }
                } else if (DeviceUtil.getModel().contains("Nexus 6P")) {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraIndex, cameraInfo);

                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        setDisplayOrientation(270, camera);
                    } else {
                        setDisplayOrientation(90, camera);
                    }
                } else {
                    setDisplayOrientation(90, camera);
                }

                // The camera size is landscape, so width and height are swapped for the portrait
                // screen and each is capped by the screen. A 1920×1080 preview on a 720 by 1280
                // screen gives previewSize 720×1280, while 640×480 gives 480×640.
                int previewWidth = previewsize.height;
                int previewHeight = previewsize.width;

                int minScreenWH = Math.min(screenWidth,
                        screenHeight);
                int maxScreenWH = Math.max(screenWidth,
                        screenHeight);

                previewWidth = previewWidth < minScreenWH ? previewWidth
                        : minScreenWH;
                previewHeight = previewHeight < maxScreenWH ? previewHeight
                        : maxScreenWH;

                previewSize = new PreviewSize(previewWidth, previewHeight);

                // The texture must be attached before the preview starts. Flash is re-applied to
                // the new camera, and scene and focus modes are set after the preview is running.
                camera.setPreviewTexture(surfaceTexture);

                updateFlashIcon(flashOn);

                camera.startPreview();
                setSceneMode(parameters);
                setFocusMode(parameters);
            } catch (Exception e) {
                // A failure anywhere from reading parameters to starting the preview is reported
                // as a missing camera permission. The method returns false after releasing the
                // re-entry flag.
                e.printStackTrace();
                previewing = true;
                switchingCamera = false;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelperV2.showResId(R.string.camera_no_camera_permission_tip);
                    }
                });
                return false;
            }
            // Only a fully started preview reaches this point. previewing now keeps the next
            // startPreview from reopening the camera.
            previewing = true;
            switchingCamera = false;
            return true;
        }
        else if (camera == null) {
            // Opening failed: the user is told on the UI thread, and the screen closes with
            // RESULT_CANCELED.
            previewing = false;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastHelperV2.showResId(R.string.camera_no_camera_permission_tip);
                    setResult(RESULT_CANCELED);
                    onBackPressed();
                }
            });
        }

        // Reached when a preview was already running or when the camera could not be opened.
        switchingCamera = false;
        return false;
    }

    // 触屏事件
    private PointF touchPoint = new PointF();
    /**
     * 2 while a two-finger pinch is being tracked, 0 otherwise.
     */
    private int touchMode = 0;
    /**
     * Finger distance at the last applied zoom step. Changes smaller than zoomStep are measured
     * against it.
     */
    private float lastFingerDistance = 1.0f;

    /**
     * Becomes true once a pinch has moved at least zoomThreshold from the reference distance. Only
     * after that do smaller moves zoom.
     */
    private boolean zoomGesture = false;

    /**
     * Euclidean distance between the first two pointers; points (0,0) and (30,40) give 50.
     */
    private static float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        if (dx < 0)
            dx = -dx;
        float dy = event.getY(0) - event.getY(1);
        if (dy < 0)
            dy = -dy;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Pinch thresholds scale with the value of VideoEditorApplication.getScreenWidth. For 1080,
     * the gesture starts after 36 px of change, and each further 18 px is one zoom step.
     */
    private final int zoomThreshold = VideoEditorApplication.getScreenWidth(this, true) / 30;
    private final int zoomStep = VideoEditorApplication.getScreenWidth(this, true) / 60;

    /**
     * 对焦处理
     * 
     * @param event
     */
    public void onFocusTouch(final MotionEvent event) {
        Logger.logInfo(logTag,
                "CameraActivity.focusOnTouch begin~");

        if (camera == null) {
            return;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                zoomGesture = false;
                touchPoint.x = event.getX();
                touchPoint.y = event.getY();

                Logger.logInfo(logTag,
                        "CameraActivity.focusOnTouch ACTION_DOWN~("
                                        + event.getX() + ","
                                        + event.getY() + ")");
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                Logger.logInfo(logTag,
                        "CameraActivity.focusOnTouch ACTION_MOVE~("
                                        + event.getX() + ","
                                        + event.getY() + ")");

                if (touchMode == 2) {
                    if (event.getPointerCount() == 2) {
                        // 两点缩放
                        float newDist = spacing(event);

                        float distGap = newDist - lastFingerDistance;
                        Logger.logInfo(logTag,
                                "CameraActivity.focusOnTouch newDist:"
                                        + newDist
                                        + " oldDist:"
                                        + lastFingerDistance
                                        + " distGap:"
                                        + distGap);

                        if (Math.abs(distGap) >= zoomThreshold) {
                            zoomGesture = true;
                        }

                        // Example with zoomStep 18 once the gesture is active: a gap of +40 gives
                        // 40 / 18 = 2 steps. changeZoom(true, ...) runs twice, and only the second
                        // call, with ensureChange true, sends the zoom to the camera.
                        if (zoomGesture && Math.abs(distGap) >= zoomStep) {
                            int stepZoomCount = (int) Math.abs(distGap) / zoomStep;

                            if (distGap > 0) {
                                while (stepZoomCount-- > 0) {
                                    changeZoom(true, stepZoomCount == 0);
                                }
                            } else {
                                while (stepZoomCount-- > 0) {
                                    changeZoom(false, stepZoomCount == 0);
                                }
                            }

                            // The reference distance moves only when steps were applied, and it
                            // jumps to the new distance, so the 4 px left over in the example is
                            // not carried forward.
                            lastFingerDistance = newDist;
                        }

                    }
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                Logger.logInfo(logTag, "CameraActivity.focusOnTouch ACTION_UP~("
                                        + event.getX() + ","
                                        + event.getY() + ")");
                // 点击一下自动聚焦
                focusAt(event);

                touchMode = 0;
                zoomGesture = false;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                Logger.logInfo(logTag,
                        "CameraActivity.focusOnTouch ACTION_POINTER_DOWN~("
                                        + event.getX() + ","
                                        + event.getY() + ")");

                zoomGesture = false;

                // 按下第二点
                if (event.getPointerCount() == 2) {
                    // The starting distance becomes the reference for the first zoom step.
                    lastFingerDistance = spacing(event);
                    if (lastFingerDistance > 10f) {
                        touchMode = 2;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                Logger.logInfo(logTag,
                        "CameraActivity.focusOnTouch ACTION_POINTER_UP~("
                                        + event.getX() + ","
                                        + event.getY() + ")");
                touchMode = 0;
                zoomGesture = false;
                break;
            }
        }
    }

    /**
     * Sets a 300-unit focus area and a 450-unit metering area centred on the touch, in camera area
     * coordinates, then restarts autofocus. It does nothing on cameras without FOCUS_MODE_AUTO and
     * only logs camera exceptions.
     */
    private void focusAt(MotionEvent event) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                List<String> focusModes = parameters.getSupportedFocusModes();

                if (focusModes == null || focusModes.size() == 0 || !focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    return;
                }
                Rect focusRect = calculateFocusRect(event.getRawX(),
                        event.getRawY(), 1);
                Rect meteringRect = calculateFocusRect(event.getRawX(),
                        event.getRawY(), 1.5f);
                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    focusAreas.add(new Camera.Area(
                            focusRect, 1000));
                    parameters.setFocusAreas(focusAreas);
                }
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                    meteringAreas.add(new Camera.Area(
                            meteringRect, 1000));
                    parameters.setMeteringAreas(meteringAreas);
                }

                // The areas are written first. Autofocus is then cancelled and restarted, and the
                // final setParameters applies the auto focus mode set on the parameters.
                camera.setParameters(parameters);

                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                camera.cancelAutoFocus();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                // 对于某些手机要先设置对焦模式才能进行对焦操作
                camera.autoFocus(autoFocusCallback);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 返回当前相机的预览尺寸
    public Camera.Size getCameraPreviewSize() {

        // Null when no camera is open. calculateFocusRect calls this twice and relies on a camera
        // being open.
        if (camera == null) {
            return null;
        }

        Camera.Size previewSize = camera.getParameters()
                .getPreviewSize();
        return previewSize;
    }

    /**
     * Maps a screen point to the camera's -1000..1000 area space by dividing by the preview size,
     * then builds a square of 300 × areaFactor units whose top-left corner is clamped into range.
     * With a 1920×1080 preview, the point (960, 540) gives centre (0, 0): factor 1 yields (-150,
     * -150, 150, 150) and factor 1.5 yields (-225, -225, 225, 225).
     */
    private Rect calculateFocusRect(float x, float y, float areaFactor) {
        final int areaSize = Float.valueOf(300 * areaFactor).intValue();
        int centerX = (int) (x / getCameraPreviewSize().width * 2000 - 1000);
        int centerY = (int) (y / getCameraPreviewSize().height * 2000 - 1000);
        int left = clamp(centerX - areaSize / 2, -1000,
                1000);
        int top = clamp(centerY - areaSize / 2, -1000,
                1000);
        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        int a = Math.round(rectF.left);
        int b = Math.round(rectF.top);
        int c = Math.round(rectF.right);
        int d = Math.round(rectF.bottom);
        return new Rect(a, b, c, d);
    }

    /**
     * Limits x to [min, max]; with the bounds used above, 1200 becomes 1000 and -1200 becomes
     * -1000.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Prefers the auto scene mode, then HDR, and writes the parameters back either way. With no
     * camera, or no reported scene modes, the camera is left untouched.
     */
    public void setSceneMode(Camera.Parameters pm) {
        if (camera == null)
        {
            return;
        }
        List<String> SupportedSceneModes = pm.getSupportedSceneModes();
        if (SupportedSceneModes == null || SupportedSceneModes.size() == 0)
        {
            return;
        }

        if (SupportedSceneModes
                .contains(Camera.Parameters.SCENE_MODE_AUTO)) { // 自动

            pm.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        } else if (SupportedSceneModes
                .contains(Camera.Parameters.SCENE_MODE_HDR)) {

            pm.setSceneMode(Camera.Parameters.SCENE_MODE_HDR);
        }

        camera.setParameters(pm);
    }

    /**
     * Tries focus modes in a fixed order: auto, continuous video, macro, fixed, infinity and
     * extended depth of field, and keeps the first one supported. Only the first three start an
     * autofocus cycle after the parameters are written. If none is supported, nothing is written.
     */
    public void setFocusMode(Camera.Parameters pm) {
        if (camera == null)
        {
            return;
        }
        List<String> focusModes = pm.getSupportedFocusModes();

        if (focusModes == null || focusModes.size() == 0)
        {
            return;
        }

        boolean setted = false;
        boolean canAutoFocus = false;

        // The loop index is the priority rank. The check after the switch stops the loop at the
        // first supported mode.
        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0: {
                    if (focusModes
                            .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        pm.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        setted = true;
                        canAutoFocus = true;
                    }
                    break;
                }
                case 1: {
                    if (focusModes
                            .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        pm.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        setted = true;
                        canAutoFocus = true;
                    }
                    break;
                }
                case 2: {
                    if (focusModes
                            .contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                        pm.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                        setted = true;
                        canAutoFocus = true;
                    }
                    break;
                }
                case 3: {
                    if (focusModes
                            .contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                        pm.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                        setted = true;
                    }
                    break;
                }
                case 4: {
                    if (focusModes
                            .contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                        pm.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                        setted = true;
                    }
                    break;
                }
                case 5: {
                    if (focusModes
                            .contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
                        pm.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
                        setted = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            if (setted) {
                break;
            }
        }

        if (setted) {
            camera.setParameters(pm);
            if (canAutoFocus) {
                camera.cancelAutoFocus();
                camera.autoFocus(autoFocusCallback);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logInfo(logTag, "onDestroy begin");
        unbindAudioService();

        super.onDestroy();
        resetCaptureState();
    }

    @Override
    protected void onStop() {
        Logger.logInfo(logTag, "onStop begin");

        updateCameraState(true);

        super.onStop();
    }

    @Override
    protected void onPause() {
        Logger.logInfo(logTag, "onPause begin");
        if (orientationListener != null) {
            orientationListener.disable();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.logInfo(logTag, "onResume begin");
        if (orientationListener != null) {
            orientationListener.enable();
        }
        updateCameraState(false);
        leaving = false;
        super.onResume();
    }

    @Override
    protected void onRestart() {
        Logger.logInfo(logTag, "onRestart begin");
        super.onRestart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.logInfo(logTag, "onPause onWindowFocusChanged hasFocus:" + hasFocus);

        if (!hasFocus) {
            return;
        }
        super.onWindowFocusChanged(hasFocus);

        String savePath = StoragePaths.getOutputDir(3);

        String name = StoragePaths.getTempDir();

        File mediaFile = new File(savePath);

        // 检查创建目录
        if (!mediaFile.exists()) {
            mediaFile.mkdirs();
        }

        mediaDatabase = new MediaDatabase(savePath, name);

        String bgPath = name + "1.png";
        if (!FileUtil.exists(bgPath)) {
            FileUtil.copyRawResource(this, R.raw.transparent, bgPath);
        }

        mediaDatabase.addClip(bgPath);

        // pendingInit is raised in bindViews and again after onStop released the player, so this
        // block runs once per visible session.
        if (pendingInit) {
            pendingInit = false;

            FxManager.initFxManager();

            videoPlayer = new VideoPlayer(this,
                    uiHandler, true);
            editorController = null;

            // 显示播放窗口
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    shortSide, longSide);
            videoPlayer.getView().setLayoutParams(params);

            FxManager.setScreenSize(shortSide, longSide);

            fxGlViewLayout.addView(videoPlayer.getView());
            videoPlayer.getView().setVisibility(View.VISIBLE);

            fxGlViewLayout
                    .setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(final View v,
                                final MotionEvent event) {
                            onFocusTouch(event);
                            gestureDetector.onTouchEvent(event);
                            return false;
                        }
                    });

            // editorController was set to null just above, so this builds a new timeline, applies
            // the current filter to every clip and prepares it.
            if (editorController == null) {
                videoPlayer.setClipRange(0, 1);
                editorController = new ClipTimeline(this,
                        videoPlayer, uiHandler);

                if (mediaDatabase != null) {
                    for (MediaClip clip : mediaDatabase.getClipArray()) {
                        applyFilterToClip(clip, filterIndex);
                    }
                }

                editorController.setMediaDatabase(mediaDatabase);
                editorController.prepare(true, 9);
            }

            // 由于改为用TextureView使得修改方向时不会重启渲染，
            // 故增加一个时间延时保证第一次可以打开照相机
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 100 ms with no time limit. startPreview then runs on this worker
                    // thread, which is why its UI updates are posted to uiHandler.
                    while (!surfaceAvailable) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            // Nothing to do
                        }
                    }

                    startPreview(previewTexture);
                }
            }).start();
        }
    }

    /**
     * 方向变化处理
     */
    OrientationListener.OrientationCallback orientationCallback = new OrientationListener.OrientationCallback() {
        // Rounds the raw angle to the nearest multiple of 90 with (d + 45) / 90 * 90 % 360: 44
        // gives 0, 46 gives 90 and 320 gives 0. 0 and 180 both count as portrait, 90 as reverse
        // landscape and 270 as landscape. A new orientation is applied together with the old one's
        // angle (0, 270 or 90), so the list adapters can rotate from it.
        @Override
        public void onOrientationChanged(int degrees) {
            Logger.logInfo(logTag, "onOrientationChanged-1:" + degrees);
            degrees = (degrees + 45) / 90 * 90 % 360;
            // Stored before the early return, so getVideoAngles sees 180-degree turns even though
            // they do not change the UI orientation.
            orientationDegrees = degrees;
            Logger.logInfo(logTag, "onOrientationChanged-2:" + degrees);
            ScreenOrientation orientaitonOld = orientation;
            ScreenOrientation orientaitonNew;

            switch (degrees) {
                case 0:
                case 180:
                case 360:
                    orientaitonNew = ScreenOrientation.PORTRAIT;
                    break;
                case 90:
                    orientaitonNew = ScreenOrientation.LANDSCAPE_REVERSE;
                    break;
                case 270:
                    orientaitonNew = ScreenOrientation.LANDSCAPE;
                    break;
                default:
                    orientaitonNew = ScreenOrientation.PORTRAIT;
                    break;
            }

            if (orientation == orientaitonNew || orientationChanging) {
                return;
            }

            int preDegrees = 0;

            switch (orientaitonOld) {
                case PORTRAIT:
                    preDegrees = 0;
                    break;
                case LANDSCAPE:
                    preDegrees = 270;
                    break;
                case LANDSCAPE_REVERSE:
                    preDegrees = 90;
                    break;
                default:
                    break;
            }
            orientation = orientaitonNew;
            orientationChanging = true;
            applyOrientation(orientation, preDegrees);

            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    orientationChanging = false;
                }
            }, 1000);
        }
    };

    /**
     * Icon chosen by the last pass of updateFlashIcon; the runnables it posts read this field when
     * they set the button image.
     */
    int flashIconRes = 0;

    /**
     * Top-bar icons always rotate with animation. Bottom-bar icons animate only while the bottom
     * bar is visible; when the bar is hidden behind the toolbox, the filter or clip list that is
     * showing animates instead. The method then moves the recording and zoom labels and pins the
     * size panel to the top-right, top-left or bottom-right corner for portrait, landscape and
     * reverse landscape.
     */
    private void applyOrientation(ScreenOrientation orienation, int preDegrees) {
        // 1.改变底部几个控件图标的方向
        backArrow.rotateTo(orienation, true);
        flashlightButton.rotateTo(orienation, true);
        switchShootButton.rotateTo(orienation, true);
        moreButton.rotateTo(orienation, true);

        // The bottom bar is hidden only while the toolbox popup is open, so this tells which of
        // the two sets of views is on screen.
        boolean listOrientationChange = bottomLayout.getVisibility() == View.VISIBLE;
        musicButton.rotateTo(orienation, listOrientationChange);
        filterButton.rotateTo(orienation, listOrientationChange);
        okButton.rotateTo(orienation, listOrientationChange);

        clipRotateLayout.rotateTo(orienation, listOrientationChange);

        ((FilterAdapter) fxListView.getAdapter())
                .updateOrientation(
                        orienation,
                        preDegrees,
                        (!listOrientationChange
                        && fxListView.getVisibility() == View.VISIBLE));
        ((CaptureClipAdapter) clipListView.getAdapter())
                .updateOrientation(
                        orienation,
                        preDegrees,
                        (!listOrientationChange
                        && clipListView.getVisibility() == View.VISIBLE));

        // 2.调整底部录制按钮小布局的边距
        int floatTitleMargin = getResources().getDimensionPixelSize(
                R.dimen.capture_float_title_margin);
        int zoomLayMargin = getResources().getDimensionPixelSize(
                R.dimen.capture_zoom_margin);
        // In landscape the labels sit higher by the navigation bar's height; a 60 px title margin
        // with a 48 px bar gives 12 px.
        int floatLandMargin = floatTitleMargin - navigationLayout.getHeight();
        int floatViewMargin = getResources().getDimensionPixelSize(
                R.dimen.capture_float_margin);

        RelativeLayout.LayoutParams recLayoutParams = (RelativeLayout.LayoutParams) recDurationLayout
                .getLayoutParams();
        RelativeLayout.LayoutParams zoomLayoutParams = (RelativeLayout.LayoutParams) zoomLayout
                .getLayoutParams();
        int floatLeftWidth = getResources().getDimensionPixelSize(
                R.dimen.capture_float_dpi_width);
        getResources().getDimensionPixelSize(
                R.dimen.capture_float_dpi_height);
        // A fresh LayoutParams on each call, so alignment rules from the previous orientation's
        // corner do not linger.
        RelativeLayout.LayoutParams floatDpiParams = new RelativeLayout.LayoutParams(floatLeftWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (orienation) {
            case PORTRAIT:
                recLayoutParams.topMargin = floatTitleMargin;
                zoomLayoutParams.topMargin = zoomLayMargin;
                // 视频尺寸浮动框边距
                floatDpiParams.topMargin = floatTitleMargin;
                floatDpiParams.rightMargin = floatViewMargin;
                floatDpiParams.leftMargin = 0;
                floatDpiParams.bottomMargin = 0;
                floatDpiParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                floatDpiParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;

            case LANDSCAPE:
                recLayoutParams.topMargin = floatLandMargin;
                zoomLayoutParams.topMargin = floatLandMargin;
                // 视频尺寸浮动框边距
                floatDpiParams.topMargin = floatViewMargin;
                floatDpiParams.leftMargin = floatTitleMargin;
                floatDpiParams.rightMargin = 0;
                floatDpiParams.bottomMargin = 0;

                floatDpiParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                floatDpiParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;

            case LANDSCAPE_REVERSE:
                recLayoutParams.topMargin = floatLandMargin;
                zoomLayoutParams.topMargin = floatLandMargin;
                // 视频尺寸浮动框边距
                floatDpiParams.rightMargin = floatTitleMargin;
                floatDpiParams.bottomMargin = floatViewMargin;
                floatDpiParams.topMargin = 0;
                floatDpiParams.leftMargin = 0;

                floatDpiParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                floatDpiParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            default:
                break;
        }

        recDurationLayout.setLayoutParams(recLayoutParams);
        zoomLayout.setLayoutParams(zoomLayoutParams);
        dpiLayout.setLayoutParams(floatDpiParams);

        recRotateLayout.rotateTo(orienation);
    }

    /**
     * 应用滤镜（生成滤镜实体设置给片段，并记录当前滤镜位置）
     * 
     * @param clip
     * @param filterIndex
     */
    void applyFilterToClip(MediaClip clip, int filterIndex) {
        // The filter runs from 0 to an end time far beyond any clip length, so it covers the whole
        // clip. Because the field filterIndex is also overwritten, the last call decides the
        // filter that later captures record.
        FxFilterEntity entity = new FxFilterEntity();
        entity.index = filterIndex;
        entity.startTime = 0.0f;
        entity.endTime = 10000000000.0f;
        entity.filterId = FxManager.getFxIdByIndex(filterIndex);
        clip.setFxFilter(entity);

        this.filterIndex = filterIndex;
    }

    /**
     * 初始化控件
     */
    private void bindViews() {
        // Looks up the views and sets their starting state: OK and more are disabled until there
        // is a clip or a size list, the recording and zoom labels are hidden, and video mode is
        // selected. pendingInit is raised so the first window focus builds the player. The first
        // size list comes from the still empty supported sizes, and startPreview refills it.
        fxGlViewLayout = (RelativeLayout) findViewById(R.id.rl_fx_openglview);
        pendingInit = true;
        toggleButton = (RotateImageView) findViewById(R.id.bt_toggle);
        countTipsView = (TextView) findViewById(R.id.tv_count_tips);
        backArrow = (RotateImageView) findViewById(R.id.bt_back_arrow);
        flashlightButton = (RotateImageView) findViewById(R.id.bt_flashlight);
        switchShootButton = (RotateImageView) findViewById(R.id.bt_switch_shoot);
        moreButton = (RotateImageView) findViewById(R.id.bt_more);
        moreButton.setEnabled(false);
        recRotateLayout = (RotateViewGroup) findViewById(R.id.rec_rotate_layout);
        recRotateLayout.setRecycle(false);
        recDurationLayout = (LinearLayout) findViewById(R.id.ln_rec_duration);
        recDurationLayout.setVisibility(View.INVISIBLE);
        zoomLayout = (LinearLayout) findViewById(R.id.ln_zoom);
        zoomLayout.setVisibility(View.INVISIBLE);
        recMarkerView = (ImageView) findViewById(R.id.iv_rec_marker);
        durationView = (TextView) findViewById(R.id.tv_duration);
        zoomView = (TextView) findViewById(R.id.tv_zoom);
        navigationLayout = (LinearLayout) findViewById(R.id.ln_navigation);
        bottomLayout = (LinearLayout) findViewById(R.id.ln_bottom);
        filterButton = (RotateImageView) findViewById(R.id.bt_filter);
        musicButton = (RotateImageView) findViewById(R.id.bt_music);
        clipButton = (RotateImageView) findViewById(R.id.bt_clip);
        okButton = (RotateImageView) findViewById(R.id.bt_ok);
        okButton.setEnabled(false);
        captureModeLayout = (LinearLayout) findViewById(R.id.ln_capture_mode);
        videoModeButton = (Button) findViewById(R.id.bt_capture_mode_video);
        photoModeButton = (Button) findViewById(R.id.bt_capture_mode_photo);
        videoModeButton.setSelected(true);
        layoutCaptureModeButtons(true);
        clipRotateLayout = (RotateViewGroup) findViewById(R.id.clip_rotate_layout);
        clipRotateLayout.setRecycle(false);
        dpiFloatLayout = (RelativeLayout) findViewById(R.id.dpi_float_layout);
        dpiLayout = (LinearLayout) findViewById(R.id.dpi_layout);
        dpiListView = (ListView) findViewById(R.id.dpi_listview);
        dpiLayout.setVisibility(View.INVISIBLE);

        List<String> labels = buildVideoSizeLabels();
        dpiAdapter = new DpiAdapter(this, labels);
        dpiListView.setAdapter(dpiAdapter);
        // A pick is saved through the adapter for the current camera, and its width×height label
        // is parsed into videoPreviewSize or photoPreviewSize, depending on the mode.
        dpiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                animateDpiPanel(false);
                String dpiText = dpiAdapter.getEntry(position);
                dpiAdapter.applySelection(dpiText, cameraIndex);
                String[] dpiArgs = dpiText.split("\u00d7");
                if (videoMode) {
                    videoPreviewSize.setSize(Integer.parseInt(dpiArgs[0]), Integer.parseInt(dpiArgs[1]));
                } else {
                    photoPreviewSize.setSize(Integer.parseInt(dpiArgs[0]), Integer.parseInt(dpiArgs[1]));
                }
            }
        });

        // 检测手机是否支持闪光灯
        if (!hasFlash) {
            FeatureInfo[] features = getPackageManager().getSystemAvailableFeatures();
            for (FeatureInfo info : features) {
                if ("android.hardware.camera.flash".equals(info.name)) {
                    hasFlash = true;
                    break;
                }
            }
        }
    }

    /**
     * 绑定点击事件，用于控制button的切换和响应
     */
    private void bindClickListeners() {
        // Parent containers of several buttons share the same handler, so a tap near a small icon
        // also counts; onClick treats each parent id like its button.
        backArrow.setOnClickListener(this);
        okButton.setOnClickListener(this);

        flashlightButton.setOnClickListener(this);
        switchShootButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        // 快速录制和停止按钮
        toggleButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        clipButton.setOnClickListener(this);

        videoModeButton.setOnClickListener(this);
        photoModeButton.setOnClickListener(this);

        findViewById(R.id.bt_back_parent).setOnClickListener(this);
        findViewById(R.id.bt_ok_parent).setOnClickListener(this);
        findViewById(R.id.bt_flashlight_parent).setOnClickListener(this);
        findViewById(R.id.bt_switch_shoot_parent).setOnClickListener(this);
        findViewById(R.id.bt_more_parent).setOnClickListener(this);

        // Tapping the preview closes an open size panel.
        fxGlViewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dpiLayout.getVisibility() == View.VISIBLE) {
                    animateDpiPanel(false);
                }
            }
        });

        // Touches on the mode switch are fed to the gesture detector without being consumed, so
        // the buttons still receive their clicks.
        View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        };

        captureModeLayout.setOnTouchListener(gestureTouchListener);
        videoModeButton.setOnTouchListener(gestureTouchListener);
        photoModeButton.setOnTouchListener(gestureTouchListener);
    }

    /**
     * Dispatches all control taps. Mode buttons act only when not already selected. The shutter
     * takes a photo in photo mode, and otherwise starts or stops recording once RECORD_AUDIO is
     * granted. OK ends the screen after returning the captures or opening the editor.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 视频和图片模式切换（tab切换）
            case R.id.bt_capture_mode_video: {
                if (!videoModeButton.isSelected()) {
                    switchCaptureMode(true);
                }

                break;
            }
            case R.id.bt_capture_mode_photo: {
                if (!photoModeButton.isSelected()) {
                    switchCaptureMode(false);
                }
                break;
            }
            // 返回
            case R.id.bt_back_arrow:
            case R.id.bt_back_parent: {
                // 返回主界面
                setResult(RESULT_CANCELED);
                onBackPressed();
                break;
            }
            case R.id.bt_flashlight:
            case R.id.bt_flashlight_parent: {
                // 设置闪光灯模式
                if (!hasFlash) {
                    ToastHelperV2.showResId(R.string.camera_phone_cannot_support_flash_tip);
                    break;
                }

                // Both checks run before any camera change, so a missing flash or a low battery
                // leaves the flash untouched.
                if (isBatteryLow()) {
                    // 电量过低时不能打开闪光灯
                    ToastHelperV2.showResId(R.string.camera_low_battery_tip);
                    break;
                }

                // Toggles relative to flashOn. The returned sentinel tells which failure toast to
                // show, if any.
                String flashMode = updateFlashIcon(!flashOn);

                if (flashModeNone.equals(flashMode)) {
                    ToastHelperV2.showResId(R.string.camera_util_cannot_support_flash_tip);
                } else if (flashModeIniting.equals(flashMode)) {
                    ToastHelperV2.showResId(R.string.camera_util_flash_light_initting_tip);
                }

                break;
            }
            case R.id.bt_switch_shoot:
            case R.id.bt_switch_shoot_parent: {
                // 切换前置/后置摄像头
                int cameraCount = CameraUtil.getCameraCount();
                // With a single camera there is nothing to switch to.
                if (cameraCount == 1) {
                    // 只有一个摄像头时无法使用切换功能
                    ToastHelperV2.showResId(R.string.camera_util_only_one_camera_tip);
                    break;
                }

                if (switchingCamera) {
                    ToastHelperV2.showResId(R.string.camera_switch_waitting);
                    break;
                }

                try {
                    // Raised before the camera is released, so no other switch or preview can
                    // start while camera is null.
                    switchingCamera = true;

                    if (previewing) {
                        if (camera != null) {
                            camera.stopPreview();
                            camera.release();
                            camera = null;
                        }

                        // Alternates between camera indices 0 and 1, so 0 becomes 1 and 1 becomes
                        // 0. The index changes only while a preview is running.
                        cameraIndex = (++cameraIndex) % 2;

                        previewing = false;
                    }

                    Logger.logInfo(logTag, "cameraIndex:"
                                    + cameraIndex);

                    // The flag is cleared on the worker thread just before startPreview, which
                    // refuses to run while switchingCamera is set and raises it again itself.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            switchingCamera = false;
                            startPreview(previewTexture);
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            case R.id.bt_more:
            case R.id.bt_more_parent: {
                // The selected state of moreButton mirrors the panel, as animateDpiPanel leaves
                // it.
                if (moreButton.isSelected()) {
                    animateDpiPanel(false);
                } else {
                    animateDpiPanel(true);
                }

                break;
            }
            // Request code 1 brings the picked sound back through onActivityResult.
            case R.id.bt_music: {
                Intent intent = new Intent(CameraActivity.this,
                        MusicActivityNew.class);
                intent.putExtra("REQUEST_CODE", 1);
                intent.putExtra("serializableImgData",
                        mediaDatabase);
                this.startActivityForResult(intent, 1);
                break;
            }
            case R.id.bt_filter: {
                showToolboxTab(0);
                break;
            }
            case R.id.bt_clip: {
                showToolboxTab(1);
                break;
            }
            case R.id.bt_ok:
            case R.id.bt_ok_parent: {
                // The parent container can be tapped while the button itself is disabled, so the
                // enabled state is checked here.
                if (!okButton.isEnabled()) {
                    break;
                }

                // With no intent action, the paths, filter positions and sounds go back to the
                // caller as three index-aligned extras.
                if (action == null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    EditorChooseActivityTab.fromCapture = true;

                    bundle.putStringArrayList("capture_data_path",
                            capturedPaths);
                    bundle.putIntegerArrayList("capture_data_filter",
                            filterIds);
                    bundle.putSerializable("capture_data_sound",
                            (Serializable) soundEntities);
                    if (selectedSound != null) {
                        intent.putExtra("item", selectedSound);
                    }
                    intent.putExtras(bundle);
                    setResult(11090, intent);
                } else {
                    // Sums the clip durations from the cache, measuring and caching any that are
                    // missing, the same way saveRecordedVideo does.
                    int totalDuration = 0;
                    for (int i = 0; i < capturedPaths.size(); i++) {
                        String path = capturedPaths.get(i);

                        if (CaptureClipAdapter.durationCache.containsKey(path)) {
                            totalDuration += CaptureClipAdapter.durationCache.get(path).intValue();
                        } else {
                            int videoTime = BitmapProcessor.getVideoDuration(path);
                            if (videoTime < 0) {
                                int[] videoArgs = Tools
                                        .getVideoRealWidthHeight(path);
                                videoTime = videoArgs[3];
                            }
                            totalDuration += videoTime;

                            CaptureClipAdapter.durationCache.put(path, videoTime);
                        }
                    }

                    this.totalDuration = totalDuration;
                    // 更新拍摄总时长
                    durationView
                            .setText(SystemUtility
                                    .getTimeMinSecFormt(this.totalDuration));

                    String savePath = StoragePaths.getOutputDir(3);

                    String name = StoragePaths.getTempDir();

                    File mediaFile = new File(savePath);
                    // 检查创建目录
                    if (!mediaFile.exists()) {
                        mediaFile.mkdirs();
                    }

                    MediaClip effectclip = null;
                    this.mediaDatabase = new MediaDatabase(
                            savePath, name);

                    // Rebuilds the project from the captures and gives each clip its own filter
                    // and sound by index, which is why the three lists must stay aligned.
                    for (int i = 0, len = capturedPaths.size(); i < len; i++) {
                        String curPath = capturedPaths.get(i);

                        effectclip = mediaDatabase
                                .addClipEntity(curPath);

                        if (effectclip != null) {
                            // 标记是摄像头录制视频段
                            effectclip.isCameraClip = true;

                            int curFilterId = filterIds.get(i).intValue();

                            // Also leaves filterIndex at the last clip's filter.
                            applyFilterToClip(effectclip, curFilterId);

                            SoundEntity curSound = soundEntities.get(i);

                            if (curSound != null) {
                                effectclip.videoSound = curSound;

                                mediaDatabase.isCameraAudio = true;
                            }
                        }
                    }

                    // Camera-clip audio is added only after every clip carries its sound.
                    mediaDatabase.addCameraClipAudio();
                    mediaDatabase.videoMode = -1;

                    // The editor receives the project, a one-item playlist with the first clip's
                    // path, and selection 0.
                    Intent intent = new Intent(CameraActivity.this,
                            EditorActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("load_type", "image/video");
                    bundle.putString("editor_type", "editor_video");
                    bundle.putSerializable("serializableImgData",
                            mediaDatabase);
                    intent.putExtras(bundle);
                    ArrayList<String> playlist = new ArrayList<String>();
                    if (mediaDatabase.getClipArray().size() > 0) {
                        playlist.add(mediaDatabase.getClipArray().get(0).path);
                    }
                    intent.putExtra("selected", 0);
                    intent.putExtra("playlist", playlist);
                    intent.putExtra("is_from_editor_choose", false);

                    this.startActivity(intent);
                }

                // Both branches end by leaving this screen through onBackPressed, which releases
                // the camera and the player.
                this.onBackPressed();

                break;
            }
            case R.id.bt_toggle: {
                if (moreButton.isSelected()) {
                    animateDpiPanel(false);
                }

                // Photo mode takes a picture only when none is in progress. capturing is cleared
                // by jpegCallback, or at once if takePicture throws.
                if (!videoMode && !recording) {
                    if (camera != null && !capturing) {
                        capturing = true;
                        try {
                            camera.takePicture(shutterCallback, rawCallback, jpegCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                            capturing = false;
                        }
                    }
                } else if (!PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.RECORD_AUDIO}, 1);
                } else {
                    startRecordVideos(!recording);
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * videoMode changes at once, while the buttons, the size list and the final layout follow when
     * the 300 ms slide ends. The slide moves the mode strip by half its width, right for video and
     * left for photo, matching the margin change in layoutCaptureModeButtons.
     */
    private void switchCaptureMode(final boolean toVideoMode) {
        videoMode = toVideoMode;
        int halfButtonLayWidth = getResources().getDimensionPixelSize(
                R.dimen.capture_mode_lay_width) / 2;
        int leftDistance = (!toVideoMode ? -halfButtonLayWidth : halfButtonLayWidth);

        TranslateAnimation animation = new TranslateAnimation(0, leftDistance, 0, 0);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(300);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                captureModeLayout.clearAnimation();
                videoModeButton.setSelected(toVideoMode);
                photoModeButton.setSelected(!toVideoMode);

                if (videoMode) {
                    List<String> labels = buildVideoSizeLabels();
                    dpiAdapter.setItems(labels, 0, cameraIndex);
                } else {
                    List<String> labels = buildPhotoSizeLabels();
                    dpiAdapter.setItems(labels, 1, cameraIndex);
                }

                layoutCaptureModeButtons(toVideoMode);
            }
        });

        captureModeLayout.startAnimation(animation);
    }

    /**
     * Positions the strip so the selected button sits near the screen centre. With a 1080 px
     * screen and a 200 px strip, video mode gives a left margin of 540 - 50 = 490 and photo mode
     * 540 - 150 = 390, which is half the strip apart.
     */
    private void layoutCaptureModeButtons(boolean videoMode) {
        int buttonLayWidth = getResources().getDimensionPixelSize(
                R.dimen.capture_mode_lay_width);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) captureModeLayout
                .getLayoutParams();

        if (videoMode) {
            layoutParams.leftMargin = screenWidth / 2 - buttonLayWidth / 4;
        } else {
            layoutParams.leftMargin = screenWidth / 2 - buttonLayWidth * 3
                    / 4;
        }

        captureModeLayout.setLayoutParams(layoutParams);
    }

    /**
     * Applies the final visibility first. With animate set, it also slides the bar over its
     * measured height for 300 ms: down out of view when hiding, up into place when showing. Every
     * call in this class passes false for animate.
     */
    private void setBottomBarVisible(boolean visible, boolean animate) {
        bottomLayout.setVisibility(View.VISIBLE);
        if (!visible) {
            bottomLayout.setVisibility(View.INVISIBLE);
        }

        if (animate) {
            int height = bottomLayout.getMeasuredHeight();
            int topDistance = 0;
            int bottomDistance = 0;

            if (visible) {
                topDistance = height;
                bottomDistance = 0;
            } else {
                topDistance = 0;
                bottomDistance = height;
            }

            TranslateAnimation animation = new TranslateAnimation(0, 0, topDistance, bottomDistance);
            animation.setDuration(300);
            animation.setFillAfter(false);

            if (!visible) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomLayout.setVisibility(View.INVISIBLE);
                    }
                });
            }

            bottomLayout.startAnimation(animation);
        }
    }

    /**
     * Builds the popup holding the filter and clip lists on the first call; later calls do
     * nothing. Dismissing the popup brings the bottom bar back. Choosing a filter applies it to
     * every clip of mediaDatabase, which also sets filterIndex for later captures, and prepares
     * the timeline again so the preview shows it.
     */
    private void initToolbox() {
        if (toolboxPopup == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout toolboxLayout = (LinearLayout) layoutInflater.inflate(
                    R.layout.popup_camera_toolbox, null);
            fxListView = (HorizontalListView) toolboxLayout.findViewById(R.id.list_fx);
            clipListView = (HorizontalListView) toolboxLayout
                    .findViewById(R.id.list_clips);
            noPictureTipView = (TextView) toolboxLayout
                    .findViewById(R.id.tv_no_take_picture);

            toolboxPopup = new PopupWindow(toolboxLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            toolboxPopup.setAnimationStyle(R.style.push_bottom_animation);
            toolboxPopup.setFocusable(true);
            toolboxPopup.setTouchable(true);
            toolboxPopup.setOutsideTouchable(true);
            toolboxPopup.setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            toolboxPopup.update();
            toolboxPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setBottomBarVisible(true, false);
                }
            });

            ImageButton dismissToolboxButton = (ImageButton) toolboxLayout
                    .findViewById(R.id.bt_dismiss_toolbox);
            dismissToolboxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toolboxPopup.dismiss();
                }
            });

            // 滤镜和片段列表相关逻辑处理
            List<ClipItem> fxItems = FxManager.getFxItems(this);
            final FilterAdapter filterAdapter = new FilterAdapter(this,
                    fxItems);
            fxListView.setAdapter(filterAdapter);

            fxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                        View view, int position, long id) {
                    // The list position is the filter index that captures store and that
                    // FxManager.getFxIdByIndex resolves.
                    filterAdapter.setSelectedPosition(position);

                    if (mediaDatabase != null) {
                        for (MediaClip clip : mediaDatabase.getClipArray()) {
                            applyFilterToClip(clip, position);
                        }
                    }

                    editorController.setMediaDatabase(mediaDatabase);
                    editorController.prepare(true, 9);
                }
            });

            // onClipRemoved drops the same position from filterIds and soundEntities, so they stay
            // aligned with the remaining clips.
            clipAdapter = new CaptureClipAdapter(this,
                    capturedPaths, null);
            CaptureClipAdapter.OnClipActionListener listener = new CaptureClipAdapter.OnClipActionListener() {
                // Updates the count and disables OK once the last clip is gone, showing the
                // empty-list hint.
                @Override
                public void onClipsChanged() {
                    // 调整已录制个数
                    countTipsView.setText("" + clipAdapter.getCount());

                    if (clipAdapter.getCount() == 0) {
                        // 已删除录制的内容，禁止保存
                        okButton.setEnabled(false);
                        noPictureTipView.setVisibility(View.VISIBLE);
                    }
                }

                // Recomputes totalDuration from the remaining paths through the duration cache,
                // then removes the same position from filterIds and soundEntities. With clips of
                // 3000 and 5000 ms left after a removal, the total becomes 8000.
                @Override
                public void onClipRemoved(int position, String path) {
                    // 1.读取新拍摄的总时长
                    int time = 0;
                    for (int i = 0; i < capturedPaths.size(); i++) {
                        String p = capturedPaths.get(i);

                        if (CaptureClipAdapter.durationCache.containsKey(p)) {
                            time += CaptureClipAdapter.durationCache.get(p).intValue();
                        } else {
                            int videoTime = BitmapProcessor.getVideoDuration(p);
                            if (videoTime < 0) {
                                int[] videoArgs = Tools
                                        .getVideoRealWidthHeight(p);
                                videoTime = videoArgs[3];
                            }
                            time += videoTime;
                            CaptureClipAdapter.durationCache.put(p, videoTime);
                        }
                    }

                    // 调整拍摄时长
                    totalDuration = time;
                    durationView.setText(SystemUtility
                            .getTimeMinSecFormt(totalDuration));
                    // 调整滤镜列表和配乐列表
                    filterIds.remove(position);
                    soundEntities.remove(position);
                }
            };
            clipAdapter.setListener(listener);
            clipListView.setAdapter(clipAdapter);

            clipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                        View view, int position, long id) {

                }
            });
        }
    }

    /**
     * Tab 0 shows the filters and any other value shows the clips, with a hint when there are
     * none; having clips also enables OK. The bottom bar is hidden, and the popup opens at the
     * bottom, lifted by the part of the window below the visible frame: a 1920 px window whose
     * frame ends at 1794 gives 126.
     */
    private void showToolboxTab(final int tab) {
        if (tab == 0) {
            fxListView.setVisibility(View.VISIBLE);
            clipListView.setVisibility(View.INVISIBLE);
            noPictureTipView.setVisibility(View.GONE);
        } else {
            fxListView.setVisibility(View.INVISIBLE);
            clipListView.setVisibility(View.VISIBLE);

            if (clipListView.getAdapter().getCount() > 0) {
                ((CaptureClipAdapter) clipListView.getAdapter()).notifyDataSetChanged();

                noPictureTipView.setVisibility(View.GONE);
                okButton.setEnabled(true);
            } else {
                noPictureTipView.setVisibility(View.VISIBLE);
            }
        }

        setBottomBarVisible(false, false);

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        final int height = getWindow().getDecorView().getHeight();
        toolboxPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                0, height - frame.bottom);
    }

    /**
     * A result with isVideosMuteFlag replaces mediaDatabase with the returned project and its mute
     * setting. Any other result carrying a SoundEntity under item makes it the selectedSound,
     * shows the capture tip when the setting allows, and passes it to a bound audio service.
     * Results without data are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            if (data.getBooleanExtra("isVideosMuteFlag", false)) {
                mediaDatabase = (MediaDatabase) data
                        .getSerializableExtra("serializableImgData");
                mediaDatabase.isVideosMute = data.getBooleanExtra(
                        "isVideosMute", false);

                Message msg = new Message();
                msg.what = 44;
                uiHandler.sendMessage(msg);
            } else {
                SoundEntity item = (SoundEntity) data
                        .getSerializableExtra("item");

                if (item != null) {
                    selectedSound = item;

                    // 从音乐页面返回时，提示拍摄
                    if (SettingsUtil.isShowCaptureTip(CameraActivity.this))
                    {
                        toggleButton.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                PopupWindowHelper.showDropDownTips(CameraActivity.this,
                                        toggleButton,
                                        R.string.camera_take_pictrue_tip,
                                        0, 10, 0);
                            }
                        }, 500);
                    }

                    if (audioService != null)
                    {
                        audioService.setSoundEntity(selectedSound);
                    }
                }
            }
        }
    }

    /**
     * Reads the sticky battery broadcast without registering a receiver and compares level as a
     * percentage of scale. Level 30 of scale 200 is 15 %, which counts as low. With no sticky
     * broadcast the battery is not considered low.
     */
    private boolean isBatteryLow() {
        boolean flag = false;
        Intent mBatteryInfoIntent = registerReceiver(null,
                new IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED));

        if (mBatteryInfoIntent != null) {
            int level = mBatteryInfoIntent.getIntExtra("level", 0);
            int scale = mBatteryInfoIntent.getIntExtra("scale", 100);
            float currentBattery = level * 100.0f / scale;
            Logger.logDebug(logTag, "currentBattery=" + currentBattery + "%");
            if (currentBattery <= lowBatteryLevel) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 离开界面时释放相机等资源，回到界面时注册电量监听并保持屏幕常亮
     * 
     * @param stop
     */
    private void updateCameraState(boolean stop) {
        // Stopping turns the flash off, ends any recording so its file is saved, releases the
        // camera and player, and raises pendingInit so the next window focus rebuilds them. The
        // battery receiver is unregistered only while the activity is neither finishing nor
        // destroyed, and a failed unregister is only logged.
        if (stop) {
            // 当离开该界面 应该置flashOn 为false
            flashBusy = false;
            flashOn = false;
            updateFlashIcon(flashOn);

            if (recording) {
                startRecordVideos(false);
            }

            if (camera != null) {
                if (previewing) {
                    camera.stopPreview();
                }
                camera.release();
                camera = null;
            }

            if (videoPlayer != null) {
                videoPlayer.release();
                fxGlViewLayout.removeAllViews();
                videoPlayer = null;
            }

            pendingInit = true;
            surfaceAvailable = false;
            previewing = false;

            if (this != null && !isFinishing()
                    && !VideoEditorApplication.isActivityDestroyed(this)) {
                try {
                    unregisterReceiver(batteryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } else {
            // Resuming registers for battery broadcasts and keeps the screen bright, acquiring the
            // wake lock only when none is held.
            registerReceiver(batteryReceiver, batteryFilter());

            if (wakeLock == null) {
                PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = mPowerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Camera Locker");
                wakeLock.acquire();
            }
        }
    }

    /**
     * Back during a recording only stops the recording and stays on the screen. Otherwise, leaving
     * blocks any pending startPreview, the camera and player are released, and the activity
     * closes.
     */
    @Override
    public void onBackPressed() {
        if (recording) {
            startRecordVideos(false);
        } else {
            leaving = true;
            if (camera != null) {
                if (previewing) {
                    camera.stopPreview();
                }
                camera.release();
                camera = null;
            }
            if (videoPlayer != null && fxGlViewLayout != null) {
                videoPlayer.release();
                fxGlViewLayout.removeAllViews();
                videoPlayer = null;
            }
            super.onBackPressed();
        }
    }

    /**
     * Applies the flash through applyFlashMode and sets the button icon on the UI thread, then one
     * second later applies the same request again and refreshes the icon before clearing
     * flashBusy. While busy, it returns flashModeIniting without touching the camera. Otherwise it
     * returns the mode the camera reports, flashModeNone, or null without a camera.
     */
    private String updateFlashIcon(final boolean open) {
        String flashMode = null;

        if (flashBusy) {
            flashMode = flashModeIniting;
        } else {
            flashBusy = true;
            flashMode = applyFlashMode(open);
            Logger.logInfo(logTag, "setFlashLightModeUI flashMode:"
                            + flashMode);

            // TORCH, ON and RED_EYE count as lit; anything else, including null, shows the closed
            // icon.
            if (flashMode != null
                    && (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH) ||
                            flashMode.equals(Camera.Parameters.FLASH_MODE_ON)
                            || flashMode.equals(Camera.Parameters.FLASH_MODE_RED_EYE))) {
                flashIconRes = R.drawable.bt_capture_flashlight_open;
            } else {
                flashIconRes = R.drawable.bt_capture_flashlight_close;
            }

            if (uiHandler != null)
            {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        flashlightButton.setImageResource(flashIconRes);
                    }

                });
                // 延时后再次确认闪光灯状态
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (camera != null)
                        {
                            String flashMode = applyFlashMode(open);
                            Logger.logInfo(logTag,
                                    "setFlashLightModeUI flashMode:"
                                                    + flashMode);

                            if (flashMode != null
                                    && (flashMode
                                            .equals(Camera.Parameters.FLASH_MODE_TORCH)
                                    || flashMode
                                            .equals(Camera.Parameters.FLASH_MODE_ON)
                                    || flashMode
                                            .equals(Camera.Parameters.FLASH_MODE_RED_EYE))) {
                                flashIconRes = R.drawable.bt_capture_flashlight_open;
                            } else {
                                flashIconRes = R.drawable.bt_capture_flashlight_close;
                            }

                            flashlightButton
                                    .setImageResource(flashIconRes);
                        }

                        // Cleared even when no camera is open at recheck time, so the next toggle
                        // is accepted.
                        flashBusy = false;
                    }
                }, 1000);
            }
            else
            {
                flashBusy = false;
            }
        }

        return flashMode;
    }

    /**
     * Returns the camera's zoom ratios in hundredths (100 means 1x). It returns null without a
     * camera, without zoom support or on any error. changeZoom caches the result.
     */
    private List<Integer> loadZoomRatios() {
        List<Integer> ratios = null;

        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();

                if (parameters != null) {
                    Logger.logInfo(logTag,
                            "CameraActivity.getZoomRationArr zoomSupport:"
                                            + parameters.isZoomSupported()
                                            + " smoothZoomSupport:"
                                            + parameters.isSmoothZoomSupported());

                    if (parameters.isZoomSupported()) {
                        Logger.logInfo(logTag,
                                "CameraActivity.getZoomRationArr zoom:"
                                                + parameters.getZoom()
                                                + " maxZoom:"
                                                + parameters.getMaxZoom()
                                                + " zoomRatios:"
                                                + parameters.getZoomRatios());
                        ratios = parameters.getZoomRatios();
                    }
                }
            } catch (Exception e) {
                // 读取失败时视为不支持缩放
            }
        }

        return ratios;
    }

    /**
     * Cached ratio list, the current index into it, and the rounded ratio at that index. They are
     * loaded on the first zoom and kept afterwards.
     */
    List<Integer> zoomRatios = null;
    int zoomIndex = 0;
    float currentZoom = 1.0f;

    private final int zoomTimeoutWhat = 0;
    private final int recordTickWhat = 1;

    /**
     * Sets zoom index value, smoothly when the camera supports that. It shows x followed by the
     * ratio divided by 100 and rounded by NumberUtil.roundFloat, so a ratio of 150 starts from
     * 1.5, and hides the label 2.5 s later. It returns false without a camera, without zoom
     * support or on error.
     */
    private boolean applyZoom(int value)
    {
        Logger.logInfo(logTag, "CameraActivity.setZoom value:"
                + value);

        if (camera == null)
        {
            return false;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();

            if (parameters == null) {
                return false;
            }

            Logger.logInfo(logTag,
                    "CameraActivity.setZoom zoomSupport:"
                                    + parameters.isZoomSupported()
                                    + " smoothZoomSupport:"
                                    + parameters.isSmoothZoomSupported());

            if (!parameters.isZoomSupported()) {
                return false;
            }

            Logger.logInfo(logTag,
                    "CameraActivity.setZoom beforeZoom:"
                                    + parameters.getZoom()
                                    + " maxZoom:"
                                    + parameters.getMaxZoom()
                                    + " zoomRatios:"
                                    + parameters.getZoomRatios());

            if (parameters.isSmoothZoomSupported()) {
                camera.startSmoothZoom(value);
            } else {
                parameters.setZoom(value);
                camera.setParameters(parameters);
            }

            if (zoomLayout.getVisibility() != View.VISIBLE)
            {
                zoomLayout.setVisibility(View.VISIBLE);
            }

            // Removing message 0 first restarts the 2.5 s hide timer on every zoom step.
            uiHandler.removeMessages(0);
            zoomView.setText("x" +
                    NumberUtil.roundFloat(zoomRatios.get(value).intValue() / 100.0f, 1, 4));
            uiHandler.sendEmptyMessageDelayed(0, 2500);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * When turning on, it picks the first supported of torch, on and red-eye, or else returns
     * flashModeNone without changing the mode; when turning off, it sets off. After writing, the
     * mode is read back from the camera, and flashOn follows whether that mode is one of the three
     * lit ones. It returns null with no camera or no flash modes.
     */
    private String applyFlashMode(boolean open) {
        String flashMode = null;

        if (camera == null) return null;

        try {
            Camera.Parameters parameters = camera.getParameters();

            resolutionLabels = parameters.getSupportedFlashModes();

            if (resolutionLabels == null || resolutionLabels.size() == 0) {
                return null;
            }

            if (open) {
                // 打开闪光灯时依次尝试3种模式
                if (resolutionLabels
                        .contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                } else if (resolutionLabels
                        .contains(Camera.Parameters.FLASH_MODE_ON)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    flashMode = Camera.Parameters.FLASH_MODE_ON;
                } else if (resolutionLabels
                        .contains(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                    parameters
                            .setFlashMode(Camera.Parameters.FLASH_MODE_RED_EYE);
                    flashMode = Camera.Parameters.FLASH_MODE_RED_EYE;
                } else {
                    flashMode = flashModeNone;
                }
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
            }

            camera.setParameters(parameters);

            // The mode the camera reports after the write decides the result, not the one
            // requested.
            if (!flashMode.equals(flashModeNone)) {
                parameters = camera.getParameters();
                flashMode = parameters.getFlashMode();
            }

            if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH) ||
                    flashMode.equals(Camera.Parameters.FLASH_MODE_ON) ||
                    flashMode.equals(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                camera.setParameters(parameters);
                flashOn = true;
            } else {
                flashOn = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return flashMode;
    }

    /**
     * Moves zoomIndex one position at a time until the rounded ratio differs from currentZoom, so
     * ratios that round to the current value are skipped. The camera is updated only when
     * ensureChange is true; onFocusTouch sets it only on the last of several steps, so one move
     * sends one zoom. At either end of the list the index stays put, and with ensureChange the
     * same zoom is applied again. It returns false when no ratios could be loaded.
     */
    private boolean changeZoom(boolean zoomIn, boolean ensureChange)
    {
        if (zoomRatios == null) {
            zoomRatios = loadZoomRatios();
        }

        if (zoomRatios == null) {
            return false;
        }

        if (zoomIn) {
            float zoomValue;

            while (zoomIndex < zoomRatios.size() - 1)
            {
                zoomValue = NumberUtil
                        .roundFloat(zoomRatios.get(++zoomIndex)
                                .intValue() / 100.0f,
                                1, 4);

                if (currentZoom != zoomValue) {
                    currentZoom = zoomValue;
                    break;
                }
            }

            return zoomIndex <= zoomRatios.size() - 1 ? (ensureChange ? applyZoom(zoomIndex) : false) : false;
        } else {
            float zoomValue;

            while (zoomIndex > 0)
            {
                zoomValue = NumberUtil
                        .roundFloat(zoomRatios
                                .get(--zoomIndex)
                                .intValue() / 100.0f,
                                1, 4);

                if (currentZoom != zoomValue) {
                    currentZoom = zoomValue;
                    break;
                }
            }

            return zoomIndex >= 0 ? (ensureChange ? applyZoom(zoomIndex) : false) : false;
        }
    }

    /**
     * Touches not taken by a view reach the gesture detector. Because every listener method
     * returns false, nothing is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1,
            MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2,
            float v, float v2) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    /**
     * On connect, it stores the service, raises CaptureAudioService.isServiceBound that the
     * recorder thread polls, hands over selectedSound, and starts audio if a recording began while
     * binding was in progress. On disconnect it only drops the reference.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logInfo(logTag,
                    "onServiceDisconnected=============断开绑定============");
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logInfo(logTag,
                    "onServiceConnected =============绑定成功============");
            audioService = ((CaptureAudioService.AudioBinder) service).getService();
            CaptureAudioService.isServiceBound = true;
            if (audioService != null) {
                audioService.setSoundEntity(selectedSound);

                if (recording) {
                    audioService.startAudio();
                }
            }
        }

    };

    /**
     * 开始录音
     */
    private synchronized void startAudioRecording() {
        // Without a bound service, both readiness flags are cleared before binding, so the
        // recorder thread in startRecordVideos waits for this new binding. The connection callback
        // starts the audio once recording is true.
        if (audioService != null) {
            audioService.startAudio();
        } else {
            CaptureAudioService.isAudioPrepared = false;
            CaptureAudioService.isServiceBound = false;
            bindAudioService();
        }
    }

    /**
     * 暂停/停止录音
     */
    private synchronized void pauseAudioRecording() {
        // Cleared even when no service is bound.
        CaptureAudioService.isAudioRunning = false;

        Logger.logInfo(logTag,
                "onService =============pauseAudioService 暂停============" +  audioService);
        if (audioService != null) {
            audioService.pauseAudio();
        }
    }

    private void bindAudioService() {
        // Binding is asynchronous, so audioService stays null until onServiceConnected runs.
        if (audioService == null) {
            // 绑定播放服务
            Intent intent = new Intent(this, CaptureAudioService.class);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindAudioService() {
        // Stops the music and unbinds only while a service reference is held; errors are logged.
        if (audioService != null) {
            try {
                audioService.stopAudio();
                audioService = null;
                unbindService(audioServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Battery changed, low and okay broadcasts; batteryReceiver acts only on the changed action.
     */
    private IntentFilter batteryFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        return filter;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.logInfo(null, "onRequestPermissionsResult requestCode:" + requestCode + " permissions:" +
                Logger.joinObjects(permissions) + " grantResults:" + Logger.joinInts(grantResults));

        switch (requestCode) {
            case 1: {
                // Code 1 is the audio permission request from the shutter. Granting it toggles
                // recording as the original tap would have.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecordVideos(!recording);
                } else {
                    // permission denied
                    ToastHelperV2.showResId(R.string.user_refuse_permission_audio_recorder_tip);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handler created with the activity, so it runs on the main thread. Worker threads post UI
     * work to it, and its only message is the zoom label timeout.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ZOOM_SET_TIMEOUT: {
                    if (zoomLayout != null && zoomLayout.getVisibility() == View.VISIBLE) {
                        zoomLayout.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Message 1, sent by recordTicker every 100 ms, posts the ticker again on this handler.
     */
    Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1 :
                    post(recordTicker);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Time of the last free-space check during recording. Starting at 0 makes the first tick
     * check.
     */
    private long lastSpaceCheckTime = 0;

    /**
     * While recording, it schedules its next run 100 ms later, adds 100 ms to the shown duration,
     * and checks free space when more than two seconds have passed since the last check. Under 10
     * MB it stops the recording and shows a toast 2.5 s later. Once recording is false it stops
     * rescheduling itself.
     */
    private Runnable recordTicker = new Runnable() {

        @Override
        public void run() {
            if (recording) {
                recordHandler.sendEmptyMessageDelayed(1, 100);
                totalDuration += 100;
                durationView.setText(SystemUtility.getTimeMinSecFormt(totalDuration));

                if ((System.currentTimeMillis() - lastSpaceCheckTime) > 2000) {
                    double freeMemory = FileUtil.getFreeSpaceMb(Tools
                            .getStoragePath(VideoEditorApplication.isSecondaryStorage() ? 2 : 1));

                    // 内存低于10m不可用
                    if (freeMemory < 10) {
                        // 录制时内存不足时停止录制
                        startRecordVideos(false);

                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                ToastHelperV2.showResId(R.string.camera_freememory_space_no_shooting_tip);
                            }
                        }, 2500);
                    }

                    lastSpaceCheckTime = System.currentTimeMillis();
                }
            }
        }
    };

    /**
     * At 15 % or less, computed in integers as level × 100 / scale (29 of 200 gives 14), a lit
     * flash is switched off and the low-battery toast is posted. Other actions and higher levels
     * are ignored.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                // 获取当前电量
                int level = intent.getIntExtra("level", 0);
                // 电量的总刻度
                int scale = intent.getIntExtra("scale", 100);
                // 把它转成百分比
                int mBatteryLevel = level * 100 / scale;

                Logger.logDebug(logTag, "mBatteryLevel = " + mBatteryLevel + " %");
                if (mBatteryLevel <= lowBatteryLevel) {
                    if (flashOn) {
                        updateFlashIcon(!flashOn);

                        uiHandler.post(new Runnable()
                        {

                            @Override
                            public void run() {
                                ToastHelperV2.showResId(R.string.camera_low_battery_tip);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Equals the literal request code 1 that onClick uses for the audio permission and that
     * onRequestPermissionsResult checks.
     */
    final int recordAudioRequestCode = 1;
}
