/*
 * Wraps a GLSL ES 1.00 program: the vertex and fragment sources are a shared header plus a body,
 * compiled and linked lazily by link(), and used between activate() and deactivate(). The default
 * pair draws texture unit 0 over the quad and can turn texture coordinates for a 90-degree
 * rotation. Every constructor registers the object with FxRegistry. Uniform setters look up
 * locations by name on each call and skip names the linked program lacks, and replacing a source
 * resets programId so the next link() builds a new program.
 */
package hl.productor.fxlib;

import android.opengl.GLES20;

import com.pribelio.starmagic.tool.Logger;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * GLSL2.0着色器程序类
 */
public class ShaderProgram implements FxObject{

	static String tag = "HLShader";

	/**
	 * -1 means not linked; link() builds only while this is at most 0, and isLinked needs it above
	 * 0.
	 */
	int programId = -1;
	int vertexShaderId = -1;
	int fragmentShaderId = -1;

	/**
	 * Declares the attribute names that bindAttributes fixes to locations, and the uniforms that
	 * activate fills for every program.
	 */
	static String vertexHeader = "#version 100\n"
			+ "precision mediump float;\n"
			+ "attribute vec3 hlv_position;\n"
			+ "attribute vec2 hlv_texcoord;\n"
			+ "uniform mat4 projectionMat;\n"
			+ "uniform float time;\n"
			+ "uniform float duration;\n"
			+ "uniform vec2 target_fix;\n"
			+ "uniform vec2 hl_target_size;"
			+ "varying vec2 hlf_texcoord;\n";
	/**
	 * With rotate at 90 the texture coordinate (u,v) becomes (1-v,u); for example (0,0) samples at
	 * (1,0) and (1,0) samples at (1,1). Texture coordinates are first scaled by target_fix, and z
	 * is squeezed by 0.001.
	 */
	String vertexSource = vertexHeader
			+ "uniform float rotate;\n"
			+ "void main(){\n"
			+ "vec4 pos=vec4(hlv_position.xyz,1);\n"
			+ "pos.z*=0.001;\n"
			+ "float uvx=hlv_texcoord.x*target_fix.x;\n"
			+ "float uvy=hlv_texcoord.y*target_fix.y;\n"
			+ "gl_Position=pos;\n"
			+ "if(rotate==90.0){\n"
			+ "hlf_texcoord=vec2(1.0-uvy,uvx);\n"
			+ "}\n"
			+ "else{\n"
			+ "hlf_texcoord=vec2(uvx,uvy);\n"
			+ "}\n"
			+ "}\n";
	
	static String fragmentHeader = "#version 100\n"
			+ "precision mediump float;\n"
			+ "varying vec2 hlf_texcoord;\n"
			+ "uniform sampler2D hl_images[4];\n"
			+ "uniform float time;\n"
			+ "uniform float duration;\n"
			+ "uniform vec2 hl_target_size;"
			+ "uniform vec2 target_fix;\n";
			
	String fragmentSource = fragmentHeader
			+ "void main(){\n"
			+ "vec2 uv=hlf_texcoord;\n"
			+ "gl_FragColor=texture2D(hl_images[0],uv);\n"
			+ "}\n";

	/**
	 * The fragment header declares hl_images with only 4 elements, so units 4 to 9 find no
	 * location and binding is skipped; a unit of 10 or more throws ArrayIndexOutOfBoundsException.
	 */
	String textureUniformNames[] = { "hl_images[0]", "hl_images[1]",
			"hl_images[2]", "hl_images[3]", "hl_images[4]", "hl_images[5]",
			"hl_images[6]", "hl_images[7]", "hl_images[8]", "hl_images[9]", };

	public ShaderProgram() {
		//	  默认着色器程序
		
		
		FxRegistry.register(this);
	}
	/**
	 * Each non-empty body is appended to its header, so custom shaders can use the declared
	 * attributes, varying and uniforms without redeclaring them.
	 */
	public ShaderProgram(String vert, String frag) {
		//	  特效着色器程序
		if (vert != "") {
			this.vertexSource = vertexHeader + vert;
		}
		if (frag != "") {
			this.fragmentSource = fragmentHeader + frag;
		}
		FxRegistry.register(this);
	}

	public void setFragmentSource(String src) {
		//	  更换片段着色器源码
		this.fragmentSource = src;
		programId = -1;//  重置程序号，以便绘制前重新加载
	}

