/*
 * Keeps process-wide, lazily built GL filter objects keyed by an integer effect type, plus two
 * path-keyed caches of U3dEffect 3D effects, and holds the lookup tables that map list positions
 * to effect ids, resources and theme settings. setScreenSize stores the surface size that getFx,
 * getFxFromU3dPath2, getSubtitleFx and loadFxSoundConfig later read; getFx writes VideoPlayer
 * default sizes into the same fields when no size was set. initFxManager tears this state down by
 * nulling the filter fields, releasing both 3D caches and resetting the library registries, so
 * objects handed out earlier are no longer the cached ones. The order builders return shuffled id
 * sequences. createFxTitleEntity, buildThemeInfo, applySubtitleConfig and loadFxSoundConfig read
 * config.json or sound.json from effect folders into entity objects.
 */
package com.pribelio.starmagic.filter;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.pribelio.starmagic.R;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.ClipItem;
import com.pribelio.starmagic.clip.FxItemEntity;
import com.pribelio.starmagic.clip.FxThemeU3DEffectEntity;
import com.pribelio.starmagic.clip.FxThemeU3DEntity;
import com.pribelio.starmagic.clip.SoundEntity2;
import com.pribelio.starmagic.slideshow.activity.EditorActivity;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.ToastHelperV2;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.TimeUtil;
import com.pribelio.starmagic.util2.BitmapSaver;
import com.pribelio.starmagic.util2.TextFiles;
import com.xvideostudio.videoeditor.activity.Tools;

import hl.productor.fxlib.FxConfig;
import hl.productor.fxlib.FxFrame;
import hl.productor.fxlib.FxRegistry;
import hl.productor.fxlib.FxResourceLoader;
import hl.productor.fxlib.GlFilter;
import hl.productor.fxlib.MediaPin;
import hl.productor.fxlib.effects.AspectFx;
import hl.productor.fxlib.effects.BlackboardFilter;
import hl.productor.fxlib.effects.BlankFx;
import hl.productor.fxlib.effects.BlurFx;
import hl.productor.fxlib.effects.BrannanBlowoutFx;
import hl.productor.fxlib.effects.DissolveMosaicFx;
import hl.productor.fxlib.effects.DustFx;
import hl.productor.fxlib.effects.EarlyBirdFx;
import hl.productor.fxlib.effects.FadeTransFx;
import hl.productor.fxlib.effects.GeorgiaFx;
import hl.productor.fxlib.effects.GlitchFx;
import hl.productor.fxlib.effects.GridFx;
import hl.productor.fxlib.effects.HdrFx;
import hl.productor.fxlib.effects.HefeFx;
import hl.productor.fxlib.effects.HudsonFx;
import hl.productor.fxlib.effects.JapanStyleFx;
import hl.productor.fxlib.effects.LomoFx;
import hl.productor.fxlib.effects.LookupFx;
import hl.productor.fxlib.effects.LordKevinFx;
import hl.productor.fxlib.effects.LutFx;
import hl.productor.fxlib.effects.Map1977Fx;
import hl.productor.fxlib.effects.MonochromeFx;
import hl.productor.fxlib.effects.MosaicFx;
import hl.productor.fxlib.effects.MosaicTransitionFx;
import hl.productor.fxlib.effects.NashvilleFilter;
import hl.productor.fxlib.effects.NoneFilter;
import hl.productor.fxlib.effects.NormalFx;
import hl.productor.fxlib.effects.OldPhotoFx;
import hl.productor.fxlib.effects.PinkFx;
import hl.productor.fxlib.effects.PixelFx;
import hl.productor.fxlib.effects.PolaroidFx;
import hl.productor.fxlib.effects.RawShaderFx;
import hl.productor.fxlib.effects.RechoFx;
import hl.productor.fxlib.effects.RiseFilter;
import hl.productor.fxlib.effects.SaharaFx;
import hl.productor.fxlib.effects.SepiaFx;
import hl.productor.fxlib.effects.SierraFilter;
import hl.productor.fxlib.effects.SizedFx;
import hl.productor.fxlib.effects.SketchFx;
import hl.productor.fxlib.effects.StandardEmbossFx;
import hl.productor.fxlib.effects.SubtitleFx;
import hl.productor.fxlib.effects.SutroFx;
import hl.productor.fxlib.effects.ToasterFx;
import hl.productor.fxlib.effects.ToneCurveFx;
import hl.productor.fxlib.effects.UnlistedFx;
import hl.productor.fxlib.effects.ValenciaFx;
import hl.productor.fxlib.effects.VignetteFx;
import hl.productor.fxlib.effects.WaldenFx;
import hl.productor.fxlib.effects.WarpFx;
import hl.productor.fxlib.effects.WaveFx;
import hl.productor.fxlib.effects.XproIIFx;
import hl.productor.fxlib.effects.ZoomFx;
import hl.productor.view.VideoPlayer;
import hl.productor.texture.U3dEffect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xvideo.videoeditor.database.FxTitleEntity;
import org.xvideo.videoeditor.database.TextEntity;

/**
 * All members are static and no instance is ever needed; every caller shares the same filter
 * fields, caches and screen size until clearFxInstances or initFxManager resets them.
 */
public class FxManager {
	/**
	 * Surface size in pixels, 0 until setScreenSize runs or a size-dependent getFx case fills in
	 * the player defaults. The 3D loaders divide width by height to choose a projection aspect,
	 * and loadFxSoundConfig uses the width when the application width is 0.
	 */
	public static int screenWidth, screenHeight;

	/**
	 * One cached filter per getFx type, each null until its case first runs. Which type fills
	 * which field is decided only in getFx; for example borderFx holds the SepiaFx built for type
	 * 6 and lensFx the ToneCurveFx built for type 17.
	 */
	static NoneFilter noneFilter = null;
	static FadeTransFx fadeTrans = null;
	static GlitchFx glitchFx = null;
	static NormalFx normalFx = null;
	static LutFx lutFx = null;
	static SizedFx sizedFx = null;
	static AspectFx aspectFx = null;
	static SubtitleFx previewFx = null;
	static SepiaFx borderFx = null;
	static SketchFx vintageFx = null;
	static GeorgiaFx glowFx = null;
	static SaharaFx grainFx = null;
	static PolaroidFx mirrorFx = null;
	static RechoFx tiltFx = null;
	static BlurFx blurFx = null;
	static WaveFx waveFx = null;
	static MonochromeFx flipFx = null;
	static LookupFx rippleFx = null;
	static VignetteFx sharpenFx = null;
	static ToneCurveFx lensFx = null;
	static MosaicFx mosaicFx = null;
	static ZoomFx zoomFx = null;
	static PixelFx pixelFx = null;
	static NashvilleFilter lookupFxA = null;
	static LordKevinFx lordKevinFx = null;
	static Map1977Fx colorFx = null;
	static XproIIFx distortFx = null;
	static WaldenFx shakeFx = null;
	static LomoFx pulseFx = null;
	static ValenciaFx rotateFx = null;
	static BlackboardFilter cropFx = null;
	static HudsonFx swirlFx = null;
	static RiseFilter fadeFx = null;
	static SierraFilter spinFx = null;
	static BrannanBlowoutFx embossFx = null;
	static EarlyBirdFx edgeFx = null;
	static SutroFx slideFx = null;
	static ToasterFx wipeFx = null;
	static HefeFx splitFx = null;
	static PinkFx stretchFx = null;
	static JapanStyleFx bloomFx = null;
	static OldPhotoFx posterFx = null;
	static StandardEmbossFx solarFx = null;
	static UnlistedFx fx27 = null;
	static HdrFx halftoneFx = null;
	static WarpFx warpFx = null;
	static SizedFx scaleFx = null;
	/**
	 * Shader filters produced by fxLib.load from raw resources in the overlay and transition cases
	 * of getFx; titleOverlayA, for example, is loaded from R.raw.georgia for type 1001.
	 */
	static RawShaderFx titleOverlayA = null;
	static RawShaderFx retroOverlay = null;
	static RawShaderFx sepiaOverlay = null;
	static RawShaderFx sketchOverlay = null;
	static RawShaderFx polaroidOverlay = null;
	static RawShaderFx saharaOverlay = null;
	static RawShaderFx billboardOverlay = null;
	static BlankFx blankFx = null;
	static RawShaderFx shanbaiOverlayA = null;
	static RawShaderFx shanbaiOverlayB = null;
	static RawShaderFx shanbaiOverlayC = null;
	static RawShaderFx flashOverlay = null;
	static RawShaderFx slideLrOverlay = null;
	static RawShaderFx zoomInOverlay = null;
	static RawShaderFx flashBlackOverlay = null;
	static RawShaderFx slideRlOverlay = null;
	static RawShaderFx dissolveOverlay = null;

	/**
	 * Transition filters built directly: lensFlareFx for type 2012, lightLeakFx shared by types
	 * 2003 and 2013, dustFx for 2014 and gridFx for 2015.
	 */
	static DissolveMosaicFx lensFlareFx = null;
	static MosaicTransitionFx lightLeakFx = null;
	static DustFx dustFx = null;
	static GridFx gridFx = null;

	static HashMap<String, U3dEffect> fxPathCache = null;// 3D特效缓存
	static HashMap<String, U3dEffect> subtitleFxCache = null;// 字幕/文字的3D特效缓存

	/**
	 * Drops every cached filter so the next getFx call builds a fresh one. Only lutFx, sizedFx,
	 * aspectFx and pixelFx get release() before being nulled; the other fields are simply
	 * dereferenced. fxLib, the screen size and the two U3dEffect caches are left as they are;
	 * initFxManager clears the caches separately.
	 */
	public static void clearFxInstances() {
		Logger.logInfo("FxManager", "FxManager.initEnvir~");
		noneFilter = null;
		fadeTrans = null;
		glitchFx = null;
		normalFx = null;
		if (lutFx != null) {
			lutFx.release();
		}
		lutFx = null;
		if (sizedFx != null) {
			sizedFx.release();
		}
		sizedFx = null;
		if (aspectFx != null) {
			aspectFx.release();
		}
		aspectFx = null;
		previewFx = null;
		if (pixelFx != null) {
			pixelFx.release();
		}
		pixelFx = null;
		borderFx = null;
		vintageFx = null;
		glowFx = null;
		grainFx = null;
		mirrorFx = null;
		tiltFx = null;
		blurFx = null;
		waveFx = null;
		flipFx = null;
		sharpenFx = null;
		rippleFx = null;
		lensFx = null;
		mosaicFx = null;
		zoomFx = null;
		stretchFx = null;
		bloomFx = null;
		posterFx = null;
		solarFx = null;
		fx27 = null;
		halftoneFx = null;
		warpFx = null;
		scaleFx = null;
		lookupFxA = null;
		lordKevinFx = null;
		colorFx = null;
		distortFx = null;
		shakeFx = null;
		pulseFx = null;
		rotateFx = null;
		cropFx = null;
		swirlFx = null;
		fadeFx = null;
		spinFx = null;
		embossFx = null;
		edgeFx = null;
		slideFx = null;
		wipeFx = null;
		splitFx = null;
		titleOverlayA = null;
		retroOverlay = null;
		sepiaOverlay = null;
		sketchOverlay = null;
		polaroidOverlay = null;
		saharaOverlay = null;
		billboardOverlay = null;
		blankFx = null;
		shanbaiOverlayA = null;
		shanbaiOverlayB = null;
		shanbaiOverlayC = null;
		flashOverlay = null;
		slideLrOverlay = null;
		zoomInOverlay = null;
		flashBlackOverlay = null;
		slideRlOverlay = null;
		dissolveOverlay = null;
		lensFlareFx = null;
		lightLeakFx = null;
		dustFx = null;
		gridFx = null;
	}

	/**
	 * 初始化FxManager数据
	 */
	public static void initFxManager() {
		// Teardown runs in a fixed order: filter fields first, then MediaPin, FxRegistry and the
		// FxFrame shaders, then both 3D caches. After it, every getFx call and every 3D lookup
		// builds new objects.
		Logger.logInfo("ClearVideoPath", "FxManager.init");
		clearFxInstances();
		MediaPin.clear();
		FxRegistry.reset();
		FxFrame.releaseShaders();
		clearFxPathCache();// 清除3D特效的缓存
		clearSubtitleFxCache();
	}

