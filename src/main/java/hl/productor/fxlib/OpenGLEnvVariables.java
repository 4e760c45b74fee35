package hl.productor.fxlib;

import android.opengl.GLES20;

/**
 * GL state shared by the engine: the current viewport, the GPU's names and the saved texture
 * upload format (textureFormat: 0 = RGB565, 1 = RGB24).
 */
public class OpenGLEnvVariables {
    public static int viewportWidth = 0;
    public static int viewportHeight = 0;
    /** Texture coordinate scale passed to shaders as target_fix. */
    public static float viewportScaleX = 1.0f;
    public static float viewportScaleY = 1.0f;
    public static int textureFormat = 0;
    /** GL_RENDERER and GL_VENDOR. */
    public static String glRenderer = null;
    public static String glVendor = null;

    private static final int[] savedViewport = new int[4];
    private static final int[] savedFramebuffer = new int[1];

    public static void reset() {
        viewportWidth = 0;
        viewportHeight = 0;
        viewportScaleX = 1.0f;
        viewportScaleY = 1.0f;
        glRenderer = null;
        glVendor = null;
    }

    /** Reads the viewport GL is using now. */
    public static void queryViewport() {
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        viewportWidth = viewport[2];
        viewportHeight = viewport[3];
    }

    /** Keeps the bound framebuffer and viewport, for restoreEglState. */
    public static void saveEglState() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
    }

    public static void restoreEglState() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer[0]);
        GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
        queryViewport();
    }
}
