/*
 * Serializable record of an effect type code with integer start and end times and a flag that
 * tells whether initialisation has completed.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

public class FxInitStateEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public int fxType;
    /**
     * These times are ints, unlike the float gVideoStartTime and gVideoEndTime of FxSoundEntity,
     * MusicEntity and VoiceEntity, so a fractional time cannot be stored here.
     */
    public int gVideoEndTime;
    public int gVideoStartTime;
    public boolean initFinished; // true -- init already finished, false --no

    public FxInitStateEntity() {
    }

    @Override
    public String toString() {
        String retStr = "FxInitStateEntity Object Info:\n";
        retStr += "fxType:" + fxType + "\n";
        retStr += "gVideoStartTime:" + gVideoStartTime + "\n";
        retStr += "gVideoEndTime:" + gVideoEndTime + "\n";
        retStr += "initFinished:" + initFinished + "\n";

        return retStr;
    }
}
