package hl.productor.fxlib;

import android.opengl.GLES20;

/**
 * An offscreen framebuffer with a colour texture. applyViewport binds it and sets the viewport to
 * its size; unbind goes back to the screen and the viewport in use before.
 */
public class RenderTarget {
    /** Order key for sorting targets. */
    public int refCount = 0;

    int framebufferId = 0;
    int textureId = 0;
    int width = 0;
    int height = 0;
    boolean initialized = false;
    FxFrame wrapper = null;
    final int[] previousViewport = new int[4];

    public void initialize() {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        initialized = true;
        width = 0;
        height = 0;
        wrapper = null;
    }

    /** Reallocates the texture when the size changes. */
    public void resize(int w, int h) {
        if (!initialized) {
            initialize();
        }
        if (w == width && h == height) {
            return;
        }
        width = w;
        height = h;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        wrapper = null;
    }

    public void applyViewport(boolean clear) {
        if (!initialized) {
            initialize();
        }
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previousViewport, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glViewport(0, 0, width, height);
        OpenGLEnvVariables.queryViewport();
        if (clear) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
        OpenGLEnvVariables.queryViewport();
    }

    public int getTexture() {
        return textureId;
    }

    /** The texture as an FxFrame, for binding to a shader. */
    public FxFrame getTextureWrapper() {
        if (wrapper == null) {
            wrapper = new FxFrame(textureId);
        }
        return wrapper;
    }

    public float getTexWidth() {
        return width;
    }

    public float getTexHeight() {
        return height;
    }
}
