package hl.productor.fxlib;

import android.content.Context;

import com.freevideomaker.config.ConfigChecker;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.slideshow.activity.ConfigTransActivity;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.xvideostudio.videoeditor.activity.Tools;

public class FxConfig {
	public static boolean flagAA2;
	public static int cacheMode = 2;
	public static int cacheWidth = 2176;
	public static int cacheHeight = 3840;
	public static int cacheStride = 1088;
	public static int previewWidth = 720;
	public static int exportWidth = 1280;
	public static int exportStride = 1088;
	public static int maxWidth = 1920;
	public static int thumbWidth = 480;
	public static int thumbHeight = 480;
	public static int tileSize = 360;

	// FX
	public static final int transitionCount = (ConfigTransActivity.transIconIds.length - 1);
	public static boolean enableFeatureM = true;
	public static boolean enableFeatureN = false;
	public static boolean enableFeatureO = true;

	public static float brightnessLevel = 0.0f;
	public static float contrastLevel = 0.0f;
	public static float saturationLevel = 0.0f;

	public static boolean flagS = false;
	private static int cacheLevel = 1;
	public static boolean flagT = false;
	private static boolean renderFlag = true;
	public static boolean flagU = false;
	public static boolean flagV = true;
	public static boolean flagW = false;
	public static boolean flagX = flagW;

	public static boolean flagY = false;
	/** Output decodes videos with the hardware decoder; videoHwDecodeEnableBak keeps it during an export. */
	public static boolean videoHwDecodeEnable = false;

	public static boolean videoHwDecodeEnableBak = false;
	public static boolean flagAB = false;
	public static boolean flagAC = false;
	public static boolean flagAD = false;
	public static boolean flagAE = false;
	public static boolean flagAF = true;
	public static boolean flagAG = true;
	public static int modeH = 0;
	public static boolean flagAI = false;
	public static boolean flagAJ = true;
	public static boolean videoMatrixValid = true;
	public static int videoMatrixErrorCount = 0;
	public static boolean flagAM = true;
	public static int backgroundMode = 3;
	public static boolean waitForPreviewReady = false;
	public static int qualityLevel = 50;
	public static int frameRateIndex = 9;
	public static boolean flagR = true;
	public static boolean flagAS = true;
	public static boolean flagAT = false;
	public static boolean flagAU = false;
	public static boolean flagAV = false;
	public static int backgroundColor = -1;

	public static boolean flagAX = false;
	public static boolean blurBackgroundChosen = true;
	public static int bufferSize = 256;
	public static float zoomFactor = 1.1f;
	public static boolean blurBackgroundSupported = true;
	public static boolean flagAC2 = true;
	public static int modeAD = 0;
	public static int previewWidthAlt = 2176;
	public static int exportWidthAlt = 3840;

	public static boolean flagAG2 = false;
	public static int modeAH = 0;
	public static int modeAI = 0;

	public static boolean flagAJ2 = true;
	public static boolean enableAnimation = false;
	public static float fpsHigh = 30;
	public static float fpsMid = 40;
	public static float fpsLow = 18;
	public static float sizeA = 23;
	public static float sizeB = 40;
	public static float sizeC = 55;

	public static float sizeD = 23;
	public static float sizeE = 36;
	public static int counterA = 0;
	public static int watermarkMode = 0;
	public static boolean flagAV2 = false;
	public static boolean flagAW = false;
	public static boolean flagAX2 = false;
	private static int cacheSalt = 0;
	public static int keyA = 1211250229;
	public static int keyB = 1330664787;
	/** An export is under way. */
	public static boolean isExporting = false;
	public static String sessionTag = "";

	/** Exports encode with the hardware encoder; the Bak field keeps the choice during an export. */
	public static boolean videoHwEncodeEnable = false;
	public static boolean videoHwEncodeEnableBak = false;
	/** Hardware decoding and encoding run in turn rather than together. */
	public static boolean videoHwDecodeEncodeAsymutexEnable = false;
	/** Software encoding was forced after the hardware encoder failed. */
	public static boolean videoSwEncodeForced = false;
	/** The sound is joined to the video by transcoding in the muxer. */
	public static boolean useMuxerTranscode = false;
	/** The export runs in the background; whether this device may do so, and whether that was checked. */
	public static boolean backgroundExport = false;
	public static boolean backgroundExportSupported = false;
	public static boolean backgroundExportChecked = false;
	/** previewWidth and exportWidth saved while a 1080p export changes them (0: none saved). */
	public static int previewWidthBak = 0;
	public static int exportWidthBak = 0;
	/** The encoder can write 1080p. */
	public static boolean supports1080p = true;
	/** The output size was snapped to a theme's frame; or chosen from the clips' sizes. */
	public static boolean fixedOutputSize = false;
	public static boolean smartVideoSize = false;
	/** The theme, or the whole app, puts a watermark on exports. */
	public static boolean themeWatermark = false;
	public static boolean globalWatermark = false;

