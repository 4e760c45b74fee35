package com.pribelio.starmagic.slideshow.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.freevideomaker.http.request.RequestCallback;
import com.pribelio.starmagic.AdUtils;
import com.pribelio.starmagic.BackgroundColors;
import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.ClipTimeline;
import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import com.pribelio.starmagic.clip.ThirdPartUtil;
import com.pribelio.starmagic.bean.DimensionInfo;
import com.pribelio.starmagic.filter.FxManager;
import com.pribelio.starmagic.filter.MaterialResource;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.image.ImageLoader;
import com.pribelio.starmagic.o.MessageBus;
import com.pribelio.starmagic.o.MessageEnvelope;
import com.pribelio.starmagic.o.MessageListener;
import com.pribelio.starmagic.media.MediaScanner;
import com.pribelio.starmagic.service.FxBgExportService;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ProgressWheel;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.tool.ShareHelper;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.AdPolicy;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.DialogUtils;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.NumberUtil;
import com.pribelio.starmagic.util.PermissionUtils;
import com.pribelio.starmagic.util.TimeUtil;
import com.pribelio.starmagic.view.RobotoBoldTextView;
import com.xvideostudio.videoeditor.activity.Tools;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.FxRenderer;
import hl.productor.fxlib.MediaPin;
import hl.productor.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.FxStickerEntity;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SerializeEditData;
import org.xvideo.videoeditor.database.SoundEntity;
import org.xvideo.videoeditor.database.TextEntity;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * Implements RequestCallback only through an empty onThemesResult. All export and share behaviour
 * lives in the lifecycle methods and the private helpers below.
 */
@SuppressWarnings("deprecation")
public class ShareActivity extends BaseActivity implements RequestCallback {
	/**
	 * Points at the live screen from onCreate onward. It is cleared by finish and by the back path
	 * that calls super.finish directly, so it is null once either path has run. onCreate sets it
	 * before the shareState check, so an early finish clears it too.
	 */
	public static ShareActivity instance;
	public static boolean enableAds = false;
	/**
	 * Reset to false in every onCreate. It is set to true only when back is pressed after a type 1
	 * export with an editor extra, right before the screen closes without closing the trim
	 * screens.
	 */
	public static boolean returnToEditor = false;
	/**
	 * Written by reportExportStats: true when the exported project's sound list has at least one
	 * entry, false when it is null or empty.
	 */
	public static boolean hasMusic = false;
	/**
	 * Static, so it is shared by every instance. messageHandler cancels and clears it when it is
	 * still showing.
	 */
	static Dialog adsDialog = null;
	private Context activityContext;
	private ImageView previewButton;
	private LinearLayout shareRootLayout;
	private RelativeLayout shareVideoLayout;
	private RelativeLayout sharePlayLayout;
	private ImageView musicPlayButton;
	private ImageView videoFrame;
	private PackageManager packageManager;
	private LayoutInflater layoutInflater;
	private View contentView;
	private String language;
	private TextView timeSizeText;
	private RelativeLayout saveToStudioButton;
	private RelativeLayout saveToStudioLayout;
	private DisplayMetrics displayMetrics;
	/**
	 * Path of the exported file. initData takes it from the "path" extra, and a Tools completion
	 * callback replaces it with the callback's path. The preview click, every share branch, the
	 * back path and the hide-video action all read it.
	 */
	String outputPath;
	/**
	 * Time of the last accepted click, in milliseconds. isDoubleClick updates it only for accepted
	 * clicks.
	 */
	private long lastClickTime;
	private View footerView;
	private TextView footerMoreText;
	private ProgressWheel progressWheel;
	private ImageLoader mediaLoader;
	private int screenWidth;
	private int screenHeight;
	private MediaDatabase mediaDatabase;
	private int glViewWidth;
	private int glViewHeight;
	private String videoLength;
	/**
	 * Starts from the "isClip1080p" extra and is overwritten by computeVideoSize when the tag is
	 * 3. It gates the 1080p entry in the quality dialog and keeps quality 3 in exportVideo.
	 */
	private boolean isClip1080p;
	private RelativeLayout youtubeUploadLayout;
	private Toolbar toolbar;
	private LinearLayout bannerAdLayout;
	private ScrollView videoPathScrollView;
	private ScrollView scrollView;
	private LinearLayout exportLayout;
	Tools exportTools;
	private Handler handler = new Handler();
	private String videoName = "";
	/**
	 * Passed together with the name to addExportedVideo and forwarded to each export screen and
	 * the service.
	 */
	private int ordinal = 0;
	/**
	 * Screen mode from the "tag" extra, default 1. Tags 1 and 4 show a finished file with share
	 * options. Other tags show the save button and normally start an export at once, and tag 3
	 * also recomputes the GL view size. A successful Tools export switches the tag to 1.
	 */
	int shareTag = 0;
	boolean isDraft = false;
	/**
	 * Stays -1 when "exporttype" is absent, which makes both Tools export methods hide their
	 * layout instead of exporting. Values 0 to 4 choose the paths in initData, exportVideo and
	 * onBackPressed. A non-numeric extra makes Integer.valueOf throw in onCreate.
	 */
	private int exportType = -1;
	/**
	 * These three are never null after onCreate: missing extras become empty strings, so the
	 * equals and isEmpty checks elsewhere never meet null.
	 */
	private String editorType = "";
	private String editorTypeExtra = "";
	private String extraType = "";
	String instagramUrl = VideoEditorApplication.storeUrlPrefix + "apps/details?id=com.instagram.android";
	String youtubeUrl = VideoEditorApplication.storeUrlPrefix + "apps/details?id=com.google.android.youtube";
	String facebookUrl = VideoEditorApplication.storeUrlPrefix + "apps/details?id=com.facebook.katana";
	String whatsappUrl = VideoEditorApplication.storeUrlPrefix + "apps/details?id=com.whatsapp";
	String lineUrl = VideoEditorApplication.storeUrlPrefix + "apps/details?id=jp.naver.line.android";
	String weixinUrl = "http://weixin.qq.com/";
	String youkuUrl = "http://mobile.youku.com/index/wireless";
	String weiboUrl = "http://m.weibo.com/web/cellphone.php?topnav=1&wvr=4#android";
	String meituUrl = "http://u.meitu.com/eu2e6rh";
	private MediaScannerConnection mediaScannerConnection = null;
	private File scanFile = null;
	private String scanPath = null;
	private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
	private boolean exportClicked = false;
	/**
	 * Export duration in seconds from the intent. When it is absent, onCreate divides the
	 * project's millisecond total by 1000. checkEnoughSpace multiplies it into the size estimate.
	 */
	private float exportTotalTime = 0.0F;
	private int shareChannel = 0;
	/**
	 * 1 fast, 2 HD and 3 1080p once exportVideo or a dialog click has set it. 0 means no stored
	 * preference and sends exportVideo to the quality dialog. The value is forwarded to the export
	 * screen or service and handed to VideoPlayer in checkEnoughSpace.
	 */
	private int exportVideoQuality = 0;
	private boolean exportedFlag = false;
	/**
	 * Non-null only while the background export service is bound. sendMessageToService drops every
	 * message while it is null.
	 */
	Messenger serviceMessenger = null;
	/**
	 * Decided in onCreate from VideoEditorApplication.freshLaunch. When it is true and ads are
	 * allowed, the China-version path of showExportModeDialog builds the dialog that carries an
	 * ad.
	 */
	private boolean isFirstExport = false;
	/**
	 * Set by initData when it has already started a Tools export, so that the end of onCreate does
	 * not start a second one through exportVideo.
	 */
	private boolean exportStarted = false;

