package hl.productor.fxlib.effects;

/** Sepia toning. */
public class SepiaFx extends RawShaderFx {
    public SepiaFx() {
        // The row sums are 1.351, 1.203 and 0.937, so white clips to (1, 1, 0.937) at the clamp.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=vec3(dot(rgb,vec3(0.393,0.769,0.189)),dot(rgb,vec3(0.349,0.686,0.168)),dot(rgb,vec3(0.272,0.534,0.131)));\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
