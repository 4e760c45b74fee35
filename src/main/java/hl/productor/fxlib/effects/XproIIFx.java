package hl.productor.fxlib.effects;

/** X-Pro II: high contrast cross-process with dark corners. */
public class XproIIFx extends RawShaderFx {
    public XproIIFx() {
        // Applies an S-curve, then raises green by 5% and compresses blue onto a 0.08 floor.
        // Brightness falls beyond 0.4 from the centre.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=rgb*rgb*(3.0-2.0*rgb);\n" +
                "rgb=vec3(rgb.r,rgb.g*1.05,rgb.b*0.85+0.08);\n" +
                "rgb*=smoothstep(1.0,0.4,distance(hlf_texcoord,vec2(0.5)));\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
