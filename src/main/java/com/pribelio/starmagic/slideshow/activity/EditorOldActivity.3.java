/*
 * Sets up the slideshow editor screen from whichever source launched it: a saved draft, a
 * serialized media database, or an outside intent. onCreate first checks storage permission and
 * resets shared application and effect state. It then takes the media database from a draft or
 * intent extra, and only if both are absent asks loadFromIntent to build one from the intent
 * action. Once a database exists, onCreate maps its background mode onto the static FxConfig
 * fields, builds the UI, selects the first clip and applies the ad policy. Helpers that fail to
 * load media return through quitEditor, so onCreate skips the layout and the activity is closed.
 */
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
import android.widget.SeekBar;

import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.ThirdPartUtil;
import com.pribelio.starmagic.materialdownload.MaterialDownloadListener;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.MSeekbarNew;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.AdPolicy;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.PermissionUtils;
import com.pribelio.starmagic.util.SystemRuntimeInfo;
import com.xvideostudio.videoeditor.activity.Tools;
import hl.productor.fxlib.FxConfig;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import org.xvideo.videoeditor.database.FxTitleEntity;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.draft.DraftBoxEntity;

/**
 * 视频编辑界面
 */
public class EditorOldActivity extends BaseActivity implements View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener,MaterialDownloadListener {

	/**
	 * Static handles that other code can reach while this screen lives; instance and appContext
	 * are set in onCreate only after the permission check passes.
	 */
	public static EditorOldActivity instance;
	public static Context appContext;

	/**
	 * String resource ids for the music choice list: a local preload entry and an entry for no
	 * effect.
	 */
	public static int[] musicOptionTitleIds = {R.string.music_preload_loacal,
			R.string.effectnone};

	/**
	 * Holds the original launch intent when onCreate redirects to the splash screen for lack of
	 * storage permission.
	 */
	public static Intent launchIntent = null;
	private Handler uiHandler;
	private String oneClipPath;
	/**
	 * 视频编辑对象
	 */
	private MediaDatabase mediaDatabase;
	/**
	 * 选中的Clip
	 */
	private MediaClip currentClip;
	/**
	 * Read from the contest_id extra, defaulting to 0.
	 */
	private int contestId;

	private MSeekbarNew timelineSeekBar;
	private Button mSaveBtn;

	/**
	 * Set from the is_from_editor_choose extra; when true, onCreate copies the global background
	 * mode into the database instead of reading it from the database.
	 */
	private boolean fromEditorChoose;
	private boolean clipDeleted;
	
	
	/**
	 * Load type of the media, taken from the database's load_type, the load_type extra, or forced
	 * to "image/video" by loadFromIntent.
	 */
	private String mediaType;
	
	public static int screenWidth;
	
	private boolean initialized;

	/**
	 * Full wake lock, only created in onCreate; it stays null if the power service is unavailable.
	 */
	private PowerManager.WakeLock wakeLock;

