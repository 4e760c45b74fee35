package hl.productor.fxlib;

/** Hooks the renderer calls around each frame it draws (times in seconds). */
public interface RenderProcess {
    void beginFrame(float time);

    void endFrame(float time);

    void release();
}
