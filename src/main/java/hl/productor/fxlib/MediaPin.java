/*
 * Turns one clip into GPU frames for the editor's renderer on each prepareFromMode call, choosing
 * by mediaType between a decoded still bitmap, a video frame and a camera preview frame. Preview
 * video and camera frames arrive through SurfaceTexture listeners that set frameUpdated under
 * frameLock, and prepareFromMode consumes that flag on the GL thread. The static play, pause, seek
 * and stop helpers, and the MediaPlayer callbacks, all act on the one shared player. Output video
 * follows a 0.04-second frame clock: it decodes until the decoded timestamp reaches the wanted
 * time, and it tracks clip boundaries through static fields. Callers set the crop fields,
 * picWidth, picHeight and rotation before drawing.
 */
package hl.productor.fxlib;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.pribelio.starmagic.ClipStats;
import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.clip.BackgroundColorItem;
import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.filter.PlayerHelper;
import com.pribelio.starmagic.image.BitmapProcessor;
import com.pribelio.starmagic.slideshow.activity.CameraActivity;
import com.pribelio.starmagic.slideshow.activity.EditorActivity;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.DeviceUtil;
import com.pribelio.starmagic.util.EventTracker;
import com.pribelio.starmagic.util.FileUtil;
import com.pribelio.starmagic.util.TimeUtil;

import hl.productor.codec.MediaCodecDecoder;
import hl.productor.view.VideoPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Draws one clip (image, video or camera) into its FxFrame renderer each frame. Preview video
 * plays through a shared MediaPlayer into an external OES texture. Output video is decoded frame
 * by frame, either by the hardware decoder (FxConfig.videoHwDecodeEnable) or by VideoProvider into
 * frameBuffer. Most player, decoder and texture state is static, so every instance shares it.
 */
@SuppressLint("NewApi")
public class MediaPin implements SurfaceTexture.OnFrameAvailableListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, FxObject
{
	/**
	 * Output clip length in seconds, trimmed when trimEndTime is set, minus
	 * VideoPlayer.outputDurDelayAdjust. Recomputed on every output video call.
	 */
	static float curClipDuration;
	/**
	 * Copied from curClipDuration at the start of every output video call. At a clip boundary it
	 * still holds the previous clip's adjusted length, which the delay adjustment formula
	 * subtracts.
	 */
	static float prevClipDuration;
	/**
	 * Written by every prepareFromMode call that passes the GL validity check, so it reflects the
	 * media type of the pin prepared last.
	 */
	public static MediaType lastMediaType = MediaType.Unknown;
	/**
	 * The one preview player shared by all instances. loadPreviewVideo replaces it; release, stop,
	 * completion and some failures set it back to null.
	 */
	static MediaPlayer player = null;
	/**
	 * Seconds per frame of the software-decoded clip, set from videoProvider.getFPS() when a clip
	 * loads. For example, 30 fps gives about 0.0333.
	 */
	double videoTimeStep;
	/**
	 * Camera preview stream, created by openCameraTexture and handed to CameraActivity. Its frames
	 * raise frameUpdated through onFrameAvailable.
	 */
	static SurfaceTexture cameraTexture = null;
	static FxFrame cameraGlTexture = null;
	static ShaderProgram cameraProgram = null;
	static GlMesh cameraQuad = null;
	/**
	 * Preview video stream fed by the shared player. Each loadPreviewVideo call releases it and
	 * creates a new one.
	 */
	static SurfaceTexture videoSurfaceTexture = null;
	/**
	 * FxFrame wrapping the external OES texture that videoSurfaceTexture writes into. Preview
	 * video draws from it.
	 */
	static FxFrame videoGlTexture = null;
	static ShaderProgram videoProgram = null;
	static GlMesh videoQuad = null;

	/**
	 * Software decoder used for output when hardware decoding is off. clear() creates it once.
	 */
	static VideoProvider videoProvider = null;
	/**
	 * Direct buffer that videoProvider.nextFrame fills with one decoded frame. It is later
	 * uploaded by updateFromBuffer or updateFromRawBuffer.
	 */
	public static ByteBuffer frameBuffer = null;

	MediaType mediaType = MediaType.Unknown;
	String sourcePath = "";
	/**
	 * Decoded still image waiting to be uploaded. It is recycled and set to null once an upload
	 * succeeds, and kept for a retry if the upload fails.
	 */
	Bitmap previewBitmap = null;

	/**
	 * Target FxFrame for this pin. Every draw, rotation and upload goes through it, so it must be
	 * set before prepareFromMode or applyRotateDegree runs.
	 */
	FxFrame renderer = null;
	/**
	 * Returned by isReady. Set by the GL resource initialisers and by loadPreviewImage, including
	 * when image decoding failed.
	 */
	boolean contentReady = false;

	/**
	 * True once the still image is on the GPU. prepareFromMode skips reloading and re-uploading
	 * while it is set.
	 */
	public boolean bitmapUpdated = false;
	/**
	 * 4x4 column-major texture transform. It is filled from SurfaceTexture.getTransformMatrix and
	 * sometimes replaced by one of the matrixRot constants.
	 */
	float[] videoMatrix = new float[16];

	/**
	 * Set by onFrameAvailable and cleared by prepareFromMode after a draw. Both sides hold
	 * frameLock.
	 */
	boolean frameUpdated = false;
	/**
	 * Path of the video currently loaded for preview or output. An empty value means none, and the
	 * next prepareFromMode then loads a player or decoder.
	 */
	private static String currentVideoFile = "";
	/**
	 * Timeline start, in seconds, of the loaded video clip (e.gVideoClipStartTime).
	 * prepareFromMode compares renderTime against it plus the clip length to detect that the clip
	 * has ended.
	 */
	private static float currentVideoStartTime = 0;
	/**
	 * The product bufferWidth*bufferHeight bounds the software-decoded frame area. Larger sources
	 * are halved before decoding into frameBuffer.
	 */
	static int bufferWidth = FxConfig.exportStride;
	static int bufferHeight = FxConfig.maxWidth;
	/**
	 * Lazily created by getInstance and dropped by clear. The static player helpers always act on
	 * this instance.
	 */
	public static MediaPin instance = null;
	/**
	 * Marks the shared player as prepared. seekVideo refuses to seek while it is false. Errors,
	 * completion, release and reload reset it.
	 */
	public static boolean isVideoOnPrepared = false;
	/**
	 * Counts output calls for image clips. The video delay adjustment treats each one as 0.04 s of
	 * elapsed output.
	 */
	public static int latestPicOutputCounter = 0;
	public static MediaCodecDecoder mediaCodecDecoder = null;
	/**
	 * Milliseconds. A seek closer than this to the current player position is skipped.
	 */
	final int seekToleranceMs = 50;
	boolean glReady = true;
	Bitmap cachedBitmap = null;
	int rotateDegree = 0;
	boolean rotateLocked = false;
	int videoWidth = 0;
	int videoHeight = 0;
	float videoVolume = 1;

	/**
	 * Fixed replacements for videoMatrix, column-major, acting on (u, v, 0, 1). matrixRot0 maps
	 * (u,v) to (u,1-v); matrixRot90 maps it to (v,u); matrixRot180 to (1-u,v); matrixRot270 to
	 * (1-v,1-u). For example, with matrixRot270 the corner (0,0) samples (1,1).
	 */
	public static final float[] matrixRot0 = { 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1,
			0, 0, 1, 0, 1 };
	public static final float[] matrixRot90 = { 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1,
			0, 0, 0, 0, 1 };
	public static final float[] matrixRot180 = { -1, 0, 0, 0, 0, 1, 0, 0, 0, 0,
			1, 0, 1, 0, 0, 1 };
	public static final float[] matrixRot270 = { 0, -1, 0, 0, -1, 0, 0, 0, 0,
			0, 1, 0, 1, 1, 0, 1 };

	/**
	 * Cleared elsewhere. When it is false, stopDecoder turns off FxConfig.videoHwDecodeEnable and
	 * videoHwDecodeEnableBak, which disables the hardware decoder path for later output.
	 */
	public static boolean videoMatrixReady = true;
	/**
	 * Number of preview frames drawn since the player was loaded. Once it passes 1, first-play
	 * waiting stops.
	 */
	public static int hasVideoDataTimes = 0;
	/**
	 * Shared counter for setVideoMultiVolume. Every fifth call forces the volume to be reapplied
	 * even when it is unchanged.
	 */
	private static int volumeChangeCount = 0;
	/**
	 * Set by playVideo and cleared by playVideoForce. While it is true, further playVideo calls do
	 * nothing.
	 */
	private static boolean isPreparePlay = false;
	/**
	 * True after the output decoder reports the end of the stream. No further frames are decoded
	 * until a new clip load clears it.
	 */
	boolean outputEnded = false;

	/**
	 * Output frame index for the current video clip. Its target time is frameCounter*0.04 s, and
	 * it restarts at 1 when a clip loads.
	 */
	public int frameCounter = 0;
	public int previewFrameCounter = 0;
	public MediaClipEntity currentClip = null;

	/**
	 * Background frame built from a blurred thumbnail of the image when FxConfig.flagU and flagV
	 * are set. prepareFromMode also refuses to run while its id is invalid.
	 */
	FxFrame bkRenderer = new FxFrame();
	/**
	 * Both fields box 0 through Integer.valueOf, which returns the same cached Integer, so
	 * frameLock and playerLock are one monitor shared by every MediaPin.
	 */
	Integer frameLock = 0;
	Integer playerLock = 0;

	/**
	 * Timestamp, in seconds, of the last frame decoded for output. The next decode runs only while
	 * it is below the frame's target time.
	 */
	public float videoDecTimeStamp =0 ;
	public float prevDecTimeStamp = 0;
	
	public float timeOffsetA =0 ;
	public float timeOffsetB = 0;
	
	/**
	 * Zeroing videoDecTimeStamp makes the first output frame of the next clip decode at once,
	 * since 0 is below any target of 0.04 s or more.
	 */
	public void resetTimeStamps(){
		videoDecTimeStamp = 0;
		prevDecTimeStamp = 0;
		timeOffsetA =0 ;
		timeOffsetB = 0;
	}
	
	/**
	 * Crop rectangle in picture coordinates. When all four are 0 there is no crop, and the whole
	 * frame or a centred square is used.
	 */
	public int topLeftX = 0;
	public int topLeftY = 0;
	public int adjustWidth = 0;
	public int adjustHeight = 0;
	
	/**
	 * Size of the picture area that the crop rectangle is expressed in. For images, its shorter
	 * side sets the crop scale factor.
	 */
	public int picWidth = 0;
	public int picHeight = 0;
	public int rotation = 0;
	/**
	 * Subtracted from rotation only on the preview video path, before the renderer is rotated.
	 */
	public int rotationOffset =0;

	/**
	 * Preview calls spent waiting for a first frame. Past 100 the player is reloaded.
	 */
	int noVideoDataTimes = 0;
	/**
	 * Preview video size. loadPreviewVideo zeroes it, and the first drawn frame refills it from
	 * the player.
	 */
	public int curVideoWidth = 0;
	public int curVideoHeight = 0;
	/**
	 * True from a preview load until the second drawn frame. While it is true, a missing frame
	 * makes prepareFromMode return false.
	 */
	boolean isVideoFirstPlay = false;
	long videoStartTimeMs = 0;

	/**
	 * Registers the new pin with FxRegistry and logs its creation.
	 */
	public MediaPin()
	{
		Logger.logInfo("MediaPin", "MediaPin construct");
		Logger.logInfo("TimeTag", "GLObjectManager.AddObject MediaPin()");
		FxRegistry.register(this);

	}

	/**
	 * Not synchronized. Every static play, pause, seek and stop helper goes through it, and after
	 * clear() the next call builds a fresh instance.
	 */
	public static MediaPin getInstance()
	{
		if (instance == null)
		{
			instance = new MediaPin();
		}

		return instance;
	}

