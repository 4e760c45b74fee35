package hl.productor.fxlib.effects;

/** Toaster: burnt orange centre, dark edges. */
public class ToasterFx extends RawShaderFx {
    public ToasterFx() {
        // The gain plus the lift warms the picture, so black becomes (0.06, 0.02, 0). Brightness
        // is full within 0.35 of the centre.
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=rgb*vec3(1.1,0.95,0.8)+vec3(0.06,0.02,0.0);\n" +
                "rgb*=smoothstep(1.0,0.35,distance(hlf_texcoord,vec2(0.5)));\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
