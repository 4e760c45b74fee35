/*
 * Serializable bundle of a type code, a theme, clip, music, voice and sound lists, and a total
 * time. Every list starts null, so readers must check each one before iterating.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;
import java.util.ArrayList;

public class ExportCrashEntity implements Serializable {
    public static final long serialVersionUID = 1L;
    public int exportType;
    public FxThemeU3DEntity fxThemeU3DEntity = null;
    public ArrayList<MediaClipEntity> mediaClipsList = null;
    public ArrayList<MusicEntity> musicList = null;
    public ArrayList<VoiceEntity> voiceList = null;
    public ArrayList<FxSoundEntity> fxSoundList = null;
    public float mediaTotalTime = 0;

    public ExportCrashEntity() {

    }

    @Override
    public String toString() {
        // Returns only the header line; no field values are printed.
        String retStr = "ExportCrashEntity Object Info:\n";

        return retStr;
    }
}
