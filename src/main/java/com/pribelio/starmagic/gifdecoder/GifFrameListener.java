/*
 * Callback interface reporting a frame change with a visibility flag and frame index.
 */
package com.pribelio.starmagic.gifdecoder;

public interface GifFrameListener {
    void onFrameChanged(boolean visible, int currentFrame);
}
