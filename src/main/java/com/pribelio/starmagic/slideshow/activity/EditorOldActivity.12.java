/*
 * Part of the slideshow editor screen, covering the settings, music and download-callback parts of
 * the editor. The batch-duration flow shares fields across methods: showBatchDurationDialog first
 * derives clipCount, loadCount, transDuration and an initial layerIndex. The slider and the
 * custom-input dialog then rewrite layerIndex, clipIndex and currentMaterialIndex. The OK button
 * passes them to applyBatchDuration, which rewrites image clip durations, rewinds the player,
 * posts message 8 to mainHandler and saves the draft. Download callbacks only package their task
 * into messages for delayHandler, and the music panel edits the database's sound list in place.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.NumberUtil;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import hl.productor.player.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.FxTransEntityNew;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * Editor screen that also acts as touch, seek-bar and material-download listener for its own views
 * and downloads.
 */
public class EditorOldActivity extends BaseActivity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, MaterialDownloadListener {
    public static int screenWidth;

    /**
     * Static context used to open the purchase page and to build the music picker intent.
     */
    public static Context appContext;

    public static int[] labelResIds = {
            R.string.music_preload_loacal,
            R.string.effectnone
    };

    public static Intent launchIntent = null;

    /**
     * Cleared before the player is rewound in applyBatchDuration and before leaving for the music
     * picker.
     */
    public static boolean autoPlayEnabled = true;

    private final String logTag = "EditorOldActivity";

    /**
     * Timeline whose media info gives the current length in seconds; it also receives the updated
     * sound list. Methods that use it return early when it or the player is null.
     */
    private ClipTimeline batchDurationHelper;
    private VideoPlayer player;

    private LinearLayout audioToolsLayout;
    private LinearLayout clipToolsLayout;
    private RelativeLayout bottomPanel;
    private AudioClipService audioClipService;
    private VoiceClipService voiceClipService;
    private FxSoundService fxSoundService;

    private int selectedIndex;
    private RelativeLayout editorRootLayout;
    private RadioGroup tabRadioGroup;
    float scaleFactor;

    /**
     * Copied from mediaDatabase.durationBatchType; 0 uses the slider value, any other value forces
     * a fixed 15000 ms total.
     */
    private int batchType;
    /**
     * Slider step: 1 to 100 means 0.1 s to 10 s per clip, 101 is the sentinel that leads to the
     * custom-duration dialog.
     */
    private int clipIndex;
    /**
     * Duration in milliseconds given to each adjustable clip in the batch-duration flow.
     */
    private int layerIndex;

    /**
     * Milliseconds that batch editing cannot change: both append clips plus the length of every
     * counted video clip.
     */
    private int loadCount;
    /**
     * Number of counted clips that are not video, i.e. the clips that share the adjustable time.
     */
    private int clipCount;
    /**
     * Resulting project length in milliseconds, shown as the end time and passed on as the theme
     * sound's new end.
     */
    private int currentMaterialIndex;
    /**
     * Total transition time in milliseconds, read from the database when the dialog opens.
     */
    private int transDuration;

    private MSeekbarNew timelineSeekBar;
    private RelativeLayout mDeleteMusicButton;
    private LinearLayout mReplaceMusicButton;
    private TextView mMusicDurationView;
    private MediaDatabase mediaDatabase;
    private LinearLayout bubbleLayout;
    private SeekBar mDurationSeekBar;
    private TextView endTimeText;
    private TextView mMusicNameView;
    private Button mDialogOkButton;
    private LinearLayout emptyHintLayout;
    private TextView hintText;
    /**
     * Set when the fixed-total branch has to ignore transitions; applyBatchDuration then gives
     * every image clip one shared transition.
     */
    private boolean isMusicDirty;

