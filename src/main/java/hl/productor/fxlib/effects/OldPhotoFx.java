package hl.productor.fxlib.effects;

/** Old photo: sepia with darkened corners. */
public class OldPhotoFx extends RawShaderFx {
    public OldPhotoFx() {
        super(
                "void main(){\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 rgb=c.rgb;\n" +
                "rgb=vec3(dot(rgb,vec3(0.393,0.769,0.189)),dot(rgb,vec3(0.349,0.686,0.168)),dot(rgb,vec3(0.272,0.534,0.131)));\n" +
                "rgb*=smoothstep(1.0,0.35,distance(hlf_texcoord,vec2(0.5)));\n" +
                "gl_FragColor=vec4(clamp(rgb,0.0,1.0),c.a);\n" +
                "}\n");
    }
}
