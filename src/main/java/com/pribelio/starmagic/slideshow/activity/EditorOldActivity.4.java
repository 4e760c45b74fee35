/*
 * Drives an editing screen where a seek bar splits volume between video sound and music, a theme
 * strip swaps the 3D theme and its background music, and a music strip picks preset music or opens
 * a picker. All three paths write into the shared mediaDatabase, then push the sound list to
 * audioService and signal mainHandler so the player can reset or rebuild. A theme change runs on a
 * worker thread that clears or replaces theme music, compares preview sizes to choose between a
 * reset (message 47) and a rebuild (message 45), and saves the draft. MaterialEventListener
 * forwards material messages to onMaterialUpdated.
 */
package com.pribelio.starmagic.slideshow.activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DeviceUtil;
import hl.productor.fxlib.FxConfig;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

/**
 * Also acts as a material download listener and a touch and seek-bar listener for the editor
 * views.
 */
public class EditorOldActivity extends BaseActivity implements View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, MaterialDownloadListener {
    public static int editorType;
    /**
     * Used as the context for settings flags and for MediaPlayer.create on the theme worker
     * thread.
     */
    public static Context appContext;
    public static int[] iconResIds = new int[] {
            R.drawable.icon_music_local,
            R.drawable.icon_effect_none
    };
    /**
     * Label resources paired by index with iconResIds.
     */
    public static int[] labelResIds = new int[] {
            R.string.music_preload_loacal,
            R.string.effectnone
    };

    /**
     * Preset music file names indexed by music-strip position; an empty name means that entry adds
     * no music.
     */
    public static String[] defaultNames = new String[] {
            "",
            ""
    };

    /**
     * Last known preview size, compared with computeViewSize after a theme change to decide
     * between a reset and a rebuild.
     */
    public static int previewWidth = 0;
    public static int previewHeight = 0;
    /**
     * Cleared when the music picker is opened.
     */
    public static boolean autoPlayEnabled = true;

    private RelativeLayout previewLayout;
    private RelativeLayout bottomBar;
    private String mediaType;
    private boolean isChangingPlayer;
    /**
     * Set before the theme store is opened.
     */
    private boolean isDirty;
    private SlidingFxAdapter themeAdapter;
    private SlidingFxAdapter musicAdapter;

    private LinearLayout bubbleLayout;
    private TextView titleText;
    private TextView musicVolumeText;
    private SeekBar brightnessSeekBar;
    private LoadingDialog progressDialog;
    int currentPosition;
    private final String logTag;
    private AudioClipService audioService;
    private VideoPlayer player;
    /**
     * Volume for preset music; 0 counts as unset and becomes 50 at first use.
     */
    private int defaultMusicVolume;
    private boolean isDrawing;
    /**
     * Indexed by music-strip position when logging clicks, so it must have an entry for every
     * position.
     */
    private String[] eventNames; // used for event statistic
    private ClipTimeline batchDurationHelper;
    private MediaDatabase mediaDatabase;
    /**
     * While set, theme clicks are swallowed and counted in clickCount until the lock releases
     * itself.
     */
    private boolean clickLocked = false;
    Dialog confirmDialog;
    /**
     * Holds the music percentage from the latest seek-bar change, read again when the drag ends.
     */
    private int dragStartX;
    private int clickCount = 0;
    float touchDownX;
    float touchDownY;
    float touchMoveX;
    private boolean forceRebuild;
    /**
     * Receives code 44 after volume changes, and 45 or 47 from the theme worker thread.
     */
    final Handler mainHandler;
    private boolean autoPlayPending;
    int surfaceWidth;
    int surfaceHeight;
    TextView tipText;
    /**
     * When set, clicking the already applied theme pauses playback and opens the title dialog
     * instead of resuming.
     */
    boolean isDownloading = false;

