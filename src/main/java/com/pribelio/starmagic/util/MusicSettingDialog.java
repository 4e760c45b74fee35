/*
 * Shows a full-screen overlay window, added through WindowManager over an Activity, in which the
 * user trims a music track to a start and end time in milliseconds while a shared MediaPlayer
 * plays it. Callers set the track with setSound and then call show; showDialog attaches the
 * inflated view, and bindViews wires the buttons, the range seek bar and the duration picker.
 * Range edits from the bar or the picker update startTime and endTime and are reported through
 * ResultListener with result code 3, OK saves a supported track and reports code 2, and dismiss
 * reports code 0. The showing flag tracks whether the window is up, and updateProgress moves the
 * playback marker within the range.
 */
package com.pribelio.starmagic.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.MusicInfo;
import com.pribelio.starmagic.download.LocalFileManager;
import com.pribelio.starmagic.tool.MusicRangeSeekBar;
import com.pribelio.starmagic.tool.ToastHelperV2;

import org.json.JSONException;
import org.json.JSONObject;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.SoundEntity;

public class MusicSettingDialog {
    private final String tag = "MusicSetHelper";
    /**
     * Cast to Activity in showDialog, so the dialog expects an Activity context.
     */
    private Context context;

    // for range selections
    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    /**
     * Inflated once, on the first showDialog, and reused by every later show, so the same views
     * are attached and rebound each time.
     */
    private View dialogView;

    private TextView nameText;
    private Button playButton;
    private MusicRangeSeekBar rangeSeekBar;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView touchTipText;
    private LinearLayout cancelButton;
    private Button okButton;

    private Button durationButton;

    private ResultListener resultListener;

    private MediaPlayer player;

    /**
     * Play state captured when a seek bar thumb is pressed, so playback resumes after the drag
     * only if it was running before.
     */
    private boolean wasPlaying;

    private LocalFileManager soundStore;

    /**
     * Reused across shows; showDialog rewrites each field it needs before adding the view.
     */
    private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    /**
     * 结果回调
     */
    public interface ResultListener {
        /**
         * actionType is always 0 here; resultCode 3 carries a new range in the extras music_start
         * and music_end, 2 carries the saved SoundEntity under item, and 0 with null data signals
         * dismissal.
         */
        void onResult(int actionType, int resultCode, Intent data);
    }

    private ImageView loopImage;

    private MusicInfo selectedSound;// 选中的音乐

    /**
     * Selected range in milliseconds of the player's track; the seek bar handler pushes the two at
     * least 1000 apart.
     */
    private int startTime;

    private int endTime;

    /**
     * Written into SoundEntity.musicset_video on save; bindViews resets it to 50 for each selected
     * track.
     */
    private int videoVolume = 50;

    private int musicVolume = 50;

    private boolean loopEnabled = true;

    public void setSound(MusicInfo sound) {
        selectedSound = sound;
    }

    public MusicSettingDialog(Context context, MediaPlayer player,
                              ResultListener listener, LocalFileManager storeHelper) {
        super();
        this.context = context;
        this.player = player;
        this.resultListener = listener;
        this.soundStore = storeHelper;
    }

    /**
     * Only fills an empty player slot; a player already set is never replaced.
     */
    public void setPlayer(MediaPlayer player) {
        if (this.player == null && null != player) {
            this.player = player;
        }
    }

    /**
     * Does nothing until setSound has supplied a track with a path; showing is set even if
     * showDialog then fails its checks.
     */
    public void show() {
        if (selectedSound != null && selectedSound.path != null) {
            showing = true;
            showDialog();
        }
    }

