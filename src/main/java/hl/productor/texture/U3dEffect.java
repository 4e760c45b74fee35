package hl.productor.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import hl.productor.fxlib.FxFrame;

import java.io.File;

/**
 * A theme effect loaded from a material folder (path): its first picture (.png/.jpg) is drawn as
 * the layer; without one, the texture bound by the caller is drawn. aspect is the projection aspect
 * it is drawn for (0: the surface's own).
 */
public class U3dEffect extends SubtitleTheme {
    String path;
    float aspect;
    Bitmap image = null;
    FxFrame imageFrame = null;
    boolean imageUploaded = false;

    U3dEffect(String path, float aspect) {
        this.path = path;
        this.aspect = aspect;
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName().toLowerCase();
                if (name.endsWith(".png") || name.endsWith(".jpg")) {
                    image = BitmapFactory.decodeFile(f.getPath());
                    break;
                }
            }
        }
    }

    /** engineSize: the size class of the engine the caller draws with; one engine serves all. */
    public static U3dEffect create(String path, float aspect, int engineSize) {
        return new U3dEffect(path, aspect);
    }

    public static U3dEffect create(String path, int engineSize) {
        return new U3dEffect(path, 0);
    }

    public float getAspect() {
        return aspect;
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
    }

    @Override
    public void render(float time) {
        if (image != null) {
            if (imageFrame == null) {
                imageFrame = new FxFrame();
            }
            if (!imageUploaded) {
                imageUploaded = imageFrame.updateFromBitmap(image, false);
            }
            textures[0] = imageFrame;
        }
        if (aspect <= 0) {
            super.render(time);
            return;
        }
        // drawn in the middle part of the viewport that has the projection aspect
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int w = Math.min(viewport[2], Math.round(viewport[3] * aspect));
        int h = Math.min(viewport[3], Math.round(viewport[2] / aspect));
        GLES20.glViewport(viewport[0] + (viewport[2] - w) / 2, viewport[1] + (viewport[3] - h) / 2, w, h);
        super.render(time);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    /** Frees the picture and the drawing objects; a later render makes new drawing objects. */
    public void release() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
        imageFrame = null;
        program = null;
        quad = null;
    }
}
