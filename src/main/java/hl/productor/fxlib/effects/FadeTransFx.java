package hl.productor.fxlib.effects;

/** Transition: cross-fade from the first frame to the second. */
public class FadeTransFx extends RawShaderFx {
    public FadeTransFx() {
        super(
                "void main(){\n" +
                "float t=duration>0.0?clamp(time/duration,0.0,1.0):1.0;\n" +
                "vec2 uv=hlf_texcoord;\n" +
                "vec4 a=texture2D(hl_images[0],uv);\n" +
                "vec4 b=texture2D(hl_images[1],uv);\n" +
                "gl_FragColor=mix(a,b,t);\n" +
                "}\n");
    }
}