	/** New frames start with a 128x128 bitmap. */
	public static boolean allocateInitialBitmap = false;
	/** Clips that do not fill the frame get a blurred copy of themselves behind them. */
	public static boolean blurBackground = true;
	/** Frames draw through their own render targets. */
	public static boolean useRenderTarget = true;
	/** Output frames are checked after drawing. */
	public static boolean outputCheck = false;
	/** Screens drop the GL surface (and render thread) when they stop; and when an export stops. */
	public static boolean clearSurfaceOnStop = false;
	public static boolean resetRenderOnExportStop = false;
	/** Clips are composed over a transparent bitmap. */
	public static boolean useTransparentBg = false;

	/** The effect, text or sticker list was changed on its screen. */
	public static boolean fxListChanged = false;
	public static boolean textListChanged = false;
	public static boolean hasStickers = false;
	/** A volume change applies to the sound under the playhead only, not to every sound. */
	public static boolean singleSoundVolume = false;
	/** The editor has a refresh pending; the background must be drawn again. */
	public static boolean pendingRefresh = false;
	public static boolean needRefreshBackground = false;
	/** The app went to the background; whether it still has to be initialised (0). */
	public static boolean appInBackground = false;
	public static int appInitState = 0;
	/** Offers the 1080p export entry for testing. */
	public static boolean exportBtnTestFlag = false;
	/** How the editor shows its ad (0 a button, 1 by itself), and which way is on. */
	public static int adDisplayMode = 0;
	public static boolean adButtonShown = false;
	public static boolean adAutoShow = false;
	/** The same for the ad shown on export. */
	public static int exportAdMode = 0;
	public static boolean exportAdModeZeroOn = false;
	public static boolean exportAdModeOneOn = false;

	/**
	 * The flag changes, and is reported, only while Tools.isDebugMode is true. Otherwise it reads as
	 * false whatever was stored.
	 */
	public static void setRenderFlag(Context context, boolean force) {
		if (Tools.isDebugMode(context)) {
			renderFlag = force;
		}
	}

	public static boolean isRenderFlag(Context context) {
		return Tools.isDebugMode(context) ? renderFlag : false;
	}

	/**
	 * @param requiredLevel int
	 */
	public static void setCacheLevel(int requiredLevel) {
		if (requiredLevel > 0) {
			cacheLevel = requiredLevel;
		}
	}

	public static int getCacheLevel() {
		return cacheLevel;
	}

	public static boolean isProVersion(Context context) {
		return ConfigChecker.isProVersion(context);
	}

	/**
	 * 获取缓存图片的最大宽或高
	 *
	 * @param isRenderWidth 是否针对宽取最大值
	 * @return 针对宽或者高取的最大值
	 */
	public static int getDefaultCachePictureSize(boolean isRenderWidth) {
		int size = 1920;

		if (VideoEditorApplication.isHighResolution()) {
			size = isRenderWidth ? 1920 : 1080;
		} else if (VideoEditorApplication.isMidResolution()) {
			size = isRenderWidth ? 1280 : 720;
		} else {
			size = isRenderWidth ? 1920 : 1080;
		}

		if (isRenderWidth) {
			int c = Math.max(VideoEditorApplication.screenWidth,
					VideoEditorApplication.screenHeight);
			if (c > 0) {
				size = Math.min(size, c);
			}
		} else {
			int c = Math.min(VideoEditorApplication.screenWidth,
					VideoEditorApplication.screenHeight);
			if (c > 0) {
				size = Math.min(size, c);
			}
		}
		Logger.logInfo(null,
				"FxConfig.getDefaultCachePictrueMaxWH " + " isWidth:" + isRenderWidth + " size:" + size);
		return size;
	}

	public static int getDefaultCacheCount(boolean isImage) {
		// Images get 5 cache entries; anything else gets 50.
		return isImage ? 5 : 50;
	}

	public static int getVideoRateControlId() {
		int videoRateControlId = 0;
		// 0 is the value used when no setting is stored.
		videoRateControlId = SettingsUtil.getVideoRateControl(VideoEditorApplication.getInstance(), 0);
		Logger.logInfo("FxConfig", "getVideoRateControlId videoRateControlId:" + videoRateControlId);
		return videoRateControlId;
	}

	public static boolean setVideoRateControlId(int videoRateControlId) {
		Logger.logInfo("FxConfig", "setVideoRateControlId videoRateControlId:" + videoRateControlId);
		return SettingsUtil.setVideoRateControl(VideoEditorApplication.getInstance(), videoRateControlId);
	}
}
