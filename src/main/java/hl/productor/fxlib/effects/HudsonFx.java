package hl.productor.fxlib.effects;

/** Hudson: cool, bright tone. */
public class HudsonFx extends RawShaderFx {
    public HudsonFx() {
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=rgb*vec3(0.95,1.0,1.1)+0.04;\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
