package com.pribelio.starmagic.slideshow.activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.BgSelectAdapter;
import com.pribelio.starmagic.clip.ClipParams;
import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import com.pribelio.starmagic.materialdownload.DownloadListener2;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.NumberUtil;
import hl.productor.fxlib.FxConfig;
import org.json.JSONException;
import org.json.JSONObject;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

public class EditorActivity extends BaseActivity implements
        OnTouchListener,
        PopupMenu.OnMenuItemClickListener,
        OnSeekBarChangeListener,
        DownloadListener2 {

    public static Context context;
     TextView batchTextView;
     SeekBar exportProgressBar;


    Dialog exportDialog;

    int cropWidth;

     boolean flagS;

    boolean fromStartTrim;
    boolean exportActive;
    boolean u3dEffectFound;



    private int downloadProgress;
    private  int batchClipDuration;
    private int batchDurationProgress;
    private int adjustableClipCount;
    private  int musicIndex;
    private int pendingSeekIndex;
    private boolean durationAdjusted;
    private int durationBatchMode;

    public static int screenWidth;
    private ClipParams backgroundTheme;
    private boolean ignoreThemeCheck;
    private boolean fullscreenLaunched;
    private LoadingDialog progressDialog;

    private TextView selectDurationTextView;
    private SeekBar durationSeekBar;
    private Button durationOkButton;
    private RelativeLayout controlsLayout;


    private LinearLayout emptySoundLayout;
    private LinearLayout replaceMusicLayout;
    private RelativeLayout deleteMusicLayout;

    private LinearLayout extraPanel;
    private BgSelectAdapter itemHolder;
    private Dialog backgroundDialog;
    private RadioGroup backgroundRadioGroup;


    static public int[] backgroundOptionLabels = {
            R.string.music_preload_loacal,
            R.string.effectnone
    };


    private android.widget.LinearLayout mVolumePanel;
    private MSeekbarNew progressSeekBar;
    private TextView totalDurationTextView;


    private hl.productor.player.VideoPlayer player;
    private MediaDatabase mediaDatabase;
    private VoiceClipService voiceClipService;
    private final String tagText;



    private TextView musicNameTextView;
    private LinearLayout durationSettingLayout;


    private TextView durationLabel;
    private ClipTimeline playerController;
    private int currentProgress;
    private int currentSeek;
    public static boolean autoPlay = true;



    private void dismissProgressDialog() {
        try {
            // The finishing check avoids touching a dialog whose window is being torn down;
            // exceptions are printed, not thrown.
            if (this != null && !this.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog() {
        try {
            if (this != null && !this.isFinishing()) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean hasU3dThemeEffect() {
        u3dEffectFound = false;
        // Only themes with an id above 1 are searched; the result is also kept in u3dEffectFound.
        if (mediaDatabase.getFxThemeU3DEntity() != null &&
                mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1) {
            for (FxThemeU3DEffectEntity u3dEntity : mediaDatabase.getFxThemeU3DEntity().u3dThemeEffectArr) {
                // Types 3 and 4 both count as a match; the loop stops at the first one.
                if (u3dEntity.type == 3) {
                    u3dEffectFound = true;
                } else if (u3dEntity.type == 4) {
                    u3dEffectFound = true;
                }
                if (u3dEffectFound) {
                    break;
                }
            }
        }

        return u3dEffectFound;
    }


    /**
     * Shows the dialog for setting the duration of the clips in one batch.
     */

    private void showBatchDurationDialog2() {
        if (player == null || playerController == null || mediaDatabase == null) {
            return;
        }
        durationBatchMode = mediaDatabase.durationBatchType;
        // Despite its name this field holds the total transition time in ms, which is subtracted
        // from every duration total below.
        musicIndex = mediaDatabase.getTotalTransDuration();
        int fileTypes = 0;
        int count = 0;
        int clipCount = mediaDatabase.getClipArray().size();
        // Assumes the clip list is not empty; an empty list throws here.
        MediaClip beginTrans = mediaDatabase.getClipArray().get(0);
        if (beginTrans.isAppendClip) {
            count = beginTrans.duration;
            clipCount--;
            fileTypes = 1;
        }
        MediaClip endTrans = mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size() - 1);
        if (endTrans.isAppendClip) {
            count += endTrans.duration;
            clipCount--;
        }
        int j = 1;
        int k = 0;
        if (fileTypes == 0) {
            j = 0;
        }
        // Starts at 1 when the first clip is an append clip so it is skipped; clipCount was
        // already reduced for both ends, so the loop covers only the inner clips.
        for (int i = j; i < clipCount + j; ++i) {
            MediaClip clip = mediaDatabase.getClipArray().get(i);
            // Video clips keep their own length and are not resized by the batch duration; only
            // their trimmed span counts, or the full duration when the trim is empty or not
            // shorter.
            if (clip.mediaType == 0) {
                //视频，需要计算时间长度
                int videoLength = clip.getTrimEndTime() - clip.getTrimStartTime();
                if (videoLength > 0 && videoLength < clip.duration) {
                    count += videoLength;
                } else {
                    count += clip.duration;
                }
                ++k;
            }
        }
        // Only non-video clips get the batch duration, so this count is the divisor for every
        // per-clip value below.
        adjustableClipCount = clipCount - k;
        downloadProgress = count;
        int totalDuration = mediaDatabase.getTotalDuration();
        int currentTimeMs = (int) (playerController.getEngine().getDurationSeconds() * 1000);

        // Per-clip default in ms: what remains after transitions (musicIndex) and fixed
        // video/append time (downloadProgress), split over the non-video clips. Example: 20000
        // total, 2000 transitions, 6000 fixed, 4 clips gives 3000. Zero adjustable clips makes
        // this a float division by zero, which Math.round turns into Integer.MAX_VALUE.
        batchClipDuration = Math.round((float) (totalDuration - musicIndex - downloadProgress) / adjustableClipCount);

        final Dialog dialog = DialogUtils.createDurationSettingDialog(this, null);
        selectDurationTextView = (TextView) dialog.findViewById(R.id.select_duration_textview);
        selectDurationTextView.setText(NumberUtil.formatOneDecimal(batchClipDuration / 1000f) + "s");
        // Seekbar steps are tenths of a second, capped at 100 (10 s). Example: 3000 ms gives
        // progress 30.
        int progress = (int) (batchClipDuration / 1000f * 10);
        if (progress >= 100) {
            progress = 100;
        }
        durationSeekBar = (SeekBar) dialog.findViewById(R.id.seekbar_duration_bottom);
        durationSeekBar.setMax(100);
        durationSeekBar.setProgress(progress);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reset on every release so a value from an earlier drag or mode is not carried
                // into the OK handler.
                pendingSeekIndex = 0;
                durationAdjusted = false;
                if (durationBatchMode == 0) {
                    // The custom value is set later in showCustomDurationDialog; here the total is
                    // first computed from a 10 s clip so pendingSeekIndex is never left at zero.
                    if (batchDurationProgress >= 101) {
                        batchDurationProgress = 100;
                        int dur = batchDurationProgress * 1000 / 10;
                        pendingSeekIndex = dur * adjustableClipCount + musicIndex + downloadProgress;
                        showCustomDurationDialog();
                    } else {
                        pendingSeekIndex = adjustableClipCount * batchClipDuration + musicIndex + downloadProgress;
                        Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_DEFINED");
                    }

                } else {
                    // In any mode other than 0 the total is fixed at 15 s and the per-clip length
                    // is derived backwards from it.
                    pendingSeekIndex = 15 * 1000;
                    batchClipDuration = (pendingSeekIndex - musicIndex - downloadProgress) / adjustableClipCount;
                    // When transitions leave under 1 s per clip, the transitions are ignored and
                    // the 15 s is split evenly; durationAdjusted passes that choice to
                    // applyBatchDuration.
                    if (musicIndex > 0 && batchClipDuration < 1000) {
                        batchClipDuration = pendingSeekIndex / adjustableClipCount;
                        durationAdjusted = true;
                    }
                    Logger.logInfo("cxs", "EDITOR_ACTIVITY_CLICK_TIME_BATCH_INSTAGRAM");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressSeekBar.setProgress(0.0f);
                if (progress <= 99) {
                    // Progress 0..99 maps to 0.1 s..10.0 s, so a clip can never be set to zero.
                    // Example: progress 29 gives 30 and 3000 ms.
                    batchDurationProgress = progress + 1;
                    batchClipDuration = batchDurationProgress * 1000 / 10;
                    int total = adjustableClipCount * batchClipDuration + musicIndex + downloadProgress;
                    selectDurationTextView.setText(NumberUtil.formatOneDecimal((float) batchClipDuration / 1000) + "s");
                } else {
                    // The last step (100) is marked 101 as a sentinel for "more than 10 s"; on
                    // release it opens the custom input dialog instead of applying a value.
                    batchDurationProgress = 101;
                    batchClipDuration = 1 * 10000;
                    int total = adjustableClipCount * batchClipDuration + musicIndex + downloadProgress;
                    selectDurationTextView.setText(NumberUtil.formatOneDecimal((float) batchClipDuration / 1000) + "s");
                }
            }
        });
        durationOkButton = (Button) dialog.findViewById(R.id.bt_dialog_ok);
        durationOkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                JSONObject edurationloc = new JSONObject();
                try {

                    edurationloc.put("时长", NumberUtil.formatOneDecimal((float) batchClipDuration / 1000) + "s");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Uses the values set by the last seekbar release or custom input; if the OK
                // button is pressed without touching the seekbar, pendingSeekIndex keeps whatever
                // it held before.
                applyBatchDuration(batchClipDuration, pendingSeekIndex, durationBatchMode,
                        durationAdjusted);
                mediaDatabase.durationBatchType = durationBatchMode;
                totalDurationTextView.setText(SystemUtility.getTimeMinSecNoMilliFormt(pendingSeekIndex));
            }
        });

        dialog.show();
    }


    /**
     * 自定义duration
     */
    protected void showCustomDurationDialog() {
        Dialog dialog = DialogUtils.createInputDurationDialog(this, null, null);
        final EditText editText = (EditText) dialog.findViewById(R.id.dialog_edit);
        ImageView reDuration = (ImageView) dialog.findViewById(R.id.iv_minus);
        ImageView addDuration = (ImageView) dialog.findViewById(R.id.iv_plus);
        Button ok = (Button) dialog.findViewById(R.id.bt_dialog_ok);

        batchDurationProgress = 100;
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field or a lone "." falls back to 10 s; any other text that is not a
                // number makes parseFloat throw.
                float duration = 10;
                if (!TextUtils.isEmpty(editText.getText().toString()) && !editText.getText().toString().trim().equals(".")) {
                    duration = Float.parseFloat(editText.getText().toString());
                }
                Logger.logError("EditorActivity", "onClick duration为" + duration);
                // Accepted range is 0.1 s to 3600 s; outside it only a tip is shown and the dialog
                // stays open.
                if (duration > 60 * 60 || duration < 0.1f) {
                    ToastHelperV2.showResId(R.string.dialog_duration_more_setting_tip);
                } else {
                    // Seconds to tenths, truncated. Example: 12.34 gives 123 and 12300 ms.
                    batchDurationProgress = (int) (duration * 10);
                    batchClipDuration = batchDurationProgress * 1000 / 10;
                    pendingSeekIndex = adjustableClipCount * batchClipDuration + musicIndex + downloadProgress;
                    selectDurationTextView.setText(NumberUtil.formatOneDecimal((float) batchClipDuration / 1000) + "s");
                    // Values up to 10.1 s move the seekbar to match; longer values leave it where
                    // it was, since the bar tops out at 100.
                    if (batchDurationProgress <= 101) {
                        durationSeekBar.setProgress(batchDurationProgress - 1);
                    }
                    dialog.dismiss();
                }
            }
        });

        reDuration.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                float duration = 10;
                if (!TextUtils.isEmpty(editText.getText().toString())) {
                    duration = Float.parseFloat(editText.getText().toString());
                }

                // Below 1.2 s minus is ignored, which keeps the result at or above 0.2 s.
                if (duration >= 1.2f) {
                    duration = duration - 1f;
                    editText.setText(String.valueOf(duration));
                }
            }
        });

        addDuration.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                float duration = 10;
                // No "." check here, unlike the OK handler, so a lone "." throws on parse.
                if (!TextUtils.isEmpty(editText.getText().toString())) {
                    duration = Float.parseFloat(editText.getText().toString());
                }
                duration = duration + 1f;
                editText.setText(String.valueOf(duration));
            }
        });

    }


    /**
     * 音乐编辑
     */
    private void initMusicViews() {

        controlsLayout = (RelativeLayout) findViewById(R.id.ln_editor_music_new);
        emptySoundLayout = (LinearLayout) findViewById(R.id.ln_click_add_music);
        replaceMusicLayout = (LinearLayout) findViewById(R.id.ln_click_replace_music);
        deleteMusicLayout = (RelativeLayout) findViewById(R.id.rl_delete_music);
        musicNameTextView = (TextView) findViewById(R.id.tv_music_name);
        durationLabel = (TextView) findViewById(R.id.tv_music_duration);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ln_click_add_music:
                        openMusicPicker();

                        break;
                    case R.id.ln_click_replace_music:
                        openMusicPicker();

                        break;
                    case R.id.rl_delete_music:

                        JSONObject edurationloc = new JSONObject();
                        if (playerController == null || player == null) return;

                        if (player.isPlaying()) {
                            togglePlayback(player.isPlaying(), true);
                        }

                        if (mediaDatabase.getSoundList() != null) {

                            // Only the first sound is removed; an empty but non-null list throws
                            // here.
                            mediaDatabase.getSoundList().remove(0);

                            // Camera clip audio is refreshed and the controller reloaded so
                            // playback no longer includes the removed track.
                            mediaDatabase.upCameraClipAudio();
                            playerController.updateMediaDatabase(mediaDatabase);
                        }

                        emptySoundLayout.setVisibility(View.VISIBLE);
                        replaceMusicLayout.setVisibility(View.GONE);
                        durationLabel.setVisibility(View.GONE);
                        deleteMusicLayout.setVisibility(View.GONE);

                        if (mVolumePanel.getVisibility() == View.VISIBLE) {
                            mVolumePanel.setVisibility(View.GONE);
                        }


                        saveProjectInBackground();

                        break;
                    default:
                        break;
                }
            }
        };
        emptySoundLayout.setOnClickListener(listener);
        replaceMusicLayout.setOnClickListener(listener);
        deleteMusicLayout.setOnClickListener(listener);
    }

    private void openMusicPicker() {
        JSONObject emusicloc = new JSONObject();
        Logger.logInfo("cxs", "CLICK_EDITOR_SCREEN_MUSIC");
        // Marks that another screen was opened and turns off autoplay before it starts.
        fullscreenLaunched = true;
        autoPlay = false;
        updateVolumePanel((SoundEntity) null);


        Intent intent = new Intent(context, MusicActivityNew.class);
        // Request code 12 must match the one checked when the result comes back.
        intent.putExtra("REQUEST_CODE", 12);
        intent.putExtra("RESULT_CODE", 12);

        intent.putExtra("serializableImgData", mediaDatabase);

        startActivityForResult(intent, 12);
    }


    private void initSettingsViews() {
        extraPanel = (LinearLayout) findViewById(R.id.ln_editor_settings);
        durationSettingLayout = (LinearLayout) findViewById(R.id.ll_settings_duration);
        updateNoVideoHint();
        LinearLayout resolutionSettingLayout = (LinearLayout) findViewById(R.id.ll_settings_resolution);
        LinearLayout backgroundSettingLayout = (LinearLayout) findViewById(R.id.ll_settings_background);
        durationSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBatchDurationDialog2();
            }
        });
        resolutionSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideoSettingsDialog();
            }
        });
        backgroundSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND");
                showBackgroundDialog();
            }
        });
    }

    private void showBackgroundDialog() {
        int savedColor = mediaDatabase.background_color;
        // index of the radio button that matches the saved background color
        int checkedIndex = -1;
        // Saved color codes map to radio positions: 3 is index 0, 1 is index 1, 2 is index 2; any
        // other value leaves nothing checked.
        if (savedColor == 1) {
            checkedIndex = 1;
        } else if (savedColor == 2) {
            checkedIndex = 2;
        } else if (savedColor == 3) {
            checkedIndex = 0;
        }
        VideoEditorApplication.getInstance().selectBackground(savedColor);
        itemHolder = new BgSelectAdapter(context, VideoEditorApplication.getInstance().getBackgroundList());
        OnItemClickListener clickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                backgroundTheme = VideoEditorApplication.getInstance().getBackgroundList().get(position);
                if (!backgroundTheme.selected) {
                    // List positions are offset by 4 in the value passed to selectBackground.
                    VideoEditorApplication.getInstance().selectBackground(position + 4);
                    itemHolder.setItems(VideoEditorApplication.getInstance().getBackgroundList());
                    // Clearing the radio group fires onCheckedChanged; this flag stops that
                    // callback from resetting the list selection just made.
                    ignoreThemeCheck = true;
                    backgroundRadioGroup.clearCheck();
                    ignoreThemeCheck = false;
                }
            }
        };

        RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!ignoreThemeCheck) {
                    VideoEditorApplication.getInstance().selectBackground(0);
                    itemHolder.setItems(VideoEditorApplication.getInstance().getBackgroundList());
                }
            }
        };

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The radio views carry their resource id as a tag, so the tag is parsed back to
                // an int to pick the case.
                switch (Integer.valueOf(v.getTag().toString())) {

                    case R.id.rb_0:
                        // Each case acts only when the color actually changes, so picking the
                        // current one again does not rewrite the setting or redraw; the project is
                        // still saved.
                        if (FxConfig.sampleCount != 3) {
                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND_COLOR_GAUSE");
                            SettingsUtil.setBackgroundColor(context, 3);
                            FxConfig.flagAY = true;
                            FxConfig.sampleCount = 3;
                            applyBackgroundColor();
                        }
                        break;

                    case R.id.rb_1:
                        if (FxConfig.sampleCount != 1) {
                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND_COLOR_WHITE");
                            SettingsUtil.setBackgroundColor(context, 1);
                            FxConfig.flagAY = false;
                            FxConfig.sampleCount = 1;
                            applyBackgroundColor();
                        }

                        break;
                    case R.id.rb_2:
                        if (FxConfig.sampleCount != 2) {
                            Logger.logInfo("cxs", "CLICK_VIDEO_SETTING_BACKGROUND_COLOR_BLACK");
                            SettingsUtil.setBackgroundColor(context, 2);
                            FxConfig.flagAY = false;
                            FxConfig.sampleCount = 2;
                            applyBackgroundColor();
                        }
                        break;

                    default:
                        // When no list item was tapped, the background is looked up from the
                        // current color so the comparison below still has a value.
                        if (backgroundTheme == null) {
                            backgroundTheme = VideoEditorApplication.getInstance().getBackgroundByColor(FxConfig.sampleCount);
                        }

                        if (FxConfig.sampleCount != backgroundTheme.colorMode) {
                            SettingsUtil.setBackgroundColor(context, backgroundTheme.colorMode);
                            FxConfig.flagAY = false;
                            FxConfig.sampleCount = backgroundTheme.colorMode;
                            applyBackgroundColor();
                        }

                        break;
                }

                saveProjectInBackground();
            }


        };

        backgroundDialog = DialogUtils.createBgColorSelectDialog(context,
                checkedIndex,
                itemHolder,
                clickListener,
                null, onClickListener);

        backgroundRadioGroup = (RadioGroup) backgroundDialog.findViewById(R.id.rg_group);
        backgroundRadioGroup.setOnCheckedChangeListener(changeListener);


    }


    private class EditorEventListener implements MessageListener {
        @Override
        public void onMessage(MessageEnvelope event) {
            switch (event.getKey()) {
                // Keys 6 to 9 all refresh the theme list; other keys are ignored.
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
