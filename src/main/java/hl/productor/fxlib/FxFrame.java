/*
 * Draws a GL texture, or an external video texture, into a pair of ping-pong render targets. The
 * image is fitted to the current viewport with a rotation applied, and when the picture is
 * narrower than the viewport it goes over a scaled, blurred copy of itself. The update methods
 * (bitmap, buffer, sub-bitmap, raw buffer, video matrix) first call setClipSize to decide
 * needsCrop, then allocateTargets. They draw an optional background that applyBlur ping-pongs four
 * times, then draw the foreground into targets[0]. Shader programs and the pixel read format are
 * static and shared by every frame, and the read format is probed once and kept in
 * SharedPreferences.
 */
package hl.productor.fxlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.tool.Logger;
import com.pribelio.starmagic.util.SystemRuntimeInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Stack;

/**
 * Each instance owns one texture id, a blur program, a simple program, a quad and up to two pooled
 * render targets; the heavier programs and the target pool are static.
 */
public class FxFrame implements FxObject {
	/**
	 * Format and type passed to glReadPixels by readPixels; checkFormat or restoreFormat overwrite
	 * the RGB565 defaults.
	 */
	public static int readFormat = GLES20.GL_RGB;
	public static int readType = GLES20.GL_UNSIGNED_SHORT_5_6_5;
	/**
	 * Bytes-per-pixel selector for reallocBuffer: 1 means 2 bytes, 2 means 4, 3 means 3, and any
	 * other value falls back to 2.
	 */
	public static int pixelFormat = 1;
	public static int reserved = 0;

	/**
	 * Shared by all frames and built lazily by the constructors; releaseShaders nulls them so the
	 * next construction builds fresh ones.
	 */
	static ShaderProgram texProgram = null;
	static ShaderProgram copyProgram = null;
	static ShaderProgram videoProgram = null;
	static ShaderProgram scaleProgram = null;
	static ShaderProgram scaleVideoProgram = null;

	/**
	 * Targets handed back by releaseTargets wait here and are popped by allocateTargets before any
	 * new RenderTarget is made; the stack has no size limit.
	 */
	public static Stack<RenderTarget> targetPool = new Stack<RenderTarget>();

	/**
	 * Clear colour used only while checkFormat times its reads.
	 */
	static float clearR = 0.0f;
	static float clearG = 0.0f;
	static float clearB = 0.0f;

	/**
	 * Bumped by allocateTargets each time a frame takes a new pair, only for the log line; nothing
	 * in this class decrements it.
	 */
	public static int targetCount = 0; // for log count target objects.

	private final float scaleLimit =3.0f;

	int textureId;			// Handle for the texture
	Bitmap bitmap; 			// Bitmap object for image display

	boolean valid;

	@SuppressWarnings("unused")
	boolean reuseTexture;   // If true, don't need make texture
	/**
	 * Set by makeTexture on success, by setTextureInfo and by the texture-id constructor; isReady
	 * and isTextureReady report it.
	 */
	boolean textureReady;	// If true, this object is ready and can be shown

	int width;				// Texture width
	int height;				// Texture hight
	float rotation; 		// Rotation (in degrees)

	boolean keepAspect; 	// IF true, must keep aspect ratio
	/**
	 * normalizeImage returns early while this is true; updateFromBitmap and updateFromBuffer clear
	 * it before uploading so new content is redrawn, and updateFromRawBuffer clears it after
	 * drawing.
	 */
	boolean normalized; 	// If true, this buffer is normalized
	boolean flipped;		// If true, this texture is flipped

	ByteBuffer pixelBuffer; // A byte buffer to store texture data

	/**
	 * Overwritten inside the blur branches: with the smaller viewport side in the sub-bitmap,
	 * raw-buffer and video-matrix paths, and with the viewport width in renderFrame.
	 */
	int baseSize  = FxConfig.bufferSize;

	GlMesh quad;            // A mesh for drawing the texture

	FxFrame linkedFrame;    // Linked frame

	float scaleFactor ;
	/**
	 * Viewport height over width, set only in renderFrame's background pass; setClipSize uses a
	 * local of the same name that holds width over height instead.
	 */
	float viewAspect = 1.0f;
	/**
	 * Set by setClipSize when the displayed picture is narrower than the viewport; it gates every
	 * blurred-background pass.
	 */
	boolean needsCrop = false;

	/**
	 * Shader program for still images: the quad is multiplied by matrix, scaled by aspect_width
	 * and aspect_height (pixel sizes), rotated by rot radians, divided by hl_target_size and
	 * multiplied by bound_scale; flipH mirrors the output x.
	 */
	String vertexSource =
			"uniform int flipH;\n"+
					"uniform float aspect_width;\n"+
					"uniform float aspect_height;\n"+
					"uniform float rot;\n"+
					"uniform float bound_scale;\n"+
					"uniform vec2 positionOffset;\n"+
					"uniform vec2 picScale;\n"+
					"uniform mat4 matrix;\n"+
					"vec2 rotate(vec2 pos,float r){\n"+
					"vec2 tuv=vec2(0,0);\n"+
					"float cs=cos(r);\n"+
					"float si=sin(r);\n"+
					"\ttuv.x=pos.x*cs-pos.y*si;\n"+
					"\ttuv.y=pos.x*si+pos.y*cs;\n"+
					"return tuv;\n"+
					"}\n"+

					"void main(){\n"+
					"vec4 pos=vec4(hlv_position.xyz,1);\n"+
					"pos = matrix * pos;\n"+
					"pos.x*=aspect_width;\n"+
					"pos.y*=aspect_height;\n"+
					"vec2 rxy=rotate(pos.xy,rot);\n"+
					"rxy.x/=hl_target_size.x;\n"+
					"rxy.y/=hl_target_size.y;\n"+
					"rxy*=bound_scale;\n"+
					"gl_Position=vec4(rxy.x,rxy.y,pos.z,1);\n"+
					"hlf_texcoord=hlv_texcoord;\n"+
					"if(flipH==1)gl_Position=vec4(-rxy.x,rxy.y,pos.z,1);\n"+
					"}\n";

	/**
	 * Samples with v flipped (uv.y = 1 - uv.y) and scales rgb by brightness only when it is not
	 * exactly 1.0.
	 */
	String fragmentSource =
			"uniform float brightness;\n"+
					"void main() {\n"+
					"vec2 uv=hlf_texcoord;\n"+
					"uv.y=1.0-uv.y;"+
					"vec4 texColor = vec4(0.0, 0.0, 0.0, 0.0);\n"+
					"texColor = texture2D(hl_images[0], uv);\n"+
					"if(brightness != 1.0){\n"+
					"texColor.rgb = texColor.rgb*brightness;\n"+
					"}\n"+
					"gl_FragColor = texColor;\n"+
					"}\n";

	@Override
	public boolean isReady() {
		return textureReady;
	}

	/**
	 * texProgram for the default constructor and copyProgram for the texture-id constructor;
	 * normalizeImage draws its foreground with it.
	 */
	ShaderProgram currentProgram = null;

	/**
	 * Viewport size captured by renderFrame and normalizeImage; renderFrame's background pass uses
	 * fullHeight/fullWidth as its bound_scale.
	 */
	int fullWidth = 0;
	int fullHeight = 0;

	// Multi-pass render targets for post FX and effects
	RenderTarget targets[] = null;
	/**
	 * Index of the target holding the latest result; allocateTargets resets it to 0, applyBlur
	 * flips it, and getTextureId returns that target's texture.
	 */
	int targetIndex = 0;    // Current target

	FxFrame parentFrame= null;      // Parent frame

	/**
	 * Scratch arrays reused by every draw call; each method overwrites or resets the ones it uses
	 * before reading them, so no value carries over between calls.
	 */
	float[] mvpMatrix = new float[16];
	float[] projMatrix = new float[16];
	float[] modelMatrix = new float[16];
	float[] texMatrix = new float[16];
	float[] sizeVec = new float[4];
	float[] rotatedSize = new float[4];
	float[] scratchVec = new float[4];

	String simpleFragmentSource =
			"void main(){\n"+
					"vec2 uv=hlf_texcoord;\n"+
					"uv.y=1.0-uv.y;gl_FragColor=texture2D(hl_images[0],uv);\n"+
					"}\n";

	int savedIndex = -1;

	/**
	 * Blur vertex shader: it passes the centre coordinate plus four diagonal offsets scaled by
	 * interval, two near ones at 1.407333 times interval and two far ones at 3.294215 times
	 * interval. When isLast is 1 it also enlarges the quad positions by 1.1.
	 */
	String blurVertexSource =
			"varying vec2 blurCoordinates[5];\n"+
					"uniform int isLast;\n"+
					"uniform float interval;\n"+
					"void main()\n"+
					"{\n"+
					"if(isLast==1)\n"+
					"gl_Position = vec4(hlv_position.xyz*1.1,1.0);\n"+
					"else\n"+
					"gl_Position = vec4(hlv_position.xyz,1.0);\n"+
					"hlf_texcoord=hlv_texcoord;\n"+
					"vec2 inputTextureCoordinate=hlv_texcoord;\n"+
					"float f=interval;\n"+
					"blurCoordinates[0] = inputTextureCoordinate.xy;\n"+
					"blurCoordinates[1] = inputTextureCoordinate.xy + vec2(f,f) * 1.407333;\n"+
					"blurCoordinates[2] = inputTextureCoordinate.xy + vec2(-f,f) * 1.407333;\n"+
					"blurCoordinates[3] = inputTextureCoordinate.xy + vec2(-f,-f) * 3.294215;\n"+
					"blurCoordinates[4] = inputTextureCoordinate.xy + vec2(f,-f) * 3.294215;\n"+
					"}\n";