	/**
	 * Stops and releases the shared player. Any exception is printed and swallowed, so callers
	 * cannot tell whether release succeeded.
	 */
	public static void releaseMediaPlayer()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.release();
				isVideoOnPrepared = false;
				player = null;
				Logger.logInfo("MediaPin", "SET_PLAYER_NULL releaseMediaPlayer");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Resets the loaded video path, releases the player and drops the singleton. videoProvider and
	 * frameBuffer are created only while null, so frameBuffer keeps the size chosen by the
	 * textureFormat in effect when it was first allocated.
	 */
	public static void clear()
	{
		resetVideoFilePath();
		Logger.logInfo("ClearVideoPath", "MediaPin.clear");
		MediaPin.releaseMediaPlayer();
		instance = null;
		if (MediaPin.videoProvider == null)
		{
			MediaPin.videoProvider = new VideoProvider();

		}
		if (MediaPin.frameBuffer == null)
		{
			// -1 means no stored setting, so OpenGLEnvVariables.textureFormat keeps its current
			// value.
			int videoDecFmtIsRGB24OrNot = SettingsUtil.getTextureFormat(VideoEditorApplication.getInstance(), -1);
			if (videoDecFmtIsRGB24OrNot != -1)
			{
				OpenGLEnvVariables.textureFormat = videoDecFmtIsRGB24OrNot;
			}
			Logger.logInfo("MediaPin", "clear OpenGLEnvVariables.videoDecFmtIsRGB24OrNot =" + OpenGLEnvVariables.textureFormat);
			// textureFormat 1 means RGB24 output at 3 bytes per pixel; otherwise 2 bytes per pixel
			// are used. There are 128 spare bytes either way. For example, 1280x720 gives
			// 1280*720*3+128 = 2764928 bytes.
			if (OpenGLEnvVariables.textureFormat == 1)
			{
				frameBuffer = ByteBuffer.allocateDirect(bufferWidth * bufferHeight * 3 + 128).order(ByteOrder.nativeOrder());
			} else
			{
				frameBuffer = ByteBuffer.allocateDirect(bufferWidth * bufferHeight * 2 + 128).order(ByteOrder.nativeOrder());
			}
		}
	}

	public void setClip(MediaClipEntity clip)
	{
		currentClip = clip;
	}

	public void setSourcePath(String path)
	{
		sourcePath = path;
	}

	public void setMediaType(MediaType t)
	{
		mediaType = t;
	}

	public MediaType getMediaType()
	{
		return mediaType;
	}

	public void setRenderer(FxFrame frame)
	{
		renderer = frame;
	}

	public FxFrame getRenderer()
	{
		return renderer;
	}

	/**
	 * With lock set, loadPreviewImage no longer replaces rotateDegree with the rotation it reads
	 * from the image. The degree is applied to the renderer at once.
	 */
	public void setRotateDegree(boolean lock, int rotDeg)
	{
		rotateLocked = lock;
		rotateDegree = rotDeg;
		applyRotateDegree();
	}

	public void applyRotateDegree()
	{
		// Needs the renderer to be set already. getRenderer returns the field as it is.
		getRenderer().setRotation(rotateDegree);
	}

	/**
	 * Clearing currentVideoFile makes the next prepareFromMode treat the clip as new and reload
	 * the player or decoder.
	 */
	public static void resetVideoFilePath()
	{
		Logger.logInfo("ClearVideoPath", "MediaPin.resetVideoFilePath");
		currentVideoFile = "";
		isVideoOnPrepared = false;
	}

	// Checks whether the decoder's transform matrix already carries its rotation
	boolean checkRotationMatrix()
	{
		// Needs mediaCodecDecoder to be non-null. For rotation 90 or -90 the matrix passes when
		// |videoMatrix[1]| is at least 0.1. For 180 it passes when videoMatrix[0] is at most -0.7.
		// Any other rotation passes. For example, an identity-like matrix ([0]=1, [1]=0) fails for
		// 90, 180 and -90.
		boolean matrixCheckResult = false;

		// Each failure clears FxConfig.videoMatrixValid and increments videoMatrixErrorCount, so
		// every call counts again.
		if ( mediaCodecDecoder.rotation == -90 )
		{			
			if (Math.abs(videoMatrix[1]) < 0.1f)
			{
				FxConfig.videoMatrixValid = false;
				FxConfig.videoMatrixErrorCount ++;
			}
			else
				matrixCheckResult = true;
			
		}
		else if ( mediaCodecDecoder.rotation == 90 )
		{
			if (Math.abs(videoMatrix[1]) < 0.1f)
			{
				FxConfig.videoMatrixValid = false;
				FxConfig.videoMatrixErrorCount ++;
			}
			else
				matrixCheckResult = true;

		}
		else if ( mediaCodecDecoder.rotation == 180 )
		{
			if (videoMatrix[0] > -0.7f)
			{
				FxConfig.videoMatrixValid = false;
				FxConfig.videoMatrixErrorCount ++;
			}
			else
				matrixCheckResult = true;

		}
		else
			matrixCheckResult = true;
		
		return matrixCheckResult;
	}
	
	
	/**
	 * Steps the hardware decoder until it reports a frame, then latches that frame into its
	 * SurfaceTexture and reads the transform. For ±90 with a failing matrix, the renderer rotates
	 * and the width and height swap; for example, 1920x1080 at rotation 90 draws as 1080x1920. For
	 * 180, a failing matrix rotates the renderer, and a passing one is replaced by matrixRot180.
	 */
	public void drawHwVideoFrame()
	{
		int curVideoWidth = mediaCodecDecoder.frameWidth;
		int curVideoHeight = mediaCodecDecoder.frameHeight;

		mediaCodecDecoder.stepDecode();
		// Busy-loops on the calling thread until isFrameAvailable reports true. There is no
		// timeout.
		while (!mediaCodecDecoder.isFrameAvailable())
		{
			mediaCodecDecoder.stepDecode();
		}
		SurfaceTexture surfaceTexture = mediaCodecDecoder.getSurfaceTexture();
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(videoMatrix);
		Logger.logInfo("MediaPin", "mMediaCodecDecoder.rotation = " + mediaCodecDecoder.rotation);
		videoMatrixReady = true;
		// Starts from no rotation every frame, so a rotation left over from an earlier frame never
		// carries over.
		renderer.setRotation(0.0f);
		
		// A do-while(false) block, so each break leaves the checks after the first case that
		// applies.
		do
		{
			// check the image rotation
			if ( ( !checkRotationMatrix() ) && ( mediaCodecDecoder.rotation == -90 ) )
			{
				renderer.setRotation(270.0f);
				curVideoWidth = mediaCodecDecoder.frameHeight;
				curVideoHeight = mediaCodecDecoder.frameWidth;
				
				break;
			}
			
			if ( ( !checkRotationMatrix() ) && ( mediaCodecDecoder.rotation == 90 ) )
			{
				renderer.setRotation(90.0f);
				curVideoWidth = mediaCodecDecoder.frameHeight;
				curVideoHeight = mediaCodecDecoder.frameWidth;
				
				break;			
			}
			
			if ( ( mediaCodecDecoder.rotation == 180 ) )
			{
				if ( ! checkRotationMatrix() )
				{
					renderer.setRotation(180.0f);
					break;
				}

				videoMatrix = matrixRot180.clone();
			}
				

		} while(false);


		
		Logger.logInfo("MediaPin", "videoMatrix ="+ videoMatrix[0]+",      " + videoMatrix[1] +",     " + videoMatrix[2]+",     " + videoMatrix[3] +"\n               " 
                                                          + videoMatrix[4]+",         " + videoMatrix[5] +",         " + videoMatrix[6]+",         " + videoMatrix[7] +"\n               "
                                                          + videoMatrix[8]+",         " + videoMatrix[9] +",         " + videoMatrix[10]+",        " + videoMatrix[11] +"\n               "
                                                          + videoMatrix[12]+",        " + videoMatrix[13] +",        " + videoMatrix[14]+",        " + videoMatrix[15] );							


	
		// The frame must be released after drawing so the decoder can reuse its output buffer
		// before the next stepDecode.
		FxFrame frame = mediaCodecDecoder.getFrame();

		renderer.renderFrame(frame, videoMatrix, curVideoWidth, curVideoHeight);
		
		mediaCodecDecoder.releaseFrame();
	}
	
	
	/**
	 * Draws the decoded frame centre-cropped to a square. Java's % keeps the sign, so rotation can
	 * come out negative; that is why each case also accepts its negative equivalent (for example
	 * 90 or -270). Rotations outside the four cases leave both the matrix and the renderer at 0.
	 */
	public void drawDecoderFrame( int picWidth, int picHeight,  int rotation )
	{
		mediaCodecDecoder.stepDecode();
		while (!mediaCodecDecoder.isFrameAvailable()){
			mediaCodecDecoder.stepDecode();
		}
		
		SurfaceTexture surfaceTexture = mediaCodecDecoder.getSurfaceTexture();
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(videoMatrix);
		videoMatrixReady = true;
		
		rotation = rotation % 360;		
		Logger.logInfo("MediaPin",
				"mMediaCodecDecoder.rotation = "+mediaCodecDecoder.rotation 
				+"rotation1=" + rotation);		
		renderer.setRotation(0.0f);

		if ( rotation == 0 )
		{
			// When the decoder reports a nonzero rotation and the matrix already carries it, the
			// matrix is replaced by a fixed one. Otherwise the renderer applies the rotation
			// itself.
			if ( checkRotationMatrix() && ( mediaCodecDecoder.rotation != 0 ))
			{
				videoMatrix = matrixRot0.clone();
			}
			else
				renderer.setRotation(0.0f);
		}
		else if ( rotation == 90 || rotation == -270)
		{
			if ( checkRotationMatrix() && ( mediaCodecDecoder.rotation != 0 ))
			{
				videoMatrix = matrixRot90.clone();
			}
			else
				renderer.setRotation(90.0f);			
		}
		else if ( rotation == 180  || rotation == -180)
		{
			if ( checkRotationMatrix() && ( mediaCodecDecoder.rotation != 0 ))
			{
				videoMatrix = matrixRot180.clone();
			}
			else
				renderer.setRotation(180.0f);			
		}		
		else if ( rotation == 270  || rotation == -90)
		{
			if ( checkRotationMatrix() && ( mediaCodecDecoder.rotation != 0 ))
			{
				videoMatrix = matrixRot270.clone();
			}
			else
				renderer.setRotation(270.0f);			
		}
		
		FxFrame frame = mediaCodecDecoder.getFrame();
		// For picWidth 1080 and picHeight 1920, the square starts 420 pixels down ((1920-1080)/2)
		// and is 1080 pixels on each side. The size arguments are passed with height first in this
		// branch.
		if (picHeight >= picWidth)
		{
			renderer.drawWithMatrix(frame, videoMatrix, picHeight, picWidth, 0,
					(picHeight - picWidth) / 2, picWidth, picWidth);
		}
		else
		{
			renderer.drawWithMatrix(frame, videoMatrix, picWidth, picHeight,
					(picWidth - picHeight) / 2, 0, picHeight, picHeight);
		}
		mediaCodecDecoder.releaseFrame();

	}
	
	
	
	
	/**
	 * Same decode and rotation selection as drawDecoderFrame, but the region drawn comes from the
	 * instance crop fields (topLeftX, topLeftY, adjustWidth, adjustHeight) rather than a centred
	 * square.
	 */
	public void drawDecoderCutFrame( int picWidth, int picHeight,  int rotation )
	{
		mediaCodecDecoder.stepDecode();
		while (!mediaCodecDecoder.isFrameAvailable()){
			mediaCodecDecoder.stepDecode();
		}
		
		SurfaceTexture surfaceTexture = mediaCodecDecoder.getSurfaceTexture();
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(videoMatrix);
		videoMatrixReady = true;
		
		Logger.logInfo("MediaPin",
				"mMediaCodecDecoder.rotation = "+mediaCodecDecoder.rotation);
		rotation = rotation % 360;		
		Logger.logInfo("MediaPin",
				"mMediaCodecDecoder.rotation = "+mediaCodecDecoder.rotation 
				+"rotation1=" + rotation);
		
		renderer.setRotation(0.0f);

		if ( rotation == 0 )
		{
			if ( checkRotationMatrix() && ( mediaCodecDecoder.rotation != 0 ))
			{
				videoMatrix = matrixRot0.clone();
			}
			else
				renderer.setRotation(0.0f);
		}
		else if ( rotation == 90 || rotation == -270)
		{
			if ( checkRotationMatrix() && ( mediaCodecDecoder.rotation != 0 ))
			{
				videoMatrix = matrixRot90.clone();
			}
			else
				renderer.setRotation(90.0f);			
		}
		else if ( rotation == 180  || rotation == -180)
		{
			if ( checkRotationMatrix() && ( mediaCodecDecoder.rotation != 0 ))
			{
				videoMatrix = matrixRot180.clone();
			}
			else
				renderer.setRotation(180.0f);			
		}		
		else if ( rotation == 270  || rotation == -90)
		{
			if ( checkRotationMatrix() && ( mediaCodecDecoder.rotation != 0 ))
			{
				videoMatrix = matrixRot270.clone();
			}
			else
				renderer.setRotation(270.0f);			
		}
		
		FxFrame frame = mediaCodecDecoder.getFrame();
		renderer.drawWithMatrix(frame, videoMatrix, picWidth, picHeight,
									 topLeftX, topLeftY, adjustWidth, adjustHeight);		
		mediaCodecDecoder.releaseFrame();

	}
	
	
	/**
	 * Drops the decoder so that the next loadDecoderVideo builds a new one. drawHwVideoFrame and
	 * the other decoder draws set videoMatrixReady to true on each frame they draw.
	 */
	public static void stopDecoder()
	{
		if (mediaCodecDecoder != null)
		{
			mediaCodecDecoder.stop();
			Logger.logInfo("MediaPin", "mMediaCodecDecoder stop begin");

			mediaCodecDecoder = null;
		}

		if (!videoMatrixReady)
		{
			FxConfig.videoHwDecodeEnable = false;
			FxConfig.videoHwDecodeEnableBak = false;

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("model", DeviceUtil.getModel());
			map.put("gpu", OpenGLEnvVariables.glRenderer + "_" + OpenGLEnvVariables.glVendor);
		}
	}

