/*
 * Decides how an editing session's MediaDatabase is exported, handles the back key, applies colour
 * filters to clips and sets the theme background. showExportDialog2 first looks for a single
 * untouched video clip that can take a quick path (copy, speed change or reverse only), estimating
 * output size and switching storage when space is short; anything else goes through the full
 * encoder path. Both export paths end by posting message code 20 to mainHandler. applyFilter
 * writes FxFilterEntity objects onto clips and, for non-theme filters, rewinds the player and
 * posts code 10. Much of the state is static and shared with other screens: FxConfig fields,
 * VideoPlayer export flags and autoPlayEnabled.
 */
package com.pribelio.starmagic.slideshow.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.ColorItem;
import com.pribelio.starmagic.clip.FxFilterEntity;
import com.pribelio.starmagic.clip.FxItemEntity;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;
import com.pribelio.starmagic.clip.ThirdPartUtil;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.PlayerHelper;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.view.dialog.DialogController;
import com.xvideostudio.videoeditor.activity.Tools;
import hl.productor.fxlib.FxConfig;
import hl.productor.view.VideoPlayer;
import java.util.ArrayList;
import java.util.HashMap;
import org.xvideo.videoeditor.database.FxStickerEntity;
import org.xvideo.videoeditor.database.FxTitleEntity;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.TextEntity;
import org.xvideo.videoeditor.database.VideoEditData;

