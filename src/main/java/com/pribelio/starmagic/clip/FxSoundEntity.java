/*
 * Serializable record of one sound effect: its source file, length, trimmed range, timeline span,
 * loop flag, and separate volumes for the sound and the video.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

public class FxSoundEntity implements Serializable {
    public static final long serialVersionUID = 1L;

    public String srcPath;
    public float soundDuration;
    public float trimStartTime;
    public float trimEndTime;
    public float gVideoStartTime;
    public float gVideoEndTime;
    /**
     * loop starts false and both volumes start at 0, as Java field defaults.
     */
    public boolean loop;
    public int videoVolume;
    public int soundVolume;

    public FxSoundEntity() {

    }

    @Override
    public String toString() {
        // Prints the path, the length, the timeline span and both volumes; the trim points and
        // loop are not printed.
        String retStr = "FxMusicEntity Object Info:\n";
        retStr += "srcPath:" + srcPath + "\n";
        retStr += "soundDuration:" + soundDuration + "\n";
        retStr += "gVideoStartTime:" + gVideoStartTime + "\n";
        retStr += "gVideoEndTime:" + gVideoEndTime + "\n";
        retStr += "videoVolume:" + videoVolume + "\n";
        retStr += "soundVolume:" + soundVolume + "\n";
        return retStr;
    }
}
