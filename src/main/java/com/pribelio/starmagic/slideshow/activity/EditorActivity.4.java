package com.pribelio.starmagic.slideshow.activity;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.ads.AdConstants;
import com.pribelio.starmagic.clip.ClipParams;
import com.pribelio.starmagic.clip.ThirdPartUtil;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.service.VoiceClipService;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.PermissionUtils;
import com.pribelio.starmagic.util.SystemRuntimeInfo;
import com.pribelio.starmagic.util.AdPolicy;
import com.pribelio.starmagic.util.FileUtil;
import com.xvideostudio.videoeditor.activity.Tools;
import hl.productor.fxlib.FxConfig;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.xvideo.videoeditor.database.FxTitleEntity;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.draft.DraftBoxEntity;

public class EditorActivity extends BaseActivity implements View.OnTouchListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, MaterialDownloadListener {


    public static int[] backgroundOptionLabels = new int[]{
            R.string.music_preload_loacal,
            R.string.effectnone
    };
    public static Context appContext;
    public static EditorActivity activeInstance;
    public static Intent launchIntent = null;
    public static int currentClipIndex = 0;
    public static int currentTrackIndex = 0;
    public static int screenWidth;
    int cropX;
    private MediaDatabase mediaDatabase;
    private MediaClip currentClip;

    private int contestId;
    private int applyThemeId;
    private int draftOrdinal;
    private String projectName;
    private String loadType;
    private String editType;
    private LinearLayout adContainer;

    private VoiceClipService voiceClipService;
    private Handler delayHandler;

    private PowerManager.WakeLock wakeLock;
    private RadioGroup toolboxGroup;
    private MSeekbarNew progressSeekBar;

    private String autoPlayFlag;
    private boolean clipDeleted;
    private boolean fromEditorChoose;
    private boolean isReturning;
    boolean stateFlag;

    private Button actionButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        VideoEditorApplication.getInstance().thirdPartBundle = null;
        if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            launchIntent = getIntent();
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        Logger.logInfo("TimeTag", "EditorActivity.onCreate begin");
        activeInstance = this;
        VideoEditorApplication.getInstance().resetEditorState();
        VideoEditorApplication.getInstance().loadConfig();
        VideoEditorApplication.getInstance().initPaths();
        SystemRuntimeInfo.logMemoryInfo("EditorActivity onCreate before:");
        this.isReturning = true;
        this.delayHandler = new Handler();
        FxTitleEntity.getFxTitleEntityInstance().resetState();
        this.editType = getIntent().getStringExtra("edit_type_new");
        if (this.editType == null) {
            this.editType = "NORMALTYPE";
        }
        Logger.logDebug("PPPPP", "onCreate() edit_type_new:" + this.editType);
        boolean hasDraft = false;
        VideoEditorApplication.getInstance().getDraftManager().resetCurrentDraft();
        Serializable draftBoxEntity;
        if (!(getIntent() == null || (draftBoxEntity = getIntent().getSerializableExtra("draftboxentity")) == null)) {
            DraftBoxEntity draftBoxEntity1 = (DraftBoxEntity) draftBoxEntity;
            if (draftBoxEntity1 != null) {
                VideoEditorApplication.getInstance().getDraftManager().setCurrentDraft(draftBoxEntity1);
                this.mediaDatabase = draftBoxEntity1.getMediaDatabase();
                hasDraft = true;
            }
        }
        PowerManager powerManager = (PowerManager) getSystemService("power");
        if (powerManager != null) {
            this.wakeLock = powerManager.newWakeLock(26, "videoshow");
        }
        Tools.initialize();
        appContext = this;
        String oneClip = getIntent().getStringExtra("isone_clip");
        Logger.logInfo("tlq", "one_clip=" + oneClip);
        if (!TextUtils.isEmpty(oneClip)) {
            this.autoPlayFlag = oneClip;
        }
        this.contestId = getIntent().getIntExtra("contest_id", 0);
        this.applyThemeId = getIntent().getIntExtra("apply_new_theme_id", 0);
        this.projectName = getIntent().getStringExtra("name");
        this.draftOrdinal = getIntent().getIntExtra("ordinal", 0);
        if (this.mediaDatabase == null) {
            this.mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");
        }
        if (this.mediaDatabase == null || TextUtils.isEmpty(this.mediaDatabase.load_type)) {
            this.loadType = getIntent().getStringExtra("load_type");
        } else {
            this.loadType = this.mediaDatabase.load_type;
        }
        this.fromEditorChoose = getIntent().getBooleanExtra("is_from_editor_choose", false);
        this.clipDeleted = getIntent().getBooleanExtra("isClipDel", false);