	float touchStartX;
	float touchStartY;
	SeekBar seekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears any bundle left by an earlier third-party request; loadFromIntent sets it again
		// only for the third-party edit action.
		VideoEditorApplication.getInstance().thirdPartBundle = null;
		// Without write storage permission the intent is kept in launchIntent, the splash screen
		// is started and this activity finishes, so none of the setup below runs.
		if(!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			launchIntent = getIntent();
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		Logger.logInfo("TimeTag", "EditorActivity.onCreate begin");
		instance = this;
		VideoEditorApplication app = VideoEditorApplication.getInstance();
		// Application editor state is reset and initialised before any clip or draft is read.
		app.resetEditorState();
		app.initEditorEnvironment();
		VideoEditorApplication.getInstance().initStaticResources();
		SystemRuntimeInfo.logMemoryInfo("EditorActivity onCreate before:");
		initialized = true;
		uiHandler = new Handler();

		FxTitleEntity.getFxTitleEntityInstance().resetState();

		boolean isEditDraft = false;
		// A draft entity in the intent marks this as a draft edit; its media database then wins
		// over the serializableImgData extra read further down.
		VideoEditorApplication.getInstance().getDraftBoxHandler().reset();
		if (getIntent() != null) {
			Serializable obj = getIntent().getSerializableExtra("draftboxentity");
			if (obj != null) {
				DraftBoxEntity _drafEntity = (DraftBoxEntity) obj;
				if (_drafEntity != null) {
					isEditDraft = true;
					VideoEditorApplication.getInstance().getDraftBoxHandler().setDraftBoxEntity(_drafEntity);
					mediaDatabase = _drafEntity.getMediaDatabase();
				}
			}
		}
		PowerManager pm = ((PowerManager) this.getSystemService(Context.POWER_SERVICE));
		if (pm != null) {
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "videoshow");
		}
		Tools.prepare();
		appContext = this;
		// 判断进入EditorActivity是否只需要传递进来一张图片
		String one_clip = getIntent().getStringExtra(("isone_clip"));
		Logger.logInfo("cxs", "one_clip=" + one_clip);
		if (!TextUtils.isEmpty(one_clip)) {
			oneClipPath = one_clip;
		}
		// 获取活动的contest_id
		contestId = getIntent().getIntExtra("contest_id", 0);
		// 获取要应用的主题ID
		applyThemeId = getIntent().getIntExtra("apply_new_theme_id", 0);
		currentFilePath = getIntent().getStringExtra("name");
		lastIndex = getIntent().getIntExtra("ordinal", 0);

