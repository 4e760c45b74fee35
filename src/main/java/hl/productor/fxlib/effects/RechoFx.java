package hl.productor.fxlib.effects;

/** Retro tone: teal shadows, cream highlights. */
public class RechoFx extends RawShaderFx {
    public RechoFx() {
        // Each channel's value picks a point along the ramp: black maps to (0, 0.1, 0.15) and
        // white to (1, 0.95, 0.85).
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=mix(vec3(0.0,0.1,0.15),vec3(1.0,0.95,0.85),rgb);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
