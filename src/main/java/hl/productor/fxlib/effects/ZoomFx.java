package hl.productor.fxlib.effects;

/** Zooms in slowly over the effect's duration. */
public class ZoomFx extends RawShaderFx {
    public ZoomFx() {
        // A zero duration means no zoom. By the end the zoom is 1.2x, showing the central 83%.
        super(
                "void main(){\n" +
                "float t=duration>0.0?clamp(time/duration,0.0,1.0):0.0;\n" +
                "vec2 uv=(hlf_texcoord-0.5)/(1.0+0.2*t)+0.5;\n" +
                "gl_FragColor=texture2D(hl_images[0],uv);\n" +
                "}\n");
    }
}
