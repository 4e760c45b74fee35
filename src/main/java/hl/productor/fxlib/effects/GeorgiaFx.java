package hl.productor.fxlib.effects;

/** Warm glow. */
public class GeorgiaFx extends RawShaderFx {
    public GeorgiaFx() {
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=rgb*vec3(1.1,1.0,0.85)+0.04;\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
