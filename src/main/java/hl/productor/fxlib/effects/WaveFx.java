package hl.productor.fxlib.effects;

/** Horizontal waves moving with time. */
public class WaveFx extends RawShaderFx {
    public WaveFx() {
        // Shifts by up to 1% of the width, with about 3.2 waves per frame height.
        super(
                "void main(){\n" +
                "vec2 uv=hlf_texcoord;\n" +
                "uv.x+=sin(uv.y*20.0+time*4.0)*0.01;\n" +
                "gl_FragColor=texture2D(hl_images[0],uv);\n" +
                "}\n");
    }
}
