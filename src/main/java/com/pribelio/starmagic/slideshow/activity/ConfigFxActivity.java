/*
 * Hosts the screen where timed effects are placed on a slideshow, edited and previewed. The
 * launching Intent supplies a MediaDatabase, a start time and a preview size. On first window
 * focus the activity builds a VideoPlayer preview and a ClipTimeline. From then on it keeps an
 * FxTimelineView cursor, a FreePuzzleView selection box and an on-demand FxSoundService in step
 * with the player's render time. Timeline gestures, box gestures and dialogs all edit the current
 * effect (curFx), then post numbered messages to PlaybackHandler, which asks ClipTimeline to
 * re-render effects. Leaving either restores the effect list copied in onCreate or keeps the
 * edits, and returns the database with result code 6.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.RecyclerViewHorizontalAdapter;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.clip.FxItemEntity;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.clip.SoundEntity2;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.MaterialResource;
import com.pribelio.starmagic.materialdownload.DownloadEnvironment;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.tool.FreePuzzleView;
import com.pribelio.starmagic.tool.FxTimelineView;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.PopupWindowHelper;
import com.pribelio.starmagic.tool.PuzzleCell;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.ClipCopier;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.NetworkUtil;
import com.pribelio.starmagic.util.ProUpgradeDialogs;
import com.xvideostudio.videoeditor.activity.Tools;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.MediaType;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.FxMoveDragEntity;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * Acts as the volume SeekBar listener, the material download listener and the FxTimelineView
 * listener. Those callbacks, the touch listener installed in initViews and PlaybackHandler share
 * mutable state such as curFx, isAddingFx, isDragging and the static preview size, so they rely on
 * running on the main thread.
 */