        if (this.mediaDatabase != null || loadFromIntent()) {
            setContentView(R.layout.editor_activity_new);
            if (this.mediaDatabase == null) {
                FxConfig.sampleCount = 2;
                FxConfig.defaultIndex = -16777216;
            } else {
                if (this.fromEditorChoose) {
                    this.mediaDatabase.background_color = FxConfig.sampleCount;
                } else if (this.mediaDatabase.background_color == 0) {
                    this.mediaDatabase.background_color = 2;
                    FxConfig.sampleCount = 2;
                } else {
                    FxConfig.sampleCount = this.mediaDatabase.background_color;
                }
                // Modes 1 to 3 are fixed backgrounds; higher modes index the application's color list
                if (FxConfig.sampleCount == 1) {
                    FxConfig.defaultIndex = -1;
                    FxConfig.backgroundEffect = false;
                } else if (FxConfig.sampleCount == 2) {
                    FxConfig.defaultIndex = -16777216;
                    FxConfig.backgroundEffect = false;
                } else if (FxConfig.sampleCount == 3) {
                    FxConfig.defaultIndex = -16777216;
                    FxConfig.backgroundEffect = true;
                } else {
                    FxConfig.defaultIndex = getResources().getColor(((ClipParams) VideoEditorApplication.getInstance().getBackgroundColors().get(FxConfig.sampleCount - 4)).width);
                    FxConfig.backgroundEffect = false;
                }
            }
            if (this.applyThemeId > 0) {
                loadThemeMusic(this.applyThemeId);
            }
            init();
            showClipSelectPopup();
            File file = new File(StoragePaths.getOutputDir(3));
            if (!file.exists()) {
                file.mkdirs();
            }

            if (this.mediaDatabase != null) {
                this.progressSeekBar.setList(this.mediaDatabase);
                this.mediaDatabase.setCurrentClip(0);
                this.currentClip = this.mediaDatabase.getCurrentClip();
            }

            currentClipIndex = 0;
            currentTrackIndex = 0;
            SystemRuntimeInfo.logMemoryInfo("EditorActivity onCreate after:");
            selectTab(2, false);
            selectTab(1, false);
            selectTab(3, false);
            selectTab(0, true);
            if (AdPolicy.isAdAllowed(appContext)) {
                if (FxConfig.adDisplayMode == 0) {
                    FxConfig.adButtonShown = true;
                } else if (FxConfig.adDisplayMode == 1) {
                    FxConfig.adAutoShow = true;
                    actionButton.setVisibility(View.GONE);
                } else {
                    actionButton.setVisibility(View.GONE);
                }
            } else {
                FxConfig.adAutoShow = false;
                FxConfig.adButtonShown = false;
                actionButton.setVisibility(View.GONE);
            }

            ClipStats.init();
            if (!hasDraft && this.mediaDatabase != null) {
                saveProject();
            }
            Logger.logInfo("TimeTag", "EditorActivity.onCreate end");
            if (AdConstants.adLoadCount == 0) {
                adContainer = findViewById(R.id.ly_banner);
                loadBannerAd(false);
            } else {
                adContainer = findViewById(R.id.ly_banner);
                adContainer.setVisibility(View.INVISIBLE);
            }


            toolboxGroup.check(R.id.toolbox_edit);
            Logger.logInfo("tlq", "CLICK_VIDEO_SETTING_BACKGROUND_COLOR_BLACK");
            SettingsUtil.saveBackgroundColor(appContext, 2);
            FxConfig.backgroundEffect = false;
            FxConfig.sampleCount = 2;
            applyBackgroundColor();
        }
    }

    protected boolean loadFromIntent() {
        Intent intent = getIntent();
        loadType = "image/video";
        if (intent.getIntExtra("fileScanOpenType", 0) == 1) {
            this.mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("momentImages");
            applyThemeBackground(mediaDatabase.getFxThemeU3DEntity());
            return true;
        }
        String action = intent.getAction();
        if (action == null) {
            return checkLicense();
        }
        if (FxConfig.appInitState == 0) {
            ((VideoEditorApplication) getApplicationContext()).initApp();
        }
        Bundle b;
        String path;
        if (action.equals("com.pribelio.starmagic.param.action.THIRD_PART_EDIT")) {
            Logger.logInfo("tlq", "THIRD_PART_EDIT_ACTION");
            try {
                b = intent.getBundleExtra("com.pribelio.starmagic.param.data");
                if (b == null) {
                    return checkLicense();
                }
                b.getString("com.pribelio.starmagic.param.back_result_action");
                String packageName = b.getString("com.pribelio.starmagic.param.package_name");
                List<String> arrayList = b.getStringArrayList("com.pribelio.starmagic.param.input_files_path");
                String outputDirPath = b.getString("com.pribelio.starmagic.param.output_dir_path");
                String outputFileName = b.getString("com.pribelio.starmagic.param.output_file_name");
                String tempDir = b.getString("com.pribelio.starmagic.param.temp_dir_path");
                b.getBundle("com.pribelio.starmagic.param.reback_extra_bundle");
                String errorMsg = "video export ok";
                if (packageName != null && packageName.equalsIgnoreCase("com.thinkyeah.galleryvault")) {
                    Logger.logInfo("tlq", "GALLERYVAULT_THIRD_PART_EDIT_ACTION");
                }
                if (arrayList != null && arrayList.size() != 0) {

                    int result = 1;
                    String outputDir;
                    if (outputDirPath == null) {
                        outputDir = StoragePaths.getOutputDir(3);
                    } else {
                        outputDir = FileUtil.normalizeDirPath(outputDirPath);
                        if (outputDir != null && !outputDir.equalsIgnoreCase(outputDirPath)) {
                            b.putString("com.pribelio.starmagic.param.output_dir_path", outputDir);
                        }
                    }
                    FileUtil.ensureDir(outputDir);

                    if (tempDir == null) {
                        tempDir = StoragePaths.getTempDir();
                    }
                    FileUtil.ensureDir(tempDir);
                    this.mediaDatabase = new MediaDatabase(outputDir, tempDir);
                    VideoEditorApplication.getInstance().thirdPartBundle = b;
                    this.loadType = "image/video";
                    for (String inputPath : arrayList) {
                        Logger.logInfo("EditorActivity", "inputPath:" + inputPath);
                        if (inputPath != null && FileUtil.exists(inputPath)) {
                            if (FileUtil.isBlockedPath(appContext, inputPath, false)) {
                                return checkLicense();
                            }
                            switch (this.mediaDatabase.addClip(inputPath, this.loadType, true)) {
                                case 0:
                                    break;
                                case 1:
                                    result = -2;
                                    ToastHelperV2.showResId(R.string.too_big_video);
                                    errorMsg = "video export error, video is too big";
                                    break;
                                case 2:
                                    result = -4;
                                    ToastHelperV2.showResId(R.string.unregnizeformat);
                                    errorMsg = "video export error,unsupported video format";
                                    Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                                    break;
                                case 3:
                                    result = -4;
                                    ToastHelperV2.showResId(R.string.unregnizeformat);
                                    errorMsg = "video export error,unsupported video format";
                                    Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                                    break;
                                case 4:
                                    result = -4;
                                    ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, 1);
                                    errorMsg = "video export error,unsupported video format";
                                    break;
                                case 5:
                                    result = -4;
                                    ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                                    errorMsg = "video export error,unsupported video format";
                                    break;
                                case 6:
                                    result = -2;
                                    ToastHelperV2.showResId(R.string.too_big_video);
                                    errorMsg = "video export error, video is too big";
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (result != 1) {
                        ThirdPartUtil.returnToThirdPartApp(this, outputDir + File.separator + outputFileName, result, errorMsg);
                        finish();
                        ThirdPartUtil.clearPendingBundle(appContext);
                    }
                    if (this.mediaDatabase.getClipArray().size() > 0) {
                        return true;
                    }
                    return checkLicense();
                }
                return checkLicense();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (action.equals(Intent.ACTION_SEND) || action.equals("android.intent.action.SEND_MULTIPLE") || action.equals(Intent.ACTION_EDIT)) {
            List<Uri> arrayList;
            if (action.equals(Intent.ACTION_SEND)) {
                Logger.logInfo("tlq", "EDITOR_ACTIVITY_ACTION_SEND_ALL");
            } else {
                Logger.logInfo("tlq", "EDITOR_ACTIVITY_ACTION_EDIT");
            }
            b = intent.getExtras();
            if (b != null && b.containsKey("android.intent.extra.STREAM")) {
                try {
                    arrayList = new ArrayList();
                    if (action.equals("android.intent.action.SEND_MULTIPLE")) {
                        Logger.logInfo("tlq", "EDITOR_ACTIVITY_ACTION_SEND_MULTIPLE");
                        arrayList = b.getParcelableArrayList("android.intent.extra.STREAM");
                    } else {
                        Logger.logInfo("tlq", "EDITOR_ACTIVITY_ACTION_SEND");
                        Uri uri = (Uri) b.getParcelable("android.intent.extra.STREAM");
                        if (uri != null) {
                            arrayList.add(uri);
                        }
                    }
                    if (arrayList == null || arrayList.size() == 0) {
                        return checkLicense();
                    }
                    String mImgsDir = StoragePaths.getOutputDir(3);
                    String mImgsTempDir = VideoEditorApplication.getTempDir();
                    File file = new File(mImgsDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    this.mediaDatabase = new MediaDatabase(mImgsDir, mImgsTempDir);
                    for (Uri mUri : arrayList) {
                        path = FileUtil.getPathFromUri(appContext, mUri);
                        Logger.logInfo("EditorActivity", "sendPath-->" + path);
                        if (path == null) {
                            Logger.logWarn("EditorActivity", "intent.getDataString is null!222");
                            if (mUri.toString().contains("file://")) {
                                path = mUri.getPath();
                            } else if (mUri.toString().contains("content://")) {
                                path = mUri.getPath();
                                if (path != null) {
                                    path = FileUtil.getContentPath(this, mUri);
                                }
                            }
                            if (path == null) {
                                continue;
                            }
                        }
                        if (FileUtil.isBlockedPath(appContext, path, false)) {
                            return checkLicense();
                        }
                        switch (this.mediaDatabase.addClip(path, this.loadType, true)) {
                            case 1:
                                ToastHelperV2.showResId(R.string.too_big_video);
                                break;
                            case 2:
                                ToastHelperV2.showResId(R.string.unregnizeformat);
                                Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                                break;
                            case 3:
                                ToastHelperV2.showResId(R.string.unregnizeformat);
                                Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                                break;
                            case 4:
                                ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, 1);
                                break;
                            case 5:
                                if ("image".equals(this.loadType)) {
                                    ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                                } else if ("video".equals(this.loadType)) {
                                    ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                                }
                                break;
                            case 6:
                                show4kProDialog();
                                return false;
                            default:
                                break;
                        }
                    }
                    if (this.mediaDatabase.getClipArray().size() > 0) {
                        return true;
                    }
                    return checkLicense();
                } catch (Exception e3) {
                    Logger.logWarn("EditorActivity", e3.toString());
                }
            } else if (b == null || !b.containsKey("android.intent.extra.TEXT")) {
                if (intent.getData() != null && intent.getData().getPath() != null) {
                    path = FileUtil.resolvePath(appContext, intent.getData());
                    if (path == null) {
                        return checkLicense();
                    }
                    String mImgsDir = StoragePaths.getOutputDir(3);
                    String mImgsTempDir = VideoEditorApplication.getTempDir();
                    File file = new File(mImgsDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    this.mediaDatabase = new MediaDatabase(mImgsDir, mImgsTempDir);
                    if (FileUtil.isBlockedPath(appContext, path, false)) {
                        return checkLicense();
                    }
                    switch (this.mediaDatabase.addClip(path, this.loadType, true)) {
                        case 0:
                            return true;
                        case 1:
                            ToastHelperV2.showResId(R.string.too_big_video);
                            return checkLicense();
                        case 2:
                            ToastHelperV2.showResId(R.string.unregnizeformat);
                            Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                            return checkLicense();
                        case 3:
                            ToastHelperV2.showResId(R.string.unregnizeformat);
                            Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                            return checkLicense();
                        case 4:
                            ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, 1);
                            return checkLicense();
                        case 5:
                            if ("image".equals(this.loadType)) {
                                ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                            } else if ("video".equals(this.loadType)) {
                                ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                            }
                            return checkLicense();
                        case 6:
                            show4kProDialog();
                            return false;
                        default:
                            break;
                    }
                }
            }
        } else if (action.equals(Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            if (data == null) {
                return checkLicense();
            }
            Logger.logInfo("tlq", "EDITOR_ACTIVITY_ACTION_VIEW");
            path = FileUtil.resolvePath(appContext, data);
            if (path == null) {
                Logger.logWarn("EditorActivity", "intent.getDataString is null!222");
                if (data.toString().contains("file://")) {
                    path = data.getPath();
                } else if (data.toString().contains("content://")) {
                    path = data.getPath();
                    if (path != null) {
                        path = FileUtil.getContentPath(this, data);
                    }
                }
                if (path == null) {
                    return checkLicense();
                }
            }
            String mImgsDir = StoragePaths.getOutputDir(3);
            String mImgsTempDir = VideoEditorApplication.getTempDir();
            File file = new File(mImgsDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            this.mediaDatabase = new MediaDatabase(mImgsDir, mImgsTempDir);
            if (FileUtil.isBlockedPath(appContext, path, false)) {
                return checkLicense();
            }
            switch (this.mediaDatabase.addClip(path, this.loadType, true)) {
                case 0:
                    return true;
                case 1:
                    ToastHelperV2.showResId(R.string.too_big_video);
                    return checkLicense();
                case 2:
                    ToastHelperV2.showResId(R.string.unregnizeformat);
                    Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                    return checkLicense();
                case 3:
                    ToastHelperV2.showResId(R.string.unregnizeformat);
                    Logger.logInfo("tlq", "NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
                    return checkLicense();
                case 4:
                    ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit, -1, 1);
                    return checkLicense();
                case 5:
                    if ("image".equals(this.loadType)) {
                        ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                    } else if ("video".equals(this.loadType)) {
                        ToastHelperV2.showResIdWithDuration(R.string.add_video_format, -1, 1);
                    }
                    return checkLicense();
                case 6:
                    show4kProDialog();
                    return false;
                default:
                    break;
            }
        }
        ToastHelperV2.showWithDuration(getResources().getString(R.string.unvailable_video), -1, 1);
        return checkLicense();
    }


    private class EditorEventListener implements MessageListener {
        @Override
        public void onMessage(MessageEnvelope messageEnvelope) {
            switch (messageEnvelope.getKey()) {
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
}
