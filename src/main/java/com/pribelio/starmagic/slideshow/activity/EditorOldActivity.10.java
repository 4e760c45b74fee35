/*
 * Runs the editor's preview screen. It sizes a VideoPlayer inside previewContainer and keeps three
 * bound services (AudioClipService, VoiceClipService and FxSoundService) in step with it.
 * computeViewSize works out the preview width and height from the clip dimensions, the project's
 * video mode and any theme, title or U3D effects. changeGlViewSize then applies that size, either
 * keeping the current player or releasing it and building a new one. The lifecycle methods pause,
 * resume and stop the player and services and hold or release the wake lock, while
 * updateServicesState passes the player's position and play state to whichever services are bound.
 * The static fields and the FxConfig flags set here are global state that other code shares.
 */
package com.pribelio.starmagic.slideshow.activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.bean.DimensionInfo;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.DisplayUtil;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.AdPolicy;
import com.pribelio.starmagic.util.SystemRuntimeInfo;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.MediaPin;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

public class EditorOldActivity extends BaseActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
		MaterialDownloadListener {
	/**
	 * Screen size in pixels. It is static, so every instance shares it, and computeViewSize uses
	 * it as the upper bound for the preview.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static Context appContext;
	public static int[] iconResIds = { R.drawable.icon_music_local, R.drawable.icon_effect_none };
	public static int[] labelResIds = { R.string.music_preload_loacal, R.string.effectnone };
	/**
	 * Last preview size written by changeGlViewSize. onResume only auto-plays once both values are
	 * non-zero.
	 */
	public static int previewWidth = 0;
	public static int previewHeight = 0;
	/**
	 * Set in onResume: it is false while progressDialog2 is showing, so playback does not start
	 * under the dialog.
	 */
	public static boolean autoPlayEnabled = true;
	private RelativeLayout bottomBar;
	private LinearLayout bottomBar2;
	private RelativeLayout previewContainer;
	private boolean destroyPending;
	private Button playButton;
	private Button watermarkButton;
	private Button addButton;
	/**
	 * When set, onPause releases the player outright and onResume skips auto-play.
	 */
	private boolean isChangingPlayer;
	/**
	 * Forces a single playback start on the next onResume, which then clears it.
	 */
	private boolean isDirty;
	private boolean isExporting;
	/**
	 * Time of the click that opened the current one-second window in isDoubleClick.
	 */
	private long lastClickTime;
	private boolean clip1080pEnabled;
	int glViewWidth;
	int glViewHeight;
	private AudioClipService audioService;
	private VoiceClipService voiceService;
	private FxSoundService fxSoundService;
	private VideoPlayer player;
	/**
	 * Built only after the player's clip range is set. Setting it to null makes onResume or
	 * changeGlViewSize build it again.
	 */
	private ClipTimeline batchDurationHelper;
	/**
	 * Records whether playback was running when onPause paused it.
	 */
	private boolean isModified;
	private MediaDatabase mediaDatabase;
	private PowerManager.WakeLock wakeLock;
	private boolean canShowDialog;
	private boolean clickLocked;
	Dialog progressDialog2;
	/**
	 * One-shot flag that makes the next changeGlViewSize recreate the player even when the clip
	 * type is unchanged. It is cleared there.
	 */
	private boolean forceRebuild;
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection audioConnection;
	private ServiceConnection voiceConnection;
	private ServiceConnection fxConnection;
	/**
	 * Preview height used for video mode 2, in pixels.
	 */
	int landscapeHeight;
	/**
	 * Preview width used for video mode 0, in pixels.
	 */
	int endPos;
	/**
	 * These two hold the preview width and height from the previous changeGlViewSize call. The new
	 * size is compared against them to decide whether clip zoom values are cleared.
	 */
	int effectCount;
	int currentIndex;
	/**
	 * Clip type the current player was built for. computeViewSize resets it to -1 in modes 0 and 2
	 * when clip dimensions exist, so the following comparison in changeGlViewSize fails unless the
	 * type is itself -1.
	 */
	int lastMode;
	Dialog confirmDialog;
	boolean isDestroyed;

	/**
	 * Refreshes the theme adapter for message keys 6 through 9 and ignores every other key.
	 */
	private class StateChangeListener implements MessageListener {
		@Override
		public void onMessage(MessageEnvelope message) {
			switch (message.getKey()) {
			case 6:
			case 7:
			case 8:
			case 9:
				EditorOldActivity.this.refreshThemeAdapter();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * If a service is already bound, starts its playback and hands it the current player.
	 * Otherwise this call only requests a bind, and playback does not start here.
	 */
	private synchronized void startAudioService() {
		if (audioService != null) {
			audioService.startPlay();
			audioService.setPlayer(player);
		} else {
			bindService(new Intent(EditorOldActivity.this, AudioClipService.class), audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Same pattern as startAudioService, for the voice service.
	 */
	private synchronized void startVoiceService() {
		if (voiceService != null) {
			voiceService.startPlay();
			voiceService.setPlayer(player);
		} else {
			bindService(new Intent(EditorOldActivity.this, VoiceClipService.class), voiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Same pattern as startAudioService, for the sound-effect service.
	 */
	private synchronized void startFxService() {
		if (fxSoundService != null) {
			fxSoundService.startPlay();
			fxSoundService.setPlayer(player);
		} else {
			bindService(new Intent(EditorOldActivity.this, FxSoundService.class), fxConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The field is set to null before unbindService, so if unbinding throws, the next start call
	 * binds afresh. Exceptions are printed, not rethrown.
	 */
	private synchronized void stopAudioService() {
		if (audioService != null) {
			try {
				audioService.stopPlay();
				audioService = null;
				unbindService(audioConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void stopVoiceService() {
		if (voiceService != null) {
			try {
				voiceService.stopPlay();
				voiceService = null;
				unbindService(voiceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized void stopFxService() {
		if (fxSoundService != null) {
			try {
				fxSoundService.stopPlay();
				fxSoundService = null;
				unbindService(fxConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * All these methods lock the activity instance, so starting, stopping, pausing and syncing
	 * never interleave with one another.
	 */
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

	private synchronized void pauseAllServices() {
		if (audioService != null)
			audioService.pausePlay();
		if (voiceService != null)
			voiceService.pausePlay();
		if (fxSoundService != null)
			fxSoundService.pausePlay();
	}

	/**
	 * Syncs each bound service to the player's time, scaled by 1000 and truncated (2.5 becomes
	 * 2500), plus the play flag. After that, state 0 starts or binds all services, state 1 pauses
	 * them, and any other value only syncs.
	 */
	private synchronized void updateServicesState(final int state) {
		if (audioService != null)
			audioService.syncPosition((int) (player.getCurrentTime() * 1000.0F),
					player.isPlaying());
		if (voiceService != null)
			voiceService.syncPosition((int) (player.getCurrentTime() * 1000.0F),
					player.isPlaying());
		if (fxSoundService != null)
			fxSoundService.syncPosition((int) (player.getCurrentTime() * 1000.0F),
					player.isPlaying());
		// 0: playing, 1: paused
		switch (state) {
		case 0:
			startAllServices();
			break;
		case 1:
			pauseAllServices();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.logInfo("VIDEOEDIT", "EditorActivity onPause");
		// These flags are set before the isDestroyed check, so they change even for a destroyed
		// activity.
		canShowDialog = false;
		isExporting = true;
		SystemRuntimeInfo.logMemoryInfo("EditorActivity onPause before:");
		if (isDestroyed) {
			return;
		}

		// While players are being switched, startPlayback runs, then the old view is detached and
		// the player released, leaving player null for the next build.
		if (isChangingPlayer) {
			if (player != null) {
				startPlayback();
				previewContainer.removeView(player.getView());
				player.release();
				player = null;
			}
			playButton.setVisibility(View.GONE);
		} else if (player != null && player.isPlaying()) {
			isModified = true;
			player.pause();
			player.pauseRender();
			pauseAllServices();
		} else {
			isModified = false;
		}

		// A failure while releasing the wake lock is printed and does not abort onPause.
		try {
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Deactivates the player. It is also released when the activity is finishing or
		// destroyPending is set.
		if (this.player != null) {
			this.player.setActive(false);
			if (this.isFinishing() || destroyPending)
				this.player.release();
		}
		SystemRuntimeInfo.logMemoryInfo("EditorActivity onPause after:");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		FxConfig.flagAB3 = false;
		clickLocked = false;

		// Registers this instance as the application's current editor before the isDestroyed
		// check.
		VideoEditorApplication.getInstance().editorActivity = this;
		Logger.logInfo("TimeTag", "EditorActivity.onResume begin");
		Logger.logInfo("EditorActivity", "onResume=====");
		SystemRuntimeInfo.logMemoryInfo("EditorActivity onResume before:");
		if (isDestroyed) {
			return;
		}

		// Reacquires the wake lock that onPause released.
		if (wakeLock != null) {
			wakeLock.acquire();
		}
		// Auto-play only when a preview size exists and nothing is in the way: no player switch,
		// no pending isDirty restart, no open choose tab and no showing confirm dialog.
		if (previewWidth != 0 && previewHeight != 0 && !isChangingPlayer && !isDirty && !EditorChooseActivityTab.isOpen
				&& !(confirmDialog != null && confirmDialog.isShowing())) {
			// Rebuilds the timeline if it was cleared, first setting the clip range to every clip
			// index, 0 to size-1.
			if (batchDurationHelper == null && player != null) {
				player.setClipRange(0, this.mediaDatabase.getClipArray().size() - 1);
				batchDurationHelper = new ClipTimeline(EditorOldActivity.this, player, mainHandler);
			}
			if (progressDialog2 != null && progressDialog2.isShowing()) {
				autoPlayEnabled = false;
			} else {
				autoPlayEnabled = true;
			}

			// togglePlayback receives the current play state, which is false here.
			if (!isDestroyed && autoPlayEnabled && !player.isPlaying()) {
				boolean isPlaying = player.isPlaying();
				togglePlayback(isPlaying, true);
			}
		}

		if (this.player != null) {
			this.player.setActive(true);
		}

		// isDirty starts playback regardless of the size and dialog checks above, and is then
		// cleared so it acts only once.
		if (isDirty) {
			if (player != null && !player.isPlaying()) {
				boolean isPlaying = player.isPlaying();
				togglePlayback(isPlaying, true);
			}
			isDirty = false;
		}

		SystemRuntimeInfo.logMemoryInfo("EditorActivity onResume after:");
		Logger.logInfo("TimeTag", "EditorActivity.onResume end");

		refreshWatermark();
	}

	/**
	 * Once the watermark is unlocked, hides its button and dismisses and drops progressDialog2.
	 * The success toast appears only while the flag kept by AdUtils says it has not been shown
	 * yet.
	 */
	private void refreshWatermark() {
		// 判断是否已经解锁去水印
		if (AdUtils.isWatermarkRemoved(appContext)) {

			watermarkButton.setVisibility(View.GONE);
			if (progressDialog2 != null) {
				if (progressDialog2.isShowing()) {
					progressDialog2.dismiss();
				}

				progressDialog2 = null;

			}
			if (!AdUtils.isWatermarkToastShown(appContext)) {
				ToastHelperV2.show(getString(R.string.remove_watermark_success));
				AdUtils.setWatermarkToastShown(appContext, true);
			}
		}
	}

	@Override
	public void onStop() {
		Logger.logInfo("TimeTag", "EditorActivity.onStop begin");
		super.onStop();

		if (isDestroyed) {
			return;
		}

		// Deactivates the player and, when FxConfig.flagAD is set and the view exists, clears the
		// render surface before all services are stopped and unbound.
		if (this.player != null) {
			this.player.setActive(false);
			if (true == FxConfig.flagAD) {
				if (this.player.getView() != null) {
					HLRenderThread.clearSurface();
				}
			}
		}

		SystemRuntimeInfo.logMemoryInfo("EditorActivity onStop before:");
		Logger.logInfo("VIDEOEDIT", "EditorActivity onStop");
		stopAllServices();
		Logger.logInfo("ClearVideoPath", "EditorActivity.onStop");
		SystemRuntimeInfo.logMemoryInfo("EditorActivity onStop after:");
		Logger.logInfo("TimeTag", "EditorActivity.onStop end");

	}

	/**
	 * Returns true for a click within 1000 ms of the recorded one. A true result leaves
	 * lastClickTime unchanged, so the window stays anchored: clicks at 0, 600 and 1100 ms give
	 * false, true, false. A gap of zero or less counts as a new first click.
	 */
	public boolean isDoubleClick() {
		boolean isClick2 = false;
		long currentTime = System.currentTimeMillis();
		long timeD = currentTime - lastClickTime;
		if (0 < timeD && timeD < 1000) {
			isClick2 = true;
		} else {
			lastClickTime = currentTime;
		}
		return isClick2;
	}

	/**
	 * Returns the clip type and the preview width and height.
	 */
	private int[] computeViewSize() {
		// Without a database or clip list, the stored preview size is returned with clip type 0.
		if (this.mediaDatabase == null) {
			return new int[] { 0, previewWidth, previewHeight };
		}
		ArrayList<MediaClip> clips = this.mediaDatabase.getClipArray();
		if (clips == null) {
			return new int[] { 0, previewWidth, previewHeight };
		}
		int width = previewWidth;
		int height = previewHeight;
		// getClipType yields the best clip type, the per-clip dimensions and the 1080p flag, in
		// that order.
		final Object[] size = mediaDatabase.getClipType();
		int mBestMode = (Integer) size[0];
		final ArrayList<DimensionInfo> lss = (ArrayList<DimensionInfo>) size[1];
		clip1080pEnabled = (Boolean) size[2];
		int videoMode = mediaDatabase.videoMode;
		// The mode is recomputed from the clip type when it is unset (-1), or when a theme with id
		// above 1 lacks size-3 support. Types 0 and 1 map to mode 0, type 2 to mode 2 and type 3
		// to mode 1; any other type keeps the stored mode.
		if (videoMode == -1
				|| (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1 && !mediaDatabase
						.getIsThemeSupportSize(3))) {
			// pick the video mode from the clip type
			switch (mBestMode) {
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

		// The chosen mode is written back only when there is no theme or the theme id is 0 or
		// below. Otherwise only this call uses it.
		if ((mediaDatabase.getFxThemeU3DEntity() == null || mediaDatabase.getFxThemeU3DEntity().fxThemeId <= 0)) {
			mediaDatabase.videoMode = videoMode;
		}

		System.out.println("videoMode:" + mediaDatabase.videoMode);

		clips.size();
		switch (videoMode) {
		case 0: {
			// Clip type 2 under mode 0 gets a full-width 16:9 box: a width of 1080 gives 1080*9/16
			// = 607.
			if (mBestMode == 2) {
				width = screenWidth;
				height = screenWidth * 9 / 16;
				break;
			}
			FxConfig.flagV = true;
			// Otherwise the width is endPos, and the widest clip with a non-zero width and zero
			// angle sets the aspect. If no clip qualifies, index 0 is used.
			width = endPos;
			int size1 = lss.size();
			if (0 == size1) {
				break;
			}
			float b = 0;
			int maxIndex = 0;
			for (int i = 0; i < size1; i++) {
				DimensionInfo dc = lss.get(i);
				if (dc.width != 0 && dc.angle == 0) {
					float c = (dc.width * 1.0f) / dc.height;
					if (c > b) {
						b = c;
						maxIndex = i;
					}
				}
			}
			DimensionInfo dc = lss.get(maxIndex);
			float ndVideoAspect = 0;
			if (0 == ndVideoAspect) {
				ndVideoAspect = dc.width * 1.0f / dc.height;
				// lastMode becomes -1 here, which makes changeGlViewSize rebuild the player after
				// this call.
				lastMode = -1;
			} else if (0 != b) {
				ndVideoAspect = dc.width * 1.0f / dc.height;
				lastMode = -1;
			}
			// The height follows the clip aspect: endPos 720 with a 1920x1080 clip gives
			// 1080*720/1920 = 405. A box flatter than 16:9 sets the height to screenWidth*9/16
			// instead.
			if (dc.width != 0) {
				height = dc.height * width / dc.width;
			}
			if (height / ((float) width) < 0.5625) {
				height = screenWidth * 9 / 16;
			}
			break;
		}
		// Square preview, with the screen width as both sides.
		case 1:
			height = screenWidth;
			FxConfig.flagV = false;
			FxConfig.enableFeatureN = true;
			width = height;
			break;
		case 2: {
			FxConfig.flagV = true;
			// The height is fixed at landscapeHeight and the width follows the widest clip. A
			// height of 600 and a 1280x720 clip give 1280*600/720 = 1066, which is later clamped
			// to screenWidth.
			height = landscapeHeight;
			int size1 = lss.size();
			if (0 == size1) {
				break;
			}
			float b = 0;
			int maxIndex = 0;
			for (int i = 0; i < size1; i++) {
				DimensionInfo dc = lss.get(i);
				if (dc.height != 0) {
					float ndVideoAspect = dc.width * 1.0f / dc.height;
					if (ndVideoAspect > b) {
						b = ndVideoAspect;
						maxIndex = i;
					}
				}
			}

			DimensionInfo dc = lss.get(maxIndex);
			float ndVideoAspect = 0;
			if (0 == ndVideoAspect) {
				ndVideoAspect = dc.width * 1.0f / dc.height;
				lastMode = -1;
			} else if (0 != b) {
				ndVideoAspect = dc.width * 1.0f / dc.height;
				lastMode = -1;
			}

			if (dc.width == 0) {
				width = width;
			} else {
				width = dc.width * height / dc.height;
			}
			break;
		}
		default:
			break;
		}
		// Clamps to the screen before the overrides below, which can still replace either side.
		if (width > screenWidth) {
			width = screenWidth;
		}
		if (height > screenHeight) {
			height = screenHeight;
		}
		// A theme with id above 1 rebuilds the box at full screen width from the aspect. Up to
		// about 10:9 counts as square (4:3 if the theme lacks size-3 support), up to about 14:9 as
		// 4:3, and anything wider as 16:9. For example, 720x405 (1.78) at screenWidth 1080 gives
		// 1080x607.
		if (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1) {
			float a = (float) width / (float) height;
			width = screenWidth;
			if (a <= 1.1111111111111112) {
				if (mediaDatabase.getIsThemeSupportSize(3)) {
					FxConfig.enableFeatureN = true;
					height = width;
				} else {
					height = (int) (width * 3.0 / 4.0);
					FxConfig.enableFeatureN = true;
				}
			} else if (a <= 1.5555555555555556) {
				height = (int) (width * 3.0 / 4.0);
				FxConfig.enableFeatureN = true;
			} else {
				height = (int) (width * 9.0 / 16.0);
				FxConfig.enableFeatureN = true;
			}
		} else if (mediaDatabase.squareModeEnabled == false && mediaDatabase.videoMode != 1 && mediaDatabase.titleEntity != null
				&& mediaDatabase.titleEntity.foldSize > 0) {
			float a = (float) width / (float) height;
			width = screenWidth;
			if (mediaDatabase.titleEntity.foldSize == 1 && width != height) {
				FxConfig.enableFeatureN = true;
				height = width;
			} else if (a <= 1.1111111111111112) {
				FxConfig.enableFeatureN = true;
				height = width;
			} else if (a <= 1.5555555555555556) {
				height = (int) (width * 3.0 / 4.0);
				FxConfig.enableFeatureN = true;
				File file = new File(mediaDatabase.titleEntity.themeFilePath + "4");
				boolean is43 = file.isDirectory();
				if (!is43) {
					height = width;
				}
			} else {
				height = (int) (width * 9.0 / 16.0);
				FxConfig.enableFeatureN = true;
				File file = new File(mediaDatabase.titleEntity.themeFilePath + "16");
				boolean is169 = file.isDirectory();
				if (!is169) {
					height = width;
				}
			}
		} else if (mediaDatabase.getFxU3DEntityList().size() > 0) {
			float a = (float) width / (float) height;
			height = screenWidth;
			if (a <= 1.1111111111111112) {
				FxConfig.enableFeatureN = true;
				width = height;
			} else if (a <= 1.5555555555555556) {
				FxConfig.enableFeatureN = true;
				width = height;
				height = (int) (height * 3.0 / 4.0);
			} else {
				FxConfig.enableFeatureN = true;
				width = height;
				height = (int) (height * 9.0 / 16.0);
			}
		}
		System.out.println("after videoMode:" + mediaDatabase.videoMode);
		// Element 0 is the clip type, not the video mode. changeGlViewSize compares it with
		// lastMode.
		return new int[] { mBestMode, width, height };
	}

	/**
	 * Uses the non-delayed variant, so message 8 is posted when the timeline is rebuilt.
	 */
	private void reloadGlView() {
		changeGlViewSize(false);
	}

	/**
	 * Either keeps the player (same clip type, no forceRebuild) or releases it and builds a new
	 * VideoPlayer sized to the preview, with the add and watermark buttons placed near its lower
	 * corners. Both paths clear the timeline, so both end by rebuilding it and posting message 8,
	 * or 9 when delay is true.
	 */
	private void changeGlViewSize(boolean delay) {
		int[] viewSize = computeViewSize();
		int mode = viewSize[0];
		previewWidth = viewSize[1];
		previewHeight = viewSize[2];
		// MediaPin is cleared whenever the type is unchanged, even if forceRebuild then recreates
		// the player.
		if (lastMode == mode) {
			MediaPin.clear();
		}

		if (!forceRebuild && lastMode == mode && player != null) {
			// reuse the existing player
			batchDurationHelper = null;
		} else {
			forceRebuild = false;
			if (player != null) {
				startPlayback();
				previewContainer.removeView(player.getView());
				player.release();
				player = null;
			}

			Logger.logInfo("ClearVideoPath", "EditorActivity.changeGlViewSizeDynamic");
			FxManager.initFxManager();

			batchDurationHelper = null;
			player = new VideoPlayer(this, mainHandler);
			Logger.logInfo("EditorActivity", "changeGlViewSizeDynamic myViewWidth2:" + previewWidth + " myViewHeight2:"
					+ previewHeight);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(previewWidth, previewHeight);

			player.getView().setLayoutParams(params);
			FxManager.setViewSize(previewWidth, previewHeight);
			player.getView().setVisibility(View.VISIBLE);

			// Screens with an area of at least 480x800 pixels get a 28dp add button at the bottom
			// left. It is offset by half the gap between screenWidth and the preview size, plus a
			// few dp.
			if (VideoEditorApplication.getScreenWidth(appContext, true) * VideoEditorApplication.screenHeight >= 480 * 800) {
				RelativeLayout.LayoutParams layoutParams = null;
				layoutParams = new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(appContext, 28.0F), DisplayUtil.dpToPx(appContext,
						28.0F));
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.setMargins((screenWidth - previewWidth) / 2 + DisplayUtil.dpToPx(appContext, 7.0F), 0, 0,
						(screenWidth - previewHeight) / 2 + DisplayUtil.dpToPx(appContext, 6.0F));
				addButton.setLayoutParams(layoutParams);
			}

			// The watermark button's size depends on isSmallScreen. A screen with a 480x320 area
			// pins it top right, and all others bottom right.
			if (AdPolicy.isAdAllowedInEditor(appContext)) {
				RelativeLayout.LayoutParams layoutParams = null;
				if (VideoEditorApplication.isSmallScreen()) {
					layoutParams = new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(appContext, 51.0F), DisplayUtil.dpToPx(appContext,
							28.0F));
				} else {
					layoutParams = new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(appContext, 92.0F), DisplayUtil.dpToPx(appContext,
							38.0F));
				}
				if (VideoEditorApplication.getScreenWidth(appContext, true) * VideoEditorApplication.screenHeight == 480 * 320) {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.setMargins(0, (screenWidth - previewHeight) / 2 + DisplayUtil.dpToPx(appContext, 6.0F), (screenWidth - previewWidth)
							/ 2 + DisplayUtil.dpToPx(appContext, 7.0F), 0);
				} else {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.setMargins(0, 0, (screenWidth - previewWidth) / 2 + DisplayUtil.dpToPx(appContext, 7.0F),
							(screenWidth - previewHeight) / 2 + DisplayUtil.dpToPx(appContext, 6.0F));
				}
				watermarkButton.setLayoutParams(layoutParams);

				watermarkButton.setVisibility(View.VISIBLE);
			}

			// Clears clip zoom when a previous size exists and the new one differs in a way that
			// matters: another 16-pixel width block, a height change of 125 or more, or a square
			// old or new size. 720x405 to 720x540 clears (a change of 135); 720x405 to 722x405
			// does not.
			if (currentIndex != 0 && mediaDatabase != null && (currentIndex != previewWidth || effectCount != previewHeight)
					&& (currentIndex - currentIndex % 16 != previewWidth - previewWidth % 16
							|| (effectCount != previewHeight && Math.abs(effectCount - previewHeight) >= 125)
							|| previewWidth == previewHeight || currentIndex == effectCount)) {
				mediaDatabase.clearClipZoomValue();
			}

			// The container is emptied before the new view goes in, and both bottom bars are then
			// raised above it.
			previewContainer.removeAllViews();

			previewContainer.addView(player.getView());

			bottomBar.bringToFront();
			bottomBar2.bringToFront();
			lastMode = mode;
		}

		Logger.logInfo("OpenGL", "changeGlViewSizeDynamic width:" + previewWidth + " height:" + previewHeight);
		// Stores this size for the zoom comparison on the next call.
		currentIndex = previewWidth;
		effectCount = previewHeight;

		// Before layout the view reports 0, so the computed size is used instead.
		glViewWidth = (player.getView().getWidth() == 0 ? previewWidth : player.getView().getWidth());
		this.glViewHeight = (player.getView().getHeight() == 0 ? previewHeight : player.getView().getHeight());

		// Rebuilds the timeline over all clip indices and posts what 8 to mainHandler, or 9 when
		// delay is true.
		if (batchDurationHelper == null) {
			player.setClipRange(0, this.mediaDatabase.getClipArray().size() - 1);
			batchDurationHelper = new ClipTimeline(this, player, mainHandler);
			Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "changeGlViewSizeDynamic");
			Message msg = new Message();
			msg.what = 8;
			if (delay == true) {
				msg.what = 9;
			}
			mainHandler.sendMessage(msg);
		}
	}
}
