package com.pribelio.starmagic.slideshow.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.materialdownload.DownloadListener2;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.PermissionUtils;
import com.pribelio.starmagic.view.HorizontalListView;
import com.xvideostudio.videoeditor.activity.Tools;
import hl.productor.fxlib.FxConfig;
import hl.productor.view.VideoPlayer;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

public class EditorActivity extends BaseActivity implements
        View.OnTouchListener, PopupMenu.OnMenuItemClickListener,
        SeekBar.OnSeekBarChangeListener, DownloadListener2 {
    public static int screenWidth;
    public static int screenHeight;
    public static Context appContext;
    public static int[] musicIconResIds = {R.drawable.icon_music_local,
            R.drawable.icon_effect_none};
    public static int[] musicTitleResIds = {R.string.music_preload_loacal,
            R.string.effectnone};
    public static int glWidthEditor = 0;
    public static int glHeightEditor = 0;

    private HorizontalListView horizontalListView;
    private MediaDatabase mediaDatabase;
    private int exportFormat;
    Dialog loadingDialog;
    boolean isBeauty = false;
    Dialog shareDialog;

    private class EditorEventListener implements MessageListener {

        @Override
        public void onMessage(MessageEnvelope message) {
            // Message keys 6 through 9 all refresh the theme list. Any other key is ignored.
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

    boolean backgroundExport = false;
    float lastTouchX;
    int dragMode;
    float mSeekRatio = 0;
    boolean changeVideoFailed;

    private float bytesPerPixel = 0;

    /**
     * 判断是否有足够的存储空间导出视频
     */
    private boolean isEnoughSpace2() {
        Logger.logInfo("EditorActivity", "isEnoughSpace() is called~");
        // Width is always the longer screen side and height the shorter, whatever the current
        // orientation.
        int width = Math.max(screenWidth, screenHeight);
        int height = Math.min(screenWidth, screenHeight);
        // Fit the editor aspect ratio inside the landscape-oriented screen. If the editor is
        // narrower or equal, keep the screen height and shrink the width. Otherwise keep the width
        // and shrink the height. This divides by glHeightEditor and glWidthEditor, so both must be
        // nonzero before export.
        if ((1.0f * EditorActivity.glWidthEditor / EditorActivity.glHeightEditor) <= (1.0f * width / height)) {
            width = (EditorActivity.glWidthEditor * height) / EditorActivity.glHeightEditor;
        } else {
            height = (EditorActivity.glHeightEditor * width) / EditorActivity.glWidthEditor;
        }
        ClipTimeline clipTimeline = new ClipTimeline(EditorActivity.appContext, null, null);
        clipTimeline.setMediaDatabase(mediaDatabase);

        // The size factor is read once and cached in the field, so later calls reuse the first
        // value even if the render data changes. Resetting the field to 0 forces a fresh read.
        if (bytesPerPixel == 0) {
            bytesPerPixel = clipTimeline.getRenderData().getSizeFactor();
        }
        VideoPlayer.setExportFormat(exportFormat);
        int[] widthHeight = VideoPlayer.getExportSize(clipTimeline.getRenderData(), width, height);
        // Estimate in bytes: export width times height times the per-pixel size factor times 3.2,
        // plus 40 KB scaled by the same factor. For 1280x720 with factor 1.5 that is about
        // 4,423,680 + 61,440 bytes, which becomes 4,380 KB after the division below.
        long neededSize = (long) (widthHeight[0] * widthHeight[1] * bytesPerPixel * 3.2) + (long) (1024 * 40 * bytesPerPixel);
        // From here on neededSize is in kilobytes and is compared directly with
        // Tools.getAvailableSize, so both sides must stay in KB. The "<< 10" further down converts
        // back to bytes only for display.
        neededSize /= 1024;///kb
        // Storage type 1 is internal storage and 2 is the external SD card, matching the arguments
        // passed to Tools.getAvailableSize.
        int nType = 1; //使用机身存储
        int clipSize = mediaDatabase.getClipArray().size();

        //如果启用外置sd卡保存,则使用sdcard保存
        if (VideoEditorApplication.isExternalSdEnabled()) {
            nType = 2;
        }
        long availabeSize = Tools.getAvailableSize(nType);
        Tools.getSpaceInfo(availabeSize, neededSize, widthHeight[0],
                widthHeight[1], 0L);
        if (neededSize > availabeSize) {
            String siezInfo;
            int tipResId;
            int configValue;
            // With a single storage there is no alternative, so the user is sent to the clip
            // editor instead and export is refused.
            if (!VideoEditorApplication.hasTwoSdCards) {
                siezInfo = getResources().getString(
                        R.string.share_no_enough_space)
                        + ", "
                        + getResources()
                        .getString(R.string.noenough_space_ex_need)
                        + " "
                        + FileUtil.formatSize(neededSize << 10,
                        1L * 1024 * 1024 * 1024)
                        + ", "
                        + getResources().getString(
                        R.string.noenough_space_ex_cur)
                        + " "
                        + FileUtil.formatSize(availabeSize << 10,
                        1L * 1024 * 1024 * 1024)
                        + ". "
                        + getResources().getString(
                        R.string.share_please_free_your);
                View.OnClickListener neworks = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(appContext,
                                EditorClipActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("serializableImgData", mediaDatabase);
                        intent.putExtra("editorRenderTime", 0.0);
                        intent.putExtra("editorClipIndex", 0);
                        intent.putExtra("glWidthEditor", EditorActivity.glWidthEditor);
                        intent.putExtra("glHeightEditor", EditorActivity.glHeightEditor);
                        intent.putExtra("load_type", "image/video");
                        intent.putExtra("isShareActivityto", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                };
                DialogUtils.showNoSpaceDialog(appContext, siezInfo, neworks);
                Logger.logInfo("EditorActivity", "siezInfo:" + siezInfo);
                return false;
            } else {
                //两张sd卡都无法导出视频时   根据提示去到设置界面
                if (nType == 1) {
                    long SDCardSize = Tools.getAvailableSize(2);
                    if (neededSize >= SDCardSize) {
                        //提示 无空间  此时修改配置无用
                        siezInfo = "Have two sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(
                                R.string.noenough_space_ex_need)
                                + " " + FileUtil.formatSize(neededSize << 10, 1L * 1024 * 1024 * 1024)
                                + ", "
                                + getResources().getString(R.string.noenough_space_ex_cur)
                                + " " + FileUtil.formatSize(SDCardSize << 10, 1L * 1024 * 1024 * 1024);
                        ToastHelperV2.showWithDuration(siezInfo, -1, 6000);
                        Logger.logInfo("EditorActivity", "siezInfo:" + siezInfo);
                        return false;
                    } else {
                        tipResId = R.string.export_not_enough_space_change_config_tip_sd_udisk;
                        configValue = 1;
                    }
                } else {
                    long uDiskSize = Tools.getAvailableSize(1);
                    // The comparison is ">=" here but ">" for the first check, so an exact fit
                    // passes on the chosen storage and fails on the alternative.
                    if (neededSize >= uDiskSize) {
                        //提示 无空间  此时修改配置无用
                        siezInfo = "Have two sd card~" + getResources().getString(R.string.noenough_space_ex) + "," + getResources().getString(
                                R.string.noenough_space_ex_need)
                                + " " + FileUtil.formatSize(neededSize << 10, 1L * 1024 * 1024 * 1024)
                                + ", "
                                + getResources().getString(R.string.noenough_space_ex_cur)
                                + " " + FileUtil.formatSize(uDiskSize << 10, 1L * 1024 * 1024 * 1024);
                        ToastHelperV2.showWithDuration(siezInfo, -1, 6000);
                        Logger.logInfo("EditorActivity", "siezInfo:" + siezInfo);
                        return false;
                    } else {
                        tipResId = R.string.export_not_enough_space_change_config_tip_udisk_sd;
                        configValue = 0;
                    }
                }
                // The other storage has room, so the user is offered a config switch, and the
                // method still returns true. configValue 1 selects the SD card, and 0 selects
                // internal storage.
                showExportResult(appContext, tipResId, configValue);
            }
        }
        Logger.logInfo("EditorActivity", "isEnoughSpace() is end~");
        return true;
    }

    /**
     * 检测导出所需的MediaDatabase信息
     */
    private boolean isExportMediaDataValid(boolean show) {
        boolean flag = true;
        Logger.logInfo("EditorActivity", "isExportMediaDataValid is called~ showToast\uff1a" + show + " mMediaDB:" + mediaDatabase);
        // Export needs a database holding at least one image or video clip. A null database and an
        // empty one are logged separately.
        if (mediaDatabase == null || mediaDatabase.getClipsSize("image/video") <= 0) {
            flag = false;
            if (show) {
                ToastHelperV2.showResId(R.string.toast_unexpected_error);
            }
            String logContent;
            if (mediaDatabase == null) {
                logContent = "EXPORT_MEDIADB_INVALID_IS_NULL";
            } else {
                logContent = "EXPORT_MEDIADB_INVALID_SIZE_IS_ZERO";
            }
            Logger.logInfoWithContext("cxs", this, logContent);
        }
        return flag;
    }

    /**
     * 检测导出所在的activity
     */
    private void exportVideo(int checkSpace, ResolveInfo resolveInfo) {
        Logger.logInfo("EditorActivity", "checkFloatPermission is called~");
        if (!isExportMediaDataValid(true)) {
            return;
        }
        // Save the hardware encode and decode flags before they are turned off below, so the
        // background-export dialog can restore them.
        FxConfig.videoHwEncodeEnableBackup = FxConfig.videoHwEncodeEnable;
        Logger.logInfo("EditorActivity", "exportInFullScreenExportActivity isSWEncodeMode:" + mediaDatabase.isSWEncodeMode + " video_hw_encode_enable:" + FxConfig.videoHwEncodeEnable);
        FxConfig.flagAA = FxConfig.videoHwDecodeEnable;
        Logger.logInfo("EditorActivity", "exportInFullScreenExportActivity isSWDecodeMode:" + mediaDatabase.isSWDecodeMode + " video_hw_decode_enable:" + FxConfig.videoHwDecodeEnable);
        if (!isEnoughSpace2()) {
            Logger.logInfo("EditorActivity", "Export Video Space Is Not Enough~");
            return;
        }
        Logger.logInfo("EditorActivity", "Export Video Space Is Enough~");
        // isDraftExportSuccessful works as a retry state. -1 moves to 0 and is saved. While it is
        // 0, the first retry forces rate control mode 2, and a later retry falls back to software
        // decode and encode, which persists in the project.
        if (mediaDatabase.isDraftExportSuccessful == -1) {
            mediaDatabase.isDraftExportSuccessful = 0;
            saveProjectInBackground();
        } else if (mediaDatabase.isDraftExportSuccessful == 0) {
            if (FxConfig.getVideoRateControlId() != 2) {
                Logger.logInfo("EditorActivity", "EXPORT_VIDEO_NOT_BITRATE_MODE_CBR");
                Logger.logInfo("cxs", "EXPORT_VIDEO_NOT_BITRATE_MODE_CBR");
                FxConfig.setVideoRateControlId(2);
            } else {
                mediaDatabase.isSWDecodeMode = true;
                mediaDatabase.isSWEncodeMode = true;
                saveProjectInBackground();
            }
        }

        // Software modes from the project override the global hardware flags for this export.
        if (mediaDatabase.isSWDecodeMode) {
            FxConfig.videoHwDecodeEnable = false;
        }
        if (mediaDatabase.isSWEncodeMode) {
            FxConfig.videoHwEncodeEnable = false;
        } else {
            //判断硬编的条件
            boolean isGreat = false;
            if (mediaDatabase.getClipArray() != null) {
                int clipSize = mediaDatabase.getClipArray().size();
                for (int i = 0; i < clipSize; i++) {
                    MediaClip mediaInfo = mediaDatabase.getClipArray().get(i);
                    int width;
                    int height;
                    Logger.logInfo("EditorActivity", "exportInFullScreenExportActivity cacheImagePath:" + mediaInfo.cacheImagePath);
                    // Clips with a cached image are measured by the cached picture's real size
                    // rather than the source size.
                    if (mediaInfo.cacheImagePath != null) {
                        width = Math.max(mediaInfo.getCachePictrueRealWidth(), mediaInfo.getCachePictrueRealHeight());
                        height = Math.min(mediaInfo.getCachePictrueRealWidth(), mediaInfo.getCachePictrueRealHeight());
                    } else {
                        width = Math.max(mediaInfo.getWidthReal(), mediaInfo.getHeightReal());
                        height = Math.min(mediaInfo.getWidthReal(), mediaInfo.getHeightReal());
                    }
                    // Minimum size for hardware encoding is 176x144, compared with long and short
                    // sides so orientation does not matter. One qualifying clip is enough. If none
                    // qualify, both hardware encode and decode are disabled.
                    int exportWidth = Math.max(176, 144);
                    int exportHeight = Math.min(176, 144);
                    Logger.logInfo("EditorActivity", "exportInFullScreenExportActivity mediaWH[" + width + "," + height + "], supportWH[" + exportWidth + "," + exportHeight + "]");
                    if (width >= exportWidth && height >= exportHeight) {
                        isGreat = true;
                        break;
                    }
                }
            }
            Logger.logInfo("EditorActivity", "exportInFullScreenExportActivity minHWSupport:" + isGreat);
            if (!isGreat) {
                FxConfig.videoHwEncodeEnable = false;
                FxConfig.videoHwDecodeEnable = false;
            }
        }
        // Background export is always disabled from Android M on, so the overlay-permission dialog
        // below is reached only on older versions. The SDK check inside the condition repeats
        // this.
        if (DeviceUtil.getSdkInt() >= Build.VERSION_CODES.M) {
            FxConfig.exportBackgroundEnable = false;
        }
        if (FxConfig.exportBackgroundEnable) {
            FxConfig.isExportingInBackground = true;
            int export_background = SettingsUtil.getVideoExportBackground(appContext, 0);
            Logger.logInfo("EditorActivity", "checkFloatPermission video_export_background:" + export_background + " video_hw_encode_enable:" + FxConfig.videoHwEncodeEnable);
            // The dialog is shown only when the user has not chosen foreground export (setting 1),
            // software encoding is in use, and overlay permission is missing.
            if (export_background != 1 && !FxConfig.videoHwEncodeEnable && !PermissionUtils.isOverlayPermissionGranted(this) && DeviceUtil.getSdkInt() < Build.VERSION_CODES.M) {
                shareDialog = DialogUtils.createVerticalButtonDialog(EditorActivity.this,
                        "",
                        getString(R.string.export_dialog_msg),
                        false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.logInfoWithContext("cxs", EditorActivity.this, "OUTPUT_BACKGROUND");
                                backgroundExport = true;
                                // Before opening settings, restore the saved hardware flags and
                                // reset a pending retry state from 0 to -1. This makes the export
                                // after returning start from the first retry step again.
                                FxConfig.videoHwEncodeEnable = FxConfig.videoHwEncodeEnableBackup;    // NOTE: Recover hard encode config.
                                FxConfig.videoHwDecodeEnable = FxConfig.flagAA;    // NOTE: Hard decode config item value may be modified. So need to recover it here.
                                if (mediaDatabase != null && mediaDatabase.isDraftExportSuccessful == 0) {
                                    mediaDatabase.isDraftExportSuccessful = -1;
                                    saveProjectInBackground();
                                }
                                PermissionUtils.openAppSettings(EditorActivity.this, getPackageName());
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.logInfoWithContext("cxs", EditorActivity.this, "OUTPUT_FOREGROUND");
                                // Choosing foreground remembers the choice as setting 1, so this
                                // dialog is not shown again.
                                SettingsUtil.setVideoExportBackground(EditorActivity.this, 1);
                                SettingsUtil.setExportDialogState(EditorActivity.this, -1);
                            }
                        });
                Button okDialogBtn = (Button) shareDialog.findViewById(R.id.bt_dialog_ok);
                okDialogBtn.setText(R.string.export_dialog_ok);
                Button cancelBtn = (Button) shareDialog.findViewById(R.id.bt_dialog_cancel);
                cancelBtn.setText(R.string.export_dialog_cancel);
                shareDialog.show();
            }
        }
    }
}
