/*
 * Edits the transition stored on each clip of a slideshow project that arrives by intent, and
 * previews it in a VideoPlayer driven by a ClipTimeline. onCreate loads the project, takes
 * appended head and tail clips off the list, and deep-copies the remaining clips on a worker
 * thread as an undo backup. The first window focus sizes the preview and builds the player, which
 * then reports progress back through PlaybackHandler messages. Choices from the horizontal list or
 * the apply-to-all dialog write FxTransEntityNew objects into clips and queue message 11, which
 * rebuilds the timeline through message 8 and replays the result. AudioClipService,
 * VoiceClipService and FxSoundService are bound on demand and follow the render time. exitEditor
 * either keeps the edits or swaps the backup back in, restores the head and tail clips, and
 * returns the project with result code 11.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.clip.FxFilterEntity;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.AdjustableDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.ClipCopier;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.view.HorizontalListView;
import com.pribelio.starmagic.view.StoryBoardView;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.MediaType;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xvideo.videoeditor.database.FxTransEntityNew;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

public class ConfigTransActivity extends BaseActivity implements AdapterView.OnItemClickListener, StoryBoardView.ClipMoveListener, StoryBoardView.ClipSelectListener {
    private final String tag = "ConfigTransActivity";
    private Context context;
    /**
     * Display size in pixels from the default display, written in onCreate. The fields are static,
     * so all code sees the values of the most recently created instance.
     */
    public static int screenWidth;
    public static int screenHeight;

    private HorizontalListView transListView;
    Button autoTransButton;

    /**
     * Clip whose transition the list highlights and edits. applyFilterMode, applyTransMode and
     * syncTransSelection fall back to mediaDatabase.getCurrentClip() when it is null, and return
     * without changes if that is null too.
     */
    private MediaClip currentClip;
    /**
     * Appended clips taken off the two ends of the list in loadIntentData, or null when the ends
     * are ordinary clips. exitEditor puts a non-null head back at index 0 and a non-null tail at
     * the end, whichever path it takes.
     */
    private MediaClip headClip;
    private MediaClip tailClip;
    private MediaDatabase mediaDatabase;
    private StoryBoardView storyBoardView;

    private Toolbar toolbar;
    private Button previewButton;
    private FrameLayout previewContainer;
    private RelativeLayout glViewContainer;

    private VideoPlayer renderView;
    /**
     * Timeline over mediaDatabase that maps a render time to a clip index and a clip index to its
     * start time in seconds. setupRenderView builds a new one, and message 8 re-prepares it after
     * every edit.
     */
    private ClipTimeline fxPlayer;
    private Handler playbackHandler;

    private int playTimeMs;

    private int clipPosition;

    /**
     * Stays -1 until a clip is first seen; case 3 then syncs the services on the first clip change
     * only, and cases 5 and 27 look the index up from the render time when it is still negative.
     */
    int lastClipIndex = -1;//上次选择的

    /**
     * Render time in seconds saved when a transition preview starts. Case 3 jumps back to it once
     * the transition has played.
     */
    private float lastRenderTime;
    /**
     * True while a single transition preview plays. List taps are ignored then, message 8 replays
     * from clipStartTime, and case 3 watches for the end of the transition instead of tracking
     * clip changes.
     */
    private boolean transPlaying;
    /**
     * Render time in seconds handed over by the calling editor. setupRenderView uses it as the
     * starting render time, and onWindowFocusChanged uses it to place the video source inside the
     * clip.
     */
    private float editorRenderTime = 0.0f;
    /**
     * Index of the clip the editor had selected, clamped into range by loadIntentData; a
     * storyboard tap replaces it.
     */
    private int clipIndex = 0;

    /**
     * Boxed because case 6 fills it by unboxing msg.obj.
     */
    private Integer curClipIndex;

    private AudioClipService audioService = null;
    /**
     * Each service stays null until its ServiceConnection fires and is set back to null on unbind
     * or disconnect, so every use below checks for null first.
     */
    private AudioClipService audioClipService = null;
    private VoiceClipService voiceClipService = null;
    private FxSoundService fxSoundService = null;

    private boolean resumed = false;

    private int popupDelay = 0;

    // actions understood by syncServices
    private final int serviceActionNone = -1;
    /**
     * 0 and 1 match the case labels in syncServices; any other value, such as -1, only seeks the
     * services.
     */
    private final int serviceActionStart = 0;
    private final int serviceActionPause = 1;
    /**
     * Latest playback time in seconds, written by message 3 and by drags and clip taps. lastFxTime
     * keeps its value from the last handled video-prepared message, so a repeat at the same time
     * can be dropped.
     */
    float fxCurTime = 0.0f;
    float lastFxTime = 0.0f;
    /**
     * Total project length in seconds, from message 3 or message 4; case 5 compares drag positions
     * against it.
     */
    float totalTime = 0.0f;
    /**
     * Set when the video source was reset for a different clip; the next video-prepared message
     * (case 26) then seeks into the new clip and clears it.
     */
    private boolean needSeekVideo = false;

    /**
     * Target preview size in pixels, copied from the editor's values in onCreate. Public and
     * static, so they can be read without an instance.
     */
    public static int glWidth = 0;
    public static int glHeight = 0;
    /**
     * Static, so they outlive this activity. setupRenderView stores the real view size here, and
     * the next loadIntentData uses it as the default when the intent carries no glWidthEditor or
     * glHeightEditor extra.
     */
    private static int glWidthCache;
    private static int glHeightCache;
    /**
     * Vertical placement of the preview, computed in setupRenderView from the base sizes and the
     * container's y position.
     */
    public static float glViewTop = 0.0f;
    public static float glViewBottom = 0.0f;
    public static float glViewHeightChange = 0.0f;
    public static float glViewWidthChange = 0.0f;

    /**
     * Event name logged for each transition tap, indexed by list position. The tap handler rejects
     * positions at or above transIconIds.length, so only the first seven names can be reached.
     */
    private String[] clickLogNames = {
            "CLICK_TRANS_3D_90001_NONE",
            "CLICK_TRANS_3D_90002_FADE",
            "CLICK_TRANS_3D_90003_HOPE",
            "CLICK_TRANS_3D_90004_1FLUCTUATE",
            "CLICK_TRANS_3D_90005_BLINK",
            "CLICK_TRANS_3D_90006_CHANGEFUSL",
            "CLICK_TRANS_3D_90007_2FLUCTUATE",
            "CLICK_TRANS_3D_90008_2SIMPLICITY",
            "CLICK_TRANS_3D_90009_3FLUCTUATE",
            "CLICK_TRANS_3D_90010_SIMPLICTITY",
            "CLICK_TRANS_3D_90011_1CALM",
            "CLICK_TRANS_3D_90012_TIME",
            "CLICK_TRANS_3D_90013_BLIND",
            "CLICK_TRANS_3D_90014_3SIMPLICITY",
            "CLICK_TRANS_3D_90015_CALM",
            "CLICK_TRANS_3D_90016_CLOCK",
            "CLICK_TRANS_3D_90017_CIRCLE",
            "CLICK_TRANS_3D_90018_DISSOLVE",
            "CLICK_TRANS_3D_90019_SLIDE",
            "CLICK_TRANS_3D_90020_ZOOM",
            "CLICK_TRANS_3D_90021_FLASHW",
            "CLICK_TRANS_3D_90022_FLASHB",
            "CLICK_TRANS_3D_90023_4SIMPLICITY",
            "CLICK_TRANS_3D_90024_5SIMPLICITY"
    };

    /**
     * Matches the only case that buildTransItems handles.
     */
    private final int transItemType = 1;

    /**
     * transIconIds, transLabelIds and transDurations run in parallel by list position, seven
     * entries each; position 0 is the empty transition.
     */
    public static int[] transIconIds = {
            R.drawable.trans_none,//no trans
            R.drawable.trans_fade,
            R.drawable.trans_flashw,
            R.drawable.trans_flashb,
            R.drawable.trans_dissolve,
            R.drawable.trans_shutter,
            R.drawable.trans_slide,
    };

    /**
     * Besides labelling the list, these give the dialog's text for the current transition, looked
     * up by the same list position.
     */
    public static int[] transLabelIds = {
            R.string.trans_new_90001,
            R.string.trans_new_90002,
            R.string.trans_new_90021,
            R.string.trans_new_90022,
            R.string.trans_new_90018,
            R.string.trans_new_90013,
            R.string.trans_new_90019,
    };

    /**
     * In milliseconds, divided by 1000 into FxTransEntityNew.duration for material-based
     * transitions. For example, the entry 2000 at position 5 becomes 2.0 seconds; the 0 at
     * position 0 is never read, because position 0 maps to a built-in id.
     */
    public static int[] transDurations = {
            0,
            1000,
            1000,
            1000,
            1000,
            2000,
            1000,
    };

    /**
     * Read by list position when building a material directory path as material dir + id +
     * "material" + separator; position 1, for example, reads 90002.
     */
    public static int[] transIds = {
            90001,
            90002,
            90013,
            90016,
            90017,
            90018,
            90019,
            90021,
            90022
    };


    public static String[] transOutputNames = {
            "OUTPUT_TRANS_3D_90001_NONE",
            "OUTPUT_TRANS_3D_90002_FADE",
            "OUTPUT_TRANS_3D_90003_HOPE",
            "OUTPUT_TRANS_3D_90004_1FLUCTUATE",
            "OUTPUT_TRANS_3D_90005_BLINK",
            "OUTPUT_TRANS_3D_90006_CHANGEFUSL",
            "OUTPUT_TRANS_3D_90007_2FLUCTUATE",
            "OUTPUT_TRANS_3D_90008_2SIMPLICITY",
            "OUTPUT_TRANS_3D_90009_3FLUCTUATE",
            "OUTPUT_TRANS_3D_90010_SIMPLICTITY",
            "OUTPUT_TRANS_3D_90011_1CALM",
            "OUTPUT_TRANS_3D_90012_TIME",
            "OUTPUT_TRANS_3D_90013_BLIND",
            "OUTPUT_TRANS_3D_90014_3SIMPLICITY",
            "OUTPUT_TRANS_3D_90015_CALM",
            "OUTPUT_TRANS_3D_90016_CLOCK",
            "OUTPUT_TRANS_3D_90017_CIRCLE",
            "OUTPUT_TRANS_3D_90018_DISSOLVE",
            "OUTPUT_TRANS_3D_90019_SLIDE",
            "OUTPUT_TRANS_3D_90020_ZOOM",
            "OUTPUT_TRANS_3D_90021_FLASHW",
            "OUTPUT_TRANS_3D_90022_FLASHB",
            "OUTPUT_TRANS_3D_90023_4SIMPLICITY",
            "OUTPUT_TRANS_3D_90024_5SIMPLICITY"};

    public static int[] transIndexTable = {-1, 24, 25, 26, 23, 28, 14, 17, 15, 16, 10, 8, 9, 11, 6, 7};

    /**
     * The order matters: loadIntentData must run before initViews, which reads mediaDatabase and
     * clipIndex, and glWidthEditor and glHeightEditor are only known after loadIntentData. The
     * player itself is built later, on the first window focus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_conf_trans);
        loadIntentData();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        Log.d("TRANSITIONDEBUG", "ConfigTransActivity onCreate");

        initViews();
        // The preview starts at the size the editor used; onWindowFocusChanged may shrink it to
        // fit the space left on screen.
        glWidth = glWidthEditor;
        glHeight = glHeightEditor;
        popupDelay = getResources().getInteger(R.integer.popup_delay_time);

        // While firstRun is true, tapping the transition the clip already has applies it instead
        // of replaying it; the first applied choice clears the flag.
        firstRun = true;
        storyBoardView.setVisibility(View.INVISIBLE);

    }

    /**
     * Reads the project and the position from the intent. It expects a MediaDatabase with at least
     * one clip under "serializableImgData"; when the intent has no extras it returns before
     * anything is set.
     */
    private void loadIntentData() {
        Bundle bundle = getIntent().getExtras();
        Logger.logDebug(tag, "getIntentData....bundle:" + bundle);
        if (bundle == null) {
            return;
        }

        Intent intent = getIntent();
        mediaDatabase = (MediaDatabase) intent.getSerializableExtra("serializableImgData");
        editorRenderTime = intent.getFloatExtra("editorRenderTime", 0f);
        clipIndex = intent.getIntExtra("editorClipIndex", 0);

        // The tail is checked on the full list first, then the head on what remains, and each is
        // removed only when flagged isAppendClip.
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
            // The incoming render time counts the removed head clip, so it no longer points at the
            // same place; it is reset to 0 rather than shifted.
            editorRenderTime = 0f;
        } else {
            headClip = null;
        }

        // Keeps clipIndex inside the trimmed list and places the render time 100 ms before the
        // end. Example: index 5 with four clips and a total of 12000 ms gives index 3 and render
        // time 11.9 seconds.
        if (clipIndex >= list.size()) {
            clipIndex = list.size() - 1;
            editorRenderTime = (mediaDatabase.getTotalDuration() - 100) / 1000.f;
        }

        // The backup is filled on a worker thread. exitEditor(false) waits for the copy to finish
        // before swapping it in. The copy is taken after the head
        // and tail were removed, matching what exitEditor re-adds.
        backupThread = new Thread() {
            @Override
            public void run() {
                clipsBackup.addAll(ClipCopier.deepCopyList(mediaDatabase.getClipArray()));
            }
        };

        backupThread.start();

        // Falls back to the static cache left by an earlier instance's setupRenderView when the
        // extras are absent.
        glWidthEditor = intent.getIntExtra("glWidthEditor", glWidthCache);
        glHeightEditor = intent.getIntExtra("glHeightEditor", glHeightCache);

        // clipPosition mirrors clipIndex and selects the clip whose transition is shown first.
        clipPosition = clipIndex;
        Logger.logDebug(tag, "getIntentData....clipPosition:" + clipPosition);
        currentClip = mediaDatabase.getClip(clipPosition);
    }

    private int storyBoardHeight = 0;

    /**
     * Builds views and listeners. It ends by creating PlaybackHandler on the calling thread and
     * setting initialized, which lets onWindowFocusChanged run its size-dependent setup once.
     */
    private void initViews() {

        storyBoardView = (StoryBoardView) findViewById(R.id.choose_storyboard_view_trans);

        // A 480-pixel-wide screen gets a fixed 225; any other width is scaled by 494/1080.
        // Example: width 720 gives 720 * 494 / 1080 = 329 in integer math.
        if (VideoEditorApplication.screenWidth == 480) {
            storyBoardHeight = 225;
        } else {
            storyBoardHeight = (VideoEditorApplication.screenWidth * 494 / 1080);
        }

        // Pinned to the bottom of the parent at the computed height; onWindowFocusChanged
        // subtracts this same height when sizing the preview.
        final RelativeLayout.LayoutParams storyParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, storyBoardHeight);
        storyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        storyBoardView.setAllowLayout(true);
        storyBoardView.setLayoutParams(storyParams);
        storyBoardView.setVisibility(View.VISIBLE);

        previewContainer = (FrameLayout) findViewById(R.id.conf_preview_container);
        previewButton = (Button) findViewById(R.id.conf_btn_preview);
        glViewContainer = (RelativeLayout) findViewById(R.id.conf_rl_trans_openglview);


        PreviewClickListener previewClickListener = new PreviewClickListener();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getText(R.string.editor_trans));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_cross_white);

        // Both views share one listener that branches on the view id: the button starts playback
        // and a tap on the container pauses it.
        previewContainer.setOnClickListener(previewClickListener);
        previewButton.setOnClickListener(previewClickListener);

        storyBoardView.setBtnExpandVisible(View.VISIBLE);
        // The storyboard shows the database's clips without the appended head and tail, so its
        // positions match mediaDatabase indexes.
        storyBoardView.setData(mediaDatabase.getClipArray());

        storyBoardView.getSortClipGridView().smoothScrollToPosition(0);
        storyBoardView.getSortClipGridView().setOnItemClickListener(this);
        storyBoardView.setMoveListener(this);
        // Select mode with deletion disabled; the highlighted index starts at clipIndex and later
        // follows playback and taps.
        storyBoardView.getSortClipAdapter().setSelectMode(true);
        storyBoardView.getSortClipAdapter().setSelectMarkerResId(R.drawable.edit_clip_select_bg);
        storyBoardView.getSortClipAdapter().setCanDelete(false);
        storyBoardView.getSortClipAdapter().setSelectedIndex(clipIndex);
        storyBoardView.setTextBeforeVisible(View.GONE);

        transListView = (HorizontalListView) findViewById(R.id.hlv_trans);
        // One list item per transIconIds entry, so list positions are the indexes used by every
        // transition array.
        transAdapter = new SlidingFxAdapter(context, buildTransItems(1), true, 4);
        transListView.setAdapter(transAdapter);
        // Handles a tap on a transition. It is ignored while a preview plays, for positions past
        // the seven entries, and before the player exists.
        transListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("TRANSITIONDEBUG", "transListView.setOnItemClickListener     " + position);
                if (transPlaying) {
                    return;
                }
                if (position >= transIconIds.length) {
                    return;
                }

                if (renderView == null) {
                    return;
                }
                Logger.logInfoWithContext("cxs", context, clickLogNames[position]);
                // The first clip takes no transition. The render time jumps to the start of the
                // clip after the one under the current time, the highlight is restored from the
                // clip, and play mode 1 is set 100 ms later; any position other than 0 also shows
                // a toast.
                if (mediaDatabase.getCurrentClipIndex() == 0) {
                    renderView.setRenderTime(fxPlayer.getClipStartTime(fxPlayer.getClipIndexByTime(renderView.getRenderTime()) + 1));
                    syncTransSelection(-1);

                    playbackHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            renderView.setPlayMode(1);
                        }
                    }, 100);
                    if (position != 0) {
                        ToastHelperV2.showResId(R.string.firstclip_noSupport);
                    }
                } else {
                    // Tapping the transition the clip already has replays it. Render time goes to
                    // the clip's timeline start, a video source is seeked to its trim start (1500
                    // ms trim seeks to 1500, an image seeks to 0), and transPlaying lets case 3
                    // stop playback after the transition's duration.
                    if (!firstRun && currentClip != null && currentClip.fxTransEntityNew != null &&
                            currentClip.fxTransEntityNew.index == position) {//播放当前效果

                        transPlaying = true;
                        lastRenderTime = renderView.getRenderTime();
                        clipStartTime = fxPlayer.getClipStartTime(currentClip.index);

                        if (currentClip.mediaType == VideoEditData.VIDEO_TYPE) {
                            clipTrimStart = currentClip.getTrimStartTime() / 1000.0f;
                        } else {
                            clipTrimStart = 0;
                        }

                        renderView.setRenderTime(clipStartTime);

                        renderView.seekVideo((int) ((clipTrimStart) * 1000));
                        if (renderView.getPlayMode() != -1) {
                            renderView.setPlayMode(-1);
                        }
                        renderView.play();
                        return;
                    }
                    // Any new choice marks the project dirty, so back asks before discarding.
                    // applyTransMode with userSet false then records the return point and queues
                    // message 11.
                    dirty = true;
                    firstRun = false;
                    transAdapter.setSelectedPosition(position);
                    applyTransMode(position, FxManager.SelectMode.SET_ONE_SELECT_VALUES, false, true);
                }
            }
        });


        autoTransButton = (Button) findViewById(R.id.bt_autotr_editor_activity);
        autoTransButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finds the label for the dialog. A transId of -1 means fxTransEntityNew.index is
                // already a list position; otherwise FxManager maps the id back to a position.
                // With index -1 the label stays editor_trans_type_none, which hides the
                // apply-current option.
                int findTransId = R.string.editor_trans_type_none;
                Log.e("TTDEBUG", "curMediaClip.fxTransEntityNew.transId:" + currentClip.fxTransEntityNew.transId);

                if (currentClip.fxTransEntityNew.transId == -1) {//如果不是内置的，那就见index
                    if (currentClip.fxTransEntityNew.index != -1) {
                        findTransId = transLabelIds[currentClip.fxTransEntityNew.index];
                    }
                } else {
                    findTransId = transLabelIds[FxManager.getPositionByFxTransId(currentClip.fxTransEntityNew.transId)];
                }

                // Stored so that SET_ALL_SELECT_VALUES with userSet false can read it back through
                // getTR_CURRENT_VALUES.
                mediaDatabase.setTR_CURRENT_VALUES(currentClip.fxTransEntityNew.transId);
                showAutoDialog(FxManager.AutoMode.TR_AUTO, new TransOperationListener(FxManager.AutoMode.TR_AUTO), findTransId);

            }
        });

        // Created here, on the thread running initViews, so every message and posted Runnable
        // below runs on that thread.
        playbackHandler = new PlaybackHandler();
        initialized = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_config_editor_activity, menu);
        return true;
    }

    /**
     * Home behaves like back, including the discard prompt when dirty. The tick item opens the
     * same apply-to-all dialog, with the same label lookup, as autoTransButton.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            consumed = true;
        } else if (id == R.id.action_next_tick) {

            int findTransId = R.string.editor_trans_type_none;
            Log.e("TTDEBUG", "action_next_tick.fxTransEntityNew.transId:" + currentClip.fxTransEntityNew.transId);

            if (currentClip.fxTransEntityNew.transId == -1) {//如果不是内置的，那就见index
                if (currentClip.fxTransEntityNew.index != -1) {
                    findTransId = transLabelIds[currentClip.fxTransEntityNew.index];
                }
            } else {
                findTransId = transLabelIds[FxManager.getPositionByFxTransId(currentClip.fxTransEntityNew.transId)];
            }

            mediaDatabase.setTR_CURRENT_VALUES(currentClip.fxTransEntityNew.transId);
            showAutoDialog(FxManager.AutoMode.TR_AUTO, new TransOperationListener(FxManager.AutoMode.TR_AUTO), findTransId);
            consumed = true;

        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Builds the list items for a type; only type 1 is handled. Each item pairs an icon with the
     * label at the same index.
     */
    private List<ClipItem> buildTransItems(int itemType) {
        List<ClipItem> clipItems = new ArrayList<>();
        int iconIds[] = null;
        int textIds[] = null;

        switch (itemType) {
            case 1:
                iconIds = transIconIds;
                textIds = transLabelIds;
                break;
            default:
                iconIds = null;
                break;
        }

        for (int i = 0; i < iconIds.length; i++) {
            ClipItem item = new ClipItem();
            // The item's type field carries the drawable id.
            item.type = iconIds[i];
            item.subtitle = getResources().getString(textIds[i]);
            clipItems.add(item);
        }

        return clipItems;
    }

    /**
     * Writes FxFilterEntity values into clips by mode, in the same way applyTransMode handles
     * transitions. In the multi-clip modes a clip is rewritten unless userSet is true, useAllClips
     * is false and the clip already has a filter with index above -1. With userSet false it ends
     * by sending message 10 with the current clip's transId.
     */
    public void applyFilterMode(int filterModeInt, FxManager.SelectMode modeType, boolean userSet, boolean useAllClips) {
        if (modeType == FxManager.SelectMode.SET_ONE_SELECT_VALUES) {//给一个片段应用
            FxFilterEntity entity = new FxFilterEntity();
            entity.index = filterModeInt;
            entity.startTime = 0.0f;
            // An end of 10000000000 seconds covers any clip, so the filter spans the whole clip
            // from time 0.
            entity.endTime = 10000000000.f;
            entity.filterId = FxManager.getFxIdByIndex(filterModeInt);

            if (currentClip == null) {
                currentClip = mediaDatabase.getCurrentClip();
                if (currentClip == null) {
                    return;
                }
            }

            currentClip.setFxFilter(entity);
            mediaDatabase.setFX_CURRENT_VALUES(entity.filterId);
        } else if (modeType == FxManager.SelectMode.SET_ALL_AUTO_VALUES) {//全部随机

            // buildFxOrder yields one filter index per clip, read by the clip's position in the
            // loop.
            int[] orderIds = FxManager.buildFxOrder(mediaDatabase.getClipArray().size(), FxManager.AutoMode.FX_AUTO, userSet);

            for (int i = 0; i < mediaDatabase.getClipArray().size(); i++) {
                MediaClip mediaClip = mediaDatabase.getClipArray().get(i);
                if (!userSet || useAllClips || mediaClip.fxFilterEntity == null || mediaClip.fxFilterEntity.index <= -1) {
                    Logger.logDebug("autoValues by FX", "" + orderIds[i]);
                    FxFilterEntity entity = new FxFilterEntity();
                    entity.index = orderIds[i];
                    // Times are in seconds from the project start. Example: clip durations 3000
                    // and 2000 ms put clip 2 at 5.0 seconds, ending at 5.0 plus its own duration.
                    entity.startTime = clipStartMs(i) / 1000.0f;
                    entity.endTime = entity.startTime + mediaClip.duration / 1000.0f;
                    entity.filterId = FxManager.getFxIdByIndex(orderIds[i]);
                    mediaClip.setFxFilter(entity);
                    syncTransSelection(-1);
                }
            }
        } else if (modeType == FxManager.SelectMode.SET_ALL_SELECT_VALUES) {//全部应用

            FxFilterEntity entity = new FxFilterEntity();
            // The index goes through getFxInteger with a default of 0, while filterId keeps the
            // raw value.
            entity.index = FxManager.getFxInteger(userSet ? filterModeInt : mediaDatabase.getFX_CURRENT_VALUES(), 0);
            entity.startTime = 0.0f;
            entity.endTime = 10000000000.f;

            if (userSet) {
                entity.filterId = filterModeInt;
            } else {
                entity.filterId = mediaDatabase.getFX_CURRENT_VALUES();
            }


            ArrayList<MediaClip> mediaClips = mediaDatabase.getClipArray();
            if (mediaClips != null) {
                for (int i = 0; i < mediaClips.size(); i++) {
                    MediaClip mediaClip = mediaDatabase.getClipArray().get(i);
                    // Every matching clip receives the same entity instance, so changing it in
                    // place would change all of them.
                    if (!userSet || useAllClips || mediaClip.fxFilterEntity == null || mediaClip.fxFilterEntity.index <= -1) {
                        mediaClip.setFxFilter(entity);
                    }
                }
            }
        } else if (modeType == FxManager.SelectMode.SET_ALL_NULL) {
            // Every clip gets a filter at index 0, the stored current value becomes -1, and the
            // list highlight returns to position 0.
            FxFilterEntity entity = new FxFilterEntity();
            entity.index = 0;
            entity.filterId = FxManager.getFxIdByIndex(0);
            entity.startTime = 0.0f;
            entity.endTime = 10000000000.f;
            for (int i = 0; i < mediaDatabase.getClipArray().size(); i++) {
                mediaDatabase.getClipArray().get(i).setFxFilter(entity);
            }
            mediaDatabase.setFX_CURRENT_VALUES(-1);
            transAdapter.setSelectedPosition(0);
        }

        mediaDatabase.setmFilterMode(filterModeInt);

        // Message 10 sends message 8 to rebuild the timeline; a transId above 0 also posts play
        // mode 1.
        if (!userSet) {
            Message message = new Message();
            message.arg1 = currentClip.fxTransEntityNew.transId;
            message.what = 10;
            playbackHandler.sendMessage(message);
        }
    }

    /**
     * Writes clip transitions by mode and does nothing when the project has fewer than two clips.
     * A transId of -1 marks a material-based transition, whose effectPath is a directory named
     * from transIds and whose duration comes from transDurations; other ids keep a null path. An
     * entity whose path fails FileUtil.exists gets effectMode 0 and a null path, otherwise
     * effectMode 1.
     */
    private void applyTransMode(int transModeInt, FxManager.SelectMode modeType, boolean userSet, boolean useAllClips) {
        Log.d("TRANSITIONDEBUG", "saveSelectTr position:" + transModeInt + ",type:" + modeType);

        if (mediaDatabase.getClipArray().size() < 2) {
            return;
        }
        // Only SET_ONE_SELECT_VALUES sets transOnly back to true; case 6 then shows the preview
        // button when an image clip is selected.
        transOnly = false;

        if (modeType == FxManager.SelectMode.SET_ALL_AUTO_VALUES) {//全体随机


            // Multi-clip modes clear transPlaying, so the rebuild in message 8 does not replay a
            // single transition.
            transPlaying = false;

            ArrayList<MediaClip> tmpList = mediaDatabase.getClipArray();
            // One random list position per clip, read by the clip's index in the loop.
            int[] orders = FxManager.buildFxOrder(mediaDatabase.getClipArray().size(), FxManager.AutoMode.TR_AUTO, userSet);

            for (int i = 0; i < tmpList.size(); i++) {
                MediaClip tmpClip = tmpList.get(i);
                // Every caller here passes userSet false, so each clip is replaced. With userSet
                // true and useAllClips false, a clip with index 3 would be kept and one with a
                // null entity or index -1 replaced.
                if (!userSet || useAllClips || tmpClip.fxTransEntityNew == null || tmpClip.fxTransEntityNew.index <= -1) {
                    FxTransEntityNew transEntity = new FxTransEntityNew();
                    transEntity.index = orders[i];
                    transEntity.transId = FxManager.getFxTransIdByPosition(orders[i]);
                    if (transEntity.transId == -1) {
                        transEntity.effectPath = StoragePaths.getMaterialDir() + transIds[orders[i]] + "material" + File.separator;
                        transEntity.duration = transDurations[orders[i]] / 1000.0f;
                    } else {
                        transEntity.effectPath = null;
                    }

                    boolean valid = FileUtil.exists(transEntity.effectPath);
                    if (valid) {
                        transEntity.effectMode = 1;
                    } else {
                        transEntity.effectMode = 0;
                        transEntity.effectPath = null;
                    }
                    tmpClip.fxTransEntityNew = transEntity;
                }
            }
        } else if (modeType == FxManager.SelectMode.SET_ALL_SELECT_VALUES) {//全体选择


            transPlaying = false;
            ArrayList<MediaClip> tmpList = mediaDatabase.getClipArray();
            // With userSet false the stored current id is used. It is mapped back to a list
            // position for the index, then overwritten below for material transitions.
            int selectTransIndex = FxManager.getPositionByFxTransId(userSet ? transModeInt : mediaDatabase.getTR_CURRENT_VALUES());

            FxTransEntityNew transEntity = new FxTransEntityNew();
            transEntity.index = selectTransIndex;
            if (userSet) {
                transEntity.transId = transModeInt;
            } else {
                transEntity.transId = mediaDatabase.getTR_CURRENT_VALUES();
            }
            if (transEntity.transId == -1) {
                // For material transitions transModeInt must be a list position;
                // applySelectedValues passes the clip's index in that case.
                transEntity.index = transModeInt;
                transEntity.effectPath = StoragePaths.getMaterialDir() + transIds[transModeInt] + "material" + File.separator;
                transEntity.duration = transDurations[transModeInt] / 1000.0f;
            } else {
                transEntity.effectPath = null;
            }

            boolean valid = FileUtil.exists(transEntity.effectPath);
            if (valid) {
                transEntity.effectMode = 1;
            } else {
                transEntity.effectMode = 0;
                transEntity.effectPath = null;
            }

            // One shared entity goes into every matching clip, as in the filter code.
            for (int i = 0; i < tmpList.size(); i++) {
                MediaClip tmpClip = tmpList.get(i);
                if (!userSet || useAllClips || tmpClip.fxTransEntityNew == null || tmpClip.fxTransEntityNew.index <= -1) {
                    tmpClip.fxTransEntityNew = transEntity;
                }

            }
        } else if (modeType == FxManager.SelectMode.SET_ONE_SELECT_VALUES) {//单一选择

            // transPlaying makes message 8 replay from clipStartTime, and case 3 stops playback
            // once the transition's duration has passed.
            transPlaying = true;
            transOnly = true;

            FxTransEntityNew transEntity = new FxTransEntityNew();
            int transId = FxManager.getFxTransIdByPosition(transModeInt);
            transEntity.transId = transId;
            transEntity.index = transModeInt;
            if (transEntity.transId == -1) {
                transEntity.effectPath = StoragePaths.getMaterialDir() + transIds[transModeInt] + "material" + File.separator;
                transEntity.duration = transDurations[transModeInt] / 1000.0f;
            } else {
                transEntity.effectPath = null;
            }

            boolean valid = FileUtil.exists(transEntity.effectPath);
            if (valid) {
                transEntity.effectMode = 1;
            } else {
                transEntity.effectMode = 0;
                transEntity.effectPath = null;
            }
            // With no clip to write to it returns before transPosition and message 11, so nothing
            // is rebuilt or replayed.
            if (currentClip == null) {
                currentClip = mediaDatabase.getCurrentClip();
                if (currentClip == null) {
                    return;
                }
            }
            mediaDatabase.setTR_CURRENT_VALUES(transId);
            currentClip.fxTransEntityNew = transEntity;
            Log.d("TRANSITIONDEBUG", "saveSelectTr effectPath:" + transEntity.effectPath);
            Log.d("TRANSITIONDEBUG", "saveSelectTr transId:" + transId);

        } else if (modeType == FxManager.SelectMode.SET_ALL_NULL) {//无

            // All clips share one entity at position 0 with the built-in id for that position and
            // no effect path.
            FxTransEntityNew transEntity = new FxTransEntityNew();
            int transId = FxManager.getFxTransIdByPosition(0);
            transEntity.index = 0;
            transEntity.transId = transId;

            ArrayList<MediaClip> tmpList = mediaDatabase.getClipArray();
            for (int i = 0; i < tmpList.size(); i++) {
                tmpList.get(i).fxTransEntityNew = transEntity;
            }
            mediaDatabase.setTR_CURRENT_VALUES(transId);

            transPlaying = false;
        }

        // Callers from the dialog pass -1 here.
        mediaDatabase.transPosition = transModeInt;


        // Saves the return point for the preview. lastRenderTime is the current render time,
        // clipStartTime is the start of the clip under it, both in seconds, and clipTrimStart is
        // the current clip's trim start in seconds for video and 0 otherwise. Message 11 then
        // rebuilds the timeline.
        if (!userSet) {
            lastRenderTime = renderView.getRenderTime();
            clipStartTime = fxPlayer.getClipStartTime(fxPlayer.getClipIndexByTime(lastRenderTime));
            if (currentClip.mediaType == VideoEditData.VIDEO_TYPE) {
                clipTrimStart = currentClip.getTrimStartTime() / 1000.0f;
            } else {
                clipTrimStart = 0;
            }

            Message message = new Message();
            message.what = 11;
            playbackHandler.sendMessage(message);
        }
    }


    /**
     * Sums in milliseconds the durations of the clips before index; it returns 0 for index 0 and
     * for a negative index. Example: durations 3000, 2000 and 4000 give 5000 for index 2.
     */
    private int clipStartMs(int index) {
        int start = 0;
        if (index == 0) {
            return 0;
        } else if (index > 0) {
            for (int i = 0; i < index; i++) {
                MediaClip mediaClip = mediaDatabase.getClip(i);
                start = start + mediaClip.duration;
            }
        }
        return start;
    }


    /**
     * Only taps on the storyboard grid are handled. A tap during playback is refused with a toast;
     * otherwise the tapped clip becomes current and message 6 with arg1 0 moves the preview to it.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.clipgridview: {
                if (renderView != null) {
                    if (renderView.isPlaying()) {
                        ToastHelperV2.showResIdWithGravity(R.string.voice_info1, 0);
                        break;
                    }
                }
                currentClip = storyBoardView.getSortClipAdapter().getClip(position);
                if (currentClip != null) {
                    clipIndex = position;
                    storyBoardView.getSortClipAdapter().setSelectedIndex(position);

                    Message message = new Message();
                    message.what = 6;
                    message.obj = position;
                    message.arg1 = 0;

                    playbackHandler.sendMessage(message);
                    // A tap during an ongoing seek leaves seekPending set, and case 40 then
                    // applies the seek.
                    if (renderView.isSeeking()) {
                        seekPending = true;
                    }
                    if (!renderView.isPlaying()) {
                        previewButton.setVisibility(View.VISIBLE);
                    }

                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * After a drag reorders clips, their indexes are renumbered and message 18 rebuilds the
     * timeline from the new order.
     */
    @Override
    public void onClipMoved(int oldPosition, int newPosition) {
        Logger.logDebug("11111", "1111111111fromPosition  " + oldPosition + " toPosition  " + newPosition);

        if (mediaDatabase != null) {
            mediaDatabase.updateIndex();
        }

        Message message = new Message();
        Bundle bundle = new Bundle();
        message.what = 18;
        bundle.putInt("fromPosition", oldPosition);
        bundle.putInt("toPosition", newPosition);
        message.setData(bundle);
        playbackHandler.sendMessage(message);

    }

    @Override
    public void onClipSelected(MediaClip clip) {

    }

    @Override
    public void onClipRemoved(MediaClip clip) {

    }

    @Override
    public void onClipDeselected() {

    }

    /**
     * Remembers whether a preview was running so that onResume can restart it; playback, video and
     * services are paused together.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (renderView != null && renderView.isPlaying()) {
            resumePlayback = true;
            renderView.pause();
            renderView.pauseVideo();
            pauseServices();
        } else {
            resumePlayback = false;
        }
    }

    /**
     * Playback restarts 800 ms after resuming, and only if onPause stopped a running preview; the
     * player is reactivated right away.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (resumePlayback) {
            resumePlayback = false;
            playbackHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    renderView.play();
                    renderView.startVideo();
                    previewButton.setVisibility(View.GONE);
                }
            }, 800);
        }
        if (renderView != null) {
            renderView.setActive(true);
        }
    }


    /**
     * Seeks each bound service to the render time in milliseconds, passing whether the player is
     * playing. Action 0 then binds or restarts them and action 1 pauses them.
     */
    private synchronized void syncServices(int action) {

        if (audioClipService != null) {
            audioClipService.seekTo((int) (renderView.getRenderTime() * 1000), renderView.isPlaying());
        }
        if (voiceClipService != null) {
            voiceClipService.seekTo((int) (renderView.getRenderTime() * 1000), renderView.isPlaying());
        }
        if (fxSoundService != null) {
            fxSoundService.seekTo((int) (renderView.getRenderTime() * 1000), renderView.isPlaying());
        }

        switch (action) {
            case 0:
                startServices();
                break;
            case 1:
                pauseServices();
                break;
            default:
                break;
        }
    }

    /**
     * Makes index the database's current clip, falling back to clip 0 when that index yields no
     * clip. skipSync false also seeks the services to the render time.
     */
    public void setCurrentClip(int index, boolean skipSync) {
        mediaDatabase.setCurrentClip(index);
        currentClip = mediaDatabase.getCurrentClip();
        if (currentClip == null) {
            mediaDatabase.setCurrentClip(0);
            currentClip = mediaDatabase.getCurrentClip();
        }
        if (!skipSync) {
            syncServices(-1);
        }
        mediaDatabase.isExecution = true;
    }

    /**
     * Unchanged projects leave at once with the backup restored; changed ones ask first.
     */
    @Override
    public void onBackPressed() {

        if (dirty) {
            showDiscardDialog();
        } else {
            exitEditor(false);
        }
    }

    /**
     * Handles the three dialog options for filter or transition mode. Clear and apply-current also
     * leave the editor keeping the result, while the random option stays so the result can be
     * previewed. The highlight is refreshed after every option.
     */
    public class TransOperationListener implements View.OnClickListener {

        private FxManager.AutoMode mode;

        public TransOperationListener(FxManager.AutoMode mode) {
            this.mode = mode;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.opera_all_clear:
                    dirty = true;
                    clearValues();

                    exitEditor(true);
                    break;
                case R.id.opera_auto_values:
                    dirty = true;
                    applyAutoValues();
                    break;
                case R.id.opera_current_values:
                    dirty = true;
                    applySelectedValues();
                    exitEditor(true);
                    break;
                default:
                    break;
            }
            syncTransSelection(-1);
        }

        /**
         * Randomises every clip; with userSet false the transition path queues message 11 to
         * rebuild and preview.
         */
        private void applyAutoValues() {
            if (mode == FxManager.AutoMode.FX_AUTO) {
                Logger.logInfoWithContext("cxs", context, "CLICK_EDITOR_SCREEN_FX_SET_ALL_RANDOM");
                applyFilterMode(-1, FxManager.SelectMode.SET_ALL_AUTO_VALUES, false, true);
            } else if (mode == FxManager.AutoMode.TR_AUTO) {
                Logger.logInfoWithContext("cxs", context, "CLICK_EDITOR_SCREEN_TRANS_SET_ALL_RANDOM");
                applyTransMode(-1, FxManager.SelectMode.SET_ALL_AUTO_VALUES, false, true);
            }
        }

        private void applySelectedValues() {
            if (mode == FxManager.AutoMode.FX_AUTO) {
                Logger.logInfoWithContext("cxs", context, "CLICK_EDITOR_SCREEN_FX_SOMEONE_SET_ALL");
                applyFilterMode(-1, FxManager.SelectMode.SET_ALL_SELECT_VALUES, false, true);
            } else if (mode == FxManager.AutoMode.TR_AUTO) {
                Logger.logInfoWithContext("cxs", context, "CLICK_EDITOR_SCREEN_TRANS_SOMEONE_SET_ALL");
                // A material transition passes its list position; a built-in one passes -1, and
                // applyTransMode then reads the id stored by the button or tick handler.
                if (currentClip.fxTransEntityNew.transId == -1) {
                    applyTransMode(currentClip.fxTransEntityNew.index, FxManager.SelectMode.SET_ALL_SELECT_VALUES, false, true);
                } else {
                    applyTransMode(-1, FxManager.SelectMode.SET_ALL_SELECT_VALUES, false, true);
                }
            }
        }

        private void clearValues() {

            if (mode == FxManager.AutoMode.FX_AUTO) {
                applyFilterMode(-1, FxManager.SelectMode.SET_ALL_NULL, false, true);
            } else if (mode == FxManager.AutoMode.TR_AUTO) {
                applyTransMode(-1, FxManager.SelectMode.SET_ALL_NULL, false, true);
            }

        }
    }


    /**
     * Drives the preview from messages, with codes 3 progress, 4 total time, 5 drag, 26 video
     * prepared, 27 seek complete, 6 clip selected, 7 clip updated, 8 rebuild, 10, 11 and 18 edits,
     * 0 finished, and 40 delayed seek. Nothing in this class sends 3, 4, 5, 26, 27, 0, 7 or 40.
     * Every message is dropped until renderView and fxPlayer exist.
     */
    private class PlaybackHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (renderView == null || fxPlayer == null) {
                return;
            }
            switch (msg.what) {
                case 3: {// current play time update
                    Bundle bundle = msg.getData();
                    fxCurTime = bundle.getFloat("cur_time");
                    totalTime = bundle.getFloat("total_time");

                    if (renderView != null) {

                        // The services receive the render time in milliseconds on every progress
                        // update, not the reported cur_time.
                        playTimeMs = (int) (renderView.getRenderTime() * 1000);
                        if (audioClipService != null) {
                            audioClipService.updatePosition(playTimeMs);
                        }
                        if (voiceClipService != null) {
                            voiceClipService.updatePosition(playTimeMs);
                        }
                        if (fxSoundService != null) {
                            fxSoundService.updatePosition(playTimeMs);
                        }


                        if (transPlaying) {
                            // A negative duration is treated as one second; 0 is kept, which stops
                            // playback on the first update at or after the clip's start.
                            int clipTransDurationMs = (int) (currentClip.fxTransEntityNew.duration * 1000);

                            if (clipTransDurationMs < 0) {
                                clipTransDurationMs = 1000;
                            }

                            if (renderView.isPlaying()) {

                                // Stops once the transition has played. Example: clipStartTime 4.0
                                // seconds and a 1.0-second transition stop at fxCurTime 5.0, since
                                // 5000 >= 1000 + 4000.
                                if (fxCurTime * 1000 >= (clipTransDurationMs + clipStartTime * 1000)) {

                                    renderView.pause();
                                    pauseServices();

                                    renderView.setRenderTime(lastRenderTime);
                                    if (renderView.getPlayMode() != 1) {
                                        renderView.setPlayMode(1);
                                    }
                                    if (currentClip.mediaType == VideoEditData.VIDEO_TYPE) {

                                        // Puts the video source back where lastRenderTime falls
                                        // inside the clip. Example: trim 2.0, lastRenderTime 6.5
                                        // and clip start 4.0 seek to 2000 + 2500 = 4500 ms.
                                        renderView.seekVideo((int) (clipTrimStart * 1000 + (lastRenderTime - clipStartTime) * 1000));
                                        Logger.logInfo("handlers", "ooooooooooooooo" + (clipTrimStart * 1000 + (lastRenderTime - clipStartTime) * 1000) +
                                                String.format("clipIndexStartTrimTime=%f ,clipRenderTime=%f ,clipIndexStartTime=%f", clipTrimStart, lastRenderTime, clipStartTime));
                                    }
                                    // transPlaying is cleared 200 ms later rather than at once. A
                                    // video clip whose saved time lies at least one second into it
                                    // is then set to play mode -1.
                                    playbackHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            transPlaying = false;
                                            if (lastRenderTime >= (clipStartTime + 1) && currentClip.mediaType == VideoEditData.VIDEO_TYPE) {
                                                renderView.setPlayMode(-1);
                                            }

                                        }
                                    }, 200);

                                }


                            }

                        } else {
                            // Normal playback: the clip under the reported time becomes current
                            // whenever it differs from the last one, and the storyboard highlight
                            // and the list highlight follow it.
                            curClipIndex = fxPlayer.getClipIndexByTime(fxCurTime);
                            fxPlayer.setNeedUpdate(false);

                            if (lastClipIndex != curClipIndex) {
                                {
                                    Logger.logInfo("ClearVideoPath", "EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_UPDATE_CURRENT_TIME cur_clip_index:"
                                            + lastClipIndex + "index:" + curClipIndex
                                            + "fx_play_cur_time:" + fxCurTime);


                                    storyBoardView.getSortClipAdapter().setSelectedIndex(curClipIndex);
                                    // Only the first clip change seeks the services; later changes
                                    // skip the sync while playback keeps them running.
                                    if (lastClipIndex == -1) {
                                        setCurrentClip(curClipIndex, false);
                                    } else {
                                        setCurrentClip(curClipIndex, true);
                                    }

                                    if (renderView.getPlayMode() != -1) {
                                        renderView.setPlayMode(-1);
                                    }
                                    syncTransSelection(-1);

                                    ArrayList<MediaClipEntity> clip_list = fxPlayer.getMediaData().getClipList();

                                    // Both indexes must be valid in the timeline's clip list
                                    // before the clip types are compared.
                                    if (lastClipIndex >= 0 && clip_list != null && (clip_list.size() - 1 >= lastClipIndex) && curClipIndex >= 0 && (clip_list.size() - 1 >= curClipIndex)) {

                                        MediaClipEntity clipCur = clip_list.get(lastClipIndex);
                                        MediaClipEntity clipCur2 = clip_list.get(curClipIndex);

                                        // Leaving a video clip for an image clip stops the video
                                        // and clears its source.
                                        if (clipCur.type == MediaType.Video && clipCur2.type == MediaType.Image) {
                                            renderView.stopVideo();
                                            renderView.resetVideoFilePath();
                                        } else if (clipCur.type == MediaType.Image && clipCur2.type == MediaType.Video) {
                                        }

                                    }

                                    lastClipIndex = curClipIndex;
                                }
                            }
                            Logger.logInfo("handler", "index:" + curClipIndex);
                        }
                    }
                    break;

                }

                case 4:// total time
                    totalTime = (Float) msg.obj;
                    break;

                // Moves the render time to a dragged position in seconds. A position under one
                // fiftieth of the total snaps to 0: with 60 s total, 1 s gives 60000 / 1000 = 60
                // and snaps, while 2 s gives 30 and is kept.
                case 5: {// progress dragged
                    Bundle bundle = msg.getData();
                    renderView.setPlayMode(-1);
                    fxCurTime = (Float) msg.obj;

                    int totalTime_i = (int) (totalTime * 1000);
                    int curTime_i = (int) (fxCurTime * 1000);
                    Logger.logInfo("Seek", "mag: curTime==0");
                    if (curTime_i != 0) {
                        int mag = totalTime_i / curTime_i;
                        Logger.logInfo("Seek", "mag:" + mag);
                        if (mag >= 50) {
                            fxCurTime = 0;
                        }
                    } else {
                        Logger.logInfo("Seek", "mag: curTime==0");
                    }

                    float last_play_time = renderView.getRenderTime();
                    renderView.setRenderTime(fxCurTime);

                    syncServices(-1);
                    Logger.logInfo("EDITORACTIVITY", "last_play_time:" + last_play_time + ",fx_play_cur_time:" + fxCurTime);

                    // Clip bookkeeping is skipped when the bundle's state string is "move"; for
                    // other states the clip under the new time is compared with the last one.
                    if (!bundle.getString("state").equals("move")) {
                        curClipIndex = fxPlayer.getClipIndexByTime(fxCurTime);

                        syncTransSelection(curClipIndex);

                        ArrayList<MediaClipEntity> clip_list = fxPlayer.getMediaData().getClipList();
                        if (clip_list != null) {
                            if (lastClipIndex < 0) {
                                lastClipIndex = fxPlayer.getClipIndexByTime(renderView.getRenderTime());
                            }
                            // An index past the clip list ends the message before any clip is
                            // read.
                            if (lastClipIndex >= clip_list.size() || curClipIndex >= clip_list.size()) {
                                break;
                            }
                            MediaClipEntity clipCur = clip_list.get(lastClipIndex);
                            MediaClipEntity clipCur2 = clip_list.get(curClipIndex);

                            // The seeking flag is set while the finger moves and cleared 200 ms
                            // after any other state.
                            if (bundle.getInt("state") == MotionEvent.ACTION_MOVE) {
                                renderView.setSeeking(true);
                            } else {
                                playbackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderView.setSeeking(false);
                                    }
                                }, 200);
                            }


                            Logger.logInfo("EDITORACTIVITY", "cur_clip_index:" + lastClipIndex + ",index:"
                                    + curClipIndex + "clipCur.type=" + clipCur.type.toString());

                            if (lastClipIndex != curClipIndex && clipCur.type == MediaType.Video && clipCur2.type == MediaType.Image) {
                                renderView.stopVideo();
                            } else if (lastClipIndex == curClipIndex && clipCur.type == MediaType.Video) {
                                // Within the same video clip the source is seeked to the matching
                                // point. Example: fxCurTime 12, clip start 10 and trim 1.5 give
                                // 3.5 s, sent as 3500 ms.
                                float clipTrimTime = (clipCur.trimStartTime);
                                float seekTime = fxCurTime - clipCur.gVideoClipStartTime + clipTrimTime;
                                Logger.logInfo("Seek", "seek FX_STATE_PLAY_DRAG_PROGRESS seekTime=" + seekTime);

                                renderView.seekVideo((int) (seekTime * 1000));
                            }

                            // On crossing into another clip, video playback stops. On finger up a
                            // video clip resets its source and sets needSeekVideo, so case 26
                            // seeks into it once it is ready. An image clip is rendered at once.
                            if (lastClipIndex != curClipIndex) {
                                Logger.logInfo("ClearVideoPath", "FX_STATE_PLAY_DRAG_PROGRESS cur_clip_index:" + lastClipIndex + " index" + curClipIndex);
                                MediaPin.stopVideoStatic();
                                if (clipCur2.type == MediaType.Video) {
                                    if (bundle.getString("state").equals("up")) {
                                        {
                                            needSeekVideo = true;
                                            Logger.logInfo("ClearVideoPath", "FX_STATE_PLAY_DRAG_PROGRESS MyView.resetVideoFilePath");
                                            renderView.resetVideoFilePath();
                                        }
                                    }
                                } else {
                                    renderView.renderImage();
                                }
                                {
                                    lastClipIndex = curClipIndex;
                                    storyBoardView.getSortClipAdapter().setSelectedIndex(curClipIndex);
                                    setCurrentClip(curClipIndex, true);
                                }
                            }
                            Logger.logInfo("handler", "index:" + curClipIndex);
                        }
                    }

                    break;
                }
                // Ignores a prepared message that repeats the last handled time with state false,
                // unless a seek is owed. Otherwise a non-image clip is seeked if it is trimmed or
                // a seek is owed, and then started.
                case 26: {// video prepared
                    boolean state = msg.getData().getBoolean("state");

                    if (!needSeekVideo) {
                        if (lastFxTime == fxCurTime && !state) {
                            Logger.logInfo("Seek", "prepared: break; fx_play_cur_time:" + fxCurTime);
                            break;
                        }
                    }
                    lastFxTime = fxCurTime;
                    int tmp_cur_clip_index = fxPlayer.getClipIndexByTime(renderView.getRenderTime());
                    float local_time = 0.0f;
                    ArrayList<MediaClipEntity> clip_list = fxPlayer.getMediaData().getClipList();
                    Logger.logInfo("ClearVideoPath", "EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED tmp_cur_clip_index:" + tmp_cur_clip_index);

                    if (clip_list != null) {
                        MediaClipEntity clipCur = clip_list.get(tmp_cur_clip_index);

                        if (clipCur.type != MediaType.Image) {
                            // Position inside the source in seconds. Example: fxCurTime 10, clip
                            // start 8 and trim 1 give 3, and the seek goes to 3010 ms after 10 ms
                            // are added.
                            local_time = fxCurTime - clipCur.gVideoClipStartTime + clipCur.trimStartTime;
                            Logger.logInfo("Seek", "prepared: fx_play_cur_time:" + fxCurTime + " clipCur1.gVideoClipStartTime:"
                                    + clipCur.gVideoClipStartTime + " clipCur1.trimStartTime:" + clipCur.trimStartTime);
                            Logger.logInfo("Seek", "prepared: local_time:" + local_time + " needSeekVideo:" + needSeekVideo);
                            {
                                if (clipCur.trimStartTime > 0 || needSeekVideo) {
                                    {
                                        // Without an owed seek, positions within 0.1 s of the trim
                                        // start are not seeked.
                                        if (local_time > 0.1 || needSeekVideo) {
                                            final float localTime = local_time;
                                            playbackHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger.logInfo("Seek", "seekVideo EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED 2: ~");
                                                    if (renderView != null) {
                                                        renderView.seekVideo((int) (localTime * 1000) + 10);
                                                    }
                                                }
                                            }, 0);
                                        }
                                    }
                                    needSeekVideo = false;
                                }
                                playbackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (renderView != null) {
                                            renderView.startVideo();
                                        }
                                    }
                                }, 0);
                            }
                            break;
                        }
                    }
                    break;
                }

                // Maps the completed source position back to timeline seconds for the log.
                // Example: clip start 4.0, seek_complete 2500 and trim 1.0 give 4.0 + (2.5 - 1.0)
                // = 5.5.
                case 27: {// video seek complete
                    if (lastClipIndex < 0) {
                        lastClipIndex = fxPlayer.getClipIndexByTime(renderView.getRenderTime());
                    }
                    int seek_complete = msg.getData().getInt("cur_time_seek_complete");
                    ArrayList<MediaClipEntity> clip_list = fxPlayer.getMediaData().getClipList();
                    if (clip_list != null) {
                        if (lastClipIndex >= clip_list.size()) {
                            lastClipIndex = fxPlayer.getClipIndexByTime(renderView.getRenderTime());
                        }
                        MediaClipEntity clipCur = clip_list.get(lastClipIndex);
                        float trimStartTime = clipCur.trimStartTime;

                        float new_time_float = fxPlayer.getClipStartTime(lastClipIndex) + (seek_complete / 1000.0f - trimStartTime);
                        Logger.logInfo("Seek", "seek FX_STATE_PLAY_VIDEO_SEEK_COMPLETE seek_complete=" + seek_complete + " trimStartTime=" + trimStartTime + " new_time_float=" + new_time_float);
                    }
                    break;
                }
                // Selects a clip by index, clamping an out-of-range index to 0. arg1 0 marks a
                // user tap, which sets play mode 1, resets the video source, moves the render time
                // to the clip start and syncs services. arg1 1 comes from the rebuild in case 8,
                // which keeps the render time and skips the sync.
                case 6: {// clip clicked
                    boolean needSync = false;

                    curClipIndex = (Integer) msg.obj;

                    ArrayList<MediaClipEntity> clip_list = fxPlayer.getMediaData().getClipList();
                    if (clip_list != null && clip_list.size() > 0) {
                        if (curClipIndex >= clip_list.size()) {
                            curClipIndex = 0;
                        }
                        Logger.logInfo("ClearVideoPath", "FX_STATE_PLAY_CLICK_CLIPS cur_clip_index:" + lastClipIndex + " index:" + curClipIndex + " auto:" + msg.arg1);

                        // Computed before lastClipIndex is overwritten, so tapping the same video
                        // clip keeps its source.
                        boolean isSameClip = lastClipIndex == curClipIndex;
                        lastClipIndex = curClipIndex;

                        MediaClipEntity clipCur = clip_list.get(lastClipIndex);

                        if (msg.arg1 == 0) {
                            renderView.setPlayMode(1);
                        }
                        if (clipCur.type == MediaType.Video) {

                            if (msg.arg1 == 0) {
                                {
                                    needSeekVideo = true;
                                    Logger.logInfo("ClearVideoPath", "FX_STATE_PLAY_CLICK_CLIPS MyView.resetVideoFilePath");
                                    if (!isSameClip) {
                                        renderView.resetVideoFilePath();
                                    }
                                }
                            }

                            float clipTrimTime = (clipCur.trimStartTime);
                            if (clipTrimTime == 0.0f) {
                                renderView.seekVideo((int) (clipCur.gVideoClipStartTime));
                            } else {
                                float seekTime = fxCurTime - clipCur.gVideoClipStartTime + clipTrimTime;
                                renderView.seekVideo((int) (seekTime * 1000));
                            }
                        } else {
                            renderView.stopVideo();
                            if (msg.arg1 == 0) {
                                renderView.resetVideoFilePath();
                            }
                            renderView.renderImage();

                            // After a single-clip transition edit, an image clip shows the preview
                            // button so the result can be played.
                            if (transOnly) {
                                previewButton.setVisibility(View.VISIBLE);
                            }
                        }
                        storyBoardView.getSortClipAdapter().setSelectedIndex(curClipIndex);

                        if (msg.arg1 == 0) {
                            float renderTime = fxPlayer.getClipStartTime(curClipIndex);
                            renderView.setRenderTime(renderTime);
                        }
                        fxCurTime = renderView.getRenderTime();

                        // needSync is false, so services are synced for taps (arg1 0) and skipped
                        // for rebuild callbacks (arg1 1).
                        setCurrentClip(curClipIndex, msg.arg1 == 1 ? true : needSync);

                        fxPlayer.setNeedUpdate(true);

                        if (msg.arg1 == 0) {
                            syncTransSelection(-1);
                        }
                    }
                    break;
                }
                // Refreshes one clip in the timeline, then calls setupRenderView, which builds a
                // new ClipTimeline and sends message 8.
                case 7: {// clip moved
                    Bundle bundle1 = msg.getData();
                    curClipIndex = bundle1.getInt("position");
                    bundle1.getString("path");
                    fxPlayer.updateClip(curClipIndex, true);

                    setupRenderView();
                    break;
                }
                // Re-reads the database into the timeline. During a transition preview it plays
                // from clipStartTime with the source at clipTrimStart; otherwise it sets play mode
                // 1. Message 6 with arg1 1, sent 200 ms later, re-selects the clip under
                // fxCurTime.
                case 8:// reset media database
                    fxPlayer.setMediaDatabase(mediaDatabase);
                    fxPlayer.prepare(true, 0);

                    if (transPlaying) {
                        renderView.setPlayMode(-1);
                        renderView.setRenderTime(clipStartTime);
                        renderView.seekVideo((int) (clipTrimStart * 1000));
                        renderView.play();
                    } else {
                        renderView.setPlayMode(1);
                    }
                    playbackHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = 6;
                            msg.obj = fxPlayer.getClipIndexByTime(fxCurTime);
                            msg.arg1 = 1;
                            playbackHandler.sendMessage(msg);
                        }
                    }, 200);
                    break;
                // arg1 carries the current clip's transId; a value above 0 also posts play mode 1
                // after message 8 is queued.
                case 10:// filter effect set
                    Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_SET_FILTER_EFFECT");
                    playbackHandler.sendEmptyMessage(8);
                    if (msg.arg1 > 0) {
                        playbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                renderView.setPlayMode(1);
                            }
                        });
                    }

                    break;
                // The clips' camera audio is refreshed before message 8 rebuilds the timeline;
                // message 18 does the same after a reorder.
                case 11: {// transition effect set
                    mediaDatabase.addCameraClipAudio();
                    Message msg1 = new Message();
                    Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_SET_TRANS_EFFECT");
                    msg1.what = 8;
                    playbackHandler.sendMessage(msg1);
                    break;
                }
                case 18: {// clip order changed
                    mediaDatabase.addCameraClipAudio();
                    Message msg1 = new Message();
                    Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_INSERT_OLD_CLIP");
                    msg1.what = 8;
                    playbackHandler.sendMessage(msg1);
                    break;
                }

                // At the end the preview pauses and returns to time 0 and clip 0, and the services
                // seek to 0 without playing.
                case 0:// playback finished
                    pausePlayback();
                    fxCurTime = 0.0f;
                    lastClipIndex = -1;
                    storyBoardView.getSortClipAdapter().setSelectedIndex(0);

                    setCurrentClip(0, true);
                    if (audioClipService != null) {
                        audioClipService.seekTo(0, false);
                    }
                    if (voiceClipService != null) {
                        voiceClipService.seekTo(0, false);
                    }
                    if (fxSoundService != null) {
                        fxSoundService.seekTo(0, false);
                    }
                    if (audioClipService != null) {
                        audioClipService.seekTo(0, false);
                    }
                    if (voiceClipService != null) {
                        voiceClipService.seekTo(0, false);
                    }
                    if (fxSoundService != null) {
                        fxSoundService.seekTo(0, false);
                    }

                    renderView.resetPlayback();

                    break;
                // Applies a seek owed from a tap during seeking. arg1 gives milliseconds, and a
                // negative value means the start of lastClipIndex.
                case 40: {// delayed seek
                    if (seekPending) {
                        int timeMs = msg.arg1;
                        float renderTime = 0.0f;
                        if (timeMs >= 0) {
                            renderTime = timeMs / 1000.0f;
                        } else {
                            renderTime = fxPlayer.getClipStartTime(lastClipIndex);
                        }
                        renderView.setRenderTime(renderTime);
                        seekPending = false;
                    }
                    break;
                }


                default:

                    break;
            }
        }
    }

    /**
     * Pauses the player, video and services and shows the preview button; a running transition
     * preview ends here too.
     */
    private void pausePlayback() {
        renderView.pause();
        renderView.pauseVideo();
        pauseServices();
        previewButton.setVisibility(View.VISIBLE);

        if (transPlaying) {
            transPlaying = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logInfo(tag, "ConfigTransActivity stopped");
        if (renderView != null) {
            renderView.setActive(false);

            // The render thread is stopped only while FxConfig.flagAD is set and the player has a
            // view.
            if (true == FxConfig.flagAD && renderView.getView() != null) {
                HLRenderThread.stopRender();
            }
        }
    }


    /**
     * A service that is already bound is restarted and given the player. Otherwise it is bound,
     * and audioConnection starts it once connected; the voice and effect-sound methods below work
     * the same way.
     */
    private synchronized void bindAudioService() {
        if (audioClipService != null) {
            audioClipService.startPlay();
            audioClipService.setPlayer(renderView);
        } else {
            Intent audioSer = new Intent(context, AudioClipService.class);
            bindService(audioSer, audioConnection, BIND_AUTO_CREATE);
        }
    }

    private synchronized void bindVoiceService() {
        if (voiceClipService != null) {
            voiceClipService.startPlay();
            voiceClipService.setPlayer(renderView);
        } else {
            Intent soundSer = new Intent(context, VoiceClipService.class);
            bindService(soundSer, voiceConnection, BIND_AUTO_CREATE);
        }
    }

    private synchronized void bindFxService() {
        if (fxSoundService != null) {
            fxSoundService.startPlay();
            fxSoundService.setPlayer(renderView);
        } else {
            Intent fxSoundSer = new Intent(this, FxSoundService.class);
            bindService(fxSoundSer, fxConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The field is cleared and the service unbound after stopping it, so later null checks leave
     * it alone; any exception is printed and not rethrown.
     */
    private synchronized void unbindAudioService() {
        try {
            if (audioClipService != null) {
                audioClipService.stopPlay();
                audioClipService = null;
                unbindService(audioConnection);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private synchronized void unbindVoiceService() {
        try {
            if (voiceClipService != null) {
                voiceClipService.stopPlay();
                voiceClipService = null;
                unbindService(voiceConnection);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private synchronized void unbindFxService() {
        try {
            if (null != fxSoundService) {
                fxSoundService.stopPlay();
                unbindService(fxConnection);
                fxSoundService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds or restarts all three; a binding made here starts playing only when its connection
     * arrives.
     */
    private synchronized void startServices() {
        bindAudioService();
        bindVoiceService();
        bindFxService();
    }

    private synchronized void stopServices() {
        unbindAudioService();
        unbindVoiceService();
        unbindFxService();
    }

    private synchronized void pauseServices() {
        if (audioClipService != null) {
            audioClipService.pausePlay();
        }
        if (voiceClipService != null) {
            voiceClipService.pausePlay();
        }
        if (fxSoundService != null) {
            fxSoundService.pausePlay();
        }
    }

    /**
     * On connect the service gets the project's music volume on both channels and its sound list,
     * starts, and follows renderView.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioClipService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioClipService.AudioBinder binder = (AudioClipService.AudioBinder) service;
            audioClipService = binder.getService();

            if (audioClipService != null) {
                audioClipService.setVolume(mediaDatabase.f_music, mediaDatabase.f_music);
                audioClipService.setSoundList(mediaDatabase.getSoundList());
                audioClipService.startPlay();
                audioClipService.setPlayer(renderView);
            }

        }
    };

    private ServiceConnection voiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            voiceClipService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VoiceClipService.VoiceBinder binder = (VoiceClipService.VoiceBinder) service;
            voiceClipService = binder.getService();

            if (voiceClipService != null) {
                voiceClipService.setVolume(mediaDatabase.f_music, mediaDatabase.f_music);
                voiceClipService.setVoiceList(mediaDatabase.getVoiceList());
                voiceClipService.startPlay();
                voiceClipService.setPlayer(renderView);
            }

        }
    };
    private ServiceConnection fxConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            fxSoundService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FxSoundService.FxSoundBinder binder = (FxSoundService.FxSoundBinder) service;
            fxSoundService = binder.getService();

            if (fxSoundService != null) {
                // The effect-sound service is given the current render time in milliseconds before
                // it starts, when the player exists.
                fxSoundService.setFxSoundList(mediaDatabase.getFxSoundEntityList());

                if (renderView != null) {
                    fxSoundService.updatePosition((int) (renderView.getRenderTime() * 1000));
                }
                fxSoundService.startPlay();
                fxSoundService.setPlayer(renderView);
            }

        }
    };

    /**
     * Starts or pauses the preview. Both views stay disabled for delay_response_time after a
     * change, so repeated taps are ignored in that time.
     */
    private class PreviewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.conf_btn_preview:
                    if (!renderView.isPlaying()) {
                        previewButton.setVisibility(View.GONE);
                        previewButton.setEnabled(false);
                        previewContainer.setEnabled(false);

                        {
                            renderView.play();
                            renderView.startVideo();
                            // Playback starts the three services as well, and play mode -1 is set
                            // when it differs.
                            startServices();
                            if (renderView.getPlayMode() != -1) {
                                renderView.setPlayMode(-1);
                            }

                            playbackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    previewButton.setEnabled(true);
                                    previewContainer.setEnabled(true);
                                }
                            }, getResources().getInteger(R.integer.delay_response_time));
                        }
                    }
                    break;
                case R.id.conf_preview_container:
                    if (renderView.isPlaying()) {
                        previewButton.setVisibility(View.VISIBLE);
                        previewButton.setEnabled(false);
                        previewContainer.setEnabled(false);
                        renderView.pauseVideo();
                        renderView.pause();
                        pauseServices();
                        playbackHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                previewButton.setEnabled(true);
                                previewContainer.setEnabled(true);
                            }
                        }, getResources().getInteger(R.integer.delay_response_time));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates the player on the first call, then computes the preview offsets. Both branches set
     * fxPlayer to null, so each call builds a new ClipTimeline and sends message 8.
     */
    private void setupRenderView() {
        if (renderView == null) {

            if (renderView != null) {
                pausePlayback();
                glViewContainer.removeView(renderView.getView());
                renderView.release();
                renderView = null;
            }

            FxManager.initFxManager();
            fxPlayer = null;

            // The player gets PlaybackHandler, and its view is sized from glViewWidth and
            // glViewHeight as set in onWindowFocusChanged.
            renderView = new VideoPlayer(this, playbackHandler);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(glViewWidth, glViewHeight);
            renderView.getView().setLayoutParams(params);
            FxManager.setScreenSize(glViewWidth, glViewHeight);
            renderView.getView().setVisibility(View.VISIBLE);
            glViewContainer.removeAllViews();
            glViewContainer.addView(renderView.getView());
        } else {
            fxPlayer = null;
        }

        Logger.logInfo("OpenGL", "changeGlViewSizeDynamic width:" + glWidth + " height:" + glHeight);
        float oldGlViewHeightChange = glViewHeightChange;
        float oldGlViewWidthChange = glViewWidthChange;
        // Stores the view's real size when laid out, else the target size, for use by the next
        // instance.
        glWidthCache = renderView.getView().getWidth() == 0 ? glWidth : renderView.getView().getWidth();
        glHeightCache = renderView.getView().getHeight() == 0 ? glHeight : renderView.getView().getHeight();
        // With both bases set from glWidth and glHeight in onWindowFocusChanged, both changes come
        // out 0 on that first call, and glViewTop equals glOriginY.
        glViewWidthChange = ((float) (glViewWidthBase - glWidth)) / 2f;
        glViewHeightChange = ((float) (glViewLeftBase - glHeight)) / 2f;
        glViewTop = glViewHeightChange + glOriginY;
        glViewBottom = glViewTop + glHeight;
        Logger.logInfo("EditorActivity", "changeGlViewSizeDynamic oldGlViewWidthChange:" + oldGlViewWidthChange + " glViewWidthChange:" + glViewWidthChange +
                " oldGlViewHeightChange:" + oldGlViewHeightChange + " glViewHeightChange:" + glViewHeightChange + " glOriginY:" + glOriginY +
                " glViewTop:" + glViewTop + " glViewTop:" + glViewBottom);

        if (fxPlayer == null) {
            // The timeline starts at the editor's render time and is limited to the range
            // clipIndex to clipIndex + 1.
            renderView.setRenderTime(editorRenderTime);
            renderView.setClipRange(clipIndex, clipIndex + 1);

            fxPlayer = new ClipTimeline(this, renderView, this.playbackHandler);

            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "changeGlViewSizeDynamic");
            Message msg1 = new Message();
            msg1.what = 8;
            playbackHandler.sendMessage(msg1);
        }
    }

    /**
     * Set by initViews and cleared by the first focus change, so the layout work below runs once
     * per activity.
     */
    boolean initialized = false;
    int glViewLeftBase = 0;
    int glViewWidthBase = 0;
    int glViewTopBase = 0;
    int glViewHeightBase = 0;
    float glViewLeft = 0;
    private float glViewOffset = 0;
    float glOriginY = 0;
    private int glWidthEditor = 0;
    private int glHeightEditor = 0;

    /**
     * Runs the size-dependent setup once, after layout, when the container's y position and the
     * list's height are known. The preview may take the screen height minus the toolbar,
     * storyboard and list heights, and keeps its aspect ratio when it must shrink.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        resumed = true;


        if (initialized) {
            initialized = false;
            glViewLeftBase = glHeight;
            glViewWidthBase = glWidth;
            glOriginY = glViewContainer.getY();
            int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_title_height);
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.lb_clip_tools);
            // Example: screen height 1920, toolbar 112, storyboard 329 and list 279 leave 1200
            // pixels.
            int cc = VideoEditorApplication.screenHeight - toolbarHeight - storyBoardHeight - transListView.getHeight();
            glViewWidth = glWidth;
            glViewHeight = glHeight;
            // With 1200 available, a 1080 x 1920 preview shrinks to 1200 high and 1200 / 1920 *
            // 1080 = 675 wide.
            if (glHeight > cc) {
                glViewHeight = cc;
                glViewWidth = (int) ((float) glViewHeight / glHeight * glWidth);
            }

            // The container takes the full screen width and the available height, centred
            // horizontally.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    screenWidth,
                    cc);

            param.gravity = Gravity.CENTER_HORIZONTAL;
            glViewContainer.setLayoutParams(param);

            setupRenderView();

            // Posted after setupRenderView has queued message 8, so it runs once that rebuild has
            // been handled. It places a video source at the editor's time inside the clip: trim
            // 1500 ms, clip start 4.0 and render time 5.2 give 2700 ms.
            playbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    MediaClip oldClip = mediaDatabase.getClip(clipIndex);
                    if (oldClip != null && oldClip.mediaType == VideoEditData.VIDEO_TYPE) {
                        float time = fxPlayer.getClipStartTime(clipIndex);
                        renderView.seekVideo(oldClip.getTrimStartTime() + (int) ((editorRenderTime - time) * 1000));
                    }
                }
            });

        }
    }

    /**
     * Set by every change to a transition; back then shows the discard prompt instead of leaving
     * at once.
     */
    private Boolean dirty = false;
    private boolean isModified = false;


    // highlights the current clip's transition in the list; the argument is not used
    private void syncTransSelection(int index) {
        // Falls back to the database's current clip and does nothing when there is none. The
        // highlight is only set while the list is visible, using index for material transitions
        // and FxManager's position for built-in ids.
        if (currentClip == null) {
            currentClip = mediaDatabase.getCurrentClip();
            if (currentClip == null) {
                return;
            }
        }
        if (transListView != null && transListView.getVisibility() == View.VISIBLE) {
            if (currentClip.fxTransEntityNew.transId == -1) {
                transAdapter.setSelectedPosition(currentClip.fxTransEntityNew.index);
            } else {
                int position = (FxManager.getPositionByFxTransId(currentClip.fxTransEntityNew.transId));
                transAdapter.setSelectedPosition(position);
            }
        }
    }

    /**
     * Shows the three apply-to-all options in an AdjustableDialog. The apply-current option is
     * prefixed with the quoted name of the current choice, or hidden when textResId is the mode's
     * "none" string.
     */
    private void showAutoDialog(FxManager.AutoMode mode, final View.OnClickListener listener, int textResId) {
        Log.e("TTDEBUG", "showAutoSettingTransDialog textPosition:" + textResId);
        View view = LayoutInflater.from(this).inflate(R.layout.popup_auto_select, null);
        final Dialog dialog = new AdjustableDialog(this, R.style.fade_dialog_style);
        dialog.setContentView(view);
        TextView currentValuesView = (TextView) dialog.findViewById(R.id.opera_current_values);
        TextView autoValuesView = (TextView) dialog.findViewById(R.id.opera_auto_values);
        TextView clearView = (TextView) dialog.findViewById(R.id.opera_all_clear);
        currentValuesView.setText(R.string.use_trans_current_values);
        clearView.setText(R.string.clear_trans_all_values);
        if (mode == FxManager.AutoMode.FX_AUTO) {
            autoValuesView.setText(R.string.use_auto_fx_values);
            if (textResId == R.string.editor_fx_type_none) {
                currentValuesView.setVisibility(View.GONE);
            } else {
                currentValuesView.setText(new StringBuffer("\"").append(context.getResources().getString(textResId)).append("\":")
                        .append(currentValuesView.getText()).toString());
            }
        } else if (mode == FxManager.AutoMode.TR_AUTO) {
            autoValuesView.setText(R.string.use_auto_tr_values);
            if (textResId == R.string.editor_trans_type_none) {
                currentValuesView.setVisibility(View.GONE);
            } else {
                currentValuesView.setText(new StringBuffer("\"").append(context.getResources().getString(textResId)).append("\":")
                        .append(currentValuesView.getText()).toString());
            }
        }
        // Each option first runs listener, then dismisses the dialog, unless the activity is
        // finishing or the dialog is already gone.
        currentValuesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (context != null && !isFinishing() && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        autoValuesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (context != null && !isFinishing() && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (context != null && !isFinishing() && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Leaves the editor. With save false it waits for the backup copy and swaps it in, dropping
     * every change made here. Either way the head clip goes back at index 0 and the tail at the
     * end; then the player and services are released, and the project is returned with result 11.
     */
    private void exitEditor(boolean save) {
        storyBoardView.removeAllViews();
        if (!save) {
            if (backupThread != null) {
                try {
                    // The swap needs the complete copy; if the wait is interrupted the flag is
                    // restored and the swap goes ahead.
                    backupThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            mediaDatabase.setClipArray(clipsBackup);
        }

        if (headClip != null) {
            mediaDatabase.getClipArray().add(0, headClip);
        }

        if (tailClip != null) {
            mediaDatabase.getClipArray().add(mediaDatabase.getClipArray().size(), tailClip);
        }

        if (save) {
            // Only a saved result refreshes the clips' camera audio; a restored backup keeps what
            // it had.
            mediaDatabase.addCameraClipAudio();
        }
        if (renderView != null) {
            renderView.stopVideo();
            renderView.release();
        }
        glViewContainer.removeAllViews();
        stopServices();

        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("serializableImgData", mediaDatabase);
        setResult(11, intent);
        finish();
    }

    /**
     * Asks before leaving a changed project: the first listener keeps the edits and the second
     * restores the backup. A key press only dismisses the dialog.
     */
    private void showDiscardDialog() {

        DialogUtils.createTipDialogWithKey(this, "",
                getString(R.string.discard_all_operations), false, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitEditor(true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitEditor(false);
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
     * Deep copy of the clips as loaded, filled only by backupThread; exitEditor(false) installs it
     * in place of the edited list.
     */
    private ArrayList<MediaClip> clipsBackup = new ArrayList<MediaClip>();
    private Thread backupThread;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Timeline start and trim start, in seconds, of the clip whose transition is previewed; set
     * before a preview and read by cases 3 and 8.
     */
    float clipStartTime = 0;
    float clipTrimStart = 0;
    /**
     * Set by a storyboard tap during seeking and cleared by case 40 once the seek is applied.
     */
    private boolean seekPending = false;
    private boolean firstRun = true;

    /**
     * True only between an onPause that stopped a running preview and the next onResume.
     */
    boolean resumePlayback = false;

    /**
     * True after a single-clip transition edit, until the next applyTransMode call.
     */
    private boolean transOnly = false;

    private SlidingFxAdapter transAdapter;

    /**
     * Size in pixels of the player's view, set in onWindowFocusChanged before setupRenderView
     * reads it.
     */
    public int glViewWidth = 0;
    public int glViewHeight = 0;

    int requestIndex = -1;

}
