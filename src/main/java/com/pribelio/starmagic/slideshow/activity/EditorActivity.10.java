package com.pribelio.starmagic.slideshow.activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.SystemRuntimeInfo;
import hl.productor.fxlib.FxConfig;
import hl.productor.view.VideoPlayer;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

public class EditorActivity extends BaseActivity implements View.OnTouchListener,
		PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, MaterialDownloadListener {

	static public int screenWidth;

	static public Context appContext;

	public static int[] iconResIds = { com.pribelio.starmagic.R.drawable.icon_music_local,
			com.pribelio.starmagic.R.drawable.icon_effect_none };

	public static int currentClipIndex = 0;
	public static int currentTrackIndex = 0;

	public static boolean autoPlay = true;

	private LinearLayout emptySoundLayout;
	private LinearLayout replaceMusicLayout;
	private RelativeLayout deleteMusicLayout;

	private TextView musicNameTextView;
	private TextView durationLabel;

	private String loadType;

	private RelativeLayout playerContainer;
	private boolean exportAborting;
	private MSeekbarNew progressSeekBar;
	private Button playButton;
	private boolean fullscreenLaunched;
	private Handler delayHandler;
	private Button addButton;
	private AdView adView;
	private boolean isPaused;

	private AudioClipService audioClipService;
	private VoiceClipService voiceClipService;
	private FxSoundService fxSoundService;

	private VideoPlayer player;
	private boolean canPlay;
	private ClipTimeline playerController;
	private boolean isFirstRun;
	private MediaDatabase mediaDatabase;
	private MediaClip currentClip;
	private String autoPlayFlag;
	private PowerManager.WakeLock wakeLock;
	private float pendingDurationSec;
	private boolean hasWindowFocus;
	private boolean fromEditorChooser;
	private boolean exportEnabled;

	boolean touching;
	float x;
	float y;
	int dragMode;
	float seekRatio;

	private boolean needRefreshClip;

	final Handler uiHandler;

	boolean initialized;

	private ServiceConnection audioConnection;
	private ServiceConnection voiceConnection;
	private ServiceConnection fxConnection;

	int fadeInFrames;
	int fadeInDuration;
	int columnIndex;

	boolean renderReady;
	boolean exportActive;

	private class EditorEventListener implements MessageListener {

		@Override
		public void onMessage(MessageEnvelope envelope) {
			switch (envelope.getKey()) {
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logInfo("EditorActivity", "onActivityResult===========");
		exportEnabled = false;
		invalidateOptionsMenu();
		// The export action stays off for two seconds after any returned result and is then
		// enabled again through a menu refresh, so it cannot be triggered while the returned
		// project is still being loaded.
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				exportEnabled = true;
				invalidateOptionsMenu();
			}
		}, 2000);
		switch (requestCode) {
			case 2:
				// Only these result codes replace the project; any other result code for request 2
				// leaves the current project untouched.
				if (resultCode == 2
						|| resultCode == 6
						|| resultCode == 7
						|| resultCode == 8
						|| resultCode == 9) {
					autoPlay = true;
					FxConfig.pendingRefresh = false;
					// The returned project replaces the current one outright, so this assumes data
					// is non-null whenever one of these codes comes back.
					mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");

					// An empty returned clip list leaves the playback state as it was and does not
					// save.
					if (mediaDatabase.getClipArray().size() > 0) {
						columnIndex = -1;
						initialized = true;
						fullscreenLaunched = false;
						currentClipIndex = 0;
						currentTrackIndex = 0;

						mediaDatabase.setCurrentClip(0);
						currentClip = mediaDatabase.getCurrentClip();
						mediaDatabase.isExecution = true;
						progressSeekBar.setList(mediaDatabase);
						progressSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000f);

						saveProjectInBackground();

					}
				}
				break;

			case 3:
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// A missing "filtermode" extra reads as 0. The filter is applied only to
						// clips with mediaType 0; other clips keep their own filter.
						int filterMode = extras.getInt("filtermode");
						if (mediaDatabase != null) {
							mediaDatabase.setmFilterMode(filterMode);
							for (MediaClip clip : mediaDatabase.getClipArray()) {
								if (clip.mediaType == 0) {
									clip.setFilterMode(filterMode);
								}
							}
						}
						ToastHelperV2.showToast(com.pribelio.starmagic.R.string.editor_fx_info, -1, 1);
					}
				}
				break;

			case 4:
				if(data != null) {
					Logger.logInfo("cxs", "选取图片返回");
					// The old duration in milliseconds is taken from the pending seconds value if
					// one is set, otherwise from the current project. For example, 12.5 s gives
					// 12500.
					int oldVideoTime = 0;
					if(pendingDurationSec > 0f) {
						oldVideoTime = (int)(pendingDurationSec * 1000f);
					} else if(mediaDatabase != null) {
						oldVideoTime = mediaDatabase.getTotalDuration();
					}
					mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");

					fromEditorChooser = data.getBooleanExtra("isEditorToChooseToEditor", false);
					Logger.logInfo("cxs", "list size = " + mediaDatabase.getClipArray().size());

					// Auto-play stays on only while the project has a single clip.
					if (autoPlayFlag.equals("true")
							&& mediaDatabase.getClipArray().size() > 1)
						autoPlayFlag = "false";
					updateNoVideoHint();
					if (EditorChooseActivityTab.fromEditor) {
						if(mediaDatabase.getFxThemeU3DEntity()!=null&&mediaDatabase.getFxThemeU3DEntity().fxThemeId>0){
							boolean isShotTime = false;
							if (loadType!=null && loadType.equals("image")){
								isShotTime = true;
							}
							mediaDatabase.initThemeU3D(mediaDatabase.getFxThemeU3DEntity(),false,isShotTime,false);
						}
					}
					if (mediaDatabase.getClipArray().size() > 0) {
						int newVideoTime = mediaDatabase.getTotalDuration();
						// When no earlier duration was known, the old and new lengths are treated
						// as equal, so the soundtrack end check compares against the new length.
						if (oldVideoTime == 0) {
							oldVideoTime = newVideoTime;
						}

						if (EditorChooseActivityTab.fromEditor) {
							loadType = "image/video";
							mediaDatabase.load_type = loadType;
							addButton.setVisibility(View.GONE);
							// A single theme soundtrack that is not from the camera is stretched
							// to the new length when it reached within 150 ms of the old end. For
							// example, with an old length of 10000 and a music end of 9900 the
							// threshold is 9850, so the end moves to the new length.
							if(mediaDatabase.getFxThemeU3DEntity()!=null&&mediaDatabase.getFxThemeU3DEntity().fxThemeId>0 && mediaDatabase.getSoundList()!=null && mediaDatabase.getSoundList().size()==1 && !mediaDatabase.getSoundList().get(0).isCamera && mediaDatabase.getSoundList().get(0).isTheme){
								int music_endTime = mediaDatabase.getSoundList().get(0).gVideoEndTime;
								oldVideoTime = oldVideoTime -150;
								if(music_endTime >= oldVideoTime){
									mediaDatabase.getSoundList().get(0).gVideoEndTime = newVideoTime;
								}
							}
						}
						mediaDatabase.setCurrentClip(0);
						currentClip = mediaDatabase.getCurrentClip();
						mediaDatabase.isExecution = true;

						progressSeekBar.setList(mediaDatabase);
						progressSeekBar.setMax(newVideoTime / 1000f);

						saveProjectInBackground();

					}
				}
				break;
			case 5:
				if(data != null) {
					Logger.logInfo("cxs", "手绘图片返回");
					int oldVideoTime = 0;
					if(pendingDurationSec > 0f) {
						oldVideoTime = (int)(pendingDurationSec * 1000f);
					} else if(mediaDatabase != null) {
						oldVideoTime = mediaDatabase.getTotalDuration();
					}
					// Here the returned clips are appended to the current project instead of
					// replacing it, so mediaDatabase must already exist and hold at least one
					// clip, or the lookup of the last clip fails.
					MediaDatabase tempMediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");
					Logger.logInfo("cxs", "list size = " + tempMediaDatabase.getClipArray().size());
					// the trailing append placeholder is kept last after the new clips
					MediaClip clip = mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size()-1);
					// A trailing append clip is taken off before the new clips are added and put
					// back afterwards so it remains the last entry in the list. Any other last
					// clip stays where it is and is not added a second time.
					if(clip.isAppendClip){
						mediaDatabase.getClipArray().remove(mediaDatabase.getClipArray().size()-1);
					}else {
						clip = null;
					}
					for (int i = 0; i < tempMediaDatabase.getClipArray().size(); i++) {
						mediaDatabase.addClip(tempMediaDatabase.getClip(i).path, tempMediaDatabase.getClip(i).clipType);
					}

					if(clip !=null){
						mediaDatabase.getClipArray().add(clip);
					}

					if (autoPlayFlag.equals("true")
							&& mediaDatabase.getClipArray().size() > 1)
						autoPlayFlag = "false";
					if(EditorChooseActivityTab.fromEditor){
						if(mediaDatabase.getFxThemeU3DEntity()!=null&&mediaDatabase.getFxThemeU3DEntity().fxThemeId>0){
							boolean isShotTime = false;
							if (loadType!=null && loadType.equals("image")){
								isShotTime = true;
							}
							mediaDatabase.initThemeU3D(mediaDatabase.getFxThemeU3DEntity(),false,isShotTime,false);
						}
					}
					if (mediaDatabase.getClipArray().size() > 0) {
						mediaDatabase.setCurrentClip(0);
						currentClip = mediaDatabase.getCurrentClip();
						mediaDatabase.isExecution = true;
						int newVideoTime = mediaDatabase.getTotalDuration();
						if (oldVideoTime == 0) {
							oldVideoTime = newVideoTime;
						}

						progressSeekBar.setList(mediaDatabase);
						progressSeekBar.setMax(newVideoTime / 1000f);

						if(EditorChooseActivityTab.fromEditor&&mediaDatabase.getFxThemeU3DEntity()!=null&&mediaDatabase.getFxThemeU3DEntity().fxThemeId>0){
							if(mediaDatabase.getSoundList()!=null && mediaDatabase.getSoundList().size()==1 && !mediaDatabase.getSoundList().get(0).isCamera && mediaDatabase.getSoundList().get(0).isTheme){
								int music_endTime = mediaDatabase.getSoundList().get(0).gVideoEndTime;

								oldVideoTime = oldVideoTime -150;
								if(music_endTime >= oldVideoTime){
									mediaDatabase.getSoundList().get(0).gVideoEndTime = newVideoTime;
								}

							}
						}
						saveProjectInBackground();

					}
				}
				break;
			case 14:

				if (data != null) {

					// A missing theme id extra reads as 0.
					applyThemeById(data.getIntExtra("apply_new_theme_id", 0));
				}
				fullscreenLaunched = false;

				break;
			case 10:
				if (data != null) {

					int oldVideoTime = 0;
					if(pendingDurationSec > 0f) {
						oldVideoTime = (int)(pendingDurationSec * 1000f);
					} else if(mediaDatabase != null) {
						oldVideoTime = mediaDatabase.getTotalDuration();
					}
					Logger.logInfo("PPPPPP", "onActivityResult FILE_RESULT_EDITOR_CLIP: oldVideoTime:" + oldVideoTime);
					mediaDatabase = (MediaDatabase) data
							.getSerializableExtra("serializableImgData");
					// The returned project may be null here, and then the activity is left with no
					// project.
					if (mediaDatabase != null) {
						Logger.logInfo("EditorActivity", "FILE_RESULT_EDITOR_CLIP list size = " + mediaDatabase.getClipArray().size());

						if (autoPlayFlag.equals("true")
								&& mediaDatabase.getClipArray().size() > 1)
							autoPlayFlag = "false";
						if (mediaDatabase.getClipArray().size() > 0) {
							autoPlay = true;
							columnIndex = -1;
							initialized = true;
							fullscreenLaunched = false;
							currentClipIndex = 0;
							currentTrackIndex = 0;
							mediaDatabase.setCurrentClip(0);
							currentClip = mediaDatabase.getCurrentClip();
							Logger.logInfo("PPPPPP", "onActivityResult mCurClip startTime:" + currentClip.startTime + ",endTime:" + currentClip.endTime);
							mediaDatabase.isExecution = true;
							progressSeekBar.setList(mediaDatabase);
							int newVideoTime = mediaDatabase.getTotalDuration();
							if (oldVideoTime == 0) {
								oldVideoTime = newVideoTime;
							}
							progressSeekBar.setMax(newVideoTime
									/ 1000f);
							updateNoVideoHint();

							if(mediaDatabase.getFxThemeU3DEntity()!=null&&mediaDatabase.getFxThemeU3DEntity().fxThemeId>0 && mediaDatabase.getSoundList()!=null && mediaDatabase.getSoundList().size()==1 && !mediaDatabase.getSoundList().get(0).isCamera && mediaDatabase.getSoundList().get(0).isTheme){
								int music_endTime = mediaDatabase.getSoundList().get(0).gVideoEndTime;
								oldVideoTime = oldVideoTime -150;
								if(music_endTime >= oldVideoTime){
									mediaDatabase.getSoundList().get(0).gVideoEndTime = newVideoTime;
								}
							}

							saveProjectInBackground();

						}
					}
				}

				break;
			case 11:
				if (resultCode == 11) {

					autoPlay = true;

					// The project is saved both right after it is read and again once its clips
					// are set up, so an empty clip list still gets saved once.
					mediaDatabase = (MediaDatabase) data
							.getSerializableExtra("serializableImgData");
					saveProjectInBackground();

					if (mediaDatabase.getClipArray().size() > 0) {
						columnIndex = -1;
						initialized = true;
						fullscreenLaunched = false;
						currentClipIndex = 0;
						currentTrackIndex = 0;
						mediaDatabase.setCurrentClip(0);
						currentClip = mediaDatabase.getCurrentClip();
						mediaDatabase.isExecution = true;

						progressSeekBar.setList(mediaDatabase);
						progressSeekBar.setMax(mediaDatabase.getTotalDuration()
								/ 1000f);

						saveProjectInBackground();

					}
				}
				break;
			case 12:
				SoundEntity oldSoundEntity = null;
				// When the mute flag is set, only the project and its mute state are taken from
				// the result and no sound entity is read.
				if (data!=null && data.getBooleanExtra("isVideosMuteFlag",false)) {
					mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");
					mediaDatabase.isVideosMute = data.getBooleanExtra("isVideosMute", false);

				}
				if (data != null) {
					if(!data.getBooleanExtra("isVideosMuteFlag",false)){
						oldSoundEntity = (SoundEntity) data.getSerializableExtra("item");
						mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");
					}

				}else if (resultCode==0&&data==null){
					if (MusicActivityNew.pendingSoundEntity != null) {
						oldSoundEntity = MusicActivityNew.pendingSoundEntity;
						MusicActivityNew.pendingSoundEntity = null;
					}
				}

				// Any existing soundtrack is replaced by the chosen sound, which is laid over the
				// whole timeline from 0 to the total duration.
				if (mediaDatabase != null && oldSoundEntity!= null) {
					if(mediaDatabase.getSoundList()!=null) {
						mediaDatabase.getSoundList().clear();
						mediaDatabase.upCameraClipAudio();
					}
					oldSoundEntity.gVideoStartTime = 0;
					oldSoundEntity.gVideoEndTime = mediaDatabase.getTotalDuration();
					// If the project reports a length of 0, the end time falls back to the
					// engine's length, or else to the pending seconds value, converted from
					// seconds to milliseconds.
					if (oldSoundEntity.gVideoEndTime == 0) {
						if(playerController != null && playerController.getEngine() != null) {
							oldSoundEntity.gVideoEndTime = (int)(playerController.getEngine().getTotalDurationSec() * 1000f);
						} else if(pendingDurationSec > 0f) {
							oldSoundEntity.gVideoEndTime = (int)(pendingDurationSec * 1000f);
						}
					}
					mediaDatabase.addSoundEntity(oldSoundEntity);
				}
				if (mediaDatabase != null
						&& mediaDatabase.getClipArray().size() > 0) {

					autoPlay = true;
					columnIndex = -1;
					initialized = true;
					fullscreenLaunched = false;
					currentClipIndex = 0;
					currentTrackIndex = 0;
					mediaDatabase.setCurrentClip(0);
					currentClip  = mediaDatabase.getCurrentClip();
					mediaDatabase.isExecution = true;

					progressSeekBar.setList(mediaDatabase);
					progressSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000f);

					saveProjectInBackground();

				}
				// The volume panel and music rows follow the first sound entity, or show the empty
				// state when there is none.
				if(mediaDatabase != null&&mediaDatabase.getSoundList()!=null&&mediaDatabase.getSoundList().size()>0)
					updateVolumePanel(mediaDatabase.getSoundList().get(0));
				else
					updateVolumePanel(null);
				if (mediaDatabase != null && mediaDatabase.getSoundList() != null &&
						mediaDatabase.getSoundList().size() > 0) {
					emptySoundLayout.setVisibility(View.GONE);
					replaceMusicLayout.setVisibility(View.VISIBLE);
					durationLabel.setVisibility(View.VISIBLE);
					deleteMusicLayout.setVisibility(View.VISIBLE);

					SoundEntity entity = mediaDatabase.getSoundList().get(0);
					musicNameTextView.setText(entity.name);
					String time = SystemUtility.getTimeMinSecFormt(entity.duration);
					durationLabel.setText(time);

				}
				else {
					emptySoundLayout.setVisibility(View.VISIBLE);
					replaceMusicLayout.setVisibility(View.GONE);
					durationLabel.setVisibility(View.GONE);
					deleteMusicLayout.setVisibility(View.GONE);
				}
				Message message = new Message();
				message.what = 44;
				uiHandler.sendMessage(message);
				break;

			case 15:
				if (resultCode == 15) {
					autoPlay = true;
					mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");
					if (mediaDatabase.getClipArray().size() > 0) {
						columnIndex = -1;
						initialized = true;
						fullscreenLaunched = false;
						currentClipIndex = 0;
						currentTrackIndex = 0;
						mediaDatabase.setCurrentClip(0);
						currentClip = mediaDatabase.getCurrentClip();
						mediaDatabase.isExecution = true;

						progressSeekBar.setList(mediaDatabase);
						progressSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000f);
					}
				}
				break;

			case 16:
				// A missing data intent counts as a finished export and closes the activity. Only
				// an explicit false keeps it open and resets the view size.
				boolean exportEnd = data != null && data.getBooleanExtra("exportend", true);
				if(exportEnd)
					finish();
				else
					resizeGlViewDefault();
				break;
			case 13:
				if (data != null && data.
					getBooleanExtra("is_complete_setting_video", false)) {
					currentClipIndex = 0;
					currentTrackIndex = 0;
					initialized = true;
					needRefreshClip = true;
					// The background value chosen elsewhere is stored in the project and then
					// mapped to a default index; values other than 1, 2 or 3 leave that index
					// unchanged.
					mediaDatabase.background_color = FxConfig.sampleCount;
					mediaDatabase.setCurrentClip(0);

					if(FxConfig.sampleCount==1) {
						FxConfig.defaultIndex = -1;
					}
					else if(FxConfig.sampleCount==2)
						FxConfig.defaultIndex = -16777216;
					else if(FxConfig.sampleCount==3)
						FxConfig.defaultIndex = -16777216;
					FxConfig.needRefreshBackground = true;
					saveProjectInBackground();

				} else {
					needRefreshClip = false;
					// When the setting is not completed, the shared setting is rolled back to the
					// project's stored background.
					FxConfig.sampleCount = mediaDatabase.background_color;
				}

				break;
			default:
				break;
		}
	}

	/**
	 * If the service is already bound it is restarted and handed the current player; otherwise
	 * only a bind is requested, and playback depends on the connection callback once the bind
	 * completes.
	 */
	private synchronized void startAudioService() {
		if(audioClipService != null) {
			audioClipService.startPlay();
			audioClipService.setPlayer(player);
		} else {
			Intent bintent = new Intent(this, AudioClipService.class);
			bindService(bintent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}
	private synchronized void startVoiceService() {
		if(voiceClipService != null) {
			voiceClipService.startPlay();
			voiceClipService.setPlayer(player);
		} else {
			Intent bintent = new Intent(this, VoiceClipService.class);
			bindService(bintent, voiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	private synchronized void startFxService() {
		if(fxSoundService != null) {
			fxSoundService.startPlay();
			fxSoundService.setPlayer(player);
		} else {
			Intent bintent = new Intent(this, FxSoundService.class);
			bindService(bintent, fxConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The field is cleared before unbinding so a later start call rebinds instead of using a
	 * stopped service. Exceptions from stopping or unbinding are caught so that one failing
	 * service does not stop the others from being shut down.
	 */
	private synchronized void stopAudioService() {
		if(audioClipService != null) {
			try{
			audioClipService.stopPlay();
			audioClipService = null;
			unbindService(audioConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private synchronized void stopVoiceService() {
		if(voiceClipService != null) {
			try{
			voiceClipService.stopPlay();
			voiceClipService = null;
			unbindService(voiceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private synchronized void stopFxService() {
		if(fxSoundService != null) {
			try{
			fxSoundService.stopPlay();
			fxSoundService = null;
			unbindService(fxConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private synchronized void startAllServices() {
		startAudioService();
		startVoiceService();
		startFxService();
	}
	private synchronized void stopAllServices() {
		stopAudioService();
		stopVoiceService();
		stopFxService();
	}
	/**
	 * Pausing leaves the services bound, unlike the stop methods, so a later start only resumes
	 * them.
	 */
	private synchronized void pauseAllServices() {
		if(audioClipService != null) {
			audioClipService.pausePlay();
		}
		if(voiceClipService != null) {
			voiceClipService.pausePlay();
		}
		if(fxSoundService != null) {
			fxSoundService.pausePlay();
		}
	}
	// syncs every sound service to the player position, then 0 starts and 1 pauses them
	private synchronized void applyServiceMode(int mode) {
		AudioClipService s_audioClipService = audioClipService;
		VoiceClipService s_voiceClipService = voiceClipService;
		FxSoundService s_fxSoundService = fxSoundService;
		if(s_audioClipService != null) {
			s_audioClipService.syncTime((int)(player.getRenderTime() * 1000f), player.isPlaying());
		}
		if(s_voiceClipService != null) {
			s_voiceClipService.syncTime((int)(player.getRenderTime() * 1000f), player.isPlaying());
		}
		if(s_fxSoundService != null) {
			s_fxSoundService.syncTime((int)(player.getRenderTime() * 1000f), player.isPlaying());
		}
		// Any mode other than 0 or 1 only syncs the positions and neither starts nor pauses the
		// services.
		switch(mode) {
		case 0:
			startAllServices();
			break;
		case 1:
			pauseAllServices();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.logInfo("VIDEOEDIT", "EditorActivity onPause");
		hasWindowFocus = false;
		isPaused = true;
		SystemRuntimeInfo.logMemoryInfo("EditorActivity onPause before:");
		// While an export is active, pausing leaves the player, the wake lock and the ad as they
		// are.
		if (!exportActive) {
			// After fullscreen playback was launched, the inline player is detached and released
			// so that a new one has to be created later.
			if (fullscreenLaunched) {
				if (player != null) {
					startPlayback();
					playerContainer.removeView(player.getView());
					player.release();
					player = null;

				}
				playButton.setVisibility(View.GONE);
			} else if (player != null && player.isPlaying()) {
				// remember that playback was running when the activity paused
				isFirstRun = true;
				player.pause();
				player.pauseRendering();
				pauseAllServices();
			} else {
				isFirstRun = false;
			}
			// Releasing a wake lock that is not held throws an exception, so the lock is checked
			// first and any failure is only logged.
			try {
				if (wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (player != null) {
				player.setRenderEnabled(false);
				// The player is fully released only when the activity is finishing or an export is
				// being aborted. Otherwise it is kept with rendering disabled so it can resume.
				if (isFinishing() || exportAborting) {
					player.release();
				}
			}
			SystemRuntimeInfo.logMemoryInfo("EditorActivity onPause after:");
			if (adView != null) {
				adView.pause();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
