package com.pribelio.starmagic.slideshow.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.BgSelectAdapter;
import com.pribelio.starmagic.adapter.EffectAdapter;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.ads.AdConstants;
import com.pribelio.starmagic.ads.InterstitialAdHelper;
import com.pribelio.starmagic.bean.DimensionInfo;
import com.pribelio.starmagic.bean.ItemInfo;
import com.pribelio.starmagic.clip.BackgroundColorItem;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.clip.FxFilterEntity;
import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.clip.ThirdPartUtil;
import com.pribelio.starmagic.filter.ExportNotifier;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.DownloadEnvironment;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.AdjustableDialog;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.PopupWindowHelper;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.AdPolicy;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.EventTracker;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.NumberUtil;
import com.pribelio.starmagic.util.PermissionUtils;
import com.pribelio.starmagic.util.SystemRuntimeInfo;
import com.pribelio.starmagic.util2.BitmapSaver;
import com.pribelio.starmagic.view.HorizontalListView;
import com.pribelio.starmagic.view.VerticalProgressBar;
import com.pribelio.starmagic.view.dialog.DialogController;
import com.xvideostudio.videoeditor.activity.Tools;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.MediaType;
import hl.productor.fxlib.VideoEncoder;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.stagex.danmaku.helper.SystemUtility;
import org.stagex.danmaku.player.VideoMuxer;
import org.xvideo.videoeditor.database.FxTitleEntity;
import org.xvideo.videoeditor.database.FxTransEntityNew;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;
import org.xvideo.videoeditor.database.VideoEditData;
import org.xvideo.videoeditor.draft.DraftBoxEntity;

/**
 * Editor screen: wires the toolbox tabs, the effect lists, the seek bar and the player controls
 * around a single VideoPlayer and its ClipTimeline.
 */
