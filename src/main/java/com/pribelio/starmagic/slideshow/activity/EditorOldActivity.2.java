/*
 * Builds the state of a slideshow editor screen: a constructor that seeds every field and installs
 * the callbacks that drive preview, seeking, clip selection, reloading, export and material
 * downloads. Most behaviour runs through mainHandler, a main-thread switch on integer message
 * codes. Several codes only re-post others: 10, 11, 18, 19 and 42 forward to 8, 23 forwards to 24,
 * and 46 forwards to 54. Messages 8 and 54 follow up with a delayed 6 that reselects the clip
 * under the play head. Fields such as fxPlayCurTime, curClipIndex, totalDuration, isDragging,
 * isScrolling and the export flags are read and written across these messages, so the order in
 * which messages arrive matters. Three service connections attach the audio, voice and
 * effect-sound services, and delayHandler updates download progress views in the theme list.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.BgSelectAdapter;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.bean.ItemInfo;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.filter.ExportNotifier;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.materialdownload.DownloadEnvironment;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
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

/**
 * Acts as its own touch, seek bar and material-download listener. The constructor assigns every
 * instance field, including the two Handlers and three ServiceConnections, so all of them exist
 * before any lifecycle callback runs.
 */
public class EditorOldActivity extends BaseActivity implements
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener, MaterialDownloadListener {

	public static int screenWidth;
	public static int screenHeight;
	public static Context appContext;
	/**
	 * Parallel to labelResIds: entry i of this array is the icon for the label at entry i of the
	 * other, so both arrays must keep the same length and order.
	 */
	public static int[] iconResIds = { R.drawable.icon_music_local,
			R.drawable.icon_effect_none };
	public static int[] labelResIds = { R.string.music_preload_loacal,
			R.string.effectnone };
	/**
	 * Static fields, unlike instance fields, are shared by every instance of the activity and
	 * outlive any single one.
	 */
	public static Intent launchIntent = null;
	public static int previewWidth = 0;
	public static int previewHeight = 0;
	/**
	 * Consumed and reset in messages 8 and 54: while true, a reload starts playback if the player
	 * is idle. Message 18 clears it so the next reload does not auto-play, and both 8 and 54 set
	 * it back to true afterwards, so the suppression lasts for a single reload.
	 */
	public static boolean autoPlayEnabled = true;
	/**
	 * Current render position in milliseconds, from player.getRenderTime() seconds times 1000. It
	 * is pushed to the three sound services on every time update.
	 */
	private int curTimeMs;
	private RelativeLayout topLayout;
	private RelativeLayout previewContainer;
	private LinearLayout audioToolsLayout;
	private MSeekbarNew timelineSeekBar;
	private TextView startTimeText;
	private TextView endTimeText;
	private Button playButton;
	private Button watermarkButton;
	/**
	 * Set when export mode 4 hands the project to ShareActivity. While true, messages 8 and 9 skip
	 * reloading the media database.
	 */
	private boolean isSubmitting;
	private HorizontalListView themeList;
	private SlidingFxAdapter themeAdapter;
	/**
	 * When true, the next drag update (message 5) resumes playback and clears this flag again.
	 */
	private boolean isSeeking;
	/**
	 * While true, messages 0, 3, 26 and 27 are ignored so that player callbacks do not overwrite a
	 * position the user is dragging. Message 5 sets it back to false once a drag update has been
	 * applied.
	 */
	private boolean isDragging;
	private LoadingDialog progressDialog;
	private int contestId;
	private boolean clip1080pEnabled;
	int glViewWidth;
	int glViewHeight;
	/**
	 * Final, so it can only be assigned once, in the constructor.
	 */
	private final String logTag;
	/**
	 * The three service references are filled in by their ServiceConnection callbacks and set back
	 * to null on disconnect. Every use in mainHandler checks for null first.
	 */
	private AudioClipService audioService;
	private VoiceClipService voiceService;
	private FxSoundService fxSoundService;
	private int currentTab;
	private VideoPlayer player;
	private int editMode;
	public boolean isActive;
	/**
	 * Starts true. It is read by code outside the constructor.
	 */
	private boolean isFirstLoad;
	private int loadCount;
	private boolean isFxApplied;
	/**
	 * -1 means no music entry has been chosen yet.
	 */
	private int selectedMusicIndex;
	/**
	 * Eight entries and eleven entries respectively. The index of each entry is its meaning, so
	 * reordering an array changes which event a click reports.
	 */
	private String[] eventNames;
	private String[] advanceClickEvents;
	/**
	 * Timeline model used for every clip lookup. While it is null, mainHandler drops every
	 * message.
	 */
	private ClipTimeline batchDurationHelper;
	private boolean fromEditorChoose;
	/**
	 * Project being edited. It is handed to the services, the timeline and ShareActivity as an
	 * intent extra.
	 */
	private MediaDatabase mediaDatabase;
	private MediaClip currentClip;
	private int exportFormat;
	private int mClipCount;
	private String oneClipPath;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Timeline position in seconds. Most mainHandler branches either set it from the player or use
	 * it to locate the clip and to compute the seek offset inside that clip.
	 */
	private float fxPlayCurTime;
	/**
	 * Value of fxPlayCurTime at the last video-prepared message (26). It lets a repeated prepare
	 * at the same position skip reseeking.
	 */
	private float lastPreparedTime;
	private float totalDuration;
	/**
	 * Index of the clip under the play head, with -1 meaning none. Messages 5 and 27 recompute it
	 * from the render time when it is negative.
	 */
	private int curClipIndex;
	private boolean isScrolling;
	private boolean isMusicDirty;
	private boolean isModified;
	private String currentFilePath;
	private int lastIndex;
	private boolean exportEnabled;
	/**
	 * Used as a re-entry guard by messages 46 and 47, and cleared by message 54 or by the
	 * background threads started in 9 and 47.
	 */
	private boolean isDownloading;
	private ExportNotifier exportNotifier;
	private int effectCount;
	Dialog exitDialog;
	private boolean isPaused;
	/**
	 * -1 means no seek has been recorded yet.
	 */
	private int lastSeekIndex;
	private boolean isTrimMode;
	private boolean isTrimChanged;
	private boolean isRecording;
	private boolean canShowDialog;
	private int dragStartX;
	private int dragStartY;
	private float scaleX;
	private float scaleY;
	float touchStartX;
	float touchStartY;
	/**
	 * Last export state from message 22. The value 1 shows the muxing tip instead of the progress
	 * title.
	 */
	int exportState;
	/**
	 * Render time, in seconds, that message 29 resumes from when trimming ends with "play".
	 */
	float mPositionScale;
	private boolean isFullScreenMode;
	private int endFrame;
	/**
	 * Created on the main thread in the constructor, so handleMessage and every Runnable posted to
	 * it run on the UI thread in the order they were queued.
	 */
	final Handler mainHandler;
	boolean extendDuration;
	private boolean isPortrait;
	private boolean themeEnabled;
	/**
	 * One-shot flag: when message 0 rewinds at the end of playback, it makes the rewind seek to
	 * the current clip's trim start and then clears itself.
	 */
	private boolean resetToTrimStart;
	private int pendingSeekIndex;
	private float screenY;
	private ServiceConnection audioConnection;
	private ServiceConnection voiceConnection;
	private ServiceConnection fxConnection;
	/**
	 * The values 0 and 1 match the trim_select_thumb values that message 30 handles (0 selects the
	 * trim start, 1 the trim end).
	 */
	private final int modeNone;
	private final int modeStart;
	private final int modeEnd;
	int dragMode;
	int endPos;
	int currentTrimIndex;
	int landscapeHeight;
	int topHeight;
	int touchID;
	/**
	 * Messages 8 and 9 only reload the media database while this is true and isSubmitting is
	 * false. It starts false.
	 */
	private boolean isBusy;
	/**
	 * Message 40 applies its seek only while this is true, and clears it afterwards, so a stale
	 * delayed seek is dropped.
	 */
	private boolean pendingSeek;
	Dialog confirmDialog;
	SeekBar exportProgressBar;
	TextView exportProgressText;
	/**
	 * Set by a cancelled export (message 23). It tells message 24 to delete the partial output and
	 * reload the project instead of opening the share screen.
	 */
	boolean exportDone;
	/**
	 * Set true in message 20 when an export starts and back to false when one ends (23, 24, or a
	 * finished file copy). Message 22 processes progress only while it is true, and messages 8 and
	 * 54 do not auto-play while it is true.
	 */
	boolean isDestroyed;
	private Handler delayHandler;
	boolean isExportFinished;
	private int clickCount;
	private int lastSelectedIndex;
	private View.OnClickListener clickEditTextListener;
	private long touchDownTime;
	private long touchUpTime;
	private View.OnTouchListener longPressTouchListener;
	private BgSelectAdapter effectPanel;
	private Dialog alertDialog;
	private RadioGroup ratioGroup;

	/**
	 * Receives keyed messages from the message bus. Keys 6 through 9 refresh the effects list, and
	 * every other key is ignored.
	 */
	private class StateChangeListener implements MessageListener {

		@Override
		public void onMessage(MessageEnvelope envelope) {
			switch (envelope.getKey()) {
			case 6:
			case 7:
			case 8:
			case 9:
				refreshEffects();
				break;
			default:
				break;
			}
		}
	}

	public EditorOldActivity() {
		logTag = "EditorActivity";
		audioService = null;
		voiceService = null;
		fxSoundService = null;
		currentTab = 0;
		player = null;
		editMode = 0;
		isActive = false;
		isFirstLoad = true;
		loadCount = 0;
		isFxApplied = false;
		selectedMusicIndex = -1;
		eventNames = new String[] { "CLICK_EDITOR_SCREEN_MUSIC_LOCAL",
				"CLICK_EDITOR_SCREEN_MUSIC_NONE",
				"CLICK_EDITOR_SCREEN_MUSIC_HOLIDAY",
				"CLICK_EDITOR_SCREEN_MUSIC_SMILE",
				"CLICK_EDITOR_SCREEN_MUSIC_HAPPY",
				"CLICK_EDITOR_SCREEN_MUSIC_REMEMBER",
				"CLICK_EDITOR_SCREEN_MUSIC_PARTY",
				"CLICK_EDITOR_SCREEN_MUSIC_LOVE" };
		advanceClickEvents = new String[] { "CLICK_ADVACNE_EDIT",
				"CLICK_ADVACNE_TEXT", "CLICK_ADVACNE_FX_SOUND", "CLICK_ADVACNE_GIF",
				"CLICK_ADVACNE_MUSIC", "CLICK_ADVACNE_STICKER",
				"CLICK_ADVACNE_TRANS", "CLICK_ADVACNE_FX_FILTER",
				"CLICK_ADVACNE_VOICE", "CLICK_ADVACNE_DRAW",
				"CLICK_ADVACNE_ADDCLIP" };
		batchDurationHelper = null;
		fromEditorChoose = false;
		mediaDatabase = null;
		currentClip = null;
		exportFormat = 0;
		mClipCount = 0;
		oneClipPath = "false";
		wakeLock = null;
		fxPlayCurTime = 0.0F;
		lastPreparedTime = 0.0F;
		totalDuration = 0.0F;
		curClipIndex = -1;
		isScrolling = false;
		isMusicDirty = false;
		isModified = false;
		currentFilePath = "";
		lastIndex = 0;
		exportEnabled = false;
		isDownloading = false;
		exportNotifier = null;
		effectCount = 0;
		exitDialog = null;
		isPaused = false;
		lastSeekIndex = -1;
		isTrimMode = false;
		isTrimChanged = false;
		isRecording = false;
		canShowDialog = true;
		dragStartX = 0;
		dragStartY = 0;
		scaleX = 0.0F;
		scaleY = 0.0F;
		touchStartX = 0.0F;
		touchStartY = 0.0F;
		exportState = 0;
		mPositionScale = 0.0F;
		isFullScreenMode = false;
		endFrame = 0;
		// Central state machine for preview and export. Its threshold field equals the 50 ms
		// tolerance used below, but the branches use the literal value.
		mainHandler = new Handler() {
			final int threshold = 50;

			@Override
			public void handleMessage(Message msg) {
				// Every message, export ones included, is silently dropped until both the player
				// and the timeline exist.
				if (player == null || batchDurationHelper == null) {
					return;
				}
				switch (msg.what) {
				case 0:
					// playback reached the end: rewind everything to the start
					if (!isDragging) {
						// Rewinds the whole timeline and all three sound services to zero, so the
						// next play starts from the beginning in sync.
						onPlayComplete();
						fxPlayCurTime = 0.0F;
						curClipIndex = -1;
						setCurrentClipAt(0, true);
						timelineSeekBar.setProgress(0.0F);
						if (audioService != null) {
							audioService.seekTo(0, false);
						}
						if (voiceService != null) {
							voiceService.seekTo(0, false);
						}
						if (fxSoundService != null) {
							fxSoundService.seekTo(0, false);
						}
						// After a trim, the rewind seeks to the clip's trim start instead of fully
						// resetting the player. The flag is cleared first so this happens only
						// once.
						if (resetToTrimStart) {
							resetToTrimStart = false;
							player.setRenderTime(0.0F);
							player.seekVideo(currentClip.getTrimStartTime());
						} else {
							player.resetPlayback();
						}
					}
					break;

				case 3: {
					// current play time update
					if (!isDragging) {
						Bundle data = msg.getData();
						fxPlayCurTime = data.getFloat("cur_time");
						totalDuration = data.getFloat("total_time");
						// getRenderTime is in seconds, so 2.345 s becomes 2345 ms for the
						// services.
						curTimeMs = (int) (player.getRenderTime() * 1000.0F);
						if (audioService != null) {
							audioService.setCurrentTime(curTimeMs);
							audioService.updateTimeline(batchDurationHelper, curTimeMs);
						}
						if (voiceService != null) {
							voiceService.setCurrentTime(curTimeMs);
						}
						if (fxSoundService != null) {
							fxSoundService.setCurrentTime(curTimeMs);
						}
						// Within 50 ms of the end, the label shows the total instead of the
						// current time, so the display does not stop one second short. For
						// example, with total 10.00 s and current 9.97 s the gap is 30 ms, which
						// is below 50, so the label shows the total.
						if ((totalDuration - fxPlayCurTime) * 1000.0F < 50.0F) {
							startTimeText.setText(SystemUtility
									.getTimeMinSecNoMilliFormt((int) (totalDuration * 1000.0F)));
						} else {
							startTimeText.setText(SystemUtility
									.getTimeMinSecNoMilliFormt((int) (fxPlayCurTime * 1000.0F)));
						}
						timelineSeekBar.setMax(totalDuration);
						timelineSeekBar.setProgress(fxPlayCurTime);

						// Finds which clip the new time falls in. Any change of clip below is
						// detected by comparing this index against curClipIndex.
						int index1 = batchDurationHelper.getClipIndexAt(fxPlayCurTime);
						batchDurationHelper.setSeeking(false);

						if (curClipIndex != index1) {
							Logger.logInfo(
									"ClearVideoPath",
									"EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_UPDATE_CURRENT_TIME cur_clip_index:"
											+ curClipIndex + "index:" + index1
											+ "fx_play_cur_time:" + fxPlayCurTime);
							ArrayList<MediaClipEntity> clips = batchDurationHelper.getMediaList().getClips();
							// All four bound checks must pass before the list lookups. The try
							// block also catches a list that shrank between the check and the get.
							if (curClipIndex >= 0 && clips != null
									&& clips.size() - 1 >= curClipIndex && index1 >= 0
									&& clips.size() - 1 >= index1) {
								try {
									MediaClipEntity clipCur = clips.get(curClipIndex);
									MediaClipEntity clipCur1 = clips.get(index1);
									// Crossing from a video clip into an image clip pauses the
									// decoder and clears its file path. Other transitions leave
									// the decoder alone here.
									if (clipCur != null && clipCur1 != null
											&& clipCur.type == MediaType.Video
											&& clipCur1.type == MediaType.Image) {
										player.pauseVideo();
										player.resetVideoFilePath();
									}
								} catch (IndexOutOfBoundsException e) {
									e.printStackTrace();
								}
							}
							curClipIndex = index1;
						}
						Logger.logInfo("handler", "index:" + index1);
					}
					break;
				}

				case 4: {
					// total duration known
					totalDuration = (Float) msg.obj;
					startTimeText.setText(SystemUtility.getTimeMinSecNoMilliFormt(0));
					endTimeText.setText(SystemUtility
							.getTimeMinSecNoMilliFormt((int) (totalDuration * 1000.0F)));
					timelineSeekBar.setMax(totalDuration);
					break;
				}

				case 5: {
					// seek bar dragged
					Bundle b8 = msg.getData();
					// setPlayMode(-1) is applied before the time change. Message 6 uses 1 on a
					// manual click, and the trim "exit" path of message 29 uses -1.
					player.setPlayMode(-1);
					fxPlayCurTime = (Float) msg.obj;
					int totalDurationMillis = (int) (totalDuration * 1000.0F);
					int fxPlayCurTimeMillis = (int) (fxPlayCurTime * 1000.0F);
					// Positions below one-fiftieth of the total snap to zero. With total 100 s
					// (100000 ms) and a drag to 1.5 s (1500 ms), the ratio is 66, which is at
					// least 50, so the time becomes 0. A drag to 2.5 s gives a ratio of 40 and is
					// kept. A time of 0 skips the division.
					if (fxPlayCurTimeMillis != 0 && totalDurationMillis / fxPlayCurTimeMillis >= 50) {
						fxPlayCurTime = 0.0F;
					}
					if (totalDurationMillis - fxPlayCurTimeMillis < 50) {
						startTimeText.setText(SystemUtility
								.getTimeMinSecNoMilliFormt((int) (totalDuration * 1000.0F)));
					} else {
						startTimeText.setText(SystemUtility
								.getTimeMinSecNoMilliFormt((int) (fxPlayCurTime * 1000.0F)));
					}
					player.getRenderTime();
					player.setRenderTime(fxPlayCurTime);

					// Called with -1 immediately after the new render time is set.
					updateServicesState(-1);

					int index = batchDurationHelper.getClipIndexAt(fxPlayCurTime);
					ArrayList<MediaClipEntity> clips2 = batchDurationHelper.getMediaList().getClips();
					if (clips2 != null) {
						if (curClipIndex < 0) {
							// With no current clip yet, the current clip is taken from the
							// player's render time, so the comparison with the target clip below
							// has a valid index.
							curClipIndex = batchDurationHelper.getClipIndexAt(player.getRenderTime());
						}
						int entitycount = clips2.size();
						// Both indices must be inside the list before the lookups. Otherwise the
						// drag is left only partly applied, and isDragging stays as it was.
						if (curClipIndex < entitycount && index < entitycount) {
							MediaClipEntity clipCur = clips2.get(curClipIndex);
							MediaClipEntity clipCur1 = clips2.get(index);
							Logger.logInfo("EDITORACTIVITY", "cur_clip_index:"
									+ curClipIndex + ",index:" + index + "clipCur.type="
									+ clipCur.type.toString());

							// State 2 means the finger is still down, so the player stays in
							// dragging mode. Any other state clears dragging mode 200 ms later
							// instead of immediately.
							if (b8.getInt("state") == 2) {
								player.setDragging(true);
							} else {
								mainHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (player != null) {
											player.setDragging(false);
										}
									}
								}, 200L);
							}

							// While still dragging within one clip whose video is not yet
							// prepared, the seek is deferred. isScrolling makes the prepared
							// message (26) perform it later.
							if (!MediaPin.isVideoOnPrepared && curClipIndex == index && b8.getInt("state") == 2) {
								isScrolling = true;
								break;
							}

							if (curClipIndex != index && clipCur.type == MediaType.Video
									&& clipCur1.type == MediaType.Image) {
								player.pauseVideo();
								player.resetVideoFilePath();
							} else if (curClipIndex == index && clipCur.type == MediaType.Video) {
								float start_time = clipCur.trimStartTime;
								// Maps timeline time to a position in the source file. For
								// example, a clip that starts at 12 s on the timeline with trim
								// start 3 s, dragged to 15 s, seeks to 15 - 12 + 3 = 6 s, which is
								// 6000 ms.
								float adjust_time = fxPlayCurTime - clipCur.gVideoClipStartTime + start_time;
								Logger.logInfo("Seek",
										"seek FX_STATE_PLAY_DRAG_PROGRESS seekTime=" + adjust_time);
								player.seekVideo((int) (adjust_time * 1000.0F));
							}
							if (curClipIndex != index) {
								Logger.logInfo("ClearVideoPath",
										"FX_STATE_PLAY_DRAG_PROGRESS cur_clip_index:"
												+ curClipIndex + " index" + index);
								// On a change of clip, the static video is stopped first. A video
								// target is then reloaded and seeked in message 26 because
								// isScrolling is set, while an image target is redrawn at once.
								MediaPin.stopVideoStatic();
								if (clipCur1.type == MediaType.Video) {
									isScrolling = true;
									Logger.logInfo("ClearVideoPath",
											"FX_STATE_PLAY_DRAG_PROGRESS MyView.resetVideoFilePath");
									player.resetVideoFilePath();
								} else {
									player.updateImage();
								}
								curClipIndex = index;
								setCurrentClipAt(index, true);
							}
							// Playback resumes only if the drag began while playing. The sound
							// services restart only if more than 0.1 s remains before the end.
							if (isSeeking) {
								isSeeking = false;
								player.play();
								player.startVideo();
								if (fxPlayCurTime < totalDuration - 0.1F) {
									startAllServices();
								}
							}
							isDragging = false;
						}
					}
					break;
				}

				case 6: {
					// a clip was selected (arg1 == 1 when done automatically)
					int mode = msg.arg1;
					// An index past the end wraps to clip 0. Nothing happens when the list is
					// empty or null.
					int index2 = (Integer) msg.obj;
					ArrayList<MediaClipEntity> clips3 = batchDurationHelper.getMediaList().getClips();
					if (clips3 != null && clips3.size() > 0) {
						if (index2 >= clips3.size()) {
							index2 = 0;
						}
						Logger.logInfo("ClearVideoPath",
								"FX_STATE_PLAY_CLICK_CLIPS cur_clip_index:"
										+ curClipIndex + " index:" + index2
										+ " auto:" + mode);
						// Reselecting the clip that is already current keeps its loaded video, so
						// only a seek is needed and the path is not reset.
						boolean needSeekVideo = curClipIndex == index2;
						curClipIndex = index2;
						MediaClipEntity clipCur = clips3.get(curClipIndex);
						// arg1 0 is a user click, which sets play mode 1 and later jumps the
						// render time to the clip's seek time. arg1 1 is the automatic reselect
						// that messages 8 and 54 post, which leaves the time alone.
						if (mode == 0) {
							player.setPlayMode(1);
						}
						if (clipCur.type == MediaType.Video) {
							if (mode == 0) {
								isScrolling = true;
								Logger.logInfo("ClearVideoPath",
										"FX_STATE_PLAY_CLICK_CLIPS MyView.resetVideoFilePath");
								if (needSeekVideo == false) {
									player.resetVideoFilePath();
								}
							}
							// With the clip starting at 12 s, fxPlayCurTime 15 s and trim start 0,
							// the seek is 3000 ms. With trim start 3 s it is 6000 ms.
							float start_time = clipCur.trimStartTime;
							// With no trim, the position inside the clip in seconds is converted
							// to milliseconds. With a trim, the timeline-to-file mapping in seconds
							// is converted to milliseconds.
							if (start_time == 0.0F) {
								player.seekVideo((int) ((fxPlayCurTime - clipCur.gVideoClipStartTime) * 1000.0F));
							} else {
								float adjust_time = fxPlayCurTime - clipCur.gVideoClipStartTime + start_time;
								player.seekVideo((int) (adjust_time * 1000.0F));
							}
						} else {
							// Image clips have no decoder position: video is paused, the path is
							// cleared only on a click, and the image is redrawn.
							player.pauseVideo();
							if (mode == 0) {
								player.resetVideoFilePath();
							}
							player.updateImage();
						}
						if (mode == 0) {
							player.setRenderTime(batchDurationHelper.getClipSeekTime(index2));
						}
						// The time is read back from the player after any jump, so the current
						// clip and filter selection follow the position the player actually holds.
						fxPlayCurTime = player.getRenderTime();
						setCurrentClipAt(index2, mode == 1);
						batchDurationHelper.setClipSelected(true);
						selectFilter(curClipIndex);
					}
					break;
				}

				case 7: {
					Bundle b10 = msg.getData();
					int tempPos = b10.getInt("position");
					b10.getString("path");
					// Rebuilds the clip at the given position and then reloads the preview view.
					batchDurationHelper.refreshClip(tempPos, true);
					reloadGlView();
					break;
				}

				case 8:
					// reload the media database into the player
					if (isBusy && !isSubmitting) {
						// The watermark sticker is removed before the database is given to the
						// timeline.
						mediaDatabase.deleteWaterMarkSticker("WaterMark");
						batchDurationHelper.setMediaDatabase(mediaDatabase);
						batchDurationHelper.reset(true, 0);
						Logger.logInfo(
								"FX_STATE_PLAY_RESET_MEDIABASE",
								String.format("!isExporting=%s,canAutoPlay=%s,!myView.isPlaying()=%s",
										Boolean.toString(!isDestroyed),
										Boolean.toString(autoPlayEnabled),
										Boolean.toString(!player.isPlaying()))
										+ "@"
										+ Boolean.toString(!isDestroyed && autoPlayEnabled
												&& !player.isPlaying()));
						// Auto-play only when no export is running, auto-play is not suppressed,
						// and the player is idle.
						if (!isDestroyed && autoPlayEnabled && !player.isPlaying()) {
							togglePlayback(player.isPlaying(), true);
						}
						// Restores auto-play after a one-shot suppression by message 18.
						autoPlayEnabled = true;
						// After 200 ms the clip under the current time is reselected automatically
						// (arg1 1), which refreshes the clip highlight and filter selection
						// without a jump.
						mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Message message = new Message();
								message.what = 6;
								message.obj = batchDurationHelper.getClipIndexAt(fxPlayCurTime);
								message.arg1 = 1;
								mainHandler.sendMessage(message);
							}
						}, 200L);
					}
					break;

				case 9:
					// reload the media database in the background with a loading dialog
					if (isBusy && !isSubmitting) {
						// The loading dialog is created lazily and reused.
						if (progressDialog == null) {
							progressDialog = LoadingDialog.create(EditorOldActivity.this);
						}
						showLoading();
						// Pauses the sounds and rebuilds the timeline with thumbnails off the main
						// thread. The timeline is used from this thread while the UI thread can
						// still post messages that read it.
						new Thread(new Runnable() {
							@Override
							public void run() {
								pauseAllServices();
								mediaDatabase.deleteWaterMarkSticker("WaterMark");
								batchDurationHelper.setMediaDatabase(mediaDatabase);
								batchDurationHelper.resetWithThumbs(true, 0, true);
								isDownloading = false;
							}
						}).start();
					}
					break;

				case 10:
					Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_SET_FILTER_EFFECT");
					// Filter, transition, old-clip insert, record-UI hide and theme changes all
					// reload the project through message 8. Message 18 first turns off auto-play
					// for that reload.
					mainHandler.sendEmptyMessage(8);
					break;

				case 11:
					Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_SET_TRANS_EFFECT");
					mainHandler.sendEmptyMessage(8);
					break;

				case 18:
					autoPlayEnabled = false;
					Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_INSERT_OLD_CLIP");
					mainHandler.sendEmptyMessage(8);
					break;

				case 19:
					Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_HIDE_RECORD_UI");
					mainHandler.sendEmptyMessage(8);
					break;

				case 20:
					// prepare for export
					Logger.logInfo("showExportDialog", "showExportDialog---22222");
					// Marks export as running (isDestroyed) and stops the preview if it is
					// playing, then proceeds to message 21 through the queue.
					exportDone = false;
					isDestroyed = true;
					startPlayback();
					if (player.isPlaying()) {
						togglePlayback(player.isPlaying(), true);
					}
					mainHandler.sendEmptyMessage(21);
					break;

				case 21:
					// start the export in the mode chosen in ClipStats
					Logger.logInfo("showExportDialog", "showExportDialog---11111");
					// Every mode except 4 shows the export dialog before any work starts.
					if (ClipStats.getExportMode() != 4) {
						showExportDialog();
					}
					if (ClipStats.getExportMode() == 4) {
						// Mode 4 does no export here. It frees the player and its view, stops the
						// render thread when the hardware encoder is used, and hands the project
						// to ShareActivity. isSubmitting then blocks later reloads.
						if (player != null) {
							player.setRunning(false);
							player.release();
							previewContainer.removeView(player.getView());
							if (true == FxConfig.isHardwareEncoder && player.getView() != null) {
								HLRenderThread.stopRender();
							}
							player = null;
						}
						isSubmitting = true;
						Intent intent = new Intent(EditorOldActivity.this, ShareActivity.class);
						intent.putExtra("serializableImgData", mediaDatabase);
						intent.putExtra("glViewWidth", glViewWidth);
						intent.putExtra("glViewHeight", glViewHeight);
						intent.putExtra("exportvideoquality", exportFormat);
						intent.putExtra("exporttype", "4");
						intent.putExtra("videoLength",
								SystemUtility.getTimeMinSecFormt((int) (totalDuration * 1000.0F)));
						intent.putExtra("exportVideoTotalTime", totalDuration);
						intent.putExtra("tag", 2);
						intent.putExtra("contest_id", contestId);
						intent.putExtra("isClip1080p", clip1080pEnabled);
						intent.putExtra("name", currentFilePath);
						intent.putExtra("ordinal", lastIndex);
						VideoEditorApplication.shareState = 0;
						EditorOldActivity.this.startActivity(intent);
						EditorOldActivity.this.finish();
						break;
					}
					// Mode 0 saves a draft on a background thread. Mode 3 encodes at the preview
					// view's current width and height. Both call prepareOutput on the main thread
					// first.
					if (ClipStats.getExportMode() == 0) {
						if (player != null) {
							player.prepareOutput();
						}
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The player field is read from the worker thread. If mode 4
								// cleared it meanwhile, this call fails.
								EventTracker.getInstance().begin(player.getRenderState(), 2);
								ClipStats.saveDraft(VideoEditorApplication.getInstance(),
										StoragePaths.getOutputDir(), StoragePaths.getDraftDir(), 100,
										currentFilePath);
							}
						}).start();
						break;
					}
					if (ClipStats.getExportMode() == 3) {
						if (player != null) {
							player.prepareOutput();
						}
						new Thread(new Runnable() {
							@Override
							public void run() {
								EventTracker.getInstance().begin(player.getRenderState(), 1);
								player.startExport(exportFormat, player.getView().getWidth(),
										player.getView().getHeight());
							}
						}).start();
						break;
					}
					// Mode 2 reads clip 0 of the project and copies its source file to the output
					// path instead of encoding.
					if (ClipStats.getExportMode() == 2) {
						// a single clip is copied instead of being encoded
						MediaClip clip = (MediaClip) mediaDatabase.getClipArray().get(0);
						if (clip != null) {
							// Created on the main thread, so the copy progress and result posted
							// from the worker reach the UI there.
							final Handler exportHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									switch (msg.what) {
									case 0: {
										Bundle b = msg.getData();
										// Percent done, computed in longs before narrowing. For
										// example, 25 of 100 units gives 25.
										int p = (int) (b.getLong("progress") * 100L / b.getLong("total"));
										exportProgressBar.setProgress(p);
										exportProgressBar.setMax(100);
										break;
									}
									// A successful copy opens the share screen with export type
									// "2", releases the player, clears the global output flags,
									// ends tracking and finishes the activity.
									case 1: {
										Intent intent = new Intent();
										intent.setClass(appContext, ShareActivity.class);
										intent.putExtra("path", ClipStats.exportPath);
										intent.putExtra("exporttype", "2");
										intent.putExtra("date", mediaDatabase);
										intent.putExtra("isDraft", true);
										intent.putExtra("enableads", true);
										intent.putExtra("export2share", false);
										intent.putExtra("tag", 1);
										intent.putExtra("contest_id", contestId);
										intent.putExtra("isClip1080p", clip1080pEnabled);
										intent.putExtra("name", currentFilePath);
										intent.putExtra("ordinal", lastIndex);
										VideoEditorApplication.shareState = 0;
										if (true == FxConfig.isHardwareEncoder) {
											player.getView().setVisibility(View.INVISIBLE);
										}
										player.release();
										appContext.startActivity(intent);
										VideoPlayer.outPutMode = false;
										VideoPlayer.isSharing = false;
										FxConfig.isOutputting = false;
										Logger.logInfo("EditorActivity",
												"Set MyView.outPutMode----2 = " + VideoPlayer.outPutMode);
										isDestroyed = false;
										EventTracker.getInstance().end();
										if (confirmDialog != null && confirmDialog.isShowing()) {
											confirmDialog.dismiss();
										}
										confirmDialog = null;
										((Activity) appContext).finish();
										break;
									}
									// A failed copy goes through the cancel path (23), which then
									// runs 24.
									case 2:
										mainHandler.sendEmptyMessage(23);
										break;
									default:
										break;
									}
								}
							};
							final String clipPath = clip.path;
							new Thread(new Runnable() {
								@Override
								public void run() {
									EventTracker.getInstance().begin(player.getRenderState(), 3);
									// The output file is named from the output directory, the
									// ".mp4" extension and the project name, and is stored
									// statically so message 24 can open or delete it.
									ClipStats.exportPath = StoragePaths.getOutputDir()
											+ StoragePaths.buildFileName(EditorOldActivity.this, ".mp4",
													currentFilePath);
									if (FileUtil.copyFile(clipPath, ClipStats.exportPath, exportHandler)) {
										exportHandler.sendEmptyMessage(1);
									} else {
										exportHandler.sendEmptyMessage(2);
									}
								}
							}).start();
						}
					}
					break;

				case 22:
					// export progress
					if (isDestroyed) {
						Bundle b6 = msg.getData();
						exportState = b6.getInt("state");
						int progress = b6.getInt("progress");
						EventTracker.getInstance().update("" + progress);
						if (exportProgressBar != null && exportProgressText != null) {
							exportProgressBar.setProgress(progress);
							// Shows, for example, the title followed by "   42/100" for progress
							// 42.
							exportProgressText.setText(getResources().getString(R.string.export_output_title)
									+ String.format("   %d/100", progress));
						}
						if (1 == exportState) {
							exportProgressText.setText(R.string.export_output_muxer_tip);
						} else if (exportState == 0) {
						}
						// With the hardware encoder, progress is mirrored to a notification. State
						// 1 shows the muxing title and state 0 the export title.
						if (FxConfig.isHardwareEncoder) {
							ItemInfo itemInfo11 = new ItemInfo();
							itemInfo11.itemKey = getResources().getString(R.string.app_name);
							itemInfo11.duration = progress;
							itemInfo11.coverUrl = "";
							itemInfo11.localPath = "";
							if (1 == exportState) {
								exportProgressText.setText(R.string.export_output_muxer_tip);
								itemInfo11.title = getString(R.string.export_output_muxer_tip);
							} else if (exportState == 0) {
								itemInfo11.title = getString(R.string.export_output_title);
							}
							if (exportNotifier == null) {
								exportNotifier = new ExportNotifier(EditorOldActivity.this);
							}
							exportNotifier.update(itemInfo11, false);
						}
					}
					break;

				case 23:
					// export cancelled
					VideoPlayer.outPutMode = false;
					VideoPlayer.isSharing = false;
					FxConfig.isOutputting = false;
					Logger.logInfo("EditorActivity", "Set MyView.outPutMode----4 = " + VideoPlayer.outPutMode);
					isDestroyed = false;
					fxPlayCurTime = 0.0F;
					if (confirmDialog != null && confirmDialog.isShowing()) {
						confirmDialog.dismiss();
					}
					confirmDialog = null;
					if (FxConfig.isHardwareEncoder && exportNotifier != null) {
						exportNotifier.update(null, true);
					}
					// The preview width and height are restored through setScreenSize.
					FxManager.setScreenSize(previewWidth, previewHeight);
					exportDone = true;
					mainHandler.sendEmptyMessage(24);
					break;

				case 24:
					// export finished or cancelled
					VideoPlayer.outPutMode = false;
					VideoPlayer.isSharing = false;
					FxConfig.isOutputting = false;
					Logger.logInfo("EditorActivity", "Set MyView.outPutMode----5 = " + VideoPlayer.outPutMode);
					isDestroyed = false;
					EventTracker.getInstance().end();
					// Runs at the end of every export, whether it finished or was cancelled:
					// clears the global flags, ends tracking, and frees the encoder buffer.
					VideoEncoder.ReleaseEncodingBuffer();
					Logger.logInfo("showExportDialog", "showExportDialog---00000");
					if (confirmDialog != null && confirmDialog.isShowing()) {
						Logger.logInfo("showExportDialog", "showExportDialog---aaaaa");
						confirmDialog.dismiss();
					}
					confirmDialog = null;

					// Cancel branch: deletes the partial file, clears the flag, and reloads the
					// project through message 8, so the editor stays open.
					if (exportDone) {
						fxPlayCurTime = 0.0F;
						player.resetPlayback();
						FileUtil.deleteFile(ClipStats.exportPath);
						exportDone = false;
						Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_VIDEO_EXPORT_END");
						mainHandler.sendEmptyMessage(8);
						break;
					}
					// Success branch: the notification is set to 100 percent with the completion
					// title.
					if (FxConfig.isHardwareEncoder && exportNotifier != null) {
						ItemInfo itemInfo11 = new ItemInfo();
						itemInfo11.itemKey = getResources().getString(R.string.app_name);
						itemInfo11.duration = 100;
						itemInfo11.coverUrl = "";
						itemInfo11.localPath = "";
						itemInfo11.title = getResources().getString(R.string.export_output_complete);
						itemInfo11.category = "activity.ShareActivity";
						exportNotifier.update(itemInfo11, false);
					}
					// The map is built only when the export rate exceeds 5 and statistics are
					// enabled.
					if (VideoPlayer.exportRate > 5.0F && FxConfig.isStatEnabled(appContext)) {
						HashMap<String, Object> infoMap = new HashMap<>();
						infoMap.put("appver", DeviceUtil.getAppVersion(appContext));
						infoMap.put("rate", "1-" + VideoPlayer.exportRate);
						infoMap.put("passtime", "" + VideoPlayer.passTime);
						infoMap.put("outwh", VideoPlayer.outputWidth + "*" + VideoPlayer.outputHeight);
						infoMap.put("phonewh", screenWidth + "*" + screenHeight);
						infoMap.put("os:", "" + DeviceUtil.getOsVersion());
						infoMap.put("cpuname", DeviceUtil.getCpuName());
						infoMap.put("cpunum", "" + DeviceUtil.getCpuCount());
						infoMap.put("cpufreq", DeviceUtil.getCpuFreq());
						infoMap.put("model", DeviceUtil.getModel());
					}
					// Reports the exported path, whether the project has a name, and lastIndex,
					// then opens the share screen with export type "3" and finishes this activity.
					VideoEditorApplication.getInstance()
							.onVideoExported(ClipStats.exportPath,
									!TextUtils.isEmpty(currentFilePath),
									lastIndex);
					Intent intent3 = new Intent();
					intent3.setClass(appContext, ShareActivity.class);
					intent3.putExtra("path", ClipStats.exportPath);
					intent3.putExtra("exporttype", "3");
					intent3.putExtra("serializableImgData", mediaDatabase);
					intent3.putExtra("tag", 1);
					intent3.putExtra("isDraft", true);
					intent3.putExtra("enableads", true);
					intent3.putExtra("export2share", true);
					intent3.putExtra("contest_id", contestId);
					intent3.putExtra("isClip1080p", clip1080pEnabled);
					intent3.putExtra("name", currentFilePath);
					intent3.putExtra("ordinal", lastIndex);
					VideoEditorApplication.shareState = 0;
					appContext.startActivity(intent3);
					((Activity) appContext).finish();
					if (true == FxConfig.isHardwareEncoder) {
						player.getView().setVisibility(View.INVISIBLE);
					}
					player.release();
					// Cleared after the launch, because the path was already copied into the
					// intent.
					ClipStats.exportPath = null;
					break;

				case 25:
					// The timeline is updated from the current project; unlike message 8 this does
					// not reset it.
					batchDurationHelper.updateMediaDatabase(mediaDatabase);
					break;

				case 26: {
					// video prepared: seek inside the current clip if needed
					if (!isDragging) {
						boolean testIsScrolling = msg.getData().getBoolean("state");
						// Skips a repeated prepare at the same position when no seek is pending
						// and the message's state flag is false, so the video does not jump back.
						if (!isScrolling && lastPreparedTime == fxPlayCurTime && !testIsScrolling) {
							Logger.logInfo("Seek", "prepared: break; fx_play_cur_time:" + fxPlayCurTime);
							break;
						}
						lastPreparedTime = fxPlayCurTime;
						// The clip is looked up from the player's render time, not from
						// curClipIndex.
						int tmp_cur_clip_index = batchDurationHelper.getClipIndexAt(player.getRenderTime());
						ArrayList<MediaClipEntity> clips5 = batchDurationHelper.getMediaList().getClips();
						Logger.logInfo(
								"ClearVideoPath",
								"EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED tmp_cur_clip_index:"
										+ tmp_cur_clip_index);
						if (clips5 != null && clips5.size() != 0) {
							MediaClipEntity clipCur1 = clips5.get(tmp_cur_clip_index);
							if (clipCur1.type != MediaType.Image) {
								// Position in the source file. For example, with timeline time 15
								// s, clip start 12 s and trim start 3 s it is 6 s, and the seek
								// below goes to 6010 ms.
								final float local_time = fxPlayCurTime - clipCur1.gVideoClipStartTime
										+ clipCur1.trimStartTime;
								Logger.logInfo("Seek", "prepared: fx_play_cur_time:"
										+ fxPlayCurTime + " clipCur1.gVideoClipStartTime:"
										+ clipCur1.gVideoClipStartTime
										+ " clipCur1.trimStartTime:" + clipCur1.trimStartTime);
								Logger.logInfo("Seek", "prepared: local_time:" + local_time
										+ " needSeekVideo:" + isScrolling);
								// Seeks when the clip is trimmed or a seek is pending from a drag
								// or click. Offsets of 0.1 s or less are skipped unless a seek is
								// pending. The pending flag is then cleared.
								if (clipCur1.trimStartTime > 0.0F || isScrolling) {
									if (local_time > 0.1 || isScrolling) {
										mainHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												Logger.logInfo(
														"Seek",
														"seekVideo EditorActivity.EditorActivityStatesEntity.FX_STATE_PLAY_VIDEO_PREPARED 2: ~");
												if (player != null) {
													player.seekVideo((int) (local_time * 1000.0F) + 10);
												}
											}
										}, 0L);
									}
									isScrolling = false;
								}
								// Posted after the seek with the same zero delay, so the queue
								// runs the seek first and then starts the video.
								mainHandler.postDelayed(new Runnable() {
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
				}

				case 27: {
					// video seek complete
					if (!isDragging) {
						// A missing or out-of-range current clip is recomputed from the render
						// time before the lookup.
						if (curClipIndex < 0) {
							curClipIndex = batchDurationHelper.getClipIndexAt(player.getRenderTime());
						}
						// Maps the completed seek, in milliseconds, back to timeline seconds and
						// only logs it. For example, clip start 12 s, seek 6000 ms and trim 3 s
						// give 12 + (6 - 3) = 15 s.
						int seek_complete = msg.getData().getInt("cur_time_seek_complete");
						ArrayList<MediaClipEntity> clips7 = batchDurationHelper.getMediaList().getClips();
						if (clips7 != null && clips7.size() != 0) {
							if (curClipIndex >= clips7.size()) {
								curClipIndex = batchDurationHelper.getClipIndexAt(player.getRenderTime());
							}
							float trimStartTime = clips7.get(curClipIndex).trimStartTime;
							Logger.logInfo("Seek",
									"seek FX_STATE_PLAY_VIDEO_SEEK_COMPLETE seek_complete="
											+ seek_complete + " trimStartTime="
											+ trimStartTime
											+ " new_time_float="
											+ (batchDurationHelper.getClipStartTime(curClipIndex)
													+ (seek_complete / 1000.0F - trimStartTime)));
						}
					}
					break;
				}

				case 29: {
					// trimming done
					Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_VIDEO_TRIM_OK");
					// The state string chooses what follows the reload: "play" resumes from
					// mPositionScale, "exit" rewinds to 0 with play mode -1, and any other value
					// only reloads.
					String strGo = msg.getData().getString("state");
					mainHandler.sendEmptyMessage(8);
					if (strGo.equals("play")) {
						// Posted after message 8 was sent, so the reload is handled before the
						// resume.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								player.setPlayMode(1);
								player.setRenderTime(mPositionScale);
								player.play();
								startPlayback();
							}
						});
					} else if (strGo.equals("exit")) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								player.resetVideoFilePath();
								player.setPlayMode(-1);
								player.setRenderTime(0.0F);
							}
						});
					}
					break;
				}

				case 30: {
					// trim handles moved
					Bundle b1 = msg.getData();
					int trim_start_time_seekTime = b1.getInt("trim_start_time");
					int trim_end_time_seekTime = b1.getInt("trim_end_time");
					int trim_select_thumb_seekTime = b1.getInt("trim_select_thumb");
					// Moving a trim handle pauses playback and shows the play button again.
					if (player != null && player.isPlaying()) {
						player.pause();
						player.pauseVideo();
						playButton.setBackgroundResource(R.drawable.btn_preview_play_select);
						playButton.setVisibility(View.VISIBLE);
					}
					Logger.logInfo("Seek",
							"seek FX_STATE_PLAY_VIDEO_TRIM_UPDATE_INFO trim_select_thumb="
									+ trim_select_thumb_seekTime);
					// Thumb 0 shows the frame at the trim start and thumb 1 the frame at the trim
					// end. The values go straight to seekVideo, which is passed milliseconds
					// everywhere else in this code.
					if (trim_select_thumb_seekTime == 0) {
						Logger.logInfo("Seek",
								"seek FX_STATE_PLAY_VIDEO_TRIM_UPDATE_INFO seekTime="
										+ trim_start_time_seekTime);
						player.seekVideo(trim_start_time_seekTime);
					} else if (trim_select_thumb_seekTime == 1) {
						Logger.logInfo("Seek",
								"seek FX_STATE_PLAY_VIDEO_TRIM_UPDATE_INFO seekTime="
										+ trim_end_time_seekTime);
						player.seekVideo(trim_end_time_seekTime);
					}
					break;
				}

				case 37:
					refreshPreview();
					break;

				case 38:
					onPlaybackEvent(10);
					break;

				case 40:
					// delayed seek requested earlier
					if (pendingSeek) {
						// A non-negative arg1 is a position in milliseconds. A negative one means
						// the start of the current clip.
						int seekMs = msg.arg1;
						float seekTime = seekMs >= 0 ? seekMs / 1000.0F
								: batchDurationHelper.getClipStartTime(curClipIndex);
						player.setRenderTime(seekTime);
						pendingSeek = false;
					}
					break;

				case 41:
					onPlaybackEvent(12);
					break;

				case 42:
					Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "FX_STATE_PLAY_SET_THEME_EFFECT");
					mainHandler.sendEmptyMessage(8);
					break;

				case 44:
					// isActive brackets the unmute so that a second message arriving while it is
					// set skips the update.
					if (!isActive && batchDurationHelper != null) {
						isActive = true;
						mediaDatabase.isVideosMute = false;
						batchDurationHelper.updateVideoMute(mediaDatabase);
						isActive = false;
					}
					break;

				case 45:
					changeGlViewSize(true);
					break;

				case 46:
				case 47:
					// 47 resets all stickers in the background, 46 only the current clip's
					if (!isDownloading && batchDurationHelper != null) {
						isDownloading = true;
						// Message 47 resets the stickers of the whole project on a background
						// thread behind the loading dialog. Message 46 resets the current clip's
						// stickers at once and continues with message 54, part 8.
						if (msg.what == 47) {
							if (progressDialog == null) {
								progressDialog = LoadingDialog.create(EditorOldActivity.this);
							}
							showLoading();
							new Thread(new Runnable() {
								@Override
								public void run() {
									batchDurationHelper.resetAllStickers(mediaDatabase);
									isDownloading = false;
								}
							}).start();
							break;
						}
						batchDurationHelper.resetClipStickers(mediaDatabase);
						Message message1 = new Message();
						message1.what = 54;
						message1.obj = 8;
						mainHandler.sendMessage(message1);
					}
					break;

				case 54: {
					// Part 8 comes from message 46, which showed no dialog, so only parts 0 and 10
					// dismiss the loading dialog.
					int resetPart = (Integer) msg.obj;
					switch (resetPart) {
					case 0:
					case 8:
					case 10:
						if (resetPart != 8) {
							dismissLoading();
						}
						checkU3dEffect();
						if (!isDestroyed && autoPlayEnabled && !player.isPlaying()) {
							togglePlayback(player.isPlaying(), true);
						}
						autoPlayEnabled = true;
						// As in message 8, the clip under the current time is reselected
						// automatically 200 ms later.
						mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Message message = new Message();
								message.what = 6;
								message.obj = batchDurationHelper.getClipIndexAt(fxPlayCurTime);
								message.arg1 = 1;
								mainHandler.sendMessage(message);
							}
						}, 200L);
						// Ends the guard that message 46 took.
						isDownloading = false;
						break;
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
		extendDuration = false;
		isPortrait = false;
		themeEnabled = false;
		resetToTrimStart = false;
		pendingSeekIndex = 0;
		screenY = 0.0F;
		// Each connection loads its list from the project, syncs its start time in milliseconds to
		// the player when one exists, and starts the service. A connection that drops sets its
		// field back to null, which mainHandler checks before every use.
		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				audioService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				audioService = ((AudioClipService.LocalBinder) binder).getService();
				if (audioService != null) {
					audioService.setSoundList(mediaDatabase.getSoundList());
					if (player != null) {
						audioService.setCurrentTime((int) (player.getRenderTime() * 1000.0F));
					}
					audioService.setPlayer(player);
					audioService.start();
				}
			}
		};
		voiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				voiceService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				voiceService = ((VoiceClipService.LocalBinder) binder).getService();
				if (voiceService != null) {
					// The voice service receives the project's music volume, f_music, for both
					// channels.
					voiceService.setMusicVolume(mediaDatabase.f_music, mediaDatabase.f_music);
					voiceService.setVoiceList(mediaDatabase.getVoiceList());
					if (player != null) {
						voiceService.setCurrentTime((int) (player.getRenderTime() * 1000.0F));
					}
					voiceService.setPlayer(player);
					voiceService.start();
				}
			}
		};
		fxConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				fxSoundService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				fxSoundService = ((FxSoundService.LocalBinder) binder).getService();
				if (fxSoundService != null) {
					fxSoundService.setFxSoundList(mediaDatabase.getFxSoundEntityList());
					if (player != null) {
						fxSoundService.setCurrentTime((int) (player.getRenderTime() * 1000.0F));
					}
					fxSoundService.setPlayer(player);
					fxSoundService.start();
				}
			}
		};
		modeNone = -1;
		modeStart = 0;
		modeEnd = 1;
		dragMode = 0;
		endPos = 0;
		currentTrimIndex = 0;
		landscapeHeight = 0;
		topHeight = 0;
		touchID = -1;
		isBusy = false;
		pendingSeek = false;
		confirmDialog = null;
		exportProgressBar = null;
		exportProgressText = null;
		exportDone = false;
		isDestroyed = false;
		// Updates the theme list's download views. Each row is found by a tag made of a prefix and
		// the material id, such as "pb" + 17 for the progress bar of material 17.
		delayHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 3: {
					// download started
					DownloadTask item = (DownloadTask) msg.getData().getSerializable("item");
					if (item != null) {
						if (themeAdapter != null) {
							themeAdapter.notifyDataSetChanged();
						}
						// Space needed is what remains to download. For example, a 50 MB file with
						// 20 MB done needs 30 MB free. When space is short, the branch breaks
						// before the network check.
						if (DownloadEnvironment.getExternalAvailableBytes() < item.fileSize
								- item.downloadLength) {
							ToastHelperV2.showResIdWithDuration(R.string.download_sd_full_fail, -1, 0);
							break;
						}
						if (!NetworkUtil.isNetworkAvailable(appContext)) {
							ToastHelperV2.showResIdWithDuration(R.string.network_bad, -1, 0);
						}
					}
					break;
				}
				case 4: {
					// download complete
					int materialID = msg.getData().getInt("materialID");
					if (themeAdapter != null) {
						themeAdapter.notifyDataSetChanged();
					}
					if (themeList != null) {
						VerticalProgressBar vpb = (VerticalProgressBar) themeList
								.findViewWithTag("pb" + materialID);
						// A finished download hides both the progress bar and the download icon of
						// that row.
						if (vpb != null && vpb.getVisibility() != View.GONE) {
							vpb.setVisibility(View.GONE);
						}
						ImageView iv_down = (ImageView) themeList.findViewWithTag("iv_down" + materialID);
						if (iv_down != null && iv_down.getVisibility() != View.GONE) {
							iv_down.setVisibility(View.GONE);
						}
					}
					break;
				}
				case 5: {
					// download progress
					int materialID2 = msg.getData().getInt("materialID");
					int process = msg.getData().getInt("process");
					// A progress value of 0 is ignored, so the bar and the percent text appear
					// only after the first real progress.
					if (themeList != null && process != 0) {
						VerticalProgressBar vpb = (VerticalProgressBar) themeList
								.findViewWithTag("pb" + materialID2);
						if (vpb != null) {
							if (vpb.getVisibility() != View.VISIBLE) {
								vpb.setVisibility(View.VISIBLE);
							}
							vpb.setMax(100);
							vpb.setProgress(process);
						}
						ImageView iv_down = (ImageView) themeList.findViewWithTag("iv_down" + materialID2);
						if (iv_down != null && iv_down.getVisibility() != View.GONE) {
							iv_down.setVisibility(View.GONE);
						}
						TextView tv_process = (TextView) themeList.findViewWithTag("tv_process" + materialID2);
						if (tv_process != null) {
							if (tv_process.getVisibility() != View.VISIBLE) {
								tv_process.setVisibility(View.VISIBLE);
							}
							// Shown as, for example, "42%".
							tv_process.setText(process + "%");
						}
					}
					break;
				}
				default:
					break;
				}
			}
		};
		isExportFinished = false;
		clickCount = 0;
		lastSelectedIndex = 0;
		clickEditTextListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		};
		touchDownTime = 0L;
		touchUpTime = 0L;
		// a touch held for more than a second acts as a long click on the item
		longPressTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchDownTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					touchUpTime = System.currentTimeMillis();
					if (touchUpTime - touchDownTime > 1000L) {
						int position = Integer.parseInt(view.getTag().toString());
						onMaterialItemLongClick(null, view, position, 0L);
					}
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the view's other touch and click
				// handling still runs.
				return false;
			}
		};
		effectPanel = null;
		alertDialog = null;
		ratioGroup = null;
	}
}
