package com.pribelio.starmagic.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The frame over the preview that moves, scales and rotates the selected text, sticker or effect.
 * One finger inside the box moves it, the right-bottom handle or two fingers scale and rotate it
 * around its centre, the left-top handle asks to delete it, and a long press starts recording a
 * drag path that the box follows while the video plays.
 */
public class FreePuzzleView extends View {
    /** The last centre of a laid-out puzzle view, for views that are not laid out yet. */
    public static float centerTmpX;
    /**
     * These are static, so every puzzle view shares the last laid-out centre.
     */
    public static float centerTmpY;
    /** Where new cells are placed: the view centre once it is laid out. */
    public float centerX;
    public float centerY;
    /** Rotation in degrees of the selected cell, as last reported. */
    public float curRotation;

    private final HashMap<String, TokenList> tokenLists = new HashMap<>();
    private TokenList tokenList;
    private FreePuzzleTouchListener touchListener;
    private FreePuzzleCellListener cellListener;
    private final ArrayList<PuzzleCell> pendingInit = new ArrayList<>();
    private final ArrayList<PointF> dragTrack = new ArrayList<>();
    private boolean drawShow;
    private boolean resetLayout = true;
    /**
     * True from a long press until the finger lifts or finishDragTrack is called. While it is
     * true, each move adds the cell's centre to dragTrack.
     */
    private boolean dragRecording;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final float handleRadius;
    /** 0 nothing, 1 move, 2 delete handle, 3 scale and rotate. */
    private int touchType;
    private boolean multiTouch;
    private boolean changed;
    private float downX, downY, lastX, lastY;
    private float downDistance, downAngle, downRotation;
    private final Matrix downMatrix = new Matrix();

