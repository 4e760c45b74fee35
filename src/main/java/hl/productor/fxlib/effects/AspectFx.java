package hl.productor.fxlib.effects;

import hl.productor.fxlib.ShaderProgram;

/** Crops the frame to the proportions of the size set with setSize, filling the target. */
public class AspectFx extends RawShaderFx {
    static int width;
    static int height;

    public AspectFx(int w, int h) {
        super(
                "uniform vec2 size;\n" +
                "void main(){\n" +
                "vec2 s=max(size,vec2(1.0));\n" +
                "vec2 t=max(hl_target_size,vec2(1.0));\n" +
                "float a=(s.x/s.y)/(t.x/t.y);\n" +
                "vec2 uv=hlf_texcoord-0.5;\n" +
                "if(a>1.0)uv.x/=a;else uv.y*=a;\n" +
                "gl_FragColor=texture2D(hl_images[0],uv+0.5);\n" +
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
