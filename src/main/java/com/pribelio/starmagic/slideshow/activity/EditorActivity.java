package com.pribelio.starmagic.slideshow.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.EffectAdapter;
import com.pribelio.starmagic.adapter.MusicAdapter;
import com.pribelio.starmagic.bean.ItemInfo;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.filter.ExportNotifier;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.DownloadEnvironment;
import com.pribelio.starmagic.materialdownload.DownloadListener2;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.EventTracker;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.view.HorizontalListView;
import com.pribelio.starmagic.view.VerticalProgressBar;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.MediaType;
import hl.productor.fxlib.VideoEncoder;
import hl.productor.view.VideoPlayer;
import java.util.ArrayList;
import java.util.HashMap;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

public class EditorActivity extends BaseActivity implements View.OnTouchListener, PopupMenu.OnMenuItemClickListener,
        SeekBar.OnSeekBarChangeListener, DownloadListener2
{
    // resolution
    public static int screenWidth;
    public static int screenHeight;
    public static Context appContext;

    public static int[] iconResIds = { R.drawable.icon_music_local, R.drawable.icon_effect_none };
    public static int[] labelResIds = { R.string.music_preload_loacal, R.string.effectnone };

    public static int currentClipIndex = 0;
    public static int currentTrackIndex = 0;
    public static boolean autoPlay = true;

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
    private MusicAdapter musicAdapter;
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
    private int cropIndex;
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
    private boolean isEnabled2;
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
    private boolean isEnabled;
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
                    updateMaterialUi();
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
        cropIndex = 0;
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
                            startPlayback();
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
                            // isEnabled2 is a one-shot flag. It is cleared here, and the video
                            // seeks to the current clip's trim start instead of a full restart.
                            // This needs currentClip to be non-null.
                            if (isEnabled2) {
                                isEnabled2 = false;
                                player.setRenderTime(0.0f);
                                player.seekVideo(currentClip.getTrimStartTime());
                                break;
                            }
                            player.restart();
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
                                audioClipService.syncTime(playPositionMs);
                                audioClipService.syncTimeline(playerController, playPositionMs);
                            }
                            if (voiceClipService != null) {
                                voiceClipService.syncTime(playPositionMs);
                            }
                            if (fxSoundService != null) {
                                fxSoundService.syncTime(playPositionMs);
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
                            playerController.setUpdating(false);
                            // Clip-change work runs only once per boundary crossing. The index is
                            // stored afterwards, so the next tick inside the same clip does
                            // nothing.
                            if (currentClipIndex2 != clipIndex) {
                                Logger.logInfo("ClearVideoPath",
                                        "EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_UPDATE_CURRENT_TIME cur_clip_index:"
                                        + currentClipIndex2 + "index:" + clipIndex + "fx_play_cur_time:"
                                        + playTimeSec);
                                ArrayList<MediaClipEntity> clips = playerController.getFxTimeline().getClips();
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
                            ArrayList<MediaClipEntity> clips = playerController.getFxTimeline().getClips();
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
                                        player.setDragging(true);
                                    } else {
                                        uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (player != null) {
                                                    player.setDragging(false);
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
                                            player.refreshImage();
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
                            ArrayList<MediaClipEntity> clips = playerController.getFxTimeline().getClips();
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
                                        player.seekVideo((int) clip.gVideoClipStartTime);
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
                                    player.refreshImage();
                                }
                                if (auto == 0) {
                                    player.setRenderTime(playerController.getClipPlayTime(clipIndex));
                                }
                                // playTimeSec is read back from the player, so it matches the
                                // render time that was actually applied.
                                playTimeSec = player.getRenderTime();
                                setCurrentClipAt(clipIndex, auto == 1);
                                playerController.setClipSelected(true);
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
                        if (isEnabled && !fullscreenLaunched) {
                            mediaDatabase.deleteWaterMarkSticker("WaterMark");
                            playerController.setMediaDatabase(mediaDatabase);
                            playerController.rebuild(true, 0);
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
                        if (isEnabled && !fullscreenLaunched) {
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
                                    playerController.rebuild(true, 0, true);
                                    // The reset of isConfirmed happens on the worker thread once
                                    // the rebuild returns.
                                    isConfirmed = false;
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
                                player.setRendering(false);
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
                            VideoEditorApplication.exportStatus = 0;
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
                                    EventTracker.getInstance().startExport(player.getExportSource(), 2);
                                    ClipStats.exportVideo(VideoEditorApplication.getInstance(), StoragePaths.getOutputDir(),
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
                                    EventTracker.getInstance().startExport(player.getExportSource(), 1);
                                    player.startExport(exportFormat,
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
                            MediaClip clip = (MediaClip) mediaDatabase.getClipArray().get(0);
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
                                                    VideoEditorApplication.exportStatus = 0;
                                                    if (true == FxConfig.flagAD) {
                                                        player.getView().setVisibility(View.INVISIBLE);
                                                    }
                                                    player.release();
                                                    appContext.startActivity(videoPlayIntent);
                                                    VideoPlayer.outPutMode = false;
                                                    VideoPlayer.isExportRunning = false;
                                                    FxConfig.flagAB3 = false;
                                                    Logger.logInfo("EditorActivity",
                                                            "Set MyView.outPutMode----2 = " + VideoPlayer.outPutMode);
                                                    exportActive = false;
                                                    EventTracker.getInstance().finishExport();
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
                                        EventTracker.getInstance().startExport(player.getExportSource(), 3);
                                        // The output path is stored in the static
                                        // ClipStats.exportPath. The completion message reads it
                                        // from there.
                                        ClipStats.exportPath = StoragePaths.getOutputDir()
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
                            EventTracker.getInstance().updateProgress("" + progress);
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
                            VideoPlayer.isExportRunning = false;
                            FxConfig.flagAB3 = false;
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
                            FxManager.restore(currentClipIndex, currentTrackIndex);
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
                            VideoPlayer.isExportRunning = false;
                            FxConfig.flagAB3 = false;
                            Logger.logInfo("EditorActivity", "Set MyView.outPutMode----5 = " + VideoPlayer.outPutMode);
                            exportActive = false;
                            EventTracker.getInstance().finishExport();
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
                                player.restart();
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
                                    .addExportRecord(ClipStats.exportPath, !TextUtils.isEmpty(projectName), draftOrdinal);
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
                            VideoEditorApplication.exportStatus = 0;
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
                        playerController.refreshSnap(mediaDatabase);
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
                            ArrayList<MediaClipEntity> clips = playerController.getFxTimeline().getClips();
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
                            ArrayList<MediaClipEntity> clips = playerController.getFxTimeline().getClips();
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
                        dispatchPlaybackState(10);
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
                        dispatchPlaybackState(12);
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
                            playerController.updateVideoMute(mediaDatabase);
                            isActive = false;
                        }
                        break;
                    case 45:
                        updateTimerUi(true);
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
                                        playerController.updateClipsInBackground(mediaDatabase);
                                        isConfirmed = false;
                                    }
                                }).start();
                                break;
                            }
                            // State 46 updates the clips inline and then refreshes through state
                            // 54 with type 8.
                            playerController.updateClips(mediaDatabase);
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
                                        // also rebuild the edit panel.
                                        if (refreshType != 8) {
                                            refreshEditPanel();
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
        isEnabled2 = false;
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
                        audioClipService.syncTime((int) (player.getRenderTime() * 1000.0f));
                    }
                    audioClipService.setPlayer(player);
                    audioClipService.start();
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
                        voiceClipService.syncTime((int) (player.getRenderTime() * 1000.0f));
                    }
                    voiceClipService.setPlayer(player);
                    voiceClipService.start();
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
                        fxSoundService.syncTime((int) (player.getRenderTime() * 1000.0f));
                    }
                    fxSoundService.setPlayer(player);
                    fxSoundService.start();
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
        isEnabled = false;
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
                                if (DownloadEnvironment.getAvailableSpace() < item.fileSize - item.downloadLength) {
                                    ToastHelperV2.show(R.string.download_sd_full_fail, -1, 0);
                                    break;
                                }
                                if (!NetworkUtil.isConnected(appContext)) {
                                    ToastHelperV2.show(R.string.network_bad, -1, 0);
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
}
