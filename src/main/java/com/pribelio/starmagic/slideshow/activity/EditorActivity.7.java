package com.pribelio.starmagic.slideshow.activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.PopupWindowHelper;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.view.HorizontalListView;
import hl.productor.view.VideoPlayer;
import java.util.ArrayList;
import java.util.List;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

/**
 * Editor screen: wires the toolbox tabs, the effect lists, the seek bar and the player controls
 * around a single VideoPlayer and its ClipTimeline.
 */
public class EditorActivity extends BaseActivity implements
        View.OnTouchListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, MaterialDownloadListener {
    /**
     * Static, so each init() overwrites these for every user of EditorActivity.screenWidth /
     * screenHeight.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static Context appContext;
    public static int[] backgroundOptionLabels = new int[]{
            R.string.music_preload_loacal,
            R.string.effectnone
    };
    public static int optimumMode = 0;

    int glWidth, glHeight;
    private RelativeLayout editorContainer;
    private HorizontalListView clipListView;
    private HorizontalListView filterListView;
    private SlidingFxAdapter filterAdapter;
    private HorizontalListView advanceList;
    private String loadType;
    private RadioGroup toolboxGroup;
    private ImageView navIndicator;
    private RelativeLayout floatContainer;
    private LinearLayout bottomBar;
    private RelativeLayout playerContainer;
    private RelativeLayout editorLayout;
    private MSeekbarNew progressSeekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private Button playButton;
    private Button actionButton;
    private Button muteButton;
    private Button exportButton;
    private boolean fullscreenLaunched;
    private Handler delayHandler;
    private HorizontalListView effectListView;
    private Button addButton;
    private boolean resumeAfterSeek;
    private boolean isMuted;
    private RadioButton editRadio;
    private RadioButton musicRadio;
    private RadioButton editRadio2;
    private RadioButton radioFour;
    private Toolbar toolbar;
    private int indicatorOffset;
    private VideoPlayer player;
    private int cropIndex;
    private ClipTimeline playerController;
    private MediaDatabase mediaDatabase;
    private boolean hasWindowFocus;
    private boolean clickSuppressed;
    Dialog watermarkDialog;
    private int selectedFxIndex;
    private boolean exportEnabled;
    boolean backgroundExport;
    boolean isEnabled;
    private int clickSkipCount;
    int row;
    final Handler uiHandler;
    boolean initialized;
    private boolean clipChanged;
    private boolean isEnabled2;
    int columnIndex;
    TextView batchTextView;
    boolean previewFlag;
    boolean stateFlag;

    /**
     * Only message types 6 through 9 refresh the material lists; every other type is ignored.
     */
    private class EditorMessageListener implements MessageListener {
        @Override
        public void onMessage(MessageEnvelope envelope) {
            switch (envelope.getType()) {
                case 6:
                case 7:
                case 8:
                case 9:
                    EditorActivity.this.refreshMaterialLists();
                    break;
                default:
                    break;
            }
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
        clipListView = (HorizontalListView) findViewById(R.id.ln_editor_music);
        advanceList = (HorizontalListView) findViewById(R.id.ln_editor_advance);
        initMusicViews();
        initSettingsViews();
        effectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EditorActivity.this.onThemeItemClick(parent, view, position, (long) id);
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
        clipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EditorActivity.this.onMusicItemClick(parent, view, position, (long) id);
            }
        });
        advanceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleToolClick(parent, view, position, (long) id);

            }
        });

        navIndicator = (ImageView) findViewById(R.id.editor_nav_indicator);
        // the indicator spans one of the four toolbox tabs
        int width = getResources().getDisplayMetrics().widthPixels / 4;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) navIndicator.getLayoutParams();
        lp.width = width;
        navIndicator.setLayoutParams(lp);


        toolboxGroup = (RadioGroup) findViewById(R.id.toolbox_group);
        editRadio = (RadioButton) findViewById(R.id.toolbox_theme);
        musicRadio = (RadioButton) findViewById(R.id.toolbox_preset_music);
        radioFour = (RadioButton) findViewById(R.id.toolbox_setting);
        editRadio2 = (RadioButton) findViewById(R.id.toolbox_edit);

        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
        radioFour.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
        editRadio.setTextColor(appContext.getResources().getColor(R.color.theme_color));
        editRadio2.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
        toolboxGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // tab is the position of the checked child in toolboxGroup and drives the
                // indicator slide. It differs from the selectToolTab argument: theme is tab 0 /
                // tool 0, music 1 / 2, edit 2 / 3, setting 3 / 8.
                int tab = 0;
                // Every tab change clears isEnabled2, and the play button clears it too.
                isEnabled2 = false;
                switch (checkedId) {
                    case R.id.toolbox_theme:
                        editRadio.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        radioFour.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        editRadio2.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        selectToolTab(0, true);
                        Logger.logInfo("cxs", "CLICK_EDITOR_SCREEN_THEME");
                        break;
                    case R.id.toolbox_preset_music:
                        editRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        radioFour.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        editRadio2.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        selectToolTab(2, true);
                        tab = 1;
                        break;
                    case R.id.toolbox_edit:
                        tab = 2;
                        editRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        radioFour.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        editRadio2.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        selectToolTab(3, true);
                        Logger.logInfo("cxs", "CLICK_EDITOR_SCREEN_ADVACNE");
                        break;
                    case R.id.toolbox_setting:
                        tab = 3;
                        editRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        radioFour.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        editRadio2.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        selectToolTab(8, true);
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
                        player.stopAudio();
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
                        intent.putExtra("editorClipIndex", playerController.getClipIndex(currentTime));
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
                        player.stopAudio();
                        pauseAllServices();
                    }
                    // Playback rewinds to 0 so the rebuilt sound setup applies from the start.
                    player.setRenderTime(0.0f);
                    player.requestRender();

                    // When muting, each sound's musicset_video is set to 0. The first entry's
                    // nonzero value is saved in cropIndex beforehand, and unmuting writes
                    // cropIndex back to every entry. If no nonzero value was ever seen, unmuting
                    // restores the previous cropIndex, which starts at 0.
                    ArrayList<SoundEntity> musics = mediaDatabase.getSoundList();
                    if (musics != null && musics.size() > 0) {
                        int themeMusicset = musics.get(0).musicset_video;
                        if (themeMusicset != 0) {
                            cropIndex = themeMusicset;
                        }
                        for (int i = 0; i < musics.size(); i++) {
                            SoundEntity music = musics.get(i);
                            if (!muteButton.isSelected()) {
                                music.musicset_video = 0;
                            } else {
                                music.musicset_video = cropIndex;
                            }
                        }
                    }

                    // The voice list goes through the same save and restore. Because it runs
                    // second, a nonzero first voice entry overwrites the cropIndex taken from the
                    // music list.
                    List recordSounds = mediaDatabase.getVoiceList();
                    if (recordSounds != null && recordSounds.size() > 0) {
                        int themeMusicset = ((SoundEntity) recordSounds.get(0)).musicset_video;
                        if (themeMusicset != 0) {
                            cropIndex = themeMusicset;
                        }
                        for (int i = 0; i < recordSounds.size(); i++) {
                            SoundEntity music = (SoundEntity) recordSounds.get(i);
                            if (!muteButton.isSelected()) {
                                music.musicset_video = 0;
                            } else {
                                music.musicset_video = cropIndex;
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
                            playerController.refreshSounds(mediaDatabase);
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
                    // Starting or stopping from the play button clears clipChanged and isEnabled2.
                    // The button is hidden and disabled for delay_response_time to avoid a double
                    // toggle.
                    clipChanged = false;
                    isEnabled2 = false;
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
                        startPlayback();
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
}
