/*
 * Serializable record of one effect inside a theme, since FxThemeU3DEntity keeps a list of these.
 * It holds a type, an id, effect and text paths, a title, a timeline span, two durations, a text
 * colour and two flags.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

public class FxThemeU3DEffectEntity implements Serializable {
    public static final long serialVersionUID = 1L;

    public int type;
    public int u3dEffectId;
    public String u3dEffectPath;
    public String textPath;
    /**
     * Starts as an empty string rather than null, unlike the path fields.
     */
    public String textTitle = "";
    public float textWhRatio;
    public float gVideoStartTime;
    public float gVideoEndTime;
    public float duration;
    public float clipDuration;
    public boolean isAppendClip;
    public int textColor;
    public boolean isWater;

    public FxThemeU3DEffectEntity() {
    }

    @Override
    public String toString() {
        // Prints the type, id, path, timeline span and duration.
        String retStr = "FxThemeU3DEffectEntity Object Info:\n";
        retStr += "type:" + type + "\n";
        retStr += "u3dEffectId:" + u3dEffectId + "\n";
        retStr += "u3dEffectPath:" + u3dEffectPath + "\n";
        retStr += "gVideoStartTime:" + gVideoStartTime + "\n";
        retStr += "gVideoEndTime:" + gVideoEndTime + "\n";
        retStr += "duration:" + duration + "\n";
        retStr += "duration:" + duration + "\n";

        return retStr;
    }

}
