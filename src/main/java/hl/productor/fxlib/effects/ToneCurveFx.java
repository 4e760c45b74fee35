package hl.productor.fxlib.effects;

/** S-shaped tone curve: more contrast. */
public class ToneCurveFx extends RawShaderFx {
    public ToneCurveFx() {
        // A smoothstep curve: 0.25 becomes 0.156 and 0.75 becomes 0.844, while 0, 0.5 and 1 stay
        // the same.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=rgb*rgb*(3.0-2.0*rgb);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
