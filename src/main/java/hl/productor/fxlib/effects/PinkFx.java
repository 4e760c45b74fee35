package hl.productor.fxlib.effects;

/** Pink tint. */
public class PinkFx extends RawShaderFx {
    public PinkFx() {
        // Mixes 60% toward the tint, so the net gains are red 1.06, green 0.91 and blue 0.97.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=mix(rgb,rgb*vec3(1.1,0.85,0.95),0.6);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
