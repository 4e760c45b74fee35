/*
 * Serializable description of a theme: its path and music config, a background colour code, a move
 * type, a filter, per-clip durations, supported sizes, two clip flags and the list of
 * FxThemeU3DEffectEntity items that toString walks.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;
import java.util.ArrayList;

public class FxThemeU3DEntity implements Serializable {
    public static final long serialVersionUID = 1L;

    public int fxThemeId;

    public String u3dThemePath;
    public String musicConfig;

    /**
     * Defaults are background code 3, moveType 0 and filterId -1; clipDuration and supportSize
     * start null.
     */
    public int backgroundColor = 3;
    public int moveType = 0;
    public int filterId = -1;
    public float[] clipDuration;
    public int isTransRand;
    public ArrayList<FxThemeU3DEffectEntity> u3dThemeEffectArr = new ArrayList<FxThemeU3DEffectEntity>();
    public int[] supportSize;

    public boolean clipStartFlag = true;
    public boolean clipEndFlag = true;

    public FxThemeU3DEntity() {
    }

    @Override
    public String toString() {
        String retStr = "FxThemeU3DEntity Object Info:\n";
        retStr += "musicConfig:" + musicConfig + "\n";
        retStr += "u3dThemePath:" + u3dThemePath + "\n";
        // Appends each effect's own text in list order. The list is created empty, so a theme with
        // no effects prints only the two header fields.
        for (FxThemeU3DEffectEntity u3dThemeEffect : u3dThemeEffectArr)
            retStr += u3dThemeEffect.toString();
        return retStr;
    }
}
