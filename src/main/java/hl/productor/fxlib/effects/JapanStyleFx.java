package hl.productor.fxlib.effects;

/** Bright, soft, slightly cool look. */
public class JapanStyleFx extends RawShaderFx {
    public JapanStyleFx() {
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=mix(rgb,vec3(1.0),0.15)*vec3(0.98,1.0,1.02);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
