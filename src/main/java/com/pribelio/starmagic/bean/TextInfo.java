/*
 * Bean with text and label; text has a getter and a setter, while label has only a setter.
 */
package com.pribelio.starmagic.bean;

public class TextInfo {
    private String text;
    private String label;

    public TextInfo() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