	/**
	 * Registered on the message bus under id 10 in onCreate and removed under the same id in
	 * onDestroy; it only logs.
	 */
	private MessageListener exportListener = new MessageListener() {

		@Override
		public void onMessage(MessageEnvelope msg) {
			Logger.logDebug("myIMsgListener", "ok");

		}
	};
	/**
	 * Message 0 clears enableAds and cancels adsDialog when it is showing; other message codes are
	 * ignored. onCreate also uses this handler to delay the auto-test export.
	 */
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					Logger.logInfo("ADS", "ShareActivity enableAds:" + enableAds);
					if (enableAds) {
						if ((Context) msg.obj != null) {
						}
						enableAds = false;
					}
					if ((adsDialog != null) && (adsDialog.isShowing())) {
						adsDialog.cancel();
						adsDialog = null;
					}
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Registered in onStart for the install action and unregistered in onDestroy inside a try; it
	 * takes no action on receipt.
	 */
	private BroadcastReceiver installReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	Dialog exportBackgroundDialog = null;
	/**
	 * Set when the user chooses the background option in the prompt that checkFloatPermission
	 * shows below API 23.
	 */
	boolean backgroundExport = false;
	/**
	 * Passed to ShareHelper for share channel 16. onShare shows a tip dialog built from two string
	 * resources.
	 */
	private ShareHelper.ShareCallback shareCallback = new ShareHelper.ShareCallback() {
		@Override
		public void onShare() {
			DialogUtils.createTipDialog(activityContext,
					getString(R.string.editor_text_dialog_title),getString(R.string.share_wei_xin_friend_maseege),true,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
		}
	};
	//导出方式选择对话框
	Dialog exportModeDialog = null;
	boolean exitFlag = false;
	/**
	 * Both hold the arguments of the latest showExportModeDialog call.
	 */
	ResolveInfo paramResolveInfo = null;
	int exportMode = 0;
	/**
	 * Used by the bindService call in exportInFullScreenExportActivity. The messenger it stores is
	 * the only way lifecycle and back messages reach the service.
	 */
	private ServiceConnection exportServiceConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceMessenger = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
		}

	};
	/**
	 * Indexed by a text entity's numeric font_type in reportExportInfo. Only indexes from 0 to 8
	 * pick a name; anything else is logged as other.
	 */
	private String[] fontNames = new String[] {"AA_NORMAL","CYILLIC_FONT_LOBSTER","IMPACT",
			"POINTY","HELVETICA_NEUE_LT_PRO_BD",
			"UN_FINISHED","FUTURA_MD_BT",
			"DIDOT","BIRTH_OF_A_HERO"};

	/**
	 * Reads the launch extras, settles the view and export sizes, and decides whether to export.
	 * The order matters: mediaDatabase is read before computeVideoSize runs for tag 3, instance is
	 * set before the shareState check so that finish can clear it, and initViews runs before
	 * initData because initData writes into the views that initViews looked up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logError("PPPPP", "ShareActivity.onCreate() is called~  savedInstanceState:"+savedInstanceState);
		super.onCreate(savedInstanceState);
		mediaLoader = new ImageLoader(this);
		// Clears the background-export flag, so sendMessageToService stays quiet until onStop
		// raises it again.
		FxRenderer.bkExporting = false;
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = layoutInflater.inflate(R.layout.listview_footer, null);
		footerMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
		progressWheel = (ProgressWheel) footerView.findViewById(R.id.progress_wheel);
		displayMetrics = new DisplayMetrics();
		displayMetrics = getResources().getDisplayMetrics();
		contentView = layoutInflater.inflate(R.layout.share_activity, null);
		setContentView(contentView);
		// May be null. checkFloatPermission closes the screen when it is null or holds no image or
		// video clip, and computeVideoSize and initData check it before use.
		mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");

		DisplayMetrics dm1 = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm1);
		screenWidth = dm1.widthPixels;
		screenHeight = dm1.heightPixels;

		Intent intent = getIntent();
		// Without these extras the GL view takes the full screen size measured just above.
		glViewWidth = intent.getIntExtra("glViewWidth", screenWidth);
		glViewHeight = intent.getIntExtra("glViewHeight", screenHeight);

		shareTag = intent.getIntExtra("tag", 1);
		// For tag 3 the GL view size is replaced by the computed output size. Element 0 of the
		// result is the clip type and is not used here. Example: mode 1 on a 1080-wide screen
		// gives 1080 x 1080.
		if(shareTag == 3){
			int[] videoDimension = computeVideoSize();
			//视频宽高比，
			glViewWidth = videoDimension[1];
			glViewHeight = videoDimension[2];
		}

		videoLength = intent.getStringExtra("videoLength");
		exportTotalTime = intent.getFloatExtra("exportVideoTotalTime", 0);
		// Fallback when no duration was passed. Example: a 12,500 ms project gives 12.5 seconds.
		if(exportTotalTime==0 && mediaDatabase!=null){
			exportTotalTime = mediaDatabase.getTotalDuration()/1000f;
		}
		shareChannel  = intent.getIntExtra("shareChannel", 0);
		isClip1080p = intent.getBooleanExtra("isClip1080p", false);
		Tools.init();
		activityContext = this;
		instance = this;
		// Clears the running flag that onBackPressed checks, so this new screen does not forward
		// back presses to a service that was started by an earlier export.
		FxBgExportService.isExportRunning = false;
		returnToEditor = false;
		packageManager = getPackageManager();
		// Any non-zero share state closes the screen before views are built. initData sets it to 1
		// after starting a direct export; the export screens reset it to 0 before opening this one.
		if(VideoEditorApplication.shareState != 0){
			finish();
			return;
		}
		language = DeviceUtil.getLocaleStringOf(activityContext);
		String exportTypeStr = getIntent().getStringExtra("exporttype");

		if(exportTypeStr != null){
			// Integer.valueOf parses the string extra; when the extra is absent, exportType stays
			// -1.
			exportType = Integer.valueOf(exportTypeStr);
		}
		editorType =  getIntent().getStringExtra("editorType");
		if(editorType == null){
			editorType = "";
		}
		editorTypeExtra = getIntent().getStringExtra("editor_type");
		if(editorTypeExtra == null){
			editorTypeExtra = "";
		}
		Logger.logDebug("PPPPP","editorType:"+editorType);
		// freshLaunch is a one-shot flag. The first ShareActivity after it gets isFirstExport
		// false and clears the flag, and every later one gets true.
		if (VideoEditorApplication.freshLaunch) {
			isFirstExport = false;
			VideoEditorApplication.freshLaunch = false;
		} else {
			isFirstExport = true;
		}
		exportStarted = false;
		initViews();
		initData();
		MessageBus.getInstance().addListener(10, exportListener);
		VideoEditorApplication.getInstance().initPaths();
		// In auto-test mode a save export is triggered 200 ms after creation through
		// messageHandler, in addition to the automatic start below.
		if (VideoEditorApplication.autoTestMode) {
			messageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Logger.logInfoWithContext("cxs", ShareActivity.this, "AUTOTEST_CLICK_SHARE_PAGE_SAVE_TO_MYSTUDIO");
					exportVideo(1, null);
				}
			}, 200);
		}
		Log.e("PPPPP", "ONCREATE AUTO SWITCH TO EXPORTING");
		// While the app is locked nothing is exported automatically. Otherwise the export starts
		// as soon as the screen opens, unless initData already began one or the screen shows a
		// finished export (tags 1 and 4).
		if(VideoEditorApplication.getInstance().isLocked()){//解锁的时候才导
		}else if(!exportStarted && shareTag != 1 && shareTag != 4){
			exportVideo(1, null);
		}
	}

	@Override
	public void finish() {
		// closeTrimActivities runs before super.finish on every path that calls this override.
		// instance is cleared afterwards, so other screens stop reaching this one.
		closeTrimActivities();
		super.finish();
		instance = null;
	}

	/**
	 * Always raises MainActivity.exportSuccessFlag. Only for exportType 1 with a non-empty editor
	 * extra does it close earlier trim screens: multi_trim closes both multi-clip screens,
	 * video_reverse closes nothing, and any other value closes TrimActivity. Each instance field
	 * is cleared after use, so a later call does not finish the same screen twice.
	 */
	public void closeTrimActivities() {
		Log.e("ADMOB", "exportTrimfinish");
		MainActivity.exportSuccessFlag = true;
		if (exportType == 1) {
			if (!TextUtils.isEmpty(editorTypeExtra)) {
				if (editorTypeExtra.equals("multi_trim")) {
					if (TrimMultiSelectClipActivity.instance != null) {
						if (!TrimMultiSelectClipActivity.instance.finished) {
							TrimMultiSelectClipActivity.instance.finish();
						}
						TrimMultiSelectClipActivity.instance = null;
					}
					if (TrimMultiClipPreviewActivity.instance != null) {
						if (!TrimMultiClipPreviewActivity.instance.finished) {
							TrimMultiClipPreviewActivity.instance.finish();
						}
						TrimMultiClipPreviewActivity.instance = null;
					}
				} else if (!editorTypeExtra.equals("video_reverse")) {
					if (TrimActivity.activeInstance != null) {
						if (!TrimActivity.activeInstance.finished) {
							TrimActivity.activeInstance.finish();
						}
						TrimActivity.activeInstance = null;
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.duapps.ad.ACTION_INSTALL");
		registerReceiver(installReceiver, intentFilter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.logError("ShareActivity", "ShareActivity.onNewIntent() is called~  intent:"+intent);
		super.onNewIntent(intent);
		// 让getIntent()返回最新的Intent
		setIntent(intent);
	}

	@Override
	protected void onRestart() {
		Logger.logInfo("ShareActivity", "ShareActivity.onRestart() is called~");
		super.onRestart();
	}

	@Override
	public void onResume() {
		Logger.logInfo("ShareActivity", "ShareActivity.onResume() is called~");
		super.onResume();
		Logger.logInfo("ShareActivity", "ShareActivity.onResume() --- 1");
		MainActivity.refreshState();
		Logger.logInfo("ShareActivity", "ShareActivity.onResume() --- 2");
		Logger.logInfo("ShareActivity", "ShareActivity.onResume() --- 3");
		youtubeUploadLayout.setVisibility(View.GONE);
		Logger.logInfo("ShareActivity", "ShareActivity.onResume() --- 4");
		removeWatermarkIfPurchased();
		Logger.logInfo("ShareActivity", "ShareActivity.onResume() end~");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Logger.logInfo("ShareActivity", "ShareActivity.onWindowFocusChanged() is called~ hasFocus:"+hasFocus);
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			sendMessageToService(1);
		}
	}

	@Override
	public void onPause() {
		Logger.logError("ShareActivity", "ShareActivity.onPause() is called~");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Logger.logError("ShareActivity", "ShareActivity.onStop() is called~");
		super.onStop();
		sendMessageToService(0);
	}

	@Override
	protected void onDestroy() {
		Logger.logInfo("ShareActivity", "ShareActivity.onDestroy() is called~");
		if (exportTools != null) {
			exportTools.stop();
			exportTools.release();
			exportTools.destroy();
			if (exportTools.progressDialog != null && exportTools.progressDialog.isShowing()) {
				exportTools.progressDialog.dismiss();
			}
		}
		// The try covers the case where onCreate finished early: onStart never ran, so the
		// receiver was never registered and unregisterReceiver would throw.
		try {
			unregisterReceiver(installReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
		MessageBus.getInstance().removeListener(10, exportListener);
		// Clears the back-reference that exportInFullScreenExportActivity sets before binding the
		// service.
		FxBgExportService.shareActivity = null;
	}

	/**
	 * Called from initData for an already exported file. With third-party parameters, the path is
	 * handed back to the calling app and the screen closes. Otherwise the file is scanned, the
	 * studio list is marked stale, the current draft is cleared and a rating prompt may appear.
	 */
	private void handleExportSuccess() {
		Log.e("ADMOB", "openGlExportComplete entry");
		Logger.logInfoWithContext("PPPPP", this, "EXPORT_VIDEO_SUCCESS");
		Logger.logInfo("ShareActivity", "EXPORT_VIDEO_SUCCESS---2");
		Logger.logInfoWithContext("cxs", this, "EXPORT_VIDEO_SUCCESS_NEW_OPENGL_QUICK_EXPORT");
		Logger.logInfo("ShareActivity", "EXPORT_VIDEO_SUCCESS_NEW_OPENGL QUICK_EXPORT");
		if (VideoEditorApplication.getInstance().thirdPartParams != null) {
			ThirdPartUtil.returnToThirdPartApp(this, outputPath, 1, "video export ok");
			finish();
			ThirdPartUtil.clearPendingBundle(activityContext);
		} else {
			new MediaScanner(activityContext, new File(outputPath));
			MainActivity.studioListChanged = true;
			VideoEditorApplication.getInstance().getDraftManager().clearDraft();
			show5StarDialog();
		}
	}

	/**
	 * Shows the rating dialog only when SettingsUtil allows it. Cancel only logs; OK stores -1 as
	 * the rating state and opens a store page.
	 */
	private void show5StarDialog() {
		Logger.logInfo("cxs", "EXPORT_VIDEO_SUCCESS_SHOW5STAR_DIALOG");
		if(SettingsUtil.shouldShowRating(this)){
			DialogUtils.createRatingDialog(this, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.logInfoWithContext("cxs", ShareActivity.this, "EXPORT_VIDEO_SUCCESS_SHOW5STAR_DIALOG_CANCEL");
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingsUtil.setRatingState(ShareActivity.this, -1);
					Logger.logInfoWithContext("cxs", ShareActivity.this, "EXPORT_VIDEO_SUCCESS_SHOW5STAR_DIALOG_OK");

					Intent marketLaunch = new Intent();
					marketLaunch.setAction(Intent.ACTION_VIEW);
					// For zh-CN the intent gets a market: URI for this package. Otherwise it
					// targets the store browser component with marketUrl when the store is
					// present, or falls back to the market: URI. If no activity resolves the
					// intent, its data is replaced by marketUrl.
					if(language.equals("zh-CN")){
						marketLaunch.setData(Uri.parse("market://details?id="+VideoEditorApplication.getInstance().getApplicationContext().getPackageName()));
					}else{
						if(VideoEditorApplication.hasGooglePlay()){
							marketLaunch.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
							marketLaunch.setData(Uri.parse(VideoEditorApplication.marketUrl));
						}else {
							marketLaunch.setData(Uri.parse("market://details?id="+VideoEditorApplication.getInstance().getApplicationContext().getPackageName()));
						}
					}
					if (marketLaunch.resolveActivity(getPackageManager()) == null) {
						marketLaunch.setData(Uri.parse(VideoEditorApplication.marketUrl));
					}
					startActivity(marketLaunch);
				}
			});
		}
	}

	/**
	 * 用户选择了分享渠道
	 * @param shareChannel
	 * @param resolveInfo
	 * @param editTypeNew
	 * @param oldPath
	 */
	private void beginTrimOrCompressExport(final int shareChannel, final SerializeEditData editData, final ResolveInfo resolveInfo, final int editTypeNew, final String oldPath){
		Logger.logDebug("PPPPP", "beginTrimOrCompressExport");
		final LinearLayout ll = (LinearLayout) findViewById(R.id.ln_share_ex);
		// With exportType -1 there is nothing to run, so only the export layout is hidden.
		if(exportType != -1){
			handler.post(new Runnable() {
				@Override
				public void run() {
					exportTools = new Tools(ShareActivity.this, exportType, null, editData, editorType);
					if(exportTools.initSuccess){
						closeTrimActivities();
						exportTools.startExport(ShareActivity.this);
					}else{
						ToastHelperV2.showWithDuration(activityContext.getResources().getString(R.string.export_output_faild), -1, 1);
						finish();
					}
					// The callback is attached right after startExport returns. Completion
					// delivers the output path and the project.
					exportTools.setExportCallback(new Tools.ExportCallback() {
						@Override
						public void onExportComplete(String slideShowPath, MediaDatabase mediaDB) {
							reportTrimExportResult();
							Logger.logInfoWithContext("cxs", ShareActivity.this, "EXPORT_VIDEO_SUCCESS");
							Logger.logInfo("ShareActivity", "EXPORT_VIDEO_SUCCESS---3");
							Logger.logInfoWithContext("cxs", ShareActivity.this, "EXPORT_VIDEO_SUCCESS_NEW_NORMAL");
							Logger.logInfo("ShareActivity", "EXPORT_VIDEO_SUCCESS_NEW_NORMAL TOOLS");

							// Closes the editor screen if it is still registered and clears its
							// handle.
							if(EditorActivity.activeInstance != null){
								EditorActivity.activeInstance.finish();
								EditorActivity.activeInstance = null;
							}

							outputPath = slideShowPath;
							if (VideoEditorApplication.getInstance().thirdPartParams != null) {
								ThirdPartUtil.returnToThirdPartApp(ShareActivity.this, outputPath, 1, "video export ok");
								finish();
								ThirdPartUtil.clearPendingBundle(activityContext);

							} else {
								// The boolean tells addExportedVideo whether a name came with the
								// launch.
								VideoEditorApplication.getInstance().addExportedVideo(outputPath,
										!TextUtils.isEmpty(videoName), ordinal);
								// Switching to tag 1 marks the screen as showing a finished file,
								// which onBackPressed and the tag checks read.
								shareTag = 1;
								new MediaScanner(activityContext, new File(outputPath));
								Logger.logInfo("PPPPP", "EXPORT_VIDEO_SUCCESS 222");
								MainActivity.studioListChanged = true;
								exportedFlag = true;
								ClipStats.currentEntry = null;

								// Dispatch on the share target. Channel 1 opens MyStudioActivity
								// with the file and closes this screen, 15 does nothing more, and
								// 16 goes through ShareHelper. The others send ACTION_SEND with
								// the video, either to a fixed component or to the one resolveInfo
								// names.
								if (shareChannel == 1) {
									Intent intent = new Intent();
									intent.setClass(activityContext,
											MyStudioActivity.class);
									intent.putExtra("shareChannel",
											shareChannel);
									intent.putExtra("export2share", true);
									intent.putExtra("path", outputPath);
									intent.putExtra("exportok", true);
									intent.putExtra("date", mediaDB);
									activityContext.startActivity(intent);
									((Activity) activityContext).finish();
								}
								else if (shareChannel == 15) {
								}
								else if(shareChannel == 2){
									// Channel 2 sends to a fixed component of another app. Nothing
									// is sent when the file is absent or is not a regular file.
									if (outputPath != null) {
										Intent intent = new Intent();
										ComponentName comp = new ComponentName("com.tencent.mm",  "com.tencent.mm.ui.tools.ShareImgUI");
										intent.setComponent(comp);
										intent.setAction(Intent.ACTION_SEND);
										intent.setType("video/*");

										File file = new File(outputPath);
										if (file != null && file.exists() && file.isFile()) {
											intent.setType("video/*");
											Uri u = Uri.fromFile(file);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
												intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												u = FileProvider.getUriForFile(
														activityContext,
														activityContext.getPackageName()
																+ ".fileprovider", new File(
																outputPath));
											}
											intent.putExtra(Intent.EXTRA_STREAM,  u);
											startActivity(intent);
										}
									}

								}
								else if (shareChannel == 16) {
									ShareHelper.getInstance().delegate.handleIntent(ShareActivity.this.getIntent(),null);
									ShareHelper.shareWithCallback(ShareActivity.this,shareCallback, outputPath);
								}
								else if (shareChannel == 3) {
									// Channel 3 sends the video to the component that resolveInfo
									// names, only when the file exists as a regular file.
									if (outputPath != null) {
										ComponentName cop = new ComponentName(
												resolveInfo.activityInfo.applicationInfo.packageName,
												resolveInfo.activityInfo.name);
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setType("video/*");
										intent.setComponent(cop);

										File file = new File(outputPath);
										if (file != null && file.exists() && file.isFile()) {
											intent.setType("video/*");
											Uri u = Uri.fromFile(file);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
												intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												u = FileProvider.getUriForFile(
														activityContext,
														activityContext.getPackageName()
																+ ".fileprovider", new File(
																outputPath));
											}
											intent.putExtra(Intent.EXTRA_STREAM,  u);
											startActivity(intent);
										}
									}
								}
								else if (shareChannel == 4) {
									// Channel 4 does the same as channel 3, setting the component
									// before the action.
									if (outputPath != null) {
										Intent intent = new Intent();
										intent.setComponent(new ComponentName(
												resolveInfo.activityInfo.applicationInfo.packageName,
												resolveInfo.activityInfo.name));
										intent.setAction(Intent.ACTION_SEND);
										intent.setType("video/*");

										File file = new File(outputPath);
										if (file != null && file.exists() && file.isFile()) {
											intent.setType("video/*");
											Uri u = Uri.fromFile(file);
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
												intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												u = FileProvider.getUriForFile(
														activityContext,
														activityContext.getPackageName()
																+ ".fileprovider", new File(
																outputPath));
											}
											intent.putExtra(Intent.EXTRA_STREAM,  u);
											startActivity(intent);
										}
									}
								}
								else if (shareChannel == 5) {
									// Channel 5 adds title, subject and tag text to the send.
									// Below N the stream extra is the output path parsed as a URI,
									// with no file scheme.
									if (outputPath != null) {
										Uri uri2 = Uri.parse(outputPath);
										ComponentName cop = new ComponentName(
												resolveInfo.activityInfo.applicationInfo.packageName,
												resolveInfo.activityInfo.name);

										Intent shareIntent = new Intent(
												Intent.ACTION_SEND);
										shareIntent.setType("video/*");
										shareIntent.setComponent(cop);
										shareIntent
												.putExtra(
														android.content.Intent.EXTRA_TITLE,
														"Title");
										shareIntent
												.putExtra(
														android.content.Intent.EXTRA_SUBJECT,
														"Subject");
										shareIntent
												.putExtra(
														android.content.Intent.EXTRA_TEXT,
														"#reelmaker made with @reelmaker");

										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											shareIntent
													.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											uri2 = FileProvider
													.getUriForFile(
															activityContext,
															activityContext
																	.getPackageName()
																	+ ".fileprovider",
															new File(
																	outputPath));
										}
										shareIntent
												.putExtra(
														Intent.EXTRA_STREAM,
														uri2);

										startActivity(shareIntent);
									}
								}
								else if (shareChannel == 6) {
									// Channel 6 registers the file in MediaStore and shares the
									// content URI it gets back. When insert returns null, the URI
									// of an existing row with the same path is looked up. If none
									// is found, a toast is shown and the share is dropped.
									ContentValues content = new ContentValues(
											4);
									content.put(
											MediaStore.Video.VideoColumns.DATE_ADDED,
											System.currentTimeMillis() / 1000);
									content.put(
											MediaStore.Video.Media.MIME_TYPE,
											"video/mp4");
									Logger.logInfo("cxs", "share path = " + outputPath);
									content.put(
											MediaStore.Video.VideoColumns.DATA,
											outputPath);
									Uri uri2 = activityContext
											.getContentResolver()
											.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
													content);
									if (uri2 == null) {
										String uri22 = queryVideoUriByPath(activityContext, outputPath);
										if (uri22 == null) {
											ToastHelperV2.showWithDuration(activityContext.getResources().getString(R.string.share_info_error), -1, 1);
											Logger.logInfo("cxs", "SHARE_VIA_YOUTUBE_FAIL");
											return;
										}
										uri2 = Uri.parse(uri22);
									}
									ComponentName cop = new ComponentName(
											resolveInfo.activityInfo.applicationInfo.packageName,
											resolveInfo.activityInfo.name);

									Intent shareIntent = new Intent(
											Intent.ACTION_SEND);
									shareIntent.setType("video/*");
									shareIntent.setComponent(cop);
									shareIntent
											.putExtra(
													android.content.Intent.EXTRA_TITLE,
													"Title");
									shareIntent
											.putExtra(
													android.content.Intent.EXTRA_SUBJECT,
													"Created by ReelMaker:http://reelmaker.example/free");
									shareIntent
											.putExtra(
													android.content.Intent.EXTRA_TEXT,
													"#reelmaker made with @reelmaker");
									shareIntent
											.putExtra(
													Intent.EXTRA_STREAM,
													uri2);
									startActivity(shareIntent);
								}
								else if (shareChannel == 8) {
									Uri uri2 = Uri.parse(outputPath);

									ComponentName cop = new ComponentName(
											"jp.naver.line.android",
											"jp.naver.line.android.activity.selectchat.SelectChatActivity");

									Intent shareIntent = new Intent(
											Intent.ACTION_SEND);
									shareIntent.setType("video/*");
									shareIntent.setComponent(cop);
									shareIntent
											.putExtra(
													android.content.Intent.EXTRA_TITLE,
													"Title");
									shareIntent
											.putExtra(
													android.content.Intent.EXTRA_SUBJECT,
													"Subject");
									shareIntent
											.putExtra(
													android.content.Intent.EXTRA_TEXT,
													"#reelmaker made with @reelmaker");
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										shareIntent
												.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										uri2 = FileProvider
												.getUriForFile(
														activityContext,
														activityContext.getPackageName() + ".fileprovider",
														new File(
																outputPath));
									}
									shareIntent
											.putExtra(
													Intent.EXTRA_STREAM,
													uri2);

									if (shareIntent
											.resolveActivity(getPackageManager()) != null) {
										try {
											startActivity(shareIntent);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								else if (shareChannel == 9) {
									Uri uri2 = Uri.parse(outputPath);

									ComponentName cop = new ComponentName(
											"com.whatsapp",
											"com.whatsapp.ContactPicker");

									Intent shareIntent = new Intent(
											Intent.ACTION_SEND);
									shareIntent.setType("video/*");
									shareIntent.setComponent(cop);
									shareIntent
											.putExtra(
													android.content.Intent.EXTRA_TITLE,
													"Title");
									shareIntent
											.putExtra(
													android.content.Intent.EXTRA_SUBJECT,
													"Subject");
									shareIntent
											.putExtra(
													android.content.Intent.EXTRA_TEXT,
													"#reelmaker made with @reelmaker");
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										shareIntent
												.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										uri2 = FileProvider
												.getUriForFile(
														activityContext,
														activityContext.getPackageName()+ ".fileprovider",
														new File(
																outputPath));
									}
									shareIntent
											.putExtra(
													Intent.EXTRA_STREAM,
													uri2);
									try {
										startActivity(shareIntent);
									} catch (Exception e) {

										Logger.logError(
												"ShareActivity", e.toString());
									}
								}
								else if (shareChannel == 10) {
									File apkFile = new File(outputPath);
									Intent shareIntent = new Intent(
											Intent.ACTION_SEND, Uri
											.parse("smsto:"));
									shareIntent.putExtra(
											"subject",
											apkFile.getName());
									shareIntent.setType("video/*");
									shareIntent
											.putExtra("body",
													activityContext
															.getResources()
															.getString(
																	R.string.send_to_friend_sms));
									Uri u = Uri.fromFile(apkFile);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										shareIntent
												.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										u = FileProvider.getUriForFile(
												activityContext,
												activityContext.getPackageName() + ".fileprovider",
												new File(outputPath));
									}
									shareIntent.putExtra(
											Intent.EXTRA_STREAM, u);

									startActivity(shareIntent);
								}
								else if (shareChannel == 11) {
									Uri uri2 = Uri.fromFile(new File(outputPath));

									ComponentName cop = new ComponentName(
											resolveInfo.activityInfo.applicationInfo.packageName,
											resolveInfo.activityInfo.name);

									Intent shareIntent = new Intent(
											Intent.ACTION_SEND);
									shareIntent.setType("video/*");
									shareIntent.setComponent(cop);
									shareIntent
											.putExtra(
													android.content.Intent.EXTRA_TEXT,
													"#reelmaker made with @reelmaker");
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										shareIntent
												.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										uri2 = FileProvider
												.getUriForFile(
														activityContext,
														activityContext.getPackageName() + ".fileprovider",
														new File(
																outputPath));
									}
									shareIntent
											.putExtra(
													Intent.EXTRA_STREAM,
													uri2);
									startActivity(shareIntent);

								}
								else if (shareChannel == 13) {
									File apkFile = new File(outputPath);
									Intent shareIntent = new Intent(
											Intent.ACTION_SEND);
									shareIntent.putExtra(
											"subject",
											apkFile.getName());
									shareIntent.setType("video/*");
									shareIntent
											.putExtra("body",
													activityContext
															.getResources()
															.getString(
																	R.string.send_to_friend_sms));
									Uri u = Uri.fromFile(apkFile);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										shareIntent
												.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										u = FileProvider.getUriForFile(
												activityContext,
												activityContext.getPackageName() + ".fileprovider",
												new File(outputPath));
									}
									shareIntent.putExtra(
											Intent.EXTRA_STREAM, u);

									startActivity(shareIntent);
								}
								else if (shareChannel == 7) {
									Uri uri = Uri.fromFile(new File(outputPath));

									if (!resolveInfo.activityInfo.packageName
											.equals("com.google.android.youtube")) {
										Logger.logDebug("shareDefault", "packageName"
												+ resolveInfo.activityInfo.packageName
												+ "name"
												+ resolveInfo.activityInfo.name);

										Intent shareIntent = new Intent(
												Intent.ACTION_SEND);
										shareIntent.setType("video/*");
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											uri = FileProvider
													.getUriForFile(
															activityContext,
															activityContext.getPackageName() + ".fileprovider",
															new File(
																	outputPath));
										}
										shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
										shareIntent
												.putExtra(
														android.content.Intent.EXTRA_TEXT,
														"#reelmaker made with @reelmaker");
										shareIntent
												.setComponent(new ComponentName(
														resolveInfo.activityInfo.packageName,
														resolveInfo.activityInfo.name));
										startActivity(shareIntent);
									} else {
										ContentValues content = new ContentValues(
												4);
										content.put(
												MediaStore.Video.VideoColumns.DATE_ADDED,
												System.currentTimeMillis() / 1000);
										content.put(
												MediaStore.Video.Media.MIME_TYPE,
												"video/mp4");
										Logger.logInfo("cxs", "share path = " + outputPath);
										content.put(
												MediaStore.Video.VideoColumns.DATA,
												outputPath);
										Uri uri2 = activityContext
												.getContentResolver()
												.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
														content);
										if (uri2 == null) {
											String uri22 = queryVideoUriByPath(activityContext, outputPath);
											if (uri22 == null) {
												ToastHelperV2.showWithDuration(activityContext.getResources().getString(R.string.share_info_error), -1, 1);
												Logger.logInfo("cxs", "SHARE_VIA_YOUTUBE_FAIL");
												return;
											}
											uri2 = Uri.parse(uri22);
										}
										ComponentName cop = new ComponentName(
												resolveInfo.activityInfo.applicationInfo.packageName,
												resolveInfo.activityInfo.name);

										Intent shareIntent = new Intent(
												Intent.ACTION_SEND);
										shareIntent.setType("video/*");
										shareIntent.setComponent(cop);
										shareIntent
												.putExtra(
														android.content.Intent.EXTRA_TITLE,
														"Title");
										shareIntent
												.putExtra(
														android.content.Intent.EXTRA_SUBJECT,
														"Subject");
										shareIntent
												.putExtra(
														android.content.Intent.EXTRA_TEXT,
														"#reelmaker made with @reelmaker");
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											shareIntent
													.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											uri2 = FileProvider
													.getUriForFile(
															activityContext,
															activityContext.getPackageName() + ".fileprovider",
															new File(
																	outputPath));
										}
										shareIntent
												.putExtra(
														Intent.EXTRA_STREAM,
														uri2);
										startActivity(shareIntent);
									}
								}
							}
						}
					});
				}
			});
		}else{
			ll.setVisibility(View.GONE);
		}
	}

	/**
	 * Quick Tools export for exportType 0, or exportType 1 with only audio; its edit data comes
	 * from the "date" extra. Unless a third-party caller is waiting, success always opens
	 * MyNewMp3Activity with the file and closes this screen, whatever the share channel.
	 */
	protected void beginExport() {
		Logger.logDebug("PPPPP", "beginExport:");
		final LinearLayout ll = (LinearLayout) findViewById(R.id.ln_share_ex);
		if(exportType != -1){
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.logDebug("PPPPP", "beginExport running");
					SerializeEditData serializeEditData = (SerializeEditData) getIntent().getSerializableExtra("date");
					exportTools = new Tools(ShareActivity.this, exportType, null, serializeEditData, editorType);
					Logger.logDebug("PPPPP", "beginExport running 111");
					if(exportTools.initSuccess){
						Logger.logDebug("PPPPP", "beginExport running 222");
						closeTrimActivities();
						exportTools.startExport(ShareActivity.this);
					}else{
						ToastHelperV2.showWithDuration(activityContext.getResources().getString(R.string.export_output_faild), -1, 1);
						finish();
					}
					exportTools.setExportCallback(new Tools.ExportCallback() {
						@Override
						public void onExportComplete(String slideShowPath, final MediaDatabase mediaDB) {
							// Thumbnail of the finished file. When none can be made, the frame
							// keeps its old image.
							Bitmap btp = ThumbnailUtils.createVideoThumbnail(slideShowPath, MediaStore.Video.Thumbnails.MINI_KIND);
							if (btp!=null) {
								videoFrame.setImageBitmap(btp);
							}
							Logger.logInfoWithContext("cxs", ShareActivity.this, "EXPORT_VIDEO_SUCCESS");
							Logger.logInfo("PPPPP", "EXPORT_VIDEO_SUCCESS VIDEO/MP3");
							Logger.logInfoWithContext("cxs", ShareActivity.this, "EXPORT_VIDEO_SUCCESS_NEW_NORMAL");
							Logger.logInfo("ShareActivity", "EXPORT_VIDEO_SUCCESS_NEW_NORMAL TOOLS QUICK EXPORT");

							if(EditorActivity.activeInstance != null){
								EditorActivity.activeInstance.finish();
								EditorActivity.activeInstance = null;
							}

							outputPath = slideShowPath;
							if (VideoEditorApplication.getInstance().thirdPartParams != null) {
								ThirdPartUtil.returnToThirdPartApp(ShareActivity.this, outputPath, 1, "video export ok");
								finish();
								ThirdPartUtil.clearPendingBundle(activityContext);
							} else {
								// Tag 1 must be set before showVideoPathInfo, which fills in the
								// path and size only for tags 1 and 4.
								shareTag = 1;
								showVideoPathInfo();
								Logger.logInfo("PPPPP", "EXPORT_VIDEO_SUCCESS SingleMediaScanner one:"+outputPath);
								new MediaScanner(activityContext, new File(outputPath));
								MainActivity.studioListChanged = true;
								//当前导出的视频是否是空间里面的草稿，如果是，则更改状态值
								if(mediaDB!=null){
									// A project that was not opened as a draft is marked complete.
									// The save then runs on a new thread, so disk work stays off
									// the main thread.
									if(!mediaDB.isDraft){
										mediaDB.isComplete = true;
									}
									new Thread(){
										@Override
										public void run() {
											VideoEditorApplication.getInstance().getDraftManager().saveDraft(mediaDB);
										}
									}.start();
								}
								Logger.logInfo("PPPPP", "EXPORT_VIDEO_SUCCESS SingleMediaScanner two:"+outputPath);
								new MediaScanner(activityContext, new File(outputPath));
								Intent intent = new Intent();
								intent.setClass(activityContext, MyNewMp3Activity.class);
								intent.putExtra("shareChannel", shareChannel);
								intent.putExtra("export2share", true);
								intent.putExtra("path", outputPath);
								intent.putExtra("exportok", true);
								intent.putExtra("date", mediaDB);
								activityContext.startActivity(intent);
								((Activity) activityContext).finish();
							}
						}
					});
				}
			});
		}else{
			ll.setVisibility(View.GONE);
		}
	}

	/**
	 * Once AdUtils reports the watermark removed, any quality dialog is dropped, so the
	 * China-version path builds a fresh one. The success toast appears only the first time,
	 * guarded by a stored flag.
	 */
	private void removeWatermarkIfPurchased(){
		if(AdUtils.isWatermarkRemoved(activityContext)){
			if(exportModeDialog != null){
				if (exportModeDialog.isShowing()) {
					exportModeDialog.dismiss();
				}
				exportModeDialog = null;
			}
			if(!AdUtils.isWatermarkTipShown(activityContext)){
				ToastHelperV2.show(getString(R.string.remove_watermark_success));
				AdUtils.setWatermarkTipShown(activityContext, true);
			}
		}
	}

	/**
	 * Binds views and listeners. It runs before initData and before any export result, so the
	 * visibility chosen here follows only the launch tag.
	 */
	public void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getText(R.string.share));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		scrollView = (ScrollView) findViewById(R.id.scrollView1);

		// Must follow the scrollView lookup, because in third-party mode initGalleryVaultMode
		// hides it and retitles the toolbar.
		initGalleryVaultMode();

		toolbar.setNavigationIcon(R.drawable.ic_back_white);
		toolbar.setVisibility(View.GONE);
		timeSizeText = (TextView) findViewById(R.id.tv_video_time_size);
		exportLayout = (LinearLayout) findViewById(R.id.ln_share_ex);
		saveToStudioLayout = (RelativeLayout) findViewById(R.id.ll_btn_save_to_my_studio);
		saveToStudioButton= (RelativeLayout) findViewById(R.id.btn_save_to_my_studio);
		saveToStudioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(VideoEditorApplication.getInstance().isLocked()){//解锁的时候才导
				}else{
					Logger.logInfoWithContext("cxs", ShareActivity.this, "CLICK_SHARE_PAGE_SAVE_TO_MYSTUDIO");
					exportVideo(1, null);
				}
			}
		});
		youtubeUploadLayout = (RelativeLayout) findViewById(R.id.rl_upload_youtube);
		videoPathScrollView = (ScrollView) findViewById(R.id.scroll_view_video_path);
		previewButton = (ImageView) findViewById(R.id.bt_share_pre);
		musicPlayButton = (ImageView) contentView.findViewById(R.id.bt_share_music_play);
		sharePlayLayout = (RelativeLayout) contentView.findViewById(R.id.share_video_play_img);
		sharePlayLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.VIEW");
				String mimeType;
				// Tools.getMediaType returns 0 for video; any other value opens the file as audio.
				if (Tools.getMediaType(outputPath) == 0) {
					mimeType = "video/*";
				}else {
					mimeType = "audio/*";
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Uri contentUri = FileProvider.getUriForFile(
							activityContext,activityContext.getPackageName()+ ".fileprovider",new File(outputPath));
					intent.setDataAndType(contentUri, mimeType);
				}else{
					intent.setDataAndType(Uri.fromFile(new File(outputPath)), mimeType);
				}
				activityContext.startActivity(intent);
			}
		});

		// Tags 1 and 4 show the share layout for a finished file; every other tag shows only the
		// save button.
		if (1 != shareTag && 4 != shareTag) {
			exportLayout.setVisibility(View.GONE);
			saveToStudioLayout.setVisibility(View.VISIBLE);
		}else {
			saveToStudioLayout.setVisibility(View.GONE);
			exportLayout.setVisibility(View.VISIBLE);
		}

		bannerAdLayout = (LinearLayout) contentView.findViewById(R.id.ll_banner_app_ad_share);
		shareRootLayout = (LinearLayout) findViewById(R.id.share_video_root_lay);
		shareVideoLayout = (RelativeLayout) findViewById(R.id.share_video_lay);
		videoFrame = (ImageView) findViewById(R.id.share_video_frame);

		int dimension = Tools.getScreenSize(this)[0] * 5 / 7;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimension, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.topMargin = getResources().getDimensionPixelSize(R.dimen.share_act_margintop);
		params = new LinearLayout.LayoutParams(dimension, dimension);
		params.gravity = Gravity.CENTER;
	}

	/**
	 * The toolbar's up arrow goes through the same back logic as the hardware key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		boolean temp;

		if (id == android.R.id.home) {
			onBackPressed();
			temp = true;
		}
		else
		{
			temp = super.onOptionsItemSelected(item);
		}


		return temp;
	}

	/**
	 * Unpacks the "trim_bundle" extra into Tools edit data. The bundle must be present, or getInt
	 * throws. Times, sizes and paths are passed as stored, with a trailing 0.
	 */
	private void exportTrimOrCompressVideo(int mode, ResolveInfo resolveInfo) {
		Logger.logDebug("PPPPP", "exportTrimOrCompressVideo");
		Bundle trimBundle = getIntent().getBundleExtra("trim_bundle");
		int editType = trimBundle.getInt("editType", 0);
		ArrayList<String> inputPathList = trimBundle.getStringArrayList("inputPathList");
		String trimOutputPath = trimBundle.getString("outputPath");
		String trimOutputPath2 = trimBundle.getString("outputPath2");
		int startTime = trimBundle.getInt("startTime");
		int endTime = trimBundle.getInt("endTime");
		int compressWidth = trimBundle.getInt("compressWidth");
		int compressHeight = trimBundle.getInt("compressHeight");
		int editTypeNew = trimBundle.getInt("editTypeNew");
		String oldPath = trimBundle.getString("oldPath");
		beginTrimOrCompressExport(mode, Tools.buildEditData(this, editType, inputPathList, trimOutputPath, trimOutputPath2,
				startTime, endTime, compressWidth, compressHeight, 0), resolveInfo, editTypeNew, oldPath);
	}

	/**
	 * Acts on exportType. 0, or 1 with "trimOnlyAudio", starts the quick Tools export at once. 2,
	 * 3 and 4 show an already exported file, and a type 2 or "export2share" launch also runs the
	 * success steps. The preview frame is filled afterwards.
	 */
	private void initData() {
		Logger.logDebug("PPPPP", "initData:");
		outputPath = getIntent().getStringExtra("path");
		videoName = getIntent().getStringExtra("name");
		ordinal = getIntent().getIntExtra("ordinal", 0);
		Logger.logInfo(null, "\u89c6\u9891\u8def\u5f84--->"+outputPath);
		isDraft = getIntent().getBooleanExtra("isDraft", false);
		Boolean isOnlyVideo  = getIntent().getBooleanExtra("trimOnlyAudio", false);
		if(exportType == 0 || (exportType == 1 && isOnlyVideo)){
			exportStarted = true;
			beginExport();
			VideoEditorApplication.shareState = 1;

		}
		//分享和导出到空间
		else if(exportType == 3 || exportType == 2 || exportType == 4){
			boolean export2Share = getIntent().getBooleanExtra("export2share", false);
			showVideoPathInfo();
			// Any exception in the success steps is printed, and the screen stays open.
			if(exportType == 2 || export2Share){
				try {
					handleExportSuccess();
					// 统计
					reportExportStats();
					if(exportType == 2){
						// Only type 2 adds the file to the exported list here.
						VideoEditorApplication.getInstance().addExportedVideo(outputPath, !TextUtils.isEmpty(videoName), ordinal);
					}
					// The shared media player is released on a separate thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							MediaPin.releaseMediaPlayer();
						}
					}).start();

				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		// Finished-file tags take the thumbnail from the output file. Otherwise the first clip's
		// image is shown, which needs at least one clip.
		if ((1 == shareTag) || (4 == shareTag)) {
			Bitmap bitmap1 = ThumbnailUtils.createVideoThumbnail(outputPath , MediaStore.Video.Thumbnails.MINI_KIND);
			if (bitmap1!=null) {
				videoFrame.setImageBitmap(bitmap1);
			}
		} else if (mediaDatabase != null) {
			mediaLoader.displayImage(mediaDatabase.getClipArray().get(0).path, videoFrame,
					"hsview_big");
		}

	}

	/**
	 * Fills in the path, duration and size for tags 1 and 4; it does nothing for other tags or a
	 * null path. A .mp3 suffix switches to audio styling and takes the duration from the
	 * "exportduration" extra. Otherwise element 3 of Tools.getVideoRealWidthHeight is formatted as
	 * the duration. It also scans the file and marks the studio list stale.
	 */
	private void showVideoPathInfo() {
		Logger.logInfo(null, "ShareActivity outputVide path:"+outputPath);
		if (((1 == shareTag) || (4 == shareTag)) && outputPath != null) {
			TextView path = (TextView) findViewById(R.id.tv_video_path);

			// 保存地址
			path.setText(getResources().getString(R.string.file_path) + outputPath);
			timeSizeText.setVisibility(View.VISIBLE);
			String size;
			if (outputPath.endsWith(".mp3")) {
				previewButton.setBackgroundResource(R.drawable.bg_music_play_red);
				videoFrame.setBackgroundResource(R.drawable.bg_music_mp3);
				musicPlayButton.setVisibility(View.VISIBLE);
				previewButton.setVisibility(View.GONE);
				int timeSize = getIntent().getIntExtra("exportduration", 0);
				String timeFormat = SystemUtility.getTimeMinSecFormt(timeSize);
				size = timeFormat + "("+ FileUtil.formatSize(FileUtil.getFileSize(outputPath), 1073741824L) + " )";
			}else{
				previewButton.setBackgroundResource(R.drawable.my_studio_play_icon);
				musicPlayButton.setVisibility(View.GONE);
				previewButton.setVisibility(View.VISIBLE);
				String file = outputPath;
				int arry[] = Tools.getVideoRealWidthHeight(file);

				String timeFormat = SystemUtility.getTimeMinSecFormt(arry[3]);

				size = timeFormat + "("+FileUtil.formatSize(FileUtil.getFileSize(file), 1073741824L) + " )";
			}
			timeSizeText.setText(size);
			new MediaScanner(activityContext, new File(outputPath));
			MainActivity.studioListChanged = true;
			MainActivity.loadType = "";
		}
	}

	/**
	 * Entry for save and share requests. For any exportType other than 1, it settles the quality
	 * and continues to checkFloatPermission, or to the quality dialog when none is stored. For
	 * exportType 1, mode 0 does nothing; other modes either relaunch the reverse export screen or
	 * run a trim or compress export here.
	 */
	private void exportVideo(int mode, ResolveInfo resolveInfo) {
		Logger.logDebug("PPPPP", "exportVideo");
		if(exportType != 1){

			// The widths are backed up once, the first time both backups are still zero, so that
			// quality choices can restore them later.
			if (FxConfig.previewWidthBak == 0 && FxConfig.exportWidthBak == 0) {
				FxConfig.previewWidthBak = FxConfig.previewWidth;
				FxConfig.exportWidthBak = FxConfig.exportWidth;
			}

			// The preference is stored as 0/1/2 (fast/HD/1080p) and quality counts 1/2/3.
			exportVideoQuality = SettingsUtil.getExportQualityPref(activityContext, -1) + 1;
			Logger.logInfo("PPPPP", "exportVideo exportVideoQuality:"+exportVideoQuality);
			// Auto-test mode picks fast or HD at random, ignoring the stored preference.
			if(VideoEditorApplication.autoTestMode){
				if(new Random(TimeUtil.currentMillis()).nextBoolean()){
					exportVideoQuality=1;
				}else{
					exportVideoQuality=2;
				}
			}
			if (exportVideoQuality == 0) {
				exportWithModeCheck(mode,resolveInfo);
			} else {
				// Mode 15 never sets exportClicked.
				if(mode != 15){
					exportClicked = true;
				}
				FxConfig.previewWidth = FxConfig.previewWidthBak;
				FxConfig.exportWidth = FxConfig.exportWidthBak;
				if(exportVideoQuality == 2){
					Logger.logInfo("cxs", "OUTPUT_AUTO_KEEP_QUALITY");
				}else if(exportVideoQuality == 1){
					Logger.logInfo("cxs", "OUTPUT_AUTO_COMPRESS_QUALITY");
				}else if(exportVideoQuality == 3){
					// 1080p needs device support, a 1080p clip, a shorter screen side of at least
					// 1080 and the pro version; otherwise the quality drops to 2. Example: a
					// 720-wide screen always falls back to 2 and keeps the backed-up widths.
					if (FxConfig.supports1080p
							&& isClip1080p
							&& Math.min(VideoEditorApplication.screenWidth,
							VideoEditorApplication.screenHeight) >= 1080
							&& VideoEditorApplication.isProVersion()) {
						FxConfig.previewWidth = 1080;
						FxConfig.exportWidth = 1920;
						Logger.logInfo("cxs", "OUTPUT_AUTO_1080P_QUALITY");
					}else{
						exportVideoQuality = 2;
						Logger.logInfo("cxs", "OUTPUT_AUTO_KEEP_QUALITY");
					}
				}
				checkFloatPermission(mode,resolveInfo);
			}
		} else if (mode != 0) {
			// A reversed-video export restarts in FullScreenExportToolsActivity with tag 2 and the
			// trim bundle, and this screen closes.
			if (exportType == 1 && !TextUtils.isEmpty(editorTypeExtra) && editorTypeExtra.equals("video_reverse")) {
				Bundle trimBundle = getIntent().getBundleExtra("trim_bundle");
				Intent intent = new Intent();
				intent.setClass(activityContext, FullScreenExportToolsActivity.class);
				intent.putExtra("editor_type", editorTypeExtra);
				intent.putExtra("exporttype", "1");
				intent.putExtra("exportduration", 0);
				intent.putExtra("tag", 2);
				intent.putExtra("enableads", true);
				intent.putExtra("export2share", true);
				intent.putExtra("shareChannel", mode);
				intent.putExtra("trim_bundle", trimBundle);
				if(resolveInfo != null){
					intent.putExtra("paramResolveInfo", resolveInfo);
				}
				startActivity(intent);
				finish();
			} else {
				exportTrimOrCompressVideo(mode, resolveInfo);
			}
		}
	}

	/**
	 * Saves the current project as the draft on a new thread; callers do not wait for it.
	 */
	public void saveMediaDatabase() {
		new Thread() {
			@Override
			public void run() {
				VideoEditorApplication.getInstance().getDraftManager().saveDraft(mediaDatabase);
			}
		}.start();
	}

	/**
	 * Last checks before the project goes to an export screen or the service: project validity,
	 * hardware coding fallbacks, free space and, below API 23, an overlay prompt for background
	 * export. It backs up both hardware flags first, so the background choice can restore them.
	 */
	private void checkFloatPermission(final int mode, final ResolveInfo resolveInfo) {
		Logger.logInfo("ShareActivity", "checkFloatPermission is called~");
		if (!isExportMediaDataValid(true)) {
			finish();
			return;
		}
		FxConfig.videoHwEncodeEnableBak = FxConfig.videoHwEncodeEnable;
		Logger.logInfo("ShareActivity", "exportInFullScreenExportActivity isSWEncodeMode:" + mediaDatabase.isSWEncodeMode
				+ " video_hw_encode_enable:" + FxConfig.videoHwEncodeEnable);
		FxConfig.videoHwDecodeEnableBak = FxConfig.videoHwDecodeEnable;
		Logger.logInfo("ShareActivity", "exportInFullScreenExportActivity isSWDecodeMode:" + mediaDatabase.isSWDecodeMode
				+ " video_hw_decode_enable:" + FxConfig.videoHwDecodeEnable);
		// When space is short, checkEnoughSpace has already shown its dialog or toast, so this
		// only returns.
		if (!checkEnoughSpace()) {
			Logger.logInfo("ShareActivity", "Export Video Space Is Not Enough~");
			return;
		}
		Logger.logInfo("ShareActivity", "Export Video Space Is Enough~");
		// Statistics are gathered on a separate thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				reportExportInfo();
			}
		}).start();
		// The marker -1 is moved to 0 and saved before exporting, so finding 0 on a later call
		// means an earlier attempt left it unchanged. Within this method, only the OK choice of
		// the background prompt below moves it back to -1.
		if (mediaDatabase.isDraftExportSuccessful == -1) {
			mediaDatabase.isDraftExportSuccessful = 0;
			saveMediaDatabase();
		} else if (mediaDatabase.isDraftExportSuccessful == 0) {
			// 上次导出未成功：先切换到CBR码率模式，再失败则改用软编解码
			if (FxConfig.getVideoRateControlId() != 2) {
				Logger.logInfo("ShareActivity", "EXPORT_VIDEO_NOT_BITRATE_MODE_CBR");
				Logger.logInfo("cxs", "EXPORT_VIDEO_NOT_BITRATE_MODE_CBR");
				FxConfig.setVideoRateControlId(2);
			} else {
				mediaDatabase.isSWDecodeMode = true;
				mediaDatabase.isSWEncodeMode = true;
				saveMediaDatabase();
			}
		}
		if (mediaDatabase.isSWDecodeMode) {
			FxConfig.videoHwDecodeEnable = false;
		}
		if (mediaDatabase.isSWEncodeMode) {
			FxConfig.videoHwEncodeEnable = false;
		} else {
			// While hardware encoding is allowed, at least one clip must be 176 x 144 or larger in
			// either orientation; otherwise both hardware flags are cleared. Cached images are
			// measured by their cached size. Example: clips of 160 x 120 and 100 x 200 both fail,
			// so software coding is used.
			ArrayList<MediaClip> clipArray = mediaDatabase.getClipArray();
			boolean minHWSupport = false;
			if (clipArray != null) {
				int size = clipArray.size();
				for (int i = 0; i < size; i++) {
					MediaClip clip = clipArray.get(i);
					Logger.logInfo("ShareActivity", "exportInFullScreenExportActivity cacheImagePath:" + clip.cacheImagePath);
					int max;
					int min;
					if (clip.cacheImagePath != null) {
						max = Math.max(clip.getCachePictrueRealWidth(), clip.getCachePictrueRealHeight());
						min = Math.min(clip.getCachePictrueRealWidth(), clip.getCachePictrueRealHeight());
					} else {
						max = Math.max(clip.getWidthReal(), clip.getHeightReal());
						min = Math.min(clip.getWidthReal(), clip.getHeightReal());
					}
					int supportMax = Math.max(176, 144);
					int supportMin = Math.min(176, 144);
					Logger.logInfo("ShareActivity", "exportInFullScreenExportActivity mediaWH[" + max + "," + min
							+ "], supportWH[" + supportMax + "," + supportMin + "]");
					if (max >= supportMax && min >= supportMin) {
						minHWSupport = true;
						break;
					}
				}
			}
			Logger.logInfo("ShareActivity", "exportInFullScreenExportActivity minHWSupport:" + minHWSupport);
			if (!minHWSupport) {
				FxConfig.videoHwEncodeEnable = false;
				FxConfig.videoHwDecodeEnable = false;
			}
		}
		// From API 23 background export is switched off, so every export goes to the full-screen
		// activity.
		if (DeviceUtil.getSdkInt() >= 23) {
			FxConfig.backgroundExportSupported = false;
		}
		if (!FxConfig.backgroundExportSupported) {
			exportInFullScreenExportActivity(mode, resolveInfo);
		} else {
			FxConfig.backgroundExportChecked = true;
			int backgroundMode = SettingsUtil.getBackgroundExportMode(activityContext, 0);
			Logger.logInfo("ShareActivity", "checkFloatPermission video_export_background:" + backgroundMode
					+ " video_hw_encode_enable:" + FxConfig.videoHwEncodeEnable);
			// Background mode 1, or hardware encoding, skips the prompt. With software encoding
			// and the overlay permission granted, the export runs at once. Below API 23 without
			// the permission, the user picks background, which restores the hardware flags, resets
			// the marker and opens app settings, or foreground, which stores mode 1 and exports.
			if (backgroundMode != 1 && !FxConfig.videoHwEncodeEnable) {
				if (PermissionUtils.isOverlayPermissionGranted(this)) {
					exportInFullScreenExportActivity(mode, resolveInfo);
				} else if (DeviceUtil.getSdkInt() < 23) {
					exportBackgroundDialog = DialogUtils.createChoiceDialog(this, "", getString(R.string.export_dialog_msg), false,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Logger.logInfoWithContext("cxs", ShareActivity.this, "OUTPUT_BACKGROUND");
									backgroundExport = true;
									FxConfig.videoHwEncodeEnable = FxConfig.videoHwEncodeEnableBak;
									FxConfig.videoHwDecodeEnable = FxConfig.videoHwDecodeEnableBak;
									if (mediaDatabase != null && mediaDatabase.isDraftExportSuccessful == 0) {
										mediaDatabase.isDraftExportSuccessful = -1;
										saveMediaDatabase();
									}
									PermissionUtils.openAppSettings(ShareActivity.this, getPackageName());
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Logger.logInfoWithContext("cxs", ShareActivity.this, "OUTPUT_FOREGROUND");
									SettingsUtil.setBackgroundExportMode(ShareActivity.this, 1);
									SettingsUtil.setExportDialogState(ShareActivity.this, -1);
									exportInFullScreenExportActivity(mode, resolveInfo);
								}
							});
					((Button) exportBackgroundDialog.findViewById(R.id.bt_dialog_ok)).setText(R.string.export_dialog_ok);
					((Button) exportBackgroundDialog.findViewById(R.id.bt_dialog_cancel)).setText(R.string.export_dialog_cancel);
					exportBackgroundDialog.show();
				} else {
					exportInFullScreenExportActivity(mode, resolveInfo);
				}
			} else {
				exportInFullScreenExportActivity(mode, resolveInfo);
			}
		}
	}

	/**
	 * True only when the project exists and has at least one image or video clip. Otherwise it may
	 * show a toast and logs which of the two cases failed.
	 */
	private boolean isExportMediaDataValid(boolean showToast) {
		Logger.logInfo("ShareActivity", "isExportMediaDataValid is called~ showToast\uff1a" + showToast + " mMediaDB:" + mediaDatabase);
		if (mediaDatabase != null && mediaDatabase.getClipsSize("image/video") > 0) {
			return true;
		}
		if (showToast) {
			ToastHelperV2.showResId(R.string.toast_unexpected_error);
		}
		if (mediaDatabase == null) {
			Logger.logInfoWithContext("cxs", this, "EXPORT_MEDIADB_INVALID_IS_NULL");
		} else {
			Logger.logInfoWithContext("cxs", this, "EXPORT_MEDIADB_INVALID_SIZE_IS_ZERO");
		}
		return false;
	}

	/**
	 * The logs record the encode and decode mix and the watermark state. Without background
	 * support, the project goes to FullScreenExportActivity and this screen closes. With support,
	 * background mode 0 and software encoding, FxBgExportService is bound with the same extras and
	 * this screen stays. Otherwise mode 0 is stored as 1 and the full-screen export is used,
	 * closing this screen unless the mode is 15.
	 */
	private void exportInFullScreenExportActivity(int mode, ResolveInfo resolveInfo) {
		Logger.logInfo("ShareActivity", "exportInFullScreenExportActivity showExportDialog---77777");
		if (DeviceUtil.getSdkInt() >= 18) {
			if (FxConfig.videoHwEncodeEnable) {
				if (FxConfig.videoHwDecodeEnable) {
					Logger.logInfo("cxs", "EXPORT_ABOVE_OS18_HWEN_HWDE");
				} else {
					Logger.logInfo("cxs", "EXPORT_ABOVE_OS18_HWEN_SWDE");
				}
			} else if (FxConfig.videoHwDecodeEnable) {
				Logger.logInfo("cxs", "EXPORT_ABOVE_OS18_SWEN_HWDE");
			} else {
				Logger.logInfo("cxs", "EXPORT_ABOVE_OS18_SWEN_SWDE");
			}
		} else if (FxConfig.videoHwEncodeEnable) {
			if (FxConfig.videoHwDecodeEnable) {
				Logger.logInfo("cxs", "EXPORT_BELOW_OS18_HWEN_HWDE");
			} else {
				Logger.logInfo("cxs", "EXPORT_BELOW_OS18_HWEN_SWDE");
			}
		} else if (FxConfig.videoHwDecodeEnable) {
			Logger.logInfo("cxs", "EXPORT_BELOW_OS18_SWEN_HWDE");
		} else {
			Logger.logInfo("cxs", "EXPORT_BELOW_OS18_SWEN_SWDE");
		}
		if (FxConfig.themeWatermark) {
			Logger.logInfo("cxs", "EXPORT_NOT_PRO_VERSION_WITH_THEME_WATERMARK");
		}
		if (!FxConfig.themeWatermark && !VideoEditorApplication.isProVersion()) {
			Logger.logInfo("cxs", "EXPORT_NOT_PRO_VERSION_WITH_NO_WATERMARK");
		}
		if (!FxConfig.themeWatermark && !FxConfig.globalWatermark && !VideoEditorApplication.isProVersion()) {
			Logger.logInfo("cxs", "EXPORT_NOT_PRO_VERSION_WITH_NO_WATERMARK_GLOBAL_AND_THEME");
		}
		if (VideoEditorApplication.isProVersion()) {
			Logger.logInfo("cxs", "EXPORT_PRO_VERSION_WITH_NO_WATERMARK");
		}
		if (!FxConfig.backgroundExportSupported) {
			if (FxConfig.videoHwEncodeEnable) {
				Logger.logInfo("cxs", "EXPORT_HW_ENCODE_BACKGROUND");
			} else {
				Logger.logInfo("cxs", "EXPORT_SW_ENCODE_FOREGROUND");
			}
			Intent intent = new Intent(this, FullScreenExportActivity.class);
			intent.putExtra("serializableImgData", mediaDatabase);
			intent.putExtra("glViewWidth", glViewWidth);
			intent.putExtra("glViewHeight", glViewHeight);
			intent.putExtra("exportvideoquality", exportVideoQuality);
			intent.putExtra("name", videoName);
			intent.putExtra("ordinal", ordinal);
			intent.putExtra("shareChannel", mode);
			intent.putExtra("tag", shareTag);
			if (resolveInfo != null) {
				intent.putExtra("paramResolveInfo", resolveInfo);
			}
			startActivity(intent);
			finish();
		} else {
			int backgroundMode = SettingsUtil.getBackgroundExportMode(activityContext, 0);
			if (backgroundMode == 0 && !FxConfig.videoHwEncodeEnable) {
				Intent intent = new Intent(this, FxBgExportService.class);
				intent.putExtra("serializableImgData", mediaDatabase);
				intent.putExtra("glViewWidth", glViewWidth);
				intent.putExtra("glViewHeight", glViewHeight);
				intent.putExtra("exportvideoquality", exportVideoQuality);
				intent.putExtra("shareChannel", mode);
				intent.putExtra("editorType", editorType);
				intent.putExtra("name", videoName);
				intent.putExtra("ordinal", ordinal);
				intent.putExtra("tag", shareTag);
				if (resolveInfo != null) {
					intent.putExtra("paramResolveInfo", resolveInfo);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Gives the service a handle to this screen before binding; onDestroy clears it.
				FxBgExportService.shareActivity = this;
				bindService(intent, exportServiceConnection, Context.BIND_AUTO_CREATE);
				Logger.logInfo("cxs", "EXPORT_SW_ENCODE_BACKGROUND");
			} else {
				if (backgroundMode == 0) {
					SettingsUtil.setBackgroundExportMode(this, 1);
				}
				if (FxConfig.videoHwEncodeEnable) {
					Logger.logInfo("cxs", "EXPORT_HW_ENCODE_BACKGROUND");
				} else {
					Logger.logInfo("cxs", "EXPORT_SW_ENCODE_FOREGROUND");
				}
				Intent intent = new Intent(this, FullScreenExportActivity.class);
				intent.putExtra("serializableImgData", mediaDatabase);
				intent.putExtra("glViewWidth", glViewWidth);
				intent.putExtra("glViewHeight", glViewHeight);
				intent.putExtra("exportvideoquality", exportVideoQuality);
				intent.putExtra("shareChannel", mode);
				intent.putExtra("name", videoName);
				intent.putExtra("ordinal", ordinal);
				intent.putExtra("editorType", editorType);
				intent.putExtra("tag", shareTag);
				if (resolveInfo != null) {
					intent.putExtra("paramResolveInfo", resolveInfo);
				}
				startActivity(intent);
				if (mode != 15) {
					finish();
				}
			}
		}
	}

	/**
	 * Finds the MediaStore video row whose data column matches videoPath under LIKE and builds a
	 * content URI from its id. Example: id 42 gives the external video base URI followed by "/42".
	 * It returns null when no row matches, or after any exception, which also shows an error
	 * toast. Because the path is the LIKE pattern, any % or _ in it acts as a wildcard.
	 */
	public static String queryVideoUriByPath(Context context, String videoPath) {
		ContentResolver contentResolver = context
				.getContentResolver();
		String uri22 = null;
		try{
			Uri baseUri = MediaStore.Video.Media.getContentUri("external");
			String[] projection = new String[] { MediaStore.Video.Media._ID };
			Cursor cursor = contentResolver
					.query(baseUri,
							projection, MediaStore.Video.Media.DATA + " LIKE ?",
							new String[] { videoPath }, null);

			//此处游标移动到首位
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(projection[0]);
			Logger.logDebug("cxs", "columnIndex="+columnIndex);

			if (cursor.getCount() > 0) {
				long id = cursor.getLong(columnIndex);
				cursor.close();
				if (id != -1) {
					uri22 = baseUri.toString() + "/" + id;
				}
				Logger.logInfo("cxs", "videoUriStr="+uri22);
				return uri22;
			}
			cursor.close();
		}
		catch (Exception e){
			ToastHelperV2.showWithDuration(context.getResources().getString(R.string.share_info_error), -1, 1);
			Logger.logInfoWithContext("cxs", context, "SHARE_VIA_YOUTUBE_FAIL");
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		Logger.logInfo("ShareActivity", "ShareActivity.onBackPressed() is called~ FxBgExportService.isExportingVideos:"+FxBgExportService.isExportRunning);
		if (VideoEditorApplication.getInstance().thirdPartParams != null) {
			ThirdPartUtil.returnToThirdPartApp(this, null, 0, "video export cancel");
			finish();
			ThirdPartUtil.clearPendingBundle(activityContext);
			return;
		}
		// While a background export runs, back only sends message 2 to the service, and the screen
		// stays.
		if(FxBgExportService.isExportRunning){
			sendMessageToService(2);
			return;
		}
		//onBackPressed返回到空间后设置刷新标识
		if(isDraft){
			MyStudioActivity.restartPending = true;
		}
		// Tags 3 and 4 go home without finishing here.
		if(shareTag == 3 || shareTag == 4){
			VideoEditorApplication.openHome(this);
		}else if(outputPath!=null && outputPath.endsWith(".mp3")){
			startActivity(new Intent(this,MyNewMp3Activity.class));
			finish();
		}else{
			if(MyStudioActivity.instance != null){
				MyStudioActivity.instance.finish();
				MyStudioActivity.instance = null;
			}
			// super.finish skips closeTrimActivities, so the trim screens stay open for the return
			// to the editor. instance is cleared by hand because the override is bypassed.
			if(exportType == 1 && !TextUtils.isEmpty(editorTypeExtra)){
				returnToEditor = true;
				super.finish();
				instance = null;
			}else{
				Intent intent = new Intent(activityContext, MyStudioActivity.class);
				// REQUEST_CODE is 0 for type 2 and 1 otherwise.
				if(exportType == 2){
					intent.putExtra("REQUEST_CODE", 0);
				}else{
					intent.putExtra("REQUEST_CODE", 1);
				}
				startActivity(intent);
				finish();
			}
		}
		Logger.logInfo("cxs", "onBackPressed2");
	}

	/**
	 * Logs usage events for the project held in the "date" extra, which must be a MediaDatabase;
	 * an absent extra skips everything. Each feature found adds an event: theme, filter,
	 * transition, music, voice, text, GIF, effects, duration bucket and quality. A JSONException
	 * ends the first block early, and other exceptions reach the try in initData.
	 */
	private void reportExportStats() {
		MediaDatabase serializableExtra = (MediaDatabase) getIntent().getSerializableExtra("date");
		if (serializableExtra != null) {
			JSONObject obj = new JSONObject();
			try {
				// The single-video event relies on getCurrentClip pointing at the only clip.
				if (serializableExtra.getClipArray().size() == 1
						&& serializableExtra.getCurrentClip().mediaType == VideoEditData.VIDEO_TYPE) {
					Logger.logInfo("cxs", "OUTPUT_ONE_VIDEO_EDIT");
				}
				if (serializableExtra.getFxThemeU3DEntity() != null) {
					obj.put("\u662f\u5426\u4f7f\u7528\u4e3b\u9898", "\u662f");
					Logger.logInfo("cxs", "OUTPUT_3DTHEME_USED");
					int fxThemeId = serializableExtra.getFxThemeU3DEntity().fxThemeId;
					// Built-in themes have a non-zero resource entry and log their stored event
					// name; downloaded ones log their id.
					if (FxManager.getThemeInteger(fxThemeId, 1).intValue() != 0) {
						Logger.logInfo("cxs", FxManager.getThemeString(fxThemeId, 4));
						obj.put("\u4e3b\u9898", getString(FxManager.getThemeInteger(fxThemeId, 2).intValue()));
					} else {
						Logger.logInfo("cxs", "OUTPUT_3DTHEME_" + fxThemeId);
						obj.put("\u4e3b\u9898", VideoEditorApplication.getInstance().getDownloadManager().database.getByMaterialId(fxThemeId).materialName);
					}
					// A removed prologue or epilogue is logged when the theme has that effect but
					// its start or end flag is off.
					if (serializableExtra.getFxThemeU3DEntity().fxThemeId > 1) {
						// 查找主题的片头(type 3)和片尾(type 4)效果
						FxThemeU3DEffectEntity prologue = null;
						FxThemeU3DEffectEntity epilogue = null;
						for (FxThemeU3DEffectEntity effect : serializableExtra.getFxThemeU3DEntity().u3dThemeEffectArr) {
							if (effect.type == 3) {
								prologue = effect;
							} else if (effect.type == 4) {
								epilogue = effect;
							}
							if (prologue != null && epilogue != null) {
								break;
							}
						}
						if (!serializableExtra.getFxThemeU3DEntity().clipStartFlag && prologue != null) {
							Logger.logInfo("cxs", "THEME_TITLE_REMOVE_PROLOGUE");
						}
						if (!serializableExtra.getFxThemeU3DEntity().clipEndFlag && epilogue != null) {
							Logger.logInfo("cxs", "THEME_TITLE_REMOVE_EPILOGUE");
						}
					}
				} else {
					obj.put("\u662f\u5426\u4f7f\u7528\u4e3b\u9898", "\u5426");
				}
				int sameImageDuration = 1;
				int imageDuration = 0;
				if (serializableExtra.getClipArray() != null && serializableExtra.getClipArray().size() > 0) {
					ArrayList<MediaClip> clipArray = serializableExtra.getClipArray();
					Boolean filterUsed = false;
					int themeFilterExcluded = 0;
					Boolean transUsed = false;
					int reverseUsed = 0;
					for (int i = 0; i < clipArray.size(); i++) {
						MediaClip clip = clipArray.get(i);
						// Filter positions 1 to 30 count as used; 0, and 31 or more, do not. One
						// non-theme filter is enough to log the theme-excluded event.
						int filterIndex = FxManager.getFxInteger(clip.fxFilterEntity.filterId, 0);
						if (filterIndex < 31 && filterIndex > 0) {
							Logger.logInfo("cxs", FxManager.getFxString(clip.fxFilterEntity.filterId, 4));
							filterUsed = true;
							if (themeFilterExcluded == 0 && !clip.fxFilterEntity.isTheme) {
								themeFilterExcluded = 1;
							}
						}
						int transIndex = FxManager.getPositionByFxTransId(clip.fxTransEntityNew.transId);
						// Transition positions count only from 1 up to one less than the length of
						// the event-name table.
						if (transIndex < EditorActivity.transEventNames.length && transIndex > 0) {
							Logger.logInfo("cxs", EditorActivity.transEventNames[transIndex]);
							transUsed = true;
						}
						// imageDuration is taken from clip 0 only when clip 0 is an image. Any
						// later image with a different duration clears sameImageDuration. Example:
						// images of 2000, 2000 and 3000 ms end with 0.
						if (clip.mediaType == VideoEditData.IMAGE_TYPE) {
							if (i == 0) {
								imageDuration = clip.duration;
							} else if (imageDuration != clip.duration) {
								sameImageDuration = 0;
							}
						} else if (clip.isVideoReverse) {
							if (reverseUsed == 0) {
								reverseUsed = 1;
							}
							if (clip.duration > 0 && clip.duration <= 30000) {
								Logger.logInfo("cxs", "OUTPUT_VIDEO_DURATION_1S_30S");
							} else if (clip.duration > 30000 && clip.duration <= 60000) {
								Logger.logInfo("cxs", "OUTPUT_VIDEO_DURATION_31S_60S");
							} else if (clip.duration > 60000 && clip.duration <= 90000) {
								Logger.logInfo("cxs", "OUTPUT_VIDEO_DURATION_61S_90S");
							} else if (clip.duration > 90000 && clip.duration <= 120000) {
								Logger.logInfo("cxs", "OUTPUT_VIDEO_DURATION_91S_120S");
							}
						}
					}
					if (themeFilterExcluded != 0) {
						Logger.logInfo("cxs", "EXPORT_FILTER_THEME_EXCLUDED");
					}
					if (reverseUsed != 0) {
						Logger.logInfo("cxs", "OUTPUT_VIDEO_WITH_REVERSE");
					}
					if (sameImageDuration != 0) {
						obj.put("\u65f6\u957f", imageDuration);
					}
					if (!filterUsed) {
						obj.put("\u662f\u5426\u4f7f\u7528\u6ee4\u955c", "\u5426");
						Logger.logInfo("cxs", FxManager.getFxString(FxManager.getFxIdByIndex(0), 4));
					} else {
						obj.put("\u662f\u5426\u4f7f\u7528\u6ee4\u955c", "\u662f");
						Logger.logInfo("cxs", "OUTPUT_VIDEO_WITH_FILTER");
					}
					if (!transUsed) {
						obj.put("\u662f\u5426\u4f7f\u7528\u8f6c\u573a", "\u5426");
						Logger.logInfo("cxs", EditorActivity.transEventNames[0]);
					} else {
						obj.put("\u662f\u5426\u4f7f\u7528\u8f6c\u573a", "\u662f");
						Logger.logInfo("cxs", "OUTPUT_VIDEO_WITH_TRANS");
					}
				}
				ArrayList<SoundEntity> soundList = serializableExtra.getSoundList();
				if (soundList != null && soundList.size() > 0) {
					Logger.logInfo("cxs", "OUTPUT_MUSIC_USED");
					reportPathLength(soundList.get(0).local_path, "Music");
					hasMusic = true;
					for (int i = 0; i < soundList.size(); i++) {
						// Each track outside the preload music folder logs the outside-music
						// event, once per track.
						if (!soundList.get(i).getLocal_path().contains(StoragePaths.getPreloadMusicDir())) {
							Logger.logInfo("cxs", "OUTPUT_MUSIC_HAS_OUTSIDE_MUSIC");
						}
					}
				} else {
					hasMusic = false;
				}
				// onlyImages stays 1 only when every clip is an image; the loop stops at the first
				// non-image.
				int onlyImages = 1;
				int fxUsed = 0;
				for (MediaClip clip : serializableExtra.getClipArray()) {
					if (onlyImages != 0 && clip.mediaType != VideoEditData.IMAGE_TYPE) {
						onlyImages = 0;
					}
					if (onlyImages == 0) {
						break;
					}
				}
				int voiceCount;
				int voiceUsed;
				if (serializableExtra.getVoiceList() != null && serializableExtra.getVoiceList().size() > 0) {
					voiceCount = serializableExtra.getVoiceList().size();
					voiceUsed = 1;
				} else {
					voiceCount = 0;
					voiceUsed = 0;
				}
				String fontType;
				int subtitleUsed;
				if ("0".equals("0") && serializableExtra.getTextList() != null
						&& serializableExtra.getTextList().size() > 0) {
					// The logged font type is one above the stored font_type of the first text, so
					// type 0 logs 1. With no text it logs 0. A non-numeric font_type throws.
					fontType = String.valueOf(Integer.valueOf(serializableExtra.getTextList().get(0).font_type).intValue() + 1);
					subtitleUsed = 1;
				} else {
					fontType = "0";
					subtitleUsed = 0;
				}
				int subtitleEffectUsed = 0;
				if (serializableExtra.getTextList() != null && serializableExtra.getTextList().size() > 0) {
					for (TextEntity entity : serializableExtra.getTextList()) {
						if (!TextUtils.isEmpty(entity.subtitleU3dPath)) {
							Logger.logInfo("111111", "hasSubTitleEffect");
							subtitleEffectUsed = 1;
							break;
						}
					}
				}
				// Built-in effects log their stored path name; others log the id.
				if (serializableExtra.getFxU3DEntityList() != null && serializableExtra.getFxU3DEntityList().size() > 0) {
					fxUsed = 1;
					for (int i = 0; i < serializableExtra.getFxU3DEntityList().size(); i++) {
						int fxId = serializableExtra.getFxU3DEntityList().get(i).fxId;
						if (MaterialResource.getResource(fxId, 1) != 0) {
							Logger.logInfo("cxs", MaterialResource.getPath(fxId, 4));
						} else {
							Logger.logInfo("cxs", "OUTPUT_3DFXSOUND_" + fxId);
							VideoEditorApplication.getInstance().getDownloadManager().database.getByMaterialId(fxId);
						}
					}
				}
				if (serializableExtra.getDrawStickerList() != null && serializableExtra.getDrawStickerList().size() > 0) {
					obj.put("\u662f\u5426\u4f7f\u7528\u6d82\u9e26", "\u662f");
					obj.put("\u4f7f\u7528\u6d82\u9e26\u6570", serializableExtra.getDrawStickerList().size());
				} else {
					obj.put("\u662f\u5426\u4f7f\u7528\u6d82\u9e26", "\u5426");
				}
				if (serializableExtra.getGifStickerList() != null && serializableExtra.getGifStickerList().size() > 0) {
					// 只看第一个有资源名的GIF贴纸
					int giphyCount = 0;
					boolean giphyUsed = false;
					boolean localGifUsed = false;
					for (FxStickerEntity entity : serializableExtra.getGifStickerList()) {
						if (entity.resName == null) {
							continue;
						}
						if (entity.resName.equals("UserAddOnlineGif")) {
							giphyCount = 1;
							giphyUsed = true;
						} else if (entity.resName.equals("UserAddLocalGif")) {
							localGifUsed = true;
						}
						break;
					}
					if (giphyUsed) {
						Logger.logInfo("cxs", "OUTPUT_GIF_GIPHY_USED");
						obj.put("\u662f\u5426\u4f7f\u7528\u6765\u81eaGIPHY\u7684GIF", "\u662f");
						if (giphyCount > 10) {
							Logger.logInfo("cxs", "OUTPUT_GIF_GIPHY_USED_GT_10");
						} else if (giphyCount > 5 && giphyCount <= 10) {
							Logger.logInfo("cxs", "OUTPUT_GIF_GIPHY_USED_GT_5_LE_10");
						} else {
							Logger.logInfo("cxs", "OUTPUT_GIF_GIPHY_USED_LE_5");
						}
					} else {
						obj.put("\u662f\u5426\u4f7f\u7528\u6765\u81eaGIPHY\u7684GIF", "\u5426");
					}
					if (localGifUsed) {
						obj.put("\u662f\u5426\u4f7f\u7528\u6765\u81ea\u672c\u5730\u7684GIF", "\u662f");
						Logger.logInfo("cxs", "OUTPUT_GIF_LOCAL_USED");
					} else {
						obj.put("\u662f\u5426\u4f7f\u7528\u6765\u81ea\u672c\u5730\u7684GIF", "\u5426");
					}
				}
				if (fxUsed != 0) {
					obj.put("\u662f\u5426\u4f7f\u7528\u7279\u6548", "\u662f");
				} else {
					obj.put("\u662f\u5426\u4f7f\u7528\u7279\u6548", "\u5426");
				}
				if (subtitleEffectUsed != 0) {
					Logger.logInfo("cxs", "OUTPUT_SUBTITLE_EFFECT_USED");
					obj.put("\u662f\u5426\u4f7f\u7528\u5b57\u5e55\u7279\u6548", "\u662f");
				} else {
					obj.put("\u662f\u5426\u4f7f\u7528\u5b57\u5e55\u7279\u6548", "\u5426");
				}
				if (voiceUsed != 0) {
					Logger.logInfo("cxs", "OUTPUT_VOICE_USED");
					obj.put("\u662f\u5426\u4f7f\u7528\u5f55\u97f3", "\u662f");
					obj.put("\u4f7f\u7528\u5f55\u97f3\u4e2a\u6570", voiceCount);
				} else {
					obj.put("\u662f\u5426\u4f7f\u7528\u5f55\u97f3", "\u5426");
				}
				if (subtitleUsed != 0) {
					Logger.logInfo("cxs", "OUTPUT_SUBTITLE_USED");
					obj.put("\u662f\u5426\u4f7f\u7528\u5b57\u5e55", "\u662f");
				} else {
					obj.put("\u662f\u5426\u4f7f\u7528\u5b57\u5e55", "\u5426");
				}
				if (onlyImages != 0) {
					obj.put("Slideshow\u5bfc\u51fa(\u53ea\u6709\u56fe\u7247\u7247\u6bb5)", "\u662f");
					Logger.logInfo("cxs", "OUTPUT_PHOTO_MOVIE_ONLY");
				} else {
					obj.put("Slideshow\u5bfc\u51fa(\u53ea\u6709\u56fe\u7247\u7247\u6bb5)", "\u5426");
				}
				Logger.logInfo("cxs", "OUTPUT_FONT_TYPE_" + fontType);
				// Buckets in milliseconds with inclusive upper bounds. Example: 45,000 gives
				// 30S_60S, and exactly 10,000 gives UNDER_10S.
				int totalDuration = serializableExtra.getTotalDuration();
				if (totalDuration <= 10000) {
					Logger.logInfo("cxs", "OUTPUT_DURATION_UNDER_10S");
				} else if (totalDuration > 10000 && totalDuration <= 30000) {
					Logger.logInfo("cxs", "OUTPUT_DURATION_10S_30S");
				} else if (totalDuration > 30000 && totalDuration <= 60000) {
					Logger.logInfo("cxs", "OUTPUT_DURATION_30S_60S");
				} else if (totalDuration > 60000 && totalDuration <= 120000) {
					Logger.logInfo("cxs", "OUTPUT_DURATION_60S_2MIN");
				} else if (totalDuration > 120000 && totalDuration <= 180000) {
					Logger.logInfo("cxs", "OUTPUT_DURATION_2MIN_3MIN");
				} else if (totalDuration > 180000 && totalDuration <= 300000) {
					Logger.logInfo("cxs", "OUTPUT_DURATION_3MIN_5MIN");
				} else {
					Logger.logInfo("cxs", "OUTPUT_DURATION_5MIN_BEYOND");
				}
				if (soundList != null && soundList.size() > 0) {
					try {
						// A single track counts as covering the whole video when it starts within
						// 150 ms of the start and ends no earlier than 150 ms before the end.
						// Example: with a total of 20,000, a track from 0 to 19,900 gives SINGLE
						// because 19,900 is at least 19,850.
						if (soundList.size() == 1) {
							SoundEntity entity = soundList.get(0);
							if (entity.gVideoStartTime <= 150) {
								int gVideoEndTime = entity.gVideoEndTime;
								totalDuration -= 150;
								if (gVideoEndTime >= totalDuration) {
									Logger.logInfo("cxs", "OUTPUT_MUSIC_SINGLE");
								} else {
									Logger.logInfo("cxs", "OUTPUT_MUSIC_MULTI_1");
								}
							} else {
								Logger.logInfo("cxs", "OUTPUT_MUSIC_MULTI_1");
							}
						} else if (soundList.size() == 2) {
							Logger.logInfo("cxs", "OUTPUT_MUSIC_MULTI_2");
						} else if (soundList.size() == 3) {
							Logger.logInfo("cxs", "OUTPUT_MUSIC_MULTI_3");
						} else if (soundList.size() == 4) {
							Logger.logInfo("cxs", "OUTPUT_MUSIC_MULTI_4_MORE");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Logs a path-length bucket for every clip, video or image.
				for (MediaClip clip : serializableExtra.getClipArray()) {
					if (clip.mediaType == VideoEditData.VIDEO_TYPE) {
						reportPathLength(clip.path, "Video");
						continue;
					}
					reportPathLength(clip.path, "Image");
				}
				// A square render area logs the 1:1 event.
				if (FxManager.screenWidth == FxManager.screenHeight) {
					Logger.logInfo("cxs", "OUTPUT_VIDEO_MODE_SIZE_1_1");
				}
				if (exportVideoQuality == 1) {
					obj.put("\u5bfc\u51fa\u65b9\u5f0f", "\u5feb\u901f\u5bfc\u51fa");
				} else if (exportVideoQuality == 2) {
					obj.put("\u5bfc\u51fa\u65b9\u5f0f", "\u9ad8\u6e05\u5bfc\u51fa");
				} else if (exportVideoQuality == 3) {
					obj.put("\u5bfc\u51fa\u65b9\u5f0f", "1080P\u5bfc\u51fa");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Second set of duration buckets, which splits 3 to 5 minutes at 4 minutes.
			JSONObject durationObj = new JSONObject();
			try {
				int totalDuration = serializableExtra.getTotalDuration();
				if (totalDuration <= 10000) {
					durationObj.put("\u5c0f\u4e8e\u7b49\u4e8e10s", "\u662f");
				} else if (totalDuration > 10000 && totalDuration <= 30000) {
					durationObj.put("11s-30s", "\u662f");
				} else if (totalDuration > 30000 && totalDuration <= 60000) {
					durationObj.put("31s-60s", "\u662f");
				} else if (totalDuration > 60000 && totalDuration <= 120000) {
					durationObj.put("61s-2min", "\u662f");
				} else if (totalDuration > 120000 && totalDuration <= 180000) {
					durationObj.put("2min-3min", "\u662f");
				} else if (totalDuration > 180000 && totalDuration <= 240000) {
					durationObj.put("3min-4min", "\u662f");
				} else if (totalDuration > 240000 && totalDuration <= 300000) {
					durationObj.put("4min-5min", "\u662f");
				} else if (totalDuration > 300000) {
					durationObj.put("\u5927\u4e8e5min", "\u662f");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Colour numbers start at 1, so colour n logs eventNames[n - 1].
			if (serializableExtra.background_color > 0) {
				Logger.logInfo("cxs", BackgroundColors.eventNames[serializableExtra.background_color - 1]);
			}
		}
	}

	/**
	 * Logs the bucket for the path length. Example: a 120-character video path logs
	 * VIDEOIMAGE_BETWEEN_100_200, and a null music path logs MUSIC_BELOW_50. Other types log the
	 * bare bucket.
	 */
	private void reportPathLength(String path, String type) {
		int length;
		if (path == null) {
			length = 0;
		} else {
			length = path.length();
		}
		String event;
		if (length < 50) {
			event = "Below_50";
		} else if (length >= 50 && length < 100) {
			event = "Between_50_100";
		} else if (length >= 100 && length < 200) {
			event = "Between_100_200";
		} else if (length >= 200 && length < 256) {
			event = "Between_200_256";
		} else {
			event = "Beyond_256";
		}
		if (!type.equalsIgnoreCase("Video") && !type.equalsIgnoreCase("Image")) {
			if (type.equalsIgnoreCase("Music")) {
				event = "Music_" + event;
			}
		} else {
			event = "VideoImage_" + event;
		}
		Logger.logInfo("cxs", event.toUpperCase());
	}

	@Override
	public void onThemesResult(String packageName, int requestCode, String strValue) {

	}

	/**
	 * Always defers to the quality dialog.
	 */
	private void exportWithModeCheck(int mode, ResolveInfo resolveInfo){
		showExportModeDialog(mode, resolveInfo);
	}

	/**
	 * 显示导出方式选择对话框
	 */
	private void showExportModeDialog(final int mode, final ResolveInfo resolveInfo) {
		paramResolveInfo = resolveInfo;
		exportMode = mode;
		//提示最好的分辨率
		if (VideoEditorApplication.getScreenWidth(activityContext,true) * VideoEditorApplication.screenHeight >= 640 * 600
				&& VideoEditorApplication.getScreenWidth(activityContext,true) * VideoEditorApplication.screenHeight < 1280 * 720 ) {

			for (MediaClip clip : mediaDatabase.getClipArray()) {
				if (clip.mediaType == VideoEditData.VIDEO_TYPE) {
					int realW = clip.video_w_real;
					int realH = clip.video_h_real;
					if (realH * realW >= VideoEditorApplication.getScreenWidth(activityContext,true) * VideoEditorApplication.screenHeight) {
						Logger.logInfo("cxs", "EXPORT_SELECT_SHOW_DEFINITION_TOAST");
						ToastHelperV2.showResId(R.string.export_video_resolution_limit);
						break;
					}
				}
			}
		}else if (VideoEditorApplication.getScreenWidth(activityContext,true) * VideoEditorApplication.screenHeight == 1280 * 720 ) {
			for (MediaClip clip : mediaDatabase.getClipArray()) {
				if (clip.mediaType == VideoEditData.VIDEO_TYPE) {
					int realW = clip.video_w_real;
					int realH = clip.video_h_real;
					if (realH * realW > 1280*720 ) {
						Logger.logInfo("cxs", "EXPORT_SELECT_SHOW_DEFINITION_TOAST");
						ToastHelperV2.showResId(R.string.export_video_resolution_limit);
						break;
					}
				}
			}
		}

		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logInfo("ShareActivity", "export btn onClick is called~ MyView.beginOutPut:"+VideoPlayer.beginOutPut);
				// Ignores clicks within a second of the last one, and clicks while an output is
				// already running.
				if (isDoubleClick() || VideoPlayer.beginOutPut) {
					return;
				}
				if(mode != 15){
					exportClicked = true;
				}
				JSONObject obj = new JSONObject();
				try {
					switch (v.getId()) {
						// 1080p stores preference 2 and quality 3 and leaves the dialog open; HD
						// and fast close it.
						case R.id.ll_1080HD_mode:
						case R.id.ll_1080HD_mode_pro:
							obj.put("\u65b9\u5f0f", "1080\u9ad8\u6e05\u5bfc\u51fa");
							Logger.logInfo("ShareActivity", "mode_1080p_pro export btn onClick is called~");
							Logger.logInfo("cxs", "OUTPUT_CLICK_1080P_QUALITY");
							SettingsUtil.setExportQualityPref(activityContext, 2);
							exportVideoQuality = 3;
							Logger.logInfo("cxs", "OUTPUT_CLICK_1080P_QUALITY_PRO");
							break;
						case R.id.ll_HD_mode:
							obj.put("\u65b9\u5f0f", "\u9ad8\u6e05\u5bfc\u51fa");
							Logger.logInfo("ShareActivity", "mode_hd export btn onClick is called~");
							Logger.logInfo("cxs", "OUTPUT_CLICK_KEEP_QUALITY");
							SettingsUtil.setExportQualityPref(activityContext, 1);
							exportVideoQuality = 2;
							if(null != exportModeDialog && exportModeDialog.isShowing()){
								exportModeDialog.dismiss();
								exportModeDialog = null;
							}
							break;
						case R.id.ll_fast_mode:
							obj.put("\u65b9\u5f0f", "\u5feb\u901f\u5bfc\u51fa");
							Logger.logInfo("ShareActivity", "mode_fast export btn onClick is called~");
							Logger.logInfo("cxs", "OUTPUT_CLICK_COMPRESS_QUALITY");
							SettingsUtil.setExportQualityPref(activityContext, 0);
							exportVideoQuality = 1;
							if(null != exportModeDialog && exportModeDialog.isShowing()){
								exportModeDialog.dismiss();
								exportModeDialog = null;
							}
							break;
						default:
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Non-pro users get the purchase dialog, and exportClicked is reset; pro users get
				// the fixed 1080 and 1920 widths. Other qualities restore the backed-up widths
				// when backups exist.
				if (exportVideoQuality == 3) {
					if (!VideoEditorApplication.isProVersion()) {
						//如果不是Pro版本，弹出提示
						showProDialog();
						exportClicked = false;
						return;
					}else{
						FxConfig.previewWidth = 1080;
						FxConfig.exportWidth = 1920;
					}
				}else{
					if(FxConfig.previewWidthBak!=0 && FxConfig.exportWidthBak!=0){
						FxConfig.previewWidth = FxConfig.previewWidthBak;
						FxConfig.exportWidth = FxConfig.exportWidthBak;
					}
				}
				checkFloatPermission(mode, resolveInfo);
			}
		};
		String []selectedStrings = null;
		// The first option is the 1080p entry only when the device, the clips and the screen allow
		// it and this is not the China version; otherwise it is an empty string.
		if(FxConfig.supports1080p && isClip1080p
				&& Math.min(VideoEditorApplication.screenWidth, VideoEditorApplication.screenHeight)>=1080 && !VideoEditorApplication.isChinaVersion()){
			selectedStrings = new String[]{"1080_pro","fast", "hd"};
		}else{
			selectedStrings = new String[]{"","fast", "hd"};
		}
		// Watermark flags depend on the ad policy. With ads disallowed, both are cleared.
		// Otherwise watermarkMode 0 sets the global watermark and 1 sets the theme watermark.
		if (!AdPolicy.isAdAllowed(activityContext)) {
			FxConfig.themeWatermark = false;
			FxConfig.globalWatermark = false;
		}else if (FxConfig.watermarkMode == 0) {
			FxConfig.globalWatermark = true;
		}else if (FxConfig.watermarkMode == 1) {
			FxConfig.themeWatermark = true;
		}


		// The China-version ad dialog is built once and reused while the field is set. Only that
		// dialog is shown explicitly here.
		if(isFirstExport && AdPolicy.isAdAllowed(activityContext)) {
			if(VideoEditorApplication.isChinaVersion()){
				View.OnClickListener wxClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.logInfo("cxs", "WEIXIN_CIRCLE_SHARE_CLICK_IN_SHAREACTIVITY");
					}
				};
				if(exportModeDialog == null){
					exportModeDialog = DialogUtils.createShareExportWithAdDialog(this, selectedStrings, click,wxClick);
				}
				exportModeDialog.show();
			}else{
				exportModeDialog = DialogUtils.createShareExportTypeDialog(this,
						selectedStrings, click);
			}
		}else{
			exportModeDialog = DialogUtils.createShareExportTypeDialog(this,
					selectedStrings, click);
		}
	}

	/**
	 * True for a click 1 to 999 ms after the last accepted one. Rejected clicks do not move
	 * lastClickTime, so a run of taps is measured from the first. A zero or negative interval
	 * counts as a new click.
	 */
	public boolean isDoubleClick() {
		long currentTime = System.currentTimeMillis();
		long timeInterval = currentTime - lastClickTime;
		if (0 < timeInterval && timeInterval < 1000) {
			return true;
		}
		lastClickTime = currentTime;
		return false;
	}

	/**
	 * OK is relabelled and starts a purchase with a fixed campaign string. Cancel has no handler
	 * and only gets its colour.
	 */
	public void showProDialog() {
		Logger.logInfo("cxs", "EDITOR_EXPORT_1080P_CLICK_PRO_SHOW");
		final String title = getString(R.string.setting_purchase);
		Dialog dialog = DialogUtils.createTipDialogWithCancel(this,
				getString(R.string.app_pro_version), getString(R.string.buy_pro_tip_content_new), true,false,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.logInfo("cxs", "EDITOR_EXPORT_1080P_CLICK_PRO_BUY");

						VideoEditorApplication.startPurchase(activityContext,
								"utm_source%3Deditorexport1080p%26utm_medium%3Dbanner");
					}
				},null);

		Button okButton = (Button) dialog.findViewById(R.id.bt_dialog_ok);
		okButton.setText(title);
		Button cancelButton = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
		cancelButton.setTextColor(getResources().getColor(R.color.bt_dialog_cancel_color));
	}

	/**
	 * Message 0, sent from onStop, raises bkExporting. Message 1, sent on focus, goes out only
	 * after that. Message 2, sent on back, goes out regardless of the flag. Nothing is sent unless
	 * the service is bound. Example: a stop followed by a return sends 0 and then 1, while focus
	 * with no prior stop sends nothing.
	 */
	void sendMessageToService(int what){
		Logger.logInfo("ShareActivity", "sendMessageToService() is called~ msg.swhat:"+what);
		if(what == 0){
			FxRenderer.bkExporting = true;
		}
		Logger.logInfo("ShareActivity", "sendMessageToService() is called~ FxRender.bkExporting:"+FxRenderer.bkExporting);
		if((2 == what || FxRenderer.bkExporting) && serviceMessenger!=null){
			Message msgToService = Message.obtain(null, what, 0, 0);
			try {
				serviceMessenger.send(msgToService);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unbinds and lowers bkExporting, so later focus changes send nothing.
	 */
	public void unbindExportService() {
		if (exportServiceConnection != null) {
			unbindService(exportServiceConnection);
		}
		FxRenderer.bkExporting = false;
	}

	/**
	 * Delete clears the current draft and closes the screen.
	 */
	public void showDeleteDraftDialog(Context context) {
		DialogUtils.createFullTipDialog(context,
				null, context.getString(R.string.galleryvault_delete_draft_tip),
				context.getString(R.string.delete), "", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						VideoEditorApplication.getInstance().getDraftManager().clearDraft();
						finish();
					}
				},
				null, null, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1000:
				Logger.logInfo("ShareActivity", "Hide resultCode:" + resultCode);
				VideoEditorApplication.getInstance().thirdPartParams = null;
				if (resultCode == Activity.RESULT_OK) {
					Logger.logInfo("ShareActivity", "Hide successfully");
					ThirdPartUtil.saveVideoToGalleryVault(this, outputPath);
					if (VideoEditorApplication.getInstance().getDraftManager().getCurrentDraft() != null) {
						showDeleteDraftDialog(this);
					}else{
						finish();
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Logger.logInfo("ShareActivity", "Hiding is Cancelled.");
				} else if (resultCode == 2) {
					Logger.logInfo("ShareActivity", "Hiding is failed.");
					if (data != null) {
						Logger.logInfo("ShareActivity",
								"Error Code:"
										+ data.getIntExtra("com.thinkyeah.galleryvault.extra.ERROR_CODE",
										-1));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns {clipType, width, height} for the export view. Without a project or a clip list, it
	 * returns 0 and the current GL sizes. Otherwise it picks a layout mode, sizes for it, clamps
	 * to the screen, and then snaps to fixed ratios for themes, titles with a fold size, or effect
	 * lists. It also overwrites isClip1080p and FxConfig.smartVideoSize and fixedOutputSize.
	 */
	private int[] computeVideoSize() {
		if(mediaDatabase == null){
			return new int[] { 0, glViewWidth, glViewHeight };
		}
		ArrayList<MediaClip> list = mediaDatabase.getClipArray();
		if (list == null) {
			return new int[] { 0, glViewWidth, glViewHeight };
		}
		int videoWidth = glViewWidth;
		int videoHeight = glViewHeight;

		Object[] objs = mediaDatabase.getClipType();
		int clipType = (Integer) objs[0];
		ArrayList<DimensionInfo> dimensionArr = (ArrayList<DimensionInfo>) objs[1];
		isClip1080p = (Boolean)objs[2];
		int mode = mediaDatabase.videoMode;
		// Mode -1, or a theme above 1 that cannot do size 3, takes the mode from the clip type: 0
		// and 1 give 0, 2 gives 2 and 3 gives 1. Other clip types keep the stored mode.
		if (mode == -1 || (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1
				&& !mediaDatabase.getIsThemeSupportSize(3))) {
			switch (clipType) {
				case 0:
					mode = 0;
					break;
				case 1:
					mode = 0;
					break;
				case 2:
					mode = 2;
					break;
				case 3:
					mode = 1;
					break;
				default:
					break;
			}
		}
		// The mode is written back only when no theme with an id above 0 is set.
		if(mediaDatabase.getFxThemeU3DEntity() == null || mediaDatabase.getFxThemeU3DEntity().fxThemeId <= 0) {
			mediaDatabase.videoMode = mode;
		}
		System.out.println("videoMode:"+mediaDatabase.videoMode);
		switch (mode) {
			// Mode 0 fills the screen width and takes the height from the widest unrotated clip,
			// never flatter than 16:9. Example: on a 1080-wide screen, clips of 1280 x 960 and 720
			// x 1280 pick the 4:3 one and give 810. A 2400 x 1000 clip alone would give 450, which
			// is raised to 607.
			case 0: {
				if (clipType == 2) {
					videoWidth = screenWidth;
					videoHeight = screenWidth * 9 / 16;
					break;
				}
				FxConfig.smartVideoSize = true;
				videoWidth = screenWidth;
				int clipNum = dimensionArr.size();
				if (clipNum == 0) {
					break;
				}
				// 找出宽高比最大的视频
				int position = 0;
				float max = 0;
				for (int i = 0; i < clipNum; i++) {
					DimensionInfo dimension = dimensionArr.get(i);
					if (dimension.width != 0 && dimension.angle == 0) {
						float scale = dimension.width * 1.0F / dimension.height;
						if (scale > max) {
							max = scale;
							position = i;
						}
					}
				}
				// 设置视频高度
				DimensionInfo dimension = dimensionArr.get(position);
				if (dimension.width != 0) {
					videoHeight = dimension.height * videoWidth / dimension.width;
				}
				if ((float)videoHeight/videoWidth<9f/16f) {
					videoHeight = screenWidth * 9 / 16;
				}
				break;
			}
			// Mode 1 is a fixed square of the screen width.
			case 1:
				videoHeight = screenWidth;
				FxConfig.smartVideoSize = false;
				FxConfig.fixedOutputSize = true;
				videoWidth = videoHeight;
				break;
			// Mode 2 fixes the height to the screen width and widens to the widest clip's ratio;
			// the width is clamped afterwards. Example: a 1080-wide screen and a 1920 x 1080 clip
			// give 1920, clamped to 1080.
			case 2: {
				FxConfig.smartVideoSize = true;
				videoHeight = screenWidth;
				int clipNum = dimensionArr.size();
				if (clipNum == 0) {
					break;
				}
				// 找出宽高比最大的视频
				int position = 0;
				float max = 0;
				for (int i = 0; i < clipNum; i++) {
					DimensionInfo dimension = dimensionArr.get(i);
					if (dimension.height != 0) {
						float scale = dimension.width * 1.0F / dimension.height;
						if (scale > max) {
							max = scale;
							position = i;
						}
					}
				}
				DimensionInfo dimension = dimensionArr.get(position);
				videoWidth = dimension.width == 0 ? videoWidth : dimension.width * videoHeight / dimension.height;
				break;
			}
			default:
				break;
		}
		// Neither side may exceed the screen.
		if (videoWidth > screenWidth) {
			videoWidth = screenWidth;
		}
		if (videoHeight > screenHeight) {
			videoHeight = screenHeight;
		}

		// Themes above 1 take the screen width and snap the aspect ratio. Up to 10:9 becomes
		// square, or 4:3 when the theme lacks size 3; up to 14:9 becomes 4:3; anything wider
		// becomes 16:9. Example: 1080 x 810 has a ratio of 1.33, so the height stays 810.
		if (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 1 ) {
			float ratio=(float)videoWidth/videoHeight;
			videoWidth = screenWidth;
			if (ratio <= 10.0 / 9) {
				if (mediaDatabase.getIsThemeSupportSize(3)){
					FxConfig.fixedOutputSize = true;
					videoHeight = videoWidth;
				} else {
					videoHeight = (int)(videoWidth*3.0/4.0);
					FxConfig.fixedOutputSize = true;
				}
			} else if (ratio <= 14.0 / 9){
				videoHeight = (int)(videoWidth*3.0/4.0);
				FxConfig.fixedOutputSize = true;
			}else {
				videoHeight = (int)(videoWidth*9.0/16.0);
				FxConfig.fixedOutputSize = true;
			}
		} else{
			// Titles with a fold size outside square mode: fold size 1 forces a square. Otherwise
			// the same buckets apply, falling back to square when the title has no "4" or "16"
			// folder beside its path.
			if (!mediaDatabase.squareModeEnabled && mediaDatabase.videoMode != 1 && mediaDatabase.titleEntity != null && mediaDatabase.titleEntity.foldSize > 0) {
				float ratio=(float)videoWidth/videoHeight;
				videoWidth = screenWidth;
				if (mediaDatabase.titleEntity.foldSize == 1 && videoWidth!=videoHeight ) {
					FxConfig.fixedOutputSize = true;
					videoHeight = videoWidth;
				} else if (ratio <= 10.0 / 9) {
					FxConfig.fixedOutputSize = true;
					videoHeight = videoWidth;
				} else if (ratio <= 14.0 / 9){
					videoHeight = (int)(videoWidth*3.0/4.0);
					FxConfig.fixedOutputSize = true;
					// 检测资源是否有四比三
					if (!new File(mediaDatabase.titleEntity.themeFilePath+"4").isDirectory()) {
						videoHeight  = videoWidth;
					}
				}else {
					videoHeight = (int)(videoWidth*9.0/16.0);
					FxConfig.fixedOutputSize = true;
					// 检测资源是否有16比9
					if (!new File(mediaDatabase.titleEntity.themeFilePath+"16").isDirectory()) {
						videoHeight = videoWidth;
					}
				}
			}else if(mediaDatabase.getFxU3DEntityList().size() > 0) {
				float ratio=(float)videoWidth/videoHeight;
				videoHeight = screenWidth;
				if (ratio <= 10.0 / 9) {
					FxConfig.fixedOutputSize = true;
					videoWidth = videoHeight;
				} else if (ratio <= 14.0 / 9){
					FxConfig.fixedOutputSize = true;
					videoWidth = videoHeight;
					videoHeight = (int)(videoHeight*3.0/4.0);
				}else {
					FxConfig.fixedOutputSize = true;
					videoWidth = videoHeight;
					videoHeight = (int)(videoHeight*9.0/16.0);
				}
			}
		}

		System.out.println("after videoMode:"+mediaDatabase.videoMode);
		return new int[] { clipType, videoWidth, videoHeight };
	}

	/**
	 * Estimates the export size and compares it with the free space on the current storage. It
	 * shows a dialog or toast and returns false when the file cannot fit. With a second storage
	 * that has room, it switches output there and still returns true.
	 */
	private boolean checkEnoughSpace() {
		boolean flag = true;
		Logger.logInfo("ShareActivity", "isEnoughSpace() is called~");
		// 根据缩放最大范围计算view尺寸
		int sacleWidth = Math.max(screenWidth, screenHeight);
		int sacleHeight = Math.min(screenWidth, screenHeight);
		int videoWidth = glViewWidth;
		int videoHeight = glViewHeight;
		if (videoWidth * 1.0F / videoHeight <= sacleWidth * 1.0F / sacleHeight) {
			sacleWidth = glViewWidth * sacleHeight / videoHeight;
		} else {
			sacleHeight = glViewHeight * sacleWidth / videoWidth;
		}

		// 初始化视频宽高
		ClipTimeline clipTime = new ClipTimeline(activityContext, null, null);
		clipTime.setMediaDatabase(mediaDatabase);
		if (exportTotalTime == 0) {
			exportTotalTime = clipTime.getMediaData().getTotalDuration();
		}
		VideoPlayer.setExportQuality(exportVideoQuality);
		int[] videoWH = VideoPlayer.computeEncodeSize(clipTime.getMediaData(), sacleWidth, sacleHeight);
		int exportWidth = videoWH[0];
		int exportHeight = videoWH[1];
		int clipCount = mediaDatabase.getClipArray().size();
		// 预估导出文件大小（KB）
		long exportlenth = ((long) (exportWidth * exportHeight * exportTotalTime * 3.2) + (long) (40960.0F * exportTotalTime)) / 1024L;
		int dirType;
		if (VideoEditorApplication.isSecondaryStorage()) {
			dirType = 2;
		} else {
			dirType = 1;
		}
		long spaceSize = Tools.getAvailableSpace(dirType);
		Tools.logSpaceInfo(spaceSize, exportlenth, exportWidth, exportHeight, 0L);
		if (exportlenth > spaceSize) {
			// With a single storage, a shortfall stops the export and offers to go back to the clip
			// editor. With a second storage, the code instead checks the other one.
			if(!VideoEditorApplication.hasSecondaryStorage) {
				String siezInfo =
						getResources().getString(R.string.share_no_enough_space) + ", " +
						getResources().getString(R.string.noenough_space_ex_need) +
								" " + FileUtil.formatSize(exportlenth << 10, 1073741824L) +
								", " +getResources().getString(R.string.noenough_space_ex_cur)
								+" " +FileUtil.formatSize(spaceSize << 10, 1073741824L) + ". "
								+ getResources().getString(R.string.share_please_free_your)
						;
				View.OnClickListener onclickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activityContext,
								EditorClipActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("serializableImgData",
								mediaDatabase);
						intent.putExtra("editorRenderTime", 0.0);
						intent.putExtra("editorClipIndex", 0);
						intent.putExtra("glWidthEditor", glViewWidth);
						intent.putExtra("glHeightEditor", glViewHeight);
						intent.putExtra("load_type", "image/video");
						intent.putExtra("isShareActivityto", true);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					}
				};
				DialogUtils.createShareSdCardNotEnoughDialog(activityContext,
						siezInfo, onclickListener);
				Logger.logInfo("ShareActivity", "siezInfo:" + siezInfo);
				return false;
			}
			//计算另一个存储的可用空间
			long exportSpaceSize;
			int notEnoughTipResId;
			int otherDirType;
			if(dirType == 1){
				exportSpaceSize = Tools.getAvailableSpace(2);
				notEnoughTipResId = R.string.export_not_enough_space_change_config_tip_sd_udisk;
				otherDirType = 1;
			}else{
				exportSpaceSize = Tools.getAvailableSpace(1);
				notEnoughTipResId = R.string.export_not_enough_space_change_config_tip_udisk_sd;
				otherDirType = 0;
			}
			// The export stops only when the other storage is also too small. Otherwise
			// showNoSpaceTip moves output to the other storage, and the method returns true.
			if(exportlenth >= exportSpaceSize){
				//两个存储都不足以完成导出操作
				String siezInfo = "Have two sd card~" +
						getResources().getString(R.string.noenough_space_ex) + ","+
						getResources().getString(R.string.noenough_space_ex_need) +
						" " + FileUtil.formatSize(exportlenth << 10, 1073741824L) +
						", " +getResources().getString(R.string.noenough_space_ex_cur)+
						" " +FileUtil.formatSize(exportSpaceSize << 10, 1073741824L);

				ToastHelperV2.showWithDuration(siezInfo, -1, 6000);
				Logger.logInfo("ShareActivity", "siezInfo:" + siezInfo);
				return false;
			}
			showNoSpaceTip(activityContext, notEnoughTipResId, otherDirType);
		}
		Logger.logInfo("ShareActivity", "isEnoughSpace() is end~");
		return flag;
	}

	/**
	 * Sets the secondary-storage choice to dirType == 1 and rebuilds the app paths, so that later
	 * output goes there, then shows the tip.
	 */
	public static void showNoSpaceTip(Context context, int resId, int dirType) {
		VideoEditorApplication.setSecondaryStorage(dirType == 1);
		VideoEditorApplication.getInstance().initPaths();
		ToastHelperV2.showResIdWithDuration(resId, -1, 6000);
	}

	/**
	 * Runs on a worker thread started by checkFloatPermission and logs feature events for the
	 * current project. A null project or context, or an empty clip list, returns early.
	 */
	private void reportExportInfo() {
		Logger.logInfo("ShareActivity", "addExportVideoInfoToUmeng() is called~");
		if(mediaDatabase == null  || activityContext == null){
			return;
		}
		ArrayList<MediaClip> clipList = mediaDatabase.getClipArray();
		if(clipList == null|| clipList.size() == 0){
			return;
		}
		int size = clipList.size();
		boolean addMontageVideoFlag = false;
		for (int i = 0; i < size; i++) {
			MediaClip clip = clipList.get(i);
			//旋转的视频
			if(clip.lastRotation > 0){
				Logger.logInfo("cxs", "OUTPUT_VIDEO_ROTATE");
			}
			// Speed rates 1 to 4 each log their own event; other positive values log nothing.
			if(clip.ffVideoRate > 0){
				switch (clip.ffVideoRate) {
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
			//转场
			if(clip.fxTransEntityNew.index>=0 && clip.fxTransEntityNew.index< ConfigTransActivity.transOutputNames.length){
				// Only indexes inside the output-name table are logged.
				Logger.logInfo("ShareActivity", "OUTPUT_TRANS_3D_INDEX:"+clip.fxTransEntityNew.index+" "+ConfigTransActivity.transOutputNames[clip.fxTransEntityNew.index]);
				Logger.logInfo("cxs", ConfigTransActivity.transOutputNames[clip.fxTransEntityNew.index]);
			}
			//新建片段
			if(clip.clipType == 1 && !addMontageVideoFlag){
				addMontageVideoFlag = true;
			}
		}
		if(addMontageVideoFlag){
			Logger.logInfo("cxs", "OUTPUT_VIDEO_NEW_CLIP");
		}

		//贴纸
		ArrayList<FxStickerEntity> stickerList = mediaDatabase.getStickerList();
		if(stickerList != null && stickerList.size() != 0){
			Logger.logInfo("cxs", "OUTPUT_VIDEO_WITH_STICKER");
			for (FxStickerEntity fxStickerEntity : stickerList) {
				String name = fxStickerEntity.resName;
				// Five-character names log an upper-cased emoji event; every other name, null
				// included, logs under the X prefix.
				if(name != null && name.length() == 5){
					Logger.logInfo("cxs", "EMOJI_OUTPUT_"+name.toUpperCase());
				}else{
					Logger.logInfo("cxs", "X_OUTPUT_STICKER"+name);
				}
				if(fxStickerEntity.moveDragList.size() > 0){
					Logger.logInfo("cxs", "OUTPUT_VIDEO_STICKER_DRAG_POINT");
				}
			}
		}
		//水印
		ArrayList<FxStickerEntity> waterMarkList = mediaDatabase.getWaterMarkStickerList();
		if(waterMarkList != null && waterMarkList.size() != 0){
			Logger.logInfo("cxs", "OUTPUT_VIDEO_WATERMARK");
		}
		//涂鸦
		ArrayList<FxStickerEntity> drawList = mediaDatabase.getDrawStickerList();
		if(drawList != null && drawList.size() != 0){
			Logger.logInfo("cxs", "OUTPUT_VIDEO_DRAWSTICKER");
			for (FxStickerEntity specialEntity : drawList) {
				if(specialEntity.moveDragList.size() > 0){
					Logger.logInfo("cxs", "OUTPUT_VIDEO_DRAW_DRAG_POINT");
				}
			}
		}
		//字幕
		ArrayList<TextEntity> textList = mediaDatabase.getTextList();
		if(textList != null && textList.size() != 0) {
			Logger.logInfo("cxs", "OUTPUT_VIDEO_TEXT");
			for (TextEntity fxTextEntity : textList) {
				String fontType = fxTextEntity.font_type;
				if(NumberUtil.isIntegerString(fontType) && Integer.valueOf(fontType).intValue() >= 0
						&& Integer.valueOf(fontType).intValue() < fontNames.length){
					// font_type indexes fontNames directly. Values outside the table are logged
					// as other.
					Logger.logInfo("cxs", "OUTPUT_VIDEO_FONT_TYPE_"+fontNames[Integer.valueOf(fontType).intValue()]);
				}else{
					Logger.logInfo("cxs", "OUTPUT_VIDEO_FONT_TYPE_OTHER");
				}
				if(fxTextEntity.moveDragList.size() > 0){
					Logger.logInfo("cxs", "OUTPUT_VIDEO_TEXT_DRAG_POINT");
				}
			}
		}
		//录音
		ArrayList<SoundEntity> voiceList = mediaDatabase.getVoiceList();
		if(voiceList != null && voiceList.size() > 0){
			Logger.logInfo("cxs", "OUTPUT_VIDEO_VOICE");
		}
		//音乐
		ArrayList<SoundEntity> musicList = mediaDatabase.getSoundList();
		if(musicList != null && musicList.size() > 0){
			Logger.logInfo("cxs", "OUTPUT_VIDEO_MUSIC");
			// Compares the first music track's upper-cased path with each theme music file name
			// and logs only the first match.
			for (String string : VideoEditorApplication.getThemeMusicMap().keySet()) {
				Map theme_music = (Map) VideoEditorApplication.getThemeMusicMap().get(string);
				if(theme_music != null){
					String fileName = musicList.get(0).path.toUpperCase();
					if(fileName != null && fileName.contains(((String)theme_music.get("fileName")).toUpperCase())){
						//拼接EXPORT_INSIDE_音乐名
						Logger.logInfo("cxs", "EXPORT_INSIDE_"+FileUtil.normalizeKey(((String)(theme_music.get("fileName"))).toUpperCase()));
						break;
					}
				}
			}
		}
		//模式
		if(mediaDatabase.squareModeEnabled || mediaDatabase.videoMode == 1){
			Logger.logInfo("cxs", "OUTPUT_VIDEO_MODE_SQUARE");
		}else{
			Logger.logInfo("cxs", "OUTPUT_VIDEO_MODE_SMART");
		}
		//背景色
		if(mediaDatabase.background_color == 1){
			Logger.logInfo("cxs", "OUTPUT_VIDEO_BACKGROUND_COLOR_WHITE");
		}else if(mediaDatabase.background_color == 2){
			Logger.logInfo("cxs", "OUTPUT_VIDEO_BACKGROUND_COLOR_BLACK");
		}else if(mediaDatabase.background_color == 3){
			Logger.logInfo("cxs", "OUTPUT_VIDEO_BACKGROUND_COLOR_GAUSE");
		}
		//3D主题
		if(mediaDatabase.getFxThemeU3DEntity() != null){
			Logger.logInfo("cxs", "OUTPUT_VIDEO_WITH_3DTHEME");
		}
		//音效
		if(mediaDatabase.getFxSoundEntityList() != null){
			Logger.logInfo("cxs", "OUTPUT_FX_SOUND");
		}
		Logger.logInfo("ShareActivity", "addExportVideoInfoToUmeng() is end~");
	}

	/**
	 * Does nothing for an empty editor extra; otherwise it fills a result object for the trim,
	 * mp3, compress or multi_trim case. compress_send is read from editorType, not from
	 * editorTypeExtra.
	 */
	private void reportTrimExportResult(){
		if(editorTypeExtra.equals("")){
			return;
		}
		JSONObject obj = new JSONObject();
		try {
			if(editorTypeExtra.equals("trim")){
				obj.put("\u5feb\u901f\u526a\u5207\u5bfc\u51fa\u6210\u529f", "\u662f");
			}else if(editorTypeExtra.equals("mp3")){
				obj.put("\u89c6\u9891\u8f6cMP3\u5bfc\u51fa\u6210\u529f", "\u662f");
			}else if(editorTypeExtra.equals("compress") || editorType.equals("compress_send") ){
				obj.put("\u89c6\u9891\u538b\u7f29\u5bfc\u51fa\u6210\u529f", "\u662f");
			}else if(editorTypeExtra.equals("multi_trim")){
				obj.put("\u591a\u6bb5\u526a\u5207\u5bfc\u51fa\u6210\u529f", "\u662f");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Third-party launches replace the share content with a quality chooser. Otherwise the
	 * hide-video row appears for finished files (tags 1 and 4) when the app reports the hide
	 * target as available and exportType is not 1.
	 */
	private void initGalleryVaultMode() {
		if (VideoEditorApplication.getInstance().thirdPartParams != null) {
			toolbar.setTitle(getResources().getText(R.string.export_video_mode_chooser_title_tips).toString());

			((RelativeLayout)findViewById(R.id.rl_export_mode_galleryvault)).setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);

			View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.logInfo("ShareActivity", "export btn onClick is called~ MyView.beginOutPut:"+VideoPlayer.beginOutPut);
					if (isDoubleClick() || VideoPlayer.beginOutPut) {
						return;
					}
					// Channel 15 never sets exportClicked, matching the dialog path.
					if(shareChannel != 15){
						exportClicked = true;
					}
					JSONObject obj = new JSONObject();
					try {
						switch (v.getId()) {
							case R.id.ll_1080HD_mode_galleryvault:
							case R.id.ll_1080HD_mode_pro:
								obj.put("\u65b9\u5f0f", "1080\u9ad8\u6e05\u5bfc\u51fa");
								Logger.logInfo("ShareActivity", "mode_1080p_pro export btn onClick is called~");
								Logger.logInfo("cxs", "OUTPUT_CLICK_1080P_QUALITY");
								SettingsUtil.setExportQualityPref(activityContext, 2);
								exportVideoQuality = 3;
								Logger.logInfo("cxs", "OUTPUT_CLICK_1080P_QUALITY_PRO");
								break;
							case R.id.ll_HD_mode_galleryvault:
								obj.put("\u65b9\u5f0f", "\u9ad8\u6e05\u5bfc\u51fa");
								Logger.logInfo("ShareActivity", "mode_hd export btn onClick is called~");
								Logger.logInfo("cxs", "OUTPUT_CLICK_KEEP_QUALITY");
								SettingsUtil.setExportQualityPref(activityContext, 1);
								exportVideoQuality = 2;
								if(null != exportModeDialog && exportModeDialog.isShowing()){
									exportModeDialog.dismiss();
									exportModeDialog = null;
								}
								break;
							case R.id.ll_fast_mode_galleryvault:
								obj.put("\u65b9\u5f0f", "\u5feb\u901f\u5bfc\u51fa");
								Logger.logInfo("ShareActivity", "mode_fast export btn onClick is called~");
								Logger.logInfo("cxs", "OUTPUT_CLICK_COMPRESS_QUALITY");
								SettingsUtil.setExportQualityPref(activityContext, 0);
								exportVideoQuality = 1;
								if(null != exportModeDialog && exportModeDialog.isShowing()){
									exportModeDialog.dismiss();
									exportModeDialog = null;
								}
								break;
							default:
								break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (exportVideoQuality == 3) {
						if (!VideoEditorApplication.isProVersion()) {
							//如果不是Pro版本，弹出提示
							showProDialog();
							exportClicked = false;
							return;
						}else{
							FxConfig.previewWidth = 1080;
							FxConfig.exportWidth = 1920;
						}
					}else{
						if(FxConfig.previewWidthBak!=0 && FxConfig.exportWidthBak!=0){
							FxConfig.previewWidth = FxConfig.previewWidthBak;
							FxConfig.exportWidth = FxConfig.exportWidthBak;
						}
					}
					// This chooser always exports with mode 1 and no target.
					checkFloatPermission(1,null);
				}
			};
			((LinearLayout)findViewById(R.id.ll_fast_mode_galleryvault)).setOnClickListener(click);
			((LinearLayout)findViewById(R.id.ll_HD_mode_galleryvault)).setOnClickListener(click);
		} else {
			RelativeLayout rl_galleryvault_hide_video = (RelativeLayout) findViewById(R.id.rl_galleryvault_hide_video);
			RelativeLayout rl_galleryvault_bottom_line = (RelativeLayout) findViewById(R.id.rl_extesions_line);
			if ((shareTag == 1 || shareTag == 4)
					&& VideoEditorApplication.getInstance().isGalleryVaultAvailable() && exportType != 1) {
				// Showing the hide option clears the current draft reference, which
				// onActivityResult checks before offering to delete it.
				VideoEditorApplication.getInstance().getDraftManager().setCurrentDraft(null);
				rl_galleryvault_hide_video.setVisibility(View.VISIBLE);
				rl_galleryvault_bottom_line.setVisibility(View.VISIBLE);

				RobotoBoldTextView rtv_galleryvault_hide_video = (RobotoBoldTextView) findViewById(R.id.rtv_galleryvault_hide_video);
				rtv_galleryvault_hide_video.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When the target app is absent or outdated, an install or update dialog
						// is shown; otherwise the output must be a valid video before it is sent.
						if (!ThirdPartUtil.isGalleryVaultInstalled(activityContext)) {
							Logger.logInfo("cxs", "GALLERYVAULT_SHARE_CLICK_HIDE_INSTALL");
							DialogUtils.createGalleryVaultDialog(
									activityContext,
									R.string.galleryvault_hide_encrypt_title,
									R.string.galleryvault_install_gv_tip,
									R.string.galleryvault_install_uppercase,
									"https://goo.gl/xibIPp",
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Logger.logInfo("cxs", "GALLERYVAULT_SHARE_CLICK_INSTALL");
										}
									});
						}
						else if (ThirdPartUtil.isGalleryVaultOutdated(activityContext)) {
							Logger.logInfo("cxs", "GALLERYVAULT_SHARE_CLICK_HIDE_UPDATE");
							DialogUtils.createGalleryVaultDialog(
									activityContext,
									R.string.galleryvault_hide_encrypt_title,
									R.string.galleryvault_update_gv_tip,
									R.string.galleryvault_update_uppercase,
									"https://goo.gl/DX6kI1",
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Logger.logInfo("cxs", "GALLERYVAULT_SHARE_CLICK_UPDATE");
										}
									});
						}
						else {
							if (FileUtil.isValidVideo(outputPath)) {
								Logger.logInfo("cxs", "GALLERYVAULT_SHARE_CLICK_HIDE");
								ThirdPartUtil.sendVideoToGalleryVault(ShareActivity.this, outputPath);
							}else{
								ToastHelperV2.showResId(R.string.galleryvault_video_not_exist_tip);
							}
						}
					}
				});
			}else{
				rl_galleryvault_hide_video.setVisibility(View.GONE);
				rl_galleryvault_bottom_line.setVisibility(View.GONE);
			}
		}
	}
}