	public void setVertexSource(String src) {
		//	  更换顶点着色器源码
		this.vertexSource = src;
		programId = -1; //  重置程序号，以便绘制前重新加载
	}
	/**
	 * All setters follow one rule: a missing or unused uniform yields location -1 and the call
	 * does nothing. Values go to the currently bound program, so call them after activate().
	 */
	public void setMatrixUniform(String name,float[] mat){
		int p = GLES20.glGetUniformLocation(programId, name);
		if( p >= 0){
			GLES20.glUniformMatrix4fv(p, 1, false, mat,0);
		}
	}
	public void setFloatUniform(String name,float value){
		int p = GLES20.glGetUniformLocation(programId, name);
		if( p >= 0){
			GLES20.glUniform1f(p, value);
		}
	}
	public void setIntUniform(String name,int value){
		int p = GLES20.glGetUniformLocation(programId, name);
		if( p >= 0){
			GLES20.glUniform1i(p, value);
		}
	}
	public void setVec2Uniform(String name,float x,float y){
		int p = GLES20.glGetUniformLocation(programId, name);
		if( p >= 0){
			GLES20.glUniform2f(p, x,y);
		}
	}
	public void setVec3Uniform(String name,float x,float y,float z){
		int p = GLES20.glGetUniformLocation(programId, name);
		if( p >= 0){
			GLES20.glUniform3f(p, x,y,z);
		}
	}
	/**
	 * Binds the texture to the given unit and points the matching sampler at it; a null frame is
	 * ignored.
	 */
	public void bindTexture(int unit,FxFrame frame){
		if(frame==null){
			return;
		}
		String name = textureUniformNames[unit];
		int p  = GLES20.glGetUniformLocation(programId, name);
		if(p >= 0){
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0+unit);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frame.getTextureId());
			GLES20.glUniform1i(p, unit);
		}
	}
	public void bindTextureId(int unit,int t){
		// Ids that are not live texture names are ignored, so a deleted texture is never bound.
		if( GLES20.glIsTexture(t) ){
			String name = textureUniformNames[unit];
			int p  = GLES20.glGetUniformLocation(programId, name);
			if(p >= 0){
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0+unit);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
				GLES20.glUniform1i(p, unit);
			}
		}
	}
	public void setTime(float t){
		int p = GLES20.glGetUniformLocation(programId, "time");
		if(p >= 0){
			GLES20.glUniform1f(p, t);
		}
	}
	public void setDuration(float d){
		int p = GLES20.glGetUniformLocation(programId, "duration");
		if(p >= 0){
			GLES20.glUniform1f(p, d);
		}
	}
	
	public void setObjectId(int objectId){
		int p = GLES20.glGetUniformLocation(programId, "object_id");
		if( p>= 0){
			GLES20.glUniform1i(p, objectId);
		}
	}
	
	/**
	 * Built fresh on every activate; if the program has no projectionMat, the location is -1 and
	 * GL ignores the upload.
	 */
	public void setProjectionMatrix(){
		int p = GLES20.glGetUniformLocation(programId, "projectionMat");
		
		float n = -1000f;
		float f = 1000f;
		
		float mat[] = new float[16];
		mat[0] =1;
		mat[5] = 1;
		
		//normalizedZ = -1 + 2* (z-n)/(f-n)
		mat[10] = -2f/(f-n);
		mat[11] = (f+n)/(f-n);
		mat[10] = 1;
		mat[15] = 1;
		
		GLES20.glUniformMatrix4fv(p, 1, false,mat,0);
	}
	
	/**
	 * glUseProgram must come first, because the uniform calls that follow target the current
	 * program. hl_target_size takes viewport width and height from indices 2 and 3, so a
	 * 0,0,540,960 viewport gives (540, 960).
	 */
	public void activate(){
		//	  激活着色器以便绘制
		GLES20.glUseProgram(programId);
		this.setProjectionMatrix();
		
		IntBuffer viewport = IntBuffer.allocate(16);
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport);
		this.setVec2Uniform("target_fix",OpenGLEnvVariables.viewportScaleX,OpenGLEnvVariables.viewportScaleY);
		
		int p = GLES20.glGetUniformLocation(programId, "hl_target_size");
		if(p >= 0){
			GLES20.glUniform2f(p,viewport.get(2),(float)viewport.get(3));
		}
		
	}

	public void deactivate() {
		GLES20.glUseProgram(0);
	}
	/**
	 * Attribute locations only take effect at link time, which is why link() calls this before
	 * glLinkProgram; vertex data must be fed at locations 1 and 2.
	 */
	private void bindAttributes() {
		//	  绑定应用程序和顶点着色器之间的变量
		GLES20.glBindAttribLocation(programId, 1, "hlv_position");
		GLES20.glBindAttribLocation(programId, 2, "hlv_texcoord");
	}

	/**
	 * A compile failure is only logged; the shader id is still returned and the failure then shows
	 * up as a failed link.
	 */
	private int compileShader(int type, String source) {
	
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		IntBuffer intBuffer = ByteBuffer.allocateDirect(4).asIntBuffer();
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, intBuffer);  
		if (intBuffer.get(0) == 0)  
		{
			Logger.logInfo(tag,GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
	@Override
	public void link(){
		//	  链接着色器程序，完成初始化
		
		if( programId<= 0 ){
			programId = GLES20.glCreateProgram();
			this.bindAttributes();
			vertexShaderId = this.compileShader(GLES20.GL_VERTEX_SHADER,
					vertexSource);
			fragmentShaderId = this.compileShader(GLES20.GL_FRAGMENT_SHADER,
					fragmentSource);
			
			GLES20.glAttachShader(programId,vertexShaderId);
			GLES20.glAttachShader(programId,fragmentShaderId);
			
			GLES20.glLinkProgram(programId);
			
			IntBuffer intBuffer = ByteBuffer.allocateDirect(4).asIntBuffer();
			GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, intBuffer);
			// On link failure the id is dropped to -1, so isLinked reports false and uniform
			// lookups find nothing.
			if(intBuffer.get(0) == 0){
				Logger.logInfo(tag,GLES20.glGetProgramInfoLog(programId));
				
				programId = -1;
			}
		}
	}

	@Override
	public boolean isLinked() {
		return programId>0;
	}
}
