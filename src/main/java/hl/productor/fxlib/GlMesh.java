package hl.productor.fxlib;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A w x h quad centred on the origin with texture coordinates 0..1, fed to the shaders'
 * hlv_position (attribute 1) and hlv_texcoord (attribute 2). flipV turns the texture upside down,
 * as output frames are read bottom-up.
 */
public class GlMesh {
    private final FloatBuffer positions;
    private final FloatBuffer texcoords;

    public GlMesh(float w, float h) {
        this(w, h, false);
    }

    public GlMesh(float w, float h, boolean flipV) {
        float x = w / 2, y = h / 2;
        float v0 = flipV ? 1 : 0, v1 = flipV ? 0 : 1;
        positions = buffer(new float[]{-x, -y, 0, x, -y, 0, -x, y, 0, x, y, 0});
        texcoords = buffer(new float[]{0, v0, 1, v0, 0, v1, 1, v1});
    }

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }

    /** Draws the quad with the program that is active. */
    public void draw() {
        GLES20.glVertexAttribPointer(1, 3, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(2, 2, GLES20.GL_FLOAT, false, 0, texcoords);
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glDisableVertexAttribArray(2);
    }
}
