/*
 * Mutable holder for a subtitle's text, label and visibility flag. Text and label can be read
 * back, while visibility can only be set through this class.
 */
package com.pribelio.starmagic.clip;

public class SubtitleState {
    private String text;
    private String label;
    private boolean visible = false;

    public SubtitleState() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
