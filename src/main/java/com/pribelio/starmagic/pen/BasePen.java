package com.pribelio.starmagic.pen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.pribelio.starmagic.draw.DrawingTool;
import com.pribelio.starmagic.draw.PathPen;
import com.pribelio.starmagic.draw.ShapeRenderer;
import com.pribelio.starmagic.shape.PathShape;

/**
 * Shared stroke logic for pens: points closer than the touch tolerance are dropped, and the others
 * are joined with quadratic curves. Subclasses only change the Paint.
 */
public abstract class BasePen implements PathPen, DrawingTool {

	private float lastX = 0;
	private float lastY = 0;
	private Path path = null;
	protected Paint paint = null;
	protected int size;
	/**
	 * 样式
	 */
	protected Paint.Style style;

	protected PenHelper helper = null;
	/**
	 * 是否画了笔
	 */
	private boolean hasDrawn = false;
	/**
	 * 绘制形状
	 */
	protected ShapeRenderer renderer = null;

	/**
	 * configure runs before the helper, renderer and path exist, so a subclass override of
	 * configure must not touch them.
	 */
	protected BasePen(int size, int color, Paint.Style style) {
		configure(size, color, style);
		helper = new PenHelper();
		renderer = new PathShape(this);
		path = new Path();
	}

	private void setLastPoint(float x, float y) {
		helper.prevX = x;
		helper.prevY = y;
	}

	/**
	 * 开始绘画
	 */
	@Override
	public void draw(Canvas mCanvas) {
		if (mCanvas != null) {
			// The renderer reads the current point from the helper, so it is synced to the last
			// accepted point just before drawing.
			helper.curX = lastX;
			helper.curY = lastY;
			renderer.draw(mCanvas, paint);
		}
	}

	/**
	 * 开始画pen
	 */
	@Override
	public void startStroke(float x, float y) {
		// Records the stroke origin in the helper as its previous point. The path restarts here,
		// so each stroke replaces the last one.
		setLastPoint(x, y);
		path.reset();
		path.moveTo(x, y);
		updateLast(x, y);
	}

	/**
	 * pen移动
	 */
	@Override
	public void moveStroke(float x, float y) {
		// Small jitter is ignored, and only an accepted move marks the pen as having drawn.
		if (isFarEnough(x, y)) {
			quadStroke(x, y);
			updateLast(x, y);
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

	private void updateLast(float x, float y) {
		lastX = x;
		lastY = y;
	}

	private static final float TOUCH_TOLERANCE = 4;

	private boolean isFarEnough(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		// Either axis alone is enough. A move of (4, 0) passes, while (3, 3) is dropped.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			return true;
		} else {
			return false;
		}
	}

	private void quadStroke(float x, float y) {
		// Curves toward the midpoint, using the last point as the control. From (0,0) to (8,4) the
		// curve ends at (4,2), which smooths corners between samples.
		path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
	}

	@Override
	public Path getPath() {
		return path;
	}

	@Override
	public PenHelper getHelper() {
		return helper;
	}

	@Override
	public void setRenderer(ShapeRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * 初始化画笔的基本属性
	 */
	protected void configure(int size, int color, Paint.Style style) {
		// A new Paint is built on each call, so any mask filter set earlier by a subclass is lost
		// if this runs again.
		paint = new Paint();
		paint.setStrokeWidth(size);
		paint.setColor(color);
		this.size = size;
		this.style = style;
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(style);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}
}
