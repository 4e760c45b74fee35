package hl.productor.fxlib.effects;

/** Transition without effect: the second frame at once. */
public class BlankFx extends RawShaderFx {
    public BlankFx() {
        super(
                "void main(){\n" +
                "float t=duration>0.0?clamp(time/duration,0.0,1.0):1.0;\n" +
                "vec2 uv=hlf_texcoord;\n" +
                "vec4 a=texture2D(hl_images[0],uv);\n" +
                "vec4 b=texture2D(hl_images[1],uv);\n" +
                "gl_FragColor=b;\n" +
                "}\n");
    }
}
