package com.pribelio.starmagic.slideshow.activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.clip.BackgroundColorItem;
import com.pribelio.starmagic.clip.FxFilterEntity;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.DownloadListener2;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.DeviceUtil;
import hl.productor.fxlib.FxConfig;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

public class EditorActivity extends BaseActivity implements
        View.OnTouchListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener,
        DownloadListener2 {

    private class EditorEventListener implements MessageListener {
        @Override
        public void onMessage(final MessageEnvelope message) {
            // Keys 6 to 9 all refresh the theme list; other keys are ignored.
            switch (message.getKey()) {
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

    private RelativeLayout editorLayout;
    private VideoPlayer player;

    private ClipTimeline playerController;

    private MediaDatabase mediaDatabase;

    private SlidingFxAdapter effectAdapter3;

    private LoadingDialog progressDialog;

    private boolean isAudioBound;

    private MediaClip currentClip;

    int glHeight;
    int dragMode;

    private boolean canPlay;

    public static Context appContext;

    boolean backgroundExport;

    private boolean needsReload;

    private AudioClipService audioClipService;

    public static int screenWidth;

    /**
     * These static indices are shared across instances and are compared with computeViewSize
     * results to decide whether a theme change needs a full reload.
     */
    public static int currentClipIndex = 0;
    public static int currentTrackIndex = 0;

    public static boolean autoPlay = true;

    private boolean hasLaidOut;

    private boolean clipChanged;

    boolean flagS;
    private String loadType;

    final Handler uiHandler;

    /**
     * Labels for background options, indexed by the chosen option.
     */
    public static int[] backgroundOptionLabels = new int[] {
            R.string.music_preload_loacal, R.string.effectnone, };

    private void onPlayerState(int state) {
        if (playerController != null) {
            playerController.onPlayerState(state);
        }

        if (player != null) {
            player.onPlayerState(state);
        }

        // The controller and player always receive the state; the remaining handling needs a
        // current clip and both views.
        if (currentClip == null) {
            return;
        }

        if (player == null || playerController == null) {
            return;
        }
        switch (state) {
            // In state 4 the editor becomes visible, and auto-play restarts from the first clip
            // only after layout and when audio is not bound. autoPlay is then always re-armed, so
            // a false value suppresses just one auto-start.
            case 4: {
                editorLayout.setVisibility(View.VISIBLE);
                if (autoPlay && !isAudioBound && hasLaidOut && !player.isPlaying()) {
                    player.resetPlayback();
                    player.setPlayPosition(0);
                    setCurrentClipAt(0, false);
                    togglePlayback(player.isPlaying(), false);
                }
                autoPlay = true;
                break;
            }
            default:
                break;
        }
    }

    public void applyFxFilter(int mIndex, FxManager.SelectMode selectMode,
                              boolean isThemeFilter, boolean isCompile) {
        // In single-select mode only the current clip gets the filter, spanning 0 to a very large
        // end time so it covers the whole clip; if no clip can be resolved, the method returns
        // before the filter mode is recorded.
        if (selectMode == FxManager.SelectMode.SET_ONE_SELECT_VALUES) {
            FxFilterEntity filterEntity = new FxFilterEntity();
            filterEntity.index = mIndex;
            filterEntity.startTime = 0;
            filterEntity.endTime = 10000000000.0f;
            filterEntity.filterId = FxManager.getFxIdByIndex(mIndex);
            filterEntity.isTheme = isThemeFilter;
            if (currentClip == null) {
                currentClip = mediaDatabase.getCurrentClip();
                if (currentClip == null) {
                    return;
                }
            }
            currentClip.setFxFilter(filterEntity);
            autoPlay = false;
            mediaDatabase.setFX_CURRENT_VALUES(filterEntity.filterId);
        } else if (selectMode == FxManager.SelectMode.SET_ALL_AUTO_VALUES) {
            // Auto mode builds one filter index per clip. Each filter's time window starts at the
            // summed durations of the earlier clips and lasts for the clip's own duration, both
            // divided by 1000 in integer arithmetic; for example, clips of 3000 and 2000 give clip
            // 1 a start of 3 and an end of 5.
            int[] autoValues = FxManager.buildFxOrder(
                    mediaDatabase.getClipArray().size(), FxManager.AutoMode.FX_AUTO,
                    isThemeFilter);
            for (int i = 0; i < mediaDatabase.getClipArray().size(); i++) {
                MediaClip clip = mediaDatabase.getClipArray().get(i);
                // When applying a theme outside compilation, clips that already carry a user
                // filter (index > -1) keep it.
                if (isThemeFilter && !isCompile && clip.fxFilterEntity != null
                        && clip.fxFilterEntity.index > -1) {
                    continue;
                }
                Logger.logDebug("autoValues by FX", "" + autoValues[i]);
                FxFilterEntity filterEntity = new FxFilterEntity();
                filterEntity.index = autoValues[i];
                filterEntity.startTime = getClipOffset(i) / 1000;
                filterEntity.endTime = filterEntity.startTime
                        + (clip.duration / 1000);
                filterEntity.filterId = FxManager
                        .getFxIdByIndex(autoValues[i]);
                filterEntity.isTheme = isThemeFilter;
                clip.setFxFilter(filterEntity);
            }
        } else if (selectMode == FxManager.SelectMode.SET_ALL_SELECT_VALUES) {
            FxFilterEntity filterEntity = new FxFilterEntity();
            filterEntity.index = mIndex;
            filterEntity.startTime = 0;
            filterEntity.endTime = 10000000000.0f;
            filterEntity.isTheme = isThemeFilter;
            if (isThemeFilter) {
                filterEntity.filterId = mIndex;
            } else {
                filterEntity.filterId = FxManager.getFxIdByIndex(mIndex);
            }
            ArrayList<MediaClip> clips = mediaDatabase.getClipArray();
            if (clips != null) {
                for (int i = 0; i < clips.size(); i++) {
                    MediaClip clip = mediaDatabase.getClipArray().get(i);

                    if (isThemeFilter && !isCompile && clip.fxFilterEntity != null
                            && clip.fxFilterEntity.index > -1) {
                        continue;
                    }
                    // The same FxFilterEntity instance is shared by every clip, so changing one
                    // clip's entity in place affects all of them.
                    clip.setFxFilter(filterEntity);
                }
            }
        } else if (selectMode == FxManager.SelectMode.SET_ALL_NULL) {
            FxFilterEntity filterEntity = new FxFilterEntity();
            filterEntity.index = 0;
            filterEntity.filterId = FxManager.getFxIdByIndex(0);
            filterEntity.startTime = 0;
            filterEntity.endTime = 10000000000.0f;
            filterEntity.isTheme = isThemeFilter;
            for (int i = 0; i < mediaDatabase.getClipArray().size(); i++) {
                mediaDatabase.getClipArray().get(i)
                        .setFxFilter(filterEntity);
            }
            // Clearing sets every clip to filter index 0 and marks no current filter with -1.
            mediaDatabase.setFX_CURRENT_VALUES(-1);
        }
        mediaDatabase.setmFilterMode(mIndex);
        // Theme-driven calls skip the player reset and project save; only direct filter changes
        // rewind playback to the trim start of clip 0 and persist.
        if (!isThemeFilter) {
            if (player.isPlaying()) {
                player.pause();
                player.stopRender();
                //播放时  暂停
                pauseAllServices();
            }

            player.setPlayPosition(0.0f);
            player.seekTo(mediaDatabase.getClip(0).getTrimStartTime());

            clipChanged = true;
            Message msg = uiHandler
                    .obtainMessage(10);
            uiHandler.sendMessage(msg);
            //保存工程文件
            saveProjectInBackground();
        }
    }

    /**
     * Returns the summed durations of the clips before pos; pos 0 gives 0, and durations of 3000
     * and 2000 give 5000 for pos 2.
     */
    private int getClipOffset(int pos) {
        int mTime = 0;
        if (pos == 0) {
            return mTime;
        }

        for (int i = 0; i < pos; i++) {
            mTime += mediaDatabase.getClip(i).duration;
        }
        return mTime;
    }

    /**
     * 加载主题对应的背景
     */
    private void applyThemeBackground(FxThemeU3DEntity entity) {
        // With no theme, the background resets to value 2 (black) unless flagAY is already set;
        // the chosen value is persisted through SettingsUtil.
        if (entity == null) {
            if (!FxConfig.flagAY) {
                mediaDatabase.background_color = 2;
                FxConfig.sampleCount = 2;
                FxConfig.defaultIndex = 0xff000000;
                SettingsUtil.saveBackgroundColor(appContext, FxConfig.sampleCount);
            }
        } else {
            if (!FxConfig.flagAY) {
                mediaDatabase.background_color = entity.backgroundColor;
                FxConfig.sampleCount = entity.backgroundColor;
                FxConfig.flagAY = false;
                // Background values 1 to 3 map to fixed colors; 3 also sets flagAY, but falls back
                // to black (2) when flagAB2 is off. Values of 4 and up index the application's
                // background color list from 0, so 4 selects the first entry.
                if (FxConfig.sampleCount == 1) {
                    FxConfig.defaultIndex = 0xFFFFFFFF;
                } else if (FxConfig.sampleCount == 2) {
                    FxConfig.defaultIndex = 0xff000000;
                } else if (FxConfig.sampleCount == 3) {
                    FxConfig.defaultIndex = 0xff000000;
                    FxConfig.flagAY = true;
                    if (!FxConfig.flagAB2) {
                        FxConfig.sampleCount = 2;
                        FxConfig.defaultIndex = 0xff000000;
                        FxConfig.flagAY = false;
                    }
                } else {

                    FxConfig.flagAY = false;
                    int resColorId = ((BackgroundColorItem) VideoEditorApplication.getInstance().getBackgroundColors()
                            .get(FxConfig.sampleCount - 4)).colorRes;
                    FxConfig.defaultIndex = this.getResources().getColor(
                            resColorId);
                }

                SettingsUtil.saveBackgroundColor(appContext, FxConfig.sampleCount);
            } else {
                if (!FxConfig.flagAB2) {
                    FxConfig.sampleCount = 2;
                    FxConfig.defaultIndex = 0xff000000;
                    FxConfig.flagAY = false;
                }
            }
        }
    }

    /**
     * 加载主题音乐
     */
    private void loadThemeMusic(int fx_theme) {
        int endTime;
        if (null == mediaDatabase) {
            return;
        }

        mediaDatabase.titleEntity = null;
        boolean isChange = false;
        FxThemeU3DEntity entity = FxManager.buildThemeInfo(fx_theme, 0);
        boolean isPicture = false;
        if (loadType != null && loadType.equals("image")) {
            isPicture = true;
        }
        mediaDatabase.initThemeU3D(entity, true, isPicture, isChange);
        applyThemeBackground(entity);

        mediaDatabase.setThemeU3dEntity(entity);
        ArrayList<SoundEntity> sounds = mediaDatabase.getSoundList();

        //主题已配置音乐
        if ((sounds == null || sounds.size() == 0
                || (sounds.size() == 1 && sounds.get(0).isTheme))
                && entity != null && !TextUtils.isEmpty(entity.musicConfig)) {//加载主题音乐

            try {
                // Video volume defaults to 50 and is carried over from the first existing sound
                // unless that sound is camera audio; it is forced to 0 when videos are muted
                // outside sound areas.
                int videoVol = 50;
                if (sounds != null) {
                    if (sounds.size() >= 1 && !sounds.get(0).isCamera) {
                        videoVol = sounds.get(0).musicset_video;
                    }

                    // The old list is cleared before the theme track is added, so get(0) after
                    // addClipAudio refers to the new theme sound.
                    sounds.clear();
                    mediaDatabase.upCameraClipAudio();
                }

                if (mediaDatabase.isVideosMuteExceptSoundArea) {
                    videoVol = 0;
                }

                endTime = mediaDatabase.getTotalDuration();
                // A config wrapped in braces is inline JSON naming a file under the theme path
                // plus localized titles; any other value is a key into the bundled theme-music
                // table.
                if (entity.musicConfig.startsWith("{")
                        && entity.musicConfig.endsWith("}")) {
                    try {
                        JSONObject json = new JSONObject(
                                entity.musicConfig);
                        String sPath = entity.u3dThemePath
                                + json.getString("path");
                        if (new File(sPath).exists()) {
                            String localeTag = DeviceUtil.getLocaleTag();
                            String language = DeviceUtil.getLanguage();
                            String musicName = "";
                            // The title is looked up by full locale tag first, then by bare
                            // language, then "en"; if none is present, the name stays empty.
                            if (!json.isNull(localeTag)) {
                                musicName = json.getString(localeTag);
                            } else if (!json
                                    .isNull(language)) {
                                musicName = json
                                        .getString(language);
                            } else if (!json.isNull("en")) {
                                musicName = json.getString("en");
                            }
                            int mDuration = 0;
                            // MediaPlayer.create may fail for some paths, so a manual
                            // setDataSource/prepare is tried as a fallback; if both fail, the
                            // duration stays 0 and no music is added.
                            try {
                                MediaPlayer mp = MediaPlayer.create(
                                        appContext, Uri.parse(sPath));
                                mDuration = mp.getDuration();
                                mp.release();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                try {
                                    MediaPlayer mp = new MediaPlayer();
                                    mp.setDataSource(sPath);
                                    mp.prepare();
                                    mDuration = mp.getDuration();
                                    mp.release();
                                } catch (Exception e1a) {
                                    e1a.printStackTrace();
                                }
                            }
                            if (mDuration > 0) {
                                mediaDatabase.addClipAudio(musicName,
                                        sPath, 0, mDuration, mDuration,
                                        true, 0, endTime, false, true);
                                mediaDatabase.getSoundList().get(0).musicset_video = videoVol;

                                if (audioClipService != null) {
                                    audioClipService
                                            .setSoundList(mediaDatabase
                                                    .getSoundList());
                                }
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } else {////默认音乐


                    Map<String, String> mMusicInfoAsset = (Map<String, String>) VideoEditorApplication
                            .getThemeMusicInfo().get(entity.musicConfig);
                    if (mMusicInfoAsset != null) {
                        String musicName = mMusicInfoAsset.get("musicName");
                        String mSdpath = StoragePaths
                                .getMusicDir()
                                + mMusicInfoAsset.get("fileName");

                        if (new File(mSdpath).exists()) {
                            // Here the duration comes from the table entry instead of being
                            // probed; a non-numeric value throws and is caught by the outer
                            // handler, leaving no music added.
                            int mDuration = Integer
                                    .valueOf(mMusicInfoAsset
                                            .get("duration"));
                            mediaDatabase.addClipAudio(musicName,
                                    mSdpath, 0, mDuration,
                                    mDuration, true, 0, endTime,
                                    false, true);
                            mediaDatabase.getSoundList().get(0).musicset_video = videoVol;
                            if (audioClipService != null) {//需要重新更新音乐（添加音乐),才更新音乐列表
                                audioClipService
                                        .setSoundList(mediaDatabase
                                                .getSoundList());
                            }
                        }
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else {//清除主题音乐，模板视频中的音乐保留
            // When the theme has no music, lone theme music is removed, a lone template-video
            // track is stretched to the new total duration, and otherwise camera audio is restored
            // alongside the existing music.
            if (sounds != null && sounds.size() > 0) {
                if (sounds.size() == 1 && sounds.get(0).isTheme) {//只有主题音乐
                    mediaDatabase.getSoundList().clear();
                } else if (sounds.size() == 1 && !sounds.get(0).isCamera) {
                    //只有一段模板视频音乐带着

                    mediaDatabase.getSoundList().get(0).gVideoEndTime = mediaDatabase
                            .getTotalDuration();

                } else {//已存在其他音乐，就把相机声音加上吧
                    mediaDatabase.addCameraClipAudio();
                }
            }

        }
    }

    /**
     * Re-selecting the theme that is already applied while playback is not allowed to start only
     * resumes playback and skips reloading; any other selection reloads theme music on a worker
     * thread.
     */
    private void applyThemeById(final int fx_theme) {
        if (!canPlay
                && mediaDatabase.getFxThemeU3DEntity() != null
                && mediaDatabase.getFxThemeU3DEntity().fxThemeId == fx_theme) {
            if (player != null && !player.isPlaying()) {
                togglePlayback(player.isPlaying(), true);
            }
            return;
        }
        effectAdapter3.setSelectedTheme(fx_theme);
        if (progressDialog == null) {
            progressDialog = LoadingDialog.create(this);
        }
        progressDialog.show();

        // Theme music loading probes audio files with MediaPlayer and may read the disk, so it
        // runs off the UI thread; UI work is handed back through uiHandler messages 45 and 47.
        new Thread(new Runnable() {

            @Override
            public void run() {
                loadThemeMusic(fx_theme);

                if (player != null) {
                    int prevClipIndex = currentClipIndex;
                    int prevTrackIndex = currentTrackIndex;
                    int[] viewSize = computeViewSize();
                    int targetClipIndex = viewSize[1];
                    int targetTrackIndex = viewSize[2];
                    // If the computed clip or track index differs from the current one, the layout
                    // must be rebuilt (message 45 with needsReload set); otherwise the player is
                    // only reset to the start of clip 0 (message 47).
                    if (currentClipIndex != targetClipIndex
                            || currentTrackIndex != targetTrackIndex) {
                        needsReload = true;
                        uiHandler.sendEmptyMessage(45);

                        // The draft is saved on both branches so the newly applied theme and its
                        // music persist even if the reload is interrupted.
                        VideoEditorApplication.getInstance().getDraftBox()
                                .saveDraft(mediaDatabase);

                    } else {
                        if (player.isPlaying()) {
                            player.pause();
                            player.stopRender();
                            //播放时  暂停
                            pauseAllServices();
                        }
                        clipChanged = true;
                        player.setPlayPosition(0.0f);
                        player.seekTo(mediaDatabase
                                .getClip(0).getTrimStartTime());

                        uiHandler.sendEmptyMessage(47);

                        VideoEditorApplication.getInstance().getDraftBox()
                                .saveDraft(mediaDatabase);
                    }
                }
            }
        }).start();
    }

}
