package com.pribelio.starmagic.paintviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.pribelio.starmagic.callback.PainterCallback;
import com.pribelio.starmagic.draw.DrawingTool;
import com.pribelio.starmagic.pen.BlurPen;
import com.pribelio.starmagic.pen.EmbossPen;
import com.pribelio.starmagic.pen.Eraser;
import com.pribelio.starmagic.pen.PlainPen;

import java.util.ArrayList;

/**
 * A drawing pad of a fixed size. Strokes go on a transparent layer above the background colour
 * and background bitmap, so the eraser only takes strokes away. Painter types: 1 pen, 2 eraser,
 * 3 blur pen, 4 emboss pen.
 */
public class PaintView extends View {
    /**
     * The size is fixed: the stroke layer is made once at this size, and onMeasure ignores the
     * parent's specs.
     */
    private final int width;
    private final int height;
    /**
     * Holds only the finished strokes, transparent elsewhere, so erasing shows the background
     * through.
     */
    private final Bitmap strokeBitmap;
    private final Canvas strokeCanvas;
    private Bitmap backgroundBitmap;
    private int backGroundColor = Color.WHITE;
    private int penColor = Color.BLACK;
    private int penSize = 18;
    private int eraserSize = 40;
    private int painterType = 1;
    /**
     * The stroke in progress, drawn straight onto the screen until the finger lifts.
     */
    private DrawingTool painter;
    private final ArrayList<DrawingTool> strokes = new ArrayList<>();
    /**
     * Strokes taken off by undo, newest last, waiting for redo.
     */
    private final ArrayList<DrawingTool> undone = new ArrayList<>();
    private PainterCallback callBack;

    public PaintView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        strokeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        strokeCanvas = new Canvas(strokeBitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        // Layers, bottom up: colour, bitmap, finished strokes, then the stroke in progress.
        canvas.drawBitmap(strokeBitmap, 0, 0, null);
        if (painter != null) {
            painter.draw(canvas);
        }
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawColor(backGroundColor);
        if (backgroundBitmap != null) {
            // The bitmap is stretched to the pad's size, whatever its own size.
            canvas.drawBitmap(backgroundBitmap, null, new Rect(0, 0, width, height), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each touch makes a new painter with the type, size and colour current at that
                // moment, so later setters leave earlier strokes as they are.
                painter = newPainter();
                painter.startStroke(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (painter != null) {
                    painter.moveStroke(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (painter != null) {
                    painter.lineStroke(x, y);
                    // A stroke that drew nothing is dropped and leaves undo and redo untouched.
                    if (painter.isDrawn()) {
                        // The eraser works on the stroke layer, where DST_OUT can clear pixels.
                        painter.draw(strokeCanvas);
                        strokes.add(painter);
                        // A new stroke ends the redo chain.
                        undone.clear();
                        if (callBack != null) {
                            callBack.onPainted();
                        }
                    }
                    painter = null;
                }
                break;
        }
        // Redraws on every event so the stroke in progress follows the finger.
        invalidate();
        // Returning true claims the gesture, so MOVE and UP events arrive.
        return true;
    }

    private DrawingTool newPainter() {
        switch (painterType) {
            case 2:
                return new Eraser(eraserSize);
            case 3:
                return new BlurPen(penSize, penColor, Paint.Style.STROKE);
            case 4:
                return new EmbossPen(penSize, penColor, Paint.Style.STROKE);
            default:
                // Type 1 and any unknown type give the plain pen.
                return new PlainPen(penSize, penColor, Paint.Style.STROKE);
        }
    }

    private void redrawStrokes() {
        // The layer is cleared before the replay, because erased pixels come back only by
        // redrawing from the list.
        strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (DrawingTool stroke : strokes) {
            stroke.draw(strokeCanvas);
        }
        invalidate();
    }

    public void undo() {
        if (canUndo()) {
            // The layer is rebuilt from the strokes left, so eraser strokes replay in order too.
            undone.add(strokes.remove(strokes.size() - 1));
            redrawStrokes();
        }
    }

    public void redo() {
        if (canRedo()) {
            strokes.add(undone.remove(undone.size() - 1));
            redrawStrokes();
        }
    }

    public boolean canUndo() {
        return !strokes.isEmpty();
    }

    public boolean canRedo() {
        return !undone.isEmpty();
    }

    /** Erases the strokes; with clearBackground the background bitmap goes too. */
    public void clearCanvas(boolean clearBackground) {
        // Only the layer is cleared, and the background colour stays. The stroke lists are kept,
        // so a later undo or redo redraws the strokes still listed.
        strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (clearBackground) {
            backgroundBitmap = null;
        }
        invalidate();
        if (callBack != null) {
            callBack.onCleared();
        }
    }

    /** Forgets the strokes kept for undo and redo. */
    public void clearAll() {
        // The layer is not cleared here; use clearCanvas for that.
        strokes.clear();
        undone.clear();
    }

    /** The background colour, the background bitmap and the strokes, as one bitmap. */
    public Bitmap getSnapShoot() {
        // Same layers as onDraw, without the stroke in progress.
        Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshot);
        drawBackground(canvas);
        canvas.drawBitmap(strokeBitmap, 0, 0, null);
        return snapshot;
    }

    /** The bitmap is copied at the given size, so the caller may recycle it afterwards. */
    public void setBackgroundBitmap(Bitmap bitmap, int width, int height) {
        // At an equal size createScaledBitmap may return the source itself, hence the copy below.
        backgroundBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (backgroundBitmap == bitmap) {
            backgroundBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        invalidate();
    }

    public void setBackGroundColor(int color) {
        backGroundColor = color;
        invalidate();
    }

    public int getBackGroundColor() {
        return backGroundColor;
    }

    public void setPenColor(int color) {
        // Takes effect from the next stroke; finished strokes keep their colour.
        penColor = color;
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenSize(int size) {
        penSize = size;
    }

    public void setEraserSize(int size) {
        eraserSize = size;
    }

    public int getCurrentPainter() {
        return painterType;
    }

    public void setCurrentPainterType(int type) {
        // Values other than 2, 3 and 4 draw with the plain pen.
        painterType = type;
    }

    public void setCallBack(PainterCallback callBack) {
        this.callBack = callBack;
    }
}
