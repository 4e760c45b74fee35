package hl.productor.fxlib.effects;

import hl.productor.fxlib.GlFilter;
import hl.productor.fxlib.GlMesh;
import hl.productor.fxlib.ShaderProgram;

/**
 * An effect given as a fragment shader text (one of the R.raw effect scripts, or a built-in
 * effect's source). It samples hl_images[0] and, for transitions, hl_images[1], with time and
 * duration set.
 */
public class RawShaderFx extends GlFilter {
    GlMesh quad;
    ShaderProgram program;

    public RawShaderFx(String fragmentSource) {
        objectId = 0;
        quad = new GlMesh(2.0f, 2.0f);
        program = new ShaderProgram("", fragmentSource);
    }

    @Override
    protected void onRender(float time) {
        // Uniforms can only be set on the active program, so activate comes first. setUniforms
        // runs after time and duration are already set.
        program.activate();
        program.setDuration(duration);
        program.setTime(time);
        setUniforms(program);
        program.bindTexture(0, inputFrames[0]);
        // Unit 1 is bound for every effect, but only transitions sample hl_images[1].
        program.bindTexture(1, inputFrames[1]);
        quad.draw();
        program.deactivate();
    }

    /** Sets the effect's own uniforms on the active program. */
    protected void setUniforms(ShaderProgram program) {
    }
}
