package hl.productor.fxlib.effects;

/** Warm "kelvin" tone. */
public class LordKevinFx extends RawShaderFx {
    public LordKevinFx() {
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=rgb*vec3(1.15,1.0,0.8);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