		// Only used when no draft supplied a database.
		if (mediaDatabase == null) {
			mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");
		}
		// A non-empty load_type on the database overrides the load_type extra.
		if (mediaDatabase != null && !TextUtils.isEmpty(mediaDatabase.load_type)) {
			mediaType = mediaDatabase.load_type;
		} else {
			mediaType = getIntent().getStringExtra("load_type");
		}
		fromEditorChoose = getIntent().getBooleanExtra("is_from_editor_choose", false);
		clipDeleted = getIntent().getBooleanExtra("isClipDel", false);
		// Short-circuit: loadFromIntent runs only when no database came from a draft or extra. If
		// it returns false, no layout is set and the rest of the setup is skipped.
		if (mediaDatabase != null || loadFromIntent()) {
			setContentView(R.layout.editor_activity_new);
			if (mediaDatabase == null) {
				// No database at this point leaves mode 2 with its fixed default constant in the
				// global effect config.
				FxConfig.sampleCount = 2;
				FxConfig.defaultIndex = 0xff000000;
			} else {
				if (fromEditorChoose) {
					// Coming from the editor chooser, the current global mode is written into the
					// database rather than read from it.
					mediaDatabase.background_color = FxConfig.sampleCount;
				} else if (mediaDatabase.background_color == 0) {
					// A database background_color of 0 is treated as unset and replaced by mode 2
					// in both the database and the global config.
					mediaDatabase.background_color = 2;
					FxConfig.sampleCount = 2;
				} else {
					FxConfig.sampleCount = mediaDatabase.background_color;
				}

				// Modes 1 to 3 each use a fixed constant, and mode 3 alone sets
				// backgroundModeFlag. Any other value indexes the application's background colour
				// list at mode minus 4, so mode 5 reads entry 1.
				if (FxConfig.sampleCount == 1) {
					FxConfig.defaultIndex = 0xffffffff;
					FxConfig.backgroundModeFlag = false;
				} else if (FxConfig.sampleCount == 2) {
					FxConfig.defaultIndex = 0xff000000;
					FxConfig.backgroundModeFlag = false;
				} else if (FxConfig.sampleCount == 3) {
					FxConfig.defaultIndex = 0xff000000;
					FxConfig.backgroundModeFlag = true;
				} else {
					FxConfig.defaultIndex = getResources().getColor(
							VideoEditorApplication.getInstance().getBackgroundColorList().get(FxConfig.sampleCount - 4).colorResId);
					FxConfig.backgroundModeFlag = false;
				}
			}
			// A positive apply_new_theme_id extra triggers the theme music before init builds the
			// views.
			if (applyThemeId > 0) {
				applyThemeMusic(applyThemeId);
			}
			init();
			showClipSourcePopup();
			// Ensures the output directory for index 3 exists before editing starts.
			String path = StoragePaths.getDirPath(3);
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The seek bar receives the clip list and the first clip becomes the current one.
			if (mediaDatabase != null) {
				timelineSeekBar.setList(mediaDatabase);
				mediaDatabase.setCurrentClip(0);
				currentClip = mediaDatabase.getCurrentClip();
			}
			// Static preview size is reset to 0 on every creation.
			previewWidth = 0;
			previewHeight = 0;

			SystemRuntimeInfo.logMemoryInfo("EditorActivity onCreate after:");
			// Tabs 2, 1 and 3 are selected with false before tab 0 is selected with true, so tab 0
			// is the one selected last.
			selectTab3(2, false);
			selectTab3(1, false);
			selectTab3(3, false);
			selectTab3(0, true);
			// When ads are not allowed, both ad flags are cleared and the save button hidden.
			// Otherwise adShowMode picks the flag: 0 keeps the button, while 1 or any other value
			// hides it.
			if (!AdPolicy.isAdAllowed(appContext)) {
				FxConfig.adModeOneActive = false;
				FxConfig.adModeZeroActive = false;
				mSaveBtn.setVisibility(View.GONE);
			} else if (FxConfig.adShowMode == 0) {
				FxConfig.adModeZeroActive = true;
			} else if (FxConfig.adShowMode == 1) {
				FxConfig.adModeOneActive = true;
				mSaveBtn.setVisibility(View.GONE);
			} else {
				mSaveBtn.setVisibility(View.GONE);
			}
			ClipStats.reset();
			// A new session is saved as a draft right away; a reopened draft is not saved again
			// here.
			if (!isEditDraft && mediaDatabase != null) {
				// 成功进入编辑界面后立刻保存草稿
				saveDraftAsync();
			}
			Logger.logInfo("TimeTag", "EditorActivity.onCreate end");
		}
	}
	public static int previewWidth = 0;
	public static int previewHeight = 0;
	/**
	 * 根据启动Intent加载要编辑的素材
	 */
	protected boolean loadFromIntent() {

		Intent intent = getIntent();
		mediaType = "image/video";
		// fileScanOpenType 1 takes the database straight from the momentImages extra and applies
		// its theme background, skipping all action handling.
		int type = intent.getIntExtra("fileScanOpenType", 0);
		if (type == 1) {
			mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("momentImages");

			applyThemeBackground(mediaDatabase.getFxThemeU3DEntity());
			return true;
		} else {
			String action = intent.getAction();
			if (action == null) {
				return quitEditor();
			}
			// Engine mode 0 initialises the effect engine before any clip is added.
			if (FxConfig.engineMode == 0) {
				((VideoEditorApplication) getApplicationContext()).initFxEngine();
			}
			if (action.equals("com.pribelio.starmagic.param.action.THIRD_PART_EDIT")) {
				Logger.logInfo("cxs", "THIRD_PART_EDIT_ACTION");
				try {
					Bundle bundle = intent.getBundleExtra("com.pribelio.starmagic.param.data");
					if (bundle == null) {
						return quitEditor();
					}
					bundle.getString("com.pribelio.starmagic.param.back_result_action");
					String backPackageName = bundle.getString("com.pribelio.starmagic.param.package_name");
					ArrayList<String> inputFilesPath = bundle.getStringArrayList("com.pribelio.starmagic.param.input_files_path");
					String outputDirPath = bundle.getString("com.pribelio.starmagic.param.output_dir_path");
					String outputFileName = bundle.getString("com.pribelio.starmagic.param.output_file_name");
					String tempDirPath = bundle.getString("com.pribelio.starmagic.param.temp_dir_path");
					bundle.getBundle("com.pribelio.starmagic.param.reback_extra_bundle");
					// The package check only adds a log entry; it changes no behaviour.
					if (backPackageName != null && backPackageName.equalsIgnoreCase("com.thinkyeah.galleryvault")) {
						Logger.logInfo("cxs", "GALLERYVAULT_THIRD_PART_EDIT_ACTION");
					}
					if (inputFilesPath == null || inputFilesPath.size() == 0) {
						return quitEditor();
					}
					String dirPath;
					// Without an output directory the default directory for index 3 is used. A
					// given directory passes through checkDirPath, and if the checked path
					// differs, the bundle is updated so the stored request carries the adjusted
					// path.
					if (outputDirPath == null) {
						dirPath = StoragePaths.getDirPath(3);
					} else {
						dirPath = FileUtil.checkDirPath(outputDirPath);
						if (dirPath != null && !dirPath.equalsIgnoreCase(outputDirPath)) {
							bundle.putString("com.pribelio.starmagic.param.output_dir_path", dirPath);
						}
					}
					FileUtil.makeDirs(dirPath);
					String tempPath = tempDirPath;
					if (tempPath == null) {
						tempPath = StoragePaths.getTempDirPath();
					}
					FileUtil.makeDirs(tempPath);
					mediaDatabase = new MediaDatabase(dirPath, tempPath);
					VideoEditorApplication.getInstance().thirdPartBundle = bundle;
					mediaType = "image/video";
					int resultCode = 1;
					String error_msg = "video export ok";
					// Null or missing paths are skipped, but any restricted path aborts the whole
					// import.
					for (String inputPath : inputFilesPath) {
						Logger.logInfo("EditorActivity", "inputPath:" + inputPath);
						if (inputPath == null) {
							continue;
						}
						if (!FileUtil.isFileExist(inputPath)) {
							continue;
						}

						if (FileUtil.isRestrictedPath(appContext,
								inputPath, false)) {
							return quitEditor();
						}
						// Each failing clip overwrites resultCode and error_msg, so the last
						// failure is reported. For example, a too-big clip (-2) followed by an
						// unsupported one (-4) reports -4.
						switch (mediaDatabase.addClip(inputPath, mediaType,
								true)) {
						case 0:
							break;
						case 1:
							ToastHelperV2.showResId(R.string.too_big_video);
							resultCode = -2;
							error_msg = "video export error, video is too big";
							break;
						case 2:
							ToastHelperV2.showResId(R.string.unregnizeformat);
							resultCode = -4;
							error_msg = "video export error,unsupported video format";
							Logger.logInfo("cxs",
									"NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
							break;
						case 3:
							ToastHelperV2.showResId(R.string.unregnizeformat);
							resultCode = -4;
							error_msg = "video export error,unsupported video format";
							Logger.logInfo("cxs",
									"NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
							break;
						case 4:
							resultCode = -4;
							error_msg = "video export error,unsupported video format";
							ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit,
									-1, 1);
							break;
						case 5:
							ToastHelperV2.showResIdWithDuration(
									R.string.add_video_format,
									-1, 1);
							resultCode = -4;
							error_msg = "video export error,unsupported video format";
							break;
						case 6:
							ToastHelperV2.showResId(R.string.too_big_video);
							resultCode = -2;
							error_msg = "video export error, video is too big";
							break;
						default:
							break;
						}
					}
					// On any failure the output path and code are returned to the calling app and
					// the activity finishes, yet the clip count below still decides the return
					// value.
					if (resultCode != 1) {
						String videoPath = dirPath + File.separator + outputFileName;
						ThirdPartUtil.returnToThirdPartApp(EditorOldActivity.this, videoPath, resultCode,
								error_msg);
						finish();
						ThirdPartUtil.clearPendingBundle(appContext);
					}
					if (mediaDatabase.getClipArray().size() > 0) {
						return true;
					} else {
						return quitEditor();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals(Intent.ACTION_SEND)
					|| action.equals(Intent.ACTION_SEND_MULTIPLE)
					|| action.equals(Intent.ACTION_EDIT)) {

				if (action.equals(Intent.ACTION_SEND)) {
					Logger.logInfo("cxs", "EDITOR_ACTIVITY_ACTION_SEND_ALL");
				} else {
					Logger.logInfo("cxs", "EDITOR_ACTIVITY_ACTION_EDIT");
				}
				// 得到参数
				Bundle bundle = intent.getExtras();
				// Shared content is read from EXTRA_STREAM: a list for SEND_MULTIPLE, or a single
				// Uri otherwise.
				if (bundle != null
						&& bundle.containsKey(Intent.EXTRA_STREAM)) {
					try {
						ArrayList<Uri> uris = new ArrayList<Uri>();
						if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
							Logger.logInfo("cxs",
									"EDITOR_ACTIVITY_ACTION_SEND_MULTIPLE");
							uris = bundle
									.getParcelableArrayList(Intent.EXTRA_STREAM);
						} else {
							Logger.logInfo("cxs", "EDITOR_ACTIVITY_ACTION_SEND");
							Uri data = (Uri) bundle
									.getParcelable(Intent.EXTRA_STREAM);
							if (data != null) {
								uris.add(data);
							}
						}
						// getParcelableArrayList can return null, so null and empty lists both
						// close the editor.
						if (uris == null || uris.size() == 0) {
							return quitEditor();
						}

						String localTempPath = StoragePaths.getDirPath(3);
						String localTempVideoPath = VideoEditorApplication.getTempVideoPath();
						File file = new File(localTempPath);
						if (!file.exists()) {
							file.mkdirs();
						}
						mediaDatabase = new MediaDatabase(
								localTempPath, localTempVideoPath);
						for (Uri uriClip : uris) {
							String sendPath = FileUtil.getPathFromStreamUri(appContext, uriClip);
							Logger.logInfo("EditorActivity", "sendPath-->" + sendPath);
							if (sendPath == null) {
								Logger.logWarn("EditorActivity",
										"intent.getDataString is null!222");
								if (uriClip.toString().contains("file://")) {
									sendPath = uriClip.getPath();
								}
								if (sendPath == null) {
									continue;
								}
							}
							if (FileUtil.isRestrictedPath(appContext,
									sendPath, false)) {
								return quitEditor();
							}
							// For shared streams, failed clips only show a toast and the loop goes
							// on, except code 6, which shows the upgrade dialog and returns false
							// without calling quitEditor.
							switch (mediaDatabase
									.addClip(sendPath, mediaType, true)) {
							case 1:
								ToastHelperV2.showResId(R.string.too_big_video);
								break;
							case 2:
								ToastHelperV2.showResId(R.string.unregnizeformat);
								Logger.logInfo("cxs",
										"NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
								break;
							case 3:
								ToastHelperV2.showResId(R.string.unregnizeformat);
								Logger.logInfo("cxs",
										"NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
								break;
							case 4:
								ToastHelperV2.showResIdWithDuration(
										R.string.exceed_cliplimit,
										-1, 1);
								break;
							case 5:
								if ("image".equals(mediaType)) {
									ToastHelperV2.showResIdWithDuration(R.string.add_video_format,
										-1, 1);
								} else if ("video".equals(mediaType)) {
									ToastHelperV2.showResIdWithDuration(R.string.add_video_format,
										-1, 1);
								}
								break;
						   case 6:
							   show4kUpgradeDialog();
							   return false;
							default:
								break;
							}
						}
						// Succeeds if at least one shared clip was added.
						if (mediaDatabase.getClipArray().size() > 0) {
							return true;
						} else {
							return quitEditor();
						}
					} catch (Exception e) {
						Logger.logWarn("EditorActivity", e.toString());
					}
				} else if ((bundle == null || !bundle.containsKey(Intent.EXTRA_TEXT))
						&& intent.getData() != null
						&& intent.getData().getPath() != null) {
					String path = FileUtil.getPathFromUri(appContext,
							intent.getData());
					if (path == null) {
						return quitEditor();
					}
					String localTempPath = StoragePaths.getDirPath(3);
					String localTempVideoPath = VideoEditorApplication.getTempVideoPath();
					File file = new File(localTempPath);
					if (!file.exists()) {
						file.mkdirs();
					}
					mediaDatabase = new MediaDatabase(
							localTempPath, localTempVideoPath);
					if (FileUtil.isRestrictedPath(appContext,
							path, false)) {
						return quitEditor();
					}
					// Single-file import: code 0 succeeds, code 6 shows the upgrade dialog and
					// returns false, and any other listed failure closes the editor after its
					// toast.
					switch (mediaDatabase.addClip(path, mediaType,
							true)) {
					case 0:
						return true;
					case 1:
						ToastHelperV2.showResId(R.string.too_big_video);
						return quitEditor();

					case 2:
						ToastHelperV2.showResId(R.string.unregnizeformat);
						Logger.logInfo("cxs",
								"NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
						return quitEditor();

					case 3:
						ToastHelperV2.showResId(R.string.unregnizeformat);
						Logger.logInfo("cxs",
								"NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
						return quitEditor();

					case 4:
						ToastHelperV2.showResIdWithDuration(
								R.string.exceed_cliplimit,
								-1, 1);
						return quitEditor();
					case 5:
						if ("image".equals(mediaType)) {
							ToastHelperV2.showResIdWithDuration(R.string.add_video_format,
								-1, 1);
						} else if ("video".equals(mediaType)) {
							ToastHelperV2.showResIdWithDuration(R.string.add_video_format,
									-1, 1);
						}
						return quitEditor();
					case 6:
						show4kUpgradeDialog();
						return false;
					default:
						break;
					}
				}
			} else if (action.equals(Intent.ACTION_VIEW)) {
				Uri uri = intent.getData();
				if (uri == null) {
					return quitEditor();
				}
				Logger.logInfo("cxs", "EDITOR_ACTIVITY_ACTION_VIEW");
				String path = FileUtil.getPathFromUri(appContext,
						uri);
				if (path == null) {
					Logger.logWarn("EditorActivity", "intent.getDataString is null!222");
					if (path == null && uri.toString().contains("file://")) {
						path = uri.getPath();
					}
					if (path == null) {
						return quitEditor();
					}
				}
				String localTempPath = StoragePaths.getDirPath(3);
				String localTempVideoPath = VideoEditorApplication.getTempVideoPath();
				File file = new File(localTempPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				mediaDatabase = new MediaDatabase(localTempPath,
						localTempVideoPath);
				if (FileUtil.isRestrictedPath(appContext,
						path, false)) {
					return quitEditor();
				}
				// Return codes are handled the same way as in the single-file edit branch above.
				switch (mediaDatabase.addClip(path, mediaType, true)) {
				case 0:
					return true;
				case 1:
					ToastHelperV2.showResId(R.string.too_big_video);
					return quitEditor();

				case 2:
					ToastHelperV2.showResId(R.string.unregnizeformat);
					Logger.logInfo("cxs",
							"NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
					return quitEditor();

				case 3:
					ToastHelperV2.showResId(R.string.unregnizeformat);
					Logger.logInfo("cxs",
							"NOT_SUPPORTED_FORMAT_VIA_OUT_ACTIVITY");
					return quitEditor();

				case 4:
					ToastHelperV2.showResIdWithDuration(R.string.exceed_cliplimit,
							-1, 1);
					return quitEditor();
				case 5:
					if ("image".equals(mediaType)) {
						ToastHelperV2.showResIdWithDuration(R.string.add_video_format,
							-1, 1);
					} else if ("video".equals(mediaType)) {
						ToastHelperV2.showResIdWithDuration(R.string.add_video_format,
							-1, 1);
					}
					return quitEditor();
				 case 6:
					 show4kUpgradeDialog();
					 return false;
				 default:
					 break;
				}
			}
		}
		// Reached when no branch returned: an unknown action, an edit intent with neither stream
		// nor usable data, or an exception in the third-party or stream branch.
		ToastHelperV2.showWithDuration(getResources().getString(R.string.unvailable_video), -1, 1);
		return quitEditor();
	}

	/**
	 * Always returns false after closing the activity through the application, so callers can
	 * write return quitEditor().
	 */
	private boolean quitEditor() {
		VideoEditorApplication.closeActivity(this);
		return false;
	}

	private String currentFilePath;
	private int lastIndex;
	/**
	 * Read from apply_new_theme_id; a value above 0 makes onCreate apply that theme's music.
	 */
	private int applyThemeId;

	/**
	 * Refreshes the theme adapter for message keys 6 to 9 and ignores all other keys.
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

}