	/**
	 * Does nothing while a decoder exists, so switching files needs stopDecoder first. The decoder
	 * mode comes from VideoPlayer.decoderMode.
	 */
	public static void loadDecoderVideo( String sourceString )
	{
		if(mediaCodecDecoder == null)
		{
			mediaCodecDecoder = new MediaCodecDecoder();
			Logger.logInfo("MediaPin",
					"mMediaCodecDecoder LoadVideo begin");
			mediaCodecDecoder.setDecoderMode(VideoPlayer.decoderMode);
			mediaCodecDecoder.setSourcePath(sourceString);
		}
	}

	/**
	 * Time in microseconds; for example, 2.5 s is passed as 2500000. Does nothing when no decoder
	 * is loaded.
	 */
	public static void setDecoderStartTime( long timeUs )
	{
		if (mediaCodecDecoder != null)
		{
			mediaCodecDecoder.setStartTime(timeUs);
			Logger.logInfo("MediaPin",
					"mMediaCodecDecoder setStartTime okay");
		}
	}
	
	/**
	 * End bound in microseconds, forwarded like setDecoderStartTime. Does nothing without a
	 * decoder.
	 */
	public static void setDecoderEndTime( long timeUs )
	{
		if (mediaCodecDecoder != null)
		{
			mediaCodecDecoder.setEndTime(timeUs);
			Logger.logInfo("MediaPin",
					"mMediaCodecDecoder setEndTime okay");
		}
	}

	
	/**
	 * Prepares this pin's frame for time renderTime in seconds, using e for duration, trims and
	 * clip start. Returns false when either frame id is invalid, when the background upload fails,
	 * or while preview video is still waiting for its first frames; otherwise true. other only
	 * matters for video: an image there stops preview reloads, and any non-null value stops the
	 * output end-of-clip reload.
	 */
	public boolean prepareFromMode(RenderMode mode, float renderTime, MediaPin other, MediaClipEntity e)
	{
		// Clears the colour buffer before anything else, so an early return still leaves the
		// background colour on screen.
		clearScreen();
		if (!bkRenderer.isIdValid() || !renderer.isIdValid())
		{
			return false;
		}

		MediaPin.lastMediaType = mediaType;

		if (mediaType == MediaType.Image)
		{
			TimeUtil.startTimer();
			// At the first output call (renderTime 0), clears the upload flag so the image is
			// uploaded again for export.
			if (FxRenderer.isRenderingOutput() && renderTime == 0)
			{
				Logger.logInfo("MediaPin", "the PrepareFromMode output state need to be synced");
				bitmapUpdated = false;
			}

			FxConfig.setCacheLevel(1);

			// Decodes only when nothing is uploaded or held. A bitmap kept after a failed upload
			// is reused without decoding again.
			if (!bitmapUpdated && previewBitmap == null)
			{
				Logger.logInfo("MediaPin", "PrepareFromMode bitmap_updated:" + bitmapUpdated + " previewBitmap:" + previewBitmap);
				if (mode == RenderMode.Output)
				{
					EventTracker.getInstance().trackEvent(sourcePath, "clip_image");
				}

				loadPreviewImage();

				Logger.logInfo("MediaPin", "PrepareFromMode rotation:" + rotateDegree);
				Logger.logInfo("MediaPin", "PrepareFromMode timeGap:" + TimeUtil.getElapsedMillis());
			}

			if (mode == RenderMode.Output)
			{
				latestPicOutputCounter++;
			}

			if (!bitmapUpdated && previewBitmap != null)
			{
				Bitmap bkBitmap = null;
				// The background is a 30x30 thumbnail scaled by width/20, which is 1 for 30 pixels
				// in integer division, then adjusted and composed with a transparent bitmap. If
				// the upload fails, bitmapUpdated stays false and previewBitmap is kept, so the
				// next call retries.
				if (FxConfig.flagU && FxConfig.flagV)
				{
					bkBitmap = ThumbnailUtils.extractThumbnail(previewBitmap, 30, 30);
					int sub = bkBitmap.getWidth() / 20;

					bkBitmap = BitmapProcessor.scaleBitmap(bkBitmap, sub, true);
					bkBitmap = BitmapProcessor.adjustBitmap(bkBitmap, 0.8f, 1.0f, 0.5f, 0, true);
					Bitmap composeBitmap = EditorActivity.getTransparentBitmap();
					bkBitmap = FileUtil.composeBitmap(bkBitmap, composeBitmap, true);
					bitmapUpdated = bkRenderer.updateFromBitmap(bkBitmap, false);

					if (!bitmapUpdated)
					{
						if (!bkBitmap.isRecycled())
						{
							bkBitmap.recycle();
							Logger.logInfo("MediaPin", "PrepareFromMode bkBitmap.isRecycled()~");
						}
						System.gc();
						return false;
					}
					else
					{
						// Ties the image frame to the background frame only after the background
						// upload has succeeded.
						renderer.setParentFrame(bkRenderer);
					}
				}

				// Bitmap.getConfig returns null for formats outside the public configs, so that
				// case works on an ARGB_8888 copy, which is recycled afterwards.
				if (previewBitmap.getConfig() == null)
				{
					Bitmap copiedBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, true);
					float scaleFactor = 0;
					if (useFullFrame())
					{
						bitmapUpdated = renderer.updateFromBitmap(previewBitmap,
								true);
					}
					else
					{

						// Ratio of the bitmap's shorter side to the picture's shorter side, used
						// to map the crop from picture coordinates into bitmap pixels. For
						// example, a 2000x1500 bitmap with an 800x600 picture gives 2.5, so
						// topLeftX 40 becomes 100.
						scaleFactor = (float) ((0.0 + Math.min(
								copiedBitmap.getHeight(), copiedBitmap.getWidth())) / (0.0 + Math
								.min(picHeight, picWidth)));

						Logger.logInfo("MediaPin",
								   "Bitmap scaleFactor = "+ scaleFactor);
						renderer.setRotation(rotation);
						Logger.logInfo("MediaPin:", "set pic rotation " + rotation);

						// At 0 or 180 degrees the crop is compared with picWidth x picHeight as
						// they are. With no crop, the whole bitmap is uploaded, or with
						// enableFeatureM a centred square: for example, 4000x3000 gives a
						// 3000x3000 square at x 500.
						if (rotation % 180 == 0)
						{
							if (copiedBitmap.getWidth() > copiedBitmap
									.getHeight())
							{
								if (topLeftX == 0 && topLeftY == 0
										&& adjustWidth == 0 && adjustHeight == 0)
								{
									if (!FxConfig.enableFeatureM)
									{	
										bitmapUpdated = renderer.updateFromBitmap(copiedBitmap
												, true);
									}
									else
									{
										bitmapUpdated = renderer.updateFromSubBitmap(
												copiedBitmap,
												(copiedBitmap.getWidth() - copiedBitmap.getHeight()) / 2,
												0, copiedBitmap.getHeight(),
												copiedBitmap.getHeight());
									}
								}
								else if( topLeftX == 0 && topLeftY == 0
									  && adjustWidth ==picWidth && adjustHeight == picHeight)
								{	
									bitmapUpdated = renderer.updateFromBitmap(copiedBitmap
											, true);								
								}
								else
								{
									bitmapUpdated = renderer.updateFromSubBitmap(copiedBitmap,
											(int) (((float) topLeftX + 0.0f) * scaleFactor),
											(int) (((float) topLeftY + 0.0f) * scaleFactor),
											(int) (((float) adjustWidth + 0.0f) * scaleFactor),
											(int) (((float) adjustHeight + 0.0f) * scaleFactor));
								}
							}
							else
							{
								if (topLeftX == 0 && topLeftY == 0
										&& adjustWidth == 0 && adjustHeight == 0)
								{	
									if (!FxConfig.enableFeatureM)
									{	
										bitmapUpdated = renderer.updateFromBitmap(copiedBitmap
												, true);
									}
									else
									{
										bitmapUpdated = renderer.updateFromSubBitmap(
												copiedBitmap,
												0,
												(copiedBitmap.getHeight() - copiedBitmap.getWidth()) / 2,
												copiedBitmap.getWidth(),
												copiedBitmap.getWidth());
									}
								}
								else if( topLeftX == 0 && topLeftY == 0
										  && adjustWidth ==picWidth && adjustHeight == picHeight)
								{	
									bitmapUpdated = renderer.updateFromBitmap(copiedBitmap
											, true);								
								}
								else
								{
									bitmapUpdated = renderer.updateFromSubBitmap(copiedBitmap,
											(int) (((float) topLeftX + 0.0f) * scaleFactor),
											(int) (((float) topLeftY + 0.0f) * scaleFactor),
											(int) (((float) adjustWidth + 0.0f) * scaleFactor),
											(int) (((float) adjustHeight + 0.0f) * scaleFactor));
								}
							}
						}
						else
						{
							// At 90 or 270 degrees, the full-frame check compares adjustHeight
							// with picWidth and adjustWidth with picHeight, because the picture is
							// rotated against the bitmap.
							if (copiedBitmap.getWidth() > copiedBitmap
									.getHeight())
							{
								if (topLeftX == 0 && topLeftY == 0
										&& adjustWidth == 0 && adjustHeight == 0)
								{	
									if (!FxConfig.enableFeatureM)
									{	
										bitmapUpdated = renderer.updateFromBitmap(copiedBitmap
												, true);
									}
									else
									{
										bitmapUpdated = renderer.updateFromSubBitmap(
												copiedBitmap, 0,
												(copiedBitmap.getWidth() - copiedBitmap.getHeight()) / 2,
												copiedBitmap.getHeight(),
												copiedBitmap.getHeight());
									}
								}
								else if( topLeftX == 0 && topLeftY == 0
										  && adjustHeight == picWidth && adjustWidth == picHeight)
								{	
									bitmapUpdated = renderer.updateFromBitmap(copiedBitmap
											, true);								
								}									
								else
								{
									bitmapUpdated = renderer.updateFromSubBitmap(copiedBitmap,
											(int) (((float) topLeftX + 0.0f) * scaleFactor),
											(int) (((float) topLeftY + 0.0f) * scaleFactor),
											(int) (((float) adjustWidth + 0.0f) * scaleFactor),
											(int) (((float) adjustHeight + 0.0f) * scaleFactor));
								}
							}
							else
							{
								if (topLeftX == 0 && topLeftY == 0
										&& adjustWidth == 0 && adjustHeight == 0)
								{	
									if (!FxConfig.enableFeatureM)
									{	
										bitmapUpdated = renderer.updateFromBitmap(copiedBitmap
												, true);							
									}
									else
									{
										bitmapUpdated = renderer.updateFromSubBitmap(
												copiedBitmap,
												0,
												(copiedBitmap.getHeight() - copiedBitmap.getWidth()) / 2,
												copiedBitmap.getWidth(),
												copiedBitmap.getWidth());
									}
								}
								else if( topLeftX == 0 && topLeftY == 0
										  && adjustHeight == picWidth && adjustWidth == picHeight)
								{	
									bitmapUpdated = renderer.updateFromBitmap(copiedBitmap
											, true);								
								}								
								else
								{
									bitmapUpdated = renderer.updateFromSubBitmap(copiedBitmap,
											(int) (((float) topLeftX + 0.0f) * scaleFactor),
											(int) (((float) topLeftY + 0.0f) * scaleFactor),
											(int) (((float) adjustWidth + 0.0f) * scaleFactor),
											(int) (((float) adjustHeight + 0.0f) * scaleFactor));
								}
							}
						}
					}

					if (!copiedBitmap.isRecycled())
					{
						copiedBitmap.recycle();
					}

				}
				else
				{
					// Same selection as the copied-bitmap path, applied to previewBitmap directly
					// with no copy.
					float scaleFactor = 0;
					if (useFullFrame())
					{
						if (mode == RenderMode.Output)
						{
							Logger.logInfo("MediaPin", "updateFromBitmap renderTime =" + renderTime);
						}
						bitmapUpdated = renderer.updateFromBitmap(previewBitmap,
								true);
					}
					else
					{
						scaleFactor = (float) ((0.0 + Math.min(
								previewBitmap.getHeight(), previewBitmap.getWidth())) / (0.0 + Math
								.min(picHeight, picWidth)));

						Logger.logInfo("MediaPin",
								   "Bitmap scaleFactor = "+ scaleFactor);
						Logger.logInfo("MediaPin",
								   "bitmap size:"+previewBitmap.getWidth() +"x"+previewBitmap.getHeight());
						Logger.logInfo("MediaPin",
								   "topleftXLoc="+topLeftX+
								   "topleftYLoc="+topLeftY+
								   "adjustWidth="+adjustWidth+
								   "adjustHeight="+adjustHeight);
						Logger.logInfo("MediaPin",
								   "picWidth="+picWidth+ 
								   "picHeight="+picHeight+
								   "previewBmp width = "+ previewBitmap.getWidth()+
								   "previewBmp width = "+ previewBitmap.getHeight());
						
			   
						Logger.logInfo("MediaPin:", "Rotate pic " + rotation);							
						renderer.setRotation(rotation);	
						Logger.logInfo("MediaPin:", "set pic rotation " + rotation);	
						
						if (rotation % 180 == 0)
						{
							if (previewBitmap.getWidth() > previewBitmap.getHeight())
							{
								if (topLeftX == 0 && topLeftY == 0
										&& adjustWidth == 0 && adjustHeight == 0)
								{
									if (!FxConfig.enableFeatureM)
									{	
										bitmapUpdated = renderer.updateFromBitmap(previewBitmap,
												true);
									}
									else
									{
										bitmapUpdated = renderer.updateFromSubBitmap(previewBitmap,
											(previewBitmap.getWidth() - previewBitmap.getHeight()) / 2,
											0, previewBitmap.getHeight(),
											previewBitmap.getHeight());
									}
								}
								else if( topLeftX == 0 && topLeftY == 0
									  && adjustWidth ==picWidth && adjustHeight == picHeight)
								{	
									bitmapUpdated = renderer.updateFromBitmap(previewBitmap
											, true);								
								}	
								else
								{
									bitmapUpdated = renderer.updateFromSubBitmap(previewBitmap,
										(int) (((float) topLeftX + 0.0f) * scaleFactor),
										(int) (((float) topLeftY + 0.0f) * scaleFactor),
										(int) (((float) adjustWidth + 0.0f) * scaleFactor),
										(int) (((float) adjustHeight + 0.0f) * scaleFactor));
								}
							}
							else
							{
								if (topLeftX == 0 && topLeftY == 0
										&& adjustWidth == 0 && adjustHeight == 0)
								{
									if (!FxConfig.enableFeatureM)
									{	
										bitmapUpdated = renderer.updateFromBitmap(previewBitmap,
												true);
									}
									else
									{
										bitmapUpdated = renderer.updateFromSubBitmap(previewBitmap,
											0,
											(previewBitmap.getHeight() - previewBitmap.getWidth()) / 2,
											previewBitmap.getWidth(),
											previewBitmap.getWidth());
									}
								}
								else if( topLeftX == 0 && topLeftY == 0
										  && adjustWidth ==picWidth && adjustHeight == picHeight)
								{	
									bitmapUpdated = renderer.updateFromBitmap(previewBitmap
											, true);								
								}									
								else
								{
									bitmapUpdated = renderer.updateFromSubBitmap(previewBitmap,
										(int) (((float) topLeftX + 0.0f) * scaleFactor),
										(int) (((float) topLeftY + 0.0f) * scaleFactor),
										(int) (((float) adjustWidth + 0.0f) * scaleFactor),
										(int) (((float) adjustHeight + 0.0f) * scaleFactor));
								}
							}
						}
						else
						{
							if (previewBitmap.getWidth() > previewBitmap.getHeight())
							{
								if (topLeftX == 0 && topLeftY == 0
										&& adjustWidth == 0 && adjustHeight == 0)
								{
									if (!FxConfig.enableFeatureM)
									{	
										bitmapUpdated = renderer.updateFromBitmap(
												previewBitmap, true);
									}
									else
									{
										bitmapUpdated = renderer.updateFromSubBitmap(
											previewBitmap, 0,
											(previewBitmap.getWidth() - previewBitmap.getHeight()) / 2,
											previewBitmap.getHeight(),
											previewBitmap.getHeight());
									}
								}
								else if( topLeftX == 0 && topLeftY == 0
										  && adjustHeight == picWidth && adjustWidth == picHeight)
								{	
									bitmapUpdated = renderer.updateFromBitmap(previewBitmap
											, true);								
								}	
								else
								{
									bitmapUpdated = renderer.updateFromSubBitmap(previewBitmap,
										(int) (((float) topLeftX + 0.0f) * scaleFactor),
										(int) (((float) topLeftY + 0.0f) * scaleFactor),
										(int) (((float) adjustWidth + 0.0f) * scaleFactor),
										(int) (((float) adjustHeight + 0.0f) * scaleFactor));
								}
							}
							else
							{
								if (topLeftX == 0 && topLeftY == 0
										&& adjustWidth == 0 && adjustHeight == 0)
								{
									if (!FxConfig.enableFeatureM)
									{	
										bitmapUpdated = renderer.updateFromBitmap(previewBitmap
												, true);
									}
									else
									{
										bitmapUpdated = renderer.updateFromSubBitmap(previewBitmap,
											(previewBitmap.getHeight() - previewBitmap.getWidth()) / 2,
											0,
											previewBitmap.getWidth(),
											previewBitmap.getWidth());
									}
								}
								else if( topLeftX == 0 && topLeftY == 0
										  && adjustHeight == picWidth && adjustWidth == picHeight)
								{	
									bitmapUpdated = renderer.updateFromBitmap(previewBitmap
											, true);								
								}	
								else
								{
									bitmapUpdated = renderer.updateFromSubBitmap(previewBitmap,
										(int) (((float) topLeftX + 0.0f) * scaleFactor),
										(int) (((float) topLeftY + 0.0f) * scaleFactor),
										(int) (((float) adjustWidth + 0.0f) * scaleFactor),
										(int) (((float) adjustHeight + 0.0f) * scaleFactor));
								}
							}
						}						
					}
				}

				Logger.logInfo("MediaPin", "PrepareFromMode path:" + sourcePath);
				Logger.logInfo("MediaPin", "PrepareFromMode updateFromBitmap~");

				// This point is only reached after a successful background upload, so bkBitmap was
				// created under the same flags and is non-null here.
				if (FxConfig.flagU && FxConfig.flagV)
				{
					if (!bkBitmap.isRecycled())
					{
						bkBitmap.recycle();
						Logger.logInfo("MediaPin", "PrepareFromMode bkBitmap.isRecycled()~");
					}
				}

				// The decoded bitmap is freed only after a successful upload. After a failed one
				// it stays for the next call.
				if (bitmapUpdated)
				{
					if (!previewBitmap.isRecycled())
					{
						previewBitmap.recycle();
						Logger.logInfo("MediaPin", "PrepareFromMode previewBitmap.isRecycled()~");
					}
					previewBitmap = null;
				}

				System.gc();

			}
			// After an output call at time 0, the flag and any bitmap are cleared again, so the
			// following call decodes and uploads afresh.
			if ((mode == RenderMode.Output) && renderTime == 0)
			{
				bitmapUpdated = false;
				if (previewBitmap != null && !previewBitmap.isRecycled())
				{
					previewBitmap.recycle();
					Logger.logInfo("MediaPin", "PrepareFromMode previewBitmap.isRecycled()~");
				}
				previewBitmap = null;
			}
		}
		else if (mediaType == MediaType.Video)
		{	
			if(mode == RenderMode.Preview)
			{
				FxConfig.setCacheLevel(FxConfig.cacheMode);
				// Playable length: trimEndTime minus trimStartTime when a trim end is set,
				// otherwise the full duration.
				float dur = e.duration;
                if(e.trimEndTime==0){
                    dur = e.duration;
                }else{
                    dur = e.trimEndTime-e.trimStartTime;
                }

                Logger.logInfo(null,"test===duration:"+dur+" renderTime:("+renderTime+"-"+currentVideoStartTime+")="+(renderTime-currentVideoStartTime));
				// True once renderTime passes the loaded clip's end plus one 0.04 s frame. For
				// example, start 10 and length 5 give true at 15.05 but not at 15.04.
				boolean differentClip = ( renderTime - currentVideoStartTime ) > (dur+0.04f);

                // When the other pin is an image, the player is never reloaded here, and the
                // missing-frame wait below is skipped.
                boolean differentMedia = true;
                if(other!=null && other.mediaType==MediaType.Image){
                    differentMedia = false;
                }
                // The player reloads when the file differs from currentVideoFile or the clip's
                // time has passed, and it restarts all first-play counters.
                if(differentMedia && (sourcePath!=currentVideoFile || differentClip))
                {
                    currentVideoStartTime = e.gVideoClipStartTime;
                    isVideoFirstPlay = true;
                    hasVideoDataTimes = 0;
                    noVideoDataTimes = 0;
					previewFrameCounter = 0;
					videoStartTimeMs = TimeUtil.currentMillis();
					Logger.logInfo("MediaPin", "test===duration2 video source2:"+sourcePath +" currentVideoFile2:"+currentVideoFile);
                    currentVideoFile = sourcePath;
                    loadPreviewVideo();

					renderer.drawTargets();
                }

				previewFrameCounter++;

				synchronized (frameLock)
				{
					Logger.logInfo("MediaPin", "BlackScreen-MediaPin.PrepareFromMode isUpdated:" +
									frameUpdated + " isVideoFirstPlay:"+isVideoFirstPlay+" noVideoDataTimes:"+noVideoDataTimes
									+" hasVideoDataTimes:"+hasVideoDataTimes

					);
					// Draws only once the SurfaceTexture has signalled a new frame. With waitForPreviewReady
					// set, it also waits for VideoPlayer.previewReady.
					if (( !frameUpdated ) && ( !FxConfig.waitForPreviewReady || VideoPlayer.previewReady ) )
					{
						// Only while waiting for the first frames. noVideoDataTimes is
						// post-incremented, so starting from 0 the reload happens on the 101st
						// waiting call. Every waiting call returns false.
						if(differentMedia && (isVideoFirstPlay || hasVideoDataTimes==0))
						{
							// reload the player after too many frames without video data
							if (noVideoDataTimes++ >= 100)
							{
								noVideoDataTimes = 0;
								hasVideoDataTimes = 0;
								isVideoFirstPlay = false;
								loadPreviewVideo();
								previewFrameCounter =0;

							}
							return false;
						}
					}
					else
					{
						// This branch runs when a new frame has been signalled, or when
						// waitForPreviewReady is set and VideoPlayer.previewReady is still false.
						// A player lost in the meantime is reloaded first.
						if (differentMedia && player == null)
						{
							noVideoDataTimes = 0;
							hasVideoDataTimes = 0;
							isVideoFirstPlay = false;
							loadPreviewVideo();
							previewFrameCounter =0;
						}
						// Latches the newest frame into videoGlTexture. The matrix must be read
						// after this call so that it matches that frame.
						videoSurfaceTexture.updateTexImage();
						videoSurfaceTexture.getTransformMatrix(videoMatrix);

						if (player != null)
						{
							// Reads the player's size once per load; loadPreviewVideo zeroed both
							// values.
							if (curVideoHeight == 0 || curVideoWidth == 0)
							{
								curVideoWidth = player.getVideoWidth();
								curVideoHeight = player.getVideoHeight();
							}
						}
						int vidWidth = curVideoWidth;
						int vidHeight = curVideoHeight;

						Logger.logInfo("MediaPin", "curVideoWidth = " + curVideoWidth +"curVideoHeight = "+ curVideoHeight);
						renderer.setRotation(0.0f);
						
						if(useFullFrame())
						{
							renderer.renderFrame(videoGlTexture, videoMatrix,
									vidWidth, vidHeight);
						}
						else
						{		
							// A rotation that is an odd multiple of 90 swaps the drawn size. For
							// example, a 1920x1080 video at rotation1 90 is drawn as 1080x1920.
							int rotation1 = rotation - rotationOffset;
							renderer.setRotation(rotation1);
							Logger.logInfo("MediaPin", "rotation = "+rotation +" tmpRotation = "+rotation1);
							
							int imgSetWidth0;
							int imgSetHeight0;
							
							if (rotation1 % 180 != 0)
							{
								imgSetWidth0 = vidHeight;
								imgSetHeight0 = vidWidth;
							}
							else
							{
								imgSetWidth0 = vidWidth;
								imgSetHeight0 = vidHeight;
							}
							
							
							Logger.logInfo("MediaPin",
									"video size:  " + imgSetWidth0 + "x" + imgSetHeight0);							
							Logger.logInfo("MediaPin",
										"topleftXloc =" + topLeftX + "topleftYloc =" + topLeftY);
							Logger.logInfo("MediaPin",
										"adjustWidth =" + adjustWidth + "adjustHeight =" + adjustHeight);
							Logger.logInfo("MediaPin",
										"picWidth =" + picWidth
												+ "picHeight =" + picHeight);
							Logger.logInfo("MediaPin", "rotation =" + rotation);

							if (topLeftX == 0
									&& topLeftY == 0
									&& adjustWidth == 0 
									&& adjustHeight == 0)
								{
									if (!FxConfig.enableFeatureM)	
									{	
										renderer.renderFrame(videoGlTexture, videoMatrix,
																	 imgSetWidth0, imgSetHeight0);
									}
									else
									{
										// Centred square, as in drawDecoderFrame. For example,
										// 1080x1920 gives a 1080 square starting 420 pixels down.
										if (imgSetHeight0 >= imgSetWidth0 )
										{
											renderer.drawWithMatrix(videoGlTexture, videoMatrix,
																	 imgSetWidth0, imgSetHeight0,
																	 0, (imgSetHeight0 - imgSetWidth0)/2,
																	  imgSetWidth0, imgSetWidth0 );
										}
										else
										{
											renderer.drawWithMatrix(videoGlTexture, videoMatrix,
															imgSetWidth0, imgSetHeight0,
															(imgSetWidth0 - imgSetHeight0 )/2, 0,
															imgSetHeight0, imgSetHeight0 );
										}
									}
								}
							else
								{
									Logger.logInfo("MediaPin", "CaptureFromSubVideo begin");							

									renderer.drawWithMatrix(videoGlTexture, videoMatrix,
																 imgSetWidth0, imgSetHeight0,
																 topLeftX, topLeftY, 
																 adjustWidth, adjustHeight);
								}
						}						
					

						// Consumes the frame signal so that the next draw waits for a new frame.
						frameUpdated = false;

						// The second drawn frame ends first-play waiting and clears the no-data
						// count.
						if(++hasVideoDataTimes>1)
						{

							isVideoFirstPlay = false;
							noVideoDataTimes = 0;
                        }

					}
				}
			}
			else if (mode == RenderMode.Output)
			{
				if (FxConfig.videoHwDecodeEnable)
				{
					// One increment per output call. The target time below comes from this
					// counter.
					frameCounter++;
					Logger.logInfo("MediaPin",
							"OutPut Mode, topleftXLoc="
									+ topLeftX
									+ "topleftYLoc="
									+ topLeftY
									+ "adjustWidth="
									+ adjustWidth
									+ "adjustHeight="
									+ adjustHeight
									+ "picWidth="
									+ picWidth
									+ "picHeight="
									+ picHeight);

					// clipCount grows on every output video call, so the begin-only ClipStats
					// branch is taken only while it is at most 1.
					ClipStats.clipCount += 1;
					prevClipDuration = curClipDuration;
					Logger.logInfo("MediaPin",
							"prevVidClipDuration = " + prevClipDuration
									+ "ms");
					if(e.trimEndTime==0)
					{
					curClipDuration = e.duration;
					}
					else
					{
						curClipDuration = e.trimEndTime - e.trimStartTime;
					}
					float vidClipDuration = curClipDuration;
					curClipDuration -= VideoPlayer.outputDurDelayAdjust;

					Logger.logInfo("MediaPin", "frame_counter = " + frameCounter + " source:"+sourcePath +" currentVideoFile:"+currentVideoFile+" outputend:"+outputEnded+ "duration = " + curClipDuration);
					
					// Uses the trimmed length without the delay adjustment, compared against the
					// old clip's start.
					boolean differentClip = (renderTime > (vidClipDuration + currentVideoStartTime));

					if(differentClip){
						Logger.logInfo("MediaPin","Test----1 this:+"+this+" renderTime:"+renderTime+" currentVideoStartTime:"+currentVideoStartTime+" curVidClipDuration:"+curClipDuration);
					}
					Logger.logInfo("MediaPin", "differentClip = " + differentClip);

					// The decoder reloads when the file changes, when the clip's time has passed
					// with no other pin, or on an output reset.
					if (sourcePath != currentVideoFile
							|| ((differentClip &&  (other==null) ) ) 
							|| VideoPlayer.outputReset)
					{
						Logger.logInfo("MediaPin","Test----2 this:+"+this+" differentClip:"+differentClip+" pin2:"+other+" MyView.OutputIsReset:"+VideoPlayer.outputReset+" MyView.output_video_time:"+VideoPlayer.outputVideoTime+ " source:"+sourcePath +" currentVideoFile:"+currentVideoFile);

						// Runs from the second load on, before currentVideoStartTime moves to the
						// new clip. For example, renderTime 12.4, old start 5, prevClipDuration 7
						// and 5 image frames give 12.4-5-7-0.2 = 0.2 s.
						if (VideoPlayer.nextClipCount > 0)
						{
							VideoPlayer.outputDurDelayAdjust = renderTime - currentVideoStartTime - prevClipDuration - (latestPicOutputCounter * 0.04f);
							Logger.logInfo("MediaPin","Test----3 this:+"+this+" MyView.outputDurDelayAdjustVal:"+VideoPlayer.outputDurDelayAdjust
								+" renderTime:"+renderTime + " currentVideoStartTime:"+currentVideoStartTime
								+ " prevVidClipDuration:"+prevClipDuration + " latestPicOuputCntr:"
								+latestPicOutputCounter);
							
							Logger.logInfo("MediaPin", " meet the next video clip, MyView.outputDurDelayAdjustVal = "
											+ VideoPlayer.outputDurDelayAdjust);
						}
						VideoPlayer.nextClipCount++;
						// On a reset of the same file, the old decoder is stopped and
						// currentVideoFile is cleared so it is not treated as current.
						if (VideoPlayer.outputReset && sourcePath == currentVideoFile)
						{
							Logger.logInfo("MediaPin", "OutputIsReset, need clear currentVideoFile");
							stopDecoder();
							resetTimeStamps();
							currentVideoFile = "";
							VideoPlayer.resetOutput();
						}

						currentVideoStartTime = e.gVideoClipStartTime;
						// Restarting at 1 makes the first target time of the new clip 0.04 s.
						frameCounter = 1;

						if (outputEnded)
						{
							outputEnded = false;
						}

						// A decoder still holding a previous file is stopped before the new one
						// loads. After the reset block above, the path is already empty and this
						// is skipped.
						if (currentVideoFile != "")
						{
							stopDecoder();
							resetTimeStamps();
						}
						EventTracker.getInstance().trackEvent(sourcePath, "clip_video");
						Logger.logInfo("MediaPin", "LoadFileByHwDecoder begin");

						loadDecoderVideo(sourcePath);
						currentVideoFile = sourcePath;
						Logger.logInfo("MediaPin",
								"trimStartTime = " + e.trimStartTime + " second");
						
						// The first load only begins stats collection. Later loads close the
						// previous clip's stats and begin new ones.
						if (ClipStats.clipCount <= 1)
						{
							ClipStats.begin();
						}
						else
						{
							ClipStats.end();
							ClipStats.begin();
						}
						
						// Seconds become microseconds; for example, 1.5 s becomes 1500000.
						if (e.trimStartTime > 0)
						{
							long start_time = (long) (e.trimStartTime * 1000000.0f);
							Logger.logInfo("MediaPin",
									"mediaExtractor SetStartTime to " + start_time
											+ " us");
							MediaPin.setDecoderStartTime(start_time);
						}
						
						if (e.trimEndTime > 0)
						{
							long end_time = (long) (e.trimEndTime * 1000000.0f);
							Logger.logInfo("MediaPin",
									"mediaExtractor SetStartTime to " + end_time
											+ " us");
							MediaPin.setDecoderEndTime(end_time);															
						}
						
						
						// Decoder frame size, used by the crop paths below to swap dimensions for
						// rotation.
						videoWidth =  mediaCodecDecoder.width;
						videoHeight = mediaCodecDecoder.height;
					}

					if (outputEnded)
					{
						// do nothing
					}
					else
					{
						if (VideoPlayer.outputReset)
						{
							VideoPlayer.resetOutput();
						}

						// compute which frame need to get
						float outputTimeStamp = frameCounter * 0.04f;
						float nextTimeStamp = (frameCounter + 1) * 0.04f;
						Logger.logInfo("MediaPin", "OutputTimeStamp = " + outputTimeStamp + " second");

						// For example, frameCounter 3 targets 0.12 s. Decoding runs only while the
						// last decoded timestamp is below that, so 25 targets pass per second of
						// output.
						boolean need_do_dec = false;
						if (videoDecTimeStamp < outputTimeStamp)
						{
							// need decode one frame
							need_do_dec = true;
						}

						boolean get_target_frame = false;
						// Decodes and draws frame after frame until one reaches the target or the
						// stream ends. Each earlier frame is drawn and then overdrawn by the next
						// one.
						if (need_do_dec)
						{
							do{
							Logger.logInfo("MediaPin","VideoTimeTest 1111 videoDecTimeStamp:" + videoDecTimeStamp+ " OutputTimeStamp:" + outputTimeStamp );
							if(useFullFrame())
							{
								drawHwVideoFrame();
							}
							else
							{															
								int imgSetWidth0 = videoWidth;
								int imgSetHeight0 = videoHeight;
								
								int rotation1 = rotation;
								Logger.logInfo("MediaPin",
											"rotation = " + rotation1);

								// Width and height swap for 90 or 270, so the crop fields apply to
								// the rotated picture.
								if (rotation1 % 180 != 0)
									{
										imgSetWidth0 = videoHeight;
										imgSetHeight0 = videoWidth;
									}
								else
									{
										imgSetWidth0 = videoWidth;
										imgSetHeight0 = videoHeight;
									}
									
								
								Logger.logInfo("MediaPin",
											"video size:  " + imgSetWidth0 + "x" + imgSetHeight0);							
								Logger.logInfo("MediaPin",
										"topleftXloc =" + topLeftX + "topleftYloc =" + topLeftY);
								Logger.logInfo("MediaPin",
										"adjustWidth =" + adjustWidth + "adjustHeight =" + adjustHeight);
								Logger.logInfo("MediaPin",
										"picWidth =" + picWidth
												+ "picHeight =" + picHeight);
								Logger.logInfo("MediaPin", "rotation =" + rotation);

								// With no crop, the whole frame is drawn, or with enableFeatureM a
								// centred square; otherwise the crop rectangle is drawn.
								if (topLeftX == 0
										&& topLeftY == 0
										&& adjustWidth == 0 
										&& adjustHeight == 0)
									{
										if (!FxConfig.enableFeatureM)	
										{	
											Logger.logInfo("MediaPin", "HwVideoDecodeOneFrame begin haha");							
											drawHwVideoFrame();										
										}
										else
										{
											Logger.logInfo("MediaPin", "HwVideoDecodeOneCutDefaultFrame begin haha");							
											drawDecoderFrame(imgSetWidth0, imgSetHeight0, rotation);											
										}
									}
								else
									{
									Logger.logInfo("MediaPin", "HwVideoDecodeOneCutFrame begin");							
									drawDecoderCutFrame(imgSetWidth0, imgSetHeight0, rotation);							
									}
							}																						
							// Microseconds become seconds. A negative value marks the end of the
							// stream: outputEnded is set and timestamps are reset, so later calls
							// draw nothing until the next clip load clears it.
							long pts = mediaCodecDecoder.getPresentationTimeUs();	
							Logger.logInfo("MediaPin", "videopts = "+ pts);
							if (pts >= 0)
							{
							   videoDecTimeStamp = (pts + 0.0f) / 1000000.0f;
							   Logger.logInfo("MediaPin", "videoDecTimeStamp = "+ videoDecTimeStamp+"second");
							   
							   if ( ( videoDecTimeStamp >= outputTimeStamp) && !get_target_frame)
							   {
								   get_target_frame = true;						
							   }	
							}
							else
							{
								outputEnded = true;
								resetTimeStamps();
								Logger.logInfo("MediaPin", "outputend is set to be true!");
								Logger.logInfo("MediaPin", "meet output end videoDecTimeStamp = " + videoDecTimeStamp);
							}
							} while (!get_target_frame && !outputEnded);
							
						}
					}
				}
				else
				{
					// Software decoder path. It follows the same clip-boundary and frame-clock
					// logic as the hardware branch, but decodes into frameBuffer through
					// videoProvider.
					frameCounter++;
					Logger.logInfo("MediaPin",
							"OutPut Mode, topleftXLoc="
									+ topLeftX
									+ "topleftYLoc="
									+ topLeftY
									+ "adjustWidth="
									+ adjustWidth
									+ "adjustHeight="
									+ adjustHeight
									+ "picWidth="
									+ picWidth
									+ "picHeight="
									+ picHeight);

					ClipStats.clipCount += 1;
					prevClipDuration = curClipDuration;
					Logger.logInfo("JNIMsg",
							"prevVidClipDuration = " + prevClipDuration
									+ "ms");
					if(e.trimEndTime==0)
					{
						curClipDuration = e.duration;
					}
					else
					{
						curClipDuration = e.trimEndTime - e.trimStartTime;
					}
					float vidClipDuration = curClipDuration;
					curClipDuration -= VideoPlayer.outputDurDelayAdjust;

					Logger.logInfo("MediaPin", "frame_counter = "
									+ frameCounter + " source:"+sourcePath +" currentVideoFile:"+currentVideoFile+" outputend:"+outputEnded + "duration = "
									+ curClipDuration);
					
					boolean differentClip = renderTime > (vidClipDuration + currentVideoStartTime);

					if (sourcePath != currentVideoFile
							|| ((differentClip &&  (other==null) ) ) 
						    || VideoPlayer.outputReset)
					{
						if (VideoPlayer.nextClipCount > 0)
						{
							// Same delay formula as the hardware path, computed before
							// currentVideoStartTime moves to the new clip.
							VideoPlayer.outputDurDelayAdjust = renderTime
									- currentVideoStartTime - prevClipDuration
									- (latestPicOutputCounter * 0.04f);
							Logger.logInfo(
									"JNIMsg",
									"renderTime :" + renderTime
											+ "currentVideoStartTime : "
											+ currentVideoStartTime
											+ "prevVidClipDuration :"
											+ prevClipDuration
											+ "latestPicOuputCntr :"
											+ latestPicOutputCounter);
							Logger.logInfo(
									"JNIMsg",
									" meet the next video clip, MyView.outputDurDelayAdjustVal = "
											+ VideoPlayer.outputDurDelayAdjust);
						}
						VideoPlayer.nextClipCount++;
						// On a reset of the same file, the path is cleared without aborting the
						// provider, so the AbortEncoding check below is skipped too.
						if (VideoPlayer.outputReset && sourcePath == currentVideoFile)
						{
							Logger.logInfo("MediaPin", "OutputIsReset, need clear currentVideoFile");
							resetTimeStamps();
							currentVideoFile = "";
							VideoPlayer.resetOutput();
						}

						currentVideoStartTime = e.gVideoClipStartTime;
						frameCounter = 1;

						if (outputEnded)
						{
							outputEnded = false;
						}

						if (currentVideoFile != "")
						{
							// Stops the previous file's decoding before loadFromFile opens the new
							// one.
							videoProvider.AbortEncoding();
							resetTimeStamps();
						}
						EventTracker.getInstance().trackEvent(sourcePath, "clip_video");
						Logger.logInfo("JNIMsg", "ggg loadFromFile begin");
						videoProvider.loadFromFile(sourcePath);
						currentVideoFile = sourcePath;
						Logger.logInfo("JNIMsg",
								"trimStartTime = " + e.trimStartTime
										+ " second");
						
						if (ClipStats.clipCount <= 1)
						{
							ClipStats.begin();
						}
						else
						{
							ClipStats.end();
							ClipStats.begin();
						}
						
						if (e.trimStartTime > 0)
						{
							Logger.logInfo("JNIMsg",
									"SetStartTime to " + e.trimStartTime
											+ " second");
							// Trim times are passed to the provider in seconds, unlike the
							// microseconds used by the hardware decoder.
							videoProvider.SetStartTime(e.trimStartTime);
						}
						
						if (e.trimEndTime > 0)
						{
							videoProvider.SetEndTime(e.trimEndTime);
						}
						
						videoWidth = videoProvider.getWidth();
						
						// Rounds the width down to a multiple of 8 for textureFormat 1, otherwise
						// to a multiple of 4. For example, 1366 becomes 1360 or 1364.
						if (OpenGLEnvVariables.textureFormat == 1)
						{
							videoWidth =(videoWidth / 8) * 8;
						}
						else 
						{
							videoWidth = (videoWidth / 4) * 4;
						}
						
						videoHeight = videoProvider.getHeight();
						
						// A frame whose area exceeds the buffer is halved once in each dimension,
						// crop included. For example, 3840x2160 becomes 1920x1080 and a crop at
						// (200,100) becomes (100,50).
						if ( (videoWidth*videoHeight) > (bufferWidth*bufferHeight) )
						{
							videoWidth = videoWidth / 2;
							videoHeight = videoHeight / 2;
							
							topLeftX = topLeftX / 2;
							topLeftY = topLeftY / 2;
							
							adjustWidth = adjustWidth /2; 
							adjustHeight = adjustHeight  /2;														
						}
						
						videoTimeStep = 1.0 / videoProvider.getFPS();
						Logger.logInfo("JNIMsg", "videoTimeStep = "
										+ videoTimeStep);

						int curVideoRot = videoProvider.getVideoRotation();

						Logger.logInfo("JNIMsg", "outputend = "
								+ outputEnded);
						// The file's own rotation applies on the full-frame path. The crop path
						// later replaces it with rotation.
						renderer.setRotation(curVideoRot);
						System.gc();
					}

					if (outputEnded)
					{
						// do nothing
					}
					else
					{
						if (VideoPlayer.outputReset)
						{
							VideoPlayer.resetOutput();
						}

						// compute which frame need to get
						float outputTimeStamp = frameCounter * 0.04f;
						float nextTimeStamp = (frameCounter + 1) * 0.04f;
						Logger.logInfo("JNIMsg", "OutputTimeStamp = "
										+ outputTimeStamp + " second");

						boolean need_do_dec = false;
						if (videoDecTimeStamp < outputTimeStamp)
						{
							// need decode one frame
							need_do_dec = true;
						}

						boolean get_target_frame = false;
						if (need_do_dec)
						{
							do{
							Logger.logInfo(null,"VideoTimeTest 1111 videoDecTimeStamp:" + videoDecTimeStamp+ " OutputTimeStamp:" + outputTimeStamp );
							int[] decResult;
							do{
							// Calls nextFrame again while the second value is 0. When the first
							// value is 1, the second is the frame time in milliseconds (1520 means
							// 1.52 s); any other first value ends the clip.
							decResult= videoProvider.nextFrame(frameBuffer,OpenGLEnvVariables.textureFormat);
							Logger.logInfo(null,"VideoTimeTest 2222");
							}while(decResult[1]==0);

							if( decResult[1] == -1 )
							{
								Logger.logError("MediaPin", "decode video file error, just skip !");
							}

							prevDecTimeStamp = videoDecTimeStamp;

							if (decResult[0] == 1)
							{
								videoDecTimeStamp = (float) ((decResult[1] + 0.0f) / 1000.0);
								Logger.logInfo("JNIMsg","videoDecTimeStamp = "+ videoDecTimeStamp+"second");

								// Only the first frame reaching the target is uploaded. Setting
								// get_target_frame then ends the loop.
								if (!get_target_frame
										&& (videoDecTimeStamp >= outputTimeStamp))
								{
									// copy the video data to texture
									if (useFullFrame())
									{
										renderer.updateFromBuffer(videoWidth, videoHeight, frameBuffer);
									}
									else
									{
										renderer.setRotation(rotation);

										int imgSetWidth0 = videoWidth;
										int imgSetHeight0 = videoHeight;
										
										Logger.logInfo("MediaPin",
												"video size:" + imgSetWidth0 + "x" + imgSetHeight0);
										
										// Same crop selection as the preview path. With no crop,
										// the whole buffer is uploaded, or with enableFeatureM a
										// centred square; otherwise the crop rectangle.
										if (rotation % 180 == 0)
										{
											if (topLeftX == 0
													&& topLeftY == 0
													&& adjustWidth == 0 
													&& adjustHeight == 0)
											{
												if (!FxConfig.enableFeatureM)
												{
													renderer.updateFromBuffer(videoWidth, videoHeight, frameBuffer);
												}
												else if (imgSetHeight0 >= imgSetWidth0)
												{
													renderer.updateFromRawBuffer(frameBuffer, 
																				 imgSetWidth0, imgSetHeight0, 
																				 0, (imgSetHeight0 - imgSetWidth0)/2,
																				 imgSetWidth0, imgSetWidth0);
												}
												else
												{
													renderer.updateFromRawBuffer(frameBuffer, 
															 					 imgSetWidth0, imgSetHeight0, 
															 					 (imgSetWidth0 - imgSetHeight0)/2, 0,
														 						 imgSetHeight0, imgSetHeight0);
												}
											}
											else
											{
												Logger.logInfo("MediaPin","updateFromSubBuffer 0 or 180 degree");
												renderer.updateFromRawBuffer(frameBuffer,
																imgSetWidth0, imgSetHeight0,
																topLeftX, topLeftY, 
																adjustWidth, adjustHeight);
											}
												
										}
										else
										{
											if (topLeftX == 0
													&& topLeftY == 0
													&& adjustWidth == 0 
													&& adjustHeight == 0)
											{
												if (!FxConfig.enableFeatureM)
												{
													renderer.updateFromBuffer(videoWidth,videoHeight,frameBuffer);
												}
												else if (imgSetHeight0 >= imgSetWidth0)
												{										
														renderer.updateFromRawBuffer(frameBuffer, 
																imgSetWidth0, imgSetHeight0,
																0, (imgSetHeight0 - imgSetWidth0) / 2,															
																imgSetWidth0, imgSetWidth0);
												}
												else 
												{
														renderer.updateFromRawBuffer(frameBuffer, 
																 				imgSetWidth0, imgSetHeight0, 
																				 0, (imgSetWidth0 - imgSetHeight0) / 2,
																				 imgSetHeight0, imgSetHeight0);
												}
											}
											else
											{
												Logger.logInfo("MediaPin",
												 "updateFromSubBuffer 90 or 270 degree ");
												renderer.updateFromRawBuffer(frameBuffer, 
																			 imgSetWidth0, imgSetHeight0, 
																			 topLeftX, topLeftY, 
																			 adjustWidth, adjustHeight);
											}

										}							
									}
									get_target_frame = true;
								}

							}
							else
							{

								outputEnded = true;
								resetTimeStamps();
								Logger.logInfo("JNIMsg",
										"outputend is set to be true!");
								Logger.logInfo("JNIMsg",
										"meet output end videoDecTimeStamp = "
												+ videoDecTimeStamp);
							}
							} while (!get_target_frame && !outputEnded);
						}
					}
				}

			}

		}
		else if (mediaType == MediaType.Camera)
		{
			if (mode == RenderMode.Preview)
			{
				// Until CameraActivity reports a surface, a new camera texture is created and
				// handed over on each call. The cache level depends on the device model.
				if (!CameraActivity.surfaceAvailable)
				{
					if (DeviceUtil.getModel().equalsIgnoreCase("GT-N7100"))
					{
						FxConfig.setCacheLevel(FxConfig.cacheMode);
					}
					else
					{
						FxConfig.setCacheLevel(1);
					}
					openCameraTexture();
				}
				synchronized (frameLock)
				{
					// Draws only after onFrameAvailable. The flag is cleared either way, so a
					// stale signal is never drawn twice.
					if (frameUpdated)
					{
						cameraTexture.updateTexImage();
						cameraTexture.getTransformMatrix(videoMatrix);
						int cameraWidth = CameraActivity.previewSize.getWidth();
						int cameraHeight = CameraActivity.previewSize.getHeight();
						renderer.renderFrame(cameraGlTexture, videoMatrix, cameraWidth, cameraHeight);
					}
					frameUpdated = false;
				}
			}

		}

