package hl.productor.fxlib;

import com.pribelio.starmagic.clip.MediaClipEntity;

/**
 * One item on the video track over [startTime, endTime) seconds. A clip node draws a clip's pixels
 * (from its MediaPin) through its effect, and its transition from the previous clip while that
 * runs; a canvas node draws its effect over the frame (stickers, texts, theme layers). fxType
 * orders canvases; slotIndex is FxManager.getFxSlotIndex of the effect's type; clipId and the
 * source fields tell the item it shows.
 */
public class FxNode {
    public int slotIndex = 0;
    public int clipId = 0;
    public int fxType = 0;
    public int sourceId = 0;
    public float sourceStart = 0;
    public float sourceEnd = 0;

    float startTime;
    float endTime;
    GlFilter fx;
    GlFilter defaultFx;
    int fxIndex = -1;

    MediaPin pin = null;
    MediaClipEntity clip = null;
    FxNode previous = null;
    GlFilter transition = null;

    /** A clip node: pin shows clip through fx, which is also its default effect. */
    public FxNode(MediaPin pin, MediaClipEntity clip, GlFilter fx) {
        this.pin = pin;
        this.clip = clip;
        this.fx = fx;
        this.defaultFx = fx;
        startTime = clip.gVideoClipStartTime;
        endTime = clip.gVideoClipEndTime;
    }

    /** A canvas node drawing fx from start to end. */
    public FxNode(int fxType, GlFilter fx, float start, float end) {
        this.fxType = fxType;
        this.fx = fx;
        this.defaultFx = fx;
        startTime = start;
        endTime = end;
    }

    /** The transition into this clip from previous, over the clip's first effectDuration seconds. */
    public void setTransition(FxNode previous, GlFilter transition) {
        this.previous = previous;
        this.transition = transition;
    }

    public int getCanvasSlot() {
        return slotIndex;
    }

    public float getStartTime() {
        return startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    public boolean isActive(float time) {
        return time >= startTime && time < endTime;
    }

    public boolean isImage() {
        return pin != null && pin.getMediaType() == MediaType.Image;
    }

    public void setFx(GlFilter fx) {
        this.fx = fx;
    }

    public GlFilter getDefaultFx() {
        return defaultFx;
    }

    public void setFxIndex(int index) {
        fxIndex = index;
    }

    public GlFilter getEffect() {
        return fx;
    }

    /**
     * Draws the clip at time into the front targets and returns the index of the one holding the
     * result, or -1 when the clip has no pixels ready yet (the last frame stays shown).
     */
    public int renderClip(float time, RenderTarget front0, RenderTarget front1, RenderTarget front2,
                          RenderTarget back0, RenderTarget back1, RenderTarget back2) {
        boolean inTransition = transition != null && previous != null
                && time < startTime + clip.effectDuration;
        if (!pin.prepareFromMode(FxRenderer.renderMode, time, inTransition ? previous.pin : null, clip)) {
            return -1;
        }
        draw(fx, pin.getRenderer(), null, time - startTime, endTime - startTime, front0);
        if (!inTransition) {
            return 0;
        }
        draw(previous.fx, previous.pin.getRenderer(), null, previous.endTime - previous.startTime,
                previous.endTime - previous.startTime, front1);
        draw(transition, front1.getTextureWrapper(), front0.getTextureWrapper(), time - startTime,
                clip.effectDuration, front2);
        return 2;
    }

    private static void draw(GlFilter filter, FxFrame input0, FxFrame input1, float time, float duration,
                             RenderTarget target) {
        target.applyViewport(true);
        filter.inputFrames[0] = input0;
        filter.inputFrames[1] = input1;
        filter.duration = duration;
        filter.onRender(time);
        target.unbind();
    }

    /** Draws the node's effect into the bound target. */
    public void render(float time) {
        fx.duration = endTime - startTime;
        fx.onRender(time - startTime);
    }
}
