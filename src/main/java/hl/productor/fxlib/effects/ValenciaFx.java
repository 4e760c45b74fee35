package hl.productor.fxlib.effects;

/** Valencia: faded warm tone. */
public class ValenciaFx extends RawShaderFx {
    public ValenciaFx() {
        // Black lifts to 0.06. White becomes (1, 0.971, 0.888), with red clipped from 1.054.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=rgb*vec3(1.08,0.99,0.9)*0.92+0.06;\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