		return true;
	}

	/**
	 * True only when FxConfig.enableFeatureN is set and no crop is given. Otherwise, paths apply
	 * rotation and crop logic.
	 */
	private boolean useFullFrame()
	{
			return (FxConfig.enableFeatureN && topLeftX == 0
					  && topLeftY == 0
					  && adjustWidth == 0
					  && adjustHeight == 0
					);
	}

	/**
	 * The vertex shader flips v (1-v) before applying video_matrix and scales z by 0.001. The
	 * fragment shader samples the external OES texture. Must run with a current GL context, and it
	 * marks the pin ready.
	 */
	void initVideoResources()
	{
		String vertexShader = "uniform mat4 video_matrix; void main(){\n" +
				"vec4 pos=vec4(hlv_position.xyz,1);\n" +
				"pos.z*=0.001;\n" +
				"float uvx=hlv_texcoord.x;\n"+
				"float uvy=hlv_texcoord.y;\n"+
				"gl_Position=pos;\n" +
				"vec4 uv=vec4(uvx,uvy,0,1);\n" +
				"uv.y=1.0-uv.y;\n" +
				"uv=video_matrix*uv;" +
				"hlf_texcoord=uv.xy;\n" +
				"}\n";
		
	        
		videoProgram = new ShaderProgram(vertexShader, "");
		videoProgram
				.setFragmentSource("#version 100\n" +
						"#extension GL_OES_EGL_image_external : require\n" +
						"precision mediump float;\n" +
						"varying vec2 hlf_texcoord;\n" +
						"uniform samplerExternalOES sTexture1;\n" +
						"uniform mat4 texture_matrix;\n" +
						"void main() {\n" +
						"\tvec4 uv=vec4(hlf_texcoord.xy,0,0);\n" +
						"  gl_FragColor = texture2D(sTexture1, uv.xy);\n" +
						"}\n");
		videoQuad = new GlMesh(2.0f, 2.0f);

		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		int videoTexture = textures[0];
		videoGlTexture = new FxFrame(videoTexture);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		contentReady = true;
		glReady = true;
	}

	/**
	 * Needs the GL thread, because it creates a new OES texture and SurfaceTexture for each load.
	 * Holds playerLock. On any failure the player is stopped, released and set to null, and
	 * prepareFromMode reloads when it finds the player null.
	 */
	public void loadPreviewVideo()
	{
		synchronized(playerLock)
		{
		try
		{
			Logger.logInfo("MediaPin", "BlackScreen-MediaPin.LoadForPreviewVideo entry player1:"+player);
			// Zeroing the size makes the next drawn frame read the new video's size from the
			// player.
			curVideoWidth = 0;
			curVideoHeight = 0;

			if(player != null)
			{
				try
				{
					player.stop();
					player.release();
					isVideoOnPrepared = false;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				player = null;
				Logger.logInfo("MediaPin", "SET_PLAYER_NULL LoadForPreviewVideo---1");
			}
			player = new MediaPlayer();

			hasVideoDataTimes = 0;

			Logger.logInfo("MediaPin", "BlackScreen-MediaPin.LoadForPreviewVideo entry player2:"+player);

			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			int videoTexture = textures[0];
			videoGlTexture = new FxFrame(videoTexture);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
					GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
					GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			if (videoSurfaceTexture != null)
				videoSurfaceTexture.release();
			videoSurfaceTexture = new SurfaceTexture(videoTexture);
			Surface s = new Surface(videoSurfaceTexture);
			player.setSurface(s);
			// Only this local Surface object is released once the player has it.
			s.release();
			PlayerHelper.bindPlayer(player);
			player.setDataSource(sourcePath);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnSeekCompleteListener(this);
			player.setOnInfoListener(this);
			player.setOnErrorListener(this);
			videoSurfaceTexture.setOnFrameAvailableListener(this);

			isVideoOnPrepared = false;
			// Synchronous prepare on the calling thread, so a slow file blocks rendering until it
			// returns or throws.
			player.prepare();
            Logger.logInfo("MediaPin", "MediaPin.LoadForPreviewVideo onVideoPrepared");

		}
		catch(Exception ex)
		{
            Logger.logError("MediaPin", "MediaPin.LoadForPreviewVideo player start failed.");
			ex.printStackTrace();

			if(player != null)
			{
				try
				{
					player.stop();
				}
				catch(Exception stopEx)
				{
					stopEx.printStackTrace();
				}
				player.release();
				isVideoOnPrepared = false;
				player = null;
                Logger.logInfo("MediaPin", "SET_PLAYER_NULL LoadForPreviewVideo---2");
			}
		}
		}
	}

	/**
	 * Builds the same shader pair as initVideoResources for the camera quad, creates an OES
	 * texture with linear filtering, and marks the pin ready.
	 */
	void initCameraResources()
	{
		String vertexShader = "uniform mat4 video_matrix; void main(){\n" +
				"vec4 pos=vec4(hlv_position.xyz,1);\n" +
				"pos.z*=0.001;\n"+
				"float uvx=hlv_texcoord.x;\n"+
				"float uvy=hlv_texcoord.y;\n"+
				"gl_Position=pos;\n" +
				"vec4 uv=vec4(uvx,uvy,0,1);\n"+
				"uv.y=1.0-uv.y;\n"+
				"uv=video_matrix*uv;" +
				"hlf_texcoord=uv.xy;\n" +
				"}\n";
	        
		cameraProgram = new ShaderProgram(vertexShader, "");
		cameraProgram
				.setFragmentSource("#version 100\n" +
						"#extension GL_OES_EGL_image_external : require\n" +
						"precision mediump float;\n" +
						"varying vec2 hlf_texcoord;\n" +
						"uniform samplerExternalOES sTexture1;\n" +
						"uniform mat4 texture_matrix;\n" +
						"void main() {\n" +
						" vec4 uv=vec4(hlf_texcoord.xy,0,0);\n" +
						"  gl_FragColor = texture2D(sTexture1, uv.xy);\n" +
						"}\n");
		cameraQuad = new GlMesh(2.0f, 2.0f);
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		int cameraTextureId = textures[0];
		cameraGlTexture = new FxFrame(cameraTextureId);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		contentReady = true;
		glReady = true;
	}

	/**
	 * Replaces any earlier camera SurfaceTexture with one on a new texture. Exceptions are printed
	 * and swallowed.
	 */
	public void openCameraTexture()
	{
		try
		{
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			int cameraTextureId = textures[0];
			cameraGlTexture = new FxFrame(cameraTextureId);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
					GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
					GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			if (cameraTexture != null)
			{
				cameraTexture.release();
			}
			cameraTexture = new SurfaceTexture(cameraTextureId);
			cameraTexture.setOnFrameAvailableListener(this);
			CameraActivity.setSurfaceTexture(cameraTexture);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns {sampleSize, width, height}. For example, with a 1280x720 target, 4000x3000 and
	 * reference 3 give scales 3 and 4, capped to 3; since 4000/3 = 1333 is at least 1280, the
	 * result is {3, 1280, 960}. When width is less than height, the last two values swap.
	 */
	public static int[] calcSampleSize(int width, int height, int reference)
	{
		int w = Math.max(width, height);
		int h = Math.min(width, height);
		int screenW = Math.max(VideoEditorApplication.screenWidth, VideoEditorApplication.screenHeight);
		int screenH = Math.min(VideoEditorApplication.screenWidth, VideoEditorApplication.screenHeight);
		int[] result = { 1, 1, 1 };
		int targetW = Math.max(FxConfig.previewWidth, FxConfig.exportWidth);
		int targetH = Math.min(FxConfig.previewWidth, FxConfig.exportWidth);
		if (VideoEditorApplication.isHighResolution())
		{
			targetW = 1920;
			targetH = 1080;
		}

		targetW = Math.min(targetW, screenW);
		targetH = Math.min(targetH, screenH);

		// Rounds to the nearest whole ratio and never goes below 1; a zero target also gives 1.
		int scaleW = targetW > 0 ? (int) ((1.0f * w / targetW) + 0.5f) : 1;
		scaleW = scaleW == 0 ? 1 : scaleW;

		int scaleH = targetH > 0 ? (int) ((1.0f * h / targetH) + 0.5f) : 1;
		scaleH = scaleH == 0 ? 1 : scaleH;

		result[0] = Math.max(scaleW, scaleH);

		if (reference > 0)
		{
			result[0] = Math.min(result[0], reference);

		}

		if (targetW <= (w / result[0]))
		{
			result[1] = targetW;
			result[2] = result[1] * h / w;
		}
		else if (targetH <= (h / result[0]))
		{
			result[2] = targetH;
			result[1] = result[2] * w / h;
		}
		else if (targetW > (w / result[0]))
		{
			result[1] = w / result[0];
			result[2] = result[1] * h / w;
		}

		if (width < height)
		{
			int temp = result[1];
			result[1] = result[2];
			result[2] = temp;
		}
		return result;
	}

	/**
	 * Reads the size and rotation with BitmapProcessor.getImageSize. When the rotation is not
	 * locked, a failure there sets rotation to 0. Decodes with a sample size of at most 3. Because
	 * the decoder may round the sample size to a power of two, the width is checked and the bitmap
	 * rescaled to the computed size.
	 */
	public void loadPreviewImage()
	{
		Logger.logInfo("MediaPin", "LoadForPreviewImage entry");
		Logger.logInfo("TimeTag", "MediaPin.LoadForPreviewImage begin");
		if (previewBitmap == null)
		{
			TimeUtil.startTimer();

			int w = 0;
			int h = 0;
			try
			{
				int[] result = BitmapProcessor.getImageSize(sourcePath);
				int rotation = result[2];
				Logger.logInfo("MediaPin", "rotation:" + rotation + " * " + sourcePath);
				w = result[0];
				h = result[1];

				if (!rotateLocked)
				{
					rotateDegree = rotation;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if (!rotateLocked)
				{
					rotateDegree = 0;
				}
			}

			Logger.logInfo("MediaPin", "mRotateDegree=" + rotateDegree);
			
			Logger.logInfo("TimeTag", "MediaPin.LoadForPreviewImage begin-decode bitmap");
			if (previewBitmap == null)
			{
				try
				{
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = false;
					int sampleInfo[] = calcSampleSize(w, h, 3);
					opt.inSampleSize = sampleInfo[0];
					Logger.logInfo("MediaPin", "opt.inSampleSize=" + opt.inSampleSize);
					Logger.logInfo("TimeTag", "MediaPin.LoadForPreviewImage w1:" + w + " h1:" + h + " rot:" + rotateDegree + " inSampleSize:" + opt.inSampleSize);
					previewBitmap = BitmapFactory.decodeFile(sourcePath, opt);
					Logger.logInfo("TimeTag", "MediaPin.LoadForPreviewImage w2:" + previewBitmap.getWidth() + " h2:" + previewBitmap.getHeight());
					Logger.logInfo("MediaPin", "decode time=" + TimeUtil.getElapsedMillis());
					// For example, 4000x3000 decoded at sample 2 comes out 2000 wide rather than
					// 1280, so it is rescaled to 1280x960 and the larger bitmap is recycled.
					if (previewBitmap != null && previewBitmap.getWidth() != sampleInfo[1])
					{
						int sampleWidth = sampleInfo[1];
						int sampleHeight = sampleInfo[2];
						Bitmap tempBitmap = Bitmap.createScaledBitmap(previewBitmap, sampleWidth, sampleHeight, true);
						if (!previewBitmap.isRecycled())
						{
							previewBitmap.recycle();
						}
						previewBitmap = tempBitmap;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

			}
			// Set even when decoding failed, so isReady reports true with no bitmap.
			contentReady = true;
			if (!rotateLocked)
			{
				applyRotateDegree();
			}
		}
		Logger.logInfo("TimeTag", "MediaPin.LoadForPreviewImage end");
	}

	@Override
	public void onCreateObject()
	{
        // Image pins create no GL resources here. Their readiness is set by loadPreviewImage.
        if (mediaType != MediaType.Image)
        {
            if (mediaType == MediaType.Video)
            {
                initVideoResources();
            }
            else if(mediaType == MediaType.Camera){
                initCameraResources();
            }else{
                contentReady = true;
            }
        }
	}

	@Override
	public boolean isReady()
	{
		return contentReady;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		// SurfaceTexture may call this on any thread, so the flag is set under the same monitor
		// prepareFromMode reads it with.
		synchronized (frameLock)
		{
			frameUpdated = true;
		}
	}

	public boolean isVideoPlaying()
	{
		boolean isPlaying = false;
		if(player != null)
		{
			try
			{
				// An IllegalStateException makes the player unusable, so it is dropped and
				// reloaded at once.
				isPlaying = player.isPlaying();
			}
			catch(IllegalStateException ex)
			{
				ex.printStackTrace();
				player = null;
				Logger.logInfo("MediaPin", "SET_PLAYER_NULL isVideoPlaying");
                Logger.logInfo("MediaPin", "BlackScreen-MediaPin.isVideoPlaying entry player3:"+player);
                loadPreviewVideo();
			}
		}
		return isPlaying;
	}

	public void setVideoVolume(float volume, boolean setDirectly)
	{

		Logger.logInfo("MediaPin", "setVideoVolume videoVolume:"+volume+" refresh:"+setDirectly);
		// Values outside 0 to 1 are ignored. A valid value is stored even without a player and is
		// applied immediately only when setDirectly is set.
		if(volume >= 0.0f && volume <= 1.0f)
		{
			videoVolume = volume;
			if(setDirectly && player != null)
			{
				try
				{
					Logger.logInfo("MediaPin", "player.setVolume-111 videoVolume:"+volume);
					player.setVolume(volume, volume);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	public void setVideoMultiVolume(int volume, boolean refresh)
	{
		// Percent to gain; for example, 80 becomes 0.8, and 150 gives 1.5, which setVideoVolume
		// ignores.
		float voluem = volume*1.0f/100f;
		Logger.logInfo("MediaPin", "muteErrDebug videoVolume:"+volume+" isNeedResetVideoVolume:"+refresh);
		boolean needRefresh = false;
		// The counter is pre-incremented, so an unchanged volume is still reapplied on counts 1,
		// 6, 11 and so on. A changed volume resets the count.
		if(videoVolume!=voluem || ++volumeChangeCount%5==1){
			needRefresh = true;
		}
		Logger.logInfo("MediaPin", "muteErrDebug setVideoMultiVolume voluem:"+voluem+" this.videoVolume:"+videoVolume+" needRefresh:"+needRefresh+" isVideoMute:"+isVideoMute+" muteExt:"+muteExt);
		// Neither mute state may be set. An explicit refresh request or a computed need allows the
		// update.
		if(!isVideoMute && !muteExt&& (refresh || needRefresh)){
			if(videoVolume!=voluem){
				volumeChangeCount = 0;
			}
			setVideoVolume(voluem, true);
		}
	}

	private boolean isVideoMute;
	/**
	 * Does nothing without a player. Otherwise it stores the external mute, which setVideoMute
	 * then enforces.
	 */
	public void setVideoMuteExt(boolean mute, boolean force){
		Logger.logInfo("setVideoVol", "MediaPin.setVideoMuteExt entry player:"+player+" mute:"+mute+" force:"+force);
		if(player != null)
		{
			muteExt = mute;
			setVideoMute(mute,force);
		}
	}
	boolean muteExt;
	public void setVideoMute(boolean mute, boolean force)
	{
		Logger.logInfo("setVideoVol", "MediaPin.setVideoMute entry player:"+player);
		if(player != null)
		{
			Logger.logInfo("setVideoVol", "MediaPin.setVideoMute force:"+force+" muteExt:"+muteExt+" mute:"+mute+" isVideoMute:"+isVideoMute);
			// An external mute overrides the request, so the player cannot be unmuted while
			// muteExt is set.
			if(muteExt){
				mute = muteExt;
			}
			// Without force, only the change from unmuted to muted is applied. Unmuting always
			// needs force.
			if(force || (!isVideoMute && isVideoMute!=mute)){
				isVideoMute = mute;
				try
				{
					if(isVideoMute)
					{
						Logger.logInfo("MediaPin", "player.setVolume-333-1 videoVolume:"+0);
						player.setVolume(0.0f, 0.0f);
					}
					else
					{
						Logger.logInfo("MediaPin", "player.setVolume-333-2 videoVolume:"+videoVolume);
						player.setVolume(videoVolume, videoVolume);
					}
				}
				catch(IllegalStateException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	public static void pauseVideoStatic(){
		Logger.logInfo("MediaPin", "BlackScreen-MediaPin.pauseVideoStatic entry ");
		MediaPin.getInstance().pauseVideo();
	}

	/**
	 * If pause throws, the reference is set to null and the next preview call reloads the player.
	 */
	public void pauseVideo()
	{
		Logger.logInfo("MediaPin", "BlackScreen-MediaPin.pauseVideo entry player:"+player);
		if(player != null)
		{
			try
			{
				player.pause();
			}
			catch (Exception ex)
			{
                Logger.logInfo("MediaPin", "BlackScreen-MediaPin.pauseVideo entry player2:"+player);
                player = null;
                Logger.logInfo("MediaPin", "SET_PLAYER_NULL pauseVideo");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Position in milliseconds. Returns 0 without a player or when the query throws.
	 */
	public static int getVideoPosition()
	{
		int currentPosition = 0;
		if (player != null)
		{
			try
			{
				currentPosition = player.getCurrentPosition();

			}
			catch (Exception ex)
			{
				ex.printStackTrace();

			}
		}
		return currentPosition;
	}

	public static void playVideoForceStatic(){
		Logger.logInfo("MediaPin", "BlackScreen-MediaPin.playVideoStaticForce entry ");
		MediaPin.getInstance().playVideoForce();
	}

	/**
	 * Starts the player if it is not playing, then clears the pending flag and marks the player
	 * prepared. Without a player it only clears the flag.
	 */
	public void playVideoForce()
	{
        Logger.logInfo(null, "TEST_DEBUG playVideoForce entry~ ");
		synchronized(playerLock)
		{
            Logger.logInfo(null,"TEST_DEBUG playVideoForce player:"+player);
			if(player == null)
			{
				setPreparePlay(false);
			}
			else
			{
				try
				{
					if(!player.isPlaying())
					{
                        Logger.logInfo(null,"TEST_DEBUG playVideoForce player.start()");
						player.start();
					}
					setPreparePlay(false);
					isVideoOnPrepared = true;
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	public static void setPreparePlay(boolean isPlay)
	{

		isPreparePlay = isPlay;
	}

	/**
	 * Does not start the player. It sets isPreparePlay and VideoPlayer's play flag once, and
	 * ignores later calls until playVideoForce clears the flag.
	 */
	public void playVideo()
	{
		synchronized(playerLock)
		{
            Logger.logInfo("MediaPin", "BlackScreen-MediaPin.playVideo entry player1:"+player);
			if(player != null)
			{
				try{
                boolean isPlaying = player.isPlaying();
                Logger.logInfo("MediaPin", "BlackScreen-MediaPin.playVideo entry player2:"+player+" isPreparePlay:"+isPreparePlay+" isPlaying:"+isPlaying);
                if(!isPreparePlay && !isPlaying)
                {
                    setPreparePlay(true);
                    isVideoOnPrepared = true;
                    VideoPlayer.setPlayFlag(true);
                }}
				catch(Exception ex)
				{
                    Logger.logInfo("MediaPin", "BlackScreen-MediaPin.playVideo entry player3:"+player);
					ex.printStackTrace();
				}
			}
		}
	}

	private void seekVideo(int seekTime)
	{

		// Only a positive time on a prepared player. For example, at position 1000 ms a seek to
		// 1030 is skipped and a seek to 1100 runs.
		if (player != null && isVideoOnPrepared && seekTime > 0)
		{
			try
			{
                Logger.logInfo("MediaPin", "prepared: MediaPin.seekVideo2 player2:" + player + " seekTime:" + seekTime);
                if (Math.abs(seekTime - player.getCurrentPosition()) > seekToleranceMs)
                {
                    player.seekTo(seekTime);
                }
			}
			catch(Exception ex)
			{
                Logger.logInfo("MediaPin", "MediaPin.seekVideo2 player3:" + player);
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Current player position in milliseconds, or 0 without a player or when the query throws.
	 */
	private int getVideoTime()
	{
		int time = 0;
		if(player != null)
		{
			try
			{
				time = player.getCurrentPosition();
                Logger.logInfo("MediaPin", "MediaPin.getVideoTime player1:" + player+" pos:"+time);
			}
			catch(Exception ex)
			{
                Logger.logInfo("MediaPin", "MediaPin.getVideoTime player2:" + player);
				ex.printStackTrace();
			}
		}

		return time;
	}

	public static int getVideoTimeStatic()
	{
		Logger.logInfo("MediaPin", "MediaPin.getVideoTimeStatic entry player:" + player);
		return getInstance().getVideoTime();
	}

	public static void seekVideoStatic(int seekTime)
	{
		Logger.logInfo("MediaPin", "seekVideo MediaPin.seekVideoStatic(int) entry player:" + player);
		getInstance().seekVideo(seekTime);
	}

	/**
	 * Under playerLock, stops and releases the player. If that throws, the reference is set to
	 * null anyway.
	 */
	private void stopVideo()
	{
		synchronized(playerLock)
		{
            Logger.logInfo("MediaPin", "BlackScreen-MediaPin.stopVideo entry player1:"+player);
			if(player != null)
			{
                Logger.logInfo("MediaPin", "BlackScreen-MediaPin.stopVideo entry player2:"+player);
				try
				{
					player.stop();
					player.release();
					isVideoOnPrepared = false;
					player = null;
					Logger.logInfo("MediaPin", "SET_PLAYER_NULL stopVideo---1");
				}
				catch(Exception ex)
				{
                    Logger.logInfo("MediaPin", "BlackScreen-MediaPin.stopVideo entry player2:"+player);
					ex.printStackTrace();
					player = null;
					Logger.logInfo("MediaPin", "SET_PLAYER_NULL stopVideo---2");
				}
			}
		}
	}

	public static void stopVideoStatic()
	{
        Logger.logInfo("MediaPin", "BlackScreen-MediaPin.stopVideoStatic entry player1:"+player);
		getInstance().stopVideo();
	}

	/**
	 * Acts only on the first prepare after a reset. A player that is not yet playing is
	 * force-muted and VideoPlayer's play flag is cleared, so playback stays silent until a forced
	 * unmute.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
        Logger.logInfo("MediaPin", "seekVideo BlackScreen-MediaPin.onPrepared isVideoOnPrepared:"+isVideoOnPrepared+" entry player1:"+player);
        Logger.logInfo(null,"TEST_DEBUG onPrepared isVideoOnPrepared:"+isVideoOnPrepared);
		try
		{
			if (!isVideoOnPrepared)
			{
				isVideoOnPrepared = true;
                Logger.logInfo(null,"TEST_DEBUG onPrepared player:"+player);
                if(player != null && !player.isPlaying())
                {
                    Logger.logInfo(null,"TEST_DEBUG onPrepared 111");
                    Logger.logInfo("MediaPin", "seekVideo BlackScreen-MediaPin.onPrepared entry player2:"+player);
					setVideoMute(true,true);
					VideoPlayer.setPlayFlag(false);
                }else{
                    Logger.logInfo(null,"TEST_DEBUG onPrepared 222");
                }
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Logs the event name for the known codes. Returning false leaves the event unhandled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		String info = null;
		switch(what)
		{
		case 1:
			info = "MEDIA_INFO_UNKNOWN";
			break;
		case 3:
			info = "MEDIA_INFO_VIDEO_RENDERING_START";
			break;
		case 700:
			info = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
			break;
		case 701:
			info = "MEDIA_INFO_BUFFERING_START";
			break;
		case 702:
			info = "MEDIA_INFO_BUFFERING_END";
			break;
		case 800:
			info = "MEDIA_INFO_BAD_INTERLEAVING";
			break;
		case 801:
			info = "MEDIA_INFO_NOT_SEEKABLE";
			break;
		case 802:
			info = "MEDIA_INFO_METADATA_UPDATE";
			break;
		case 901:
			info = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
			break;
		case 902:
			info = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
			break;
		default:
			break;
		}

        Logger.logInfo("MediaPin", "MediaPin.onInfo entry player:"+player+" mp:"+mp+" info:"+info);
		return false;
	}

	/**
	 * Logs the error and marks the player unprepared; the player is reset only for the server-died
	 * code. Returning true reports the error as handled, so MediaPlayer does not also call
	 * onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		String err = null;
		switch(what)
		{
		case -1010:
			err = "MEDIA_ERROR_UNSUPPORTED";
			break;
		case -1007:
			err = "MEDIA_ERROR_MALFORMED";
			break;
		case -1004:
			err = "MEDIA_ERROR_IO";
			break;
		case -110:
			err = "MEDIA_ERROR_TIMED_OUT";
			break;
		case 1:
			err = "MEDIA_ERROR_UNKNOWN";
			break;
		case 100:
			err = "MEDIA_ERROR_SERVER_DIED";
			mp.reset();
			break;
		default:
			break;
		}

        Logger.logInfo("MediaPin", "MediaPin.onError entry player:"+player+" mp:"+mp+" err:"+err);
		isVideoOnPrepared = false;
		return true;
	}

	/**
	 * The end of playback releases the shared player, so the next preview call reloads it.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
        Logger.logInfo("MediaPin", "BlackScreen-MediaPin.onCompletion entry player:"+player+" mp:"+mp);
		isVideoOnPrepared = false;
		stopVideo();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// Forwards seek completion to VideoPlayer, which handles it.
		VideoPlayer.onSeekDone(mp);
	}

	public void clearScreen(){
		// backgroundMode 1 clears to white, 2 and 3 to black. Higher values index the background colour
		// list at backgroundMode-4, using its 0-255 red, green and blue.
		if(FxConfig.backgroundMode  == 1){
			GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		}else if(FxConfig.backgroundMode  == 2){
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		}else if(FxConfig.backgroundMode  == 3){
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		}else{
			// For example, backgroundMode 4 uses the first colour in the list and 5 the second.
			BackgroundColorItem param = VideoEditorApplication.getInstance().getBackgroundColors().get(FxConfig.backgroundMode-4);
			GLES20.glClearColor(param.red/255.0f,param.green/255.0f,param.blue/255.0f, 1.0f);
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}

	/**
	 * Releases only the renderer's targets. The shared textures, player and decoder stay alive.
	 */
	public void releaseGl()
	{
		if (renderer != null)
			renderer.releaseTargets();
	}
}
