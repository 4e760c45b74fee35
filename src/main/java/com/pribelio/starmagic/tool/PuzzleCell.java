package com.pribelio.starmagic.tool;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * One box on a FreePuzzleView: a text, sticker or effect of the given cell type (0 text, 1
 * sticker, 3 effect) shown from startMsec to endMsec. Its matrix maps the box (0, 0, width,
 * height) onto the view. A text cell also keeps the text style it frames.
 */
public class PuzzleCell {
    public int textId;
    public int cellType;
    public int effectMode;
    public int startMsec;
    public int endMsec;
    public float initRotation;
    public boolean autoRotate = true;
    public int highlightLines;
    private float textSize;
    private int color;
    private Typeface typeface;
    private String fontName;
    boolean editing;
    final RectF box = new RectF();
    private final Matrix matrix = new Matrix();
    private PuzzleCellListener listener;

    PuzzleCell(String title, int[] border, int cellType, int effectMode) {
        this.cellType = cellType;
        this.effectMode = effectMode;
        // Line count of the title, 0 for null. Trailing empty lines are dropped by split, so "a\n"
        // counts 1.
        highlightLines = title == null ? 0 : title.split("\n").length;
        setBorder(border);
    }

    /** The border holds left, top, width and height; the box keeps its centre. */
    void setBorder(int[] border) {
        // The centre is read before the box changes size, so the resized box is placed around the
        // old centre.
        PointF center = getCenter();
        // Only width and height are used; the box always starts at the origin.
        box.set(0, 0, border[2], border[3]);
        setCenter(center.x, center.y);
    }

    public void setCellListener(PuzzleCellListener listener) {
        this.listener = listener;
    }

    void notifyInit() {
        if (listener != null) {
            // The nine matrix values are passed as touchPoints.
            float[] values = new float[9];
            matrix.getValues(values);
            listener.onCellMatrixChanged(values, matrix);
        }
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public void setTimeRange(int startMsec, int endMsec) {
        this.startMsec = startMsec;
        this.endMsec = endMsec;
    }

    boolean isShownAt(int msec) {
        // Start is inclusive and end exclusive, so a cell with equal start and end is never shown.
        return msec >= startMsec && msec < endMsec;
    }

    public void setId(int id) {
        textId = id;
    }

    public PointF getCenter() {
        float[] point = {box.centerX(), box.centerY()};
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    public void setCenter(float x, float y) {
        PointF center = getCenter();
        // postTranslate moves in view coordinates, after any rotation and scale already in the
        // matrix.
        matrix.postTranslate(x - center.x, y - center.y);
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /** With autoRotate, the rotation of the new matrix becomes initRotation. */
    public void setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
        if (autoRotate) {
            // The angle in degrees, read from the given matrix.
            initRotation = rotationOf(matrix);
        }
    }

    /** The bounds of the box on the view. */
    public RectF getRect() {
        RectF rect = new RectF();
        // Axis-aligned bounds, so a rotated box grows: 100 by 100 at 45 degrees spans about 141 by
        // 141.
        matrix.mapRect(rect, box);
        return rect;
    }

    public PointF getSize() {
        return getScaledSize(matrix);
    }

    /** The box size under the given matrix, rotation left out. */
    public PointF getScaledSize(Matrix matrix) {
        float scale = scaleOf(matrix);
        return new PointF(box.width() * scale, box.height() * scale);
    }

    /** The four corners on the view: left-top, right-top, right-bottom, left-bottom. */
    float[] getCorners() {
        float[] points = {box.left, box.top, box.right, box.top, box.right, box.bottom, box.left, box.bottom};
        matrix.mapPoints(points);
        return points;
    }

    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        // A matrix that cannot be inverted, such as one with scale 0, contains no point.
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return box.contains(point[0], point[1]);
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFont(Typeface typeface, String fontName) {
        this.typeface = typeface;
        this.fontName = fontName;
    }

    static float rotationOf(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Angle of the first matrix column. A 90 degree rotation has scaleX 0 and skewY 1, giving
        // 90.
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    static float scaleOf(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Length of the first column, used for both width and height. Scale 2 turned 90 degrees
        // gives the column (0, 2) and the scale 2.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    /** Told once the cell has been placed on the laid-out view. */
    public interface PuzzleCellListener {
        void onCellMatrixChanged(float[] touchPoints, Matrix matrix);
    }
}
