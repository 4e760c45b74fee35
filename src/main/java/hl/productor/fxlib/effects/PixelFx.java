package hl.productor.fxlib.effects;

import hl.productor.fxlib.ShaderProgram;

/** Pixelates a w x h frame into 8-pixel squares. */
public class PixelFx extends RawShaderFx {
    int width;
    int height;

    public PixelFx(int w, int h) {
        // n is the number of cells. A 1280x720 frame gives 160x90 cells of 8 pixels, and each cell
        // samples its centre (the +0.5).
        super(
                "uniform vec2 size;\n" +
                "void main(){\n" +
                "vec2 n=max(size,vec2(1.0))/8.0;\n" +
                "gl_FragColor=texture2D(hl_images[0],(floor(hlf_texcoord*n)+0.5)/n);\n" +
                "}\n");
        width = w;
        height = h;
    }

    @Override
    protected void setUniforms(ShaderProgram program) {
        // These are the w x h given at construction. The shader's max treats 0 as 1, so n never
        // becomes zero.
        program.setVec2Uniform("size", width, height);
    }
}
