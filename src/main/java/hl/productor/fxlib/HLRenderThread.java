/*
 * Runs a native graphics render loop on its own thread and feeds frames to a view's FxRenderer,
 * either drawn to the screen as a preview or written into the view's buffer for export. run checks
 * for a view, a surface and a renderer, creates the native device in the format chosen by
 * FxFrame.pixelFormat, and then loops until running goes false. Each pass idles while there is no
 * surface or the view is paused, switches the native surface when needed, picks preview or output
 * mode, and calls onSurfaceChanged only when the size changes. It then calls onDrawFrame and paces
 * preview frames to the view's FPS. The static lastSurface and surfaceChanged are shared by every
 * instance, and stopRender clears HLGraphicsView's static thread references. quitOffline is called
 * from another thread and works through the frameDone and offline flags.
 */
package hl.productor.fxlib;

import android.opengl.GLES20;
import android.view.Surface;

import com.pribelio.starmagic.tool.Logger;

import java.nio.ByteBuffer;

/**
 * 渲染线程
 */

public class HLRenderThread implements Runnable {

    String TAG = "HLRenderThread";

    /**
     * View
     */
    HLGraphicsView view = null;

    /**
     * Surface
     */
    Surface surface = null;

    /**
     * The size last passed to onSurfaceChanged; setting it to 0 makes the next frame send the size
     * again.
     */
    int viewWidth = 1;
    int viewHeight = 1;
    /**
     * 线程睡眠
     */
    static int sleepMs = 20;

    /***
     * 状态标志
     ***/
    boolean paused = false;
    /**
     * The loop runs while this is true; stopRender and endEarly clear it, and both waits in
     * quitOffline stop when it goes false.
     */
    boolean running = true;
    boolean ready = false;
    /**
     * Set by quitOffline and cleared only by the loop's idle branch or by the exit after the loop,
     * which is what ends quitOffline's second wait.
     */
    boolean offline = false;
    /**
     * Cleared at the start of each pass and set after drawing, so quitOffline can wait for a frame
     * to finish before it pulls the surface.
     */
    boolean frameDone = false;
    /**
     * The surface that changeSurface last switched to. Clearing it lets the next setSurface switch
     * again, even when it passes the same Surface object.
     */
    static Surface lastSurface = null;
    /**
     * A surface switch needs this flag and also a surface that differs from lastSurface; the flag
     * is static, so setting it on any instance affects the running one.
     */
    static boolean surfaceChanged = false;

    public HLRenderThread(HLGraphicsView view) {
        this.view = view;
    }

    public void setView(HLGraphicsView view) {
        Logger.logInfo(TAG, "setView = " + view);
        this.view = view;
    }

    private void resetSize() {
        viewWidth = 0;
        viewHeight = 0;
    }

