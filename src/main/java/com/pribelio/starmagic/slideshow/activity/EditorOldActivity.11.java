/*
 * Runs the slideshow editor screen: it sizes the preview once the window first gains focus, may
 * autoplay the whole project and then open the export dialog, and lets the user stop an export
 * with a confirming second press. It also builds the popup for adding a painted or chosen clip and
 * the batch-duration dialog. The batch dialog splits the video's time among its clips, leaving out
 * appended head and tail clips and transition time. The shared fields mediaDatabase, player,
 * layerIndex, mBatchType, confirmDialog and destroyPending carry state between these methods and
 * their listeners.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.tool.AdjustableDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.EventTracker;
import com.pribelio.starmagic.util.NumberUtil;
import com.pribelio.starmagic.view.HorizontalListView;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.VideoEncoder;
import hl.productor.view.VideoPlayer;
import org.stagex.danmaku.helper.SystemUtility;
import org.stagex.danmaku.player.VideoMuxer;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

public class EditorOldActivity extends BaseActivity implements
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
		com.pribelio.starmagic.materialdownload.MaterialDownloadListener {

	public static int editMode;

	/**
	 * Static context used to inflate the popup and duration dialog, build the key dialog and check
	 * the guide setting; those paths need it non-null.
	 */
	public static Context appContext;

	/**
	 * Recycled and set to null in onDestroy if it is still live.
	 */
	public static Bitmap cachedBitmap = null;

	public static int[] drawableIDs1 = {
			R.drawable.icon_music_local,
			R.drawable.icon_effect_none};
	/**
	 * show items text on the screen
	 */
	public static int[] txtIds1 = {
			R.string.music_preload_loacal,
			R.string.effectnone};

	public static Intent launchIntent = null;

	/**
	 * Set on forced focus, first from the container's size, then overwritten by the player view's
	 * size when a player exists.
	 */
	public static int previewWidth = 0;
	public static int previewHeight = 0;

	private RelativeLayout containerLayout;
	private RelativeLayout previewContainer;
	/**
	 * True for about two seconds after the first stop press; a second stop press inside that
	 * window aborts the export.
	 */
	private boolean destroyPending;
	private LinearLayout menuLayout;
	private MSeekbarNew timelineSeekBar;
	private Handler uiHandler;

	/***
	 * tab_theme list
	 */
	private HorizontalListView themeList;

	private SlidingFxAdapter themeAdapter;
	private StateChangeListener stateListener;

	private PopupWindow popupWindow;

	/**
	 * Holds the last raw progress of the duration seek bar, in tenths of a second.
	 */
	private int clipIndex;
	private int mBatchType;
	/**
	 * Per-clip duration in milliseconds used by the batch-duration dialog; reset each time that
	 * dialog opens.
	 */
	private int layerIndex;
	/**
	 * Sum of all transition durations in milliseconds, taken out of the time shared among clips.
	 */
	private int mTransDuration;

	int glViewWidth;
	int glViewHeight;

	private VideoPlayer player;
	private ClipTimeline batchDurationHelper;
	private MediaDatabase mediaDatabase;
	private MediaClip currentClip;
	private int exportFormat;// 选择的导出格式

	/**
	 * Set true on every focus change, whether gaining or losing focus.
	 */
	private boolean canShowDialog;
	Dialog tipDialog;
	/**
	 * One-shot flag: on the next forced focus refresh it shows a key dialog once and is cleared.
	 */
	private boolean clipDeleted;
	/**
	 * Ensures the guidance popup is scheduled only once per activity instance.
	 */
	private boolean isFxApplied;

	/**
	 * Chooses the abort path in stopExport: 1 aborts transcoding, 0 aborts the encoder, any other
	 * value skips the abort but still marks the export done.
	 */
	int dragMode;

	/**
	 * Created during field initialisation, so it posts to the looper of the thread building the
	 * activity.
	 */
	final Handler mainHandler = new Handler();

	/**
	 * One-shot trigger for the full layout and setup pass in onWindowFocusChanged; cleared as soon
	 * as that pass starts.
	 */
	boolean forceRefresh;
	int pageOffset;
	int glOriginHeight;
	int glOriginWidth;
	int layoutWidth;
	int layoutHeight;

	private boolean isBusy;

	/**
	 * Export progress dialog; showExportDialog reuses it while it is showing.
	 */
	Dialog confirmDialog;

	/**
	 * 保存进度条窗口文字
	 */
	SeekBar exportProgressBar;
	TextView exportProgressText;

	boolean exportDone;
	boolean isDestroyed;
	boolean isDownloading;

	/**
	 * Refreshes the theme list when a message with key 6, 7, 8 or 9 arrives; all other keys are
	 * ignored.
	 */
	private class StateChangeListener implements
			com.pribelio.starmagic.o.MessageListener {

		@Override
		public void onMessage(com.pribelio.starmagic.o.MessageEnvelope envelope) {
			switch (envelope.getKey()) {
				case 6 :
				case 7 :
				case 8 :
				case 9 :
					refreshThemeAdapter();
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Does the one-time setup after layout when forceRefresh is set, and otherwise reloads the GL
	 * view after a return from the clip chooser. Every gain of focus also refreshes the theme list
	 * and may schedule the guidance.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		Logger.logInfo("TimeTag", "onWindowFocusChanged begin");
		Logger.logInfo("EditorActivity",
				"onWindowFocusChanged==============" + hasFocus);
		canShowDialog = true;
		if (hasFocus) {
			if (forceRefresh) {
				forceRefresh = false;

				previewWidth = previewContainer.getWidth();
				previewHeight = previewContainer.getHeight();
				// The glOrigin values keep the container's size even when the player view's size
				// replaces previewWidth and previewHeight below.
				glOriginHeight = previewHeight;
				glOriginWidth = previewWidth;

				if (player != null) {
					previewWidth = player.getView().getWidth();
					previewHeight = player.getView().getHeight();
				}

				isBusy = true;
				Logger.logInfo("EditorActivity", "onWindowFocusChanged glOriginWidth:"
						+ glOriginWidth + " glOriginHeight:" + glOriginHeight);

				// A theme with id above 1 makes the GL view resize in its themed mode; no theme or
				// id 0 or 1 uses the plain mode.
				if (mediaDatabase.getFxThemeU3DEntity() != null
						&& mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1) {
					changeGlViewSize(true);
				} else {
					changeGlViewSize(false);
				}

				// Autoplay starts playback 3000 ms after focus, then stops it and opens the export
				// dialog after the total duration plus 5000 ms. For a 12000 ms project the dialog
				// appears 17000 ms after playback starts, 20000 ms after focus.
				if (VideoEditorApplication.autoPlayEnabled) {
					pageOffset = 0;
					if (mediaDatabase.getClipArray().size() > 0) {
						setCurrentClip(0, false);
						// The seek bar works in seconds, so 12000 ms gives a maximum of 12.0.
						timelineSeekBar.setMax((float) mediaDatabase.getTotalDuration() / 1000f);
					}

					// play automatically, then stop and open the export dialog after the whole video
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// togglePlayback gets the current playing state, so passing false here
							// starts playback and passing true below stops it.
							if (!player.isPlaying()) {
								togglePlayback(player.isPlaying(), true);
							}

							uiHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (player.isPlaying()) {
										togglePlayback(player.isPlaying(), true);
									}
									EditorOldActivity.this.exportFormat = 1;
									Logger.logInfo("showExportDialog",
											"showExportDialog---99999");
									showExportDialog2();

								}
							}, mediaDatabase.getTotalDuration() + 5000);

						}
					}, 3000);

				}

				// The listener is created and registered only once; later forced refreshes skip
				// this.
				if (stateListener == null) {
					stateListener = new StateChangeListener();
					registerThemeListeners();
				}

				if (clipDeleted) {
					clipDeleted = false;

					// The dialog closes on any key event and returns false, so the key is not
					// consumed.
					DialogUtils.createKeyDialog(appContext,
							getString(R.string.draftbox_is_null_tip_revert), new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode,
												KeyEvent event) {
									dialog.dismiss();
									return false;
								}
							});
				}
			} else {
				// Taken only when no forced refresh is pending: the camera clip's audio is added
				// and the GL view rebuilt after a return from the chooser.
				if (EditorChooseActivityTab.fromChooserPending) {
					EditorChooseActivityTab.fromChooserPending = false;

					mediaDatabase.addCameraClipAudio();
					reloadGlView();
				}
			}
			// Cleared on both branches so a stale chooser flag cannot trigger a reload on a later
			// focus gain.
			EditorChooseActivityTab.fromChooserPending = false;

			Logger.logInfo("TimeTag", "onWindowFocusChanged end");

			if (themeList != null && themeList.getVisibility() == View.VISIBLE) {
				themeAdapter.setShowEditIcon(isDownloading);
				themeAdapter.notifyDataSetChanged();
			}

			// The 300 ms delay lets the focused window settle. The theme-edit guide is shown if it
			// was never shown before, otherwise the toolbox guide.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFxApplied) {
						isFxApplied = true;
						if (!SettingsUtil.isGuideShown(appContext)) {
							showThemeEditGuidance();
						} else {
							showToolboxGuidance();
						}
					}
				}
			}, 300);


		}
	}

	/**
	 * Stops services and releases the media player before super.onDestroy. Shared MediaPin state
	 * is then cleared unless the export type is 4, which keeps it.
	 */
	@Override
	protected void onDestroy() {
		Logger.logInfo("TimeTag", "EditorActivity.onDestroy begin");

		stopAllServices();
		MediaPin.releaseMediaPlayer();

		// The isRecycled check avoids recycling a bitmap twice.
		if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}

		dismissLoading();

		super.onDestroy();

		Logger.logInfo("ClearVideoPath", "EditorActivity.onDestroy");

		if (ClipStats.getExportType() != 4) {
			MediaPin.clear();
		}


		Logger.logInfo("TimeTag", "EditorActivity.onDestroy end");

	}

	/**
	 * Builds popupWindow and wires its two entries but does not display it. Either click starts an
	 * activity for a result and then dismisses the popup.
	 */
	private void showClipSourcePopup() {
		LinearLayout popupLayout = (LinearLayout) LayoutInflater.from(appContext).inflate(R.layout.popup_select_clips_editor, null);
		RelativeLayout rl_paint_clips_editor = (RelativeLayout) popupLayout.findViewById(R.id.rl_paint_clips_editor);
		RelativeLayout rl_select_clips_editor = (RelativeLayout) popupLayout.findViewById(R.id.rl_select_clips_editor);

		// 创建PopupWindow对象，指定宽度和高度
		int width = getResources().getDimensionPixelSize(R.dimen.select_clips_popup_width);
		int height = getResources().getDimensionPixelSize(R.dimen.select_clips_popup_height);
		popupWindow = new PopupWindow(popupLayout, width, height, true);
		popupWindow.setAnimationStyle(R.style.select_clips_menu_animation);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// A non-null background, even a transparent one, lets outside touches and back dismiss the
		// popup on older platform versions.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.rl_paint_clips_editor: {
						Logger.logInfo("cxs", "CLICK_EDITOR_ADD_NEW_BLANK_CLIPS");
						Intent intent = new Intent();
						intent.setClass(appContext, PaintNewClipActivity.class);
						intent.putExtra("type", "isFromEditorActivity");
						intent.putExtra("glWidthEditor", glViewWidth);
						intent.putExtra("glHeightEditor", glViewHeight);
						intent.putExtra("clips_number",
								mediaDatabase.getClipArray().size());
						// Request code 5 marks the painted-clip result; the chooser below uses 4.
						startActivityForResult(intent, 5);
					}
					break;

					case R.id.rl_select_clips_editor: {
						Intent intent;
						// The load-type change flag is raised only when a previous load type
						// exists and differs from image/video.
						if (MainActivity.loadType != null) {
							if (!MainActivity.loadType.equals("image/video")) {
								MainActivity.loadTypeChanged = true;
							}
						}
						intent = new Intent();
						intent.setClass(EditorOldActivity.this, EditorChooseActivityTab.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("serializableImgData",
								mediaDatabase);
						intent.putExtra("type", "output");
						intent.putExtra("load_type", "image/video");
						intent.putExtra("bottom_show", "true");
						// Moment type is true when square mode is on or videoMode is 1.
						intent.putExtra(
								"momentType",
								mediaDatabase.squareModeEnabled
										|| mediaDatabase.videoMode == 1);
						intent.putExtra("editortype", "editor_video");
						intent.putExtras(bundle);
						startActivityForResult(intent, 4);
					}
					break;

					default:
						break;
				}
				popupWindow.dismiss();
			}
		};

		rl_paint_clips_editor.setOnClickListener(listener);
		rl_select_clips_editor.setOnClickListener(listener);
	}

	/**
	 * Offsets at or beyond the clip count are ignored. A null current clip falls back to clip 0.
	 * Services are updated only when the call does not come from the editor itself.
	 */
	public void setCurrentClip(int offset, boolean isFromEditor) {
		if (mediaDatabase != null && offset < mediaDatabase.getClipArray().size()) {
			mediaDatabase.setCurrentClip(offset);
			currentClip = mediaDatabase.getCurrentClip();
			if (currentClip == null) {
				mediaDatabase.setCurrentClip(0);
				currentClip = mediaDatabase.getCurrentClip();
			}

			if (!isFromEditor) {
				updateServicesState(-1);
			}

			mediaDatabase.isExecution = true;
		}
	}

	/**
	 * Two-press stop: the first press shows a tip and opens a two-second window, and a press
	 * inside that window aborts the export.
	 */
	private void stopExport() {
		if (destroyPending) {
			if (1 == dragMode) {
				VideoMuxer.nativeAbortTranscodingRunningInfo();
			} else if (dragMode == 0) {
				if (!FxConfig.useHwEncoder) {
					Logger.logInfo("JNIMsg", "VideoEncoder.AbortEncode called");
					VideoEncoder.AbortEncode();
				} else {
					Logger.logInfo("JNIMsg", "hw VideoEncoder.AbortEncode called");
					// With the hardware encoder, clearing this static flag ends frame encoding,
					// and the muxer is also aborted when the hardware muxer is in use.
					VideoPlayer.encodeFrameIsNotEnded = false;
					Logger.logInfo("EditorActivity", "Set encodeFrameIsNotEnded----1 = " + VideoPlayer.encodeFrameIsNotEnded);
					if (FxConfig.useHwMuxer) {
						VideoMuxer.nativeAbortTranscodingRunningInfo();
					}
				}
			}

			exportDone = true;

			Logger.logInfo("cxs", "OUTPUT_STOP_EXPORTING");
			// Clears and marks the render surface so the preview redraws after encoding output
			// stops.
			if (true == FxConfig.useRenderThread) {
				HLRenderThread.clearSurface();
				HLRenderThread.markSurfaceChanged();
			}

			EventTracker.getInstance().reset();

			// Only export type 2 resets the static output-mode flags and dismisses and drops the
			// progress dialog here.
			if (ClipStats.getExportType() == 2) {
				VideoPlayer.outPutMode = false;
				VideoPlayer.outputModeSecondary = false;
				FxConfig.exportingMode = false;
				Logger.logInfo("EditorActivity", "Set MyView.outPutMode----2 = " + VideoPlayer.outPutMode);

				isDestroyed = false;
				if (confirmDialog != null && confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				}

				confirmDialog = null;
			}
		} else {

			// a second press within two seconds stops the export
			ToastHelperV2.showWithDuration(
					appContext.getResources().getString(
							R.string.stop_exporting_video_tip), -1, 1);

			// The flag is set on this worker thread, so it may become true just after start
			// returns.
			new Thread() {
				@Override
				public void run() {
					destroyPending = true;
					try {
						Thread.sleep(2000);
						destroyPending = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}.start();

		}
	}

	/**
	 * Creates the export progress dialog only if none is showing. The bar runs 0 to 100 and
	 * ignores touches, and the stop button and back key both go through stopExport.
	 */
	private void showExportDialog() {
		if (confirmDialog == null || !confirmDialog.isShowing()) {
			View content = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialog_export, null);

			confirmDialog = null;
			confirmDialog = new AdjustableDialog(this,
					R.style.fade_dialog_style);
			confirmDialog.setContentView(content);

			exportProgressBar = (SeekBar) content
					.findViewById(R.id.progressBar1);
			exportProgressBar.setClickable(false);
			exportProgressBar.setEnabled(false);
			confirmDialog.setCanceledOnTouchOutside(false);
			exportProgressBar.setFocusableInTouchMode(false);

			exportProgressText = (TextView) content
					.findViewById(R.id.textView1);

			exportProgressBar.setMax(100);
			exportProgressBar.setProgress(0);

			Button stopBtn = (Button) content.findViewById(R.id.bt_dialog_ok);
			stopBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					stopExport();
				}
			});

			confirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Repeat count 0 and ACTION_UP make one back press count once, not on both
					// down and up.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getRepeatCount() == 0
							&& event.getAction() == KeyEvent.ACTION_UP) {
						stopExport();
					}
					return false;
				}
			});

			// Not cancelable, so back and outside touches never close the dialog; it closes only
			// through stopExport or other code.
			confirmDialog.setCancelable(false);

			confirmDialog.show();
		}
	}

	/**
	 * Saves the draft on a new thread so the caller is not blocked.
	 */
	public void saveDraftAsync() {
		new Thread() {
			@Override
			public void run() {
				VideoEditorApplication.getInstance().getDraftBoxHandler()
						.saveDraft(mediaDatabase);
			}
		}.start();
	}

	/*** 显示设置时间对话框 */
	private void showDurationBatchDialog() {

		if (player == null || batchDurationHelper == null
				|| mediaDatabase == null) {
			return;
		}

		View content = LayoutInflater.from(appContext).inflate(
				R.layout.dialog_duration_batch_editor, null);
		final Dialog dialog = new AdjustableDialog(appContext,
				R.style.fade_dialog_style);
		dialog.setContentView(content);

		// The working batch type starts from the saved one each time, so a cancelled dialog leaves
		// the database unchanged.
		mBatchType = mediaDatabase.durationBatchType;

		// 只取转场持续时间和
		mTransDuration = mediaDatabase.getTotalTransDuration();

		// 影响每个clip时间的总时间（片头、片尾）
		int extraDuration = 0;

		// 片头、片尾clip不计入clip数
		int clipAmount = mediaDatabase.getClipArray().size();

		// 片头、片尾总时间
		MediaClip clipHead = mediaDatabase.getClipArray().get(0);
		// Appended head and tail clips keep their own duration. For example, a 3000 ms head clip
		// among 6 clips gives extraDuration 3000 and clipAmount 5.
		if (clipHead.isAppendClip) {
			extraDuration += clipHead.duration;
			clipAmount--;
		}

		MediaClip clipFoot = mediaDatabase.getClipArray().get(
				mediaDatabase.getClipArray().size() - 1);
		if (clipFoot.isAppendClip) {
			extraDuration += clipFoot.duration;
			clipAmount--;
		}

		// 视频总时长
		final String durationTitle1 = appContext
				.getString(R.string.duration_batch_video_char)
				+ ": ";
		// 每个clip的时长
		final String durationTitle2 = "s "
				+ appContext.getString(R.string.duration_batch_clip_char);

		final int totalVideoDuration = mediaDatabase.getTotalDuration();
		// Average per-clip time: total 20000, transitions 2000, extra 3000 and 5 clips give
		// (20000-2000-3000)/5 = 3000 ms, shown as 3.0s.
		layerIndex = Math.round((float) (totalVideoDuration
				- mTransDuration - extraDuration) / clipAmount);

		final TextView textView = (TextView) dialog
				.findViewById(R.id.tv_dialog_duration_title);
		textView.setText(durationTitle1
				+ SystemUtility.getTimeMinSecFormt(totalVideoDuration)
				+ " / "
				+ NumberUtil.formatOneDecimal((float) layerIndex
						/ 1000f) + durationTitle2);

		final SeekBar seekBar = (SeekBar) dialog
				.findViewById(R.id.seekbar_duration_batch);
		final RadioGroup radioGroup = (RadioGroup) dialog
				.findViewById(R.id.rg_group);

		// Type 0 selects custom and type 1 the 15 s preset; any other value leaves no button
		// checked.
		switch (mediaDatabase.durationBatchType) {
		case 0: {
			radioGroup.check(R.id.rb_0);
		}
			break;

		case 1: {
			radioGroup.check(R.id.rb_1);
		}
			break;

		default:
			break;
		}

		// Final copies so the anonymous listeners below can read them.
		final int delta = extraDuration;
		final int amount = clipAmount;

		RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_0: {
					mBatchType = 0;
					int totalTime = (layerIndex * amount + mTransDuration + delta);
					textView.setText(durationTitle1
							+ SystemUtility.getTimeMinSecFormt(totalTime)
							+ " / "
							+ NumberUtil
									.formatOneDecimal((float) layerIndex / 1000f)
							+ durationTitle2);
					// The seek bar counts tenths of a second: 3000 ms gives progress 30.
					seekBar.setProgress((int) (layerIndex / 1000f * 10f));
				}
					break;

				case R.id.rb_1: {
					mBatchType = 1;
					// The 15 s preset shares what remains after transitions and head and tail
					// clips: (15000-2000-3000)/5 = 2000 ms.
					layerIndex = (15 * 1000
							- mTransDuration - delta) / amount;

					// With transitions and a result under one second, time is split without
					// subtracting them. For example, (15000-12000-0)/5 = 600 becomes 15000/5 =
					// 3000.
					if (mTransDuration > 0 && layerIndex < 1000) {
						layerIndex = 15 * 1000 / amount;
					}

					int totalTime = (15 * 1000); // 15s限制
					textView.setText(durationTitle1
							+ SystemUtility.getTimeMinSecFormt(totalTime)
							+ " / "
							+ NumberUtil
									.formatOneDecimal((float) layerIndex / 1000f)
							+ durationTitle2);
					seekBar.setProgress((int) (layerIndex / 1000f * 10f));
				}
					break;

				default:
					break;
				}
			}
		};

		// Maximum 100 tenths, so the longest per-clip time set by the bar is 10 s.
		seekBar.setMax(100);
		seekBar.setProgress((int) (layerIndex / 1000f * 10f));

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Dragging the bar switches the mode to custom.
				radioGroup.check(R.id.rb_0);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Progress 0 is raised to 1, so each clip keeps at least 100 ms.
				if (progress == 0) {
					progress = 1;
				}

				clipIndex = progress;

				// Progress 25 gives 25*1000/10 = 2500 ms per clip.
				layerIndex = clipIndex * 1000 / 10;

				int totalTime = (layerIndex * amount + mTransDuration + delta);
				textView.setText(durationTitle1
						+ SystemUtility.getTimeMinSecFormt(totalTime)
						+ " / "
						+ NumberUtil
								.formatOneDecimal((float) layerIndex / 1000f)
						+ durationTitle2);
			}
		});

		radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);

		final Button okButton = (Button) dialog.findViewById(R.id.bt_dialog_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int select_amount = amount;
				int totalDuration;
				boolean flag = false;
				// Custom mode totals from the chosen per-clip time. The preset recomputes the 15 s
				// split, and flag records that the transition fallback was used.
				if (mBatchType == 0) {
					totalDuration = (layerIndex * select_amount
							+ mTransDuration + delta);
					Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_DEFINED");
				} else {
					// 智能批量时间处理为15S
					totalDuration = 15 * 1000;
					layerIndex = (15 * 1000 - mTransDuration - delta) / select_amount;
					if (mTransDuration > 0 && layerIndex < 1000) {
						layerIndex = 15 * 1000 / select_amount;
						flag = true;
					}
					Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_INSTAGRAM");
				}

				applyBatchDuration(layerIndex, totalDuration,
						mBatchType, flag);
				// The type is saved only after applyBatchDuration runs, and only on OK.
				mediaDatabase.durationBatchType = mBatchType;
				dialog.dismiss();
			}
		});

		// Cancel only dismisses; the changed fields are reset when the dialog next opens.
		Button cancelButton = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

}
