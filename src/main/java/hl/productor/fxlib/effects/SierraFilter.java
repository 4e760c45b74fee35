package hl.productor.fxlib.effects;

/** Sierra: faded, soft contrast. */
public class SierraFilter extends RawShaderFx {
    public SierraFilter() {
        // Keeps 85% of the colour around mid-grey. Black lifts to 0.075 and white drops to 0.925
        // before the tint.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=mix(vec3(0.5),rgb,0.85)*vec3(1.03,1.0,0.97);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