    private void showDialog() {
        // Requires a player and an Activity that is neither finishing nor destroyed; otherwise
        // only an error toast appears.
        if (context != null && player != null && !((Activity) context).isFinishing() && !VideoEditorApplication.isActivityDestroyed((Activity) context)) {
            if (layoutInflater == null) {
                layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                dialogView = layoutInflater.inflate(R.layout.dialog_bottom_music_setting, null);
            }

            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }

            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;

            // 设置图片格式，效果为背景透明.
            layoutParams.format = PixelFormat.TRANSLUCENT;
            // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN;

            // 设置窗口初始停靠位置.
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.x = 0;
            layoutParams.y = 0;

            // 设置悬浮窗口长宽数据.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            // A view still attached from an earlier show is not added again, since adding an
            // attached view makes WindowManager throw; a failed add shows a toast and skips
            // binding.
            if (null == dialogView.getParent()) {
                try {
                    windowManager.addView(dialogView, layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelperV2.showWithGravity("Open Error!", 0);
                    return;
                }
            }

            // Runs on every show, so listeners and the range are reset to the whole track each
            // time.
            bindViews(dialogView);
        } else {
            ToastHelperV2.showWithGravity("Open Error!", 0);
        }
    }

    private void bindViews(View view) {
        nameText = (TextView) view.findViewById(R.id.tv_musicsetting_name);
        startTimeText = (TextView) view.findViewById(R.id.tx_music_starttime);
        endTimeText = (TextView) view.findViewById(R.id.tx_music_endtime);
        touchTipText = (TextView) view.findViewById(R.id.tv_touch_tip);
        playButton = (Button) view.findViewById(R.id.bt_musicsetting_item_play);
        okButton = (Button) view.findViewById(R.id.bt_dialog_ok);
        cancelButton = (LinearLayout) view.findViewById(R.id.bt_dialog_cancel);

        rangeSeekBar = (MusicRangeSeekBar) view.findViewById(R.id.music_rangeseekbar);

        ButtonClickListener buttonListener = new ButtonClickListener();
        cancelButton.setOnClickListener(buttonListener);
        okButton.setOnClickListener(buttonListener);
        playButton.setOnClickListener(buttonListener);
        playButton.setSelected(true);

        if (selectedSound != null) {
            nameText.setText(selectedSound.name);
            try {
                endTime = player.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }

            videoVolume = 50;
        }

        rangeSeekBar.setOnRangeSeekBarChangeListener(new MusicRangeSeekBar.OnRangeSeekBarChangeListener<Number>() {
            @Override
            public void onRangeSeekBarValuesChanged(MusicRangeSeekBar<Number> bar, int flagType, Number minValue,
                          Number maxValue, int action) {
                // flagType tells which thumb moved: 0 is the lower one, any other value except -1
                // the upper one.
                if (flagType == -1) {
                    // 点空白处
                    return;
                }
                // MotionEvent.ACTION_DOWN
                if (action == 0) {
                    // On press, playback is paused and the marker reset; the range itself is only
                    // computed on the move and release events that follow.
                    wasPlaying = player.isPlaying();
                    player.pause();
                    rangeSeekBar.setProgress(0);
                    return;
                }

                int duration = player.getDuration();
                // minValue and maxValue are percentages, so with a 60000 ms track, 10 and 11 give
                // startTime 6000 and endTime 6600.
                startTime = (int) (duration * (minValue.floatValue() / 100f));
                endTime = (int) (duration * (maxValue.floatValue() / 100f));

                Float diff = maxValue.floatValue();

                // Ranges under one second are widened by moving the other thumb: in the example
                // above, dragging the lower thumb pushes endTime to 7600, dragging the upper one
                // pulls startTime to 5000.
                if (endTime - startTime < 1000) {
                    if (flagType == 0) {
                        // min,lower,往上推
                        endTime += 1000;
                        // Near the track end the range is pinned to the last 1000 ms, moving both
                        // thumbs.
                        if (endTime > duration) {
                            endTime = duration;
                            startTime = duration - 1000;
                            rangeSeekBar.setNormalizedMinValue(((float) startTime) / duration);
                        }
                        rangeSeekBar.setNormalizedMaxValue(((float) endTime) / duration);
                    } else {
                        // max max ,向下推
                        startTime = startTime - 1000;
                        // Near the start the range is pinned to the first 1000 ms, moving both
                        // thumbs.
                        if (startTime < 0) {
                            startTime = 0;
                            endTime = 1000;
                            rangeSeekBar.setNormalizedMaxValue(((float) endTime) / duration);
                        }
                        rangeSeekBar.setNormalizedMinValue(((float) startTime) / duration);
                    }
                }

                startTimeText.setText(SystemUtility.getTimeMinSecFormt(startTime));
                endTimeText.setText(SystemUtility.getTimeMinSecFormt(endTime));
                touchTipText.setText(SystemUtility.getTimeMinSecFormt(endTime - startTime));
                // Actions 1 and 3 are MotionEvent ACTION_UP and ACTION_CANCEL: the final range is
                // reported, and the seek and resume only happen when a listener is set.
                if (action == 3 || action == 1) {
                    if (resultListener != null) {
                        Intent data = new Intent();
                        data.putExtra("music_start", startTime);
                        data.putExtra("music_end", endTime);
                        resultListener.onResult(0, 3, data);
                        player.seekTo(startTime);
                        if (wasPlaying) {
                            touchTipText
                                    .setText(SystemUtility.getTimeMinSecFormt(startTime));
                            player.start();
                        }
                    }
                }
            }
        });

        // Resets the bar to the whole track, overriding any earlier range, so startTime and
        // endTime restart as 0 and the duration.
        rangeSeekBar.setNormalizedMinValue(0);
        rangeSeekBar.setNormalizedMaxValue(1);
        startTime = 0;
        endTime = player.getDuration();
        startTimeText.setText(SystemUtility.getTimeMinSecFormt(0));
        endTimeText.setText(SystemUtility.getTimeMinSecFormt(endTime));

        durationButton = (Button) view.findViewById(R.id.bt_duration_selection);
        durationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDurationPicker();
            }
        });
    }

    /**
     * Opens a numeric duration dialog; its listener reads an int[] of start and end from the
     * clicked view's tag and applies only the parts that changed, moving thumbs, labels and player
     * together.
     */
    private void showDurationPicker() {
        if (player != null) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isValueChange = false;
                    // The tag must hold at least two values, start first and end second, in the
                    // same milliseconds as startTime.
                    int[] startEndDuration = (int[]) v.getTag();
                    if (startEndDuration[0] != startTime) {
                        isValueChange = true;

                        startTime = startEndDuration[0];
                        startTimeText.setText(SystemUtility.getTimeMinSecFormt(startTime));
                        rangeSeekBar.setNormalizedMinValue(((float) startTime) / player.getDuration());
                    }
                    if (startEndDuration[1] != endTime) {
                        isValueChange = true;

                        endTime = startEndDuration[1];
                        rangeSeekBar.setNormalizedMaxValue(((float) endTime) / player.getDuration());
                        endTimeText.setText(SystemUtility.getTimeMinSecFormt(endTime));
                    }

                    // Only a real change seeks, resets the marker and reports code 3, so
                    // confirming the same range does nothing.
                    if (isValueChange) {
                        JSONObject object = new JSONObject();

                        player.seekTo(startTime);
                        rangeSeekBar.setProgress(0);
                        if (resultListener != null) {
                            Intent data = new Intent();
                            data.putExtra("music_start", startTime);
                            data.putExtra("music_end", endTime);
                            resultListener.onResult(0, 3, data);
                        }
                        if (!player.isPlaying()) {
                            touchTipText.setText(SystemUtility.getTimeMinSecFormt(endTime - startTime));
                        }
                    }
                }
            };

            // Progress is a fraction of the selected range, so start 2000, end 12000 and progress
            // 0.5 give a play point of 7000.
            int playpoint = (int) (rangeSeekBar.getProgress() * (endTime - startTime)) + startTime;
            // Passes the bounds 0..duration, the play point and the current start and end. The
            // trailing arguments are passed through unchanged.
            DialogUtils.createDurationInputDialogFull(context, listener, null, 0, player.getDuration(), playpoint, startTime, endTime, false, 0, 7);
        }
    }

    /**
     * Stops playback, detaches the window and reports code 0; resultListener must be non-null
     * here, unlike in the range handlers, which check it.
     */
    public void dismiss() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (windowManager != null && dialogView != null) {
            windowManager.removeViewImmediate(dialogView);
        }
        showing = false;
        resultListener.onResult(0, 0, null);
    }

    public class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clicks are routed by view id; bindViews gives this listener only to the cancel, play
            // and OK views.
            switch (v.getId()) {
                case R.id.bt_dialog_cancel: {
                    dismiss();
                    break;
                }
                case R.id.bt_musicopen_loop: {
                    loopEnabled = !loopEnabled;
                    if (loopEnabled) {
                        loopImage.setBackgroundResource(R.drawable.music_setting_loop_open);
                    } else {
                        loopImage.setBackgroundResource(R.drawable.music_setting_loop_close);
                    }
                    break;
                }
                // Playing resumes from startTime, not from where it paused, and the button's
                // selected state mirrors playback.
                case R.id.bt_musicsetting_item_play: {
                    if (player.isPlaying()) {
                        player.pause();
                        playButton.setSelected(false);
                    } else {
                        player.seekTo(startTime);
                        player.start();
                        playButton.setSelected(true);
                    }
                    break;
                }
                case R.id.bt_dialog_ok: {
                    // The window closes even when saveSound rejects the file, in which case only
                    // the error toast appears and no result is given.
                    saveSound(selectedSound, false);

                    // The window is removed, the player stopped and showing cleared as in
                    // dismiss(), but without the dismiss result.
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    windowManager.removeViewImmediate(dialogView);
                    showing = false;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds a SoundEntity from the selected range and track, stores the track's MusicInfo, and
     * hands the entity back with code 2.
     */
    private void saveSound(MusicInfo theSound, boolean saveall) {
        // Both checks must pass: the extension must be an audio one and the file must pass the
        // media check; otherwise playback stops and a toast replaces the result.
        if (!MediaTypeUtil.isAudioFile(theSound.path) || !MediaTypeUtil.isSupportedVideo(theSound.path)) {
            player.stop();
            ToastHelperV2.showWithDuration(context.getResources().getString(R.string.unsupport_audio_format), -1, 1);
            return;
        }
        SoundEntity soundEntity = new SoundEntity();
        soundEntity.gVideoStartTime = 0;
        soundEntity.name = theSound.name;
        soundEntity.path = theSound.path;
        soundEntity.local_path = (theSound.path);
        soundEntity.start_time = this.startTime;
        // A missing or inverted range falls back to the full track, e.g. start 5000 with end 0
        // saves end_time as the duration.
        if (endTime <= startTime) {
            soundEntity.end_time = player.getDuration();
        } else {
            soundEntity.end_time = endTime;
        }
        soundEntity.duration = player.getDuration();
        soundEntity.isLoop = (loopEnabled);
        soundEntity.musicset_video = (videoVolume);

        Intent intent = new Intent();
        intent.putExtra("item", soundEntity);
        // last_time records the save time; a track with songId 0 also gets its duration and
        // formatted time filled in from the player.
        theSound.last_time = System.currentTimeMillis();
        if (theSound.songId == 0) {
            theSound.duration = soundEntity.duration;
            theSound.time = SystemUtility.getTimeMinSecFormt(soundEntity.duration);
        }

        soundStore.saveMusicInfo(theSound);
        resultListener.onResult(0, 2, intent);

        JSONObject json = new JSONObject();
        try {
            json.put("音乐名称", theSound.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean showing = false;

    /**
     * True from show until dismiss or OK, even when show's checks failed.
     */
    public boolean isShowing() {
        return showing;
    }

    /**
     * Called with the player position in milliseconds; positions at or before startTime or past
     * endTime, or an empty range, leave the views unchanged.
     */
    public void updateProgress(int position) {
        if (position - startTime > 0 && endTime - startTime > 0 && position <= endTime) {
            touchTipText.setText(SystemUtility.getTimeMinSecFormt(position));
            // E.g. start 2000, end 12000 and position 7000 give progress 0.5 and show 7000 in the
            // tip.
            rangeSeekBar.setProgress((float) (position - startTime) / (float) (endTime - startTime));
        }
    }
}
