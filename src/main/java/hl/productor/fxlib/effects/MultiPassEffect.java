package hl.productor.fxlib.effects;

import hl.productor.fxlib.ShaderProgram;

/**
 * An effect drawn in several passes; setPass chooses the pass the next render draws, given to the
 * shader as the uniform "pass".
 */
public abstract class MultiPassEffect extends RawShaderFx {
    protected int pass = 0;

    public MultiPassEffect(String fragmentSource) {
        super(fragmentSource);
    }

    public void setPass(int pass) {
        this.pass = pass;
    }

    @Override
    protected void setUniforms(ShaderProgram program) {
        program.setIntUniform("pass", pass);
    }
}
