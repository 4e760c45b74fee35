package hl.productor.fxlib.effects;

/** Lomo: saturated with dark corners. */
public class LomoFx extends RawShaderFx {
    public LomoFx() {
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "float l=dot(rgb,vec3(0.299,0.587,0.114));\n" +
                "rgb=mix(vec3(l),rgb,1.4);\n" +
                "rgb*=smoothstep(0.9,0.3,distance(hlf_texcoord,vec2(0.5)));\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
