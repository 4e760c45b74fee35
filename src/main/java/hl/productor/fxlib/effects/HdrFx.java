package hl.productor.fxlib.effects;

/** HDR-like local contrast. */
public class HdrFx extends RawShaderFx {
    public HdrFx() {
        super(
                "void main(){\n" +
                "vec2 d=4.0/max(hl_target_size,vec2(1.0));\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 m=(texture2D(hl_images[0],hlf_texcoord+d).rgb+texture2D(hl_images[0],hlf_texcoord-d).rgb+texture2D(hl_images[0],hlf_texcoord+vec2(d.x,-d.y)).rgb+texture2D(hl_images[0],hlf_texcoord+vec2(-d.x,d.y)).rgb)*0.25;\n" +
                "gl_FragColor=vec4(clamp(c.rgb+(c.rgb-m)*1.5,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
