/*
 * Serializable record of one music track: source and destination paths, its length, the trimmed
 * part of the source, where it sits on the timeline, looping settings, and volumes for the music
 * and the video.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

public class MusicEntity implements Serializable {
    public static final long serialVersionUID = 1L;

    public String srcPath;
    public String dstPath;
    public float musicDuration;
    public float trimStartTime;
    public float trimEndTime;
    public float gVideoStartTime;
    public float gVideoEndTime;

    public int musicId;
    public boolean loop;
    public int loopTimes;
    /**
     * Both volumes are ints starting at 0, unlike SoundEntity2, whose volume is a float that
     * starts at 1.0.
     */
    public int videoVolume;
    public int musicVolume;

    public MusicEntity() {

    }

    @Override
    public String toString() {
        // Prints every field except musicId.
        String retStr = "FxMusicEntity Object Info:\n";
        retStr += "srcPath:" + srcPath + "\n";

        retStr += "dstPath:" + dstPath + "\n";
        retStr += "musicDuration:" + musicDuration + "\n";
        retStr += "trimStartTime:" + trimStartTime + "\n";
        retStr += "trimEndTime:" + trimEndTime + "\n";
        retStr += "gVideoStartTime:" + gVideoStartTime + "\n";
        retStr += "gVideoEndTime:" + gVideoEndTime + "\n";

        retStr += "loop:" + loop + "\n";
        retStr += "loopTimes:" + loopTimes + "\n";
        retStr += "videoVolume:" + videoVolume + "\n";
        retStr += "musicVolume:" + musicVolume + "\n";

        return retStr;
    }
}
