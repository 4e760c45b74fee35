package hl.productor.fxlib.effects;

import hl.productor.fxlib.ShaderProgram;

/** Fits the frame, keeping its proportions, into the size set with setSize; the rest stays black. */
public class SizedFx extends RawShaderFx {
    /**
     * These are static, so setSize and every constructor change the size that all SizedFx
     * instances draw with.
     */
    static int width;
    static int height;

    public SizedFx(int w, int h) {
        // k is the fit scale. A 1280x720 frame in a 720x1280 target gives k 0.5625 and f (1,
        // 0.316), leaving black bands above and below.
        super(
                "uniform vec2 size;\n" +
                "void main(){\n" +
                "vec2 s=max(size,vec2(1.0));\n" +
                "vec2 t=max(hl_target_size,vec2(1.0));\n" +
                "float k=min(t.x/s.x,t.y/s.y);\n" +
                "vec2 f=s*k/t;\n" +
                "vec2 uv=(hlf_texcoord-0.5)/f+0.5;\n" +
                "gl_FragColor=(uv.x<0.0||uv.y<0.0||uv.x>1.0||uv.y>1.0)?vec4(0.0,0.0,0.0,1.0):texture2D(hl_images[0],uv);\n" +
                "}\n");
        setSize(w, h);
    }

    public static void setSize(int w, int h) {
        width = w;
        height = h;
    }

    @Override
    protected void setUniforms(ShaderProgram program) {
        program.setVec2Uniform("size", width, height);
    }
}
