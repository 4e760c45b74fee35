/*
 * Lets the user pick a color filter for the clips of a video project, preview the result, and
 * return the project to EditorActivity. readIntentData takes the serialized MediaDatabase from the
 * intent, takes clips flagged isAppendClip off both ends of the clip list, and starts a background
 * copy of the clips. After initViews builds the storyboard and filter list, the first window focus
 * sizes the preview and rebuildGlView creates the VideoPlayer and ClipTimeline. Taps, drags and
 * reloads become numbered messages that PlaybackHandler turns into seeks, reloads and updates to
 * the audio services. finishEdit keeps or restores the clips, re-attaches the end clips, releases
 * the player and services, and returns the project with result code 11.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.clip.FxFilterEntity;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.AdjustableDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.SystemRuntimeInfo;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.ClipCopier;
import com.pribelio.starmagic.view.HorizontalListView;
import com.pribelio.starmagic.view.StoryBoardView;

import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.MediaType;
import hl.productor.view.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * Receives taps on the storyboard grid through onItemClick and reorder events through onClipMoved;
 * the other storyboard callbacks have empty bodies.
 */
public class ConfigFilterActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        StoryBoardView.ClipMoveListener, StoryBoardView.ClipSelectListener {
    // /////////////////////////////////////////////////////////////////////////////
    // 组件对象
    public static int screenWidth = 0;
    /**
     * screenWidth and screenHeight are static, so each onCreate overwrites them from the default
     * display's metrics; onWindowFocusChanged uses screenWidth as the width of the preview
     * container.
     */
    public static int screenHeight = 0;
    private Toolbar toolbar;
    /**
     * Set to the activity itself in onCreate; used for the filter adapter, the audio and voice
     * service intents and the popup's strings, and the popup's click guard checks that it is
     * non-null.
     */
    private Context appContext;
    // 视频播放窗口容器
    private FrameLayout previewContainer;
    // 视频播放按钮
    private Button previewButton;
    // 视频播放视图容器
    private RelativeLayout glViewContainer;
    // 负责视频播放及滤镜效果
    private VideoPlayer glView;
    /**
     * Created in initViews on the thread that runs onCreate; every playback change below goes
     * through its message codes, so it must exist before rebuildGlView or any listener sends to
     * it.
     */
    private PlaybackHandler playbackHandler;
    /**
     * Rebuilt by rebuildGlView each time it is cleared; PlaybackHandler drops every message while
     * this or glView is null, so nothing plays or seeks before the first window focus.
     */
    private ClipTimeline playbackController;
    // 滤镜选择滑动列表
    private HorizontalListView fxListView;
    /**
     * Holds the 31 filter entries from buildFxItems; its selected position is the only filter
     * highlight shown, moved by list taps, updateFxHighlight and SET_ALL_NULL.
     */
    private SlidingFxAdapter fxAdapter;
    // 底部片段选择视图
    private StoryBoardView storyBoard;
    // 启动时选中片段的位置
    private int clipPosition;
    // /////////////////////////////////////////////////////////////////////////////
    // 数据对象
    // 视频工程数据
    private MediaDatabase mediaDatabase;
    // 片段列表的复制，放弃修改时恢复
    private ArrayList<MediaClip> clipBackup = new ArrayList<>();
    /**
     * The thread that fills clipBackup; finishEdit(false) hands it to awaitBackup before it
     * replaces the clip array with clipBackup.
     */
    private Thread backupThread;
    /**
     * prependClip and appendClip keep the clips flagged isAppendClip that readIntentData took off
     * the ends of the list, so the storyboard and the filter modes see only the other clips;
     * finishEdit puts them back at the front and the back, or leaves them null when the ends had
     * no such clip.
     */
    private MediaClip prependClip = null;
    private MediaClip appendClip = null;
    /**
     * The clip a single filter tap is applied to; set from the intent index, from storyboard taps
     * and by selectClip, and refetched from the database when null before it is used.
     */
    private MediaClip currentClip;
    // 片段在工程中的位置
    private int clipIndex;
    /**
     * Opens the same apply-to-all popup as the tick menu item, using the current clip's filter.
     */
    Button autoFxButton;
    // EditorActivity 传入的当前播放时间（秒）
    private float renderTime = 0;
    // 是否有未保存的修改
    private Boolean hasEdits = false;
    private boolean isReady = false;
    // //////////////////////////////////////////////////////////////////////////////
    // 布局数据
    // 底部片段选择视图高度
    private int storyBoardHeight = 0;
    // 工程视频画面宽高
    public static int glWidth = 0;
    /**
     * glWidth and glHeight are copied from the editor's preview size in onCreate and stay
     * unscaled; onWindowFocusChanged derives the actual player size from them.
     */
    public static int glHeight = 0;
    // EditorActivity 传入的视频预览画面宽高
    private int editorGlWidth = 0;
    private int editorGlHeight = 0;
    // 当前播放视图宽高
    public int glViewWidth = 0;
    /**
     * glViewWidth and glViewHeight are the player's size in pixels, computed in
     * onWindowFocusChanged before rebuildGlView reads them for the layout params and
     * FxManager.setScreenSize.
     */
    public int glViewHeight = 0;
    float lastViewY = 0;

