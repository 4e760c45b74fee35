/*
 * Serializable record of one on-screen text: timing, the original content and the displayed text,
 * colour, rotation, size, font, position and scale, subtitle fade settings and asset paths, and a
 * move/drag list created empty with the object.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xvideo.videoeditor.database.FxMoveDragEntity;

public class FxTextEntity implements Serializable {
    public static final long serialVersionUID = 1L;

    public float startTime;
    public float endTime;
    public String content; // original text

    /**
     * text is stored separately from content, and neither is derived from the other in this class.
     */
    public String text;
    public int textColor;
    public int textRotation;
    public float textSize;
    public float textFontSize;
    public String textFontType;
    public float textPosX;
    public float textPosY;
    public float scale;

    public int subtitleIsFadeShow;
    public float subtitleEditorTime;
    public String subtitleU3dPath;
    public float subtitleHeight;
    public float subtitleWidth;
    public String subtitleTextPath;
    public List<FxMoveDragEntity> moveDragList = new ArrayList<FxMoveDragEntity>();
    public int effectMode = 0;

    public FxTextEntity() {

    }

    @Override
    public String toString() {
        // Prints content rather than text, together with timing, size, colour, position, rotation
        // and font.
        String retStr = "TextEntity Object Info:\n";
        retStr += "content:" + content + "\n";
        retStr += "startTime:" + startTime + "\n";
        retStr += "endTime:" + endTime + "\n";
        retStr += "textSize:" + textSize + "\n";
        retStr += "textColor:" + textColor + "\n";
        retStr += "textPosX:" + textPosX + "\n";
        retStr += "textPosY:" + textPosY + "\n";
        retStr += "textRotation:" + textRotation + "\n";
        retStr += "textFontType:" + textFontType + "\n";

        return retStr;
    }
}
