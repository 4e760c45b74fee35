package hl.productor.fxlib.effects;

/** Effect type 27, which has no entry in the filter menu: the frame as it is. */
public class UnlistedFx extends RawShaderFx {
    public UnlistedFx() {
        // Output equals input for channels within 0..1. The clamp only trims values outside that
        // range.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
