package com.pribelio.starmagic.pen;

import android.graphics.Paint;

import com.pribelio.starmagic.draw.DrawingTool;

/**
 * A pen with no mask filter, drawing exactly as BasePen configures it.
 */
public class PlainPen extends BasePen implements DrawingTool {

	public PlainPen( int size,  int color, Paint.Style style) {
		super(size, color, style);
	}
	

	@Override
	public String toString() {
		return 		"\tplainPen: "
				+"\tshap: " + renderer
				+"\thasDraw: " + this.isDrawn()
				+"\tsize: " + size
				+"\tstyle:" + style;
	}
}
