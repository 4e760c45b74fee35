/*
 * Drives a GLSurfaceView renderer that keeps a playback clock and, on each frame, has a VideoTrack
 * render the frame at the current time, then draws that frame as a full-screen textured quad
 * through a ShaderProgram. onSurfaceCreated tunes FxConfig from the GPU and device strings,
 * settles the texture format and builds the shader, while onSurfaceChanged records the view size
 * for preview. In onDrawFrame the static renderMode chooses between a scaled-down preview viewport
 * and an output size that may be drawn rotated by 90 degrees, optionally into a RenderTarget for
 * background export. When a RenderProcess is set, its beginFrame and endFrame bracket each frame.
 */
package hl.productor.fxlib;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.slideshow.activity.EditorActivity;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.tool.SettingsUtil;
import com.pribelio.starmagic.util.DeviceUtil;

import hl.productor.texture.BitmapTexture;
import hl.productor.view.VideoPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FxRenderer implements GLSurfaceView.Renderer{
	
	public final String tag = "FxRender";
	
	/**
	 * Width over height, recomputed every frame: from the view size in preview mode and from the
	 * output size in output mode (inside shouldRotateOutput).
	 */
	public static float aspectRatio = 1f;
	//视频播放当前时间
	float current_time = 0;
	
	// 时钟暂停标志
	boolean paused = true;
	//  前一帧绘制时间
	long lastFrameTime = -1;
	
	//  帧时间计算定时器
	FrameTimer frameTimer = null;
	//  视频绘制监听器
	VideoTrack surfaceListener = null;
	
	/**
	 * Static, so it is shared by every renderer instance and read by the static isRenderingOutput.
	 */
	public static RenderMode renderMode = RenderMode.Preview;
	
	/**
	 * Divisor for the preview viewport, taken from the cache level on each preview frame.
	 */
	int previewScale = 1;
	
	Bitmap bitmap = null;
	
	int viewWidth = 0;
	int viewHeight = 0;
	
	int outWidth = 0;
	int outHeight = 0;
	
	/**
	 * outputRotated is recomputed on every output frame; outputSynced is set true once an output
	 * frame has applied the output viewport and false on every preview frame.
	 */
	public static Boolean outputRotated = false;
	public static Boolean outputSynced = false;
	/**
	 * When true and flagW is off, rotated or plain output frames are drawn into exporter, which is
	 * unbound after endFrame.
	 */
	public static boolean bkExporting = false;
	
	boolean ready = false;
	
	boolean useBackBufferClear = FxConfig.flagT;
	
	String scaleVertexSource = 
			  "uniform float scale_width;"
			+ "uniform float scale_height;"
			+ "void main(){\n"
			+ "vec4 pos=vec4(hlv_position.xyz,1);\n"
			+ "pos.z*=0.001;\n"
			+ "gl_Position=pos;\n"
			+ "float uvx=hlv_texcoord.x*scale_width;"
			+ "float uvy=hlv_texcoord.y*scale_height;"
			+ "hlf_texcoord=vec2(uvx,uvy);\n"
			+ "}\n";
	ShaderProgram shader = null;
	
	GlMesh previewQuad = new GlMesh(2f, 2f);
	GlMesh outputQuad = new GlMesh(2f, 2f, true);
	
	 RenderProcess render_process = null;
	 RenderTarget exporter = new RenderTarget();
	
	 public FxRenderer(){
		 
	 }
	 
	//  设置当前播放时间
	 public void setCurrentTime(float time){
		 current_time = time;
	 }
	 //  获取当前播放时间
	 public float getCurrentTime(){
		 return current_time;
	 }
	 //  设置时钟暂停
	 public void pause(){
		 paused = true;
	 }
	 //  重启时钟
	 public void resume(){
		 // Restarting from the current wall time keeps the time spent paused out of the next
		 // frame's duration.
		 lastFrameTime = System.currentTimeMillis();
		 paused = false;
	 }
	 //  重置时钟
	 public void reset(){
		 paused = true;
		 current_time = 0;
	 }
	 //  判断是否正在播放
	 public boolean isPlaying(){
		 return !paused;
	 }
	 public boolean isPaused(){
		 return paused;
	 }
	 //  设置当前绘制的视频轨道
	 public void setSurfaceListener(VideoTrack t){
		 surfaceListener = t;
	 }
	 //  设置视频输出区域大小
	 public void setOutputSize(int w,int h){
		 outWidth = w;
		 outHeight = h;
		 if(surfaceListener != null){
			 surfaceListener.setSize(viewWidth,viewHeight);
		 }
	 }
	 
	 public int getOutWidth(){
		 return outWidth;
	 }
	 
	 public int getOutHeight(){
		 return outHeight;
	 }
	 
	 public RenderMode getRenderMode(){
		 return renderMode;
	 }
	 public static  boolean isRenderingOutput() {
		// True only in output mode after an output frame has set its viewport, since preview
		// frames clear outputSynced.
		if (renderMode == RenderMode.Output && outputSynced) {
			Logger.logInfo("", "renderModeIsOuputOrNot = true");
			return true;
		}
		Logger.logInfo("", "renderModeIsOuputOrNot = false");
		return false;
	}
	 public static void setRenderMode(RenderMode mode){
		 renderMode = mode;
	 }
	 
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A newly created surface brings a new GL context, so the process built under the previous
		// one is released before the environment is reset.
		if (render_process != null) {
			render_process.release();
		}
		OpenGLEnvVariables.reset();
		OpenGLEnvVariables.glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
		OpenGLEnvVariables.glVendor = GLES20.glGetString(GLES20.GL_VENDOR);
		if (OpenGLEnvVariables.glRenderer != null
				&& OpenGLEnvVariables.glVendor != null) {
			// Only this exact hardware, renderer and vendor combination sets waitForPreviewReady;
			// every other device clears it, so the flag follows the current GPU each time a
			// surface is created.
			if (DeviceUtil.getBrandHardware().trim().equalsIgnoreCase(
					"XIAOMIMT6582")
					&& OpenGLEnvVariables.glRenderer.trim()
							.equalsIgnoreCase("Mali-400 MP")
					&& OpenGLEnvVariables.glVendor.trim()
							.equalsIgnoreCase("ARM")) {
				FxConfig.waitForPreviewReady = true;
			} else {
				FxConfig.waitForPreviewReady = false;
			}
			Logger.logInfo(tag, "GL_RENDERER = " + OpenGLEnvVariables.glRenderer);
			Logger.logInfo(tag, "GL_VENDOR = " + OpenGLEnvVariables.glVendor);
			// The renderer and vendor strings are compared whole (ignoring case), and each
			// matching pair lowers cache mode, sizes, blur support or export width in FxConfig.
			if (OpenGLEnvVariables.glVendor.equalsIgnoreCase("Broadcom")
					&& OpenGLEnvVariables.glRenderer
							.equalsIgnoreCase("VideoCore IV HW")) {
				FxConfig.cacheMode = 1;
				Logger.logInfo(tag,
						"Broadcom Chip, set FxConfig.DEFAULT_PREVIEW_SCALE_VIDEO to 1");
				FxConfig.thumbHeight = 480;
				FxConfig.tileSize = 480;
				Logger.logInfo(
						tag,
						"Broadcom Chip, set FxConfig.NOSQUARE_MIN_OUTPUT_VIDEO_WIDTH_OR_HEIGHT to 480");
				FxConfig.blurBackgroundSupported = false;
				FxConfig.blurBackgroundChosen = false;
			}else if(OpenGLEnvVariables.glVendor.equalsIgnoreCase("Imagination Technologies")
					&&OpenGLEnvVariables.glRenderer
					.equalsIgnoreCase("PowerVR SGX 531")){
		    	FxConfig.exportWidth = 640;
		    	FxConfig.previewWidth = 640;
		    	Logger.logInfo(tag, "Max output video size decrease to "+FxConfig.exportWidth+"x"+FxConfig.previewWidth);
		    	FxConfig.flagAJ  = true;
			}
			if (OpenGLEnvVariables.glRenderer
					.equalsIgnoreCase("Adreno (TM) 203")) {
				Logger.logInfo(tag,
						"Adreno (TM) 203 do not support advance profile encoding");
				FxConfig.flagAX = false;
				FxConfig.modeH = 0;
			} else if (OpenGLEnvVariables.glRenderer
					.equalsIgnoreCase("Adreno (TM) 420")
					|| OpenGLEnvVariables.glRenderer
							.equalsIgnoreCase("Mali-T760")) {
				Logger.logInfo(tag,
						"Qualicomm 805  Adreno (TM) 420 and  Mali-T760 can not support UHD decoding and HD encoding");
				FxConfig.flagAM = false;
			}
		} else {
			Logger.logError(tag, " get gpuRenderer and gpuVendor info error ");
		}
		// These brand and OS checks run even when the GL strings were null, because they do not
		// depend on them.
		String mDeviceBrand =DeviceUtil.getBrandHardware();
		if(mDeviceBrand.equalsIgnoreCase("Huaweihi6620oem")){
			FxConfig.flagW = false;
		}else if(mDeviceBrand.equalsIgnoreCase("Xiaomileadcoreinnopower")){
			FxConfig.flagW = false;
		}else if(DeviceUtil.isSpecialOS("yunos")){
			FxConfig.flagW = false;
			FxConfig.videoHwDecodeEnable = false;
		}
		// A saved value of -1 means no format has been stored yet; the probe then runs once and
		// its result is saved, so later surfaces reuse it without probing.
		if(!FxConfig.flagAD){
			FxFrame.checkFormat();
			int saved_count = SettingsUtil.getTextureFormat(
					VideoEditorApplication.getContext(), -1);
			if (saved_count == -1) {
				FxFrame fxFrame = new FxFrame();
				fxFrame.onCreateObject();
				OpenGLEnvVariables.textureFormat = fxFrame.chooseTextureFormat();
				SettingsUtil.setTextureFormat(
						VideoEditorApplication.getContext(),
						OpenGLEnvVariables.textureFormat);
			} else {
				OpenGLEnvVariables.textureFormat = saved_count;
			}
		}
		// Built after the environment and texture format are settled; the blend function is set
		// here but blending is not enabled in this class.
		shader = new ShaderProgram();
		
		GLES20.glClearColor(FxFrame.clearR, FxFrame.clearG, FxFrame.clearB, 1.0f);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		FxRegistry.reset();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// In output mode the view size is ignored; onDrawFrame sizes everything from outWidth and
		// outHeight instead.
		if(renderMode == RenderMode.Preview){
			viewWidth = width;
			viewHeight = height;
			GLES20.glViewport(0, 0, viewWidth, viewHeight);
			OpenGLEnvVariables.queryViewport();
			if(surfaceListener != null){
				surfaceListener.setSize(viewWidth, viewHeight);
			}
		}
	}
	
	private boolean shouldRotateOutput(){
		// Example: a 1920x1080 output on a screen 1080 wide gives 1.78, and 1920 > 1080, so the
		// output is rotated unless flagW is set.
		aspectRatio = (float) outWidth / outHeight;
		Logger.logInfo("JNIMsg","screenWidth = "+EditorActivity.screenWidth+"outWidth = "+outWidth+"outHeight = "+outHeight);
		return aspectRatio > 1 && outWidth>EditorActivity.screenWidth && !FxConfig.flagW;
	}
	@Override
	public void onDrawFrame(GL10 gl) {
		// Cap in seconds on how far the clock may advance in one frame, so a stall does not jump
		// playback.
		float max_duration = 0.16f;
		
		BitmapTexture.deletePendingTextures();
		
		// EGL state is saved only for output with flagW on and not offscreen; the same condition
		// restores it at the end of the frame.
		if( renderMode == RenderMode.Output && FxConfig.flagW && !VideoPlayer.offscreen){
			OpenGLEnvVariables.saveEglState();
		}
		
		FxRegistry.reset();
		if(renderMode == RenderMode.Output){
			outputRotated = shouldRotateOutput();
			Logger.logInfo("", "outputRotateOrNot = "+outputRotated);
		}
		if(lastFrameTime == -1){
			lastFrameTime = System.currentTimeMillis();
		}
		// Example: 500 ms since the last frame gives 0.5 s, clamped to 0.16, so current_time
		// advances by 0.16 while playing.
		float duration = (System.currentTimeMillis() - lastFrameTime)/1000f;
		if(duration > max_duration){
			duration = max_duration;
		}
		if(!paused){
			current_time += duration;
		}
		// Updated even while paused, so a long pause is not added when the clock resumes.
		lastFrameTime = System.currentTimeMillis();
		long dt = System.currentTimeMillis();
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
		if(renderMode == RenderMode.Preview){
			outputSynced = false;
			previewScale = FxConfig.getCacheLevel();  //  根据缓存等级来设置预览质量
			
			// Before onSurfaceChanged the height is still 0, so the ratio falls back to 1 instead
			// of dividing by zero.
			if (viewHeight == 0.0)
				aspectRatio = 1.0f;
			else
				aspectRatio = (float) viewWidth
						/ (float) viewHeight;
			// Example: a 1080x1920 view at preview scale 2 has the track render into a 540x960
			// viewport.
			surfaceListener.setSize(viewWidth/previewScale, viewHeight/previewScale);
			GLES20.glViewport(0, 0, viewWidth/previewScale, viewHeight/previewScale);
			OpenGLEnvVariables.queryViewport();
		}
		if( renderMode == RenderMode.Output){
			surfaceListener.setSize(outWidth, outHeight);
			GLES20.glViewport(0, 0, outWidth, outHeight);
			OpenGLEnvVariables.queryViewport();
			outputSynced = true;
			Logger.logInfo(tag,
					"FxRender.onDrawFrame before beginRender glViewport outWidth ="
							+ outWidth + " outHeight = " + outHeight);
		}
		Logger.logInfo(tag, "FxRender.onDrawFrame render_process is "
				+ render_process);
		if (render_process != null) {
			render_process.beginFrame(current_time);
		}
		Logger.logInfo(tag, "FxRender.onDrawFrame BeginRender finished~");

		// Clears again after beginFrame so whatever the process drew during setup does not show
		// behind the panel.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (renderMode == RenderMode.Output && !outputSynced) {
			Logger.logInfo(tag,
					"wait output state to be synced"
							+ "current_time =" + current_time);
		} else {
			if (surfaceListener != null) {
				// The track renders only when current_time lies in [minTime, maxTime); outside
				// that range the cleared frame stays empty.
				if (surfaceListener.minTime <= current_time && surfaceListener.maxTime > current_time) {
					surfaceListener.renderFrame(current_time);
					if (renderMode == RenderMode.Output) {
						Logger.logInfo(null, "FxRender.bkExporting:" + bkExporting);
						// Rotated output swaps width and height for the viewport, and the shader
						// turns texture coordinates by 90 degrees to match.
						if (outputRotated) {
							if (bkExporting && !FxConfig.flagW) {
								exporter.resize(outHeight, outWidth);
								exporter.applyViewport(false);
							}
							GLES20.glViewport(0, 0, outHeight, outWidth);
							Logger.logInfo(
									tag,
									"ondrawFrame after beginRender glViewport outWidth ="
											+ outHeight + "outHeight = "
											+ outWidth);
						} else {
							if (bkExporting && !FxConfig.flagW) {
								exporter.resize(outWidth, outHeight);
								exporter.applyViewport(false);
							}
							GLES20.glViewport(0, 0, outWidth, outHeight);
							Logger.logInfo(
									tag,
									"ondrawFrame after beginRender glViewport outWidth ="
											+ outWidth + "outHeight = "
											+ outHeight);
						}
						OpenGLEnvVariables.queryViewport();
					} else {
						// Restores the full view viewport so the reduced-size preview frame is
						// stretched over the whole view by drawPanel.
						GLES20.glViewport(0, 0, viewWidth, viewHeight);
						OpenGLEnvVariables.queryViewport();
					}
					// In preview, glFinish blocks until the track's GL commands complete before
					// the panel samples its frame.
					if (renderMode != RenderMode.Output) {
						GLES20.glFinish();
					}
					// The panel is drawn before endFrame, so the process closes the frame after
					// the final image is in place.
					drawPanel();
					if (render_process != null) {
						render_process.endFrame(current_time);
					}
					if (renderMode == RenderMode.Output && bkExporting) {
						exporter.unbind();
					}
				}
				// Puts the unrotated output viewport back for whatever draws next on this surface.
				if (renderMode == RenderMode.Output && outputRotated) {
					GLES20.glViewport(0, 0, outWidth, outHeight);
					OpenGLEnvVariables.queryViewport();
				}
			}
			if (!FxConfig.flagAD && !FxConfig.flagW && !useBackBufferClear
					&& renderMode == RenderMode.Output) {
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			dt = System.currentTimeMillis() - dt;
			// Only frames slower than 50 ms are logged.
			if (dt > 50) {
				Logger.logInfo(tag, String.format("FxRender dt=%d", dt));
			}
			if (renderMode == RenderMode.Output && FxConfig.flagW
					&& !VideoPlayer.offscreen) {
				OpenGLEnvVariables.restoreEglState();
			}
		}
	}
	/**
	 * Binds the track's current frame to texture unit 0 (a null frame leaves it unbound) and sets
	 * the rotate uniform that the default vertex shader checks for exactly 90.0. Output uses
	 * outputQuad unless flagW is set, and preview always uses previewQuad.
	 */
	public void drawPanel(){
		shader.activate();
		shader.bindTexture(0, surfaceListener.getCurrentFrame());
		if(renderMode == RenderMode.Output){
			Logger.logInfo("", "renderFramePanel outputRotateOrNot = "+outputRotated);
			if(outputRotated){
				Logger.logInfo("", "shader set rotate 90");
				shader.setFloatUniform("rotate", 90.0f);
			}else{
				shader.setFloatUniform("rotate", 0.0f);
			}
			if(FxConfig.flagW){
				previewQuad.draw();
			}else{
				outputQuad.draw();
			}
		}else{
			shader.setFloatUniform("rotate", 0.0f);
			previewQuad.draw();
		}
		shader.deactivate();
	}
	public void setRenderProcess(RenderProcess renderProcess) {
		this.render_process = renderProcess;
	}
}
