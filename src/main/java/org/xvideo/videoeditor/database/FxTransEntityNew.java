package org.xvideo.videoeditor.database;

import java.io.Serializable;

/**
 * The transition into a clip. index is the position in the transition list (-1: none chosen,
 * 0: "none"), transId the effect id (-1: a downloaded material at effectPath), duration in seconds.
 */
public class FxTransEntityNew implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 until a transition is chosen; getTotalTransDuration counts only an index above 0.
     */
    public int index = -1;
    public int transId = 0;
    /**
     * In seconds. For example, 1.0 adds 1000 ms to getTotalTransDuration.
     */
    public float duration = 1.0f;
    public int effectMode = 0;
    public String effectPath;
}
