/*
 * Hosts rendering on a plain SurfaceView: when its surface is created it hands the Surface to one
 * HLRenderThread running on a static thread shared by every instance, creating that thread on
 * first use and afterwards only rebinding the surface and view. The renderer, pause flag, fps,
 * buffer and toBack flag are only stored and returned here for other code to read. release() stops
 * the shared runnable with quitOffline and releases every object in FxRegistry.
 */
package hl.productor.fxlib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pribelio.starmagic.tool.Logger;

import java.nio.ByteBuffer;

public class HLGraphicsView extends SurfaceView implements SurfaceHolder.Callback2{
	
	String tag  = "HLGraphicsView";
	
	GLSurfaceView.Renderer renderer = null;
	Surface surface = null;
    
    boolean paused = false;
    boolean toBack = false;
    
    float fps = 120f;
    
    ByteBuffer buffer = null;
    
    /**
     * Static and never reset in this class, so after the first view creates the thread, every
     * later surfaceCreated takes the rebind branch, even after release().
     */
    static Thread renderThread = null;
    static HLRenderThread renderRunnable = null;
    
    public void release(){
    	if (renderRunnable != null) {
			Logger.logInfo(tag, "render_runable offline");
			renderRunnable.quitOffline();
		}
    	FxRegistry.releaseAll();
		Logger.logInfo(tag, "Graphic View release");
    }

	public HLGraphicsView(Context context) {
		super(context);
		Logger.logInfo(tag,"onCreate");
		this.getHolder().addCallback(this);
	}
	
	public void setRenderer(GLSurfaceView.Renderer r){
		renderer = r;
	}
	public GLSurfaceView.Renderer getRenderer(){
		return renderer;
	}
	public Surface getSurface(){
		return surface;
	}
	public void setToBack(boolean tb){
		toBack = tb;
	}
	public boolean isToBack(){
		return toBack;
	}
	public void pauseRendering(){
		paused = true;
	}
	public void resumeRendering(){
		paused = false;
	}
	public boolean isPaused(){
		return paused;
	}
	public float getFPS(){
		return fps;
	}
	public void setFPS(float f){
		fps = f;
	}
	
	public void setBuffer(ByteBuffer buffer){
		this.buffer = buffer;
	}
	public ByteBuffer getBuffer(){
		return this.buffer;
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		Logger.logInfo(tag,"surfaceChanged");
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.logInfo(tag,"surfaceCreated");

		surface = holder.getSurface();

		if( renderThread == null ){
			renderRunnable = new HLRenderThread(this); 
			renderThread = new Thread( renderRunnable );
			// Priority 2 is below Thread.NORM_PRIORITY (5), so rendering yields to normal-priority
			// threads.
			renderThread.setPriority(2);
			renderRunnable.setSurface(surface);
			Logger.logInfo(tag, "render_runable.setSurface");
			renderThread.start();
			Logger.logInfo(tag,"created render thread.");
		}else if(renderRunnable != null){

			renderRunnable.setSurface(surface);
			Logger.logInfo(tag, "render_runable.setSurface");

			renderRunnable.setView(this);
			Logger.logInfo(tag, "render_runable.setView");

		}
		
		
	}

	/**
	 * Nothing stops the render thread here; only release() takes the runnable offline.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		
		
	}

	/**
	 * Integer division of the queried value by 8, so 32 gives 4 and 20 gives 2.
	 */
	public int getPixelSize(){
		HLRenderThread rth = HLGraphicsView.renderRunnable;
		int r_gb = HLRenderThread.queryValue(3);
		return r_gb/8;
	}
}