    /**
     * Envelope types 6 through 9 all lead to onMaterialUpdated; any other type is ignored.
     */
    private class MaterialEventListener implements MessageListener {
        @Override
        public void onMessage(MessageEnvelope envelope) {
            switch (envelope.getType()) {
                case 6:
                case 7:
                case 8:
                case 9:
                    EditorOldActivity.this.onMaterialUpdated();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds the volume bubble views; the seek bar progress is the video share and 100 minus it is
     * the music share.
     */
    private void initVolumeControls() {
        bubbleLayout = (LinearLayout) findViewById(R.id.conf_ln_seek_volume);
        titleText = (TextView) findViewById(R.id.conf_volume_video);
        musicVolumeText = (TextView) findViewById(R.id.conf_volume_music);
        brightnessSeekBar = (SeekBar) findViewById(R.id.conf_volume_seek);

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int max = 100;
                // Example: progress 30 gives a music volume of 70, shown as 30% video and 70%
                // music.
                int musicVolume = max - progress;

                dragStartX = musicVolume;

                // Progress is capped at 99: setting 99 re-enters this listener, which then applies
                // 99 with music at 1%.
                if (progress == max) {
                    brightnessSeekBar.setProgress(progress - 1);
                    return;
                }

                titleText.setText(progress + "%");
                musicVolumeText.setText(musicVolume + "%");

                // Per-clip mode changes only the sound whose time window covers the current render
                // position; otherwise every sound and voice entry gets the same video volume.
                if (FxConfig.perClipSoundVolume) {
                    // Update the SoundEntity at the current playback time
                    ArrayList<SoundEntity> musicList = mediaDatabase.getSoundList();
                    if (musicList != null && player != null) {
                        int listSize = musicList.size();
                        for (int i = 0; i < listSize; i++) {
                            SoundEntity soundEnt = musicList.get(i);
                            // Render time is scaled by 1000 to match the window bounds, e.g. 2.5
                            // gives 2500.
                            int currentTime = (int) (player.getRenderTime() * 1000);
                            if (soundEnt != null
                                    && soundEnt.gVideoStartTime <= currentTime
                                    && soundEnt.gVideoEndTime >= currentTime) {
                                // Only the first matching entry is changed; overlapping windows
                                // after it keep their value.
                                soundEnt.musicset_video = progress;
                                break;
                            }
                        }
                    }
                } else {
                    // Update SoundEntity objects in mediadatabase
                    ArrayList<SoundEntity> musicList = mediaDatabase.getSoundList();
                    if (musicList != null) {
                        int listSize = musicList.size();
                        for (int i = 0; i < listSize; i++) {
                            SoundEntity soundEnt = musicList.get(i);
                            if (soundEnt != null) {
                                soundEnt.musicset_video = progress;
                            }
                        }
                    }

                    // Voice entries get the same video share as music entries in the global mode.
                    ArrayList<SoundEntity> voiceList = mediaDatabase.getVoiceList();
                    if (voiceList != null) {
                        int listSize = voiceList.size();
                        for (int i = 0; i < listSize; i++) {
                            SoundEntity soundEnt = voiceList.get(i);
                            if (soundEnt != null) {
                                soundEnt.musicset_video = progress;
                            }
                        }
                    }
                }

                // Apply the music volume to the audio service
                if (audioService != null) {
                    // The music share is converted to a 0 to 1 gain for both channels, e.g. 70
                    // becomes 0.7f.
                    audioService.setVolume(musicVolume / 100f, musicVolume / 100f);
                }

                // The mute tip appears only for a user drag to 0, not for programmatic setProgress
                // calls.
                if (fromUser && progress == 0) {
                    Logger.logInfoWithContext("cxs", EditorOldActivity.this,
                            "EDITOR_SCREEN_VOLUME_SEEKBAR_SET_TO_ZERO");
                    ToastHelperV2.showResId(R.string.video_mute_tip);
                }

                // Posted on every change, including the nested call from the 100-to-99 cap.
                Message msg = new Message();
                msg.what = 44;
                mainHandler.sendMessage(msg);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("百分百", dragStartX + "%");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Log the volume change event
                Logger.logInfoWithContext("cxs", EditorOldActivity.this,
                        "EDITOR_SCREEN_VOLUME_SEEKBAR_SET");

                // The draft is saved once when the drag ends, not on every progress step.
                saveDraftAsync();
            }
        });
    }

