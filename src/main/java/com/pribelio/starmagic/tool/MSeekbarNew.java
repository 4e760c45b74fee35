/*
 * Draws a horizontal seek bar made of a grey track, a theme-colored progress bar and a thumb
 * bitmap at thumbX, where thumbX maps linearly to a value from 0 to maxValue across viewWidth.
 * onMeasure sizes the rectangles, onDraw paints them, and onTouchEvent moves thumbX and reports
 * values to SeekListener once setTouchable(true) has been called. Code moves the thumb with
 * setProgress, which is ignored during a drag. setMax should come first because valueToX divides
 * by maxValue, and setList must come before setSingleBackGround(false), which writes to the
 * database.
 */
package com.pribelio.starmagic.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pribelio.starmagic.R;

import org.xvideo.videoeditor.database.MediaDatabase;

public class MSeekbarNew extends View {
    /**
     * Thumb centre in pixels, from 0 up to viewWidth + thumbHalfWidth.
     */
    float thumbX;
    private float maxValue;

    /**
     * used to draw
     */
    private final Paint trackPaint = new Paint();
    private Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_editor_thumb_new);
    private Bitmap thumbBitmapPressed = BitmapFactory.decodeResource(getResources(), R.drawable.ic_editor_thumb_new);
    private final float thumbWidth = (float) thumbBitmap.getWidth();
    private final float thumbHalfWidth = (float) (0.5 * thumbWidth);
    private final float thumbHalfHeight = (float) (0.5 * thumbBitmap.getHeight());
    private final float thumbOffset = thumbHalfWidth;
    private int trackColor = Color.parseColor("#515151");

    /**
     * Half the bar thickness: the rects span height/2 ± strokeWidth, so the bar is 3.6 dp tall.
     */
    private float strokeWidth = getResources().getDisplayMetrics().density * 1.8f;

    private float currentX;

    /**
     * used to control slider touchable states
     */

    private boolean touchable;
    private boolean touching = false;
    private SeekListener seekListener = null;

    private int viewWidth = 0;

    /**
     * Field initializers run before layout, when getHeight() and viewWidth are 0; onMeasure
     * replaces both rects.
     */
    private RectF trackRect = new RectF(0, (getHeight() >> 1) - strokeWidth, viewWidth, (getHeight() >> 1)
            + strokeWidth);

    private RectF progressRect = new RectF(0, (getHeight() >> 1) - strokeWidth, viewWidth, (getHeight() >> 1)
            + strokeWidth);

    /**
     * 记录手指滑动的坐标，触发拖动的回调
     */
    private float lastX = 0;
    private boolean singleBackground;
    private MediaDatabase mediaDatabase;
    /**
     * Created in the constructor, so posted work runs on the thread that built the view.
     */
    private Handler handler;

    public MSeekbarNew(Context c, AttributeSet attrs) {
        super(c, attrs);
        this.handler = new Handler();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        // The track reaches thumbHalfWidth past both ends so it shows under the thumb at either
        // extreme.
        trackRect = new RectF(-thumbHalfWidth, (getMeasuredHeight() >> 1) - strokeWidth, viewWidth + thumbHalfWidth,
                (getMeasuredHeight() >> 1) + strokeWidth);
        // Only right changes after this; drawProgress sets it to the thumb position on each draw.
        progressRect = new RectF(0, (getMeasuredHeight() >> 1) - strokeWidth, thumbHalfWidth, (getMeasuredHeight() >> 1)
                + strokeWidth);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // DRAW BASE TRACK
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(trackColor);
        canvas.drawRect(trackRect, trackPaint);
        if (!singleBackground) {
            currentX = 0;
        }
        drawProgress(thumbX, false, canvas);
    }

    private void drawProgress(float momentX, boolean pressed, Canvas canvas) {

        // Same upper bound that onTouchEvent uses, so the thumb can sit half its width past the
        // view end.
        if (momentX >= viewWidth + thumbHalfWidth) {
            momentX = viewWidth + thumbHalfWidth;
        }
        progressRect.right = momentX;

        trackPaint.setStyle(Paint.Style.FILL);

        trackPaint.setColor(getResources().getColor(R.color.theme_color));
        canvas.drawRect(progressRect, trackPaint);

        // The thumb bitmap is centred on momentX horizontally and on the middle of the view
        // vertically.
        canvas.drawBitmap(pressed ? thumbBitmapPressed : thumbBitmap, momentX - thumbHalfWidth, 0.5f * getHeight()
                - thumbHalfHeight, trackPaint);

    }

    /**
     * function: get the milliseconds that time slider represent by x pixel
     */
    private float xToValue(float v) {
        // With a view no wider than one thumb, every position maps to 0. Otherwise v/viewWidth is
        // clamped to 0..1; e.g. with viewWidth 400 and maxValue 10000, x 100 gives 2500 and x 420
        // gives 10000.
        if (viewWidth <= (2 * thumbOffset)) {
            return 0.0f;
        }
        return (float) (maxValue * Math.min(1.0, Math.max(0.0, v / viewWidth)));
    }

    private float valueToX(float v) {
        // Inverse of xToValue without clamping: a value of 2500 out of 10000 on 400 px gives x
        // 100.
        return viewWidth * v / maxValue;
    }


    /**
     * function: set SeekBar whether touchable
     */
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * function: set SeekBar toucheven to change current progress
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false lets an untouchable bar pass events on.
        if (!touchable) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A tap moves the thumb to the finger at once.
                thumbX = ev.getX();
                if(seekListener!=null)
                    seekListener.onStartTouch(xToValue(thumbX));
                invalidate();
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (seekListener != null) {
                    Logger.logInfo("mSeekbar", "mSeekbar gap2:"+(viewWidth-thumbWidth)+" screen_value:"+thumbX);
                    // At the far clamp the value is taken at viewWidth-1, so with 400 px and a max
                    // of 10000 the listener gets 9975 rather than 10000.
                    if (thumbX == viewWidth+thumbHalfWidth) {
                        seekListener.onStopTouch(xToValue(viewWidth-1));
                    }else {
                        seekListener.onStopTouch(xToValue(thumbX));
                    }
                    
                }
                touching = false;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // touching is set on the first move, not on down, so setProgress still moves the
                // thumb between the down and that move.
                touching = true;
                if (ev.getX() < 0) {
                    thumbX = 0;
                } else if(ev.getX() > (viewWidth + thumbHalfWidth)){
                	thumbX = viewWidth + thumbHalfWidth;
                }else {
                	thumbX = ev.getX();
				}
                invalidate();
                // Reports only after the thumb has moved more than 0.1 px from the last reported
                // position; lastX is updated only when a report is made.
                if (Math.abs(lastX - thumbX) > 0.1F && seekListener != null) {
                    if (seekListener != null) {
                    	Logger.logInfo("mSeekbar", "mSeekbar gap1:"+(viewWidth-thumbWidth)+" screen_value:"+thumbX);
                        if (thumbX == viewWidth+thumbHalfWidth) {
                            seekListener.onProgressChanged(xToValue(viewWidth-1));
						}else {
                            seekListener.onProgressChanged(xToValue(thumbX));
						}

                    }

                    lastX = thumbX;
                }
                break;
        }

        return true;
    }

    public void setmOnSeekBarChangeListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public void setProgress(float value) {
        // Ignored while the user drags, so updates from code don't move the thumb under the
        // finger.
        if (!touching) {
            Logger.logInfo("mSeekbar", "setProgress value=" + value);
            if (value <= 0) {
                thumbX = 0;
            } else {
                thumbX = valueToX(value);
            }
        }
        invalidate();
    }

    /**
     * Stores the x for the value the same way setProgress does, but does not redraw.
     */
    public void setCurrentX(float value) {
        if (value <= 0) {
            currentX = 0;
        } else {
            currentX = valueToX(value);
        }
    }

    public synchronized void setMax(float value) {
        maxValue = value;
    }
    
    public void setList(MediaDatabase list){
    	this.mediaDatabase = list;
    	invalidate();
    }
    
    public void setSingleBackGround(boolean flag) {
		singleBackground = flag;
		if (!singleBackground) {
			// setList must have been called first, since mediaDatabase is dereferenced here.
			mediaDatabase.isExecution = true;
		}
		// The redraw is posted through handler, so it runs on that handler's thread after the work
		// in progress.
		handler.post(new Runnable() {
            @Override
            public void run() {
                postInvalidate();
            }
        });
	}
    public interface SeekListener {
        void onProgressChanged(float value);

        void onStartTouch(float value);

        void onStopTouch(float value);
    }
}