	/**
	 * The five weights add up to 1.0 (0.204164 + 2 × 0.304005 + 2 × 0.093913), so a pass with
	 * brightness 1 keeps overall intensity; brightness scales rgb only and alpha keeps the plain
	 * weighted sum.
	 */
	String blurFragmentSource =
			"varying vec2 blurCoordinates[5];\n"+
					"uniform float brightness;\n"+
					"void main()\n"+
					"{\n"+
					" vec4 sum = vec4(0.0,0.0,0.0,0.0);\n"+
					"sum += texture2D(hl_images[0], blurCoordinates[0]) * 0.204164;\n"+
					"sum += texture2D(hl_images[0], blurCoordinates[1]) * 0.304005;\n"+
					"sum += texture2D(hl_images[0], blurCoordinates[2]) * 0.304005;\n"+
					"sum += texture2D(hl_images[0], blurCoordinates[3]) * 0.093913;\n"+
					"sum += texture2D(hl_images[0], blurCoordinates[4]) * 0.093913;\n"+
					"gl_FragColor.rgb = brightness*sum.rgb;\n"+
					"gl_FragColor.a = sum.a;\n"+
					"}\n";

	/**
	 * Per instance, not static: both constructors build a new one.
	 */
	ShaderProgram blurProgram;

	/**
	 * Applies matrix to the position and passes texcoords unchanged; normalizeImage uses it for
	 * the still-image background.
	 */
	String simpleVertexSource =
			"uniform mat4 matrix;\n"+
					"void main()\n"+
					"{\n"+
					"vec4 pos=vec4(hlv_position.xyz,1.0);\n"+
					"pos=matrix*pos;\n"+
					"gl_Position = pos;\n"+
					"hlf_texcoord=vec2(hlv_texcoord.x,hlv_texcoord.y);\n"+
					"}\n";

	ShaderProgram simpleProgram;

