package hl.productor.fxlib.effects;

/** Leaves the frame as it is (effect type 0). */
public class NoneFilter extends RawShaderFx {
    public NoneFilter() {
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