	/**
	 * Stores the size and pushes it to the static setters of SizedFx, AspectFx and SubtitleFx.
	 * Filters that are already cached keep the size they were built with, so whether setScreenSize
	 * runs before or after the first getFx call decides what size a new LutFx, SizedFx, PixelFx,
	 * SubtitleFx or AspectFx receives.
	 */
	public static void setScreenSize(int width, int height) {
		FxManager.screenWidth = width;
		FxManager.screenHeight = height;
		SizedFx.setSize(FxManager.screenWidth, FxManager.screenHeight);
		AspectFx.setSize(FxManager.screenWidth, FxManager.screenHeight);
		SubtitleFx.setSurfaceSize(FxManager.screenWidth, FxManager.screenHeight);
	}

	// 根据特效地址获取u3d特效
	public static U3dEffect getFxFromU3dPath2(String effectPath) {
		// Returns the U3dEffect cached for effectPath, creating it with engine size 0 on first
		// use, or null when the path is null, empty or not an existing file. Every caller of the
		// same path gets the same object, so an aspect change made here applies to all of them.
		U3dEffect clipFx3D = null;
		// 特效文件不存在返回null
		if (effectPath == null || effectPath.length() <= 0 || !FileUtil.exists(effectPath)) {
			return null;
		}
		if (fxPathCache == null) {
			// The map is created lazily; clearFxPathCache empties it but keeps the object, so it
			// is built only once per process.
			fxPathCache = new HashMap<String, U3dEffect>();
		}

		// 按屏幕宽高比选择u3d的投影宽高比
		float aspectScreen = FxManager.screenWidth / (float) FxManager.screenHeight;
		float aspect11 = 9.0F / 16.0F;
		float aspect34 = 3.0F / 4.0F;
		float aspect1 = 1.0F;
		float aspect43 = 4.0F / 3.0F;
		float aspect169 = 16.0F / 9.0F;

		float projectionAspect;
		// The width/height ratio falls into five buckets: below 0.6428 gives 9:16, below 0.9 gives
		// 3:4, up to 1.1111 gives 1:1, up to 1.5556 gives 4:3, and anything above gives 16:9.
		// Example: 1080x1920 gives 0.5625, so 9:16; 1440x1080 gives 1.333, so 4:3; 1280x720 gives
		// 1.778, so 16:9. If screenHeight is still 0, the ratio is Infinity or NaN, every test
		// fails and 16:9 is chosen.
		if (aspectScreen < 0.64285713F) {
			projectionAspect = aspect11;
		} else if (aspectScreen < 0.9F) {
			projectionAspect = aspect34;
		} else if (aspectScreen <= 1.1111112F) {
			projectionAspect = aspect1;
		} else if (aspectScreen <= 1.5555556F) {
			projectionAspect = aspect43;
		} else {
			projectionAspect = aspect169;
		}

		// On a hit the cached effect is reused, and setAspect runs only when its stored aspect
		// differs from the current bucket, for example after the surface turns from portrait to
		// landscape. A path mapped to null returns null here without being rebuilt.
		if (fxPathCache.containsKey(effectPath)) {
			clipFx3D = fxPathCache.get(effectPath);
			if (clipFx3D != null && clipFx3D.getAspect() != projectionAspect) {// 投影宽高比不一致时更新
				Logger.logError("xxw", "xxw getFxFromU3dPath() aspect: " + projectionAspect + " | " + clipFx3D.getAspect());
				clipFx3D.setAspect(projectionAspect);
			}
		} else {// 缓存中没有存在该特效的缓存，则新建
			// On a miss the effect is created with the chosen aspect and engine size 0 and stored,
			// so the next request for the same path is a hit.
			clipFx3D = U3dEffect.create(effectPath, projectionAspect, 0);
			if (fxPathCache != null) {
				fxPathCache.put(effectPath, clipFx3D);
			}
		}

		return clipFx3D;
	}

