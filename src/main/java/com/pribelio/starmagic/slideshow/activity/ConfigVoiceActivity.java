/*
 * Runs the voice-over screen of the slideshow editor: the user holds a button to record narration
 * over the video preview, or picks an audio file, and each result becomes a SoundEntity on a
 * VoiceTimelineView. onCreate reads the serialized project and keeps a deep copy of its voice
 * list. The first window focus builds the VideoPlayer and ClipTimeline. PreviewHandler then runs
 * everything on the main thread: player progress, clip changes, and the 100 ms recording ticks
 * that a background thread posts while recordState stays in the recording state. A bound
 * VoiceClipService plays the voices in step with the player's render time, and exitEditor hands
 * the project back to EditorActivity.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.AudioRecorder;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.PopupWindowHelper;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.tool.VoiceTimelineView;
import com.pribelio.starmagic.util.ClipCopier;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.PermissionUtils;
import com.pribelio.starmagic.util.TimeUtil;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.MediaType;
import hl.productor.view.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * Edit voice clips
 */
public class ConfigVoiceActivity extends BaseActivity	implements SeekBar.OnSeekBarChangeListener,VoiceTimelineView.TimelineListener {
	/**
	 * Render position in ms, taken when recording playback starts and updated to the current
	 * render position on every recording tick.
	 */
	int renderMsecAtRecordStart;

	public static boolean voiceEnabled = true;

	private final String tag = "ConfigVoiceActivity";
	private FrameLayout previewContainer;
	private VideoPlayer videoPlayer;
	private FrameLayout previewFrame;
	private Button previewButton;
	private Toolbar toolbar;

	/** Buttons */
	private Button muteButton;
	/**
	 * Holds the last non-zero musicset_video seen on the first sound or voice entry, so a second
	 * mute tap can give that volume back.
	 */
	private int savedMusicVolume = 0;
	private ImageButton addMusicButton;
	private ImageButton deleteMusicButton;
	private Button addAudioButton;
	private RelativeLayout glViewContainer ;
	private LinearLayout volumeSeekLayout;
	/** Volume SeekBar */
	private SeekBar volumeSeek;
	private TextView videoVolumeText;
	private ImageView musicVolumeIcon;
	private TextView musicVolumeText;

	/** Voice List TimelineView */
	private VoiceTimelineView timelineView;
	/** Voice List */
	private ArrayList<SoundEntity> originalVoiceList;

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Size of the editor's GL view, read from the intent; when the extra is missing it falls back
	 * to the static config size from an earlier run.
	 */
	public static int editorGlWidth = 0;
	public static int editorGlHeight = 0;

	/**
	 * Static, so the measured preview size outlives this activity: it is sent back to the editor
	 * and used as the intent default on the next launch.
	 */
	private static int configGlWidth;
	private static int configGlHeight;
	private MediaDatabase mediaDatabase;
	private ClipTimeline clipManager;

	private Handler previewHandler;
	/**
	 * Total project length in ms, known only after rebuildPreview's posted runnable runs; while it
	 * is 0, seekPreviewMsec ignores every seek.
	 */
	private int videoMsecDuration;
	/**
	 * Written by the recording thread: it starts at the render position and grows by
	 * recordStepMsec on each tick, and recording ends once it reaches videoMsecDuration.
	 */
	private int recordTimeMsec;

	private Handler timelineRedrawHandler;
	private TextView lengthText;
	private TextView seekText;
	private Button durationButton;
	private VoiceClipService voiceService = null;
	/**
	 * These three values are both the record state and PreviewHandler message codes, so they must
	 * stay distinct from the other codes the handler switches on (0, 3, 8, 26, 44).
	 */
	private final int stateIdle = 2457;
	private final int stateRecording = 2458;
	private final int stateRecordDone = 2459;
	private int recordState = stateIdle;
	private SoundEntity currentSound;
	/**
	 * Tick length for the recording thread and the amount extendCurSound adds to the live sound on
	 * each tick; holding for 3 s gives about 30 ticks.
	 */
	private int recordStepMsec = 100;
	/**
	 * Timeline position taken just after the recorder starts; a recording that is too short seeks
	 * back here.
	 */
	private int timelineMsecBeforeRecord;
	/**
	 * Wall-clock start of the recorder; stateRecordDone passes now minus this value to
	 * finishRecord as the recorded length.
	 */
	private long recordStartTime = 0;
	/**
	 * True while the recording playback runs with the video muted; finishRecordGesture checks it
	 * so it pauses and unmutes only once.
	 */
	private boolean muteVideo = false;
	/**
	 * Clip index under the playhead at the last progress message; -1 means none yet, so the first
	 * update only records the index.
	 */
	int lastClipIndex = -1;


	private boolean restarted;

	/**
	 * Playhead (in seconds) and clip index that the editor passes in; they set the first render
	 * time, the clip range and the first seek.
	 */
	private float editorRenderTime = 0;
	private int editorClipIndex = 0;
	/**
	 * Message 44 refreshes the mixed audio only while this is false.
	 */
	public boolean soundDirty = false;
	private int popupDelayMs = 0;

	/**
	 * Makes the first progress message select the sound under the playhead, even before playback
	 * starts.
	 */
	private boolean firstProgressUpdate = true;

	/**
	 * Set when a recording or a picked file lands or a sound is deleted; a back press then asks
	 * before it drops the changes.
	 */
	private Boolean dataChanged = false;
	/**
	 * When connected, hands the project's voice list to the service, starts its playback and
	 * attaches the player so the service can follow it. On disconnect the field is nulled, so
	 * resumeVoiceService binds again.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			voiceService = null;
			Logger.logInfo(tag, "onServiceDisconnected=============断开绑定============");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.logInfo(tag, "onServiceConnected=============绑定成功============");
			VoiceClipService.VoiceBinder binder = (VoiceClipService.VoiceBinder) service;
			voiceService = binder.getService();
			if (voiceService != null) {
				voiceService.setVoiceList(mediaDatabase.getVoiceList());
				Logger.logInfo(tag, "onServiceConnected====>" + timelineView.getMsecForTimeline());
				voiceService.startPlay();
				voiceService.setPlayer(videoPlayer);
			}
		}
	};
	/**
	 * Set on every focus change, whether focus is gained or lost, and cleared in onPause; the
	 * too-short popup appears only while it is true.
	 */
	private boolean windowVisible = false;

	/**
	 * Records that playback was running when the activity paused, so onResume can start it again.
	 */
	boolean resumeAfterPause = false;
	int unusedCounterA = 0, unusedCounterB = 0, unusedCounterC = 0, unusedCounterD = 0;
	float glViewY = 0;
	float unusedFloatA = 0;
	private float unusedFloatB = 0;
	int unusedIndex = -1;
	private boolean unusedFlagA = false;
	/**
	 * Set just after rebuildPreview queues message 8; that message runs later on the same looper,
	 * so its handler sees true and prepares the clip timeline.
	 */
	private boolean initialSeekPending = false;
	/**
	 * Makes sure the preview is built and the initial seek is done only on the first focus change.
	 */
	boolean firstWindowFocus = true;
	final int unusedConst = 1;

