package hl.productor.fxlib;

/** Preview draws to the view; Output draws export frames at the output size. */
public enum RenderMode {
    Preview, Output
}