	/**
	 * 清除缓存的3D素材数据。
	 */
	public static void clearFxPathCache() {
		// Releases each cached effect and then empties the map. If one release throws, the loop
		// stops there and the later entries are not released, but clear() still runs because it
		// sits outside the try.
		if (fxPathCache != null) {
			try {
				for (Map.Entry<String, U3dEffect> mapEntry : fxPathCache.entrySet()) {
					mapEntry.getValue().release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			fxPathCache.clear();
			// Only asks the runtime for a collection after the references are dropped; the call
			// does not wait for memory to be freed.
			System.gc();
		}
	}

	/**
	 * 根据路径加载缓存的字幕/文字的3D素材数据,如果没有，则新建
	 */
	public static U3dEffect getSubtitleFx(String effectPath, int engineSize) {
		// Uses the same path check and aspect buckets as getFxFromU3dPath2, but works on
		// subtitleFxCache and passes engineSize to U3dEffect.create. engineSize matters only when
		// the effect is created; a later call with a different engineSize for the same path gets
		// the existing object.
		U3dEffect subtitle3Dfx = null;

		// 特效文件不存在返回null
		if (effectPath == null || effectPath.length() <= 0 || !FileUtil.exists(effectPath)) {
			return null;
		}
		if (subtitleFxCache == null) {
			subtitleFxCache = new HashMap<String, U3dEffect>();
		}

		// 按屏幕宽高比选择u3d的投影宽高比
		float aspectScreen = FxManager.screenWidth / (float) FxManager.screenHeight;
		float aspect11 = 9.0F / 16.0F;
		float aspect34 = 3.0F / 4.0F;
		float aspect1 = 1.0F;
		float aspect43 = 4.0F / 3.0F;
		float aspect169 = 16.0F / 9.0F;

		float projectionAspect;
		if (aspectScreen < 0.64285713F) {
			projectionAspect = aspect11;
		} else if (aspectScreen < 0.9F) {
			projectionAspect = aspect34;
		} else if (aspectScreen <= 1.1111112F) {
			projectionAspect = aspect1;
		} else if (aspectScreen <= 1.5555556F) {
			projectionAspect = aspect43;
		} else {
			projectionAspect = aspect169;
		}

		// On a hit only the aspect is corrected; the engine size the effect was built with is
		// kept.
		if (subtitleFxCache.containsKey(effectPath)) {
			subtitle3Dfx = subtitleFxCache.get(effectPath);
			if (subtitle3Dfx != null && subtitle3Dfx.getAspect() != projectionAspect) {// 投影宽高比不一致时更新
				Logger.logError("xxw", "xxw getSubtitleFxAspectFromU3dPath() aspect: " + projectionAspect + " | " + subtitle3Dfx.getAspect());
				subtitle3Dfx.setAspect(projectionAspect);
			}
		} else {// 缓存中没有存在该特效的缓存，则新建
			if (subtitleFxCache != null) {
				// A null placeholder is stored before create. If create throws, the exception
				// leaves this method and the path stays mapped to null, so later calls take the
				// containsKey branch and return null without trying again.
				subtitleFxCache.put(effectPath, null);
				subtitle3Dfx = U3dEffect.create(effectPath, projectionAspect, engineSize);
				subtitleFxCache.put(effectPath, subtitle3Dfx);
			} else {
				subtitle3Dfx = null;
			}
		}

		return subtitle3Dfx;
	}

	/**
	 * 根据特效地址获取u3d特效
	 */
	public static U3dEffect loadSubtitleFx(String effectPath, int engineSize) {
		// Shares subtitleFxCache with getSubtitleFx but creates through the U3dEffect.create
		// overload without an aspect, and never adjusts the aspect on a hit. Whichever of the two
		// methods first sees a path decides how its cached effect was built; the other method then
		// returns that same object.
		U3dEffect subtitle3Dfx = null;

		// 特效文件不存在返回null
		if (effectPath == null || effectPath.length() <= 0 || !FileUtil.exists(effectPath)) {
			return null;
		}
		if (subtitleFxCache == null) {
			subtitleFxCache = new HashMap<String, U3dEffect>();
		}

		if (subtitleFxCache.containsKey(effectPath)) {
			subtitle3Dfx = subtitleFxCache.get(effectPath);
		} else {// 缓存中没有存在该特效的缓存，则新建
			if (subtitleFxCache != null) {
				subtitleFxCache.put(effectPath, null);
				subtitle3Dfx = U3dEffect.create(effectPath, engineSize);
				subtitleFxCache.put(effectPath, subtitle3Dfx);
			} else {
				subtitle3Dfx = null;
			}
		}

		return subtitle3Dfx;
	}

	/**
	 * 从缓存中移除并释放指定的字幕3D特效素材。
	 */
	public static void releaseSubtitleFx(String effectPath) {
		// The entry is removed before release. If the stored value is a null placeholder, release
		// throws and the exception is caught, but the path is already gone from the cache, so the
		// next lookup builds a new effect. Unknown paths and a null cache are ignored.
		if (subtitleFxCache != null) {
			try {
				if (subtitleFxCache.containsKey(effectPath)) {
					U3dEffect subtitle3Dfx = subtitleFxCache.get(effectPath);
					subtitleFxCache.remove(effectPath);
					subtitle3Dfx.release();
					Logger.logDebug("xxw", "xxw clearSubtitleFxFromU3dPath :=== effectPath:" + effectPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes and releases the cached 3D effect of an effect path (see getFxFromU3dPath2).
	 */
	public static void deleteFxPath(String effectPath) {
		// Map.remove returns the old value or null, so an unknown path or a null placeholder leads
		// to nothing beyond the removal.
		if (fxPathCache != null) {
			U3dEffect effect = fxPathCache.remove(effectPath);
			if (effect != null) {
				effect.release();
			}
		}
	}

	/**
	 * 清除字幕3D素材数据。
	 */
	public static void clearSubtitleFxCache() {
		// Unlike clearFxPathCache, this loop skips null values, which the placeholders written by
		// getSubtitleFx and loadSubtitleFx can leave behind. Any other exception still stops the
		// releases, but clear() and the gc request still run.
		if (subtitleFxCache != null) {
			try {
				for (Map.Entry<String, U3dEffect> mapEntry : subtitleFxCache.entrySet()) {
					if (mapEntry != null) {
						U3dEffect value = mapEntry.getValue();
						if (value != null) {
							value.release();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			subtitleFxCache.clear();
			System.gc();
		}
	}

	/**
	 * Loader for raw-resource shader filters. It is created on the first getFx call, and neither
	 * clearFxInstances nor initFxManager resets it.
	 */
	static FxResourceLoader fxLib = null;

	/**
	 * Returns the shared filter for an effect type, building it on the first request and returning
	 * the same instance to every caller until clearFxInstances nulls its field. The size-dependent
	 * types 4, 5/20/48, 21, 22, 47 and 2016 are built with screenWidth and screenHeight. Types
	 * 1001-1006, 2002 and 2004-2011 load shaders from raw resources through fxLib using context.
	 */
	public static GlFilter getFx(Context context, int type) {
		// For an unknown type such as 46 or 1007, the result is whatever noneFilter holds at that
		// moment, which is null if type 0 has not been requested since the last clear.
		GlFilter fx = FxManager.noneFilter;

		if (FxManager.fxLib == null) {
			FxManager.fxLib = new FxResourceLoader();
		}
		switch (type) {
		case 0: {
			if (FxManager.noneFilter == null) {
				FxManager.noneFilter = new NoneFilter();
			}
			fx = FxManager.noneFilter;
		}
			break;
		case 1: {
			if (FxManager.normalFx == null) {
				FxManager.normalFx = new NormalFx();
			}
			fx = FxManager.normalFx;
		}
			break;
		case 2: {
			if (FxManager.fadeTrans == null) {
				FxManager.fadeTrans = new FadeTransFx();
			}
			fx = FxManager.fadeTrans;
		}
			break;
		case 3: {
			if (FxManager.glitchFx == null) {
				FxManager.glitchFx = new GlitchFx();
			}
			fx = FxManager.glitchFx;
		}
			break;
		case 4: {
			if (FxManager.lutFx == null) {
				// Both dimensions must be at least 1. If either is not, both are replaced by the
				// player defaults and written back to the shared fields, so a half-set size is
				// never combined with a default; SizedFx.setSize is not called on this path.
				if (FxManager.screenWidth < 1 || FxManager.screenHeight < 1) {
					FxManager.screenWidth = VideoPlayer.defaultWidth;
					FxManager.screenHeight = VideoPlayer.defaultHeight;
				}
				FxManager.lutFx = new LutFx(FxManager.screenWidth, FxManager.screenHeight);
			}
			fx = FxManager.lutFx;
		}
			break;
		// Types 5, 20 and 48 share one SizedFx, while type 21 gets a separate SizedFx in scaleFx,
		// so settings made through one of them do not reach the other.
		case 5:
		case 20:
		case 48: {
			if (FxManager.sizedFx == null) {
				if (FxManager.screenWidth < 1 || FxManager.screenHeight < 1) {
					FxManager.screenWidth = VideoPlayer.defaultWidth;
					FxManager.screenHeight = VideoPlayer.defaultHeight;
				}
				FxManager.sizedFx = new SizedFx(FxManager.screenWidth, FxManager.screenHeight);
			}
			fx = FxManager.sizedFx;
		}
			break;
		case 6: {
			if (FxManager.borderFx == null) {
				FxManager.borderFx = new SepiaFx();
			}
			fx = FxManager.borderFx;
		}
			break;
		case 7: {
			if (FxManager.vintageFx == null) {
				FxManager.vintageFx = new SketchFx();
			}
			fx = FxManager.vintageFx;
		}
			break;
		case 8: {
			if (FxManager.glowFx == null) {
				FxManager.glowFx = new GeorgiaFx();
			}
			fx = FxManager.glowFx;
		}
			break;
		case 9: {
			if (FxManager.grainFx == null) {
				FxManager.grainFx = new SaharaFx();
			}
			fx = FxManager.grainFx;
		}
			break;
		case 10: {
			if (FxManager.mirrorFx == null) {
				FxManager.mirrorFx = new PolaroidFx();
			}
			fx = FxManager.mirrorFx;
		}
			break;
		case 11: {
			if (FxManager.tiltFx == null) {
				FxManager.tiltFx = new RechoFx();
			}
			fx = FxManager.tiltFx;
		}
			break;
		case 12: {
			if (FxManager.blurFx == null) {
				FxManager.blurFx = new BlurFx();
			}
			fx = FxManager.blurFx;
		}
			break;
		case 13: {
			if (FxManager.waveFx == null) {
				FxManager.waveFx = new WaveFx();
			}
			fx = FxManager.waveFx;
		}
			break;
		case 14: {
			if (FxManager.flipFx == null) {
				FxManager.flipFx = new MonochromeFx();
			}
			fx = FxManager.flipFx;
		}
			break;
		case 15: {
			if (FxManager.rippleFx == null) {
				FxManager.rippleFx = new LookupFx();
			}
			fx = FxManager.rippleFx;
		}
			break;
		case 16: {
			if (FxManager.sharpenFx == null) {
				FxManager.sharpenFx = new VignetteFx();
			}
			fx = FxManager.sharpenFx;
		}
			break;
		case 17: {
			if (FxManager.lensFx == null) {
				FxManager.lensFx = new ToneCurveFx();
			}
			fx = FxManager.lensFx;
		}
			break;
		case 18: {
			if (FxManager.mosaicFx == null) {
				FxManager.mosaicFx = new MosaicFx();
			}
			fx = FxManager.mosaicFx;
		}
			break;
		case 19: {
			if (FxManager.zoomFx == null) {
				FxManager.zoomFx = new ZoomFx();
			}
			fx = FxManager.zoomFx;
		}
			break;
		case 21: {
			if (FxManager.scaleFx == null) {
				if (FxManager.screenWidth < 1 || FxManager.screenHeight < 1) {
					FxManager.screenWidth = VideoPlayer.defaultWidth;
					FxManager.screenHeight = VideoPlayer.defaultHeight;
				}
				FxManager.scaleFx = new SizedFx(FxManager.screenWidth, FxManager.screenHeight);
			}
			fx = FxManager.scaleFx;
		}
			break;
		case 22: {
			if (FxManager.pixelFx == null) {
				if (FxManager.screenWidth < 1 || FxManager.screenHeight < 1) {
					FxManager.screenWidth = VideoPlayer.defaultWidth;
					FxManager.screenHeight = VideoPlayer.defaultHeight;
				}
				FxManager.pixelFx = new PixelFx(FxManager.screenWidth, FxManager.screenHeight);
			}
			fx = FxManager.pixelFx;
		}
			break;
		case 23: {
			if (FxManager.stretchFx == null) {
				FxManager.stretchFx = new PinkFx();
			}
			fx = FxManager.stretchFx;
		}
			break;
		case 24: {
			if (FxManager.bloomFx == null) {
				FxManager.bloomFx = new JapanStyleFx();
			}
			fx = FxManager.bloomFx;
		}
			break;
		case 25: {
			if (FxManager.posterFx == null) {
				FxManager.posterFx = new OldPhotoFx();
			}
			fx = FxManager.posterFx;
		}
			break;
		case 26: {
			if (FxManager.solarFx == null) {
				FxManager.solarFx = new StandardEmbossFx();
			}
			fx = FxManager.solarFx;
		}
			break;
		case 27: {
			if (FxManager.fx27 == null) {
				FxManager.fx27 = new UnlistedFx();
			}
			fx = FxManager.fx27;
		}
			break;
		case 28: {
			if (FxManager.halftoneFx == null) {
				FxManager.halftoneFx = new HdrFx();
			}
			fx = FxManager.halftoneFx;
		}
			break;
		case 29: {
			if (FxManager.warpFx == null) {
				FxManager.warpFx = new WarpFx();
			}
			fx = FxManager.warpFx;
		}
			break;
		case 30: {
			if (FxManager.lookupFxA == null) {
				FxManager.lookupFxA = new NashvilleFilter();
			}
			fx = FxManager.lookupFxA;
		}
			break;
		case 31: {
			if (FxManager.lordKevinFx == null) {
				FxManager.lordKevinFx = new LordKevinFx();
			}
			fx = FxManager.lordKevinFx;
		}
			break;
		case 32: {
			if (FxManager.colorFx == null) {
				FxManager.colorFx = new Map1977Fx();
			}
			fx = FxManager.colorFx;
		}
			break;
		case 33: {
			if (FxManager.distortFx == null) {
				FxManager.distortFx = new XproIIFx();
			}
			fx = FxManager.distortFx;
		}
			break;
		case 34: {
			if (FxManager.shakeFx == null) {
				FxManager.shakeFx = new WaldenFx();
			}
			fx = FxManager.shakeFx;
		}
			break;
		case 35: {
			if (FxManager.pulseFx == null) {
				FxManager.pulseFx = new LomoFx();
			}
			fx = FxManager.pulseFx;
		}
			break;
		case 36: {
			if (FxManager.rotateFx == null) {
				FxManager.rotateFx = new ValenciaFx();
			}
			fx = FxManager.rotateFx;
		}
			break;
		case 37: {
			if (FxManager.cropFx == null) {
				FxManager.cropFx = new BlackboardFilter();
			}
			fx = FxManager.cropFx;
		}
			break;
		case 38: {
			if (FxManager.swirlFx == null) {
				FxManager.swirlFx = new HudsonFx();
			}
			fx = FxManager.swirlFx;
		}
			break;
		case 39: {
			if (FxManager.fadeFx == null) {
				FxManager.fadeFx = new RiseFilter();
			}
			fx = FxManager.fadeFx;
		}
			break;
		case 40: {
			if (FxManager.spinFx == null) {
				FxManager.spinFx = new SierraFilter();
			}
			fx = FxManager.spinFx;
		}
			break;
		case 41: {
			if (FxManager.embossFx == null) {
				FxManager.embossFx = new BrannanBlowoutFx();
			}
			fx = FxManager.embossFx;
		}
			break;
		case 42: {
			if (FxManager.edgeFx == null) {
				FxManager.edgeFx = new EarlyBirdFx();
			}
			fx = FxManager.edgeFx;
		}
			break;
		case 43: {
			if (FxManager.slideFx == null) {
				FxManager.slideFx = new SutroFx();
			}
			fx = FxManager.slideFx;
		}
			break;
		case 44: {
			if (FxManager.wipeFx == null) {
				FxManager.wipeFx = new ToasterFx();
			}
			fx = FxManager.wipeFx;
		}
			break;
		case 45: {
			if (FxManager.splitFx == null) {
				FxManager.splitFx = new HefeFx();
			}
			fx = FxManager.splitFx;
		}
			break;
		case 47: {
			if (FxManager.previewFx == null) {
				if (FxManager.screenWidth < 1 || FxManager.screenHeight < 1) {
					FxManager.screenWidth = VideoPlayer.defaultWidth;
					FxManager.screenHeight = VideoPlayer.defaultHeight;
				}
				FxManager.previewFx = new SubtitleFx(FxManager.screenWidth, FxManager.screenHeight);
			}
			fx = FxManager.previewFx;
		}
			break;
		// 叠加 overlay
		case 1001: {
			if (FxManager.titleOverlayA == null) {
				// Each overlay is loaded once and kept in its own field. If load returns null, the
				// field stays null and the next call loads the resource again.
				FxManager.titleOverlayA = FxManager.fxLib.load(context, R.raw.georgia);
			}
			fx = FxManager.titleOverlayA;
		}
			break;
		case 1002: {
			if (FxManager.polaroidOverlay == null) {
				FxManager.polaroidOverlay = FxManager.fxLib.load(context, R.raw.polaroid);
			}
			fx = FxManager.polaroidOverlay;
		}
			break;
		case 1003: {
			if (FxManager.retroOverlay == null) {
				FxManager.retroOverlay = FxManager.fxLib.load(context, R.raw.retro);
			}
			fx = retroOverlay;
		}
			break;
		case 1004: {
			if (FxManager.sepiaOverlay == null) {
				FxManager.sepiaOverlay = FxManager.fxLib.load(context, R.raw.sepia);
			}
			fx = sepiaOverlay;
		}
			break;
		case 1005: {
			if (FxManager.sketchOverlay == null) {
				FxManager.sketchOverlay = FxManager.fxLib.load(context, R.raw.sketch);
			}
			fx = sketchOverlay;
		}
			break;
		case 1006: {
			if (FxManager.saharaOverlay == null) {
				FxManager.saharaOverlay = FxManager.fxLib.load(context, R.raw.sahara);
			}
			fx = saharaOverlay;
		}
			break;
		case 2001: {
			if (FxManager.blankFx == null) {
				FxManager.blankFx = new BlankFx();
			}
			fx = FxManager.blankFx;
		}
			break;
		case 2002: {
			if (FxManager.billboardOverlay == null) {
				FxManager.billboardOverlay = FxManager.fxLib.load(context, R.raw.billboard);
			}
			fx = FxManager.billboardOverlay;
		}
			break;
		case 2003: {
			// Types 2003 and 2013 both use this one MosaicTransitionFx, so whichever type is
			// requested first creates it for both.
			if (FxManager.lightLeakFx == null) {
				FxManager.lightLeakFx = new MosaicTransitionFx();
			}
			fx = FxManager.lightLeakFx;
		}
			break;
		case 2004: {
			// Types 2004 and 2005 both load R.raw.shanbai but into separate fields, so they are
			// two independent instances; types 2008 and 2011 do the same with R.raw.flashblack.
			if (FxManager.shanbaiOverlayB == null) {
				FxManager.shanbaiOverlayB = FxManager.fxLib.load(context, R.raw.shanbai);
			}
			fx = shanbaiOverlayB;
		}
			break;
		case 2005: {
			if (FxManager.shanbaiOverlayC == null) {
				FxManager.shanbaiOverlayC = FxManager.fxLib.load(context, R.raw.shanbai);
			}
			fx = shanbaiOverlayC;
		}
			break;
		case 2006: {
			if (FxManager.slideLrOverlay == null) {
				FxManager.slideLrOverlay = FxManager.fxLib.load(context, R.raw.slidelr);
			}
			fx = slideLrOverlay;
		}
			break;
		case 2007: {
			if (FxManager.zoomInOverlay == null) {
				FxManager.zoomInOverlay = FxManager.fxLib.load(context, R.raw.zoomin);
			}
			fx = zoomInOverlay;
		}
			break;
		case 2008: {
			if (FxManager.flashBlackOverlay == null) {
				FxManager.flashBlackOverlay = FxManager.fxLib.load(context, R.raw.flashblack);
			}
			fx = flashBlackOverlay;
		}
			break;
		case 2009: {
			if (FxManager.slideRlOverlay == null) {
				FxManager.slideRlOverlay = FxManager.fxLib.load(context, R.raw.sliderl);
			}
			fx = slideRlOverlay;
		}
			break;
		case 2010: {
			if (FxManager.dissolveOverlay == null) {
				FxManager.dissolveOverlay = FxManager.fxLib.load(context, R.raw.dissolve);
			}
			fx = dissolveOverlay;
		}
			break;
		case 2011: {
			if (FxManager.flashOverlay == null) {
				FxManager.flashOverlay = FxManager.fxLib.load(context, R.raw.flashblack);
			}
			fx = flashOverlay;
		}
			break;
		case 2012: {
			if (FxManager.lensFlareFx == null) {
				FxManager.lensFlareFx = new DissolveMosaicFx();
			}
			fx = FxManager.lensFlareFx;
		}
			break;
		case 2013: {
			if (FxManager.lightLeakFx == null) {
				FxManager.lightLeakFx = new MosaicTransitionFx();
			}
			fx = FxManager.lightLeakFx;
		}
			break;
		case 2014: {
			if (FxManager.dustFx == null) {
				FxManager.dustFx = new DustFx();
			}
			fx = FxManager.dustFx;
		}
			break;
		case 2015: {
			if (FxManager.gridFx == null) {
				FxManager.gridFx = new GridFx();
			}
			fx = FxManager.gridFx;
		}
			break;
		case 2016: {
			if (FxManager.aspectFx == null) {
				if (FxManager.screenWidth < 1 || FxManager.screenHeight < 1) {
					FxManager.screenWidth = VideoPlayer.defaultWidth;
					FxManager.screenHeight = VideoPlayer.defaultHeight;
				}
				FxManager.aspectFx = new AspectFx(FxManager.screenWidth, FxManager.screenHeight);
			}
			fx = FxManager.aspectFx;
		}
			break;
		default:
			break;
		}

		return fx;
	}

	/**
	 * Maps an effect type to a slot number. Types 1-3, 6-11, 14-19, 23 and 1001-1006 get 0. The
	 * size-dependent types each get their own slot: 4→7, 5→4, 20→3, 21→11, 22→9, 46→10, 47→8, 48→5
	 * and 2016→6. Every other type, including 0, gets 1.
	 */
	public static int getFxSlotIndex(int type) {
		int fxRotateSlot = 1;
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 23:
		case 1001:
		case 1002:
		case 1003:
		case 1004:
		case 1005:
		case 1006:
			fxRotateSlot = 0;
			break;
		case 4:
			fxRotateSlot = 7;
			break;
		case 5:
			fxRotateSlot = 4;
			break;
		case 20:
			fxRotateSlot = 3;
			break;
		case 21:
			fxRotateSlot = 11;
			break;
		case 22:
			fxRotateSlot = 9;
			break;
		case 46:
			fxRotateSlot = 10;
			break;
		case 47:
			fxRotateSlot = 8;
			break;
		case 48:
			fxRotateSlot = 5;
			break;
		case 2016:
			fxRotateSlot = 6;
			break;
		default:
			break;
		}
		return fxRotateSlot;
	}

	/**
	 * Turns a transition list position into an effect id for getFx: 1→2010, 2→2005, 3→2011,
	 * 4→2012, 5→2003, 6→2009 and 100→2007; any other position returns -1. Each call logs both the
	 * input and the result through Log.e.
	 */
	public static int getFxTransIdByPosition(int position) {
		int transId = -1;
		Log.e("PPPPP", "getFxTransIdByPosition position:" + position);
		switch (position) {
			case 1:
				transId = 2010;
				break;
			case 2:
				transId = 2005;
			break;
			case 3:
				transId = 2011;
			break;
			case 4:
				transId = 2012;
				break;
			case 5:
				transId = 2003;
				break;
			case 6:
				transId = 2009;
				break;
			case 100:
				transId = 2007;
			break;
			default:
				break;
		}
		Log.e("PPPPP", "getFxTransIdByPosition return transId" + transId);
		return transId;
	}

	/**
	 * 将转场id转换为对应的列表位置
	 */
	public static int getPositionByFxTransId(int fxTransId) {
		// Reverse lookup from a transition id to a list position; unknown ids give 0. Because 2010
		// is rewritten to 2001 before the switch, both yield position 1, so position 1 → 2010 → 1
		// round-trips. Id 2007 gives 19, while getFxTransIdByPosition takes 100 for it, and
		// buildFxOrder relies on the 19.
		int position = 0;
		Log.e("TTDEBUG", "getPositionByFxTransId fxTransId:" + fxTransId);
		Log.e("TTDEBUG", "FX_ID_INVALID:-1");
		Log.e("TTDEBUG", "FX_ID_LOCAL_TRANS_FADE:2001");
		Log.e("TTDEBUG", "FX_ID_LOCAL_TRANS_SHANBAI:2005");
		
		if(fxTransId == 2010){
			fxTransId = 2001;
		}
		switch (fxTransId) {
			case 2001:
				position = 1;
			break;
			case 2005:
				position = 2;
			break;
			case 2011:
				position = 3;
			break;
			case 2010:
				position = 4;
			break;
			case 2012:
				position = 4;
			break;
			case 2003:
				position = 5;
			break;
			case 2009:
				position = 6;
			break;
			case 2007:
				position = 19;
			break;
			case 2014:
				position = 15;
			break;
			case 2015:
				position = 16;
			break;
			default:
				break;

		}
		Log.e("PPPPP", "getPositionByFxTransId return position" + position);
		return position;
	}

	/**
	 * Maps a filter list index 1-30 to the effect type used by getFx and getFxValue; for example
	 * 1→24, which getFx turns into JapanStyleFx, 2→17 and 15→30. Index 0 and any value outside
	 * 1-30 give -1, which getFxValue treats like 0, the no-filter entry.
	 */
	public static int getFxIdByIndex(int index) {
		int fxId = -1;
		switch (index) {
		case 1:
			fxId = 24;
			break;
		case 2:
			fxId = 17;
			break;
		case 3:
			fxId = 28;
			break;
		case 4:
			fxId = 23;
			break;
		case 5:
			fxId = 25;
			break;
		case 6:
			fxId = 16;
			break;
		case 7:
			fxId = 14;
			break;
		case 8:
			fxId = 8;
			break;
		case 9:
			fxId = 15;
			break;
		case 10:
			fxId = 9;
			break;
		case 11:
			fxId = 11;
			break;
		case 12:
			fxId = 7;
			break;
		case 13:
			fxId = 6;
			break;
		case 14:
			fxId = 26;
			break;
		case 15:
			fxId = 30;
			break;
		case 16:
			fxId = 31;
			break;
		case 17:
			fxId = 32;
			break;
		case 18:
			fxId = 33;
			break;
		case 19:
			fxId = 34;
			break;
		case 20:
			fxId = 35;
			break;
		case 21:
			fxId = 36;
			break;
		case 22:
			fxId = 37;
			break;
		case 23:
			fxId = 38;
			break;
		case 24:
			fxId = 39;
			break;
		case 25:
			fxId = 40;
			break;
		case 26:
			fxId = 41;
			break;
		case 27:
			fxId = 42;
			break;
		case 28:
			fxId = 43;
			break;
		case 29:
			fxId = 44;
			break;
		case 30:
			fxId = 45;
			break;
		}
		return fxId;
	}

	public static List<ClipItem> getFxItems(Context context) {
		// 31 slots: slot 0 holds the none entry (index 0 → id -1), and slots 1-30 follow
		// getFxIdByIndex in order.
		int fxTypes[] = new int[31];
		int fxThumbnails[] = new int[31];
		for (int i = 0; i < fxTypes.length; i++) {
			int fxId = getFxIdByIndex(i);
			fxTypes[i] = getFxInteger(fxId, 1);
			fxThumbnails[i] = getFxInteger(fxId, 2);
		}

		List<ClipItem> items = new ArrayList<ClipItem>();
		for (int i = 0; i < fxTypes.length; i++) {
			// The item's type receives the drawable resource id from getFxValue index 1, not the
			// effect type; subtitle is the localized text of the string resource from index 2.
			ClipItem item = new ClipItem();
			item.type = fxTypes[i];
			item.subtitle = context.getResources().getString(fxThumbnails[i]);
			items.add(item);
		}
		return items;

	}

	/**
	 * Renders any entry as text, so integer entries come back as decimal strings and missing
	 * entries as "0".
	 */
	public static String getFxString(int fxId, int index) {
		return getFxValue(fxId, index).toString();
	}

	/**
	 * Parses the entry's text form, so it only works for indexes that hold numbers (0, 1 and 2).
	 * Indexes 3 and 4 hold names such as "OUTPUT_FX_SEPIA", which make Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static Integer getFxInteger(int fxId, int index) {
		return Integer.valueOf(getFxValue(fxId, index).toString());
	}

	/**
	 * Attribute table per effect type. Index 0 is an int, 1 a drawable resource, 2 a string
	 * resource, and 3 and 4 are name strings. The default "0" is returned for any type without a
	 * case and any index a case lacks (type 10 has no index 1), so getFxInteger yields 0 instead
	 * of throwing.
	 */
	public static Object getFxValue(int fxId, int index) {

		Object obj = "0";
		switch (fxId) {
		case -1:
		case 0:
			switch (index) {
			case 0:
				obj = 0;
				break;
			case 1:
				obj = R.drawable.fx_none;
				break;
			case 2:
				obj = R.string.editor_fx_type_none;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_NONE";
				break;
			case 4:
				obj = "OUTPUT_FX_NONE";
				break;
			}
			break;
		case 6:
			switch (index) {
			case 0:
				obj = 9;
				break;
			case 1:
				obj = R.drawable.fx_sepia;
				break;
			case 2:
				obj = R.string.editor_fx_type_sepia_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_SEPIA";
				break;
			case 4:
				obj = "OUTPUT_FX_SEPIA";
				break;
			}
			break;
		case 7:
			switch (index) {
			case 0:
				obj = 30;
				break;
			case 1:
				obj = R.drawable.fx_sketch1;
				break;
			case 2:
				obj = R.string.editor_fx_type_sketch_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_SKETCH_1";
				break;
			case 4:
				obj = "OUTPUT_FX_SKETCH_1";
				break;
			}
			break;
		case 8:
			switch (index) {
			case 0:
				obj = 7;
				break;
			case 1:
				obj = R.drawable.fx_georgia;
				break;
			case 2:
				obj = R.string.editor_fx_type_georgia_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_GEORGIA";
				break;
			case 4:
				obj = "OUTPUT_FX_GEORGIA";
				break;
			}
			break;
		case 9:
			switch (index) {
			case 0:
				obj = 23;
				break;
			case 1:
				obj = R.drawable.fx_sahara;
				break;
			case 2:
				obj = R.string.editor_fx_type_sahara_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_SAHARA";
				break;
			case 4:
				obj = "OUTPUT_FX_SAHARA";
				break;
			}
			break;
		case 10:
			switch (index) {
			case 0:
				obj = 15;
				break;
			case 2:
				obj = R.string.editor_fx_type_polaroid;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_POLAROID";
				break;
			case 4:
				obj = "OUTPUT_FX_POLAROID";
				break;
			}
			break;
		case 11:
			switch (index) {
			case 0:
				obj = 25;
				break;
			case 1:
				obj = R.drawable.fx_recho;
				break;
			case 2:
				obj = R.string.editor_fx_type_recho_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_RECHO";
				break;
			case 4:
				obj = "OUTPUT_FX_RECHO";
				break;
			}
			break;
		case 14:
			switch (index) {
			case 0:
				obj = 17;
				break;
			case 1:
				obj = R.drawable.fx_monochrome;
				break;
			case 2:
				obj = R.string.editor_fx_type_monochrome_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_MONOCHROME";
				break;
			case 4:
				obj = "OUTPUT_FX_MONOCHROME";
				break;
			}
			break;
		case 15:
			switch (index) {
			case 0:
				obj = 28;
				break;
			case 1:
				obj = R.drawable.fx_lookup;
				break;
			case 2:
				obj = R.string.editor_fx_type_lookup_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_LOOKUP";
				break;
			case 4:
				obj = "OUTPUT_FX_LOOKUP";
				break;
			}
			break;
		case 16:
			switch (index) {
			case 0:
				obj = 27;
				break;
			case 1:
				obj = R.drawable.fx_vignette;
				break;
			case 2:
				obj = R.string.editor_fx_type_vignette_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_VIGNETTE";
				break;
			case 4:
				obj = "OUTPUT_FX_VIGNETTE";
				break;
			}
			break;
		case 17:
			switch (index) {
			case 0:
				obj = 5;
				break;
			case 1:
				obj = R.drawable.fx_tonecurve;
				break;
			case 2:
				obj = R.string.editor_fx_type_tonecurve_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_TONECURVE";
				break;
			case 4:
				obj = "OUTPUT_FX_TONECURVE";
				break;
			}
			break;
		case 23:
			switch (index) {
			case 0:
				obj = 12;
				break;
			case 1:
				obj = R.drawable.fx_pink;
				break;
			case 2:
				obj = R.string.editor_fx_type_pink_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_PINK";
				break;
			case 4:
				obj = "OUTPUT_FX_PINK";
				break;
			}
			break;
		case 24:
			switch (index) {
			case 0:
				obj = 4;
				break;
			case 1:
				obj = R.drawable.fx_japanstyle;
				break;
			case 2:
				obj = R.string.editor_fx_type_japanstyle_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_JAPANSTYLE";
				break;
			case 4:
				obj = "OUTPUT_FX_JAPANSTYLE";
				break;
			}
			break;
		case 25:
			switch (index) {
			case 0:
				obj = 19;
				break;
			case 1:
				obj = R.drawable.fx_oldphoto;
				break;
			case 2:
				obj = R.string.editor_fx_type_oldphoto_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_OLDPHOTO";
				break;
			case 4:
				obj = "OUTPUT_FX_OLDPHOTO";
				break;
			}
			break;
		case 26:
			switch (index) {
			case 0:
				obj = 29;
				break;
			case 1:
				obj = R.drawable.fx_standardemboss;
				break;
			case 2:
				obj = R.string.editor_fx_type_standardemboss_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_STANDARDEMBOSS";
				break;
			case 4:
				obj = "OUTPUT_FX_STANDARDEMBOSS";
				break;
			}
			break;
		case 28:
			switch (index) {
			case 0:
				obj = 26;
				break;
			case 1:
				obj = R.drawable.fx_hdr;
				break;
			case 2:
				obj = R.string.editor_fx_type_hdr_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_HDR";
				break;
			case 4:
				obj = "OUTPUT_FX_HDR";
				break;
			}
			break;
		case 30:
			switch (index) {
			case 0:
				obj = 18;
				break;
			case 1:
				obj = R.drawable.fx_nashville;
				break;
			case 2:
				obj = R.string.editor_fx_type_nashville_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_NASHVILLE";
				break;
			case 4:
				obj = "OUTPUT_FX_NASHVILLE";
				break;
			}
			break;
		case 31:
			switch (index) {
			case 0:
				obj = 11;
				break;
			case 1:
				obj = R.drawable.fx_lordkevin;
				break;
			case 2:
				obj = R.string.editor_fx_type_lordkevin_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_LORDKEVIN";
				break;
			case 4:
				obj = "OUTPUT_FX_LORDKEVIN";
				break;
			}
			break;
		case 32:
			switch (index) {
			case 0:
				obj = 15;
				break;
			case 1:
				obj = R.drawable.fx_1977;
				break;
			case 2:
				obj = R.string.editor_fx_type_1977_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_1977";
				break;
			case 4:
				obj = "OUTPUT_FX_1977";
				break;
			}
			break;
		case 33:
			switch (index) {
			case 0:
				obj = 3;
				break;
			case 1:
				obj = R.drawable.fx_xproii;
				break;
			case 2:
				obj = R.string.editor_fx_type_xproii_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_XPROII";
				break;
			case 4:
				obj = "OUTPUT_FX_XPROII";
				break;
			}
			break;
		case 34:
			switch (index) {
			case 0:
				obj = 13;
				break;
			case 1:
				obj = R.drawable.fx_walden;
				break;
			case 2:
				obj = R.string.editor_fx_type_walden_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_WALDEN";
				break;
			case 4:
				obj = "OUTPUT_FX_WALDEN";
				break;
			}
			break;
		case 35:
			switch (index) {
			case 0:
				obj = 14;
				break;
			case 1:
				obj = R.drawable.fx_lomo;
				break;
			case 2:
				obj = R.string.editor_fx_type_lomo_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_LOMO";
				break;
			case 4:
				obj = "OUTPUT_FX_LOMO";
				break;
			}
			break;
		case 36:
			switch (index) {
			case 0:
				obj = 10;
				break;
			case 1:
				obj = R.drawable.fx_valencia;
				break;
			case 2:
				obj = R.string.editor_fx_type_valencia_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_VALENCIA";
				break;
			case 4:
				obj = "OUTPUT_FX_VALENCIA";
				break;
			}
			break;
		case 37:
			switch (index) {
			case 0:
				obj = 21;
				break;
			case 1:
				obj = R.drawable.fx_amaro;
				break;
			case 2:
				obj = R.string.editor_fx_type_amaro_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_AMARO";
				break;
			case 4:
				obj = "OUTPUT_FX_AMARO";
				break;
			}
			break;
		case 38:
			switch (index) {
			case 0:
				obj = 16;
				break;
			case 1:
				obj = R.drawable.fx_hudson;
				break;
			case 2:
				obj = R.string.editor_fx_type_hudson_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_HUDSON";
				break;
			case 4:
				obj = "OUTPUT_FX_HUDSON";
				break;
			}
			break;
		case 39:
			switch (index) {
			case 0:
				obj = 20;
				break;
			case 1:
				obj = R.drawable.fx_rise;
				break;
			case 2:
				obj = R.string.editor_fx_type_rise_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_RISE";
				break;
			case 4:
				obj = "OUTPUT_FX_RISE";
				break;
			}
			break;
		case 40:
			switch (index) {
			case 0:
				obj = 8;
				break;
			case 1:
				obj = R.drawable.fx_sierra;
				break;
			case 2:
				obj = R.string.editor_fx_type_sierra_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_SIERRA";
				break;
			case 4:
				obj = "OUTPUT_FX_SIERRA";
				break;
			}
			break;
		case 41:
			switch (index) {
			case 0:
				obj = 6;
				break;
			case 1:
				obj = R.drawable.fx_brannan;
				break;
			case 2:
				obj = R.string.editor_fx_type_brannan_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_BRANNAN";
				break;
			case 4:
				obj = "OUTPUT_FX_BRANNAN";
				break;
			}
			break;
		case 42:
			switch (index) {
			case 0:
				obj = 2;
				break;
			case 1:
				obj = R.drawable.fx_earlybird;
				break;
			case 2:
				obj = R.string.editor_fx_type_earlybird_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_EARLYBIRD";
				break;
			case 4:
				obj = "OUTPUT_FX_EARLYBIRD";
				break;
			}
			break;
		case 43:
			switch (index) {
			case 0:
				obj = 22;
				break;
			case 1:
				obj = R.drawable.fx_sutro;
				break;
			case 2:
				obj = R.string.editor_fx_type_sutro_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_SUTRO";
				break;
			case 4:
				obj = "OUTPUT_FX_SUTRO";
				break;
			}
			break;
		case 44:
			switch (index) {
			case 0:
				obj = 1;
				break;
			case 1:
				obj = R.drawable.fx_toaster;
				break;
			case 2:
				obj = R.string.editor_fx_type_toaster_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_TOASTER";
				break;
			case 4:
				obj = "OUTPUT_FX_TOASTER";
				break;
			}
			break;
		case 45:
			switch (index) {
			case 0:
				obj = 24;
				break;
			case 1:
				obj = R.drawable.fx_hefe;
				break;
			case 2:
				obj = R.string.editor_fx_type_hefe_new;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_FX_HEFE";
				break;
			case 4:
				obj = "OUTPUT_FX_HEFE";
				break;
			}
			break;
		}
		return obj;
	}

	/**
	 * Returns true when number is not found anywhere in values, scanning the whole array including
	 * slots not filled yet. Unfilled slots hold 0, so callers skip 0 before asking; otherwise 0
	 * would always look used.
	 */
	private static boolean isUnusedValue(int preValues, int number, int[] values) {
		boolean getNumber = true;
		for (int j = 0; j < values.length; j++) {
			if (number == values[j]) {
				getNumber = false;
				break;
			}
		}
		return getNumber;
	}

	/**
	 * FX_AUTO : 自动生成特效顺序。
	 * <br>
	 * TR_AUTO : 自动生成转场顺序。
	 */
	public enum AutoMode {
		FX_AUTO, TR_AUTO,
	}

	/**
	 * Builds itemNum ids in which each full group contains every id once, shuffled together, and
	 * the remainder holds distinct random ids. FX_AUTO uses the ids 1-30; TR_AUTO uses 1 to
	 * FxConfig.transitionCount. Example for FX_AUTO with itemNum 65: 2 groups and a remainder of
	 * 5, so slots 0-59 hold 1-30 twice, shuffled together, and slots 60-64 get five different ids.
	 * itemNum 0 returns an empty array.
	 */
	public static int[] buildFxOrder(int itemNum, AutoMode mAutoMode, boolean addBlurEffect) {
		int[] values = new int[itemNum];
		int trannum = FxConfig.transitionCount;
		// With addBlurEffect, the period shrinks by one and position 19 (from
		// getPositionByFxTransId(2007)) is left out by shifting later ids up. The sentinel 999
		// stops the shift from ever applying otherwise, as long as the period stays below 998.
		int blurEffectPosition = 999;
		if (addBlurEffect) {
			trannum -= 1;
			blurEffectPosition = FxManager.getPositionByFxTransId(2007);
		}
		// Seeded with the current time in milliseconds; shuffleArray seeds its own generator the
		// same way.
		Random r = new Random(TimeUtil.currentMillis());
		int group = 0, shengyu = 0;
		if (mAutoMode == AutoMode.FX_AUTO) {
			group = itemNum / 30;
			shengyu = itemNum % 30;
			for (int i = 0; i < group; i++) {
				for (int j = 0; j < 30; j++) {
					values[i * 30 + j] = j + 1;
				}
			}
		} else if (mAutoMode == AutoMode.TR_AUTO) {
			// If transitionCount is 1 and a blur is added, trannum becomes 0 and this division
			// throws ArithmeticException.
			group = itemNum / trannum;
			shengyu = itemNum % trannum;
			for (int i = 0; i < group; i++) {
				for (int j = 0; j < trannum; j++) {
					// With the blur slot at 19, j=17 stores 18 and j=18 stores 20, so 19 never
					// appears in the full groups.
					if (j + 1 >= blurEffectPosition) {
						values[i * trannum + j] = j + 2;
					} else {
						values[i * trannum + j] = j + 1;
					}
				}
			}
		}

		if (mAutoMode == AutoMode.FX_AUTO) {
			// Only the first group*period slots are shuffled; the remainder slots are still 0 at
			// this point and are filled below.
			values = shuffleArray(values, group * 30);
		} else if (mAutoMode == AutoMode.TR_AUTO) {
			values = shuffleArray(values, group * trannum);
		}

		// 剩余部分随机选取不重复的值
		if (shengyu != 0) {
			// The remainder gets distinct values. nextInt(30) gives 0-29 and 0 is skipped, so
			// FX_AUTO remainders come from 1-29; TR_AUTO draws from 1 to trannum-1 before the blur
			// shift. A remainder is at most period-1, which never exceeds the number of
			// candidates, so the loop finishes.
			int[] values3 = new int[shengyu];
			int k = 0;

			while (true) {

				int a = 0;
				if (mAutoMode == AutoMode.FX_AUTO) {
					a = r.nextInt(30);
				} else if (mAutoMode == AutoMode.TR_AUTO) {
					a = r.nextInt(trannum);
					if (a >= blurEffectPosition) {
						a = a + 1;
					}
				}
				if (a != 0) {
					if (isUnusedValue(1, a, values3)) {
						values3[k] = a;
						k++;
					}
					// The copy and the debug log run only once k reaches the remainder; then the
					// loop exits.
					if (k == shengyu) {
						for (int j = 0; j < shengyu; j++) {
							if (mAutoMode == AutoMode.FX_AUTO) {
								values[group * 30 + j] = values3[j];
							} else if (mAutoMode == AutoMode.TR_AUTO) {
								values[group * trannum + j] = values3[j];
							}

						}
						for (int i = 0; i < values.length; i++) {
							Logger.logDebug("getALLValuesAppear", "getALLValuesAppear" + values[i]);
						}
						break;
					}
				}

			}

		}
		return values;
	}

	/**
	 * 生成主题转场的顺序。
	 * @param itemNum The amount of item to select.
	 * @param trantypes The number of different transitions.
	 * @return The specified number of transitions sequence.
	 */
	public static int[] buildThemeTransOrder(int itemNum, int trantypes) {
		// Works like TR_AUTO in buildFxOrder, with trantypes as the period and blurEffectPosition
		// fixed at 999, so no id is shifted. With trantypes 0 it returns the single value 1
		// whatever itemNum is, which also avoids dividing by zero. Example: itemNum 7 and
		// trantypes 3 give 2 groups and a remainder of 1, so six shuffled slots hold 1, 2 and 3
		// twice, and the last slot gets 1 or 2.
		if (trantypes == 0) {
			int[] values = new int[] { 1 };
			return values;
		}
		int[] values = new int[itemNum];
		int trannum = trantypes;
		int blurEffectPosition = 999;
		int group = 0, shengyu = 0;
		group = itemNum / trannum;
		shengyu = itemNum % trannum;
		for (int i = 0; i < group; i++) {
			for (int j = 0; j < trannum; j++) {
				if (j + 1 >= blurEffectPosition) {
					values[i * trannum + j] = j + 2;
				} else {
					values[i * trannum + j] = j + 1;
				}
			}
		}
		values = shuffleArray(values, group * trannum);
		if (shengyu != 0) {
			int[] values3 = new int[shengyu];
			Random r = new Random(TimeUtil.currentMillis());
			int k = 0;
			while (true) {
				int a = 0;
				a = r.nextInt(trannum);
				if (a >= blurEffectPosition) {
					a = a + 1;
				}
				if (a != 0) {
					if (isUnusedValue(1, a, values3)) {
						values3[k] = a;
						k++;
					}
					if (k == shengyu) {
						for (int j = 0; j < shengyu; j++) {
							values[group * trannum + j] = values3[j];
						}
						String str = "";
						for (int i = 0; i < values.length; i++) {
							str += values[i] + ",";
						}
						Logger.logDebug("getALLValuesAppear", "getALLValuesThemeTrans：" + str);
						break;
					}
				}

			}

		}
		return values;
	}

	/**
	 * Swaps each of the first length slots with a random slot in the same range, in place, and
	 * returns the same array; slots at or after length are untouched. With length 0, nextInt is
	 * never called; a null array returns null. Because it is seeded like the callers' generator, a
	 * call in the same millisecond repeats their sequence.
	 */
	private static int[] shuffleArray(int[] values, int length) {
		if (values == null) {
			return null;
		}
		Random r = new Random(TimeUtil.currentMillis());
		for (int i = 0; i < length; i++) {
			int number = r.nextInt(length);
			int temp = values[i];
			values[i] = values[number];
			values[number] = temp;
		}
		return values;
	}

	/**
	 * Maps a position 0-10 to a transition id 1-11: 0-3 map to 1-4, then 4→8, 5→7, 6→11, 7→10,
	 * 8→5, 9→6 and 10→9. Each id appears exactly once, and other positions give -1.
	 */
	public static int getTransIdMapping(int pos) {
		int id = -1;
		switch (pos) {
		case 0:
			id = 1;
			break;
		case 1:
			id = 2;
			break;
		case 2:
			id = 3;
			break;
		case 3:
			id = 4;
			break;
		case 4:
			id = 8;
			break;
		case 5:
			id = 7;
			break;
		case 6:
			id = 11;
			break;
		case 7:
			id = 10;
			break;
		case 8:
			id = 5;
			break;
		case 9:
			id = 6;
			break;
		case 10:
			id = 9;
			break;
		}
		return id;
	}

	public static FxTitleEntity createFxTitleEntity(int fxThemeId, int index, String themeFilePath, boolean isFullScreenSell,
			boolean isOnlyChangeTheme1_3, int sWidth, int sHeight) {
		// Fills a FxTitleEntity for a theme id. Theme 0 clears everything, theme 1 sets a fade
		// transition and a fixed music file, ids 2-10 map to folders under the theme directory,
		// ids of 30000 or more use themeFilePath as given, and any other id is reset to theme 0.
		// Folder themes then read config.json for the size variant, picture sequence, music,
		// transition, filter, move and particle files.
		FxTitleEntity fxTitleEntity = null;
		// When isOnlyChangeTheme1_3 is false, the shared instance is reused and overwritten. When
		// it is true, a new entity is built and only the shared instance's transition is copied
		// into it, so the shared one keeps its other settings.
		if (isOnlyChangeTheme1_3 == false) {
			fxTitleEntity = FxTitleEntity.getFxTitleEntityInstance();
		} else {// 新建实例，保留当前的转场设置
			fxTitleEntity = new FxTitleEntity();
			fxTitleEntity.setTrans(FxTitleEntity.getFxTitleEntityInstance().getTrans());
		}
		// These resets clear values a previous theme left on the reused instance. foldSize must
		// start at 0, because the size search below treats 0 as nothing found.
		fxTitleEntity.index = index;
		fxTitleEntity.foldSize = 0;
		fxTitleEntity.musicConfig = null;
		fxTitleEntity.themeFilePath = null;
		fxTitleEntity.particleVS = "";
		fxTitleEntity.particleFS = "";
		fxTitleEntity.particleConfigPath = "";
		fxTitleEntity.fxThemeId = fxThemeId;
		// 主题
		switch (fxThemeId) {
		case 0: {
			fxTitleEntity.setMove(FxTitleEntity.Move.NONE);
			fxTitleEntity.setTrans(FxTitleEntity.Trans.NONE);
			fxTitleEntity.setFilter(FxTitleEntity.Filter.NONE);
			break;
		}
		case 1: {
			// Full-screen playback allows every random move; otherwise RANDOM_NOT_SQUARE is used.
			if (isFullScreenSell) {// 全屏
				fxTitleEntity.setMove(FxTitleEntity.Move.RANDOM);
			} else {
				fxTitleEntity.setMove(FxTitleEntity.Move.RANDOM_NOT_SQUARE);
			}
			fxTitleEntity.fxThemeId = 1;
			fxTitleEntity.setTrans(FxTitleEntity.Trans.FADE);
			fxTitleEntity.setFilter(FxTitleEntity.Filter.NONE);
			fxTitleEntity.musicConfig = "music_new_york_love.aac";
			break;
		}
		default: {
			// Every folder theme starts with RANDOM_NOT_SQUARE and no filter; config.json may
			// override both below.
			String powerRoot = StoragePaths.getThemeDir();
			fxTitleEntity.setMove(FxTitleEntity.Move.RANDOM_NOT_SQUARE);
			fxTitleEntity.setFilter(FxTitleEntity.Filter.NONE);
			// 配置文件名
			if (fxThemeId >= 30000) {// 使用传入的主题路径
				fxTitleEntity.setTrans(FxTitleEntity.Trans.SHANBAI);
			} else {// 本地主题
				switch (fxThemeId) {
				case 2: {
					themeFilePath = powerRoot + "strawberry/";
					fxTitleEntity.setTrans(FxTitleEntity.Trans.SHANBAI);
					break;
				}
				case 3: {
					themeFilePath = powerRoot + "nature/";
					fxTitleEntity.setTrans(FxTitleEntity.Trans.SHANBAI);
					break;
				}
				case 4: {
					themeFilePath = powerRoot + "bearlove/";
					fxTitleEntity.setTrans(FxTitleEntity.Trans.SHANBAI);
					break;
				}
				case 5: {
					themeFilePath = powerRoot + "purelove/";
					fxTitleEntity.setTrans(FxTitleEntity.Trans.SHANBAI);
					break;
				}
				case 6: {
					themeFilePath = powerRoot + "baby/";
					fxTitleEntity.setTrans(FxTitleEntity.Trans.SHANBAI);
					break;
				}
				case 7: {
					themeFilePath = powerRoot + "birthday/";
					fxTitleEntity.setTrans(FxTitleEntity.Trans.SHANBAI);
					break;
				}
				case 8: {
					themeFilePath = powerRoot + "declare/";
					fxTitleEntity.setTrans(FxTitleEntity.Trans.SHANBAI);
					break;
				}
				case 9: {
					themeFilePath = powerRoot + "cinema/";
					fxTitleEntity.setTrans(FxTitleEntity.Trans.SHANBAI);
					break;
				}
				case 10: {
					themeFilePath = powerRoot + "starrysky/";
					fxTitleEntity.setTrans(FxTitleEntity.Trans.SHANBAI);
					break;
				}
				// Unknown local ids fall back to the empty theme and return before any file is
				// read.
				default:
					fxTitleEntity.fxThemeId = 0;
					fxTitleEntity.setMove(FxTitleEntity.Move.NONE);
					fxTitleEntity.setTrans(FxTitleEntity.Trans.NONE);
					fxTitleEntity.setFilter(FxTitleEntity.Filter.NONE);
					return fxTitleEntity;
				}
			}
			// Any failure while reading or parsing is printed and swallowed. The entity keeps the
			// move, transition and filter set above, and themeFilePath stays null unless a size
			// variant was chosen first.
			try {
				String json = TextFiles.readFile(themeFilePath + "config.json");
				if (json != null) {
					JSONObject jsonObject = new JSONObject(json);
					JSONArray sizeFoldArr = jsonObject.getJSONArray("sizefold");
					// 计算播放器的比例是多少
					String[] arrSize = new String[sizeFoldArr.length()];
					float[] arrSizeFloat = new float[sizeFoldArr.length()];

					// 全屏时按1:1计算
					int listWidth = 1;
					int listHeight = 1;
					// A zero sWidth or sHeight also falls back to the 1:1 ratio, which avoids
					// dividing by zero.
					if (isFullScreenSell == false && sWidth != 0 && sHeight != 0) {
						listWidth = sWidth;
						listHeight = sHeight;
					}

					float sizeLv = (float) listWidth / (float) listHeight;
					String num = "";
					// Each entry is a "W:H" string. An exact float match selects it; otherwise,
					// from the second entry on, a ratio at or below the midpoint of the previous
					// and current ratios selects the previous entry, so the walk assumes ascending
					// order. Example ["1:1","4:3","16:9"]: 1280x720 (1.778) passes the 1.1667 and
					// 1.5556 midpoints and matches 16:9 exactly, giving foldSize 16; 720x1280
					// (0.5625) is at or below 1.1667 and gets 1.
					for (int i = 0; i < arrSize.length; i++) {
						arrSize[i] = sizeFoldArr.getString(i);
						// 计算比例的fold
						int indexMaoHao = arrSize[i].indexOf(":");
						// An entry without ":" makes indexOf return -1, so substring throws and
						// the outer catch ends the parsing.
						String numLeft = arrSize[i].substring(0, indexMaoHao);
						String numRight = arrSize[i].substring(indexMaoHao + 1, arrSize[i].length());
						// 获取比例
						arrSizeFloat[i] = Float.parseFloat(numLeft) / Float.parseFloat(numRight);
						// 比较是否合适
						if (sizeLv == arrSizeFloat[i]) {// 已找到完全符合的
							num = arrSize[i].substring(0, arrSize[i].indexOf(":"));
							fxTitleEntity.foldSize = Integer.valueOf(num);
							break;
						} else if (i > 0) {// 过程中不符合
							if (sizeLv <= (arrSizeFloat[i - 1] + arrSizeFloat[i]) / 2f) {// 更接近前一个比例
								num = arrSize[i - 1].substring(0, arrSize[i - 1].indexOf(":"));
								fxTitleEntity.foldSize = Integer.valueOf(num);
								break;
							}
						}
					}
					// 如果尝试用比例找不到相应的比例
					if (fxTitleEntity.foldSize == 0) {
						// 先找16:9，找不到再用1:1
						for (int i = arrSize.length - 1; i >= 0; i--) {
							arrSize[i] = sizeFoldArr.getString(i);
							if (arrSize[i].equals("16:9")) {
								num = arrSize[i].substring(0, arrSize[i].indexOf(":"));
								fxTitleEntity.foldSize = Integer.valueOf(num);
								break;
							}
						}
						if (fxTitleEntity.foldSize == 0) {// 16:9都不满足，使用1:1的
							for (int i = 0; i < arrSize.length; i++) {
								arrSize[i] = sizeFoldArr.getString(i);
								if (arrSize[i].equals("1:1")) {
									num = arrSize[i].substring(0, arrSize[i].indexOf(":"));
									fxTitleEntity.foldSize = Integer.valueOf(num);
									break;
								}
							}
						}
						if (fxTitleEntity.foldSize == 0) {
							return fxTitleEntity;
						}
					}

					// themeFilePath is set only after a size variant was chosen. The picture list
					// is read from the key "size" plus the left number of that ratio, for example
					// "size16"; if that key is missing, the outer catch leaves themeFilePath set
					// but picSequence unchanged.
					fxTitleEntity.themeFilePath = themeFilePath;
					// 数量
					JSONArray picSequenceArr = jsonObject.getJSONObject("size" + num).getJSONArray("picSequence");
					String[] picSequence = new String[picSequenceArr.length()];
					for (int i = 0; i < picSequence.length; i++) {
						picSequence[i] = picSequenceArr.getString(i);
					}

					fxTitleEntity.picSequence = picSequence;
					// 音效文件
					String music = jsonObject.getString("musicConfig");
					fxTitleEntity.musicConfig = music;
					// 获取转场与滤镜
					String trans = null;
					String filter = null;
					String move = null;

					// A missing or empty value keeps the transition chosen above. A name that is
					// not a Trans constant makes valueOf throw IllegalArgumentException, which is
					// printed and ignored; filter and move follow the same pattern.
					if (jsonObject.has("trans") && !jsonObject.getString("trans").equals("")) {
						trans = jsonObject.getString("trans");
						try {
							fxTitleEntity.setTrans(FxTitleEntity.Trans.valueOf(FxTitleEntity.Trans.class, trans));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (jsonObject.has("filter") && !jsonObject.getString("filter").equals("")) {
						filter = jsonObject.getString("filter");
						try {
							fxTitleEntity.setFilter(FxTitleEntity.Filter.valueOf(FxTitleEntity.Filter.class, filter));
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					if (jsonObject.has("move") && !jsonObject.getString("move").equals("")) {
						move = jsonObject.getString("move");
						try {
							fxTitleEntity.setMove(FxTitleEntity.Filter.valueOf(FxTitleEntity.Move.class, move));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// 获取粒子
					fxTitleEntity.particle = jsonObject.has("particle") ? jsonObject.getString("particle") : "";
					// Particle file names are relative to the theme folder and are joined to it
					// here. The vertex, fragment and config paths are set only when a particle
					// exists and the "particleV" key is present; otherwise they keep the empty
					// strings set at the start.
					if (!fxTitleEntity.particle.equals("")) {
						fxTitleEntity.particle = themeFilePath + fxTitleEntity.particle;
						// 粒子脚本
						fxTitleEntity.particleVS = jsonObject.has("particleV") ? themeFilePath + jsonObject.getString("particleV") : "";
						fxTitleEntity.particleFS = jsonObject.has("particleV") ? themeFilePath + jsonObject.getString("particleF") : "";
						fxTitleEntity.particleConfigPath = jsonObject.has("particleV") ? themeFilePath + jsonObject.getString("particleConfig") : "";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		}

		return fxTitleEntity;
	}

	/**
	 * Maps theme list positions 1-4 to the theme ids 60012, 60011, 60025 and 60026; any other
	 * position gives 0.
	 */
	public static int getThemeIdByPosition(int position) {
		int themeId = 0;
		switch (position) {
			case 1:
				themeId = 60012;
				break;
			case 2:
				themeId = 60011;
				break;
			case 3:
				themeId = 60025;
				break;
			case 4:
				themeId = 60026;
				break;
		}
		return themeId;
	}

	/**
	 * Text form of a getThemeValue entry; missing entries come back as "0".
	 */
	public static String getThemeString(int themeId, int index) {
		return getThemeValue(themeId, index).toString();
	}

	/**
	 * Like getFxInteger, this only works for numeric indexes; the name strings at 3 and 4 and the
	 * path at 6 make Integer.valueOf throw.
	 */
	public static Integer getThemeInteger(int themeId, int index) {
		return Integer.valueOf(getThemeValue(themeId, index).toString());
	}

	/**
	 * 主题的配置项
	 * @param themeId 主题id
	 * @param index 配置项序号
	 * @return 配置值
	 */
	public static Object getThemeValue(int themeId, int index) {
		// Indexes 0-4 mean the same as in getFxValue; themes add 5 (0 or 1), 6 (the material
		// folder), 7 and 8. Only -1, 0, 1, 60012 and 60026 have entries, so every other id,
		// including 60011 and 60025 from getThemeIdByPosition, gets "0" for every index. Example:
		// index 6 of 60012 is getThemeDir() + "60012material/".
		Object obj = "0";
		switch (themeId) {
		case -1:
		case 0:
			switch (index) {
			case 0:
				obj = 1;
				break;
			case 1:
				obj = R.drawable.ic_theme_none;
				break;
			case 2:
				obj = R.string.editor_fx_type_none;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_3DTHEME_NONE";
				break;
			case 4:
				obj = "OUTPUT_3DTHEME_NONE";
				break;
			case 5:
				obj = 0;
				break;
			case 6:
				obj = "";
				break;
			case 8:
				obj = 0;
				break;
			}
			break;
		case 1:
			switch (index) {
			case 0:
				obj = 1;
				break;
			case 2:
				obj = R.string.editor_theme_type_fade;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_THEME_FADE";
				break;
			case 4:
				obj = "OUTPUT_THEME_FADE";
				break;
			case 5:
				obj = 0;
				break;
			case 6:
				obj = "";
				break;
			case 8:
				obj = 0;
				break;
			}
			break;
		case 60012:
			switch (index) {
			case 0:
				obj = 2;
				break;
			case 2:
				obj = R.string.editor_theme_3d_type_fluctuate;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_3DTHEME_FLUCTUATE";
				break;
			case 4:
				obj = "OUTPUT_3DTHEME_FLUCTUATE";
				break;
			case 5:
				obj = 1;
				break;
			case 6:
				obj = StoragePaths.getThemeDir() + themeId + "material/";// 主题素材路径
				break;
			case 7:
				obj = 0;
				break;
			case 8:
				obj = 0;
				break;
			}
			break;
		case 60026:
			switch (index) {
			case 0:
				obj = 5;
				break;
			case 2:
				obj = R.string.editor_theme_3d_type_loveday;
				break;
			case 3:
				obj = "CLICK_EDITOR_SCREEN_3DTHEME_LOVEDAY";
				break;
			case 4:
				obj = "OUTPUT_3DTHEME_LOVEDAY";
				break;
			case 5:
				obj = 1;
				break;
			case 6:
				obj = StoragePaths.getThemeDir() + themeId + "material/";// 主题素材路径
				break;
			case 7:
				obj = 700499;
				break;
			case 8:
				obj = 0;
				break;
			}
			break;
		}
		return obj;
	}

	/**
	 * Builds the 3D theme description. Id 1 gets a fixed in-memory setup; every other id reads
	 * config.json from its material folder. Returns null when the config is missing or cannot be
	 * read, or when parsing fails.
	 */
	public static FxThemeU3DEntity buildThemeInfo(int fxThemeId, int position) {
		FxThemeU3DEntity fxThemeU3DEntity = null;

		if (fxThemeId == 1) {
			fxThemeU3DEntity = new FxThemeU3DEntity();
			fxThemeU3DEntity.fxThemeId = fxThemeId;
			// moveType 1 is chosen only when the editor's player view is square; otherwise it is
			// 2.
			if (EditorActivity.playerViewWidth == EditorActivity.playerViewHeight) {
				fxThemeU3DEntity.moveType = 1;
			} else {
				fxThemeU3DEntity.moveType = 2;
			}
			fxThemeU3DEntity.fxThemeId = fxThemeId;
			fxThemeU3DEntity.u3dThemePath = "";

			fxThemeU3DEntity.isTransRand = 0;

			fxThemeU3DEntity.backgroundColor = 3;

			fxThemeU3DEntity.musicConfig = "music_new_york_love.aac";
			// Clip durations are in seconds here, matching the millisecond config values that
			// other themes divide by 1000.
			fxThemeU3DEntity.clipDuration = new float[] { 2.4f, 1.4f };
			fxThemeU3DEntity.clipStartFlag = false;
			fxThemeU3DEntity.clipEndFlag = false;

			FxThemeU3DEffectEntity fxInfo = new FxThemeU3DEffectEntity();
			fxInfo.type = 2;
			fxInfo.duration = 1.0f;
			fxInfo.u3dEffectId = fxThemeId;
			fxInfo.u3dEffectPath = "";
			fxThemeU3DEntity.u3dThemeEffectArr.add(fxInfo);

		} else {
			String currentU3dTheme = "";
			// getThemeInteger at index 1 is non-zero only for ids -1 and 0, through their
			// drawable; they take the folder from index 6, which is empty, so the config path
			// becomes just "config.json". Every other id, including 60012 and 60026, which have no
			// index 1, uses getThemeDir() + id + "material/".
			if (getThemeInteger(fxThemeId, 1) != 0) {
				currentU3dTheme = getThemeString(fxThemeId, 6);
			} else {
				currentU3dTheme = StoragePaths.getThemeDir() + fxThemeId + "material/";
			}
			if (currentU3dTheme == null) {
				return null;
			}
			try {
				fxThemeU3DEntity = new FxThemeU3DEntity();
				fxThemeU3DEntity.fxThemeId = fxThemeId;
				fxThemeU3DEntity.clipStartFlag = false;
				fxThemeU3DEntity.clipEndFlag = false;
				String json = TextFiles.readFile(currentU3dTheme + "config.json");
				if (json != null) {
					JSONObject jsonObject = new JSONObject(json);
					JSONArray vecEffect = jsonObject.getJSONArray("effectList");
					// Times in the config are milliseconds and are stored as seconds, for example
					// duration 1500 becomes 1.5f. A path starting with "/" is relative to the
					// theme root, any other path relative to this theme's folder: "/common/a"
					// becomes getThemeDir() + "common/a".
					for (int i = 0; i < vecEffect.length(); i++) {
						JSONObject vecEffectObject = vecEffect.getJSONObject(i);
						FxThemeU3DEffectEntity fxInfo = new FxThemeU3DEffectEntity();
						fxInfo.type = vecEffectObject.getInt("type");
						fxInfo.duration = (float) vecEffectObject.getInt("duration") / 1000f;
						fxInfo.gVideoStartTime = (float) vecEffectObject.getInt("start_time") / 1000f;
						fxInfo.gVideoEndTime = (float) vecEffectObject.getInt("end_time") / 1000f;
						fxInfo.u3dEffectId = fxThemeId;
						String effectPath = vecEffectObject.getString("path");
						if (effectPath.startsWith("/")) {// 以"/"开头时相对于素材根目录
							fxInfo.u3dEffectPath = StoragePaths.getThemeDir() + effectPath.substring(1);
						} else {
							fxInfo.u3dEffectPath = currentU3dTheme + effectPath;
						}

						// text_color is read only when text_wh_ratio is present. An unparsable
						// color makes Color.parseColor throw IllegalArgumentException, which is
						// caught, so textColor keeps its previous value while the ratio is still
						// stored.
						if (vecEffectObject.has("text_wh_ratio")) {
							if (vecEffectObject.has("text_color")) {
								try {
									fxInfo.textColor = Color.parseColor(vecEffectObject.getString("text_color"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							fxInfo.textWhRatio = (float) vecEffectObject.getDouble("text_wh_ratio");
						}
						if (vecEffectObject.has("is_append_clip")) {
							fxInfo.isAppendClip = (vecEffectObject.getInt("is_append_clip") == 1);
						}
						if (vecEffectObject.has("is_water")) {
							fxInfo.isWater = vecEffectObject.getInt("is_water") == 1;
						}

						// Entry type 3 marks an opening clip and type 4 a closing clip; both flags
						// start false above, so they are true only when the config lists such an
						// entry.
						if (fxInfo.type == 3) {// 有前片头标记
							fxThemeU3DEntity.clipStartFlag = true;
						}
						if (fxInfo.type == 4) {// 有后片尾标记
							fxThemeU3DEntity.clipEndFlag = true;
						}
						fxThemeU3DEntity.u3dThemeEffectArr.add(fxInfo);
					}
					// 获取背景音乐
					fxThemeU3DEntity.musicConfig = jsonObject.has("musicConfig") ? jsonObject.getString("musicConfig") : "";
					// 获取是否允许随机转场
					fxThemeU3DEntity.isTransRand = jsonObject.has("isTransRand") ? jsonObject.getInt("isTransRand") : 0;
					// 获取背景色
					fxThemeU3DEntity.backgroundColor = jsonObject.has("backgroundColor") ? jsonObject.getInt("backgroundColor") : fxThemeU3DEntity.backgroundColor;
					// 获取运动类型
					fxThemeU3DEntity.moveType = jsonObject.has("moveType") ? jsonObject.getInt("moveType") : fxThemeU3DEntity.moveType;
					// 获取滤镜id
					fxThemeU3DEntity.filterId = jsonObject.has("filterId") ? jsonObject.getInt("filterId") : fxThemeU3DEntity.filterId;
					// 是否有时长配置
					if (jsonObject.has("clip_duration")) {
						// Needs at least two entries. With fewer, getInt throws JSONException,
						// which is printed, and clipDuration keeps its previous value. Example:
						// [2400,1400] gives {2.4f, 1.4f}, the same values theme 1 uses.
						try {
							JSONArray arr = jsonObject.getJSONArray("clip_duration");
							fxThemeU3DEntity.clipDuration = new float[] { (float) arr.getInt(0) / 1000f, (float) arr.getInt(1) / 1000f };
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// 支持尺寸配置
					if (jsonObject.has("supportSizes")) {
						try {
							JSONArray arr = jsonObject.getJSONArray("supportSizes");
							// The array is replaced only when parsing starts; an error partway
							// leaves a partly filled array of the full length.
							fxThemeU3DEntity.supportSize = new int[arr.length()];
							for (int i = 0; i < arr.length(); i++) {
								fxThemeU3DEntity.supportSize[i] = arr.getInt(i);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Reached only when everything above parsed. A missing required key, such as
					// effectList or an entry's type, duration, start_time, end_time or path,
					// throws and makes the method return null.
					fxThemeU3DEntity.u3dThemePath = currentU3dTheme;
					return fxThemeU3DEntity;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		return fxThemeU3DEntity;
	}

	/**
	 * 读取字幕特效目录下的config.json配置
	 * @param srcEntity
	 * @param screenWidth
	 * @param screenHeight
	 */
	public static void applySubtitleConfig(TextEntity srcEntity, int screenWidth, int screenHeight) {
		// Reads config.json from srcEntity.subtitleU3dPath, sets effectMode to 1, copies the
		// durations (ms to s) and the template sizes with defaults for missing keys, then scales
		// the template so its width becomes screenWidth × scale. Example: screenWidth 1080, scale
		// 0.5, width 540 and height 200 give subtitleScale 1.0, text_width 540 and text_height
		// 200. When readFile returns null, the entity is left unchanged.
		if (srcEntity == null) {
			return;
		}
		try {
			String jsonStr = TextFiles.readFile(srcEntity.subtitleU3dPath + "config.json");
			if (jsonStr != null) {
				JSONObject jsonObj = new JSONObject(jsonStr);
				srcEntity.effectMode = 1;

				srcEntity.subtitleDuration = jsonObj.has("duration") ? (float) jsonObj.getInt("duration") / 1000f : 0.0f;
				srcEntity.subtitleEditorTime = jsonObj.has("editorTime") ? (float) jsonObj.getInt("editorTime") / 1000f : 0.0f;

				srcEntity.subtitleWidth = jsonObj.has("width") ? (float) jsonObj.getDouble("width") : 0.0f;
				srcEntity.subtitleHeight = jsonObj.has("height") ? (float) jsonObj.getDouble("height") : 0.0f;
				srcEntity.subtitleTextWidth = jsonObj.has("textWidth") ? (float) jsonObj.getDouble("textWidth") : 0.0f;
				srcEntity.subtitleTextHeight = jsonObj.has("textHeight") ? (float) jsonObj.getDouble("textHeight") : 0.0f;

				srcEntity.subtitleInitScale = jsonObj.has("scale") ? (float) jsonObj.getDouble("scale") : 1.0f;
				srcEntity.subtitleInitGravity = jsonObj.has("gravity") ? jsonObj.getInt("gravity") : 5;
				srcEntity.subtitleInitIsGravity = jsonObj.has("isGravity") ? jsonObj.getInt("isGravity") : 1;

				srcEntity.subtitleTextAlign = jsonObj.has("textAlign") ? jsonObj.getInt("textAlign") : 2;

				// 重新计算图片的实际显示大小
				srcEntity.subtitleScale = screenWidth * srcEntity.subtitleInitScale / srcEntity.subtitleWidth;

				Logger.logInfo("", "textEntity.subtitleScale1:" + srcEntity.subtitleScale);

				// The text size and the cell size get the same rounded values, both derived from
				// the template size times subtitleScale.
				srcEntity.text_width = Math.round(srcEntity.subtitleWidth * srcEntity.subtitleScale);
				srcEntity.text_height = Math.round(srcEntity.subtitleHeight * srcEntity.subtitleScale);

				srcEntity.cellWidth = Math.round(srcEntity.subtitleWidth * srcEntity.subtitleScale);
				srcEntity.cellHeight = Math.round(srcEntity.subtitleHeight * srcEntity.subtitleScale);

				// Runs last, so the save sees the sizes computed above.
				BitmapSaver.saveSubtitle(srcEntity, screenWidth);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 读取FX的sound.json配置信息。
	 * @param context
	 * @param mFxItemEntityTemp
	 */
	public static void loadFxSoundConfig(final Context context, FxItemEntity mFxItemEntityTemp) {
		// Reads sound.json from the effect folder into mFxItemEntityTemp, computes the display
		// scale, and appends at most one SoundEntity2, built from the first "sounds" entry. A
		// missing "sounds" array throws after the size fields are already set; the error is
		// printed.
		try {
			String u3dStr = TextFiles.readFile(mFxItemEntityTemp.u3dFxPath + "sound.json");
			if (u3dStr != null) {
				JSONObject jsonObjU3d = new JSONObject(u3dStr);
				mFxItemEntityTemp.duration = jsonObjU3d.has("duration") ? jsonObjU3d.getInt("duration") : 0;
				mFxItemEntityTemp.fxType = jsonObjU3d.has("type") ? jsonObjU3d.getInt("type") : 1;
				mFxItemEntityTemp.fxEditorTime = jsonObjU3d.has("editorTime") ? (float) jsonObjU3d.getInt("editorTime") / 1000f : 0.0f;
				mFxItemEntityTemp.fxWidth = jsonObjU3d.has("width") ? (float) jsonObjU3d.getDouble("width") : 1.0f;
				mFxItemEntityTemp.fxHeight = jsonObjU3d.has("height") ? (float) jsonObjU3d.getDouble("height") : 0.0f;
				mFxItemEntityTemp.fxInitScale = jsonObjU3d.has("scale") ? (float) jsonObjU3d.getDouble("scale") : 1.0f;
				mFxItemEntityTemp.fxInitGravity = jsonObjU3d.has("gravity") ? jsonObjU3d.getInt("gravity") : 5;
				mFxItemEntityTemp.fxInitIsGravity = jsonObjU3d.has("isGravity") ? jsonObjU3d.getInt("isGravity") : 1;

				// 重新计算图片的实际显示大小
				int appScreenWidth = VideoEditorApplication.screenWidth;
				// Uses VideoEditorApplication.screenWidth and falls back to FxManager.screenWidth
				// when it is 0. Example: width 720, scale 1.0, fxWidth 360 and fxHeight 180 give
				// fxScale 2.0, fx_width 720 and fx_height 360. fxWidth defaults to 1.0 and
				// fxHeight to 0, so a config without a height yields a height of 0.
				mFxItemEntityTemp.fxScale = (appScreenWidth == 0 ? FxManager.screenWidth : appScreenWidth) * mFxItemEntityTemp.fxInitScale / mFxItemEntityTemp.fxWidth;

				mFxItemEntityTemp.fx_width = Math.round(mFxItemEntityTemp.fxWidth * mFxItemEntityTemp.fxScale);
				mFxItemEntityTemp.fx_height = Math.round(mFxItemEntityTemp.fxHeight * mFxItemEntityTemp.fxScale);

				mFxItemEntityTemp.cellWidth = Math.round(mFxItemEntityTemp.fxWidth * mFxItemEntityTemp.fxScale);
				mFxItemEntityTemp.cellHeight = Math.round(mFxItemEntityTemp.fxHeight * mFxItemEntityTemp.fxScale);

				JSONArray u3dSoundArr = jsonObjU3d.getJSONArray("sounds");
				for (int j = 0; j < u3dSoundArr.length(); j++) {
					JSONObject u3dSoundObj = u3dSoundArr.getJSONObject(j);
					final SoundEntity2 u3DSoundEntity = new SoundEntity2();
					// The sound file name is relative to the effect folder. start, mode and volume
					// are required keys; mode 1 means loop.
					u3DSoundEntity.path = mFxItemEntityTemp.u3dFxPath + u3dSoundObj.getString("file");
					u3DSoundEntity.fxStartTime = u3dSoundObj.getInt("start");
					u3DSoundEntity.isLoop = (u3dSoundObj.getInt("mode") == 1);
					u3DSoundEntity.volume = u3dSoundObj.getInt("volume");
					u3DSoundEntity.start_time = u3dSoundObj.has("start_time") ? u3dSoundObj.getInt("start_time") : 0;
					u3DSoundEntity.end_time = u3dSoundObj.has("end_time") ? u3dSoundObj.getInt("end_time") : 0;
					u3DSoundEntity.volume_fixed = u3dSoundObj.has("volume_fixed") ? u3dSoundObj.getInt("volume_fixed") == 1 : false;// 设置音量固定
					u3DSoundEntity.fxDuration = mFxItemEntityTemp.duration;
					// gate is taken from the config's end_time before any duration is measured. So
					// only a zero or missing end_time is replaced by the measured length, and a
					// configured end_time survives all three measurements below.
					final boolean gate = (u3DSoundEntity.end_time == 0);// end_time为0时，使用实际的音频时长
					boolean hasException = false;
					try {
						Logger.logInfo("MediaPlayer", "get u3DSoundEntity.duration begin");
						// MediaPlayer.create returns null when the file cannot be opened, so
						// getDuration then throws NullPointerException; that and any other error
						// switch to the setDataSource and prepare path. Durations are in
						// milliseconds.
						MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse((u3DSoundEntity.path)));
						u3DSoundEntity.duration = mediaPlayer.getDuration();
						mediaPlayer.release();
						if (gate) {
							u3DSoundEntity.end_time = u3DSoundEntity.duration;
						}
						Logger.logInfo("MediaPlayer", "  u3DSoundEntity.duration = " + u3DSoundEntity.duration + " ms");
					} catch (Exception e) {
						e.printStackTrace();
						hasException = true;
					}
					if (hasException) {// 改用setDataSource方式获取时长
						try {
							MediaPlayer m = new MediaPlayer();
							m.setDataSource(u3DSoundEntity.path);
							m.prepare();
							u3DSoundEntity.duration = m.getDuration();
							m.release();
							if (gate) {
								u3DSoundEntity.end_time = u3DSoundEntity.duration;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// 后台线程中再读取一次实际音频时长
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Logger.logInfo("JNIMsg", "get u3DSoundEntity.duration begin");
								// The thread writes duration, and possibly end_time, on the entity
								// that is already added to the list, possibly after this method
								// has returned. Callers can therefore see the MediaPlayer value
								// first and the Tools.getAudioRealDuration value later.
								u3DSoundEntity.duration = Tools.getAudioRealDuration(u3DSoundEntity.path);
								Logger.logInfo("JNIMsg", "  u3DSoundEntity.duration = " + u3DSoundEntity.duration + " ms");
								if (gate) {
									u3DSoundEntity.end_time = u3DSoundEntity.duration;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					// 调试时提示音效时长
					if (Tools.isDebugMode(context)) {
						// Shows whatever duration has been stored so far; the background thread
						// may or may not have replaced it by then.
						ToastHelperV2.show("FX Sound Duration: " + u3DSoundEntity.duration);
					}
					mFxItemEntityTemp.u3dFxSoundArr.add(u3DSoundEntity);
					break;// 只取第一个音效
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public enum SelectMode {
		SET_ALL_AUTO_VALUES,
		SET_ALL_SELECT_VALUES,
		SET_ONE_SELECT_VALUES,
		SET_ALL_NULL,
	}
}
