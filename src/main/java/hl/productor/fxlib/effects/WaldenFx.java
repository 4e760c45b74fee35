package hl.productor.fxlib.effects;

/** Walden: washed-out yellow tint. */
public class WaldenFx extends RawShaderFx {
    public WaldenFx() {
        // Black becomes (0.18, 0.1725, 0.12), which is 15% of the yellow plus the 0.03 lift.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=mix(rgb,vec3(1.0,0.95,0.6),0.15)+0.03;\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
