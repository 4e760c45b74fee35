package hl.productor.fxlib.effects;

/** Black and white. */
public class MonochromeFx extends RawShaderFx {
    public MonochromeFx() {
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "float l=dot(rgb,vec3(0.299,0.587,0.114));\n" +
                "rgb=vec3(l);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
