package hl.productor.fxlib;

/**
 * Base of every effect. The node that owns the effect fills inputFrames (0 = the frame being
 * processed, 1 = a transition's second frame), sets duration and calls onRender with the time since
 * the effect began; the effect draws into the bound target. Parameters come as strings.
 */
public abstract class GlFilter {
    public int objectId = 0;
    public float duration = 0;
    public FxFrame[] inputFrames = new FxFrame[4];

    protected abstract void onRender(float time);

    public void setParameter(String key, String value) {
    }

    /** Frees what the effect holds outside GL. */
    public void release() {
    }
}