    /**
     * 显示4k视频导出弹窗
     *
     */
    public void show4kUpgradeDialog() {
        Logger.logInfo("cxs", "EDITOR_ACTIVITY_ACTION_4KVIDEO_PRO_SHOW");
        String buyNowString = getString(R.string.setting_purchase);
        // Both the cancel listener and the key listener report the dialog as closed; the key
        // listener returns false, so the key is still handled as usual.
        Dialog dialog = DialogUtils.createTipDialogWithKey(this,
                getString(R.string.choose_4k_buypro_title),
                getString(R.string.choose_4k_buypro_content),
                true,
                false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger.logInfo("cxs", "EDITOR_ACTIVITY_ACTION_4KVIDEO_PRO_BUY");
                        // The tracking parameter string is already URL-encoded and is passed
                        // through unchanged.
                        VideoEditorApplication.openPurchasePage(appContext, "utm_source%3Deditor4kbanner%26utm_medium%3Deditorbanner");
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VideoEditorApplication.onPurchaseDialogClosed(EditorOldActivity.this);
                    }
                },
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        VideoEditorApplication.onPurchaseDialogClosed(EditorOldActivity.this);
                        return false;
                    }
                },
                false);
        // The OK button is relabelled with the purchase text after creation, and the cancel text
        // gets its own color.
        Button btn = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        btn.setText(buyNowString);
        ((Button) dialog.findViewById(R.id.bt_dialog_cancel)).setTextColor(getResources().getColor(R.color.bt_dialog_cancel_color));

    }

    /**
     * Sets every non-append image clip to clipDur ms and clears its durationTmp. When isMusic is
     * true, all those clips receive one transition entity built from the first transition
     * position. A lone non-camera theme sound that ran to the old end is moved to end at maxPen.
     * The player is then rewound to the first clip.
     */
    private void applyBatchDuration(int clipDur, int maxPen, int batchType,
                                    boolean isMusic) {
        if (batchDurationHelper == null || player == null) {
            return;
        }
        // Media info reports seconds, so 12.5 s becomes 12500 ms; a zero result falls back to the
        // database's own total.
        int totalDur = (int) (batchDurationHelper.getMediaInfo().getDuration() * 1000.0F);
        if (totalDur == 0) {
            totalDur = mediaDatabase.getTotalDuration();
        }
        ArrayList<MediaClip> tmpMediaList = mediaDatabase.getClipArray();
        FxTransEntityNew fxTransEntityNew = null;
        if (tmpMediaList != null) {
            if (isMusic) {
                // A single entity is created here and every image clip below refers to that same
                // object.
                fxTransEntityNew = new FxTransEntityNew();
                int transID = FxManager.getFxTransIdByPosition(0);
                fxTransEntityNew.index = 0;
                fxTransEntityNew.transId = transID;
                mediaDatabase.setTR_CURRENT_VALUES(transID);
            }

            for (MediaClip tmpClip : tmpMediaList) {
                if (!tmpClip.isAppendClip) {
                    if (tmpClip.mediaType == VideoEditData.IMAGE_TYPE) {
                        tmpClip.duration = clipDur;
                        tmpClip.durationTmp = 0;
                        // Marks the database so later code knows clip durations changed.
                        mediaDatabase.isUpDurtion = true;
                        if (isMusic) {
                            tmpClip.fxTransEntityNew = fxTransEntityNew;
                        }
                    }
                }
            }
        }

        if (mediaDatabase.getFxThemeU3DEntity() != null
                && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0) {
            if (mediaDatabase.getSoundList() != null) {
                if (mediaDatabase.getSoundList().size() == 1
                        && !mediaDatabase.getSoundList().get(0).isCamera
                        && mediaDatabase.getSoundList().get(0).isTheme) {
                    // A 150 ms tolerance counts the sound as reaching the end: with a 20000 ms
                    // total, an end of 19900 is moved to maxPen and an end of 19800 is kept.
                    if (mediaDatabase.getSoundList().get(0).gVideoEndTime >= (totalDur - 150)) {
                        mediaDatabase.getSoundList().get(0).gVideoEndTime = maxPen;
                    }
                }
            }

        }

        // Rendering restarts from zero and the player seeks to the first clip's trim start, so the
        // clip list must hold at least one clip.
        autoPlayEnabled = false;
        player.setRenderTime(0.0F);
        player.seekTo(mediaDatabase.getClip(0).getTrimStartTime());
        Logger.logInfo("FX_STATE_PLAY_RESET_MEDIABASE", "updateBathDuration");
        // Message 8 tells the main handler the media base was reset; the draft is saved
        // afterwards.
        Message completeMsg = new Message();
        completeMsg.what = 8;
        mainHandler.sendMessage(completeMsg);
        saveDraftAsync();
    }

    /**
     * Receives message 8 after a batch duration is applied.
     */
    final Handler mainHandler;

    /**
     * Refreshes the theme adapter for message keys 6 to 9 and ignores every other key.
     */
    private class StateChangeListener implements MessageListener {

        @Override
        public void onMessage(MessageEnvelope messageEnvelope) {
            switch (messageEnvelope.getKey()) {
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
    public void onDownloadStart(final Object bean) {
        final com.pribelio.starmagic.model.DownloadTask item = (com.pribelio.starmagic.model.DownloadTask) bean;
        if (item != null) {
            int progress = item.getDownloadPermille() / 10;

            Message msg = delayHandler.obtainMessage();
            msg.getData().putInt("materialID", Integer.parseInt(item.materialID));
            msg.getData().putInt("process", progress);
            msg.what = 5;
            delayHandler.sendMessage(msg);

        }
    }

    @Override
    public synchronized void onDownloadError(Exception e, String tip,
                                             Object object) {
        com.pribelio.starmagic.model.DownloadTask item = (com.pribelio.starmagic.model.DownloadTask) object;
        if (item != null) {
            item.state = 6;
            Bundle bundle = new Bundle();
            bundle.putString("msg", tip);
            bundle.putSerializable("item", item);
            Message msg = Message.obtain();
            msg.setData(bundle);
            msg.what = 3;
            delayHandler.sendMessage(msg);
        }
    }

    @Override
    public void onDownloadFinish(Object object) {
        com.pribelio.starmagic.model.DownloadTask item = (com.pribelio.starmagic.model.DownloadTask) object;
        String fileName = item.sFileName;
        String fullPath = item.sFilePath + File.separator + fileName;
        String sizeFile = fullPath + ".size";
        item.downloadLength = 0;
        Bundle bundle = new Bundle();
        bundle.putInt("materialID", Integer.parseInt(item.materialID));
        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.what = 4;
        delayHandler.sendMessage(msg);

    }

    /**
     * 进度条对话框
     */
    private com.pribelio.starmagic.tool.LoadingDialog progressDialog;
    /**
     * Result of the last checkU3dEffect call.
     */
    boolean isDownloading;
    /**
     * Receives the download messages: 3 for error, 4 for finish and 5 for progress.
     */
    private Handler delayHandler;

    /**
     * Dismisses only while the activity is not finishing and the dialog is showing; any exception
     * is printed rather than thrown.
     */
    private void dismissLoading() {
        try {
            if (this != null && !isFinishing() && progressDialog != null
                    && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of dismissLoading: shows the dialog only if the activity is alive and the dialog is
     * hidden.
     */
    private void showLoading() {
        try {
            if (this != null && !isFinishing() && progressDialog != null
                    && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the theme id is above 1 and any of its effects has type 3 or 4; the loop
     * stops at the first match. The result is also stored in isDownloading.
     */
    public boolean checkU3dEffect() {
        isDownloading = false;
        if (mediaDatabase.getFxThemeU3DEntity() != null
                && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1) {
            for (FxThemeU3DEffectEntity fb : mediaDatabase
                    .getFxThemeU3DEntity().u3dThemeEffectArr) {
                if (fb.type == 3) {
                    isDownloading = true;
                } else if (fb.type == 4) {
                    isDownloading = true;
                }

                if (isDownloading) {
                    break;
                }
            }

        }
        return isDownloading;

    }

    /**
     * Derives the batch inputs before building the dialog. Example: clips [append 2000, image,
     * video trimmed 1000–4000 with duration 5000, image, append 1000]. mMediaCount drops from 5 to
     * 3, the video contributes 3000, clipCount is 2 and loadCount is 6000. With a 16000 ms total
     * and 2000 ms of transitions, layerIndex = round((16000-2000-6000)/2) = 4000, and the slider
     * starts at 40.
     */
    private void showBatchDurationDialog() {
        if (player == null || batchDurationHelper == null || mediaDatabase == null) {
            return;
        }
        batchType = mediaDatabase.durationBatchType;
        transDuration = mediaDatabase.getTotalTransDuration();
        int totalMaterialDuration = 0;
        int mMediaCount = mediaDatabase.getClipArray().size();
        // get(0) and the last-element lookup both require a non-empty clip list.
        MediaClip tmpFirstClip = mediaDatabase.getClipArray().get(0);
        int mFirstClip = 0;
        if (tmpFirstClip.isAppendClip) {
            mFirstClip = tmpFirstClip.duration;
            mMediaCount--;
        }

        MediaClip tmpLastClip = mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size() - 1);
        int mLastClip = 0;
        if (tmpLastClip.isAppendClip) {
            mLastClip = tmpLastClip.duration;
            mMediaCount--;
        }

        boolean hasFirstAppendClip = false;
        if (tmpFirstClip.isAppendClip) {
            hasFirstAppendClip = true;
        }
        int videoNum = 0;
        // The offset skips a leading append clip, and mMediaCount already excludes both append
        // clips, so only the middle clips are visited.
        for (int i = 0; i < mMediaCount; i++) {
            int currentIndex = 0;
            if (hasFirstAppendClip) {
                currentIndex = 1;
            }
            MediaClip tmpMediaClip = mediaDatabase.getClipArray().get(currentIndex + i);
            // Clips of media type 0 count as fixed-length and are added to loadCount instead of
            // clipCount.
            if (tmpMediaClip.mediaType == 0) {
                videoNum++;
                int mediaDuration = (tmpMediaClip.getTrimEndTime() - tmpMediaClip.getTrimStartTime());
                // The trimmed length is used only when it is positive and shorter than the stored
                // duration; otherwise the duration is used.
                if (mediaDuration > 0 && mediaDuration < tmpMediaClip.duration) {
                    totalMaterialDuration = totalMaterialDuration + mediaDuration;
                } else {
                    totalMaterialDuration = totalMaterialDuration + tmpMediaClip.duration;
                }
            }


        }

        clipCount = mMediaCount - videoNum;
        loadCount = mFirstClip + mLastClip + totalMaterialDuration;
        int totalDuration = mediaDatabase.getTotalDuration();

        int totalDur = (int) (batchDurationHelper.getMediaInfo().getDuration() * 1000.0F);

        layerIndex = Math.round((totalDuration - transDuration - loadCount) / ((float) clipCount));
        // Starts at the current total so the end time stays correct if OK is pressed without
        // touching the slider.
        currentMaterialIndex = totalDuration;

        Dialog dialog = DialogUtils.createDurationSettingDialog(this, null);
        hintText = (TextView) dialog.findViewById(R.id.select_duration_textview);
        hintText.setText(NumberUtil.formatOneDecimal((float) layerIndex / 1000) + "s");
        // One slider step is 0.1 s, so the value is seconds times 10, capped at the slider's
        // maximum of 100.
        int initProgressValue = (int) ((float) layerIndex / 1000 * 10);
        if (initProgressValue >= 100) {
            initProgressValue = 100;
        }
        mDurationSeekBar = (SeekBar) dialog.findViewById(R.id.seekbar_duration_bottom);
        mDurationSeekBar.setMax(100);
        mDurationSeekBar.setProgress(initProgressValue);
        mDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Recomputes the total when the thumb is released. In batch type 0 the sentinel
                // step 101 is clamped to 100, the total is set for 10 s clips, and the custom
                // dialog opens. Any other type ignores the slider: the total is fixed at 15000 ms.
                // If transitions exist and the share per clip drops below 1000 ms, transitions and
                // fixed clips are ignored. Example: clipCount 10, transDuration 6000 and loadCount
                // 2000 give 700, so 1500 is used and isMusicDirty is set.
                currentMaterialIndex = 0;
                isMusicDirty = false;
                if (batchType == 0) {
                    if (clipIndex >= 101) {
                        clipIndex = 100;
                        currentMaterialIndex = ((clipIndex * 1000) / 10) * clipCount + transDuration + loadCount;
                        showCustomDurationDialog();
                    } else {
                        currentMaterialIndex = (layerIndex) * clipCount + transDuration + loadCount;
                        Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_DEFINED");
                    }

                } else {
                    currentMaterialIndex = 15000;
                    layerIndex = (currentMaterialIndex - transDuration - loadCount) / clipCount;
                    if (transDuration > 0 && layerIndex < 1000) {
                        layerIndex = (currentMaterialIndex) / clipCount;
                        isMusicDirty = true;
                    }
                    Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_INSTAGRAM");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Progress 0 to 99 maps to clipIndex 1 to 100 and 100 ms steps, so progress 24
                // gives 2500 ms ("2.5s"). Progress 100 becomes sentinel 101 with 10000 ms.
                timelineSeekBar.setProgress(0.0F);
                if (progress <= 99) {
                    clipIndex = progress + 1;
                    layerIndex = ((progress + 1) * 1000) / 10;
                    int totalDuration = layerIndex * clipCount + transDuration + loadCount;
                    hintText.setText(NumberUtil.formatOneDecimal((float) layerIndex / 1000) + "s");
                } else {
                    clipIndex = 101;
                    layerIndex = 10000;
                    int totalDuration = layerIndex * clipCount + transDuration + loadCount;
                    hintText.setText(NumberUtil.formatOneDecimal((float) layerIndex / 1000) + "s");
                }


            }
        });

        mDialogOkButton = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        mDialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Applies layerIndex as the per-clip duration and currentMaterialIndex as the new
                // end. It keeps the chosen batch type on the database and shows the new total as
                // the end time.
                dialog.dismiss();
                JSONObject object = new JSONObject();
                try {
                    Float value = (float) layerIndex / 1000;
                    object.put("时长", NumberUtil.formatOneDecimal(value) + "s");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                applyBatchDuration(layerIndex,
                        currentMaterialIndex, batchType, isMusicDirty);
                mediaDatabase.durationBatchType = batchType;
                endTimeText.setText(SystemUtility
                        .getTimeMinSecNoMilliFormt(currentMaterialIndex));

            }
        });
        dialog.show();
    }

    /**
     * 自定义时长dialog
     */
    protected void showCustomDurationDialog() {
        Dialog dialog = DialogUtils.createInputDurationDialog(this, null, null);
        EditText editText = (EditText) dialog.findViewById(R.id.dialog_edit);
        ImageView minusImage = (ImageView) dialog.findViewById(R.id.iv_minus);
        ImageView plusImage = (ImageView) dialog.findViewById(R.id.iv_plus);
        Button buttonOK = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        // Preset to the slider's last regular step, matching the 10 s default the buttons assume.
        clipIndex = 100;
        buttonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                float value = 10;

                if (!TextUtils.isEmpty(editText.getText().toString()) && !(editText.getText().toString().trim().equals("."))) {
                    value = Float.parseFloat(editText.getText().toString());
                }
                Logger.logError("EditorActivity", "onClick duration为" + value);
                if (value > 3600 || value < 0.1f) {
                    ToastHelperV2.showResId(R.string.dialog_duration_more_setting_tip);
                } else {
                    clipIndex = (int) (value * 10);
                    layerIndex = (clipIndex * 1000) / 10;
                    currentMaterialIndex = layerIndex * clipCount + transDuration + loadCount;
                    hintText.setText(NumberUtil.formatOneDecimal((float) layerIndex / 1000) + "s");
                    if (clipIndex <= 101) {
                        mDurationSeekBar.setProgress(clipIndex - 1);
                    }
                    dialog.dismiss();
                }
            }
        });

        minusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Float value = 10.0f;
                if (!TextUtils.isEmpty(editText.getText().toString()) && !(editText.getText().toString().trim().equals("."))) {
                    value = Float.parseFloat(editText.getText().toString());
                }
                // Subtracts 1 only from values of at least 1.2, so the field never goes below 0.2:
                // 1.5 becomes 0.5, while 1.1 stays.
                if (value >= 1.2F) {
                    value = value - 1;
                    editText.setText(String.valueOf(value));
                }
            }
        });

        plusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Float value = 10.0f;
                if (!TextUtils.isEmpty(editText.getText().toString()) && !(editText.getText().toString().trim().equals("."))) {
                    value = Float.parseFloat(editText.getText().toString());
                }
                // No upper limit here; the OK button rejects anything above 3600.
                value = value + 1;
                editText.setText(String.valueOf(value));
            }
        });
    }

    /**
     * Add and replace both open the music picker. Delete drops the first sound entry, refreshes
     * camera-clip audio and the timeline's sound list, then restores the no-music layout and saves
     * the draft. Delete does nothing while the timeline or player is missing.
     */
    private void initMusicViews() {
        bottomPanel = (RelativeLayout) findViewById(R.id.ln_editor_music_new);
        audioToolsLayout = (LinearLayout) findViewById(R.id.ln_click_add_music);
        mReplaceMusicButton = (LinearLayout) findViewById(R.id.ln_click_replace_music);
        mDeleteMusicButton = (RelativeLayout) findViewById(R.id.rl_delete_music);
        mMusicNameView = (TextView) findViewById(R.id.tv_music_name);
        mMusicDurationView = (TextView) findViewById(R.id.tv_music_duration);

        View.OnClickListener audioListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.ln_click_add_music:
                        openMusicPicker();
                        break;

                    case R.id.ln_click_replace_music:
                        openMusicPicker();
                        break;

                    case R.id.rl_delete_music:
                        new JSONObject();
                        if (batchDurationHelper == null || player == null) {
                            return;
                        }

                        // Playback is toggled before the sound list is changed under the player.
                        if (player.isPlaying()) {
                            togglePlayback(player.isPlaying(), true);
                        }

                        if (mediaDatabase.getSoundList() != null) {
                            /**
                             * 清除内存当中的music 数据
                             */
                            mediaDatabase.getSoundList().remove(0);
                            mediaDatabase.upCameraClipAudio();
                            batchDurationHelper.updateSoundList(mediaDatabase);
                        }

                        //重置Ui,代表没有音乐
                        audioToolsLayout.setVisibility(View.VISIBLE);
                        mReplaceMusicButton.setVisibility(View.GONE);
                        mMusicDurationView.setVisibility(View.GONE);
                        mDeleteMusicButton.setVisibility(View.GONE);
                        // The bubble is hidden as well, so it stays hidden with the rest of the
                        // music controls.
                        if (bubbleLayout.getVisibility() == View.VISIBLE) {
                            bubbleLayout.setVisibility(View.GONE);
                        }
                        saveDraftAsync();

                        break;
                    default:

                        break;
                }

            }

        };
        audioToolsLayout.setOnClickListener(audioListener);
        mReplaceMusicButton.setOnClickListener(audioListener);
        mDeleteMusicButton.setOnClickListener(audioListener);
    }

    /**
     * Flags the player change, disables auto play and clears the volume control. It then starts
     * the music picker for request code 12, passing the whole media database as a serializable
     * extra.
     */
    private void openMusicPicker() {
        new JSONObject();
        Logger.logInfo("cxs", "CLICK_EDITOR_SCREEN_MUSIC");
        isChangingPlayer = true;
        autoPlayEnabled = false;
        showVolumeControl((SoundEntity) null);
        Intent musicIntent = new Intent(appContext, MusicActivityNew.class);
        musicIntent.putExtra("REQUEST_CODE", 12);
        musicIntent.putExtra("RESULT_CODE", 12);
        musicIntent.putExtra("serializableImgData", mediaDatabase);
        startActivityForResult(musicIntent, 12);
    }

    /**
     * Set while the music picker is open.
     */
    private boolean isChangingPlayer;

    /**
     * 设置模块的初始化
     */
    private void initSettingsViews() {
        clipToolsLayout = (LinearLayout) findViewById(R.id.ln_editor_settings);
        emptyHintLayout = (LinearLayout) findViewById(R.id.ll_settings_duration);
        updateEmptyHintVisibility();
        LinearLayout resolutionLayout = (LinearLayout) findViewById(R.id.ll_settings_resolution);
        LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.ll_settings_background);

        emptyHintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBatchDurationDialog();
            }
        });
        resolutionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVideoModeDialog();
            }
        });
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND");
                openBackgroundSettings();
            }
        });
    }
}