    private int popupDelayTime;
    // 滤镜列表是否尚未被点击
    private boolean isFirstSelection = true;
    // /////////////////////////////////////////////////////////////////////////
    // 播放状态参数
    // 当前播放时间（秒）
    float fxPlayTime = 0;
    float lastSeekTime = 0;
    /**
     * Render time in milliseconds, computed on each message 3 and pushed to every bound audio
     * service so they follow the picture.
     */
    private int currentTimeMs;
    // 当前播放时间对应的片段位置
    private Integer currentIndex;
    // 上一次选中的片段位置，-1 表示尚未播放
    int currentClipIndex = -1;
    // 总播放时长（秒）
    float totalTime = 0;
    float pendingTime = 0;
    float lastPlayTime = 0;
    private float pendingSeekTime = 0;
    /**
     * Set when a storyboard tap arrives while the player is still seeking; message 40 then sets
     * the render time once and clears it.
     */
    private boolean seekPending = false;
    // 视频是否需要重新定位播放位置
    private boolean needSeekVideo = false;
    /**
     * The fxPlayTime at which message 26 was last handled; a later 26 at the same time is ignored
     * unless a seek is pending or its state flag is set.
     */
    float lastPreparedTime = 0;
    /**
     * Passed to updateFxHighlight, which derives the selection from currentClip's filter rather
     * than from this value.
     */
    private final int unsetIndex = -1;
    private final int zeroValue = 0;
    private final int oneValue = 1;
    // /////////////////////////////////////////////////////////////////////////////
    //  布局参数
    int unusedIndex0 = -1;
    /**
     * Set true at the end of initViews; onWindowFocusChanged clears it first so the sizing and
     * player setup run on the first focus only, not on every later focus change.
     */
    boolean needsLayout = false;
    /**
     * Records in onPause whether the preview was playing, so onResume restarts playback only in
     * that case.
     */
    boolean resumeWithPreview = false;
    // /////////////////////////////////////////////////////////////////////////////
    // Service配置
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the next bindAudioService call bind again instead of
            // restarting a dead service.
            audioClipService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioClipService = ((AudioClipService.AudioBinder) service).getService();
            if (audioClipService != null) {
                audioClipService.setVolume(mediaDatabase.f_music,
                        mediaDatabase.f_music);
                audioClipService.setSoundList(mediaDatabase.getSoundList());
                audioClipService.startPlay();
                audioClipService.setPlayer(glView);
            }
        }
    };
    private AudioClipService audioService;
    /**
     * Same sequence as audioConnection, but fed with the project's voice list.
     */
    private ServiceConnection voiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            voiceClipService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            voiceClipService = ((VoiceClipService.VoiceBinder) service).getService();
            if (voiceClipService != null) {
                voiceClipService.setVolume(mediaDatabase.f_music,
                        mediaDatabase.f_music);
                voiceClipService.setVoiceList(mediaDatabase.getVoiceList());
                voiceClipService.startPlay();
                voiceClipService.setPlayer(glView);
            }
        }
    };
    /**
     * On connect, the sound-effect service gets the effect list and, when glView exists, its start
     * position before startPlay, so effects begin at the current picture time; for example a
     * render time of 2.5 s becomes 2500 ms.
     */
    private ServiceConnection fxConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            fxSoundService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            fxSoundService = ((FxSoundService.FxSoundBinder) service).getService();
            if (fxSoundService != null) {
                fxSoundService.setFxSoundList(mediaDatabase.getFxSoundEntityList());

                if (glView != null)
                    fxSoundService.updatePosition((int) (glView.getRenderTime() * 1000.0f));
                fxSoundService.startPlay();
                fxSoundService.setPlayer(glView);
            }
        }
    };
    /**
     * These three references are non-null only between onServiceConnected and an unbind or
     * disconnect, so every use in this class checks for null first.
     */
    private AudioClipService audioClipService = null;
    private VoiceClipService voiceClipService = null;
    private FxSoundService fxSoundService = null;

    /**
     * The only mode for which buildFxItems fills its arrays; also passed to SlidingFxAdapter.
     */
    private final int initialMode = 1;

    // //////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before readIntentData and initViews, which both depend on it through the adapter and
        // the service intents.
        appContext = this;
        // 设置内容视图
        setContentView(R.layout.activity_conf_filter);
        // 读取Activity的Intent数据
        readIntentData();
        // 获得屏幕显示相关信息
        DisplayMetrics outMetrics = new DisplayMetrics();
        // The display metrics fill the static screen sizes before initViews and the later layout
        // use them.
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        // 初始化Activity组件界面
        initViews();
        // Must run after readIntentData, which fills editorGlWidth and editorGlHeight; both stay 0
        // if the intent carried no extras.
        glWidth = editorGlWidth;
        glHeight = editorGlHeight;
        popupDelayTime = getResources().getInteger(R.integer.popup_delay_time);
        // Overrides the VISIBLE that initViews set on the storyboard, so it starts hidden.
        storyBoard.setVisibility(View.INVISIBLE);
    }

    // ////////////////////////////////////////
    // 读取Activity的Intent数据
    private void readIntentData() {
        // When there are no extras none of the block runs, and mediaDatabase, currentClip, the
        // clip index and the editor sizes keep their defaults.
        Bundle data = getIntent().getExtras();
        Logger.logDebug("ConfigFilterActivity",
                "getIntentData....bundle:" + data);
        if (data != null) {
            // 获得Activity的Intent对象
            Intent intent = getIntent();
            // The same key is used in finishEdit to send the project back, so the caller reads it
            // under the name it sent it.
            mediaDatabase = (MediaDatabase) intent.getSerializableExtra("serializableImgData");
            renderTime = intent.getFloatExtra("editorRenderTime", 0);
            clipIndex = intent.getIntExtra("editorClipIndex", 0);

            // All removals below are made on the list returned by getClipArray; the last clip is
            // checked first so that removing it does not shift index 0.
            ArrayList<MediaClip> mediaArray = mediaDatabase.getClipArray();
            // An empty clip list would make this get throw, so the caller must send at least one
            // clip.
            appendClip = mediaArray.get(mediaArray.size() - 1);

            if (appendClip.isAppendClip) {
                mediaArray.remove(mediaArray.size() - 1);
            } else {
                appendClip = null;
            }

            // Checked after the tail is handled; with a single clip that is both the last and an
            // append clip the list is already empty here.
            prependClip = mediaArray.get(0);

            if (prependClip.isAppendClip) {
                mediaArray.remove(0);
                // Resets the start time so the preview starts from the first remaining clip when a
                // leading clip has been taken off.
                renderTime = 0;
            } else {
                prependClip = null;
            }

            // Clamps an index past the end: with 5 clips left and editorClipIndex 7, clipIndex
            // becomes 4 and renderTime becomes (total ms − 100) / 1000, so a 20000 ms project
            // starts at 19.9 s, just before the end.
            if (clipIndex >= mediaArray.size()) {
                clipIndex = mediaArray.size() - 1;
                renderTime = (mediaDatabase.getTotalDuration() - 100) / 1000.0f;
            }
            // The backup copy is made on a separate thread, so clipBackup can still be filling
            // when the activity starts. finishEdit(false) waits for the copy to finish before
            // restoring from this list.
            backupThread = new Thread() {
                @Override
                public void run() {
                    // The copy is made from ClipCopier.deepCopyList on this thread;
                    // finishEdit(false) swaps clipBackup in as the clip array, discarding filter
                    // changes made to the live clips.
                    clipBackup.addAll(ClipCopier.deepCopyList(mediaDatabase.getClipArray()));
                }
            };
            backupThread.start();
            // EditorActivity传入的视频预览画面宽高
            editorGlWidth = intent.getIntExtra("glWidthEditor", 0);
            // Both sizes default to 0 when the editor did not send them.
            editorGlHeight = intent.getIntExtra("glHeightEditor", 0);

            // 启动时选中的片段
            clipPosition = clipIndex;
            Logger.logDebug("ConfigFilterActivity", "getIntentData....clipPosition:"
                    + clipPosition);
            // clipPosition equals clipIndex after the clamp above, so currentClip is the clip the
            // editor was showing.
            currentClip = mediaDatabase.getClip(clipPosition);
        }
    }

    // 初始化Activity组件界面
    private void initViews() {

        storyBoard = (StoryBoardView) findViewById(R.id.choose_storyboard_view_fx);

        // 根据屏幕宽度设置片段选择视图高度
        if (VideoEditorApplication.screenWidth == 480) {
            // Fixed 225 px on 480-wide screens; otherwise 494/1080 of the screen width with
            // integer division, e.g. 1080 gives 494 and 720 gives 329.
            storyBoardHeight = 225;
        } else {
            storyBoardHeight = VideoEditorApplication.screenWidth * 494 / 1080;
        }

        RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                storyBoardHeight);
        // Keeps the storyboard at the bottom so the height subtracted in onWindowFocusChanged
        // matches what it takes.
        svParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        storyBoard.setAllowLayout(true);
        storyBoard.setLayoutParams(svParams);
        storyBoard.setVisibility(View.VISIBLE);

        // Makes the first filter tap apply even when it matches the clip's existing filter index.
        isFirstSelection = true;
        previewContainer = (FrameLayout) findViewById(R.id.conf_preview_container);
        previewButton = (Button) findViewById(R.id.conf_btn_preview);
        // 视频播放视图容器
        glViewContainer = (RelativeLayout) findViewById(R.id.conf_rl_fx_openglview);
        // Preview监听器
        PreviewClickListener previewClickListener = new PreviewClickListener();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getText(R.string.editor_title_filter));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_cross_white);
        // One listener serves both views; it tells them apart by view id, starting playback from
        // the button and pausing from the container.
        previewContainer.setOnClickListener(previewClickListener);
        previewButton.setOnClickListener(previewClickListener);

        storyBoard.setBtnExpandVisible(View.VISIBLE);
        // Shows the clip list after the end clips were taken off, so grid positions match indices
        // in mediaDatabase.
        storyBoard.setData(mediaDatabase.getClipArray());
        storyBoard.getSortClipGridView().smoothScrollToPosition(0);
        storyBoard.getSortClipGridView().setOnItemClickListener(this);
        storyBoard.setMoveListener(this);
        // Select mode with a marker drawable, no delete, and the editor's clip preselected.
        storyBoard.getSortClipAdapter().setSelectMode(true);
        storyBoard.getSortClipAdapter().setSelectMarkerResId(
                R.drawable.edit_clip_select_bg);
        storyBoard.getSortClipAdapter().setCanDelete(false);
        storyBoard.getSortClipAdapter().setSelectedIndex(clipIndex);
        storyBoard.setTextBeforeVisible(View.GONE);
        fxListView = (HorizontalListView) findViewById(R.id.hlv_fx);
        // The list position of each entry is the filter index passed to applyFilter and to
        // FxManager.getFxIdByIndex.
        fxAdapter = new SlidingFxAdapter(appContext, buildFxItems(initialMode), true, initialMode);
        fxListView.setAdapter(fxAdapter);
        fxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long l) {
                // Applies only on the first tap, when there is no clip or no filter yet, or when a
                // different index is tapped; tapping the clip's current filter again does nothing.
                if (isFirstSelection || null == currentClip || null == currentClip.fxFilterEntity
                        || currentClip.fxFilterEntity.index != index) {
                    // Marks the session as edited, so back asks before leaving.
                    hasEdits = true;
                    isFirstSelection = false;
                    fxAdapter.setSelectedPosition(index);
                    // Sets the tapped filter on the current clip only, and then reloads the
                    // preview through message 10.
                    applyFilter(index, FxManager.SelectMode.SET_ONE_SELECT_VALUES, false, true);
                }
            }
        });

        autoFxButton = (Button) findViewById(R.id.bt_autofx_editor_activity);
        autoFxButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Selector 2 of getFxInteger yields the filter's name string resource, as
                // buildFxItems uses it; this needs currentClip and its fxFilterEntity to be
                // non-null.
                int resId = FxManager.getFxInteger(currentClip.fxFilterEntity.filterId, 2);
                // Storing the current filter id lets the popup's current-values choice apply it to
                // every clip.
                mediaDatabase.setFX_CURRENT_VALUES(currentClip.fxFilterEntity.filterId);
                showAutoPopup(FxManager.AutoMode.FX_AUTO, new PopupClickListener(FxManager.AutoMode.FX_AUTO), resId);
            }
        });
        // 消息处理机制
        playbackHandler = new PlaybackHandler();

        // Arms the one-time sizing in onWindowFocusChanged; the views need a measured layout
        // before the player size can be computed.
        needsLayout = true;
    }

    // ////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the tick item handled below.
        getMenuInflater()
                .inflate(R.menu.menu_config_editor_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;
        // The up arrow behaves like back, asking to confirm when there are edits.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_next_tick) {
            Logger.logDebug("PPPPP", "action_next_tick Clicked");
            // The tick does the same as autoFxButton: store the current filter id and show the
            // popup naming that filter.
            int resId = FxManager.getFxInteger(currentClip.fxFilterEntity.filterId, 2);
            mediaDatabase.setFX_CURRENT_VALUES(currentClip.fxFilterEntity.filterId);
            showAutoPopup(FxManager.AutoMode.FX_AUTO, new PopupClickListener(FxManager.AutoMode.FX_AUTO), resId);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * For mode 1 fills 31 entries: selector 1 of getFxInteger gives each item's type and selector
     * 2 a string resource for its subtitle, looked up by the filter id of list position i.
     */
    private List<ClipItem> buildFxItems(int mode) {
        // Resource arrays
        int[] idArray = null;
        int[] resArray = null;
        if (mode == initialMode) {
            idArray = new int[31];
            resArray = new int[31];
            for (int i = 0; i < idArray.length; i++) {
                int fxId = FxManager.getFxIdByIndex(i);
                idArray[i] = FxManager.getFxInteger(fxId, 1);
                resArray[i] = FxManager.getFxInteger(fxId, 2);
            }
        }

        List<ClipItem> items = new ArrayList<>();
        // Builds one ClipItem per filter, in filter-index order, so adapter positions and filter
        // indices agree.
        for (int i = 0; i < idArray.length; ++i) {
            ClipItem item = new ClipItem();
            item.type = idArray[i];
            item.subtitle = getResources().getString(resArray[i]);
            items.add(item);
        }
        return items;
    }

    /**
     * Applies filters in one of four modes: one clip, every clip by auto order, every clip with
     * the stored current filter, or every clip cleared to index 0. After any mode it records index
     * as the filter mode and, outside auto mode, sends message 10 so the timeline reloads with the
     * new filters.
     */
    public void applyFilter(int index, FxManager.SelectMode mode, boolean isAutoMode, boolean setEditTrack) {
        if (mode == FxManager.SelectMode.SET_ONE_SELECT_VALUES) {
            // Set single clip, set selected values
            FxFilterEntity fxe = new FxFilterEntity();
            // The index is kept so the list's tap handler can compare a tap with the clip's
            // current filter; the end time of 1e10 seconds covers any clip length.
            fxe.index = index;
            fxe.startTime = 0.0f;
            fxe.endTime = 10000000000.0f;
            fxe.filterId = FxManager.getFxIdByIndex(index);
            // With no clip in the database the method returns here, so neither the filter mode nor
            // message 10 is set and the preview is not reloaded.
            if (null == currentClip) {
                currentClip = mediaDatabase.getCurrentClip();
                if (null == currentClip) {
                    return;
                }
            }
            currentClip.setFxFilter(fxe);
            // Remembers the chosen filter id for the popup's apply-to-all choice and for the next
            // apply-to-all call.
            mediaDatabase.setFX_CURRENT_VALUES(fxe.filterId);

        } else if (mode == FxManager.SelectMode.SET_ALL_AUTO_VALUES) {
            // For ALL clips
            int[] autoFXValues = FxManager.buildFxOrder(mediaDatabase.getClipArray().size(), FxManager.AutoMode.FX_AUTO, isAutoMode);
            // Set new values for each clip
            for (int i = 0; i < mediaDatabase.getClipArray().size(); i++) {
                MediaClip clip = mediaDatabase.getClipArray().get(i);
                // The skip keeps clips that already have a filter only when isAutoMode is true and
                // setEditTrack false; every call in this class passes isAutoMode false, so here
                // every clip is overwritten.
                if (isAutoMode && !setEditTrack && clip.fxFilterEntity != null && clip.fxFilterEntity.index > -1) {
                    continue;
                }
                Logger.logDebug("autoValues by FX", "" + autoFXValues[i]);
                FxFilterEntity fxe = new FxFilterEntity();
                fxe.index = autoFXValues[i];
                // The span of clip i on the timeline, in seconds.
                fxe.startTime = (clipStartTime(i) / 1000.0f);
                fxe.endTime = fxe.startTime + clip.duration / 1000.0f;
                fxe.filterId = FxManager.getFxIdByIndex(autoFXValues[i]);
                clip.setFxFilter(fxe);
                // Runs once per clip and highlights currentClip's filter, so the list ends showing
                // the current clip's new auto filter.
                updateFxHighlight(unsetIndex);
            }
        } else if (mode == FxManager.SelectMode.SET_ALL_SELECT_VALUES) {
            // For ALL clips, apply the current filter
            FxFilterEntity fxe = new FxFilterEntity();
            // Selector 0 of getFxInteger maps a filter id back to its list position. Outside auto
            // mode, the id comes from getFX_CURRENT_VALUES.
            fxe.index = FxManager.getFxInteger(isAutoMode ? index : mediaDatabase.getFX_CURRENT_VALUES(), 0);
            fxe.startTime = 0.0f;
            fxe.endTime = 10000000000.0f;

            // In auto mode the passed index is taken as a filter id; otherwise the id stored by
            // the last selection is used.
            if (isAutoMode) {
                fxe.filterId = index;
            } else {
                fxe.filterId = mediaDatabase.getFX_CURRENT_VALUES();
            }
            ArrayList<MediaClip> mc = mediaDatabase.getClipArray();
            if (null != mc) {
                for (int i = 0; i < mc.size(); i++) {
                    MediaClip clip = mediaDatabase.getClipArray().get(i);
                    // Same skip rule as the auto mode; with the isAutoMode false used here every
                    // clip gets the filter.
                    if (isAutoMode && !setEditTrack && clip.fxFilterEntity != null && clip.fxFilterEntity.index > -1) {
                        continue;
                    }
                    clip.setFxFilter(fxe);
                }
            }
        } else if (mode == FxManager.SelectMode.SET_ALL_NULL) {
            // For ALL clips
            FxFilterEntity fxe = new FxFilterEntity();
            // Clearing means filter index 0 on every clip, with the stored current id reset to −1
            // and list position 0 highlighted.
            fxe.index = 0;
            fxe.filterId = FxManager.getFxIdByIndex(0);
            fxe.startTime = 0.0f;
            fxe.endTime = 10000000000.0f;
            for (int i = 0; i < mediaDatabase.getClipArray().size(); i++) {
                MediaClip mediaClip = mediaDatabase.getClipArray().get(i);
                mediaClip.setFxFilter(fxe);
            }

            mediaDatabase.setFX_CURRENT_VALUES(-1);
            fxAdapter.setSelectedPosition(0);
        }

        // Popup callers pass −1 here, so their filter mode is −1 while a single tap stores the
        // tapped index.
        mediaDatabase.setmFilterMode(index);

        if (!isAutoMode) {
            // Create the message to the handler
            Message msg = new Message();
            // arg1 is the current clip's transition id; message 10 posts an extra setPlayMode(1)
            // when it is positive. This needs currentClip and its fxTransEntityNew to be non-null.
            msg.arg1 = currentClip.fxTransEntityNew.transId;
            msg.what = 10;
            playbackHandler.sendMessage(msg);
        }
    }

    // 片段在工程中的起点时间（毫秒）
    private int clipStartTime(int clipIndex) {
        // Sums the durations in milliseconds of all clips before the given one: durations 3000 and
        // 2000 give 5000 for index 2, and index 0 gives 0.
        int time = 0;
        if (clipIndex != 0) {
            for (int i = 0; i < clipIndex; i++) {
                MediaClip clip = mediaDatabase.getClip(i);
                time += clip.duration;
            }
        }
        return time;
    }

    // 底部片段选择视图点击回调
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Only taps on the storyboard grid are handled; the filter list has its own listener.
        switch (parent.getId()) {
            case R.id.clipgridview:
                // While the preview plays, a tap shows a toast and changes nothing.
                if (glView != null && glView.isPlaying()) {
                    ToastHelperV2.showResIdWithGravity(R.string.voice_info1, 0);
                    break;
                }
                // 获取点击的片段
                currentClip = storyBoard.getSortClipAdapter()
                        .getClip(position);
                if (currentClip != null) {
                    clipIndex = position;
                    storyBoard.getSortClipAdapter().setSelectedIndex(position);

                    // Message 6 with arg1 0 marks a user tap, which resets the video path, moves
                    // the render time to the clip start and seeks the audio services.
                    Message msg = new Message();
                    msg.what = 6;
                    msg.obj = position;
                    msg.arg1 = 0;
                    playbackHandler.sendMessage(msg);

                    // A tap during a seek is remembered so message 40 can set the render time
                    // after the seek.
                    if (glView.isSeeking()) {
                        seekPending = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClipMoved(int oldIndex, int newIndex) {
        // Renumbers the clips after a drag in the storyboard before the reload.
        if (null != mediaDatabase) {
            mediaDatabase.updateIndex();
        }

        Logger.logDebug("11111", "1111111111fromPosition  " + oldIndex + " toPosition  " + newIndex);
        Message msg = new Message();
        Bundle data = new Bundle();

        // Message 18 re-adds camera clip audio and reloads the whole timeline through message 8;
        // the two positions in the bundle are not read there.
        msg.what = 18;
        data.putInt("fromPosition", oldIndex);
        data.putInt("toPosition", newIndex);
        msg.setData(data);
        playbackHandler.sendMessage(msg);

    }

    /**
     * The select, remove and deselect callbacks are left empty; selection goes through
     * onItemClick.
     */
    @Override
    public void onClipSelected(MediaClip clip) {
    }

    @Override
    public void onClipRemoved(MediaClip clip) {
    }

    @Override
    public void onClipDeselected() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 正在播放时暂停播放，恢复时继续
        if (glView != null && glView.isPlaying()) {
            resumeWithPreview = true;
            glView.pause();
            glView.pauseVideo();
            pauseServices();
        } else {
            resumeWithPreview = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first so a second onResume without a pause does not start playback
        // again.
        if (resumeWithPreview) {
            resumeWithPreview = false;

            // 延迟恢复播放
            playbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    glView.play();
                    glView.startVideo();
                    previewButton.setVisibility(View.GONE);
                }
            }, 800);
        }

    }

    // ////////////////////////////////////////
    // 同步各音频服务的播放位置
    private synchronized void syncServices(int state) {
        // Seeks each bound service to the player's render time in milliseconds and passes whether
        // the picture is playing; state 0 then starts, 1 pauses, and the −1 used here seeks only.
        if (audioClipService != null) {
            audioClipService
                    .seekTo((int) (1000 * glView.getRenderTime()),
                            glView.isPlaying());
        }

        if (voiceClipService != null) {
            voiceClipService
                    .seekTo((int) (1000 * glView.getRenderTime()),
                            glView.isPlaying());
        }

        if (fxSoundService != null) {
            fxSoundService
                    .seekTo((int) (1000 * glView.getRenderTime()),
                            glView.isPlaying());
        }

        switch (state) {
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

    // 设置当前片段
    public void selectClip(int index, boolean reset) {
        // If the index gives no clip, clip 0 is selected instead, so currentClip stays non-null
        // whenever the project has a clip.
        mediaDatabase.setCurrentClip(index);
        currentClip = mediaDatabase.getCurrentClip();

        if (currentClip == null) {
            mediaDatabase.setCurrentClip(0);
            currentClip = mediaDatabase.getCurrentClip();
        }

        // With reset false the audio services are seeked to the picture; callers pass true when
        // they have already positioned them.
        if (!reset) {
            syncServices(-1);
        }

        // Sets the project's isExecution flag after each selection.
        mediaDatabase.isExecution = true;
    }

    // 暂停视频播放
    private void pausePreview() {
        // Pauses the picture, the video and the audio, and shows the play button again.
        glView.pause();
        glView.pauseVideo();
        pauseServices();
        previewButton.setVisibility(View.VISIBLE);
    }

    // ////////////////////////////////////////

    @Override
    public void onStop() {
        // Logs memory use around the stop; nothing is released here.
        super.onStop();
        SystemRuntimeInfo.logMemoryInfo("EditorActivity onStop before:");
        Logger.logInfo("VIDEOEDIT", "EditorActivity onStop");
        Logger.logInfo("ClearVideoPath", "EditorActivity.onStop");
        SystemRuntimeInfo.logMemoryInfo("EditorActivity onStop after:");
    }

    // ////////////////////////////////////////
    private synchronized void bindAudioService() {
        // An already bound service is restarted and reattached; otherwise binding is started and
        // audioConnection starts play once connected.
        if (audioClipService != null) {
            audioClipService.startPlay();
            audioClipService.setPlayer(glView);
        } else {
            Intent bindIntent = new Intent(appContext, AudioClipService.class);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private synchronized void bindVoiceService() {
        if (voiceClipService != null) {
            voiceClipService.startPlay();
            voiceClipService.setPlayer(glView);
        } else {
            Intent bindIntent = new Intent(appContext, VoiceClipService.class);
            bindService(bindIntent, voiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private synchronized void bindFxService() {
        if (fxSoundService != null) {
            fxSoundService.startPlay();
            fxSoundService.setPlayer(glView);
        } else {
            Intent bindIntent2 = new Intent(this, FxSoundService.class);
            bindService(bindIntent2, fxConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops and drops the reference before unbinding; an exception while unbinding is printed and
     * the reference stays null.
     */
    private synchronized void unbindAudioService() {
        if (audioClipService != null) {
            try {
                audioClipService.stopPlay();
                audioClipService = null;
                unbindService(audioConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void unbindVoiceService() {
        if (voiceClipService != null) {
            try {
                voiceClipService.stopPlay();
                voiceClipService = null;
                unbindService(voiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the other two, the reference is cleared after unbindService, so it stays set if
     * unbinding throws.
     */
    private synchronized void unbindFxService() {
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
     * Binds or restarts music, voice and sound-effect services in that order.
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

    /**
     * Pauses only services that are connected; unbound ones are skipped.
     */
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

    // //////////////////////////////////


    private void finishEdit(boolean userSetChanges) {
        // Clears the storyboard's views before the clip list is swapped or extended.
        storyBoard.removeAllViews();

        if (!userSetChanges) {
            // Discarding restores the copy made in readIntentData in place of every filter change.
            awaitBackup(backupThread);
            mediaDatabase.setClipArray(clipBackup);
        } else {
            // Keeping the edits adds camera clip audio to the project, as message 18 does after a
            // reorder.
            mediaDatabase.addCameraClipAudio();
        }

        // The end clips go back in both branches, at index 0 and at the end, so the editor gets
        // the clip list in its original layout.
        if (prependClip != null) {
            mediaDatabase.getClipArray().add(0, prependClip);
        }

        if (appendClip != null) {
            mediaDatabase.getClipArray().add(mediaDatabase.getClipArray().size(), appendClip);
        }

        // Stops and releases the player before the services, so no frame or sound is produced
        // after the result is set.
        if (glView != null) {
            glView.stopVideo();
            glView.release();
        }
        glViewContainer.removeAllViews();

        stopServices();

        // The result code 11 and the serialized project under the key it arrived with are what the
        // caller reads.
        Intent intent = new Intent(ConfigFilterActivity.this, EditorActivity.class);
        intent.putExtra("serializableImgData", mediaDatabase);
        setResult(11, intent);
        finish();
    }

    /**
     * With edits, back asks whether to keep them; without edits it leaves and restores the backup.
     */
    @Override
    public void onBackPressed() {
        // 有修改时先确认
        if (hasEdits) {
            confirmDiscard();
        } else {
            finishEdit(false);
        }
    }

    private void confirmDiscard() {
        // The first click listener keeps the edits and the second discards them; both call
        // finishEdit.
        DialogUtils.createTipDialogWithKey(ConfigFilterActivity.this, "",
                getString(R.string.discard_all_operations),
                false, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keep the operations and finish
                        finishEdit(true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Discard all the operations and finish
                        finishEdit(false);
                    }
                },
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {

                        // Any key dismisses the dialog; returning false lets the key event
                        // continue.
                        dialog.dismiss();
                        return false;
                    }
                },

                true);
    }

    // //////////////////////////////////

    @Override
    public void onDestroy() {
        // Nothing is released here; finishEdit does the release.
        super.onDestroy();
    }

    /**
     * Creates the player and its view only when glView is null; when it exists, only the
     * controller is dropped so a new ClipTimeline is built below.
     */
    private void rebuildGlView() {
        if (glView == null) {

            if (glView != null) {
                pausePreview();
                glViewContainer.removeView(glView.getView());
                glView.release();
                glView = null;
            }

            // FxManager is initialized before the player is created and given the preview size.
            FxManager.initFxManager();
            playbackController = null;

            // The player receives playbackHandler and the size computed in onWindowFocusChanged.
            glView = new VideoPlayer(this, playbackHandler);
            RelativeLayout.LayoutParams fxviewParams = new RelativeLayout.LayoutParams(
                    glViewWidth, glViewHeight);
            glView.getView().setLayoutParams(fxviewParams);
            FxManager.setScreenSize(glViewWidth, glViewHeight);

            glView.getView().setVisibility(View.VISIBLE);

            // The container is emptied first so it holds only this player's view.
            glViewContainer.removeAllViews();
            glViewContainer.addView(glView.getView());
        } else {
            playbackController = null;
        }

        Logger.logInfo("OpenGL", "changeGlViewSizeDynamic width:" + glViewWidth
                + " height:" + glHeight);


        // The render time and a range of only the selected clip are set before the ClipTimeline is
        // built, and message 8 then loads the project into it.
        if (playbackController == null) {
            glView.setRenderTime(renderTime);
            glView.setClipRange(clipIndex, clipIndex + 1);
            playbackController = new ClipTimeline(this, glView, playbackHandler);
            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "changeGlViewSizeDynamic");
            Message mess = new Message();
            mess.what = 8;
            playbackHandler.sendMessage(mess);
        }

    }

    // 首次获得焦点时根据布局调整播放视图大小
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once, after layout, because the filter list's height is needed to find the space
        // left for the preview.
        if (needsLayout) {
            needsLayout = false;
            lastViewY = glViewContainer.getY();
            int titleHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_title_height);
            LinearLayout lineLayout = (LinearLayout) findViewById(R.id.lb_clip_tools);
            // Space for the preview, e.g. 1920 screen − 112 title − 494 storyboard − 180 list =
            // 1134 px.
            int availableHeight = VideoEditorApplication.screenHeight - titleHeight - storyBoardHeight - fxListView.getHeight();
            glViewWidth = glWidth;
            glViewHeight = glHeight;

            // Only a too-tall picture is scaled: with a 1080×1920 picture and 1134 px available
            // the view becomes 1134 high and (1134/1920)·1080 = 637 wide; a shorter picture keeps
            // its size.
            if (glHeight > availableHeight) {
                glViewHeight = availableHeight;
                glViewWidth = (int) (((float) glViewHeight / glHeight) * glWidth);
            }

            // The container spans the screen width and the whole available height, with the player
            // centered horizontally inside it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, availableHeight);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            glViewContainer.setLayoutParams(params);

            // Must follow the size computation, since rebuildGlView reads glViewWidth and
            // glViewHeight.
            rebuildGlView();

            // Posted after message 8 so it runs once the timeline is built; only video clips are
            // seeked.
            playbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    MediaClip currentClip = mediaDatabase.getClip(clipIndex);

                    if (currentClip != null && currentClip.mediaType == VideoEditData.VIDEO_TYPE) {
                        float startTime = playbackController.getClipStartTime(clipIndex);
                        // Seeks to the trim start plus the offset into the clip in milliseconds:
                        // trim 1000, renderTime 6.5 s and clip start 5.0 s give 1000 + 1500 =
                        // 2500.
                        glView.seekVideo(currentClip.getTrimStartTime() + (int) ((renderTime - startTime) * 1000.0f));
                    }
                }
            });

            onLayoutDone();
        }
    }

    /**
     * Hook called at the end of the first-focus layout; its body is empty.
     */
    private void onLayoutDone() {

    }


    // 更新滤镜列表的选中状态
    private void updateFxHighlight(int newIndex) {
        // The argument is not read; the highlight always comes from currentClip, refetched from
        // the database when null, and nothing changes when there is no clip.
        if (null == currentClip) {
            currentClip = mediaDatabase.getCurrentClip();
            if (null == currentClip) {
                return;
            }
        }
        // Selector 0 turns the clip's filter id into its list position; this needs the clip's
        // fxFilterEntity to be non-null and runs only while the list is visible.
        if (fxListView != null && fxListView.getVisibility() == View.VISIBLE) {
            int newSelection = FxManager.getFxInteger(currentClip.fxFilterEntity.filterId, 0);
            fxAdapter.setSelectedPosition(newSelection);
        }
    }


    /**
     * Shows three choices in a dialog: apply the current filter to all clips, apply auto filters,
     * or clear all; each one calls the given listener and then closes the dialog.
     */
    private void showAutoPopup(FxManager.AutoMode mode, final View.OnClickListener listener, int resId) {

        View oneImageDelPop = LayoutInflater.from(this).inflate(
                R.layout.popup_auto_select, null);
        final Dialog dialog = new AdjustableDialog(this, R.style.fade_dialog_style);
        dialog.setContentView(oneImageDelPop);
        TextView currentVaules = (TextView) dialog
                .findViewById(R.id.opera_current_values);
        TextView autoValuesTv = (TextView) dialog.findViewById(R.id.opera_auto_values);
        TextView clearValuesTv = (TextView) dialog
                .findViewById(R.id.opera_all_clear);
        if (mode == FxManager.AutoMode.FX_AUTO) {
            autoValuesTv.setText(R.string.use_auto_fx_values);
            // When the current filter is the "none" entry the current-values choice is hidden,
            // since there is nothing to apply to all clips.
            if(resId==R.string.editor_fx_type_none){
                currentVaules.setVisibility(View.GONE);
            }else {
                // Prefixes the choice's own text with the quoted filter name and a colon, e.g. a
                // filter name Warm gives "Warm": before the existing text.
                currentVaules.setText(new StringBuffer("\"").append(appContext.getResources().getString(resId)).append("\":").append(currentVaules.getText()).toString());
            }
        } else if (mode == FxManager.AutoMode.TR_AUTO) {
            autoValuesTv.setText(R.string.use_auto_tr_values);
            if(resId==R.string.editor_trans_type_none){
                currentVaules.setVisibility(View.GONE);
            }else {
                currentVaules.setText(new StringBuffer("\"").append(appContext.getResources().getString(resId)).append("\":").append(currentVaules.getText()).toString());
            }
        }
        currentVaules.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onClick(v);
                // Dismisses only while the activity is alive and the dialog still shows, since the
                // listener may already have finished the activity.
                if (null != appContext && !isFinishing() && null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        autoValuesTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (null != appContext && !isFinishing() && null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });


        clearValuesTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (null != appContext && !isFinishing() && null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });


        // The dialog uses the fade style and the content inflated above.
        dialog.show();

    }


    // /////////////////////////////////////////////////////////////////////////////
    // 内部类，播放消息处理
    private class PlaybackHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before rebuildGlView has created both the player and the
            // controller are dropped.
            if (glView == null || playbackController == null)
                return;

            switch (msg.what) {
                // Message 0 returns to the start: pause, select clip 0 without seeking services,
                // put every service at 0 paused, and reset the player.
                case 0: {
                    // 回到开头重新开始预览
                    pausePreview();
                    fxPlayTime = 0;
                    currentClipIndex = -1;
                    // 选中第一个片段
                    storyBoard.getSortClipAdapter().setSelectedIndex(0);
                    selectClip(0, true);

                    if (audioClipService != null) {
                        audioClipService.seekTo(0, false);
                    }
                    if (voiceClipService != null) {
                        voiceClipService.seekTo(0, false);
                    }
                    if (fxSoundService != null) {
                        fxSoundService.seekTo(0, false);
                    }
                    glView.resetPlayback();
                    break;
                }

                // Message 3 carries the current and total time in seconds; it pushes the position
                // to the services and follows the clip under the playhead.
                case 3: {
                    // 播放时间更新：同步音频服务并更新当前选中片段
                    Bundle data0 = msg.getData();
                    fxPlayTime = data0.getFloat("cur_time");
                    totalTime = data0.getFloat("total_time");

                    if (glView != null) {
                        currentTimeMs = (int) (glView.getRenderTime() * 1000.0f);

                        if (audioClipService != null) {
                            audioClipService.updatePosition(currentTimeMs);
                        }
                        if (voiceClipService != null) {
                            voiceClipService.updatePosition(currentTimeMs);
                        }
                        if (fxSoundService != null) {
                            fxSoundService.updatePosition(currentTimeMs);
                        }

                        // The controller maps the play time to a clip index; the highlight and
                        // selection change only when that index differs from the last one.
                        currentIndex = playbackController.getClipIndexByTime(fxPlayTime);
                        playbackController.setNeedUpdate(false);
                        if (currentClipIndex != currentIndex) {
                            Logger.logInfo("ClearVideoPath", "EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_UPDATE_CURRENT_TIME cur_clip_index:" + currentClipIndex + "index:" + String.valueOf(currentIndex) + "fx_play_cur_time:" + fxPlayTime);
                            storyBoard.getSortClipAdapter().setSelectedIndex(currentIndex);
                            // 尚未播放时同步音频服务
                            if (currentClipIndex == -1) {
                                selectClip(currentIndex, false);
                            } else {
                                selectClip(currentIndex, true);
                            }
                            glView.setPlayMode(-1);
                            updateFxHighlight(unsetIndex);
                            ArrayList<MediaClipEntity> listTextureCLip = playbackController.getMediaData().getClipList();
                            // Both indices must be valid in the texture clip list before the old
                            // and new clip types are compared.
                            if (currentClipIndex >= 0 && listTextureCLip != null &&
                                    listTextureCLip.size() - 1 >= currentClipIndex &&
                                    currentIndex >= 0 &&
                                    listTextureCLip.size() - 1 >= currentIndex) {
                                MediaClipEntity clipCur = listTextureCLip.get(currentClipIndex);
                                MediaClipEntity clipNew = listTextureCLip.get(currentIndex);

                                // 由视频切换到图片时停止视频并重置视频路径
                                if (clipCur.type == MediaType.Video && clipNew.type == MediaType.Image) {
                                    glView.stopVideo();
                                    glView.resetVideoFilePath();
                                } else if (clipCur.type == MediaType.Image && clipNew.type == MediaType.Video) {
                                }
                            }

                            // Remembered so the next update compares against this clip.
                            currentClipIndex = currentIndex;
                        }

                        Logger.logInfo("handler", "index:" + String.valueOf(currentIndex));
                    }

                    break;
                }

                // Message 4 sets the total time in seconds from its Float payload.
                case 4: {
                    totalTime = (Float) msg.obj;
                    break;
                }

                // Message 5 is a drag of the play position; the Float payload is the new time in
                // seconds, and the bundle's state tells moving apart from other drag states.
                case 5: {
                    // 拖动播放进度
                    Bundle data = msg.getData();
                    glView.setPlayMode(-1);

                    fxPlayTime = (Float) msg.obj;

                    int duration = (int) (totalTime * 1000);
                    int curTime = (int) (fxPlayTime * 1000);

                    Logger.logInfo("Seek", "mag: curTime==0");
                    // Positions below about 2% of the total snap to 0: total 60 s gives 60000 ms,
                    // and a drag to 1.0 s gives 60000/1000 = 60 ≥ 50, so 0; a drag to 1.5 s gives
                    // 40 and is kept.
                    if (curTime != 0) {
                        int mag = duration / curTime;
                        Logger.logInfo("Seek", "mag:" + mag);
                        if (mag >= 50) {
                            fxPlayTime = 0;
                        }
                    } else {
                        Logger.logInfo("Seek", "mag: curTime==0");
                    }

                    float lastPlayTime = glView.getRenderTime();
                    // The picture and the services are moved before any clip checks, so the audio
                    // follows even during a move.
                    glView.setRenderTime(fxPlayTime);
                    syncServices(-1);
                    Logger.logInfo("EDITORACTIVITY", "last_play_time:" + lastPlayTime + ",fx_play_cur_time:" + fxPlayTime);
                    // While the finger moves only the time changes; clip selection and video seeks
                    // happen on other states.
                    if (!(data.getString("state").equals("move"))) {
                        currentIndex = playbackController
                                .getClipIndexByTime(fxPlayTime);
                        updateFxHighlight(currentIndex);
                        ArrayList<MediaClipEntity> listTextureCLip = playbackController.getMediaData().getClipList();
                        if (listTextureCLip != null) {

                            // Before any playback the current clip index comes from the render
                            // time, so the comparison below has a valid old clip.
                            if (currentClipIndex < 0) {
                                currentClipIndex = playbackController
                                        .getClipIndexByTime(glView.getRenderTime());
                            }
                            int size = listTextureCLip.size();
                            if (currentClipIndex < size && currentIndex < size) {
                                MediaClipEntity clipCur = listTextureCLip.get(currentClipIndex);
                                MediaClipEntity clipNew = listTextureCLip.get(currentIndex);

                                // An integer state of 2 keeps the player seeking; otherwise
                                // seeking is cleared 200 ms later.
                                if (data.getInt("state") == 2) {
                                    glView.setSeeking(true);
                                } else {
                                    playbackHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            glView.setSeeking(false);
                                        }
                                    }, 200);
                                }
                                Logger.logInfo("EDITORACTIVITY", "cur_clip_index:" + currentClipIndex + ",index:" + String.valueOf(currentIndex) + "clipCur.type=" + clipCur.type.toString());
                                if (currentClipIndex != currentIndex && clipCur.type == MediaType.Video
                                        && clipNew.type == MediaType.Image) {
                                    glView.stopVideo();
                                } else if (currentClipIndex == currentIndex
                                        && clipCur.type == MediaType.Video) {

                                    // A drag within the same video seeks inside the source:
                                    // fxPlayTime 12.0 s, clip start 10.0 s and trim 1.5 s give 3.5
                                    // s, sent as 3500 ms.
                                    float seekTime = fxPlayTime - clipCur.gVideoClipStartTime + clipCur.trimStartTime;
                                    Logger.logInfo("Seek", "seek FX_STATE_PLAY_DRAG_PROGRESS seekTime=" + seekTime);
                                    glView.seekVideo((int) (seekTime * 1000));
                                }

                                // On a clip change the static video is stopped; a video clip has
                                // its path reset and its seek left to message 26 when the drag
                                // ends with "up", while an image is drawn at once.
                                if (currentClipIndex != currentIndex) {
                                    Logger.logInfo("ClearVideoPath", "FX_STATE_PLAY_DRAG_PROGRESS cur_clip_index:" + currentClipIndex + " index" + String.valueOf(currentIndex));
                                    // Force to reset the video file path
                                    MediaPin.stopVideoStatic();
                                    if (clipNew.type == MediaType.Video) {
                                        if (data.getString("state").equals("up")) {
                                            needSeekVideo = true;
                                            Logger.logInfo("ClearVideoPath", "FX_STATE_PLAY_DRAG_PROGRESS MyView.resetVideoFilePath");
                                            glView.resetVideoFilePath();
                                        }
                                    } else {
                                        glView.renderImage();
                                    }
                                    currentClipIndex = currentIndex;
                                    storyBoard.getSortClipAdapter().setSelectedIndex(currentIndex);
                                    selectClip(currentIndex, true);
                                }
                                Logger.logInfo("handler", "index:" + String.valueOf(currentIndex));
                            }
                        }
                    }

                    break;
                }

                // Message 6 jumps to a clip: arg1 0 is a user tap, arg1 1 the automatic jump sent
                // after a reload.
                case 6: {
                    // 跳转到指定片段（位置为msg.obj，arg1为1时表示自动跳转）
                    int arg1 = msg.arg1;
                    boolean auto = arg1 == 1;
                    currentIndex = (Integer) msg.obj;
                    ArrayList<MediaClipEntity> listTextureCLip = playbackController
                            .getMediaData().getClipList();
                    if (listTextureCLip == null || listTextureCLip.size() <= 0) {
                        break;
                    }
                    // An index past the list wraps to clip 0 instead of failing; an empty list
                    // leaves the message unhandled.
                    if (currentIndex >= listTextureCLip.size()) {
                        currentIndex = 0;
                    }
                    Logger.logInfo("ClearVideoPath","FX_STATE_PLAY_CLICK_CLIPS cur_clip_index:" + currentClipIndex + " index:" + String.valueOf(currentIndex) + " auto:" + arg1);
                    // Tells whether the jump targets the clip already shown, so a tap on it does
                    // not reset its video path.
                    boolean isCurMode = currentClipIndex == currentIndex;
                    currentClipIndex = currentIndex;
                    // 获取当前选中片段
                    MediaClipEntity clipcur = listTextureCLip.get(currentClipIndex);
                    if (arg1 == 0) {
                        glView.setPlayMode(1);
                    }
                    if (clipcur.type == MediaType.Video) {

                        if (arg1 == 0) {
                            needSeekVideo = true;
                            Logger.logInfo("ClearVideoPath", "FX_STATE_PLAY_CLICK_CLIPS MyView.resetVideoFilePath");
                            if (!isCurMode) {
                                glView.resetVideoFilePath();
                            }
                        }
                        // With no trim the video seeks to the clip's timeline start in ms; with a
                        // trim it seeks to the play time minus that start plus the trim.
                        if (clipcur.trimStartTime == 0f) {
                            glView.seekVideo((int) (clipcur.gVideoClipStartTime * 1000));
                        } else {
                            float seekTime = fxPlayTime - clipcur.gVideoClipStartTime + clipcur.trimStartTime;
                            glView.seekVideo((int) (seekTime * 1000));
                        }

                    } else {
                        // Image clips stop any video and draw the image; a tap also clears the
                        // video path.
                        glView.stopVideo();
                        if (arg1 == 0) {
                            glView.resetVideoFilePath();
                        }
                        glView.renderImage();
                    }

                    storyBoard.getSortClipAdapter().setSelectedIndex(currentIndex);
                    // A tap moves the render time to the clip's start; an automatic jump keeps the
                    // current time.
                    if (arg1 == 0)
                        glView.setRenderTime(playbackController.getClipStartTime(currentIndex));

                    fxPlayTime = glView.getRenderTime();
                    // Automatic jumps pass reset true so the services are not seeked; taps seek
                    // them to the new time.
                    selectClip(currentIndex, auto);

                    playbackController.setNeedUpdate(true);

                    if (arg1 == 0) {
                        updateFxHighlight(unsetIndex);
                    }
                    break;
                }

                // Message 7 refreshes the clip at the bundle's position in the controller, then
                // rebuilds the player or controller.
                case 7: {
                    Bundle data = msg.getData();
                    currentIndex = data.getInt("position");
                    data.getString("path");
                    playbackController.updateClip(currentIndex, true);
                    rebuildGlView();
                    break;
                }

                // Message 8 reloads the project into the controller, and 200 ms later sends an
                // automatic message 6 for the clip at the current play time.
                case 8: {
                    // 重新加载工程数据并跳转到当前时间对应的片段
                    playbackController.setMediaDatabase(mediaDatabase);
                    playbackController.prepare(true, 0);
                    glView.setPlayMode(1);
                    playbackHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message mess = new Message();
                            mess.what = 6;
                            mess.obj = playbackController.getClipIndexByTime(fxPlayTime);
                            mess.arg1 = 1;
                            playbackHandler.sendMessage(mess);
                        }
                    }, 200);
                    break;
                }

                case 10: {
                    // 设置滤镜后重新加载
                    Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_SET_FILTER_EFFECT");
                    // Every filter change becomes a full reload through message 8.
                    playbackHandler.sendEmptyMessage(8);

                    if (msg.arg1 > 0) {
                        // Posted after message 8 is queued, so play mode 1 is set again after the
                        // reload when the clip has a positive transition id.
                        playbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                glView.setPlayMode(1);
                            }
                        });
                    }

                    break;
                }

                case 18: {
                    // 片段位置调整后重新加载
                    mediaDatabase.addCameraClipAudio();
                    Message mess = new Message();
                    Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_INSERT_OLD_CLIP");
                    mess.what = 8;
                    playbackHandler.sendMessage(mess);
                    break;
                }

                // Message 26 reports a prepared video; the bundle's state flag forces handling
                // even when the time has not changed.
                case 26: {
                    // 视频准备完成
                    boolean sameTime = msg.getData().getBoolean("state");
                    if (!needSeekVideo && lastPreparedTime == fxPlayTime && !sameTime) {
                        Logger.logInfo("Seek", "prepared: break; fx_play_cur_time:" + fxPlayTime);
                        break;
                    }
                    lastPreparedTime = fxPlayTime;
                    int tmp_cur_clip_index = playbackController
                            .getClipIndexByTime(glView.getRenderTime());
                    ArrayList<MediaClipEntity> listTextureCLip = playbackController.getMediaData()
                            .getClipList();
                    Logger.logInfo("ClearVideoPath", "EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED tmp_cur_clip_index:" + tmp_cur_clip_index);

                    if (listTextureCLip != null) {
                        // The clip under the render time decides the action; image clips need no
                        // video seek or start.
                        MediaClipEntity clipCur = listTextureCLip.get(tmp_cur_clip_index);
                        if (clipCur.type == MediaType.Image) {
                            break;
                        }

                        // Offset into the source video in seconds: fxPlayTime 12.0, clip start
                        // 10.0 and trim 0.5 give 2.5 s, seeked as 2510 ms with the extra 10 ms.
                        final float local_time = fxPlayTime - clipCur.gVideoClipStartTime
                                + clipCur.trimStartTime;
                        Logger.logInfo("Seek", "prepared: fx_play_cur_time:" + fxPlayTime
                                + " clipCur1.gVideoClipStartTime:" + clipCur.gVideoClipStartTime
                                + " clipCur1.trimStartTime:" + clipCur.trimStartTime);
                        Logger.logInfo("Seek", "prepared: local_time:" + local_time + " needSeekVideo:" + needSeekVideo);
                        // Seeks only for trimmed clips or a pending seek, and for trimmed clips
                        // only more than 0.1 s in; needSeekVideo is cleared here in either case.
                        if (clipCur.trimStartTime > 0.0f || needSeekVideo) {
                            if (local_time > 0.1 || needSeekVideo) {
                                playbackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.logInfo("Seek", "seekVideo EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED 2: ~");
                                        if (glView != null) {
                                            glView.seekVideo((int) (local_time * 1000) + 10);
                                        }
                                    }
                                }, 0);
                            }
                            needSeekVideo = false;
                        }

                        // Queued after the seek, so the video starts from the sought position.
                        playbackHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (glView != null) {
                                    glView.startVideo();
                                }
                            }
                        }, 0);
                    }
                    break;
                }

                // Message 27 reports a finished seek; it only fixes currentClipIndex and logs the
                // time the seek maps to.
                case 27: {
                    // 视频定位完成，仅记录日志
                    if (currentClipIndex < 0) {
                        currentClipIndex = playbackController
                                .getClipIndexByTime(glView.getRenderTime());
                    }
                    int seek_complete = msg.getData().getInt("cur_time_seek_complete");

                    ArrayList<MediaClipEntity> listTextureCLip2 = playbackController.getMediaData().getClipList();
                    if (listTextureCLip2 != null) {

                        // An index past the list is replaced by the clip under the render time
                        // before it is used.
                        if (currentClipIndex >= listTextureCLip2.size()) {
                            currentClipIndex = playbackController
                                    .getClipIndexByTime(glView.getRenderTime());
                        }
                        float trimStartTime = listTextureCLip2.get(currentClipIndex).trimStartTime;
                        Logger.logInfo("Seek", "seek FX_STATE_PLAY_VIDEO_SEEK_COMPLETE seek_complete=" + seek_complete + " trimStartTime=" + trimStartTime + " new_time_float=" + (playbackController.getClipStartTime(currentClipIndex) + (seek_complete / 1000f - trimStartTime)));
                    }
                    break;
                }

                // Message 40 applies a seek deferred by a tap during seeking: a non-negative arg1
                // is a time in ms, a negative one means the start of the current clip.
                case 40: {
                    // 点击片段后设置播放时间
                    if (seekPending) {
                        int arg1 = msg.arg1;
                        float time = arg1 >= 0 ? arg1 / 1000.0f
                                : playbackController.getClipStartTime(currentClipIndex);
                        glView.setRenderTime(time);
                        seekPending = false;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }


    // 内部类，播放按钮点击监听器
    private class PreviewClickListener implements View.OnClickListener {
        /**
         * Both branches disable the button and container for delay_response_time, so quick
         * repeated taps cannot start or pause twice.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.conf_btn_preview:
                    // Starting plays picture and video, binds or restarts the audio services, and
                    // hides the button.
                    if (!glView.isPlaying()) {
                        previewButton.setVisibility(View.GONE);
                        previewButton.setEnabled(false);
                        previewContainer.setEnabled(false);
                        glView.play();
                        glView.startVideo();
                        startServices();
                        glView.setPlayMode(1);
                        playbackHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                previewButton.setEnabled(true);
                                previewContainer.setEnabled(true);
                            }
                        }, getResources().getInteger(R.integer.delay_response_time));
                    }
                    break;
                case R.id.conf_preview_container:
                    // Tapping the preview while it plays pauses video, picture and audio and shows
                    // the button again.
                    if (glView.isPlaying()) {
                        previewButton.setVisibility(View.VISIBLE);
                        previewButton.setEnabled(false);
                        previewContainer.setEnabled(false);
                        glView.pauseVideo();
                        glView.pause();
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
     * Handles the popup's three choices for the given mode; the two modes call applyFilter with
     * the same arguments.
     */
    public class PopupClickListener implements View.OnClickListener {
        private FxManager.AutoMode actionType;
        public PopupClickListener(FxManager.AutoMode type) {
            actionType = type;
        }

        @Override
        public void onClick(View v) {
            // Current values and clear apply to all clips and then leave the screen keeping the
            // edits; auto values apply and stay on this screen.
            switch (v.getId()) {
                case R.id.opera_current_values: {
                    hasEdits = true;
                    applySelected();
                    finishEdit(true);
                    Logger.logDebug("PPPPP", "onClick " + "opera_current_values");
                    break;
                }

                case R.id.opera_auto_values: {
                    hasEdits = true;
                    applyAuto();
                    break;
                }
                case R.id.opera_all_clear: {
                    hasEdits = true;
                    clearAll();
                    finishEdit(true);
                    Logger.logDebug("PPPPP", "onClick " + "opera_all_clear");
                    break;
                }

                default:
                    break;
            }

        }

        /**
         * Applies an auto-ordered filter to every clip, overwriting existing filters.
         */
        private void applyAuto() {
            if (actionType == FxManager.AutoMode.FX_AUTO) {
                applyFilter(-1, FxManager.SelectMode.SET_ALL_AUTO_VALUES, false, true);
            } else if (actionType == FxManager.AutoMode.TR_AUTO) {
                applyFilter(-1, FxManager.SelectMode.SET_ALL_AUTO_VALUES, false, true);
            }
        }

        /**
         * Applies the stored current filter id to every clip.
         */
        private void applySelected() {
            if (actionType == FxManager.AutoMode.FX_AUTO) {
                applyFilter(-1, FxManager.SelectMode.SET_ALL_SELECT_VALUES, false, true);
            } else if (actionType == FxManager.AutoMode.TR_AUTO) {
                applyFilter(-1, FxManager.SelectMode.SET_ALL_SELECT_VALUES, false, true);

            }
        }

        /**
         * Sets every clip to filter index 0 and resets the stored current filter.
         */
        private void clearAll() {
            if (actionType == FxManager.AutoMode.FX_AUTO) {
                applyFilter(-1, FxManager.SelectMode.SET_ALL_NULL, false, true);
            } else if (actionType == FxManager.AutoMode.TR_AUTO) {
                applyFilter(-1, FxManager.SelectMode.SET_ALL_NULL, false, true);
            }
        }

    }
}
