package hl.productor.fxlib.effects;

import hl.productor.fxlib.ShaderProgram;

/**
 * Colour grading of a w x h frame: a slight sharpening (the size gives the texel step) and a curve
 * lifting the mid-tones.
 */
public class LutFx extends RawShaderFx {
    int width;
    int height;

    public LutFx(int w, int h) {
        super(
                "uniform vec2 size;\n" +
                "void main(){\n" +
                "vec2 d=1.0/max(size,vec2(1.0));\n" +
                "vec4 c=texture2D(hl_images[0],hlf_texcoord);\n" +
                "vec3 m=(texture2D(hl_images[0],hlf_texcoord+d).rgb+texture2D(hl_images[0],hlf_texcoord-d).rgb)*0.5;\n" +
                "vec3 rgb=c.rgb+(c.rgb-m)*0.5;\n" +
                "rgb=pow(clamp(rgb,0.0,1.0),vec3(0.9));\n" +
                "gl_FragColor=vec4(rgb,c.a);\n" +
                "}\n");
        width = w;
        height = h;
    }

    @Override
    protected void setUniforms(ShaderProgram program) {
        program.setVec2Uniform("size", width, height);
    }
}
