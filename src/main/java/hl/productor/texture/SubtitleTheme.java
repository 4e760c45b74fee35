package hl.productor.texture;

import android.opengl.GLES20;

import hl.productor.fxlib.FxFrame;
import hl.productor.fxlib.GlMesh;
import hl.productor.fxlib.ShaderProgram;

/**
 * Draws a theme's text layer: the texture bound at unit 0, placed at a position (pixels of the
 * surface), scaled and rotated (degrees), optionally fading in and out over its duration.
 */
public class SubtitleTheme {
    /**
     * Seconds of fade at each end. With duration 2, time 0.15 or 1.85 gives alpha 0.5.
     */
    static final float FADE_TIME = 0.3f;

    int mode = 0;
    int surfaceWidth = 1;
    int surfaceHeight = 1;
    float duration = 0;
    float rotation = 0;
    float posX = 0;
    float posY = 0;
    float scale = 1;
    boolean fadeMode = false;
    /**
     * Indexed by unit 0..3, but only unit 0 is drawn.
     */
    final FxFrame[] textures = new FxFrame[4];

    ShaderProgram program = null;
    GlMesh quad = null;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSurfaceSize(int w, int h) {
        // Kept at least 1 because the vertex shader divides by view_size.
        surfaceWidth = Math.max(w, 1);
        surfaceHeight = Math.max(h, 1);
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void bindTexture(int unit, FxFrame frame) {
        textures[unit] = frame;
    }

    public void setFadeMode(boolean fade) {
        fadeMode = fade;
    }

    public void render(float time) {
        // Program and quad are made on the first render, so they are created on the thread that
        // draws. Nulling them makes the next render build them again.
        if (program == null) {
            quad = new GlMesh(2.0f, 2.0f);
            // At scale 1 the quad spans the surface size in pixels, centred on move. move's y
            // counts from the top, so it is flipped, and the texture rows are flipped too.
            program = new ShaderProgram(
                    "uniform vec2 move;\nuniform vec2 view_size;\nuniform float scale;\nuniform float rotation;\n"
                            + "void main(){\n"
                            + "vec2 p=hlv_position.xy*view_size*0.5*scale;\n"
                            + "float c=cos(rotation);\nfloat s=sin(rotation);\n"
                            + "p=vec2(p.x*c-p.y*s,p.x*s+p.y*c)+vec2(move.x,view_size.y-move.y);\n"
                            + "gl_Position=vec4(p/view_size*2.0-1.0,0.0,1.0);\n"
                            + "hlf_texcoord=vec2(hlv_texcoord.x,1.0-hlv_texcoord.y);\n"
                            + "}\n",
                    "uniform float alpha;\nvoid main(){\nvec4 c=texture2D(hl_images[0],hlf_texcoord);\n"
                            + "gl_FragColor=vec4(c.rgb,c.a*alpha);\n}\n");
            program.link();
        }
        float alpha = 1.0f;
        // There is no fade when duration is 0 or less, even in fade mode.
        if (fadeMode && duration > 0) {
            alpha = Math.max(0, Math.min(1, Math.min(time, duration - time) / FADE_TIME));
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        program.activate();
        program.setVec2Uniform("move", posX, posY);
        program.setVec2Uniform("view_size", surfaceWidth, surfaceHeight);
        program.setFloatUniform("scale", scale);
        program.setFloatUniform("rotation", (float) Math.toRadians(rotation));
        program.setFloatUniform("alpha", alpha);
        program.setTime(time);
        program.setDuration(duration);
        program.bindTexture(0, textures[0]);
        quad.draw();
        program.deactivate();
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
