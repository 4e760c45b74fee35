/*
 * Sets up the slideshow editor screen. init() finds the views, makes the preview area a square as
 * wide as the screen, and wires the bottom tab group, the theme, filter, music and tool lists, the
 * timeline seek bar, and the play, mute and fullscreen buttons. Several handlers first check that
 * player is non-null, and some also check clickLocked, before acting on player and on the shared
 * mediaDatabase and batchDurationHelper. Seek bar touches become messages on mainHandler tagged
 * UPDATE_DRAG_CUR_TIME with a "state" of 1 or 2. StateChangeListener refreshes the theme adapter
 * when it receives message keys 6 to 9.
 */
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.PopupWindowHelper;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.view.HorizontalListView;
import hl.productor.view.VideoPlayer;
import java.util.ArrayList;
import java.util.List;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

/**
 * Receives touch, seek bar and material-download callbacks. The fields below hold the views found
 * in init() and the playback flags shared between its listeners.
 */
public class EditorOldActivity extends BaseActivity implements
         OnTouchListener,OnSeekBarChangeListener,MaterialDownloadListener {
    private RadioGroup mBackgroundGroup;
    private RadioButton changeResolutionButton;
    private RadioButton musicRadio;
    private RadioButton editRadioButton;
    private RadioButton addMaterialButton;
    private VideoPlayer player;
    private RelativeLayout editorContainer;
    /**
     * init() sets its width to a quarter of the screen width, so the indicator covers one of the
     * four bottom tabs.
     */
    private ImageView coverImage;//底部按钮条顶部的移动条

    private RelativeLayout bottomBar;
    private LinearLayout bottomBar2;    //存放底部按钮条
    private HorizontalListView themeList;      //第一个标签内的主题列表
    private HorizontalListView filterList; //第2个标签内的滤镜列表
    private HorizontalListView advanceList; //第4个标签内的高级设置列表
    private HorizontalListView fxList;         //音乐列表

    private SlidingFxAdapter filterAdapter;//第2个标签内的滤镜列表的Adapter


    public static Intent launchIntent = null;



    /**
     * While true, filter taps are ignored and fullscreen taps only advance clickCount until the
     * lock releases itself.
     */
    private boolean clickLocked;
    boolean forceRefresh;
    private boolean exportEnabled;

    Dialog progressDialog2;

    public static int previewWidth = 0;
    private int curTimeMs;

    private VoiceClipService voiceService;

    private RelativeLayout previewContainer;

    float touchStartX;

    float dragY;

    private RelativeLayout playbackBar;

    private boolean isDragging;

    private TextView startTimeText;

    private TextView endTimeText;

    private MSeekbarNew timelineSeekBar;

    /**
     * Set when a seek bar drag begins while the player is playing, recording that the drag
     * interrupted playback.
     */
    private boolean isSeeking;

    private Button watermarkButton;

    private Button muteButton;

    private Button addButton;

    /**
     * Checked just before the delayed first-use mute tip is shown, so the tip is skipped when this
     * is false.
     */
    private boolean canShowDialog;

    private MediaDatabase mediaDatabase;

    /**
     * Set to true right before the fullscreen preview activity is launched.
     */
    private boolean isChangingPlayer;

    /**
     * Counts fullscreen taps made while clickLocked is set, and is reset to 0 on a tap that goes
     * through.
     */
    private int clickCount;

    private Button actionButton;

    private ClipTimeline batchDurationHelper;

    private String mediaType;

    private Toolbar toolbar;

    private Handler uiHandler = new Handler();

    private Button playButton;

    /**
     * Receives the indicator slot (0 to 3) of the tab last chosen in the bottom tab group.
     */
    private int pendingSeekIndex;

    private boolean isRestored;

    /**
     * Holds the last nonzero musicset_video read from the first sound or voice entry, so that
     * unmuting can restore it after muting set every entry to 0.
     */
    private int defaultMusicVolume;

    private boolean autoPlayPending;

    /**
     * Left x coordinate where the tab indicator last came to rest; the next slide animation starts
     * from here.
     */
    private int currentIndex;

    public static Context appContext;

    /**
     * Message "what" code for seek bar events posted to mainHandler.
     */
    private static final int UPDATE_DRAG_CUR_TIME = 5;

    /**
     * Two string resource ids: the local-music preload label and the no-effect label.
     */
    public static int[] labelResIds = new int[] {
            R.string.music_preload_loacal,
            R.string.effectnone
    };

    /**
     * Filled in init() from the window's display metrics; the editor container height is taken
     * from screenWidth.
     */
    public static int screenWidth;
    public static int screenHeight;
    int glViewWidth,glViewHeight;
    /**
     * Like uiHandler, this is built with the no-argument constructor while the activity is
     * constructed, so it posts to that thread's looper.
     */
    final Handler mainHandler = new Handler();
    int selectedPosition;
    boolean needRefresh;

	/**
	 * Needs the content view holding these ids to be set first, and appContext to be assigned,
	 * because every tab colour lookup goes through appContext. mediaType must also be set before
	 * the call for the image branch to run.
	 */
	public void init() {
    	Logger.logInfo("TimeTag", "EditorActivity.init() begin");
    	getTransparencyBitmap();
    	
        DisplayMetrics dm = new DisplayMetrics();//屏幕密度
        getWindowManager().getDefaultDisplay().getMetrics(dm);//获取当前屏幕显示区域大小

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getText(R.string.editor));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);//返回按钮小图标



        // Export stays off for 2000 ms after init. invalidateOptionsMenu is called both now and in
        // the delayed runnable so the menu is rebuilt each time exportEnabled changes.
        exportEnabled = false;
        invalidateOptionsMenu();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exportEnabled = true;
                invalidateOptionsMenu();
            }
        }, 2000);
        bottomBar = (RelativeLayout) findViewById(R.id.fm_float_container);
        bottomBar2 = (LinearLayout) findViewById(R.id.editor_toolbox_container);//底部的四个导航按钮
        themeList = (HorizontalListView) findViewById(R.id.ln_editor_theme);
        filterList = (HorizontalListView) findViewById(R.id.ln_editor_fx);
        fxList = (HorizontalListView) findViewById(R.id.ln_editor_music);
        advanceList = (HorizontalListView) findViewById(R.id.ln_editor_advance);

        initThemeViews();

        initMusicViews();

        themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onThemeItemClick(parent, view, position, id);
            }
            
        });

        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            	
                // Filter taps do nothing until a player exists, and while clickLocked is set.
                if (player == null || clickLocked) {
                	
                    return;
                }
                
                // The tapped position is used both as the highlighted adapter item and as the
                // filter index passed to FxManager and applyFilter, so the list order must match
                // FxManager's index order.
                filterAdapter.setSelectedPosition(position);

                Logger.logInfoWithContext("cxs", EditorOldActivity.this,
						FxManager.getFxString(FxManager.getFxIdByIndex(position), 3));
                applyFilter(position, FxManager.ApplyMode.SET_ALL_SELECT_VALUES, false, true);
                
            }
            
        });

        fxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onMusicItemClick(parent, view, position, id);
            }
        });

        advanceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                handleToolClick(parent, view, position,id);
            }
        });

        coverImage = (ImageView) findViewById(R.id.editor_nav_indicator);
        // 屏幕宽度
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // ImageView初始化
        int imageWidth = screenWidth / 4;
        // For example, a 1080 px wide screen gives a 270 px indicator. The value comes from the
        // resources' display metrics in a local that shadows the static screenWidth.
        LinearLayout.LayoutParams imgLps = (LinearLayout.LayoutParams) coverImage
                .getLayoutParams();
        imgLps.width = imageWidth;
        coverImage.setLayoutParams(imgLps);

        mBackgroundGroup = (RadioGroup) findViewById(R.id.toolbox_group);
        editRadioButton = (RadioButton) findViewById(R.id.toolbox_theme);
        musicRadio = (RadioButton) findViewById(R.id.toolbox_preset_music);
        changeResolutionButton = (RadioButton) findViewById(R.id.toolbox_setting);
        addMaterialButton = (RadioButton) findViewById(R.id.toolbox_edit);
        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
        changeResolutionButton.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
        editRadioButton.setTextColor(appContext.getResources().getColor(R.color.theme_color));
        addMaterialButton.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
        // Each case paints the chosen tab in theme_color and the other three in
        // toolbox_edit_text_color. It then calls selectTab3 with a panel code (0, 2, 3 or 8) and
        // sets step to that tab's slot (0 to 3), which positions the indicator.
        mBackgroundGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int step = 0;
                isRestored = false;
                switch (checkedId) {

                    case R.id.toolbox_theme: {
                        editRadioButton.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        changeResolutionButton.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        addMaterialButton.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));

                        step = 0;
                        selectTab3(step, true);
                        Logger.logInfo("cxs", "CLICK_EDITOR_SCREEN_THEME");
                    }
                    break;


                    case R.id.toolbox_preset_music: {
                        editRadioButton.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        changeResolutionButton.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        addMaterialButton.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        // The panel code and the indicator slot differ here: music opens panel 2
                        // but its indicator slot is 1.
                        selectTab3(2, true);
                        step = 1;

                    }
                    break;

                    case R.id.toolbox_edit:
                    {
                        editRadioButton.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        changeResolutionButton.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        addMaterialButton.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        selectTab3(3, true);
                        step = 2;
                        Logger.logInfo("cxs","CLICK_EDITOR_SCREEN_ADVACNE");
                    }
                    break;

                    case R.id.toolbox_setting: {
                        editRadioButton.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        musicRadio.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        changeResolutionButton.setTextColor(appContext.getResources().getColor(R.color.theme_color));
                        addMaterialButton.setTextColor(appContext.getResources().getColor(R.color.toolbox_edit_text_color));
                        selectTab3(8, true);
                        step = 3;
                    }
                    break;

                    // An unknown id leaves step at 0, so the indicator slides to the first slot.
                    default:
                        break;
                }
                pendingSeekIndex = step;
                if (step != -1) {
                    // 滑移动画
                    TranslateAnimation anim = new TranslateAnimation(
                            currentIndex, mBackgroundGroup.getChildAt(step)
                            .getLeft(), 0, 0);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(getResources().getInteger(R.integer.slider_anim_duration));
                    anim.setFillAfter(true);
                    coverImage.startAnimation(anim);
                    currentIndex = mBackgroundGroup.getChildAt(step).getLeft();
                }
            }

        });

        previewContainer = (RelativeLayout) findViewById(R.id.rl_fx_openglview);
        forceRefresh = true;

        editorContainer = (RelativeLayout) findViewById(R.id.fm_editor);
        // The height is set to the static screenWidth read from the window metrics above, which
        // gives a square preview as wide as the display.
        android.widget.RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, EditorOldActivity.screenWidth);

        editorContainer.setLayoutParams(lp3);
        editorContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the preview only acts during playback. It shows the play button but
                // keeps it disabled for delay_response_time, so an immediate second tap cannot
                // trigger it, then passes the playing state to togglePlayback.
                if (player != null && player.isPlaying()) {
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setEnabled(false);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playButton.setEnabled(true);
                        }
                    }, getResources().getInteger(R.integer.delay_response_time));
                    togglePlayback(player.isPlaying(), true);
                }
            }
        });

        playbackBar = (RelativeLayout) findViewById(R.id.rl_seekbar);
        startTimeText = (TextView) findViewById(R.id.tx_bar_1);
        endTimeText = (TextView) findViewById(R.id.tx_bar_2);
        timelineSeekBar = (MSeekbarNew) findViewById(R.id.editor_seekbar);
        timelineSeekBar.setTouchable(true);
        timelineSeekBar.setProgress(0);
        timelineSeekBar.setmOnSeekBarChangeListener(new MSeekbarNew.SeekListener() {
			
			@Override
			public void onStopTouch(float progress) {
				// Releasing the thumb does not touch the player directly; it posts state 1 with
				// the float progress in obj.
				Message msg = new Message();
				msg.what = UPDATE_DRAG_CUR_TIME;
				Bundle data = new Bundle();
				data.putInt("state", 1);
				msg.setData(data);
				msg.obj = progress;
				mainHandler.sendMessage(msg);
			}
			
			@Override
			public void onStartTouch(float progress) {
                // The drag is flagged even when paused. Playback, its timer and the services are
                // paused, and isSeeking is set, only if the player was playing.
                if (player == null) {
                    return;
                } else {
                    isDragging = true;
                    if (player.isPlaying()) {
                        isSeeking = true;
                        player.pause();
                        player.stopTimer();
                        pauseAllServices();
                    } 
                }
			}
			
			@Override
			public void onProgressChanged(float progress) {
				Logger.logInfo("cxs","OnSeekBarChange value="+progress);
				// Each progress change posts state 2 with the float progress, so drag updates
				// reach mainHandler in the order they occur.
				Message msg = new Message();
				msg.what = UPDATE_DRAG_CUR_TIME;
				Bundle data = new Bundle();
				data.putInt("state", 2);
				msg.setData(data);
				msg.obj = progress;
				mainHandler.sendMessage(msg);
			}
		});

        muteButton = (Button) findViewById(R.id.bt_video_sound_mute);
        // The mute button starts hidden, but its click listener is still attached further down.
        muteButton.setVisibility(View.INVISIBLE);
        addButton = (Button) findViewById(R.id.bt_video_fullscreen);
        addButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (player != null) {
                    // Trace from clickCount 0 with the lock set: taps one to three raise the count
                    // to 3 and return, tap four sees 3 > 2, clears the lock and returns, and tap
                    // five goes through and resets the count to 0.
                    if (clickLocked) {
                        if (clickCount > 2)
                            clickLocked = false;
                        clickCount++;
                        return;
                    } else {
                        clickCount = 0;
                    }
                    Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_FULLSCREEN_BUTTON");
                    isChangingPlayer = true;
                    Intent _previewIntent = new Intent(EditorOldActivity.this,
                            EditorPreviewActivity.class);
                    // The render time is read once, so the time extra and the clip index derived
                    // from it refer to the same moment.
                    float renderTime = player.getRenderTime();
                     _previewIntent.putExtra("editorRenderTime",
                            renderTime);
                    _previewIntent.putExtra("editorClipIndex",
                            batchDurationHelper.getClipIndexByTime(renderTime));
                    _previewIntent.putExtra("serializableImgData",
                            mediaDatabase);
                    _previewIntent.putExtra("glWidthEditor", glViewWidth);
                    _previewIntent.putExtra("glHeightEditor", glViewHeight);
                    if (player != null) {
                        _previewIntent.putExtra("isPlaying", player.isPlaying());
                    } else {
                        _previewIntent.putExtra("isPlaying", false);
                    }

                    // 全屏预览的请求码
                    startActivityForResult(_previewIntent, 15);
                }
            }

        });
        actionButton = (Button) findViewById(R.id.bt_time_batch_editor);
        // The batch-duration button opens the dialog only for image projects, and pauses any
        // playback first.
        if (mediaType != null && mediaType.equals("image")) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (player != null) {
                    	Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_EDITOR");
                        if (player.isPlaying()) {
                            togglePlayback(player.isPlaying(), true);
                        }
                        showDurationBatchDialog();
                    }
                }

            });
        }
        actionButton.setVisibility(View.GONE);
        muteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (player != null) {
                	Logger.logInfo("cxs", "CLICK_EDITOR_SCREEN_CANCEL_SOUND");
                    // Disabled for 1000 ms so that quick repeated taps cannot run the volume
                    // change twice.
                    muteButton.setEnabled(false);
                    muteButton.postDelayed(new Runnable() {

                        public void run() {
                            muteButton.setEnabled(true);
                        }
                    }, 1000);
                    // The button's selected state means "currently muted". When about to mute on
                    // first use, a tip is scheduled after popup_delay_time and shown only if the
                    // activity is not finishing and canShowDialog is true.
                    if (!muteButton.isSelected()) {
                    	boolean fistUsed = SettingsUtil.isFirstUse(EditorOldActivity.this);
                        if (fistUsed) {
                            uiHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (!isFinishing() && canShowDialog)
                                        PopupWindowHelper.showDropDownTips(EditorOldActivity.this,
                                                muteButton, R.string.click_to_video_mute, 0, 10, 3);

                                }

                            }, getResources().getInteger(R.integer.popup_delay_time));
                        }
                    }

                    // Playback is stopped and rewound to 0 before the volumes change, so the next
                    // playback starts from the beginning with the new volume.
                    if (player.isPlaying()) {
                        player.pause();
                        player.stopTimer();
                        pauseAllServices();
                    }
                    player.setRenderTime(0.0f);
                    player.resetPlayback();
                    
                    ArrayList<SoundEntity> musicList = mediaDatabase
                            .getSoundList();
                    // Trace: if the first sound has 50 and the button is unselected,
                    // defaultMusicVolume becomes 50 and every entry is set to 0. On the next tap
                    // the first entry reads 0, so the default stays 50 and every entry is set back
                    // to 50.
                    if(musicList != null && musicList.size() > 0){
                    	
                    	int mp_value_video =musicList.get(0).musicset_video;
                    	if (mp_value_video != 0) {
                    		defaultMusicVolume = mp_value_video;
                    	}
                    	for (int i = 0; i < musicList.size(); i++) {
                    		SoundEntity voice = musicList.get(i);
                    		if (!muteButton.isSelected()) {
                    			voice.musicset_video = 0;
                    		} else {
                    			voice.musicset_video = defaultMusicVolume;
                    		}
                    	}
                    }
                    
                    // Voices follow the same rule. When both lists are non-empty, a nonzero first
                    // voice value replaces the default taken from the sound list.
                    List<SoundEntity> voices = mediaDatabase
                    		.getVoiceList();
                    if(voices != null && voices.size() > 0){
                    	
                    	int mp_value_video =voices.get(0).musicset_video;
                    	if (mp_value_video != 0) {
                    		defaultMusicVolume = mp_value_video;
                    	}
                    	for (int i = 0; i < voices.size(); i++) {
                    		SoundEntity voice = voices.get(i);
                    		if (!muteButton.isSelected()) {
                    			voice.musicset_video = 0;
                    		} else {
                    			voice.musicset_video = defaultMusicVolume;
                    		}
                    	}
                    }
                    // The toggle state is updated right away, before the database save finishes.
                    updateToggleState(!muteButton.isSelected(), true);
                    // The edited mediaDatabase is handed to batchDurationHelper off the main
                    // thread. onPostExecute runs on the main thread and passes the playing state
                    // to togglePlayback with false as the second argument.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            batchDurationHelper.updateMediaDatabase(mediaDatabase);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            onSaveDone(result);
                        }

                        protected void onSaveDone(Void result) {
                            togglePlayback(player.isPlaying(), false);
                        }

                    }.execute();
                }

            }

        });
        playButton = (Button) findViewById(R.id.bt_video_play);
        playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                } else {
                    // A manual play tap cancels any pending auto-play and clears the restored flag
                    // before playback is toggled.
                    autoPlayPending = false;
                    isRestored = false;
                    playButton.setVisibility(View.GONE);
                    playButton.setEnabled(false);
                    togglePlayback(player.isPlaying(), true);
                    // The button stays disabled for delay_response_time after being hidden, which
                    // guards against a double tap.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playButton.setEnabled(true);
                        }
                    }, getResources().getInteger(R.integer.delay_response_time));
                }
            }
        });

        watermarkButton = (Button) findViewById(R.id.bt_watermark);

        initVolumeControls();
        Logger.logInfo("TimeTag", "EditorActivity.init() end");
        
    }//end init()

/**
 * As a non-static inner class it holds a reference to the activity. Keys 6 to 9 refresh the theme
 * adapter, and every other key is ignored.
 */
private class StateChangeListener implements MessageListener {

        @Override
        public void onMessage(MessageEnvelope message) {
            switch (message.getKey()) {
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


}
