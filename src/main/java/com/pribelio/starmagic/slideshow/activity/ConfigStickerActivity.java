/*
 * Lets the user place image stickers on a project's timeline and move, scale, rotate and animate
 * them over a GL preview. onCreate takes the MediaDatabase from the intent, removes append clips
 * from both ends of its clip array and copies the sticker list on a worker thread. The first
 * window focus builds the player and ClipTimeline, and then reloadStickers turns stored stickers
 * into FreePuzzleView cells. Gestures and timeline callbacks edit currentSticker and post message
 * 34, which PreviewHandler passes on to ClipTimeline.refreshFx. finishWithResult puts the append
 * clips back, restores the backup on discard and returns the database to EditorActivity.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.image.BitmapProcessor;
import com.pribelio.starmagic.model.MusicMaterial;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.FreePuzzleView;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.PuzzleCell;
import com.pribelio.starmagic.tool.StickerTimelineView;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.ucrop.UCrop;
import com.pribelio.starmagic.util.ClipCopier;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import android.text.TextUtils;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.MediaType;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.FxMoveDragEntity;
import org.xvideo.videoeditor.database.FxStickerEntity;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * Timeline callbacks arrive through StickerTimelineView.TimelineListener: onTimelineScrolled while
 * scrubbing, onTimelineTouchStart on touch, onSeekToSeconds on release, and onStickerTrimmed and
 * onStickerDragged when a sticker's start or end handle moves. Each one moves the player with
 * seekToRenderTime or seekToTimelinePosition. Where a sticker is edited, it also posts message 34
 * so PreviewHandler asks ClipTimeline to refresh effects.
 */
public class ConfigStickerActivity extends BaseActivity implements StickerTimelineView.TimelineListener {

    /**
     * Size of the GL preview in pixels, taken from the intent in onCreate. It sizes the player
     * view and the overlay container and scales new sticker cells in insertSticker. It is also the
     * size that updateStickerPosition rescales stored sticker positions to. These fields are
     * static, so every instance of this activity shares them.
     */
    private static int glWidthEditor = 0;
    private static int glHeightEditor = 0;
    public static boolean isFirstRun = true;

    /**
     * Display size read in onCreate. screenWidth also sets the height of the preview container, is
     * the default for both GL dimensions, and is passed as the cell size for drawn stickers.
     */
    private static int screenWidth;
    private static int screenHeight;

    private final String TAG = "ConfigStickerActivity";
    private ConfigStickerActivity activityContext;
    private Button previewButton;
    private TextView lengthText;
    private TextView seekText;
    private StickerTimelineView timelineView;
    private ImageButton addStickerButton;
    private ImageButton deleteStickerButton;
    private Toolbar toolbar;

    private VideoPlayer player;
    private ClipTimeline projectManager;

    /**
     * Project length in milliseconds, filled in by the runnable posted from initPlayer. While it
     * is 0, seekToTimelinePosition ignores scrubbing.
     */
    private int totalDurationMs;
    private WindowManager windowManager;
    /**
     * PreviewHandler on the main thread. The player and ClipTimeline receive it in initPlayer and
     * report progress and state through it, and this class posts its delayed UI work on it.
     */
    private Handler mainHandler;
    private PopupWindow stickerPopup;
    private Uri photoUri;
    private File photoFile;
    private Uri cropUri;

    private FrameLayout previewContainer;
    private RelativeLayout fxContainer;
    private MediaDatabase mediaDatabase;
    private InputStream inputStream = null;

    private AudioClipService audioService = null;
    private VoiceClipService voiceService = null;
    private FxSoundService fxSoundService = null;
    private FreePuzzleView freePuzzleView;
    /**
     * Index of the clip reached by the last progress message. -1 means none yet, so the first
     * message only records an index without touching the video path.
     */
    int currentClipIndex = -1;

    /**
     * True until the first window focus event, which builds the player once.
     */
    boolean needsInit = true;
    /**
     * Set while PreviewHandler runs refreshFx, so a message 34 handled during that call is skipped
     * rather than nested.
     */
    private boolean isRefreshingFx = false;
    /**
     * Backup of the stickers as they were on entry, filled by backupThread. finishWithResult
     * writes it back into the database when edits are discarded.
     */
    private ArrayList<FxStickerEntity> stickerList;
    private Thread backupThread;
    /**
     * Set by any gesture release, handle drag, cell matrix change or deletion. onBackPressed asks
     * before leaving only when it is true.
     */
    private boolean stickerChanged = false;
    private String tempDir = StoragePaths.getRootPath()
            + File.separator + "Temp" + File.separator;
    /**
     * Directory the cropper writes its output into; createCropOutputUri creates it when it is
     * missing.
     */
    private String userStickerDir = StoragePaths.getRootPath()
            + File.separator + "UserSticker" + File.separator;
    /**
     * Path of the latest crop output. createCropOutputUri sets it before cropping and
     * handleCropResult reads it back.
     */
    private String croppedPath = "";
    /**
     * The sticker that gestures, handle drags and deletion apply to. Many callbacks resolve it
     * from the render time when it is null, and return early if no sticker covers that time.
     */
    private FxStickerEntity currentSticker;
    private Button durationButton;
    /**
     * Clips flagged isAppendClip at either end of the clip array. onCreate takes them out for
     * editing and finishWithResult puts them back; each is null when the matching end clip is not
     * an append clip.
     */
    private MediaClip headClip, tailClip;

    /**
     * Receives bus keys 1 to 5 from registerEventListeners; only key 5 leads to any action.
     */
    private EventBusListener serviceListener = new EventBusListener();

    /**
     * Reads the project and the editor's position from the intent, takes append clips off both
     * ends of the clip array, starts the sticker backup and wires the views. The player is not
     * built here but on first window focus, once the layout has been measured.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        setContentView(R.layout.activity_conf_sticker);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Intent intent = getIntent();
        mediaDatabase = (MediaDatabase) intent.getSerializableExtra("serializableImgData");
        // Without a database the method stops before views, handlers and bus listeners are set up.
        if (mediaDatabase == null) {
            return;
        }
        // editorRenderTime is a render position in seconds and editorClipIndex an index into the
        // clip array; both come from the editor so the preview opens where the user left it.
        glWidthEditor = intent.getIntExtra("glWidthEditor", screenWidth);
        glHeightEditor = intent.getIntExtra("glHeightEditor", screenWidth);
        editorRenderTime = intent.getFloatExtra("editorRenderTime", 0f);
        editorClipIndex = intent.getIntExtra("editorClipIndex", 0);

        // The tail is checked and removed before the head, so removing the last element does not
        // shift index 0. Example: clips [A(append), B, C, D(append)] become [B, C],
        // headClipDuration takes A's duration and editorRenderTime restarts at 0.
        ArrayList<MediaClip> list = mediaDatabase.getClipArray();
        tailClip = list.get(list.size() - 1);
        if (tailClip.isAppendClip) {
            list.remove(list.size() - 1);
        } else {
            tailClip = null;
        }
        headClip = list.get(0);
        if (headClip.isAppendClip) {
            list.remove(0);
            editorRenderTime = 0f;
            // headClipDuration is added to the millisecond positions passed to the audio, voice
            // and effect-sound services; it stays 0 when there is no head append clip.
            headClipDuration = headClip.duration;
        } else {
            headClip = null;
        }
        // If removing append clips left editorClipIndex past the end, it moves to the last clip,
        // and the render time is derived from the total duration less 100, divided by 1000.
        if (editorClipIndex >= list.size()) {
            editorClipIndex = list.size() - 1;
            editorRenderTime = (mediaDatabase.getTotalDuration() -100)/ 1000f;
        }
        Logger.logDebug("Sticker", "onCreate editorRenderTime:" + editorRenderTime + " | editorClipIndex:" + editorClipIndex);

        // The sticker list is copied on a worker thread, and this copy is what finishWithResult
        // restores on discard. finishWithResult waits for the thread before restoring it.
        backupThread = new Thread() {
            @Override
            public void run() {
                stickerList = new ArrayList<>();
                if (mediaDatabase != null && mediaDatabase.getStickerList() != null) {
                    stickerList.addAll(ClipCopier.deepCopyList(mediaDatabase.getStickerList()));
                }
            }
        };
        // The copy runs while initViews and the rest of onCreate continue on the main thread.
        backupThread.start();
        initViews();
        initHandler();
        registerEventListeners();
        popupDelay = getResources().getInteger(R.integer.popup_delay_time);
    }

    /**
     * Handler given to the timeline view in initPlayer; message 10 from it redraws the timeline.
     */
    private Handler renderHandler;

    private void initHandler() {
        renderHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 10:
                        timelineView.invalidate();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Binds the views and their listeners. The add and delete buttons start disabled: the runnable
     * posted by initPlayer enables delete and updateToolbarState enables add, so neither is usable
     * before the player exists.
     */
    private void initViews() {
        previewContainer = (FrameLayout) findViewById(R.id.fl_preview_container_conf_sticker);
        // The preview container is as tall as the screen is wide, giving a square area. initPlayer
        // later sizes the inner common container to the GL size and centres it.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, screenWidth);
        previewContainer.setLayoutParams(containerParams);
        previewButton = (Button) findViewById(R.id.btn_preview_conf_sticker);
        lengthText = (TextView) findViewById(R.id.tv_length_conf_sticker);
        seekText = (TextView) findViewById(R.id.tv_seek_conf_sticker);
        timelineView = (StickerTimelineView) findViewById(R.id.timeline_view_conf_sticker);
        addStickerButton = (ImageButton) findViewById(R.id.ib_add_sticker_conf_sticker);
        deleteStickerButton = (ImageButton) findViewById(R.id.ib_del_sticker_conf_sticker);
        fxContainer = (RelativeLayout) findViewById(R.id.rl_fx_openglview_conf_sticker);
        commonContainer = (FrameLayout) findViewById(R.id.fl_preview_container_common);
        // One StickerClickListener instance is attached to the preview area and the play, add,
        // delete and draw buttons; it dispatches on view id.
        StickerClickListener stickerclick = new StickerClickListener();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getText(R.string.editor_pip));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_cross_white);
        previewContainer.setOnClickListener(stickerclick);
        previewButton.setOnClickListener(stickerclick);
        deleteStickerButton.setOnClickListener(stickerclick);
        addStickerButton.setOnClickListener(stickerclick);
        findViewById(R.id.ib_draw_sticker_conf_sticker).setOnClickListener(stickerclick);
        addStickerButton.setEnabled(false);
        deleteStickerButton.setEnabled(false);
        // Created here so it exists before onWindowFocusChanged calls initPlayer, which hands it
        // to VideoPlayer and ClipTimeline.
        mainHandler = new PreviewHandler();
        timelineView.setOnTimelineListener(this);
        seekText.setText(SystemUtility.getTimeMinSecFormt(0) + "");

        freePuzzleView = (FreePuzzleView) findViewById(R.id.freepuzzleview_sticker);