    public FreePuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleRadius = 14 * getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (touchListener != null) {
                    touchListener.onTouchAt(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (touchListener != null) {
                    touchListener.onDoubleTap();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                PuzzleCell cell = getSelected();
                // Recording starts only during a one-finger move inside the box that has not moved
                // yet. A long press after dragging does nothing.
                if (touchType == 1 && !changed && cell != null) {
                    dragRecording = true;
                    dragTrack.clear();
                    // The path starts at the centre where the press began.
                    dragTrack.add(cell.getCenter());
                    if (touchListener != null) {
                        touchListener.onMoveDragStateChanged(true);
                        touchListener.onDragSelectChanged(true);
                    }
                    invalidate();
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before the first layout centerX and centerY are 0, so cells added then start at the
        // origin until this re-centres them.
        centerX = centerTmpX = w / 2f;
        centerY = centerTmpY = h / 2f;
        if (resetLayout) {
            // With resetLayout on, this overrides any position given to addCell before layout.
            for (PuzzleCell cell : pendingInit) {
                cell.setCenter(centerX, centerY);
            }
        }
        postInit();
    }

    private void postInit() {
        post(new Runnable() {
            @Override
            public void run() {
                // The list is copied and cleared before notifying. A cell added by a listener
                // during notifyInit then waits for the next post instead of changing the list
                // being walked.
                ArrayList<PuzzleCell> cells = new ArrayList<>(pendingInit);
                pendingInit.clear();
                for (PuzzleCell cell : cells) {
                    cell.notifyInit();
                }
            }
        });
    }

    public TokenList getTokenList() {
        return tokenList;
    }

    /** Switches to the cells kept under key, starting an empty list the first time. */
    public void setTokenList(String key) {
        // There is one list per key, kept until release. The same key brings back the same cells
        // and selection.
        tokenList = tokenLists.get(key);
        if (tokenList == null) {
            tokenList = new TokenList();
            tokenLists.put(key, tokenList);
        }
        invalidate();
    }

    /**
     * Adds and selects a cell of the border's size (left, top, width, height) centred at x, y, or
     * at the view centre when both are 0. Its listener hears once the view has placed it.
     */
    public PuzzleCell addCell(String title, int[] border, int cellType, int effectMode, float x, float y) {
        PuzzleCell cell = new PuzzleCell(title, border, cellType, effectMode);
        // Because 0,0 means "use the centre", a cell cannot be placed exactly at the origin.
        if (x == 0 && y == 0) {
            cell.setCenter(centerX, centerY);
        } else {
            cell.setCenter(x, y);
        }
        // setTokenList must have been called first; after release tokenList is null again.
        tokenList.cells.add(cell);
        tokenList.selected = cell;
        pendingInit.add(cell);
        // Once the view is laid out, nothing else would post the init, so it is posted here.
        // Before layout, onSizeChanged does it.
        if (getWidth() > 0) {
            postInit();
        }
        invalidate();
        return cell;
    }

    private PuzzleCell getSelected() {
        return tokenList == null ? null : tokenList.selected;
    }

    /** Centres the selected cell at x, y; with no cell yet, new cells will be placed there. */
    public void moveSelectedCell(float x, float y) {
        PuzzleCell cell = getSelected();
        if (cell == null) {
            // No redraw is needed because nothing is drawn without a selected cell.
            centerX = x;
            centerY = y;
        } else {
            cell.setCenter(x, y);
            invalidate();
        }
    }

    /** Scales and then rotates (degrees) the selected cell around its centre. */
    public void scaleSelectedCell(float scaleX, float scaleY, float rotation) {
        PuzzleCell cell = getSelected();
        if (cell != null) {
            PointF center = cell.getCenter();
            // Scaling before rotating about the same centre keeps the centre fixed. The scale is
            // along screen axes.
            cell.getMatrix().postScale(scaleX, scaleY, center.x, center.y);
            cell.getMatrix().postRotate(rotation, center.x, center.y);
            invalidate();
        }
    }

    public float getRotation(PuzzleCell cell) {
        return PuzzleCell.rotationOf(cell.getMatrix());
    }

    public float getInitRotation(PuzzleCell cell) {
        return cell.initRotation;
    }

    /** Gives the selected cell a new size, keeping its centre. */
    public void setBorder(int[] border) {
        PuzzleCell cell = getSelected();
        if (cell != null) {
            cell.setBorder(border);
            invalidate();
        }
    }

    /** With reset on, cells waiting for the first layout are centred by it. */
    public void setResetLayout(boolean reset) {
        resetLayout = reset;
    }

    /** Shows or hides the selected cell. */
    public void setIsDrawShow(boolean show) {
        drawShow = show;
        invalidate();
    }

    /** Shows or hides everything; hiding also drops the selection, so touches are left alone. */
    public void setIsDrawShowAll(boolean show) {
        drawShow = show;
        // Dropping the selection makes onTouchEvent return false, so touches reach the views
        // beneath.
        if (!show && tokenList != null) {
            tokenList.selected = null;
        }
        invalidate();
    }

    /** Clears the drawn drag path. */
    public void hideDragTrack() {
        dragTrack.clear();
        invalidate();
    }

    /** Ends a drag recording that is still running (playback stopped) and clears its path. */
    public void finishDragTrack() {
        dragRecording = false;
        hideDragTrack();
    }

    public void setTouchListener(FreePuzzleTouchListener listener) {
        touchListener = listener;
    }

    public void setCellListener(FreePuzzleCellListener listener) {
        cellListener = listener;
    }

    public void release() {
        tokenLists.clear();
        tokenList = null;
        pendingInit.clear();
        touchListener = null;
        cellListener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PuzzleCell cell = getSelected();
        if (!drawShow || cell == null) {
            return;
        }
        float[] c = cell.getCorners();
        Path frame = new Path();
        frame.moveTo(c[0], c[1]);
        // The four corners are taken in order and the shape closed. Corner 0 is the delete handle
        // and corner 2 (values 4 and 5) is the scale handle.
        for (int i = 2; i < 8; i += 2) {
            frame.lineTo(c[i], c[i + 1]);
        }
        frame.close();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(cell.editing ? Color.YELLOW : Color.WHITE);
        canvas.drawPath(frame, paint);
        if (dragTrack.size() > 1) {
            Path track = new Path();
            track.moveTo(dragTrack.get(0).x, dragTrack.get(0).y);
            for (PointF point : dragTrack) {
                track.lineTo(point.x, point.y);
            }
            paint.setColor(Color.CYAN);
            canvas.drawPath(track, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        canvas.drawCircle(c[0], c[1], handleRadius, paint);
        paint.setColor(Color.BLUE);
        canvas.drawCircle(c[4], c[5], handleRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PuzzleCell cell = getSelected();
        if (!drawShow || cell == null) {
            // Returning false on ACTION_DOWN means no later events of that gesture arrive here.
            return false;
        }
        // The detector is fed every event first, so taps, double taps and long presses see the
        // whole stream.
        gestureDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (touchListener != null) {
                    touchListener.onTouchDown();
                }
                downX = lastX = x;
                downY = lastY = y;
                changed = false;
                multiTouch = false;
                float[] c = cell.getCorners();
                // The delete handle is checked first, so it wins where the two handles overlap on
                // a small cell.
                if (Math.hypot(x - c[0], y - c[1]) < handleRadius) {
                    touchType = 2;
                } else if (Math.hypot(x - c[4], y - c[5]) < handleRadius) {
                    touchType = 3;
                    PointF center = cell.getCenter();
                    startScale(cell, x - center.x, y - center.y);
                } else {
                    // A touch outside the box is still consumed, but its moves change nothing.
                    touchType = cell.contains(x, y) ? 1 : 0;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch. A finger already on the delete handle
                // keeps its delete.
                if (event.getPointerCount() == 2 && touchType != 2) {
                    touchType = 3;
                    multiTouch = true;
                    startScale(cell, event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (multiTouch) {
                    // After a pinch, lifting a finger stops all changes until the next touch.
                    // Otherwise the remaining finger would jump the cell.
                    touchType = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchType == 1) {
                    float dx = x - lastX;
                    float dy = y - lastY;
                    // Moves are relative to the last event, so each step adds to the matrix.
                    cell.getMatrix().postTranslate(dx, dy);
                    if (dragRecording) {
                        dragTrack.add(cell.getCenter());
                    }
                    report(cell, 1, dx, dy, 1, 0, 0);
                } else if (touchType == 3) {
                    float vx, vy;
                    if (multiTouch) {
                        vx = event.getX(1) - event.getX(0);
                        vy = event.getY(1) - event.getY(0);
                    } else {
                        // For the handle, the vector runs from the cell centre, so the cell scales
                        // and turns around its own centre.
                        PointF center = cell.getCenter();
                        vx = x - center.x;
                        vy = y - center.y;
                    }
                    float distance = (float) Math.hypot(vx, vy);
                    float angle = (float) Math.toDegrees(Math.atan2(vy, vx));
                    // A touch exactly at the centre gives a zero down distance, so the scale is
                    // held at 1 instead of dividing by zero.
                    float scale = downDistance == 0 ? 1 : distance / downDistance;
                    PointF center = cell.getCenter();
                    Matrix matrix = cell.getMatrix();
                    // The matrix starts from the touch-down state on every move, so scale and
                    // rotation are absolute and do not add up rounding. Example: a down distance
                    // of 100 now at 150 gives scale 1.5, and angles of 30° then 75° give a 45°
                    // rotation.
                    matrix.set(downMatrix);
                    matrix.postScale(scale, scale, center.x, center.y);
                    matrix.postRotate(angle - downAngle, center.x, center.y);
                    report(cell, 3, 0, 0, scale, distance, angle);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float[] c = cell.getCorners();
                // Delete is asked only if the finger is still on the handle when lifted, so
                // sliding off cancels it.
                if (touchType == 2 && Math.hypot(x - c[0], y - c[1]) < handleRadius) {
                    if (cellListener != null) {
                        cellListener.onCellDeleteRequested(cell);
                    }
                } else if ((changed || dragRecording) && touchListener != null) {
                    PointF center = cell.getCenter();
                    touchListener.onUpDateChanged(touchType, cell.getMatrix(), x - downX, y - downY,
                            PuzzleCell.rotationOf(cell.getMatrix()) - downRotation, center.x, center.y,
                            false, multiTouch);
                }
                // Recording always ends with the finger, even when nothing moved.
                dragRecording = false;
                touchType = 0;
                break;
            }
        }
        return true;
    }

    private void startScale(PuzzleCell cell, float vx, float vy) {
        // This records the state at the start of the gesture, which every later move in the same
        // gesture is measured against.
        downMatrix.set(cell.getMatrix());
        downDistance = (float) Math.hypot(vx, vy);
        downAngle = (float) Math.toDegrees(Math.atan2(vy, vx));
        downRotation = PuzzleCell.rotationOf(downMatrix);
    }

    /** Scale is relative to the touch-down size; the rotation passed last is the cell's own. */
    private void report(PuzzleCell cell, int type, float dx, float dy, float scale, float distance, float angle) {
        // Setting changed blocks a later long press from starting a recording and makes release
        // report the change.
        changed = true;
        curRotation = PuzzleCell.rotationOf(cell.getMatrix());
        invalidate();
        if (touchListener != null) {
            PointF center = cell.getCenter();
            touchListener.onCellChanged(type, cell.getMatrix(), dx, dy, scale, scale,
                    curRotation - downRotation, cell.getCorners(), center.x, center.y, curRotation,
                    distance, angle, multiTouch);
        }
    }

    /** The cells of one kind of item, and which of them is selected. */
    public class TokenList {
        private final ArrayList<PuzzleCell> cells = new ArrayList<>();
        private PuzzleCell selected;

        public PuzzleCell getSelectedCell() {
            return selected;
        }

        /** Selects the cell of that type and id, or none when there is no such cell. */
        public void selectCell(int cellType, int id) {
            // If several cells match, the last added is selected. With none, the selection is
            // cleared.
            selected = null;
            for (PuzzleCell cell : cells) {
                if (cell.cellType == cellType && cell.textId == id) {
                    selected = cell;
                }
            }
            invalidate();
        }

        public void removeCell(PuzzleCell cell) {
            cells.remove(cell);
            if (selected == cell) {
                selected = null;
            }
            invalidate();
        }

        /** The cell of that type shown at msec; the last added wins. */
        public PuzzleCell findCellAtTime(int cellType, int msec) {
            PuzzleCell found = null;
            for (PuzzleCell cell : cells) {
                if (cell.cellType == cellType && cell.isShownAt(msec)) {
                    found = cell;
                }
            }
            return found;
        }

        /**
         * The cell of that type shown at msec under x, y. The cell with id curId is kept when it is
         * under the point; otherwise the last added one wins.
         */
        public PuzzleCell findCellAtPoint(int cellType, int curId, int msec, float x, float y) {
            PuzzleCell found = null;
            for (PuzzleCell cell : cells) {
                if (cell.cellType == cellType && cell.isShownAt(msec) && cell.contains(x, y)) {
                    // Keeping the current cell lets repeated taps on overlapping cells stay on it.
                    if (cell.textId == curId) {
                        return cell;
                    }
                    found = cell;
                }
            }
            return found;
        }
    }

    public interface FreePuzzleTouchListener {
        /** type 1 move, 3 scale and rotate; scale is relative to touch-down, rotateRest is the cell's rotation. */
        void onCellChanged(int type, Matrix matrix, float dx, float dy, float scaleSx, float scaleSy,
                           float rotationChange, float[] touchPoints, float posX, float posY, float rotateRest,
                           double touchDistance, float touchAngle, boolean multiTouch);

        /** On release after a change; dx, dy are the whole move. */
        void onUpDateChanged(int type, Matrix matrix, float dx, float dy, float rotationChange, float posX,
                             float posY, boolean isSilent, boolean multiTouch);

        void onMoveDragStateChanged(boolean startDrag);

        void onTouchDown();

        void onDoubleTap();

        void onTouchAt(float x, float y);

        void onDragSelectChanged(boolean selected);
    }

    public interface FreePuzzleCellListener {
        void onCellDeleteRequested(PuzzleCell cell);
    }
}
