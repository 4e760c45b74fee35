/*
 * Serializable record of one voice track: its source file, length, trimmed range and timeline
 * position, plus separate volumes for the voice and the video.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

public class VoiceEntity implements Serializable{
    public static final long serialVersionUID = 1L;

    public String srcPath;
    public float voiceDuration;
    public float trimStartTime;
    public float trimEndTime;
    public float gVideoStartTime;
    public float gVideoEndTime;

    public int voiceVolume;
    public int videoVolume;

    public VoiceEntity()
    {

    }

    @Override
    public String toString()
    {
    	// Prints the path, the length, the timeline span and both volumes; the trim points are not
    	// printed.
    	String retStr = "FxMusicEntity Object Info:\n";
    	retStr += "srcPath:" + srcPath + "\n";
    	retStr += "voiceDuration:" + voiceDuration + "\n";
    	retStr += "gVideoStartTime:" + gVideoStartTime + "\n";
    	retStr += "gVideoEndTime:" + gVideoEndTime + "\n";

    	retStr += "videoVolume:" + videoVolume + "\n";
    	retStr += "voiceVolume:" + voiceVolume + "\n";

    	return retStr;
    }
}
