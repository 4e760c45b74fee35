package com.pribelio.starmagic.pen;

import android.graphics.BlurMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;

/**
 * A pen whose strokes have soft edges from a blur mask.
 */
public class BlurPen extends BasePen {
	
	private MaskFilter	blurFilter	= new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);

	public BlurPen(int size, int color, Paint.Style style) {
		super(size, color, style);
		// The filter is set after super, because configure in the base constructor creates the
		// Paint.
		paint.setMaskFilter(blurFilter);
	}


	@Override
	public String toString() {
		return 	"type:blurPen: "
				+"\tshap: " + renderer
				+"\thasDraw: " + this.isDrawn()
				+"\tsize: " + size
				+"\tstyle:" + style;	
	}
}
