/*
 * Serializable volume settings for one clip: file path, level, a start and end window, and fade-in
 * and fade-out lengths, with a text dump for logging.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

import hl.productor.fxlib.FxConfig;

/**
 * 视频音量调节数据类
 */
public class VolumeEntity implements Serializable {
	
	public static final int DEFAULT_START_GRADUAL_CHANGE_TIME = 2 * 1000;
	public static final int DEFAULT_END_GRADUAL_CHANGE_TIME = 2 * 1000;
	
	private static final long serialVersionUID = 1L;
	/**
	 * 文件路径
	 */
	public String path = null;
	/**
	 * 默认为50%
	 */
	public int volume = 50;
	/*
	 * 视频截取开始时间
	 */
	public int startTime = 0;
	/*
	 * 视频截取结束时间
	 */
	public int endTime = DEFAULT_END_GRADUAL_CHANGE_TIME;
	/*
	 * 渐变开始时长
	 */
	public int startGradualChangeTime = DEFAULT_START_GRADUAL_CHANGE_TIME;
	/*
	 * 渐变结束时长
	 */
	public int endGradualChangeTime = DEFAULT_END_GRADUAL_CHANGE_TIME;

	/**
	 * 判断是否需要添加淡入淡出特效
	 */
	public boolean isFadeEnabled() {
		// With the defaults, start 0 and end 2000 give a span of exactly 2000, so fading is on
		// whenever FxConfig.flagAS is set; a span of 1999 turns it off.
		return FxConfig.flagAS && (endTime - startTime) >= DEFAULT_END_GRADUAL_CHANGE_TIME;
	}

	@Override
	public String toString() {
		// The path field is left out of this dump.
		String out = "FxVolumeEntity Object Info:\n";
		out += ("volume:" + volume + "\n");
		out += ("startTime:" + startTime + "\n");
		out += ("endTime:" + endTime + "\n");
		out += ("startGradualChangeTime:" + startGradualChangeTime + "\n");
		out += ("endGradualChangeTime:" + endGradualChangeTime + "\n");

		return out;
	}

}
