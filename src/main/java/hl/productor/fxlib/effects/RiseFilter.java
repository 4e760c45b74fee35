package hl.productor.fxlib.effects;

/** Rise: soft warm glow. */
public class RiseFilter extends RawShaderFx {
    public RiseFilter() {
        // Going 30% toward the square root lifts mid-tones: 0.25 becomes 0.325 before the warm
        // gain.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=mix(rgb,sqrt(rgb),0.3)*vec3(1.05,1.0,0.95);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
