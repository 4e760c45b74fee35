package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.model.DownloadTask;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.materialdownload.DownloadListener2;
import com.pribelio.starmagic.tool.AdjustableDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.EventTracker;
import com.pribelio.starmagic.util.NumberUtil;
import com.pribelio.starmagic.view.HorizontalListView;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.HLRenderThread;
import hl.productor.fxlib.VideoEncoder;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import org.stagex.danmaku.helper.SystemUtility;
import org.stagex.danmaku.player.VideoMuxer;
import org.xvideo.videoeditor.database.FxTransEntityNew;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;
import org.xvideo.videoeditor.database.VideoEditData;

public class EditorActivity extends BaseActivity implements View.OnTouchListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, DownloadListener2 {
	
	private VideoPlayer player;
	
	private MediaDatabase mediaDatabase;
    private int totalTransDuration;//转场总时长
    private int batchClipDuration;//批量设置的单个片段时长
    private int batchDurationProgress;
    private int durationBatchMode;//批量时间模式 

	private ClipTimeline playerController;
	private HorizontalListView clipListView;//水平列表控件
	private PopupWindow clipPopup;//添加片段弹出菜单
	
	private MediaClip currentClip;

	public static int screenWidth;
	public static Context appContext;
	public static int[] iconResIds = {
			R.drawable.icon_music_local,
			R.drawable.icon_effect_none };

	public static int[] backgroundOptionLabels = {
			R.string.music_preload_loacal,
			R.string.effectnone };

	int cropWidth;
	int cropX;
	int cropY;
	boolean backgroundExport;
	public static boolean autoPlay = true;

	int fadeInFrames;

	int exportType;//导出方式 0 视频编码 1 转码
	int columnIndex;

	final Handler uiHandler;

	int glWidth;
	int glHeight;

	Dialog exportDialog;
	SeekBar exportProgressBar;
	TextView exportTextView;
	boolean exportStopped;//导出停止标识
	boolean exportActive;//正在导出标识
	private boolean exportAborting;//再次点击即停止导出
	private Handler downloadHandler;
	

