package hl.productor.fxlib.effects;

/** Pencil sketch: dark lines where the brightness changes. */
public class SketchFx extends RawShaderFx {
    public SketchFx() {
        // Central differences are taken one pixel to either side. The ×3 means a summed luminance
        // step of 0.33 draws full black. Alpha is always 1.
        super(
                "float lum(vec2 p){return dot(texture2D(hl_images[0],p).rgb,vec3(0.299,0.587,0.114));}\n" +
                "void main(){\n" +
                "vec2 d=1.0/max(hl_target_size,vec2(1.0));\n" +
                "vec2 uv=hlf_texcoord;\n" +
                "float g=abs(lum(uv+vec2(d.x,0.0))-lum(uv-vec2(d.x,0.0)))+abs(lum(uv+vec2(0.0,d.y))-lum(uv-vec2(0.0,d.y)));\n" +
                "gl_FragColor=vec4(vec3(1.0-clamp(g*3.0,0.0,1.0)),1.0);\n" +
                "}\n");
    }
}
