package hl.productor.fxlib.effects;

/** Shifts the red and blue channels sideways by a jitter that changes with time. */
public class GlitchFx extends RawShaderFx {
    public GlitchFx() {
        super(
                "void main(){\n" +
                "vec2 uv=hlf_texcoord;\n" +
                "float s=0.01*sin(time*23.0)*step(0.5,fract(uv.y*7.0+time));\n" +
                "vec4 c=texture2D(hl_images[0],uv);\n" +
                "gl_FragColor=vec4(texture2D(hl_images[0],uv+vec2(s,0.0)).r,c.g,texture2D(hl_images[0],uv-vec2(s,0.0)).b,c.a);\n" +
                "}\n");
    }
}
