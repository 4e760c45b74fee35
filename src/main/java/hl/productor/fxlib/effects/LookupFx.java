package hl.productor.fxlib.effects;

/** Cross-processed colours. */
public class LookupFx extends RawShaderFx {
    public LookupFx() {
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=vec3(smoothstep(0.0,1.0,rgb.r),rgb.g,rgb.b*0.8+0.1);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
