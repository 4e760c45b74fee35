package com.pribelio.starmagic.pen;

import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;

/**
 * A pen whose strokes look raised, lit from direction (1,1,1).
 */
public class EmbossPen extends BasePen {

	private MaskFilter	embossFilter	= new EmbossMaskFilter(new float[] { 1, 1, 1 },
												0.4f, 6, 3.5f);

	public EmbossPen(int size, int color, Paint.Style style) {
		super(size, color, style);
		// Set after super, because the base constructor creates a new Paint.
		paint.setMaskFilter(embossFilter);
	}

	@Override
	public String toString() {
		return 	"\tEmboss: "
				+"\tshap: " + renderer
				+"\thasDraw: " + this.isDrawn()
				+"\tsize: " + size
				+"\tstyle:" + style;
	}
}
