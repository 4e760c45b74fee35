/*
 * Shows a full-screen preview of a slideshow project, either handed over by the editor as a
 * serialized MediaDatabase or built here from a share or view intent. onCreate sizes the render
 * area to the screen. The first window focus then calls changeGlViewSize, which creates the
 * VideoPlayer and ClipTimeline and queues the message that prepares the timeline. From then on
 * messageHandler turns player and seek-bar messages into time display, clip switching and seeks,
 * and keeps three bound audio services (music, voice, sound effects) aligned with the player's
 * render time in milliseconds. Services are bound when playback starts and unbound on stop, leave
 * and destroy. Leaving through back returns the project to the caller, but only after the first
 * prepare-and-play step has run.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.bean.DimensionInfo;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.SystemRuntimeInfo;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.MediaType;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

public class EditorPreviewActivity extends BaseActivity implements
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener{

    /**
     * Static handle to the latest created instance, set in onCreate; it is used as the Context for
     * intents, animations, path checks and the purchase call.
     */
    public  static EditorPreviewActivity instance = null;
    /**
     * Screen size in pixels, measured in onCreate before any orientation request; both fitting
     * passes clamp the render view to these bounds.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Set from the "isPlaying" extra and forced true for intent media; the delayed step of the
     * RESET_MEDIABASE message reads it to decide whether playback starts on its own.
     */
    public static boolean playing = true;
    private final String TAG = "EditorPreviewActivity";

    /**********************************************************************************************/
    private Handler uiHandler;
    private RelativeLayout controlView;
    private RelativeLayout glContainer;
    private RelativeLayout editorLayout;
    private RelativeLayout seekBarLayout;
    private Toolbar toolbar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private MSeekbarNew seekBar;
    private Button playButton;

    /**********************************************************************************************/
    private AudioClipService audioService = null;
    private VoiceClipService voiceService = null;
    private FxSoundService fxSoundService = null;
    private VideoPlayer player = null;
    private ClipTimeline timeline = null;

    /**
     * Recorded in onPause so that onResume restarts the player and services only if they were
     * running when the screen was left.
     */
    private boolean wasPlayingOnPause = false;

    private String loadType;
    private MediaDatabase mediaDatabase = null;
    private MediaClip currentClip = null;
    /**
     * Current timeline position in seconds, fed by UPDATE_CURRENT_TIME messages and seek-bar
     * drags; preparedTime keeps its value at the last handled VIDEO_PREPARED message so a repeat
     * for the same position can be skipped.
     */
    private float fxPlayCurTime = 0.0f;
    private float preparedTime = 0.0f;
    /**
     * Total project duration in seconds, taken from the timeline once prepared and refreshed by
     * every time update; the seek bar maximum and the drag snap rule use it.
     */
    private float totalTime = 0.0f;
    private int curTimeMs;
    /**
     * Index of the clip that last drove the player, or NO_INDEX when not yet known; handlers
     * recompute it from the render time when it is negative.
     */
    private int currentClipIndex = -1;
    /**
     * Set when a drag ends on a different video clip, so the next VIDEO_PREPARED message seeks the
     * new decoder to the dragged position even if that clip is not trimmed.
     */
    private boolean needSeekVideo = false;

    private boolean resumed;

    /**
     * Pixel size of the render view: first the editor's view size, then fitted to the screen in
     * onCreate, and refitted from the clips in changeGlViewSize for intent media.
     */
    private int glWidth = 0;
    private int glHeight = 0;

    /**
     * Start position handed over by the editor, in seconds, and the clip it falls in; used to
     * place the player and seek the first video clip.
     */
    private float editorRenderTime = 0.0f;
    private int editorClipIndex = 0;
    /**
     * True from initViews until the first window focus, so the player is built exactly once, after
     * the layout has a window.
     */
    private boolean layoutPending = false;
    /**
     * True when the project was built from an intent rather than passed by the editor; it shows
     * the edit action, hides the up arrow, recomputes the render size from the clips and makes
     * back open the home screen.
     */
    private boolean isNewMedia;
    /**
     * Set when the 4K purchase dialog is shown, so onCreate does not finish the activity
     * underneath it.
     */
    private boolean upgradeOffered;
    /**
     * True after a user pause or the end of playback; every delayed hide of the controls checks
     * it, so controls stay visible while paused.
     */
    private boolean playbackStopped = false;
    /**
     * Becomes true when the delayed start step of RESET_MEDIABASE has run; finishWithResult only
     * tears down and leaves once it is true, otherwise it just sets it.
     */
    private boolean loadPlayReset;

    /**
     * rotationMode is reset to -1 in calculateGlSize; fixedWidth and fixedHeight are both set to
     * the fitted glWidth on first focus and give the base length for video modes 0 and 2.
     */
    int rotationMode = -1;
    int fixedHeight = 0;
    int fixedWidth = 0;


    /**
     * On connect, sets both channel volumes from the project's f_music value, hands over the sound
     * list, moves to the player's render time in milliseconds (e.g. 3.2 s gives 3200), starts and
     * attaches the player; it reads mediaDatabase, which must be set by then.
     */
    private ServiceConnection audioConnection =new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = ((AudioClipService.AudioBinder) service).getService();
            if(audioService != null)
            {
                audioService.setVolume(mediaDatabase.f_music, mediaDatabase.f_music);

                audioService.setSoundList(mediaDatabase.getSoundList()) ;

                if (player != null){
                    audioService.updatePosition( (int)(player.getRenderTime() * 1000) );
                }

                audioService.startPlay();

                audioService.setPlayer(player);
            }
        }
    };
    /**
     * Same steps as the music connection for the voice list, using the same f_music volume.
     */
    private ServiceConnection voiceConnection =new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            voiceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            voiceService = ((VoiceClipService.VoiceBinder) service).getService();
            if(voiceService != null)
            {
                voiceService.setVolume(mediaDatabase.f_music, mediaDatabase.f_music);

                voiceService.setVoiceList(mediaDatabase.getVoiceList()) ;

                if (player != null){
                    voiceService.updatePosition( (int)(player.getRenderTime() * 1000) );
                }

                voiceService.startPlay();

                voiceService.setPlayer(player);
            }
        }
    };
    /**
     * Same steps for the sound-effect list, without setting a volume.
     */
    private ServiceConnection fxConnection =new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            fxSoundService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            fxSoundService = ((FxSoundService.FxSoundBinder) service).getService();
            if(fxSoundService != null)
            {
                fxSoundService.setFxSoundList(mediaDatabase.getFxSoundEntityList()) ;

                if (player != null){
                    fxSoundService.updatePosition( (int)(player.getRenderTime() * 1000) );
                }

                fxSoundService.startPlay();

                fxSoundService.setPlayer(player);
            }
        }
    };
    /**
     * Marker for an unknown current clip; the end-of-playback case sets it so the next time update
     * re-selects the clip without treating it as a switch.
     */
    private final int NO_INDEX = -1;

    /**
     * 初始化参数
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs in this order: read the editor's extras, fall back to building a project from the
        // intent, fit the render size to the screen, inflate the layout, then select the editor's
        // clip; the player itself is not created here.
        super.onCreate(savedInstanceState);

        VideoEditorApplication.getInstance().thirdPartParams = null;

        instance = this;

        // Keeps the display awake for as long as the preview window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        uiHandler = new Handler();

        /*----------------- 从编辑主界面传过来的参数 -----------------*/
        Intent intent = getIntent();
        editorRenderTime = intent.getFloatExtra("editorRenderTime", 0.0f);
        editorClipIndex = intent.getIntExtra("editorClipIndex", 0);
        // Missing extras default to time 0, clip 0 and not playing.
        playing = intent.getBooleanExtra("isPlaying", false);
        mediaDatabase = (MediaDatabase) intent.getSerializableExtra("serializableImgData");

        // The project's own load type wins; the intent extra is only used when the project has
        // none.
        if (mediaDatabase != null && !TextUtils.isEmpty(mediaDatabase.load_type)) {
            loadType = mediaDatabase.load_type;
        } else {
            loadType = getIntent().getStringExtra("load_type");
        }
        // No project came from the editor, so one is built from a share or view intent. If that
        // fails, the activity finishes before setting any content view, unless the 4K offer is
        // showing: its own buttons leave the screen.
        if( mediaDatabase == null ){
            if (loadIntentMedia() == false) {
                if (!upgradeOffered) {
                    finish();
                }
                return;
            }
            // Intent media always starts playing once the timeline is prepared, whatever the extra
            // said.
            playing = true;
            isNewMedia = true; //新添加的媒体文件
        }

        // get the dimensions of the device's screen
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Without editor sizes, or with a zero side, the screen size is used.
        glWidth = intent.getIntExtra("glWidthEditor", screenWidth);
        glHeight = intent.getIntExtra("glHeightEditor", screenHeight);
        if (glWidth == 0 || glHeight == 0) {
            glHeight = screenHeight;
            glWidth = screenWidth;
        }
        // Intent media uses the full screen here and is refitted from its clips later; otherwise
        // the view keeps its aspect and fills the screen's width or height, whichever fits: a
        // 1280x720 view on a 1920x1080 screen gives 720*1920/1280 = 1080, not above 1080, so it
        // becomes 1920x1080.
        if (isNewMedia) {
            glHeight = screenHeight;
            glWidth = screenWidth;
        } else if (glWidth > glHeight) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if ((glHeight * screenWidth / glWidth) > screenHeight) {
                glWidth = glWidth * screenHeight / glHeight;
                glHeight = screenHeight;
            } else {
                glHeight = glHeight * screenWidth / glWidth;
                glWidth = screenWidth;
            }
        } else {
            // Portrait fit mirrors the landscape one: a 720x1280 view on a 1080x1920 screen gives
            // 720*1920/1280 = 1080, not above 1080, so it becomes 1080x1920.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (glWidth * screenHeight / glHeight > screenWidth) {
                glHeight = glHeight * screenWidth / glWidth;
                glWidth = screenWidth;
            } else {
                glWidth = glWidth * screenHeight / glHeight;
                glHeight = screenHeight;
            }
        }

        setContentView(R.layout.activity_editor_preview);
        initViews();
        // The seek bar gets the project only after initViews has looked it up.
        seekBar.setList(mediaDatabase) ;

        // An index the project cannot select leaves currentClip null here; setCurrentClip later
        // falls back to clip 0 in that case.
        mediaDatabase.setCurrentClip(editorClipIndex);

        currentClip = mediaDatabase.getCurrentClip();

    }

    /**
     * Looks up the views and wires the preview tap, seek bar, play button and toolbar; it also
     * arms layoutPending so the first focus builds the player.
     */
    public void initViews() {

        controlView = (RelativeLayout)findViewById(R.id.rl_control_view);
        glContainer = (RelativeLayout)findViewById(R.id.rl_fx_openglview);

        layoutPending = true;
        editorLayout = (RelativeLayout)findViewById(R.id.fm_editor);
        // A tap on the preview while playing does not pause: togglePlay with userTap false only
        // shows the controls with the pause icon and hides them again after the delay.
        editorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.isPlaying() ){
                    togglePlay(player.isPlaying(),false,false);
                }
            }
        });

        seekBarLayout = (RelativeLayout)findViewById(R.id.rl_seekbar);
        currentTimeText = (TextView)findViewById(R.id.tx_bar_1);
        totalTimeText = (TextView)findViewById(R.id.tx_bar_2);

        seekBar = (MSeekbarNew)findViewById(R.id.editor_seekbar) ;
        seekBar.setTouchable(true);
        seekBar.setProgress(0.0f) ;

        // Drag and release are forwarded as message 5 with state "move" or "up" and the position
        // in seconds as msg.obj, so all seeking runs through messageHandler on the main thread.
        seekBar.setmOnSeekBarChangeListener(new MSeekbarNew.SeekListener() {
            @Override
            public void onProgressChanged(float val) {
                Logger.logInfo("dev", "OnSeekBarChange value=" + val);
                Message msg = new Message();
                msg.what = 5;
                Bundle data = new Bundle();
                data.putString("state", "move");
                msg.setData(data);
                msg.obj = val;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onStartTouch(float val)
            {

            }

            @Override
            public void onStopTouch(float val) {
                Message msg = new Message();
                msg.what = 5;
                Bundle data = new Bundle();
                data.putString("state", "up");
                msg.setData(data);
                msg.obj = val;
                messageHandler.sendMessage(msg);
            }
        });

        playButton = (Button)findViewById(R.id.bt_video_play);
        // Toggles playback from the current player state, then re-enables the button after the
        // delay_response_time resource value.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( player != null ){
                    togglePlay(player.isPlaying(),true,false);


                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playButton.setEnabled(true);
                        }
                    }, getResources().getInteger(R.integer.delay_response_time));
                }
            }
        });

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);

        findViewById(R.id.appbar_layout).setBackgroundColor(getResources().getColor(R.color.full_screen_control_view_color));
        toolbar.setBackgroundColor(getResources().getColor(R.color.full_screen_control_view_color));

    }

    /**
     * Inflates the action bar menu that carries the edit action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_editpreview_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Intent media gets the edit action and no up arrow; a project from the editor gets the up
        // arrow and no edit action.
        if (isNewMedia) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            menu.findItem(R.id.action_edit).setVisible(true);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            menu.findItem(R.id.action_edit).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow follows the same path as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if(item.getItemId() == R.id.action_edit) {
            Intent intent = new Intent(instance, EditorActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("load_type", loadType);
            bundle.putString("editor_type", "editor_preview");
            bundle.putSerializable("serializableImgData", mediaDatabase);
            intent.putExtras(bundle);

            ArrayList<String> selectPathList = new ArrayList<>();
            if(mediaDatabase.getClipArray().size() > 0) {
                selectPathList.add(mediaDatabase.getClipArray().get(0).path);

            }

            intent.putExtra("selected", 0);
            intent.putExtra("playlist", selectPathList);
            intent.putExtra("is_from_editor_choose", false);
            startActivity(intent);

            if(player != null)
            {
                glContainer.removeView(player.getView());
                player.release();
                player = null;
            }

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*********************************************************************************************/
    /**
     * 加载各个媒体信息到mediaDatabase
     * @return
     */
    protected boolean loadIntentMedia() {

        // Builds a fresh project from a SEND, SEND_MULTIPLE or VIEW intent and returns true only
        // if a clip was added; every failure path returns false, and onCreate then finishes unless
        // the 4K dialog is up.
        final Intent intent = getIntent();
        final String action = intent.getAction();
        loadType = "image/video";

        // An intent without an action cannot be loaded.
        if (action == null)
            return false;

        if ((action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE))) {
            if (action.equals(Intent.ACTION_SEND)) {
                Logger.logInfo("dev", "EDITOR_ACTIVITY_ACTION_SEND_ALL");
            } else {
                Logger.logInfo("dev", "EDITOR_ACTIVITY_ACTION_EDIT");
            }
            final Bundle extras = intent.getExtras();

            // Streams are handled clip by clip: error codes 1 to 5 show a toast and move on to the
            // next Uri, code 6 opens the 4K dialog and stops, and success needs at least one clip
            // in the project afterwards.
            if (null != extras && extras.containsKey(Intent.EXTRA_STREAM)) {
                try {
                    String sendPath = null;
                    ArrayList<Uri> mediaList = new ArrayList<Uri>();
                    if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                        Logger.logInfo("dev", "EDITOR_PREVIEW_ACTIVITY_ACTION_SEND_MULTIPLE");
                        mediaList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                    } else {
                        Logger.logInfo("dev", "EDITOR_PREVIEW_ACTIVITY_ACTION_SEND");
                        Uri mUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                        if(mUri != null)
                            mediaList.add(mUri);
                    }

                    // The multiple-send extra can be absent, which leaves the list null.
                    if (mediaList == null){
                        return false;
                    }

                    if (mediaList.size() == 0)
                        return false;

                    // The output directory is created if missing before the project is built on
                    // it.
                    String filename = StoragePaths.getOutputDir(3);
                    String project = StoragePaths.getTempDir();

                    File f = new File(filename);
                    if (!f.exists()) {
                        f.mkdirs();
                    }

                    mediaDatabase = new MediaDatabase(filename, project);

                    for (Uri imageUri : mediaList) {
                        sendPath = FileUtil.getPathFromUri(instance, imageUri);
                        Logger.logInfo("VIDEO EDITOR", "sendPath-->" + sendPath);

                        if (sendPath == null) {
                            Logger.logError("VIDEO EDITOR", "intent.getDataString is null!222");
                            if (imageUri.toString().contains("file://")) {
                                sendPath = imageUri.getPath();
                            }
                            if (sendPath == null)
                                continue;
                        }

                        // A blocked path aborts the whole load and opens the home screen.
                        if ( FileUtil.isBlockedPath(EditorPreviewActivity.instance, sendPath, false) ){
                            return exitToHome();
                        }

                        int addClipResCode = mediaDatabase.addClip(sendPath, loadType,true);
                        switch ( addClipResCode ){
                            case 1:
                                ToastHelperV2.showResId(R.string.too_big_video);
                                break;
                            case 2:
                                ToastHelperV2.showResId(R.string.unregnizeformat);
                                break;
                            case 3:
                                ToastHelperV2.showResId(R.string.unregnizeformat);
                                break;
                            case 4:
                                ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, 1);
                                break;
                            case 5:
                                if( "image".equals(loadType) ){
                                    ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                                }else if( "video".equals(loadType) ){
                                    ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                                }
                                break;
                            case 6:
                                show4kUpgradeDialog();
                                return false;
                            default:
                                break;
                        }
                    } // for



                    if (mediaDatabase.getClipArray().size() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }catch (Exception ex) {
                    Logger.logError("VIDEO EDITOR", ex.toString());
                }
            } else if (null == extras || !extras.containsKey(Intent.EXTRA_TEXT)) {
                final Uri data = intent.getData();
                if (data != null && data.getPath() != null) {
                    String path = FileUtil.getPathFromUri(instance, data);
                    if (path == null) {
                        return false;
                    }
                    String filename = StoragePaths.getOutputDir(3);
                    String project = StoragePaths.getTempDir();

                    File f = new File(filename);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    mediaDatabase = new MediaDatabase(filename, project);

                    if ( FileUtil.isBlockedPath(EditorPreviewActivity.instance, path, false) ){
                        return exitToHome();
                    }

                    int addClipResCode = mediaDatabase.addClip(path, loadType,true);
                    switch ( addClipResCode ){
                        case 0:
                            return true;
                        case 1:
                            ToastHelperV2.showResId(R.string.too_big_video);
                            return false;
                        case 2:
                            ToastHelperV2.showResId(R.string.unregnizeformat);
                            return false;
                        case 3:
                            ToastHelperV2.showResId(R.string.unregnizeformat);
                            return false;
                        case 4:
                            ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, 1);
                            return false;
                        case 5:
                            if( "image".equals(loadType) ){
                                ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                            }else if( "video".equals(loadType) ){
                                ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                            }
                            return false;
                        case 6:
                            show4kUpgradeDialog();
                            return false;
                        default:
                            break;
                    }
                }

            }
        } else if ( Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();

            if (uri == null){
                return false;
            }

            Logger.logInfo("dev", "EDITOR_PREVIEW_ACTIVITY_ACTION_VIEW");

            String path = FileUtil.getPathFromUri(instance, uri);
            if (path == null) {
                Logger.logError("VIDEO EDITOR", "intent.getDataString is null!222");
                if (uri.toString().contains("file://")) {
                    path = uri.getPath();
                } else if (uri.toString().contains("content://")) {
                    path = uri.getPath();
                    if (path != null) {
                        path = FileUtil.getContentPath(this, uri);
                    }
                }
                if (path == null) {
                    return false;
                }
            }
            String filename = StoragePaths.getOutputDir(3);
            String project = StoragePaths.getTempDir();

            File f = new File(filename);
            if (!f.exists()) {
                f.mkdirs();
            }

            mediaDatabase = new MediaDatabase(filename, project);

            if ( FileUtil.isBlockedPath(EditorPreviewActivity.instance, path, false) ){
                return exitToHome();
            }

            int addClipResCode = mediaDatabase.addClip(path, loadType,true);
            switch ( addClipResCode ){
                case 0:
                    return true;
                case 1:
                    ToastHelperV2.showResId(R.string.too_big_video);
                    return false;
                case 2:
                    ToastHelperV2.showResId(R.string.unregnizeformat);
                    return false;
                case 3:
                    ToastHelperV2.showResId(R.string.unregnizeformat);
                    return false;
                case 4:
                    ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, 1);
                    return false;
                case 5:
                    if( "image".equals(loadType) ){
                        ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                    }else if( "video".equals(loadType) ){
                        ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                    }
                    return false;
                case 6:
                    show4kUpgradeDialog();
                    return false;
                default:
                    break;
            }
        }

        // Reached by unknown actions, text shares, data without a path, exceptions and any add
        // result not handled above.
        ToastHelperV2.showWithDuration(getResources().getString(R.string.unvailable_video), -1, 1);

        return false;
    }



    /**
     * playingState is the player's state before the call. When playing, userTap true pauses and
     * keeps the controls up, while userTap false only reveals the controls and schedules their
     * hide. When not playing, the call starts the renderer and video, binds the services unless
     * _passive is set because the caller already bound them, and schedules the hide of the
     * controls.
     */
    public void togglePlay(boolean playingState, boolean userTap, boolean _passive) {
        Logger.logInfo("PLAYBACK", "$$$ click play/pause button");

        // Nothing happens until changeGlViewSize has created both the player and the timeline.
        if (player == null)
            return;

        if ( timeline == null )
            return;

        if(playingState) {
            if(userTap)
            {
                playbackStopped = true;
                playButton.setVisibility(View.VISIBLE);
                playButton.setBackgroundResource(R.drawable.btn_preview_play_select); //播放图标

                controlView.setVisibility(View.VISIBLE);

                pausePlayback();
            }
            else
            {
                playbackStopped = false;
                playButton.setVisibility(View.VISIBLE);
                playButton.setBackgroundResource(R.drawable.btn_preview_pause_normal); // 暂停图标

                controlView.setVisibility(View.VISIBLE);

                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!playbackStopped) {
                            Animation anim = AnimationUtils.loadAnimation(instance, R.anim.anim_alpha_out);
                            controlView.setAnimation(anim);
                            controlView.setVisibility(View.GONE);
                        }
                    }
                }, getResources().getInteger(R.integer.delay_control_view_time));
            }
        } else {
            playbackStopped = false;
            playButton.setBackgroundResource(R.drawable.btn_preview_pause_normal);
            player.play();
            player.startVideo();
            player.setPlayMode(-1);

            if(!_passive)
                bindAllServices();

            // hide the control view after a delay while playing
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!playbackStopped) {
                        controlView.setVisibility(View.GONE);

                        Animation anim = AnimationUtils.loadAnimation(instance, R.anim.anim_alpha_out);
                        controlView.setAnimation(anim);
                    }
                }
            }, getResources().getInteger(R.integer.delay_control_view_time));
        }
    }

    /**
     * Pauses the renderer, the video decoder and every connected audio service; the play icon is
     * set by the caller.
     */
    private void pausePlayback() {
        player.pause();
        player.pauseVideo();
        pauseAllServices();

        playButton.setVisibility(View.VISIBLE);
    }

    // MARK: Back-key control

    /**
     * 点击返回键或toolbar返回图标时调用
     */
    @Override
    public void onBackPressed() {
        // Playback is paused first so audio stops, then intent media also opens the home screen
        // before the result is handed back.
        if (player != null && player.isPlaying()) {
            togglePlay(player.isPlaying(),true,false);
        }
        if (!this.isFinishing()) {
            if (isNewMedia) {
                VideoEditorApplication.openHome(this);
            }
            finishWithResult();
        }
    }

    /**
     * Before the first prepare-and-play step has run, a call only sets loadPlayReset and the
     * activity stays, so a second back press is needed. Afterwards it stops and releases the
     * player, empties the render container, unbinds all services and returns the project under
     * "serializableImgData" with result code 15.
     */
    private void finishWithResult(){
        Logger.logDebug(TAG, "isLoadPlayReset:" + loadPlayReset);

        if(!loadPlayReset) {
            loadPlayReset = true;
        }
        else {
            if (player != null) {
                player.stopVideo();
                player.release();
            }

            if (glContainer != null) {
                glContainer.removeAllViews();
            }

            unbindAllServices();

            Intent intent = new Intent();
            intent.putExtra("serializableImgData", mediaDatabase);
            setResult(15, intent);
            finish();

        }
    }

    /**
     * Returns false so touches are not consumed; seeking goes through the MSeekbarNew listener,
     * and the SeekBar callbacks below do nothing.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    /**
     * If the service is already connected it is restarted and given the current player; otherwise
     * it is bound with auto-create, and the connection callback does the setup and start.
     */
    private synchronized void bindAudioService()
    {
        if(audioService != null)
        {
            audioService.startPlay();

            audioService.setPlayer(player);
        }
        else
        {
            bindService(new Intent(this, AudioClipService.class), audioConnection , Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Same bind-or-restart pattern for the voice service.
     */
    private synchronized void bindVoiceService()
    {
        if(voiceService != null)
        {
            voiceService.startPlay();

            voiceService.setPlayer(player);
        }
        else
        {
            bindService(new Intent(this, VoiceClipService.class), voiceConnection , Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Same bind-or-restart pattern for the sound-effect service.
     */
    private synchronized void bindFxService()
    {
        if(fxSoundService != null)
        {
            fxSoundService.startPlay();

            fxSoundService.setPlayer(player);
        }
        else
        {
            bindService(new Intent(this, FxSoundService.class), fxConnection , Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops playback, clears the field before unbinding so a repeated call does nothing, and
     * prints and swallows any exception; a service that is not yet connected is left alone.
     */
    private synchronized void unbindAudioService()
    {
        if(audioService != null)
        {
            try {
                audioService.stopPlay();
                audioService = null;
                unbindService(audioConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same stop-and-unbind steps for the voice service.
     */
    private synchronized void unbindVoiceService()
    {
        if(voiceService != null)
        {
            try {
                voiceService.stopPlay();
                voiceService = null;
                unbindService(voiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and unbinds the sound-effect service; here the field is cleared after unbindService
     * returns.
     */
    private synchronized void unbindFxService()
    {
        try {
            if(fxSoundService != null)
            {
                fxSoundService.stopPlay();
                unbindService(fxConnection);
                fxSoundService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds or restarts music, voice and sound effects in that order.
     */
    private synchronized void bindAllServices()
    {
        bindAudioService();
        bindVoiceService();
        bindFxService();
    }

    private synchronized void unbindAllServices()
    {
        unbindAudioService();
        unbindVoiceService();
        unbindFxService();
    }

    /**
     * Only connected services are paused; a bind still in progress will start playing when it
     * connects.
     */
    private synchronized void pauseAllServices()
    {
        if(audioService != null) audioService.pausePlay();
        if(voiceService != null) voiceService.pausePlay();
        if(fxSoundService != null) fxSoundService.pausePlay();
    }

    /**
     * Seeks each connected service to the player's render time in milliseconds (12.345 s gives
     * 12345) and passes whether the player is playing. Operation 0 then binds or restarts all
     * services, 1 pauses them, and any other value, -1 in every caller, only repositions them.
     */
    private synchronized void syncServices(int operation)
    {
        //sync the audio position with the video
        if(audioService != null) audioService.seekTo( (int)(player.getRenderTime() * 1000),player.isPlaying());
        if(voiceService != null) voiceService.seekTo( (int)(player.getRenderTime() * 1000),player.isPlaying());
        if(fxSoundService != null) fxSoundService.seekTo( (int)(player.getRenderTime() * 1000),player.isPlaying());

        switch(operation)
        {
            case 0: // start playback
                bindAllServices();
                break;
            case 1: // pause playback
                pauseAllServices();
                break;
            default: // just change the position
                break;
        }
    }

    /************************************************************************************************/
    /**
     * 停止播放音频
     * 暂停播放视频
     */
    @Override
    protected void onPause() {
        // Remembers whether playback was running, pauses player and services, deactivates the
        // player, and releases it when the activity is finishing.
        super.onPause();

        Logger.logInfo("VIDEOEDIT", "EditorPreviewActivity onPause");

        resumed = false;

        if (player != null && player.isPlaying()) {
            wasPlayingOnPause = true;
            player.pause();
            player.pauseVideo();
            pauseAllServices();
        } else {
            wasPlayingOnPause = false;
        }
        if (player != null) {
            player.setActive(false);

            if (isFinishing()) {
                player.release();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo(TAG, "onResume=====");

        // Playback resumes 800 ms after returning; services are bound again because onStop unbound
        // them, and the connection callbacks position them from the render time.
        if (wasPlayingOnPause) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (player != null) {
                        player.play();
                        player.startVideo();
                    }
                    bindAllServices();
                }
            }, 800);
        }

        // The player is reactivated right away, even when playback is not restarted.
        if (player != null) {
            player.setActive(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        SystemRuntimeInfo.logMemoryInfo("EditorActivity onStop before:");

        Logger.logInfo("VIDEOEDIT", "EditorActivity onStop");

        // Services are unbound on every stop, so audio cannot keep playing while the screen is
        // hidden.
        unbindAllServices();

        Logger.logInfo("ClearVideoPath", "EditorActivity.onStop");

        SystemRuntimeInfo.logMemoryInfo("EditorActivity onStop after:");
    }

    /**
     * For intent media, refits the render size from the clips using the same rules as onCreate. It
     * then always rebuilds the player: it releases the old one, resets FxManager, creates a new
     * VideoPlayer reporting to messageHandler, and installs its view at the fitted size. Finally
     * it positions the player at the editor's time and clip, creates the timeline and queues the
     * prepare message.
     */
    private void changeGlViewSize() {
        if (isNewMedia) {
            int[] glPosition = calculateGlSize();
            int clipType = glPosition[0];
            glWidth = glPosition[1];
            glHeight = glPosition[2];

            // Same aspect-fit as onCreate, applied to the size calculateGlSize derived from the
            // clips.
            if (glWidth > glHeight) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if ((glHeight * screenWidth / glWidth) > screenHeight) {
                    glWidth = glWidth * screenHeight / glHeight;
                    glHeight = screenHeight;
                } else {
                    glHeight = glHeight * screenWidth / glWidth;
                    glWidth = screenWidth;
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (glWidth * screenHeight / glHeight > screenWidth) {
                    glHeight = glHeight * screenWidth / glWidth;
                    glWidth = screenWidth;
                } else {
                    glWidth = glWidth * screenHeight / glHeight;
                    glHeight = screenHeight;
                }
            }

        }

        /*-------------------初始化播放器-------------------*/
        if (player != null) {
            // remove gl view from viewers and delete corresponding object

            if (glContainer != null) {
                glContainer.removeView(player.getView());
            }

            player.release();
            player = null;
        }
        FxManager.initFxManager();
        // The timeline is cleared here, so the block below always runs and builds a new one for
        // the new player.
        timeline = null;

        //创建新播放器
        player = new VideoPlayer(EditorPreviewActivity.this, messageHandler);

        RelativeLayout.LayoutParams renderViewLp = new RelativeLayout.LayoutParams( glWidth, glHeight);
        player.getView().setLayoutParams(renderViewLp);
        FxManager.setScreenSize(glWidth, glHeight);

        player.getView().setVisibility(View.VISIBLE);
        glContainer.removeAllViews();
        glContainer.addView(player.getView());
        glContainer.setVisibility(View.VISIBLE);

        if (timeline == null) {
            player.setRenderTime(editorRenderTime);
            // The clip range runs from the editor's clip to the last clip; with an empty project
            // its end is -1.
            player.setClipRange(editorClipIndex, mediaDatabase.getClipArray().size() - 1);
            timeline = new ClipTimeline(this, player, messageHandler);

            //设置mediaDatadase中的各个media文件,准备各个clip
            Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "changeGlViewSizeDynamic");
            // The message is queued, so it is handled after onWindowFocusChanged returns, by which
            // time mediaLoaded is already true.
            Message msg = new Message();
            msg.what = 8;
            messageHandler.sendMessage(msg);

            // Posted after the prepare message, so the total duration is read from the timeline
            // only once it has been prepared.
            messageHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (timeline.getMediaData() != null) {
                        //获取总时间
                        totalTime = timeline.getMediaData().getTotalDuration();
                        totalTimeText.setText(SystemUtility.getTimeMinSecNoMilliFormt((int) (totalTime * 1000)) + "");
                        Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "changeGlViewSizeDynamic--->" + totalTime);
                    }
                }
            });

        }

    }

    /**
     * Returns {clipType, width, height}. It first picks a video mode, then a size from that mode
     * and the clip dimensions, clamps the size to the screen, and finally lets a theme or a title
     * fold override the aspect. Without a project or a clip list it returns the current size with
     * clip type 0.
     */
    private int[] calculateGlSize(){

        if(mediaDatabase == null){
            return new int[]{0, glWidth, glHeight};
        }

        ArrayList <MediaClip> editList = mediaDatabase.getClipArray();
        if(editList == null){
            return new int[]{0, glWidth, glHeight};
        }

        int glWidth = this.glWidth;
        int glHeight = this.glHeight;

        // getClipType yields the clip type, the list of scaled clip sizes and whether any clip is
        // an image, in that order.
        Object[] types = mediaDatabase.getClipType();
        int clipType = (int) types[0];
        ArrayList<DimensionInfo> clipScaledSizes = (ArrayList<DimensionInfo>) types[1];
        hasImageClips = (boolean) types[2];

        int videoMode = mediaDatabase.videoMode;
        // no video mode chosen yet, or a theme is applied: derive the mode from the clip types
        if (mediaDatabase.videoMode == -1
                || (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase
                .getFxThemeU3DEntity().fxThemeId > 1)) {
            // Clip types 0 and 1 map to mode 0, 2 to mode 2 and 3 to mode 1; any other type keeps
            // the stored mode.
            switch (clipType) {
                case 0:
                    videoMode = 0;
                    break;
                case 1:
                    videoMode = 0;
                    break;
                case 2:
                    videoMode = 2;
                    break;
                case 3:
                    videoMode = 1;
                    break;
                default:
                    break;
            }
        }
        // The derived mode is stored back only when there is no theme or its id is 0 or below.
        if (mediaDatabase.getFxThemeU3DEntity() == null
                || mediaDatabase.getFxThemeU3DEntity().fxThemeId <= 0) {
            mediaDatabase.videoMode = videoMode;
        }
        System.out.println("videoMode:" + mediaDatabase.videoMode);

        switch (videoMode) {
            case 0:
                // Clip type 2 gets a 16:9 box at screen width, e.g. 1080 wide gives 1080*9/16 =
                // 607 high.
                if (clipType == 2) {
                    glWidth = screenWidth;
                    glHeight = (screenWidth * 9) / 16;
                } else {
                    FxConfig.smartVideoSize = true;
                    glWidth = fixedWidth;

                    if (clipScaledSizes.size() != 0) {
                        int index = 0;
                        // pick the widest unrotated clip
                        float rm = 0f;
                        // Picks the widest unrotated clip with a known width; if none qualifies,
                        // entry 0 is used.
                        for (int i = 0; i < clipScaledSizes.size(); i++) {

                            DimensionInfo sc = clipScaledSizes.get(i);

                            if ((sc.width != 0) && (0 == sc.angle)) {
                                float rt = (sc.width * 1.0f) / sc.height;
                                if (rt > rm) {
                                    rm = rt;
                                    index = i;
                                }
                            }
                        }


                        DimensionInfo sc = clipScaledSizes.get(index);
                        rotationMode = -1;

                        // Height follows that clip's aspect: fixedWidth 1080 and a 1920x1080 clip
                        // give 1080*1080/1920 = 607.
                        if (sc.width != 0) {
                            glHeight = (glWidth * sc.height)
                                    / sc.width;
                        } else {
                            glHeight = glHeight;
                        }
                    }
                }
                break;
            case 1:
                // Mode 1 is a square with the screen width as its side, and the output size is
                // fixed.
                glHeight = screenWidth;
                FxConfig.smartVideoSize = false;
                FxConfig.fixedOutputSize = true;
                glWidth = glHeight;
                break;
            case 2:

                FxConfig.smartVideoSize = true;

                glWidth = this.glWidth;
                glHeight = fixedHeight;

                // Mode 2 keeps fixedHeight and takes the width from the widest clip, rotated or
                // not: fixedHeight 1080 and a 1280x720 clip give 1080*1280/720 = 1920, which the
                // clamp below cuts to the screen width.
                if (clipScaledSizes.size() != 0) {
                    int index = 0;
                    // pick the widest clip
                    float rm = 0f;
                    for (int i = 0; i < clipScaledSizes.size(); i++) {

                        DimensionInfo sc = clipScaledSizes.get(i);

                        if (sc.height != 0) {
                            float rt = (sc.width * 1.0f) / sc.height;
                            if (rt > rm) {
                                rm = rt;
                                index = i;
                            }
                        }
                    }

                    DimensionInfo sc = clipScaledSizes.get(index);
                    rotationMode = -1;

                    if (sc.width != 0) {
                        glWidth = (glHeight * sc.width)
                                / sc.height;
                    } else {
                        glWidth = glWidth;
                    }
                }
                break;
            default:
                break;
        }//switch

        // limit the size to the screen
        if(glWidth > screenWidth){
            glWidth = screenWidth;
        }
        if(glHeight > screenHeight){
            glHeight = screenHeight;
        }
        // A theme id above 1 forces screen width with 16:9 for ratios above 14/9 and 4:3
        // otherwise: 1080x607 has ratio 1.78, so the height becomes 1080*9/16 = 607.
        if (mediaDatabase.getFxThemeU3DEntity() != null
                && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1) {
            float ra = ((float)glWidth) / glHeight;
            glWidth = screenWidth;
            if (!(ra <= 10.0 / 9.0) && !(ra <= 14.0 / 9.0)) {
                glHeight = (int) (glWidth * 9.0 / 16.0);
                FxConfig.fixedOutputSize = true;
            } else {
                glHeight = (int) (glWidth * 3.0 / 4.0);
                FxConfig.fixedOutputSize = true;
            }
        } else if(mediaDatabase.squareModeEnabled == false && mediaDatabase.videoMode != 1
                && mediaDatabase.titleEntity != null && mediaDatabase.titleEntity.foldSize > 0) {

            float ra = ((float)glWidth) / glHeight;
            glWidth = screenWidth;

            if( mediaDatabase.titleEntity.foldSize == 1 && (glWidth != glHeight) ){
                FxConfig.fixedOutputSize = true;
                glHeight = glWidth;
            } else if (ra <= 10.0 / 9.0) {
                FxConfig.fixedOutputSize = true;
                glHeight = glWidth;
            } else if (ra <= 14.0 / 9.0) {
                FxConfig.fixedOutputSize = true;
                File f = new File( mediaDatabase.titleEntity.themeFilePath + "4"  );
                glHeight = f.isDirectory() == false ? glWidth : (int) (glWidth * 3.0 / 4.0);
            } else {
                glHeight = (int) (glWidth * 9.0 / 16.0);
                FxConfig.fixedOutputSize = true;

                File f = new File( mediaDatabase.titleEntity.themeFilePath + "16"  );
                if( f.isDirectory() == false ){
                    glHeight = glWidth;
                }
            }
        }

        System.out.println("after videoMode:" + mediaDatabase.videoMode);
        return new int[]{clipType, glWidth, glHeight};

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.logInfo(TAG, "onWindowFocusChanged==============" + hasFocus);
        // Runs on every focus change, but the player is built only on the first one, once the
        // window exists and the layout has a size.
        resumed = true;

        if (layoutPending) {
            layoutPending = false;

            // Both fixed lengths take the fitted width, so calculateGlSize bases modes 0 and 2 on
            // the same value.
            fixedHeight = glWidth;
            fixedWidth = glWidth;

            changeGlViewSize();

            mediaLoaded = true;
            // After 800 ms, if the editor's clip is a video, the decoder is seeked to its trim
            // start plus the offset into the clip: with a trim start of 2000, a clip starting at
            // 5.0 s and an editor time of 7.5 s, the seek goes to 2000 + 2500 = 4500.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaClip mcClip = mediaDatabase.getClip(editorClipIndex);
                    if (player != null && mcClip != null && mcClip.mediaType == VideoEditData.VIDEO_TYPE) {

                        float curTime = timeline.getClipStartTime(editorClipIndex);
                        player.seekVideo(mcClip.getTrimStartTime() + (int)((editorRenderTime - curTime) * 1000));
                    }

                    currentTimeText.setText(SystemUtility.getTimeMinSecNoMilliFormt((int) (editorRenderTime * 1000)));
                }
            }, 800);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player may already be gone when the edit action released it; services are unbound
        // and the static pin state is cleared either way.
        if (player != null) {
            // remove gl view from viewers and delete corresponding object

            if (glContainer != null) {
                glContainer.removeView(player.getView());
            }

            player.release();
            player = null;
        }

        unbindAllServices();

        Logger.logInfo("ClearVideoPath", "EditorActivity.onDestroy");

        MediaPin.clear();
    }


    /************************************************************************************************/
    private boolean mediaLoaded = false;
    /**
     * Filled from getClipType in calculateGlSize.
     */
    private boolean hasImageClips;

    boolean seekInProgress = false;

    /**
     * Handles the playback state messages sent by the player and the seek bar.
     */
    final Handler messageHandler = new Handler() {
        // Every message is dropped until both the player and the timeline exist.
        @Override
        public void handleMessage(Message msg) {

            if (player == null || timeline == null)
                return;

            switch (msg.what) {

                case 26: { // FX_STATE_PLAY_VIDEO_PREPARED

                    boolean state = msg.getData().getBoolean("state");

                    // A repeat prepare is skipped when no seek is pending, the position has not
                    // moved since the last prepare and the message's state flag is false.
                    if (!needSeekVideo && preparedTime == fxPlayCurTime && !state) {
                        Logger.logInfo("Seek", "prepared: break; fx_play_cur_time:" + fxPlayCurTime);
                    } else {
                        preparedTime = fxPlayCurTime;

                        int tmpClipIndex = timeline.getClipIndexByTime(player.getRenderTime());

                        ArrayList<MediaClipEntity> videoTrackClipArray = timeline.getMediaData().getClipList();

                        Logger.logInfo("ClearVideoPath", "EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED tmp_cur_clip_index:" + tmpClipIndex);
                        if (videoTrackClipArray != null) {

                            MediaClipEntity clipCur1 = videoTrackClipArray.get(tmpClipIndex);
                            if (clipCur1.type != MediaType.Image) {

                                // Position inside the clip's source in seconds: a timeline
                                // position of 12.0, clip start 10.0 and trim 1.5 give 3.5, sent as
                                // 3510 ms.
                                float local_time = fxPlayCurTime - clipCur1.gVideoClipStartTime + clipCur1.trimStartTime;

                                Logger.logInfo("Seek", "prepared: fx_play_cur_time:" + fxPlayCurTime + " clipCur1.gVideoClipStartTime:" + clipCur1.gVideoClipStartTime + " clipCur1.trimStartTime:" + clipCur1.trimStartTime);
                                Logger.logInfo("Seek", "prepared: local_time:" + local_time + " needSeekVideo:" + needSeekVideo);

                                // The decoder is seeked only for trimmed clips or a pending seek,
                                // and only past 0.1 s unless a seek is pending; the pending flag
                                // is cleared either way.
                                if (clipCur1.trimStartTime > 0 || needSeekVideo) {
                                    if (local_time > 0.1 || needSeekVideo) {

                                        messageHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                Logger.logInfo("Seek", "seekVideo EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED 2: ~");

                                                if (player != null) {
                                                    player.seekVideo((int) (local_time * 1000) + 10);
                                                }
                                            }

                                        }, 0);
                                    }

                                    needSeekVideo = false;

                                }
                                // Both runnables are posted with no delay, so the seek is queued
                                // before the video starts.
                                messageHandler.postDelayed(new Runnable() {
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
                    break;
                }
                case 27: { // FX_STATE_PLAY_VIDEO_SEEK_COMPLETE
                    if (currentClipIndex < 0)
                        currentClipIndex = timeline.getClipIndexByTime(player.getRenderTime());

                    int curTimeSeekComplete = msg.getData().getInt("cur_time_seek_complete");

                    ArrayList<MediaClipEntity> videoTrackClipArray = timeline.getMediaData().getClipList();
                    if (videoTrackClipArray != null) {

                        if (currentClipIndex >= videoTrackClipArray.size()) {
                            currentClipIndex = timeline.getClipIndexByTime(player.getRenderTime());

                        }

                        // Converts the decoder's finished seek position back to timeline time:
                        // 4500 ms in a clip trimmed at 2.0 s that starts at 10.0 s gives 10 + (4.5
                        // - 2.0) = 12.5 s, which is written to the log.
                        float trim_start_time = videoTrackClipArray.get(currentClipIndex).trimStartTime;
                        float old_time_float = curTimeSeekComplete / (1000 * 1f);
                        float new_time_float = timeline.getClipStartTime(currentClipIndex) + (old_time_float - trim_start_time);

                        Logger.logInfo("Seek", "seek FX_STATE_PLAY_VIDEO_SEEK_COMPLETE seek_complete=" + curTimeSeekComplete  + " trimStartTime=" + trim_start_time + " new_time_float=" + new_time_float);

                    }
                    break;
                }

                case 0: { // FX_STATE_PLAY_VIDEO_PLAY_COMPLETE

                    // End of playback pauses as a user tap would, so the play icon and controls
                    // stay, then rewinds project, seek bar, services and player to zero.
                    playbackStopped = true;

                    togglePlay(true,true,false);

                    fxPlayCurTime = 0.0f;

                    currentClipIndex = NO_INDEX;
                    setCurrentClip(0, true);
                    seekBar.setProgress(0.0f);

                    if (audioService != null) audioService.seekTo(0, false);
                    if (voiceService != null) voiceService.seekTo(0, false);
                    if (fxSoundService != null) fxSoundService.seekTo(0, false);

                    player.resetPlayback();
                    break;
                }

                case 3: { // FX_STATE_PLAY_UPDATE_CURRENT_TIME

                    Bundle dataCurTime = msg.getData();

                    // Times arrive in seconds; the services get the player's render time in
                    // milliseconds, and the music service also syncs against the timeline.
                    fxPlayCurTime = dataCurTime.getFloat("cur_time");
                    totalTime = dataCurTime.getFloat("total_time");

                    if (player != null) {
                        curTimeMs = (int) (1000 * player.getRenderTime());
                        if (audioService != null) {
                            audioService.updatePosition(curTimeMs);
                            audioService.syncTimeline( timeline, curTimeMs);
                        }

                        if (voiceService != null) {
                            voiceService.updatePosition(curTimeMs);
                        }

                        if (fxSoundService != null) {
                            fxSoundService.updatePosition(curTimeMs);
                        }

                        // Within 50 ms of the end the total is shown: with a total of 10.0 and a
                        // position of 9.97, 30 ms remain, so the total is displayed.
                        if ((totalTime - fxPlayCurTime) * 1000 < 50) {
                            currentTimeText.setText(SystemUtility.getTimeMinSecNoMilliFormt( (int) ((totalTime) * 1000)));
                        } else {
                            currentTimeText.setText(SystemUtility.getTimeMinSecNoMilliFormt((int) (fxPlayCurTime * 1000)));
                        }

                        seekBar.setMax(totalTime);
                        seekBar.setProgress(fxPlayCurTime);

                         /*-----------------------video clip-----------------------*/
                        Integer index = Integer.valueOf(timeline.getClipIndexByTime(fxPlayCurTime));

                        timeline.setNeedUpdate(false);

                        // update the current clip only when the clip changes
                        if (currentClipIndex != index) {

                            Logger.logInfo("ClearVideoPath", "EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_UPDATE_CURRENT_TIME cur_clip_index:" + currentClipIndex + "index:" + index + "fx_play_cur_time:" + fxPlayCurTime);

                            if (currentClipIndex == NO_INDEX)
                                setCurrentClip(index, false);
                            else
                                setCurrentClip(index, true);

                            ArrayList<MediaClipEntity> originVideoTrackArr = timeline.getMediaData().getClipList();
                            if (currentClipIndex >= 0 && originVideoTrackArr != null && originVideoTrackArr.size()-1 >= currentClipIndex
                                    && index >= 0 && originVideoTrackArr.size()-1 >= index) {

                                MediaClipEntity clipCur1 = originVideoTrackArr.get(currentClipIndex);
                                MediaClipEntity clipNext1 = originVideoTrackArr.get(index);

                                // Leaving a video clip for an image clip stops the decoder and
                                // clears its file path.
                                if (clipCur1.type == MediaType.Video && clipNext1.type == MediaType.Image) {
                                    player.stopVideo();
                                    player.resetVideoFilePath();

                                } else if (clipCur1.type == MediaType.Image && clipNext1.type == MediaType.Video) {
                                }
                            }

                            currentClipIndex = index;
                        }
                        Logger.logInfo("handler", "index:" + index);
                    }

                    break;
                }
                case 5: { // FX_STATE_PLAY_DRAG_PROGRESS

                    Bundle bundle = msg.getData();
                    player.setPlayMode(-1);
                    // Drags update the position and services at once, but clip switching and
                    // decoder seeks wait for the "up" release.
                    fxPlayCurTime = (Float) msg.obj;
                    int total_time = (int) (totalTime * 1000);

                    int cur_time = (int) (fxPlayCurTime * 1000);

                    Logger.logInfo("Seek", "mag: curTime==0");

                    // Positions below a fiftieth of the total snap to zero by integer division:
                    // total 100000 ms and position 1500 ms give 66, so it snaps; 2500 ms gives 40
                    // and stays.
                    if (cur_time != 0) {
                        int mag = total_time / cur_time;
                        Logger.logInfo("Seek", "mag:" + mag);

                        if(mag >= 50)
                            fxPlayCurTime = 0;
                    } else
                        Logger.logInfo("Seek", "mag: curTime==0");

                    currentTimeText.setText(SystemUtility.getTimeMinSecNoMilliFormt((int) fxPlayCurTime * 1000));

                    float last_play_time = player.getRenderTime();

                    player.setRenderTime(fxPlayCurTime);
                    // assure audio latches to sync
                    syncServices(-1);

                    Logger.logInfo("EDITORACTIVITY", "last_play_time:" + last_play_time + ",fx_play_cur_time:" + fxPlayCurTime);

                    if (! bundle.getString("state").equals("move")){
                        Integer index = Integer.valueOf(timeline.getClipIndexByTime(fxPlayCurTime));

                        ArrayList<MediaClipEntity> videoTrackClipArray = timeline.getMediaData().getClipList();
                        if (videoTrackClipArray != null) {

                            if (currentClipIndex < 0)
                                currentClipIndex = timeline.getClipIndexByTime(player.getRenderTime());
                            int videoTrackSize = videoTrackClipArray.size();
                            if (currentClipIndex < videoTrackSize && index < videoTrackSize) {
                                MediaClipEntity clipCur = videoTrackClipArray.get(currentClipIndex);
                                MediaClipEntity clipNext = videoTrackClipArray.get(index);
                                if (bundle.getInt("state") == 2) {
                                    if (player != null)
                                        player.setSeeking(true);
                                } else {
                                    messageHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (player != null)
                                                player.setSeeking(false);
                                        }
                                    }, 200);
                                }

                                Logger.logInfo("EDITORACTIVITY", "cur_clip_index:" + currentClipIndex + ",index:" + index + "clipCur.type=" + clipCur.type.toString());
                                // On release within the same video clip, the decoder seeks
                                // straight to the clip-local time; moving from a video to an image
                                // stops the decoder.
                                if (currentClipIndex != index && clipCur.type == MediaType.Video
                                        && clipNext.type == MediaType.Image) {
                                    player.stopVideo();

                                } else if (currentClipIndex == index && clipCur.type == MediaType.Video) {
                                    float trim_start_time = clipCur.trimStartTime;
                                    float local_time = fxPlayCurTime - clipCur.gVideoClipStartTime + trim_start_time;

                                    Logger.logInfo("Seek", "seek FX_STATE_PLAY_DRAG_PROGRESS seekTime=" + local_time);

                                    player.seekVideo((int) (local_time * 1000));
                                }

                                // A release on another clip stops the static video, then either
                                // resets the decoder path with needSeekVideo set, so
                                // VIDEO_PREPARED seeks it, or renders the image clip.
                                if (currentClipIndex != index) {
                                    Logger.logInfo("ClearVideoPath", "FX_STATE_PLAY_DRAG_PROGRESS cur_clip_index:" + currentClipIndex + " index" + index);


                                    MediaPin.stopVideoStatic();
                                    if (clipNext.type == MediaType.Video) {
                                        if (bundle.getString("state").equals("up")) {
                                            needSeekVideo = true;
                                            Logger.logInfo("ClearVideoPath", "FX_STATE_PLAY_DRAG_PROGRESS MyView.resetVideoFilePath");
                                            player.resetVideoFilePath();
                                        }
                                    } else
                                        player.renderImage();
                                    currentClipIndex = index;
                                    setCurrentClip(index, true);
                                }

                                Logger.logInfo("handler", "index:" + index);
                            }
                        }
                    }
                    break;
                }

                case 8: { // FX_STATE_PLAY_RESET_MEDIABASE
                    // Hands the project to the timeline and prepares it; 800 ms later, if playing,
                    // it binds the services and starts with _passive set, then sets loadPlayReset
                    // so back can leave.
                    if (mediaLoaded) {
                        timeline.setMediaDatabase(mediaDatabase);
                        timeline.prepare(true, 0);
                        player.setPlayMode(1);

                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (playing) {
                                    bindAllServices();

                                    if (player != null && !player.isPlaying()) {
                                        togglePlay(player.isPlaying(),true,true);
                                    }
                                }
                                loadPlayReset = true;
                            }
                        }, 800);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * An index the project cannot select falls back to clip 0; with saveCurrent false the services
     * are also repositioned to the render time.
     */
    public void setCurrentClip(int index, boolean saveCurrent) {
        mediaDatabase.setCurrentClip(index);

        currentClip = mediaDatabase.getCurrentClip();

        if (currentClip == null) {
            mediaDatabase.setCurrentClip(0);
            currentClip = mediaDatabase.getCurrentClip();
        }
        if (!saveCurrent){
            syncServices(-1);
        }

        mediaDatabase.isExecution = true;

    }

    /**
     * 升级到4K视频提示框
     */
    public void show4kUpgradeDialog(){
        Logger.logInfo("dev", "EDITOR_ACTIVITY_ACTION_4KVIDEO_PRO_SHOW");
        // Marks the dialog as shown so onCreate keeps the activity alive under it; the OK button
        // starts the purchase with a tracking string, while cancel or any key press opens the home
        // screen.
        upgradeOffered = true;

        final String okText = getString(R.string.setting_purchase);

        Dialog dialog = DialogUtils.createTipDialogWithKey(this
                , getString(R.string.choose_4k_buypro_title)
                , getString(R.string.choose_4k_buypro_content)
                , true
                , false
                , new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("dev", "EDITOR_ACTIVITY_ACTION_4KVIDEO_PRO_BUY");
                VideoEditorApplication.startPurchase(EditorPreviewActivity.instance, "utm_source%3Deditor4kbanner%26utm_medium%3Deditorbanner");
            }
        }
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoEditorApplication.openHome(EditorPreviewActivity.this);
                    }
                }
                , new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        VideoEditorApplication.openHome(EditorPreviewActivity.this);
                        // Returning false leaves the key event to the dialog's default handling
                        // after home is opened.
                        return false;
                    }
                }
                , false
        );
        ((Button)dialog.findViewById(R.id.bt_dialog_ok)).setText(okText); //设置ok按钮的文字

        ((Button)dialog.findViewById(R.id.bt_dialog_cancel)).setTextColor(getResources().getColor(R.color.bt_dialog_cancel_color));

    }

    /**
     * Opens the home screen and returns false so load paths can return its result directly.
     */
    private boolean exitToHome(){
        VideoEditorApplication.openHome(this);
        return false;
    }

}