public class ConfigFxActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
        MaterialDownloadListener, FxTimelineView.OnTimelineListener {

    /**
     * Static fallback for the preview height when the Intent has no glHeightEditor extra.
     * resetGlView rewrites it from the measured view, or from glHeight before layout, and
     * exitEditor sends it back as glHeightConfig.
     */
    private static int savedGlHeight;
    /**
     * Width twin of savedGlHeight, with the same fallback and refresh rules and returned as
     * glWidthConfig.
     */
    private static int savedGlWidth;
    /**
     * Display width in pixels, read in onCreate. The preview frame is sized from it as a square,
     * and addFx derives the first effect's preview width and height from it.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Static id of the effect to highlight. It is set on first focus when the effect under the
     * start time has fxType 2, and it is cleared to 0 by seeks, drags, popup clicks and onDestroy.
     */
    public static int selectedFxId = 0;
    /**
     * Static flag that turns true whenever a type-2 effect box is shown and false on cursor moves
     * and preview playback. onDestroy resets it because a static outlives this activity.
     */
    public static boolean showFxOverlay = false;
    /**
     * Because these sizes are static and public, addFx may change them when the first effect is
     * added. applyFreeCellMatrix then scales stored positions by the ratio between these values
     * and each effect's fxModifyViewWidth and fxModifyViewHeight.
     */
    public static int glWidth = 0; /* 预览区的宽度 */
    public static int glHeight = 0; /* 预览区的高度 */
    public static boolean isFirstRun = true;
    private final String TAG = "ConfigFxActivity";

    private TextView textLengthLabel;
    private SeekBar volumeSeekBar;
    private FxTimelineView fxTimeline;
    private Button durationButton;
    private Button previewButton;
    private Button muteButton;
    private LinearLayout volumeLayout;
    private TextView videoVolumeText;
    private TextView musicVolumeText;
    private TextView seekTimeText;
    private ImageButton addMusicButton;
    private ImageButton deleteMusicButton;
    private ImageButton cancelMusicButton;
    /**
     * Deep copy of the effect list taken when the screen opened. exitEditor(false) puts it back
     * into mediaDatabase so that cancelling discards every edit.
     */
    private ArrayList<FxItemEntity> originalFxList;
    /**
     * Fills originalFxList off the main thread. The cancel path waits for it before reading the
     * copy, because an unfinished copy would be empty or partial.
     */
    private Thread backupThread;

    private RelativeLayout glContainer;
    private FrameLayout previewContainer;
    private VideoPlayer glPlayer;
    /**
     * Stays null until resetGlView builds it after first focus. Most handlers and callbacks return
     * early while it or glPlayer is null.
     */
    private ClipTimeline clipTimeline;
    private MediaDatabase mediaDatabase;
    /**
     * PlaybackHandler instance. It is passed to VideoPlayer and ClipTimeline in resetGlView, so
     * player events and this activity's own refresh requests share one message queue.
     */
    private Handler handler;
    /**
     * Handed to fxTimeline as its event handler, where message 10 triggers a redraw. It also posts
     * the delayed precise-time tip.
     */
    private Handler invalidateHandler;
    /**
     * The effect every gesture, slider and button acts on. updateFxControls overwrites it with
     * whatever entity it is given, including null.
     */
    private FxItemEntity curFx;
    private int pendingFxIndex = 0;
    /**
     * True while a newly added or reselected sound effect (fxType 1) is being auditioned.
     * PlaybackHandler then stops at the effect end and jumps back to its start, and most other
     * controls ignore input.
     */
    private boolean isAddingFx = false;
    private FxSoundService soundService = null;
    /**
     * Clip index seen at the previous time update. It starts at -1 so the first update only
     * records an index and does not trigger a video or image switch.
     */
    int lastClipIndex = -1;
    /**
     * Guards messages 48 and 49 so that a refresh request arriving during a refresh is dropped
     * instead of nesting.
     */
    public boolean isUpdating = false;
    boolean isFirstFocus = true;
    /**
     * Effect position saved at touch-down or while restoring boxes. addFx places a new non-gravity
     * type-2 effect here; when both values are 0 the preview centre is used instead.
     */
    private float fxOffsetXBackup = 0;
    private float fxOffsetYBackup = 0;
    /**
     * Effect scale captured at touch-down or at a long press. Pinch gestures multiply it by the
     * gesture scale, so repeated pinches do not compound.
     */
    private float fxScaleBase;
    private boolean isTokenInitialized;
    private FreePuzzleView freePuzzleView;
    private PuzzleCell selectedToken;
    /**
     * Set by initTextTokens when the puzzle view had no centre yet. The first matrix callback of a
     * new cell then moves the cell once to the stored offset.
     */
    private boolean needInitCenter;
    private Toolbar toolbar;
    private LoadingDialog loadingDialog;

    /**
     * Becomes true after first focus rebuilds the preview. Message 8 is ignored until then,
     * because the timeline and database are not attached before that point.
     */
    private boolean isWindowFocusHandled = false;

    /**
     * Any edit sets this. The back key then asks through a dialog before discarding; without edits
     * it cancels directly.
     */
    private Boolean hasChanges = false;
    private Context activityContext;
    /**
     * Total slideshow length in ms. It stays 0 until the post in onWindowFocusChanged runs, and
     * seekToTimelineMsec ignores cursor moves while it is 0.
     */
    private int totalDurationMsec;

    private Button confirmButton;
    private LinearLayout effectLayout;
    private RecyclerView effectRecycler;
    private PopupWindow effectPopup;
    private RecyclerViewHorizontalAdapter effectAdapter;
    private FrameLayout previewFrame;
    /**
     * 拖动点开始的时间
     */
    private float dragStartTime;
    /**
     * True while a long press records a movement track. Moves append segments, and the recording
     * ends on the next update callback or at playback end. dragStartTime is where recording
     * resumes, and dragEndLimit is the effect end it may not shrink below.
     */
    private boolean isDragging;
    /**
     * 开始拖动前特效的结束时间
     */
    private float dragEndLimit;
    /**
     * Segments recorded in the current long-press drag. It is null outside a recording, which the
     * end-of-recording code checks.
     */
    private List<FxMoveDragEntity> dragMoveList = null;
    private FxMoveDragEntity currentMoveEntity = null;
    private FxItemEntity lastFx = null;
    private int lastFxIndex = 0;

    /**
     * Used as the delete-request callback of every cell created here. The body is empty, so such a
     * request changes neither the effect nor its cell.
     */
    public void onTokenSelected(PuzzleCell puzzleCell2) {

    }

    /**
     * 音效服务的绑定回调
     */
    private ServiceConnection soundServiceConnection = new ServiceConnection() {
        // Clearing soundService makes the next resumeSoundPlayback bind again instead of calling a
        // dead service.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            ConfigFxActivity.this.soundService = null;
            Logger.logInfo(TAG, "onServiceDisconnected"
                    + "=============断开绑定============");
        }

        // The sound list is handed over before startPlay so playback starts with the current
        // effects. The player is attached afterwards so the service can follow its position.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logInfo(TAG, "onServiceConnected "
                    + "=============绑定成功============");
            soundService = ((FxSoundService.FxSoundBinder) service).getService();
            if (soundService != null) {
                soundService.setFxSoundList(mediaDatabase.getFxSoundEntityList());
                Logger.logInfo(TAG, "onServiceConnected"
                        + "====>" + fxTimeline.getMsecForTimeline());
                soundService.startPlay();
                soundService.setPlayer(glPlayer);
            }
        }
    };

    /**
     * Timeline time in seconds where the preview opens. It comes from the editor, and addFx moves
     * it to a new effect's start before rebuilding the preview.
     */
    private float initialRenderTime = 0;
    /**
     * Clip index matching initialRenderTime. resetGlView passes it to setClipRange so the rebuilt
     * player starts on that clip.
     */
    private int initialClipIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conf_fx);

        Logger.logInfo(TAG, "xxw onCreate===>");

        activityContext = this;

        Intent intent = getIntent();

        // Every later step assumes this deserialized database is non-null, including the backup
        // thread started just below.
        mediaDatabase = (MediaDatabase) intent.getSerializableExtra("serializableImgData");
        loadType = intent.getStringExtra("load_type");
        // Falls back to the static size from a previous run when the editor sent no size.
        glWidth = intent.getIntExtra("glWidthEditor", savedGlWidth);
        glHeight = intent.getIntExtra("glHeightEditor", savedGlHeight);
        initialRenderTime = intent.getFloatExtra("editorRenderTime", 0);
        initialClipIndex = intent.getIntExtra("editorClipIndex", 0);
        // The deep copy runs concurrently with view setup, so originalFxList may still be
        // unassigned until the thread ends.
        backupThread = new Thread(){
            @Override
            public void run(){
                originalFxList = new ArrayList<FxItemEntity>();
                if (mediaDatabase.getFxU3DEntityList() != null){
                    originalFxList.addAll(ClipCopier.deepCopyList(mediaDatabase.getFxU3DEntityList()));
                }
            }
        };
        backupThread.start();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        initViews();
        initInvalidateHandler();
        popupDelayMs = getResources().getInteger(R.integer.popup_delay_time);
        Tools.init();
    }

    private int popupDelayMs;

    /**
     * 初始化Handler,控制时间轴重绘
     */
    private void initInvalidateHandler() {
        // Keeps timeline redraws on the main thread. FxTimelineView sends message 10 through this
        // handler, and any other code is ignored.
        invalidateHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 10: {
                        fxTimeline.invalidate();
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        if (hasChanges) {
            showDiscardDialog();
        } else {
            exitEditor(false);
        }
    }

    private void showDiscardDialog() {
        // The first click listener closes and keeps the edits, and the second closes and restores
        // the backup. The key listener only dismisses the dialog and returns false, so the key
        // event is not consumed.
        DialogUtils.createTipDialogWithKey(this,
                "",
                getString(R.string.discard_all_operations),
                false, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitEditor(true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitEditor(false);
                    }
                }, new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        dialog.dismiss();
                        return false;
                    }
                },
                true);
    }

    private void initViews() {

        previewFrame = (FrameLayout) findViewById(R.id.conf_preview_container);
        previewButton = (Button) findViewById(R.id.conf_btn_preview);
        muteButton = (Button) findViewById(R.id.bt_video_sound_mute);
        muteButton.setVisibility(View.INVISIBLE);
        textLengthLabel = (TextView) findViewById(R.id.conf_text_length);
        volumeLayout = (LinearLayout) findViewById(R.id.conf_ln_seek_volume);
        videoVolumeText = (TextView) findViewById(R.id.conf_volume_video);

        videoVolumeText.setText("0%");
        musicVolumeText = (TextView) findViewById(R.id.conf_volume_music);
        volumeSeekBar = (SeekBar) findViewById(R.id.conf_volume_seek);
        seekTimeText = (TextView) findViewById(R.id.conf_text_seek);
        fxTimeline = (FxTimelineView) findViewById(R.id.conf_timeline_view);
        addMusicButton = (ImageButton) findViewById(R.id.conf_add_music);
        deleteMusicButton = (ImageButton) findViewById(R.id.conf_del_music);
        cancelMusicButton = (ImageButton) findViewById(R.id.conf_cancel_music);

        // Width matches the parent and height is screenWidth, which makes the preview area square
        // regardless of the slideshow's aspect ratio.
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth);
        previewFrame.setLayoutParams(lps);

        glContainer = (RelativeLayout) findViewById(R.id.conf_rl_fx_openglview);
        previewContainer = (FrameLayout) findViewById(R.id.fl_preview_container_common);

        ControlClickListener controlClickListener = new ControlClickListener();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getText(R.string.editor_fx));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_cross_white);

        previewFrame.setOnClickListener(controlClickListener);
        previewButton.setOnClickListener(controlClickListener);
        addMusicButton.setOnClickListener(controlClickListener);
        deleteMusicButton.setOnClickListener(controlClickListener);
        cancelMusicButton.setOnClickListener(controlClickListener);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        muteButton.setOnClickListener(controlClickListener);
        addMusicButton.setEnabled(false);
        volumeSeekBar.setEnabled(false);
        deleteMusicButton.setEnabled(false);

        // Created before the timeline listener is set and before resetGlView, which needs it for
        // VideoPlayer and ClipTimeline.
        handler = new PlaybackHandler();
        fxTimeline.setOnTimelineListener(this);

        seekTimeText.setText("" + SystemUtility.getTimeMinSecFormt(0));

        /* 时长按钮 */
        durationButton = (Button) findViewById(R.id.bt_duration_selection);
        // Opening the duration dialog is blocked while a sound effect is being auditioned.
        durationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAddingFx) {
                    showDurationPopup();
                }
            }
        });

        /* 特效的选中框控制 */
        freePuzzleView = (FreePuzzleView) findViewById(R.id.freepuzzleview_conf_fx);
        // Translates gestures on the selection box into effect fields: position, scale, rotation,
        // matrix and movement track. Each change posts a refresh message so the render follows the
        // finger.
        freePuzzleView.setTouchListener(new FreePuzzleView.FreePuzzleTouchListener() {
            @Override
            public void onCellChanged(int type, Matrix matrix, float downX, float downY, float scale, float curX, float curY, float[] mark, float posX, float posY, float rotateRest, double rotation, float angle, boolean render) {
                switch (type) {
                    //双指缩放、旋转
                    case 3: {
                        // Type 3 stores scale, rotation and cell size, then sends message 48,
                        // which re-renders all effects instead of just curFx.
                        if (curFx != null) {
                            if (freePuzzleView.getTokenList() != null) {
                                PuzzleCell token = freePuzzleView.getTokenList().getSelectedCell();
                                if (token != null) {
                                    curFx.rotate_init = token.initRotation;
                                    PointF pointF = token.getScaledSize(matrix);
                                    curFx.cellWidth = pointF.x;
                                    curFx.cellHeight = pointF.y;
                                }
                            }

                            // Scale is relative to the value saved at touch-down. For example,
                            // base 1.2 and gesture scale 1.5 give fxScale 1.8, and a second pinch
                            // starts again from the new saved base.
                            curFx.fxScale = fxScaleBase * scale;
                            Logger.logInfo("", "CENTER_ROTATE scale_sx: " + scale + " | subtitleScale2: " + curFx.fxScale + " | curFx.cellWidth:" + curFx.cellWidth);
                            matrix.getValues(curFx.matrix_value);
                            Logger.logInfo("xxw1","curFx.cellWidth:" + curFx.cellWidth);
                            if (type == 3) {
                                Logger.logInfo("Text", "rotationChange:" + rotateRest);
                                curFx.rotate_rest = rotateRest;
                            }
                            Message msg = new Message();
                            msg.what = 48;
                            handler.sendMessage(msg);
                        }
                        break;
                    }
                    //单指触摸拖动
                    case 1: {
                        // With no current effect, the effect under the cursor is used. The ms
                        // value is the player's render time in seconds times 1000, for example
                        // 3.25 s becomes 3250.
                        if (curFx == null) {
                            curFx = fxTimeline.findEntityAt((int) (glPlayer.getRenderTime() * 1000));
                            Logger.logInfo("xxw3", "curFx is null 找不到字幕");
                            if (curFx == null){
                                break;
                            }
                        }
                        if (isDragging) {
                            /**实时录制 当前的拖动点位置 **/
                            int size = dragMoveList.size();
                            // Recording builds back-to-back segments. The first spans
                            // dragStartTime to now; each later one spans the previous end to now.
                            // For example, a start at 2.0 s with moves at 2.3 and 2.6 gives
                            // [2.0,2.3] and [2.3,2.6]. If the effect already had a track, new
                            // segments are also appended to it live; otherwise the whole list is
                            // merged when recording ends.
                            if (size == 0) {
                                currentMoveEntity = new FxMoveDragEntity(dragStartTime, glPlayer.getRenderTime(), posX, posY);
                                dragMoveList.add(currentMoveEntity);
                            } else {
                                float renderTime = glPlayer.getRenderTime();
                                // A render time of 0 is skipped, so no segment is recorded that
                                // ends at time 0.
                                if (renderTime > 0) {
                                    currentMoveEntity = new FxMoveDragEntity(dragMoveList.get(size - 1).endTime, renderTime, posX, posY);
                                    dragMoveList.add(currentMoveEntity);
                                    if (curFx.moveDragList.size() > 0)
                                        curFx.moveDragList.add(currentMoveEntity);
                                }
                            }
                        } else {
                            /** 画面暂停状态移动点位置**/
                            int size = curFx.moveDragList.size();
                            // While paused, the segment covering the render time takes the new
                            // point. A time before the first segment edits the first one, a time
                            // past the last edits the last one. The scan stops once segments start
                            // after the render time.
                            if (size > 0) {
                                float renderTime = glPlayer.getRenderTime();
                                FxMoveDragEntity firstEntiy = curFx
                                        .moveDragList.get(0);
                                if (renderTime <= firstEntiy.startTime) {
                                    firstEntiy.posX = posX;
                                    firstEntiy.posY = posY;
                                } else {
                                    FxMoveDragEntity lastEntiy = curFx
                                            .moveDragList.get(size - 1);
                                    if (renderTime >= lastEntiy.endTime) {
                                        lastEntiy.posX = posX;
                                        lastEntiy.posY = posY;
                                    } else {
                                        for (FxMoveDragEntity findMoveDragEntity : curFx.moveDragList) {
                                            if (renderTime >= findMoveDragEntity.startTime &&
                                                    renderTime < findMoveDragEntity.endTime) {
                                                findMoveDragEntity.posX = posX;
                                                findMoveDragEntity.posY = posY;
                                            } else if (findMoveDragEntity.startTime > renderTime)
                                                break;
                                        }
                                    }
                                }
                            }
                        }

                        // Offsets are truncated to whole pixels even though the fields are floats.
                        // Message 49 re-renders only curFx.
                        matrix.getValues(curFx.matrix_value);
                        curFx.offset_x = (int) posX;
                        curFx.offset_y = (int) posY;

                        Message msg = new Message();
                        msg.what = 49;
                        handler.sendMessage(msg);
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onUpDateChanged(int type, Matrix matrix, float downDistance, float downDistance2, float curDistance, float posX, float posY,
                                          boolean isOneFinger, boolean isTwoFinger) {
                hasChanges = true;
                if (curFx != null && type != 3) {
                    if (isDragging) {
                        isDragging = false;
                        freePuzzleView.hideDragTrack();
                        fxTimeline.setIsDragSelect(false);
                        if (glPlayer.isPlaying()) {
                            glPlayer.pause();
                        }
                        /* 结束录制：记录最后一个点的位置，并更新特效的结束时间 */
                        if (dragMoveList != null && dragMoveList.size() > 0) {
                            // Closes the track with a last segment from the previous end to now.
                            // That end is forced to at least 0.5 s after the effect start: with
                            // the start at 3.0 s and the render at 3.2 s, the end becomes 3.5 s.
                            float renderTime = glPlayer.getRenderTime();
                            if (renderTime > 0) {
                                currentMoveEntity = new FxMoveDragEntity(0, renderTime, posX, posY);
                                currentMoveEntity.startTime = dragMoveList.get(dragMoveList.size() - 1).endTime;
                                if (currentMoveEntity.endTime - curFx.startTime < 0.5f) {
                                    currentMoveEntity.endTime = curFx.startTime + 0.5f;
                                }
                                dragMoveList.add(currentMoveEntity);

                            } else {
                                currentMoveEntity = dragMoveList.get(dragMoveList.size() - 1);
                            }
                            // The effect end becomes whichever is later, the recorded end or the
                            // end it had before the long press, so recording never shortens an
                            // effect.
                            if (currentMoveEntity.endTime >= dragEndLimit)
                                curFx.endTime = currentMoveEntity.endTime;
                            else
                                curFx.endTime = dragEndLimit;
                            curFx.gVideoEndTime = (int) (curFx.endTime * 1000);
                            if (curFx.moveDragList.size() > 0) {
                                curFx.moveDragList.add(currentMoveEntity);
                            } else {
                                // When the effect had no earlier track, the whole recording
                                // becomes its track; otherwise only the final segment is added,
                                // since earlier ones were appended live.
                                curFx.moveDragList.addAll(dragMoveList);
                            }
                        } else {
                            curFx.endTime = dragEndLimit;
                            curFx.gVideoEndTime = (int) (curFx.endTime * 1000);
                        }
                        dragMoveList = null;
                        currentMoveEntity = null;
                        // The 100 ms delay lets the pause settle before seeking to 1 ms before the
                        // new end. The cell's time range is then updated to match the stretched
                        // effect.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                float renderTime = curFx.endTime - 1f / 1000;
                                seekToTime(renderTime);
                                fxTimeline.setCursorMsec((int) (renderTime * 1000), false);
                                seekTimeText.setText(SystemUtility.getTimeMinSecFormt((int) (renderTime * 1000)));
                                PuzzleCell token = freePuzzleView.getTokenList().getSelectedCell();
                                if (token != null)
                                    token.setTimeRange(curFx.gVideoStartTime, curFx.gVideoEndTime);
                                applyFreeCellMatrix(false);
                            }
                        }, 100);
                    } else {
                        /**移动改变位置逻辑**/
                        int size = curFx.moveDragList.size();
                        // Same segment lookup as the paused branch of onCellChanged, so lifting
                        // the finger without recording edits the track point at the cursor.
                        if (size > 0) {
                            float renderTime = glPlayer.getRenderTime();
                            FxMoveDragEntity firstEntiy = curFx
                                    .moveDragList.get(0);
                            if (renderTime <= firstEntiy.startTime) {
                                firstEntiy.posX = posX;
                                firstEntiy.posY = posY;
                            } else {
                                FxMoveDragEntity lastEntiy = curFx
                                        .moveDragList.get(size - 1);
                                if (renderTime >= lastEntiy.endTime) {
                                    lastEntiy.posX = posX;
                                    lastEntiy.posY = posY;
                                } else {
                                    for (FxMoveDragEntity findMoveDragEntity : curFx.moveDragList) {
                                        if (renderTime >= findMoveDragEntity.startTime &&
                                                renderTime < findMoveDragEntity.endTime) {
                                            findMoveDragEntity.posX = posX;
                                            findMoveDragEntity.posY = posY;
                                        } else if (findMoveDragEntity.startTime > renderTime) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    curFx.offset_x = (int) posX;
                    curFx.offset_y = (int) posY;
                    matrix.getValues(curFx.matrix_value);
                    // Single-finger gestures already refreshed through onCellChanged, so only
                    // other gestures post message 49 here.
                    if (!isOneFinger) {
                        Message msg = new Message();
                        msg.what = 49;
                        handler.sendMessage(msg);
                    }
                }
            }

            @Override
            public void onMoveDragStateChanged(boolean isLongPressed) {
                if (curFx != null && glPlayer != null && clipTimeline != null) {
                    fxScaleBase = curFx.fxScale;
                    if (isLongPressed) {
                        dragMoveList = new ArrayList<>();
                        // dragEndLimit remembers the pre-recording end so the finished effect is
                        // never shorter than before.
                        dragStartTime = glPlayer.getRenderTime();
                        dragEndLimit = curFx.endTime;
                        if (curFx.moveDragList.size() > 0) {
                            List<FxMoveDragEntity> newMoveDragList = new ArrayList<FxMoveDragEntity>();
                            for (FxMoveDragEntity findMoveDragEntity : curFx.moveDragList) {
                                // Segments starting after the press end the scan, since a later
                                // start implies a later end. Everything after the press point is
                                // dropped and re-recorded.
                                if (findMoveDragEntity.startTime <= dragStartTime) {
                                    newMoveDragList.add(findMoveDragEntity);
                                } else if (findMoveDragEntity.endTime > dragStartTime)
                                    break;
                            }
                            // Recording resumes from the end of the last kept segment. With none
                            // kept, the effect's static offset is reset to the box centre.
                            if (newMoveDragList.size() > 0)
                                dragStartTime = newMoveDragList.get(newMoveDragList.size() - 1).endTime;
                            else {
                                if (freePuzzleView.getTokenList() != null) {
                                    if (freePuzzleView.getTokenList().getSelectedCell() != null) {
                                        PuzzleCell token = freePuzzleView.getTokenList().getSelectedCell();
                                        PointF pointF = token.getCenter();
                                        curFx.offset_x = pointF.x;
                                        curFx.offset_y = pointF.y;
                                    }
                                }
                            }
                            curFx.moveDragList = newMoveDragList;
                        }
                        // Ends 10 ms before the total duration so the effect stays inside the
                        // timeline while it is extended for recording.
                        curFx.endTime = clipTimeline.getMediaData().getTotalDuration() - 1f / 100;
                        Message msg = new Message();
                        msg.what = 49;
                        handler.sendMessage(msg);
                        if (!glPlayer.isPlaying()) {
                            glPlayer.play();
                        }
                        isDragging = true;
                    }
                }
            }

            @Override
            public void onTouchDown() {
                if (curFx != null) {
                    fxScaleBase = curFx.fxScale;
                    fxOffsetXBackup = curFx.offset_x;
                    fxOffsetYBackup = curFx.offset_y;
                }
            }

            @Override
            public void onDoubleTap() {
                if (isDragging) {
                }
            }

            @Override
            public void onTouchAt(float x, float y) {
                /* 根据位置选择选中的特效 */
                if (curFx != null && glPlayer != null && freePuzzleView.getTokenList() != null) {
                    float render_time = glPlayer.getRenderTime();
                    PuzzleCell token = freePuzzleView.getTokenList().findCellAtPoint(3, curFx.id, (int) (render_time * 1000), x, y);
                    if (token != null) {
                        if (curFx.id != token.textId) {
                            curFx.fxIsFadeShow = 0;
                            curFx = fxTimeline.findEntityById(token.textId);
                            if (curFx != null) {
                                curFx.fxIsFadeShow = 1;
                                fxTimeline.setCurFxU3DEntity(curFx);
                                freePuzzleView.getTokenList().selectCell(3, curFx.id);

                                // When the effect was positioned for a different preview size, one
                                // extra matrix pass runs before the first initialised selection.
                                // The pass with true always follows and also posts message 48.
                                if (!isTokenInitialized && (curFx.fxModifyViewWidth != glWidth || curFx.fxModifyViewHeight != glHeight)) {
                                    applyFreeCellMatrix(false);
                                }

                                applyFreeCellMatrix(true);
                                isTokenInitialized = true;
                                freePuzzleView.setIsDrawShow(true);
                                mediaDatabase.updateFxSort(curFx);
                            }
                        }
                    }
                }
            }

            @Override
            public void onDragSelectChanged(boolean isDragged) {
                fxTimeline.setIsDragSelect(isDragged);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_config_editor_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            result = true;
        } else if (id == R.id.action_next_tick) {
            exitEditor(true);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Cleared 400 ms after the effect popup opens and restored on dismiss, so the tick cannot be
     * used while choosing a material.
     */
    private boolean actionNextVisible = true;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (actionNextVisible) {
            menu.findItem(R.id.action_next_tick).setVisible(true);
        } else {
            menu.findItem(R.id.action_next_tick).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isRestarted = true;
    }

    private boolean isRestarted;

    @Override
    protected void onPause() {
        super.onPause();
        isActivityActive = false;
        if (glPlayer != null && glPlayer.isPlaying()) {
            wasPlayingOnPause = true;
            glPlayer.pause();
            glPlayer.pauseVideo();
            pauseSoundPlayback();
        } else {
            wasPlayingOnPause = false;
        }
    }

    boolean wasPlayingOnPause = false;

    @Override
    public void onResume() {
        super.onResume();

        VideoEditorApplication.getInstance().currentActivity = this;

        if (wasPlayingOnPause) {
            wasPlayingOnPause = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    glPlayer.play();
                    glPlayer.startVideo();
                    resumeSoundPlayback();
                    previewButton.setVisibility(View.GONE);
                }
            }, 800);
        }
        if (glPlayer != null) {
            glPlayer.setActive(true);
        }

        reloadMaterialList();
    }

    private boolean isPlaybackPending = true;

    private void syncVideoToTime(final float renderTime) {
        // Moves the video decoder to the current timeline point. The clip is chosen from
        // renderTime, while the offset uses the player's render time minus the clip start plus the
        // trim start. For example, a clip starting at 4.0 s with trim 1.5 s and a render time of
        // 5.0 s gives 2.5 s, so seekVideo(2510) is called. Image clips return without touching the
        // decoder.
        if (glPlayer == null || clipTimeline == null) {
            return;
        }

        final int tmp_cur_clip_index = clipTimeline.getClipIndexByTime(renderTime);
        final ArrayList<MediaClipEntity> clipArray = clipTimeline.getMediaData().getClipList();
        if (null == clipArray) {
            return;
        }

        Logger.logInfo("ClearVideoPath", "EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED tmp_cur_clip_index:" + tmp_cur_clip_index);
        final MediaClipEntity clip = clipArray.get(tmp_cur_clip_index);
        if (clip.type == MediaType.Image) {
            return;
        }

        final float localCurrentTime = glPlayer.getRenderTime() - clip.gVideoClipStartTime;
        final float curSeekTime = localCurrentTime + clip.trimStartTime;

        Logger.logInfo("ConfigFxActivity", "prepared===" + glPlayer.getRenderTime() + "===" + clip.gVideoClipStartTime + "===" + clip.trimStartTime);
        // Positions within 0.1 s of the file start are not sought. startVideo is still posted
        // after any seek, since both go through the same queue.
        if (curSeekTime > 0.1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo("Seek", "seekVideo EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED 2: ~");
                    glPlayer.seekVideo((int) (curSeekTime * 1000) + 10);
                }
            }, 0);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (glPlayer != null)
                    glPlayer.startVideo();
            }
        }, 0);
    }

    /**
     * Single message switch shared by the player, the clip timeline and this activity. Every case
     * is skipped until both glPlayer and clipTimeline exist. The codes handled are 0, 3, 8, 26,
     * 48, 49, 50 and 51.
     */
    private class PlaybackHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (glPlayer == null || clipTimeline == null) {
                return;
            }

            switch (msg.what) {
                /* 播放结束 */
                case 0: {
                    // When a sound audition reaches the end, the cursor returns to the effect
                    // start. A re-check 250 ms later fixes the cursor if the timeline moved it in
                    // the meantime.
                    if (isAddingFx && curFx != null) {
                        isAddingFx = false;
                        pauseSoundPlayback();
                        seekToTime(curFx.startTime);
                        final int pos = (int)(curFx.startTime * 1000);
                        fxTimeline.setCursorMsec(pos, true);
                        seekTimeText.setText(SystemUtility.getTimeMinSecFormt(pos));
                        isOperating = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            if (fxTimeline.getMsecForTimeline() != pos){
                                fxTimeline.setCursorMsec(pos, false);
                                updateFxControls(curFx, false);
                            }
                            }
                        }, 250);
                    } else {
                        // When playback ends during a recording, the track is finalised, the
                        // effect is extended to 10 ms before the end, the box is hidden and a
                        // toast explains that recording stopped.
                        if (isDragging) {
                            isDragging = false;
                            freePuzzleView.setVisibility(View.GONE);
                            if (curFx.moveDragList.size() > 0) {
                                if (currentMoveEntity != null)
                                    curFx.moveDragList.add(currentMoveEntity);
                            } else {
                                curFx.moveDragList.addAll(dragMoveList);
                            }
                            curFx.endTime = clipTimeline.getMediaData().getTotalDuration() - 1f / 100;
                            curFx.gVideoEndTime = (int) (curFx.endTime * 1000);
                            freePuzzleView.finishDragTrack();
                            PuzzleCell token = freePuzzleView.getTokenList().getSelectedCell();
                            if (token != null)
                                token.setTimeRange(curFx.gVideoStartTime, curFx.gVideoEndTime);
                            ToastHelperV2.showResId(R.string.move_drag_video_play_stop);
                            dragMoveList = null;
                            currentMoveEntity = null;
                        }
                        // After playback the player resets to the start. The effect at time 0
                        // becomes current, and its box is shown only when its fxType is 3.
                        isAddingFx = false;
                        glPlayer.resetPlayback();
                        previewButton.setVisibility(View.VISIBLE);
                        freePuzzleView.setVisibility(View.VISIBLE);
                        curFx = fxTimeline.findEntityAt(0);
                        if (curFx != null && curFx.fxType == 3) {
                            freePuzzleView.getTokenList().selectCell(3, curFx.id);
                            applyFreeCellMatrix(true);
                            showFxOverlay = true;
                            freePuzzleView.setIsDrawShow(true);
                        } else {
                            freePuzzleView.setIsDrawShowAll(false);
                        }
                        fxTimeline.hideSelection = false;
                        fxTimeline.setCurFxU3DEntity(curFx);
                        updateFxControls(curFx, true);
                        if (soundService != null) {
                            soundService.seekTo(0, false);
                        }
                    }
                    break;
                }
                /* 播放时间更新 */
                case 3: {
                    // Time update. The player sends seconds; values one ms short of the total are
                    // snapped to the total so the label can show the full length. For example, a
                    // total of 12.5 s and a current time of 12.499 s give 12499, which becomes
                    // 12500.
                    Bundle bundle = msg.getData();
                    final float curTime = bundle.getFloat("cur_time");
                    float total_time = bundle.getFloat("total_time");
                    int pos = (int) (curTime * 1000);
                    if (pos == ((int) (total_time * 1000)) - 1) {
                        pos = (int) (total_time * 1000);
                    }

                    // The sound service follows every tick so effect sounds stay aligned with the
                    // picture.
                    if (soundService != null) {
                        soundService.updatePosition(pos);
                    }

                    Logger.logInfo(TAG, "FX_STATE_PLAY_UPDATE_CURRENT_TIME=======>" + curTime + "--->" + pos);
                    seekTimeText.setText("" + SystemUtility.getTimeMinSecFormt(pos));
                    // A time of 0 means playback wrapped to the start. Sound stops if the player
                    // is idle, and the cursor goes either to the auditioned effect's start or to 0
                    // with the video resynced.
                    if (curTime == 0) {
                        if (!glPlayer.isPlaying()) {
                            if (soundService != null) {
                                soundService.stopPlay();
                            }
                        }

                        if (isAddingFx && curFx != null) {
                            isAddingFx = false;
                            isOperating = false;
                            glPlayer.pause();
                            seekToTime(curFx.startTime);
                            fxTimeline.setCursorMsec((int) (curFx.startTime * 1000), false);
                            seekTimeText.setText("" + SystemUtility.getTimeMinSecFormt((int) (curFx.startTime * 1000)));

                        } else {
                            isAddingFx = false;
                            fxTimeline.setCursorMsec(0, false);
                            seekTimeText.setText(SystemUtility.getTimeMinSecFormt(0));
                            FxItemEntity fxEntity = fxTimeline.selectEntityAtCursor(true);
                            updateFxControls(fxEntity, false);
                            syncVideoToTime(curTime);
                        }
                    } else {
                        // While playing, the cursor tracks time. The selection follows the effect
                        // under the cursor, except during an audition, which pauses at the effect
                        // end or within 0.1 s of the total.
                        if (glPlayer.isPlaying()) {
                            fxTimeline.setCursorMsec(pos, false);

                            /* 正在试听新加的音效时，播放到特效结束处后回到特效开始处 */
                            if (isAddingFx && curFx != null) {
                                if (curTime >= curFx.endTime || (curTime >= total_time - 0.1f)) {
                                    isAddingFx = false;
                                    glPlayer.pause();
                                    pauseSoundPlayback();
                                    seekToTime(curFx.startTime);
                                    fxTimeline.setCursorMsec((int) (curFx.startTime * 1000), true);
                                    isOperating = false;
                                }
                            } else {
                                FxItemEntity fxEntity = fxTimeline.selectEntityAtCursor(false);
                                updateFxControls(fxEntity, false);
                            }
                        }
                    }

                    if (!isAddingFx) {
                        // On a clip boundary the decoder is reset. Video to image stops the video
                        // and clears its path, image to image clears the path, and changes
                        // involving a new video are left to the player.
                        int tmp_cur_clip_index = Integer.valueOf(clipTimeline.getClipIndexByTime(curTime));
                        if (lastClipIndex != tmp_cur_clip_index) {
                            ArrayList<MediaClipEntity> clipArray = clipTimeline.getMediaData().getClipList();
                            if (lastClipIndex >= 0 && clipArray.size() - 1 >= lastClipIndex &&
                                    tmp_cur_clip_index >= 0 && clipArray.size() - 1 >= tmp_cur_clip_index) {
                                MediaClipEntity lastClip = clipArray.get(lastClipIndex);
                                MediaClipEntity currentClip = clipArray.get(tmp_cur_clip_index);

                                if (lastClip.type == MediaType.Video && currentClip.type == MediaType.Image) {
                                    glPlayer.stopVideo();
                                    glPlayer.resetVideoFilePath();
                                } else if (lastClip.type == MediaType.Image && currentClip.type == MediaType.Image) {
                                    glPlayer.resetVideoFilePath();
                                }
                            }
                            lastClipIndex = tmp_cur_clip_index;
                        }
                    }
                    break;
                }
                case 8: {
                    // Sent by resetGlView. Once first focus is done, the timeline loads the
                    // database and prepares from time 0, and an audition in progress restarts.
                    if (isWindowFocusHandled) {
                        clipTimeline.setMediaDatabase(mediaDatabase);
                        clipTimeline.prepare(true, 0);
                        glPlayer.setPlayMode(1);
                        isOperating = false;
                        if (isAddingFx) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    glPlayer.play();
                                    resumeSoundPlayback();
                                }
                            });
                        }
                    }
                    break;
                }
                case 26: {
                    // The state flag is read but unused; the decoder is simply resynced to the
                    // render time.
                    msg.getData().getBoolean("state");
                    syncVideoToTime(glPlayer.getRenderTime());
                    break;
                }
                case 48: {
                    // Full re-render of every effect; it is dropped if a refresh is already
                    // running.
                    if (!isUpdating && clipTimeline != null) {
                        isUpdating = true;
                        clipTimeline.refreshFx(mediaDatabase);
                        isUpdating = false;
                        isOperating = false;
                    }
                    break;
                }
                case 49: {
                    // Re-renders only curFx when one is set, which costs less than message 48
                    // during drags.
                    if (!isUpdating && clipTimeline != null) {
                        isUpdating = true;
                        if (curFx == null) {
                            clipTimeline.refreshFx(mediaDatabase);
                        } else {
                            clipTimeline.refreshFx(mediaDatabase, curFx.id, false);
                        }
                        isUpdating = false;
                        isOperating = false;
                    }
                    break;
                }
                case 50: {
                    // The refresh runs on a worker thread behind a loading dialog. The dialog is
                    // closed through dismissLoadingDialog because that call happens off the main
                    // thread.
                    if (loadingDialog == null) {
                        loadingDialog = LoadingDialog.create(ConfigFxActivity.this);
                    }
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (curFx == null) {
                                clipTimeline.refreshFx(mediaDatabase);
                            } else {
                                clipTimeline.refreshFx(mediaDatabase, curFx.id, false);
                            }
                            isOperating = false;
                            if (isAddingFx) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        glPlayer.play();
                                        resumeSoundPlayback();
                                    }
                                });
                            }
                            dismissLoadingDialog();
                        }
                    }).start();
                    break;
                }
                case 51: {
                    // msg.obj carries the removed effect's id and the refresh is told to drop it.
                    // isUpdating is cleared here because this path skips the guard.
                    int id = (Integer) msg.obj;
                    clipTimeline.refreshFx(mediaDatabase, id, true);
                    isUpdating = false;
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onEntitySelected(FxItemEntity fxItem) {
        updateFxControls(curFx, false);

    }

    @Override
    public void onCursorMoved(float time) {
        showFxOverlay = false;

        int msec = fxTimeline.positionToMsec(time);
        Logger.logInfo(TAG, "================>" + msec);
        seekTimeText.setText(""
                + SystemUtility.getTimeMinSecFormt(msec));
        if (glPlayer != null) {
            glPlayer.setSeeking(true);
        }
        seekToTimelineMsec(msec);
    }

    private float totalDurationSec = 0;

    @Override
    public void onTimelineTouched(FxTimelineView obj) {
        if (glPlayer == null || clipTimeline == null) {
            /* Do nothing */
        } else {
            totalDurationSec = clipTimeline.getMediaData().getTotalDuration();
            if (glPlayer.isPlaying()) {
                glPlayer.pause();

                isAddingFx = false;

                if (soundService != null) {
                    soundService.pausePlay();
                }

                previewButton.setVisibility(View.VISIBLE);
            }

            if (durationButton.getVisibility() != View.GONE) {
                durationButton.setVisibility(View.GONE);
            }

            if (freePuzzleView != null) {
                showFxOverlay = false;
                freePuzzleView.setIsDrawShowAll(false);
            }
        }
    }

    @Override
    public void onSeek(boolean isFxOrMusic, float time) {
        Logger.logInfo("xxw2", "onTouchTimelineUp:" + isFxOrMusic);
        if (isFxOrMusic) {
            curFx = mediaDatabase.findFxCell(time);
            /* 松手后定位到特效靠近的一端 */
            if (curFx != null &&
                    curFx.fxType == 2) {
                // The float times are rebuilt from the ms fields, which the timeline view edits,
                // so both forms agree.
                curFx.startTime = curFx.gVideoStartTime / 1000.0f;
                curFx.endTime = curFx.gVideoEndTime / 1000.0f;

                float time2;
                if (time >= (curFx.startTime + curFx.endTime) / 2.0f) {
                    time2 = curFx.endTime - 1f / 1000;
                } else {
                    time2 = curFx.startTime + 1f / 1000;
                }

                seekToTime(time2);

                fxTimeline.setCursorMsec((int) (time2 * 1000), false);
                seekTimeText.setText(SystemUtility.getTimeMinSecFormt((int) (time2 * 1000)));

                selectedToken = freePuzzleView.getTokenList().findCellAtTime(3, (int) (time * 1000));
            }
        } else {
            // Releasing on plain video clears the cached box and picks whichever effect covers the
            // current render time.
            selectedToken = null;
            if (glPlayer != null) {
                float render_time = glPlayer.getRenderTime();
                curFx = mediaDatabase.findFxCell(render_time);
                seekToTime(render_time);
            }
        }

        if (curFx != null &&
                curFx.fxType == 2) {
            freePuzzleView.setVisibility(View.VISIBLE);
            freePuzzleView.getTokenList().selectCell(3, curFx.id);
            showFxOverlay = true;
            freePuzzleView.setIsDrawShow(true);
            // The box matrix is reapplied only when a box was found in the effect branch above.
            if (selectedToken != null) {
                selectedToken = freePuzzleView.getTokenList().getSelectedCell();
                if (selectedToken != null) {
                    applyFreeCellMatrix(false);
                }
            }
            Message msg = new Message();
            msg.what = 49;
            handler.sendMessage(msg);
            mediaDatabase.updateFxSort(curFx);
        }

        isAddingFx = false;
        updateFxControls(curFx, true);
        selectedFxId = 0;
        // After 200 ms the sound service seeks to the final position and the seeking flag is
        // cleared, so the player has settled first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (soundService != null) {
                    soundService.seekTo((int) (glPlayer.getRenderTime() * 1000), glPlayer.isPlaying());
                }
                glPlayer.setSeeking(false);
            }
        }, 200);
    }

    @Override
    public void onEntitySlide(int type, FxItemEntity fxItem) {
        float render_time;
        if (type == 0) {
            if (fxItem.fxType == 3) {
                if (selectedToken != null)
                    selectedToken.setTimeRange(fxItem.gVideoStartTime, fxItem.gVideoEndTime);
            }
            render_time = fxItem.gVideoStartTime / 1000.0f;
            seekTimeText.setText(SystemUtility.getTimeMinSecFormt((int) (render_time * 1000)));
        } else {
            if (fxItem.fxType == 3) {
                if (selectedToken != null)
                    selectedToken.setTimeRange(fxItem.gVideoStartTime, fxItem.gVideoEndTime);
            }
            render_time = fxItem.gVideoEndTime / 1000.0f;
            fxItem.endTime = 1.0f + render_time;
            seekTimeText.setText(SystemUtility.getTimeMinSecFormt(fxItem.gVideoEndTime));
            if (render_time >= totalDurationSec)
                render_time = totalDurationSec - 1f / 1000;
        }

        hasChanges = true;
        showFxOverlay = true;
        Message msg = new Message();
        msg.what = 49;
        handler.sendMessage(msg);

        seekToTime(render_time);
    }

    @Override
    public void onEntityDragged(int dragType, FxItemEntity fxItem) {
        if (glPlayer == null || clipTimeline == null) {
            return;
        }

        float render_time = 0;

        if (dragType == 0) {
            int clipIndex = seekToTime(fxItem.gVideoStartTime / 1000.0f);
            MediaClipEntity clip = clipTimeline.getClip(clipIndex);
            // Only for the first effect in the list, and only over a video clip, the start comes
            // from the decoder position mapped to timeline time.
            if (clip != null && clip.type == MediaType.Video && mediaDatabase.getFxU3DEntityList().indexOf(fxItem) == 0) {
                int tmp_time = MediaPin.getVideoPosition();
                Logger.logInfo("Music", "ConfigMusicActivity onTouchThumbUp curPlayingTime:" + tmp_time + " render_time:" + glPlayer.getRenderTime() * 1000);
                // Decoder ms plus (clip start minus trim start). For example, decoder 3200 ms with
                // a clip start of 5.0 s and a trim of 2.0 s gives 6200 ms. The result is kept at
                // least 500 ms before the effect end and snapped to 0 when it is 20 ms or less.
                tmp_time += (int) ((clip.gVideoClipStartTime - clip.trimStartTime) * 1000);
                Logger.logInfo("Music", "ConfigMusicActivity onTouchThumbUp render_time:" + tmp_time);
                if (tmp_time >= fxItem.gVideoEndTime) {
                    tmp_time = fxItem.gVideoEndTime - 500;
                }
                if (tmp_time <= 20) {
                    tmp_time = 0;
                }

                glPlayer.setRenderTime(tmp_time / 1000.0f);

                fxItem.gVideoStartTime = tmp_time;

                seekToTime(tmp_time / 1000.0f);
            }

            if (fxItem.fxType == 3) {
                if (selectedToken != null)
                    selectedToken.setTimeRange(fxItem.gVideoStartTime, fxItem.gVideoEndTime);
            }

            render_time = fxItem.startTime = fxItem.gVideoStartTime / 1000.0f;

            /* update sound */
            if (fxItem.u3dFxSoundArr.size() > 0) {
                // Each non-looping sound keeps its offset and length: start = effect start +
                // fxStartTime, end = start + (end_time - start_time), capped at the effect end.
                // Looping sounds keep their end here.
                Iterator<SoundEntity2> iterator = fxItem.u3dFxSoundArr.iterator();
                while (iterator.hasNext()) {
                    SoundEntity2 soundEntity2 = iterator.next();
                    soundEntity2.gVideoStartTime = fxItem.gVideoStartTime + soundEntity2.fxStartTime;
                    if (soundEntity2.isLoop) {
                    } else {
                        soundEntity2.gVideoEndTime = soundEntity2.gVideoStartTime + (soundEntity2.end_time - soundEntity2.start_time);
                        if (soundEntity2.gVideoEndTime > fxItem.gVideoEndTime)
                            soundEntity2.gVideoEndTime = fxItem.gVideoEndTime;
                    }
                }
            }
        } else {
            // totalDurationSec comes from onTimelineTouched, so the clamp uses the length captured
            // when the drag began.
            if (fxItem.gVideoEndTime >= totalDurationSec * 1000 - 10) {
                fxItem.gVideoEndTime = (int) (clipTimeline.getMediaData().getTotalDuration() * 1000 - 10);
            }
            render_time = fxItem.endTime = fxItem.gVideoEndTime / 1000.0f;
            if (fxItem.fxType == 3) {
                if (selectedToken != null)
                    selectedToken.setTimeRange(fxItem.gVideoStartTime, fxItem.gVideoEndTime);
                freePuzzleView.getTokenList().selectCell(3, fxItem.id);
            }

            // Seeking 1 ms before the end shows a frame that still contains the effect.
            render_time -= 1f / 1000;
            seekToTime(render_time);

            /* update sound */
            if (fxItem.u3dFxSoundArr.size() > 0) {
                // A looping sound always ends with the effect; a one-shot sound is only cut when
                // it would run past the new end.
                Iterator<SoundEntity2> iterator = fxItem.u3dFxSoundArr.iterator();
                while (iterator.hasNext()) {
                    SoundEntity2 soundEntity2 = iterator.next();
                    if (soundEntity2.isLoop == true) {
                        soundEntity2.gVideoEndTime = fxItem.gVideoEndTime;
                    } else if (soundEntity2.isLoop == false) {
                        if (soundEntity2.gVideoEndTime > fxItem.gVideoEndTime)
                            soundEntity2.gVideoEndTime = fxItem.gVideoEndTime;
                    }
                }
            }
        }

        if (fxItem != null && fxItem.fxType == 2) {
            freePuzzleView.setVisibility(View.VISIBLE);
            freePuzzleView.getTokenList().selectCell(3, fxItem.id);
            showFxOverlay = true;
            freePuzzleView.setIsDrawShow(true);
        }

        fxTimeline.setCursorMsec((int) (render_time * 1000), false);
        isAddingFx = false;
        Message msg = new Message();
        msg.what = 49;
        handler.sendMessage(msg);
        updateFxControls(fxItem, false);
        fxTimeline.setTimelineByMsec((int) (render_time * 1000));
        seekTimeText.setText(SystemUtility.getTimeMinSecFormt((int) (render_time * 1000)));
        selectedFxId = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logInfo(TAG, "xxw onSaveInstanceState===>");
        super.onSaveInstanceState(outState);
    }

    private boolean isActivityActive = false;

    private void seekToTimelineMsec(int msec) {
        // Paused seek driven by the cursor. It is skipped while playing or before the duration is
        // known. A value equal to the total is pulled back 1 ms so it falls inside the last clip,
        // and play mode -1 is set before seeking.
        if (glPlayer == null || clipTimeline == null || glPlayer.isPlaying() || totalDurationMsec == 0) {
            /* Do nothing */
        } else {
            if (msec == totalDurationMsec) {
                msec -= 1;
            }

            float renderTime = msec / 1000.0f;
            glPlayer.setRenderTime(renderTime);
            if (glPlayer.getPlayMode() != -1) {
                glPlayer.setPlayMode(-1);
            }

            ArrayList<MediaClipEntity> clipArray = clipTimeline.getMediaData().getClipList();
            if (clipArray != null) {
                int clipIndex = clipTimeline.getClipIndexByTime(renderTime);
                MediaClipEntity clip = clipArray.get(clipIndex);
                int videoSeekTime;
                if (clip.type == MediaType.Video) {
                    // The position in the video file is the trim start plus the time into the
                    // clip. Negative results are not sought.
                    float videoLocalTime = renderTime - clip.gVideoClipStartTime;
                    float videoCurCutTime = clip.trimStartTime + videoLocalTime;
                    if (videoCurCutTime >= 0) {
                        videoSeekTime = (int) (videoCurCutTime * 1000);
                        glPlayer.seekVideo(videoSeekTime);
                    }
                }
            }
        }
    }

    /**
     * 根据时间点定位当前视频
     *
     * @param time 渲染时间(秒)
     * @return 当前片段的索引
     */
    private int seekToTime(float time) {
        // Returns 0 when there is no player. Unlike seekToTimelineMsec, this uses the database
        // clip's ms trim start and the timeline's clip start, and it seeks whatever the play
        // state.
        int clipIndex = 0;
        if (glPlayer == null) {

        } else {
            glPlayer.setRenderTime(time);
            int curClipIndex = clipTimeline.getClipIndexByTime(time);
            clipIndex = curClipIndex;
            MediaClip curClip = mediaDatabase.getClip(curClipIndex);
            if (curClip != null) {
                if (curClip.mediaType == VideoEditData.VIDEO_TYPE) {
                    float videoLocalTime = time - clipTimeline.getClipStartTime(curClipIndex);
                    int videoCurCutTime = curClip.getTrimStartTime() + (int) (videoLocalTime * 1000);
                    glPlayer.seekVideo(videoCurCutTime);
                }
            }
        }
        return clipIndex;
    }

    private String loadType;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(TAG, "xxw onActivityResult>> resultCode:" + resultCode);
        switch (resultCode) {
            /* 从素材商店返回新的特效素材 */
            case 10: {

                if (!isAddingFx) {
                    isOperating = true;
                    List<FxItemEntity> fxEntityArr = mediaDatabase.getFxU3DEntityList();
                    int maxFxNum;
                    if (VideoEditorApplication.isProVersion()) {
                        maxFxNum = 20;
                    } else {
                        maxFxNum = 10;
                    }
                    // The cap is 20 effects when isProVersion() is true and 10 otherwise. At the
                    // cap a toast or purchase dialog is shown and nothing is added.
                    if (fxEntityArr != null && fxEntityArr.size() >= maxFxNum) {
                        if (VideoEditorApplication.isProVersion()) {
                            ToastHelperV2.showResIdWithDuration(R.string.fx_num_limit_pro, -1, Toast.LENGTH_LONG);
                        } else {
                            if (VideoEditorApplication.isChinaVersion()) {
                                ToastHelperV2.showResIdWithDuration(R.string.fx_num_limit, -1, Toast.LENGTH_LONG);
                            } else {
                                ProUpgradeDialogs.showBuyProDialog(activityContext, -1000001);
                            }
                        }
                        isOperating = false;
                        return;
                    }

                    int id = data.getIntExtra("apply_new_material_id", 0);

                    DownloadTask task = VideoEditorApplication.getInstance().getDownloadManager().database.getByMaterialId(id);
                    // The folder is the task's file path plus the material id followed by
                    // "material" and a trailing separator. For example, a path of /d and id 12
                    // give /d/12material/.
                    String u3dFxPath = task.sFilePath + File.separator + task.materialID + "material" + File.separator;

                    curFx = mediaDatabase.findFxCell(glPlayer.getRenderTime());
                    removeCurrentFx();
                    addFx(id, u3dFxPath);
                    isOperating = false;
                }

                break;
            }
            default:
                break;
        }
    }

    int gVideoStartTime = 0;
    int gVideoEndTime = 0;
    int mutedFlag = 0;
    int seekPosition = 0;
    float lastRenderTime = 0;
    private float touchDownTime = 0;
    int lastSelectedIndex = -1;
    private boolean ignoreSeek = false;

    /**
     * Creates an effect at the render time and inserts it into the timeline. It fails quietly when
     * the material has no duration and with a toast when there is no room. It may resize the
     * preview for the first effect, places type-2 boxes, and sets isAddingFx for sound effects so
     * they are auditioned.
     */
    public void addFx(int id, String u3dFxPath) {
        if(glPlayer == null ) {
            isOperating = false;
        }else {
            isAddingFx = false;
            float renderTime = glPlayer.getRenderTime();
            final FxItemEntity fxItem ;
            fxItem = new FxItemEntity();
            fxItem.fxId = id;
            fxItem.u3dFxPath = u3dFxPath;
            fxItem.startTime = renderTime;
            FxManager.loadFxSoundConfig(activityContext, fxItem);

            // A zero duration after loading the material config means nothing usable was loaded,
            // so the method returns without adding or clearing isOperating.
            if (fxItem.duration == 0) {
                return;
            }
            fxTimeline.setMediaDatabase(mediaDatabase);
            fxTimeline.setTimelineByMsec((int) (glPlayer.getRenderTime() * 1000));
            if (fxTimeline.addEntity(fxItem)) {
                FxConfig.fxListChanged = true;
                boolean isModifyScreenSize = false;
                /* 第一个特效时按画面比例调整预览区尺寸 */
                if (mediaDatabase.getFxU3DEntityList().size() == 1) {
                    // The first effect resizes the preview by aspect ratio: up to 10/9 gives a
                    // square, up to 14/9 gives 4:3, and wider gives 16:9. For example, 1080x608
                    // has a ratio of about 1.78, so with a 1080 px screen the height becomes
                    // 1080*9/16 = 607.
                    float gl_scale = (float) glWidth / (float) glHeight;
                    int newGlWidth = screenWidth;
                    int newGlHeight;

                    if (gl_scale <= 10.0 / 9.0) {
                        newGlHeight = screenWidth;
                    } else if (gl_scale <= 14.0 / 9.0) {
                        newGlHeight = (int) (screenWidth * 3.0 / 4.0);
                    } else {
                        newGlHeight = (int) (screenWidth * 9.0 / 16.0);
                    }

                    if (newGlWidth != glWidth
                            || newGlHeight != glHeight) {
                        isModifyScreenSize = true;
                        // Clip zoom is cleared when the width rounded down to a multiple of 16
                        // changes (1080 gives 1072), when the height shifts by at least 125 px, or
                        // when the old or new size is square.
                        if ((glWidth - glWidth % 16) != (newGlWidth - newGlWidth % 16)
                                || glHeight != newGlHeight && Math.abs(glHeight - newGlHeight) >= 25 * 5 || newGlWidth == newGlHeight || glWidth == glHeight) {
                            mediaDatabase.clearClipZoomValue();
                        }
                        glWidth = newGlWidth;
                        glHeight = newGlHeight;
                    }
                }
                if (fxItem.fxType == 2) {
                    showFxOverlay = true;
                    fxItem.fxIsFadeShow = 1;
                    // The gravity values 1 to 9 form a 3x3 grid in reading order: rows are top,
                    // middle and bottom, and columns are left, centre and right. Edges are inset
                    // by half the cell size. For example, case 3 with glWidth 1080 and a 200 px
                    // cell gives x = 980 and y = half the cell height.
                    if (fxItem.fxInitIsGravity == 1) {
                        switch (fxItem.fxInitGravity){
                            case 1:
                                fxItem.offset_x =  fxItem.cellWidth * 1.0f / 2;
                                fxItem.offset_y = fxItem.cellHeight * 1.0f / 2;
                                break;
                            case 2:
                                fxItem.offset_x =  glWidth * 1.0f / 2;
                                fxItem.offset_y = fxItem.cellHeight * 1.0f / 2;
                                break;
                            case 3:
                                fxItem.offset_x =  glWidth -  fxItem.cellWidth * 1.0f / 2;
                                fxItem.offset_y = fxItem.cellHeight * 1.0f / 2;
                                break;
                            case 4:
                                fxItem.offset_x =  fxItem.cellWidth * 1.0f / 2;
                                fxItem.offset_y = glHeight * 1.0f / 2;
                                break;
                            case 5:
                                fxItem.offset_x =  glWidth * 1.0f / 2;
                                fxItem.offset_y = glHeight * 1.0f / 2;
                                break;
                            case 6:
                                fxItem.offset_x =  glWidth -  fxItem.cellWidth * 1.0f / 2;
                                fxItem.offset_y = glHeight * 1.0f / 2;
                                break;
                            case 7:
                                fxItem.offset_x =  fxItem.cellWidth * 1.0f / 2;
                                fxItem.offset_y = glHeight -  fxItem.cellHeight * 1.0f / 2;
                                break;
                            case 8:
                                fxItem.offset_x =  glWidth * 1.0f / 2;
                                fxItem.offset_y = glHeight -  fxItem.cellHeight * 1.0f / 2;
                                break;
                            case 9:
                                fxItem.offset_x = glWidth -  fxItem.cellWidth * 1.0f / 2;
                                fxItem.offset_y = glHeight -  fxItem.cellHeight * 1.0f / 2;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Otherwise the last touch position is reused, clamped into the preview.
                        // When both saved values are 0, the centre is used instead.
                        if (fxOffsetXBackup == 0 && fxOffsetYBackup == 0) {
                            fxOffsetXBackup = (float) (glWidth / 2);
                            fxOffsetYBackup = (float) (glHeight / 2);
                        } else {
                            if (fxOffsetXBackup < 0)
                                fxOffsetXBackup = 0;
                            if (fxOffsetYBackup < 0)
                                fxOffsetYBackup = 0;
                            if (fxOffsetXBackup > glWidth)
                                fxOffsetXBackup = glWidth;
                            if (fxOffsetYBackup > glHeight)
                                fxOffsetYBackup = glHeight;
                        }
                        fxItem.offset_x = fxOffsetXBackup;
                        fxItem.offset_y = fxOffsetYBackup;
                    }
                }
                curFx = fxItem;

                if (soundService != null) {
                    soundService.setFxSoundList(mediaDatabase.getFxSoundEntityList());
                }

                if (curFx.fxType == 1) {
                    /**正在添加音效*/
                    isAddingFx = true;
                }
                // A size change rebuilds the player and timeline at the new size, starting at this
                // effect's clip. Seeking is posted so it runs after the rebuild. Without a size
                // change, message 50 re-renders in the background.
                if (isModifyScreenSize) {
                    initialRenderTime = fxItem.startTime;
                    initialClipIndex = clipTimeline.getClipIndexByTime(fxItem.startTime);
                    resetGlView();
                    if (!isAddingFx) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MediaClip curClip = mediaDatabase.getClip(initialClipIndex);
                                if (curClip != null) {
                                    if (curClip.mediaType == VideoEditData.VIDEO_TYPE) {
                                        float videoLocalTime = initialRenderTime - clipTimeline.getClipStartTime(initialClipIndex);
                                        int videoCurCutTime = curClip.getTrimStartTime() + (int) (videoLocalTime * 1000);
                                        glPlayer.seekVideo(videoCurCutTime);
                                    }
                                }
                                fxTimeline.setCursorMsec((int) (initialRenderTime * 1000), false);
                                if (curFx == null) {
                                    curFx = fxTimeline.selectEntityAtCursor(false);
                                }
                                updateFxControls(curFx, true);
                            }
                        });
                    }
                } else {
                    Message msg = new Message();
                    msg.what = 50;
                    handler.sendMessage(msg);
                    if (curFx == null) {
                        curFx = fxTimeline.getCurFxU3DEntity();
                    }
                    updateFxControls(curFx, true);
                }
                if (fxItem.fxType == 2) {
                    showFxOverlay = true;
                    fxItem.fxIsFadeShow = 1;
                    freePuzzleView.setVisibility(View.VISIBLE);
                    freePuzzleView.setIsDrawShow(true);
                    freePuzzleView.setTokenList("FreePuzzleViewFxTextEntity");
                    int[] border = {0, 0, fxItem.fx_width, fxItem.fx_height};
                    Logger.logInfo("xxw", "fxU3DEntity.startTime : " + fxItem.startTime + " | " + fxItem.endTime + " | " + "fxU3DEntity.text_width:" + fxItem.fx_width + " | fxU3DEntity.text_height:" + fxItem.fx_height);
                    Logger.logInfo("xxw", "glViewWidth:" + glWidth + " | glViewHeight:" + glHeight);
                    // Adds the selection box for the new effect at its computed offset. Its time
                    // range and id tie it to this effect for later hit-tests and selectCell calls.
                    final PuzzleCell textCell = freePuzzleView.addCell("s",
                            border,
                            3,
                            2,
                            fxItem.offset_x,
                            fxItem.offset_y);

                    freePuzzleView.setCellListener(new FreePuzzleView.FreePuzzleCellListener() {
                        @Override
                        public void onCellDeleteRequested(final PuzzleCell puzzleCell2) {
                            onTokenSelected(puzzleCell2);
                        }
                    });
                    freePuzzleView.hideDragTrack();
                    fxTimeline.hideSelection = false;
                    textCell.setTimeRange(fxItem.gVideoStartTime, fxItem.gVideoEndTime);
                    textCell.setId(fxItem.id);

                    textCell.setCellListener(new PuzzleCell.PuzzleCellListener() {
                        @Override
                        public void onCellMatrixChanged(final float[] textWidth, final Matrix matrix) {
                            if (curFx != null) {
                                hasChanges = true;
                                if (needInitCenter) {
                                    if ((int) textCell.getCenter().y != curFx.offset_y) {
                                        needInitCenter = false;
                                        Logger.logDebug("xxw2", "OnInitCell centerY:" + textCell.getCenter().y + "  | textPosY:" + curFx.offset_y);
                                        freePuzzleView.moveSelectedCell((float) (int) curFx.offset_x, (float) (int) curFx.offset_y);
                                    }
                                }
                                textCell.getMatrix().getValues(curFx.matrix_value);
                                PointF pointF = textCell.getCenter();
                                curFx.offset_x = pointF.x;
                                curFx.offset_y = pointF.y;
                                // With at most one effect, a box change also flags the effect list
                                // as changed so the renderer picks it up.
                                if (mediaDatabase.getFxU3DEntityList().size() <= 1){
                                    FxConfig.fxListChanged = true;
                                }
                                Logger.logInfo("xxw","cur myView.getRenderTime() : " + glPlayer.getRenderTime());
                            }
                        }
                    });
                }
                seekTimeText.setText(SystemUtility.getTimeMinSecFormt(fxItem.gVideoStartTime));
                isOperating = false;
                hasChanges = true;
            } else {
                // No free room at the cursor: the user gets a toast and the current ranges are
                // written to stdout.
                ToastHelperV2.showResId(R.string.timeline_not_space);
                String string = "dura=" + totalDurationMsec + " - cur="
                        + fxTimeline.getMsecForTimeline() + "{";
                for (int i = 0; i < mediaDatabase.getFxU3DEntityList().size(); i++) {
                    FxItemEntity item = mediaDatabase.getFxU3DEntityList().get(i);
                    string += "g0=" + item.gVideoStartTime + "-g1=" + item.gVideoEndTime + " | ";
                }
                string += "}";
                System.out.println("====" + string);
            }
        }

    }

    /**
     * Ends the screen either way: cancel restores the backup list, keep calls upCameraClipAudio.
     * It then releases the player, unbinds sound and returns the database with result 6, together
     * with the saved preview size.
     */
    private void exitEditor(boolean result) {
        if (!result) {
            // Cancelling restores the copy of the effect list taken at create. It is made on a
            // background thread, which is waited for first.
            awaitBackup(backupThread);
            if (originalFxList != null) {
                mediaDatabase.setFxU3DEntityList(originalFxList);
            }
        }else {
           mediaDatabase.upCameraClipAudio();
        }
        if (glPlayer != null) {
            glPlayer.stopVideo();
            glPlayer.release();
        }

        glContainer.removeAllViews();

        unbindSoundService();
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("serializableImgData", mediaDatabase);
        intent.putExtra("isConfigTextEditor",true);
        intent.putExtra("isConfigStickerEditor",true);
        intent.putExtra("isConfigDrawEditor",true);
        intent.putExtra("glWidthConfig", savedGlWidth);
        intent.putExtra("glHeightConfig", savedGlHeight);
        setResult(6,intent);
        finish();
    }

    /**
     * Deletes curFx: its box (for type 2), its timeline entity and, through message 51, its
     * render. The material folder is deleted only when no remaining effect shares its fxId. The
     * effect under the cursor then becomes current.
     */
    private void removeCurrentFx() {

        if (curFx != null) {
            if (curFx.fxType == 2) {
                if (freePuzzleView.getTokenList() != null) {
                    PuzzleCell token = freePuzzleView.getTokenList().getSelectedCell();
                    if (token != null) {
                        freePuzzleView.getTokenList().removeCell(token);
                        freePuzzleView.setIsDrawShowAll(false);
                    }
                }
            }
            fxTimeline.removeEntity(curFx);
            Message msg = new Message();
            msg.what = 51;
            msg.obj = curFx.id;
            handler.sendMessage(msg);

            /* 没有其它特效再使用该素材时删除素材文件 */
            boolean flag = true;
            // Runs after removeEntity, so the removed effect itself is not counted as a user of
            // the material.
            if (mediaDatabase.getFxU3DEntityList().size() > 0) {
                for (FxItemEntity item : mediaDatabase.getFxU3DEntityList()) {
                    if (item.fxId == curFx.fxId) {
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                FxManager.deleteFxPath(curFx.u3dFxPath);
            }

            curFx = mediaDatabase.findFxCell(glPlayer.getRenderTime());

            if (soundService != null) {
                soundService.setFxSoundList(mediaDatabase.getFxSoundEntityList());
            }

            fxTimeline.setCurFxU3DEntity(curFx);
            updateFxControls(curFx, true);
            if (curFx != null && curFx.fxType == 2 && freePuzzleView.getTokenList() != null) {
                freePuzzleView.getTokenList().selectCell(3, curFx.id);
                showFxOverlay = true;
                freePuzzleView.setIsDrawShow(true);
                applyFreeCellMatrix(false);
            }
            FxConfig.fxListChanged = true;
        }
    }

    /**
     * One listener for the preview area, the preview, add, delete and mute buttons. Each action is
     * ignored during an audition or without a player, and add and delete refuse while playing.
     */
    private class ControlClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.conf_preview_container:
                    // Tapping the preview while playing pauses it, selects the effect under the
                    // cursor and shows its box when it is type 2.
                    if (!isAddingFx && glPlayer != null) {
                        showFxOverlay = true;
                        selectedFxId = 0;
                        if (glPlayer.isPlaying()) {
                            setPreviewMode(true);
                            curFx = fxTimeline.selectEntityAtCursor(true);
                            updateFxControls(curFx, false);

                            if (curFx != null &&
                                    curFx.fxType == 2) {
                                freePuzzleView.setVisibility(View.VISIBLE);
                                freePuzzleView.getTokenList().selectCell(3, curFx.id);
                                applyFreeCellMatrix(true);
                                freePuzzleView.setIsDrawShow(true);
                                mediaDatabase.updateFxSort(curFx);
                            }
                        }
                    }
                    break;
                case R.id.conf_btn_preview:

                    // The preview button starts playback with every box hidden.
                    if (!isAddingFx && glPlayer != null) {
                        showFxOverlay = false;
                        selectedFxId = 0;
                        if (!glPlayer.isPlaying()) {
                            freePuzzleView.setVisibility(View.GONE);
                            freePuzzleView.setIsDrawShowAll(false);
                            setPreviewMode(false);
                        }
                    }
                    break;
                case R.id.conf_add_music:
                    if (!isAddingFx && glPlayer != null && clipTimeline != null) {
                        if (glPlayer.isPlaying()) {
                            ToastHelperV2.showResId(R.string.voice_info1);
                        } else {
                            List<FxItemEntity> fxEntityArr = mediaDatabase.getFxU3DEntityList();
                            int maxFxNum;
                            if (VideoEditorApplication.isProVersion()) {
                                maxFxNum = 20;
                            } else {
                                maxFxNum = 10;
                            }
                            if (fxEntityArr != null && fxEntityArr.size() >= maxFxNum) {
                                if (VideoEditorApplication.isProVersion()) {
                                    ToastHelperV2.showResIdWithDuration(R.string.fx_num_limit_pro,  -1, Toast.LENGTH_LONG);
                                } else {
                                    if (VideoEditorApplication.isChinaVersion()) {
                                        ToastHelperV2.showResIdWithDuration(R.string.fx_num_limit, -1, Toast.LENGTH_LONG);
                                    } else {
                                        ProUpgradeDialogs.showBuyProDialog(activityContext, -1000001);
                                    }
                                }
                            } else {
                                // Beyond the effect cap, the timeline must also have free room
                                // from the cursor for the timeline's duration before the material
                                // popup opens.
                                if (!mediaDatabase.requestFxU3DSpace(fxTimeline.getMsecForTimeline(),
                                        fxTimeline.getDurationMsec())) {
                                    ToastHelperV2.showResId(R.string.timeline_not_space);
                                    Logger.logInfoWithContext("temp", ConfigFxActivity.this, "CLICK_FX_ADD_FX_U3D_NO_SPACE");
                                } else {
                                    showEffectPopup(v);
                                    selectedFxId = 0;
                                }
                            }
                        }
                    }
                    break;
                case R.id.conf_del_music:
                    if (!isAddingFx && glPlayer != null) {
                        if (glPlayer.isPlaying()) {
                            ToastHelperV2.showResId(R.string.voice_info1);
                        } else {
                            hasChanges = true;
                            selectedFxId = 0;
                            removeCurrentFx();
                        }
                    }
                    break;
                // Disabled for 1 s to ignore repeated taps. While playing it pauses, and it does
                // nothing else to the audio.
                case R.id.bt_video_sound_mute:
                    if (glPlayer != null) {

                        muteButton.setEnabled(false);

                        muteButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                muteButton.setEnabled(true);
                            }
                        }, 1000);

                        if (glPlayer.isPlaying()) {
                            setPreviewMode(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True pauses video and sound and reselects the effect under the cursor. False hides the
     * buttons, notifies the timeline, plays in mode -1 and resumes sound.
     */
    private void setPreviewMode(boolean z) {
        if (z) {
            pauseSoundPlayback();
            glPlayer.pause();
            previewButton.setVisibility(View.VISIBLE);
            curFx = fxTimeline.selectEntityAtCursor(true);
            updateFxControls(curFx, false);
        } else {
            previewButton.setVisibility(View.GONE);
            durationButton.setVisibility(View.GONE);
            fxTimeline.onPlayStart();
            glPlayer.play();
            if (glPlayer.getPlayMode() != -1) {
                glPlayer.setPlayMode(-1);
            }
            resumeSoundPlayback();
        }
    }

    @Override
    public void onDestroy() {
        if (fxTimeline != null) {
            fxTimeline.release();
        }
        if (freePuzzleView != null)
            freePuzzleView.release();
        showFxOverlay = false;
        selectedFxId = 0;
        super.onDestroy();
    }

    private void bindSoundService() {
        // Binds only when no service is held. The connection callback then starts sound playback,
        // so binding doubles as the first resume.
        if (soundService == null) {
            Intent intent = new Intent(this, FxSoundService.class);
            bindService(intent, soundServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindSoundService() {
        // soundService is cleared before unbinding, so a failing unbind still leaves the activity
        // without a service reference. Exceptions are printed and swallowed.
        if (soundService != null) {
            try {
                soundService.stopPlay();
                soundService = null;
                unbindService(soundServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarts sound at the player's position. Without a service it binds instead, and
     * onServiceConnected starts play.
     */
    private synchronized void resumeSoundPlayback() {
        if (soundService != null) {
            soundService.startPlay();
            soundService.setPlayer(glPlayer);
            soundService.seekTo((int) (glPlayer.getRenderTime() * 1000), glPlayer.isPlaying());
        } else {
            bindSoundService();
        }
    }

    private synchronized void pauseSoundPlayback() {
        if (soundService != null) {
            soundService.pausePlay();
        }
    }

    /**
     * Shows the controls for the given effect and makes it curFx. With null, only the add button
     * is shown. Otherwise the add button is swapped for delete and the duration button, and the
     * volume panel is shown when the effect has sounds, unless the effect popup is open.
     */
    private void updateFxControls(FxItemEntity fxItem, boolean needFullRefresh) {
        if (glPlayer == null) {
            return;
        }

        if (null != fxItem) {
            fxItem.fxIsFadeShow = 1;
            if (addMusicButton.getVisibility() != View.GONE) {
                addMusicButton.setVisibility(View.GONE);
            }

            if (deleteMusicButton.getVisibility() != View.VISIBLE) {
                deleteMusicButton.setVisibility(View.VISIBLE);
            }

            if (durationButton.getVisibility() != View.VISIBLE) {
                durationButton.setVisibility(View.VISIBLE);
            }

            // The one-time precise-time tip is skipped while a material is being picked from the
            // list.
            if (!isMaterialPicking) {
                showPreciseTimeTip();
            }

            if (fxItem.u3dFxSoundArr.size() > 0) {
                // When the same effect is shown again without a full refresh and the panel is
                // already visible, the slider is left untouched.
                if (!needFullRefresh && volumeLayout.getVisibility() == View.VISIBLE && fxItem.equals(curFx)) {
                    //Do nothing
                } else {
                    if (null == effectPopup || !effectPopup.isShowing()) {
                        volumeLayout.setVisibility(View.VISIBLE);
                    } else {
                        volumeLayout.setVisibility(View.GONE);
                    }
                    //音量
                    int curVolume = (int) (fxItem.u3dFxSoundArr.get(0).volume * 100);
                    // The slider measures the video share, which is 100 minus the sound volume. A
                    // sound volume of 0.7 gives curVolume 70, progress 30, music text 70% and
                    // video text 30%.
                    volumeSeekBar.setProgress(100 - curVolume);
                    musicVolumeText.setText(curVolume + "%");
                    videoVolumeText.setText(100 - curVolume + "%");
                }

            } else {
                if (volumeLayout.getVisibility() != View.GONE) {
                    volumeLayout.setVisibility(View.GONE);
                }
            }

        } else {
            addMusicButton.setVisibility(View.VISIBLE);
            deleteMusicButton.setVisibility(View.GONE);
            volumeLayout.setVisibility(View.GONE);
            durationButton.setVisibility(View.GONE);
        }

        curFx = fxItem;

        // The add button, disabled in initViews, becomes usable after the first control update.
        if (!addMusicButton.isEnabled()) {
            addMusicButton.setEnabled(true);
        }
    }

    /**
     * Tears down and rebuilds the GL preview at glWidth by glHeight: a new VideoPlayer, a new
     * ClipTimeline and then message 8 to load the database. The player starts at initialRenderTime
     * on clip initialClipIndex.
     */
    private void resetGlView() {
        if (mediaDatabase == null) {
            return;
        }

        if (null != glPlayer) {
            glContainer.removeView(glPlayer.getView());
            glPlayer.release();
            glPlayer = null;
        }
        FxManager.initFxManager();
        clipTimeline = null;

        glPlayer = new VideoPlayer(this, handler);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                glWidth, glHeight);
        glPlayer.getView().setLayoutParams(params);
        FxManager.setScreenSize(glWidth, glHeight);
        glPlayer.getView().setVisibility(View.VISIBLE);
        glContainer.removeAllViews();
        glContainer.addView(glPlayer.getView());
        glContainer.setVisibility(View.VISIBLE);
        freePuzzleView.setVisibility(View.VISIBLE);
        previewContainer.setLayoutParams(
                new FrameLayout.LayoutParams(glWidth, glHeight, Gravity.CENTER));
        Logger.logInfo("OpenGL", "changeGlViewSizeDynamic width:" + glWidth + " height:" + glHeight);
        // Before layout the view reports 0, so the requested size is stored instead of the
        // measured one.
        savedGlWidth = glPlayer.getView().getWidth() == 0 ? glWidth : glPlayer.getView().getWidth();
        savedGlHeight = glPlayer.getView().getHeight() == 0 ? glHeight : glPlayer.getView().getHeight();

        if (clipTimeline == null) {
            showFxOverlay = true;
            glPlayer.setRenderTime(initialRenderTime);
            glPlayer.setClipRange(initialClipIndex, initialClipIndex + 1);

            clipTimeline = new ClipTimeline(this, glPlayer, handler);
            Message msg = new Message();
            msg.what = 8;
            handler.sendMessage(msg);
        }
    }

    /**
     * 首次获得焦点时创建预览区并初始化时间轴
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Only the first focus does anything beyond marking the activity active. It picks the
        // effect at the start time, rebuilds the preview and posts timeline setup, which needs
        // clipTimeline to exist.
        super.onWindowFocusChanged(hasWindowFocus);
        isActivityActive = true;
        if (isFirstFocus) {
            isFirstFocus = false;
            curFx = mediaDatabase.findFxCell(initialRenderTime);
            if (curFx != null && curFx.fxType == 2) {
                curFx.fxIsFadeShow = 1;
                selectedFxId = curFx.id;
            }
            resetGlView();

            isWindowFocusHandled = true;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (clipTimeline == null || clipTimeline.getMediaData() == null) {

                    } else {
                        float total_time = clipTimeline.getMediaData().getTotalDuration();
                        Logger.logInfo(TAG, "视频片段的总时间：" + total_time);
                        // From here on seekToTimelineMsec accepts cursor moves, because
                        // totalDurationMsec is non-zero.
                        totalDurationMsec = (int) (total_time * 1000);
                        fxTimeline.init(mediaDatabase, totalDurationMsec);
                        fxTimeline.setMEventHandler(invalidateHandler);
                        textLengthLabel.setText("" + SystemUtility.getTimeMinSecFormt((int) (total_time * 1000)));
                        Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "changeGlViewSizeDynamic--->" + total_time);
                    }

                    volumeSeekBar.setEnabled(true);
                    deleteMusicButton.setEnabled(true);

                    // Seeks the decoder to the start time with the same clip arithmetic as
                    // seekToTime, then moves the cursor and label to match.
                    MediaClip curClip = mediaDatabase.getClip(initialClipIndex);
                    if (curClip != null) {
                        if (curClip.mediaType == VideoEditData.VIDEO_TYPE) {
                            float videoLocalTime = initialRenderTime - clipTimeline.getClipStartTime(initialClipIndex);
                            int videoCurCutTime = curClip.getTrimStartTime() + (int) (videoLocalTime * 1000);
                            glPlayer.seekVideo(videoCurCutTime);
                        }
                    }
                    fxTimeline.setCursorMsec((int) (initialRenderTime * 1000), false);
                    seekTimeText.setText(SystemUtility.getTimeMinSecFormt((int) (initialRenderTime * 1000)));

                    initTextTokens();
                }
            });

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progress == 100) {
            progress--;
            volumeSeekBar.setProgress(progress);
        }
        int volume = 100 - progress;
        videoVolumeText.setText(progress + "%");
        musicVolumeText.setText(volume + "%");

        // With singleSoundVolume set, only user moves change the effect's sounds, so programmatic
        // setProgress in updateFxControls does not overwrite stored volumes.
        if (FxConfig.singleSoundVolume) {
            if (fromUser == true) {
                if (null != curFx) {
                    for (SoundEntity2 soundEntity2 : curFx.u3dFxSoundArr) {
                        soundEntity2.volume = volume / 100.0f;
                    }
                }
            }
        } else {
            if (null != curFx) {
                for (SoundEntity2 soundEntity2 : curFx.u3dFxSoundArr) {
                    soundEntity2.volume = volume / 100.0f;
                }
            }
        }
        if (soundService != null) {
            soundService.setVolume(volume / 100.0f, volume / 100.0f);
        }

        // A user move sets isVideosMuteAdjustVolume, and a move to 0 also shows the mute tip.
        if (fromUser) {
            if (progress == 0) {
                ToastHelperV2.showResId(R.string.video_mute_tip);
            }
            mediaDatabase.isVideosMuteAdjustVolume = true;
        }

        Message msg = new Message();
        msg.what = 48;
        handler.sendMessage(msg);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logInfo(TAG, "ConfigMusicActivity stopped");

        if (glPlayer != null) {
            glPlayer.setActive(false);
            if (true == FxConfig.clearSurfaceOnStop) {
                if (glPlayer.getView() != null) {
                    HLRenderThread.stopRender();
                }
            }
        }
    }

    /**
     * 时长选择面板
     */
    private void showDurationPopup() {
        // Opens the duration dialog for curFx. The dialog's tag carries [start, end] in ms. The
        // chosen bounds are clamped against the neighbours in list order, sounds are resynced, and
        // message 48 re-renders.
        if (glPlayer == null || clipTimeline == null || curFx == null) {
            return;
        }

        if (glPlayer.isPlaying()) {
            ToastHelperV2.showResId(R.string.voice_info1);
        } else {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean modify;
                    int[] pos = (int[]) v.getTag();
                    int curIndex;
                    // Both bounds changed. The end may not pass the next effect's start and the
                    // start may not precede the previous effect's end. For example, a chosen end
                    // of 9000 with the next effect starting at 8000 becomes 8000.
                    if (pos[1] != curFx.gVideoEndTime && pos[0] != curFx.gVideoStartTime) {
                        /* 起始时间和结束时间都更新 */
                        curIndex = mediaDatabase.getFxU3DEntityList().indexOf(curFx);

                        if (mediaDatabase.getFxU3DEntityList().size() != 1 &&
                                curIndex != mediaDatabase.getFxU3DEntityList().size() - 1) {
                            curFx.gVideoEndTime = pos[1];
                            FxItemEntity nextFx = mediaDatabase.getFxU3DEntityList().get(curIndex + 1);
                            if (curFx.gVideoEndTime > nextFx.gVideoStartTime) {
                                curFx.gVideoEndTime = nextFx.gVideoStartTime;
                            }
                        } else {
                            curFx.gVideoEndTime = pos[1];
                        }

                        if (mediaDatabase.getFxU3DEntityList().size() != 1 && curIndex != 0) {
                            curFx.gVideoStartTime = pos[0];
                            FxItemEntity previousFx = mediaDatabase.getFxU3DEntityList().get(curIndex - 1);
                            if (curFx.gVideoStartTime < previousFx.gVideoEndTime) {
                                curFx.gVideoStartTime = previousFx.gVideoEndTime;
                            }
                        } else {
                            curFx.gVideoStartTime = pos[0];
                        }

                        curFx.startTime = curFx.gVideoStartTime / 1000f;
                        curFx.endTime = curFx.gVideoEndTime / 1000f;

                        /* update sound */
                        if (curFx.u3dFxSoundArr.size() > 0) {
                            for (SoundEntity2 soundEntity2 : curFx.u3dFxSoundArr) {
                                soundEntity2.gVideoStartTime = curFx.gVideoStartTime + soundEntity2.fxStartTime;
                                // Looping sounds stretch to the effect end. One-shot sounds keep
                                // their length and are capped at the effect end.
                                if (soundEntity2.isLoop) {
                                    soundEntity2.gVideoEndTime = curFx.gVideoEndTime;
                                    continue;
                                }
                                soundEntity2.gVideoEndTime = soundEntity2.gVideoStartTime + (soundEntity2.end_time - soundEntity2.start_time);
                                if (soundEntity2.gVideoEndTime > curFx.gVideoEndTime)
                                    soundEntity2.gVideoEndTime = curFx.gVideoEndTime;
                            }
                        }

                        fxTimeline.setCursorMsec(curFx.gVideoStartTime, true);

                        modify = true;
                    } else if (pos[1] != curFx.gVideoEndTime) {
                        /* 只更新结束时间 */
                        curIndex = mediaDatabase.getFxU3DEntityList().indexOf(curFx);

                        if (mediaDatabase.getFxU3DEntityList().size() != 1 &&
                                curIndex != mediaDatabase.getFxU3DEntityList().size() - 1) {
                            curFx.gVideoEndTime = pos[1];
                            FxItemEntity nextFx = mediaDatabase.getFxU3DEntityList().get(curIndex + 1);
                            if (curFx.gVideoEndTime > nextFx.gVideoStartTime) {
                                curFx.gVideoEndTime = nextFx.gVideoStartTime;
                            }
                        } else {
                            curFx.gVideoEndTime = pos[1];
                        }
                        curFx.endTime = curFx.gVideoEndTime / 1000f;

                        /* update sound */
                        if (curFx.u3dFxSoundArr.size() > 0) {
                            for (SoundEntity2 soundEntity2 : curFx.u3dFxSoundArr) {
                                if (soundEntity2.isLoop) {
                                    soundEntity2.gVideoEndTime = curFx.gVideoEndTime;
                                    continue;
                                }
                                if (!soundEntity2.isLoop && soundEntity2.gVideoEndTime > curFx.gVideoEndTime) {
                                    soundEntity2.gVideoEndTime = curFx.gVideoEndTime;
                                }
                            }
                        }

                        fxTimeline.setCursorMsec(curFx.gVideoEndTime, true);

                        modify = true;
                    } else if (pos[0] != curFx.gVideoStartTime) {
                        /* 只更新起始时间 */
                        curIndex = mediaDatabase.getFxU3DEntityList().indexOf(curFx);

                        if (mediaDatabase.getFxU3DEntityList().size() != 1 && curIndex != 0) {
                            curFx.gVideoStartTime = pos[0];
                            FxItemEntity previousFx = mediaDatabase.getFxU3DEntityList().get(curIndex - 1);
                            if (curFx.gVideoStartTime < previousFx.gVideoEndTime) {
                                curFx.gVideoStartTime = previousFx.gVideoEndTime;
                            }
                        } else {
                            curFx.gVideoStartTime = pos[0];
                        }
                        curFx.startTime = curFx.gVideoStartTime / 1000f;

                        /* update sound */
                        if (curFx.u3dFxSoundArr.size() > 0) {
                            for (SoundEntity2 soundEntity2 : curFx.u3dFxSoundArr) {
                                soundEntity2.gVideoStartTime = curFx.gVideoStartTime + soundEntity2.fxStartTime;
                                if (!soundEntity2.isLoop) {
                                    soundEntity2.gVideoEndTime = soundEntity2.gVideoStartTime + (soundEntity2.end_time - soundEntity2.start_time);
                                    if (soundEntity2.gVideoEndTime > curFx.gVideoEndTime)
                                        soundEntity2.gVideoEndTime = curFx.gVideoEndTime;
                                }
                            }
                        }

                        fxTimeline.setCursorMsec(curFx.gVideoStartTime, true);

                        modify = true;
                    } else {
                        modify = false;
                    }
                    if (modify) {
                        new JSONObject();
                        Message msg = new Message();
                        msg.what = 48;
                        handler.sendMessage(msg);
                    }
                }
            };
            // The dialog is limited to 0 through the total length, and an end past the total is
            // shown as the total.
            int curPos = (int) (glPlayer.getRenderTime() * 1000);
            int durationMsec = (int) (clipTimeline.getMediaData().getTotalDuration() * 1000);
            DialogUtils.createDurationInputDialogFull(ConfigFxActivity.this, clickListener, null, 0, durationMsec, curPos, curFx.gVideoStartTime, curFx.gVideoEndTime > durationMsec ? durationMsec : curFx.gVideoEndTime, false, 0, 10);
        }
    }

    private boolean fromEffectCategory = false;

    /*
     * 特效选择面板的显示
     */
    private void showEffectPopup(View parent) {
        // Opens the bottom material popup while paused. The popup reference is cleared on dismiss,
        // so every show inflates a fresh layout and reloads the list.
        if (glPlayer == null || clipTimeline == null) {
            return;
        }

        if (glPlayer.isPlaying()) {
            ToastHelperV2.showResId(R.string.voice_info1);
        } else {
            previewButton.setVisibility(View.GONE);
            textLengthLabel.setVisibility(View.GONE);
            seekTimeText.setVisibility(View.GONE);

            if (effectPopup == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.popwindow_config_fx, null);

                confirmButton = (Button) layout.findViewById(R.id.btn_config_text_ok);
                int panelHeight = getResources().getDimensionPixelSize(R.dimen.pop_config_fx_height);
                effectPopup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, panelHeight);

                initEffectList(layout);

                effectPopup.setAnimationStyle(R.style.sticker_popup_animation);
                effectPopup.setFocusable(true);
                effectPopup.setOutsideTouchable(true);

                ColorDrawable dw = new ColorDrawable(0x00000000);
                effectPopup.setBackgroundDrawable(dw);
                effectPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            // On dismiss the labels, the tick and the volume panel come back and the busy flag is
            // cleared.
            effectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    effectPopup = null;

                    previewButton.setVisibility(View.VISIBLE);
                    textLengthLabel.setVisibility(View.VISIBLE);
                    seekTimeText.setVisibility(View.VISIBLE);

                    isOperating = false;

                    showPreciseTimeTip();
                    actionNextVisible = true;
                    invalidateOptionsMenu();
                    if (curFx != null) {
                        volumeLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            effectPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

            showEffectList();

            // After 400 ms, once the popup animation has run, the tick and volume panel are
            // hidden.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionNextVisible = false;
                    invalidateOptionsMenu();
                    volumeLayout.setVisibility(View.GONE);
                }
            }, 400);
        }
    }

    /**
     * Material paths in the same order as the list items. Item clicks use the position to get a
     * path, and the selected position is found by matching the effect's path.
     */
    ArrayList<String> fxPathList = new ArrayList<String>();

    /**
     * Builds the grid items and fxPathList in one pass, in this order: the store entry, a built-in
     * entry, downloaded materials of type 10, two built-in effects, then recommended materials
     * from stored JSON that are not downloaded yet.
     */
    private List<ClipItem> loadMaterialItems() {
        List<ClipItem> items = new ArrayList<ClipItem>();
        fxPathList = new ArrayList<String>();

        /* 进入素材商店的入口项 */
        ClipItem itemShow = new ClipItem();
        itemShow.type = R.drawable.theme_down;
        itemShow.subtitle = getResources().getString(R.string.download_so_ok);
        itemShow.order = -2;
        items.add(itemShow);
        fxPathList.add(MaterialResource.getPath(0, 6));

        ClipItem itemAdd = new ClipItem();
        itemAdd.type = MaterialResource.getResource(0, 1);
        itemAdd.subtitle = getResources().getString(MaterialResource.getResource(0, 2));
        items.add(itemAdd);
        fxPathList.add(MaterialResource.getPath(0, 6));

        /* 已下载的特效素材 */
        List<ClipItem> tempItemArr = new ArrayList<ClipItem>();
        List<MusicMaterial> _materialArr = VideoEditorApplication.getInstance().getDownloadManager().database.getDownloadedItemsByType(10);
        Map<Integer, ClipItem> downThemeMaterialIds = new HashMap<Integer, ClipItem>();
        ArrayList<MusicMaterial> pre10thArr = new ArrayList<MusicMaterial>();

        // Downloaded materials are keyed by the id kept in their status field, so the recommended
        // list can recognise them.
        int size = _materialArr.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                MusicMaterial m = _materialArr.get(i);
                ClipItem inf = new ClipItem();
                inf.order = m.getStatus();
                inf.count = m.getMusicId();
                inf.type = 0;
                /* 图标路径 */
                inf.title = m.getThumbnail();
                // Icon folders get a trailing separator because the same string is used as the
                // material path.
                if (!inf.title.endsWith(File.separator))
                    inf.title += File.separator;
                inf.subtitle = m.getName();
                inf.duration = m.getType();
                tempItemArr.add(inf);
                downThemeMaterialIds.put(inf.order, inf);
                Logger.logDebug("DownMaterial", "material: " + m.getName() + " | inf.verCode: " + inf.duration);
            }
        }

        if (size > 0) {
            for (ClipItem inf : tempItemArr) {
                items.add(inf);
                fxPathList.add(inf.title);
            }
            tempItemArr.clear();
        }

        /* 本地特效列表 */
        for (int i = 0; i < 2; i++) {
            ClipItem inf = new ClipItem();
            int order = MaterialResource.getFxId(i + 1);
            inf.order = order;
            inf.type = MaterialResource.getResource(order, 1);
            inf.subtitle = getResources().getString(MaterialResource.getResource(order, 2));
            String path = MaterialResource.getPath(order, 6);
            int effect = MaterialResource.getResource(order, 5);
            // A built-in effect marked 1 is reset to 0 when its folder holds sound.json. The start
            // field decides whether a click may apply the item.
            if (effect == 1 && FileUtil.exists(path + "sound.json")) {
                effect = 0;
            }
            inf.status = 0;
            inf.start = effect;
            inf.title = path;
            items.add(inf);
            fxPathList.add(path);
        }

        /* 服务端推荐的特效素材 */
        String jsonItme2 = SettingsUtil.getFxMaterialList(activityContext);
        if (!TextUtils.isEmpty(jsonItme2)) {
            try {
                JSONArray materialArr2 = new JSONArray(jsonItme2);
                for (int i = 0; i < materialArr2.length(); i++) {
                    JSONObject obj2 = materialArr2.getJSONObject(i);
                    ClipItem inf = null;
                    int id2 = obj2.getInt("id");
                    // Recommended entries reuse the downloaded item when one exists. Others are
                    // created with start 1, which marks them as not yet downloaded, and a click on
                    // them does nothing.
                    if (downThemeMaterialIds.containsKey(id2)) {
                        inf = downThemeMaterialIds.get(id2);
                    } else {
                        inf = new ClipItem();
                        inf.order = id2;
                        inf.count = obj2.getInt("music_id");
                        inf.type = 0;
                        inf.title = obj2.getString("material_icon");
                        inf.subtitle = obj2.getString("material_name");
                        inf.duration = obj2.getInt("ver_code");
                        inf.start = 1;
                    }
                    if (inf.start == 1) {
                        MusicMaterial mm = new MusicMaterial();
                        mm.setStatus(inf.order);
                        mm.setName(inf.subtitle);
                        mm.setGenre(inf.title);
                        mm.setDuration(10);
                        mm.setMusicId(inf.count);
                        pre10thArr.add(mm);
                        inf.setEffect(mm);
                    }
                    // Only recommended items that are not downloaded are appended, since the
                    // downloaded ones are already listed.
                    if (!downThemeMaterialIds.containsKey(inf.order)) {
                        items.add(inf);
                        fxPathList.add(inf.title);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }


    /**
     * 特效列表初始化
     *
     * @param layout
     */
    private void initEffectList(LinearLayout layout) {
        // The popup grid scrolls horizontally with two rows, and its adapter is filled from
        // loadMaterialItems.
        effectLayout = (LinearLayout) layout.findViewById(R.id.layout_config_fx_effect);
        effectRecycler = (RecyclerView) layout.findViewById(R.id.rv_effect);
        StaggeredGridLayoutManager linearLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
        effectRecycler.setLayoutManager(linearLayoutManager);

        effectAdapter = new RecyclerViewHorizontalAdapter(activityContext, loadMaterialItems(), true, 7);
        effectRecycler.setAdapter(effectAdapter);
    }

    /**
     * 特效列表显示
     */
    private void showEffectList() {
        // Reloads when the list is empty, then marks the item whose path matches curFx, or
        // position 1 without an effect. A path that is not found gives indexOf -1.
        effectLayout.setVisibility(View.VISIBLE);

        if (fxPathList == null || effectAdapter.getItemCount() == 0) {
            List<ClipItem> tmpList = loadMaterialItems();
            effectAdapter.replaceItems(tmpList);
        }

        if (curFx == null || curFx.u3dFxPath == null) {
            effectAdapter.setSelectedPosition(1);
        } else {
            effectAdapter.setSelectedPosition(fxPathList.indexOf(curFx.u3dFxPath));
        }
        isOperating = false;
        effectAdapter.setOnItemClickListener(new RecyclerViewHorizontalAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // A click is ignored during an audition, on fast repeats, out of range, without a
                // player or while another operation runs.
                if (isAddingFx) {
                    return;
                }

                VideoEditorApplication.getInstance();
                if (VideoEditorApplication.isFastClick()) {
                } else if (position >= fxPathList.size()) {
                } else if (glPlayer == null) {
                } else if (isOperating) {
                } else {
                    isMaterialPicking = true;
                    isOperating = true;
                    if (position == 0) {
                        /* 进入素材商店 */
                        fromEffectCategory = true;

                        // Position 0 opens the store. fromEffectCategory makes onResume reload the
                        // list on return.
                        Bundle bundle = new Bundle();
                        bundle.putInt("categoryIndex", 2);
                        bundle.putString("categoryTitle", activityContext.getString(R.string.editor_fx));
                        bundle.putBoolean("is_from_edit_page", true);
                        bundle.putInt("category_type",1);
                        ActivityLauncher.openMaterialCategory(activityContext, bundle, 0);

                        isOperating = false;
                    } else {
                        fromEffectCategory = false;
                        Object tag = ((RecyclerViewHorizontalAdapter.ItemViewHolder) view.getTag()).itemText.getTag();
                        if (tag != null) {
                            ClipItem item = (ClipItem) tag;
                            int id = item.order;
                            if (item.start == 1) {
                                isOperating = false;
                            } else {
                                if (MaterialResource.getResource(id, 1).intValue() != 0) {
                                }

                                // Clicking the already applied item replays a sound effect from
                                // its start, seeking only when the cursor is more than 0.15 s
                                // away.
                                if (position == effectAdapter.getSelectedPosition() && curFx != null && curFx.fxId == id) {
                                    isOperating = false;
                                    /* 再次点击已选中的音效时从头试听 */
                                    if (curFx.fxType == 1) {
                                        if (Math.abs(glPlayer.getRenderTime() - curFx.startTime) > 0.15f) {
                                            seekToTime(curFx.startTime);
                                        }
                                        isAddingFx = true;
                                        glPlayer.play();
                                        resumeSoundPlayback();
                                    }
                                } else {
                                    hasChanges = true;
                                    effectAdapter.setSelectedPosition(position);
                                    if (position < fxPathList.size()) {

                                        // Replacing works by picking the effect under the cursor,
                                        // deleting it, then adding the clicked material at the
                                        // same time.
                                        curFx = mediaDatabase.findFxCell(glPlayer.getRenderTime());
                                        Logger.logInfo(TAG, "curFx1:" + curFx);
                                        removeCurrentFx();

                                        Logger.logInfo(TAG, "curFx2:" + curFx);
                                        String path = fxPathList.get(position);
                                        addFx(id, path);

                                        Logger.logInfo(TAG, "curFx3:" + curFx);
                                    }
                                    isOperating = false;
                                }
                            }
                        }else{
                            isOperating = false;
                        }
                    }
                }
            }
        });

        // The confirm button just closes the popup; the dismiss listener restores the rest of the
        // UI.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOperating = false;
                if (effectPopup != null && effectPopup.isShowing()) {
                    effectPopup.dismiss();
                }
            }
        });
    }

    /**
     * 从素材商店返回后刷新特效列表
     */
    public void reloadMaterialList() {
        // Rebuilds the list on a worker thread only after a trip to the store, then applies it and
        // restores the selection on the main thread.
        new Thread() {
            @Override
            public void run() {
                if (fromEffectCategory) {
                    final List<ClipItem> tmpList = loadMaterialItems();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (effectAdapter != null && effectRecycler != null) {
                                effectAdapter.replaceItems(tmpList);

                                if (curFx == null || curFx.u3dFxPath == null) {
                                    effectAdapter.setSelectedPosition(1);
                                } else {
                                    effectAdapter.setSelectedPosition(fxPathList.indexOf(curFx.u3dFxPath));
                                }
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Busy flag set while a material is applied or an effect operation runs. Popup clicks are
     * refused while it is true.
     */
    private boolean isOperating;

    @Override
    public void onDownloadStart(Object url) {
        DownloadTask task = (DownloadTask) url;
        if (task != null) {
            int percent = task.getDownloadPermille() / 10;

            Message msg = downloadHandler.obtainMessage();
            msg.getData().putInt("materialID", Integer.parseInt(task.materialID));
            msg.getData().putInt("process", percent);
            msg.what = 5;
            downloadHandler.sendMessage(msg);
        }

    }

    @Override
    public synchronized void onDownloadError(Exception e, String msg, Object url) {
        DownloadTask task = (DownloadTask) url;
        if (task != null) {
            task.state = 6;
            Bundle data = new Bundle();
            data.putString("msg", msg);
            data.putSerializable("item", task);
            Message m = Message.obtain();
            m.setData(data);
            m.what = 3;
            downloadHandler.sendMessage(m);
        }

    }

    @Override
    public void onDownloadFinish(Object url) {
        DownloadTask task = (DownloadTask) url;

        final String fName = task.sFileName;
        final String filename = task.sFilePath + File.separator + fName;
        String sizeFile = filename + ".size";
        task.downloadLength = 0;

        Bundle data = new Bundle();
        data.putInt("materialID", Integer.parseInt(task.materialID));
        Message m = Message.obtain();
        m.setData(data);
        m.what = 4;
        downloadHandler.sendMessage(m);

    }

    private int fxItemWidth = 45;
    private int fxItemSpacing = 10;
    private int defaultProgressStep = 25;

    /**
     * Updates the grid on the main thread. Item views are found by tags built from a prefix and
     * the material id: pb for the progress bar, iv_down for the download icon and tv_process for
     * the percentage text.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message mesg) {
            super.handleMessage(mesg);
            switch (mesg.what) {

                /* 下载完成 */
                case 4: {
                    int materialID = mesg.getData().getInt("materialID");
                    if (effectRecycler != null) {
                        String tag = "pb" + materialID;
                        ProgressBar pb = (ProgressBar) effectRecycler.findViewWithTag(tag);
                        if (pb != null) {
                            if (pb.getVisibility() != View.GONE)
                                pb.setVisibility(View.GONE);
                        }

                        tag = "iv_down" + materialID;
                        ImageView iv = (ImageView) effectRecycler.findViewWithTag(tag);
                        if (iv != null) {
                            if (iv.getVisibility() != View.GONE)
                                iv.setVisibility(View.GONE);
                        }
                    }
                    if (effectAdapter != null) {
                        if (curFx != null)
                            effectAdapter.setSelectedMaterialId(curFx.fxId);
                        effectAdapter.setItems(loadMaterialItems());
                    }
                    break;
                }

                /* 下载进度 */
                case 5: {
                    int materialID = mesg.getData().getInt("materialID");
                    int file_sze = mesg.getData().getInt("process");

                    // A progress of 0 is ignored, so the bar only appears once some data has
                    // arrived.
                    if (effectRecycler != null && file_sze != 0) {
                        String tag;
                        tag = "pb" + materialID;
                        ProgressBar pb = (ProgressBar) effectRecycler.findViewWithTag(tag);
                        if (pb != null) {
                            if (pb.getVisibility() != View.VISIBLE)
                                pb.setVisibility(View.VISIBLE);
                            pb.setMax(100);
                            pb.setProgress(file_sze);
                        }

                        tag = "iv_down" + materialID;
                        ImageView iv = (ImageView) effectRecycler.findViewWithTag(tag);
                        if (iv != null) {
                            if (iv.getVisibility() != View.GONE)
                                iv.setVisibility(View.GONE);
                        }
                        tag = "tv_process" + materialID;
                        TextView tv = (TextView) effectRecycler.findViewWithTag(tag);
                        if (tv != null) {
                            if (tv.getVisibility() != View.VISIBLE)
                                tv.setVisibility(View.VISIBLE);
                            String temp = file_sze + "%";
                            tv.setText(temp);
                        }

                    }

                    break;
                }

                /* 下载失败 */
                case 3: {
                    // Failures from low storage (free space under the remaining bytes) and from a
                    // missing network get distinct toasts; other failures only refresh the list.
                    Bundle data = mesg.getData();
                    DownloadTask item = (DownloadTask) data.getSerializable("item");
                    if (item != null) {
                        if (effectAdapter != null)
                            effectAdapter.notifyDataSetChanged();
                        //空间不足
                        if (DownloadEnvironment.getExternalAvailableBytes() < item.fileSize - item.downloadLength) {
                            ToastHelperV2.showResIdWithDuration(R.string.download_sd_full_fail, -1, Toast.LENGTH_SHORT);
                        } else if (!NetworkUtil.isNetworkAvailable(activityContext))//网络问题
                        {
                            ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, Toast.LENGTH_SHORT);
                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Recreates a box for every effect that is not type 1 and has a stored matrix, restoring its
     * matrix, time range and rotation. It then selects curFx when it is type 2.
     */
    private void initTextTokens() {
        // When the puzzle view has no centre yet, the box is moved to the temporary centre and
        // needInitCenter asks the first cell callback to correct the position.
        if (freePuzzleView.centerX == 0 && freePuzzleView.centerY == 0) {
            Logger.logDebug("xxw2", "initTextFreePuzzleView centerX:" + freePuzzleView.centerX + "  | centerY:" + freePuzzleView.centerY);
            Logger.logDebug("xxw2", "initTextFreePuzzleView centerTmpX:" + FreePuzzleView.centerTmpX + "  | centerTmpY:" + FreePuzzleView.centerTmpY);
            freePuzzleView.moveSelectedCell(FreePuzzleView.centerTmpX, FreePuzzleView.centerTmpY);
            needInitCenter = true;
        }
        if (mediaDatabase.getFxU3DEntityList().size() > 0) {
            FxConfig.fxListChanged = true;
            freePuzzleView.setTokenList("FreePuzzleViewFxTextEntity");
            freePuzzleView.setVisibility(View.VISIBLE);
            for (FxItemEntity itemEntity : mediaDatabase.getFxU3DEntityList()) {
                if (itemEntity.fxType != 1 &&
                        itemEntity.matrix_value != null) {
                    int[] border = {0, 0, itemEntity.fx_width, itemEntity.fx_height};

                    PuzzleCell tiemClipTextToken = freePuzzleView.addCell(
                            "s",
                            border,
                            3,
                            1,
                            itemEntity.offset_x,
                            itemEntity.offset_y
                    );

                    freePuzzleView.setCellListener(new FreePuzzleView.FreePuzzleCellListener() {
                        @Override
                        public void onCellDeleteRequested(final PuzzleCell puzzleCell2) {
                            onTokenSelected(puzzleCell2);

                        }
                    });
                    // After the loop the saved offsets hold the last restored effect's position,
                    // unless curFx overrides them below.
                    fxOffsetXBackup = itemEntity.offset_x;
                    fxOffsetYBackup = itemEntity.offset_y;
                    /**添加特效Token*/
                    tiemClipTextToken.setId(itemEntity.id);
                    tiemClipTextToken.setTimeRange((int) (itemEntity.startTime * 1000), (int) (itemEntity.endTime * 1000));
                    tiemClipTextToken.setCellListener(new PuzzleCell.PuzzleCellListener() {
                        @Override
                        public void onCellMatrixChanged(float[] values, Matrix matrix) {

                        }
                    });
                    freePuzzleView.setResetLayout(false);
                    freePuzzleView.setBorder(border);
                    tiemClipTextToken.setEditing(false);
                    tiemClipTextToken.setTimeRange((int) (itemEntity.startTime * 1000), (int) (itemEntity.endTime * 1000));
                    if (itemEntity.rotate_init != 0) {
                        tiemClipTextToken.initRotation = itemEntity.rotate_init;
                        tiemClipTextToken.autoRotate = false;
                    }
                    Matrix matrix = new Matrix();
                    matrix.setValues(itemEntity.matrix_value);
                    tiemClipTextToken.setMatrix(matrix);
                }

            }
            final float nowTime = glPlayer.getRenderTime();

            if (curFx != null && curFx.fxType == 2) {
                curFx.fxIsFadeShow = 1;
                showFxOverlay = true;
                freePuzzleView.getTokenList().selectCell(3, curFx.id);
                // After 250 ms, once layout has run, the current box is re-scaled. When the effect
                // was positioned for another preview size, message 48 re-renders and onSeek is
                // replayed 500 ms later.
                handler.postDelayed(new Thread() {
                    @Override
                    public void run() {
                        if (curFx == null) {
                            curFx = mediaDatabase.findFxCell(nowTime);
                        }
                        if (curFx != null) {
                            freePuzzleView.setVisibility(View.VISIBLE);
                            freePuzzleView.setIsDrawShow(true);
                            boolean isResetScreenSize = false;
                            if (curFx.fxModifyViewWidth != glWidth ||
                                    curFx.fxModifyViewHeight != glHeight) {
                                isResetScreenSize = true;
                            } else {
                                isResetScreenSize = false;
                            }
                            /* 预览区尺寸变化后刷新特效 */
                            if (isResetScreenSize) {
                                Message msg = new Message();
                                msg.what = 48;
                                handler.sendMessage(msg);
                            }

                            if (curFx.fxModifyViewWidth != glWidth ||
                                    curFx.fxModifyViewHeight != glHeight) {

                                applyFreeCellMatrix(false);

                            }

                            applyFreeCellMatrix(false);

                            if (isResetScreenSize) {
                                handler.postDelayed(new Thread() {
                                    @Override
                                    public void run() {
                                        onSeek(false, nowTime);
                                    }
                                }, 500);
                            }
                        }
                    }
                }, 250);
                fxOffsetXBackup = curFx.offset_x;
                fxOffsetYBackup = curFx.offset_y;
            }
        }
        updateFxControls(curFx, false);
    }

    /**
     * 按当前预览区尺寸换算选中框的位置和缩放
     */
    private void applyFreeCellMatrix(boolean compareViewShow) {
        // Uses the size each effect was last positioned at (the current size when 0) as its
        // reference. Tracked effects other than curFx that are active now get their box moved to
        // the scaled track position. curFx is then moved and scaled by the smaller axis ratio, and
        // the new scale and size are stored.
        PuzzleCell token = freePuzzleView.getTokenList().getSelectedCell();
        if (token != null && curFx != null) {
            float screenRatioWidth;
            float screenRatioHeight;

            if (curFx.fxModifyViewWidth == 0) {
                screenRatioWidth = glWidth;
            } else {
                screenRatioWidth = curFx.fxModifyViewWidth;
            }

            if (curFx.fxModifyViewHeight == 0) {
                screenRatioHeight = glHeight;
            } else {
                screenRatioHeight = curFx.fxModifyViewHeight;
            }

            // For example, a reference of 1080x1080 and a current size of 1080x607 give ratios 1.0
            // and about 0.562, so the box is scaled by 0.562 and a point at (540,540) maps to
            // (540,303.5).
            final float syncDisplayRatio = Math.min(glWidth / screenRatioWidth, glHeight / screenRatioHeight);
            boolean haschanged = false;
            float renderTime = glPlayer.getRenderTime();

            // Every effect loses its fade flag here; only curFx gets it back below.
            for (FxItemEntity item : mediaDatabase.getFxU3DEntityList()) {
                item.fxIsFadeShow = 0;
                if (item.id == curFx.id) {
                    continue;
                }

                if (item.moveDragList.size() == 0) {
                    continue;
                }

                /* 只处理不是当前编辑特效的选择框 */
                if (renderTime >= item.startTime && renderTime < item.endTime) {
                    freePuzzleView.getTokenList().selectCell(3, item.id);
                    float curFxOffsetXTemp = item.offset_x;
                    float curFxOffsetYTemp = item.offset_y;
                    if (item.moveDragList.size() > 0) {
                        FxMoveDragEntity entity = findMoveDragEntity(item, renderTime);
                        if (null != entity) {
                            curFxOffsetXTemp = entity.posX;
                            curFxOffsetYTemp = entity.posY;
                        }
                    }
                    float mx = curFxOffsetXTemp * glWidth / screenRatioWidth;
                    float my = curFxOffsetYTemp * glHeight / screenRatioHeight;

                    PointF p = token.getCenter();
                    if ((int) p.x != ((int) mx) || (int) p.y != ((int) my)) {
                        freePuzzleView.moveSelectedCell(mx, my);
                    }
                }
            }

            curFx.fxIsFadeShow = 1;
            freePuzzleView.getTokenList().selectCell(3, curFx.id);

            float curFxOffsetX = curFx.offset_x;
            float curFxOffsetY = curFx.offset_y;

            FxMoveDragEntity entity = null;
            if (curFx.moveDragList.size() > 0) {
                entity = findMoveDragEntity(curFx, renderTime);
                if (null != entity) {
                    curFxOffsetX = entity.posX;
                    curFxOffsetY = entity.posY;
                }
            }
            float mx = curFxOffsetX * glWidth / screenRatioWidth;
            float my = glHeight * curFxOffsetY / screenRatioHeight;

            PointF p = token.getCenter();
            if ((int) p.x != ((int) mx) || (int) p.y != ((int) my)) {
                freePuzzleView.moveSelectedCell(mx, my);
                haschanged = true;
            }

            if (syncDisplayRatio != 1) {
                freePuzzleView.scaleSelectedCell(syncDisplayRatio, syncDisplayRatio, 0);
                haschanged = true;
            }
            if (haschanged) {
                if (curFx.fxModifyViewWidth != glWidth ||
                        curFx.fxModifyViewHeight != glHeight) {
                    curFx.fxScale = curFx.fxScale * syncDisplayRatio;
                    curFx.fxModifyViewWidth = glWidth;
                    curFx.fxModifyViewHeight = glHeight;
                }

                // The box matrix is copied back only when no track point supplied the position, so
                // a tracked effect keeps its stored matrix.
                if (entity ==null) {
                    token.getMatrix().getValues(curFx.matrix_value);
                }
            }

            if (compareViewShow) {
                Logger.logInfo("SubtitleByStyle", "setFreeCellMatrix() curFx.fxIsFadeShow:" + curFx.fxIsFadeShow);
                Message msg = new Message();
                msg.what = 48;
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * 查找指定时间点所在的移动轨迹点
     *
     * @param entity
     * @param renderTime
     * @return 找不到时返回null
     */
    private FxMoveDragEntity findMoveDragEntity(FxItemEntity entity, float renderTime) {
        // Times before the first segment map to it, and times at or after the last end map to the
        // last. Otherwise each segment covers from the previous end to its own end, so gaps belong
        // to the next segment. For example, with [1,2] and [3,4], time 2.5 returns the second.
        if (entity == null) {
            return null;
        }
        int size = entity.moveDragList.size();
        if (size > 0) {
            FxMoveDragEntity firstEntiy = entity
                    .moveDragList.get(0);
            if (renderTime <= firstEntiy.startTime) {
                return firstEntiy;
            } else {
                float  lastTime = firstEntiy.startTime;
                FxMoveDragEntity lastEntiy = entity
                        .moveDragList.get(size - 1);
                if (renderTime >= lastEntiy.endTime) {
                    return lastEntiy;
                } else {
                    for (FxMoveDragEntity findMoveDragEntity : entity.moveDragList) {
                        if (renderTime >= lastTime &&
                                renderTime < findMoveDragEntity.endTime) {
                            return findMoveDragEntity;
                        }
                        lastTime = findMoveDragEntity.endTime;
                    }
                }
            }
        }
        return null;
    }

    private void dismissLoadingDialog() {
        // Posted to the main thread because message 50 calls it from a worker. A finishing
        // activity skips the dismiss.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null == ConfigFxActivity.this || ConfigFxActivity.this.isFinishing()) {
                        return;
                    }
                    if (loadingDialog != null) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Makes the tip appear at most once per activity instance, even when the setting stays
     * enabled.
     */
    private boolean precisionTipShown = false;
    private boolean isMaterialPicking = false;

    /**
     * Shows the duration-button tip once, after the configured delay, and only if the setting
     * allows it and the activity is still active and not finishing.
     */
    private void showPreciseTimeTip() {

        final Context context = this;

        if (!precisionTipShown) {
            precisionTipShown = true;
            if (SettingsUtil.isPreciseTimeTipEnabled(context)) {
                int delay = context.getResources().getInteger(R.integer.popup_delay_time);
                invalidateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && isActivityActive) {
                            PopupWindowHelper.showDropDownTipsWithListener(
                                    ConfigFxActivity.this,
                                    durationButton,
                                    R.string.set_precise_time,
                                    0,
                                    5,
                                    3,
                                    null);
                        }
                    }
                }, delay);
            }
        }
    }

}
