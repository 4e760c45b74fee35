package hl.productor.fxlib.effects;

/** Nashville: warm pink highlights, lifted blacks. */
public class NashvilleFilter extends RawShaderFx {
    public NashvilleFilter() {
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=rgb*vec3(1.05,0.95,0.85)+vec3(0.08,0.05,0.1);\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
