package hl.productor.fxlib.effects;

/** Swirl around the centre. */
public class WarpFx extends RawShaderFx {
    public WarpFx() {
        // Rotates by 3·(0.5−r) radians: 1.5 at the centre and none from radius 0.5 outward.
        super(
                "void main(){\n" +
                "vec2 p=hlf_texcoord-0.5;\n" +
                "float r=length(p);\n" +
                "float a=max(0.0,0.5-r)*3.0;\n" +
                "float s=sin(a);\n" +
                "float k=cos(a);\n" +
                "gl_FragColor=texture2D(hl_images[0],vec2(p.x*k-p.y*s,p.x*s+p.y*k)+0.5);\n" +
                "}\n");
    }
}