public class EditorOldActivity extends BaseActivity
        implements
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener, MaterialDownloadListener {


    /**
     * Which of these three radio buttons is checked decides which toolbox tab onBackPressed
     * re-selects after closing a sub-panel.
     */
    private RadioButton addMaterialButton;
    private RadioButton editRadioButton;
    private RelativeLayout playbackBar;
    private RelativeLayout rootLayout;
    private VideoPlayer player;
    private MediaDatabase mediaDatabase;
    private boolean isBusy;
    /**
     * Static, so its value is shared with other instances. applyFilter sets it to false for a
     * single-clip filter, and onPlaybackEvent sets it back to true after playback state 4.
     */
    public static boolean autoPlayEnabled = true;
    private RadioButton changeResolutionButton;
    private RadioGroup mBackgroundGroup;

    int currentIndex =0;
    /**
     * Set to true by applyFilter just before it posts message code 10 to mainHandler.
     */
    private boolean autoPlayPending;
    private DialogController dialogController;
    /**
     * Receives every playback state before the player does. It must be non-null for state 4 to be
     * acted on.
     */
    private ClipTimeline batchDurationHelper;
    /**
     * applyFilter fills this from mediaDatabase when it is null. onPlaybackEvent ignores state 4
     * while it is null.
     */
    private MediaClip currentClip;
    public static int screenWidth;
    public static Intent launchIntent = null;
    TextView exportProgressText;
    private boolean isCustomSound;

	public static int previewWidth = 0;
    /**
     * Static context used for string resources, device info and the settings writes in
     * applyThemeBackground.
     */
    public static Context appContext;
    /**
     * Passed to VideoPlayer.prepareExportEncoder on the full export path only; the quick path
     * never reads it.
     */
    private int exportFormat;
    public static int[] labelResIds = new int[] {
            R.string.music_preload_loacal, R.string.effectnone
    };

    /**
     * Both export paths post code 20 here, and applyFilter posts code 10 after a non-theme filter
     * change.
     */
    final Handler mainHandler;

    /**
     * Maps envelope keys 6 to 9 to a theme adapter refresh and ignores every other key.
     */
    private class StateChangeListener implements MessageListener{

        @Override
        public void onMessage(MessageEnvelope messageEnvelope) {
            switch (messageEnvelope.getKey()){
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
     * Takes the quick path only when all of the following hold: exactly one video clip, no overlay
     * or effect, no filter, and output quality 1. The quick path estimates the size and checks
     * free space before it sets the static export flags. Every other case goes through the
     * oversized-clip check and prepares the encoder. Each successful route posts message code 20;
     * each failed check shows a toast and returns without posting it.
     */
    private void showExportDialog2() {

        Logger.logInfo("showExportDialog", "showExportDialog---44444");

        Tools.checkExportEnv();

        if (mediaDatabase.isVideosMute) {
            Logger.logInfo("cxs", "EXPORT_VIDEO_REMOVE_ORIGINAL_VOICE");

        }else{
            Logger.logInfo("cxs", "EXPORT_VIDEO_REMAIN_ORIGINAL_VOICE");
        }


        // Reads clip 0 directly, so the clip array must not be empty here. With convertType -1 and
        // a first clip that is neither sped up nor reversed, export stops here with the
        // export_info toast.
        if(mediaDatabase.getConvertType() == -1 && mediaDatabase.getClipArray().get(0).ffVideoRate == 0 && !mediaDatabase.getClipArray().get(0).isVideoReverse){
            ToastHelperV2.showWithDuration(getResources().getString(R.string.export_info), -1,
                    1);
            return;
        }


        // Closes an open share screen before a new export starts, so that only one ShareActivity
        // instance stays live.
        if (ShareActivity.instance != null && !ShareActivity.instance.finished) {
            ShareActivity.instance.finish();
        }
        // Camera clips qualify only when a voice or sound track was added. A plain non-camera clip
        // qualifies as it is.
        if (mediaDatabase.getClipArray().size() == 1 && mediaDatabase.getCurrentClip().mediaType == VideoEditData.VIDEO_TYPE) {
            if ((!mediaDatabase.getCurrentClip().isCameraClip)
                    || (mediaDatabase.getCurrentClip().isCameraClip && ((mediaDatabase.getVoiceList() != null && mediaDatabase
                            .getVoiceList().size() > 0)
                            || (mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() > 0)))) {
                ArrayList<TextEntity> textList = mediaDatabase.getTextList();
                ArrayList<FxStickerEntity> stickerList = mediaDatabase.getStickerList();
                ArrayList<FxStickerEntity> drawStickerList = mediaDatabase.getDrawStickerList();
                ArrayList<FxStickerEntity> waterMarkStickerList = mediaDatabase.getWaterMarkStickerList();
                FxTitleEntity titleEntity = mediaDatabase.getTitleEntity();
                FxThemeU3DEntity fxThemeU3DEntity = mediaDatabase.getFxThemeU3DEntity();
                ArrayList<FxItemEntity> fxU3DEntityList = mediaDatabase.getFxU3DEntityList();
                MediaClip currentClip = mediaDatabase.getClipArray().get(0);
                // Every clause must hold. A single square-mode flag, a theme, a title, text, a
                // sticker, a GIF, a drawing, a watermark, an active effect, a filter other than
                // -1, or an output quality other than 1 sends control to the full path.
                if (
                        !mediaDatabase.squareModeEnabled
                                && !(mediaDatabase.videoMode == 1 && currentClip.getWidthReal() != currentClip.getHeightReal())
                                && !mediaDatabase.isEditorClip
                                && (fxThemeU3DEntity == null || (fxThemeU3DEntity != null && fxThemeU3DEntity.fxThemeId == 0))
                                && (titleEntity == null || (titleEntity != null && titleEntity.fxThemeId == 0))
                                && (fxU3DEntityList == null || (fxU3DEntityList != null && fxU3DEntityList.size() == 0))
                                && (textList == null || (textList != null && textList.size() == 0))
                                && (stickerList == null || (stickerList != null && stickerList.size() == 0))
                                && (mediaDatabase.getGifStickerList() == null || (mediaDatabase
                                .getGifStickerList() != null && mediaDatabase.getGifStickerList().size() == 0))
                                && (drawStickerList == null || (drawStickerList != null && drawStickerList.size() == 0))
                                && (!PlayerHelper.getInstance().hasActiveEffect())
                                && (waterMarkStickerList == null || (waterMarkStickerList != null && waterMarkStickerList
                                .size() == 0))

                                && (currentClip.fxFilterEntity == null || (currentClip.fxFilterEntity != null && currentClip.fxFilterEntity.filterId == -1))
                                && mediaDatabase.getOutputQuality() == 1

                        ) {
                    // Used both as the quick-path size estimate and, in KB, in the space log.
                    long singleFileSize = FileUtil.getFileSize(currentClip.path);
                    int ffTime = 0;
                    // ffTime becomes 1 only when a speed was set and all of these hold: no music,
                    // no voice, the clip is untrimmed and it is not muted. An endTime of 0 counts
                    // as running to the full duration, so start 0 and endTime 0 pass the untrimmed
                    // test.
                    if(currentClip.ffVideoRate != 0){
                        //判断是否有音乐、配音等
                        if((mediaDatabase.getSoundList() == null || mediaDatabase.getSoundList().size() <= 0) && (mediaDatabase.getVoiceList() == null || mediaDatabase.getVoiceList().size() <= 0) && ((currentClip.endTime == 0 ? currentClip.duration : currentClip.endTime) - currentClip.startTime == currentClip.duration)){
                            //只改变速度但没有配音乐等操作
                            if(!mediaDatabase.isVideosMute){
                                //保留原音
                                ffTime = 1;
                            }
                        }
                    }
                    // Reverse is considered only when the speed path was not taken, and it needs
                    // the same no-audio and untrimmed conditions.
                    int singleVideoReverse = 0;
                    if(ffTime == 0){
                        if(currentClip.isVideoReverse){
                            //只逆序但没有配音乐等操作
                            if((mediaDatabase.getSoundList() == null || mediaDatabase.getSoundList().size() <= 0) && (mediaDatabase.getVoiceList() == null || mediaDatabase.getVoiceList().size() <= 0) && ((currentClip.endTime == 0 ? currentClip.duration : currentClip.endTime) - currentClip.startTime == currentClip.duration)){
                                singleVideoReverse = 1;
                            }
                        }
                    }
                    long estimatedSize;
                    // Speed and reverse outputs are estimated at the source file size. The plain
                    // copy path allows twice the size, scaled by the trimmed share of the clip.
                    // For example, a 100 MB file with start 0, end 5000 and duration 10000 gives
                    // 5000 * 200 MB / 10000 = 100 MB.
                    if(ffTime != 0 || singleVideoReverse != 0){
                        estimatedSize = singleFileSize;
                    }else{
                        //在原来2倍的基础上乘以视频时长占比
                        estimatedSize = (long) ((float) (currentClip.endTime - currentClip.startTime) * (2L * singleFileSize) / currentClip.duration);
                        // A zero result, such as from an end equal to the start, falls back to
                        // twice the file size so that the space check never compares against 0.
                        if (estimatedSize == 0) {
                            estimatedSize = 2L * singleFileSize;
                        }
                    }
                    // 检测是否有容量导出
                    long tenSize = estimatedSize / 1024;
                    //根据配置判断导出路径

                    int currrntStorageType = VideoEditorApplication.isUdiskStorage()?2:1;
                    long availableSize = Tools.getAvailableSpace(currrntStorageType);
                    Tools.logSpaceInfo(availableSize, tenSize, 0, 0,singleFileSize/1024);
                    boolean hasNoEnoughPlace =  (tenSize > availableSize);

                    if (hasNoEnoughPlace) {
                        // With only one storage device there is nothing to switch to, so the
                        // export aborts with the needed and free sizes.
                        if(!VideoEditorApplication.hasTwoStorages){//只有一个存储设备
                            ToastHelperV2.showWithDuration("Only one sd card~"+getResources().getString(R.string.noenough_space_ex) + ","
                                    + getResources().getString(R.string.noenough_space_ex_need) + " " + tenSize + " KB, "
                                    + getResources().getString(R.string.noenough_space_ex_cur) + " " + availableSize + " KB ",-1,5000);
                            return;
                        }else{//有两个存储设备可切换
                            //当前如果为sd卡,则判断udisk是否还有空间
                            int needChangeStorageTipId = 0;
                            int toChangeStorageType = 0;
                            long toChangeSize = 0;
                            if(currrntStorageType == 1){//切换到udisk
                                toChangeSize = Tools.getAvailableSpace(2);
                                needChangeStorageTipId = R.string.export_not_enough_space_change_config_tip_sd_udisk;
                                toChangeStorageType = 1;
                            }else{//切换到sd卡
                                toChangeSize = Tools.getAvailableSpace(1);
                                needChangeStorageTipId = R.string.export_not_enough_space_change_config_tip_udisk_sd;
                                toChangeStorageType = 0;
                            }
                            // On the other device an exact match of needed and free space also
                            // counts as not enough, because the test uses >= here while the first
                            // check uses >.
                            hasNoEnoughPlace = (tenSize >= toChangeSize);//待切换地方空间不够
                            if(hasNoEnoughPlace){
                                ToastHelperV2.showWithDuration("Have two sd card~"+getResources().getString(R.string.noenough_space_ex) + ","
                                        + getResources().getString(R.string.noenough_space_ex_need) + " " + tenSize + " KB, "
                                        + getResources().getString(R.string.noenough_space_ex_cur) + " " + toChangeSize + " KB ",-1,5000);
                                return;
                            }else{
                                // Switches the configured storage and reloads its paths, then
                                // falls through to continue the export on the new device.
                                showStorageChangeTip(EditorOldActivity.this,needChangeStorageTipId,toChangeStorageType);
                            }
                        }
                    }


                    // Plain copy path: the log tag records the audio mix. Music is counted from
                    // the database list, and voice from the first clip's own list.
                    if (ffTime == 0 && singleVideoReverse == 0) {
                        int soundCount;
                        if (mediaDatabase.getSoundList() != null) {
                            soundCount = mediaDatabase.getSoundList().size();
                        } else {
                            soundCount = 0;
                        }
                        int voiceCount;
                        if (mediaDatabase.getClipArray().get(0).getVoiceList() != null) {
                            voiceCount = mediaDatabase.getClipArray().get(0).getVoiceList().size();
                        } else {
                            voiceCount = 0;
                        }
                        if (soundCount > 0 && voiceCount == 0) {
                            Logger.logInfo("cxs", "OUTPUT_QUICK_ONE_VIDEO_ONE_MUSIC");
                        } else if (soundCount == 0 && voiceCount > 0) {
                            Logger.logInfo("cxs", "OUTPUT_QUICK_ONE_VIDEO_ONE_VOICE");
                        } else if (soundCount > 0 && voiceCount > 0) {
                            Logger.logInfo("cxs", "OUTPUT_QUICK_ONE_VIDEO_MUSIC_AND_VOICE");
                        } else if (soundCount == 0 && voiceCount == 0) {
                            Logger.logInfo("cxs", "OUTPUT_QUICK_ONLY_ONE_VIDEO");
                        }
                        // The output keeps the clip's real width and height, because nothing is
                        // re-rendered on this path.
                        mediaDatabase.setOutputWidthHeight(mediaDatabase.getClipArray().get(0).getWidthReal(),
                                mediaDatabase.getClipArray().get(0).getHeightReal());
                        ToastHelperV2.showWithDuration(appContext.getResources().getString(R.string.quick_export_sigle_video),
                                -1, 5000);
                        ClipStats.setExportMode(0);
                    }else{
                        // Speed and reverse exports use mode 2. Speed codes 1 to 4 only choose a
                        // log tag, and other values log nothing.
                        ClipStats.setExportMode(2);
                        switch (currentClip.ffVideoRate) {
                            case 1:
                                Logger.logInfo("cxs", "FF_EXPORT_1_4X");
                                break;
                            case 2:
                                Logger.logInfo("cxs", "FF_EXPORT_1_2X");
                                break;
                            case 3:
                                Logger.logInfo("cxs", "FF_EXPORT_2X");
                                break;
                            case 4:
                                Logger.logInfo("cxs", "FF_EXPORT_4X");
                                break;
                            default:
                                break;
                        }
                    }
                    // These static flags are set before code 20 is posted, so the handler and
                    // player see an export already in progress. This path skips
                    // prepareExportEncoder.
                    VideoPlayer.outPutMode = true;
                    VideoPlayer.exportStarted = true;
                    FxConfig.isExporting = true;

                    Logger.logInfo("EditorActivity", "Set MyView.outPutMode----1 = " + VideoPlayer.outPutMode);

                    Message msg = new Message();
                    msg.what = 20;
                    mainHandler.sendMessage(msg);
                    return;
                }
            }
        }
        // Full render path, reached by every case the quick path did not accept.
        ClipStats.setExportMode(4);

        ArrayList<MediaClip> clipList = mediaDatabase.getClipArray();
        boolean isExportDialog = false;
        // Compares pixel counts, not each side. With a 1920x1080 maximum, a 1080x1920 portrait
        // clip passes, while a 3840x2160 clip (8294400 pixels against 2073600) stops the loop at
        // the first such clip.
        for (int i = 0, m = clipList.size(); i < m; i++) {
            MediaClip mediaClip = clipList.get(i);
            if (mediaClip.mediaType == VideoEditData.VIDEO_TYPE
                    && (mediaClip.getHeightReal() * mediaClip
                    .getWidthReal()) > (FxConfig.maxVideoWidth * FxConfig.maxVideoHeight)) {
                isExportDialog = true;

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("videowh", (mediaClip.getWidthReal() + "*" + mediaClip
                        .getHeightReal()));
                map.put("rotation", mediaClip.getVideoRotation() + "");
                map.put("maxwh", (FxConfig.maxVideoWidth + "*" + FxConfig.maxVideoHeight));
                map.put("appver", DeviceUtil.getVersionName(appContext));
                map.put("os:", DeviceUtil.getAndroidVersionName());
                map.put("cpuname", DeviceUtil.getCpuName());
                map.put("model", DeviceUtil.getModel());
                map.put("androidid", DeviceUtil.getAndroidId(appContext));
                break;
            }
        }
        // One oversized video clip blocks the whole export, and no message is posted.
        if (isExportDialog) {
            ToastHelperV2.showWithDuration(getResources().getString(
                    R.string.too_big_video), -1, 1);
            return;
        }

        // The encoder is set up with exportFormat before the handler is told to start.
        VideoPlayer.prepareExportEncoder(exportFormat);
        Logger.logInfo("EditorActivity", "showExportDialog---33333");

        Message msg = new Message();
        msg.what = 20;
        mainHandler.sendMessage(msg);
    }

    /**
     * configStorageType 1 selects the USB disk and any other value selects the SD card. The paths
     * are reloaded so that later output goes to the newly chosen device before the tip toast shows
     * for 6000 ms.
     */
    public static void showStorageChangeTip(Context context, int tipResId, int configStorageType){
        VideoEditorApplication.setUdiskStorage(configStorageType == 1);
        VideoEditorApplication.getInstance().reloadStoragePaths();
        ToastHelperV2.showResIdWithDuration(tipResId,-1,6000);
    }

    @Override
    public void onBackPressed() {
        if(VideoEditorApplication.getInstance().thirdPartIntent != null){
            // The third-party app gets a cancel result. The pending bundle is cleared after finish
            // so that the next launch does not pick it up again.
            ThirdPartUtil.returnToThirdPartApp(this, null, 0, "video export cancel");
            this.finish();
            ThirdPartUtil.clearPendingBundle(EditorOldActivity.appContext);
        }else if (this.dialogController != null && this.dialogController.isShowing()
                && this.dialogController.isSubPanelShowing()) {
            // After the sub-panel is hidden, the toolbox tab matching the checked button is
            // re-selected: edit goes to toolbox_edit, add material to toolbox_setting, and change
            // resolution to toolbox_theme.
            this.dialogController.hideSubPanel();
            if (this.editRadioButton.isChecked()) {
                this.mBackgroundGroup.check(R.id.toolbox_edit);
            } else if (this.addMaterialButton.isChecked()) {
                this.mBackgroundGroup.check(R.id.toolbox_setting);
            } else if (this.changeResolutionButton.isChecked()) {
                this.mBackgroundGroup.check(R.id.toolbox_theme);
            }
        } else if (this.dialogController != null && this.dialogController.isShowing()) {
            remove(null);
        } else if (isFinishing() == false) {
            // The draft is written on a background thread so the UI thread can go straight on to
            // launching the chooser.
            new Thread() {
                @Override
                public void run() {
                    VideoEditorApplication.getInstance().getDraftHandler().saveDraft(mediaDatabase, true);
                }
            }.start();
	        // The main screen is marked for refresh only when it was loaded with a known type
	        // other than image/video.
	        if(MainActivity.loadType!=null && !MainActivity.loadType.equals("image/video")){
		        MainActivity.needRefresh =true;
	        }
            Intent intent = new Intent();
            intent.setClass(this, EditorChooseActivityTab.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("serializableImgData", mediaDatabase);
            intent.putExtra("type", "output");
            intent.putExtra("load_type", "image/video");
            intent.putExtra("bottom_show", "true");
            // Square mode or video mode 1 marks the chooser session as a moment-type project.
            intent.putExtra("momentType", mediaDatabase.squareModeEnabled || mediaDatabase.videoMode == 1);
            intent.putExtra("editortype", "editor_video");
            intent.putExtras(bundle);
            // Request code 4 identifies this chooser launch when the result comes back.
            startActivityForResult(intent, 4);
        }
    }

    @Override
    public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Every state is forwarded to the timeline helper and the player, each checked for null on its
     * own. State 4 is acted on here only when the clip, the player and the helper all exist.
     */
    private void onPlaybackEvent(final int msg) {

        if(batchDurationHelper!=null){
            batchDurationHelper.onPlaybackState(msg);
        }
        if(player!=null){
            player.onPlaybackState(msg);
        }
        if(currentClip!=null && player!=null && batchDurationHelper!=null){
            switch (msg) {
                case 4:
                    playbackBar.setVisibility(View.VISIBLE);
                    // Auto-play restarts from time 0 on clip 0, and only when enabled, not custom
                    // sound, busy, and not already playing.
                    if(autoPlayEnabled && !isCustomSound){
                        if(isBusy){
                            if (!player.isPlaying()) {
                                player.play();
                                player.setRenderTime(0.0f);
                                setCurrentClip(0,false);
                                togglePlayback(player.isPlaying(),false);
                            }
                        }
                    }
                    // Reset unconditionally, so a false set by applyFilter suppresses auto-play
                    // for only one state-4 event.
                    autoPlayEnabled = true;

                    break;
                default:
                    break;
            }
        }

    }
    /**
     * Handles four selection modes: one clip, automatic per-clip values, one value for all clips,
     * or reset all to index 0. mediaDatabase.setmFilterMode always receives the given index.
     * Non-theme changes then restart preview from the first clip's trim start.
     */
    public void applyFilter(int index, FxManager.SelectMode mode, boolean isTheme, boolean isAllActived) {
        if (mode == FxManager.SelectMode.SET_ONE_SELECT_VALUES){
            FxFilterEntity entity = new FxFilterEntity();
            entity.index = index;
            entity.startTime = 0;
            // This very large end time makes the filter cover the whole clip whatever its length.
            entity.endTime = 10000000000f;
            entity.filterId = FxManager.getFxIdByIndex(index);
            entity.isTheme = isTheme;

            // If no current clip can be found, the method returns before setting the filter mode
            // or touching the player.
            if (currentClip == null){
                currentClip = mediaDatabase.getCurrentClip();
                if (currentClip==null) return;
            }
            currentClip.setFxFilter(entity);
            autoPlayEnabled = false;
            mediaDatabase.setFX_CURRENT_VALUES(entity.filterId);
        } else if (mode == FxManager.SelectMode.SET_ALL_AUTO_VALUES){
            // Builds one filter index per clip, so fxValues[i] lines up with clip i.
            int [] fxValues = FxManager.buildFxOrder(mediaDatabase.getClipArray().size(), FxManager.AutoMode.FX_AUTO, isTheme);
            for (int i = 0; i < mediaDatabase.getClipArray().size(); i++){
                MediaClip clip = mediaDatabase.getClipArray().get(i);
                // Non-theme filters overwrite every clip. Theme filters overwrite only clips with
                // no filter or an index of -1 or less, unless isAllActived forces all clips.
                if (!isTheme || (isAllActived || (clip.fxFilterEntity==null ||(clip.fxFilterEntity!=null && clip.fxFilterEntity.index <= -1)))) {
                    Logger.logDebug("autoValues by FX" , fxValues[i]+"");
                    FxFilterEntity entity = new FxFilterEntity();
                    entity.index = fxValues[i];
                    // getClipStartTime returns an int, so the division truncates: clips of 3000
                    // and 4500 give clip 1 a start of 3.
                    entity.startTime = getClipStartTime(i)/1000;
                    // The end time uses this clip's own duration. Times are divided by 1000.
                    entity.endTime = entity.startTime + clip.duration/1000;
                    entity.filterId = FxManager.getFxIdByIndex(fxValues[i]);
                    entity.isTheme = isTheme;
                    clip.setFxFilter(entity);
                }
            }
        } else if (mode == FxManager.SelectMode.SET_ALL_SELECT_VALUES){
            FxFilterEntity entity = new FxFilterEntity();
            entity.index = index;
            entity.startTime=0;
            entity.endTime = 10000000000f;
            entity.isTheme = isTheme;
            // For themes the index itself is stored as filterId. Otherwise it is mapped through
            // FxManager.
            if (isTheme){
                entity.filterId = index;
            }else {
                entity.filterId = FxManager.getFxIdByIndex(index);
            }
            ArrayList<MediaClip> clips = mediaDatabase.getClipArray();
            if (clips != null){
                for (int i = 0; i < clips.size(); i++){
                    MediaClip clip = mediaDatabase.getClipArray().get(i);
                    if (!isTheme || (isAllActived || (clip.fxFilterEntity==null ||(clip.fxFilterEntity!=null && clip.fxFilterEntity.index <= -1)))) {
                        clip.setFxFilter(entity);
                    }
                }
            }
        } else if (mode == FxManager.SelectMode.SET_ALL_NULL){
            // Resets every clip to index 0, ignoring the theme protection used by the other modes,
            // and marks no current filter with -1.
            FxFilterEntity entity = new FxFilterEntity();
            entity.index = 0;
            entity.filterId = FxManager.getFxIdByIndex(0);
            entity.startTime = 0;
            entity.endTime = 10000000000f;
            entity.isTheme = isTheme;
            for (int i = 0; i < mediaDatabase.getClipArray().size(); i++){
                mediaDatabase.getClipArray().get(i).setFxFilter(entity);
            }
            mediaDatabase.setFX_CURRENT_VALUES(-1);
        }
        mediaDatabase.setmFilterMode(index);
        // Theme changes leave playback alone. Other filter changes pause any playback, rewind to
        // clip 0's trim start, post code 10 and save the draft.
        if (!isTheme) {
            if (player.isPlaying()) {
                player.pause();
                player.stopTimeline();
                pauseAllServices();
            }
            player.setRenderTime(0.0f);
            player.seekTo(mediaDatabase.getClip(0).getTrimStartTime());
            this.autoPlayPending = true;
            Message msg = mainHandler.obtainMessage(10);
            mainHandler.sendMessage(msg);

            saveDraftAsync();
        }
    }
    /**
     * 获取每一个clip的startTime
     *
     * @param position 片段序号
     */
    private int getClipStartTime (int position) {
        int startTime = 0;
        if (position != 0) {
            for (int i = 0; i < position; i++) {
                startTime += mediaDatabase.getClip(i).duration;

            }
        }
        return startTime;
    }

    /**
     * 应用主题背景
     */
    private void applyThemeBackground(FxThemeU3DEntity fxThemeU3DEntity) {
        if (fxThemeU3DEntity == null){
            // A missing theme resets to black mode 2, but only when blur is not already active.
            if (!FxConfig.blurBackground) {
                mediaDatabase.background_color = 2;
                FxConfig.sampleCount = 2;
                FxConfig.defaultIndex = Color.BLACK;
                SettingsUtil.setBackgroundColorMode(appContext, FxConfig.sampleCount);
            }
        }else {
            // The theme's colour is applied and saved to settings only when blur is off.
            if (!FxConfig.blurBackground) {
                mediaDatabase.background_color = fxThemeU3DEntity.backgroundColor;
                FxConfig.sampleCount = fxThemeU3DEntity.backgroundColor;
                FxConfig.blurBackground = false;
                if (FxConfig.sampleCount == 1) {
			FxConfig.defaultIndex = Color.WHITE;
                } else if (FxConfig.sampleCount == 2) {
			FxConfig.defaultIndex = Color.BLACK;
                } else if (FxConfig.sampleCount == 3) {
			FxConfig.defaultIndex = Color.BLACK;
                    FxConfig.blurBackground = true;
                    if (!FxConfig.blurSupported) {
                        FxConfig.sampleCount = 2;
                        FxConfig.defaultIndex = Color.BLACK;
                        FxConfig.blurBackground = false;
                    }
                } else {
                    FxConfig.blurBackground = false;
                    FxConfig.defaultIndex = getResources().getColor(
                            ((ColorItem) VideoEditorApplication.getInstance()
                                    .getBackgroundColorList().get((FxConfig.sampleCount - 4))).width);
                }
                SettingsUtil.setBackgroundColorMode(appContext, FxConfig.sampleCount);
            } else {
                // With blur already on, the theme colour is ignored. Blur is dropped to black only
                // when the device cannot blur, and this branch does not save anything to settings.
                if (!FxConfig.blurSupported) {
                    FxConfig.sampleCount = 2;
                    FxConfig.defaultIndex = Color.BLACK;
                    FxConfig.blurBackground = false;
                }
            }
        }
    }

}
