/*
 * Applies the results of other editor screens to a slideshow project held in a MediaDatabase, and
 * applies themes to it. Each request code in onActivityResult either replaces the project with the
 * one sent back or updates part of it. It then resets the preview fields (lastMode, forceRefresh,
 * previewWidth/previewHeight), points the timeline seek bar at the new clip list and saves the
 * draft. applyTheme runs applyThemeMusic on a worker thread, which swaps the soundtrack for the
 * theme's music. It then asks the main-looper handler, by message 45 or 47, to rebuild or restart
 * the preview. Static fields such as autoPlayEnabled, previewWidth/previewHeight and appContext
 * share state beyond a single instance.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.adapter.SlidingFxAdapter;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.service.AudioClipService;
import com.pribelio.starmagic.tool.LoadingDialog;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DeviceUtil;
import hl.productor.player.VideoPlayer;
import hl.productor.fxlib.FxConfig;

import java.io.File;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

public class EditorOldActivity extends BaseActivity implements View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, MaterialDownloadListener {

    /**
     * Used by onActivityResult to post the delayed task that turns export back on.
     */
    private Handler uiHandler;

    public static int screenWidth;
    public static int[] labelResIds = new int[]{
            R.string.music_preload_loacal, R.string.effectnone
    };
    /**
     * Only consulted in the music result, as a duration source when the project reports a total of
     * 0.
     */
    private ClipTimeline batchDurationHelper;
    /**
     * Static context that applyThemeMusic passes to MediaPlayer.create when it measures a theme
     * track.
     */
    public static Context appContext;

    private MSeekbarNew timelineSeekBar;
    /**
     * Bound to the main looper, so the worker thread in applyTheme can hand UI work back through
     * messages 45 and 47; the music result sends 44 through it too.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Cleared whenever a result arrives and set again 2000 ms later, each time followed by
     * invalidateOptionsMenu so the menu is rebuilt with the new value.
     */
    private boolean exportEnabled;
    private RelativeLayout topBar;
    private LinearLayout bottomBar2;
    private RelativeLayout bottomPanel;
    private LinearLayout mReplaceMusicButton;
    private RelativeLayout mDeleteMusicButton;
    private LinearLayout audioToolsLayout;
    private Button actionButton;
    private TextView currentTimeText;
    private LoadingDialog progressDialog;

    private VideoPlayer player;
    /**
     * While true, applyTheme reapplies a theme even when its id matches the current one.
     */
    private boolean isDrawing;
    /**
     * Reset to false by every result that swaps the project, and after a theme result.
     */
    private boolean isChangingPlayer;

    /**
     * The value "image" selects image mode in the initThemeU3D calls; the photo-chooser result may
     * overwrite it with "image/video".
     */
    private String mediaType;
    /**
     * If present, it receives the project's sound list once theme music has been added.
     */
    private AudioClipService audioService;
    private MediaDatabase mediaDatabase;
    private MediaClip currentClip;
    private SlidingFxAdapter themeAdapter;
    /**
     * Holds the text "true" or "false"; the results that add clips change it to "false" once the
     * project has more than one clip.
     */
    private String oneClipPath;

    /**
     * Length in seconds; results multiply it by 1000 to get the pre-edit duration in milliseconds,
     * e.g. 8.4 gives 8400.
     */
    private float totalDuration;
    Dialog progressDialog2;

    float mPositionScale;
    private boolean forceRebuild;
    private boolean autoPlayPending;
    private TextView mMusicDurationView;
    public static boolean autoPlayEnabled = true;
    public static Intent launchIntent = null;

    /**
     * Reset to 0 by results that replace the project; applyTheme compares these with the freshly
     * computed view size to choose between a full rebuild and a plain restart.
     */
    public static int previewWidth = 0;
    public static int previewHeight = 0;

    /**
     * Set to -1 whenever a returned project replaces the current one.
     */
    int lastMode;
    int currentIndex;
    boolean forceRefresh;
    Dialog confirmDialog;

    int pendingPosition;

    /**
     * Routes each returning screen by request code; most branches take the serialized
     * MediaDatabase from the "serializableImgData" extra, make its first clip current, mark it for
     * execution, rescale the seek bar and save the draft asynchronously. Empty clip lists skip
     * that reset.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("EditorActivity", "onActivityResult===========");
        // Export stays disabled for 2 seconds after any result, whatever the request code.
        exportEnabled = false;
        invalidateOptionsMenu();
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exportEnabled = true;
                invalidateOptionsMenu();
            }
        }, 2000L);
        // Length of the project before the edit, in milliseconds, used by request 10 to decide
        // whether theme music reached the old end.
        int duration = 0;
        switch (requestCode) {
            case 2:
                // Request 2 only accepts result codes 2, 6, 7, 8 and 9; any other result leaves
                // the current project untouched.
                if (resultCode != 2 && resultCode != 6 && resultCode != 7 && resultCode != 8 && resultCode != 9) {
                    break;
                }
                autoPlayEnabled = true;
                FxConfig.previewPaused = false;
                mediaDatabase = (MediaDatabase) data
                        .getSerializableExtra("serializableImgData");
                if (mediaDatabase.getClipArray().size() > 0) {
                    lastMode = -1;
                    forceRefresh = true;
                    isChangingPlayer = false;
                    previewWidth = 0;
                    previewHeight = 0;
                    mediaDatabase.setCurrentClip(0);
                    currentClip = mediaDatabase.getCurrentClip();
                    mediaDatabase.isExecution = true;
                    timelineSeekBar.setList(mediaDatabase);
                    // The database total is in milliseconds and the seek bar works in seconds, so
                    // 12500 becomes a max of 12.5.
                    timelineSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000.0f);
                    saveDraftAsync();
                }
                break;

            case 10: {
                if (data != null) {
                    // Prefers the seconds-based totalDuration when positive, otherwise falls back
                    // to the old database's own total; both are read before the database is
                    // replaced below.
                    if (totalDuration > 0) {
                        duration = (int) (totalDuration * 1000);
                    } else if (mediaDatabase != null) {
                        duration = mediaDatabase.getTotalDuration();
                    }

                    mediaDatabase = (MediaDatabase) data
                            .getSerializableExtra("serializableImgData");
                    if (mediaDatabase != null) {
                        Logger.logInfo("EditorActivity", "FILE_RESULT_EDITOR_CLIP list size = " + mediaDatabase.getClipArray().size());

                        // A project that was opened from one clip stops being treated as such once
                        // it holds several clips.
                        if (oneClipPath.equals("true") && mediaDatabase.getClipArray().size() > 1) {
                            oneClipPath = "false";
                        }

                        if (mediaDatabase.getClipArray().size() > 0) {
                            autoPlayEnabled = true;
                            lastMode = -1;
                            forceRefresh = true;
                            isChangingPlayer = false;
                            previewWidth = 0;
                            previewHeight = 0;

                            mediaDatabase.setCurrentClip(0);
                            currentClip = mediaDatabase.getCurrentClip();
                            mediaDatabase.isExecution = true;
                            timelineSeekBar.setList(mediaDatabase);
                            int cur_total = mediaDatabase.getTotalDuration();
                            // If neither old source gave a length, the new total is used, which
                            // makes the stretch test below compare against the new length.
                            if (duration == 0) {
                                duration = cur_total;
                            }
                            timelineSeekBar.setMax(cur_total / 1000.0f);

                            updateEmptyHintVisibility();

                            // Only a project with a theme whose sole sound is theme music (not
                            // camera audio) gets its music end adjusted.
                            if (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0 &&
                                    mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() == 1 &&
                                    !mediaDatabase.getSoundList().get(0).isCamera && mediaDatabase.getSoundList().get(0).isTheme) {

                                int len = mediaDatabase.getSoundList().get(0).gVideoEndTime;
                                // A 150 ms tolerance: with an old length of 10000 ms the limit
                                // becomes 9850, so theme music ending at 9900 is stretched to the
                                // new total, e.g. 14000, while music ending at 6000 keeps its end.
                                duration -= 150;
                                if (len >= duration) {
                                    mediaDatabase.getSoundList().get(0).gVideoEndTime = cur_total;
                                }
                            }
                            saveDraftAsync();
                        }
                    }
                }
            }
            break;

            // Filter result: the chosen filter id is stored on the project and copied to each clip
            // whose mediaType is 0; other clips keep their own filter.
            case 3: {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int filterId = bundle.getInt("filtermode");
                        mediaDatabase.setmFilterMode(filterId);

                        if (mediaDatabase != null) {
                            List<MediaClip> list = mediaDatabase
                                    .getClipArray();
                            for (MediaClip etemp : list) {
                                if (etemp.mediaType == 0) {
                                    etemp.setFilterMode(filterId);
                                }
                            }
                        }
                        ToastHelperV2.showResIdWithDuration(
                                R.string.editor_fx_info, -1,
                                1);
                    }
                }
            }
            break;
            case 4: {
                if (data != null) {
                    Logger.logInfo("cxs", "选取图片返回");
                    int duration1 = 0;
                    if (totalDuration > 0) {
                        duration1 = (int) (totalDuration * 1000);
                    } else if (mediaDatabase != null) {
                        duration1 = mediaDatabase.getTotalDuration();
                    }
                    MediaDatabase tempDatabase = (MediaDatabase) data
                            .getSerializableExtra("serializableImgData");
                    // Whether the chooser was opened from the editor is remembered in
                    // justSelectedPhotos; the extra defaults to false.
                    boolean tempJustSelectedPhotos = data.getBooleanExtra("isEditorToChooseToEditor",false);
                    justSelectedPhotos = tempJustSelectedPhotos;
                    mediaDatabase = tempDatabase;
                    Logger.logInfo("cxs", "list size = " + mediaDatabase.getClipArray().size());
                    if (oneClipPath.equals("true") && mediaDatabase.getClipArray().size() > 1) {
                        oneClipPath = "false";
                    }
                    updateEmptyHintVisibility();

                    // When the chooser was opened from the editor and the project has a theme, the
                    // theme is rebuilt for the new clip set before durations are recalculated.
                    if (EditorChooseActivityTab.isFromEditor && mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0) {
                        boolean type = mediaType != null && mediaType.equals("image");
                        mediaDatabase.initThemeU3D(mediaDatabase.getFxThemeU3DEntity(), false, type, false);
                    }

                    if (mediaDatabase.getClipArray().size() > 0) {
                        int cur_total = mediaDatabase.getTotalDuration();
                        if (duration1 == 0) {
                            duration1 = cur_total;
                        }

                        // Only the editor-launched chooser switches the project to mixed media,
                        // hides the action button and may stretch theme music.
                        if (EditorChooseActivityTab.isFromEditor) {
                            mediaType = "image/video";
                            mediaDatabase.load_type = mediaType;
                            actionButton.setVisibility(View.GONE);

                            // theme music that reached the old end is stretched to the new length
                            if (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0  &&
                                    mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() == 1 &&
                                    !mediaDatabase.getSoundList().get(0).isCamera && mediaDatabase.getSoundList().get(0).isTheme) {
                                int len = mediaDatabase.getSoundList().get(0).gVideoEndTime;
                                duration1 -= 150;
                                if (len >= duration1) {
                                    mediaDatabase.getSoundList().get(0).gVideoEndTime = cur_total;
                                }
                            }
                        }

                        mediaDatabase.setCurrentClip(0);
                        currentClip = mediaDatabase.getCurrentClip();
                        mediaDatabase.isExecution = true;
                        timelineSeekBar.setList(mediaDatabase);
                        timelineSeekBar.setMax(cur_total / 1000.0f);

                        saveDraftAsync();
                    }

                }
            }
            break;

            // Drawing result: the returned clips are appended to the existing project instead of
            // replacing it.
            case 5: {
                if (data != null) {
                    Logger.logInfo("cxs", "手绘图片返回");
                    int duration1 = 0;
                    if (totalDuration > 0) {
                        duration1 = (int) (totalDuration * 1000);
                    } else if (mediaDatabase != null) {
                        duration1 = mediaDatabase.getTotalDuration();
                    }
                    MediaDatabase tempDatabase = (MediaDatabase) data
                            .getSerializableExtra("serializableImgData");
                    Logger.logInfo("cxs", "list size = " + tempDatabase.getClipArray().size());

                    // If the last clip is the append placeholder it is taken off and put back
                    // after the new clips so it stays last; e.g. [A, B, +] plus [C] becomes [A, B,
                    // C, +]. Otherwise tempClip is dropped.
                    MediaClip tempClip = mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size() - 1);
                    if (tempClip.isAppendClip) {
                        mediaDatabase.getClipArray().remove(mediaDatabase.getClipArray().size() - 1);
                    } else {
                        tempClip = null;
                    }

                    // Only each returned clip's path and clipType are carried over, through
                    // addClip.
                    for (int cc = 0; cc < tempDatabase.getClipArray().size(); cc++) {
                        mediaDatabase.addClip(tempDatabase.getClip(cc).path, tempDatabase.getClip(cc).clipType);
                    }

                    if (tempClip != null) {
                        mediaDatabase.getClipArray().add(tempClip);
                    }

                    if (oneClipPath.equals("true") && mediaDatabase.getClipArray().size() > 1) {
                        oneClipPath = "false";
                    }

                    if (EditorChooseActivityTab.isFromEditor && mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0) {
                        boolean type = mediaType != null && mediaType.equals("image");
                        mediaDatabase.initThemeU3D(mediaDatabase.getFxThemeU3DEntity(), false, type, false);
                    }

                    if (mediaDatabase.getClipArray().size() > 0) {
                        mediaDatabase.setCurrentClip(0);
                        currentClip = mediaDatabase.getCurrentClip();
                        mediaDatabase.isExecution = true;
                        int cur_total = mediaDatabase.getTotalDuration();
                        if (duration1 == 0) {
                            duration1 = cur_total;
                        }
                        timelineSeekBar.setList(mediaDatabase);
                        timelineSeekBar.setMax(cur_total / 1000.0f);

                        if (EditorChooseActivityTab.isFromEditor && mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0
                                && mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() == 1 &&
                                !mediaDatabase.getSoundList().get(0).isCamera && mediaDatabase.getSoundList().get(0).isTheme) {
                            int len = mediaDatabase.getSoundList().get(0).gVideoEndTime;
                            // Same 150 ms tolerance as above, computed inline so duration1 itself
                            // is not changed.
                            if (len >= duration1 - 150) {
                                mediaDatabase.getSoundList().get(0).gVideoEndTime = cur_total;
                            }
                        }
                        saveDraftAsync();
                    }


                }
            }
            break;

            // Request 11 saves the draft as soon as the project arrives, and again after the
            // preview reset when clips exist.
            case 11:
                if (resultCode == 11) {
                    autoPlayEnabled = true;
                    mediaDatabase = (MediaDatabase) data
                            .getSerializableExtra("serializableImgData");
                    saveDraftAsync();
                    if (mediaDatabase.getClipArray().size() > 0) {
                        lastMode = -1;
                        forceRefresh = true;
                        isChangingPlayer = false;
                        previewWidth = 0;
                        previewHeight = 0;
                        mediaDatabase.setCurrentClip(0);
                        currentClip = mediaDatabase.getCurrentClip();
                        mediaDatabase.isExecution = true;
                        timelineSeekBar.setList(mediaDatabase);
                        timelineSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000.0f);
                        saveDraftAsync();
                    }
                }
                break;
            // Music result: the new sound comes either from the "item" extra or, with no data and
            // result code 0, from the static pending sound on MusicActivityNew. A mute-only result
            // changes the mute flag and leaves the soundtrack as it is.
            case 12: {
                SoundEntity item = null;
                if (null != data) {
                    if(!data.getBooleanExtra("isVideosMuteFlag",false)){
                        item = (SoundEntity) data
                                .getSerializableExtra("item");
                        mediaDatabase = (MediaDatabase) data
                                .getSerializableExtra("serializableImgData");
                    }
                } else if (resultCode == 0 && null == data && null != MusicActivityNew.pendingSound) {
                    item = MusicActivityNew.pendingSound;
                    MusicActivityNew.pendingSound = null;
                }

                // On the mute path item stays null, so the soundtrack block below is skipped and
                // only the mute flag from "isVideosMute" is stored.
                if(data != null){
                    if(data.getBooleanExtra("isVideosMuteFlag",false)){
                        mediaDatabase = (MediaDatabase) data
                                .getSerializableExtra("serializableImgData");
                        mediaDatabase.isVideosMute = data.getBooleanExtra("isVideosMute", false);
                    }
                }

                // A new sound replaces every existing one: the list is cleared, camera audio is
                // refreshed, and the sound is set to span from 0 to the project total.
                if (mediaDatabase != null && item != null) {
                    if (mediaDatabase.getSoundList() != null) {
                        mediaDatabase.getSoundList().clear();
                        mediaDatabase.upCameraClipAudio();
                    }

                    item.gVideoStartTime = 0;
                    item.gVideoEndTime = mediaDatabase.getTotalDuration();
                    // With a project total of 0 the end comes from the engine's length in seconds
                    // times 1000 (7.25 gives 7250), or from totalDuration; if neither is available
                    // it stays 0.
                    if (item.gVideoEndTime == 0) {
                        if (batchDurationHelper != null && batchDurationHelper.getEngine() != null) {
                            item.gVideoEndTime = (int) (batchDurationHelper.getEngine().getDurationSeconds() * 1000);
                        } else {
                            if (totalDuration > 0) {
                                item.gVideoEndTime = (int) (totalDuration * 1000);
                            }
                        }
                    }
                    mediaDatabase.addSoundEntity(item);
                }

                if (mediaDatabase != null && mediaDatabase.getClipArray().size() > 0) {
                    autoPlayEnabled = true;
                    lastMode = -1;
                    forceRefresh = true;
                    isChangingPlayer = false;
                    previewWidth = 0;
                    previewHeight = 0;

                    mediaDatabase.setCurrentClip(0);
                    currentClip = mediaDatabase.getCurrentClip();
                    mediaDatabase.isExecution = true;
                    timelineSeekBar.setList(mediaDatabase);
                    timelineSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000.0f);
                    saveDraftAsync();
                }

                // The volume control is shown for the first sound, or cleared with null when the
                // project has none.
                if (mediaDatabase != null && mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() > 0) {
                    showVolumeControl(mediaDatabase.getSoundList().get(0));
                } else {
                    showVolumeControl(null);
                }

                // With music present the tools row is swapped for replace, duration and delete
                // controls, and the track name and its minutes:seconds length are shown.
                if (mediaDatabase != null && mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() > 0) {
                    audioToolsLayout.setVisibility(View.GONE);
                    mReplaceMusicButton.setVisibility(View.VISIBLE);
                    mMusicDurationView.setVisibility(View.VISIBLE);
                    mDeleteMusicButton.setVisibility(View.VISIBLE);

                    SoundEntity musicEntity = mediaDatabase.getSoundList().get(0);
                    currentTimeText.setText(musicEntity.name);
                    mMusicDurationView.setText(SystemUtility.getTimeMinSecFormt(musicEntity.duration));

                } else {
                    audioToolsLayout.setVisibility(View.VISIBLE);
                    mReplaceMusicButton.setVisibility(View.GONE);
                    mMusicDurationView.setVisibility(View.GONE);
                    mDeleteMusicButton.setVisibility(View.GONE);
                }

                // After the panels are updated, message 44 goes to the main-looper handler.
                Message message = new Message();
                message.what = 44;
                mainHandler.sendMessage(message);


            }
            break;

            // Video settings result: only an explicit "is_complete_setting_video" flag commits the
            // new setting; otherwise the previous one is restored.
            case 13: {
                if ((data != null) && data.getBooleanExtra("is_complete_setting_video", false)) {
                    previewWidth = 0;
                    previewHeight = 0;
                    forceRefresh = true;
                    forceRebuild = true;

                    // FxConfig.sampleCount is stored in the project's background_color and selects
                    // FxConfig.defaultIndex for the values 1, 2 and 3; any other value leaves
                    // defaultIndex unchanged.
                    mediaDatabase.background_color = FxConfig.sampleCount;
                    mediaDatabase.setCurrentClip(0);
                    if (FxConfig.sampleCount == 1) {
                        FxConfig.defaultIndex = -1;
                    } else if (FxConfig.sampleCount == 2) {
                        FxConfig.defaultIndex = 0xff000000;
                    } else if (FxConfig.sampleCount == 3) {
                        FxConfig.defaultIndex = 0xff000000;
                    }
                    FxConfig.enableFeatureN = true;
                    saveDraftAsync();
                } else {
                    // On cancel, FxConfig.sampleCount is set back from the project so the global
                    // setting matches what was saved.
                    forceRebuild = false;
                    FxConfig.sampleCount = mediaDatabase.background_color;
                }
            }
            break;
            // Theme result: a missing "apply_new_theme_id" extra gives id 0, which is passed to
            // applyTheme as well.
            case 14: {
                if (data != null) {
                    int id = data.getIntExtra("apply_new_theme_id", 0);
                    applyTheme(id);
                }
                isChangingPlayer = false;
            }
            break;
            // Request 15 resets the preview like request 11 but does not save a draft.
            case 15:
                if (resultCode == 15) {
                    autoPlayEnabled = true;
                    mediaDatabase = (MediaDatabase) data
                            .getSerializableExtra("serializableImgData");
                    if (mediaDatabase.getClipArray().size() > 0) {
                        lastMode = -1;
                        forceRefresh = true;
                        isChangingPlayer = false;
                        previewWidth = 0;
                        previewHeight = 0;
                        mediaDatabase.setCurrentClip(0);
                        currentClip = mediaDatabase.getCurrentClip();
                        mediaDatabase.isExecution = true;
                        timelineSeekBar.setList(mediaDatabase);
                        timelineSeekBar.setMax(mediaDatabase.getTotalDuration() / 1000.0f);
                    }
                }
                break;
            // Export result: with no data isEnd stays false and the GL view is reloaded; with data
            // but no "exportend" key it defaults to true and the activity finishes.
            case 16: {
                boolean isEnd = false;
                if (data != null) {
                    isEnd = data.getBooleanExtra("exportend", true);
                }
                if (isEnd) {
                    finish();
                } else {
                    reloadGlView();
                }

            }
            break;
            default:
                break;
        }
    }

    /**
     * Refreshes the theme adapter when a message with key 6, 7, 8 or 9 arrives; other keys are
     * ignored.
     */
    private class StateChangeListener implements MessageListener {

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

    /**
     * Set from the chooser's "isEditorToChooseToEditor" extra when photos come back.
     */
    private boolean justSelectedPhotos;

    /**
     * Builds the theme entity for fx_id, applies it and its background to the project, then
     * decides what happens to the soundtrack. Runs on the worker thread started by applyTheme.
     * Does nothing when there is no project.
     */
    private void applyThemeMusic(int fx_id) {
        int typeA = 0;
        if (mediaDatabase == null) {
            return;
        }
        // Any title entity on the project is dropped before the theme is applied.
        mediaDatabase.titleEntity = null;
        // The type argument is fixed at 0 here.
        FxThemeU3DEntity entityU3D = FxManager.buildThemeInfo(fx_id, typeA);
        boolean type = mediaType != null && mediaType.equals("image");
        mediaDatabase.initThemeU3D(entityU3D, true, type, false);
        applyThemeBackground(entityU3D);

        mediaDatabase.setThemeU3dEntity(entityU3D);

        List<SoundEntity> list = mediaDatabase.getSoundList();
        // Theme music only replaces a soundtrack that is empty or is a single theme sound, and
        // only when the theme has a music config; user or camera music goes to the else branch.
        if ((list == null || list.size() == 0 || (list.size() == 1 && list.get(0).isTheme)) && entityU3D != null && !TextUtils.isEmpty(entityU3D.musicConfig)) {
            try {
                // Video volume defaults to 50, keeps the setting of a previous non-camera sound,
                // and is forced to 0 when the project mutes videos outside sound areas.
                int    video_sound = 50;
                if (list != null) {
                    if (list.size() >= 1 && !list.get(0).isCamera) {
                        video_sound = list.get(0).musicset_video;
                    }
                    list.clear();
                    mediaDatabase.upCameraClipAudio();
                }

                if(mediaDatabase.isVideosMuteExceptSoundArea){
                    video_sound = 0;
                }
                int duration = mediaDatabase.getTotalDuration();

                String filename = "", ename = "";

                JSONObject object = null;
                // A config that looks like a JSON object gives a path relative to the theme folder
                // plus localized names; any other config is a key into the application's theme
                // music map.
                if (entityU3D.musicConfig.startsWith("{") && entityU3D.musicConfig.endsWith("}")) {
                    try {
                        object = new JSONObject(entityU3D.musicConfig);
                        filename = entityU3D.u3dThemePath + object.getString("path");
                        if (new File(filename).exists()) {
                            String local = DeviceUtil.getLocaleString();
                            String local2 = DeviceUtil.getLanguage();
                            // The display name is looked up by full locale, then by language, then
                            // "en"; if none exists it stays empty.
                            if (!object.isNull(local)) {
                                ename = object.getString(local);
                            } else {
                                if (!object.isNull(local2)) {
                                    ename = object.getString(local2);
                                } else {
                                    if (!object.isNull("en")) {
                                        ename = object.getString("en");
                                    }
                                }
                            }

                            // The track length is read with MediaPlayer.create; since create
                            // returns null on failure, the resulting exception falls through to a
                            // second attempt with setDataSource and prepare. If both fail the
                            // length stays 0.
                            int realDuration = 0;
                            MediaPlayer player = null;
                            try {
                                player = MediaPlayer.create(appContext, Uri.parse(filename));
                                realDuration = player.getDuration();
                                player.release();
                            }catch (Exception e){
                                e.printStackTrace();
                                try {
                                    player = new MediaPlayer();
                                    player.setDataSource(filename);
                                    player.prepare();
                                    realDuration = player.getDuration();
                                    player.release();
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }

                            // Music is only added when its length was read; a track that cannot be
                            // measured leaves the project without music.
                            if (realDuration > 0) {
                                mediaDatabase.addClipAudio(ename, filename, 0, realDuration, realDuration, true, 0, duration, false, true);

                                // The new track is at index 0 because the list was cleared above.
                                mediaDatabase.getSoundList().get(0).musicset_video = video_sound;
                                if ((audioService != null)) {
                                    audioService.setSoundList(mediaDatabase.getSoundList());
                                }

                            }


                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Map<String, String> music = (Map<String, String>) VideoEditorApplication.getThemeMusicMap()
                            .get(entityU3D.musicConfig);
                    if (music != null) {
                        filename = StoragePaths.getMusicDir()
                                + music.get("fileName");
                        if (new File(filename).exists()) {

                            // The length comes from the map as text; a non-numeric value throws
                            // and is caught by the outer handler, so no music is added.
                            int realDuration = Integer.valueOf(music
                                    .get("duration"));
                            mediaDatabase.addClipAudio(
                                    music.get("musicName"),
                                    filename, 0,
                                    realDuration,
                                    realDuration, true, 0,
                                    duration, false, true

                            );

                            mediaDatabase.getSoundList().get(0).musicset_video = video_sound;
                            if ((audioService != null)) {
                                audioService.setSoundList(mediaDatabase.getSoundList());
                            }
                        }
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }

        } else {
            // Theme without music, or user music present: a lone theme track is removed, a lone
            // non-camera track is stretched to the project total, and any other mix goes through
            // addCameraClipAudio.
            if (list != null && list.size() > 0) {
                if (list.size() == 1 && list.get(0).isTheme) {
                    mediaDatabase.getSoundList().clear();
                } else if (list.size() == 1 && !list.get(0).isCamera) {
                    mediaDatabase.getSoundList().get(0).gVideoEndTime = mediaDatabase.getTotalDuration();
                } else {
                    mediaDatabase.addCameraClipAudio();
                }

            }
        }

    }

    /**
     * Reselecting the current theme while not drawing only resumes a paused player; any other case
     * shows the loading dialog and applies the theme on a worker thread.
     */
    private void applyTheme(final int fx_id) {

        if (!isDrawing && mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId == fx_id) {
            if (player != null) {
                if(!player.isPlaying()) {
                    // isPlaying is false at this point, so togglePlayback is given false.
                    togglePlayback(player.isPlaying(), true);
                }
            }
        } else {
            // The adapter highlights the new theme before the work starts, and one loading dialog
            // is created and reused.
            themeAdapter.setSelectedId(fx_id);
            if (progressDialog == null) {
                progressDialog = LoadingDialog.create(this);
            }
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    applyThemeMusic(fx_id);
                    if (player != null) {
                        int oldPlayWidth = previewWidth;
                        int oldPlayHeight = previewHeight;
                        // Slots 1 and 2 of the result hold the width and height used for the
                        // comparison below.
                        int result[] = computeViewSize();
                        int totalW = result[1];
                        int totalH = result[2];

                        // A size change, which previewWidth/previewHeight being reset to 0 also
                        // produces, sets forceRebuild and sends message 45.
                        if (previewWidth != totalW || previewHeight != totalH) {
                            forceRebuild = true;
                            mainHandler.sendEmptyMessage(45);
                            VideoEditorApplication.getInstance().getDraftManager().updateDraft(mediaDatabase);
                        } else {
                            int time = 0;

                            // A playing preview is paused, stopped and its services paused before
                            // it is re-seeked, so the old theme does not keep playing.
                            if (player.isPlaying()) {
                                player.pause();
                                player.stopPlayback();
                                pauseAllServices();
                            }

                            // The flag is set before message 47 is sent.
                            autoPlayPending = true;

                            // Render time goes back to 0 and the seek lands on the first clip's
                            // trim start, so the new theme plays from the beginning.
                            player.setRenderTime(0.0f);
                            time = mediaDatabase.getClip(0).getTrimStartTime();
                            player.setSeekTime(time);
                            mainHandler.sendEmptyMessage(47);

                            // Both branches update the draft from the worker thread with the newly
                            // themed project.
                            VideoEditorApplication.getInstance().getDraftManager()
                                    .updateDraft(mediaDatabase);
                        }
                    }
                }
            }).start();
        }
    }

}