    /**
     * A null sound hides the bubble; otherwise the bar and both labels are loaded from that
     * sound's video share.
     */
    private void showVolumeControl(SoundEntity sound) {
        if (sound != null) {
            bubbleLayout.setVisibility(View.VISIBLE);
            brightnessSeekBar.setProgress(sound.musicset_video);
            titleText.setText(sound.musicset_video + "%");
            // Example: a stored value of 40 shows 40% video and 60% music.
            musicVolumeText.setText(100 - sound.musicset_video + "%");
        } else {
            bubbleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Position 0 opens the theme store; any other position applies or replays a theme, with the
     * heavy work moved to a worker thread.
     */
    private void onThemeItemClick(AdapterView<?> parent, View view, int theme_position, long id) {
        if (player == null || batchDurationHelper == null) {
            return;
        }
        // Clicks are ignored while the application reports it is busy.
        if (VideoEditorApplication.getInstance().isBusy()) {
            return;
        }
        // Example: with the lock set and clickCount at 0, four clicks are swallowed as clickCount
        // goes to 4, the fourth one clearing the lock, so the fifth click goes through.
        if (clickLocked) {
            if (clickCount > 2) {
                clickLocked = false;
            }
            ++clickCount;
            return;
        }
        clickCount = 0;

        // The first visit clears the store's new-item marker by saving the flag and refreshing the
        // adapter.
        if (theme_position == 0) {
            if (!SettingsUtil.isThemeStoreVisited(appContext)) {

                SettingsUtil.setThemeStoreVisited(appContext, true);
                themeAdapter.notifyDataSetChanged();
            }


            isDirty = true;

            Bundle bundle = new Bundle();
            bundle.putInt("categoryIndex", 0);
            bundle.putString("categoryTitle",
                    getString(R.string.material_category_theme));
            bundle.putBoolean("is_from_edit_page", true);
            bundle.putInt("category_type", 1);

            // Opened with request code 14 and category type 1 so the result returns to this
            // editor.
            ActivityLauncher.startMaterialCategory(this,
                    bundle, 14);


            // Event: click theme download button in editor page
            Logger.logInfo("cxs", "CLICK_MATERIAL_THEME_DOWNLOAD_EDITOR");
        } else {
            if (isDrawing) {
                isDrawing = false;
            }

            // The ClipItem for a theme is carried on the item text view's tag; items without one
            // are ignored.
            SlidingFxAdapter.ViewHolder holder = (SlidingFxAdapter.ViewHolder) view.getTag();
            final Object obj = holder.itemText.getTag();
            if (obj == null) {
                return;
            }
            ClipItem clipItem = (ClipItem) obj;
            // Items whose start field is 1 are skipped without any action.
            if (clipItem.start == 1) {
                return;
            }
            // The item's order value serves as the theme id for every FxManager and database
            // lookup below.
            final int theme_id = clipItem.order;

            // Log the theme click event
            if (FxManager.getThemeInteger(theme_id, 1) != 0) {
                // When the theme's integer attribute 1 is nonzero, the theme's own string
                // attribute 3 is logged as the event name.
                Logger.logInfoWithContext("cxs", this,
                        FxManager.getThemeString(theme_id, 3));
            } else {
                Logger.logInfoWithContext("cxs", this,
                        "CLICK_EDITOR_SCREEN_3DTHEME_" + clipItem.order);
            }

            JSONObject json = new JSONObject();
            try {
                json.put("主题", clipItem.subtitle);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Re-clicking the theme already stored in mediaDatabase does not rebuild anything; it
            // only toggles playback or opens the title dialog.
            if (!isDrawing && mediaDatabase.getFxThemeU3DEntity() != null
                    && mediaDatabase.getFxThemeU3DEntity().fxThemeId == theme_id) {
                if (isDownloading) {
                    if (player.isPlaying())
                        togglePlayback(player.isPlaying(), true);
                    showThemeTitleDialog();
                } else {
                    if (!player.isPlaying())
                        togglePlayback(player.isPlaying(), true);
                }
            } else {
                // Switching themes clears isDownloading, hides the edit icon and marks the new id
                // before the loading dialog appears.
                isDownloading = false;
                themeAdapter.setShowEditIcon(isDownloading);
                themeAdapter.setSelectedId(theme_id);
                if (progressDialog == null) {
                    progressDialog = LoadingDialog.create(EditorOldActivity.this);
                }
                showLoading();

                // The theme rebuild runs off the main thread; results reach the UI only through
                // mainHandler messages.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Any title entity is dropped because the new theme replaces it.
                        mediaDatabase.titleEntity = null;


                        FxThemeU3DEntity themeEntity = FxManager.buildThemeInfo(theme_id, theme_position);

                        boolean isGif = mediaType != null && mediaType.equals("image");
                        mediaDatabase.initThemeU3D(themeEntity, true, isGif, true);

                        // Position 1 applies no theme background; every other position uses the
                        // built entity.
                        applyThemeBackground(theme_position == 1 ? null : themeEntity);
                        mediaDatabase.setThemeU3dEntity(themeEntity);

                        ArrayList<SoundEntity> soundEntityList = mediaDatabase.getSoundList();
                        // Java precedence reads this as (list holds non-theme sounds) or (no
                        // theme) or (theme has no music config). Only when the list is empty or
                        // holds just the old theme track, and the new theme has music, does the
                        // else branch install theme music.
                        if (soundEntityList != null
                                && soundEntityList.size() != 0
                                && (soundEntityList.size() != 1 || !soundEntityList.get(0).isTheme)
                                || themeEntity == null
                                || TextUtils.isEmpty(themeEntity.musicConfig)) {
                            if (soundEntityList != null && soundEntityList.size() > 0) {
                                // A lone theme track is dropped, a lone non-camera track is
                                // stretched to the total duration, and other lists go through
                                // addCameraClipAudio.
                                if (soundEntityList.size() == 1
                                        && soundEntityList.get(0).isTheme) { // one theme background music in list
                                    mediaDatabase.getSoundList().clear();
                                } else if (soundEntityList.size() == 1
                                        && !soundEntityList.get(0).isCamera) { // one music in list
                                    mediaDatabase.getSoundList().get(0).gVideoEndTime = mediaDatabase.getTotalDuration();
                                } else {
                                    // multiple audios or one camera audio
                                    mediaDatabase.addCameraClipAudio();
                                }
                            }
                        } else {
                            // no music or only theme background music in list
                            try {
                                // The new theme track inherits the volume of the first non-camera
                                // entry, falling back to 50.
                                int backMusicVolume = 50;
                                if (soundEntityList != null) {
                                    if (soundEntityList.size() >= 1 && !soundEntityList.get(0).isCamera) {
                                        backMusicVolume = soundEntityList.get(0).musicset_video;
                                    }
                                    soundEntityList.clear();

                                    // reset the list in MediaDB
                                    mediaDatabase.upCameraClipAudio();
                                }

                                // When videos are muted outside sound areas, the theme music
                                // starts at volume 0.
                                if (mediaDatabase.isVideosMuteExceptSoundArea) {
                                    backMusicVolume = 0;
                                }

                                int startTime = 0;
                                int clipEndTime = mediaDatabase.getTotalDuration();

                                // A config wrapped in braces is parsed as JSON naming a path under
                                // the theme folder; otherwise it is a key into the application's
                                // theme music map.
                                if (themeEntity.musicConfig.startsWith("{") && themeEntity.musicConfig.endsWith("}")) {
                                    try {
                                        JSONObject json = new JSONObject(themeEntity.musicConfig);
                                        // 真正subject路径
                                        String subjectPath = themeEntity.u3dThemePath + json.getString("path");
                                        File music = new File(subjectPath);
                                        if (music.exists()) {
                                            //figure out real subject name from json
                                            String language = DeviceUtil.getLanguage();
                                            String countru = DeviceUtil.getCountry();
                                            String subject_name = "";

                                            // The display name is chosen by device language, then
                                            // country, then "en", and stays empty if none is
                                            // present.
                                            if (!json.isNull(language)) {
                                                subject_name = json.getString(language);
                                            } else if (!json.isNull(countru)) {
                                                subject_name = json.getString(countru);
                                            } else if (!json.isNull("en")) {
                                                subject_name = json.getString("en");
                                            }

                                            // read the duration, falling back to a prepared player
                                            MediaPlayer mp = null;
                                            int durationInMillis = 0;
                                            boolean released = false;
                                            // MediaPlayer.create returns null on failure, so
                                            // getDuration throws and the catch leads to the
                                            // prepared-player fallback below.
                                            try {
                                                mp = MediaPlayer.create(appContext, Uri.parse(subjectPath));
                                                durationInMillis = mp.getDuration();
                                                mp.release();
                                                released = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (!released) {
                                                try {
                                                    mp = new MediaPlayer();
                                                    mp.setDataSource(subjectPath);
                                                    mp.prepare();
                                                    durationInMillis = mp.getDuration();
                                                    mp.release();
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }

                                            // A zero duration from both attempts means no theme
                                            // track is added.
                                            if (durationInMillis > 0) {
                                                mediaDatabase.addClipAudio(subject_name, subjectPath, startTime, durationInMillis, durationInMillis,
                                                        true, 0, clipEndTime, false, true);

                                                // set getSoundList().get(0).musicset_video equal backMusicVolume
                                                mediaDatabase.getSoundList().get(0).musicset_video = backMusicVolume;

                                                // The service gets the updated list so playback uses
                                                // the new theme music at once.
                                                if (audioService != null) {
                                                    audioService.setSoundList(mediaDatabase.getSoundList());
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Map info = (Map) VideoEditorApplication.getThemeMusicMap().get(themeEntity.musicConfig);
                                    if (info != null) {
                                        String soundPath = StoragePaths.getThemeMusicDir() + (String) info.get("fileName");
                                        File music = new File(soundPath);
                                        if (music.exists()) {
                                            // A non-numeric duration string throws here and is
                                            // caught by the outer handler, so no track is added.
                                            int durationMs = Integer.valueOf((String) info.get("duration"));
                                            mediaDatabase.addClipAudio((String) info.get("musicName"), soundPath, startTime,
                                                    durationMs, durationMs, true, 0, clipEndTime, false, true);
                                            mediaDatabase.getSoundList().get(0).musicset_video = backMusicVolume;

                                            if (audioService != null) {
                                                audioService.setSoundList(mediaDatabase.getSoundList());
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        int oldTrack0Width = previewWidth;
                        int oldTrack0Height = previewHeight;
                        int[] newDimensions = computeViewSize();
                        // Indices 1 and 2 of the computed size hold width and height.
                        int newTrack0Width = newDimensions[1];
                        int newTrack0Height = newDimensions[2];

                        boolean dimensionsUnchanged = false;
                        if (oldTrack0Width == newTrack0Width) {
                            if (oldTrack0Height == newTrack0Height)
                                dimensionsUnchanged = true;
                        }

                        // With the same size, the player is paused, rewound to the first clip's
                        // trim start, and flagged for auto play; otherwise forceRebuild asks the
                        // handler to rebuild the player.
                        if (dimensionsUnchanged) {
                            if (player.isPlaying()) {
                                player.pause();
                                player.pauseAudio();
                                pauseAllServices();
                            }

                            autoPlayPending = true;
                            player.setRenderTime(0.0F);
                            // Without clips there is nothing to seek to, so only the render time
                            // is reset.
                            if (mediaDatabase != null && mediaDatabase.getClipArray().size() > 0) {
                                player.seekTo(mediaDatabase.getClip(0).getTrimStartTime());
                            }
                            mainHandler.sendEmptyMessage(47);
                        } else {
                            forceRebuild = true;
                            mainHandler.sendEmptyMessage(45);
                        }

                        // The draft is saved on the worker thread after the reset or rebuild has
                        // been requested.
                        VideoEditorApplication.getInstance().getDraftHelper().saveDraft(mediaDatabase);
                    }
                }).start();

            }
        }
    }

    /**
     * Position 0 opens the music picker; other positions replace all music with the preset at that
     * position, or with nothing when its name is empty.
     */
    private void onMusicItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (player == null || batchDurationHelper == null) {
            return;
        }

        // Logged before the branch, so the picker entry is logged too.
        Logger.logInfoWithContext("cxs", this, eventNames[position]);

        if (position == 0) {
            // "Local Music" - open the music picker
            if (!SettingsUtil.isLocalMusicVisited(appContext)) {
                SettingsUtil.setLocalMusicVisited(appContext, true);
                musicAdapter.notifyDataSetChanged();
            }

            // These flags are set before the picker opens so the result can be handled without
            // auto play.
            isChangingPlayer = true;
            autoPlayEnabled = false;

            // Hide the volume control
            showVolumeControl(null);

            Intent music = new Intent(appContext, MusicActivityNew.class);
            // Request code 12 is used both as the extras and as the request, and the current
            // database is passed along.
            music.putExtra("REQUEST_CODE", 12);
            music.putExtra("RESULT_CODE", 12);
            music.putExtra("serializableImgData", mediaDatabase);
            startActivityForResult(music, 12);
            return;
        }

        // Any earlier music, including theme music, is removed before the preset is added.
        musicAdapter.setSelectedPosition(position);
        String soundName = defaultNames[position];

        // clear all sound/music entries from media database
        if (mediaDatabase.getSoundList() != null) {
            mediaDatabase.getSoundList().clear();
            // Called after clearing so the database's camera audio state matches the emptied list.
            mediaDatabase.upCameraClipAudio();
        }

        if (!"".equals(soundName)) {
            String soundPath = StoragePaths.preloadMusicDir + soundName;
            Uri uri = Uri.parse(soundPath);
            // If create fails and returns null, no sound is added and the list stays empty.
            MediaPlayer mPlayer = MediaPlayer.create(this, uri);
            if (mPlayer != null) {
                if (defaultMusicVolume == 0) {
                    defaultMusicVolume = 50;
                }

                // The preset plays from its start for its full length, at defaultMusicVolume.
                SoundEntity soundEntity = SoundEntity.createSoundEntity(soundName, soundPath, 0, 0,
                        mPlayer.getDuration(), mPlayer.getDuration(), true, defaultMusicVolume);
                soundEntity.gVideoStartTime = 0;
                // The end bound is the timeline total scaled by 1000, e.g. 12.5 gives 12500.
                soundEntity.gVideoEndTime = (int) (batchDurationHelper.getMediaInfo().getTotalDuration() * 1000);
                soundEntity.index = position;
                mediaDatabase.addSoundEntity(soundEntity);
            }
        }

        if (batchDurationHelper != null) {
            // The timeline helper receives the updated database so its media info matches the new
            // sound list.
            batchDurationHelper.updateMediaDatabase(mediaDatabase);
        }

        if (audioService != null) {
            audioService.setSoundList(mediaDatabase.getSoundList());
        }

        // Set the video sound adjustment after audio list
        if (mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() > 0) {
            // The bubble follows the first sound entry, or is hidden when no music remains.
            showVolumeControl(mediaDatabase.getSoundList().get(0));
        } else {
            showVolumeControl(null);
        }

        if (player.isPlaying()) {
            player.pause();
            player.pauseAudio();
            pauseAllServices();
        }

        // Playback is reset to the first clip's trim start and auto play is requested before
        // togglePlayback runs.
        player.setRenderTime(0);
        player.seekTo(mediaDatabase.getClip(0).getTrimStartTime());
        autoPlayPending = true;
        togglePlayback(player.isPlaying(), false);

        // The preset choice is saved to the draft in the background.
        saveDraftAsync();
    }
}
