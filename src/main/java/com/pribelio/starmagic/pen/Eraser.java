package com.pribelio.starmagic.pen;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.pribelio.starmagic.draw.DrawingTool;

/**
 * Removes pixels along the stroke instead of painting them. It uses the same jitter filter and
 * curve smoothing as the pens.
 */
public class Eraser implements DrawingTool {
	/**
	 * x，y last positions.
	 */
	private float lastX = 0;
	private float lastY = 0;
	private Path path = new Path();
	private Paint paint = new Paint();
	private boolean hasDrawn = false;
	private int size = 0;

	public Eraser(int size) {
		paint.setStrokeWidth(size);
		this.size = size;
		initPaint();
	}

	// 画笔颜色为黑色
	private void initPaint() {
		// The colour only provides alpha. With DST_OUT, the opaque black clears the destination
		// fully where the stroke covers it.
		paint.setColor(Color.BLACK);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		paint.setStrokeJoin(Paint.Join.ROUND);
		// The square cap, unlike the pens' round cap, makes stroke ends erase a square area.
		paint.setStrokeCap(Paint.Cap.SQUARE);

		// DST_OUT keeps the destination only where the source is transparent, so the stroke
		// punches holes. This needs a canvas with an alpha channel.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	/**
	 * 开始绘画
	 */
	@Override
	public void draw(Canvas mCanvas) {
		if (mCanvas != null) {
			mCanvas.drawPath(path, paint);
		}
	}

	/**
	 * 开始画pen
	 */
	@Override
	public void startStroke(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}

	/**
	 * pen移动
	 */
	@Override
	public void moveStroke(float x, float y) {
		// Moves under 4 px on both axes are dropped, and hasDrawn is set only by an accepted move.
		if (isFarEnough(x, y)) {
			quadStroke(x, y);
			lastX = x;
			lastY = y;
			hasDrawn = true;
		}
	}

	@Override
	public void lineStroke(float x, float y) {
		path.lineTo(x, y);
	}

	@Override
	public boolean isDrawn() {
		return hasDrawn;
	}

	private static final float TOUCH_TOLERANCE = 4;

	// 是否足够远
	private boolean isFarEnough(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			return true;
		} else {
			return false;
		}
	}

	private void quadStroke(float x, float y) {
		// Curves toward the midpoint between the last point and the new one, with the last point
		// as the control.
		path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
	}

	@Override
	public String toString() {
		return "eraser：" + " size is" + size;
	}

}
