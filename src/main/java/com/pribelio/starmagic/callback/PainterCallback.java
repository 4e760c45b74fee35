package com.pribelio.starmagic.callback;

/**
 * Told by the paint view when a stroke has been drawn and when the canvas is cleared.
 */
public interface PainterCallback {
    /**
     * Called after each stroke has been drawn.
     */
    void onPainted();

    /**
     * Called after the canvas has been wiped.
     */
    void onCleared();
}
