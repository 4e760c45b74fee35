package hl.productor.fxlib.effects;

/** Amaro: brighter centre, lifted shadows. */
public class BlackboardFilter extends RawShaderFx {
    public BlackboardFilter() {
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=rgb*0.9+0.1;\n" +
                "rgb*=1.1-0.3*distance(hlf_texcoord,vec2(0.5));\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
