package hl.productor.fxlib.effects;

/** Faded instant-photo look. */
public class PolaroidFx extends RawShaderFx {
    public PolaroidFx() {
        // Black becomes (0.1, 0.08, 0.05) and white becomes (0.95, 0.93, 0.90), so contrast drops
        // and the shadows warm.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=rgb*0.85+vec3(0.1,0.08,0.05);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
