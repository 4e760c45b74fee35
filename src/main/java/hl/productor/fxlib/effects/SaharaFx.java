package hl.productor.fxlib.effects;

/** Sandy, faded warm tone. */
public class SaharaFx extends RawShaderFx {
    public SaharaFx() {
        // The result is half colour and half tinted luminance, so a 0.5 grey becomes (0.525,
        // 0.4875, 0.4375).
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "float l=dot(rgb,vec3(0.299,0.587,0.114));\n" +
                "rgb=mix(rgb,vec3(l)*vec3(1.1,0.95,0.75),0.5);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
