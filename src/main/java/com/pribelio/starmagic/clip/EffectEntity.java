/*
 * Plain serializable record of one effect over a time span, holding up to two MediaClipEntity
 * references and a path. All fields are public and are set directly.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

public class EffectEntity implements Serializable {
    public static final long serialVersionUID = 1L;

    public int effectID;
    public float startTime;
    public float endTime;
    public int effectType;
    public int effectMode;
    public String effectPath = null;
    public MediaClipEntity clipEntity0 = null;
    public MediaClipEntity clipEntity1 = null;

    public EffectEntity() {

    }

    @Override
    public String toString() {
        // Prints only the id, the two times and the type; mode, path and both clips are left out.
        String retStr = "EffectEntity Object Info:\n";
        retStr += "effectID:" + effectID + "\n";
        retStr += "startTime:" + startTime + "\n";
        retStr += "endTime:" + endTime + "\n";
        retStr += "effectType:" + effectType + "\n";

        return retStr;
    }
}