    /**
     * Works in two phases. It first polls every 1 ms until the current frame is done, and gives up
     * early if the view is gone or paused or the loop has stopped. It then drops the surface, so
     * the loop's next pass takes its idle branch, and waits there until offline is cleared.
     */
    public void quitOffline() {
        /**
         * wait for the current frame to finish.
         */
        while (!frameDone) {
            if (view == null || view.isPaused() || !running) {
                break;
            } else {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        surface = null;
        offline = true;

        Logger.logInfo(TAG, "Beging offline.");
        /**
         * wait until the render loop clears offline.
         */
        while (offline && running) {
            // The surface is nulled again on every pass so the loop keeps landing in the idle
            // branch, the only place inside the loop that clears offline.
            setMode(999);
            surface = null;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Zeroes the size so the first frame after this sends onSurfaceChanged again.
        resetSize();
        Logger.logInfo(TAG, "offline quit.");
    }

    public void setSurface(Surface value) {
        this.surface = value;
        surfaceChanged = true;
    }

    public static void clearSurface() {
        lastSurface = null;
    }

    public static void markSurfaceChanged() {
        surfaceChanged = true;
    }

    /** Ends the shared render thread after its current frame; the next surface starts a new one. */
    public static void stopRender() {
        if (HLGraphicsView.renderRunnable != null) {
            HLGraphicsView.renderRunnable.running = false;
        }
        HLGraphicsView.renderThread = null;
        HLGraphicsView.renderRunnable = null;
    }

    /** Marks this thread as ended before the loop starts, so a later surface can start a new one. */
    private void endEarly() {
        running = false;
        if (HLGraphicsView.renderRunnable == this) {
            stopRender();
        }
    }

    @Override
    public void run() {

        Logger.logInfo(TAG, "start render---------------------------------------");

        if (view == null) {
            Logger.logError(TAG, "view is null!!!");
            endEarly();
            return;
        }
        if (surface == null) {
            Logger.logError(TAG, "surface is null!!!");
            endEarly();
            return;
        }

        FxRenderer renderer = (FxRenderer) view.getRenderer();

        if (renderer == null) {
            Logger.logError(TAG, "renderer of view is null!!!");
            endEarly();
            return;
        }

        // Any pixelFormat other than 1 or 2 leaves code at 0, so startup goes on without calling
        // either create method.
        int code = 0;
        switch (FxFrame.pixelFormat) {
            case 1:
                code = createGraphicsRGB565();
                break;
            case 2:
                code = createGraphicsRGBA8888();
                break;
        }

        if (code != 0) {
            Logger.logError(TAG, "to create graphics device is failed!");
            endEarly();
            return;
        }

        lastSurface = null;
        renderer.onSurfaceCreated(null, null);
        // The size starts at 0 so the first frame always calls onSurfaceChanged. clearFrameCount
        // and inputFrame track the current output session and are reset whenever preview mode
        // runs.
        viewWidth = 0;
        viewHeight = 0;
        int clearFrameCount = 0;
        boolean inputFrame = false;

        while (running) {

            frameDone = false;

            // While idle, this branch also clears offline and resets the size, which releases
            // quitOffline and forces a fresh onSurfaceChanged after it resumes.
            if (surface == null || (view != null && view.isPaused())) {//surface为空或view暂停时睡眠
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                offline = false;
                resetSize();
                continue;
            }

            if (surfaceChanged && surface != null && surface != lastSurface) {
                Logger.logInfo(TAG, "change surface begin");
                changeSurface(surface);
                lastSurface = surface;
                // The renderer is read again because the view may hold a new one after the switch,
                // and that renderer needs onSurfaceCreated on the new surface.
                renderer = (FxRenderer) view.getRenderer();
                renderer.onSurfaceCreated(null, null);
                surfaceChanged = false;
                Logger.logInfo(TAG, "create new surface!");
            }

            boolean isOutput = renderer.getRenderMode() == RenderMode.Output ? true : false;

            // The counts 0 to 3 pass this test, so the first four output frames each get an extra
            // clear and swap.
            if (isOutput && clearFrameCount <= 3) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                swapBuffers();
                clearFrameCount++;
            }

            if (isOutput) {
                setOutputBuffer(view.getBuffer());
                setMode(1);
                int outWidth = renderer.getOutWidth();
                int outHeight = renderer.getOutHeight();

                Logger.logInfo(TAG, "resize:" + outWidth + "x" + outHeight);

                // The native resize runs once per output session, on the first pass that reports a
                // nonzero output size; inputFrame is reset only when preview mode runs.
                if (!inputFrame && outWidth != 0 && outHeight != 0) {
                    resize(outWidth, outHeight);
                    inputFrame = true;
                }
            } else {
                if (view.isToBack()) {
                    setMode(1);
                } else {
                    setMode(0);
                }
                clearFrameCount = 0;
                inputFrame = false;
            }

            // The frame interval in ms. For example, 25 FPS gives 40; if drawing takes 15 ms the
            // sleep is 25, and if it takes 50 the result of -10 is clamped up to 1. The sleep is
            // never more than 500.
            long next = (long) (1000.0f / view.getFPS());
            long time_start = System.currentTimeMillis();

            makeCurrent();

            if (isOutput) {
                beginOutput();
            }
            // Output frames use the renderer's output size and preview frames use the view's size.
            if (isOutput) {
                int outWidth = renderer.getOutWidth();
                int outHeight = renderer.getOutHeight();
                if (outWidth != viewWidth || outHeight != viewHeight) {
                    viewWidth = outWidth;
                    viewHeight = outHeight;
                    renderer.onSurfaceChanged(null, viewWidth, viewHeight);//only changed
                }
            } else {
                int w = view.getWidth();
                int h = view.getHeight();
                if (w != viewWidth || h != viewHeight) {
                    viewWidth = w;
                    viewHeight = h;
                    renderer.onSurfaceChanged(null, viewWidth, viewHeight);//only changed
                }
            }

            renderer.onDrawFrame(null);

            if (isOutput) {
                Logger.logInfo(TAG, ".");
                endOutput();
            }
            if (!isOutput) {
                swapBuffers();
                long time_delta = System.currentTimeMillis() - time_start;
                long sleep = next - time_delta;
                Logger.logInfo(TAG, "delta is caculated to be " + sleep);
                sleep = Math.max(sleep, 1);
                sleep = Math.min(sleep, 500);
                next = sleep;
            }

            // This is set before the pacing sleep, so quitOffline does not wait through the sleep.
            frameDone = true;

            if (!isOutput) {
                try {
                    Thread.sleep(next);
                    Logger.logInfo(TAG, "delta:" + next);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Logger.logInfo(TAG, "run");
        }

        // Clearing offline here also ends quitOffline's second wait after the thread stops.
        freeGraphics();
        offline = false;
    }

    /**
     * 创建图形RGB565
     *
     * @return
     */
    public native int createGraphicsRGB565();

    /**
     * 创建图形RGBA8888
     *
     * @return
     */
    public native int createGraphicsRGBA8888();

    /**
     * 释放图形资源
     */
    public native void freeGraphics();

    /**
     * 切换Surface
     *
     * @param _surface
     */
    public native void changeSurface(Surface _surface);

    /***
     *设置模式
     * @param mode
     */
    public native void setMode(int mode);

    /***
     * 设为当前上下文
     */
    public native void makeCurrent();

    /**
     * 重新设置尺寸
     *
     * @param w
     * @param h
     */
    public native void resize(int w, int h);

    /***
     * 交换缓冲区
     */
    public native void swapBuffers();

    /**
     * 设置输出缓冲区
     *
     * @param buffer
     */
    public native void setOutputBuffer(ByteBuffer buffer);

    /***
     * 开始输出
     */

    public native void beginOutput();

    /***
     * 结束输出
     */
    public native void endOutput();

    /***
     *查询值
     * @param index
     * @return
     */
    public static native int queryValue(int index);

    /***
     * 检测图形性能
     * @return
     */
    public static native int detectGraphicsPerformance();

    static {
        Logger.logInfo("HLRenderThread", "Load OpenGLES2 lib");
        System.loadLibrary("hlgraphics");
    }
}
