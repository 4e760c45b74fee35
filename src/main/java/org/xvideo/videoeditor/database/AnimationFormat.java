package org.xvideo.videoeditor.database;

/**
 * How a clip is animated on screen.
 */
public enum AnimationFormat {
    /**
     * The only format defined here.
     */
    ANIMATION_NONE
}
