/*
 * Mutable holder for a position, a path and an enabled flag. Only the path can be read back here;
 * position and enabled can only be written through this class.
 */
package com.pribelio.starmagic.clip;

public class EffectState {
    private int position;
    private String path;
    private boolean enabled = false;

    public EffectState() {
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
