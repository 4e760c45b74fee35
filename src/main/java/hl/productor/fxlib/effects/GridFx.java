package hl.productor.fxlib.effects;

/** Transition: the second frame appears cell by cell on an 8 x 8 grid. */
public class GridFx extends RawShaderFx {
    public GridFx() {
        super(
                "void main(){\n" +
                "float t=duration>0.0?clamp(time/duration,0.0,1.0):1.0;\n" +
                "vec2 uv=hlf_texcoord;\n" +
                "vec4 a=texture2D(hl_images[0],uv);\n" +
                "vec4 b=texture2D(hl_images[1],uv);\n" +
                "vec2 cell=floor(uv*8.0);\n" +
                "float o=fract(sin(dot(cell,vec2(12.9898,78.233)))*43758.5453);\n" +
                "gl_FragColor=o<t?b:a;\n" +
                "}\n");
    }
}
