/*
 * Serializable record of one sound attached to an item effect, since FxItemEntity keeps a list of
 * these. It holds a file path, start and end times, two durations, a timeline span, a loop flag
 * and volume settings.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

import com.pribelio.starmagic.util.FileUtil;

public class SoundEntity2 implements Serializable {

	private static final long serialVersionUID = 1L;

	public int index = -1;

	public int soundId = 0;

	public String path = null;

	/**
	 * All times here are ints, unlike the float startTime and endTime of FxItemEntity.
	 */
	public int start_time = 0;
	public int end_time = 0;

	public int fxDuration = 0;
	public int duration = 0;

	public int gVideoStartTime;
	public int gVideoEndTime;

	public boolean isLoop = false;

	public boolean volume_fixed;
	/**
	 * volume and volume_tmp both start at 1.0f, while volume_fixed starts false as a Java default.
	 */
	public float volume = 1.0f;
	public float volume_tmp = 1.0f;

	public int fxStartTime = 0;

	public SoundEntity2()
	{
		
	}
	
	@Override
    public String toString()
    {
    	String retStr = "SoundEntity Object Info:\n";

		retStr += "serialVersionUID:1" + "\n";

		retStr += "path:" + path + "\n";
		// Calls FileUtil.getFileSize on path, which is null until set, every time this text is
		// built.
		retStr += "inputFileSize:" + FileUtil.getFileSize(path) + "\n";
		retStr += "start_time:" + start_time + "\n";
		retStr += "end_time:" + end_time + "\n";
		retStr += "duration:" + duration + "\n";
		retStr += "gVideoStartTime:" + gVideoStartTime + "\n";
		retStr += "gVideoEndTime:" + gVideoEndTime + "\n";
		retStr += "isLoop:" + isLoop + "\n";

    	return retStr;
    }
}
