/*
 * Serializable description of one item effect: its path and name, timing, on-screen size and
 * scale, offset, rotation, a nine-value matrix, fade and gravity settings, attached SoundEntity2
 * sounds and a list of move/drag entries. The sound list, the move/drag list and the matrix are
 * created along with the object, so they start empty or zeroed rather than null.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.pribelio.starmagic.util.FileUtil;
import org.xvideo.videoeditor.database.FxMoveDragEntity;

public class FxItemEntity implements Serializable{
	private static final long serialVersionUID = 1L;

	public int index = -1;//filter index:0,1,2,...

	public int id = 0;
	public int sort = 0;
	public int fxId = 0;

	public String name = "";
	public String u3dFxPath = null;

	public float startTime = 0;
	public float endTime = 0;
	/**
	 * duration is an int while startTime and endTime are floats; gVideoStartTime and gVideoEndTime
	 * are ints as well.
	 */
	public int duration = 0;

	public List<SoundEntity2> u3dFxSoundArr = new ArrayList<SoundEntity2>();
	public int fxType = 1;
	public float fxWidth;
	public float fxHeight;
	public float fxScale = 0.0f;
	public int fx_width;
	public int fx_height;
	public float offset_x = 0;
	public float offset_y = 0;
	public float rotate = 0;
	public float rotate_rest = 0;
	public float rotate_init = 0;
	/**
	 * Allocated as nine zeros, which is not an identity matrix until real values are filled in.
	 */
	public float[] matrix_value = new float[9];

	public int fxIsFadeShow;
	public float fxEditorTime;

	public float fxInitScale;
	public int fxInitGravity;
	public int fxInitIsGravity;
	public float cellWidth;
	public float cellHeight;
	public int gVideoEndTime;
	public int gVideoStartTime;

	public float fxModifyViewPosX = 0.0f;
	public float fxModifyViewPosY = 0.0f;
	public float fxModifyViewWidth = 0.0f;
	public float fxModifyViewHeight = 0.0f;
	
	public List<FxMoveDragEntity> moveDragList = new ArrayList<FxMoveDragEntity>();
	
	
	public FxItemEntity()
	{
		
	}
	
	@Override
    public String toString()
    {
		String retStr = "SoundEntity Object Info:\n";
		retStr += "serialVersionUID:1" + "\n";
		retStr += "name:" + name + "\n";
		retStr += "path:" + u3dFxPath + "\n";
		// Calls FileUtil.getFileSize on u3dFxPath, which is still null until set, every time this
		// text is built.
		retStr += "inputFileSize:" + FileUtil.getFileSize(u3dFxPath) + "\n";
		retStr += "start_time:" + startTime + "\n";
		retStr += "end_time:" + endTime + "\n";
		retStr += "duration:" + duration + "\n";
		retStr += "gVideoStartTime:" + gVideoStartTime + "\n";
		retStr += "gVideoEndTime:" + gVideoEndTime + "\n";

    	return retStr;
    }
}
