package hl.productor.fxlib.effects;

/** Mosaic of 16-pixel blocks. */
public class MosaicFx extends RawShaderFx {
    public MosaicFx() {
        super(
                "void main(){\n" +
                "vec2 n=max(hl_target_size,vec2(1.0))/16.0;\n" +
                "vec2 uv=(floor(hlf_texcoord*n)+0.5)/n;\n" +
                "gl_FragColor=texture2D(hl_images[0],uv);\n" +
                "}\n");
    }
}
