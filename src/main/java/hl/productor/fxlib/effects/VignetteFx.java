package hl.productor.fxlib.effects;

/** Darkens the corners. */
public class VignetteFx extends RawShaderFx {
    public VignetteFx() {
        // Brightness is full within 0.3 of the centre and darkens out to 0.9. The corners lie at
        // about 0.71.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb*=smoothstep(0.9,0.3,distance(hlf_texcoord,vec2(0.5)));\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