	/**
	 * Reads the project and its GL sizes from the intent, keeps a deep copy of the voice list so
	 * exitEditor(false) can restore it, and records the screen size that initViews uses to size
	 * the preview. initViews creates previewHandler, initHandler creates the timeline redraw
	 * handler, and removeInvalidVoices prunes unusable voices loaded with the project.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conf_voice);

		/** 获取工程文件 */
		Intent intent = getIntent();
		mediaDatabase = (MediaDatabase) intent.getSerializableExtra("serializableImgData");
		editorGlWidth = intent.getIntExtra("glWidthEditor", configGlWidth);
		editorGlHeight = intent.getIntExtra("glHeightEditor", configGlHeight);
		editorRenderTime = intent.getFloatExtra("editorRenderTime", 0);
		editorClipIndex = intent.getIntExtra("editorClipIndex", 0);
		originalVoiceList = new ArrayList<SoundEntity>();
		if(mediaDatabase.getVoiceList()!=null){
			originalVoiceList.addAll(ClipCopier.deepCopyList(mediaDatabase.getVoiceList()));
		}

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;

		initViews();
		initHandler();
		removeInvalidVoices();

		popupDelayMs = getResources().getInteger(R.integer.popup_delay_time);
	}

	private void initHandler() {

		// The timeline view receives this handler in rebuildPreview and sends message 10 to have
		// itself invalidated on the main thread.
		timelineRedrawHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 10:
						timelineView.invalidate();
						break;
				}
			}
		};
	}

	/**
	 * Walks the list from the end so that a removal never shifts entries still to be visited. It
	 * drops any entry whose end is not after its start, or whose duration is under 1000 ms; for
	 * example, start 5000 with end 5000 is removed, and so is a clip of 800 ms.
	 */
	private void removeInvalidVoices() {
		if (mediaDatabase == null)
			return;
		ArrayList<SoundEntity> voiceList = mediaDatabase.getVoiceList();
		if (voiceList == null)
			return;

		for (int i = voiceList.size() - 1; i >= 0; i--) {
			SoundEntity soundEntity = voiceList.get(i);
			if (soundEntity.gVideoEndTime <= soundEntity.gVideoStartTime || soundEntity.duration < 1000) {
				voiceList.remove(i);
			}
		}
	}

	/**
	 * Ends a press-and-hold. It returns the player to idle, posts a pause and unmute if the
	 * recording playback was started, and, only when a recording is running, switches to done and
	 * queues stateRecordDone. The state change also ends the recording thread's loop. The state
	 * check keeps a second call from queuing a second done message.
	 */
	private void finishRecordGesture() {
		videoPlayer.setPlayState(4);
		videoPlayer.setIdle(true);
		previewHandler.post(new Runnable() {
			@Override
			public void run() {
				if (muteVideo) {
					muteVideo = false;
					videoPlayer.pause();
					previewButton.setVisibility(View.VISIBLE);
					Logger.logInfo("setVideoVol", "ConfigVoiceActivity.setOnTouchListener ACTION_UP mute:false");
					videoPlayer.setVideoMute(false,true);
				}
			}
		});

		if (recordState == stateRecording) {
			Logger.logInfo(tag, "ConfigVoiceActivity.setOnTouchListener RECORD_DONE---111");
			recordState = stateRecordDone;
			previewHandler.sendEmptyMessage(stateRecordDone);
		}
	}

	/***
	 * Initialize gui objects and add listeners
	 * */
	private void initViews() {
		// The preview frame is as tall as the screen is wide, which makes it a square box.
		previewFrame = (FrameLayout) findViewById(R.id.conf_preview_container);
		// set layout
		LinearLayout.LayoutParams containerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth);
		previewFrame.setLayoutParams(containerParam);

		previewButton = (Button) findViewById(R.id.conf_btn_preview);
		// gl view container.
		previewContainer = (FrameLayout) findViewById(R.id.fl_preview_container_common);

		muteButton = (Button) findViewById(R.id.bt_video_sound_mute);
		// Hidden, but it keeps its click handler, so the mute code in ControlClickListener still
		// runs if the button is shown.
		muteButton.setVisibility(View.INVISIBLE);
		// seek bar text view.
		lengthText = (TextView) findViewById(R.id.conf_text_length);
		seekText = (TextView) findViewById(R.id.conf_text_seek);

		// Timeline View
		timelineView = (VoiceTimelineView) findViewById(R.id.conf_timeline_view);
		addMusicButton = (ImageButton) findViewById(R.id.conf_add_music);
		deleteMusicButton = (ImageButton) findViewById(R.id.conf_del_music);
		addAudioButton = (Button) findViewById(R.id.conf_add_audio);
		glViewContainer = (RelativeLayout)findViewById(R.id.conf_rl_fx_openglview);
		// 音量调节入口
		volumeSeekLayout = (LinearLayout) findViewById(R.id.conf_ln_seek_volume);
		videoVolumeText = (TextView) findViewById(R.id.conf_volume_video);
		musicVolumeIcon = (ImageView) findViewById(R.id.conf_volume_music_label);
		musicVolumeText = (TextView) findViewById(R.id.conf_volume_music);
		musicVolumeIcon.setImageResource(R.drawable.ic_sound_volumn);
		volumeSeek = (SeekBar) findViewById(R.id.conf_volume_seek);

		ControlClickListener clickListener = new ControlClickListener();

		// add toolbar.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getText(R.string.toolbox_sound));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_cross_white);

		previewFrame.setOnClickListener(clickListener);
		previewButton.setOnClickListener(clickListener);
		deleteMusicButton.setOnClickListener(clickListener);
		addAudioButton.setOnClickListener(clickListener);
		muteButton.setOnClickListener(clickListener);

		volumeSeek.setOnSeekBarChangeListener(this);
		// These stay disabled until the preview exists: volume and delete are enabled in
		// rebuildPreview's posted runnable, and the record button in updateSoundControls.
		addMusicButton.setEnabled(false);
		volumeSeek.setEnabled(false);
		deleteMusicButton.setEnabled(false);

		// Handles the whole press-and-hold: down starts recording, or asks for the microphone
		// permission (request code 1), and up or cancel finishes it. Once 50 or more voices exist,
		// every event shows the limit tip and is consumed. Returning true consumes each event so
		// the later up event is delivered here.
		addMusicButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ( videoPlayer!= null) {
					if (mediaDatabase != null && mediaDatabase.getVoiceList() != null) {
						if (mediaDatabase.getVoiceList().size() >= 50) {
							ToastHelperV2.showResId( R.string.tip_config_sound_add_count_50);
							return true;
						}
					}
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Logger.logInfo(tag, "ConfigVoiceActivity.setOnTouchListener action:ACTION_DOWN");
						if (PermissionUtils.hasPermission(ConfigVoiceActivity.this, Manifest.permission.RECORD_AUDIO)) {
							startRecord();
						} else {
							ActivityCompat.requestPermissions(ConfigVoiceActivity.this,new String[]{Manifest.permission.RECORD_AUDIO}, 1);
						}
						
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						Logger.logInfo(tag, "ConfigVoiceActivity.setOnTouchListener action:ACTION_UP");
						finishRecordGesture();
						break;
					}
				}
				return true;
			}
		});

		// Created here because rebuildPreview, startRecord and the timeline callbacks all post to
		// it.
		previewHandler = new PreviewHandler();
		timelineView.setOnTimelineListener(this);

		seekText.setText(""+ SystemUtility.getTimeMinSecFormt(0));
		durationButton = (Button) findViewById(R.id.bt_duration_selection);
		durationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDurationDialog();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_config_editor_activity, menu);
		return true;
	}

	/**
	 * Home behaves like back, so unsaved changes may trigger the discard prompt; the tick item
	 * leaves and keeps every change.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superOption = true;
		int i = item.getItemId();
		if (i == android.R.id.home) {
			onBackPressed();
		} else if (i == R.id.action_next_tick) {
			exitEditor(true);
		} else {
			superOption = super.onOptionsItemSelected(item);
		}
		return superOption;
	}

	/**
	 * Refuses to run while the preview is playing. It first adds a placeholder sound at the
	 * playhead through the timeline; null means there is no room there. It then starts the
	 * recorder, begins a muted playback and starts a thread whose ticks grow the placeholder until
	 * the gesture ends or the video runs out.
	 */
	void startRecord() {
		SoundEntity configSoundEntity = null;
		// Prunes degenerate entries first so that they do not take up timeline space the new sound
		// needs.
		removeInvalidVoices();
		if (videoPlayer.isPlaying()) {
			ToastHelperV2.showResId( R.string.voice_info1);
			return;
		}

		// Guards against a second down event starting a recording while one is already running.
		if (recordState != stateRecording) {

			int clipIndex = clipManager.getClipIndexByTime(videoPlayer.getRenderTime());
			// Moves the timeline to the player's position so the new sound starts at the playhead;
			// a render time of 2.5 s becomes 2500 ms.
			timelineView.setTimelineByMsec((int) (videoPlayer.getRenderTime() * 1000));
			MediaClipEntity clip = clipManager.getClip(clipIndex);
			currentSound = timelineView.addSoundEntity(clip,true, true);

			if (currentSound == null) {
				ToastHelperV2.showResId( R.string.timeline_not_space);
				try {
					String info = new String("dura=" + videoMsecDuration + " - cur=" + timelineView.getMsecForTimeline() + "{");
					for (int i = 0; i < mediaDatabase.getVoiceList().size(); i++) {
						configSoundEntity = mediaDatabase.getVoiceList().get(i);
						info += "g0=" + configSoundEntity.gVideoStartTime + "-g1=" + configSoundEntity.gVideoEndTime + " | ";
					}
					info += "}";
				} catch (Exception e) {

				}
				return;
			}
			// Taken before the result check: stateRecordDone uses recordStartTime for the clip
			// length, and the too-short path seeks back to timelineMsecBeforeRecord.
			int retCode = AudioRecorder.startRecording(this);
			recordStartTime = TimeUtil.currentMillis();
			timelineMsecBeforeRecord = timelineView.getMsecForTimeline();
			// Results 0 to 3 each remove the placeholder and abort, with 0, 2 and 3 also showing a
			// tip; any other result goes on to recording.
			switch (retCode) {
			case 2:
				ToastHelperV2.showResId( R.string.disallow_record_tips);
				timelineView.removeSound(currentSound,true);
				return;

			case 1:
				timelineView.removeSound(currentSound,true);
				return;

			case 0:
				ToastHelperV2.showResId( R.string.unvailable_sd);
				timelineView.removeSound(currentSound,true);
				return;

			case 3:
				ToastHelperV2.showResId( R.string.audio_exception);
				timelineView.removeSound(currentSound,true);
				return;
			}

			Logger.logInfo(tag, "ConfigVoiceActivity.setOnTouchListener RECORD_ING---111");
			recordState = stateRecording;
			timelineView.startRecord();
			videoPlayer.setPlayState(7);
			videoPlayer.setIdle(false);
			// Ticks every 100 ms, mutes the video again and posts a stateRecording message. Once
			// recordTimeMsec reaches the total length it switches to done itself. Starting at 9500
			// ms in a 10000 ms project, the fifth tick reaches 10000 and ends it. The loop also
			// ends when the gesture or the handler changes recordState.
			new Thread(new Runnable() {
				@Override
				public void run() {
					recordTimeMsec = (int) (videoPlayer.getRenderTime() * 1000);
					while (recordState == stateRecording) {
						Logger.logInfo(tag, "ConfigVoiceActivity.startRecord recording^^^ recordTime："+recordTimeMsec+" videoMsecDuration:"+videoMsecDuration);
						videoPlayer.setVideoMute(true,true);
						if (recordTimeMsec >= videoMsecDuration) {
							recordState = stateRecordDone;
							previewHandler.sendEmptyMessage(stateRecordDone);
						} else {
							try {
								Thread.sleep(recordStepMsec);
								recordTimeMsec += recordStepMsec;
								Logger.logInfo(tag, "ConfigVoiceActivity.startRecord recording^^^ recordTime："+recordTimeMsec+" renderTime:"+(int) (videoPlayer.getRenderTime() * 1000)+" videoPos:"+videoPlayer.getVideoPosition());
								previewHandler.sendEmptyMessage(stateRecording);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}

			}).start();
			// Starts playback on the main thread and sets muteVideo so that finishRecordGesture
			// later pauses and unmutes.
			previewHandler.post(new Runnable() {
				@Override
				public void run() {
					muteVideo = true;
					renderMsecAtRecordStart = (int) (videoPlayer.getRenderTime() * 1000);
					videoPlayer.play();
					previewButton.setVisibility(View.GONE);
					Logger.logInfo("setVideoVol", "ConfigVoiceActivity.setOnTouchListener ACTION_DOWN mute:true");
				}
			});
		}
	}

	/**
	 * Pauses the player, its video and the voice service only when playback was running, and
	 * remembers that so onResume can restart it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		windowVisible = false;

		if (videoPlayer != null && videoPlayer.isPlaying()) {
			resumeAfterPause = true;
			videoPlayer.pause();
			videoPlayer.pauseVideo();
			pauseVoiceService();
		} else {
			resumeAfterPause = false;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restarted = true;
	}

	/**
	 * Always unmutes the video. If playback was running before the pause, it restarts the player,
	 * its video and the voices after an 800 ms delay.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (videoPlayer != null){
			videoPlayer.setVideoMute(false,true);
		}
		if (resumeAfterPause) {
			resumeAfterPause = false;
			previewHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					videoPlayer.play();
					videoPlayer.startVideo();
					resumeVoiceService();
					previewButton.setVisibility(View.GONE);
				}
			}, 800);
		}
	}

	/**
	 * If the service is bound, it restarts voice playback and reattaches the player. Otherwise it
	 * binds, and onServiceConnected starts playback itself.
	 */
	private synchronized void resumeVoiceService() {
		if (voiceService != null) {
			voiceService.startPlay();
			voiceService.setPlayer(videoPlayer);
		} else {
			bindVoiceService();
		}
	}

	private synchronized void pauseVoiceService() {
		if (voiceService != null) {
			voiceService.pausePlay();
		}
	}

	/**
	 * For a non-image clip under renderTime, it seeks the video source to the player's render time
	 * minus the clip's timeline start plus its trim start. With a render time of 12.0, a clip
	 * start of 10.0 and a trim of 1.5, that gives 3.5 s, so seekVideo(3510). An offset of 0.1 s or
	 * less needs no seek, but the video is started either way.
	 */
	private void seekPlayerToClip(float renderTime) {
		if (videoPlayer == null || clipManager == null)
			return;

		int nextClipIndex = clipManager.getClipIndexByTime(renderTime);

		ArrayList<MediaClipEntity> clipList = clipManager.getMediaData().getClipList();
		if (clipList != null) {
			Logger.logInfo("ClearVideoPath","EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED tmp_cur_clip_index:"+nextClipIndex);
			MediaClipEntity newClip = clipList.get(nextClipIndex);
			if (newClip.type != MediaType.Image) {
				float seekTime = videoPlayer.getRenderTime() - newClip.gVideoClipStartTime + newClip.trimStartTime;
				Logger.logInfo(tag, "prepared===" + videoPlayer.getRenderTime() + "===" + newClip.gVideoClipStartTime + "===" + newClip.trimStartTime);
				if (seekTime > 0.1) {
					final float clipOffset = seekTime;
					previewHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Logger.logInfo("Seek","seekVideo EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED 2: ~");
							videoPlayer.seekVideo((int) (clipOffset * 1000) + 10);
						}

					}, 0);
				}
				previewHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (videoPlayer != null)
							videoPlayer.startVideo();
					}
				}, 0);
			}
		}
	}

	/**
	 * Converts the timeline position to project ms, updates the time label and seeks the preview.
	 * The player's seeking flag stays set until onRecordProgress clears it 200 ms later.
	 */
	@Override
	public void onTimelineChanged(int msec) {
		if (videoPlayer == null)
			return;

		int seekTime = timelineView.positionToMsec(msec);
		Logger.logInfo(tag, "ConfigVoiceActivity onTimeline msec:" + seekTime + " timeline:" + msec);
		seekText.setText(""+SystemUtility.getTimeMinSecFormt(seekTime));

		videoPlayer.setSeeking(true);
		seekPreviewMsec(seekTime);
		if (videoPlayer.getPlayMode() != -1) {
			videoPlayer.setPlayMode(-1);
		}
	}

	@Override
	public void onSoundSelected(SoundEntity voiceEntity) {
		updateSoundControls(voiceEntity, recordState);
	}

	/**
	 * Touching the timeline stops playback, so that dragging it seeks a still preview.
	 */
	@Override
	public void onTouchStart(VoiceTimelineView timelineView) {
		if (videoPlayer != null && videoPlayer.isPlaying()) {
			videoPlayer.pause();
			pauseVoiceService();
			previewButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refreshes the controls for the timeline's current sound. After 200 ms it moves the voice
	 * service to the player's render time and clears the seeking flag set in onTimelineChanged.
	 */
	@Override
	public void onRecordProgress(boolean done, float renderTime) {

		updateSoundControls(timelineView.getCurSoundEntity(), recordState);

		previewHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (voiceService != null) {
					voiceService.seekTo((int) (videoPlayer.getRenderTime() * 1000), videoPlayer.isPlaying());
				}
				videoPlayer.setSeeking(false);
			}
		}, 200);
	}

	@Override
	public void onSlideFinished(VoiceTimelineView timelineView) {
		ToastHelperV2.showResId( R.string.toast_voice_non_drag_tips);
	}

	/** Result of the audio picker */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Only the result code is checked. RESULT_FIRST_USER carries the picked path, which
		// setRecordPath applies to the placeholder added by the add-audio button: a first element
		// of 2 means the sound was added, and 1 is logged as too short. Any other result code
		// deletes that placeholder.
		switch (resultCode) {
			case RESULT_FIRST_USER:
				String result = data.getStringExtra("extra_data");
				Logger.logInfo(tag,"111111111111====>result:"+result +" render_time:"+timelineView.getMsecForTimeline());
				int[] results = timelineView.setRecordPath(this, result);
				if (results[0] == 2) {
					Logger.logInfoWithContext("cxs",this,"CLICK_VOICE_ADD_AUDIO_SUCCESS");
					if(voiceService!=null){
						voiceService.setVoiceList(mediaDatabase.getVoiceList());
					}

					dataChanged = true;
				} else if (results[0] == 1) {
					Logger.logInfo(tag,"音效时长太短！");
				}
				break;

			default:
				timelineView.deleteCurSound();
				currentSound = null;
				break;
		}
	}

	/**
	 * Asks before leaving only when something was recorded, picked or deleted; otherwise it leaves
	 * and restores the original voice list.
	 */
	@Override
	public void onBackPressed() {
		if(dataChanged){
			confirmDiscard();
		}else{
			exitEditor(false);
		}

	}

	/**
	 * The first button keeps the changes and the second drops them; any key event just dismisses
	 * the dialog.
	 */
	private void confirmDiscard(){
		DialogUtils.createTipDialogWithKey(this,"",getString(R.string.discard_all_operations), false, false, new View.OnClickListener() {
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
		},true);
	}

	/**
	 * A true flag pauses preview and voices, shows the play button and selects the sound under the
	 * playhead. A false flag clears the selection, resumes voices and playback in play mode -1,
	 * and hides the play and duration buttons.
	 */
	private void setPreviewPlaying(boolean flag) {
		if (flag) {
			pauseVoiceService();
			videoPlayer.pause();
			previewButton.setVisibility(View.VISIBLE);
			currentSound = timelineView.selectSoundAtPosition(true);
			updateSoundControls(currentSound,recordState);
		} else {
			timelineView.clearCurSound();
			resumeVoiceService();
			videoPlayer.play();
			if (videoPlayer.getPlayMode() != -1)
				videoPlayer.setPlayMode(-1);
			previewButton.setVisibility(View.GONE);
			durationButton.setVisibility(View.GONE);
		}

	}

	/** Exit and return the project to the editor */
	private void exitEditor(boolean isNext) {
		// When the changes are not kept, the voice list goes back to the copy taken in onCreate.
		// The player is released and the service unbound before the project is returned with
		// result code 6.
		if(!isNext){
			mediaDatabase.setVoiceList(originalVoiceList);
		}
		if (videoPlayer != null) {
			videoPlayer.stopVideo();
			videoPlayer.release();
		}

		glViewContainer.removeAllViews();
		unbindVoiceService();
		Intent returnIntent = new Intent(this, EditorActivity.class);
		returnIntent.putExtra("serializableImgData", mediaDatabase);
		returnIntent.putExtra("isConfigTextEditor", true);
		returnIntent.putExtra("isConfigStickerEditor", true);
		returnIntent.putExtra("isConfigDrawEditor", true);
		returnIntent.putExtra("glWidthConfig", configGlWidth);
		returnIntent.putExtra("glHeightConfig", configGlHeight);
		setResult(6, returnIntent);
		finish();
	}

	@Override
	public void onDestroy() {
		if (timelineView != null)
			timelineView.release();
		super.onDestroy();
	}

	/**
	 * Binds only while no service is held; BIND_AUTO_CREATE creates the service if needed.
	 */
	private void bindVoiceService() {
		if (voiceService == null)
			bindService(new Intent(this, VoiceClipService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Stops voice playback and clears the reference before unbinding. Any exception is only
	 * printed, so leaving the screen goes on regardless.
	 */
	private void unbindVoiceService() {
		if (voiceService != null) {
			try {
				voiceService.stopPlay();
				voiceService = null;
				unbindService(serviceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Ignored while playing, while recording, or before the duration is known. A seek to the exact
	 * end becomes 1 ms earlier so the clip lookup stays on the last clip: 10000 becomes 9999,
	 * which is 9.999 s. For a video clip, the source is then seeked to the time minus the clip
	 * start plus the trim start, and a negative result is skipped.
	 */
	private void seekPreviewMsec(int msec) {
		if (videoPlayer ==null || clipManager == null || videoPlayer.isPlaying() || videoMsecDuration == 0)
			return;

		if (msec == videoMsecDuration)
			msec--;
		float seekTime = msec / 1000f;
		if (recordState == stateRecording) {// While recording audio, do not be operated.
			return;
		}
		videoPlayer.setRenderTime(seekTime);
		ArrayList<MediaClipEntity> clipList = clipManager.getMediaData().getClipList();
		if (clipList != null) {
			int nextClipIndex = clipManager.getClipIndexByTime(seekTime);
			MediaClipEntity newClip = clipList.get(nextClipIndex);
			if (newClip.type == MediaType.Video) {
				seekTime -= newClip.gVideoClipStartTime;
				seekTime += newClip.trimStartTime;
				if (seekTime >= 0) {
					videoPlayer.seekVideo((int) (seekTime * 1000));
				}
			}
		}
	}

	/**
	 * Stores the entity as the current sound and chooses one of three layouts. While recording
	 * with a sound, only the selected record button shows. When idle with a sound, delete and
	 * volume show. With no sound, only the record button shows. The volume labels split 100:
	 * musicset_video 30 shows as 30% video and 70% music.
	 */
	private void updateSoundControls(SoundEntity voiceEntity, int recordState) {
		currentSound = voiceEntity;
		if (voiceEntity != null) {
			if (recordState == stateRecording) {
				addMusicButton.setSelected(true);
				addMusicButton.setVisibility(View.VISIBLE);
				deleteMusicButton.setVisibility(View.GONE);
				durationButton.setVisibility(View.GONE);
				volumeSeekLayout.setVisibility(View.GONE);
				volumeSeek.setProgress(voiceEntity.musicset_video);
				videoVolumeText.setText(voiceEntity.musicset_video + "%");
				musicVolumeText.setText((100-voiceEntity.musicset_video) + "%");
			} else {
				addMusicButton.setSelected(false);
				addMusicButton.setVisibility(View.GONE);
				deleteMusicButton.setVisibility(View.VISIBLE);
				durationButton.setVisibility(View.GONE);
				volumeSeekLayout.setVisibility(View.VISIBLE);
				volumeSeek.setProgress(voiceEntity.musicset_video);
				videoVolumeText.setText(voiceEntity.musicset_video + "%");
				musicVolumeText.setText((100-voiceEntity.musicset_video) + "%");
			}
		} else {
			addMusicButton.setVisibility(View.VISIBLE);
			deleteMusicButton.setVisibility(View.GONE);
			durationButton.setVisibility(View.GONE);
			volumeSeekLayout.setVisibility(View.GONE);
			if (recordState == stateRecording)
				addMusicButton.setSelected(true);
			else
				addMusicButton.setSelected(false);
		}
		// The first call enables the record button that initViews disabled.
		if (!addMusicButton.isEnabled())
			addMusicButton.setEnabled(true);
		if (addMusicButton.getVisibility() != View.VISIBLE) {
			addAudioButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Releases any old player, resets FxManager and builds a new VideoPlayer at the editor's GL
	 * size. A freshly added view is not yet laid out, so the config size normally falls back to
	 * the editor size.
	 */
	private void rebuildPreview(){
		if (videoPlayer != null) {
			glViewContainer.removeView(videoPlayer.getView());
			videoPlayer.release();
			videoPlayer = null;
		}
		FxManager.initFxManager();
		// Nulling clipManager makes the setup block below run on every rebuild.
		clipManager = null;
		videoPlayer = new VideoPlayer(this, previewHandler);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(editorGlWidth, editorGlHeight);
		videoPlayer.getView().setLayoutParams(params);
		FxManager.setScreenSize(editorGlWidth, editorGlHeight);
		videoPlayer.getView().setVisibility(View.VISIBLE);

		glViewContainer.removeAllViews();
		glViewContainer.addView(videoPlayer.getView());
		previewContainer.setLayoutParams(new FrameLayout.LayoutParams(editorGlWidth, editorGlHeight, Gravity.CENTER));
		Logger.logInfo("OpenGL", "changeGlViewSizeDynamic width:" + editorGlWidth + " height:" + editorGlHeight);
		configGlWidth = videoPlayer.getView().getWidth() == 0 ? editorGlWidth : videoPlayer.getView().getWidth();
		configGlHeight = videoPlayer.getView().getHeight() == 0 ? editorGlHeight : videoPlayer.getView().getHeight();
		if (clipManager == null) {

			// Render time and clip range are set before ClipTimeline is built around the player.
			videoPlayer.setRenderTime(editorRenderTime);
			videoPlayer.setClipRange(editorClipIndex, editorClipIndex + 1);
			clipManager = new ClipTimeline(this, videoPlayer, previewHandler);
			// Queued first, so message 8 (prepare the timeline) runs before the runnable posted
			// next, which needs the prepared total duration.
			Message msg = new Message();
			msg.what = 8;
			previewHandler.sendMessage(msg);

			previewHandler.post(new Runnable() {
				@Override
				public void run() {
					volumeSeek.setEnabled(true);
					deleteMusicButton.setEnabled(true);
					float duration = clipManager.getMediaData().getTotalDuration();
					videoMsecDuration = ((int) (duration * 1000));
					timelineView.init(mediaDatabase, videoMsecDuration);
					timelineView.setMEventHandler(timelineRedrawHandler);
					lengthText.setText( ""+SystemUtility.getTimeMinSecFormt((int) (duration * 1000)));

					Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "changeGlViewSizeDynamic--->" + duration);

				}
			});

		}
	}
	/**
	 * On the first focus it builds the preview and then posts the initial seek. That runnable runs
	 * after message 8 and the duration runnable, because all three share the same queue. A video
	 * clip's source is seeked to its trim start plus the offset into the clip: a render time of
	 * 12.0 s with a clip start of 10.0 s gives trim + 2000 ms.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		windowVisible = true;

		if (firstWindowFocus) {
			firstWindowFocus = false;
			glViewY = glViewContainer.getY();
			rebuildPreview();
			initialSeekPending = true;
			previewHandler.post(new Runnable() {
				@Override
				public void run() {
					MediaClip clip = mediaDatabase.getClip(editorClipIndex);
					if(clip!=null &&clip.mediaType ==VideoEditData.VIDEO_TYPE){
						float clipStart = clipManager.getClipStartTime(editorClipIndex);
						videoPlayer.seekVideo(clip.getTrimStartTime() + (int) ((editorRenderTime - clipStart) * 1000));
					}
					timelineView.seekTo((int) (editorRenderTime * 1000),false);
					seekText.setText(SystemUtility.getTimeMinSecFormt((int) (editorRenderTime * 1000)));
					currentSound = timelineView.selectSoundAtPosition(false);
					updateSoundControls(currentSound, recordState);
				}
			});

		}
	}

	/**
	 * Progress 100 is pulled back to 99, so the video share tops out at 99% and music keeps at
	 * least 1%. The music share is 100 minus progress: progress 30 gives service volume 0.7.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (progress == 100) {
			progress = 99;
			volumeSeek.setProgress(progress);
		}
		int musicSet = 100 - progress;
		videoVolumeText.setText(progress + "%");
		musicVolumeText.setText(musicSet+"%");
		// With singleSoundVolume, only user drags change anything, and only on the selected sound.
		// Otherwise every voice and music entry takes the new value, including changes made from
		// code.
		if (FxConfig.singleSoundVolume) {
			if (fromUser) {
				if (mediaDatabase.isVideosMute) {
				}
				if (currentSound != null) {
					currentSound.musicset_video = progress;
					currentSound.musicset_video_tmp = progress ;
				}
			}

		} else {
			ArrayList<SoundEntity> voiceList = mediaDatabase.getVoiceList();
			if (voiceList != null) {
				int size = voiceList.size();
				SoundEntity soundEntity;
				for (int i = 0; i < size; i++) {
					soundEntity = voiceList.get(i);
					if (soundEntity != null) {
						soundEntity.musicset_video = progress;
					}
				}
			}

			ArrayList<SoundEntity> soundList = mediaDatabase.getSoundList();
			if (soundList != null) {
				int size = soundList.size();
				SoundEntity soundEntity;
				for (int i = 0; i < size; i++) {
					soundEntity = soundList.get(i);
					if (soundEntity != null) {
						soundEntity.musicset_video = progress;
					}
				}
			}
		}

		if (voiceService != null) {
			voiceService.setVolume(musicSet / 100f, musicSet / 100f);
		}
		if (fromUser) {
			if (progress == 0) {
				ToastHelperV2.showResId( R.string.video_mute_tip);
			}
			mediaDatabase.isVideosMuteAdjustVolume = true;
		}

		// Message 44 makes the handler remix the project audio with the new volumes.
		Message msg = new Message();
		msg.what = 44;
		previewHandler.sendMessage(msg);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Needs a built preview, a selected sound and paused playback. The upper bound passed to the
	 * dialog is the end of the free range minus the sound's duration, so bounds of 2000..15000
	 * with a 3000 ms sound become 2000..12000. On OK, the tag's [start, end] replaces the sound's
	 * times, reselects the sound and seeks 100 ms past its new start.
	 */
	private void showDurationDialog(){
		if(videoPlayer == null || clipManager == null || currentSound == null){
			return;
		}
		if (videoPlayer.isPlaying()) {
			ToastHelperV2.showResId(R.string.voice_info1);
			return;
		}

		View.OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toolbox result.
				int isUpdate = 0;
				int[] result = (int[]) v.getTag();
				if (result[0] != currentSound.gVideoStartTime) {
					currentSound.gVideoStartTime = result[0];
					isUpdate = 1;
				}
				if (result[1] != currentSound.gVideoEndTime) {
					currentSound.gVideoEndTime = result[1];
					isUpdate = 1;
				}
				if (isUpdate != 0) {
					JSONObject statJson = new JSONObject();
					timelineView.setCurSoundEntity(currentSound);
					timelineView.seekTo(currentSound.gVideoStartTime + 100, true);
					Message msg = new Message();
					msg.what = 13;
					previewHandler.sendMessage(msg);
				}
			}
		};
		int[] bounds = timelineView.getSoundBounds(currentSound);
		bounds[1] -= currentSound.duration;
		int renderTime = (int) (videoPlayer.getRenderTime() * 1000f);
		DialogUtils.createDurationInputDialogFull(this, okListener, null, bounds[0], bounds[1], renderTime,
				currentSound.gVideoStartTime, currentSound.gVideoEndTime, true, currentSound.duration,13);
	}

	/**
	 * Request 1 comes from the record button. A grant only shows a tip, so the user has to press
	 * again to record.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Logger.logInfo(null, "onRequestPermissionsResult requestCode:"+requestCode
				+" permissions:"+Logger.joinObjects(permissions)
				+" grantResults:"+Logger.joinInts(grantResults));
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ToastHelperV2.showResId(R.string.user_permit_permission_audio_recorder_tip);
				} else {
					ToastHelperV2.showResId(R.string.user_refuse_permission_audio_recorder_tip);
				}
				break;
			default:
				break;
		}
	}

	/** Handles clicks on the preview and the sound controls */
	private class ControlClickListener implements View.OnClickListener {
		/**
		 * Mute, add audio, play, delete and pause, keyed by the id of the clicked view.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.bt_video_sound_mute:
					if (videoPlayer != null) {
						// The button is disabled for 1 s so that rapid taps cannot start
						// overlapping audio refreshes.
						muteButton.setEnabled(false);
						muteButton.postDelayed(new Runnable() {
							@Override
							public void run() {
								muteButton.setEnabled(true);
							}
						}, 1000);
						if (videoPlayer.isPlaying()) {
							setPreviewPlaying(true);
						}
						videoPlayer.setRenderTime(0);
						videoPlayer.resetVideoFilePath();
						// The first entry's non-zero volume is saved before any change. Muting
						// (button not yet selected) sets every entry to 0, and unmuting restores
						// the saved value. The voice list repeats this, so a non-zero first voice
						// overwrites the value saved from music.
						ArrayList<SoundEntity> soundList = mediaDatabase.getSoundList();
						if (soundList != null && soundList.size() > 0) {
							int musicVolume = soundList.get(0).musicset_video;
							if (musicVolume != 0) {
								savedMusicVolume = musicVolume;
							}
							for (int i = 0; i < soundList.size(); i++) {
								SoundEntity soundEntity = soundList.get(i);
								if (!muteButton.isSelected()) {
									soundEntity.musicset_video = 0;
								} else {
									soundEntity.musicset_video = savedMusicVolume;
								}
							}
						}
						List<SoundEntity> voiceList = mediaDatabase.getVoiceList();
						if (voiceList != null && voiceList.size() > 0) {
							int musicVolume = voiceList.get(0).musicset_video;
							if (musicVolume != 0) {
								savedMusicVolume = musicVolume;
							}
							for (int i = 0; i < voiceList.size(); i++) {
								SoundEntity soundEntity = voiceList.get(i);
								if (!muteButton.isSelected()) {
									soundEntity.musicset_video = 0;
								} else {
									soundEntity.musicset_video = savedMusicVolume;
								}
							}
						}
						muteButton.setSelected(!muteButton.isSelected());
						// The remix runs on a background thread, so the main thread is not
						// blocked.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								clipManager.refreshAudio(mediaDatabase);
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
							}
						}.execute();
					}
					break;

				// Checks the 50-voice limit and free space at the playhead, then adds a
				// placeholder sound before opening the picker; onActivityResult either fills that
				// placeholder or deletes it.
				case R.id.conf_add_audio:
					Logger.logInfoWithContext("cxs", ConfigVoiceActivity.this, "CLICK_VOICE_ADD_AUDIO");
					if (mediaDatabase != null && mediaDatabase.getVoiceList() != null
							&& mediaDatabase.getVoiceList().size() >= 50) {
						ToastHelperV2.showResId(R.string.tip_config_sound_add_count_50);
						break;
					}
					if (!mediaDatabase.requestAudioSpace(timelineView.getMsecForTimeline(), timelineView.getDurationMsec())) {
						ToastHelperV2.showResId(R.string.timeline_not_space);
						Logger.logInfoWithContext("cxs", ConfigVoiceActivity.this, "CLICK_VOICE_ADD_AUDIO_NO_SPACE");
						break;
					}
					int clipIndex = clipManager.getClipIndexByTime(videoPlayer.getRenderTime());
					timelineView.setTimelineByMsec((int) (videoPlayer.getRenderTime() * 1000));
					MediaClipEntity clip = clipManager.getClip(clipIndex);
					currentSound = timelineView.addSoundEntity(clip, false, false);
					if (currentSound == null) {
						ToastHelperV2.showResId(R.string.timeline_not_space);
						Logger.logInfoWithContext("cxs", ConfigVoiceActivity.this, "CLICK_VOICE_ADD_AUDIO_NO_SPACE");
						break;
					}
					ActivityLauncher.openAudioPicker(ConfigVoiceActivity.this, null, 0);
					break;

				// Starts playback only when the preview is paused and no recording is running.
				case R.id.conf_btn_preview:
					if (videoPlayer != null && recordState != stateRecording && !videoPlayer.isPlaying()) {
						setPreviewPlaying(false);
					}
					break;

				// Deleting is refused during playback. After confirmation it removes the current
				// sound and selects whatever lies under the playhead. Only when no voice and no
				// music remain does it send message 44 to remix the audio.
				case R.id.conf_del_music:
					if (videoPlayer != null) {
						if (videoPlayer.isPlaying()) {
							ToastHelperV2.showResId(R.string.voice_info1);
							break;
						}
						DialogUtils.createTipDialog(ConfigVoiceActivity.this,
								getString(R.string.editor_text_dialog_title),
								getString(R.string.sure_delete_file), true, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dataChanged = true;
								timelineView.removeSound(currentSound, true);
								currentSound = timelineView.selectSoundAtPosition(false);
								updateSoundControls(currentSound, recordState);
								// Refresh the audio once no voice or music is left
								boolean noAudioLeft;
								if (mediaDatabase.getSoundList() != null) {
									noAudioLeft = mediaDatabase.getVoiceList().size() == 0
											&& mediaDatabase.getSoundList().size() == 0;
								} else {
									noAudioLeft = mediaDatabase.getVoiceList().size() == 0;
								}
								if (noAudioLeft) {
									Message msg = new Message();
									msg.what = 44;
									previewHandler.sendMessage(msg);
								}
							}
						});
					}
					break;

				// Tapping the preview while it plays pauses it.
				case R.id.conf_preview_container:
					if (videoPlayer != null && recordState != stateRecording && videoPlayer.isPlaying()) {
						setPreviewPlaying(true);
					}
					break;

				default:
					break;
			}
		}
	}

	/** Handles player and recording state messages */
	@SuppressLint("HandlerLeak")
	private class PreviewHandler extends Handler {
		/**
		 * Receives messages from the player and ClipTimeline (both built with this handler), from
		 * the recording thread and from this activity. Everything is ignored until the player and
		 * clip timeline exist.
		 */
		@Override
		public void handleMessage(final Message msg) {
			if (videoPlayer == null || clipManager == null)
				return;
			MediaClipEntity newClip;
			switch (msg.what) {
				// Playback stopped: the player is reset and shows its play button, any running
				// recording is finished, and the voices rewind to 0.
				case 0:
					Logger.logInfo(tag,"ConfigVoiceActivity PreviewHandler.handleMessage FX_STATE_PLAY_STOP");
					videoPlayer.resetPlayback();
					previewButton.setVisibility(View.VISIBLE);
					if (recordState == stateRecording) {
						Logger.logInfo(tag, "ConfigVoiceActivity.setOnTouchListener RECORD_DONE---555");
						finishRecordGesture();
					}
					if (voiceService != null) {
						voiceService.seekTo(0, false);
					}
					break;

				// Prepares the clip timeline from the project and switches the player to play mode
				// 1; this needs initialSeekPending, which is set on first focus.
				case 8:
					if (initialSeekPending) {
						clipManager.setMediaDatabase(mediaDatabase);
						clipManager.prepare(true, 0);
						videoPlayer.setPlayMode(1);
					}
					break;
				// Seeks the video inside the clip under the current render time and starts it.
				case 26:
					msg.getData().getBoolean("state");
					seekPlayerToClip(videoPlayer.getRenderTime());
					break;
				case 44: {
					if (!soundDirty && clipManager != null) {
						clipManager.refreshAudio(mediaDatabase);
						soundDirty = false;
					}
					break;
				}

				// Progress update in seconds. A position 1 ms short of the end snaps to the end: a
				// total of 10.0 gives 10000, so 9999 becomes 10000. At 0 the timeline rewinds and,
				// after 300 ms, selects the sound at the start. During playback that is not
				// recording, the timeline follows the playhead.
				case 3: {
					Bundle data = msg.getData();
					float curTime = data.getFloat("cur_time");
					float duration = data.getFloat("total_time");
					int timeTmp = (int) (curTime * 1000);
					if (timeTmp == ((int) (duration * 1000)) - 1) {
						timeTmp = ((int) (duration * 1000));
					}
					int currentRenderTime = (int) (videoPlayer.getRenderTime() * 1000);
					if (voiceService != null) {
						voiceService.updatePosition(currentRenderTime);
					}
					Logger.logInfo(tag, "FX_STATE_PLAY_UPDATE_CURRENT_TIME renderTime:"
							+ curTime + "--->currentRenderTime:" + currentRenderTime);
					if (curTime == 0) {
						if (!videoPlayer.isPlaying())
							pauseVoiceService();
						timelineView.seekTo(0, false);
						seekText.setText(SystemUtility.getTimeMinSecFormt(0));
						previewHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								currentSound = timelineView.selectSoundAtPosition(true);
								updateSoundControls(currentSound, recordState);
							}
						}, 300);

						seekPlayerToClip(curTime);

					} else if (videoPlayer.isPlaying()) {
						if (recordState != stateRecording) {
							currentSound = timelineView.selectSoundAtPosition(false);
							updateSoundControls(currentSound, recordState);

							timelineView.seekTo(timeTmp, false);
							seekText.setText(""+SystemUtility.getTimeMinSecFormt(timeTmp));
						}
					}

					if (firstProgressUpdate) {
						firstProgressUpdate = false;
						currentSound = timelineView.selectSoundAtPosition(true);
						updateSoundControls(currentSound, recordState);
					}

					// When the clip under the playhead changes between valid indices, going from
					// video to image stops the video, and both video-to-image and image-to-video
					// reset the video path so the next clip's file loads.
					Integer clipIndex = Integer.valueOf(clipManager.getClipIndexByTime(curTime));
					if (lastClipIndex != clipIndex)
					{
						ArrayList<MediaClipEntity> clipList = clipManager.getMediaData().getClipList();
						if (lastClipIndex >= 0 && (clipList.size() - 1) >= lastClipIndex &&
								clipIndex >= 0 && (clipList.size() - 1) >= clipIndex) {
							MediaClipEntity oldClip = clipList.get(lastClipIndex);
							newClip = clipList.get(clipIndex);
							if (oldClip.type == MediaType.Video && newClip.type == MediaType.Image) {
								videoPlayer.stopVideo();
								videoPlayer.resetVideoFilePath();
							} else if (oldClip.type == MediaType.Image && newClip.type == MediaType.Video) {
								videoPlayer.resetVideoFilePath();
							}
						}

						lastClipIndex = clipIndex;
					}

					break;
				}

				// Each tick grows the live sound by recordStepMsec. Results 0 and 1 both end the
				// recording, and the state check makes sure only one done message is queued; 2
				// keeps recording.
				case stateRecording: {
					Logger.logInfo(tag, "ConfigVoiceActivity PreviewHandler.handleMessage RECORD_ING recordTime:"+recordTimeMsec);
					int currentTimeMsec = (int) (videoPlayer.getRenderTime() * 1000);
					int state = timelineView.extendCurSound(recordStepMsec);
					renderMsecAtRecordStart = currentTimeMsec;
					Logger.logInfo(tag, "ConfigVoiceActivity PreviewHandler.handleMessage state:"+state);
					switch (state) {
					case 0:
						Logger.logInfo(tag, "ConfigVoiceActivity PreviewHandler.handleMessage RECORD_ING record_ing error!");
						if (recordState != stateRecordDone) {
							Logger.logInfo(tag, "ConfigVoiceActivity.setOnTouchListener RECORD_DONE---333");
							recordState = stateRecordDone;
							sendEmptyMessage(stateRecordDone);
						}
						break;

					case 1:
						Logger.logInfo(tag, "ConfigVoiceActivity PreviewHandler.handleMessage RECORD_ING record_done!");
						if (recordState != stateRecordDone) {
							Logger.logInfo(tag, "ConfigVoiceActivity.setOnTouchListener RECORD_DONE---444");
							recordState = stateRecordDone;
							sendEmptyMessage(stateRecordDone);
						}
						break;

					case 2:
						Logger.logInfo(tag, "ConfigVoiceActivity PreviewHandler.handleMessage RECORD_ING recording...");
						break;
					}
					break;
				}

				/** 录音结束 */
				case stateRecordDone: {
					videoPlayer.setIdle(true);
					Logger.logInfo(tag, "ConfigVoiceActivity PreviewHandler.handleMessage RECORD_DONE");
					long timeTmp = System.currentTimeMillis() - recordStartTime;
					String path = AudioRecorder.stopRecording(ConfigVoiceActivity.this);
					int type = timelineView.finishRecord(ConfigVoiceActivity.this, path, timeTmp);
					Logger.logInfo(tag, "ConfigVoiceActivity PreviewHandler.handleMessage type:"+type);
					switch (type) {
						case 0:
							Logger.logWarn(tag, "ConfigVoiceActivity PreviewHandler.handleMessage RECORD_DONE recorded error~");
							break;
						case 1:
							Logger.logWarn(tag, "ConfigVoiceActivity PreviewHandler.handleMessage RECORD_DONE recorded too short~");
							currentSound = null;
							timelineView.seekTo(timelineMsecBeforeRecord,true);
							seekPreviewMsec(timelineMsecBeforeRecord);
							addMusicButton.setVisibility(View.VISIBLE);
							deleteMusicButton.setVisibility(View.GONE);
							addMusicButton.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!isFinishing() && windowVisible) {
										PopupWindowHelper.showCenterTips(ConfigVoiceActivity.this, addMusicButton, R.string.record_too_short, 0, 0, 0);
									}
								}
							}, popupDelayMs);
							break;
						case 2:
							Logger.logInfo(tag, "ConfigVoiceActivity PreviewHandler.handleMessage RECORD_DONE recorded ok~");
							if(voiceService!=null){
								voiceService.setVoiceList(mediaDatabase.getVoiceList());
							}
							dataChanged = true;
							ToastHelperV2.showResId( R.string.record_completed);
							break;
					}

					removeInvalidVoices();

					Logger.logInfo(tag, "ConfigVoiceActivity PreviewHandler.handleMessage recordTime="
							+ recordTimeMsec + "  path=" + path + "<timeTmp--->" + timeTmp);

					break;
				}
			}
		}
	}

}