	/**
	 * Builds a frame with no GL texture yet (id -1); a texture appears only through
	 * onCreateObject, which updateFromBitmap calls when needed. This constructor also creates the
	 * shared programs that the video and scale paths rely on.
	 */
	public FxFrame ()
	{
		textureId = -1;
		bitmap = null;
		valid = true;
		reuseTexture = false;
		textureReady = false;
		width = 0;
		height = 0;
		rotation = 0;
		keepAspect = true;
		normalized = false;
		flipped = false;
		pixelBuffer = null;

		// One quad is reused by every pass of this frame; the ±1 corners in computeFitScale and
		// computeFillScale are the same extents the shaders scale.
		quad = new GlMesh(2.0f, 2.0f);
		linkedFrame = null;

		scaleFactor = 1.0f;

		blurProgram = new ShaderProgram(blurVertexSource, blurFragmentSource);
		simpleProgram = new ShaderProgram(simpleVertexSource,"");

		// When enabled, reallocBuffer sizes the pixel buffer for 128×128; with pixelFormat 1 that
		// is 128·128·2 + 128 = 32896 bytes, and a 128×128 RGB_565 bitmap is created.
		if(FxConfig.allocateInitialBitmap==true)
		{
			width = 128;
			height = 128;
			reallocBuffer();

			if(bitmap!=null&&!bitmap.isRecycled())
			{
				bitmap.recycle();
				bitmap = null;
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		}

		// Registers with FxRegistry; the texture-id constructor below does not.
		FxRegistry.register(this);

		// Built once for all frames; later frames reuse the same program.
		if (texProgram == null) {
			texProgram = new ShaderProgram(vertexSource, fragmentSource);
		}

		currentProgram = texProgram;

		// Video vertex shader: texcoords, with u mirrored when flipH is 1, are transformed by
		// video_matrix, and positions take the same path as vertexSource with matrix_4_scale. With
		// isBackgnd set, the position is recomputed from the raw quad, rotated, and y is divided
		// by (aspect_width/aspect_height)·bound_scale.
		if(videoProgram==null)
		{
			videoProgram = new ShaderProgram(
					"uniform mat4 matrix_4_scale;\n"+
							"uniform int flipH;\n"+
							"uniform mat4 video_matrix; uniform int isBackgnd;\n"+
							"uniform float aspect_width;\n"+
							"uniform float aspect_height;\n"+
							"uniform float rot;\n"+
							"uniform float bound_scale;\n"+
							"vec2 rotate(vec2 pos,float r){\n"+
							"vec2 tuv=vec2(0,0);\n"+
							"float cs=cos(r);\n"+
							"float si=sin(r);\n"+
							"tuv.x=pos.x*cs-pos.y*si;\n"+
							"tuv.y=pos.x*si+pos.y*cs;\n"+
							"return tuv;\n"+
							"}\n"+
							"void main(){\n"+
							"float uvx=hlv_texcoord.x;\n"+
							"float uvy=hlv_texcoord.y;\n"+
							"if(flipH==1)uvx=1.0-uvx;\n"+
							"vec4 uv=vec4(uvx,uvy,0,1);\n"+
							"uv=video_matrix*uv;hlf_texcoord=uv.xy;\n"+
							"vec4 pos=vec4(hlv_position.xyz,1);\n"+
							"pos = matrix_4_scale * pos;\n"+
							"pos.x*=aspect_width;\n"+
							"pos.y*=aspect_height;\n"+
							"vec2 rxy=rotate(pos.xy,rot);\n"+
							"rxy.x/=hl_target_size.x;\n"+
							"rxy.y/=hl_target_size.y;\n"+
							"rxy*=bound_scale;\n"+
							"if(isBackgnd!=0){\n"+
							"pos=vec4(hlv_position.xyz,1);\n"+
							"rxy=rotate(pos.xy,rot);\n"+
							"float tmpF=aspect_width/aspect_height;\n"+
							"rxy.y/=(tmpF*bound_scale);\n"+
							"}\n"+
							"gl_Position=vec4(rxy.x,rxy.y,pos.z,1);\n"+
							"}\n", "");
		}
		// Runs on every construction, not only when the program was just created, so the fragment
		// source is set again each time. The fragment samples sTexture1 as samplerExternalOES and
		// does not flip v, leaving orientation to video_matrix.
		videoProgram.setFragmentSource(
				"#version 100\n"+
						"#extension GL_OES_EGL_image_external : require\n"+
						"precision mediump float;\n"+
						"varying vec2 hlf_texcoord;\n"+
						"uniform samplerExternalOES sTexture1;\n"+
						"uniform mat4 texture_matrix;\n"+
						"uniform float brightness;\n"+
						"void main() {\n"+
						"vec2 uv=vec2(hlf_texcoord.x,hlf_texcoord.y);\n"+
						"vec4 texColor = vec4(0.0, 0.0, 0.0, 1.0);\n"+
						"texColor=texture2D(sTexture1, uv);\n"+
						"if(brightness != 1.0){\n"+
						"texColor.rgb=texColor.rgb*brightness;\n"+
						"}\n"+
						"gl_FragColor=texColor;\n"+
						"}\n");
		// Both scale programs must exist before updateFromSubBitmap, updateFromRawBuffer or
		// drawWithMatrix run.
		initScaleProgram();
		initScaleVideoProgram();


	} // public FxFrame ()

	/**
	 * The vertex shader multiplies the quad's xy by scale before matrix, so 1.1 draws the image
	 * 10% larger about the model origin; z is multiplied by 0.001. The fragment samples without
	 * flipping v, unlike fragmentSource.
	 */
	private void initScaleProgram() {
		if(scaleProgram==null)
		{
			scaleProgram = new ShaderProgram(
					"uniform float scale;\n"+
							"uniform mat4 matrix;\n"+
							"void main(){\n"+
							"vec4 pos=vec4(hlv_position.xyz,1);\n"+
							"pos.xy = scale * pos.xy;\n"+
							"pos.z*=0.001;\n"+
							"vec4 p=matrix*pos;\n"+
							"gl_Position=p;\n"+
							"hlf_texcoord=hlv_texcoord;\n"+
							"}\n",

					"uniform float brightness;\n"+
							"void main() {\n"+
							"vec2 uv=hlf_texcoord;\n"+
							"vec4 texColor = vec4(0.0, 0.0, 0.0, 0.0);\n"+
							"texColor = texture2D(hl_images[0], uv);\n"+
							"if(brightness != 1.0){\n"+
							"texColor.rgb = texColor.rgb*brightness;\n"+
							"}\n"+
							"gl_FragColor = texColor;\n"+
							"}\n");
		}
	}

	/** 存储成功的格式组合 */
	public static void saveFormat(Context context,int readFormat,int readType,int pixelFormat) {
		// Stored under "openglcheck" with check_flag set; restoreFormat reads the same keys, and
		// commit writes synchronously.
		SharedPreferences prefs = context.getSharedPreferences("openglcheck",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("check_flag", true);
		editor.putInt("check_read_format", readFormat);
		editor.putInt("check_read_type", readType);
		editor.putInt("check_pixel_format", pixelFormat);
		editor.commit();
	}

	/**
	 * The vertex shader flips v (1 - y) before applying video_matrix, unlike videoProgram, then
	 * scales xy by scale before matrix; the fragment source is reset on every call as in the
	 * constructor.
	 */
	private void initScaleVideoProgram() {
		if(scaleVideoProgram==null)
		{
			scaleVideoProgram = new ShaderProgram(
					"uniform float scale;\n"+
							"uniform mat4 matrix;\n"+
							"uniform mat4 video_matrix; void main(){\n"+
							"vec4  uv=vec4(hlv_texcoord.x,1.0-hlv_texcoord.y,0.0,1.0);\n"+
							"uv=video_matrix*uv;vec4 pos=vec4(hlv_position.xyz,1.0);\n"+
							"pos.xy = scale * pos.xy;\n"+
							"vec4 tpos=matrix*pos;gl_Position=tpos;\n"+
							"hlf_texcoord=uv.xy;\n"+
							"}\n",
					"");
		}

		scaleVideoProgram.setFragmentSource(
				"#version 100\n"+
						"#extension GL_OES_EGL_image_external : require\n"+
						"precision mediump float;\n"+
						"varying vec2 hlf_texcoord;\n"+
						"uniform samplerExternalOES sTexture1;\n"+
						"uniform mat4 texture_matrix;\n"+
						"uniform float brightness;\n"+
						"void main() {\n"+
						"vec2 uv=vec2(hlf_texcoord.x,hlf_texcoord.y);\n"+
						"vec4 texColor = vec4(0.0, 0.0, 0.0, 0.0);\n"+
						"texColor = texture2D(sTexture1, uv);\n"+
						"if(brightness != 1.0){\n"+
						"texColor.rgb=texColor.rgb*brightness;\n"+
						"}\n"+
						"gl_FragColor = texColor;\n"+
						"}\n");
	}

	/**
	 * Wraps a texture id created elsewhere, so the frame is ready at once; it neither allocates a
	 * bitmap nor registers. It creates none of videoProgram, scaleProgram or scaleVideoProgram, so
	 * paths that use them rely on a default-constructed frame having run first.
	 */
	public FxFrame (int t)
	{
		textureId = -1;
		bitmap = null;
		valid = true;
		reuseTexture = false;
		textureReady = false;
		width = 0;
		height = 0;
		rotation = 0;
		keepAspect = true;
		normalized = false;
		flipped = false;
		pixelBuffer = null;

		quad = new GlMesh(2.0f, 2.0f);
		linkedFrame = null;

		scaleFactor = 1.0f;

		blurProgram = new ShaderProgram(blurVertexSource, blurFragmentSource);
		simpleProgram = new ShaderProgram(simpleVertexSource,"");

		reuseTexture = true;
		textureId = t;
		textureReady = true;
		// copyProgram shares vertexSource but is built with an empty fragment source.
		if (copyProgram == null)
			copyProgram = new ShaderProgram(vertexSource, "");

		currentProgram = copyProgram;
	}

	/** 读取最后成功的格式组合，并保存到FxFrame静态变量中 */
	public static boolean restoreFormat(Context context) {
		// Returns false when no probe was ever saved, leaving the statics untouched; checkFormat
		// then runs its timing.
		SharedPreferences prefs = context.getSharedPreferences("openglcheck",Context.MODE_PRIVATE);
		boolean checkFlag = prefs.getBoolean("check_flag", false);
		if (checkFlag) {
			readFormat = prefs.getInt("check_read_format",GLES20.GL_RGB);
			readType = prefs.getInt("check_read_type",GLES20.GL_UNSIGNED_SHORT_5_6_5);
			pixelFormat = prefs.getInt("check_pixel_format", 1);
		}
		return checkFlag;
	}

	/**
	 * The first call takes two targets, each popped from targetPool or newly created; only new
	 * ones get initialize(). Every call resizes both to w×h, resets targetIndex to 0 and leaves
	 * targets[0] applied for the caller's next draw, which callers end with targets[0].unbind().
	 */
	void allocateTargets(int w,int h)
	{
		if (targets == null)
		{
			Logger.logInfo("FxFrame", "target==null, target create index:"+ (++targetCount));
			targets = new RenderTarget[2];
			if (targetPool.size() > 0)
				targets[0] = targetPool.pop();
			else
			{
				targets[0] = new RenderTarget();
				targets[0].initialize();
			}
			if (targetPool.size() > 0)
				targets[1] = targetPool.pop();
			else
			{
				targets[1] = new RenderTarget();
				targets[1].initialize();
			}
		}
		Logger.logInfo("FxFrame", "RenderTargetInit setSize2 w = "+w+"h = "+h);
		// Resizing happens on every call, even with an unchanged size, so pooled targets take this
		// frame's viewport size.
		targets[0].resize(w,h);
		targets[1].resize(w,h);
		targetIndex = 0;
		targets[targetIndex].applyViewport(false);
	}


	/**
	 * Four ping-pong passes. With targetIndex 0 on entry, the passes write to 1, 0, 1, 0 and read
	 * from 0, 1, 0, 1, so the result ends in targets[0] and targetIndex is 0 again. The last pass
	 * is not unbound, which lets the caller's foreground draw land on the blurred background.
	 */
	void applyBlur(int w,int h)
	{
		float scale = 3.0f/(w+h);
		// Simplifies to 3/1024 ≈ 0.00293 texcoord units whatever the size; when w + h is 0 it
		// becomes 0 × Infinity = NaN.
		float interval = ((w+h)/1024.0f)*(3.0f/(w+h));
		for (int i=0;i<4;i++)
		{
			targetIndex = (targetIndex+1)%2;
			int sourceIndex = (targetIndex+1)%2;
			int last = targetIndex;
			targets[last].applyViewport(false);
			blurProgram.activate();
			blurProgram.bindTextureId(0,targets[sourceIndex].getTexture());
			// Passes 0–2 only blur; the last pass also dims rgb to 0.4 and sets isLast, which
			// enlarges the quad by 1.1.
			if (i<3)
			{
				blurProgram.setIntUniform("isLast",0);
				blurProgram.setFloatUniform("brightness", 1.0f);
				blurProgram.setFloatUniform("interval",interval);
			}
			else
			{
				blurProgram.setIntUniform("isLast",1);
				blurProgram.setFloatUniform("brightness",0.4f);
				blurProgram.setFloatUniform("interval",interval);
			}
			quad.draw();
			blurProgram.deactivate();
			// The final pass leaves targets[0] applied; see above.
			if (i<3)
				targets[last].unbind();
		}
	}

	/** Times RGB888 against RGB565 texture uploads and returns the chosen mode */
	public int chooseTextureFormat() {
		// Returns 0 or 1; these match the OpenGLEnvVariables.textureFormat branches in
		// updateFromBuffer and updateFromRawBuffer, where 0 uploads 5_6_5 and any other value
		// uploads 8-bit RGB. It uploads into this frame's textureId, so a texture must already
		// exist.
		int result = 0;

		// 清屏
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				|GLES20.GL_DEPTH_BUFFER_BIT);

		// 256·256·4 bytes covers both timed uploads: 196608 bytes for 8-bit RGB and 131072 for
		// 5_6_5.
		ByteBuffer pH = ByteBuffer.allocateDirect(
				256*256*4).order(java.nio.ByteOrder.nativeOrder());

		int screenWidth = VideoEditorApplication.screenWidth;
		int screenHeight = VideoEditorApplication.screenHeight;
		long colorTime888 = 0,colorTime565=0;
		long startTime888,startTime565;

		Logger.logInfo("","screenWidth = "+screenWidth+
				"screenHeight = "+screenHeight);

		// Screens under 1280×720 pixels skip the timing and get 0.
		if(screenWidth*screenHeight<1280*720)
		{
			return 0;
		}

		pH.position(0);
		startTime888 = System.currentTimeMillis();
		// Sixteen uploads are timed as one batch; glGetError is read once afterwards and reports
		// the first error raised by any of them.
		for (int i = 0; i < 16; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			GLES20.glTexImage2D(
					GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 256, 256, 0,
					GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, pH);
		}
		colorTime888 += System.currentTimeMillis() - startTime888;

		Logger.logInfo("FxFrame", "RGB888_MODE glTexImage2D time = "
				+ colorTime888);

		int status888	= GLES20.glGetError();
		if (status888 == GLES20.GL_NO_ERROR) {
			Logger.logInfo("FxFrame", "glTexImage2D Modify to:RGB888 okay");
		}
		else
		{
			// A failed format gets a 1,000,000 ms penalty so the ratio pushes the choice away from
			// it.
			colorTime888 = 1000000;
		}

		pH.position(0);
		startTime565 = System.currentTimeMillis();
		for (int i = 0; i < 16; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			GLES20.glTexImage2D(
					GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 256, 256, 0,
					GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, pH);
		}
		colorTime565 += System.currentTimeMillis() - startTime565;

		Logger.logInfo("FxFrame", "RGB565_MODE glTexImage2D time = "
				+ colorTime565);
		int status565	= GLES20.glGetError();
		if (status565 == GLES20.GL_NO_ERROR) {
			Logger.logInfo("FxFrame", "glTexImage2D Modify to:RGB565 okay");
		}
		else
		{
			colorTime565 = 1000000;
		}

		// The 0.0001 keeps the divisor above zero when the 565 batch takes 0 ms.
		float colorTime = (colorTime888+0.f)/(colorTime565 + 0.0001f);

		Logger.logInfo("FxFrame", "glTexImage2D start888:start565 ratio = "
				+ colorTime);

		String str888	= "rgb888:rgb565 ratio = "+String.valueOf(colorTime);

		// Picks 0 only when 888 is at least three times slower and took 10 ms or more. Example: 40
		// ms versus 10 ms gives a ratio of 4.0 and returns 0, while 8 ms versus 2 ms returns 1
		// because 8 < 10. If both formats fail, the ratio is about 1.0 and the result is 1.
		if(!(colorTime < 3.0f) &&colorTime888>=10)
		{
			result = 0;
		}
		else
		{
			result = 1;
		}

		return result;
	}

	/**
	 * Needs a current GL context: it reads back from whatever framebuffer is bound. It runs the
	 * timing only when restoreFormat finds no saved result.
	 */
	public static void checkFormat() {
		SystemRuntimeInfo.logMemoryInfo("FxFrame CheckFormat before:");

		if (!restoreFormat(VideoEditorApplication.getInstance().getApplicationContext())) {
			GLES20.glClearColor(clearR, clearG, clearB, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);

			// Starting at 10000 ms, a format is accepted only if its ten reads finish faster and
			// raise no GL error.
			long best = 10000;
			ByteBuffer pH = ByteBuffer.allocateDirect(256 * 256 * 4).order(
					ByteOrder.nativeOrder());

			long start;
			int max = 10;
			long v;
			int err;

			// 读取RGB565
			pH.position(0);
			start = System.currentTimeMillis();
			for (int i = 0; i < max; i++)
				GLES20.glReadPixels(0, 0, 256, 256, GLES20.GL_RGB,
						GLES20.GL_UNSIGNED_SHORT_5_6_5, pH);
			v = System.currentTimeMillis() - start;
			err = GLES20.glGetError();
			// 565 wins whenever it succeeds under 10 s, and best becomes its time.
			if (v < best && err == GLES20.GL_NO_ERROR) {
				readFormat = GLES20.GL_RGB;
				readType = GLES20.GL_UNSIGNED_SHORT_5_6_5;
				pixelFormat = 1;
				Logger.logInfo("FxFrame", "Modify to:RGB565");
				best = v;
			}

			// 读取RGBA8888
			pH.position(0);
			start = System.currentTimeMillis();
			for (int i = 0; i < max; i++)
				GLES20.glReadPixels(0, 0, 256, 256, GLES20.GL_RGBA,
						GLES20.GL_UNSIGNED_BYTE, pH);
			v = System.currentTimeMillis() - start;
			err = GLES20.glGetError();
			// RGBA8888 replaces 565 only when it is strictly faster than 565's time (or than 10 s
			// if 565 failed); best is not updated afterwards.
			if (v < best && err == GLES20.GL_NO_ERROR) {
				readFormat = GLES20.GL_RGBA;
				readType = GLES20.GL_UNSIGNED_BYTE;
				pixelFormat = 2;
				Logger.logInfo("FxFrame", "Modify to:RGBA8888");
			}

			// The statics are saved whatever the outcome, so later launches restore them and skip
			// the timing.
			saveFormat(VideoEditorApplication.getInstance()
					.getApplicationContext(), readFormat, readType,
					pixelFormat);
		}

		SystemRuntimeInfo.logMemoryInfo("FxFrame CheckFormat after:");
	}

	public void setRotation(float r)
	{
		Logger.logInfo("FxFrame", "FxFrame setRotation:"+r);
		// Java's float remainder keeps the sign: 450 becomes 90 and -90 stays -90; later rotation
		// % 180 != 0 tests treat 90, -90 and 270 alike as swapping width and height.
		rotation = r%360;
	}

	/** Set frame's parent frame */
	public void setParentFrame(FxFrame f)
	{
		parentFrame = f;
	}

	/** Return texture's id */
	public int getTextureId()
	{
		// After allocateTargets the rendered result lives in the current target, so callers get
		// that texture instead of the uploaded one.
		if (targets!=null)
			return targets[targetIndex].getTexture();
		else
			return this.textureId;
	}

	/** Update as known resolution frame  */
	public boolean updateFromBitmap(Bitmap b , boolean n)
	{
		Logger.logInfo("FxFrame", "updateFromBitmap id:"+textureId);
		// A texture id of -1, or one lost with its context, is not a texture, so a new one is made
		// first.
		if (!GLES20.glIsTexture(textureId))
		{
			onCreateObject();
		}
		// Checked after texture creation, so a null bitmap still triggers onCreateObject before
		// returning false.
		if (textureId<0||b==null) return false;

		GLES20.glEnable(GLES20.GL_BLEND);

		// Set content as needed normalized
		normalized = false;
		bitmap = b;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

		uploadBitmap();
		width = b.getWidth();
		height = b.getHeight();
		// Sets needsCrop from the bitmap size and current rotation before normalizeImage reads it.
		setClipSize(width, height, rotation);

		// Drawing into the targets happens only on request; updateFromSubBitmap passes false and
		// draws itself.
		if (n)
			normalizeImage();

		GLES20.glDisable(GLES20.GL_BLEND);
		return true;
	} // public boolean updateFromBitmap(Bitmap b)

	/** 清空targets */
	public void drawTargets(){
		// The screen is cleared and then copied into this frame's texture. copyFromScreen records
		// 4×4 as width and height but copies the full viewport.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		copyFromScreen(4, 4);
		if(targets != null){
			int vw = OpenGLEnvVariables.viewportWidth;
			int vh = OpenGLEnvVariables.viewportHeight;

			if(targets[0] != null) {
				targets[0].applyViewport(false);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
						| GLES20.GL_DEPTH_BUFFER_BIT);
				targets[0].unbind();
			}
			if(targets[1] != null) {
				targets[1].applyViewport(false);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
						| GLES20.GL_DEPTH_BUFFER_BIT);
				targets[1].unbind();
			}
			// Restore viewport
			GLES20.glViewport(0, 0, vw, vh);
			// Re-queries the viewport so OpenGLEnvVariables matches the restored values.
			OpenGLEnvVariables.queryViewport();
		}

	}


	/** Update as pre allocate frame, and content in iBuffer form iDecoder */
	public boolean updateFromBuffer(int w, int h, ByteBuffer b)
	{
		// width and height are stored even when the method then returns false for a missing
		// texture.
		Logger.logInfo("FxFrame", "updateFromBuffer id: "+textureId+"width = "+w+"height = "+h);
		this.width = w;
		this.height = h;
		// No texture is created here, unlike updateFromBitmap, so onCreateObject must have run.
		if (textureId>=0)
		{
			// Set content as needed normalized
			normalized = false;
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			// b must hold at least w·h·2 bytes in 565 mode or w·h·3 bytes in 8-bit mode.
			if(OpenGLEnvVariables.textureFormat == 0 ){
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, w, h, 0,
						GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, b);
			}
			else{
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, w, h, 0,
						GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE,b);
			}
			// Always normalizes: it sets needsCrop, then renders into targets[0].
			setClipSize(w, h, rotation);
			scaleFactor=0.5f;
			// Normalized image now
			normalizeImage();

			return true;
		}

		return false;
	} // public boolean updateFromBuffer(int w, int h, ByteBuffer b)

	/** Draws a bitmap into the given rectangle of the render target, over a blurred background when needed */
	public boolean updateFromSubBitmap(Bitmap b,int dstX,int dstY ,int dstWidth,int dstHeight){
		// Leaves the composed result in targets[0] at viewport size. b must not be null, because
		// its size is read before updateFromBitmap's check.
		if(textureId<0)  return false;

		int viewport_width = OpenGLEnvVariables.viewportWidth;
		int viewport_height = OpenGLEnvVariables.viewportHeight;
		float w = b.getWidth();
		float h = b.getHeight();
		GLES20.glEnable(GLES20.GL_BLEND);
		sizeVec[0] = w;
		sizeVec[1] = h;
		sizeVec[2] = 0.0f;
		sizeVec[3] = 0.0f;


		// needsCrop here decides whether the blurred, enlarged background is drawn first.
		setClipSize((int)w,(int)h,rotation);
		// Targets are sized to the viewport, not to the destination rectangle.
		allocateTargets(viewport_width, viewport_height);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if(FxConfig.blurBackground) {
			// Background pass: the bitmap is drawn into the rectangle at ps × 1.1, where ps is the
			// larger of the dst/clip ratios so the image covers the rectangle, then blurred by
			// applyBlur.
			if (needsCrop) {
				baseSize = Math.min(OpenGLEnvVariables.viewportWidth, OpenGLEnvVariables.viewportHeight);
				// 带放大的背景
				Matrix.setIdentityM(modelMatrix, 0);
				Matrix.rotateM(modelMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
				Matrix.multiplyMV(rotatedSize, 0, modelMatrix, 0, sizeVec, 0);
				float clipWidth = Math.abs(rotatedSize[0]);
				float clipHeight = Math.abs(rotatedSize[1]);
				Matrix.setIdentityM(projMatrix, 0);
				Matrix.setIdentityM(modelMatrix, 0);
				// Rotating (w, h) as a vector gives the displayed extents; at 90° a 1920×1080
				// bitmap yields clipWidth ≈ 1080 and clipHeight ≈ 1920. A size within 4 units of
				// the rectangle snaps to the clip size.
				float showWidth = Math.abs(clipWidth - dstWidth) < 4.0f ? clipWidth : dstWidth;
				float showHeight = Math.abs(clipHeight - dstHeight) < 4.0f ? clipHeight : dstHeight;
				// When either side is within 2% of the rectangle, the quad is enlarged by 2% so no
				// sliver of background shows at the edges.
				float widthErr = Math.abs(clipWidth - dstWidth) / dstWidth;
				float heightErr = Math.abs(clipHeight - dstHeight) / dstHeight;
				if (widthErr < 0.02 || heightErr < 0.02)
					Matrix.scaleM(modelMatrix, 0, 1.02f, 1.02f, 1.0f);
				// Bottom is larger than top, so y grows downward. The window is inset 4 units on
				// each side: a 1280×720 clip in a 1280×720 rectangle at the origin maps x 4..1276
				// and y 716..4 to the target, trimming a 4-unit border.
				Matrix.orthoM(projMatrix, 0, dstX + 4, showWidth + dstX - 4, showHeight + dstY - 4, 4 + dstY, -1000.0f, 1000.0f);
				// Applied to vertices in reverse order: the ±1 quad is rotated by -rotation,
				// scaled to half the clip size, then moved so it spans 0..clipWidth by
				// 0..clipHeight.
				Matrix.translateM(modelMatrix, 0, 0.5f * clipWidth, 0.5f * clipHeight, 0.0f);
				Matrix.scaleM(modelMatrix, 0, 0.5f * clipWidth, 0.5f * clipHeight, 1.0f);
				Matrix.rotateM(modelMatrix, 0, -rotation, 0.0f, 0.0f, 1.0f);
				updateFromBitmap(b,false);
				GLES20.glEnable(GLES20.GL_BLEND);
				Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);
				scaleProgram.activate();
				Matrix.setIdentityM(texMatrix, 0);
				// For a 1080×1920 clip in a 1920×1080 rectangle, ps = max(1.78, 0.56) = 1.78, then
				// 1.1 times that, so the background overfills.
				float ps = Math.max(dstWidth * 1.0f / clipWidth, dstHeight * 1.0f / clipHeight);
				scaleProgram.setFloatUniform("scale", ps * 1.1f);
				scaleProgram.bindTextureId(0, textureId);
				scaleProgram.setMatrixUniform("matrix", mvpMatrix);
				Logger.logInfo("FxFrame", "updateFromSubBitmap rotation = " + rotation);
				scaleProgram.setFloatUniform("brightness", 1.0f);
				quad.draw();
				scaleProgram.deactivate();
				targets[0].unbind();
				// targets[0] is left applied after the blur, so the foreground below draws on top
				// of it.
				applyBlur(viewport_width, viewport_height);
			}

		}


		// Foreground pass: same geometry at scale 1.0, drawn whether or not a background was made.
		Matrix.setIdentityM(modelMatrix, 0);  // initialize to identity matrix
		Matrix.rotateM(modelMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
		Matrix.multiplyMV(rotatedSize, 0, modelMatrix, 0, sizeVec, 0);
		float clipWidth = Math.abs(rotatedSize[0]);
		float clipHeight = Math.abs(rotatedSize[1]);
		Matrix.setIdentityM(projMatrix, 0);
		Matrix.setIdentityM(modelMatrix, 0);

		float showWidth = Math.abs(clipWidth - dstWidth) < 4.0f ? clipWidth : dstWidth;
		float showHeight = Math.abs(clipHeight - dstHeight) < 4.0f ? clipHeight : dstHeight;
		float widthErr = Math.abs(clipWidth - dstWidth)  / (float) dstWidth;
		float heightErr = Math.abs(clipHeight - dstHeight)  / (float) dstHeight;
		if (widthErr < 0.02 || heightErr < 0.02)
			Matrix.scaleM(modelMatrix, 0, 1.02f, 1.02f, 1.0f);
		Matrix.orthoM(projMatrix, 0,dstX + 4, showWidth + dstX - 4, showHeight + dstY - 4, 4 + dstY, -1000.0f,  1000.0f);

		Matrix.translateM(modelMatrix, 0, 0.5f * clipWidth, 0.5f * clipHeight, 0.f);
		Matrix.scaleM(modelMatrix, 0, 0.5f * clipWidth, 0.5f * clipHeight, 1.0f);
		Matrix.rotateM(modelMatrix, 0, -rotation, 0.0f, 0.0f, 1.0f);

		// Uploads the bitmap again and recomputes needsCrop; with false it does not normalize.
		updateFromBitmap(b,false);


		GLES20.glEnable(GLES20.GL_BLEND);
		Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);
		scaleProgram.activate();
		Matrix.setIdentityM(texMatrix, 0);
		scaleProgram.setFloatUniform("scale",  1.0f);
		scaleProgram.setFloatUniform("brightness",  1.0f);
		scaleProgram.bindTextureId(0, textureId);
		scaleProgram.setMatrixUniform("matrix", mvpMatrix);
		quad.draw();
		scaleProgram.deactivate();
		GLES20.glDisable(GLES20.GL_BLEND);

		// Ends the foreground draw into targets[0] and restores the full viewport for later screen
		// drawing.
		targets[0].unbind();
		GLES20.glViewport(0, 0, viewport_width, viewport_height);
		OpenGLEnvVariables.queryViewport();
		if(FxRenderer.isRenderingOutput()){
			if(FxConfig.outputCheck){

			}
		}

		return true;

	}

	/**
	 * Draws the external video texture of source, with vM as the texcoord transform, into the
	 * given rectangle. With useRenderTarget it draws into targets[0]; otherwise it draws into the
	 * current framebuffer and copies that into this frame's texture.
	 */
	public void drawWithMatrix(FxFrame source, float[] vM, int videoWidth, int videoHeight, int offsetX, int offsetY, int dstWidth, int dstHeight){
		int viewportWidth = OpenGLEnvVariables.viewportWidth;
		int viewport_height = OpenGLEnvVariables.viewportHeight;
		float w =videoWidth;
		float h = videoHeight;
		// needsCrop is computed for rotation 0 here, while the model matrix below still applies
		// -rotation.
		setClipSize(videoWidth,videoHeight,0);
		// A zero video size returns before any target allocation or drawing.
		if (w == 0 || h == 0)  return;
		computeFillScale(w,h,viewportWidth,viewport_height);
		if(FxConfig.useRenderTarget) allocateTargets(viewportWidth, viewport_height);

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		// The blurred background needs render targets, so it is drawn only when both flags are
		// set.
		if (FxConfig.blurBackground && FxConfig.useRenderTarget) {
			if (needsCrop) {
				baseSize = Math.min(OpenGLEnvVariables.viewportWidth, OpenGLEnvVariables.viewportHeight);
				// 带放大的背景
				Matrix.setIdentityM(modelMatrix, 0);
				Matrix.setIdentityM(projMatrix, 0);
				float showWidth = Math.abs(w - dstWidth) < 4.0f ? w : dstWidth;
				float showHeight = Math.abs(h - dstHeight) < 4.0f ? h : dstHeight;
				float widthErr = Math.abs(w - dstWidth) / dstWidth;
				float heightErr = Math.abs(h - dstHeight) / dstHeight;
				if (widthErr < 0.02 || heightErr < 0.02)
					Matrix.scaleM(modelMatrix, 0, 1.02f, 1.02f, 1.0f);
				Matrix.orthoM(projMatrix, 0, offsetX + 4, showWidth + offsetX - 4, showHeight + offsetY - 4, 4 + offsetY, -1000.0f, 1000.0f);
				Matrix.translateM(modelMatrix, 0, 0.5f * w, 0.5f * h, 0.0f);
				Matrix.scaleM(modelMatrix, 0, 0.5f * w, 0.5f * h, 1.0f);
				Matrix.rotateM(modelMatrix, 0, -rotation, 0.0f, 0.0f, 1.0f);
				Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);

				scaleVideoProgram.activate();
				scaleVideoProgram.setMatrixUniform("matrix", mvpMatrix);
				scaleVideoProgram.setMatrixUniform("video_matrix", vM);
				scaleVideoProgram.setFloatUniform("brightness", 1.0f);
				// The background overfills by 1.4 times the covering scale, more than the 1.1 used
				// for still images.
				float ps = Math.max(dstWidth * 1.0f / w, dstHeight * 1.0f / h);
				scaleVideoProgram.setFloatUniform("scale", ps * 1.4f);
				scaleVideoProgram.bindTexture(0, source);
				quad.draw();
				scaleVideoProgram.deactivate();

				targets[0].unbind();

				applyBlur(viewportWidth, viewport_height);
			}
		}

		// Foreground geometry follows the same snapping, 2% enlargement and 4-unit inset as
		// updateFromSubBitmap, using the unrotated video size.
		Matrix.setIdentityM(modelMatrix, 0);  // initialize to identity matrix
		Matrix.setIdentityM(projMatrix, 0);

		float showWidth = Math.abs(w - dstWidth) < 4.0f ? w : dstWidth;
		float showHeight = Math.abs(h - dstHeight) < 4.0f ? h : dstHeight;
		float widthErr = Math.abs(w - dstWidth) / dstWidth;
		float heightErr = Math.abs(h - dstHeight) / dstHeight;
		if (widthErr < 0.02 || heightErr < 0.02)
			Matrix.scaleM(modelMatrix, 0, 1.02f, 1.02f, 1.0f);
		Matrix.orthoM(projMatrix, 0, offsetX + 4, showWidth + offsetX - 4, showHeight + offsetY - 4, 4 + offsetY, -1000.0f, 1000.0f);
		Matrix.translateM(modelMatrix, 0, 0.5f * w, 0.5f * h, 0.0f);
		Matrix.scaleM(modelMatrix, 0, 0.5f * w, 0.5f * h, 1.0f);
		Matrix.rotateM(modelMatrix, 0, -rotation, 0.0f, 0.0f, 1.0f);
		Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);

		scaleVideoProgram.activate();
		scaleVideoProgram.setMatrixUniform("matrix", mvpMatrix);
		scaleVideoProgram.setMatrixUniform("video_matrix", vM);
		scaleVideoProgram.setFloatUniform("brightness", 1.0f);
		Matrix.setIdentityM(texMatrix, 0);
		scaleVideoProgram.setFloatUniform("scale",  1.0f);
		scaleVideoProgram.bindTexture(0, source);
		quad.draw();
		scaleVideoProgram.deactivate();
		// Without render targets the frame was drawn to the screen, so its pixels are copied into
		// this frame's texture.
		if(FxConfig.useRenderTarget){
			targets[0].unbind();
			GLES20.glViewport(0, 0, viewportWidth, viewport_height);
			OpenGLEnvVariables.queryViewport();
		}else{
			copyFromScreen(viewportWidth,viewport_height);
		}

	} //drawWithMatrix

	/** Uploads a raw frame buffer and draws it into the given rectangle of the render target */
	public boolean updateFromRawBuffer(ByteBuffer buffer, int bufWidth, int bufHeight,
									   int dstX, int dstY, int dstWidth, int dstHeight) {
		// Unlike updateFromBitmap, it does not create a texture; onCreateObject must have run.
		if (textureId < 0)
			return false;
		// The upload happens before the zero-size check, so a 0×0 buffer is still sent to GL.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

		if(OpenGLEnvVariables.textureFormat == 0 ){
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, bufWidth, bufHeight, 0,
					GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5,buffer);
		}
		else{
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, bufWidth, bufHeight, 0,
					GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE,buffer);
		}

		int viewport_width = OpenGLEnvVariables.viewportWidth;
		int viewport_height = OpenGLEnvVariables.viewportHeight;

		float w = bufWidth;
		float h = bufHeight;
		if (w == 0 || h == 0)
			return false;

		// The current rotation drives needsCrop, the clip extents and the model rotation.
		float spriteAngle = rotation;

		setClipSize(bufWidth, bufHeight, spriteAngle);
		sizeVec[0] =  w;
		sizeVec[1] =  h;
		sizeVec[2] = 0.0f;
		sizeVec[3] = 0.0f;

		Matrix.setIdentityM(modelMatrix, 0);  // initialize to identity matrix
		Matrix.rotateM(modelMatrix, 0, spriteAngle, 0.0f, 0.0f, 1.0f);
		Matrix.multiplyMV(rotatedSize, 0, modelMatrix, 0, sizeVec, 0);
		float clipWidth1 = Math.abs(rotatedSize[0]);
		float clipHeight1 = Math.abs(rotatedSize[1]);
		// Targets match the viewport; drawing is limited to the rectangle only by the projection.
		allocateTargets(viewport_width, viewport_height);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		if (FxConfig.blurBackground) {
			if (needsCrop) {
				baseSize = Math.min(OpenGLEnvVariables.viewportWidth, OpenGLEnvVariables.viewportHeight);
				Matrix.setIdentityM(modelMatrix, 0);
				Matrix.setIdentityM(projMatrix, 0);
				float showWidth = dstWidth;
				float showHeight = dstHeight;
				if (Math.abs(clipWidth1 - dstWidth) < 4.0f)
					showWidth = clipWidth1;
				if (Math.abs(clipHeight1 - dstHeight) < 4.0f)
					showHeight = clipHeight1;
				float widthErr = Math.abs(clipWidth1 - dstWidth) / (float) dstWidth;
				float heightErr = Math.abs(clipHeight1 - dstHeight) / (float) dstHeight;
				if (widthErr < 0.02 || heightErr < 0.02)
					Matrix.scaleM(modelMatrix, 0, 1.02f, 1.02f, 1.0f);
				Matrix.orthoM(projMatrix, 0, dstX + 4, showWidth + dstX - 4, dstY + showHeight - 4, dstY + 4,	-1000.0f, 1000.0f);
				Matrix.translateM(modelMatrix, 0, 0.5f * clipWidth1, 0.5f * clipHeight1, 0.0f);
				Matrix.scaleM(modelMatrix, 0, 0.5f * clipWidth1, 0.5f * clipHeight1, 1.0f);
				Matrix.rotateM(modelMatrix, 0, -spriteAngle, 0.0f, 0.0f, 1.0f);
				Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);
				// Covering scale for the background; see updateFromSubBitmap for a worked value.
				float ps = Math.max(dstWidth * 1.0f / clipWidth1, dstHeight*1.0f / clipHeight1);
				scaleProgram.activate();
				scaleProgram.setFloatUniform("scale", ps * 1.1f);
				scaleProgram.setMatrixUniform("matrix", mvpMatrix);
				scaleProgram.setFloatUniform("brightness",  1.0f);
				scaleProgram.bindTextureId(0, textureId);
				quad.draw();
				scaleProgram.deactivate();
				targets[0].unbind();
				applyBlur(viewport_width, viewport_height);
			}
		}
		// Foreground draw at scale 1 with the same inset and 2% enlargement as the background
		// pass.
		Matrix.setIdentityM(modelMatrix, 0);  // initialize to identity matrix
		Matrix.setIdentityM(projMatrix, 0);

		float showWidth = dstWidth;
		float showHeight = dstHeight;
		if (Math.abs(clipWidth1 - dstWidth) < 4.0f)
			showWidth = clipWidth1;
		if (Math.abs(clipHeight1 - dstHeight) < 4.0f)
			showHeight = clipHeight1;
		float widthErr = Math.abs(clipWidth1 - dstWidth) / (float) dstWidth;
		float heightErr = Math.abs(clipHeight1 - dstHeight) / (float) dstHeight;
		if (widthErr < 0.02 || heightErr < 0.02)
			Matrix.scaleM(modelMatrix, 0, 1.02f, 1.02f, 1.0f);
		Matrix.orthoM(projMatrix, 0, dstX + 4, showWidth + dstX - 4, dstY + showHeight - 4, dstY + 4,	-1000.0f, 1000.0f);
		Matrix.translateM(modelMatrix, 0, 0.5f * clipWidth1, 0.5f * clipHeight1, 0.0f);
		Matrix.scaleM(modelMatrix, 0, 0.5f * clipWidth1, 0.5f * clipHeight1, 1.0f);
		Matrix.rotateM(modelMatrix, 0, -spriteAngle, 0.0f, 0.0f, 1.0f);
		Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelMatrix, 0);

		scaleProgram.activate();
		scaleProgram.setFloatUniform("brightness",  1.0f);
		scaleProgram.setFloatUniform("scale", 1.0f);
		scaleProgram.setMatrixUniform("matrix", mvpMatrix);
		scaleProgram.bindTextureId(0, textureId);
		quad.draw();
		scaleProgram.deactivate();

		targets[0].unbind();
		GLES20.glViewport(0, 0, viewport_width, viewport_height);
		OpenGLEnvVariables.queryViewport();

		// Marks the texture as not normalized so a later normalizeImage will redraw it.
		normalized = false;

		return true;
	}

	public void setTextureInfo(int tid , int w ,int h)
	{
		// Adopts a texture id created elsewhere; no texture parameters are set here.
		this.textureId = tid;
		this.width = w;
		this.height = h;
		textureReady = true;
	}

	/** Copy current framebuffer to image */
	public void copyFromScreen(int w , int h)
	{
		// w and h are only recorded; the texture is reallocated at full viewport size in 8-bit RGB
		// and filled from the framebuffer's lower-left viewport-sized area.
		this.width = w;
		this.height = h;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
				OpenGLEnvVariables.viewportWidth,OpenGLEnvVariables.viewportHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE,null);
		GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 0, 0,OpenGLEnvVariables.viewportWidth,OpenGLEnvVariables.viewportHeight, 0);

	}

	/**
	 * Draws the external video texture of source through videoProgram: it computes the displayed
	 * size, then draws an optional blurred background, then the fitted foreground with rotation
	 * and flip. Sets normalized so normalizeImage will not redraw over it.
	 */
	public void renderFrame(FxFrame source, float[] videoMatrix, int width, int height)
	{
		this.width  = width;
		this.height = height;
		normalized = true;
		setClipSize(this.width,this.height,rotation);

		// Clear screen
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);
		// Render normalized content
		int vpWidth = OpenGLEnvVariables.viewportWidth;
		int vpHeight = OpenGLEnvVariables.viewportHeight;
		fullWidth = vpWidth;
		fullHeight = vpHeight;

		// Example: a 1920×1080 viewport gives 1.778; a 1280×720 clip has the same aspect, so the
		// branch below scales it to 1920×1080 and cut forces exactly the viewport size.
		float aspect = (float) vpWidth / (float) (vpHeight);

		int ww = this.width;
		int hh = this.height;
		// Any rotation that is not a multiple of 180 swaps width and height, including 45.
		if (rotation % 180 != 0)
		{
			ww = this.height;
			hh = this.width;
		}
		// An aspect within 3% of the viewport's counts as equal, so nearly matching clips take the
		// same branch as exact ones.
		float clipAspect = ww*1.f/hh;
		// 相差比例在3%左右的,就计为一个比例;
		if(Math.abs(aspect-clipAspect)<=(0.03*aspect)){
			clipAspect = aspect;
		}

		float w;
		float h;
		boolean cut;
		// Scales to full height, falling back to full width if that overflows, or the reverse; cut
		// records whether the scaled side lands within 3% of the viewport.
		if (vpWidth >= vpHeight){ // landscape mode
			if (aspect >= clipAspect) {
				h = vpHeight;
				w = ww * ((float) vpHeight / hh);
				cut = Math.abs(w - vpWidth) <= vpWidth * 0.03;
				if (w > vpWidth) {
					h = hh * ((float) vpWidth / ww);
					w = vpWidth;
				}
			} else {
				w = vpWidth;
				h = hh * ((float) vpWidth / ww);
				cut = Math.abs(h - vpHeight) <= vpHeight * 0.03;
				if (h > vpHeight){
					h = vpHeight;
					w = (float) vpHeight / hh * ww;
				}
			}
		} // if (vpWidth >= vpHeight) // landscape mode
		else {  // portrait mode
			if (aspect >= clipAspect) {
				h = vpHeight;
				w = ww * ((float) vpHeight / hh);
				cut = Math.abs(w - vpWidth) <= vpWidth * 0.03;
				if (w > vpWidth) {
					h = hh * ((float) vpWidth / ww);
					w = vpWidth;
				}
			} else {
				w = (float) vpWidth;
				h = (float) vpWidth / ww * hh;
				cut = Math.abs(h - vpHeight) <= vpHeight * 0.03;
				if (h > vpHeight) {
					h = (float) vpHeight;
					w = (float) vpHeight
							/ (float) this.height * ww;
				}
			}
		} // else - portrait mode

		// Within 3%, the picture is stretched to the whole viewport instead of leaving thin bands.
		if (cut) {
			w = vpWidth;
			h = vpHeight;
		}

		// When keepAspect is off, the fitted size is replaced by the frame's own pixel size.
		if (!keepAspect) {
			w = ww;
			h = this.height;
		}

		float apw = w;
		float aph = h;

		// Sizes go back to unrotated order because the shader scales before it rotates.
		if (rotation % 180 != 0 )
		{
			apw = h;
			aph = w;
		}

		// s becomes the foreground bound_scale; s_full is only logged.
		float s = computeFitScale(apw,aph,vpWidth,vpHeight);
		float s_full = computeFillScale(apw,aph,vpWidth,vpHeight);
		Logger.logInfo("FxFrame", "s="+s+"s_full ="+s_full);

		// Set viewport
		if(FxConfig.useRenderTarget) allocateTargets(vpWidth, vpHeight);

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Background pass: isBackgnd makes the shader ignore matrix_4_scale and fill the target,
		// then applyBlur softens it.
		if(FxConfig.blurBackground && needsCrop && FxConfig.useRenderTarget){
			baseSize = OpenGLEnvVariables.viewportWidth;
			viewAspect = OpenGLEnvVariables.viewportHeight*1.0f/OpenGLEnvVariables.viewportWidth;
			Logger.logInfo("FxFrame", "apw = "+apw+"aph ="+aph);
			Logger.logInfo("FxFrame", "w = "+vpWidth+"h ="+vpHeight);
			Logger.logInfo("FxFrame", "after OpenGLEnvVariables.viewport_width = "+OpenGLEnvVariables.viewportWidth+
					"OpenGLEnvVariables.viewport_height = "+OpenGLEnvVariables.viewportHeight);
			videoProgram.activate();
			videoProgram.setFloatUniform("aspect_width", apw);
			videoProgram.setFloatUniform("aspect_height", aph);
			videoProgram.setFloatUniform("rot", toRadians(rotation));
			videoProgram.setFloatUniform("bound_scale", (fullHeight+0.f)/(fullWidth+0.f));
			videoProgram.setMatrixUniform("video_matrix", videoMatrix);
			videoProgram.setIntUniform("isBackgnd",1);
			videoProgram.setFloatUniform("brightness",  1.0f);

			// With baseSize = vpWidth and viewAspect = vpHeight/vpWidth, glW and glH both come to
			// 1, so the ortho matrix keeps x and y and only negates z.
			float glW = 1.0f*vpWidth/baseSize;
			float glH = 1.0f*vpHeight/(baseSize*viewAspect);
			float scale = Math.min(glW , glH);

			// 带放大的背景
			Matrix.setIdentityM(modelMatrix, 0);  // initialize to identity matrix
			Matrix.orthoM(modelMatrix, 0, -glW, glW, -glH, glH, -1.0f, 1.0f);
			videoProgram.setMatrixUniform("matrix_4_scale", modelMatrix);

			videoProgram.bindTexture(0, source);
			if (flipped)
				videoProgram.setIntUniform("flipH", 1);
			else
				videoProgram.setIntUniform("flipH", 0);

			quad.draw();
			videoProgram.deactivate();

			targets[0].unbind();
			applyBlur(vpWidth, vpHeight);
		}

		videoProgram.activate();

		// With targets, the pixel sizes are rescaled by target texture size over viewport size
		// (swapped for rotation), so the shader's division by target size still gives viewport
		// proportions.
		if(FxConfig.useRenderTarget){
			float tw = targets[0].getTexWidth();
			float th = targets[0].getTexHeight();
			if (rotation % 180 != 0 )
			{
				videoProgram.setFloatUniform("aspect_width", th*apw/vpHeight);
				videoProgram.setFloatUniform("aspect_height", tw*aph/vpWidth);
			}else
			{
				videoProgram.setFloatUniform("aspect_width", tw*apw/vpWidth);
				videoProgram.setFloatUniform("aspect_height", th*aph/vpHeight);
			}
		}else{
			videoProgram.setFloatUniform("aspect_width", apw);
			videoProgram.setFloatUniform("aspect_height", aph);
		}


		videoProgram.setFloatUniform("rot", toRadians(rotation));
		// Fit scale from computeFitScale; the background pass used fullHeight/fullWidth instead.
		videoProgram.setFloatUniform("bound_scale", s);
		videoProgram.setMatrixUniform("video_matrix", videoMatrix);
		videoProgram.setIntUniform("isBackgnd",0);
		videoProgram.setFloatUniform("brightness",  1.0f);
		videoProgram.setIntUniform("gaussBlur", 0);

		Matrix.setIdentityM(modelMatrix, 0);
		videoProgram.setMatrixUniform("matrix_4_scale", modelMatrix);
		videoProgram.bindTexture(0, source);
		if (flipped)
			videoProgram.setIntUniform("flipH", 1);
		else
			videoProgram.setIntUniform("flipH", 0);

		quad.draw();

		videoProgram.deactivate();

		// Without targets the result was drawn to the screen, so it is copied into this frame's
		// texture.
		if (FxConfig.useRenderTarget)
		{
			targets[0].unbind();
			GLES20.glViewport(0, 0, vpWidth, vpHeight);
			OpenGLEnvVariables.queryViewport();
		}

		else
		{
			copyFromScreen(vpWidth, vpHeight);
		}

	} // public void renderFrame(int w , int h)

	float toRadians(float degree)
	{
		// For example, 90 becomes 1.5707964 radians.
		return 3.1415927f * degree / 180.0f;
	}

	/** Set pixel buffer for the texture  */
	public void setPixelBuffer(ByteBuffer b)
	{
		// The caller's buffer is kept by reference; clear resets position to 0 and limit to
		// capacity so readPixels can fill it.
		pixelBuffer = b;
		pixelBuffer.clear();
	}

	/** Read pixels into buffer, with given width and height */
	public void readPixels(int w , int h)
	{
		// Reads from the lower-left corner of the bound framebuffer in the probed format; the
		// buffer must hold w·h·2 bytes for RGB565 or w·h·4 for RGBA.
		pixelBuffer.position(0);
		GLES20.glReadPixels(0, 0, w, h, readFormat, readType, pixelBuffer);
	}

	/** Read pixels into buffer, with given width and height */
	public void readPixelsRgb565(int w , int h)
	{
		// Ignores the probed format; the buffer needs w·h·2 bytes.
		pixelBuffer.position(0);
		GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, pixelBuffer);
	}

	/** Return the pixel buffer */
	public ByteBuffer getPixelBuffer()
	{
		return pixelBuffer;
	}

	protected void reallocBuffer()
	{
		// Example: 1280×720 with pixelFormat 2 gives 921600·4 + 128 = 3686528 bytes. Any buffer
		// set through setPixelBuffer is replaced.
		int m = width * height;
		Logger.logInfo("FxFrame", "ReallocBuffer size:"+m+" width:"+width+
				" height:"+height+" pixel_format:"+pixelFormat);

		SystemRuntimeInfo.logMemoryInfo("FxFrame ReallocBuffer before:");

		switch (pixelFormat)
		{
			case 1:	m *= 2; break;
			case 2:	m *= 4; break;
			case 3:	m *= 3; break;
			default:  m *= 2; break;
		}

		// 128 spare bytes beyond the exact pixel size.
		m += 128;  // A little more

		pixelBuffer = null;
		pixelBuffer = ByteBuffer.allocateDirect(m).order(ByteOrder.nativeOrder());
		pixelBuffer.clear();
		pixelBuffer.position(0);

		SystemRuntimeInfo.logMemoryInfo("FxFrame ReallocBuffer after:");
	} // protected void reallocBuffer()

	protected void makeTexture()
	{
		// Up to four attempts, with counter going 4, 3, 2, 1; the loop ends once glGetError
		// reports no error or counter reaches 0.
		int[] textureNames = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

		int counter = 4;
		do
		{
			// Two names are generated each attempt and only the second is kept as textureId.
			GLES20.glGenTextures(2, textureNames, 0);

			textureId = textureNames[1];

			if (counter < 4)
				Logger.logInfo("FxFrame", "bad texture!!!!!!, counter = "+counter);

			counter--;
		}
		while ((GLES20.glGetError() != GLES20.GL_NO_ERROR) && (counter > 0));

		// A second error check decides failure; on failure textureReady keeps its previous value
		// and no parameters are set.
		if (GLES20.glGetError() != GLES20.GL_NO_ERROR)
		{
			Logger.logInfo("FxFrame", "MakeTextureNew error , counter = "+counter);
			return;
		}

		setTextureParams();
		textureReady = true;
	} // protected void makeTexture()

	protected void uploadBitmap()
	{
		// Uploads to whatever texture is bound to GL_TEXTURE_2D, so callers bind textureId first.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	/**
	 * Clamp-to-edge wrapping with linear, non-mipmapped filters, which GLES 2.0 requires for
	 * non-power-of-two sizes such as 1280×720.
	 */
	protected  void setTextureParams()
	{
		// Set new texture parameters
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_LINEAR);
	} // protected  void setTextureParams()

	public void setClipSize(int clipW,int clipH,float rotation)
	{
		// The rotation parameter, not the field, decides the swap. Example with a 1920×1080
		// viewport: a 1080×1920 clip at 0° has aspect 0.5625 < 1.778, so needsCrop is true; at 90°
		// it reads as 1920×1080 and needsCrop is false.
		int clipWidth = clipH;
		int clipHeight = clipW;
		if (rotation % 180 == 0)
		{
			clipWidth = clipW;
			clipHeight = clipH;
		}
		Logger.logInfo("FxFrame", "clipWidth1 = "+clipWidth+"clipHeight1 = "+clipHeight+"rotation ="+rotation);
		float clipAspect = clipWidth*1.f/clipHeight;
		float viewAspect = OpenGLEnvVariables.viewportWidth*1.0f/ OpenGLEnvVariables.viewportHeight;
		Logger.logInfo("FxFrame", " "+clipAspect+"viewAspect = "+viewAspect);
		if(clipAspect < viewAspect ){
			needsCrop = true;
		}else{
			needsCrop = false;
		}
	}

	/** Fits the texture into the render target for the current viewport */
	public void normalizeImage()
	{
		// Runs at most once per upload; the update methods clear normalized to allow a redraw.
		if (normalized) return;
		normalized = true;

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);
		int vpWidth = OpenGLEnvVariables.viewportWidth;
		int vpHeight = OpenGLEnvVariables.viewportHeight;

		Logger.logInfo("FxFrame", "NormalizeImage init rotation = "+rotation+"viewport_width  ="+OpenGLEnvVariables.viewportWidth+"viewport_height ="+OpenGLEnvVariables.viewportHeight);

		fullWidth = vpWidth;
		fullHeight = vpHeight;

		// From here the sizing matches renderFrame: 3% aspect snapping, height- or width-first
		// fitting, and the cut stretch.
		float aspect = 1.0f*vpWidth/vpHeight;
		float clipAspect ;

		int clipWidth = width;
		int clipHeight = height;
		// A rotation that is not a multiple of 180 swaps the clip's width and height.
		if (rotation % 180 != 0)
		{
			clipWidth = height;
			clipHeight = width;
		}

		Logger.logInfo("FxFrame", "after rotation "+rotation+"clipWidth ="+clipWidth+"clipHeight="+clipHeight);
		clipAspect = clipWidth*1.f/clipHeight;
		// Within 3% of the viewport aspect, the clip is treated as exactly matching.
		if(Math.abs(aspect-clipAspect)<=(0.03*aspect)){
			clipAspect = aspect;

		}
		boolean cut;
		float clipShowWidth;
		float clipShowHeight;
		// Landscape and portrait take the same height-first or width-first choice; cut is true
		// when the scaled side is within 3% of the viewport.
		if (vpWidth >= vpHeight) // landscape mode
		{

			if (aspect >= clipAspect)
			{
				clipShowHeight = vpHeight;
				clipShowWidth = clipWidth * ((float) vpHeight / clipHeight);
				cut = Math.abs(clipShowWidth - vpWidth) <= vpWidth * 0.03;
				if (clipShowWidth > vpWidth)
				{
					clipShowHeight = clipHeight * ((float) vpWidth / clipWidth);
					clipShowWidth = vpWidth;
				}
			}
			else
			{
				clipShowWidth = vpWidth;
				clipShowHeight = clipHeight * ((float) vpWidth / clipWidth);
				cut = Math.abs(clipShowHeight - vpHeight) <= vpHeight * 0.03;
				if (clipShowHeight > vpHeight)
				{
					clipShowHeight = vpHeight;
					clipShowWidth = (float) vpHeight / clipHeight * clipWidth;
				}
			}
		} // if (vpWidth >= vpHeight) // landscape mode
		else // portrait mode
		{

			if (aspect >= clipAspect)
			{
				clipShowHeight = vpHeight;
				clipShowWidth = clipWidth * ((float) vpHeight / clipHeight);
				cut = Math.abs(clipShowWidth - vpWidth) <= vpWidth * 0.03;
				if (clipShowWidth > vpWidth)
				{
					clipShowHeight = clipHeight * ((float) vpWidth / clipWidth);
					clipShowWidth = vpWidth;
				}
			}
			else
			{
				clipShowWidth = (float) vpWidth;
				clipShowHeight = (float) vpWidth / clipWidth * clipHeight;
				cut = Math.abs(clipShowHeight - vpHeight) <= vpHeight * 0.03;
				if (clipShowHeight > vpHeight)
				{
					clipShowHeight = vpHeight;
					clipShowWidth = (float) vpHeight / height * clipWidth;
				}
			}
		} // else - portrait mode

		// Stretches to the whole viewport when cut is true.
		if (cut)
		{
			clipShowWidth = vpWidth;
			clipShowHeight = vpHeight;
		}

		if (!keepAspect)
		{
			clipShowWidth = clipWidth;
			clipShowHeight = height;
		}


		// Sizes go back to unrotated order because the shader scales before rotating.
		float apw = clipShowWidth;
		float aph = clipShowHeight;
		if (rotation % 180 != 0 )
		{
			apw = clipShowHeight;
			aph = clipShowWidth;
		}
		// Computed before any drawing; used as the foreground bound_scale.
		float boundScale = computeFitScale(apw,aph,vpWidth,vpHeight);

		// Must come before drawing: the background and foreground both render into targets[0].
		allocateTargets(vpWidth, vpHeight);

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		// 作纯图背景
		if (FxConfig.blurBackground && needsCrop) {
			// Still-image background: simpleProgram draws the texture scaled by ss so it covers
			// the whole viewport, then applyBlur softens it.
			simpleProgram.activate();

			float w = width;
			float h = height;

			if (rotation % 180 != 0)
			{
				w = height;
				h = width;
			}

			Logger.logInfo("FxFrame", "imgWidth =" + w + "imgHeight = " + h);

			// Scale that makes the image cover the whole viewport
			float ss;
			// Example: a 720×1280 image in a 1920×1080 viewport takes the else branch, giving ss =
			// 1920/720 ≈ 2.67; h·ss ≈ 3413 already exceeds 1080, so ss stays.
			if (w > h) {
				ss = (vpHeight + 0.f) / h;

				if (w * ss < vpWidth)
					ss = vpWidth / w;
			} else {
				ss = (vpWidth + 0.f) / w;

				if (h * ss < vpHeight)
					ss = vpHeight / h;
			}

			float hwidth = vpWidth * 0.5f;
			float hheight = 0.5f * vpHeight;
			float hWidth = w * 0.5f * ss;
			float hHeight = h * 0.5f * ss;

			// The projection is centred on the viewport in pixel units. The model scales the ±1
			// quad to half the covered size, rotates it, and flips y.
			Matrix.orthoM(projMatrix, 0, -hwidth, hwidth, -hheight, hheight, -10.0f, 10.0f);
			Matrix.setIdentityM(texMatrix, 0);
			Matrix.scaleM(texMatrix, 0, hWidth, hHeight, 1.0f);
			Matrix.rotateM(texMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
			Matrix.scaleM(texMatrix, 0, 1.0f, -1.0f, 1.0f);
			Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, texMatrix, 0);
			simpleProgram.setMatrixUniform("matrix", mvpMatrix);
			simpleProgram.bindTextureId(0, textureId);
			// Main rendering operation
			quad.draw();
			simpleProgram.deactivate();
			targets[0].unbind();
			applyBlur(vpWidth, vpHeight);
		} // if (FxConfig.blurBackground && needsCrop) { - 纯图背景

		// Foreground: the shader gets pixel sizes rescaled by target size over viewport size, the
		// rotation in radians and the fit scale.
		currentProgram.activate();
		float tw = targets[0].getTexWidth();
		float th = targets[0].getTexHeight();

		Logger.logInfo("FxFrame","targetWidth = "+tw+"targetHeight = "+th+"apw ="+apw+"aph= "+aph+
				"w="+vpWidth+"h="+vpHeight+"rotation="+rotation);
		if (rotation % 180 != 0 )
		{
			currentProgram.setFloatUniform("aspect_width", th*apw/vpHeight);
			currentProgram.setFloatUniform("aspect_height", tw*aph/vpWidth);
		}else
		{
			currentProgram.setFloatUniform("aspect_width", tw*apw/vpWidth);
			currentProgram.setFloatUniform("aspect_height", th*aph/vpHeight);
		}
		currentProgram.setFloatUniform("rot", toRadians(rotation));
		currentProgram.setFloatUniform("bound_scale", boundScale);
		currentProgram.setFloatUniform("brightness",  1.0f);
		Matrix.setIdentityM(modelMatrix, 0);
		currentProgram.setMatrixUniform("matrix", modelMatrix);
		currentProgram.bindTextureId(0,textureId);

		if (flipped)
			currentProgram.setIntUniform("flipH", 1);
		else
			currentProgram.setIntUniform("flipH", 0);
		quad.draw();

		currentProgram.deactivate();

		// Leaves the normalized image in targets[0], which getTextureId now returns.
		targets[0].unbind();


		GLES20.glViewport(0, 0, vpWidth, vpHeight);
		OpenGLEnvVariables.queryViewport();
	} //public void normalizeImage()

	void releaseTargets()
	{
		// Shrinks this frame's own texture storage to 2×2 before giving up the targets.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
				2, 2, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE,null);

		// Both targets go back to the shared pool; with targets null, getTextureId returns
		// textureId again and the next allocateTargets pops fresh ones.
		if (targets != null){
			if (targets[0] != null)
				targetPool.push(targets[0]);
			if (targets[1] != null)
				targetPool.push(targets[1]);
			targets = null;
		}
	}

	float computeFitScale(float ww,float hh,float viewW,float viewH)
	{
		// Rotates the corners (±ww, ±hh) and keeps the largest positive x and y. At rotation 0
		// with 960×540 in 1920×1080, both sides fit, the width slack 960 is not below the height
		// slack 540, so s = 1920/960 = 2. At 90°, maxW becomes hh and maxH becomes ww.
		float s;
		float maxW = 0.0f;
		float maxH = 0.0f;

		Vec2[] points = {new Vec2(-1,-1),new Vec2(1,-1),new Vec2(1,1),new Vec2(-1,1)};
		float c = (float) Math.cos(toRadians(rotation));
		float subS = (float) Math.sin(toRadians(rotation));

		for(int i=0;i<4;++i)
		{
			Vec2 v =  points[i];
			v.x = v.x*ww;
			v.y = v.y*hh;

			float x = v.x*c - v.y*subS;
			float y = v.x*subS + v.y*c;

			maxW  = Math.max(x, maxW);
			maxH = Math.max(y, maxH);
		}

		// When both extents fit, the scale comes from the axis chosen by comparing slacks; when
		// either overflows, the axis that overflows more sets it.
		if(maxW<viewW&&maxH<viewH)
		{
			if((viewW-maxW)<(viewH - maxH))
				s = viewH/maxH;
			else
				s = viewW/maxW;
		}
		else
		{
			if((maxW-viewW)>(maxH - viewH))
				s = viewW/maxW;
			else
				s = viewH/maxH;
		}

		return s;
	}

	float computeFillScale(float ww,float hh,float viewW,float viewH)
	{
		// Starts at 1 and only ever grows: it rises to viewW/maxW when too narrow, then to
		// viewH/maxH if that is larger. Example: 960×720 in 1920×1080 gives 2, since 1.5 < 2;
		// extents at or beyond the view keep 1.
		float s = 1.0f;
		float maxW = 0.0f;
		float maxH = 0.0f;

		Vec2[] points = {new Vec2(-1,-1),new Vec2(1,-1),new Vec2(1,1),new Vec2(-1,1)};
		float c = (float) Math.cos(toRadians(rotation));
		float subS = (float) Math.sin(toRadians(rotation));

		for(int i=0;i<4;++i)
		{
			Vec2 v = points[i];
			v.x = v.x*ww;
			v.y = v.y*hh;

			float x = v.x*c - v.y*subS;
			float y = v.x*subS + v.y*c;

			maxW  = Math.max(x, maxW);
			maxH = Math.max(y, maxH);
		}

		// A zero extent makes maxW 0, so the division gives Infinity.
		if(maxW<viewW)
		{
			s = viewW/maxW;
		}
		if (maxH<viewH && (viewH/maxH) > s)
		{
			s = viewH/maxH;
		}
		return s;
	}

	/** Used for context lost re-init control objects */
	@Override
	public void onCreateObject()
	{
		// Always generates a new texture id, replacing any current one; updateFromBitmap also
		// calls this when its id is not a texture.
		makeTexture();
		Logger.logInfo("FxFrame", "OnCreateObject id:"+textureId);
	}

	public boolean isTextureReady()
	{
		return textureReady;
	}

	public boolean isIdValid()
	{
		// Checks only the sign of the id, not whether GL still knows the texture.
		boolean ret = true;
		if (textureId < 0)
		{
			ret = false;
			Logger.logInfo("FxFrame", "isInitId id:"+textureId);
		}
		return ret;
	}

	/**
	 * Only drops the static references. The next default construction builds texProgram,
	 * videoProgram and both scale programs again, and the texture-id constructor rebuilds
	 * copyProgram.
	 */
	public static void releaseShaders()
	{
		texProgram = null;
		copyProgram = null;
		videoProgram = null;
		scaleProgram = null;
		scaleVideoProgram = null;
	}
}