public class EditorActivity extends BaseActivity implements View.OnTouchListener, PopupMenu.OnMenuItemClickListener,
        SeekBar.OnSeekBarChangeListener, MaterialDownloadListener
{
    // resolution
    /**
     * Static, so each init() overwrites these for every user of EditorActivity.screenWidth /
     * screenHeight.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static Context appContext;

    public static int[] iconResIds = { R.drawable.icon_music_local, R.drawable.icon_effect_none };

    /**
     * Tool list icons and labels, index-aligned with the positions handleToolClick switches on:
     * primaryToolIcons/secondaryToolLabels for the normal editor, secondaryToolIcons/
     * tertiaryToolLabels for SLOWMOTIONTYPE (where position 8 has no action).
     */
    public static int[] primaryToolIcons = { R.drawable.ic_proeditor_resolution, R.drawable.ic_proeditor_duration,
            R.drawable.ic_proeditor_clipedit, R.drawable.ic_proeditor_rotate, R.drawable.ic_proeditor_multimusic,
            R.drawable.ic_proeditor_subtitle, R.drawable.ic_proeditor_sticker, R.drawable.ic_proeditor_fliter,
            R.drawable.ic_proeditor_transition, R.drawable.ic_proeditor_speed, R.drawable.ic_proeditor_reverse,
            R.drawable.ic_proeditor_sound, R.drawable.ic_proeditor_effects };
    public static int[] secondaryToolLabels = { R.string.toolbox_resolution, R.string.toolbox_duration,
            R.string.toolbox_clip_edit, R.string.toolbox_rotate, R.string.toolbox_music, R.string.toolbox_text,
            R.string.editor_sticker, R.string.toolbox_fx, R.string.editor_title_trans, R.string.toolbox_speed,
            R.string.toolbox_reverse, R.string.toolbox_sound, R.string.editor_fx };
    public static int[] secondaryToolIcons = { R.drawable.ic_proeditor_resolution, R.drawable.ic_proeditor_duration,
            R.drawable.ic_proeditor_speed, R.drawable.ic_proeditor_reverse, R.drawable.ic_proeditor_multimusic,
            R.drawable.ic_proeditor_subtitle, R.drawable.ic_proeditor_clipedit, R.drawable.ic_proeditor_rotate,
            R.drawable.ic_proeditor_sticker, R.drawable.ic_proeditor_fliter, R.drawable.ic_proeditor_transition,
            R.drawable.ic_proeditor_sound };
    public static int[] tertiaryToolLabels = { R.string.toolbox_resolution, R.string.toolbox_duration,
            R.string.toolbox_speed, R.string.toolbox_reverse, R.string.toolbox_music, R.string.toolbox_text,
            R.string.toolbox_clip_edit, R.string.toolbox_rotate, R.string.editor_sticker, R.string.toolbox_fx,
            R.string.editor_title_trans, R.string.toolbox_sound };

    /**
     * Event names of the transitions, indexed by FxManager.getTransIndex; 0 is no transition.
     */
    public static String[] transEventNames = { "OUTPUT_TRANS_NONE", "OUTPUT_TRANS_CLOCK", "OUTPUT_TRANS_IRIS_INOUT",
            "OUTPUT_TRANS_DISSOLUTION", "OUTPUT_TRANS_SHUTTERS", "OUTPUT_TRANS_DISSOLVE", "OUTPUT_TRANS_REDUCE",
            "OUTPUT_TRANS_RIGHT", "OUTPUT_TRANS_WHITE", "OUTPUT_TRANS_BLACK" };

    /**
     * Labels for background options, indexed by the chosen option.
     */
    public static int[] backgroundOptionLabels = { R.string.music_preload_loacal, R.string.effectnone };

    /**
     * The player view's size, shared across instances and compared with computeViewSize
     * results to decide whether a theme change needs a full reload.
     */
    public static int playerViewWidth = 0;
    public static int playerViewHeight = 0;
    public static boolean autoPlay = true;
    public static EditorActivity activeInstance;
    public static Intent launchIntent = null;
    public static int currentMode;
    public static String[] placeholderTexts = {"", ""};
    public static int optimumMode = 0;
    public static int editorState;
    public static Bitmap cachedBitmap = null;

    int glWidth;
    int glHeight;
    private int playPositionMs;

    // region UI components
    private HorizontalListView menuListView;
    private LinearLayout bottomBar;
    private RelativeLayout playerContainer;
    private MSeekbarNew progressSeekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private Button playButton;
    // endregion

    private boolean fullscreenLaunched;
    private HorizontalListView musicListView;
    private SlidingFxAdapter musicAdapter;
    private boolean resumeAfterSeek;
    private boolean isMuted;
    private LoadingDialog progressDialog;
    private int contestId;
    private boolean clipTypeFlag;
    private final String tag;

    // region Video playback service
    private AudioClipService audioClipService;
    private VoiceClipService voiceClipService;
    private FxSoundService fxSoundService;
    private int indicatorOffset;
    private VideoPlayer player;
    private int savedMusicVolume;
    public boolean isActive;
    // endregion

    private boolean isFirstRun;
    private int selectedTab;
    private boolean isInitialized;
    private int selectedMusicIndex;
    private String[] clickTags;
    private ClipTimeline playerController;
    private boolean isNewProjectSaved;
    private MediaDatabase mediaDatabase;
    private MediaClip currentClip;
    private int exportFormat;
    private int exportMode;
    private String autoPlayFlag;
    private PowerManager.WakeLock wakeLock;

    // region Video playback state
    private float playTimeSec;
    private float lastPreparedTimeSec;
    private float playDurationSec;
    private int currentClipIndex2;
    private boolean needsReload;
    private boolean stateChanged;
    private boolean dataChanged;
    private String projectName;
    private int draftOrdinal;
    private boolean exportStarted;
    private boolean isConfirmed;
    private ExportNotifier notificationManager;
    private int pendingIndex;
    Dialog tipDialog;
    private boolean isDialogShown;
    private int pendingSeekIndex;
    private boolean hasPendingMusic;
    private boolean hasPendingVoice;
    private boolean hasPendingFx;
    private boolean isFirstResume;
    // endregion

    // region Share selection
    boolean isSharing;
    ResolveInfo selectedResolveInfo;
    int selectedShareIndex;
    Dialog shareDialog;
    boolean shareConfirmed;
    // endregion

    private float dragOffset;
    private int dragStartIndex;
    private int dragEndIndex;
    private float downX;
    private float downY;
    float x;
    float y;
    int exportState;
    float mSeekRatio;
    private boolean isSeeking;
    private int seekCount;
    final Handler uiHandler;
    boolean isPreviewing;
    private boolean isRecording;
    private boolean isRecordPaused;
    private boolean seekToClipStartPending;
    private int currentTab;
    private float volume;
    private ServiceConnection audioConnection;
    private ServiceConnection voiceConnection;
    private ServiceConnection fxConnection;
    private final int SHOW_NONE;
    private final int SHOW_ASSETS;
    private final int SHOW_NOT_ASSETS;
    int layoutWidth;
    int layoutHeight;
    int marginLeft;
    int marginTop;
    int itemWidth;
    int itemIndex;
    private boolean isReturning;

    // region Export dialog
    Dialog exportDialog;
    SeekBar exportProgressBar;
    TextView batchTextView;
    boolean exportCancelled;
    boolean exportActive;
    // endregion

    private Handler downloadHandler;
    boolean isDownloading;
    private int lastMaterialId;
    private int lastProgress;
    private View.OnClickListener itemClickListener;
    private long touchDownTime;
    private long touchUpTime;
    private View.OnTouchListener longPressListener;
    private EffectAdapter effectAdapter;
    private Dialog backgroundDialog;
    private RadioGroup backgroundRadioGroup;

    Dialog loadingDialog;
    boolean isBeauty = false;

    boolean backgroundExport = false;
    float lastTouchX;
    int dragMode;
    boolean changeVideoFailed;

    private float bytesPerPixel = 0;

    boolean ready;

    private boolean hasRewardAccess;

    private AdView adView;
    private LinearLayout adContainer;
    private String loadType;

    int glOriginWidth;
    private int applyThemeId;
    private String editType;
    private Handler delayHandler;
    private RadioGroup toolboxGroup;
    private boolean clipDeleted;
    private boolean fromEditorChoose;
    boolean stateFlag;

    private Button actionButton;

    private boolean isLoaded;
    private SlidingFxAdapter themeAdapter;
    private LinearLayout mVolumePanel;
    private TextView mVideoVolumeText;
    private TextView mMusicVolumeText;
    private SeekBar mVolumeSeekBar;
    private boolean canPlay;
    private boolean clickSuppressed;
    boolean isEdited;
    boolean isWaiting;
    private int mMusicVolume;
    private int clickSkipCount;
    private boolean clipChanged;
    int pointerCount;
    boolean pendingExport;
    boolean effectFilterFlag;

    private RelativeLayout editorContainer;
    private HorizontalListView filterListView;
    private SlidingFxAdapter filterAdapter;
    private ImageView navIndicator;
    private RelativeLayout floatContainer;
    private RelativeLayout editorLayout;
    private Button muteButton;
    private Button exportButton;
    private HorizontalListView effectListView;
    private Button addButton;
    private RadioButton themeRadio;
    private RadioButton musicRadio;
    private RadioButton editRadio;
    private RadioButton settingRadio;
    private Toolbar toolbar;
    private boolean hasWindowFocus;
    Dialog watermarkDialog;
    private int selectedFxIndex;
    private boolean exportEnabled;
    int row;
    boolean initialized;
    int lastLayoutType;
    boolean previewFlag;

    private RelativeLayout controlsLayout;
    private LinearLayout emptySoundLayout;
    private LinearLayout replaceMusicLayout;
    private RelativeLayout deleteMusicLayout;
    private TextView musicNameTextView;
    private TextView durationLabel;
    private LinearLayout extraPanel;
    private DialogController bottomMenu;
    private EditorEventListener eventListener;
    private float pendingDurationSec;
    boolean flagS;
    boolean flagW;
    int flagD;
    int flagI;
    boolean pendingFlag;

    private boolean isAudioBound;

    private boolean hasLaidOut;

    private boolean exportAborting;
    private boolean isPaused;

    boolean touching;

    private boolean needRefreshClip;

    int fadeInFrames;
    int fadeInDuration;

    boolean renderReady;

    private long lastClickTime;
    private long lastTouchTime;
    private boolean hasShownStartupDialog;
    boolean isPending;
    int glOriginHeight;
    int lastGlHeight;
    int lastGlWidth;

    private int totalTransDuration;//转场总时长
    private int batchClipDuration;//批量设置的单个片段时长
    private int batchDurationProgress;
    private int durationBatchMode;//批量时间模式 
    private PopupWindow clipPopup;//添加片段弹出菜单

    int exportType;//导出方式 0 视频编码 1 转码

    boolean fromStartTrim;
    boolean u3dEffectFound;

    private int downloadProgress;
    private int adjustableClipCount;
    private int pendingBatchTotalMs;
    private boolean durationAdjusted;
    private BackgroundColorItem backgroundTheme;
    private boolean ignoreThemeCheck;

    private TextView selectDurationTextView;
    private SeekBar durationSeekBar;
    private Button durationOkButton;
    private BgSelectAdapter itemHolder;
    private LinearLayout durationSettingLayout;
    private int currentProgress;
    private int currentSeek;

    boolean editFlag;

    private LinearLayout toolRowThree;
    private LinearLayout squareModeLayout;
    private LinearLayout toolRowFive;
    private int pendingVideoMode;
    boolean refreshFlag;

    /**
     * Message keys 6 to 9 refresh the material UI. All other keys are ignored.
     */
    private class EditorEventListener implements MessageListener {

        @Override
        public void onMessage(MessageEnvelope envelope) {
            switch (envelope.getKey()) {
                case 6:
                case 7:
                case 8:
                case 9:
                    refreshThemeAdapter();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The no-argument Handlers below are bound to the Looper of the thread that constructs this
     * activity. Their messages therefore run on that thread.
     */
    public EditorActivity() {
        tag = "EditorActivity";
        audioClipService = null;
        voiceClipService = null;
        fxSoundService = null;
        indicatorOffset = 0;
        player = null;
        savedMusicVolume = 0;
        isActive = false;
        isFirstRun = true;
        selectedTab = 0;
        isInitialized = false;
        selectedMusicIndex = -1;
        clickTags = new String[]{"CLICK_EDITOR_SCREEN_MUSIC_LOCAL", "CLICK_EDITOR_SCREEN_MUSIC_NONE",
                "CLICK_EDITOR_SCREEN_MUSIC_HOLIDAY", "CLICK_EDITOR_SCREEN_MUSIC_SMILE",
                "CLICK_EDITOR_SCREEN_MUSIC_HAPPY", "CLICK_EDITOR_SCREEN_MUSIC_REMEMBER",
                "CLICK_EDITOR_SCREEN_MUSIC_PARTY", "CLICK_EDITOR_SCREEN_MUSIC_LOVE"};
        playerController = null;
        isNewProjectSaved = false;
        mediaDatabase = null;
        currentClip = null;
        exportFormat = 0;
        exportMode = 0;
        autoPlayFlag = "false";
        wakeLock = null;
        playTimeSec = 0.0f;
        lastPreparedTimeSec = 0.0f;
        playDurationSec = 0.0f;
        currentClipIndex2 = -1;
        needsReload = false;
        stateChanged = false;
        dataChanged = false;
        projectName = "";
        draftOrdinal = 0;
        exportStarted = false;
        isConfirmed = false;
        notificationManager = null;
        pendingIndex = 0;
        tipDialog = null;
        isDialogShown = false;
        pendingSeekIndex = -1;
        hasPendingMusic = false;
        hasPendingVoice = false;
        hasPendingFx = false;
        isFirstResume = true;
        isSharing = false;
        selectedResolveInfo = null;
        selectedShareIndex = 0;
        shareDialog = null;
        shareConfirmed = false;
        dragOffset = 0.0f;
        dragStartIndex = 0;
        dragEndIndex = 0;
        downX = 0.0f;
        downY = 0.0f;
        x = 0.0f;
        y = 0.0f;
        exportState = 0;
        mSeekRatio = 0.0f;
        isSeeking = false;
        seekCount = 0;
        // delayMs is the 50 ms end-of-play tolerance used by the time labels.
        uiHandler = new Handler() {
            final int delayMs;

            {
                delayMs = 50;
            }

            @Override
            public void handleMessage(Message msg) {
                // Every state message is dropped until both the player and the timeline controller
                // exist. This also covers messages that are still queued after the player has been
                // released and set to null.
                if (player == null || playerController == null) {
                    return;
                }
                // msg.what selects a playback or export state. Several states do not act directly
                // but re-post 8 so that all timeline rebuilds go through a single path.
                switch (msg.what) {
                    // State 0 restarts from the beginning. The timeline, the seek bar and all
                    // three audio services are rewound to zero before the player restarts, so
                    // audio and video begin together.
                    case 0:
                        if (!isMuted) {
                            pausePlayback();
                            playTimeSec = 0.0f;
                            currentClipIndex2 = -1;
                            setCurrentClipAt(0, true);
                            progressSeekBar.setProgress(0.0f);
                            if (audioClipService != null) {
                                audioClipService.seekTo(0, false);
                            }
                            if (voiceClipService != null) {
                                voiceClipService.seekTo(0, false);
                            }
                            if (fxSoundService != null) {
                                fxSoundService.seekTo(0, false);
                            }
                            // seekToClipStartPending is a one-shot flag. It is cleared here, and the video
                            // seeks to the current clip's trim start instead of a full restart.
                            // This needs currentClip to be non-null.
                            if (seekToClipStartPending) {
                                seekToClipStartPending = false;
                                player.setRenderTime(0.0f);
                                player.seekVideo(currentClip.getTrimStartTime());
                                break;
                            }
                            player.resetPlayback();
                        }
                        break;
                    // State 3 is the periodic time update. Each audio service is synced to the
                    // render position in milliseconds, not to the reported cur_time, so audio
                    // follows what is actually drawn.
                    case 3:
                        if (!isMuted) {
                            Bundle data = msg.getData();
                            playTimeSec = data.getFloat("cur_time");
                            playDurationSec = data.getFloat("total_time");
                            // The render time in seconds is converted to milliseconds. For
                            // example, 3.25 s becomes 3250.
                            playPositionMs = (int) (player.getRenderTime() * 1000.0f);
                            if (audioClipService != null) {
                                audioClipService.updatePosition(playPositionMs);
                                audioClipService.syncTimeline(playerController, playPositionMs);
                            }
                            if (voiceClipService != null) {
                                voiceClipService.updatePosition(playPositionMs);
                            }
                            if (fxSoundService != null) {
                                fxSoundService.updatePosition(playPositionMs);
                            }
                            // Within 50 ms of the end the label shows the full duration instead of
                            // the current time, so playback never appears to stop just short of
                            // the end. For example, 9.97 s of 10.00 s leaves 30 ms, so the label
                            // reads the total.
                            if ((playDurationSec - playTimeSec) * 1000.0f < delayMs) {
                                currentTimeText.setText(SystemUtility
                                        .getTimeMinSecNoMilliFormt((int) (playDurationSec * 1000.0f)));
                            } else {
                                currentTimeText.setText(SystemUtility
                                        .getTimeMinSecNoMilliFormt((int) (playTimeSec * 1000.0f)));
                            }
                            progressSeekBar.setMax(playDurationSec);
                            progressSeekBar.setProgress(playTimeSec);
                            // The clip under the playhead is looked up from the timeline on every
                            // tick.
                            int clipIndex = Integer.valueOf(playerController.getClipIndexByTime(playTimeSec));
                            playerController.setNeedUpdate(false);
                            // Clip-change work runs only once per boundary crossing. The index is
                            // stored afterwards, so the next tick inside the same clip does
                            // nothing.
                            if (currentClipIndex2 != clipIndex) {
                                Logger.logInfo("ClearVideoPath",
                                        "EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_UPDATE_CURRENT_TIME cur_clip_index:"
                                        + currentClipIndex2 + "index:" + clipIndex + "fx_play_cur_time:"
                                        + playTimeSec);
                                ArrayList<MediaClipEntity> clips = playerController.getMediaData().getClipList();
                                // Both indices must fall inside the current clip list before they
                                // are read. The list can shrink after a rebuild while
                                // currentClipIndex2 still holds an older index.
                                if (currentClipIndex2 >= 0 && clips != null
                                        && clips.size() - 1 >= currentClipIndex2 && clipIndex >= 0
                                        && clips.size() - 1 >= clipIndex) {
                                    try {
                                        MediaClipEntity previousClip = clips.get(currentClipIndex2);
                                        MediaClipEntity nextClip = clips.get(clipIndex);
                                        // Going from a video clip to an image clip stops the
                                        // decoder and clears its file path, so the last video
                                        // frame is not drawn over the image.
                                        if (previousClip != null && nextClip != null
                                                && previousClip.type == MediaType.Video
                                                && nextClip.type == MediaType.Image) {
                                            player.pauseVideo();
                                            player.resetVideoFilePath();
                                        }
                                    } catch (IndexOutOfBoundsException exception) {
                                        exception.printStackTrace();
                                    }
                                }
                                currentClipIndex2 = clipIndex;
                            }
                            Logger.logInfo("handler", "index:" + clipIndex);
                        }
                        break;
                    // State 4 carries the project duration as a Float in msg.obj. It resets the
                    // current label to 0 and sizes the seek bar to match.
                    case 4:
                        {
                            playDurationSec = (Float) msg.obj;
                            currentTimeText.setText(SystemUtility.getTimeMinSecNoMilliFormt(0));
                            totalTimeText.setText(SystemUtility
                                    .getTimeMinSecNoMilliFormt((int) (playDurationSec * 1000.0f)));
                            progressSeekBar.setMax(playDurationSec);
                            break;
                        }
                    case 5:
                        {
                            Bundle data = msg.getData();
                            // Play mode -1 is set before the render time is moved during a drag.
                            player.setPlayMode(-1);
                            playTimeSec = (Float) msg.obj;
                            int totalTimeMs = (int) (playDurationSec * 1000.0f);
                            int currentTimeMs = (int) (playTimeSec * 1000.0f);
                            // A drag that lands within the first 2% of the project snaps to zero.
                            // The check is totalTimeMs / currentTimeMs >= 50: with 60000 ms total,
                            // 1200 ms gives 50 and resets, while 1300 ms gives 46 and stays. The
                            // currentTimeMs != 0 test keeps the integer division from dividing by
                            // zero.
                            if (currentTimeMs != 0 && totalTimeMs / currentTimeMs >= 50) {
                                playTimeSec = 0.0f;
                            }
                            if (totalTimeMs - currentTimeMs < delayMs) {
                                currentTimeText.setText(SystemUtility
                                        .getTimeMinSecNoMilliFormt((int) (playDurationSec * 1000.0f)));
                            } else {
                                currentTimeText.setText(SystemUtility
                                        .getTimeMinSecNoMilliFormt((int) (playTimeSec * 1000.0f)));
                            }
                            // The value read here is discarded. Only the setRenderTime call that
                            // follows changes the player.
                            player.getRenderTime();
                            player.setRenderTime(playTimeSec);
                            applyServiceMode(-1);
                            int clipIndex = Integer.valueOf(playerController.getClipIndexByTime(playTimeSec));
                            ArrayList<MediaClipEntity> clips = playerController.getMediaData().getClipList();
                            if (clips != null) {
                                // A negative index means no clip was tracked yet. It is resolved
                                // from the player's render time before the list is indexed.
                                if (currentClipIndex2 < 0) {
                                    currentClipIndex2 = playerController.getClipIndexByTime(player.getRenderTime());
                                }
                                int clipCount = clips.size();
                                // Both indices are bounds-checked against the list size. Only the
                                // upper bound is checked here, so currentClipIndex2 and clipIndex
                                // must already be non-negative.
                                if (currentClipIndex2 < clipCount && clipIndex < clipCount) {
                                    MediaClipEntity previousClip = clips.get(currentClipIndex2);
                                    MediaClipEntity nextClip = clips.get(clipIndex);
                                    Logger.logInfo("EDITORACTIVITY",
                                            "cur_clip_index:" + currentClipIndex2 + ",index:" + clipIndex
                                            + "clipCur.type=" + previousClip.type.toString());
                                    // Drag state 2 keeps the player in dragging mode. Any other
                                    // state clears the flag after 200 ms, and the player null
                                    // check covers a release that happens within that delay.
                                    if (data.getInt("state") == 2) {
                                        player.setSeeking(true);
                                    } else {
                                        uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (player != null) {
                                                    player.setSeeking(false);
                                                }
                                            }
                                        }, 200L);
                                    }
                                    // While the video decoder is not prepared, a drag that stays
                                    // on the same clip only flags a reload and leaves. The break
                                    // also skips the resumeAfterSeek restart and the reset of
                                    // isMuted below.
                                    if (!MediaPin.isVideoOnPrepared && currentClipIndex2 == clipIndex
                                            && data.getInt("state") == 2) {
                                        needsReload = true;
                                        break;
                                    }
                                    // Crossing from a video to an image pauses the decoder.
                                    // Staying on the same video seeks inside the file so the frame
                                    // follows the drag.
                                    if (currentClipIndex2 != clipIndex && previousClip.type == MediaType.Video
                                            && nextClip.type == MediaType.Image) {
                                        player.pauseVideo();
                                        player.resetVideoFilePath();
                                    } else if (currentClipIndex2 == clipIndex && previousClip.type == MediaType.Video) {
                                        float trimStartTime = previousClip.trimStartTime;
                                        // This maps timeline time to a time inside the source
                                        // file. With playTimeSec 12.5, clip start 10.0 and trim
                                        // start 1.5, the result is 4.0 s, which is sent as 4000
                                        // ms.
                                        float seekTime = playTimeSec - previousClip.gVideoClipStartTime + trimStartTime;
                                        Logger.logInfo("Seek", "seek FX_STATE_PLAY_DRAG_PROGRESS seekTime=" + seekTime);
                                        player.seekVideo((int) (seekTime * 1000.0f));
                                    }
                                    // On a clip change the static video is stopped. The next clip
                                    // is then either reloaded (video, which also sets needsReload
                                    // for the prepared handler in state 26) or redrawn (image),
                                    // and the selection is moved to it.
                                    if (currentClipIndex2 != clipIndex) {
                                        Logger.logInfo("ClearVideoPath",
                                                "FX_STATE_PLAY_DRAG_PROGRESS cur_clip_index:"
                                                + currentClipIndex2 + " index" + clipIndex);
                                        MediaPin.stopVideoStatic();
                                        if (nextClip.type == MediaType.Video) {
                                            needsReload = true;
                                            Logger.logInfo("ClearVideoPath",
                                                    "FX_STATE_PLAY_DRAG_PROGRESS MyView.resetVideoFilePath");
                                            player.resetVideoFilePath();
                                        } else {
                                            player.renderImage();
                                        }
                                        currentClipIndex2 = clipIndex;
                                        setCurrentClipAt(clipIndex, true);
                                    }
                                    // If playback was running before the seek, it resumes here.
                                    // The audio services start again only when more than 0.1 s is
                                    // left, so they are not started right at the end.
                                    if (resumeAfterSeek) {
                                        resumeAfterSeek = false;
                                        player.play();
                                        player.startVideo();
                                        if (playTimeSec < playDurationSec - 0.1f) {
                                            startAllServices();
                                        }
                                    }
                                    isMuted = false;
                                }
                            }
                            break;
                        }
                    // State 6 selects a clip. arg1 is 1 for automatic selection and 0 for a user
                    // tap, and obj holds the clip index as an Integer.
                    case 6:
                        {
                            int auto = msg.arg1;
                            int clipIndex = (Integer) msg.obj;
                            ArrayList<MediaClipEntity> clips = playerController.getMediaData().getClipList();
                            if (clips != null && clips.size() > 0) {
                                // An index past the end wraps to the first clip instead of
                                // throwing.
                                if (clipIndex >= clips.size()) {
                                    clipIndex = 0;
                                }
                                Logger.logInfo("ClearVideoPath",
                                        "FX_STATE_PLAY_CLICK_CLIPS cur_clip_index:" + currentClipIndex2
                                        + " index:" + clipIndex + " auto:" + auto);
                                // This is computed before currentClipIndex2 is overwritten. A tap
                                // on the clip that is already loaded therefore keeps its decoder
                                // path.
                                boolean sameClip = currentClipIndex2 == clipIndex;
                                currentClipIndex2 = clipIndex;
                                MediaClipEntity clip = clips.get(currentClipIndex2);
                                if (auto == 0) {
                                    player.setPlayMode(1);
                                }
                                if (clip.type == MediaType.Video) {
                                    // Only a user tap (auto == 0) forces a reload and moves the
                                    // render time to the clip's start. Automatic selection keeps
                                    // the current position.
                                    if (auto == 0) {
                                        needsReload = true;
                                        Logger.logInfo("ClearVideoPath", "FX_STATE_PLAY_CLICK_CLIPS MyView.resetVideoFilePath");
                                        if (!sameClip) {
                                            player.resetVideoFilePath();
                                        }
                                    }
                                    float trimStartTime = clip.trimStartTime;
                                    if (trimStartTime == 0.0f) {
                                        player.seekVideo((int) ((playTimeSec - clip.gVideoClipStartTime) * 1000.0f));
                                    } else {
                                        // The seek point is the offset into the clip plus the trim
                                        // start. With playTimeSec 8.0, clip start 6.0 and trim
                                        // 0.5, the seek goes to 2500 ms.
                                        float seekTime = playTimeSec - clip.gVideoClipStartTime + trimStartTime;
                                        player.seekVideo((int) (seekTime * 1000.0f));
                                    }
                                } else {
                                    player.pauseVideo();
                                    if (auto == 0) {
                                        player.resetVideoFilePath();
                                    }
                                    player.renderImage();
                                }
                                if (auto == 0) {
                                    player.setRenderTime(playerController.getClipStartTime(clipIndex));
                                }
                                // playTimeSec is read back from the player, so it matches the
                                // render time that was actually applied.
                                playTimeSec = player.getRenderTime();
                                setCurrentClipAt(clipIndex, auto == 1);
                                playerController.setNeedUpdate(true);
                                syncFilterSelection(currentClipIndex2);
                            }
                            break;
                        }
                    case 7:
                        {
                            Bundle data = msg.getData();
                            int position = data.getInt("position");
                            data.getString("path");
                            playerController.updateClip(position, true);
                            refreshClipList();
                            break;
                        }
                    // State 8 is the shared rebuild path. The watermark sticker is removed before
                    // the database is handed to the controller, so the rebuild does not include
                    // it.
                    case 8:
                        // Rebuild the timeline from the media database and restart playback
                        if (hasLaidOut && !fullscreenLaunched) {
                            mediaDatabase.deleteWaterMarkSticker("WaterMark");
                            playerController.setMediaDatabase(mediaDatabase);
                            playerController.prepare(true, 0);
                            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE",
                                    String.format("!isExporting=%s,canAutoPlay=%s,!myView.isPlaying()=%s",
                                            Boolean.toString(!exportActive), Boolean.toString(autoPlay),
                                            Boolean.toString(!player.isPlaying()))
                                    + "@"
                                    + Boolean.toString(!exportActive && autoPlay && !player.isPlaying()));
                            // The toggle is given isPlaying() == false, so it starts playback.
                            // This happens only when not exporting and autoPlay is set. autoPlay
                            // is then restored to true, so state 18 suppresses auto-play for one
                            // rebuild only.
                            if (!exportActive && autoPlay && !player.isPlaying()) {
                                togglePlayback(player.isPlaying(), true);
                            }
                            autoPlay = true;
                            // After 200 ms the clip at the current time is reselected
                            // automatically (arg1 = 1). This gives the rebuild time to settle
                            // before the decoder is repositioned.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Message clickMessage = new Message();
                                    clickMessage.what = 6;
                                    clickMessage.obj = Integer.valueOf(playerController.getClipIndexByTime(playTimeSec));
                                    clickMessage.arg1 = 1;
                                    uiHandler.sendMessage(clickMessage);
                                }
                            }, 200L);
                        }
                        break;
                    // State 9 runs the same rebuild on a worker thread behind a loading dialog.
                    // The audio services are paused first so they do not play against a timeline
                    // that is being replaced.
                    case 9:
                        if (hasLaidOut && !fullscreenLaunched) {
                            if (progressDialog == null) {
                                progressDialog = LoadingDialog.create(EditorActivity.this);
                            }
                            showProgressDialog();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    pauseAllServices();
                                    mediaDatabase.deleteWaterMarkSticker("WaterMark");
                                    playerController.setMediaDatabase(mediaDatabase);
                                    playerController.prepare(true, 0);
                                    // The reset of isConfirmed happens on the worker thread once
                                    // the rebuild returns.
                                    isConfirmed = false;
                                    uiHandler.sendMessage(uiHandler.obtainMessage(54, 0));
                                }
                            }).start();
                        }
                        break;
                    case 10:
                        {
                            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_SET_FILTER_EFFECT");
                            uiHandler.sendEmptyMessage(8);
                            break;
                        }
                    case 11:
                        {
                            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_SET_TRANS_EFFECT");
                            uiHandler.sendEmptyMessage(8);
                            break;
                        }
                    // Clearing autoPlay before re-posting 8 stops the rebuild from starting
                    // playback.
                    case 18:
                        {
                            autoPlay = false;
                            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_INSERT_OLD_CLIP");
                            uiHandler.sendEmptyMessage(8);
                            break;
                        }
                    case 19:
                        {
                            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_HIDE_RECORD_UI");
                            uiHandler.sendEmptyMessage(8);
                            break;
                        }
                    // State 20 begins an export. Services are stopped and playback is paused
                    // before state 21 picks the export path.
                    case 20:
                        {
                            Logger.logInfo("PPPPP", "showExportDialog---22222");
                            exportCancelled = false;
                            exportActive = true;
                            stopAllServices();
                            if (player.isPlaying()) {
                                togglePlayback(player.isPlaying(), true);
                            }
                            uiHandler.sendEmptyMessage(21);
                            break;
                        }
                    case 21:
                        Logger.logInfo("PPPPP", "showExportDialog---11111:ExportMode:" + ClipStats.getExportMode());
                        // Every mode except 4 shows the progress dialog. Mode 4 does not export
                        // here: it releases the player and hands the project to ShareActivity.
                        if (ClipStats.getExportMode() != 4) {
                            showExportDialog();
                        }
                        if (ClipStats.getExportMode() == 4) {
                            if (player != null) {
                                player.setActive(false);
                                player.release();
                                playerContainer.removeView(player.getView());
                                // The surface is cleared only when flagAD is set and the view
                                // still exists.
                                if (true == FxConfig.flagAD && player.getView() != null) {
                                    HLRenderThread.clearSurface();
                                }
                                player = null;
                            }
                            // Setting fullscreenLaunched makes states 8 and 9 ignore any rebuild
                            // messages that arrive after this activity starts to finish.
                            fullscreenLaunched = true;
                            Log.e("PPPPP", "Jump ShareActivity.class 111");
                            Intent shareActivity = new Intent(EditorActivity.this, ShareActivity.class);
                            shareActivity.putExtra("serializableImgData", mediaDatabase);
                            shareActivity.putExtra("glViewWidth", glWidth);
                            shareActivity.putExtra("glViewHeight", glHeight);
                            shareActivity.putExtra("exportvideoquality", exportFormat);
                            shareActivity.putExtra("exporttype", "4");
                            shareActivity.putExtra("videoLength",
                                    SystemUtility.getTimeMinSecFormt((int) (playDurationSec * 1000.0f)));
                            shareActivity.putExtra("exportVideoTotalTime", playDurationSec);
                            shareActivity.putExtra("tag", 2);
                            shareActivity.putExtra("contest_id", contestId);
                            shareActivity.putExtra("isClip1080p", clipTypeFlag);
                            shareActivity.putExtra("name", projectName);
                            shareActivity.putExtra("ordinal", draftOrdinal);
                            VideoEditorApplication.shareState = 0;
                            startActivity(shareActivity);
                            finish();
                            break;
                        }
                        // Modes 0 and 3 run the export on a worker thread after preparing the
                        // player. These threads dereference player, so it must not be released
                        // while they run.
                        if (ClipStats.getExportMode() == 0) {
                            if (player != null) {
                                player.prepareExport();
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    EventTracker.getInstance().onExportStart(player.getDuration(), 2);
                                    ClipStats.exportVideo(VideoEditorApplication.getInstance(), StoragePaths.getOutputDir(3),
                                            StoragePaths.getTempDir(), 100, projectName);
                                }
                            }).start();
                            break;
                        }
                        if (ClipStats.getExportMode() == 3) {
                            if (player != null) {
                                player.prepareExport();
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    EventTracker.getInstance().onExportStart(player.getDuration(), 1);
                                    player.beginOutput(exportFormat,
                                            player.getView().getWidth(),
                                            player.getView().getHeight());
                                }
                            }).start();
                            break;
                        }
                        // Mode 2 copies the first clip's file straight to the output path instead
                        // of rendering. The clip array must have at least one element, or get(0)
                        // throws.
                        if (ClipStats.getExportMode() == 2) {
                            MediaClip clip = mediaDatabase.getClipArray().get(0);
                            if (clip != null) {
                                final Handler resultHandler = new Handler() {
                                    @Override
                                    public void handleMessage(Message resultMessage) {
                                        switch (resultMessage.what) {
                                            case 0:
                                                {
                                                    Bundle data = resultMessage.getData();
                                                    // Copy progress is converted to a whole percentage
                                                    // in long arithmetic. For example, 3,000,000 of
                                                    // 12,000,000 bytes gives 25. total must be nonzero.
                                                    int progress = (int) (data.getLong("progress") * 100L
                                                            / data.getLong("total"));
                                                    exportProgressBar.setProgress(progress);
                                                    exportProgressBar.setMax(100);
                                                    break;
                                                }
                                            case 1:
                                                {
                                                    Log.e("PPPPP", "Jump ShareActivity.class 222");
                                                    Intent videoPlayIntent = new Intent();
                                                    videoPlayIntent.setClass(appContext, ShareActivity.class);
                                                    videoPlayIntent.putExtra("path", ClipStats.exportPath);
                                                    videoPlayIntent.putExtra("exporttype", "2");
                                                    videoPlayIntent.putExtra("date", mediaDatabase);
                                                    videoPlayIntent.putExtra("isDraft", true);
                                                    videoPlayIntent.putExtra("enableads", true);
                                                    videoPlayIntent.putExtra("export2share", false);
                                                    videoPlayIntent.putExtra("tag", 1);
                                                    videoPlayIntent.putExtra("contest_id", contestId);
                                                    videoPlayIntent.putExtra("isClip1080p", clipTypeFlag);
                                                    videoPlayIntent.putExtra("name", projectName);
                                                    videoPlayIntent.putExtra("ordinal", draftOrdinal);
                                                    VideoEditorApplication.shareState = 0;
                                                    if (true == FxConfig.flagAD) {
                                                        player.getView().setVisibility(View.INVISIBLE);
                                                    }
                                                    player.release();
                                                    appContext.startActivity(videoPlayIntent);
                                                    VideoPlayer.outPutMode = false;
                                                    VideoPlayer.outPutPrepared = false;
                                                    FxConfig.isExporting = false;
                                                    Logger.logInfo("EditorActivity",
                                                            "Set MyView.outPutMode----2 = " + VideoPlayer.outPutMode);
                                                    exportActive = false;
                                                    EventTracker.getInstance().onExportEnd();
                                                    if (exportDialog != null && exportDialog.isShowing()) {
                                                        exportDialog.dismiss();
                                                    }
                                                    exportDialog = null;
                                                    ((Activity) appContext).finish();
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                };
                                final String srcPath = clip.path;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventTracker.getInstance().onExportStart(player.getDuration(), 3);
                                        // The output path is stored in the static
                                        // ClipStats.exportPath. The completion message reads it
                                        // from there.
                                        ClipStats.exportPath = StoragePaths.getOutputDir(3)
                                                + StoragePaths.createFileName(EditorActivity.this, ".mp4", projectName);
                                        // A successful copy posts 1 and a failed one posts 2.
                                        // resultHandler only handles 0 and 1.
                                        if (FileUtil.copyFile(srcPath, ClipStats.exportPath, resultHandler)) {
                                            resultHandler.sendEmptyMessage(1);
                                        } else {
                                            resultHandler.sendEmptyMessage(2);
                                        }
                                    }
                                }).start();
                            }
                        }
                        break;
                    // State 22 reports export progress only while exportActive is set, so late
                    // updates after a cancel are ignored.
                    case 22:
                        if (exportActive) {
                            Bundle data = msg.getData();
                            exportState = data.getInt("state");
                            int progress = data.getInt("progress");
                            EventTracker.getInstance().onExportProgress("" + progress);
                            if (exportProgressBar != null && batchTextView != null) {
                                exportProgressBar.setProgress(progress);
                                batchTextView.setText(getResources().getString(R.string.export_output_title)
                                        + String.format("   %d/100", Integer.valueOf(progress)));
                            }
                            // Export state 1 replaces the percentage text with the muxing tip.
                            if (1 == exportState) {
                                batchTextView.setText(R.string.export_output_muxer_tip);
                            } else if (exportState == 0) {
                            }
                            // With flagAD the same progress is mirrored to a notification. The
                            // notifier is created on first use.
                            if (FxConfig.flagAD) {
                                ItemInfo batchItem = new ItemInfo();
                                batchItem.itemKey = getResources().getString(R.string.app_name);
                                batchItem.duration = progress;
                                batchItem.coverUrl = "";
                                batchItem.localPath = "";
                                if (1 == exportState) {
                                    batchTextView.setText(R.string.export_output_muxer_tip);
                                    batchItem.title = getString(R.string.export_output_muxer_tip);
                                } else if (exportState == 0) {
                                    batchItem.title = getString(R.string.export_output_title);
                                }
                                if (notificationManager == null) {
                                    notificationManager = new ExportNotifier(EditorActivity.this);
                                }
                                notificationManager.update(batchItem, false);
                            }
                        }
                        break;
                    // State 23 cancels an export. It clears the static export flags and restores
                    // FxManager for the current clip and track, then hands off to state 24 with
                    // exportCancelled set.
                    case 23:
                        {
                            VideoPlayer.outPutMode = false;
                            VideoPlayer.outPutPrepared = false;
                            FxConfig.isExporting = false;
                            Logger.logInfo("EditorActivity", "Set MyView.outPutMode----4 = " + VideoPlayer.outPutMode);
                            exportActive = false;
                            playTimeSec = 0.0f;
                            if (exportDialog != null && exportDialog.isShowing()) {
                                exportDialog.dismiss();
                            }
                            exportDialog = null;
                            if (FxConfig.flagAD && notificationManager != null) {
                                notificationManager.update(null, true);
                            }
                            FxManager.setScreenSize(playerViewWidth, playerViewHeight);
                            exportCancelled = true;
                            uiHandler.sendEmptyMessage(24);
                            break;
                        }
                    // State 24 ends every export. The static output flags and the encoding buffer
                    // are reset before anything else, whether the export finished or was
                    // cancelled.
                    case 24:
                        {
                            VideoPlayer.outPutMode = false;
                            VideoPlayer.outPutPrepared = false;
                            FxConfig.isExporting = false;
                            Logger.logInfo("EditorActivity", "Set MyView.outPutMode----5 = " + VideoPlayer.outPutMode);
                            exportActive = false;
                            EventTracker.getInstance().onExportEnd();
                            VideoEncoder.ReleaseEncodingBuffer();
                            Logger.logInfo("showExportDialog", "showExportDialog---00000");
                            if (exportDialog != null && exportDialog.isShowing()) {
                                Logger.logInfo("showExportDialog", "showExportDialog---aaaaa");
                                exportDialog.dismiss();
                            }
                            exportDialog = null;
                            // On cancel, the partial output file is deleted and the timeline is
                            // rebuilt through state 8. The share screen is not opened.
                            if (exportCancelled) {
                                playTimeSec = 0.0f;
                                player.resetPlayback();
                                FileUtil.deleteFile(ClipStats.exportPath);
                                exportCancelled = false;
                                Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_VIDEO_EXPORT_END");
                                uiHandler.sendEmptyMessage(8);
                                break;
                            }
                            if (FxConfig.flagAD && notificationManager != null) {
                                ItemInfo batchItem = new ItemInfo();
                                batchItem.itemKey = getResources().getString(R.string.app_name);
                                batchItem.duration = 100;
                                batchItem.coverUrl = "";
                                batchItem.localPath = "";
                                batchItem.title = getResources().getString(R.string.export_output_complete);
                                batchItem.category = "activity.ShareActivity";
                                notificationManager.update(batchItem, false);
                            }
                            if (VideoPlayer.exportRate > 5.0f && FxConfig.isProVersion(appContext)) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("appver", DeviceUtil.getVersionName(appContext));
                                map.put("rate", "1-" + VideoPlayer.exportRate);
                                map.put("passtime", "" + VideoPlayer.exportPassTime);
                                map.put("outwh", VideoPlayer.outputWidth + "*" + VideoPlayer.outputHeight);
                                map.put("phonewh", screenWidth + "*" + screenHeight);
                                map.put("os:", "" + DeviceUtil.getSdkInt());
                                map.put("cpuname", DeviceUtil.getCpuName());
                                map.put("cpunum", "" + DeviceUtil.getCpuCoreCount());
                                map.put("cpufreq", DeviceUtil.getMaxCpuFreq());
                                map.put("model", DeviceUtil.getModel());
                            }
                            // The export record is flagged as named when projectName is non-empty.
                            VideoEditorApplication.getInstance()
                                    .addExportedVideo(ClipStats.exportPath, !TextUtils.isEmpty(projectName), draftOrdinal);
                            Intent videoPlayIntent = new Intent();
                            Log.e("PPPPP", "Jump ShareActivity.class 333");
                            videoPlayIntent.setClass(appContext, ShareActivity.class);
                            videoPlayIntent.putExtra("path", ClipStats.exportPath);
                            videoPlayIntent.putExtra("exporttype", "3");
                            videoPlayIntent.putExtra("serializableImgData", mediaDatabase);
                            videoPlayIntent.putExtra("tag", 1);
                            videoPlayIntent.putExtra("isDraft", true);
                            videoPlayIntent.putExtra("enableads", true);
                            videoPlayIntent.putExtra("export2share", true);
                            videoPlayIntent.putExtra("contest_id", contestId);
                            videoPlayIntent.putExtra("isClip1080p", clipTypeFlag);
                            videoPlayIntent.putExtra("name", projectName);
                            videoPlayIntent.putExtra("ordinal", draftOrdinal);
                            VideoEditorApplication.shareState = 0;
                            // ShareActivity is started and this activity is finished before the
                            // player is released. The static exportPath is cleared last, after it
                            // has been put into the intent.
                            appContext.startActivity(videoPlayIntent);
                            ((Activity) appContext).finish();
                            if (true == FxConfig.flagAD) {
                                player.getView().setVisibility(View.INVISIBLE);
                            }
                            player.release();
                            ClipStats.exportPath = null;
                            break;
                        }
                    case 25:
                        playerController.refreshFx(mediaDatabase);
                        break;
                    // State 26 runs when the video is prepared. It returns early when no reload is
                    // pending, the time has not moved since the last prepare, and the force flag
                    // is false. This prevents repeated seeks on the same position.
                    case 26:
                        if (!isMuted) {
                            boolean forceSeek = msg.getData().getBoolean("state");
                            if (!needsReload && lastPreparedTimeSec == playTimeSec && !forceSeek) {
                                Logger.logInfo("Seek", "prepared: break; fx_play_cur_time:" + playTimeSec);
                                break;
                            }
                            lastPreparedTimeSec = playTimeSec;
                            // The clip is taken from the player's render time, not from
                            // playTimeSec.
                            int tmpCurClipIndex = playerController.getClipIndexByTime(player.getRenderTime());
                            ArrayList<MediaClipEntity> clips = playerController.getMediaData().getClipList();
                            Logger.logInfo("ClearVideoPath",
                                    "EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED tmp_cur_clip_index:"
                                    + tmpCurClipIndex);
                            if (clips != null && clips.size() != 0) {
                                MediaClipEntity clipCur1 = clips.get(tmpCurClipIndex);
                                if (clipCur1.type != MediaType.Image) {
                                    final float localTime = playTimeSec - clipCur1.gVideoClipStartTime + clipCur1.trimStartTime;
                                    Logger.logInfo("Seek",
                                            "prepared: fx_play_cur_time:" + playTimeSec
                                            + " clipCur1.gVideoClipStartTime:" + clipCur1.gVideoClipStartTime
                                            + " clipCur1.trimStartTime:" + clipCur1.trimStartTime);
                                    Logger.logInfo("Seek",
                                            "prepared: local_time:" + localTime + " needSeekVideo:" + needsReload);
                                    // A seek is needed only for trimmed clips or a pending reload.
                                    // Inside that, it is skipped when the local time is 0.1 s or
                                    // less, unless a reload forces it.
                                    if (clipCur1.trimStartTime > 0.0f || needsReload) {
                                        if (localTime > 0.1 || needsReload) {
                                            uiHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger.logInfo("Seek",
                                                            "seekVideo EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED 2: ~");
                                                    if (player != null) {
                                                        // 10 ms is added to the target, which lands just
                                                        // past the computed frame. For example, a local time
                                                        // of 2.0 s seeks to 2010 ms.
                                                        player.seekVideo((int) (localTime * 1000.0f) + 10);
                                                    }
                                                }
                                            }, 0L);
                                        }
                                        needsReload = false;
                                    }
                                    // Both the seek and the start are posted rather than run
                                    // inline. They execute after this prepare message in queue
                                    // order, so the seek comes before the start.
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (player != null) {
                                                player.startVideo();
                                            }
                                        }
                                    }, 0L);
                                }
                            }
                        }
                        break;
                    // State 27 only logs the timeline time that the reported seek position
                    // corresponds to. It resolves a missing or out-of-range clip index first.
                    case 27:
                        if (!isMuted) {
                            if (currentClipIndex2 < 0) {
                                currentClipIndex2 = playerController.getClipIndexByTime(player.getRenderTime());
                            }
                            int seekComplete = msg.getData().getInt("cur_time_seek_complete");
                            ArrayList<MediaClipEntity> clips = playerController.getMediaData().getClipList();
                            if (clips != null && clips.size() != 0) {
                                if (currentClipIndex2 >= clips.size()) {
                                    currentClipIndex2 = playerController.getClipIndexByTime(player.getRenderTime());
                                }
                                float trimStartTime = clips.get(currentClipIndex2).trimStartTime;
                                Logger.logInfo("Seek",
                                        "seek FX_STATE_PLAY_VIDEO_SEEK_COMPLETE seek_complete=" + seekComplete
                                        + " trimStartTime=" + trimStartTime + " new_time_float="
                                        + (playerController.getClipStartTime(currentClipIndex2)
                                        + (seekComplete / 1000.0f - trimStartTime)));
                            }
                        }
                        break;
                    case 29:
                        {
                            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_VIDEO_TRIM_OK");
                            // The trim result must be present. A null "state" string throws on
                            // equals.
                            String resultTrim = msg.getData().getString("state");
                            uiHandler.sendEmptyMessage(8);
                            if (resultTrim.equals("play")) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A trim that ends in "play" resumes from mSeekRatio,
                                        // after the rebuild that state 8 has queued.
                                        player.setPlayMode(1);
                                        player.setRenderTime(mSeekRatio);
                                        player.play();
                                        stopAllServices();
                                    }
                                });
                                break;
                            }
                            if (resultTrim.equals("exit")) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        player.resetVideoFilePath();
                                        player.setPlayMode(-1);
                                        player.setRenderTime(0.0f);
                                    }
                                });
                            }
                            break;
                        }
                    // State 30 pauses playback and previews the trim edge being dragged. Thumb 0
                    // seeks to the trim start and thumb 1 to the trim end.
                    case 30:
                        {
                            Bundle dataTrim = msg.getData();
                            int trimStart = dataTrim.getInt("trim_start_time");
                            int trimEnd = dataTrim.getInt("trim_end_time");
                            int selectedThumb = dataTrim.getInt("trim_select_thumb");
                            if (player != null && player.isPlaying()) {
                                player.pause();
                                player.pauseVideo();
                                playButton.setBackgroundResource(R.drawable.btn_preview_play_select);
                                playButton.setVisibility(View.VISIBLE);
                            }
                            Logger.logInfo("Seek", "seek FX_STATE_PLAY_VIDEO_TRIM_UPDATE_INFO trim_select_thumb=" + selectedThumb);
                            if (selectedThumb == 0) {
                                Logger.logInfo("Seek", "seek FX_STATE_PLAY_VIDEO_TRIM_UPDATE_INFO seekTime=" + trimStart);
                                player.seekVideo(trimStart);
                                break;
                            }
                            if (selectedThumb == 1) {
                                Logger.logInfo("Seek", "seek FX_STATE_PLAY_VIDEO_TRIM_UPDATE_INFO seekTime=" + trimEnd);
                                player.seekVideo(trimEnd);
                            }
                            break;
                        }
                    case 37:
                        saveProjectInBackground();
                        break;
                    case 38:
                        onPlayerState(10);
                        break;
                    case 40:
                        // The return seek is applied only once. isReturning is cleared after it is
                        // used.
                        if (isReturning) {
                            int seekPos = msg.arg1;
                            // A negative arg1 means there is no explicit position, so the current
                            // clip's start time is used. Otherwise arg1 is in milliseconds. For
                            // example, 4500 gives 4.5 s.
                            float seekTime = seekPos >= 0 ? seekPos / 1000.0f
                                    : playerController.getClipStartTime(currentClipIndex2);
                            player.setRenderTime(seekTime);
                            isReturning = false;
                        }
                        break;
                    case 41:
                        onPlayerState(12);
                        break;
                    case 42:
                        {
                            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_SET_THEME_EFFECT");
                            uiHandler.sendEmptyMessage(8);
                            break;
                        }
                    case 44:
                        // isActive guards against re-entrant mute updates
                        if (!isActive && playerController != null) {
                            isActive = true;
                            mediaDatabase.isVideosMute = false;
                            playerController.refreshAudio(mediaDatabase);
                            isActive = false;
                        }
                        break;
                    case 45:
                        changeGlViewSizeDynamic(true);
                        break;
                    case 46:
                    case 47:
                        // isConfirmed blocks a second clip update until the current one finishes.
                        // It is cleared by the worker thread for 47, or by state 54 for 46.
                        if (!isConfirmed && playerController != null) {
                            isConfirmed = true;
                            if (msg.what == 47) {
                                if (progressDialog == null) {
                                    progressDialog = LoadingDialog.create(EditorActivity.this);
                                }
                                showProgressDialog();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playerController.setMediaDatabase(mediaDatabase);
                                        playerController.prepare(true, 0);
                                        isConfirmed = false;
                                        uiHandler.sendMessage(uiHandler.obtainMessage(54, 0));
                                    }
                                }).start();
                                break;
                            }
                            // State 46 updates the clips inline and then refreshes through state
                            // 54 with type 8.
                            playerController.refreshFx(mediaDatabase);
                            Message refreshMessage = new Message();
                            refreshMessage.what = 54;
                            refreshMessage.obj = 8;
                            uiHandler.sendMessage(refreshMessage);
                        }
                        break;
                    case 54:
                        {
                            int refreshType = (Integer) msg.obj;
                            switch (refreshType) {
                                case 0:
                                case 8:
                                case 10:
                                    {
                                        // Type 8 refreshes only the timeline view. Types 0 and 10
                                        // come from background rebuilds and also close their
                                        // loading dialog.
                                        if (refreshType != 8) {
                                            dismissProgressDialog();
                                        }
                                        refreshTimelineView();
                                        // This follows the same auto-play and delayed reselect
                                        // rules as state 8.
                                        if (!exportActive && autoPlay && !player.isPlaying()) {
                                            togglePlayback(player.isPlaying(), true);
                                        }
                                        autoPlay = true;
                                        uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Message clickMessage = new Message();
                                                clickMessage.what = 6;
                                                clickMessage.obj = Integer.valueOf(playerController.getClipIndexByTime(playTimeSec));
                                                clickMessage.arg1 = 1;
                                                uiHandler.sendMessage(clickMessage);
                                            }
                                        }, 200L);
                                        isConfirmed = false;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        };
        isPreviewing = false;
        isRecording = false;
        isRecordPaused = false;
        seekToClipStartPending = false;
        currentTab = 0;
        volume = 0.0f;
        // Each service connection gives its service the lists from mediaDatabase, then the current
        // render time, then the player, and starts it last. A service that starts mid-project
        // therefore begins in sync.
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                audioClipService = null;
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioClipService = ((AudioClipService.AudioBinder) iBinder).getService();
                if (audioClipService != null) {
                    audioClipService.setSoundList(mediaDatabase.getSoundList());
                    if (player != null) {
                        audioClipService.updatePosition((int) (player.getRenderTime() * 1000.0f));
                    }
                    audioClipService.setPlayer(player);
                    audioClipService.startPlay();
                }
            }
        };
        voiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                voiceClipService = null;
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                voiceClipService = ((VoiceClipService.VoiceBinder) iBinder).getService();
                if (voiceClipService != null) {
                    // The same f_music value is used for both channels.
                    voiceClipService.setVolume(mediaDatabase.f_music, mediaDatabase.f_music);
                    voiceClipService.setVoiceList(mediaDatabase.getVoiceList());
                    if (player != null) {
                        voiceClipService.updatePosition((int) (player.getRenderTime() * 1000.0f));
                    }
                    voiceClipService.setPlayer(player);
                    voiceClipService.startPlay();
                }
            }
        };
        fxConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                fxSoundService = null;
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                fxSoundService = ((FxSoundService.FxSoundBinder) iBinder).getService();
                if (fxSoundService != null) {
                    fxSoundService.setFxSoundList(mediaDatabase.getFxSoundEntityList());
                    if (player != null) {
                        fxSoundService.updatePosition((int) (player.getRenderTime() * 1000.0f));
                    }
                    fxSoundService.setPlayer(player);
                    fxSoundService.startPlay();
                }
            }
        };
        SHOW_NONE = -1;
        SHOW_ASSETS = 0;
        SHOW_NOT_ASSETS = 1;
        layoutWidth = 0;
        layoutHeight = 0;
        marginLeft = 0;
        marginTop = 0;
        itemWidth = 0;
        itemIndex = -1;
        isReturning = false;
        exportDialog = null;
        exportProgressBar = null;
        batchTextView = null;
        exportCancelled = false;
        exportActive = false;
        // The download handler updates the music list. Its views are found by tags built from the
        // material id, such as "pb" + id.
        downloadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 3:
                        {
                            DownloadTask item = (DownloadTask) msg.getData().getSerializable("item");
                            if (item != null) {
                                if (musicAdapter != null) {
                                    musicAdapter.notifyDataSetChanged();
                                }
                                // The download is refused when free space is smaller than the
                                // bytes still to fetch (file size minus bytes already downloaded).
                                // The network check is then skipped.
                                if (DownloadEnvironment.getExternalAvailableBytes() < item.fileSize - item.downloadLength) {
                                    ToastHelperV2.showResIdWithDuration(R.string.download_sd_full_fail, -1, 0);
                                    break;
                                }
                                if (!NetworkUtil.isNetworkAvailable(appContext)) {
                                    ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
                                }
                            }
                            break;
                        }
                    case 4:
                        {
                            int materialId = msg.getData().getInt("materialID");
                            if (musicAdapter != null) {
                                musicAdapter.notifyDataSetChanged();
                            }
                            if (musicListView != null) {
                                VerticalProgressBar progressBar = (VerticalProgressBar) musicListView.findViewWithTag("pb"
                                        + materialId);
                                if (progressBar != null && progressBar.getVisibility() != View.GONE) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                ImageView downloadIcon = (ImageView) musicListView.findViewWithTag("iv_down" + materialId);
                                if (downloadIcon != null && downloadIcon.getVisibility() != View.GONE) {
                                    downloadIcon.setVisibility(View.GONE);
                                }
                            }
                            break;
                        }
                    case 5:
                        {
                            int materialId = msg.getData().getInt("materialID");
                            int process = msg.getData().getInt("process");
                            // A progress value of 0 is ignored, so the bar and label do not appear
                            // until the first real progress is reported.
                            if (musicListView != null && process != 0) {
                                VerticalProgressBar progressBar = (VerticalProgressBar) musicListView.findViewWithTag("pb"
                                        + materialId);
                                if (progressBar != null) {
                                    if (progressBar.getVisibility() != View.VISIBLE) {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }
                                    progressBar.setMax(100);
                                    progressBar.setProgress(process);
                                }
                                ImageView downloadIcon = (ImageView) musicListView.findViewWithTag("iv_down" + materialId);
                                if (downloadIcon != null && downloadIcon.getVisibility() != View.GONE) {
                                    downloadIcon.setVisibility(View.GONE);
                                }
                                TextView processText = (TextView) musicListView.findViewWithTag("tv_process" + materialId);
                                if (processText != null) {
                                    if (processText.getVisibility() != View.VISIBLE) {
                                        processText.setVisibility(View.VISIBLE);
                                    }
                                    processText.setText(process + "%");
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        };
        isDownloading = false;
        lastMaterialId = 0;
        lastProgress = 0;
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        };
        touchDownTime = 0L;
        touchUpTime = 0L;
        longPressListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        {
                            touchDownTime = System.currentTimeMillis();
                            break;
                        }
                    case MotionEvent.ACTION_UP:
                        {
                            touchUpTime = System.currentTimeMillis();
                            // Held for more than a second counts as a long press
                            if (touchUpTime - touchDownTime > 1000L) {
                                int position = Integer.parseInt(view.getTag().toString());
                                onItemLongPressed(null, view, position, 0L);
                            }
                            break;
                        }
                    default:
                        break;
                }
                // Returning false leaves the touch unconsumed, so the view's normal click handling
                // still runs.
                return false;
            }
        };
        effectAdapter = null;
        backgroundDialog = null;
        backgroundRadioGroup = null;
    }

    /**
     * 判断是否有足够的存储空间导出视频
     */
    private boolean isEnoughSpace() {
        Logger.logInfo("EditorActivity", "isEnoughSpace() is called~");
        // Width is always the longer screen side and height the shorter, whatever the current
        // orientation.
        int width = Math.max(screenWidth, screenHeight);
        int height = Math.min(screenWidth, screenHeight);
        // Fit the editor aspect ratio inside the landscape-oriented screen. If the editor is
        // narrower or equal, keep the screen height and shrink the width. Otherwise keep the width
        // and shrink the height. This divides by playerViewHeight and playerViewWidth, so both must be
        // nonzero before export.
        if ((1.0f * EditorActivity.playerViewWidth / EditorActivity.playerViewHeight) <= (1.0f * width / height)) {
            width = (EditorActivity.playerViewWidth * height) / EditorActivity.playerViewHeight;
        } else {
            height = (EditorActivity.playerViewHeight * width) / EditorActivity.playerViewWidth;
        }
        ClipTimeline clipTimeline = new ClipTimeline(EditorActivity.appContext, null, null);
        clipTimeline.setMediaDatabase(mediaDatabase);

        // The size factor is read once and cached in the field, so later calls reuse the first
        // value even if the render data changes. Resetting the field to 0 forces a fresh read.
        if (bytesPerPixel == 0) {
            bytesPerPixel = clipTimeline.getMediaData().getTotalDuration();
        }
        VideoPlayer.setExportQuality(exportFormat);
        int[] widthHeight = VideoPlayer.computeEncodeSize(clipTimeline.getMediaData(), width, height);
        // Estimate in bytes: export width times height times the size factor (the project's length
        // in seconds) times 3.2, plus 40 KB scaled by the same factor. For 1280x720 with factor 1.5
        // that is about 4,423,680 + 61,440 bytes, which becomes 4,380 KB after the division below.
        long neededSize = (long) (widthHeight[0] * widthHeight[1] * bytesPerPixel * 3.2) + (long) (1024 * 40 * bytesPerPixel);
        // From here on neededSize is in kilobytes and is compared directly with
        // Tools.getAvailableSpace, so both sides must stay in KB. The "<< 10" further down converts
        // back to bytes only for display.
        neededSize /= 1024;///kb
        // Storage type 1 is internal storage and 2 is the external SD card, matching the arguments
        // passed to Tools.getAvailableSpace.
        int nType = 1; //使用机身存储
        int clipSize = mediaDatabase.getClipArray().size();

        //如果启用外置sd卡保存,则使用sdcard保存
        if (VideoEditorApplication.isSecondaryStorage()) {
            nType = 2;
        }
        long availabeSize = Tools.getAvailableSpace(nType);
        Tools.logSpaceInfo(availabeSize, neededSize, widthHeight[0],
                widthHeight[1], 0L);
        if (neededSize > availabeSize) {
            String siezInfo;
            int tipResId;
            int configValue;
            // With a single storage there is no alternative, so the user is sent to the clip
            // editor instead and export is refused.
            if (!VideoEditorApplication.hasSecondaryStorage) {
                siezInfo = getResources().getString(
                        R.string.share_no_enough_space)
                        + ", "
                        + getResources()
                        .getString(R.string.noenough_space_ex_need)
                        + " "
                        + FileUtil.formatSize(neededSize << 10,
                        1L * 1024 * 1024 * 1024)
                        + ", "
                        + getResources().getString(
                        R.string.noenough_space_ex_cur)
                        + " "
                        + FileUtil.formatSize(availabeSize << 10,
                        1L * 1024 * 1024 * 1024)
                        + ". "
                        + getResources().getString(
                        R.string.share_please_free_your);
                View.OnClickListener neworks = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(appContext,
                                EditorClipActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        intent.putExtra("editorRenderTime", 0.0);
                        intent.putExtra("editorClipIndex", 0);
                        intent.putExtra("glWidthEditor", EditorActivity.playerViewWidth);
                        intent.putExtra("glHeightEditor", EditorActivity.playerViewHeight);
                        intent.putExtra("load_type", "image/video");
                        intent.putExtra("isShareActivityto", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                };
                DialogUtils.createShareSdCardNotEnoughDialog(appContext, siezInfo, neworks);
                Logger.logInfo("EditorActivity", "siezInfo:" + siezInfo);
                return false;
            } else {
                //两张sd卡都无法导出视频时   根据提示去到设置界面
                if (nType == 1) {
                    long SDCardSize = Tools.getAvailableSpace(2);
                    if (neededSize >= SDCardSize) {
                        //提示 无空间  此时修改配置无用
                        siezInfo = "Have two sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(
                                R.string.noenough_space_ex_need)
                                + " " + FileUtil.formatSize(neededSize << 10, 1L * 1024 * 1024 * 1024)
                                + ", "
                                + getResources().getString(R.string.noenough_space_ex_cur)
                                + " " + FileUtil.formatSize(SDCardSize << 10, 1L * 1024 * 1024 * 1024);
                        ToastHelperV2.showWithDuration(siezInfo, -1, 6000);
                        Logger.logInfo("EditorActivity", "siezInfo:" + siezInfo);
                        return false;
                    } else {
                        tipResId = R.string.export_not_enough_space_change_config_tip_sd_udisk;
                        configValue = 1;
                    }
                } else {
                    long uDiskSize = Tools.getAvailableSpace(1);
                    // The comparison is ">=" here but ">" for the first check, so an exact fit
                    // passes on the chosen storage and fails on the alternative.
                    if (neededSize >= uDiskSize) {
                        //提示 无空间  此时修改配置无用
                        siezInfo = "Have two sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(
                                R.string.noenough_space_ex_need)
                                + " " + FileUtil.formatSize(neededSize << 10, 1L * 1024 * 1024 * 1024)
                                + ", "
                                + getResources().getString(R.string.noenough_space_ex_cur)
                                + " " + FileUtil.formatSize(uDiskSize << 10, 1L * 1024 * 1024 * 1024);
                        ToastHelperV2.showWithDuration(siezInfo, -1, 6000);
                        Logger.logInfo("EditorActivity", "siezInfo:" + siezInfo);
                        return false;
                    } else {
                        tipResId = R.string.export_not_enough_space_change_config_tip_udisk_sd;
                        configValue = 0;
                    }
                }
                // The other storage has room, so the user is offered a config switch, and the
                // method still returns true. configValue 1 selects the SD card, and 0 selects
                // internal storage.
                showExportResult(appContext, tipResId, configValue);
            }
        }
        Logger.logInfo("EditorActivity", "isEnoughSpace() is end~");
        return true;
    }

    /**
     * 检测导出所需的MediaDatabase信息
     */
    private boolean isExportMediaDataValid(boolean show) {
        boolean flag = true;
        Logger.logInfo("EditorActivity", "isExportMediaDataValid is called~ showToast\uff1a" + show + " mMediaDB:" + mediaDatabase);
        // Export needs a database holding at least one image or video clip. A null database and an
        // empty one are logged separately.
        if (mediaDatabase == null || mediaDatabase.getClipsSize("image/video") <= 0) {
            flag = false;
            if (show) {
                ToastHelperV2.showResId(R.string.toast_unexpected_error);
            }
            String logContent;
            if (mediaDatabase == null) {
                logContent = "EXPORT_MEDIADB_INVALID_IS_NULL";
            } else {
                logContent = "EXPORT_MEDIADB_INVALID_SIZE_IS_ZERO";
            }
            Logger.logInfoWithContext("cxs", this, logContent);
        }
        return flag;
    }

    /**
     * 检测导出所在的activity
     */
    private void exportVideo(int checkSpace, ResolveInfo resolveInfo) {
        Logger.logInfo("EditorActivity", "checkFloatPermission is called~");
        if (!isExportMediaDataValid(true)) {
            return;
        }
        // Save the hardware encode and decode flags before they are turned off below, so the
        // background-export dialog can restore them.
        FxConfig.videoHwEncodeEnableBak = FxConfig.videoHwEncodeEnable;
        Logger.logInfo("EditorActivity", "exportInFullScreenExportActivity isSWEncodeMode:" + mediaDatabase.isSWEncodeMode + " video_hw_encode_enable:" + FxConfig.videoHwEncodeEnable);
        FxConfig.videoHwDecodeEnableBak = FxConfig.videoHwDecodeEnable;
        Logger.logInfo("EditorActivity", "exportInFullScreenExportActivity isSWDecodeMode:" + mediaDatabase.isSWDecodeMode + " video_hw_decode_enable:" + FxConfig.videoHwDecodeEnable);
        if (!isEnoughSpace()) {
            Logger.logInfo("EditorActivity", "Export Video Space Is Not Enough~");
            return;
        }
        Logger.logInfo("EditorActivity", "Export Video Space Is Enough~");
        // isDraftExportSuccessful works as a retry state. -1 moves to 0 and is saved. While it is
        // 0, the first retry forces rate control mode 2, and a later retry falls back to software
        // decode and encode, which persists in the project.
        if (mediaDatabase.isDraftExportSuccessful == -1) {
            mediaDatabase.isDraftExportSuccessful = 0;
            saveProjectInBackground();
        } else if (mediaDatabase.isDraftExportSuccessful == 0) {
            if (FxConfig.getVideoRateControlId() != 2) {
                Logger.logInfo("EditorActivity", "EXPORT_VIDEO_NOT_BITRATE_MODE_CBR");
                Logger.logInfo("cxs", "EXPORT_VIDEO_NOT_BITRATE_MODE_CBR");
                FxConfig.setVideoRateControlId(2);
            } else {
                mediaDatabase.isSWDecodeMode = true;
                mediaDatabase.isSWEncodeMode = true;
                saveProjectInBackground();
            }
        }

        // Software modes from the project override the global hardware flags for this export.
        if (mediaDatabase.isSWDecodeMode) {
            FxConfig.videoHwDecodeEnable = false;
        }
        if (mediaDatabase.isSWEncodeMode) {
            FxConfig.videoHwEncodeEnable = false;
        } else {
            //判断硬编的条件
            boolean isGreat = false;
            if (mediaDatabase.getClipArray() != null) {
                int clipSize = mediaDatabase.getClipArray().size();
                for (int i = 0; i < clipSize; i++) {
                    MediaClip mediaInfo = mediaDatabase.getClipArray().get(i);
                    int width;
                    int height;
                    Logger.logInfo("EditorActivity", "exportInFullScreenExportActivity cacheImagePath:" + mediaInfo.cacheImagePath);
                    // Clips with a cached image are measured by the cached picture's real size
                    // rather than the source size.
                    if (mediaInfo.cacheImagePath != null) {
                        width = Math.max(mediaInfo.getCachePictrueRealWidth(), mediaInfo.getCachePictrueRealHeight());
                        height = Math.min(mediaInfo.getCachePictrueRealWidth(), mediaInfo.getCachePictrueRealHeight());
                    } else {
                        width = Math.max(mediaInfo.getWidthReal(), mediaInfo.getHeightReal());
                        height = Math.min(mediaInfo.getWidthReal(), mediaInfo.getHeightReal());
                    }
                    // Minimum size for hardware encoding is 176x144, compared with long and short
                    // sides so orientation does not matter. One qualifying clip is enough. If none
                    // qualify, both hardware encode and decode are disabled.
                    int exportWidth = Math.max(176, 144);
                    int exportHeight = Math.min(176, 144);
                    Logger.logInfo("EditorActivity", "exportInFullScreenExportActivity mediaWH[" + width + "," + height + "], supportWH[" + exportWidth + "," + exportHeight + "]");
                    if (width >= exportWidth && height >= exportHeight) {
                        isGreat = true;
                        break;
                    }
                }
            }
            Logger.logInfo("EditorActivity", "exportInFullScreenExportActivity minHWSupport:" + isGreat);
            if (!isGreat) {
                FxConfig.videoHwEncodeEnable = false;
                FxConfig.videoHwDecodeEnable = false;
            }
        }
        // Background export is always disabled from Android M on, so the overlay-permission dialog
        // below is reached only on older versions. The SDK check inside the condition repeats
        // this.
        if (DeviceUtil.getSdkInt() >= Build.VERSION_CODES.M) {
            FxConfig.backgroundExportSupported = false;
        }
        if (FxConfig.backgroundExportSupported) {
            FxConfig.backgroundExport = true;
            int export_background = SettingsUtil.getBackgroundExportMode(appContext, 0);
            Logger.logInfo("EditorActivity", "checkFloatPermission video_export_background:" + export_background + " video_hw_encode_enable:" + FxConfig.videoHwEncodeEnable);
            // The dialog is shown only when the user has not chosen foreground export (setting 1),
            // software encoding is in use, and overlay permission is missing.
            if (export_background != 1 && !FxConfig.videoHwEncodeEnable && !PermissionUtils.isOverlayPermissionGranted(this) && DeviceUtil.getSdkInt() < Build.VERSION_CODES.M) {
                shareDialog = DialogUtils.createChoiceDialog(EditorActivity.this,
                        "",
                        getString(R.string.export_dialog_msg),
                        false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.logInfoWithContext("cxs", EditorActivity.this, "OUTPUT_BACKGROUND");
                                backgroundExport = true;
                                // Before opening settings, restore the saved hardware flags and
                                // reset a pending retry state from 0 to -1. This makes the export
                                // after returning start from the first retry step again.
                                FxConfig.videoHwEncodeEnable = FxConfig.videoHwEncodeEnableBak;    // NOTE: Recover hard encode config.
                                FxConfig.videoHwDecodeEnable = FxConfig.videoHwDecodeEnableBak;    // NOTE: Hard decode config item value may be modified. So need to recover it here.
                                if (mediaDatabase != null && mediaDatabase.isDraftExportSuccessful == 0) {
                                    mediaDatabase.isDraftExportSuccessful = -1;
                                    saveProjectInBackground();
                                }
                                PermissionUtils.openAppSettings(EditorActivity.this, getPackageName());
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.logInfoWithContext("cxs", EditorActivity.this, "OUTPUT_FOREGROUND");
                                // Choosing foreground remembers the choice as setting 1, so this
                                // dialog is not shown again.
                                SettingsUtil.setBackgroundExportMode(EditorActivity.this, 1);
                                SettingsUtil.setExportDialogState(EditorActivity.this, -1);
                            }
                        });
                Button okDialogBtn = (Button) shareDialog.findViewById(R.id.bt_dialog_ok);
                okDialogBtn.setText(R.string.export_dialog_ok);
                Button cancelBtn = (Button) shareDialog.findViewById(R.id.bt_dialog_cancel);
                cancelBtn.setText(R.string.export_dialog_cancel);
                shareDialog.show();
            }
        }
    }

    /**
     * Builds the export-quality dialog for the chosen share target. The target and index are kept
     * in fields so that later steps can read them after the dialog is gone.
     */
    private void showExportQualityDialog(final int which, final ResolveInfo resolveInfo) {

        selectedResolveInfo = resolveInfo;
        selectedShareIndex = which;

        // The screen-area checks run before the dialog is built, so the resolution toast appears
        // as soon as the export choice opens, whichever option is then picked. Only clips with
        // mediaType 0 are compared against the screen area.
        if (VideoEditorApplication.getScreenWidth(appContext, true) * VideoEditorApplication.screenHeight >= 384000
                && VideoEditorApplication.getScreenWidth(appContext, true) * VideoEditorApplication.screenHeight < 921600) {
            boolean show_defintion_toast = false;
            for (MediaClip clip : mediaDatabase.getClipArray()) {
                if (clip.mediaType == VideoEditData.VIDEO_TYPE) {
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
            for (MediaClip clip : mediaDatabase.getClipArray()) {
                if (clip.mediaType == VideoEditData.VIDEO_TYPE) {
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

                                    SettingsUtil.setExportQualityPref(EditorActivity.appContext, 1);
                                    exportFormat = 2;
                                    SettingsUtil.setExportFormat(EditorActivity.appContext, 2);
                                    startExport();
                                }

                            } else {
                                Bundle paramsOutput = new Bundle();
                                FirebaseAnalytics.getInstance(EditorActivity.this).logEvent("EXPORT_HD_EXPORT_START", paramsOutput);

                                Logger.logInfo("EditorActivity", "mode_hd export btn onClick is called~");
                                Logger.logInfo("PPPPP", "OUTPUT_CLICK_KEEP_QUALITY");
                                SettingsUtil.setExportQualityPref(EditorActivity.appContext, 1);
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
                                    SettingsUtil.setExportQualityPref(EditorActivity.appContext, 2);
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
                                SettingsUtil.setExportQualityPref(EditorActivity.appContext, 2);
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
                            SettingsUtil.setExportQualityPref(EditorActivity.appContext, 0);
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
                    } else if (FxConfig.previewWidthBak != 0 && FxConfig.exportWidthBak != 0) {

                        FxConfig.previewWidth = FxConfig.previewWidthBak;
                        FxConfig.exportWidth = FxConfig.exportWidthBak;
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
        if (!AdPolicy.isAdAllowed(appContext)) {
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
                    if (i == AdRequest.ERROR_CODE_NO_FILL && !useDefaultId) {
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
                data.putSerializable("serializableImgData", mediaDatabase);
                musicIntent.putExtra("load_type", loadType);

                musicIntent.putExtra("musicset_video", 50);
                musicIntent.putExtra("musicset_voice", 50);

                // The current render time and its clip index are passed on so that the music
                // screen can start from the same position. Request code 2 identifies the result
                // coming back from that screen.
                float curTime = player.getRenderTime();
                musicIntent.putExtra("editorRenderTime", curTime);
                int offset = playerController.getClipIndexByTime(curTime);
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

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        VideoEditorApplication.getInstance().thirdPartParams = null;
        if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            launchIntent = getIntent();
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        Logger.logInfo("TimeTag", "EditorActivity.onCreate begin");
        activeInstance = this;
        VideoEditorApplication.getInstance().resetEditorState();
        VideoEditorApplication.getInstance().loadConfig();
        VideoEditorApplication.getInstance().initPaths();
        SystemRuntimeInfo.logMemoryInfo("EditorActivity onCreate before:");
        this.isReturning = true;
        this.delayHandler = new Handler();
        FxTitleEntity.getFxTitleEntityInstance().resetState();
        this.editType = getIntent().getStringExtra("edit_type_new");
        if (this.editType == null) {
            this.editType = "NORMALTYPE";
        }
        Logger.logDebug("PPPPP", "onCreate() edit_type_new:" + this.editType);
        boolean hasDraft = false;
        VideoEditorApplication.getInstance().getDraftManager().resetCurrentDraft();
        Serializable draftBoxEntity;
        if (!(getIntent() == null || (draftBoxEntity = getIntent().getSerializableExtra("draftboxentity")) == null)) {
            DraftBoxEntity draftBoxEntity1 = (DraftBoxEntity) draftBoxEntity;
            if (draftBoxEntity1 != null) {
                VideoEditorApplication.getInstance().getDraftManager().setCurrentDraft(draftBoxEntity1);
                this.mediaDatabase = draftBoxEntity1.getMediaDatabase();
                hasDraft = true;
            }
        }
        PowerManager powerManager = (PowerManager) getSystemService("power");
        if (powerManager != null) {
            this.wakeLock = powerManager.newWakeLock(26, "videoshow");
        }
        Tools.init();
        appContext = this;
        String oneClip = getIntent().getStringExtra("isone_clip");
        Logger.logInfo("tlq", "one_clip=" + oneClip);
        if (!TextUtils.isEmpty(oneClip)) {
            this.autoPlayFlag = oneClip;
        }
        this.contestId = getIntent().getIntExtra("contest_id", 0);
        this.applyThemeId = getIntent().getIntExtra("apply_new_theme_id", 0);
        this.projectName = getIntent().getStringExtra("name");
        this.draftOrdinal = getIntent().getIntExtra("ordinal", 0);
        if (this.mediaDatabase == null) {
            this.mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");
        }
        if (this.mediaDatabase == null || TextUtils.isEmpty(this.mediaDatabase.load_type)) {
            this.loadType = getIntent().getStringExtra("load_type");
        } else {
            this.loadType = this.mediaDatabase.load_type;
        }
        this.fromEditorChoose = getIntent().getBooleanExtra("is_from_editor_choose", false);
        this.clipDeleted = getIntent().getBooleanExtra("isClipDel", false);

        if (this.mediaDatabase != null || loadFromIntent()) {
            setContentView(R.layout.editor_activity_new);
            if (this.mediaDatabase == null) {
                FxConfig.backgroundMode = 2;
                FxConfig.backgroundColor = -16777216;
            } else {
                if (this.fromEditorChoose) {
                    this.mediaDatabase.background_color = FxConfig.backgroundMode;
                } else if (this.mediaDatabase.background_color == 0) {
                    this.mediaDatabase.background_color = 2;
                    FxConfig.backgroundMode = 2;
                } else {
                    FxConfig.backgroundMode = this.mediaDatabase.background_color;
                }
                // Modes 1 to 3 are fixed backgrounds; higher modes index the application's color list
                if (FxConfig.backgroundMode == 1) {
                    FxConfig.backgroundColor = -1;
                    FxConfig.blurBackground = false;
                } else if (FxConfig.backgroundMode == 2) {
                    FxConfig.backgroundColor = -16777216;
                    FxConfig.blurBackground = false;
                } else if (FxConfig.backgroundMode == 3) {
                    FxConfig.backgroundColor = -16777216;
                    FxConfig.blurBackground = true;
                } else {
                    FxConfig.backgroundColor = getResources().getColor(VideoEditorApplication.getInstance().getBackgroundColors().get(FxConfig.backgroundMode - 4).colorRes);
                    FxConfig.blurBackground = false;
                }
            }
            if (this.applyThemeId > 0) {
                loadThemeMusic(this.applyThemeId);
            }
            init();
            createClipSelectPopup();
            File file = new File(StoragePaths.getOutputDir(3));
            if (!file.exists()) {
                file.mkdirs();
            }

            if (this.mediaDatabase != null) {
                this.progressSeekBar.setList(this.mediaDatabase);
                this.mediaDatabase.setCurrentClip(0);
                this.currentClip = this.mediaDatabase.getCurrentClip();
            }

            playerViewWidth = 0;
            playerViewHeight = 0;
            SystemRuntimeInfo.logMemoryInfo("EditorActivity onCreate after:");
            activateTab(2, false);
            activateTab(1, false);
            activateTab(3, false);
            activateTab(0, true);
            if (AdPolicy.isAdAllowed(appContext)) {
                if (FxConfig.adDisplayMode == 0) {
                    FxConfig.adButtonShown = true;
                } else if (FxConfig.adDisplayMode == 1) {
                    FxConfig.adAutoShow = true;
                    actionButton.setVisibility(View.GONE);
                } else {
                    actionButton.setVisibility(View.GONE);
                }
            } else {
                FxConfig.adAutoShow = false;
                FxConfig.adButtonShown = false;
                actionButton.setVisibility(View.GONE);
            }

            ClipStats.init();
            if (!hasDraft && this.mediaDatabase != null) {
                saveProjectInBackground();
            }
            Logger.logInfo("TimeTag", "EditorActivity.onCreate end");
            if (AdConstants.adLoadCount == 0) {
                adContainer = (LinearLayout) findViewById(R.id.ly_banner);
                loadBannerAd(false);
            } else {
                adContainer = (LinearLayout) findViewById(R.id.ly_banner);
                adContainer.setVisibility(View.INVISIBLE);
            }


            toolboxGroup.check(R.id.toolbox_edit);
            Logger.logInfo("tlq", "CLICK_VIDEO_SETTING_BACKGROUND_COLOR_BLACK");
            SettingsUtil.saveBackgroundColor(appContext, 2);
            FxConfig.blurBackground = false;
            FxConfig.backgroundMode = 2;
            applyBackgroundColor();
        }
    }

    protected boolean loadFromIntent() {
        Intent intent = getIntent();
        loadType = "image/video";
        if (intent.getIntExtra("fileScanOpenType", 0) == 1) {
            this.mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("momentImages");
            applyThemeBackground(mediaDatabase.getFxThemeU3DEntity());
            return true;
        }
        String action = intent.getAction();
        if (action == null) {
            return checkLicense();
        }
        if (FxConfig.appInitState == 0) {
            ((VideoEditorApplication) getApplicationContext()).initApp();
        }
        Bundle b;
        String path;
        if (action.equals("com.pribelio.starmagic.param.action.THIRD_PART_EDIT")) {
            Logger.logInfo("tlq", "THIRD_PART_EDIT_ACTION");
            try {
                b = intent.getBundleExtra("com.pribelio.starmagic.param.data");
                if (b == null) {
                    return checkLicense();
                }
                b.getString("com.pribelio.starmagic.param.back_result_action");
                String packageName = b.getString("com.pribelio.starmagic.param.package_name");
                List<String> arrayList = b.getStringArrayList("com.pribelio.starmagic.param.input_files_path");
                String outputDirPath = b.getString("com.pribelio.starmagic.param.output_dir_path");
                String outputFileName = b.getString("com.pribelio.starmagic.param.output_file_name");
                String tempDir = b.getString("com.pribelio.starmagic.param.temp_dir_path");
                b.getBundle("com.pribelio.starmagic.param.reback_extra_bundle");
                String errorMsg = "video export ok";
                if (packageName != null && packageName.equalsIgnoreCase("com.thinkyeah.galleryvault")) {
                    Logger.logInfo("tlq", "GALLERYVAULT_THIRD_PART_EDIT_ACTION");
                }
                if (arrayList != null && arrayList.size() != 0) {

                    int result = 1;
                    String outputDir;
                    if (outputDirPath == null) {
                        outputDir = StoragePaths.getOutputDir(3);
                    } else {
                        outputDir = FileUtil.normalizeDirPath(outputDirPath);
                        if (outputDir != null && !outputDir.equalsIgnoreCase(outputDirPath)) {
                            b.putString("com.pribelio.starmagic.param.output_dir_path", outputDir);
                        }
                    }
                    FileUtil.createDirs(outputDir);

                    if (tempDir == null) {
                        tempDir = StoragePaths.getTempDir();
                    }
                    FileUtil.createDirs(tempDir);
                    this.mediaDatabase = new MediaDatabase(outputDir, tempDir);
                    VideoEditorApplication.getInstance().thirdPartParams = b;
                    this.loadType = "image/video";
                    for (String inputPath : arrayList) {
                        Logger.logInfo("EditorActivity", "inputPath:" + inputPath);
                        if (inputPath != null && FileUtil.exists(inputPath)) {
                            if (FileUtil.isBlockedPath(appContext, inputPath, false)) {
                                return checkLicense();
                            }
                            switch (this.mediaDatabase.addClip(inputPath, this.loadType, true)) {
                                case 0:
                                    break;
                                case 1:
                                    result = -2;
                                    ToastHelperV2.showResId(R.string.too_big_video);
                                    errorMsg = "video export error, video is too big";
                                    break;
                                case 2:
                                    result = -4;
                                    ToastHelperV2.showResId(R.string.unregnizeformat);
                                    errorMsg = "video export error,unsupported video format";
                                    Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                                    break;
                                case 3:
                                    result = -4;
                                    ToastHelperV2.showResId(R.string.unregnizeformat);
                                    errorMsg = "video export error,unsupported video format";
                                    Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                                    break;
                                case 4:
                                    result = -4;
                                    ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, 1);
                                    errorMsg = "video export error,unsupported video format";
                                    break;
                                case 5:
                                    result = -4;
                                    ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                                    errorMsg = "video export error,unsupported video format";
                                    break;
                                case 6:
                                    result = -2;
                                    ToastHelperV2.showResId(R.string.too_big_video);
                                    errorMsg = "video export error, video is too big";
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (result != 1) {
                        ThirdPartUtil.returnToThirdPartApp(this, outputDir + File.separator + outputFileName, result, errorMsg);
                        finish();
                        ThirdPartUtil.clearPendingBundle(appContext);
                    }
                    if (this.mediaDatabase.getClipArray().size() > 0) {
                        return true;
                    }
                    return checkLicense();
                }
                return checkLicense();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (action.equals(Intent.ACTION_SEND) || action.equals("android.intent.action.SEND_MULTIPLE") || action.equals(Intent.ACTION_EDIT)) {
            List<Uri> arrayList;
            if (action.equals(Intent.ACTION_SEND)) {
                Logger.logInfo("tlq", "EDITOR_ACTIVITY_ACTION_SEND_ALL");
            } else {
                Logger.logInfo("tlq", "EDITOR_ACTIVITY_ACTION_EDIT");
            }
            b = intent.getExtras();
            if (b != null && b.containsKey("android.intent.extra.STREAM")) {
                try {
                    arrayList = new ArrayList();
                    if (action.equals("android.intent.action.SEND_MULTIPLE")) {
                        Logger.logInfo("tlq", "EDITOR_ACTIVITY_ACTION_SEND_MULTIPLE");
                        arrayList = b.getParcelableArrayList("android.intent.extra.STREAM");
                    } else {
                        Logger.logInfo("tlq", "EDITOR_ACTIVITY_ACTION_SEND");
                        Uri uri = (Uri) b.getParcelable("android.intent.extra.STREAM");
                        if (uri != null) {
                            arrayList.add(uri);
                        }
                    }
                    if (arrayList == null || arrayList.size() == 0) {
                        return checkLicense();
                    }
                    String mImgsDir = StoragePaths.getOutputDir(3);
                    String mImgsTempDir = StoragePaths.getTempDir();
                    File file = new File(mImgsDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    this.mediaDatabase = new MediaDatabase(mImgsDir, mImgsTempDir);
                    for (Uri mUri : arrayList) {
                        path = FileUtil.getPathFromUri(appContext, mUri);
                        Logger.logInfo("EditorActivity", "sendPath-->" + path);
                        if (path == null) {
                            Logger.logWarn("EditorActivity", "intent.getDataString is null!222");
                            if (mUri.toString().contains("file://")) {
                                path = mUri.getPath();
                            } else if (mUri.toString().contains("content://")) {
                                path = mUri.getPath();
                                if (path != null) {
                                    path = FileUtil.getContentPath(this, mUri);
                                }
                            }
                            if (path == null) {
                                continue;
                            }
                        }
                        if (FileUtil.isBlockedPath(appContext, path, false)) {
                            return checkLicense();
                        }
                        switch (this.mediaDatabase.addClip(path, this.loadType, true)) {
                            case 1:
                                ToastHelperV2.showResId(R.string.too_big_video);
                                break;
                            case 2:
                                ToastHelperV2.showResId(R.string.unregnizeformat);
                                Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                                break;
                            case 3:
                                ToastHelperV2.showResId(R.string.unregnizeformat);
                                Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                                break;
                            case 4:
                                ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, 1);
                                break;
                            case 5:
                                if ("image".equals(this.loadType)) {
                                    ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                                } else if ("video".equals(this.loadType)) {
                                    ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                                }
                                break;
                            case 6:
                                show4kProDialog();
                                return false;
                            default:
                                break;
                        }
                    }
                    if (this.mediaDatabase.getClipArray().size() > 0) {
                        return true;
                    }
                    return checkLicense();
                } catch (Exception e3) {
                    Logger.logWarn("EditorActivity", e3.toString());
                }
            } else if (b == null || !b.containsKey("android.intent.extra.TEXT")) {
                if (intent.getData() != null && intent.getData().getPath() != null) {
                    path = FileUtil.getPathFromUri(appContext, intent.getData());
                    if (path == null) {
                        return checkLicense();
                    }
                    String mImgsDir = StoragePaths.getOutputDir(3);
                    String mImgsTempDir = StoragePaths.getTempDir();
                    File file = new File(mImgsDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    this.mediaDatabase = new MediaDatabase(mImgsDir, mImgsTempDir);
                    if (FileUtil.isBlockedPath(appContext, path, false)) {
                        return checkLicense();
                    }
                    switch (this.mediaDatabase.addClip(path, this.loadType, true)) {
                        case 0:
                            return true;
                        case 1:
                            ToastHelperV2.showResId(R.string.too_big_video);
                            return checkLicense();
                        case 2:
                            ToastHelperV2.showResId(R.string.unregnizeformat);
                            Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                            return checkLicense();
                        case 3:
                            ToastHelperV2.showResId(R.string.unregnizeformat);
                            Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                            return checkLicense();
                        case 4:
                            ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, 1);
                            return checkLicense();
                        case 5:
                            if ("image".equals(this.loadType)) {
                                ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                            } else if ("video".equals(this.loadType)) {
                                ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                            }
                            return checkLicense();
                        case 6:
                            show4kProDialog();
                            return false;
                        default:
                            break;
                    }
                }
            }
        } else if (action.equals(Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            if (data == null) {
                return checkLicense();
            }
            Logger.logInfo("tlq", "EDITOR_ACTIVITY_ACTION_VIEW");
            path = FileUtil.getPathFromUri(appContext, data);
            if (path == null) {
                Logger.logWarn("EditorActivity", "intent.getDataString is null!222");
                if (data.toString().contains("file://")) {
                    path = data.getPath();
                } else if (data.toString().contains("content://")) {
                    path = data.getPath();
                    if (path != null) {
                        path = FileUtil.getContentPath(this, data);
                    }
                }
                if (path == null) {
                    return checkLicense();
                }
            }
            String mImgsDir = StoragePaths.getOutputDir(3);
            String mImgsTempDir = StoragePaths.getTempDir();
            File file = new File(mImgsDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            this.mediaDatabase = new MediaDatabase(mImgsDir, mImgsTempDir);
            if (FileUtil.isBlockedPath(appContext, path, false)) {
                return checkLicense();
            }
            switch (this.mediaDatabase.addClip(path, this.loadType, true)) {
                case 0:
                    return true;
                case 1:
                    ToastHelperV2.showResId(R.string.too_big_video);
                    return checkLicense();
                case 2:
                    ToastHelperV2.showResId(R.string.unregnizeformat);
                    Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                    return checkLicense();
                case 3:
                    ToastHelperV2.showResId(R.string.unregnizeformat);
                    Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                    return checkLicense();
                case 4:
                    ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, 1);
                    return checkLicense();
                case 5:
                    if ("image".equals(this.loadType)) {
                        ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                    } else if ("video".equals(this.loadType)) {
                        ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                    }
                    return checkLicense();
                case 6:
                    show4kProDialog();
                    return false;
                default:
                    break;
            }
        }
        ToastHelperV2.showWithDuration(getResources().getString(R.string.unvailable_video), -1, 1);
        return checkLicense();
    }

    /**
     * The license check always reports false, whatever verifyLicense does.
     */
    private boolean checkLicense() {
        VideoEditorApplication.verifyLicense(this);
        return false;
    }

    // ---------------------------------------------------------------------------
    // Volume panel: seekbar to control music vs video balance
    // ---------------------------------------------------------------------------

    private void initVolumeViews() {
        mVolumePanel = (LinearLayout) findViewById(R.id.conf_ln_seek_volume);
        mVideoVolumeText = (TextView) findViewById(R.id.conf_volume_video);
        mMusicVolumeText = (TextView) findViewById(R.id.conf_volume_music);
        mVolumeSeekBar = (SeekBar) findViewById(R.id.conf_volume_seek);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                JSONObject op = new JSONObject();
                try {
                    op.put("百分百", mMusicVolume + "%");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Logger.logInfoWithContext("cxs",EditorActivity.this, "EDITOR_SCREEN_VOLUME_SEEKBAR_SET");
                saveProjectInBackground();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int musicset_video,
                                          boolean fromUser) {
                int origProg = musicset_video;
                // The bar holds the video share; music gets the rest. Example: progress 30 means
                // video 30% and music 70%, and the player is set to 0.7 on both channels.
                mMusicVolume = 100 - musicset_video;
                // Progress 100 is never kept: it is pushed back to 99, and that setProgress call
                // re-enters this listener, so the labels, sounds and player are only updated on
                // the second pass with 99. Video volume therefore never reaches 100% through this
                // bar, and music never drops below 1%.
                if (musicset_video == 100) {
                    mVolumeSeekBar.setProgress(musicset_video - 1);
                } else {
                    mVideoVolumeText.setText(musicset_video + "%");
                    int musicVolume = 100 - musicset_video;
                    mMusicVolumeText.setText(musicVolume + "%");

                    // With multiple music tracks, only the first sound whose window covers the
                    // current play time takes the new balance. Example: play time 12.5 s becomes t
                    // = 12500 ms, which matches a sound spanning 10000 to 20000 ms. Otherwise
                    // every sound and voice entry gets the same value.
                    if (FxConfig.singleSoundVolume) {
                        ArrayList<SoundEntity> sounds = mediaDatabase.getSoundList();
                        if (sounds != null && player != null) {
                            for (int i = 0, c = sounds.size(); i < c; i++) {
                                SoundEntity s = sounds.get(i);
                                int t = (int) (player.getRenderTime() * 1000.0F);
                                if (s != null && s.gVideoStartTime <= t && s.gVideoEndTime >= t) {
                                    s.musicset_video = musicset_video;
                                    break;
                                }
                            }
                        }
                    } else {
                        ArrayList<SoundEntity> sounds = mediaDatabase.getSoundList();
                        if (sounds != null) {
                            for (int i = 0, c = sounds.size(); i < c; i++) {
                                SoundEntity s = sounds.get(i);
                                if (s != null) s.musicset_video = musicset_video;
                            }
                        }
                        ArrayList<SoundEntity> voices = mediaDatabase.getVoiceList();
                        if (voices != null) {
                            for (int i = 0, c = voices.size(); i < c; i++) {
                                SoundEntity s = voices.get(i);
                                if (s != null) s.musicset_video = musicset_video;
                            }
                        }
                    }
                    if (audioClipService != null) {
                        audioClipService.setVolume(mMusicVolume / 100f, mMusicVolume / 100f);
                    }

                    // The mute tip is shown only when a user drag lands on 0. Programmatic calls
                    // from updateVolumePanel do not show it.
                    if (fromUser && origProg == 0) {
                        Logger.logInfoWithContext("cxs",EditorActivity.this, "EDITOR_SCREEN_VOLUME_SEEKBAR_SET_TO_ZERO");
                        ToastHelperV2.showResId( R.string.video_mute_tip);
                    }

                    Message message = new Message();
                    message.what = 44;
                    uiHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * A null entry hides the volume panel. Otherwise the panel shows the entry's video share and
     * the remaining music share.
     */
    private void updateVolumePanel(SoundEntity music) {
        if (music != null) {
            mVolumePanel.setVisibility(LinearLayout.VISIBLE);
            mVolumeSeekBar.setProgress(music.musicset_video);
            mVideoVolumeText.setText(music.musicset_video + "%");
            mMusicVolumeText.setText(100 - music.musicset_video + "%");
        } else {
            mVolumePanel.setVisibility(LinearLayout.GONE);
        }
    }

    // ---------------------------------------------------------------------------
    // Click listeners for theme and music adapters
    // ---------------------------------------------------------------------------

    private void onThemeItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (player == null || playerController == null)
            return;
        if (VideoEditorApplication.getInstance().isFastClick())
            return;

        // While clicks are suppressed, each click is swallowed and counted. Suppression lifts once
        // the count has passed 2, so the fourth swallowed click clears the flag and is still
        // dropped. The next click after that goes through and resets the count.
        if (clickSuppressed) {
            if (clickSkipCount > 2) clickSuppressed = false;
            clickSkipCount++;
            return;
        }
        clickSkipCount = 0;

        if (pos == 0) {
            if (!SettingsUtil.isThemeStoreVisited(appContext)) {
                SettingsUtil.setThemeStoreVisited(appContext, true);
                themeAdapter.notifyDataSetChanged();
            }
            isLoaded = true;
            Bundle bundle = new Bundle();
            bundle.putInt("categoryIndex", 0);
            bundle.putString("categoryTitle", getString(R.string.material_category_theme));
            bundle.putBoolean("is_from_edit_page", true);
            bundle.putInt("category_type", 1);
            ActivityLauncher.openMaterialCategory(this, bundle, 14);
            Logger.logInfo( "cxs","CLICK_MATERIAL_THEME_DOWNLOAD_EDITOR");
        } else {
            if (canPlay) {
                canPlay = false;
            }
            final SlidingFxAdapter.ViewHolder clipViewHolder = (SlidingFxAdapter.ViewHolder) view.getTag();
            final Object o = clipViewHolder.itemText.getTag();
            if (o == null) {
                return;
            }

            ClipItem clip = (ClipItem) o;
            final int themeIdExport = clip.order;
            // A clip whose start equals 1 cannot be selected, and the click is ignored.
            if (clip.start == 1) {
                return;
            }
            if (FxManager.getThemeInteger(themeIdExport, 1).intValue() == 0) {
                Logger.logInfoWithContext("cxs",this, "CLICK_EDITOR_SCREEN_3DTHEME_" + clip.order);
            } else {
                String string = FxManager.getThemeString(themeIdExport, 3);
                Logger.logInfoWithContext("cxs",this, string);
            }
            JSONObject ob=new JSONObject();
            try {
                ob.put("主题",clip.subtitle);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Clicking the theme that is already applied does not rebuild it. It either opens the
            // title dialog, pausing playback first, or starts playback if the player is paused.
            // The theme is rebuilt only when a different theme id is chosen or no theme is set.
            if (!canPlay && mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId == themeIdExport) {
                if (effectFilterFlag) {
                    if (player.isPlaying()) {
                        togglePlayback(player.isPlaying(), true);
                    }
                    showThemeTitleDialog();
                } else {
                    if (!player.isPlaying())
                        togglePlayback(player.isPlaying(), true);
                }
            } else {

                effectFilterFlag = false;
                themeAdapter.setShowEditIcon(effectFilterFlag);
                themeAdapter.setSelectedId(themeIdExport);
                if (progressDialog == null)
                    progressDialog = LoadingDialog.create(this);
                showProgressDialog();
                // The theme is built, the music is set up and the draft is saved off the UI
                // thread. Results return to the UI thread through uiHandler messages 47 and 45.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        mediaDatabase.titleEntity = null;
                        FxThemeU3DEntity fx = FxManager.buildThemeInfo(themeIdExport, pos);
                        boolean isPicture = (loadType != null) && (loadType.equals("image"));
                        mediaDatabase.initThemeU3D(fx, true, isPicture, true);
                        // Position 1 is passed as null, so that entry applies no theme background.
                        applyThemeBackground(pos == 1 ? null : fx);
                        mediaDatabase.setThemeU3dEntity(fx);

                        ArrayList<SoundEntity> tmpThemeMusic = mediaDatabase.getSoundList();
                        // Theme music replaces the sound list only when the list is empty or holds
                        // nothing but the previous theme's track. User-chosen music is kept, and
                        // only its end is stretched to the new total duration, or camera clip
                        // audio is re-added.
                        if ((tmpThemeMusic == null || tmpThemeMusic.size() == 0 || (tmpThemeMusic.size() == 1 && tmpThemeMusic.get(0).isTheme))
                                && fx != null && !TextUtils.isEmpty(fx.musicConfig)) {
                            try {
                                // The new theme track inherits the previous first track's balance
                                // unless that track was camera audio. It defaults to 50, and muted
                                // videos force 0.
                                int musicset_video = 50;
                                if (tmpThemeMusic != null) {
                                    if (tmpThemeMusic.size() >= 1) {
                                        if (!tmpThemeMusic.get(0).isCamera) {
                                            musicset_video = tmpThemeMusic.get(0).musicset_video;
                                        }
                                    }
                                    tmpThemeMusic.clear();
                                    mediaDatabase.upCameraClipAudio();
                                }
                                if (mediaDatabase.isVideosMuteExceptSoundArea) {
                                    musicset_video = 0;
                                }
                                int musicEndPosition = mediaDatabase.getTotalDuration();
                                boolean found = false;
                                String mMusicName = "";
                                String mPath = "";
                                int musicStartPosition = 0;
                                int duration = 0;
                                // A musicConfig wrapped in braces is JSON whose "path" is relative
                                // to the theme folder. The display name is chosen by full locale
                                // first, then by language, then by "en". Any other value is
                                // treated as a key into the application's theme music map.
                                if (fx.musicConfig.startsWith("{") && fx.musicConfig.endsWith("}")) {
                                    try {
                                        JSONObject mo = new JSONObject(fx.musicConfig);
                                        String musicPath = fx.u3dThemePath + mo.getString("path");
                                        File musicFile = new File(musicPath);
                                        if (musicFile.exists()) {
                                            mPath = musicPath;
                                            String localeKey = DeviceUtil.getLocaleString();
                                            String language = DeviceUtil.getLanguage();
                                            if (!mo.isNull(localeKey)) {
                                                mMusicName = mo.getString(localeKey);
                                            } else if (!mo.isNull(language)) {
                                                mMusicName = mo.getString(language);
                                            } else if (!mo.isNull("en")) {
                                                mMusicName = mo.getString("en");
                                            }
                                            try {
                                                // MediaPlayer.create returns null when the file
                                                // cannot be opened, and the NullPointerException
                                                // falls through to a manual setDataSource and
                                                // prepare attempt. The track is added only if one of
                                                // these attempts gives a positive duration.
                                                MediaPlayer mp = MediaPlayer.create(appContext, Uri.parse(mPath));
                                                duration = mp.getDuration();
                                                mp.release();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                try {
                                                    MediaPlayer mediaPlayer = new MediaPlayer();
                                                    mediaPlayer.setDataSource(mPath);
                                                    mediaPlayer.prepare();
                                                    duration = mediaPlayer.getDuration();
                                                    mediaPlayer.release();
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                            found = duration > 0;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Map<String, Object> info = (Map<String, Object>) VideoEditorApplication.getThemeMusicMap().get(fx.musicConfig);
                                    if (info != null) {
                                        String filepath = StoragePaths.getMusicDir() + (String) info.get("fileName");
                                        File file = new File(filepath);
                                        if (file.exists()) {
                                            found = true;
                                            mMusicName = (String) info.get("musicName");
                                            mPath = filepath;
                                            // Here the duration comes from the map as a string. If
                                            // it is not a number, the outer catch aborts the theme
                                            // music setup.
                                            duration = Integer.valueOf((String) info.get("duration"));
                                        }
                                    }
                                }

                                if (found) {
                                    mediaDatabase.addClipAudio(mMusicName, mPath, musicStartPosition, duration, duration, true, 0, musicEndPosition, false, true);
                                    // Theme audio is assumed to land at index 0, since the list
                                    // was cleared just before it was added.
                                    mediaDatabase.getSoundList().get(0).musicset_video = musicset_video;
                                    if (audioClipService != null) {
                                        audioClipService.setSoundList(mediaDatabase.getSoundList());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (tmpThemeMusic != null && tmpThemeMusic.size() > 0) {
                            if (tmpThemeMusic.size() == 1 && tmpThemeMusic.get(0).isTheme) {
                                mediaDatabase.getSoundList().clear();
                            } else {
                                if (tmpThemeMusic.size() == 1 && !tmpThemeMusic.get(0).isCamera) {
                                    mediaDatabase.getSoundList().get(0).gVideoEndTime = mediaDatabase.getTotalDuration();
                                } else {
                                    mediaDatabase.addCameraClipAudio();
                                }
                            }
                        }
                        int prevViewWidth=playerViewWidth;
                        int prevViewHeight=playerViewHeight;
                        int[] viewSize = computeViewSize();
                        int targetViewWidth=viewSize[1];
                        int targetViewHeight=viewSize[2];
                        // Same view size: restart the preview in place; otherwise the view is rebuilt.
                        if(playerViewWidth==targetViewWidth&&playerViewHeight==targetViewHeight){
                            if (player.isPlaying()) {
                                player.pause();
                                player.pauseVideo();
                                pauseAllServices();
                            }

                            clipChanged = true;
                            player.setRenderTime(0.0f);
                            if (mediaDatabase != null && mediaDatabase.getClipArray().size() > 0) {
                                // Playback restarts from the first clip's trim start, and this is
                                // done only when at least one clip exists.
                                player.seekVideo(mediaDatabase.getClip(0).getTrimStartTime());
                            }
                            uiHandler.sendEmptyMessage(47);

                            VideoEditorApplication.getInstance().getDraftManager().saveDraft(mediaDatabase);
                        }
                        else {
                            needsReload = true;
                            uiHandler.sendEmptyMessage(45);
                            VideoEditorApplication.getInstance().getDraftManager().saveDraft(mediaDatabase);
                        }
                    }
                }).start();
            }
        }
    }

    private void onMusicItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (player == null || playerController == null)
            return;
        Logger.logInfoWithContext("cxs",this, clickTags[pos]);

        // Position 0 opens the music picker, with request code 12, and auto play is turned off
        // while it is open. Every other position is a preloaded track, or no music when its path
        // entry is empty.
        if (pos == 0) {
            if (!SettingsUtil.isLocalMusicVisited(appContext)) {
                SettingsUtil.setLocalMusicVisited(appContext, true);
                musicAdapter.notifyDataSetChanged();
            }
            fullscreenLaunched = true;
            autoPlay = false;
            updateVolumePanel(null);
            Intent intent = new Intent(appContext, MusicActivityNew.class);
            intent.putExtra("REQUEST_CODE", 12);
            intent.putExtra("RESULT_CODE", 12);
            intent.putExtra("serializableImgData", mediaDatabase);
            EditorActivity.this.startActivityForResult(intent, 12);
        } else {
            musicAdapter.setSelectedPosition(pos);
            String mPath = placeholderTexts[pos];
            // Choosing a preset always drops the existing music before adding the new track.
            if (mediaDatabase.getSoundList() != null) {
                mediaDatabase.getSoundList().clear();
                mediaDatabase.upCameraClipAudio();
            }
            if (!"".equals(mPath)) {
                String soundpath = StoragePaths.getPreloadMusicDir() + mPath;
                MediaPlayer mp = MediaPlayer.create(this, Uri.parse(soundpath));
                if (mp != null) {
                    // A crop index of 0 is replaced by 50 before the sound is created.
                    if (savedMusicVolume == 0) {
                        savedMusicVolume = 50;
                    }
                    SoundEntity m = SoundEntity.createSoundEntity(mPath, soundpath, 0, 0,
                            mp.getDuration(), mp.getDuration(), true, savedMusicVolume);
                    mp.release();
                    m.gVideoStartTime = 0;
                    // The preset music spans the whole render duration. Example: 8.4 s becomes
                    // 8400 ms.
                    m.gVideoEndTime = (int) (playerController.getMediaData().getTotalDuration() * 1000.0F);
                    m.index = pos;
                    mediaDatabase.addSoundEntity(m);
                }
            }

            if (playerController != null) {
                playerController.setMediaDatabase(mediaDatabase);
            }
            if (audioClipService != null) {
                audioClipService.setSoundList(mediaDatabase.getSoundList());
            }
            if (mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() > 0) {
                updateVolumePanel(mediaDatabase.getSoundList().get(0));
            } else {
                updateVolumePanel(null);
            }

            // 音乐刷新了，预览并播放一下
            if (player.isPlaying()) {
                player.pause();
                player.pauseVideo();
                pauseAllServices();
            }
            player.setRenderTime(0.0f);
            // This assumes the project has at least one clip. Unlike the theme path, there is no
            // size check here.
            player.seekVideo(mediaDatabase.getClip(0).getTrimStartTime());
            clipChanged = true;
            togglePlayback(player.isPlaying(), false);
            saveProjectInBackground();
        }
    }

    /**
     * Dispatches a toolbar click either to an in-place action (settings dialog, music menu) or to
     * a full-screen editor. The mapping from position to tool depends on editType.
     */
    private void handleToolClick(
            AdapterView<?> parent,
            View view,
            int pos,
            long arg3
    )  {

        // Every launching branch reads the render time and clip index from these two, so clicks
        // are ignored until both exist.
        if (player == null || playerController == null)
            return;

        // While clicks are suppressed each one is swallowed and counted. The flag clears only on
        // the click where the count is already above 2, and that click is swallowed too. Starting
        // from a count of 0, four clicks are dropped (counts 0, 1, 2, 3), and the fifth is
        // handled.
        if (clickSuppressed) {
            if (clickSkipCount > 2)
                clickSuppressed = false;
            ++clickSkipCount;
            return;
        }
        // Any click that gets past suppression resets the counter, so the next suppression window
        // again starts from zero.
        clickSkipCount = 0;
        // The selection is moved before the branch runs. A tool that is then refused, such as
        // speed or reverse on a picture clip, still shows as selected.
        effectAdapter.setSelectedPosition(pos);
        JSONObject jsonEvent;
        try {
            jsonEvent = new JSONObject();
            // The same position means a different tool in the two layouts, so any change to the
            // toolbar order must be mirrored here. For example, position 10 opens transitions in
            // this layout but reverse in the other one, and position 9 opens filters here but
            // speed in the other. The comparison is called on editType, so it must be set before
            // any click reaches this method.
            if (editType.equals("SLOWMOTIONTYPE")) {
                switch (pos) {
                    case 10:
                        // These two flags are set before every launch into a full-screen editor.
                        // autoPlay is static and shared by every instance, so it stays false until
                        // code elsewhere sets it again.
                        fullscreenLaunched = true;
                        autoPlay = false;
                        Intent intent = new Intent(EditorActivity.appContext, ConfigTransActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        // Each editor is opened at the preview's current position. The clip index
                        // is derived from the same render time, so the time and the index always
                        // agree.
                        float mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        // A clip index that disagrees with editorRenderTime would open the editor
                        // on the wrong clip, so it is always computed from the value just read
                        // rather than stored state.
                        int mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        // The serialized MediaDatabase travels in a separate Bundle that is merged
                        // in last. The child screen works on a copy of the project and must send
                        // its changes back through the result.
                        intent.putExtras(bundle);
                        // The transition, filter and clip editors return with request code 10. The
                        // voice, text and sticker editors use 2. Result handling keys on these
                        // codes, so a tool that moves between screens must keep its code.
                        startActivityForResult(intent, 10);
                        break;
                    case 9:
                        fullscreenLaunched = true;
                        autoPlay = false;
                        intent = new Intent(EditorActivity.appContext, ConfigFilterActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 0:
                        // The settings dialog leaves the fullscreen and autoPlay flags untouched,
                        // because no other screen is opened.
                        showVideoSettingsDialog();
                        break;
                    case 11:
                        fullscreenLaunched = true;
                        autoPlay = false;
                        Logger.logInfo("EditorActivity", "entry record activity");
                        intent = new Intent(EditorActivity.appContext, ConfigVoiceActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        // The voice screen starts with the video and voice volumes both at 50.
                        intent.putExtra("musicset_video", 50);
                        intent.putExtra("musicset_voice", 50);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 2);
                        // Playback state is changed only after the recorder has been started. The
                        // null check repeats the guard at the top of the method.
                        if (player != null) {
                            player.setPlayState(1);
                        }
                        break;
                    case 4:
                        jsonEvent.put("功能", "配乐");
                        // The popup reports its choice back through this activity's
                        // onMenuItemClick, so the music item is not handled inside this method.
                        PopupMenu menu = new PopupMenu(this, view);
                        menu.getMenuInflater().inflate(R.menu.music_menu, menu.getMenu());
                        menu.setOnMenuItemClickListener(this);
                        menu.show();
                        break;
                    case 5:
                        jsonEvent.put("功能", "字幕");
                        Logger.logInfoWithContext("cxs", this, "CLICK_EDITOR_SCREEN_TEXT");
                        Logger.logInfo("cxs", "toolbox_text");
                        fullscreenLaunched = true;
                        autoPlay = false;
                        intent = new Intent(EditorActivity.appContext, ConfigTextActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 2);
                        break;
                    case 2:
                        fullscreenLaunched = true;
                        autoPlay = false;
                        currentClip = mediaDatabase.getCurrentClip();
                        // Clips with mediaType 1 are refused for speed and reverse. The toast is
                        // shown and nothing is launched, but fullscreenLaunched and autoPlay have
                        // already been changed above.
                        if (currentClip.mediaType == VideoEditData.IMAGE_TYPE) {
                            ToastHelperV2.showResId(R.string.editor_clip_ff_cannot_support_picture_tip);
                            break;
                        }
                        Log.e("PPPPP", "Jump to EditorClipActivity speed");
                        intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        // Only the EditorClipActivity launches pass load_type, clip_edit_type and
                        // startType. The clip_edit_type string (SPEED, REVERSE, TIME, ZOOM,
                        // ROTATE) selects the mode that screen opens in.
                        intent.putExtra("load_type", loadType);
                        intent.putExtra("clip_edit_type", "SPEED");
                        intent.putExtra("startType", "tab_pro_edit");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 3:
                        fullscreenLaunched = true;
                        autoPlay = false;
                        currentClip = mediaDatabase.getCurrentClip();
                        if (currentClip.mediaType == VideoEditData.IMAGE_TYPE) {
                            ToastHelperV2.showResId(R.string.editor_clip_ff_cannot_support_picture_tip);
                            break;
                        }
                        Log.e("PPPPP", "Jump to EditorClipActivity reverse 11");
                        intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtra("load_type", loadType);
                        intent.putExtra("clip_edit_type", "REVERSE");
                        intent.putExtra("startType", "tab_pro_edit");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 1:
                        fullscreenLaunched = true;
                        autoPlay = false;
                        Log.e("PPPPP", "Jump to EditorClipActivity ADVANCELIST_CONFIG_VOICE");
                        intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtra("load_type", loadType);
                        intent.putExtra("clip_edit_type", "TIME");
                        intent.putExtra("startType", "tab_pro_edit");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 6:
                        jsonEvent.put("功能", "片段编辑");
                        fullscreenLaunched = true;
                        autoPlay = false;
                        Log.e("PPPPP", "Jump to EditorClipActivity 222");
                        intent = new Intent(EditorActivity.appContext,EditorClipActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtra("load_type", loadType);
                        intent.putExtra("clip_edit_type","ZOOM");
                        intent.putExtra("startType","tab_pro_edit");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 7:
                        fullscreenLaunched = true;
                        autoPlay = false;
                        Log.e("PPPPP", "Jump to EditorClipActivity ADVANCELIST_EDITOR_NEW_ROTATE");
                        intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtra("load_type", loadType);
                        intent.putExtra("clip_edit_type", "ROTATE");
                        intent.putExtra("startType", "tab_pro_edit");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    // Positions with no case are treated as no-ops after the selection has already
                    // moved.
                    default:
                        break;
                }
            } else {
                switch (pos) {
                    case 0:
                        Bundle bundle1 = new Bundle();
                        // In this layout each tool logs its own analytics event with an empty
                        // bundle before it acts. The slow-motion layout logs none of these.
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                        mFirebaseAnalytics.logEvent("EDITOR_RESOLUTION", bundle1);
                        showVideoSettingsDialog();
                        break;
                    case 6:
                        bundle1 = new Bundle();
                        FirebaseAnalytics.getInstance(this).logEvent("EDITOR_PIP", bundle1);
                        jsonEvent.put("功能", "表情");
                        fullscreenLaunched = true;
                        autoPlay = false;
                        Logger.logInfo("cxs", "toolbox_sticker");
                        Intent intent = new Intent(EditorActivity.appContext, ConfigStickerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        float mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        int mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 2);
                        break;
                    case 5:
                        jsonEvent.put("功能", "字幕");
                        Logger.logInfoWithContext("cxs", this, "CLICK_EDITOR_SCREEN_TEXT");
                        Logger.logInfo("cxs", "toolbox_text");
                        bundle1 = new Bundle();
                        FirebaseAnalytics.getInstance(this).logEvent("EDITOR_SUBTITLE", bundle1);
                        fullscreenLaunched = true;
                        autoPlay = false;
                        intent = new Intent(EditorActivity.appContext, ConfigTextActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 2);
                        break;
                    case 2:
                        jsonEvent.put("功能", "片段编辑");
                        fullscreenLaunched = true;
                        autoPlay = false;
                        bundle1 = new Bundle();
                        FirebaseAnalytics.getInstance(this).logEvent("EDITOR_ZOOM", bundle1);
                        Log.e("PPPPP", "Jump to EditorClipActivity 222");
                        intent = new Intent(EditorActivity.appContext,EditorClipActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtra("load_type", loadType);
                        intent.putExtra("clip_edit_type","ZOOM");
                        intent.putExtra("startType","tab_pro_edit");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 1:
                        fullscreenLaunched = true;
                        autoPlay = false;
                        bundle1 = new Bundle();
                        FirebaseAnalytics.getInstance(this).logEvent("EDITOR_DURATION", bundle1);
                        Log.e("PPPPP", "Jump to EditorClipActivity ADVANCELIST_CONFIG_VOICE");
                        intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtra("load_type", loadType);
                        intent.putExtra("clip_edit_type", "TIME");
                        intent.putExtra("startType", "tab_pro_edit");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 4:
                        PopupMenu menu = new PopupMenu(this, view);
                        menu.getMenuInflater().inflate(R.menu.music_menu, menu.getMenu());
                        menu.setOnMenuItemClickListener(this);
                        menu.show();
                        bundle1 = new Bundle();
                        FirebaseAnalytics.getInstance(this).logEvent("EDITOR_MUSIC", bundle1);
                        break;
                    case 11:
                        bundle1 = new Bundle();
                        FirebaseAnalytics.getInstance(this).logEvent("EDITOR_AUDIORECORD", bundle1);
                        fullscreenLaunched = true;
                        autoPlay = false;
                        Logger.logInfo("EditorActivity", "entry record activity");
                        intent = new Intent(EditorActivity.appContext, ConfigVoiceActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        intent.putExtra("musicset_video", 50);
                        intent.putExtra("musicset_voice", 50);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 2);
                        if (player != null) {
                            player.setPlayState(1);
                        }
                        break;
                    case 10:
                        bundle1 = new Bundle();
                        FirebaseAnalytics.getInstance(this).logEvent("EDITOR_REVERSE", bundle1);
                        fullscreenLaunched = true;
                        autoPlay = false;
                        currentClip = mediaDatabase.getCurrentClip();
                        if (currentClip.mediaType == VideoEditData.IMAGE_TYPE) {
                            ToastHelperV2.showResId(R.string.editor_clip_ff_cannot_support_picture_tip);
                            break;
                        }
                        Log.e("PPPPP", "Jump to EditorClipActivity reverse 22");
                        intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtra("load_type", loadType);
                        intent.putExtra("clip_edit_type", "REVERSE");
                        intent.putExtra("startType", "tab_pro_edit");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 7:
                        fullscreenLaunched = true;
                        bundle1 = new Bundle();
                        FirebaseAnalytics.getInstance(this).logEvent("EDITOR_FILTER", bundle1);
                        autoPlay = false;
                        intent = new Intent(EditorActivity.appContext, ConfigFilterActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 9:
                        bundle1 = new Bundle();
                        FirebaseAnalytics.getInstance(this).logEvent("EDITOR_VIDEOSPEED", bundle1);
                        fullscreenLaunched = true;
                        autoPlay = false;
                        currentClip = mediaDatabase.getCurrentClip();
                        if (currentClip.mediaType == VideoEditData.IMAGE_TYPE) {
                            ToastHelperV2.showResId(R.string.editor_clip_ff_cannot_support_picture_tip);
                            break;
                        }
                        Log.e("PPPPP", "Jump to EditorClipActivity speed");
                        intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtra("load_type", loadType);
                        intent.putExtra("clip_edit_type", "SPEED");
                        intent.putExtra("startType", "tab_pro_edit");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 3:
                        bundle1 = new Bundle();
                        FirebaseAnalytics.getInstance(this).logEvent("EDITOR_ROTATE", bundle1);
                        fullscreenLaunched = true;
                        autoPlay = false;
                        Log.e("PPPPP", "Jump to EditorClipActivity ADVANCELIST_EDITOR_NEW_ROTATE");
                        intent = new Intent(EditorActivity.appContext, EditorClipActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtra("load_type", loadType);
                        intent.putExtra("clip_edit_type", "ROTATE");
                        intent.putExtra("startType", "tab_pro_edit");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 8:
                        bundle1 = new Bundle();
                        FirebaseAnalytics.getInstance(this).logEvent("EDITOR_TRANSITION", bundle1);
                        fullscreenLaunched = true;
                        autoPlay = false;
                        intent = new Intent(EditorActivity.appContext, ConfigTransActivity.class);
                        bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        mEditorClipIndex = playerController.getClipIndexByTime(mEditorRenderTime);
                        intent.putExtra("editorClipIndex", mEditorClipIndex);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 10);
                        break;
                    case 12:
                        // the effects screen, as the old editor opened it (request 2, result 6)
                        fullscreenLaunched = true;
                        autoPlay = false;
                        intent = new Intent(EditorActivity.appContext, ConfigFxActivity.class);
                        mEditorRenderTime = player.getRenderTime();
                        intent.putExtra("serializableImgData", mediaDatabase);
                        intent.putExtra("editorRenderTime", mEditorRenderTime);
                        intent.putExtra("editorClipIndex", playerController.getClipIndexByTime(mEditorRenderTime));
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        startActivityForResult(intent, 2);
                        break;
                    // Positions with no case leave the highlight on the clicked item and do
                    // nothing else.
                    default:
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view and attaches its listener. delayHandler, uiHandler and appContext must
     * already be set before this runs, because they are used here without null checks.
     */
    public void init() {
        Logger.logInfo("TimeTag", "EditorActivity.init() begin");

        getTransparentBitmap();
        DisplayMetrics dm = new DisplayMetrics();
        EditorActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getText(R.string.editor));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        // Export stays disabled for the first 2000 ms. The delayed runnable turns it back on and
        // rebuilds the options menu.
        exportEnabled = false;
        //disable export button early in editor
        invalidateOptionsMenu();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exportEnabled = true;
                invalidateOptionsMenu();
            }
        }, 2000);


        floatContainer = (RelativeLayout) findViewById(R.id.fm_float_container);
        bottomBar = (LinearLayout) findViewById(R.id.editor_toolbox_container);

        effectListView = (HorizontalListView) findViewById(R.id.ln_editor_theme);
        filterListView = (HorizontalListView) findViewById(R.id.ln_editor_fx);
        musicListView = (HorizontalListView) findViewById(R.id.ln_editor_music);
        menuListView = (HorizontalListView) findViewById(R.id.ln_editor_advance);
        initMusicViews();
        initSettingsViews();
        effectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EditorActivity.this.onThemeItemClick(parent, view, position, id);
            }
        });
        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Filter taps are ignored while there is no player or while clicks are suppressed.
                if (player != null && !clickSuppressed) {
                    filterAdapter.setSelectedPosition(position);
                    String nameString = FxManager.getFxString(FxManager.getFxIdByIndex(position), 3);
                    Logger.logInfoWithContext("cxs", EditorActivity.this, nameString);
                    applyFxFilter(position, FxManager.SelectMode.SET_ALL_SELECT_VALUES, false, true);
                }
            }
        });
        musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EditorActivity.this.onMusicItemClick(parent, view, position, id);
            }
        });
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleToolClick(parent, view, position, id);

            }
        });

        navIndicator = (ImageView) findViewById(R.id.editor_nav_indicator);
        // the indicator spans one of the four toolbox tabs
        int width = getResources().getDisplayMetrics().widthPixels / 4;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) navIndicator.getLayoutParams();
        lp.width = width;
        navIndicator.setLayoutParams(lp);


        toolboxGroup = (RadioGroup) findViewById(R.id.toolbox_group);
        themeRadio = (RadioButton) findViewById(R.id.toolbox_theme);
        musicRadio = (RadioButton) findViewById(R.id.toolbox_preset_music);
        settingRadio = (RadioButton) findViewById(R.id.toolbox_setting);
        editRadio = (RadioButton) findViewById(R.id.toolbox_edit);

        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
        settingRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
        themeRadio.setTextColor(appContext.getResources().getColor(R.color.theme_color));
        editRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
        toolboxGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // tab is the position of the checked child in toolboxGroup and drives the
                // indicator slide. It differs from the activateTab argument: theme is tab 0 /
                // tool 0, music 1 / 2, edit 2 / 3, setting 3 / 8.
                int tab = 0;
                // Every tab change clears seekToClipStartPending, and the play button clears it too.
                seekToClipStartPending = false;
                switch (checkedId) {
                    case R.id.toolbox_theme:
                        themeRadio.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        settingRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        editRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        activateTab(0, true);
                        Logger.logInfo("cxs", "CLICK_EDITOR_SCREEN_THEME");
                        break;
                    case R.id.toolbox_preset_music:
                        themeRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        settingRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        editRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        activateTab(2, true);
                        tab = 1;
                        break;
                    case R.id.toolbox_edit:
                        tab = 2;
                        themeRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        settingRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        editRadio.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        activateTab(3, true);
                        Logger.logInfo("cxs", "CLICK_EDITOR_SCREEN_ADVACNE");
                        break;
                    case R.id.toolbox_setting:
                        tab = 3;
                        themeRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        settingRadio.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        editRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        activateTab(8, true);
                }

                // selectedFxIndex ends up holding the tab position, not an index into the filter
                // list.
                selectedFxIndex = tab;

                // tab is never -1 here, so an unmatched checkedId still slides the indicator to
                // tab 0.
                if (tab != -1) {
                    // The slide starts from the last recorded left edge. indicatorOffset is
                    // updated afterwards so the next slide starts where this one stops. With
                    // setFillAfter the view keeps its translated position rather than its layout
                    // position.
                    TranslateAnimation anim = new TranslateAnimation(
                            indicatorOffset, toolboxGroup.getChildAt(tab).getLeft(), 0, 0);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(getResources().getInteger(R.integer.slider_anim_duration));
                    anim.setFillAfter(true);
                    navIndicator.startAnimation(anim);
                    indicatorOffset = toolboxGroup.getChildAt(tab).getLeft();
                }
            }
        });

        playerContainer = (RelativeLayout) findViewById(R.id.rl_fx_openglview);

        initialized = true;
        editorContainer = (RelativeLayout) findViewById(R.id.fm_editor);
        // The height is set to the screen width, which makes the preview area square.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, EditorActivity.screenWidth);
        editorContainer.setLayoutParams(params2);

        editorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the preview only matters during playback. It shows the play button,
                // disables it for delay_response_time, then toggles playback.
                boolean isPlaying = player != null && player.isPlaying();
                if (isPlaying) {
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setEnabled(false);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playButton.setEnabled(true);
                        }
                    }, getResources().getInteger(R.integer.delay_response_time));
                    togglePlayback(player.isPlaying(), true);
                }

            }
        });

        editorLayout = (RelativeLayout) findViewById(R.id.rl_seekbar);
        currentTimeText = (TextView) findViewById(R.id.tx_bar_1);
        totalTimeText = (TextView) findViewById(R.id.tx_bar_2);

        progressSeekBar = (MSeekbarNew) findViewById(R.id.editor_seekbar);
        progressSeekBar.setTouchable(true);
        progressSeekBar.setProgress(0.0f);
        // Both progress changes and touch release are posted to uiHandler as message 5. The
        // "state" extra tells them apart: 2 while dragging, 1 on release. The float progress
        // travels in obj.
        progressSeekBar.setmOnSeekBarChangeListener(new MSeekbarNew.SeekListener() {
            @Override
            public void onProgressChanged(float progress) {
                Logger.logInfo("cxs", "OnSeekBarChange value=" + progress);
                Message message = new Message();
                message.what = 5;
                Bundle data = new Bundle();
                data.putInt("state", 2);
                message.setData(data);
                message.obj = progress;
                uiHandler.sendMessage(message);

            }

            @Override
            public void onStartTouch(float startProgress) {
                if (player != null) {
                    isMuted = true;
                    if (player.isPlaying()) {
                        resumeAfterSeek = true;
                        player.pause();
                        player.pauseVideo();
                        pauseAllServices();
                    }
                }
            }

            @Override
            public void onStopTouch(float stopProgress) {
                Message message = new Message();
                message.what = 5;

                Bundle data = new Bundle();
                data.putInt("state", 1);
                message.setData(data);
                message.obj = stopProgress;
                uiHandler.sendMessage(message);
            }

        });

        muteButton = (Button) findViewById(R.id.bt_video_sound_mute);
        muteButton.setVisibility(View.INVISIBLE);

        exportButton = (Button) findViewById(R.id.bt_video_fullscreen);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // while suppressed, a few clicks are swallowed before the button works again
                    if (clickSuppressed) {
                        if (clickSkipCount > 2) {
                            clickSuppressed = false;
                        }
                        clickSkipCount++;
                    } else {
                        clickSkipCount = 0;
                        Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_FULLSCREEN_BUTTON");
                        fullscreenLaunched = true;
                        Intent intent = new Intent(EditorActivity.this, EditorPreviewActivity.class);
                        // The preview receives the current render time and the clip at that time,
                        // so it can start where the editor is.
                        float currentTime = player.getRenderTime();
                        intent.putExtra("editorRenderTime", currentTime);
                        intent.putExtra("editorClipIndex", playerController.getClipIndexByTime(currentTime));
                        intent.putExtra("serializableImgData", mediaDatabase);
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);

                        // player was already checked above, so this else branch cannot run.
                        if (player != null) {
                            intent.putExtra("isPlaying", player.isPlaying());
                        } else {
                            intent.putExtra("isPlaying", false);
                        }
                        // Request code 15 identifies the result coming back from
                        // EditorPreviewActivity.
                        startActivityForResult(intent, 15);
                    }
                }
            }
        });

        addButton = (Button) findViewById(R.id.bt_time_batch_editor);
        // Only "image" loads attach a listener. The button is then hidden unconditionally below,
        // so the batch editor is never reachable from here.
        if (loadType != null) {
            if (loadType.equals("image")) {
                addButton.setVisibility(View.VISIBLE);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (player != null) {
                            Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_EDITOR");
                            if (player.isPlaying()) {
                                togglePlayback(player.isPlaying(), true);
                            }
                            showBatchDurationDialog();
                        }

                    }
                });
            }
        }
        addButton.setVisibility(View.GONE);

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    Logger.logInfo("cxs", "CLICK_EDITOR_SCREEN_CANCEL_SOUND");
                    // Disabled for 1000 ms to absorb repeated taps while the sound lists are
                    // rewritten.
                    muteButton.setEnabled(false);
                    muteButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            muteButton.setEnabled(true);
                        }
                    }, 1000);
                    // The mute tip is only scheduled when muting, not unmuting. It is shown only
                    // if the activity is still alive and has window focus when the delay ends.
                    if (!muteButton.isSelected() && SettingsUtil.shouldShowMuteTip(EditorActivity.this)) {
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && hasWindowFocus) {
                                    PopupWindowHelper.showDropDownTips(EditorActivity.this, muteButton,
                                            R.string.click_to_video_mute, 0, 10, 3);
                                }
                            }
                        }, getResources().getInteger(R.integer.popup_delay_time));
                    }

                    if (player.isPlaying()) {
                        player.pause();
                        player.pauseVideo();
                        pauseAllServices();
                    }
                    // Playback rewinds to 0 so the rebuilt sound setup applies from the start.
                    player.setRenderTime(0.0f);
                    player.renderImage();

                    // When muting, each sound's musicset_video is set to 0. The first entry's
                    // nonzero value is saved in savedMusicVolume beforehand, and unmuting writes
                    // savedMusicVolume back to every entry. If no nonzero value was ever seen, unmuting
                    // restores the previous savedMusicVolume, which starts at 0.
                    ArrayList<SoundEntity> musics = mediaDatabase.getSoundList();
                    if (musics != null && musics.size() > 0) {
                        int themeMusicset = musics.get(0).musicset_video;
                        if (themeMusicset != 0) {
                            savedMusicVolume = themeMusicset;
                        }
                        for (int i = 0; i < musics.size(); i++) {
                            SoundEntity music = musics.get(i);
                            if (!muteButton.isSelected()) {
                                music.musicset_video = 0;
                            } else {
                                music.musicset_video = savedMusicVolume;
                            }
                        }
                    }

                    // The voice list goes through the same save and restore. Because it runs
                    // second, a nonzero first voice entry overwrites the savedMusicVolume taken from the
                    // music list.
                    List recordSounds = mediaDatabase.getVoiceList();
                    if (recordSounds != null && recordSounds.size() > 0) {
                        int themeMusicset = ((SoundEntity) recordSounds.get(0)).musicset_video;
                        if (themeMusicset != 0) {
                            savedMusicVolume = themeMusicset;
                        }
                        for (int i = 0; i < recordSounds.size(); i++) {
                            SoundEntity music = (SoundEntity) recordSounds.get(i);
                            if (!muteButton.isSelected()) {
                                music.musicset_video = 0;
                            } else {
                                music.musicset_video = savedMusicVolume;
                            }
                        }
                    }
                    // The button's selected state is flipped only after both lists are rewritten,
                    // because the loops read the old state.
                    updateSelectButton(!muteButton.isSelected(), true);

                    // Sounds are rebuilt off the UI thread. Playback is toggled only after
                    // refreshSounds has returned.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            playerController.refreshAudio(mediaDatabase);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            togglePlayback(player.isPlaying(), false);
                        }
                    }.execute();

                }
            }
        });

        playButton = (Button) findViewById(R.id.bt_video_play);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (player != null) {
                    // Starting or stopping from the play button clears clipChanged and seekToClipStartPending.
                    // The button is hidden and disabled for delay_response_time to avoid a double
                    // toggle.
                    clipChanged = false;
                    seekToClipStartPending = false;
                    playButton.setVisibility(View.GONE);
                    playButton.setEnabled(false);

                    togglePlayback(player.isPlaying(), true);
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playButton.setEnabled(true);
                        }
                    }, getResources().getInteger(R.integer.delay_response_time));
                }
            }

        });
        actionButton = (Button) findViewById(R.id.bt_watermark);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoEditorApplication.isChinaVersion()) {
                    Logger.logInfo("cxs", "WATERMARK_CLICK_IN_EDITORACTIVITY_CN");
                } else {
                    Logger.logInfo("cxs", "WATERMARK_CLICK_IN_EDITORACTIVITY");
                }
                if (player != null) {
                    // An open watermark dialog first stops playback and pauses services, with the
                    // play button shown again.
                    if (player.isPlaying()) {
                        playButton.setVisibility(View.VISIBLE);
                        pausePlayback();
                        pauseAllServices();
                    }
                    View.OnClickListener listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Logger.logInfo("cxs", "WEIXIN_CIRCLE_SHARE_CLICK_IN_EDITORACTIVITY");

                        }
                    };
                    // The dialog is created once, on the application context, and reused on later
                    // clicks.
                    if (watermarkDialog == null) {
                        watermarkDialog = DialogUtils.createWeixinShareDialog(appContext, listener, -1000002);
                    }
                    if (DialogUtils.isAdShowing) {
                        Logger.logInfo("cxs", "WATERMARK_CLICK_IN_EDITORACTIVITY_SHOW_AD");
                    }
                    watermarkDialog.show();
                }

            }
        });

        initVolumeViews();
        Logger.logInfo("TimeTag", "EditorActivity.init() end");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editor_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Export is enabled or disabled on every menu preparation, following exportEnabled.
        if (this.exportEnabled) {
            menu.findItem(R.id.action_export).setEnabled(true);
        } else {
            menu.findItem(R.id.action_export).setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.action_draft_save) {
            saveProjectInBackground();
            Logger.logInfo("cxs", "CLICK_EDITOR_DRAFTSAVED");
        } else if (itemId == R.id.action_export) {
            Logger.logInfoWithContext("PPPPP", this, "action_export");
            // Export needs a player and a database and is ignored while an export is running.
            // Playback is paused first, then the export format is read and the project saved
            // before the dialog opens.
            if (this.player != null && this.mediaDatabase != null && !isExporting()) {
                if (this.player.isPlaying()) {
                    togglePlayback(this.player.isPlaying(), true);
                }
                Logger.logInfoWithContext("PPPPP", this, "CLICK_EDITOR_SCREEN_EXPORT");
                if (this.mediaDatabase.hasAudio()) {
                    Logger.logInfoWithContext("cxs", this, "EXPORT_HAD_AUDIO");
                }
                this.exportFormat = SettingsUtil.getExportFormat(appContext, 0);
                saveProjectInBackground();
                Logger.logInfo("showExportDialog", "showExportDialog---77777");
                showExportQualityDialog(1, null);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Falls back to the database's current clip when none is cached, and returns if that is also
     * null. The selection only changes while the filter list is visible.
     */
    private void syncFilterSelection(int filterId) {
        if (this.currentClip == null) {
            this.currentClip = this.mediaDatabase.getCurrentClip();
            if (this.currentClip == null) {
                return;
            }
        }
        if (this.filterListView.getVisibility() == View.VISIBLE) {
            System.out.println("filterId===>" + this.currentClip.fxFilterEntity.filterId + "---" + this.currentClip.fxFilterEntity.index);
            this.filterAdapter
                    .setSelectedPosition(this.currentClip.fxFilterEntity.index);
        }
    }

    /**
     * Decoded once and kept in a static field. It stays null while FxConfig.useTransparentBg is
     * false.
     */
    public static Bitmap getTransparentBitmap() {
        if (FxConfig.useTransparentBg && cachedBitmap == null) {
            cachedBitmap = BitmapFactory.decodeResource(VideoEditorApplication.getInstance()
                    .getResources(), R.drawable.video_transparency);
        }
        return cachedBitmap;
    }

    /**
     * The first argument is the current playing state, not the requested one: true pauses through
     * pausePlayback, false starts playback. Nothing happens while the player or timeline is
     * missing, or while hasRewardAccess is set.
     */
    public void togglePlayback(boolean isVideoPlaying, boolean unused) {

        Logger.logInfo("VIDEOSHOW", "$$$ click play/pause button");
        if (((player == null) || (playerController == null)) || (hasRewardAccess)) {
            return;
        }
        if (isVideoPlaying) {
            this.playButton.setVisibility(View.VISIBLE);
            this.pausePlayback();
        } else {
            this.playButton.setVisibility(View.GONE);
            this.player.play();
            // After a clip change, playback starts without startVideo. The flag is consumed here
            // so the next resume renders normally.
            if (this.clipChanged) {
                this.clipChanged = false;
                this.seekToClipStartPending = true;
            } else {
                this.player.startVideo();
            }
            // Clears any pending seek target (-1 means none) so playback continues from the
            // current position.
            if (this.player.getPlayMode() != -1) {
                this.player.setPlayMode(-1);
            }
            // The total duration is read from the timeline only when no positive value is cached,
            // so a cached value is reused even if the timeline changed.
            if (this.pendingDurationSec <= 0) {
                pendingDurationSec = this.playerController.getMediaData().getTotalDuration();
            }
            // Services start only when more than 0.1 s remains. For a 10 s project they start when
            // the render time is below 9.9 s, so a press at the very end does not restart them.
            if (player.getRenderTime() < pendingDurationSec - 0.1f) {
                startAllServices();
            }
        }
    }

    /**
     * Shows the panel for tab i (0 theme, 1 filter, 2 music, 3 advanced, 8 extra panel). Every
     * panel is hidden first, so at most one is visible, and b=false leaves them all hidden while
     * still creating adapters and updating selections.
     */
    private void activateTab(int i, boolean b) {
        Log.e("PPPPP", "selectTab():type:" + i + ",isVisible:" + b);
        this.currentTab = i;
        this.effectListView.setVisibility(View.GONE);
        this.filterListView.setVisibility(View.GONE);
        this.musicListView.setVisibility(View.GONE);
        this.menuListView.setVisibility(View.GONE);
        this.controlsLayout.setVisibility(View.GONE);
        this.extraPanel.setVisibility(View.GONE);
        if (i == 2 && b) {
            new JSONObject();
            controlsLayout.setVisibility(View.VISIBLE);
            // The music panel always shows the first sound in the list. With no sounds, or no
            // database, only the empty-state layout shows and the volume panel is cleared.
            if (this.mediaDatabase != null && this.mediaDatabase.getSoundList() != null && this.mediaDatabase.getSoundList().size() > 0) {
                this.emptySoundLayout.setVisibility(View.GONE);
                this.replaceMusicLayout.setVisibility(View.VISIBLE);
                this.durationLabel.setVisibility(View.VISIBLE);
                this.deleteMusicLayout.setVisibility(View.VISIBLE);
                SoundEntity soundEntity = this.mediaDatabase.getSoundList().get(0);
                this.musicNameTextView.setText(soundEntity.name);
                this.durationLabel.setText(SystemUtility.getTimeMinSecFormt(soundEntity.duration));
                this.updateVolumePanel(soundEntity);
            } else {
                this.emptySoundLayout.setVisibility(View.VISIBLE);
                this.replaceMusicLayout.setVisibility(View.GONE);
                this.durationLabel.setVisibility(View.GONE);
                this.deleteMusicLayout.setVisibility(View.GONE);
                this.updateVolumePanel(null);
            }
        } else {
            this.updateVolumePanel(null);
        }

        switch (i) {
            case 0:
                // Adapters are created once, on the first visit to a tab. Later visits only change
                // visibility and selection.
                if (this.themeAdapter == null) {
                    hasU3dThemeEffect();
                    this.themeAdapter = new SlidingFxAdapter(appContext, this.buildTabItems(0), true,
                            i);
                    this.themeAdapter.setShowEditIcon(effectFilterFlag);
                    this.effectListView.setAdapter(this.themeAdapter);
                }
                if (b) {
                    this.effectListView.setVisibility(View.VISIBLE);
                }

                // A theme id above 0 is selected by id. Otherwise a title entity with theme id 1
                // selects the built-in entry, and anything else selects position 1, the none
                // entry. refreshThemeAdapter repeats this rule and must be kept in step with it.
                if (this.mediaDatabase.getFxThemeU3DEntity() != null) {
                    int fxThemeId = this.mediaDatabase.getFxThemeU3DEntity().fxThemeId;
                    if (fxThemeId > 0) {
                        this.themeAdapter.setSelectedId(fxThemeId);
                    } else {
                        this.themeAdapter.setSelectedPosition(1);
                    }
                } else if (this.mediaDatabase.getTitleEntity() != null && this.mediaDatabase.getTitleEntity().fxThemeId == 1) {
                    this.themeAdapter.setSelectedId(1);
                } else {
                    this.themeAdapter.setSelectedPosition(1);
                }
                break;
            case 1:
                if (this.filterAdapter == null) {
                    this.filterAdapter = new SlidingFxAdapter(appContext, this.buildTabItems(1),
                            false, i);
                    this.filterListView.setAdapter(this.filterAdapter);
                }
                if (b) {
                    // Filter selection follows clip 0 only. A positive filterId is mapped to a
                    // position through FxManager; otherwise the stored index is used, and -1 marks
                    // no clip or no filter.
                    MediaClip clip = this.mediaDatabase.getClip(0);
                    int position;
                    if (clip != null && clip.fxFilterEntity != null) {
                        if (clip.fxFilterEntity.filterId > 0) {
                            position = FxManager.getFxInteger(clip.fxFilterEntity.filterId, 0).intValue();
                        } else {
                            position = clip.fxFilterEntity.index;
                        }
                    } else {
                        position = -1;
                    }
                    this.filterAdapter.setSelectedPosition(position);
                    this.filterListView.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (this.effectAdapter == null) {
                    this.effectAdapter = new EffectAdapter(appContext, this.buildTabItems(3), this.itemClickListener,
                            this.longPressListener);
                    this.effectAdapter.setShowSelection(false);
                    this.menuListView.setAdapter(this.effectAdapter);
                }
                if (b) {
                    this.menuListView.setVisibility(View.VISIBLE);
                }
                break;
            case 8:
                if (b) {
                    this.extraPanel.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Registers the same listener for keys 6 to 9, matching the cases handled in
     * EditorEventListener.onMessage. Adding a key needs a change in both places.
     */
    private void registerThemeListeners() {
        MessageBus.getInstance().addListener(6, eventListener);
        MessageBus.getInstance().addListener(7, eventListener);
        MessageBus.getInstance().addListener(8, eventListener);
        MessageBus.getInstance().addListener(9, eventListener);
    }

    /**
     * Rebuilds the theme items after a download event and restores the selection with the same
     * rules as tab 0 in activateTab. Does nothing before the theme tab has been opened.
     */
    private void refreshThemeAdapter() {
        Logger.logDebug("DownMaterial", "refreshAdapterTheme() adapter_theme:" + themeAdapter);
        if (themeAdapter != null) {
            themeAdapter.setItems(buildTabItems(0));

            if (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0) {
                themeAdapter.setSelectedId(mediaDatabase.getFxThemeU3DEntity().fxThemeId);
            } else {
                if (mediaDatabase.getTitleEntity() != null && mediaDatabase.getTitleEntity().fxThemeId == 1) {
                    themeAdapter.setSelectedId(1);
                } else {
                    themeAdapter.setSelectedPosition(1);
                }
            }
        }
    }

    /**
     * Builds the item list for one editor tab: 0 themes, 1 filters, 2 background music, 3 advanced
     * tools. Themes are assembled from several sources in a fixed order; the other tabs come from
     * parallel icon and label arrays.
     */
    private List<ClipItem> buildTabItems(int tabType) {

        int[] iconIds = null;
        int[] labelIds = null;
        List<ClipItem> resultItems = new ArrayList<ClipItem>();
        switch (tabType) {
            case 0:
                //theme
                ClipItem themeMoreThemeOption = new ClipItem();
                themeMoreThemeOption.type = R.drawable.ic_theme_download;
                themeMoreThemeOption.subtitle = getResources().getString(
                        R.string.editor_theme_more);
                themeMoreThemeOption.order = -2;
                resultItems.add(themeMoreThemeOption);

                ClipItem noneOption = new ClipItem();
                noneOption.type = FxManager.getThemeInteger(0, 1);
                noneOption.subtitle = getResources().getString(
                        FxManager.getThemeInteger(0, 2).intValue());
                resultItems.add(noneOption);
                List<ClipItem> downloadedItems = new ArrayList<>();
                List<MusicMaterial> downloadedMaterials = VideoEditorApplication.getInstance().getDownloadManager().database
                        .getDownloadedMaterialsByType(5);
                Map<Integer, ClipItem> existingItemsMap = new HashMap<>();
                ArrayList<MusicMaterial> updatedMaterials = new ArrayList<>();
                int downloadedCount = downloadedMaterials.size();
                if (downloadedCount > 0) {
                    ClipItem materialItem;
                    for (int i = 0; i < downloadedCount; i++) {

                        MusicMaterial material = downloadedMaterials.get(i);
                        materialItem = new ClipItem();
                        materialItem.order = material.getStatus();
                        materialItem.count = material.getMusicId();
                        materialItem.type = 0;
                        materialItem.title = material.getThumbnail();
                        // Thumbnail paths are kept with a trailing separator. A path that already
                        // ends in one is left unchanged, so it never gets two.
                        if (!materialItem.title.endsWith(File.separator)) {
                            materialItem.title += File.separator;
                        }
                        materialItem.subtitle = material.getName();
                        materialItem.duration = material.getType();
                        downloadedItems.add(materialItem);
                        // Keyed by status, which is also used as the item id, so the stored list
                        // below can reuse the downloaded item with the same id instead of building
                        // a second one.
                        existingItemsMap.put(materialItem.order, materialItem);

                        Logger.logDebug("DownMaterial", "material: " + material.getName() + " | inf.verCode: " + materialItem.duration);
                    }
                }
                // The stored theme list is a JSON array. Each object needs id, music_id,
                // material_icon, material_name and ver_code. An entry missing a key throws, and
                // the catch below drops it together with every later entry, while entries already
                // added stay in the list.
                String plistData = SettingsUtil
                        .getThemeMaterialList(appContext);
                Map<Integer, Integer> trackedItems = new HashMap<>();
                if (!TextUtils.isEmpty(plistData)) {
                    try {
                        JSONArray plistArray = new JSONArray(plistData);

                        for (int i = 0; i < plistArray.length(); i++) {
                            JSONObject o = plistArray.getJSONObject(i);
                            int id = o.getInt("id");
                            ClipItem item;
                            if (existingItemsMap.containsKey(id)) {
                                item = existingItemsMap.get(id);
                            } else {
                                item = new ClipItem();
                                item.order = id;
                                item.count = o.getInt("music_id");
                                item.type = 0;
                                item.title = o.getString("material_icon");
                                item.subtitle = o.getString("material_name");
                                item.duration = o.getInt("ver_code");
                                // itemType 1 marks an entry that is only in the stored list and
                                // has not been downloaded. Items taken from existingItemsMap keep
                                // whatever itemType ClipItem gives them by default.
                                item.start = 1;
                            }
                            // items not downloaded yet are handed to the download tracker
                            if (item.start == 1) {
                                // Each undownloaded entry gets a MusicMaterial built from its own
                                // fields and is attached to the item. The whole batch is handed to
                                // DownloadEnvironment.updateMaterialStates after the list is
                                // built.
                                MusicMaterial material = new MusicMaterial();
                                material.setStatus(item.order);
                                material.setName(item.subtitle);
                                material.setGenre(item.title);
                                material.setDuration(5);
                                material.setMusicId(item.count);
                                updatedMaterials.add(material);
                                item.setEffect(material);
                            }
                            resultItems.add(item);
                            // Records every id shown from the stored list, so the downloaded-items
                            // pass below does not add the same theme twice.
                            trackedItems.put(item.order, item.order);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                ClipItem defaultItem = new ClipItem();
                defaultItem.order = 1;
                defaultItem.type = FxManager.getThemeInteger(1, 1);
                defaultItem.subtitle = getResources().getString(
                        FxManager.getThemeInteger(1, 2).intValue());
                defaultItem.start = 0;
                resultItems.add(defaultItem);
                if (downloadedCount > 0) {
                    for (ClipItem item : downloadedItems) {
                        // Downloaded themes absent from the stored list are appended after the
                        // built-in entry, in database order.
                        if (!trackedItems.containsKey(item.order)) {
                            resultItems.add(item);
                        }
                    }
                    downloadedItems.clear();
                }

                // Runs even when the list is empty, for example when there is no stored theme list
                // or it failed to parse.
                DownloadEnvironment.updateMaterialStates(appContext, updatedMaterials);
                return resultItems;
            case 1:
                //filter
                int count = 31;
                iconIds = new int[count];
                labelIds = new int[count];
                for (int i = 0; i < iconIds.length; i++) {
                    int filterId = FxManager.getFxIdByIndex(i);
                    iconIds[i] = FxManager.getFxInteger(filterId, 1);
                    labelIds[i] = FxManager.getFxInteger(filterId, 2);
                }
                break;
            case 2:
                //background music
                iconIds = iconResIds;
                labelIds = EditorActivity.backgroundOptionLabels;
                break;
            case 3:
                // Advanced tools
                if (this.editType.equals("SLOWMOTIONTYPE")) {
                    iconIds = secondaryToolIcons;
                    labelIds = tertiaryToolLabels;
                    break;
                }
                iconIds = primaryToolIcons;
                labelIds = EditorActivity.secondaryToolLabels;
                break;
            default:
                break;
        }

        // Shared tail for tabs 1, 2 and 3: one item per icon, labelled from the matching entry in
        // labelIds, so both arrays must have the same length. Tab 0 has already returned above;
        // any other tabType leaves iconIds null and reaches this loop.
        for (int i = 0; i < iconIds.length; i++) {
            ClipItem item = new ClipItem();
            item.type = iconIds[i];
            item.subtitle = getResources().getString(labelIds[i]);
            resultItems.add(item);
        }
        return resultItems;
    }

    /**
     * Pauses playback and rendering, stops the services and shows the play button.
     */
    private void pausePlayback() {
        this.player.pause();
        this.player.pauseVideo();
        this.pauseAllServices();
        this.playButton.setVisibility(View.VISIBLE);
    }

    private void updateSelectButton(boolean flag, boolean saveToDb) {
        if (VideoEditorApplication.showSoundButton) {
            this.mediaDatabase.getCurrentClip();
            if (flag) {
                this.muteButton.setSelected(true);
            } else {
                this.muteButton.setSelected(false);
            }
            if (saveToDb) {
                this.saveProjectInBackground();
            }
        }
    }

    private void startExport() {
        Logger.logInfo("showExportDialog", "showExportDialog---44444");
        Tools.prepareExport();
        if (this.mediaDatabase.isVideosMute) {
            Logger.logInfo("cxs", "EXPORT_VIDEO_REMOVE_ORIGINAL_VOICE");
        } else {
            Logger.logInfo("cxs", "EXPORT_VIDEO_REMAIN_ORIGINAL_VOICE");
        }

        // This path runs only when the project has a convert type other than -1, or the first clip
        // has a speed rate or is reversed. Every other project only gets the export_info toast.
        // Throws if the clip array is empty.
        if (this.mediaDatabase.getConvertType() != -1 || this.mediaDatabase.getClipArray().get(0).ffVideoRate != 0 || this.mediaDatabase.getClipArray().get(0).isVideoReverse) {
            if (ShareActivity.instance != null && !ShareActivity.instance.finished) {
                ShareActivity.instance.finish();
            }

            Logger.logInfo("PPPPP", "entryVideoExport 111 skip fast export");
            ClipStats.setExportMode(4);
            boolean isTooBigVideo = false;
            ArrayList<MediaClip> clips = this.mediaDatabase.getClipArray();
            int size = clips.size();

            for (int i = 0; i < size; i++) {
                MediaClip clip = clips.get(i);
                // Any video clip with more pixels than the cache size stops the export with a
                // toast. For a 1280*720 cache, a 1920*1080 clip (2073600 > 921600 pixels) is
                // rejected. Only the first such clip is examined.
                if (clip.mediaType == VideoEditData.VIDEO_TYPE && clip.getHeightReal() * clip.getWidthReal() > FxConfig.cacheHeight * FxConfig.cacheWidth) {
                    Map<String, String> infoWithEvents = new HashMap<String, String>();
                    infoWithEvents.put("videowh", clip.getWidthReal() + "*" + clip.getHeightReal());
                    infoWithEvents.put("rotation", "" + clip.getVideoRotation());
                    infoWithEvents.put("maxwh", FxConfig.cacheWidth + "*" + FxConfig.cacheHeight);
                    infoWithEvents.put("appver", DeviceUtil.getVersionName(appContext));
                    infoWithEvents.put("os:", DeviceUtil.getAndroidVersionName());
                    infoWithEvents.put("cpuname", DeviceUtil.getCpuName());
                    infoWithEvents.put("model", DeviceUtil.getModel());
                    infoWithEvents.put("androidid", DeviceUtil.getAndroidId(appContext));
                    isTooBigVideo = true;
                    break;
                }
            }
            if (isTooBigVideo) {
                ToastHelperV2.showWithDuration(this
                                .getResources().getString(R.string.too_big_video), -1, 1);
                return;
            }
            VideoPlayer player = this.player;
            VideoPlayer.setExportQuality(this.exportFormat);
            Logger.logInfo("EditorActivity", "showExportDialog---33333");
            Message msg = new Message();
            // The export continues through uiHandler with message 20 after the export format is
            // set.
            msg.what = 20;
            uiHandler.sendMessage(msg);
            return;
        }
        ToastHelperV2.showWithDuration(this
                .getResources().getString(R.string.export_info), -1, 1);
    }

    public static void showExportResult(Context context, int state, int type) {
        // The export counts as a success only when type is 1.
        VideoEditorApplication.setSecondaryStorage(type == 1);
        VideoEditorApplication.getInstance().initPaths();
        ToastHelperV2.showResIdWithDuration(state, -1, 6000);
    }

    @Override
    public void onBackPressed() {
        // Back handling order: return to a third-party caller first, then collapse an expanded
        // bottom menu, then close a showing one, and only then save the draft and open the
        // chooser.
        if (VideoEditorApplication.getInstance().thirdPartParams != null) {
            ThirdPartUtil.returnToThirdPartApp(this, null, 0, "video export cancel");
            finish();
            ThirdPartUtil.clearPendingBundle(appContext);
        } else if (bottomMenu != null && bottomMenu.isShowing() && bottomMenu.isExpanded()) {

            bottomMenu.collapse();
            // After collapsing, the radio that was checked is checked again on toolboxGroup, so
            // its tab selection is applied once more.
            if (themeRadio.isChecked()) {
                toolboxGroup.check(R.id.toolbox_edit);
            } else if (editRadio.isChecked()) {
                toolboxGroup.check(R.id.toolbox_setting);
            } else if (settingRadio.isChecked()) {
                toolboxGroup.check(R.id.toolbox_theme);
            }

        } else if (bottomMenu != null && bottomMenu.isShowing()) {
            remove(null);
        } else {
            if (!EditorActivity.this.isFinishing()) {
                // The draft is saved on a background thread while the chooser is being opened. The
                // same mediaDatabase is also put in the intent, so both work from one object.
                new Thread() {
                    @Override
                    public void run() {
                        VideoEditorApplication.getInstance().getDraftManager().saveDraft(EditorActivity.this.mediaDatabase, true);
                    }
                }.start();


                if (MainActivity.loadType != null && !MainActivity.loadType.equals("image/video")) {
                    MainActivity.loadTypeChanged = true;
                }
                Intent intent = new Intent();
                intent.setClass(EditorActivity.this, EditorChooseActivityTab.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("serializableImgData", mediaDatabase);

                boolean momentType = false;
                intent.putExtra("type", "output");
                intent.putExtra("load_type", "image/video");
                intent.putExtra("bottom_show", "true");

                // Square mode or video mode 1 is passed on to the chooser as momentType.
                if (mediaDatabase.squareModeEnabled || mediaDatabase.videoMode == 1) {
                    momentType = true;
                }

                intent.putExtra("momentType", momentType);
                intent.putExtra("editortype", "editor_video");
                // the picker's back then leaves for the home screen (from "add clips" it comes back here)
                intent.putExtra("editor_back", true);
                intent.putExtras(bundle);
                EditorActivity.this.startActivityForResult(intent, 4);
            }

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar volumeSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    private void onPlayerState(int state) {
        if (playerController != null) {
            playerController.onPlayerState(state);
        }

        if (player != null) {
            player.setPlayState(state);
        }

        // The controller and player always receive the state; the remaining handling needs a
        // current clip and both views.
        if (currentClip == null) {
            return;
        }

        if (player == null || playerController == null) {
            return;
        }
        switch (state) {
            // In state 4 the editor becomes visible, and auto-play restarts from the first clip
            // only after layout and when audio is not bound. autoPlay is then always re-armed, so
            // a false value suppresses just one auto-start.
            case 4: {
                editorLayout.setVisibility(View.VISIBLE);
                if (autoPlay && !isAudioBound && hasLaidOut && !player.isPlaying()) {
                    player.resetPlayback();
                    player.setRenderTime(0);
                    setCurrentClipAt(0, false);
                    togglePlayback(player.isPlaying(), false);
                }
                autoPlay = true;
                break;
            }
            default:
                break;
        }
    }

    public void applyFxFilter(int mIndex, FxManager.SelectMode selectMode,
                              boolean isThemeFilter, boolean isCompile) {
        // In single-select mode only the current clip gets the filter, spanning 0 to a very large
        // end time so it covers the whole clip; if no clip can be resolved, the method returns
        // before the filter mode is recorded.
        if (selectMode == FxManager.SelectMode.SET_ONE_SELECT_VALUES) {
            FxFilterEntity filterEntity = new FxFilterEntity();
            filterEntity.index = mIndex;
            filterEntity.startTime = 0;
            filterEntity.endTime = 10000000000.0f;
            filterEntity.filterId = FxManager.getFxIdByIndex(mIndex);
            filterEntity.isTheme = isThemeFilter;
            if (currentClip == null) {
                currentClip = mediaDatabase.getCurrentClip();
                if (currentClip == null) {
                    return;
                }
            }
            currentClip.setFxFilter(filterEntity);
            autoPlay = false;
            mediaDatabase.setFX_CURRENT_VALUES(filterEntity.filterId);
        } else if (selectMode == FxManager.SelectMode.SET_ALL_AUTO_VALUES) {
            // Auto mode builds one filter index per clip. Each filter's time window starts at the
            // summed durations of the earlier clips and lasts for the clip's own duration, both
            // divided by 1000 in integer arithmetic; for example, clips of 3000 and 2000 give clip
            // 1 a start of 3 and an end of 5.
            int[] autoValues = FxManager.buildFxOrder(
                    mediaDatabase.getClipArray().size(), FxManager.AutoMode.FX_AUTO,
                    isThemeFilter);
            for (int i = 0; i < mediaDatabase.getClipArray().size(); i++) {
                MediaClip clip = mediaDatabase.getClipArray().get(i);
                // When applying a theme outside compilation, clips that already carry a user
                // filter (index > -1) keep it.
                if (isThemeFilter && !isCompile && clip.fxFilterEntity != null
                        && clip.fxFilterEntity.index > -1) {
                    continue;
                }
                Logger.logDebug("autoValues by FX", "" + autoValues[i]);
                FxFilterEntity filterEntity = new FxFilterEntity();
                filterEntity.index = autoValues[i];
                filterEntity.startTime = getClipOffset(i) / 1000;
                filterEntity.endTime = filterEntity.startTime
                        + (clip.duration / 1000);
                filterEntity.filterId = FxManager
                        .getFxIdByIndex(autoValues[i]);
                filterEntity.isTheme = isThemeFilter;
                clip.setFxFilter(filterEntity);
            }
        } else if (selectMode == FxManager.SelectMode.SET_ALL_SELECT_VALUES) {
            FxFilterEntity filterEntity = new FxFilterEntity();
            filterEntity.index = mIndex;
            filterEntity.startTime = 0;
            filterEntity.endTime = 10000000000.0f;
            filterEntity.isTheme = isThemeFilter;
            if (isThemeFilter) {
                filterEntity.filterId = mIndex;
            } else {
                filterEntity.filterId = FxManager.getFxIdByIndex(mIndex);
            }
            ArrayList<MediaClip> clips = mediaDatabase.getClipArray();
            if (clips != null) {
                for (int i = 0; i < clips.size(); i++) {
                    MediaClip clip = mediaDatabase.getClipArray().get(i);

                    if (isThemeFilter && !isCompile && clip.fxFilterEntity != null
                            && clip.fxFilterEntity.index > -1) {
                        continue;
                    }
                    // The same FxFilterEntity instance is shared by every clip, so changing one
                    // clip's entity in place affects all of them.
                    clip.setFxFilter(filterEntity);
                }
            }
        } else if (selectMode == FxManager.SelectMode.SET_ALL_NULL) {
            FxFilterEntity filterEntity = new FxFilterEntity();
            filterEntity.index = 0;
            filterEntity.filterId = FxManager.getFxIdByIndex(0);
            filterEntity.startTime = 0;
            filterEntity.endTime = 10000000000.0f;
            filterEntity.isTheme = isThemeFilter;
            for (int i = 0; i < mediaDatabase.getClipArray().size(); i++) {
                mediaDatabase.getClipArray().get(i)
                        .setFxFilter(filterEntity);
            }
            // Clearing sets every clip to filter index 0 and marks no current filter with -1.
            mediaDatabase.setFX_CURRENT_VALUES(-1);
        }
        mediaDatabase.setmFilterMode(mIndex);
        // Theme-driven calls skip the player reset and project save; only direct filter changes
        // rewind playback to the trim start of clip 0 and persist.
        if (!isThemeFilter) {
            if (player.isPlaying()) {
                player.pause();
                player.pauseVideo();
                //播放时  暂停
                pauseAllServices();
            }

            player.setRenderTime(0.0f);
            player.seekVideo(mediaDatabase.getClip(0).getTrimStartTime());

            clipChanged = true;
            Message msg = uiHandler
                    .obtainMessage(10);
            uiHandler.sendMessage(msg);
            //保存工程文件
            saveProjectInBackground();
        }
    }

    /**
     * Returns the summed durations of the clips before pos; pos 0 gives 0, and durations of 3000
     * and 2000 give 5000 for pos 2.
     */
    private int getClipOffset(int pos) {
        int mTime = 0;
        if (pos == 0) {
            return mTime;
        }

        for (int i = 0; i < pos; i++) {
            mTime += mediaDatabase.getClip(i).duration;
        }
        return mTime;
    }

    /**
     * 加载主题对应的背景
     */
    private void applyThemeBackground(FxThemeU3DEntity entity) {
        // With no theme, the background resets to value 2 (black) unless blurBackgroundChosen is already set;
        // the chosen value is persisted through SettingsUtil.
        if (entity == null) {
            if (!FxConfig.blurBackgroundChosen) {
                mediaDatabase.background_color = 2;
                FxConfig.backgroundMode = 2;
                FxConfig.backgroundColor = 0xff000000;
                SettingsUtil.saveBackgroundColor(appContext, FxConfig.backgroundMode);
            }
        } else {
            if (!FxConfig.blurBackgroundChosen) {
                mediaDatabase.background_color = entity.backgroundColor;
                FxConfig.backgroundMode = entity.backgroundColor;
                FxConfig.blurBackgroundChosen = false;
                // Background values 1 to 3 map to fixed colors; 3 also sets blurBackgroundChosen, but falls back
                // to black (2) when blurBackgroundSupported is off. Values of 4 and up index the application's
                // background color list from 0, so 4 selects the first entry.
                if (FxConfig.backgroundMode == 1) {
                    FxConfig.backgroundColor = 0xFFFFFFFF;
                } else if (FxConfig.backgroundMode == 2) {
                    FxConfig.backgroundColor = 0xff000000;
                } else if (FxConfig.backgroundMode == 3) {
                    FxConfig.backgroundColor = 0xff000000;
                    FxConfig.blurBackgroundChosen = true;
                    if (!FxConfig.blurBackgroundSupported) {
                        FxConfig.backgroundMode = 2;
                        FxConfig.backgroundColor = 0xff000000;
                        FxConfig.blurBackgroundChosen = false;
                    }
                } else {

                    FxConfig.blurBackgroundChosen = false;
                    int resColorId = (VideoEditorApplication.getInstance().getBackgroundColors()
                            .get(FxConfig.backgroundMode - 4)).colorRes;
                    FxConfig.backgroundColor = this.getResources().getColor(
                            resColorId);
                }

                SettingsUtil.saveBackgroundColor(appContext, FxConfig.backgroundMode);
            } else {
                if (!FxConfig.blurBackgroundSupported) {
                    FxConfig.backgroundMode = 2;
                    FxConfig.backgroundColor = 0xff000000;
                    FxConfig.blurBackgroundChosen = false;
                }
            }
        }
    }

    /**
     * 加载主题音乐
     */
    private void loadThemeMusic(int fx_theme) {
        int endTime;
        if (null == mediaDatabase) {
            return;
        }

        mediaDatabase.titleEntity = null;
        boolean isChange = false;
        FxThemeU3DEntity entity = FxManager.buildThemeInfo(fx_theme, 0);
        boolean isPicture = false;
        if (loadType != null && loadType.equals("image")) {
            isPicture = true;
        }
        mediaDatabase.initThemeU3D(entity, true, isPicture, isChange);
        applyThemeBackground(entity);

        mediaDatabase.setThemeU3dEntity(entity);
        ArrayList<SoundEntity> sounds = mediaDatabase.getSoundList();

        //主题已配置音乐
        if ((sounds == null || sounds.size() == 0
                || (sounds.size() == 1 && sounds.get(0).isTheme))
                && entity != null && !TextUtils.isEmpty(entity.musicConfig)) {//加载主题音乐

            try {
                // Video volume defaults to 50 and is carried over from the first existing sound
                // unless that sound is camera audio; it is forced to 0 when videos are muted
                // outside sound areas.
                int videoVol = 50;
                if (sounds != null) {
                    if (sounds.size() >= 1 && !sounds.get(0).isCamera) {
                        videoVol = sounds.get(0).musicset_video;
                    }

                    // The old list is cleared before the theme track is added, so get(0) after
                    // addClipAudio refers to the new theme sound.
                    sounds.clear();
                    mediaDatabase.upCameraClipAudio();
                }

                if (mediaDatabase.isVideosMuteExceptSoundArea) {
                    videoVol = 0;
                }

                endTime = mediaDatabase.getTotalDuration();
                // A config wrapped in braces is inline JSON naming a file under the theme path
                // plus localized titles; any other value is a key into the bundled theme-music
                // table.
                if (entity.musicConfig.startsWith("{")
                        && entity.musicConfig.endsWith("}")) {
                    try {
                        JSONObject json = new JSONObject(
                                entity.musicConfig);
                        String sPath = entity.u3dThemePath
                                + json.getString("path");
                        if (new File(sPath).exists()) {
                            String localeTag = DeviceUtil.getLocaleString();
                            String language = DeviceUtil.getLanguage();
                            String musicName = "";
                            // The title is looked up by full locale tag first, then by bare
                            // language, then "en"; if none is present, the name stays empty.
                            if (!json.isNull(localeTag)) {
                                musicName = json.getString(localeTag);
                            } else if (!json
                                    .isNull(language)) {
                                musicName = json
                                        .getString(language);
                            } else if (!json.isNull("en")) {
                                musicName = json.getString("en");
                            }
                            int mDuration = 0;
                            // MediaPlayer.create may fail for some paths, so a manual
                            // setDataSource/prepare is tried as a fallback; if both fail, the
                            // duration stays 0 and no music is added.
                            try {
                                MediaPlayer mp = MediaPlayer.create(
                                        appContext, Uri.parse(sPath));
                                mDuration = mp.getDuration();
                                mp.release();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                try {
                                    MediaPlayer mp = new MediaPlayer();
                                    mp.setDataSource(sPath);
                                    mp.prepare();
                                    mDuration = mp.getDuration();
                                    mp.release();
                                } catch (Exception e1a) {
                                    e1a.printStackTrace();
                                }
                            }
                            if (mDuration > 0) {
                                mediaDatabase.addClipAudio(musicName,
                                        sPath, 0, mDuration, mDuration,
                                        true, 0, endTime, false, true);
                                mediaDatabase.getSoundList().get(0).musicset_video = videoVol;

                                if (audioClipService != null) {
                                    audioClipService
                                            .setSoundList(mediaDatabase
                                                    .getSoundList());
                                }
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } else {////默认音乐


                    Map<String, String> mMusicInfoAsset = (Map<String, String>) VideoEditorApplication
                            .getThemeMusicMap().get(entity.musicConfig);
                    if (mMusicInfoAsset != null) {
                        String musicName = mMusicInfoAsset.get("musicName");
                        String mSdpath = StoragePaths
                                .getMusicDir()
                                + mMusicInfoAsset.get("fileName");

                        if (new File(mSdpath).exists()) {
                            // Here the duration comes from the table entry instead of being
                            // probed; a non-numeric value throws and is caught by the outer
                            // handler, leaving no music added.
                            int mDuration = Integer
                                    .valueOf(mMusicInfoAsset
                                            .get("duration"));
                            mediaDatabase.addClipAudio(musicName,
                                    mSdpath, 0, mDuration,
                                    mDuration, true, 0, endTime,
                                    false, true);
                            mediaDatabase.getSoundList().get(0).musicset_video = videoVol;
                            if (audioClipService != null) {//需要重新更新音乐（添加音乐),才更新音乐列表
                                audioClipService
                                        .setSoundList(mediaDatabase
                                                .getSoundList());
                            }
                        }
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else {//清除主题音乐，模板视频中的音乐保留
            // When the theme has no music, lone theme music is removed, a lone template-video
            // track is stretched to the new total duration, and otherwise camera audio is restored
            // alongside the existing music.
            if (sounds != null && sounds.size() > 0) {
                if (sounds.size() == 1 && sounds.get(0).isTheme) {//只有主题音乐
                    mediaDatabase.getSoundList().clear();
                } else if (sounds.size() == 1 && !sounds.get(0).isCamera) {
                    //只有一段模板视频音乐带着

                    mediaDatabase.getSoundList().get(0).gVideoEndTime = mediaDatabase
                            .getTotalDuration();

                } else {//已存在其他音乐，就把相机声音加上吧
                    mediaDatabase.addCameraClipAudio();
                }
            }

        }
    }

    /**
     * Re-selecting the theme that is already applied while playback is not allowed to start only
     * resumes playback and skips reloading; any other selection reloads theme music on a worker
     * thread.
     */
    private void applyThemeById(final int fx_theme) {
        if (!canPlay
                && mediaDatabase.getFxThemeU3DEntity() != null
                && mediaDatabase.getFxThemeU3DEntity().fxThemeId == fx_theme) {
            if (player != null && !player.isPlaying()) {
                togglePlayback(player.isPlaying(), true);
            }
            return;
        }
        themeAdapter.setSelectedId(fx_theme);
        if (progressDialog == null) {
            progressDialog = LoadingDialog.create(this);
        }
        progressDialog.show();

        // Theme music loading probes audio files with MediaPlayer and may read the disk, so it
        // runs off the UI thread; UI work is handed back through uiHandler messages 45 and 47.
        new Thread(new Runnable() {

            @Override
            public void run() {
                loadThemeMusic(fx_theme);

                if (player != null) {
                    int prevViewWidth = playerViewWidth;
                    int prevViewHeight = playerViewHeight;
                    int[] viewSize = computeViewSize();
                    int targetViewWidth = viewSize[1];
                    int targetViewHeight = viewSize[2];
                    // If the computed view width or height differs from the current one, the layout
                    // must be rebuilt (message 45 with needsReload set); otherwise the player is
                    // only reset to the start of clip 0 (message 47).
                    if (playerViewWidth != targetViewWidth
                            || playerViewHeight != targetViewHeight) {
                        needsReload = true;
                        uiHandler.sendEmptyMessage(45);

                        // The draft is saved on both branches so the newly applied theme and its
                        // music persist even if the reload is interrupted.
                        VideoEditorApplication.getInstance().getDraftManager()
                                .saveDraft(mediaDatabase);

                    } else {
                        if (player.isPlaying()) {
                            player.pause();
                            player.pauseVideo();
                            //播放时  暂停
                            pauseAllServices();
                        }
                        clipChanged = true;
                        player.setRenderTime(0.0f);
                        player.seekVideo(mediaDatabase
                                .getClip(0).getTrimStartTime());

                        uiHandler.sendEmptyMessage(47);

                        VideoEditorApplication.getInstance().getDraftManager()
                                .saveDraft(mediaDatabase);
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("EditorActivity", "onActivityResult===========");
        exportEnabled = false;
        invalidateOptionsMenu();
        // The export action stays off for two seconds after any returned result and is then
        // enabled again through a menu refresh, so it cannot be triggered while the returned
        // project is still being loaded.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exportEnabled = true;
                invalidateOptionsMenu();
            }
        }, 2000);
        switch (requestCode) {
            case 2:
                // Only these result codes replace the project; any other result code for request 2
                // leaves the current project untouched.
                if (resultCode == 2
                        || resultCode == 6
                        || resultCode == 7
                        || resultCode == 8
                        || resultCode == 9) {
                    autoPlay = true;
                    FxConfig.pendingRefresh = false;
                    // The returned project replaces the current one outright, so this assumes data
                    // is non-null whenever one of these codes comes back.
                    mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");

                    // An empty returned clip list leaves the playback state as it was and does not
                    // save.
                    if (mediaDatabase.getClipArray().size() > 0) {
                        lastLayoutType = -1;
                        initialized = true;
                        fullscreenLaunched = false;
                        playerViewWidth = 0;
                        playerViewHeight = 0;

                        mediaDatabase.setCurrentClip(0);
                        currentClip = mediaDatabase.getCurrentClip();
                        mediaDatabase.isExecution = true;
                        progressSeekBar.setList(mediaDatabase);
                        progressSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000f);

                        saveProjectInBackground();

                    }
                }
                break;

            case 3:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // A missing "filtermode" extra reads as 0. The filter is applied only to
                        // clips with mediaType 0; other clips keep their own filter.
                        int filterMode = extras.getInt("filtermode");
                        if (mediaDatabase != null) {
                            mediaDatabase.setmFilterMode(filterMode);
                            for (MediaClip clip : mediaDatabase.getClipArray()) {
                                if (clip.mediaType == VideoEditData.VIDEO_TYPE) {
                                    clip.setFilterMode(filterMode);
                                }
                            }
                        }
                        ToastHelperV2.showResIdWithDuration(com.pribelio.starmagic.R.string.editor_fx_info, -1, 1);
                    }
                }
                break;

            case 4:
                if(data != null) {
                    Logger.logInfo("cxs", "选取图片返回");
                    // The old duration in milliseconds is taken from the pending seconds value if
                    // one is set, otherwise from the current project. For example, 12.5 s gives
                    // 12500.
                    int oldVideoTime = 0;
                    if(pendingDurationSec > 0f) {
                        oldVideoTime = (int)(pendingDurationSec * 1000f);
                    } else if(mediaDatabase != null) {
                        oldVideoTime = mediaDatabase.getTotalDuration();
                    }
                    mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");

                    fromEditorChoose = data.getBooleanExtra("isEditorToChooseToEditor", false);
                    Logger.logInfo("cxs", "list size = " + mediaDatabase.getClipArray().size());

                    // Auto-play stays on only while the project has a single clip.
                    if (autoPlayFlag.equals("true")
                            && mediaDatabase.getClipArray().size() > 1)
                        autoPlayFlag = "false";
                    updateNoVideoHint();
                    if (EditorChooseActivityTab.fromEditor) {
                        if(mediaDatabase.getFxThemeU3DEntity()!=null&&mediaDatabase.getFxThemeU3DEntity().fxThemeId>0){
                            boolean isShotTime = false;
                            if (loadType!=null && loadType.equals("image")){
                                isShotTime = true;
                            }
                            mediaDatabase.initThemeU3D(mediaDatabase.getFxThemeU3DEntity(),false,isShotTime,false);
                        }
                    }
                    if (mediaDatabase.getClipArray().size() > 0) {
                        int newVideoTime = mediaDatabase.getTotalDuration();
                        // When no earlier duration was known, the old and new lengths are treated
                        // as equal, so the soundtrack end check compares against the new length.
                        if (oldVideoTime == 0) {
                            oldVideoTime = newVideoTime;
                        }

                        if (EditorChooseActivityTab.fromEditor) {
                            loadType = "image/video";
                            mediaDatabase.load_type = loadType;
                            addButton.setVisibility(View.GONE);
                            // A single theme soundtrack that is not from the camera is stretched
                            // to the new length when it reached within 150 ms of the old end. For
                            // example, with an old length of 10000 and a music end of 9900 the
                            // threshold is 9850, so the end moves to the new length.
                            if(mediaDatabase.getFxThemeU3DEntity()!=null&&mediaDatabase.getFxThemeU3DEntity().fxThemeId>0 && mediaDatabase.getSoundList()!=null && mediaDatabase.getSoundList().size()==1 && !mediaDatabase.getSoundList().get(0).isCamera && mediaDatabase.getSoundList().get(0).isTheme){
                                int music_endTime = mediaDatabase.getSoundList().get(0).gVideoEndTime;
                                oldVideoTime = oldVideoTime -150;
                                if(music_endTime >= oldVideoTime){
                                    mediaDatabase.getSoundList().get(0).gVideoEndTime = newVideoTime;
                                }
                            }
                        }
                        mediaDatabase.setCurrentClip(0);
                        currentClip = mediaDatabase.getCurrentClip();
                        mediaDatabase.isExecution = true;

                        progressSeekBar.setList(mediaDatabase);
                        progressSeekBar.setMax(newVideoTime / 1000f);

                        saveProjectInBackground();

                    }
                }
                break;
            case 5:
                if(data != null) {
                    Logger.logInfo("cxs", "手绘图片返回");
                    int oldVideoTime = 0;
                    if(pendingDurationSec > 0f) {
                        oldVideoTime = (int)(pendingDurationSec * 1000f);
                    } else if(mediaDatabase != null) {
                        oldVideoTime = mediaDatabase.getTotalDuration();
                    }
                    // Here the returned clips are appended to the current project instead of
                    // replacing it, so mediaDatabase must already exist and hold at least one
                    // clip, or the lookup of the last clip fails.
                    MediaDatabase tempMediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");
                    Logger.logInfo("cxs", "list size = " + tempMediaDatabase.getClipArray().size());
                    // the trailing append placeholder is kept last after the new clips
                    MediaClip clip = mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size()-1);
                    // A trailing append clip is taken off before the new clips are added and put
                    // back afterwards so it remains the last entry in the list. Any other last
                    // clip stays where it is and is not added a second time.
                    if(clip.isAppendClip){
                        mediaDatabase.getClipArray().remove(mediaDatabase.getClipArray().size()-1);
                    }else {
                        clip = null;
                    }
                    for (int i = 0; i < tempMediaDatabase.getClipArray().size(); i++) {
                        mediaDatabase.addClip(tempMediaDatabase.getClip(i).path, tempMediaDatabase.getClip(i).clipType);
                    }

                    if(clip !=null){
                        mediaDatabase.getClipArray().add(clip);
                    }

                    if (autoPlayFlag.equals("true")
                            && mediaDatabase.getClipArray().size() > 1)
                        autoPlayFlag = "false";
                    if(EditorChooseActivityTab.fromEditor){
                        if(mediaDatabase.getFxThemeU3DEntity()!=null&&mediaDatabase.getFxThemeU3DEntity().fxThemeId>0){
                            boolean isShotTime = false;
                            if (loadType!=null && loadType.equals("image")){
                                isShotTime = true;
                            }
                            mediaDatabase.initThemeU3D(mediaDatabase.getFxThemeU3DEntity(),false,isShotTime,false);
                        }
                    }
                    if (mediaDatabase.getClipArray().size() > 0) {
                        mediaDatabase.setCurrentClip(0);
                        currentClip = mediaDatabase.getCurrentClip();
                        mediaDatabase.isExecution = true;
                        int newVideoTime = mediaDatabase.getTotalDuration();
                        if (oldVideoTime == 0) {
                            oldVideoTime = newVideoTime;
                        }

                        progressSeekBar.setList(mediaDatabase);
                        progressSeekBar.setMax(newVideoTime / 1000f);

                        if(EditorChooseActivityTab.fromEditor&&mediaDatabase.getFxThemeU3DEntity()!=null&&mediaDatabase.getFxThemeU3DEntity().fxThemeId>0){
                            if(mediaDatabase.getSoundList()!=null && mediaDatabase.getSoundList().size()==1 && !mediaDatabase.getSoundList().get(0).isCamera && mediaDatabase.getSoundList().get(0).isTheme){
                                int music_endTime = mediaDatabase.getSoundList().get(0).gVideoEndTime;

                                oldVideoTime = oldVideoTime -150;
                                if(music_endTime >= oldVideoTime){
                                    mediaDatabase.getSoundList().get(0).gVideoEndTime = newVideoTime;
                                }

                            }
                        }
                        saveProjectInBackground();

                    }
                }
                break;
            case 14:

                if (data != null) {

                    // A missing theme id extra reads as 0.
                    applyThemeById(data.getIntExtra("apply_new_theme_id", 0));
                }
                fullscreenLaunched = false;

                break;
            case 10:
                if (data != null) {

                    int oldVideoTime = 0;
                    if(pendingDurationSec > 0f) {
                        oldVideoTime = (int)(pendingDurationSec * 1000f);
                    } else if(mediaDatabase != null) {
                        oldVideoTime = mediaDatabase.getTotalDuration();
                    }
                    Logger.logInfo("PPPPPP", "onActivityResult FILE_RESULT_EDITOR_CLIP: oldVideoTime:" + oldVideoTime);
                    mediaDatabase = (MediaDatabase) data
                            .getSerializableExtra("serializableImgData");
                    // The returned project may be null here, and then the activity is left with no
                    // project.
                    if (mediaDatabase != null) {
                        Logger.logInfo("EditorActivity", "FILE_RESULT_EDITOR_CLIP list size = " + mediaDatabase.getClipArray().size());

                        if (autoPlayFlag.equals("true")
                                && mediaDatabase.getClipArray().size() > 1)
                            autoPlayFlag = "false";
                        if (mediaDatabase.getClipArray().size() > 0) {
                            autoPlay = true;
                            lastLayoutType = -1;
                            initialized = true;
                            fullscreenLaunched = false;
                            playerViewWidth = 0;
                            playerViewHeight = 0;
                            mediaDatabase.setCurrentClip(0);
                            currentClip = mediaDatabase.getCurrentClip();
                            Logger.logInfo("PPPPPP", "onActivityResult mCurClip startTime:" + currentClip.startTime + ",endTime:" + currentClip.endTime);
                            mediaDatabase.isExecution = true;
                            progressSeekBar.setList(mediaDatabase);
                            int newVideoTime = mediaDatabase.getTotalDuration();
                            if (oldVideoTime == 0) {
                                oldVideoTime = newVideoTime;
                            }
                            progressSeekBar.setMax(newVideoTime
                                    / 1000f);
                            updateNoVideoHint();

                            if(mediaDatabase.getFxThemeU3DEntity()!=null&&mediaDatabase.getFxThemeU3DEntity().fxThemeId>0 && mediaDatabase.getSoundList()!=null && mediaDatabase.getSoundList().size()==1 && !mediaDatabase.getSoundList().get(0).isCamera && mediaDatabase.getSoundList().get(0).isTheme){
                                int music_endTime = mediaDatabase.getSoundList().get(0).gVideoEndTime;
                                oldVideoTime = oldVideoTime -150;
                                if(music_endTime >= oldVideoTime){
                                    mediaDatabase.getSoundList().get(0).gVideoEndTime = newVideoTime;
                                }
                            }

                            saveProjectInBackground();

                        }
                    }
                }

                break;
            case 11:
                if (resultCode == 11) {

                    autoPlay = true;

                    // The project is saved both right after it is read and again once its clips
                    // are set up, so an empty clip list still gets saved once.
                    mediaDatabase = (MediaDatabase) data
                            .getSerializableExtra("serializableImgData");
                    saveProjectInBackground();

                    if (mediaDatabase.getClipArray().size() > 0) {
                        lastLayoutType = -1;
                        initialized = true;
                        fullscreenLaunched = false;
                        playerViewWidth = 0;
                        playerViewHeight = 0;
                        mediaDatabase.setCurrentClip(0);
                        currentClip = mediaDatabase.getCurrentClip();
                        mediaDatabase.isExecution = true;

                        progressSeekBar.setList(mediaDatabase);
                        progressSeekBar.setMax(mediaDatabase.getTotalDuration()
                                / 1000f);

                        saveProjectInBackground();

                    }
                }
                break;
            case 12:
                SoundEntity oldSoundEntity = null;
                // When the mute flag is set, only the project and its mute state are taken from
                // the result and no sound entity is read.
                if (data!=null && data.getBooleanExtra("isVideosMuteFlag",false)) {
                    mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");
                    mediaDatabase.isVideosMute = data.getBooleanExtra("isVideosMute", false);

                }
                if (data != null) {
                    if(!data.getBooleanExtra("isVideosMuteFlag",false)){
                        oldSoundEntity = (SoundEntity) data.getSerializableExtra("item");
                        mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");
                    }

                }else if (resultCode==0&&data==null){
                    if (MusicActivityNew.pendingSoundEntity != null) {
                        oldSoundEntity = MusicActivityNew.pendingSoundEntity;
                        MusicActivityNew.pendingSoundEntity = null;
                    }
                }

                // Any existing soundtrack is replaced by the chosen sound, which is laid over the
                // whole timeline from 0 to the total duration.
                if (mediaDatabase != null && oldSoundEntity!= null) {
                    if(mediaDatabase.getSoundList()!=null) {
                        mediaDatabase.getSoundList().clear();
                        mediaDatabase.upCameraClipAudio();
                    }
                    oldSoundEntity.gVideoStartTime = 0;
                    oldSoundEntity.gVideoEndTime = mediaDatabase.getTotalDuration();
                    // If the project reports a length of 0, the end time falls back to the
                    // engine's length, or else to the pending seconds value, converted from
                    // seconds to milliseconds.
                    if (oldSoundEntity.gVideoEndTime == 0) {
                        if(playerController != null && playerController.getMediaData() != null) {
                            oldSoundEntity.gVideoEndTime = (int)(playerController.getMediaData().getTotalDuration() * 1000f);
                        } else if(pendingDurationSec > 0f) {
                            oldSoundEntity.gVideoEndTime = (int)(pendingDurationSec * 1000f);
                        }
                    }
                    mediaDatabase.addSoundEntity(oldSoundEntity);
                }
                if (mediaDatabase != null
                        && mediaDatabase.getClipArray().size() > 0) {

                    autoPlay = true;
                    lastLayoutType = -1;
                    initialized = true;
                    fullscreenLaunched = false;
                    playerViewWidth = 0;
                    playerViewHeight = 0;
                    mediaDatabase.setCurrentClip(0);
                    currentClip  = mediaDatabase.getCurrentClip();
                    mediaDatabase.isExecution = true;

                    progressSeekBar.setList(mediaDatabase);
                    progressSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000f);

                    saveProjectInBackground();

                }
                // The volume panel and music rows follow the first sound entity, or show the empty
                // state when there is none.
                if(mediaDatabase != null&&mediaDatabase.getSoundList()!=null&&mediaDatabase.getSoundList().size()>0)
                    updateVolumePanel(mediaDatabase.getSoundList().get(0));
                else
                    updateVolumePanel(null);
                if (mediaDatabase != null && mediaDatabase.getSoundList() != null &&
                        mediaDatabase.getSoundList().size() > 0) {
                    emptySoundLayout.setVisibility(View.GONE);
                    replaceMusicLayout.setVisibility(View.VISIBLE);
                    durationLabel.setVisibility(View.VISIBLE);
                    deleteMusicLayout.setVisibility(View.VISIBLE);

                    SoundEntity entity = mediaDatabase.getSoundList().get(0);
                    musicNameTextView.setText(entity.name);
                    String time = SystemUtility.getTimeMinSecFormt(entity.duration);
                    durationLabel.setText(time);

                }
                else {
                    emptySoundLayout.setVisibility(View.VISIBLE);
                    replaceMusicLayout.setVisibility(View.GONE);
                    durationLabel.setVisibility(View.GONE);
                    deleteMusicLayout.setVisibility(View.GONE);
                }
                Message message = new Message();
                message.what = 44;
                uiHandler.sendMessage(message);
                break;

            case 15:
                if (resultCode == 15) {
                    autoPlay = true;
                    mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");
                    if (mediaDatabase.getClipArray().size() > 0) {
                        lastLayoutType = -1;
                        initialized = true;
                        fullscreenLaunched = false;
                        playerViewWidth = 0;
                        playerViewHeight = 0;
                        mediaDatabase.setCurrentClip(0);
                        currentClip = mediaDatabase.getCurrentClip();
                        mediaDatabase.isExecution = true;

                        progressSeekBar.setList(mediaDatabase);
                        progressSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000f);
                    }
                }
                break;

            case 16:
                // A missing data intent counts as a finished export and closes the activity. Only
                // an explicit false keeps it open and resets the view size.
                boolean exportEnd = data != null && data.getBooleanExtra("exportend", true);
                if(exportEnd)
                    finish();
                else
                    resizeGlViewDefault();
                break;
            case 13:
                if (data != null && data.
                    getBooleanExtra("is_complete_setting_video", false)) {
                    playerViewWidth = 0;
                    playerViewHeight = 0;
                    initialized = true;
                    needRefreshClip = true;
                    // The background value chosen elsewhere is stored in the project and then
                    // mapped to a default index; values other than 1, 2 or 3 leave that index
                    // unchanged.
                    mediaDatabase.background_color = FxConfig.backgroundMode;
                    mediaDatabase.setCurrentClip(0);

                    if(FxConfig.backgroundMode==1) {
                        FxConfig.backgroundColor = -1;
                    }
                    else if(FxConfig.backgroundMode==2)
                        FxConfig.backgroundColor = -16777216;
                    else if(FxConfig.backgroundMode==3)
                        FxConfig.backgroundColor = -16777216;
                    FxConfig.needRefreshBackground = true;
                    saveProjectInBackground();

                } else {
                    needRefreshClip = false;
                    // When the setting is not completed, the shared setting is rolled back to the
                    // project's stored background.
                    FxConfig.backgroundMode = mediaDatabase.background_color;
                }

                break;
            default:
                break;
        }
    }

    /**
     * If the service is already bound it is restarted and handed the current player; otherwise
     * only a bind is requested, and playback depends on the connection callback once the bind
     * completes.
     */
    private synchronized void startAudioService() {
        if(audioClipService != null) {
            audioClipService.startPlay();
            audioClipService.setPlayer(player);
        } else {
            Intent bintent = new Intent(this, AudioClipService.class);
            bindService(bintent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }
    private synchronized void startVoiceService() {
        if(voiceClipService != null) {
            voiceClipService.startPlay();
            voiceClipService.setPlayer(player);
        } else {
            Intent bintent = new Intent(this, VoiceClipService.class);
            bindService(bintent, voiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    private synchronized void startFxService() {
        if(fxSoundService != null) {
            fxSoundService.startPlay();
            fxSoundService.setPlayer(player);
        } else {
            Intent bintent = new Intent(this, FxSoundService.class);
            bindService(bintent, fxConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The field is cleared before unbinding so a later start call rebinds instead of using a
     * stopped service. Exceptions from stopping or unbinding are caught so that one failing
     * service does not stop the others from being shut down.
     */
    private synchronized void stopAudioService() {
        if(audioClipService != null) {
            try{
            audioClipService.stopPlay();
            audioClipService = null;
            unbindService(audioConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private synchronized void stopVoiceService() {
        if(voiceClipService != null) {
            try{
            voiceClipService.stopPlay();
            voiceClipService = null;
            unbindService(voiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private synchronized void stopFxService() {
        if(fxSoundService != null) {
            try{
            fxSoundService.stopPlay();
            fxSoundService = null;
            unbindService(fxConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private synchronized void startAllServices() {
        startAudioService();
        startVoiceService();
        startFxService();
    }
    private synchronized void stopAllServices() {
        stopAudioService();
        stopVoiceService();
        stopFxService();
    }
    /**
     * Pausing leaves the services bound, unlike the stop methods, so a later start only resumes
     * them.
     */
    private synchronized void pauseAllServices() {
        if(audioClipService != null) {
            audioClipService.pausePlay();
        }
        if(voiceClipService != null) {
            voiceClipService.pausePlay();
        }
        if(fxSoundService != null) {
            fxSoundService.pausePlay();
        }
    }
    // syncs every sound service to the player position, then 0 starts and 1 pauses them
    private synchronized void applyServiceMode(int mode) {
        AudioClipService s_audioClipService = audioClipService;
        VoiceClipService s_voiceClipService = voiceClipService;
        FxSoundService s_fxSoundService = fxSoundService;
        if(s_audioClipService != null) {
            s_audioClipService.seekTo((int)(player.getRenderTime() * 1000f), player.isPlaying());
        }
        if(s_voiceClipService != null) {
            s_voiceClipService.seekTo((int)(player.getRenderTime() * 1000f), player.isPlaying());
        }
        if(s_fxSoundService != null) {
            s_fxSoundService.seekTo((int)(player.getRenderTime() * 1000f), player.isPlaying());
        }
        // Any mode other than 0 or 1 only syncs the positions and neither starts nor pauses the
        // services.
        switch(mode) {
        case 0:
            startAllServices();
            break;
        case 1:
            pauseAllServices();
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logInfo("VIDEOEDIT", "EditorActivity onPause");
        hasWindowFocus = false;
        isPaused = true;
        SystemRuntimeInfo.logMemoryInfo("EditorActivity onPause before:");
        // While an export is active, pausing leaves the player, the wake lock and the ad as they
        // are.
        if (!exportActive) {
            // After fullscreen playback was launched, the inline player is detached and released
            // so that a new one has to be created later.
            if (fullscreenLaunched) {
                if (player != null) {
                    pausePlayback();
                    playerContainer.removeView(player.getView());
                    player.release();
                    player = null;

                }
                playButton.setVisibility(View.GONE);
            } else if (player != null && player.isPlaying()) {
                // remember that playback was running when the activity paused
                isFirstRun = true;
                player.pause();
                player.pauseVideo();
                pauseAllServices();
            } else {
                isFirstRun = false;
            }
            // Releasing a wake lock that is not held throws an exception, so the lock is checked
            // first and any failure is only logged.
            try {
                if (wakeLock != null && wakeLock.isHeld())
                    wakeLock.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (player != null) {
                player.setActive(false);
                // The player is fully released only when the activity is finishing or an export is
                // being aborted. Otherwise it is kept with rendering disabled so it can resume.
                if (isFinishing() || exportAborting) {
                    player.release();
                }
            }
            SystemRuntimeInfo.logMemoryInfo("EditorActivity onPause after:");
            if (adView != null) {
                adView.pause();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        FxConfig.appInBackground = false;
        InterstitialAdHelper.getInstance(this);
        InterstitialAdHelper.updateContext(this);
        clickSuppressed = false;
        VideoEditorApplication.getInstance().currentActivity = this;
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
        if (playerViewWidth != 0 && playerViewHeight != 0 && !fullscreenLaunched && !isLoaded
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
            // no player when the intent's file was refused (the preview size is left from an earlier editor)
            if (!this.exportActive && autoPlay && player != null && !this.player.isPlaying()) {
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
            return new int[]{0, playerViewWidth, playerViewHeight};
        }

        ArrayList<MediaClip> mediaClips = mediaDatabase.getClipArray();
        if (mediaClips == null) {
            return new int[]{0, playerViewWidth, playerViewHeight};
        }

        int type = 0;
        int viewWidth = playerViewWidth;
        int viewHeight = playerViewHeight;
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
                    FxConfig.smartVideoSize = true;
                    viewWidth = glOriginWidth;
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
                    // aspectRatio is still 0 here, so this branch always runs. Setting lastLayoutType
                    // to -1 makes it differ from every type, which forces changeGlViewSizeDynamic
                    // to rebuild the player.
                    if (0 == aspectRatio) {
                        aspectRatio = widthHeightScale = dimensionInfo.width * 1f / dimensionInfo.height;
                        lastLayoutType = -1;
                    } else if (aspectRatio != oriWidthHeightScale) {
                        widthHeightScale = dimensionInfo.width * 1f / dimensionInfo.height;
                        lastLayoutType = -1;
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
                    FxConfig.smartVideoSize = false;
                    FxConfig.fixedOutputSize = true;
                    viewWidth = viewHeight;
                    break;
                }
                case 2: {
                    FxConfig.smartVideoSize = true;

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
                    // As in mode 0, aspectRatio is 0 at this point. Resetting lastLayoutType to -1
                    // forces the player to be rebuilt.
                    if (0 == aspectRatio) {
                        aspectRatio = oriWidthHeightScale = dimensionInfo.width * 1f / dimensionInfo.height;
                        lastLayoutType = -1;
                    } else if (aspectRatio != widthHeightScale) {
                        oriWidthHeightScale = dimensionInfo.width * 1f / dimensionInfo.height;
                        lastLayoutType = -1;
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
                        FxConfig.fixedOutputSize = true;
                        viewHeight = viewWidth;
                    } else {
                        viewHeight = (int) (viewWidth * 3.0 / 4);
                        FxConfig.fixedOutputSize = true;
                    }
                } else if (ratio <= 1.5555555555555556) {
                    viewHeight = (int) (viewWidth * 3.0 / 4);
                    FxConfig.fixedOutputSize = true;
                } else {
                    viewHeight = (int) (viewWidth * 9.0 / 16);
                    FxConfig.fixedOutputSize = true;
                }
            // 字幕模板特效宽高处理
            } else if (!mediaDatabase.squareModeEnabled && mediaDatabase.videoMode != 1
                    && mediaDatabase.titleEntity != null
                    && (mediaDatabase.titleEntity.foldSize > 0)) {
                float ratio = (float) viewWidth / viewHeight;
                viewWidth = screenWidth;
                if (mediaDatabase.titleEntity.foldSize == 1 && viewWidth != viewHeight) {
                    FxConfig.fixedOutputSize = true;
                    viewHeight = viewWidth;
                } else if (ratio <= 1.1111111111111112) {
                    FxConfig.fixedOutputSize = true;
                    viewHeight = viewWidth;
                } else if (ratio <= 1.5555555555555556) {
                    viewHeight = (int) (viewWidth * 3.0 / 4);
                    FxConfig.fixedOutputSize = true;
                    // A 4:3 title layout needs a theme folder whose name ends in "4". Without it
                    // the view falls back to square.
                    File dir = new File(mediaDatabase.titleEntity.themeFilePath + "4");
                    if (!dir.isDirectory()) {
                        viewHeight = viewWidth;
                    }
                } else {
                    viewHeight = (int) (viewWidth * 9.0 / 16);
                    FxConfig.fixedOutputSize = true;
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
                    FxConfig.fixedOutputSize = true;
                    viewWidth = viewHeight;
                } else if (ratio <= 1.5555555555555556) {
                    FxConfig.fixedOutputSize = true;
                    viewWidth = viewHeight;
                    viewHeight = (int) (viewHeight * 3.0 / 4);
                } else {
                    FxConfig.fixedOutputSize = true;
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
        playerViewWidth = viewSize[1];
        playerViewHeight = viewSize[2];

        // The same type as last time means the player may be reused, so pinned media is cleared
        // instead.
        if (lastLayoutType == type) {
            MediaPin.clear();
        }

        if (needsReload || lastLayoutType != type || player == null) {
            needsReload = false;
            // The old player view is detached and released before a new one is created, so only
            // one player holds the render surface.
            if (player != null) {
                pausePlayback();
                playerContainer.removeView(player.getView());
                player.release();
                player = null;
            }

            Logger.logInfo("ClearVideoPath", "EditorActivity.changeGlViewSizeDynamic");

            FxManager.initFxManager();

            playerController = null;

            player = new VideoPlayer(EditorActivity.this, uiHandler);

            Logger.logInfo("EditorActivity", "changeGlViewSizeDynamic myViewWidth2:" + playerViewWidth
                    + " myViewHeight2:" + playerViewHeight);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    playerViewWidth, playerViewHeight);

            player.getView().setLayoutParams(params);

            FxManager.setScreenSize(playerViewWidth, playerViewHeight);

            player.getView().setVisibility(View.VISIBLE);

            if (VideoEditorApplication.getScreenWidth(appContext, true) * VideoEditorApplication.screenHeight >= 384000) {
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(
                        appContext, 28.0F), DisplayUtil.dpToPx(appContext, 28.0F));
                params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params1.setMargins(
                        0,
                        0,
                        (screenWidth - playerViewWidth) / 2 + DisplayUtil.dpToPx(appContext, 7.0F),
                        (screenWidth - playerViewHeight) / 2 + DisplayUtil.dpToPx(appContext, 6.0F));
                exportButton.setLayoutParams(params1);
            }

            if (AdPolicy.isAdAllowed(appContext)) {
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
                            (screenWidth - playerViewHeight) / 2 + DisplayUtil.dpToPx(appContext, 6.0F),
                            (screenWidth - playerViewWidth) / 2 + DisplayUtil.dpToPx(appContext, 7.0F), 0);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.setMargins(0, 0, (screenWidth - playerViewWidth) / 2 + DisplayUtil
                            .dpToPx(appContext, 7.0F), (screenWidth - playerViewHeight) / 2 + DisplayUtil
                            .dpToPx(appContext, 6.0F));
                }
                actionButton.setLayoutParams(layoutParams);
                actionButton.setVisibility(View.VISIBLE);
            }

            // Clip zoom values are kept only when the size change is small. Zoom is cleared when
            // the widths differ after rounding down to a multiple of 16, or the heights differ by
            // 125 or more, or either size is square. For example, 1080 becomes 1072 after
            // rounding, and 1088 stays 1088, so those two widths clear the zoom.
            if (lastGlWidth != 0 && mediaDatabase != null) {
                if (lastGlWidth != playerViewWidth || lastGlHeight != playerViewHeight) {
                    if (lastGlWidth - lastGlWidth % 16 != playerViewWidth - playerViewWidth % 16
                            || lastGlHeight != playerViewHeight && Math.abs(lastGlHeight - playerViewHeight) >= 125
                            || playerViewWidth == playerViewHeight || lastGlWidth == lastGlHeight) {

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
            lastLayoutType = type;
        } else {
            playerController = null;
        }

        Logger.logInfo("OpenGL", "changeGlViewSizeDynamic width:" + playerViewWidth + " height:"
                + playerViewHeight);

        lastGlWidth = playerViewWidth;
        lastGlHeight = playerViewHeight;
        // A view that has not been laid out reports 0. In that case the computed size is used.
        glWidth = player.getView().getWidth() == 0 ? playerViewWidth : player.getView().getWidth();
        glHeight = player.getView().getHeight() == 0 ? playerViewHeight : player.getView().getHeight();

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
                playerViewWidth = this.playerContainer.getWidth();
                playerViewHeight = this.playerContainer.getHeight();
                this.glOriginHeight = playerViewHeight;
                this.glOriginWidth = playerViewWidth;
                // Once a player exists, its own view size replaces the container size as the
                // current size.
                if (this.player != null) {
                    playerViewWidth = this.player.getView().getWidth();
                    playerViewHeight = this.player.getView().getHeight();
                }

                hasLaidOut = true;

                Logger.logInfo("EditorActivity", "onWindowFocusChanged glOriginWidth:" + this.glOriginWidth
                        + " glOriginHeight:" + this.glOriginHeight);

                if (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1) {
                    changeGlViewSizeDynamic(true);
                } else {
                    changeGlViewSizeDynamic(false);
                }

                if (VideoEditorApplication.autoTestMode) {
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
                themeAdapter.setShowEditIcon(effectFilterFlag);
                themeAdapter.notifyDataSetChanged();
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
        if (ClipStats.getExportMode() != 4) {
            MediaPin.clear();
        }

        Logger.logInfo("TimeTag", "EditorActivity.onDestroy end");
        if (adView != null) {
            adView.destroy();
        }
    }

    
    private void createClipSelectPopup() {
        final LinearLayout selectClipsView = (LinearLayout) LayoutInflater.from(appContext).inflate(R.layout.popup_select_clips_editor, null);
        RelativeLayout rl_paint_clips = (RelativeLayout) selectClipsView.findViewById(R.id.rl_paint_clips_editor);
        RelativeLayout rl_select_clips= (RelativeLayout) selectClipsView.findViewById(R.id.rl_select_clips_editor);
        int clipPopupWidth            = getResources().getDimensionPixelSize(R.dimen.select_clips_popup_width);
        int clipPopupHeight           = getResources().getDimensionPixelSize(R.dimen.select_clips_popup_height);
        clipPopup                     = new PopupWindow(selectClipsView, clipPopupWidth, clipPopupHeight, true);
        clipPopup.setAnimationStyle(R.style.select_clips_menu_animation);
        clipPopup.setFocusable(true);
        clipPopup.setTouchable(true);
        clipPopup.setOutsideTouchable(true);
        // A non-null, transparent background is what lets the outside-touch setting dismiss the
        // popup.
        clipPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));//点击空白区域可将弹出窗体消失

        View.OnClickListener clipPopupClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_paint_clips_editor:
                    {
                        Logger.logInfo("cxs", "CLICK_EDITOR_ADD_NEW_BLANK_CLIPS");
                        Intent intent = new Intent();
                        intent.setClass(appContext, PaintNewClipActivity.class);
                        intent.putExtra("type","isFromEditorActivity");
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        int clips_number = mediaDatabase.getClipArray().size();
                        intent.putExtra("clips_number", clips_number);
                        // Request code 5 is a new painted clip and 4 is clips chosen from the
                        // gallery; results are told apart by these codes.
                        startActivityForResult(intent, 5);
                    }
                    break;
                    case R.id.rl_select_clips_editor:
                    {
                        // Records that the chooser's load type is switching to image/video so the
                        // main screen can pick up the change.
                        if (MainActivity.loadType != null && !MainActivity.loadType.equals("image/video")) {
                            MainActivity.loadTypeChanged = true;
                        }
                        Intent intent = new Intent();
                        intent.setClass(EditorActivity.this, EditorChooseActivityTab.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);//将数据传递到下一个页面
                        intent.putExtra("type", "output");
                        intent.putExtra("load_type","image/video");
                        intent.putExtra("bottom_show","true");


                        boolean momentFlag = false;
                        
                        // Square mode or videoMode 1 both mark the chooser as moment type.
                        if(mediaDatabase.squareModeEnabled || mediaDatabase.videoMode == 1){
                        	momentFlag = true;
                        }
                        
                        
                        intent.putExtra("momentType", momentFlag);

                        intent.putExtra("editortype", "editor_video");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 4);
                    }
                    break;
                    default:
                        break;
                }
                // Any click closes the popup, including ids that match no case.
                clipPopup.dismiss();
            }
        };
        rl_paint_clips.setOnClickListener(clipPopupClickListener);
        rl_select_clips.setOnClickListener(clipPopupClickListener);
    }
    
    /**
     * 设置当前片段
     */
    public void setCurrentClipAt(int index, boolean isNotApplyServiceMode) {

        // Out-of-range indices are ignored; if the database has no clip at that index, it falls
        // back to clip 0.
        if (mediaDatabase != null && index < mediaDatabase.getClipArray().size()) {
            mediaDatabase.setCurrentClip(index);
            currentClip = mediaDatabase.getCurrentClip();
            if (currentClip == null) {
                mediaDatabase.setCurrentClip(0);
                currentClip = mediaDatabase.getCurrentClip();
            }
            // The flag name is inverted: the service mode is applied only when it is false.
            if (!isNotApplyServiceMode) {
                applyServiceMode(-1);
            }
            mediaDatabase.isExecution = true;

        }
    }
    
    
    /**
     * 停止导出
     */
    private void stopExporting() {
        // Two-tap stop: the first tap only shows a hint and arms exportAborting for 2 seconds; a
        // second tap inside that window actually aborts.
        if (exportAborting) {//停止

            // exportType 1 is transcoding, so the muxer's running transcode is aborted; type 0 is
            // encoding, which is stopped through the software or hardware path.
            if (1 == exportType) {
                VideoMuxer.nativeAbortTranscodingRunningInfo();
            } else if (exportType == 0) {
                if (!FxConfig.videoHwEncodeEnable) {
                    Logger.logInfo("JNIMsg", "VideoEncoder.AbortEncode called");
                    VideoEncoder.AbortEncode();
                } else {
                    Logger.logInfo("JNIMsg", "hw VideoEncoder.AbortEncode called");
                    // The hardware path has no abort call; clearing this static flag ends the
                    // frame-encoding loop, and the muxer transcode is aborted too when it is in
                    // use.
                    VideoPlayer.encodeFrameIsNotEnded = false;
                    Logger.logInfo("EditorActivity",
                            "Set encodeFrameIsNotEnded----1 = "
                                    + VideoPlayer.encodeFrameIsNotEnded);
                    if (FxConfig.useMuxerTranscode) {
                        VideoMuxer.nativeAbortTranscodingRunningInfo();
                    }
                }
            }
            exportCancelled = true;
            Logger.logInfo("cxs", "OUTPUT_STOP_EXPORTING");

            if (true == FxConfig.resetRenderOnExportStop) {
                HLRenderThread.clearSurface();
                HLRenderThread.markSurfaceChanged();
            }

            EventTracker.getInstance().onExportStopped();

            // Only in export mode 2 is the player's output state reset and the dialog closed here;
            // other modes leave that for the export flow.
            if (ClipStats.getExportMode() == 2) {
                VideoPlayer.outPutMode = false;
                VideoPlayer.outPutPrepared = false;
                FxConfig.isExporting = false;
                Logger.logInfo("EditorActivity", "Set MyView.outPutMode----2 = " + VideoPlayer.outPutMode);
                exportActive = false;
                if (exportDialog != null && exportDialog.isShowing()) {
                    exportDialog.dismiss();
                }
                exportDialog = null;
            }

        } else {//首次点击时提示，2秒内再次点击才停止
            
            ToastHelperV2.showWithDuration(
                    appContext.getResources().getString(
                            R.string.stop_exporting_video_tip), -1, 1);

            // The flag is set inside the thread, so a very fast second tap can arrive before it is
            // armed. An interrupt leaves it armed.
            new Thread() {
                public void run() {
                    exportAborting = true;
                    try {
                        sleep(2000);
                        exportAborting = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }
    

    /**
     * 显示导出对话框
     */
    private void showExportDialog() {
        // Guards against stacking a second export dialog while one is already showing.
        if (!(exportDialog != null && exportDialog.isShowing())) {
            Logger.logDebug("PPPPP", "EditorActivity showExportDialog");
            LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = factory.inflate(R.layout.dialog_export, null);
            exportDialog = null;

            exportDialog = new AdjustableDialog(this, R.style.fade_dialog_style);

            exportDialog.setContentView(view);
            exportProgressBar = (SeekBar) view.findViewById(R.id.progressBar1);
            
            // The progress bar is display-only; disabling it stops the user from dragging export
            // progress.
            exportProgressBar.setClickable(false);
            exportProgressBar.setEnabled(false);
            exportDialog.setCanceledOnTouchOutside(false);
            exportProgressBar.setFocusableInTouchMode(false);
            batchTextView = (TextView) view.findViewById(R.id.textView1);
            exportProgressBar.setMax(100);
            exportProgressBar.setProgress(0);

            Button button = (Button) view.findViewById(R.id.bt_dialog_ok);
            button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    stopExporting();
                }
            });
            exportDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back is acted on once per press, on key-up with no repeat, so holding the
                    // key does not count as the second tap. Returning false keeps the default
                    // handling, which setCancelable(false) blocks.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            stopExporting();
                        }
                    }
                    return false;
                }
            });

            // The dialog cannot be dismissed by Back or outside touch; export can only be left
            // through stopExporting.
            exportDialog.setCancelable(false);
            exportDialog.show();
        }
    }


    /**
     * 在后台线程保存项目
     */
    public void saveProjectInBackground() {

        new Thread() {
            @Override
            public void run() {
                //保存项目
                VideoEditorApplication.getInstance().getDraftManager().saveDraft(mediaDatabase);
            }
        }.start();
    }
    
    
     /**
     * 批量设置图片片段时长的对话框
     */
    private void showBatchDurationDialog() {
    	if (player == null) {
    		return;
    	}
    	if (playerController != null && mediaDatabase != null) {
            LayoutInflater factory  = LayoutInflater.from(appContext);
            final View durationView = factory.inflate(R.layout.dialog_duration_batch_editor, null);
            final Dialog dialog     = new AdjustableDialog(appContext, R.style.fade_dialog_style);
            dialog.setContentView(durationView);
            durationBatchMode       = mediaDatabase.durationBatchType;//0 舒适模式，1instagram模式

            totalTransDuration      = mediaDatabase.getTotalTransDuration();//转场时长

            int clipCount           = mediaDatabase.getClipArray().size();//视频片段个数
            int appendClipsDuration = 0;//留白片段时长 初始化为0 表示没有留白
            MediaClip appendClip;
            // Only the first and last entries are checked for a blank clip; an empty clip array
            // would throw here because get(0) is read unguarded.
            if(mediaDatabase.getClipArray().get(0).isAppendClip){
                appendClip = mediaDatabase.getClipArray().get(0);
                appendClipsDuration = appendClip.duration;
                // Blank head and tail clips keep their own length and are excluded from the
                // divisor, so they are subtracted from the total above.
                clipCount--;//第一个是留白其他才是片段
            }
            if(mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size()-1).isAppendClip){
                appendClip = mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size()-1);
                appendClipsDuration += appendClip.duration;//尾部留白累加
                clipCount--;//最后一个是留白其他才是片段
            }
            String prefix           = appContext.getString(R.string.duration_batch_video_char) + ": ";
            String suffix           = "s " + appContext.getString(R.string.duration_batch_clip_char);
            int totalDuration       = mediaDatabase.getTotalDuration();
            //（总时长-转场时长-留白时长）/片段数量
            batchClipDuration       = Math.round((float)(totalDuration - totalTransDuration - appendClipsDuration) / (float)clipCount);
            final TextView titleTv  = (TextView) dialog.findViewById(R.id.tv_dialog_duration_title);
            titleTv.setText(
                    prefix + SystemUtility.getTimeMinSecFormt(totalDuration) + " / " + NumberUtil.formatOneDecimal(batchClipDuration / 1e3f) + suffix);
            final SeekBar seekBar  = (SeekBar) dialog.findViewById(R.id.seekbar_duration_batch);
            final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.rg_group);
            switch (mediaDatabase.durationBatchType) {
                case 0:
                    group.check(R.id.rb_0);
                    break;
                case 1:
                    group.check(R.id.rb_1);
                    break;
                default:
                    break;
            }
            final int clips  = clipCount;
            final String pfix= prefix;
            final String sfix= suffix;
            final int appDuration= appendClipsDuration;
            //模式切换
            RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.rb_0:
                            durationBatchMode      = 0;
                            int totalDurCom        = clips * batchClipDuration + totalTransDuration + appDuration;
                            String comDurationTime = SystemUtility.getTimeMinSecFormt(totalDurCom);
                            titleTv.setText(pfix + comDurationTime + " / " + NumberUtil.formatOneDecimal(batchClipDuration / 1e3f) + sfix);
                            seekBar.setProgress((int) (10f * (batchClipDuration / 1e3f)));
                            break;
                        case R.id.rb_1:
                            durationBatchMode       = 1;
                            //instagram模式总时长固定为15秒
                            batchClipDuration       = (15000 - totalTransDuration - appDuration) / clips;
                            // When transitions would squeeze clips below one second, the whole
                            // 15000 ms is divided by clip count instead, ignoring transition time.
                            // Example: 10 clips with 6000 ms of transitions gives 900, so 1500 is
                            // used.
                            if (totalTransDuration > 0 && batchClipDuration < 1000) {
                                batchClipDuration = 15000 / clips;
                            }
                            String instagramTime = SystemUtility.getTimeMinSecFormt(15000);
                            titleTv.setText(
                                    pfix + instagramTime + " / " + NumberUtil.formatOneDecimal(batchClipDuration / 1e3f) + sfix);
                            seekBar.setProgress((int) (10 * (batchClipDuration / 1e3f)));
                            break;
                        default:
                            break;
                    }
                }
            };

            seekBar.setMax(100);
            // Seek bar units are tenths of a second on a 0..100 scale, so 2833 ms shows as 28.
            // Durations over 10 s exceed the max and are clamped by SeekBar.
            seekBar.setProgress((int)(10 * (batchClipDuration / 1e3f)));//进度单位为0.1秒
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar arg0) {
                }
                public void onStartTrackingTouch(SeekBar arg0) {
                    // Dragging the bar always switches back to mode 0, since a user-chosen
                    // per-clip length cannot keep the fixed 15 s total.
                    group.check(R.id.rb_0);//选择第一个模式
                }
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0 is raised to 1 so a clip never gets zero duration; the minimum is
                    // 100 ms.
                    if(progress == 0)
                        progress = 1;
                    batchDurationProgress    = progress;
                    // Converts tenths of a second to ms, e.g. progress 25 gives 2500.
                    batchClipDuration        = batchDurationProgress * 1000 / 10;//配图时长
                    int totalDurCom          = clips * batchClipDuration + totalTransDuration + appDuration;
                    String comDurationTime   = SystemUtility.getTimeMinSecFormt(totalDurCom);
                    titleTv.setText(pfix + comDurationTime + " / " + NumberUtil.formatOneDecimal(batchClipDuration / 1e3f) + sfix);
                }
            });

            group.setOnCheckedChangeListener(listener);

            Button ok = (Button) dialog.findViewById(R.id.bt_dialog_ok);
            final int clipCount1 = clipCount;
            final int appendClipsDuration1 = appendClipsDuration;
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int totalDuration;
                    boolean isInstagrammMode;
                    if(durationBatchMode == 0){//舒适模式 片段时长+转场时长+留白片段时长
                        totalDuration     = clipCount1 * batchClipDuration + totalTransDuration + appendClipsDuration1;
                        isInstagrammMode  = false;
                        Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_DEFINED");
                    }else{//instagram模式
                        totalDuration      = 15000;
                        // Recomputed on confirm rather than trusting the radio listener's value,
                        // because the seek bar may have changed batchClipDuration since then.
                        batchClipDuration  = (15000 - totalTransDuration - appendClipsDuration1) / clipCount1;
                        if (totalTransDuration > 0 && batchClipDuration < 1000) {
                            // Only in this fallback is isInstagrammMode true, which makes
                            // applyBatchDuration replace every image clip's transition with the
                            // one at position 0.
                            batchClipDuration = (totalDuration / clipCount1);
                            isInstagrammMode = true;
                        }else{
                            isInstagrammMode = false;
                        }
                        Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_INSTAGRAM");
                    }
                    applyBatchDuration(batchClipDuration, totalDuration, durationBatchMode, isInstagrammMode);
                    mediaDatabase.durationBatchType = durationBatchMode;
                    dialog.dismiss();
                }
            });
            Button cancel = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
    
    /**
     * 将批量时长应用到所有图片片段，并重新开始播放
     */
    private void applyBatchDuration(final int batchDuration, final int totalDuration, final int durationMode, boolean isDelete) {
    	if(playerController == null || player == null) {
    		return;
    	}
        // Current length in ms from the timeline, falling back to the database total when the
        // timeline reports 0 (not yet built).
        int duration = (int) (playerController.getMediaData().getTotalDuration() * 1000);
        if (duration == 0) {
            duration = mediaDatabase.getTotalDuration();
        }
        ArrayList<MediaClip> listMedia = mediaDatabase.getClipArray();

        if (listMedia != null) {
            FxTransEntityNew fxTransEntity = null;
            // One shared entity is created and assigned to every image clip below, so all of them
            // reference the same transition object.
            if(isDelete){
                fxTransEntity   = new FxTransEntityNew();
                int transId     = FxManager.getFxTransIdByPosition(0);
                fxTransEntity.index   = 0;
                fxTransEntity.transId = transId;
                mediaDatabase.setTR_CURRENT_VALUES(transId);
            }
            for (MediaClip mediaClip : listMedia) {
                // Only non-blank image clips are resized; video clips keep their own lengths.
                if (!mediaClip.isAppendClip && mediaClip.mediaType == VideoEditData.IMAGE_TYPE){//非留白的图片片段
                    mediaClip.duration = batchDuration;//设置批量设置时长
                    // durationTmp is cleared so the new batch value is the one in effect.
                    mediaClip.durationTmp = 0;//重置0
                    mediaDatabase.isUpDurtion = true;
                    if (isDelete) {
                        mediaClip.fxTransEntityNew = fxTransEntity;
                    }
                }
            }
        }
        //主题配乐覆盖到视频结尾时，结束时间同步为新的总时长
        if (mediaDatabase.getFxThemeU3DEntity()!=null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0 &&
                mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() == 1
                && !mediaDatabase.getSoundList().get(0).isCamera
                && mediaDatabase.getSoundList().get(0).isTheme
                && mediaDatabase.getSoundList().get(0).gVideoEndTime >= duration - 150) {
            mediaDatabase.getSoundList().get(0).gVideoEndTime = totalDuration;
        }

        // Stops automatic playback while the rebuilt project is reset through message 8, which
        // restarts from time 0 at the first clip's trim start.
        autoPlay = false;
        player.setRenderTime(0F);//设置开始播放的时间
        player.seekVideo(mediaDatabase.getClip(0).getTrimStartTime());//设置截取开始的时间
        Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "updateBathDuration");
        Message mainMsg = new Message();
        mainMsg.what    = 8;
        uiHandler.sendMessage(mainMsg);
        // Saving runs off the UI thread, concurrently with any further edits to mediaDatabase.
        saveProjectInBackground();
    }
    
    /**
     * 提示购买4K高清导出
     */
    public void show4kProDialog() {
        Logger.logInfo("cxs", "EDITOR_ACTIVITY_ACTION_4KVIDEO_PRO_SHOW");
        Dialog dialog = null;
        final String buyPro = getString(R.string.setting_purchase);
        dialog = DialogUtils.createTipDialogWithKey(
                EditorActivity.this,
                getString(R.string.choose_4k_buypro_title),
                getString(R.string.choose_4k_buypro_content), 
                true,
                false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Logger.logInfo("cxs", "EDITOR_ACTIVITY_ACTION_4KVIDEO_PRO_BUY");
                        VideoEditorApplication.startPurchase(appContext,
                                "utm_source%3Deditor4kbanner%26utm_medium%3Deditorbanner");
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoEditorApplication.openHome(EditorActivity.this);
                    }
                },
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface v, int keyCode,
                            KeyEvent event) {
                        VideoEditorApplication.openHome(EditorActivity.this);
                        return false;
                    }
                },
                false);
        Button button = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        button.setText(buyPro);
        Button buttoncancel = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
        buttoncancel.setTextColor(getResources()
                .getColor(R.color.bt_dialog_cancel_color));		
    }
    
    /**
     * 下载进度回调
     */
    @Override
    public void onDownloadStart(final Object item) {
        DownloadTask task = (DownloadTask) item;
        if (task != null) {
            // Download progress arrives in permille and is sent to the handler as a percent, e.g.
            // 734 becomes 73.
            int pro = task.getDownloadPermille() / 10;
            Message msg = downloadHandler.obtainMessage();
            // materialID must be a numeric string or parseInt throws on this callback thread.
            msg.getData().putInt("materialID", Integer.parseInt(task.materialID));
            msg.getData().putInt("process", pro);
            msg.what = 5;
            downloadHandler.sendMessage(msg);
        }
    }


    /**
     * 下载安装过程发生错误的回调
     */
    @Override
    public synchronized void onDownloadError(Exception error, String message,
            Object item) {
        DownloadTask task = (DownloadTask) item;
        if (task != null) {
            // State 6 marks an install error and is set before the task is passed on to the
            // handler as a serializable copy.
            task.state = 6;// 安装错误
            Bundle data = new Bundle();
            data.putString("msg", message);
            data.putSerializable("item", task);
            Message msg = Message.obtain();
            msg.setData(data);
            msg.what = 3;
            downloadHandler.sendMessage(msg);
        }
    }

    /**
     * 下载安装完成后的回调
     */
    @Override
    public void onDownloadFinish(Object item) {
        // Unlike the other callbacks, item is not null-checked here, so a null task throws.
        DownloadTask task = (DownloadTask) item;
        String fileName = task.sFileName;
        String newFile = task.sFilePath + File.separator + fileName;
        String newStore = newFile + ".size";
        // Resets the download length once finished. The path strings built above are not used
        // further in this method.
        task.downloadLength = 0;

        Bundle data = new Bundle();
        data.putInt("materialID",
                Integer.parseInt(task.materialID));
        Message msg = Message.obtain();
        msg.setData(data);
        msg.what = 4;
        downloadHandler.sendMessage(msg);
    }



    private void dismissProgressDialog() {
        try {
            // The finishing check avoids touching a dialog whose window is being torn down;
            // exceptions are printed, not thrown.
            if (this != null && !this.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog() {
        try {
            if (this != null && !this.isFinishing()) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean hasU3dThemeEffect() {
        u3dEffectFound = false;
        // Only themes with an id above 1 are searched; the result is also kept in u3dEffectFound.
        if (mediaDatabase.getFxThemeU3DEntity() != null &&
                mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1) {
            for (FxThemeU3DEffectEntity u3dEntity : mediaDatabase.getFxThemeU3DEntity().u3dThemeEffectArr) {
                // Types 3 and 4 both count as a match; the loop stops at the first one.
                if (u3dEntity.type == 3) {
                    u3dEffectFound = true;
                } else if (u3dEntity.type == 4) {
                    u3dEffectFound = true;
                }
                if (u3dEffectFound) {
                    break;
                }
            }
        }

        return u3dEffectFound;
    }


    /**
     * Shows the dialog for setting the duration of the clips in one batch.
     */

    private void showBatchDurationDialog2() {
        if (player == null || playerController == null || mediaDatabase == null) {
            return;
        }
        durationBatchMode = mediaDatabase.durationBatchType;
        // The total transition time in ms, which is subtracted from every duration total below.
        totalTransDuration = mediaDatabase.getTotalTransDuration();
        int fileTypes = 0;
        int count = 0;
        int clipCount = mediaDatabase.getClipArray().size();
        // Assumes the clip list is not empty; an empty list throws here.
        MediaClip beginTrans = mediaDatabase.getClipArray().get(0);
        if (beginTrans.isAppendClip) {
            count = beginTrans.duration;
            clipCount--;
            fileTypes = 1;
        }
        MediaClip endTrans = mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size() - 1);
        if (endTrans.isAppendClip) {
            count += endTrans.duration;
            clipCount--;
        }
        int j = 1;
        int k = 0;
        if (fileTypes == 0) {
            j = 0;
        }
        // Starts at 1 when the first clip is an append clip so it is skipped; clipCount was
        // already reduced for both ends, so the loop covers only the inner clips.
        for (int i = j; i < clipCount + j; ++i) {
            MediaClip clip = mediaDatabase.getClipArray().get(i);
            // Video clips keep their own length and are not resized by the batch duration; only
            // their trimmed span counts, or the full duration when the trim is empty or not
            // shorter.
            if (clip.mediaType == VideoEditData.VIDEO_TYPE) {
                //视频，需要计算时间长度
                int videoLength = clip.getTrimEndTime() - clip.getTrimStartTime();
                if (videoLength > 0 && videoLength < clip.duration) {
                    count += videoLength;
                } else {
                    count += clip.duration;
                }
                ++k;
            }
        }
        // Only non-video clips get the batch duration, so this count is the divisor for every
        // per-clip value below.
        adjustableClipCount = clipCount - k;
        downloadProgress = count;
        int totalDuration = mediaDatabase.getTotalDuration();
        int currentTimeMs = (int) (playerController.getMediaData().getTotalDuration() * 1000);

        // Per-clip default in ms: what remains after transitions (totalTransDuration) and fixed
        // video/append time (downloadProgress), split over the non-video clips. Example: 20000
        // total, 2000 transitions, 6000 fixed, 4 clips gives 3000. Zero adjustable clips makes
        // this a float division by zero, which Math.round turns into Integer.MAX_VALUE.
        batchClipDuration = Math.round((float) (totalDuration - totalTransDuration - downloadProgress) / adjustableClipCount);
        pendingBatchTotalMs = totalDuration;

        final Dialog dialog = DialogUtils.createDurationSettingDialog(this, null);
        selectDurationTextView = (TextView) dialog.findViewById(R.id.select_duration_textview);
        selectDurationTextView.setText(NumberUtil.formatOneDecimal(batchClipDuration / 1000f) + "s");
        // Seekbar steps are tenths of a second, capped at 100 (10 s). Example: 3000 ms gives
        // progress 30.
        int progress = (int) (batchClipDuration / 1000f * 10);
        if (progress >= 100) {
            progress = 100;
        }
        durationSeekBar = (SeekBar) dialog.findViewById(R.id.seekbar_duration_bottom);
        durationSeekBar.setMax(100);
        durationSeekBar.setProgress(progress);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reset on every release so a value from an earlier drag or mode is not carried
                // into the OK handler.
                pendingBatchTotalMs = 0;
                durationAdjusted = false;
                if (durationBatchMode == 0) {
                    // The custom value is set later in showCustomDurationDialog; here the total is
                    // first computed from a 10 s clip so pendingBatchTotalMs is never left at zero.
                    if (batchDurationProgress >= 101) {
                        batchDurationProgress = 100;
                        int dur = batchDurationProgress * 1000 / 10;
                        pendingBatchTotalMs = dur * adjustableClipCount + totalTransDuration + downloadProgress;
                        showCustomDurationDialog();
                    } else {
                        pendingBatchTotalMs = adjustableClipCount * batchClipDuration + totalTransDuration + downloadProgress;
                        Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_DEFINED");
                    }

                } else {
                    // In any mode other than 0 the total is fixed at 15 s and the per-clip length
                    // is derived backwards from it.
                    pendingBatchTotalMs = 15 * 1000;
                    batchClipDuration = (pendingBatchTotalMs - totalTransDuration - downloadProgress) / adjustableClipCount;
                    // When transitions leave under 1 s per clip, the transitions are ignored and
                    // the 15 s is split evenly; durationAdjusted passes that choice to
                    // applyBatchDuration.
                    if (totalTransDuration > 0 && batchClipDuration < 1000) {
                        batchClipDuration = pendingBatchTotalMs / adjustableClipCount;
                        durationAdjusted = true;
                    }
                    Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_INSTAGRAM");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressSeekBar.setProgress(0.0f);
                if (progress <= 99) {
                    // Progress 0..99 maps to 0.1 s..10.0 s, so a clip can never be set to zero.
                    // Example: progress 29 gives 30 and 3000 ms.
                    batchDurationProgress = progress + 1;
                    batchClipDuration = batchDurationProgress * 1000 / 10;
                    int total = adjustableClipCount * batchClipDuration + totalTransDuration + downloadProgress;
                    selectDurationTextView.setText(NumberUtil.formatOneDecimal((float) batchClipDuration / 1000) + "s");
                } else {
                    // The last step (100) is marked 101 as a sentinel for "more than 10 s"; on
                    // release it opens the custom input dialog instead of applying a value.
                    batchDurationProgress = 101;
                    batchClipDuration = 1 * 10000;
                    int total = adjustableClipCount * batchClipDuration + totalTransDuration + downloadProgress;
                    selectDurationTextView.setText(NumberUtil.formatOneDecimal((float) batchClipDuration / 1000) + "s");
                }
            }
        });
        durationOkButton = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        durationOkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                JSONObject edurationloc = new JSONObject();
                try {

                    edurationloc.put("时长", NumberUtil.formatOneDecimal((float) batchClipDuration / 1000) + "s");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Uses the values set by the last seekbar release or custom input; if the OK
                // button is pressed without touching the seekbar, pendingBatchTotalMs is the
                // project's total when the dialog opened.
                applyBatchDuration(batchClipDuration, pendingBatchTotalMs, durationBatchMode,
                        durationAdjusted);
                mediaDatabase.durationBatchType = durationBatchMode;
                totalTimeText.setText(SystemUtility.getTimeMinSecNoMilliFormt(pendingBatchTotalMs));
            }
        });

        dialog.show();
    }


    /**
     * 自定义duration
     */
    protected void showCustomDurationDialog() {
        Dialog dialog = DialogUtils.createInputDurationDialog(this, null, null);
        final EditText editText = (EditText) dialog.findViewById(R.id.dialog_edit);
        ImageView reDuration = (ImageView) dialog.findViewById(R.id.iv_minus);
        ImageView addDuration = (ImageView) dialog.findViewById(R.id.iv_plus);
        Button ok = (Button) dialog.findViewById(R.id.bt_dialog_ok);

        batchDurationProgress = 100;
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field or a lone "." falls back to 10 s; any other text that is not a
                // number makes parseFloat throw.
                float duration = 10;
                if (!TextUtils.isEmpty(editText.getText().toString()) && !editText.getText().toString().trim().equals(".")) {
                    duration = Float.parseFloat(editText.getText().toString());
                }
                Logger.logError("EditorActivity", "onClick duration为" + duration);
                // Accepted range is 0.1 s to 3600 s; outside it only a tip is shown and the dialog
                // stays open.
                if (duration > 60 * 60 || duration < 0.1f) {
                    ToastHelperV2.showResId(R.string.dialog_duration_more_setting_tip);
                } else {
                    // Seconds to tenths, truncated. Example: 12.34 gives 123 and 12300 ms.
                    batchDurationProgress = (int) (duration * 10);
                    batchClipDuration = batchDurationProgress * 1000 / 10;
                    pendingBatchTotalMs = adjustableClipCount * batchClipDuration + totalTransDuration + downloadProgress;
                    selectDurationTextView.setText(NumberUtil.formatOneDecimal((float) batchClipDuration / 1000) + "s");
                    // Values up to 10.1 s move the seekbar to match; longer values leave it where
                    // it was, since the bar tops out at 100.
                    if (batchDurationProgress <= 101) {
                        durationSeekBar.setProgress(batchDurationProgress - 1);
                    }
                    dialog.dismiss();
                }
            }
        });

        reDuration.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                float duration = 10;
                if (!TextUtils.isEmpty(editText.getText().toString()) && !editText.getText().toString().trim().equals(".")) {
                    duration = Float.parseFloat(editText.getText().toString());
                }

                // Below 1.2 s minus is ignored, which keeps the result at or above 0.2 s.
                if (duration >= 1.2f) {
                    duration = duration - 1f;
                    editText.setText(String.valueOf(duration));
                }
            }
        });

        addDuration.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                float duration = 10;
                if (!TextUtils.isEmpty(editText.getText().toString()) && !editText.getText().toString().trim().equals(".")) {
                    duration = Float.parseFloat(editText.getText().toString());
                }
                duration = duration + 1f;
                editText.setText(String.valueOf(duration));
            }
        });

    }


    /**
     * 音乐编辑
     */
    private void initMusicViews() {

        controlsLayout = (RelativeLayout) findViewById(R.id.ln_editor_music_new);
        emptySoundLayout = (LinearLayout) findViewById(R.id.ln_click_add_music);
        replaceMusicLayout = (LinearLayout) findViewById(R.id.ln_click_replace_music);
        deleteMusicLayout = (RelativeLayout) findViewById(R.id.rl_delete_music);
        musicNameTextView = (TextView) findViewById(R.id.tv_music_name);
        durationLabel = (TextView) findViewById(R.id.tv_music_duration);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ln_click_add_music:
                        openMusicPicker();

                        break;
                    case R.id.ln_click_replace_music:
                        openMusicPicker();

                        break;
                    case R.id.rl_delete_music:

                        JSONObject edurationloc = new JSONObject();
                        if (playerController == null || player == null) return;

                        if (player.isPlaying()) {
                            togglePlayback(player.isPlaying(), true);
                        }

                        if (mediaDatabase.getSoundList() != null) {

                            // Only the first sound is removed; an empty but non-null list throws
                            // here.
                            mediaDatabase.getSoundList().remove(0);

                            // Camera clip audio is refreshed and the controller reloaded so
                            // playback no longer includes the removed track.
                            mediaDatabase.upCameraClipAudio();
                            playerController.refreshAudio(mediaDatabase);
                        }

                        emptySoundLayout.setVisibility(View.VISIBLE);
                        replaceMusicLayout.setVisibility(View.GONE);
                        durationLabel.setVisibility(View.GONE);
                        deleteMusicLayout.setVisibility(View.GONE);

                        if (mVolumePanel.getVisibility() == View.VISIBLE) {
                            mVolumePanel.setVisibility(View.GONE);
                        }


                        saveProjectInBackground();

                        break;
                    default:
                        break;
                }
            }
        };
        emptySoundLayout.setOnClickListener(listener);
        replaceMusicLayout.setOnClickListener(listener);
        deleteMusicLayout.setOnClickListener(listener);
    }

    private void openMusicPicker() {
        JSONObject emusicloc = new JSONObject();
        Logger.logInfo("cxs", "CLICK_EDITOR_SCREEN_MUSIC");
        // Marks that another screen was opened and turns off autoplay before it starts.
        fullscreenLaunched = true;
        autoPlay = false;
        updateVolumePanel(null);


        Intent intent = new Intent(appContext, MusicActivityNew.class);
        // Request code 12 must match the one checked when the result comes back.
        intent.putExtra("REQUEST_CODE", 12);
        intent.putExtra("RESULT_CODE", 12);

        intent.putExtra("serializableImgData", mediaDatabase);

        startActivityForResult(intent, 12);
    }


    private void initSettingsViews() {
        extraPanel = (LinearLayout) findViewById(R.id.ln_editor_settings);
        durationSettingLayout = (LinearLayout) findViewById(R.id.ll_settings_duration);
        updateNoVideoHint();
        LinearLayout resolutionSettingLayout = (LinearLayout) findViewById(R.id.ll_settings_resolution);
        LinearLayout backgroundSettingLayout = (LinearLayout) findViewById(R.id.ll_settings_background);
        durationSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBatchDurationDialog2();
            }
        });
        resolutionSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideoSettingsDialog();
            }
        });
        backgroundSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND");
                showBackgroundDialog();
            }
        });
    }

    private void showBackgroundDialog() {
        int savedColor = mediaDatabase.background_color;
        // index of the radio button that matches the saved background color
        int checkedIndex = -1;
        // Saved color codes map to radio positions: 3 is index 0, 1 is index 1, 2 is index 2; any
        // other value leaves nothing checked.
        if (savedColor == 1) {
            checkedIndex = 1;
        } else if (savedColor == 2) {
            checkedIndex = 2;
        } else if (savedColor == 3) {
            checkedIndex = 0;
        }
        VideoEditorApplication.getInstance().selectBackground(savedColor);
        itemHolder = new BgSelectAdapter(appContext, VideoEditorApplication.getInstance().getBackgroundColors());
        OnItemClickListener clickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                backgroundTheme = VideoEditorApplication.getInstance().getBackgroundColors().get(position);
                if (!backgroundTheme.selected) {
                    // List positions are offset by 4 in the value passed to selectBackground.
                    VideoEditorApplication.getInstance().selectBackground(position + 4);
                    itemHolder.setItems(VideoEditorApplication.getInstance().getBackgroundColors());
                    // Clearing the radio group fires onCheckedChanged; this flag stops that
                    // callback from resetting the list selection just made.
                    ignoreThemeCheck = true;
                    backgroundRadioGroup.clearCheck();
                    ignoreThemeCheck = false;
                }
            }
        };

        RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!ignoreThemeCheck) {
                    VideoEditorApplication.getInstance().selectBackground(0);
                    itemHolder.setItems(VideoEditorApplication.getInstance().getBackgroundColors());
                }
            }
        };

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The radio views carry their resource id as a tag, so the tag is parsed back to
                // an int to pick the case.
                switch (Integer.valueOf(v.getTag().toString())) {

                    case R.id.rb_0:
                        // Each case acts only when the color actually changes, so picking the
                        // current one again does not rewrite the setting or redraw; the project is
                        // still saved.
                        if (FxConfig.backgroundMode != 3) {
                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND_COLOR_GAUSE");
                            SettingsUtil.saveBackgroundColor(appContext, 3);
                            FxConfig.blurBackgroundChosen = true;
                            FxConfig.backgroundMode = 3;
                            applyBackgroundColor();
                        }
                        break;

                    case R.id.rb_1:
                        if (FxConfig.backgroundMode != 1) {
                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND_COLOR_WHITE");
                            SettingsUtil.saveBackgroundColor(appContext, 1);
                            FxConfig.blurBackgroundChosen = false;
                            FxConfig.backgroundMode = 1;
                            applyBackgroundColor();
                        }

                        break;
                    case R.id.rb_2:
                        if (FxConfig.backgroundMode != 2) {
                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND_COLOR_BLACK");
                            SettingsUtil.saveBackgroundColor(appContext, 2);
                            FxConfig.blurBackgroundChosen = false;
                            FxConfig.backgroundMode = 2;
                            applyBackgroundColor();
                        }
                        break;

                    default:
                        // When no list item was tapped, the background is looked up from the
                        // current color so the comparison below still has a value.
                        if (backgroundTheme == null) {
                            backgroundTheme = VideoEditorApplication.getInstance().getBackgroundByColor(FxConfig.backgroundMode);
                        }

                        if (FxConfig.backgroundMode != backgroundTheme.colorMode) {
                            SettingsUtil.saveBackgroundColor(appContext, backgroundTheme.colorMode);
                            FxConfig.blurBackgroundChosen = false;
                            FxConfig.backgroundMode = backgroundTheme.colorMode;
                            applyBackgroundColor();
                        }

                        break;
                }

                saveProjectInBackground();
            }


        };

        backgroundDialog = DialogUtils.createBgColorSelectDialog(appContext,
                checkedIndex,
                itemHolder,
                clickListener,
                null, onClickListener);

        backgroundRadioGroup = (RadioGroup) backgroundDialog.findViewById(R.id.rg_group);
        backgroundRadioGroup.setOnCheckedChangeListener(changeListener);


    }

    /**
     * 根据是否含视频显示或隐藏时长设置view
     */
    public void updateNoVideoHint() {
        if (mediaDatabase != null) {
            if (mediaDatabase.hasVideo()) {
                durationSettingLayout.setVisibility(View.GONE);
            } else {
                durationSettingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both static sizes are reset to 0, and initialized and needsReload are set so the preview is
     * made again at its new size when the window has focus again.
     */
    private void applyBackgroundColor() {
        // 更改背景颜色
        playerViewWidth = 0;
        playerViewHeight = 0;
        initialized = true;
        needsReload = true;
        // backgroundMode is stored as the project's background_color before being mapped to
        // FxConfig.backgroundColor below.
        mediaDatabase.background_color = FxConfig.backgroundMode;
        mediaDatabase.setCurrentClip(playerViewWidth);

        // Values 1, 2 and 3 map to fixed values: -1 for 1, Color.BLACK for 2 and 3. Any other
        // value reads a color resource whose id is backgroundTheme.colorRes, so backgroundTheme must
        // be non-null here.
        if (FxConfig.backgroundMode == 1) {
            FxConfig.backgroundColor = -1;

        } else if (FxConfig.backgroundMode == 2) {
            FxConfig.backgroundColor = Color.BLACK;

        } else if (FxConfig.backgroundMode == 3) {
            FxConfig.backgroundColor = Color.BLACK;

        } else {
            FxConfig.backgroundColor = getResources().getColor(
                    backgroundTheme.colorRes);
        }
        FxConfig.enableFeatureN = true;
    }

    /**
     * Same reset as applyBackgroundColor without touching the background; it runs after videoMode
     * has already been assigned.
     */
    private void applyVideoMode() {
        playerViewWidth = 0;
        playerViewHeight = 0;
        initialized = true;
        needsReload = true;
        mediaDatabase.setCurrentClip(playerViewWidth);
        FxConfig.enableFeatureN = true;

    }

    private void showVideoSettingsDialog() {
        final Dialog dialog = DialogUtils.createResolutionDialog(appContext);
        toolRowThree = (LinearLayout) dialog
                .findViewById(R.id.ll_settings_wide_mode);
        squareModeLayout = (LinearLayout) dialog
                .findViewById(R.id.ll_settings_square_mode);
        toolRowFive = (LinearLayout) dialog
                .findViewById(R.id.ll_settings_vertical_mode);
        ImageView iv_settings_square_mode = (ImageView) dialog
                .findViewById(R.id.iv_settings_square_mode);
        TextView tv_settings_square_mode = (TextView) dialog
                .findViewById(R.id.tv_settings_square_mode);
        ImageView iv_settings_vertical_mode = (ImageView) dialog
                .findViewById(R.id.iv_settings_vertical_mode);
        TextView tv_settings_vertical_mode = (TextView) dialog
                .findViewById(R.id.tv_settings_vertical_mode);
        Button bt_dialog_ok = (Button) dialog.findViewById(R.id.bt_dialog_ok);

        // Initial highlight compares the player view's height with its width: equal selects square,
        // taller selects vertical, wider selects wide.
        if (playerViewHeight == playerViewWidth) {
            squareModeLayout.setSelected(true);
        } else if (playerViewHeight > playerViewWidth) {
            toolRowFive.setSelected(true);
        } else if (playerViewHeight < playerViewWidth) {
            toolRowThree.setSelected(true);
        }
        // Only the first element of getClipType() decides the vertical option; any value other
        // than 2 disables vertical below, unless the theme branch above already applied.
        int type = (Integer) mediaDatabase.getClipType()[0];
        // A theme with fxThemeId above 1 that does not support size 3 forces wide mode: square and
        // vertical are both greyed out and disabled, and wide is preselected.
        if (mediaDatabase.getFxThemeU3DEntity() != null
                && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1
                && mediaDatabase.getIsThemeSupportSize(3) == false) {
            toolRowThree.setSelected(true);
            squareModeLayout.setEnabled(false);
            iv_settings_square_mode
                    .setImageResource(R.drawable.resolution_btn_squaremode_unable);
            tv_settings_square_mode.setTextColor(getResources().getColor(
                    R.color.unable_gray));
            toolRowFive.setEnabled(false);
            iv_settings_vertical_mode
                    .setImageResource(R.drawable.resolution_btn_verticalmode_unable);
            tv_settings_vertical_mode.setTextColor(getResources().getColor(
                    R.color.unable_gray));
        } else if (type != 2) {
            iv_settings_vertical_mode
                    .setImageResource(R.drawable.resolution_btn_verticalmode_unable);
            tv_settings_vertical_mode.setTextColor(getResources().getColor(
                    R.color.unable_gray));
            toolRowFive.setEnabled(false);
        } else if (mediaDatabase.getFxThemeU3DEntity() != null
                && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1
                && mediaDatabase.getIsThemeSupportSize(3) == true) {
            iv_settings_vertical_mode
                    .setImageResource(R.drawable.resolution_btn_verticalmode_unable);
            tv_settings_vertical_mode.setTextColor(getResources().getColor(
                    R.color.unable_gray));
            toolRowFive.setEnabled(false);
        }

        // -1 means nothing was picked in this dialog; pressing OK then changes no mode but still
        // saves the project.
        pendingVideoMode = -1;

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                case R.id.bt_dialog_ok:
                    dialog.dismiss();

                    // 0: 宽屏, 1: 方形, 2: 竖屏
                    switch (pendingVideoMode) {
                    case 0:
                        // Each mode is applied only when it differs from the current videoMode, so
                        // reselecting the active mode does not reset the clip index or flags.
                        if (mediaDatabase.videoMode != 0) {

                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_MODE_WIDESCREEN");
                            mediaDatabase.videoMode = 0;
                            applyVideoMode();
                        }
                        break;
                    case 1:
                        if (mediaDatabase.videoMode != 1) {

                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_MODE_SQUARE");
                            mediaDatabase.videoMode = 1;
                            applyVideoMode();
                        }
                        break;
                    case 2:
                        if (mediaDatabase.videoMode != 2) {

                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_MODE_VERTICAL");
                            mediaDatabase.videoMode = 2;
                            applyVideoMode();
                        }
                        break;
                    default:
                        break;
                    }
                    saveProjectInBackground();
                    break;

                case R.id.ll_settings_wide_mode:
                    pendingVideoMode = 0;
                    toolRowThree.setSelected(true);
                    squareModeLayout.setSelected(false);
                    toolRowFive.setSelected(false);
                    break;
                case R.id.ll_settings_square_mode:
                    pendingVideoMode = 1;
                    toolRowThree.setSelected(false);
                    squareModeLayout.setSelected(true);
                    toolRowFive.setSelected(false);
                    break;
                case R.id.ll_settings_vertical_mode:
                    pendingVideoMode = 2;
                    toolRowThree.setSelected(false);
                    squareModeLayout.setSelected(false);
                    toolRowFive.setSelected(true);
                    break;
        
                }
            }
        };
        toolRowThree.setOnClickListener(listener);
        squareModeLayout.setOnClickListener(listener);
        toolRowFive.setOnClickListener(listener);
        bt_dialog_ok.setOnClickListener(listener);
        dialog.show();
    }

    private void showThemeTitleDialog() {
        if (player == null) {
            return;
        }
        if (mediaDatabase.getFxThemeU3DEntity() == null) {
            return;
        }
        // Returns only when both drag start coordinates are negative; one non-negative coordinate
        // is enough to go on.
        if (!(downX >= 0 || downY >= 0)) {
            return;
        }
        // pausePlayback() is called only while playing, before the dialog opens.
        if (player.isPlaying()) {
            pausePlayback();
        }
        FxThemeU3DEffectEntity headEffect = null;
        FxThemeU3DEffectEntity tailEffect = null;
        // When several effects share type 3 or 4, the last one in u3dThemeEffectArr wins as head
        // or tail.
        for (FxThemeU3DEffectEntity themeEffect : mediaDatabase
                .getFxThemeU3DEntity().u3dThemeEffectArr) {
            if (themeEffect.type == 3) {
                headEffect = themeEffect;
            } else if (themeEffect.type == 4) {
                tailEffect = themeEffect;
            }
        }
        // The flags are captured before the dialog opens, so the listener compares against values
        // taken at dialog time, not against later writes.
        final boolean clip_start_flag = mediaDatabase.getFxThemeU3DEntity().clipStartFlag;
        final boolean clip_end_flag = mediaDatabase.getFxThemeU3DEntity().clipEndFlag;
        final FxThemeU3DEffectEntity startEffect = headEffect;
        final FxThemeU3DEffectEntity endEffect = tailEffect;
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag array holds head title at 0, tail title at 1, head flag at 2, tail flag
                // at 3; each pair is read only when that effect exists.
                Object[] tollTeamContent = (Object[]) v.getTag();
                boolean titleChanged = false;
                boolean flagChanged = false;
                if (startEffect != null) {
                    boolean f = (Boolean) tollTeamContent[2];
                    if (clip_start_flag != f) {
                        flagChanged = true;
                        mediaDatabase.getFxThemeU3DEntity().clipStartFlag = f;
                    }
                    String s = tollTeamContent[0].toString();
                    if (!s.equals(startEffect.textTitle)) {
                        titleChanged = true;
                        startEffect.textTitle = s;
                        // The title image is re-saved only when the text actually changed.
                        BitmapSaver.saveTitleImage(mediaDatabase
                                .getFxThemeU3DEntity().u3dThemePath,
                                startEffect);
                        mediaDatabase.themeTitle = s;
                    }
                }
                if (endEffect != null) {
                    boolean f = (Boolean) tollTeamContent[3];
                    if (clip_end_flag != f) {
                        flagChanged = true;
                        mediaDatabase.getFxThemeU3DEntity().clipEndFlag = f;
                    }
                    String s = tollTeamContent[1].toString();
                    if (!s.equals(endEffect.textTitle)) {
                        titleChanged = true;
                        endEffect.textTitle = s;
                        BitmapSaver.saveTitleImage(mediaDatabase
                                .getFxThemeU3DEntity().u3dThemePath,
                                endEffect);
                        mediaDatabase.themeTail = s;
                    }
                }
                if (titleChanged || flagChanged) {
                    // Titles are rebuilt only when a start or end flag flipped; a title-only
                    // change relies on the saved images written above.
                    if (flagChanged) {
                        mediaDatabase
                                .initThemeU3DClipTitle(
                                        mediaDatabase.getFxThemeU3DEntity(),
                                        titleChanged);
                    }
                    clipChanged = true;
                    // Rendering restarts from the trim start of clip 0, so the project must have
                    // at least one clip.
                    player.setRenderTime(0.0F);
                    player.seekVideo(mediaDatabase.getClip(0)
                            .getTrimStartTime());
                    uiHandler.sendEmptyMessage(47);
                    Logger.logInfo("cxs", "THEME_TITLE_CHANGED");
                }
            }
        };
        String headTitle = null;
        // A title is passed only for effects whose textWhRatio is positive; null means no input
        // field, and a null textTitle becomes an empty string.
        if (headEffect != null && headEffect.textWhRatio > 0) {
            headTitle = headEffect.textTitle == null ? ""
                    : headEffect.textTitle;
        }
        String tailTitle = null;
        if (tailEffect != null && tailEffect.textWhRatio > 0) {
            tailTitle = tailEffect.textTitle == null ? "" : tailEffect.textTitle;
        }

        Logger.logInfo("cxs", "CLICK_THEME_TITLE");
        DialogUtils.createThemeTitleInputDialog(appContext, listener, null,
                headTitle, tailTitle, clip_start_flag, clip_end_flag);
    }


    public void onPlayStarted() {
    }

    public void onPlayStopped() {
    }

    /**
     * The view argument is unused; the call only dismisses the bottom menu if it exists.
     */
    public void remove(View view) {
        if (bottomMenu != null) {
            bottomMenu.dismiss();
        }
    }

    private boolean isExporting() {
        return exportActive;
    }

    /**
     * Redraws the clips on the seek bar from the project.
     */
    private void refreshClipList() {
        progressSeekBar.setList(mediaDatabase);
    }

    private void refreshTimelineView() {
        progressSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000f);
        refreshClipList();
    }

    /**
     * A tool held down for more than a second acts as a click on it.
     */
    private void onItemLongPressed(AdapterView<?> parent, View view, int position, long id) {
        handleToolClick(parent, view, position, id);
    }

    /**
     * Simple mode: one music track over the whole video, picked in the music screen.
     */
    private void showSimpleMusicMode() {
        openMusicPicker();
    }
}
