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
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.DownloadListener2;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.service.FxSoundService;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DeviceUtil;
import hl.productor.fxlib.FxConfig;
import hl.productor.playback.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

public class EditorActivity extends BaseActivity implements
        View.OnTouchListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, DownloadListener2 {
    public static int currentMode;
    public static Context appContext;
    public static int[] iconResIds = {R.drawable.icon_music_local,
            R.drawable.icon_effect_none};
    public static int[] backgroundOptionLabels = {R.string.music_preload_loacal,
            R.string.effectnone};
    public static String[] placeholderTexts = {"", ""};
    public static int currentClipIndex = 0;
    public static int currentTrackIndex = 0;
    public static boolean autoPlay = true;
    int glHeight;
    private SlidingFxAdapter effectAdapter;
    private String loadType;
    private MSeekbarNew progressSeekBar;
    private boolean fullscreenLaunched;
    private boolean isLoaded;
    private SlidingFxAdapter effectAdapter3;
    private LoadingDialog progressDialog;
    private LinearLayout mVolumePanel;
    private TextView mVideoVolumeText;
    private TextView mMusicVolumeText;
    private SeekBar mVolumeSeekBar;
    private AudioClipService audioClipService;
    private FxSoundService fxSoundService;
    private VideoPlayer player;
    private int cropIndex;
    private boolean canPlay;
    private String[] clickTags;
    private ClipTimeline playerController;
    private MediaDatabase mediaDatabase;
    private boolean clickSuppressed;
    Dialog loadingDialog;
    boolean isEdited;
    boolean isWaiting;
    private int mMusicVolume;
    private int clickSkipCount;
    int dragMode;
    float mSeekRatio;
    private boolean needsReload;
    final Handler uiHandler;
    private boolean clipChanged;
    int pointerCount;
    Dialog exportDialog;
    boolean pendingExport;
    boolean effectFilterFlag;

    // ---------------------------------------------------------------------------
    // MessageListener inner class
    // ---------------------------------------------------------------------------

    private class MessageObserver implements MessageListener {
        /**
         * Keys 6 through 9 refresh the theme list, and all other keys are ignored.
         */
        @Override
        public void onMessage(MessageEnvelope message) {
            switch (message.getKey()) {
                case 6:
                case 7:
                case 8:
                case 9:
                    EditorActivity.this.refreshThemeAdapter();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The license check always reports false, whatever verifyLicense does.
     */
    private boolean checkLicense() {
        VideoEditorApplication.verifyLicense(this);
        return false;
    }

    // ---------------------------------------------------------------------------
    // Volume panel: seekbar to control music vs video balance
    // ---------------------------------------------------------------------------

    private void initVolumeViews() {
        mVolumePanel = (LinearLayout) findViewById(R.id.conf_ln_seek_volume);
        mVideoVolumeText = (TextView) findViewById(R.id.conf_volume_video);
        mMusicVolumeText = (TextView) findViewById(R.id.conf_volume_music);
        mVolumeSeekBar = (SeekBar) findViewById(R.id.conf_volume_seek);
        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                JSONObject op = new JSONObject();
                try {
                    op.put("百分百", mMusicVolume + "%");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Logger.logInfoWithContext("cxs",EditorActivity.this, "EDITOR_SCREEN_VOLUME_SEEKBAR_SET");
                saveProjectInBackground();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int musicset_video,
                                          boolean fromUser) {
                int origProg = musicset_video;
                // The bar holds the video share; music gets the rest. Example: progress 30 means
                // video 30% and music 70%, and the player is set to 0.7 on both channels.
                mMusicVolume = 100 - musicset_video;
                // Progress 100 is never kept: it is pushed back to 99, and that setProgress call
                // re-enters this listener, so the labels, sounds and player are only updated on
                // the second pass with 99. Video volume therefore never reaches 100% through this
                // bar, and music never drops below 1%.
                if (musicset_video == 100) {
                    mVolumeSeekBar.setProgress(musicset_video - 1);
                } else {
                    mVideoVolumeText.setText(musicset_video + "%");
                    int musicVolume = 100 - musicset_video;
                    mMusicVolumeText.setText(musicVolume + "%");

                    // With multiple music tracks, only the first sound whose window covers the
                    // current play time takes the new balance. Example: play time 12.5 s becomes t
                    // = 12500 ms, which matches a sound spanning 10000 to 20000 ms. Otherwise
                    // every sound and voice entry gets the same value.
                    if (FxConfig.isMultiMusic) {
                        ArrayList<SoundEntity> sounds = mediaDatabase.getSoundList();
                        if (sounds != null && player != null) {
                            for (int i = 0, c = sounds.size(); i < c; i++) {
                                SoundEntity s = sounds.get(i);
                                int t = (int) (player.getPlayTime() * 1000.0F);
                                if (s != null && s.gVideoStartTime <= t && s.gVideoEndTime >= t) {
                                    s.musicset_video = musicset_video;
                                    break;
                                }
                            }
                        }
                    } else {
                        ArrayList<SoundEntity> sounds = mediaDatabase.getSoundList();
                        if (sounds != null) {
                            for (int i = 0, c = sounds.size(); i < c; i++) {
                                SoundEntity s = sounds.get(i);
                                if (s != null) s.musicset_video = musicset_video;
                            }
                        }
                        ArrayList<SoundEntity> voices = mediaDatabase.getVoiceList();
                        if (voices != null) {
                            for (int i = 0, c = voices.size(); i < c; i++) {
                                SoundEntity s = voices.get(i);
                                if (s != null) s.musicset_video = musicset_video;
                            }
                        }
                    }
                    if (audioClipService != null) {
                        audioClipService.setVolume(mMusicVolume / 100f, mMusicVolume / 100f);
                    }

                    // The mute tip is shown only when a user drag lands on 0. Programmatic calls
                    // from updateVolumePanel do not show it.
                    if (fromUser && origProg == 0) {
                        Logger.logInfoWithContext("cxs",EditorActivity.this, "EDITOR_SCREEN_VOLUME_SEEKBAR_SET_TO_ZERO");
                        ToastHelperV2.showResId( R.string.video_mute_tip);
                    }

                    Message message = new Message();
                    message.what = 44;
                    uiHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * A null entry hides the volume panel. Otherwise the panel shows the entry's video share and
     * the remaining music share.
     */
    private void updateVolumePanel(SoundEntity music) {
        if (music != null) {
            mVolumePanel.setVisibility(LinearLayout.VISIBLE);
            mVolumeSeekBar.setProgress(music.musicset_video);
            mVideoVolumeText.setText(music.musicset_video + "%");
            mMusicVolumeText.setText(100 - music.musicset_video + "%");
        } else {
            mVolumePanel.setVisibility(LinearLayout.GONE);
        }
    }

    // ---------------------------------------------------------------------------
    // Click listeners for theme and music adapters
    // ---------------------------------------------------------------------------

    private void onThemeItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (player == null || playerController == null)
            return;
        if (VideoEditorApplication.getInstance().isFastClick())
            return;

        // While clicks are suppressed, each click is swallowed and counted. Suppression lifts once
        // the count has passed 2, so the fourth swallowed click clears the flag and is still
        // dropped. The next click after that goes through and resets the count.
        if (clickSuppressed) {
            if (clickSkipCount > 2) clickSuppressed = false;
            clickSkipCount++;
            return;
        }
        clickSkipCount = 0;

        if (pos == 0) {
            if (!SettingsUtil.isThemeStoreVisited(appContext)) {
                SettingsUtil.setThemeStoreVisited(appContext, true);
                effectAdapter3.notifyDataSetChanged();
            }
            isLoaded = true;
            Bundle bundle = new Bundle();
            bundle.putInt("categoryIndex", 0);
            bundle.putString("categoryTitle", getString(R.string.material_category_theme));
            bundle.putBoolean("is_from_edit_page", true);
            bundle.putInt("category_type", 1);
            ActivityLauncher.launch(this, bundle, 14);
            Logger.logInfo( "cxs","CLICK_MATERIAL_THEME_DOWNLOAD_EDITOR");
        } else {
            if (canPlay) {
                canPlay = false;
            }
            final SlidingFxAdapter.ViewHolder clipViewHolder = (SlidingFxAdapter.ViewHolder) view.getTag();
            final Object o = clipViewHolder.itemText.getTag();
            if (o == null) {
                return;
            }

            ClipItem clip = (ClipItem) o;
            final int themeIdExport = clip.order;
            // A clip whose start equals 1 cannot be selected, and the click is ignored.
            if (clip.start == 1) {
                return;
            }
            if (FxManager.getThemeInteger(themeIdExport, 1).intValue() == 0) {
                Logger.logInfoWithContext("cxs",this, "CLICK_EDITOR_SCREEN_3DTHEME_" + clip.order);
            } else {
                String string = FxManager.getThemeString(themeIdExport, 3);
                Logger.logInfoWithContext("cxs",this, string);
            }
            JSONObject ob=new JSONObject();
            try {
                ob.put("主题",clip.subtitle);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Clicking the theme that is already applied does not rebuild it. It either opens the
            // title dialog, pausing playback first, or starts playback if the player is paused.
            // The theme is rebuilt only when a different theme id is chosen or no theme is set.
            if (!canPlay && mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId == themeIdExport) {
                if (effectFilterFlag) {
                    if (player.isPlaying()) {
                        togglePlayback(player.isPlaying(), true);
                    }
                    showThemeTitleDialog();
                } else {
                    if (!player.isPlaying())
                        togglePlayback(player.isPlaying(), true);
                }
            } else {

                effectFilterFlag = false;
                effectAdapter3.setShowEditIcon(effectFilterFlag);
                effectAdapter3.setSelectedId(themeIdExport);
                if (progressDialog == null)
                    progressDialog = LoadingDialog.create(this);
                showProgressDialog();
                // The theme is built, the music is set up and the draft is saved off the UI
                // thread. Results return to the UI thread through uiHandler messages 47 and 45.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        mediaDatabase.titleEntity = null;
                        FxThemeU3DEntity fx = FxManager.buildThemeInfo(themeIdExport, pos);
                        boolean isPicture = (loadType != null) && (loadType.equals("image"));
                        mediaDatabase.initThemeU3D(fx, true, isPicture, true);
                        // Position 1 is passed as null, so that entry applies no theme background.
                        applyThemeBackground(pos == 1 ? null : fx);
                        mediaDatabase.setThemeU3dEntity(fx);

                        ArrayList<SoundEntity> tmpThemeMusic = mediaDatabase.getSoundList();
                        // Theme music replaces the sound list only when the list is empty or holds
                        // nothing but the previous theme's track. User-chosen music is kept, and
                        // only its end is stretched to the new total duration, or camera clip
                        // audio is re-added.
                        if ((tmpThemeMusic == null || tmpThemeMusic.size() == 0 || (tmpThemeMusic.size() == 1 && tmpThemeMusic.get(0).isTheme))
                                && fx != null && !TextUtils.isEmpty(fx.musicConfig)) {
                            try {
                                // The new theme track inherits the previous first track's balance
                                // unless that track was camera audio. It defaults to 50, and muted
                                // videos force 0.
                                int musicset_video = 50;
                                if (tmpThemeMusic != null) {
                                    if (tmpThemeMusic.size() >= 1) {
                                        if (!tmpThemeMusic.get(0).isCamera) {
                                            musicset_video = tmpThemeMusic.get(0).musicset_video;
                                        }
                                    }
                                    tmpThemeMusic.clear();
                                    mediaDatabase.upCameraClipAudio();
                                }
                                if (mediaDatabase.isVideosMuteExceptSoundArea) {
                                    musicset_video = 0;
                                }
                                int musicEndPosition = mediaDatabase.getTotalDuration();
                                boolean found = false;
                                String mMusicName = "";
                                String mPath = "";
                                int musicStartPosition = 0;
                                int duration = 0;
                                // A musicConfig wrapped in braces is JSON whose "path" is relative
                                // to the theme folder. The display name is chosen by full locale
                                // first, then by language, then by "en". Any other value is
                                // treated as a key into the application's theme music map.
                                if (fx.musicConfig.startsWith("{") && fx.musicConfig.endsWith("}")) {
                                    try {
                                        JSONObject mo = new JSONObject(fx.musicConfig);
                                        String musicPath = fx.u3dThemePath + mo.getString("path");
                                        File musicFile = new File(musicPath);
                                        if (musicFile.exists()) {
                                            mPath = musicPath;
                                            String localeKey = DeviceUtil.getLocaleString();
                                            String language = DeviceUtil.getLanguage();
                                            if (!mo.isNull(localeKey)) {
                                                mMusicName = mo.getString(localeKey);
                                            } else if (!mo.isNull(language)) {
                                                mMusicName = mo.getString(language);
                                            } else if (!mo.isNull("en")) {
                                                mMusicName = mo.getString("en");
                                            }
                                            try {
                                                // MediaPlayer.create returns null when the file
                                                // cannot be opened, and the NullPointerException
                                                // falls through to a manual setDataSource and
                                                // prepare attempt. The track is added only if one of
                                                // these attempts gives a positive duration.
                                                MediaPlayer mp = MediaPlayer.create(appContext, Uri.parse(mPath));
                                                duration = mp.getDuration();
                                                mp.release();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                try {
                                                    MediaPlayer localMp = new MediaPlayer();
                                                    localMp.setDataSource(mPath);
                                                    localMp.prepare();
                                                    duration = localMp.getDuration();
                                                    localMp.release();
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                            found = duration > 0;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Map<String, Object> info = (Map<String, Object>) VideoEditorApplication.getThemeMusicMap().get(fx.musicConfig);
                                    if (info != null) {
                                        String filepath = StoragePaths.getMusicDir() + (String) info.get("fileName");
                                        File file = new File(filepath);
                                        if (file.exists()) {
                                            found = true;
                                            mMusicName = (String) info.get("musicName");
                                            mPath = filepath;
                                            // Here the duration comes from the map as a string. If
                                            // it is not a number, the outer catch aborts the theme
                                            // music setup.
                                            int duration2 = Integer.valueOf((String) info.get("duration"));
                                            duration = duration2;
                                        }
                                    }
                                }

                                if (found) {
                                    mediaDatabase.addClipAudio(mMusicName, mPath, musicStartPosition, duration, duration, true, 0, musicEndPosition, false, true);
                                    // Theme audio is assumed to land at index 0, since the list
                                    // was cleared just before it was added.
                                    mediaDatabase.getSoundList().get(0).musicset_video = musicset_video;
                                    if (audioClipService != null) {
                                        audioClipService.setSoundList(mediaDatabase.getSoundList());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (tmpThemeMusic != null && tmpThemeMusic.size() > 0) {
                            if (tmpThemeMusic.size() == 1 && tmpThemeMusic.get(0).isTheme) {
                                mediaDatabase.getSoundList().clear();
                            } else {
                                if (tmpThemeMusic.size() == 1 && !tmpThemeMusic.get(0).isCamera) {
                                    mediaDatabase.getSoundList().get(0).gVideoEndTime = mediaDatabase.getTotalDuration();
                                } else {
                                    mediaDatabase.addCameraClipAudio();
                                }
                            }
                        }
                        int fromSheet=currentClipIndex;
                        int toSheet=currentTrackIndex;
                        int[] toSheets = computeViewSize();
                        int thrownHc=toSheets[1];
                        int thrownWc=toSheets[2];
                        // Same view size: restart the preview in place; otherwise the view is rebuilt.
                        if(currentClipIndex==thrownHc&&currentTrackIndex==thrownWc){
                            if (player.isPlaying()) {
                                player.pause();
                                player.stop();
                                pauseAllServices();
                            }

                            clipChanged = true;
                            player.setPlayTime(0.0f);
                            if (mediaDatabase != null && mediaDatabase.getClipArray().size() > 0) {
                                // Playback restarts from the first clip's trim start, and this is
                                // done only when at least one clip exists.
                                player.seekTo(mediaDatabase.getClip(0).getTrimStartTime());
                            }
                            uiHandler.sendEmptyMessage(47);

                            VideoEditorApplication.getInstance().getDraftManager().saveDraft(mediaDatabase);
                        }
                        else {
                            needsReload = true;
                            uiHandler.sendEmptyMessage(45);
                            VideoEditorApplication.getInstance().getDraftManager().saveDraft(mediaDatabase);
                        }
                    }
                }).start();
            }
        }
    }

    private void onMusicItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (player == null || playerController == null)
            return;
        Logger.logInfoWithContext("cxs",this, clickTags[pos]);

        // Position 0 opens the music picker, with request code 12, and auto play is turned off
        // while it is open. Every other position is a preloaded track, or no music when its path
        // entry is empty.
        if (pos == 0) {
            if (!SettingsUtil.isLocalMusicVisited(appContext)) {
                SettingsUtil.setLocalMusicVisited(appContext, true);
                effectAdapter.notifyDataSetChanged();
            }
            fullscreenLaunched = true;
            autoPlay = false;
            updateVolumePanel((SoundEntity) null);
            Intent intent = new Intent(appContext, MusicActivityNew.class);
            intent.putExtra("REQUEST_CODE", 12);
            intent.putExtra("RESULT_CODE", 12);
            intent.putExtra("serializableImgData", mediaDatabase);
            EditorActivity.this.startActivityForResult(intent, 12);
        } else {
            effectAdapter.setSelectedPosition(pos);
            String mPath = placeholderTexts[pos];
            // Choosing a preset always drops the existing music before adding the new track.
            if (mediaDatabase.getSoundList() != null) {
                mediaDatabase.getSoundList().clear();
                mediaDatabase.upCameraClipAudio();
            }
            if (!"".equals(mPath)) {
                String soundpath = StoragePaths.preloadMusicPath + mPath;
                MediaPlayer mp = MediaPlayer.create(this, Uri.parse(soundpath));
                if (mp != null) {
                    // A crop index of 0 is replaced by 50 before the sound is created.
                    if (cropIndex == 0) {
                        cropIndex = 50;
                    }
                    SoundEntity m = SoundEntity.createSoundEntity(mPath, soundpath, 0, 0,
                            mp.getDuration(), mp.getDuration(), true, cropIndex);
                    mp.release();
                    m.gVideoStartTime = 0;
                    // The preset music spans the whole render duration. Example: 8.4 s becomes
                    // 8400 ms.
                    m.gVideoEndTime = (int) (playerController.getRenderer().getDurationSeconds() * 1000.0F);
                    m.index = pos;
                    mediaDatabase.addSoundEntity(m);
                }
            }

            if (playerController != null) {
                playerController.setMediaDatabase(mediaDatabase);
            }
            if (audioClipService != null) {
                audioClipService.setSoundList(mediaDatabase.getSoundList());
            }
            if (mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() > 0) {
                updateVolumePanel(mediaDatabase.getSoundList().get(0));
            } else {
                updateVolumePanel((SoundEntity) null);
            }

            // 音乐刷新了，预览并播放一下
            if (player.isPlaying()) {
                player.pause();
                player.stop();
                pauseAllServices();
            }
            player.setPlayTime(0.0f);
            // This assumes the project has at least one clip. Unlike the theme path, there is no
            // size check here.
            player.seekTo(mediaDatabase.getClip(0).getTrimStartTime());
            clipChanged = true;
            togglePlayback(player.isPlaying(), false);
            saveProjectInBackground();
        }
    }

}