	private class EditorEventListener implements MessageListener {
		@Override
		public void onMessage(MessageEnvelope message) {
			switch (message.getKey()) {
			// Keys 6 through 9 all refresh the theme list; other keys are ignored.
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

	
    private void createClipSelectPopup() {
        final LinearLayout selectClipsView = (LinearLayout) LayoutInflater.from(appContext).inflate(R.layout.popup_select_clips_editor, null);
        RelativeLayout rl_paint_clips = (RelativeLayout) selectClipsView.findViewById(R.id.rl_paint_clips_editor);
        RelativeLayout rl_select_clips= (RelativeLayout) selectClipsView.findViewById(R.id.rl_select_clips_editor);
        int clipPopupWidth            = getResources().getDimensionPixelSize(R.dimen.select_clips_popup_width);
        int clipPopupHeight           = getResources().getDimensionPixelSize(R.dimen.select_clips_popup_height);
        clipPopup                     = new PopupWindow(selectClipsView, clipPopupWidth, clipPopupHeight, true);
        clipPopup.setAnimationStyle(R.style.select_clips_menu_animation);
        clipPopup.setFocusable(true);
        clipPopup.setTouchable(true);
        clipPopup.setOutsideTouchable(true);
        // A non-null, transparent background is what lets the outside-touch setting dismiss the
        // popup.
        clipPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));//点击空白区域可将弹出窗体消失

        View.OnClickListener clipPopupClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_paint_clips_editor:
                    {
                        Logger.logInfo("cxs", "CLICK_EDITOR_ADD_NEW_BLANK_CLIPS");
                        Intent intent = new Intent();
                        intent.setClass(appContext, PaintNewClipActivity.class);
                        intent.putExtra("type","isFromEditorActivity");
                        intent.putExtra("glWidthEditor", glWidth);
                        intent.putExtra("glHeightEditor", glHeight);
                        int clips_number = mediaDatabase.getClipArray().size();
                        intent.putExtra("clips_number", clips_number);
                        // Request code 5 is a new painted clip and 4 is clips chosen from the
                        // gallery; results are told apart by these codes.
                        startActivityForResult(intent, 5);
                    }
                    break;
                    case R.id.rl_select_clips_editor:
                    {
                        // Records that the chooser's load type is switching to image/video so the
                        // main screen can pick up the change.
                        if (MainActivity.loadType != null && !MainActivity.loadType.equals("image/video")) {
                            MainActivity.loadTypeChanged = true;
                        }
                        Intent intent = new Intent();
                        intent.setClass(EditorActivity.this, EditorChooseActivityTab.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);//将数据传递到下一个页面
                        intent.putExtra("type", "output");
                        intent.putExtra("load_type","image/video");
                        intent.putExtra("bottom_show","true");


                        boolean momentFlag = false;
                        
                        // Square mode or videoMode 1 both mark the chooser as moment type.
                        if(mediaDatabase.squareModeEnabled || mediaDatabase.videoMode == 1){
                        	momentFlag = true;
                        }
                        
                        
                        intent.putExtra("momentType", momentFlag);

                        intent.putExtra("editortype", "editor_video");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 4);
                    }
                    break;
                    default:
                        break;
                }
                // Any click closes the popup, including ids that match no case.
                clipPopup.dismiss();
            }
        };
        rl_paint_clips.setOnClickListener(clipPopupClickListener);
        rl_select_clips.setOnClickListener(clipPopupClickListener);
    }
	
	/**
	 * 设置当前片段
	 */
	public void setCurrentClipAt(int index, boolean isNotApplyServiceMode) {

		// Out-of-range indices are ignored; if the database has no clip at that index, it falls
		// back to clip 0.
		if (mediaDatabase != null && index < mediaDatabase.getClipArray().size()) {
			mediaDatabase.setCurrentClip(index);
			currentClip = mediaDatabase.getCurrentClip();
			if (currentClip == null) {
				mediaDatabase.setCurrentClip(0);
				currentClip = mediaDatabase.getCurrentClip();
			}
			// The flag name is inverted: the service mode is applied only when it is false.
			if (!isNotApplyServiceMode) {
				applyServiceMode(-1);
			}
			mediaDatabase.isExecution = true;

		}
	}
	
	
	/**
	 * 停止导出
	 */
	private void stopExporting() {
		// Two-tap stop: the first tap only shows a hint and arms exportAborting for 2 seconds; a
		// second tap inside that window actually aborts.
		if (exportAborting) {//停止

			// exportType 1 is transcoding, so the muxer's running transcode is aborted; type 0 is
			// encoding, which is stopped through the software or hardware path.
			if (1 == exportType) {
				VideoMuxer.nativeAbortTranscodingRunningInfo();
			} else if (exportType == 0) {
				if (!FxConfig.useHardwareEncoder) {
					Logger.logInfo("JNIMsg", "VideoEncoder.AbortEncode called");
					VideoEncoder.AbortEncode();
				} else {
					Logger.logInfo("JNIMsg", "hw VideoEncoder.AbortEncode called");
					// The hardware path has no abort call; clearing this static flag ends the
					// frame-encoding loop, and the muxer transcode is aborted too when it is in
					// use.
					VideoPlayer.encodeFrameIsNotEnded = false;
					Logger.logInfo("EditorActivity",
							"Set encodeFrameIsNotEnded----1 = "
									+ VideoPlayer.encodeFrameIsNotEnded);
					if (FxConfig.useMuxerTranscode) {
						VideoMuxer.nativeAbortTranscodingRunningInfo();
					}
				}
			}
			exportStopped = true;
			Logger.logInfo("cxs", "OUTPUT_STOP_EXPORTING");

			if (true == FxConfig.resetRenderOnExportStop) {
                HLRenderThread.clearSurface();
                HLRenderThread.markSurfaceChanged();
            }

			EventTracker.getInstance().onExportStopped();

			// Only in export mode 2 is the player's output state reset and the dialog closed here;
			// other modes leave that for the export flow.
			if (ClipStats.getExportMode() == 2) {
				VideoPlayer.outPutMode = false;
				VideoPlayer.outPutModeSecondary = false;
				FxConfig.exportRendering = false;
				Logger.logInfo("EditorActivity", "Set MyView.outPutMode----2 = " + VideoPlayer.outPutMode);
				exportActive = false;
				if (exportDialog != null && exportDialog.isShowing()) {
					exportDialog.dismiss();
				}
				exportDialog = null;
			}

		} else {//首次点击时提示，2秒内再次点击才停止
			
			ToastHelperV2.showWithDuration(
					appContext.getResources().getString(
							R.string.stop_exporting_video_tip), -1, 1);

			// The flag is set inside the thread, so a very fast second tap can arrive before it is
			// armed. An interrupt leaves it armed.
			new Thread() {
				public void run() {
					exportAborting = true;
					try {
						sleep(2000);
						exportAborting = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	

	/**
	 * 显示导出对话框
	 */
	private void showExportDialog() {
		// Guards against stacking a second export dialog while one is already showing.
		if (!(exportDialog != null && exportDialog.isShowing())) {
			Logger.logDebug("PPPPP", "EditorActivity showExportDialog");
			LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = factory.inflate(R.layout.dialog_export, null);
			exportDialog = null;

			exportDialog = new AdjustableDialog(this, R.style.fade_dialog_style);

			exportDialog.setContentView(view);
			exportProgressBar = (SeekBar) view.findViewById(R.id.progressBar1);
			
			// The progress bar is display-only; disabling it stops the user from dragging export
			// progress.
			exportProgressBar.setClickable(false);
			exportProgressBar.setEnabled(false);
			exportDialog.setCanceledOnTouchOutside(false);
			exportProgressBar.setFocusableInTouchMode(false);
			exportTextView = (TextView) view.findViewById(R.id.textView1);
			exportProgressBar.setMax(100);
			exportProgressBar.setProgress(0);

			Button button = (Button) view.findViewById(R.id.bt_dialog_ok);
			button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					stopExporting();
				}
			});
			exportDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back is acted on once per press, on key-up with no repeat, so holding the
					// key does not count as the second tap. Returning false keeps the default
					// handling, which setCancelable(false) blocks.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							stopExporting();
						}
					}
					return false;
				}
			});

			// The dialog cannot be dismissed by Back or outside touch; export can only be left
			// through stopExporting.
			exportDialog.setCancelable(false);
			exportDialog.show();
		}
	}


	/**
	 * 在后台线程保存项目
	 */
	public void saveProjectInBackground() {

		new Thread() {
			@Override
			public void run() {
				//保存项目
				VideoEditorApplication.getInstance().getProjectSaver().save(mediaDatabase);
			}
		}.start();
	}
	
	
	 /**
     * 批量设置图片片段时长的对话框
     */
    private void showBatchDurationDialog() {
    	if (player == null) {
    		return;
    	}
    	if (playerController != null && mediaDatabase != null) {
            LayoutInflater factory  = LayoutInflater.from(appContext);
            final View durationView = factory.inflate(R.layout.dialog_duration_batch_editor, null);
            final Dialog dialog     = new AdjustableDialog(appContext, R.style.fade_dialog_style);
            dialog.setContentView(durationView);
            durationBatchMode       = mediaDatabase.durationBatchType;//0 舒适模式，1instagram模式

            totalTransDuration      = mediaDatabase.getTotalTransDuration();//转场时长

            int clipCount           = mediaDatabase.getClipArray().size();//视频片段个数
            int appendClipsDuration = 0;//留白片段时长 初始化为0 表示没有留白
            MediaClip appendClip;
            // Only the first and last entries are checked for a blank clip; an empty clip array
            // would throw here because get(0) is read unguarded.
            if(((MediaClip)mediaDatabase.getClipArray().get(0)).isAppendClip){
                appendClip = (MediaClip)mediaDatabase.getClipArray().get(0);
                appendClipsDuration = appendClip.duration;
                // Blank head and tail clips keep their own length and are excluded from the
                // divisor, so they are subtracted from the total above.
                clipCount--;//第一个是留白其他才是片段
            }
            if(((MediaClip)mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size()-1)).isAppendClip){
                appendClip = (MediaClip)mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size()-1);
                appendClipsDuration += appendClip.duration;//尾部留白累加
                clipCount--;//最后一个是留白其他才是片段
            }
            String prefix           = appContext.getString(R.string.duration_batch_video_char) + ": ";
            String suffix           = "s " + appContext.getString(R.string.duration_batch_clip_char);
            int totalDuration       = mediaDatabase.getTotalDuration();
            //（总时长-转场时长-留白时长）/片段数量
            batchClipDuration       = Math.round((float)(totalDuration - totalTransDuration - appendClipsDuration) / (float)clipCount);
            final TextView titleTv  = (TextView) dialog.findViewById(R.id.tv_dialog_duration_title);
            titleTv.setText(
                    prefix + SystemUtility.getTimeMinSecFormt(totalDuration) + " / " + NumberUtil.formatOneDecimal(batchClipDuration / 1e3f) + suffix);
            final SeekBar seekBar  = (SeekBar) dialog.findViewById(R.id.seekbar_duration_batch);
            final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.rg_group);
            switch (mediaDatabase.durationBatchType) {
                case 0:
                    group.check(R.id.rb_0);
                    break;
                case 1:
                    group.check(R.id.rb_1);
                    break;
                default:
                    break;
            }
            final int clips  = clipCount;
            final String pfix= prefix;
            final String sfix= suffix;
            final int appDuration= appendClipsDuration;
            //模式切换
            RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.rb_0:
                            durationBatchMode      = 0;
                            int totalDurCom        = clips * batchClipDuration + totalTransDuration + appDuration;
                            String comDurationTime = SystemUtility.getTimeMinSecFormt(totalDurCom);
                            titleTv.setText(pfix + comDurationTime + " / " + NumberUtil.formatOneDecimal(batchClipDuration / 1e3f) + sfix);
                            seekBar.setProgress((int) (10f * (batchClipDuration / 1e3f)));
                            break;
                        case R.id.rb_1:
                            durationBatchMode       = 1;
                            //instagram模式总时长固定为15秒
                            batchClipDuration       = (15000 - totalTransDuration - appDuration) / clips;
                            // When transitions would squeeze clips below one second, the whole
                            // 15000 ms is divided by clip count instead, ignoring transition time.
                            // Example: 10 clips with 6000 ms of transitions gives 900, so 1500 is
                            // used.
                            if (totalTransDuration > 0 && batchClipDuration < 1000) {
                                batchClipDuration = 15000 / clips;
                            }
                            String instagramTime = SystemUtility.getTimeMinSecFormt(15000);
                            titleTv.setText(
                                    pfix + instagramTime + " / " + NumberUtil.formatOneDecimal(batchClipDuration / 1e3f) + sfix);
                            seekBar.setProgress((int) (10 * (batchClipDuration / 1e3f)));
                            break;
                        default:
                            break;
                    }
                }
            };

            seekBar.setMax(100);
            // Seek bar units are tenths of a second on a 0..100 scale, so 2833 ms shows as 28.
            // Durations over 10 s exceed the max and are clamped by SeekBar.
            seekBar.setProgress((int)(10 * (batchClipDuration / 1e3f)));//进度单位为0.1秒
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar arg0) {
                }
                public void onStartTrackingTouch(SeekBar arg0) {
                    // Dragging the bar always switches back to mode 0, since a user-chosen
                    // per-clip length cannot keep the fixed 15 s total.
                    group.check(R.id.rb_0);//选择第一个模式
                }
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0 is raised to 1 so a clip never gets zero duration; the minimum is
                    // 100 ms.
                    if(progress == 0)
                        progress = 1;
                    batchDurationProgress    = progress;
                    // Converts tenths of a second to ms, e.g. progress 25 gives 2500.
                    batchClipDuration        = batchDurationProgress * 1000 / 10;//配图时长
                    int totalDurCom          = clips * batchClipDuration + totalTransDuration + appDuration;
                    String comDurationTime   = SystemUtility.getTimeMinSecFormt(totalDurCom);
                    titleTv.setText(pfix + comDurationTime + " / " + NumberUtil.formatOneDecimal(batchClipDuration / 1e3f) + sfix);
                }
            });

            group.setOnCheckedChangeListener(listener);

            Button ok = (Button) dialog.findViewById(R.id.bt_dialog_ok);
            final int clipCount1 = clipCount;
            final int appendClipsDuration1 = appendClipsDuration;
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int totalDuration;
                    boolean isInstagrammMode;
                    if(durationBatchMode == 0){//舒适模式 片段时长+转场时长+留白片段时长
                        totalDuration     = clipCount1 * batchClipDuration + totalTransDuration + appendClipsDuration1;
                        isInstagrammMode  = false;
                        Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_DEFINED");
                    }else{//instagram模式
                        totalDuration      = 15000;
                        // Recomputed on confirm rather than trusting the radio listener's value,
                        // because the seek bar may have changed batchClipDuration since then.
                        batchClipDuration  = (15000 - totalTransDuration - appendClipsDuration1) / clipCount1;
                        if (totalTransDuration > 0 && batchClipDuration < 1000) {
                            // Only in this fallback is isInstagrammMode true, which makes
                            // applyBatchDuration replace every image clip's transition with the
                            // one at position 0.
                            batchClipDuration = (totalDuration / clipCount1);
                            isInstagrammMode = true;
                        }else{
                            isInstagrammMode = false;
                        }
                        Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_INSTAGRAM");
                    }
                    applyBatchDuration(batchClipDuration, totalDuration, durationBatchMode, isInstagrammMode);
                    mediaDatabase.durationBatchType = durationBatchMode;
                    dialog.dismiss();
                }
            });
            Button cancel = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
    
    /**
     * 将批量时长应用到所有图片片段，并重新开始播放
     */
    private void applyBatchDuration(final int batchDuration, final int totalDuration, final int durationMode, boolean isDelete) {
    	if(playerController == null || player == null) {
    		return;
    	}
    	final boolean isInstagrammDelete = isDelete;
        // Current length in ms from the timeline, falling back to the database total when the
        // timeline reports 0 (not yet built).
        int duration = (int) (playerController.getVirtualVideo().getDurationSeconds() * 1000);
        if (duration == 0) {
            duration = mediaDatabase.getTotalDuration();
        }
        ArrayList<MediaClip> listMedia = mediaDatabase.getClipArray();

        if (listMedia != null) {
            FxTransEntityNew fxTransEntity = null;
            // One shared entity is created and assigned to every image clip below, so all of them
            // reference the same transition object.
            if(isInstagrammDelete){
                fxTransEntity   = new FxTransEntityNew();
                int transId     = FxManager.getFxTransIdByPosition(0);
                fxTransEntity.index   = 0;
                fxTransEntity.transId = transId;
                mediaDatabase.setTR_CURRENT_VALUES(transId);
            }
            for (MediaClip mediaClip : listMedia) {
                // Only non-blank image clips are resized; video clips keep their own lengths.
                if (!mediaClip.isAppendClip && mediaClip.mediaType == VideoEditData.IMAGE_TYPE){//非留白的图片片段
                    mediaClip.duration = batchDuration;//设置批量设置时长
                    // durationTmp is cleared so the new batch value is the one in effect.
                    mediaClip.durationTmp = 0;//重置0
                    mediaDatabase.isUpDurtion = true;
                    if (isInstagrammDelete) {
                        mediaClip.fxTransEntityNew = fxTransEntity;
                    }
                }
            }
        }
        //主题配乐覆盖到视频结尾时，结束时间同步为新的总时长
        if (mediaDatabase.getFxThemeU3DEntity()!=null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0 &&
                mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() == 1
                && !((SoundEntity) mediaDatabase.getSoundList().get(0)).isCamera
                && ((SoundEntity) mediaDatabase.getSoundList().get(0)).isTheme
                && ((SoundEntity) mediaDatabase.getSoundList().get(0)).gVideoEndTime >= duration - 150) {
            ((SoundEntity) mediaDatabase.getSoundList().get(0)).gVideoEndTime = totalDuration;
        }

        // Stops automatic playback while the rebuilt project is reset through message 8, which
        // restarts from time 0 at the first clip's trim start.
        autoPlay = false;
        final int time = 0;
        player.setPlayStartTime(time / 1000F);//设置开始播放的时间
        player.setTrimStartTime(mediaDatabase.getClip(0).getTrimStartTime());//设置截取开始的时间
        Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "updateBathDuration");
        Message mainMsg = new Message();
        mainMsg.what    = 8;
        uiHandler.sendMessage(mainMsg);
        // Saving runs off the UI thread, concurrently with any further edits to mediaDatabase.
        saveProjectInBackground();
    }
    
    /**
     * 提示购买4K高清导出
     */
	public void show4kProDialog() {
		Logger.logInfo("cxs", "EDITOR_ACTIVITY_ACTION_4KVIDEO_PRO_SHOW");
		Dialog dialog = null;
		final String buyPro = getString(R.string.setting_purchase);
		dialog = DialogUtils.createTipDialogWithKey(
				EditorActivity.this,
				getString(R.string.choose_4k_buypro_title),
				getString(R.string.choose_4k_buypro_content), 
				true,
				false,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Logger.logInfo("cxs", "EDITOR_ACTIVITY_ACTION_4KVIDEO_PRO_BUY");
						VideoEditorApplication.openProPurchase(appContext,
								"utm_source%3Deditor4kbanner%26utm_medium%3Deditorbanner");
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						VideoEditorApplication.onProDialogCancel(EditorActivity.this);
					}
				},
				new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface v, int keyCode,
							KeyEvent event) {
						VideoEditorApplication.onProDialogCancel(EditorActivity.this);
						return false;
					}
				},
				false);
		Button button = (Button) dialog.findViewById(R.id.bt_dialog_ok);
		button.setText(buyPro);
		Button buttoncancel = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
		buttoncancel.setTextColor(getResources()
				.getColor(R.color.bt_dialog_cancel_color));		
	}
	
	/**
	 * 下载进度回调
	 */
	@Override
	public void onDownloadStart(final Object item) {
		DownloadTask task = (DownloadTask) item;
		if (task != null) {
			// Download progress arrives in permille and is sent to the handler as a percent, e.g.
			// 734 becomes 73.
			int pro = task.getDownloadPermille() / 10;
			Message msg = downloadHandler.obtainMessage();
			// materialID must be a numeric string or parseInt throws on this callback thread.
			msg.getData().putInt("materialID", Integer.parseInt(task.materialID));
			msg.getData().putInt("process", pro);
			msg.what = 5;
			downloadHandler.sendMessage(msg);
		}
	}


	/**
	 * 下载安装过程发生错误的回调
	 */
	@Override
	public synchronized void onDownloadError(Exception error, String message,
			Object item) {
		DownloadTask task = (DownloadTask) item;
		if (task != null) {
			// State 6 marks an install error and is set before the task is passed on to the
			// handler as a serializable copy.
			task.state = 6;// 安装错误
			Bundle data = new Bundle();
			data.putString("msg", message);
			data.putSerializable("item", task);
			Message msg = Message.obtain();
			msg.setData(data);
			msg.what = 3;
			downloadHandler.sendMessage(msg);
		}
	}

	/**
	 * 下载安装完成后的回调
	 */
	@Override
	public void onDownloadFinish(Object item) {
		// Unlike the other callbacks, item is not null-checked here, so a null task throws.
		DownloadTask task = (DownloadTask) item;
		String fileName = task.sFileName;
		String newFile = task.sFilePath + File.separator + fileName;
		String newStore = newFile + ".size";
		// Resets the download length once finished. The path strings built above are not used
		// further in this method.
		task.downloadLength = 0;

		Bundle data = new Bundle();
		data.putInt("materialID",
				Integer.parseInt(task.materialID));
		Message msg = Message.obtain();
		msg.setData(data);
		msg.what = 4;
		downloadHandler.sendMessage(msg);
	}
}
