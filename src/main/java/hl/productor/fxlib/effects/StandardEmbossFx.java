package hl.productor.fxlib.effects;

/** Grey emboss. */
public class StandardEmbossFx extends RawShaderFx {
    public StandardEmbossFx() {
        // Takes the diagonal difference of the neighbours. The 0.5 offset makes flat areas
        // mid-grey, and alpha is kept.
        super(
                "void main(){\n" +
                "vec2 d=1.0/max(hl_target_size,vec2(1.0));\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 e=texture2D(hl_images[0],hlf_texcoord-d).rgb-texture2D(hl_images[0],hlf_texcoord+d).rgb;\n" +
                "gl_FragColor=vec4(vec3(0.5+dot(e,vec3(0.299,0.587,0.114))),c.a);\n" +
                "}\n");
    }
}
