package hl.productor.fxlib;

/** Frame timing for FxRenderer; the renderer keeps its clock itself and holds none yet. */
public class FrameTimer {
}
