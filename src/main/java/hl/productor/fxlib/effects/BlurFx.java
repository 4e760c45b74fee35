package hl.productor.fxlib.effects;

/** Gaussian blur in two passes: pass 0 horizontal, pass 1 vertical. */
public class BlurFx extends MultiPassEffect {
    public BlurFx() {
        super(
                "uniform int pass;\n" +
                "void main(){\n" +
                "vec2 d=(pass==0?vec2(2.0,0.0):vec2(0.0,2.0))/max(hl_target_size,vec2(1.0));\n" +
                "vec2 uv=hlf_texcoord;\n" +
                "vec4 s=texture2D(hl_images[0],uv)*0.4+(texture2D(hl_images[0],uv+d)+texture2D(hl_images[0],uv-d))*0.2+(texture2D(hl_images[0],uv+2.0*d)+texture2D(hl_images[0],uv-2.0*d))*0.1;\n" +
                "gl_FragColor=s;\n" +
                "}\n");
    }
}