        // FreePuzzleView reports gestures on sticker cells: onCellChanged while a finger moves and
        // onUpDateChanged when it lifts. Mode 1 updates a cell's position and mode 3 its size and
        // rotation. Both copy the cell matrix into currentSticker and post message 34 to redraw.
        freePuzzleView.setTouchListener(new FreePuzzleView.FreePuzzleTouchListener() {
            @Override
            public void onCellChanged(int mode, Matrix mMatrix, float translate_dx, float translate_dy, float scale_sx, float scale_sy, float rotate_degrees, float[] matrix_value, float centerX, float centerY, float rotationChange, double cosDegree, float rotatingDegrees, boolean initRotateScale) {
                Logger.logInfo("Sticker", "freePuzzleView_sticker.OnCellDateListener mode:" + mode + " translate_dx:" + translate_dx + " translate_dy:" + translate_dy + " scale_sx:" + scale_sx + " scale_sy:" + scale_sy + " rotate_degrees:" + rotate_degrees + " centerX:" + centerX + " centerY:" + centerY + " rotationChange:" + rotationChange + " cosDegree:" + cosDegree);
                // With no current sticker, the lookup looks 0.01 s past the render time; if no
                // sticker is found there the gesture is ignored.
                if (currentSticker == null) {
                    currentSticker = findStickerAtTime(player.getRenderTime() + 0.01f);
                    if (currentSticker == null) {
                        return;
                    }
                }
                if (player != null) {
                    switch (mode) {
                        case 1:
                            // While a path is being recorded, each move appends a segment that
                            // runs from the previous segment's end to the current render time and
                            // holds the new centre. Example: the buffer holds a segment ending at
                            // 2.4 s and the render time is 2.6 s, so a segment from 2.4 to 2.6 at
                            // (x, y) is added. The first segment starts at dragStartTime.
                            if (isDragging) {
                                int size = moveDragBuffer.size();
                                if (size == 0) {
                                    currentMoveDrag = new FxMoveDragEntity(dragStartTime, player.getRenderTime(), centerX, centerY);
                                    moveDragBuffer.add(currentMoveDrag);
                                } else {
                                    float playTime = player.getRenderTime();
                                    // No segment is added at render time 0. Segments go straight
                                    // into the sticker's own list only when it already had some;
                                    // otherwise onUpDateChanged or the playback-end message copies
                                    // the whole buffer in.
                                    if (playTime > 0) {
                                        currentMoveDrag = new FxMoveDragEntity(moveDragBuffer.get(--size).endTime, playTime, centerX, centerY);
                                        moveDragBuffer.add(currentMoveDrag);
                                        if (currentSticker.moveDragList.size() > 0) {
                                            currentSticker.moveDragList.add(currentMoveDrag);
                                        }
                                    }
                                }
                            } else {
                                // Outside recording, a move edits the path point active at the
                                // current time instead of adding one. Stickers without a path only
                                // get the position fields set below.
                                updateMoveDragPosition(centerX, centerY);
                            }
                            currentSticker.stickerPosX = centerX;
                            currentSticker.stickerPosY = centerY;
                            mMatrix.getValues(currentSticker.matrix_value);
                            Message msg = new Message();
                            msg.what = 34;
                            mainHandler.sendMessage(msg);
                            break;
                        case 3:
                            // The new size is the size at gesture start times the gesture scale,
                            // because each release copies the current size into the init fields.
                            // Example: init 200 by 100 with scales 1.5 and 1.2 gives 300 by 120.
                            currentSticker.stickerWidth = currentSticker.stickerInitWidth * scale_sx;
                            currentSticker.stickerHeight = currentSticker.stickerInitHeight * scale_sy;
                            if (freePuzzleView.getTokenList() != null) {
                                PuzzleCell cell = freePuzzleView.getTokenList().getSelectedCell();
                                if (cell != null) {
                                    currentSticker.rotate_init = cell.initRotation;
                                }
                            }
                            if (mode == 3) {
                                Logger.logInfo("Sticker", "rotationChange-1:" + rotationChange);
                                // The rotation change is mapped into the range above 0 up to 360:
                                // -30 becomes 30, 30 becomes 330 and 0 becomes 360.
                                if (rotationChange < 0) {
                                    rotationChange = -rotationChange;
                                } else {
                                    rotationChange = 360 - rotationChange;
                                }
                                Logger.logInfo("Sticker", "rotationChange-2:" + rotationChange);
                                currentSticker.stickerRotation = rotationChange;
                            }
                            Logger.logInfo("Sticker", "freePuzzleView_sticker.OnCellDateListener oldRotation:" + currentSticker.stickerInitRotation + " curRot:" + currentSticker.stickerRotation + " changeRot:" + rotate_degrees);
                            mMatrix.getValues(currentSticker.matrix_value);
                            // Unlike mode 1, a size or rotation change is written to the database
                            // during the gesture.
                            mediaDatabase.updateStickerEntity(currentSticker);
                            Message msg2 = new Message();
                            msg2.what = 34;
                            mainHandler.sendMessage(msg2);
                            break;
                    }
                }
            }

            // On release, any mode marks the project changed. For mode 3 only the init size and
            // rotation are refreshed at the end; other modes also close a recording and store the
            // final position.
            @Override
            public void onUpDateChanged(int mode, Matrix mMatrix, float translate_dx, float translate_dy, float scale, float centerX, float centerY, boolean skipRefresh, boolean changed) {
                stickerChanged = true;
                if (currentSticker == null) {
                    currentSticker = findStickerAtTime(player.getRenderTime() + 0.01f);
                    if (currentSticker == null) {
                        return;
                    }
                }
                if (mode != 3) {
                    if (isDragging) {
                        // a recorded drag ends: store the path and extend the sticker to the last point
                        isDragging = false;
                        timelineView.setIsDragSelect(false);
                        if (player.isPlaying()) {
                            player.pause();
                        }
                        if (moveDragBuffer != null && moveDragBuffer.size() > 0) {
                            float playTime = player.getRenderTime();
                            if (playTime > 0) {
                                // The closing segment runs from the last segment's end to now, and
                                // ends at least 0.5 s after the sticker's start. Example: the
                                // sticker starts at 3.0 s and the finger lifts at 3.2 s, so the
                                // segment ends at 3.5 s.
                                currentMoveDrag = new FxMoveDragEntity(0, playTime, centerX, centerY);
                                currentMoveDrag.startTime = moveDragBuffer.get(moveDragBuffer.size() - 1).endTime;
                                if (currentMoveDrag.endTime - currentSticker.startTime < 0.5f) {
                                    currentMoveDrag.endTime = currentSticker.startTime + 0.5f;
                                }
                                moveDragBuffer.add(currentMoveDrag);
                            } else {
                                // At render time 0 the last recorded segment is reused as the
                                // closing one.
                                currentMoveDrag = moveDragBuffer.get(moveDragBuffer.size() - 1);
                            }
                            // The sticker ends at the later of the path's end and stickerEndLimit,
                            // its end before recording started; while recording,
                            // onMoveDragStateChanged had stretched it to the project end. Example:
                            // with a limit of 5.0 s, a path ending at 7.2 s gives an end of 7.2 s,
                            // and a path ending at 4.0 s gives 5.0 s.
                            if (currentMoveDrag.endTime >= stickerEndLimit) {
                                currentSticker.endTime = currentMoveDrag.endTime;
                            } else {
                                currentSticker.endTime = stickerEndLimit;
                            }
                            // gVideoEndTime is the millisecond copy of endTime; cells get their
                            // time ranges from the millisecond fields.
                            currentSticker.gVideoEndTime = (int) (currentSticker.endTime * 1000);
                            // Same rule as during the move: only the closing segment is appended
                            // to an existing path, and the whole buffer is copied when the sticker
                            // had none.
                            if (currentSticker.moveDragList.size() > 0) {
                                currentSticker.moveDragList.add(currentMoveDrag);
                            } else {
                                currentSticker.moveDragList.addAll(moveDragBuffer);
                            }
                        } else {
                            // Nothing was recorded, so the end returns to where it was before
                            // recording.
                            currentSticker.endTime = stickerEndLimit;
                            currentSticker.gVideoEndTime = (int) (currentSticker.endTime * 1000);
                        }
                        // The buffer is dropped so later moves are not taken as recording.
                        freePuzzleView.hideDragTrack();
                        moveDragBuffer = null;
                        currentMoveDrag = null;
                        // After 100 ms the player parks 1 ms before the new end, the timeline and
                        // clock follow, the selected cell gets the new millisecond range, and the
                        // cell is moved to the sticker's position at that time.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                float time = currentSticker.endTime - 0.001f;
                                seekToRenderTime(time);
                                timelineView.seekTo((int) (time * 1000), false);
                                seekText.setText(SystemUtility.getTimeMinSecFormt((int) (time * 1000)));
                                PuzzleCell cell = freePuzzleView.getTokenList().getSelectedCell();
                                if (cell != null) {
                                    cell.setTimeRange(currentSticker.gVideoStartTime, currentSticker.gVideoEndTime);
                                }
                                updateStickerPosition(false);
                            }
                        }, 100);
                    } else {
                        updateMoveDragPosition(centerX, centerY);
                    }
                    // The final centre and matrix are stored and the sticker entity is written to
                    // the database; skipRefresh only suppresses the redraw message.
                    currentSticker.stickerPosX = centerX;
                    currentSticker.stickerPosY = centerY;
                    mMatrix.getValues(currentSticker.matrix_value);
                    mediaDatabase.updateStickerEntity(currentSticker);
                    if (!skipRefresh) {
                        Message msg = new Message();
                        msg.what = 34;
                        mainHandler.sendMessage(msg);
                    }
                }
                // Copying size and rotation into the init fields makes the next gesture's scale
                // relative to this result.
                currentSticker.stickerInitWidth = currentSticker.stickerWidth;
                currentSticker.stickerInitHeight = currentSticker.stickerHeight;
                currentSticker.stickerInitRotation = currentSticker.stickerRotation;
            }

            @Override
            public void onDoubleTap() {
            }

            @Override
            public void onTouchDown() {
            }

            @Override
            public void onDragSelectChanged(boolean flag) {
                timelineView.setIsDragSelect(flag);
            }

            // Starts recording a path for the current sticker. It needs a current sticker, a
            // player and a ClipTimeline; without them the flag is ignored and nothing is recorded.
            @Override
            public void onMoveDragStateChanged(boolean flag) {
                if (flag && (currentSticker != null && player != null && projectManager != null)) {
                    moveDragBuffer = new ArrayList<>();
                    dragStartTime = player.getRenderTime();
                    stickerEndLimit = currentSticker.endTime;
                    // An existing path keeps only the segments that start at or before now, and
                    // recording resumes from the last kept segment's end. Example: segments 1-2,
                    // 2-3 and 3-4 s with the render time at 2.5 s keep the first two, so
                    // dragStartTime becomes 3.0 s.
                    if (currentSticker.moveDragList.size() > 0) {
                        List<FxMoveDragEntity> temp = new ArrayList<>();
                        for (FxMoveDragEntity item : currentSticker.moveDragList) {
                            if (item.startTime <= dragStartTime) {
                                temp.add(item);
                                continue;
                            }
                            if (item.endTime > dragStartTime) {
                                break;
                            }
                        }
                        if (temp.size() > 0) {
                            dragStartTime = temp.get(temp.size() - 1).endTime;
                        } else if(freePuzzleView.getTokenList()!=null){
                        	if(freePuzzleView.getTokenList().getSelectedCell()!=null){
                        		PointF center = freePuzzleView.getTokenList().getSelectedCell().getCenter();
                        		currentSticker.stickerPosX = center.x;
                        		currentSticker.stickerPosY = center.y;
                        	}
                        }
                        currentSticker.moveDragList = temp;
                    }
                    // The sticker is stretched to 0.01 s before the project end so it stays shown
                    // while playback records. Its previous end is kept in stickerEndLimit for the
                    // release.
                    currentSticker.endTime = projectManager.getMediaData().getTotalDuration() - 0.01f;
                    Message message = new Message();
                    message.what = 34;
                    mainHandler.sendMessage(message);
                    // Playback drives the recording: each onCellChanged during play adds a segment
                    // at the render time of that moment.
                    if (!player.isPlaying()) {
                        player.play();
                    }
                    isDragging = true;
                }

            }

            // A tap on the overlay that hits another sticker's cell visible at the current
            // millisecond makes that sticker current. Its cell is selected, it is placed for the
            // current time, and its sort order in the database is updated.
            @Override
            public void onTouchAt(float x, float y) {
                if (currentSticker != null && player != null && freePuzzleView.getTokenList() != null) {
                    float startTime = player.getRenderTime();
                    PuzzleCell puzzleCell = freePuzzleView.getTokenList().findCellAtPoint(1, currentSticker.id, (int) (startTime * 1000), x, y);
                    if (puzzleCell != null && currentSticker.id != puzzleCell.textId) {
                        currentSticker = timelineView.findStickerById(puzzleCell.textId);
                        if (currentSticker != null) {
                            timelineView.setCurStickerEntity(currentSticker);
                            freePuzzleView.getTokenList().selectCell(1, currentSticker.id);
                            if (!hasSelectedSticker && (currentSticker.stickerModifyViewWidth != glWidthEditor || currentSticker.stickerModifyViewHeight != glHeightEditor)) {
                                updateStickerPosition(false);
                            }
                            updateStickerPosition(false);
                            hasSelectedSticker = true;
                            freePuzzleView.setIsDrawShow(true);
                            mediaDatabase.updateStickerSort(currentSticker);
                        }
                    }
                }
            }


        });
        durationButton = (Button) findViewById(R.id.bt_duration_selection);
        durationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDurationSelect();
            }
        });
    }

    /**
     * Moves the drag point that is active at the current render time.
     */
    private void updateMoveDragPosition(float centerX, float centerY) {
        // Which point moves depends on the time. Before the first segment's start it is the first
        // segment, and at or after the last segment's end it is the last one. Otherwise it is each
        // segment whose range, start included and end excluded, holds the time. Example: with
        // segments 1-2 s and 2-3 s, 0.5 s edits the first, 3.5 s the second and 2.2 s the second.
        // An empty path changes nothing.
        int size = currentSticker.moveDragList.size();
        if (size > 0) {
            float playTime = player.getRenderTime();
            FxMoveDragEntity moveDrag = currentSticker.moveDragList.get(0);
            if (playTime <= moveDrag.startTime) {
                moveDrag.posX = centerX;
                moveDrag.posY = centerY;
            } else {
                moveDrag = currentSticker.moveDragList.get(--size);
                if (playTime >= moveDrag.endTime) {
                    moveDrag.posX = centerX;
                    moveDrag.posY = centerY;
                } else {
                    for (FxMoveDragEntity item : currentSticker.moveDragList) {
                        if (playTime >= item.startTime && playTime < item.endTime) {
                            item.posX = centerX;
                            item.posY = centerY;
                        } else if (item.startTime > playTime) {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_config_editor_activity, menu);
        return true;
    }

    /**
     * The home arrow goes through onBackPressed, so unsaved edits still trigger the discard
     * prompt; the tick keeps the edits.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_next_tick) {
            finishWithResult(true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private boolean optionsVisible = true;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (optionsVisible) {
            menu.findItem(R.id.action_next_tick).setVisible(true);
        } else {
            menu.findItem(R.id.action_next_tick).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Remembers whether playback was running so onResume can restart it, and pauses the player,
     * its video and the three sound services.
     */
    @Override
    protected void onPause() {
        super.onPause();
        windowFocused = false;
        if (player != null && player.isPlaying()) {
            resumeAfterPause = true;
            player.pause();
            player.pauseVideo();
            pauseServices();
        } else {
            resumeAfterPause = false;
        }
    }

    private boolean restarted;

    @Override
    protected void onRestart() {
        super.onRestart();
        restarted = true;
    }

    /**
     * Reactivates the player. If onPause stopped playback, it restarts playback, video and
     * services 800 ms later and hides the play button.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.setActive(true);
        }
        if (resumeAfterPause) {
            resumeAfterPause = false;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    player.play();
                    player.startVideo();
                    resumeServices();
                    previewButton.setVisibility(View.GONE);
                }

            }, 800);
        }
    }

    boolean resumeAfterPause = false;

    /**
     * Handles the pickers and the cropper. RESULT_OK results are dispatched by request code, and a
     * UCrop error result is handled whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = 0;
        Logger.logInfo(TAG, "onActivityResult===========");
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 21 sends photoUri to the cropper when it has been set.
                case 21:
                    if (photoUri != null) {
                        startCrop(photoUri);
                    }
                    break;
                // Images from pickStickerImage. GIFs skip cropping and must report a width from 1
                // to 512 pixels: a 400-wide GIF is added directly, while 600 wide or an unreadable
                // width of 0 shows the width-limit toast. Other images are cropped first and added
                // in handleCropResult.
                case 22:
                    if (data != null && data.getData() != null) {
                        String path = FileUtil.getPathFromUri(activityContext, data.getData());
                        if (!TextUtils.isEmpty(path)) {
                            if (path.toLowerCase().endsWith(".gif")) {
                                int[] size = BitmapProcessor.getImageSize(path);
                                if (size[0] != 0 && size[0] <= 512) {
                                    addStickerFromPath(0, "UserAddSticker", path, 0);
                                    break;
                                }
                                ToastHelperV2.showResId(R.string.import_gif_width_limit);
                                break;
                            }
                            selectedImagePath = path;
                            startCrop(data.getData());
                        }
                    }
                    break;
                // Request 23 adds the picked file without cropping; when the path lookup fails it
                // falls back to FileUtil.getContentPath.
                case 23:
                    if (data != null && data.getData() != null) {
                        String path = FileUtil.getPathFromUri(activityContext, data.getData());
                        if (TextUtils.isEmpty(path)) {
                            path = FileUtil.getContentPath(activityContext, data.getData());
                        }
                        if (!TextUtils.isEmpty(path)) {
                            addStickerFromPath(0, "UserAddSticker", path, 0);
                        }
                    }
                    break;
                case 24:
                    if (data != null) {
                        int materialId = data.getIntExtra("apply_new_material_id", 0);
                        List<MusicMaterial> list = VideoEditorApplication.getInstance().getDownloadManager().database.getDownloadedMaterialsByType(1);
                        for (; index < list.size() && list.get(index).getStatus() != materialId; index++) {
                        }
                    }
                    break;
                // Result of DrawStickerActivity. The drawn image is added with id = screenWidth,
                // so insertSticker gives it a square cell screenWidth pixels on each side instead
                // of sizing it from the image.
                case 51:
                    if (data != null) {
                        userStickerAdded = true;
                        addStickerFromPath(0, "UserAddSticker", data.getStringExtra("draw_sticker_path"), screenWidth);
                    }
                    break;
                case UCrop.REQUEST_CROP:
                    handleCropResult(data);
                    break;
                default:
                    break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(data);
        }
    }

    /**
     * For each service, a bound one resumes and an unbound one is bound; the matching
     * ServiceConnection starts playback once the binding completes.
     */
    private synchronized void resumeServices() {
        if (audioService != null) {
            audioService.startPlay();
        } else {
            bindAudioService();
        }
        if (voiceService != null) {
            voiceService.startPlay();
        } else {
            bindVoiceService();
        }
        if (fxSoundService != null) {
            fxSoundService.startPlay();
        } else {
            bindFxSoundService();
        }
    }

    /**
     * Moves the decoder to the player's position when the clip at the given time is not an image.
     * The clip is chosen from the time argument, but the offset uses the player's render time:
     * render time minus the clip's timeline start plus its trim start. Example: render 12.0 s,
     * clip start 10.0 s and trim 1.5 s give 3.5 s, so seekVideo(3510). Offsets of 0.1 s or less
     * skip the seek, and the video is started either way. Both steps are posted with no delay, so
     * they run after the current message and in that order.
     */
    private void seekToClipTime(float time) {
        if (player != null && projectManager != null) {
            int tmp_cur_clip_index = projectManager.getClipIndexByTime(time);
            ArrayList<MediaClipEntity> clips = projectManager.getMediaData().getClipList();
            if (clips != null) {
                Logger.logInfo("ClearVideoPath", "EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED tmp_cur_clip_index:" + tmp_cur_clip_index);
                MediaClipEntity entity = clips.get(tmp_cur_clip_index);
                if (entity.type != MediaType.Image) {
                    final float seekSecond = player.getRenderTime() - entity.gVideoClipStartTime + entity.trimStartTime;
                    Logger.logInfo(TAG, "prepared==="+player.getRenderTime()+"==="+entity.gVideoClipStartTime+"==="+entity.trimStartTime);
                    if (seekSecond > 0.1) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.logInfo("Seek", "seekVideo EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED 2: ~");
                                player.seekVideo((int) (seekSecond * 1000) + 10);
                            }

                        }, 0);
                    }
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (player != null) {
                                player.startVideo();
                            }
                        }

                    }, 0);
                }
            }
        }
    }

    /**
     * Called while scrubbing with a timeline position. It is converted to milliseconds and shown
     * on the clock, and the player is flagged as seeking until the delayed task in onSeekToSeconds
     * clears the flag. The seek itself happens only while paused.
     */
    @Override
    public void onTimelineScrolled(int progress) {
        progress = timelineView.positionToMsec(progress);
        Logger.logInfo(TAG, "================>" + progress);
        seekText.setText(SystemUtility.getTimeMinSecFormt(progress));
        player.setSeeking(true);

        seekToTimelinePosition(progress);
        if (player.getPlayMode() != -1) {
            player.setPlayMode(-1);
        }

    }

    @Override
    public void onStickerSelected(FxStickerEntity sticker) {

    }

    /**
     * Touching the timeline pauses playback and the three services when playing, and shows the
     * play button and overlay again. It always hides every cell outline and the duration button.
     */
    @Override
    public void onTimelineTouchStart(StickerTimelineView timeline) {

        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                if (voiceService != null) {
                    voiceService.pausePlay();
                }
                if (audioService != null) {
                    audioService.pausePlay();
                }
                if (fxSoundService != null) {
                    fxSoundService.pausePlay();
                }
                previewButton.setVisibility(View.VISIBLE);
                freePuzzleView.setVisibility(View.VISIBLE);
            }
        }
        if (freePuzzleView != null) {
            freePuzzleView.setIsDrawShowAll(false);
        }
        durationButton.setVisibility(View.GONE);

    }

    /**
     * Called when the timeline touch ends. After a drag-select, the sticker at the given time
     * becomes current and the player snaps inside it; otherwise the sticker is taken from the
     * player's render time.
     */
    @Override
    public void onSeekToSeconds(boolean isFromDragSelect, float time) {
    	
        Logger.logInfo("xxw2","onTouchTimelineUp:"+isFromDragSelect);
        if (player != null) {
            float playTime;
            if (isFromDragSelect) {
                playTime = time;
                currentSticker = findStickerAtTime(playTime);
                if (currentSticker != null) {
                    float pos;
                    // The float times are rebuilt from the millisecond fields, which the timeline
                    // edits. The player parks 1 ms inside the nearer edge: for a sticker from 4.0
                    // to 6.0 s, time 5.2 s goes to 5.999 s and time 4.5 s goes to 4.001 s.
                    currentSticker.startTime = (float) currentSticker.gVideoStartTime / 1000;
                    currentSticker.endTime = (float) currentSticker.gVideoEndTime / 1000;
                    if (playTime >= (currentSticker.startTime + currentSticker.endTime) / 2) {
                        pos = currentSticker.endTime - 0.001f;
                    } else {
                        pos = currentSticker.startTime + 0.001f;
                    }
                    seekToRenderTime(pos);
                    timelineView.seekTo((int) (pos * 1000), false);
                    seekText.setText(SystemUtility.getTimeMinSecFormt((int) (pos * 1000)));
                    // currentToken keeps the cell found at the selected time so onStickerTrimmed
                    // and onStickerDragged can update its range; a plain seek clears it.
                    currentToken = freePuzzleView.getTokenList().findCellAtTime(1, (int) (time * 1000));
                }
            } else {
                currentToken = null;
                playTime = player.getRenderTime();
                currentSticker = timelineView.adjustSoundTime(playTime);
            }
            // The found sticker's cell is selected, placed for the current time, shown and
            // redrawn, and the sticker is moved in the database sort order.
            if (currentSticker != null) {
                freePuzzleView.getTokenList().selectCell(1,currentSticker.id);
                updateStickerPosition(false);
                freePuzzleView.setIsDrawShow(true);
                Message msg = new Message();
                msg.what = 34;
                mainHandler.sendMessage(msg);
                mediaDatabase.updateStickerSort(currentSticker);
            }

            updateToolbarState(currentSticker);
            // After 200 ms the three services seek to the player's millisecond position plus the
            // head append clip's duration, keeping their playing state. The seeking flag set
            // during scrubbing is then cleared.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        audioService.seekTo((int) (player.getRenderTime() * 1000) + headClipDuration, player.isPlaying());
                    }
                    if (voiceService != null) {
                        voiceService.seekTo((int) (player.getRenderTime() * 1000) + headClipDuration, player.isPlaying());
                    }
                    if (fxSoundService != null) {
                        fxSoundService.seekTo((int) (player.getRenderTime() * 1000) + headClipDuration, player.isPlaying());
                    }
                    player.setSeeking(false);
                }
            }, 200);
        }
    }

    /**
     * True until the first sticker lookup; that first lookup may nudge the start position off a
     * sticker's end.
     */
    private boolean firstTimeSeek = true;

    /**
     * Returns the sticker covering a time in seconds, or null. The first call uses
     * selectStickerAtSeconds. If the editor start time equals the found sticker's end, the render
     * time moves 1 ms: forward with a fresh lookup when below maxRenderTime, otherwise back.
     * Example: editorRenderTime 6.0 s equals the end 6.0 s in a 20 s project, so it becomes 6.001
     * s. Later calls look up by milliseconds.
     */
    private FxStickerEntity findStickerAtTime(float time) {
        Logger.logInfo(TAG,"====>findStickerEntityForRenderTime");
        FxStickerEntity sticker = null;
        if (firstTimeSeek) {
            firstTimeSeek = false;
            sticker = timelineView.selectStickerAtSeconds(true,time);
            if (sticker != null) {
                if (editorRenderTime == sticker.endTime) {
                    if (editorRenderTime < maxRenderTime) {
                        editorRenderTime += 0.001f;
                        player.setRenderTime(editorRenderTime);
                        Logger.logInfo(TAG, "editorRenderTime=" + editorRenderTime);
                        sticker = timelineView.findStickerAtTime((int) (editorRenderTime * 1000));
                    } else {
                        editorRenderTime -= 0.001f;
                        Logger.logInfo(TAG, "editorRenderTime=" + editorRenderTime);
                        player.setRenderTime(editorRenderTime);
                    }
                }
            }
        } else {
            sticker = timelineView.findStickerAtTime((int) (time * 1000));
        }
        return sticker;
    }

    /**
     * Cell found by a drag-select in onSeekToSeconds; null after a plain seek.
     */
    private PuzzleCell currentToken;

    /**
     * Called when a handle trim changes a sticker's range; dragMode 0 is the start handle and
     * anything else the end. The cell range and clock follow the millisecond value. The float
     * start is set one second before it (the end one second after), and the player seeks to the
     * handle time. onSeekToSeconds later rebuilds the floats from the millisecond fields.
     */
    @Override
    public void onStickerTrimmed(int dragMode, FxStickerEntity sticker) {
        float time = 0;
        if (dragMode == 0) {
            if (currentToken != null) {
                currentToken.setTimeRange(sticker.gVideoStartTime, sticker.gVideoEndTime);
            }
            seekText.setText(SystemUtility.getTimeMinSecFormt(sticker.gVideoStartTime));
            time = (float) sticker.gVideoStartTime / 1000;
            sticker.startTime = time - 1;
        } else {
            if (currentToken != null) {
                currentToken.setTimeRange(sticker.gVideoStartTime, sticker.gVideoEndTime);
            }
            seekText.setText(SystemUtility.getTimeMinSecFormt(sticker.gVideoEndTime));
            time = (float) sticker.gVideoEndTime / 1000;
            sticker.endTime = time + 1;
        }
        mainHandler.sendEmptyMessage(34);
        seekToRenderTime(time);
    }

    /**
     * Called when a handle drag ends; dragMode 0 is the start handle. The new millisecond bound is
     * applied to the token and the selected cell, the float field follows it, and the player,
     * timeline and clock move to the edited edge.
     */
    @Override
    public void onStickerDragged(int dragMode, final FxStickerEntity sticker) {

        final PuzzleCell token;
        float curSeekTime = 0;
        if (dragMode == 0) {
            // curSeekTime starts in milliseconds and is converted to seconds before the seek;
            // seekToRenderTime returns the index of the clip at that time.
            curSeekTime = sticker.gVideoStartTime;

            curSeekTime /= 1000;
            int pts = seekToRenderTime(curSeekTime);
            MediaClipEntity mediaClip = projectManager.getClip(pts);
            if (mediaClip != null && mediaClip.type == MediaType.Video) {
                // For a video clip the start is snapped to the frame the decoder actually reached:
                // clip start on the timeline minus trim start, plus the decoder position. It is
                // then kept at least 500 ms before the end and set to 0 if 20 ms or less.
                int curPlayingTime = MediaPin.getVideoPosition();
                Logger.logInfo("Sticker", "ConfigStickerActivity onTouchThumbUp curPlayingTime:" + curPlayingTime + " render_time:" + player.getRenderTime() * 1000);

                // Example: a clip placed at 10.0 s with 2.0 s trimmed gives f = 8.0, and a decoder
                // position of 3400 ms gives render_time 11400. If the sticker ends at 11200,
                // render_time becomes 10700.
                float f = mediaClip.gVideoClipStartTime - mediaClip.trimStartTime;

                int render_time = (int) (f * 1000) + curPlayingTime;
                Logger.logInfo("Sticker", "ConfigStickerActivity onTouchThumbUp render_time:" + render_time);
                if (render_time >= sticker.gVideoEndTime) {
                    render_time = sticker.gVideoEndTime - 500;
                }
                if (render_time <= 20) {
                    render_time = 0;
                }
                curSeekTime = (float) render_time / 1000;
                seekToRenderTime(curSeekTime);
                sticker.gVideoStartTime = render_time;
            }

            if (currentToken != null) {
                currentToken.setTimeRange(sticker.gVideoStartTime, sticker.gVideoEndTime);
            }
            sticker.startTime = (float) sticker.gVideoStartTime / 1000;
            freePuzzleView.getTokenList().selectCell(1,sticker.id);
            curSeekTime = sticker.startTime;
        } else {
            // A sticker with a path can end no later than 100 ms before the project end. Example:
            // a 30 s project caps gVideoEndTime at 29900.
            int size = sticker.moveDragList.size();
            if (size > 0) {
                if (projectManager != null && sticker.gVideoEndTime >= projectManager.getMediaData().getTotalDuration() * 1000 - 100) {
                    sticker.gVideoEndTime = (int) (projectManager.getMediaData().getTotalDuration() * 1000 - 100);
                }
            }
            if (currentToken != null) {
                currentToken.setTimeRange(sticker.gVideoStartTime, sticker.gVideoEndTime);
            }
            sticker.endTime = (float) sticker.gVideoEndTime / 1000;
            freePuzzleView.getTokenList().selectCell(1,sticker.id);
            // The player parks 1 ms before the end so the sticker is still visible.
            curSeekTime = sticker.endTime - 0.001f;
            seekToRenderTime(curSeekTime);
        }
        timelineView.seekTo((int) (curSeekTime * 1000), false);
        seekText.setText(SystemUtility.getTimeMinSecFormt((int) (curSeekTime * 1000)));
        updateToolbarState(sticker);

        token = freePuzzleView.getTokenList().getSelectedCell();
        if (token != null) {
            token.setTimeRange(sticker.gVideoStartTime, sticker.gVideoEndTime);
        }
        // Only path stickers need moving here, since their position depends on the render time.
        if (sticker.moveDragList.size() > 0) {
            updateStickerPosition(false);
        }

        // After 50 ms the outline is shown only when the render time lies inside the token's
        // range, start included and end excluded.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    if (token != null) {
                        int render_time = (int) (player.getRenderTime() * 1000);
                        if (render_time >= token.startMsec && render_time < token.endMsec) {
                            freePuzzleView.setIsDrawShow(true);
                        } else {
                            freePuzzleView.setIsDrawShow(false);
                        }
                    }
                }
            }
        }, 50);
        stickerChanged = true;
        Message msg = new Message();
        msg.what = 34;
        mainHandler.sendMessage(msg);
    }

    /**
     * Unsaved changes prompt before leaving; otherwise the activity returns at once with the
     * backup restored.
     */
    @Override
    public void onBackPressed() {
        if (stickerChanged) {
            showDiscardDialog();
        } else {
            finishWithResult(false);
        }
    }

    /**
     * The first click listener leaves keeping the edits and the second leaves discarding them;
     * pressing a key while the dialog shows dismisses it.
     */
    private void showDiscardDialog() {
        DialogUtils.createTipDialogWithKey(this, "", getString(R.string.discard_all_operations),
                false,
                false,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finishWithResult(true);
                    }
                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finishWithResult(false);
                    }
                },
                new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        dialog.dismiss();
                        return false;
                    }
                }, true);
    }

    /**
     * Returns the project to EditorActivity with result code 7. On discard the backup list
     * replaces the edited stickers. The append clips go back at index 0 and at the end so the clip
     * array matches what arrived, then the player and services are released before finishing. The
     * sticker flag carries isConfigOK, and the text and draw flags are set to true. Without a
     * database it does nothing.
     */
    private void finishWithResult(boolean isConfigOK) {
        if (mediaDatabase != null) {
            if (!isConfigOK) {
                awaitBackup(backupThread);
                mediaDatabase.setStickerList(stickerList);
            }
            if (headClip != null) {
                mediaDatabase.getClipArray().add(0, headClip);
            }
            if (tailClip != null) {
                mediaDatabase.getClipArray().add(mediaDatabase.getClipArray().size(), tailClip);
            }
            if (player != null) {
                player.stopVideo();
                player.release();
            }
            fxContainer.removeAllViews();
            releaseServices();
            Intent i = new Intent(this, EditorActivity.class);
            i.putExtra("serializableImgData", mediaDatabase);
            i.putExtra("glWidthConfig", glWidthEditor);
            i.putExtra("glHeightConfig", glHeightEditor);
            i.putExtra("isConfigTextEditor", true);
            i.putExtra("isConfigStickerEditor", isConfigOK);
            i.putExtra("isConfigDrawEditor", true);
            setResult(7, i);
            finish();
        }
    }

    /**
     * Views are released before the superclass call; bus listeners are removed after it.
     */
    @Override
    public void onDestroy() {
        if (timelineView != null) {
            timelineView.release();
        }
        if (freePuzzleView != null) {
            freePuzzleView.release();
        }
        super.onDestroy();
        unregisterEventListeners();
    }

    /**
     * A bound service is restarted and given the current player. An unbound one is bound, and
     * audioConnection does the same setup on connect.
     */
    private synchronized void bindAudioService() {
        if (audioService != null) {
            audioService.startPlay();
            audioService.setPlayer(player);
        } else {
            bindService(new Intent(activityContext,
                    AudioClipService.class), audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private synchronized void bindVoiceService() {
        if (voiceService != null) {
            voiceService.startPlay();
            voiceService.setPlayer(player);
        } else {
            bindService(new Intent(activityContext,
                    VoiceClipService.class), voiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private synchronized void bindFxSoundService() {
        if (fxSoundService != null) {
            fxSoundService.startPlay();
            fxSoundService.setPlayer(player);
        } else {
            bindService(new Intent(this, FxSoundService.class),
                    fxConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops playback, unbinds and clears the field. Each unbind has its own try block, so an
     * exception in one still lets releaseServices unbind the others.
     */
    private synchronized void unbindAudioService() {

        try {
            if (audioService != null) {
                audioService.stopPlay();
                unbindService(audioConnection);
                audioService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void unbindVoiceService() {
        try {
            if (voiceService != null) {
                voiceService.stopPlay();
                unbindService(voiceConnection);
                voiceService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void unbindFxSoundService() {

        try {
            if (fxSoundService != null) {
                fxSoundService.stopPlay();
                unbindService(fxConnection);
                fxSoundService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the play button; a service that is already bound only restarts playback and gets the
     * player again.
     */
    private synchronized void bindAllServices() {
        bindAudioService();
        bindVoiceService();
        bindFxSoundService();
    }

    private synchronized void releaseServices() {
        unbindAudioService();
        unbindVoiceService();
        unbindFxSoundService();
    }

    private synchronized void pauseServices() {
        if (audioService != null) {
            audioService.pausePlay();
        }
        if (voiceService != null) {
            voiceService.pausePlay();
        }
        if (fxSoundService != null) {
            fxSoundService.pausePlay();
        }
    }

    /**
     * On connect, the audio service gets the project music volume for both channels, the sound
     * list, playback and the player. The voice service also seeks to the player position plus the
     * head append clip's duration before playing. The effect-sound service gets the player's
     * millisecond position without that offset. Each disconnect clears its field, so the next
     * resume binds again.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioService = ((AudioClipService.AudioBinder) binder).getService();
            if (audioService != null) {
                audioService.setVolume(mediaDatabase.f_music, mediaDatabase.f_music);
                audioService.setSoundList(mediaDatabase.getSoundList());
                audioService.startPlay();
                audioService.setPlayer(player);
            }
        }
    };
    private ServiceConnection voiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            voiceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            voiceService = ((VoiceClipService.VoiceBinder) binder).getService();
            if (voiceService != null) {
                voiceService.setVolume(mediaDatabase.f_music, mediaDatabase.f_music);
                voiceService.setVoiceList(mediaDatabase.getVoiceList());
                voiceService.seekTo((int) (player.getRenderTime() * 1000) + headClipDuration,
                        player.isPlaying());
                voiceService.startPlay();
                voiceService.setPlayer(player);
            }
        }
    };
    private ServiceConnection fxConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            fxSoundService = null;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            fxSoundService = ((FxSoundService.FxSoundBinder) binder).getService();
            if (fxSoundService != null) {
                fxSoundService.setFxSoundList(mediaDatabase.getFxSoundEntityList());
                if (player != null) {
                    fxSoundService.updatePosition((int) (player.getRenderTime() * 1000));
                }
                fxSoundService.startPlay();
                fxSoundService.setPlayer(player);
            }
        }
    };

    /**
     * Scrubbing moves the player only while paused and after the project length is known. A
     * position equal to the length is reduced by 1 ms, so 30000 of 30000 ms seeks to 29.999 s. In
     * a video clip the source position is trim start plus the offset into the clip: 12.0 s in a
     * clip starting at 10.0 s with trim 1.5 s seeks to 3500 ms. Negative results are not sent.
     */
    private void seekToTimelinePosition(int timeMs) {
        if (!player.isPlaying() && totalDurationMs != 0) {
            float time = (timeMs == totalDurationMs ? timeMs - 1 : timeMs) / 1000f;
            player.setRenderTime(time);
            ArrayList<MediaClipEntity> clips = projectManager.getMediaData().getClipList();
            if (clips != null) {
                MediaClipEntity clip = clips.get(projectManager.getClipIndexByTime(time));
                if (clip.type == MediaType.Video) {
                    float offset = time - clip.gVideoClipStartTime;
                    float videoTime = clip.trimStartTime + offset;
                    if (videoTime >= 0) {
                        player.seekVideo((int) (videoTime * 1000));
                    }
                }
            }
        }
    }

    /**
     * Builds the player on the first focus only. playerReady is set before returning, so message 8
     * queued by initPlayer finds it true when PreviewHandler runs it. The runnable posted here is
     * queued behind that message and initPlayer's own runnable, so the project is prepared and the
     * timeline initialised before it seeks and reloads stickers.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = true;
        if (needsInit) {
            needsInit = false;
            initPlayer();
            playerReady = true;
            if (mainHandler == null) {
                mainHandler = new PreviewHandler();
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaDatabase != null) {
                        MediaClip clip = mediaDatabase.getClip(editorClipIndex);
                        // For a video clip the decoder goes to trim start plus the editor's offset
                        // into the clip, in milliseconds.
                        if (clip != null && clip.mediaType == VideoEditData.VIDEO_TYPE) {
                            float clip_start_time = projectManager.getClipStartTime(editorClipIndex);
                            player.seekVideo(clip.getTrimStartTime() + (int) ((editorRenderTime - clip_start_time) * 1000));
                        }
                        timelineView.seekTo((int) (editorRenderTime * 1000), false);
                        seekText.setText(SystemUtility.getTimeMinSecFormt((int) (editorRenderTime * 1000)));
                        reloadStickers();
                        // A crop that finished before the player existed is added 800 ms after the
                        // reload.
                        if (pendingStickerPath != null) {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addStickerFromPath(0, "UserAddSticker", pendingStickerPath, 0);
                                    userStickerAdded = true;
                                    lastAddedPath = pendingStickerPath;
                                    pendingStickerPath = null;
                                }
                            }, 800);
                        }
                    }
                }
            });

        }

    }

    /**
     * Start position in seconds from the editor; findStickerAtTime may move it by 1 ms.
     */
    private float editorRenderTime = 0f;
    private int editorClipIndex = 0;

    /**
     * Sets the player's render time and returns the clip index there, or 0 without a player; it
     * also moves the decoder when that clip is a video. Example: 12.5 s in a clip starting at 10.0
     * s with a 1500 ms trim seeks to 4000 ms.
     */
    private int seekToRenderTime(float renderTime) {
        int result = 0;
        if (player == null) {
            return result;
        }
        player.setRenderTime(renderTime);
        result = projectManager.getClipIndexByTime(renderTime);
        MediaClip clip = mediaDatabase.getClip(result);
        if (clip != null && clip.mediaType == VideoEditData.VIDEO_TYPE) {
            float clip_start_time = projectManager.getClipStartTime(result);
            player.seekVideo(clip.getTrimStartTime() + (int) ((renderTime - clip_start_time) * 1000));
        }
        return result;
    }

    /**
     * Project length used for sticker ranges. It is set by the runnable in initPlayer, or read
     * from the database when still 0 at insert time.
     */
    float maxRenderTime = 0;

    /**
     * Adds a sticker from an image file at the current render time. The range is 2 s from now, cut
     * at the project end; if the project is 2 s or shorter, the end is the project end. Ranges
     * under 0.5 s are refused with a toast. Example: render 9.0 s in a 10 s project gives 9.0 to
     * 10.0 s, while at 9.7 s the 0.3 s range is refused.
     */
    private void addStickerFromPath(int tagId, String tagName, String imagePath, int id) {
        if (player == null || mediaDatabase == null) {
            return;
        }
        stickerStartTime = player.getRenderTime();
        if (maxRenderTime == 0) {
            maxRenderTime = mediaDatabase.getTotalDuration();
        }
        if (maxRenderTime <= 2.0F) {
            stickerEndTime = maxRenderTime;
        } else {
            stickerEndTime = stickerStartTime + 2;
            if (stickerEndTime > maxRenderTime) {
                stickerEndTime = maxRenderTime;
            }
        }
        Logger.logInfo("FreeCell", " stickerStartTime=" + stickerStartTime + " | stickerEndTime=" + stickerEndTime);

        if (stickerEndTime - stickerStartTime < 0.5F) {
            ToastHelperV2.showResId(R.string.timeline_not_space);
        } else {
            // The first sticker sets up the overlay's token list before any cell is added.
            if (mediaDatabase.getStickerList().size() == 0) {
                freePuzzleView.setTokenList("FreePuzzleViewFxStickerEntity");
            }

            // While the overlay has no centre yet, the selected cell is moved to FreePuzzleView's
            // stored temporary centre, and centerPending asks the new cell's matrix listener for
            // one more correction.
            if (freePuzzleView.centerX == 0 && freePuzzleView.centerY == 0) {
                Logger.logDebug("xxw2", "addStickerMethod centerX:" + freePuzzleView.centerX + "  | centerY:" + freePuzzleView.centerY);
                Logger.logDebug("xxw2", "addStickerMethod centerTmpX:" + FreePuzzleView.centerTmpX + "  | centerTmpY:" + FreePuzzleView.centerTmpY);
                freePuzzleView.moveSelectedCell(FreePuzzleView.centerTmpX, FreePuzzleView.centerTmpY);
                centerPending = true;
            }

            insertSticker(tagId, tagName, imagePath, id);
        }
    }

    /**
     * Creates the overlay cell and the database entry for a sticker over the range in
     * stickerStartTime and stickerEndTime. It fails when there is neither tag nor path, or when
     * the database returns no entity. The cell array holds two zeros, then width and height: a
     * positive id gives a square of that side, otherwise the width follows the image and GL width
     * and the height keeps the image ratio.
     */
    private boolean insertSticker(int tagId, String tagName, String imagePath, int id) {
        if (tagId <= 0 && imagePath == null) {
            return false;
        }
        currentSticker = null;
        freePuzzleView.setVisibility(View.VISIBLE);
        freePuzzleView.setIsDrawShow(true);
        float w = 1;
        float h = 1;

        int[] newSticker_t_m_R = new int[4];
        newSticker_t_m_R[0] = 0;
        newSticker_t_m_R[1] = 0;
        if (id > 0) {
            newSticker_t_m_R[2] = id;
            newSticker_t_m_R[3] = newSticker_t_m_R[2];
        } else {
            if (imagePath != null) {
                // Example: a 400 by 300 image on a 720-wide GL view gives w = 2, a width of 256
                // and a height of 192. A 100 by 100 image is kept at w = 1, so 128 by 128; w never
                // drops below 1.
                int[] sizes = BitmapProcessor.getImageSize(imagePath);
                w = sizes[0] / 200f;
                if (w < 1) {
                    w = 1;
                }
                h = sizes[1] * 1f / sizes[0];
            }
            newSticker_t_m_R[2] = (int) (w * 128 * glWidthEditor / 720);
            newSticker_t_m_R[3] = (int) (h * newSticker_t_m_R[2]);
        }
        final PuzzleCell cell = freePuzzleView.addCell("s", newSticker_t_m_R, 1, 0, 0, 0);
        RectF rectF = cell.getRect();
        // The entity starts at the GL view's centre with the cell's size, and records the preview
        // offset and GL size.
        currentSticker = mediaDatabase.addSticker(imagePath, tagId, tagName, stickerStartTime, stickerEndTime, glWidthEditor / 2, glHeightEditor / 2, rectF.right - rectF.left, rectF.bottom - rectF.top, 0, newSticker_t_m_R, previewX, previewY, glWidthEditor, glHeightEditor);
        if (currentSticker == null) {
            return false;
        }

        // A delete request from any cell goes through onTokenTouched.
        freePuzzleView.setCellListener(new FreePuzzleView.FreePuzzleCellListener() {
            @Override
            public void onCellDeleteRequested(PuzzleCell token) {
                ConfigStickerActivity.this.onTokenTouched(token);
            }
        });
        freePuzzleView.hideDragTrack();
        timelineView.hideSelection = false;
        float startTime = stickerStartTime;
        float endTime = stickerEndTime;
        currentSticker.gVideoStartTime = (int) (startTime * 1000);
        currentSticker.gVideoEndTime = (int) (endTime * 1000);

        cell.setTimeRange(currentSticker.gVideoStartTime, currentSticker.gVideoEndTime);
        cell.setId(currentSticker.id);
        // Each matrix change of this cell marks the project changed, zeroes change_x and change_y,
        // and stores the matrix and centre. While centerPending is set and the cell's centre y
        // differs from stickerPosY, the cell is moved once to the stored position and the flag is
        // cleared. FxConfig.hasStickers is set while the database holds at most one sticker.
        cell.setCellListener(new PuzzleCell.PuzzleCellListener() {

            @Override
            public void onCellMatrixChanged(float[] matrix_value, Matrix mMatrix) {
                if (currentSticker != null) {
                    stickerChanged = true;
                    currentSticker.change_x = 0.0f;
                    currentSticker.change_y = 0.0f;
                    if (centerPending) {
                        if ((int) cell.getCenter().y != currentSticker.stickerPosY) {
                            centerPending = false;
                            Logger.logDebug("xxw2", "OnInitCell centerY:" + cell.getCenter().y + "  | stickerPosY:" + currentSticker.stickerPosY);
                            freePuzzleView.moveSelectedCell((float) (int) currentSticker.stickerPosX, (float) (int) currentSticker.stickerPosY);
                        }
                    }
                    cell.getMatrix().getValues(currentSticker.matrix_value);
                    PointF pointF = cell.getCenter();
                    currentSticker.stickerPosX = pointF.x;
                    currentSticker.stickerPosY = pointF.y;
                    if (mediaDatabase.getStickerList().size() <= 1) {
                        FxConfig.hasStickers = true;
                    }
                    Message message = new Message();
                    message.what = 34;
                    mainHandler.sendMessage(message);
                }
            }
        });
        // When the timeline cannot select the sticker, a no-space toast shows, but the sticker
        // stays in the database and the method still returns true.
        if (timelineView.selectStickerEntity(currentSticker)) {
            updateToolbarState(currentSticker);
        } else {
            ToastHelperV2.showResId(R.string.timeline_not_space);
        }
        return true;
    }

    /**
     * Replaces any player with a new VideoPlayer of the GL size inside fxContainer and builds a
     * ClipTimeline on the editor's clip range. Message 8 makes PreviewHandler prepare the project.
     * The runnable posted after it reads the project length, initialises the timeline, enables
     * delete and records the preview view's offset for insertSticker.
     */
    private void initPlayer() {
        if (player != null) {
            fxContainer.removeView(player.getView());
            player.release();
            player = null;
        }
        FxManager.initFxManager();
        projectManager = null;
        player = new VideoPlayer(this, mainHandler);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                glWidthEditor, glHeightEditor);
        player.getView().setLayoutParams(containerParams);
        FxManager.setScreenSize(glWidthEditor, glHeightEditor);
        player.getView().setVisibility(View.VISIBLE);
        if (fxContainer != null) {
            fxContainer.removeAllViews();
            fxContainer.addView(player.getView());
            fxContainer.setVisibility(View.VISIBLE);
            freePuzzleView.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(glWidthEditor, glHeightEditor, Gravity.CENTER);
            commonContainer.setLayoutParams(pl);
            Logger.logInfo("StickerActivity", "StickerActivity: 1:" + commonContainer.getWidth() + "-" + commonContainer.getHeight());
            Logger.logInfo("StickerActivity", "StickerActivity: 2:" + fxContainer.getWidth() + "-" + fxContainer.getHeight());
            Logger.logInfo("StickerActivity", "StickerActivity: 3:" + freePuzzleView.getWidth() + "-" + freePuzzleView.getHeight());
            Logger.logInfo("OpenGL", "changeGlViewSizeDynamic width:" + glWidthEditor + " height:" + glHeightEditor);

            if (projectManager == null) {
                player.setRenderTime(editorRenderTime);
                // Render time and clip range are set before ClipTimeline is built on this player.
                player.setClipRange(editorClipIndex, editorClipIndex + 1);
                projectManager = new ClipTimeline(this, player, mainHandler);
                Message msg;
                msg = new Message();
                msg.what = 8;
                mainHandler.sendMessage(msg);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (projectManager.getMediaData() != null) {
                            maxRenderTime = projectManager.getMediaData().getTotalDuration();
                            totalDurationMs = (int) (maxRenderTime * 1000);
                            timelineView.init(mediaDatabase, totalDurationMs);
                            timelineView.setMEventHandler(renderHandler);
                            lengthText.setText(SystemUtility.getTimeMinSecFormt((int) (maxRenderTime * 1000)) + "");
                            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "changeGlViewSizeDynamic--->" + maxRenderTime);
                        }
                        deleteStickerButton.setEnabled(true);

                        // previewX and previewY stay -1 until this runnable runs.
                        previewX = player.getView().getX();
                        previewY = player.getView().getY();
                    }
                });
            }
        }
    }


    /**
     * Handles the play button, taps on the preview during playback, the add button and the draw
     * button, by view id.
     */
    private class StickerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Play starts only from pause. The overlay, outlines and duration button are
                // hidden, services are bound or restarted, and the timeline is told playback
                // began.
                case R.id.btn_preview_conf_sticker:
                    if (player != null && !player.isPlaying()) {
                        previewButton.setVisibility(View.GONE);
                        freePuzzleView.setVisibility(View.GONE);
                        freePuzzleView.setIsDrawShowAll(false);
                        durationButton.setVisibility(View.GONE);
                        bindAllServices();
                        player.play();
                        timelineView.onPlayStart();
                        if (player.getPlayMode() != -1) {
                            player.setPlayMode(-1);
                        }
                    }
                    break;
                // A tap on the preview while playing pauses everything and selects the sticker
                // under the paused time.
                case R.id.fl_preview_container_conf_sticker:
                    if (player != null && player.isPlaying()) {
                        previewButton.setVisibility(View.VISIBLE);
                        freePuzzleView.setVisibility(View.VISIBLE);
                        player.pause();
                        pauseServices();
                        float playTime = player.getRenderTime();
                        currentSticker = timelineView.selectStickerAtSeconds(true, playTime);
                        if (currentSticker != null) {
                            freePuzzleView.getTokenList().selectCell(1, currentSticker.id);
                            updateStickerPosition(true);
                            freePuzzleView.setIsDrawShow(true);
                            mediaDatabase.updateStickerSort(currentSticker);
                        }
                        updateToolbarState(currentSticker);
                    }
                    break;
                // Adding is refused while playing, when mediaDatabase.requestMultipleSpace refuses
                // the timeline's position and duration, or when 5 or more stickers already cover
                // the current millisecond. It is also refused when the 2 s default range, cut at
                // the project end, is under 0.5 s. Otherwise the image picker opens with request
                // 22.
                case R.id.ib_add_sticker_conf_sticker:
                    if (player != null) {
                        if (player.isPlaying()) {
                            ToastHelperV2.showResId(R.string.voice_info1);
                            break;
                        }
                        if (!mediaDatabase.requestMultipleSpace(timelineView.getMsecForTimeline(),
                                timelineView.getDurationMsec())) {
                            ToastHelperV2.showResId(R.string.timeline_not_space);
                            break;
                        }
                        if (timelineView.countStickersAtTime((int) (player.getRenderTime() * 1000)) >= 5) {
                            ToastHelperV2.showResId(R.string.sticker_count_limit_info);
                            break;
                        }
                        stickerStartTime = player.getRenderTime();
                        if (maxRenderTime == 0) {
                            maxRenderTime = mediaDatabase.getTotalDuration();
                        }
                        if (maxRenderTime <= 2.0F) {
                            stickerEndTime = maxRenderTime;
                        } else {
                            stickerEndTime = stickerStartTime + 2;
                            if (stickerEndTime > maxRenderTime) {
                                stickerEndTime = maxRenderTime;
                            }
                        }
                        Logger.logInfo("FreeCell", " stickerStartTime=" + stickerStartTime + " | stickerEndTime=" + stickerEndTime);
                        if (stickerEndTime - stickerStartTime < 0.5F) {
                            ToastHelperV2.showResId(R.string.timeline_not_space);
                            break;
                        }
                        if (stickerPopup != null && stickerPopup.isShowing()) {
                            stickerPopup.dismiss();
                            break;
                        }
                        pickStickerImage();
                    }
                    break;
                case R.id.ib_draw_sticker_conf_sticker:
                    // The draw item asks for the drawing screen over the bus (event 5).
                    MessageBus.getInstance().publish(5, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the duration button only while a sticker is selected; the add button is enabled on the
     * first call and stays enabled.
     */
    private void updateToolbarState(FxStickerEntity clip) {
        if (clip != null) {
            durationButton.setVisibility(View.VISIBLE);
            refreshDurationPanel();
        } else {
            durationButton.setVisibility(View.GONE);
        }
        if (!addStickerButton.isEnabled()) {
            addStickerButton.setEnabled(true);
        }
    }

    /**
     * Range in seconds for the next sticker, set by the add button or addStickerFromPath and read
     * by insertSticker.
     */
    private float stickerStartTime = 0;
    private float stickerEndTime = 0;
    private boolean fxInit = true;
    /**
     * Offset of the player's view within its parent, passed to each new sticker entity.
     */
    float previewX = -1f, previewY = -1f;
    private int popupDelay = 0;
    private boolean isLongPress = false;
    float editorRenderTimeTmp = 0;

    /**
     * Set once initPlayer has run; message 8 prepares the project only after that.
     */
    private boolean playerReady = false;
    private int editorEnterMode = 0;
    private int selectedIndex = 0;
    int lastClipIndex = -1;

    private float seekSecondsStart = 0f;

    /**
     * Path recording state. isDragging spans from onMoveDragStateChanged(true) to release or
     * playback end, and dragStartTime is the first segment's start. moveDragBuffer holds the
     * segments and is null outside recording, and stickerEndLimit keeps the sticker's end from
     * before recording.
     */
    private boolean isDragging;
    private float dragStartTime;
    private List<FxMoveDragEntity> moveDragBuffer = null;
    private float stickerEndLimit;
    private FxMoveDragEntity currentMoveDrag = null;
    private int headClipDuration = 0;

    private boolean windowFocused = false;

    /**
     * Set after a tap switches stickers in onTouchAt.
     */
    private boolean hasSelectedSticker;
    /**
     * Requests the one-time centre correction in a new cell's matrix listener.
     */
    private boolean centerPending;
    private boolean userStickerAdded = false;
    /**
     * Crop output waiting for the player; onWindowFocusChanged adds it and clears it.
     */
    private String pendingStickerPath = null;
    private String lastAddedPath = null;
    private String selectedImagePath = null;

	private FrameLayout commonContainer;

    /**
     * 再次编辑重新添加素材
     */
    private void reloadStickers() {
        // Same centre fallback as addStickerFromPath, applied before any cell is created.
        if (freePuzzleView.centerX == 0 && freePuzzleView.centerY == 0) {
            Logger.logDebug("xxw2", "initStickerFreePuzzleView centerX:" + freePuzzleView.centerX + "  | centerY:" + freePuzzleView.centerY);
            Logger.logDebug("xxw2", "initStickerFreePuzzleView centerTmpX:" + FreePuzzleView.centerTmpX + "  | centerTmpY:" + FreePuzzleView.centerTmpY);
            freePuzzleView.moveSelectedCell(FreePuzzleView.centerTmpX, FreePuzzleView.centerTmpY);
            centerPending = true;
        }
        // Each stored sticker gets a non-editing cell built from its border, its time range in
        // milliseconds, its id and its saved matrix. These cells get a matrix listener that does
        // nothing, so restoring them changes no sticker data.
        if (mediaDatabase.getStickerList().size() > 0) {
            FxConfig.hasStickers = true;
            freePuzzleView.setTokenList("FreePuzzleViewFxStickerEntity");
            for (FxStickerEntity entity : mediaDatabase.getStickerList()) {
                // Stored borders are moved to origin (0, 0), keeping width and height.
                if (entity.border[0] != 0 || entity.border[1] != 0) {
                    // Example: a border of {10, 20, 110, 70} becomes {0, 0, 100, 50}.
                    entity.border[2] -= entity.border[0];
                    entity.border[3] -= entity.border[1];
                    entity.border[0] = 0;
                    entity.border[1] = 0;
                }
                PuzzleCell cell = freePuzzleView.addCell("s", entity.border, 1, 0, 0, 0);
                freePuzzleView.setCellListener(new FreePuzzleView.FreePuzzleCellListener() {
                    @Override
                    public void onCellDeleteRequested(PuzzleCell token) {
                        ConfigStickerActivity.this.onTokenTouched(token);
                    }
                });
                cell.setTimeRange((int) (entity.startTime * 1000), (int) (entity.endTime * 1000));
                cell.setCellListener(new PuzzleCell.PuzzleCellListener() {
                    @Override
                    public void onCellMatrixChanged(float[] matrix_value, Matrix mMatrix) {
                    }
                });
                freePuzzleView.setResetLayout(false);
                freePuzzleView.setBorder(entity.border);
                cell.setEditing(false);
                cell.setId(entity.id);
                // A stored initial rotation is applied to the cell, and the cell's automatic
                // rotation is turned off.
                if (entity.rotate_init != 0) {
                    cell.initRotation = entity.rotate_init;
                    cell.autoRotate = false;
                }
                Matrix matrix = new Matrix();
                matrix.setValues(entity.matrix_value);
                cell.setMatrix(matrix);
            }
            // The sticker under the render time is selected; as the first lookup, it may nudge the
            // render time off that sticker's end. After 50 ms the overlay is shown and the cell is
            // placed for the current time.
            currentSticker = findStickerAtTime(player.getRenderTime());
            if (currentSticker != null) {
                freePuzzleView.getTokenList().selectCell(1, currentSticker.id);
                mainHandler.postDelayed(new Thread() {
                    @Override
                    public void run() {
                        freePuzzleView.setVisibility(View.VISIBLE);
                        freePuzzleView.setIsDrawShow(true);
                        if (currentSticker.stickerModifyViewWidth != glWidthEditor || currentSticker.stickerModifyViewHeight != glHeightEditor) {
                            updateStickerPosition(false);
                        }
                        updateStickerPosition(false);
                    }
                }, 50);
            }
        }
        updateToolbarState(currentSticker);
    }

    private void onDurationSelect() {
    }

    private void refreshDurationPanel() {
    }

    /**
     * Places the selected cell for currentSticker at the render time, converting stored
     * coordinates from the view size they were saved for to the GL size. Example: a sticker saved
     * for 540 by 540 on a 720 by 720 view gives scale 1.333, so (270, 270) becomes (360, 360). A
     * stored size of 0 counts as the GL size.
     */
    private void updateStickerPosition(boolean refresh) {
        PuzzleCell cell = freePuzzleView.getTokenList().getSelectedCell();
        if (cell != null && currentSticker != null) {
            float viewWidth;
            if (currentSticker.stickerModifyViewWidth == 0) {
                viewWidth = glWidthEditor;
            } else {
                viewWidth = currentSticker.stickerModifyViewWidth;
            }
            float viewHeight;
            if (currentSticker.stickerModifyViewHeight == 0) {
                viewHeight = glHeightEditor;
            } else {
                viewHeight = currentSticker.stickerModifyViewHeight;
            }
            float scale = Math.min(glWidthEditor / viewWidth, glHeightEditor / viewHeight);
            float playTime = player.getRenderTime();
            // move the other visible stickers that follow a drag path to their position
            for (FxStickerEntity entity : mediaDatabase.getStickerList()) {
                // Each such sticker is selected in turn and moved to its path point, scaled by the
                // current sticker's saved view size; currentSticker is selected again afterwards.
                if (entity.id != currentSticker.id && entity.moveDragList.size() != 0 && playTime >= entity.startTime && playTime < entity.endTime) {
                    freePuzzleView.getTokenList().selectCell(1, entity.id);
                    float posX = entity.stickerPosX;
                    float posY = entity.stickerPosY;
                    if (entity.moveDragList.size() > 0) {
                        FxMoveDragEntity moveDrag = getMoveDragAt(entity, playTime);
                        if (moveDrag != null) {
                            posX = moveDrag.posX;
                            posY = moveDrag.posY;
                        }
                    }
                    float x = posX * glWidthEditor / viewWidth;
                    float y = posY * glHeightEditor / viewHeight;
                    PointF center = cell.getCenter();
                    if ((int) center.x == (int) x && (int) center.y == (int) y) {
                        continue;
                    }
                    freePuzzleView.moveSelectedCell(x, y);
                }
            }
            freePuzzleView.getTokenList().selectCell(1, currentSticker.id);
            float posX = currentSticker.stickerPosX;
            float posY = currentSticker.stickerPosY;
            FxMoveDragEntity moveDrag = null;
            if (currentSticker.moveDragList.size() > 0) {
                moveDrag = getMoveDragAt(currentSticker, playTime);
                if (moveDrag != null) {
                    posX = moveDrag.posX;
                    posY = moveDrag.posY;
                }
            }
            float x = posX * glWidthEditor / viewWidth;
            float y = glHeightEditor * posY / viewHeight;
            PointF center = cell.getCenter();
            boolean changed = false;
            if ((int) center.x != (int) x || (int) center.y != (int) y) {
                freePuzzleView.moveSelectedCell(x, y);
                changed = true;
            }
            // Any scale other than 1 is applied to the cell. After a change, a sticker saved for
            // another view size has its size scaled and its saved view size set to the GL size, so
            // the next call computes a scale of 1. The matrix is stored only when no path point
            // was used, which leaves the fixed matrix unchanged during path playback.
            if (scale != 1) {
                freePuzzleView.scaleSelectedCell(scale, scale, 0);
                changed = true;
            }
            if (changed) {
                if (currentSticker.stickerModifyViewWidth != glWidthEditor || currentSticker.stickerModifyViewHeight != glHeightEditor) {
                    currentSticker.stickerWidth = currentSticker.stickerWidth * scale;
                    currentSticker.stickerHeight = currentSticker.stickerHeight * scale;
                    currentSticker.stickerModifyViewWidth = glWidthEditor;
                    currentSticker.stickerModifyViewHeight = glHeightEditor;
                }
                if (moveDrag == null) {
                    cell.getMatrix().getValues(currentSticker.matrix_value);
                }
            }
            if (refresh) {
                Message message = new Message();
                message.what = 34;
                mainHandler.sendMessage(message);
            }
        }
    }

    /**
     * Deletion runs later on the main handler, and only cells of type 1 lead to
     * deleteCurrentSticker.
     */
    public void onTokenTouched(final PuzzleCell token) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (token.cellType) {
                    case 1:
                        if (freePuzzleView != null) {
                            deleteCurrentSticker(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Removes currentSticker from the database and, unless keepCell is set, removes the selected
     * cell from the overlay and resets the overlay rotation. The sticker under the render time
     * then becomes current and is placed, and a redraw is requested. Nothing happens without a
     * player or a current sticker.
     */
    private void deleteCurrentSticker(boolean keepCell) {
        if (player != null && currentSticker != null) {
            mediaDatabase.deleteSticker(currentSticker);
            currentSticker = null;
            stickerChanged = true;
            if (!keepCell && freePuzzleView != null) {
                freePuzzleView.curRotation = 0f;
                if (freePuzzleView.getTokenList() != null) {
                    PuzzleCell cell = freePuzzleView.getTokenList().getSelectedCell();
                    if (cell != null) {
                        freePuzzleView.getTokenList().removeCell(cell);
                        freePuzzleView.setIsDrawShowAll(false);
                    }
                }
            }
            currentSticker = timelineView.adjustSoundTime(player.getRenderTime());
            timelineView.setCurStickerEntity(currentSticker);
            updateToolbarState(currentSticker);
            if (currentSticker != null && freePuzzleView.getTokenList() != null) {
                freePuzzleView.getTokenList().selectCell(1, currentSticker.id);
                freePuzzleView.setIsDrawShow(true);
                updateStickerPosition(false);
            }
            Message message = new Message();
            message.what = 34;
            mainHandler.sendMessage(message);
        }
    }

    /**
     * Opens a chooser for any openable image; the result comes back to onActivityResult as request
     * 22.
     */
    private void pickStickerImage() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.choose_other_sticker_localapp)), 22);
    }

    /**
     * Builds a file URI in userStickerDir for the crop output and stores its path in croppedPath.
     * The name is "sticker", a timestamp to the second and the source's extension, with png when
     * none is found. Returns null when external storage is not mounted.
     */
    private Uri createCropOutputUri(Uri uri) {
        Uri result;
        if (Environment.getExternalStorageState().equals("mounted")) {
            File dir = new File(userStickerDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String path = FileUtil.getPathFromUri(activityContext, uri);
            String ext = FileUtil.getExtension(TextUtils.isEmpty(path)
                    ? FileUtil.getContentPath(activityContext, uri) : path);
            if (TextUtils.isEmpty(ext)) {
                ext = "png";
            }
            Logger.logError("test", "========ext=" + ext);
            String name = "sticker" + time + "." + ext;
            croppedPath = userStickerDir + name;
            photoFile = new File(croppedPath);
            Logger.logError("test", "========protraitFile=" + photoFile);
            cropUri = Uri.fromFile(photoFile);
            result = cropUri;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Keys 1 to 5 all go to the same listener; onDestroy removes them.
     */
    private void registerEventListeners() {
        MessageBus.getInstance().addListener(Integer.valueOf(1), serviceListener);
        MessageBus.getInstance().addListener(Integer.valueOf(2), serviceListener);
        MessageBus.getInstance().addListener(Integer.valueOf(3), serviceListener);
        MessageBus.getInstance().addListener(Integer.valueOf(4), serviceListener);
        MessageBus.getInstance().addListener(Integer.valueOf(5), serviceListener);
    }

    private void unregisterEventListeners() {
        MessageBus.getInstance().removeListener(1, serviceListener);
        MessageBus.getInstance().removeListener(2, serviceListener);
        MessageBus.getInstance().removeListener(3, serviceListener);
        MessageBus.getInstance().removeListener(4, serviceListener);
        MessageBus.getInstance().removeListener(5, serviceListener);
    }

    /**
     * Deactivates the player and, when FxConfig.clearSurfaceOnStop is set, stops the render
     * thread.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.logInfo(TAG, "ConfigStickerActivity stopped");
        if (player != null) {
            player.setActive(false);
            if (true == FxConfig.clearSurfaceOnStop && player.getView() != null) {
                HLRenderThread.stopRender();
            }
        }
    }

    /**
     * Returns the path segment for a time. It is the first segment at or before that segment's
     * start, and the last one at or after the last end. Otherwise it is the segment whose span
     * runs from the previous segment's end, or the first segment's start, up to its own end.
     * Example: with segments 1-2 s and 2-3 s, 2.5 s gives the second and 0.5 s the first. Returns
     * null for no entity, an empty path, or a time no span holds.
     */
    private FxMoveDragEntity getMoveDragAt(FxStickerEntity entity, float time) {
        if (entity != null) {
            int size = entity.moveDragList.size();
            if (size > 0) {
                FxMoveDragEntity moveDrag = entity.moveDragList.get(0);
                if (time <= moveDrag.startTime) {
                    return moveDrag;
                }
                float startTime = moveDrag.startTime;
                List<FxMoveDragEntity> moveDragList = entity.moveDragList;
                size--;
                moveDrag = moveDragList.get(size);
                if (!(time >= moveDrag.endTime)) {
                    Iterator<FxMoveDragEntity> iterator = entity.moveDragList.iterator();
                    while (iterator.hasNext()) {
                        moveDrag = iterator.next();
                        if (time >= startTime && time < moveDrag.endTime) {
                            return moveDrag;
                        }
                        startTime = moveDrag.endTime;
                    }
                    return null;
                }
                return moveDrag;
            }
        }
        return null;
    }

    /**
     * For request 2, a first result of 0, PackageManager.PERMISSION_GRANTED, shows the granted
     * tip; a denial or an empty result shows the camera-refusal tip.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.logInfo(null, "onRequestPermissionsResult requestCode:" + requestCode + " permissions:" + Logger.joinObjects(permissions) + " grantResults:" + Logger.joinInts(grantResults));
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    ToastHelperV2.showResId(R.string.user_permit_permission_take_picture_tip);
                    break;
                }
                ToastHelperV2.showResId(R.string.user_refuse_permission_camera_tip);
                break;
            default:
                break;
        }
    }

    /**
     * Crops to PNG at quality 100 into the URI from createCropOutputUri; the result returns as
     * UCrop.REQUEST_CROP.
     */
    private void startCrop(Uri uri) {
        UCrop crop = UCrop.of(uri, createCropOutputUri(uri));
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(100);
        crop.withOptions(options);
        crop.start(activityContext);
    }

    /**
     * Only file URIs are accepted. The sticker is added from croppedPath at once when the player
     * exists; before that the path is kept in pendingStickerPath for onWindowFocusChanged.
     */
    private void handleCropResult(Intent data) {
        Uri uri = UCrop.getOutput(data);
        if (uri != null) {
            if (uri.getScheme().equals("file")) {
                if (player != null) {
                    addStickerFromPath(0, "UserAddSticker", croppedPath, 0);
                    userStickerAdded = true;
                } else {
                    pendingStickerPath = croppedPath;
                }
            } else {
                ToastHelperV2.showResId(R.string.toast_unexpected_error);
            }
        } else {
            ToastHelperV2.showResId(R.string.toast_cannot_retrieve_cropped_image);
        }
    }

    /**
     * Shows the cropper's error message, or a generic toast when there is none.
     */
    private void handleCropError(Intent data) {
        Throwable error = UCrop.getError(data);
        if (error != null) {
            Logger.logErrorWithThrowable(TAG, "handleCropError: ", error);
            ToastHelperV2.show(error.getMessage());
        } else {
            ToastHelperV2.showResId(R.string.toast_unexpected_error);
        }
    }

    /**
     * Only key 5 acts: it opens DrawStickerActivity, whose result returns as request 51. The draw
     * button publishes that key.
     */
    private class EventBusListener implements MessageListener {
        @Override
        public void onMessage(MessageEnvelope envelope) {
            int id = envelope.getKey();
            if (id != 1 && id != 2 && id != 3 && id != 4 && id == 5) {
                Intent intent = new Intent(activityContext, DrawStickerActivity.class);
                startActivityForResult(intent, 51);
            }
        }
    }

    /**
     * Every message is ignored until both the player and ClipTimeline exist.
     */
    private class PreviewHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            if (player != null && projectManager != null) {
                switch (message.what) {
                    case 0: {
                        // playback finished
                        if (isDragging) {
                            // A recording cut off by the end of playback is closed. The last
                            // segment or the whole buffer goes into the sticker's path, the
                            // sticker is stretched to 0.01 s before the project end, and a toast
                            // tells the user.
                            isDragging = false;
                            freePuzzleView.setVisibility(View.GONE);
                            if (currentSticker.moveDragList.size() > 0) {
                                if (currentMoveDrag != null) {
                                    currentSticker.moveDragList.add(currentMoveDrag);
                                }
                            } else {
                                currentSticker.moveDragList.addAll(moveDragBuffer);
                            }
                            currentSticker.endTime = projectManager.getMediaData().getTotalDuration() - 0.01f;
                            currentSticker.gVideoEndTime = (int) (currentSticker.endTime * 1000);
                            freePuzzleView.finishDragTrack();
                            PuzzleCell cell = freePuzzleView.getTokenList().getSelectedCell();
                            if (cell != null) {
                                cell.setTimeRange(currentSticker.gVideoStartTime, currentSticker.gVideoEndTime);
                            }
                            ToastHelperV2.showResId(R.string.move_drag_video_play_stop);
                            moveDragBuffer = null;
                            currentMoveDrag = null;
                        }
                        // All services and the player rewind to 0, and the sticker at 0 becomes
                        // current.
                        if (audioService != null) {
                            audioService.seekTo(0, false);
                        }
                        if (voiceService != null) {
                            voiceService.seekTo(0, false);
                        }
                        if (fxSoundService != null) {
                            fxSoundService.seekTo(0, false);
                        }
                        player.resetPlayback();
                        freePuzzleView.setVisibility(View.VISIBLE);
                        currentSticker = timelineView.findStickerAtTime(0);
                        if (currentSticker != null) {
                            freePuzzleView.getTokenList().selectCell(1, currentSticker.id);
                            updateStickerPosition(true);
                            freePuzzleView.setIsDrawShow(true);
                        } else {
                            freePuzzleView.setIsDrawShowAll(false);
                        }
                        timelineView.hideSelection = false;
                        timelineView.setCurStickerEntity(currentSticker);
                        updateToolbarState(currentSticker);
                        break;
                    }
                    // Progress report with cur_time and total_time in seconds. A time 1 ms short
                    // of the end is shown as the end, so 29.999 s of 30 s displays 30000 ms.
                    // Services are given the timeline position plus the head append clip's
                    // duration.
                    case 3: {
                        Bundle data = message.getData();
                        float curTime = data.getFloat("cur_time");
                        float totalTime = data.getFloat("total_time");
                        int timeMs = (int) (curTime * 1000);
                        if (timeMs == (int) (totalTime * 1000) - 1) {
                            timeMs = (int) (totalTime * 1000);
                        }
                        int msecForTimeline = timelineView.getMsecForTimeline();
                        if (audioService != null) {
                            audioService.updatePosition(headClipDuration + msecForTimeline);
                            audioService.syncTimeline(projectManager, headClipDuration + timeMs);
                        }
                        if (voiceService != null) {
                            voiceService.updatePosition(headClipDuration + msecForTimeline);
                        }
                        if (fxSoundService != null) {
                            fxSoundService.updatePosition(msecForTimeline + headClipDuration);
                        }
                        seekText.setText(SystemUtility.getTimeMinSecFormt(timeMs) + "");
                        Logger.logInfo(TAG, "================>" + curTime + "--->" + timeMs);
                        // At time 0 while paused, the services stop. The timeline and clock return
                        // to 0, and seekToClipTime resyncs the decoder.
                        if (curTime == 0) {
                            if (!player.isPlaying()) {
                                if (voiceService != null) {
                                    voiceService.stopPlay();
                                }
                                if (audioService != null) {
                                    audioService.stopPlay();
                                }
                                if (fxSoundService != null) {
                                    fxSoundService.stopPlay();
                                }
                            }
                            timelineView.seekTo(0, false);
                            seekText.setText(SystemUtility.getTimeMinSecFormt(0));
                            if (player.isPlaying()) {
                                previewButton.setVisibility(View.GONE);
                            } else {
                                previewButton.setVisibility(View.VISIBLE);
                            }
                            seekToClipTime(curTime);
                        } else if (player.isPlaying()) {
                            // While recording, once playback is within 250 ms of the sticker's
                            // millisecond end or past it, that end is set to the current time.
                            // Example: an end of 8000 ms at time 7.9 s becomes 7900.
                            if (isDragging && currentSticker != null
                                    && (0.25f + curTime) * 1000 > currentSticker.gVideoEndTime) {
                                currentSticker.gVideoEndTime = (int) (curTime * 1000);
                            }
                            timelineView.seekTo(timeMs, false);
                            seekText.setText(SystemUtility.getTimeMinSecFormt(timeMs) + "");
                        }
                        // On a clip change with both indices valid, leaving a video for an image
                        // stops the video and clears its path, and moving from an image to another
                        // image clears the path.
                        int clipIndex = projectManager.getClipIndexByTime(curTime);
                        if (currentClipIndex != clipIndex) {
                            ArrayList<MediaClipEntity> clips = projectManager.getMediaData().getClipList();
                            if (clips != null) {
                                if (currentClipIndex >= 0 && clips.size() - 1 >= currentClipIndex
                                        && clipIndex >= 0 && clips.size() - 1 >= clipIndex) {
                                    MediaClipEntity lastClip = clips.get(currentClipIndex);
                                    MediaClipEntity nextClip = clips.get(clipIndex);
                                    if (lastClip.type == MediaType.Video && nextClip.type == MediaType.Image) {
                                        player.stopVideo();
                                        player.resetVideoFilePath();
                                    } else if (lastClip.type == MediaType.Image && nextClip.type == MediaType.Image) {
                                        player.resetVideoFilePath();
                                    }
                                }
                                currentClipIndex = clipIndex;
                            }
                        }
                        break;
                    }
                    // Sent by initPlayer; it prepares the project on the player only once
                    // playerReady is set.
                    case 8:
                        if (playerReady) {
                            projectManager.setMediaDatabase(mediaDatabase);
                            projectManager.prepare(true, 0);
                            player.setPlayMode(1);
                        }
                        break;
                    // Resyncs the decoder to the player's render time.
                    case 26: {
                        message.getData().getBoolean("state");
                        seekToClipTime(player.getRenderTime());
                        break;
                    }
                    // The redraw request used throughout this class: ClipTimeline.refreshFx is
                    // given the database.
                    case 34:
                        if (!isRefreshingFx && projectManager != null) {
                            isRefreshingFx = true;
                            projectManager.refreshFx(mediaDatabase);
                            isRefreshingFx = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
