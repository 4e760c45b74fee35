package hl.productor.fxlib.effects;

/** Transition: the second frame appears grain by grain. */
public class DustFx extends RawShaderFx {
    public DustFx() {
        super(
                "void main(){\n" +
                "float t=duration>0.0?clamp(time/duration,0.0,1.0):1.0;\n" +
                "vec2 uv=hlf_texcoord;\n" +
                "vec4 a=texture2D(hl_images[0],uv);\n" +
                "vec4 b=texture2D(hl_images[1],uv);\n" +
                "float n=fract(sin(dot(floor(uv*hl_target_size/3.0),vec2(12.9898,78.233)))*43758.5453);\n" +
                "gl_FragColor=n<t?b:a;\n" +
                "}\n");
    }
}
