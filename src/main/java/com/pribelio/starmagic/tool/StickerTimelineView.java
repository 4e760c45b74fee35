/*
 * Draws a horizontally scrolling sticker timeline over frame thumbnails, and turns touch gestures
 * into scrolling, selection and trimming of sticker time ranges. Sticker positions come from the
 * media database's sticker list. Millisecond times are mapped to pixels by pixelsPerFrame over
 * msecPerFrame and shifted by the scroll amount startTimeline. A down event hit-tests the selected
 * sticker's handles to choose between trimming (SLIDE) and scrolling; move events then change
 * either startTimeline or one end of the sticker, and up or cancel reports the result or reselects
 * by position. The selected sticker and touch mode are shared between onTouchEvent and onDraw,
 * which uses them to pick paints and handle order, and changes go out through an optional
 * TimelineListener.
 */
package com.pribelio.starmagic.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.List;

import org.xvideo.videoeditor.database.FxStickerEntity;

public class StickerTimelineView extends BaseTimelineView {
    private final String logTag = "StickerTimelineView";
    /**
     * Optional listener; each call site checks it for null first, so the view works without one.
     */
    private TimelineListener timelineListener;
    /**
     * The selected sticker, or null for none. Touch handling, drawing and the selection methods
     * all read or replace it, and trimming edits its times in place.
     */
    private FxStickerEntity currentSticker;
    /**
     * Gesture mode: SLIDE while a handle is dragged. A down event that misses both handles sets
     * TOUCH, which makes move events scroll.
     */
    private TouchMode touchState = TouchMode.TOUCH;

    public StickerTimelineView(Context context) {
        super(context);
    }

    public StickerTimelineView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public StickerTimelineView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    /**
     * Hit-tests touchX against bands of handleTouchRange pixels either side of the selected
     * sticker's two ends; currentSticker must be non-null. Where the bands overlap, the order of
     * checks decides the winner: for a touch in the left sixth of the view, or at or past endX,
     * the right handle is tried first, otherwise the left. Returns null when no band is hit.
     */
    @Override
    protected HandleSide getHandleAt(float touchX) {
        HandleSide side = null;
        // Screen x of the sticker start is scroll offset plus timelineOffset plus start ms in
        // pixels, truncated. E.g. start 3000 ms, pixelsPerFrame 60, msecPerFrame 1000,
        // startTimeline 100, timelineOffset 200 gives -100 + 200 + 180 = 280.
        float startX = -this.startTimeline * 1.0f + timelineOffset
                + (int) (this.currentSticker.gVideoStartTime * pixelsPerFrame * 1.0f / msecPerFrame);
        // End x is the truncated duration in pixels added to startX.
        float endX = (int) ((this.currentSticker.gVideoEndTime - this.currentSticker.gVideoStartTime) * 1.0f
                * pixelsPerFrame / msecPerFrame) + startX;
        if (!(touchX <= this.viewWidth / 6) && !(touchX >= endX)) {
            if (touchX > startX - handleTouchRange && touchX < startX + handleTouchRange) {
                side = HandleSide.LEFT;
            } else if (touchX > endX - handleTouchRange && touchX < handleTouchRange + endX) {
                side = HandleSide.RIGHT;
            }
        } else if (touchX > startX && touchX > endX - handleTouchRange && touchX < endX + handleTouchRange) {
            side = HandleSide.RIGHT;
        } else if (touchX > startX - handleTouchRange && touchX < startX + handleTouchRange) {
            side = HandleSide.LEFT;
        }
        return side;
    }

    /**
     * Consumes every event by returning true. Down chooses between trimming and scrolling, move
     * applies it, and up or cancel reports the outcome; lastX holds the previous applied position,
     * so each move uses only its own delta.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int timePositionCenter;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (timelineListener != null) {
                    timelineListener.onTimelineTouchStart(this);
                }
                // Stops the parent from taking over the gesture until up or cancel releases it.
                getParent().requestDisallowInterceptTouchEvent(true);
                this.downX = this.lastX = motionEvent.getX();
                // Handles are only hit-tested when a sticker is selected; otherwise the mode is
                // left as it was.
                if (this.currentSticker != null) {
                    this.slideHandle = getHandleAt(motionEvent.getX());
                    if (this.slideHandle != null) {
                        this.touchState = TouchMode.SLIDE;
                        break;
                    } else {
                        this.touchState = TouchMode.TOUCH;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A finished trim is reported with 0 for the left handle and 1 for the right; any
                // other gesture falls through to reselecting by position.
                if (this.touchState == TouchMode.SLIDE && this.currentSticker != null && this.timelineListener != null) {
                    this.timelineListener.onStickerDragged(this.slideHandle == HandleSide.LEFT ? 0 : 1, this.currentSticker);
                    this.touchState = TouchMode.TOUCH;
                } else {
                    this.lastX = 0.0f;
                    float x = motionEvent.getX() - this.downX;
                    this.slideHandle = null;
                    this.touchState = TouchMode.TOUCH;
                    // The time at the scroll position becomes both the new selection and a seek,
                    // so lifting after a scroll selects the top sticker there, or none.
                    timePositionCenter = positionToMsec(startTimeline);
                    this.currentSticker = findStickerAtTime(timePositionCenter);
                    if (this.timelineListener != null) {
                        // Seconds are ms over 1000, e.g. 4500 ms gives 4.5.
                        this.timelineListener.onSeekToSeconds(false, ((float) timePositionCenter) / 1000.0f);
                    }
                }
                invalidate();
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.mediaDatabase != null) {
                    float touchX = motionEvent.getX();
                    float deltaX = touchX - this.lastX;
                    // Moves under 0.01 pixels are dropped without updating lastX, so small
                    // movements add up until they pass the threshold.
                    if (!(Math.abs(deltaX) < 0.01d)) {
                        // TOUCH and CLICK scroll the timeline; other modes edit the selected
                        // sticker.
                        if (this.touchState != TouchMode.TOUCH && this.touchState != TouchMode.CLICK) {
                            if (this.touchState == TouchMode.SLIDE && this.currentSticker != null) {
                                // Auto-scroll while dragging a handle near the screen edges
                                if (touchX < edgeWidth && deltaX < 0.0f) {
                                    if (startTimeline >= scrollStep) {
                                        // ratio grows from 0 at the inner border of the edge zone
                                        // to 1 at the screen edge. With edgeWidth 100 and touchX
                                        // 25 it is 0.75, so a scrollStep of 20 scrolls 15 pixels,
                                        // and the same 15 is taken from deltaX so the handle keeps
                                        // pace with the scrolled content.
                                        float ratio = (edgeWidth - touchX) / edgeWidth;
                                        deltaX -= scrollStep * ratio;
                                        startTimeline -= ratio * scrollStep;
                                    } else {
                                        // Near the start only the remaining scroll is used, so
                                        // startTimeline never goes below 0.
                                        deltaX -= startTimeline;
                                        startTimeline = 0.0f;
                                    }
                                } else if (touchX > displayMetrics.widthPixels - edgeWidth && deltaX > 0.0f) {
                                    if (startTimeline + scrollStep > maxTimeline) {
                                        // Near the end the scroll stops exactly at maxTimeline, and
                                        // deltaX gains only the distance that was left.
                                        deltaX += maxTimeline - startTimeline;
                                        startTimeline = maxTimeline;
                                    } else {
                                        // Mirrors the left edge: with widthPixels 1080, edgeWidth
                                        // 100 and touchX 1030, ratio is (100 - 1080 + 1030) / 100
                                        // = 0.5.
                                        float ratio = (edgeWidth - displayMetrics.widthPixels + touchX) / edgeWidth;
                                        deltaX += scrollStep * ratio;
                                        startTimeline += ratio * scrollStep;
                                    }
                                }
                                // The pixel delta, auto-scroll included, becomes a millisecond
                                // delta applied to one end only.
                                int deltaMs = positionToMsec(deltaX);
                                if (this.slideHandle == HandleSide.LEFT) {
                                    this.currentSticker.gVideoStartTime += deltaMs;
                                    // The end-based cap is applied before the zero floor. If the
                                    // end is under minSoundDuration, the start still ends at 0 rather
                                    // than going negative.
                                    int maxStartTime = this.currentSticker.gVideoEndTime - minSoundDuration;
                                    if (this.currentSticker.gVideoStartTime > maxStartTime) {
                                        this.currentSticker.gVideoStartTime = maxStartTime;
                                    }
                                    if (this.currentSticker.gVideoStartTime < 0) {
                                        this.currentSticker.gVideoStartTime = 0;
                                    }
                                } else {
                                    // The right end is first held at least minSoundDuration after
                                    // the start, then capped at the timeline's last millisecond;
                                    // the cap comes last, so it wins if the two conflict.
                                    this.currentSticker.gVideoEndTime += deltaMs;
                                    int minEndTime = this.currentSticker.gVideoStartTime + minSoundDuration;
                                    if (this.currentSticker.gVideoEndTime < minEndTime) {
                                        this.currentSticker.gVideoEndTime = minEndTime;
                                    }
                                    int maxEndTime = positionToMsec(this.maxTimeline);
                                    if (this.currentSticker.gVideoEndTime > maxEndTime) {
                                        this.currentSticker.gVideoEndTime = maxEndTime;
                                    }
                                }
                                // Reported on every applied move, with 0 for left and 1 for right;
                                // the closing report comes from onStickerDragged on up.
                                if (this.timelineListener != null) {
                                    this.timelineListener.onStickerTrimmed(this.slideHandle == HandleSide.LEFT ? 0 : 1, this.currentSticker);
                                }
                            }
                        } else {
                            // Scrolling drops the selection, which lets the check below report the
                            // sticker scrolled to.
                            this.currentSticker = null;
                            // Dragging right gives a positive deltaX and lowers startTimeline,
                            // moving toward earlier times.
                            this.startTimeline -= deltaX;
                            // The scroll is kept within 0..maxTimeline.
                            if (this.startTimeline < 0.0f) {
                                this.startTimeline = 0.0f;
                            } else if (this.startTimeline > this.maxTimeline) {
                                this.startTimeline = this.maxTimeline;
                            }
                        }
                        invalidate();
                        this.lastX = touchX;
                        // Reports only outside a trim and only with no selection, which holds
                        // after a scroll move because that branch clears it.
                        if (!(this.timelineListener == null || this.touchState == TouchMode.SLIDE || this.currentSticker != null)) {
                            FxStickerEntity stickerAtTime = findStickerAtTime(positionToMsec(this.startTimeline));
                            this.timelineListener.onTimelineScrolled(getTimeline());
                            this.timelineListener.onStickerSelected(stickerAtTime);
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Draws, in order: the base content, frame thumbnails, one rectangle per sticker, the cursor
     * bitmaps unless trimming, and for the selection a top and bottom border with two handles.
     * Nothing is drawn here without a media database or with a timeline length of 0.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.mediaDatabase != null && this.maxTimeline != 0.0f) {
            // Element 0 of positionToFrame is the thumbnail index at the scroll position;
            // thumbStartX is that frame's screen x.
            int[] thumbLayout = positionToFrame(this.startTimeline);
            setPaint(5);
            int firstThumb = thumbLayout[0];
            float thumbStartX = -this.startTimeline + timelineOffset + firstThumb * this.pixelsPerFrame;
            // Screen x of the timeline end, as maxTimeline is the full length in pixels.
            float timelineEndX = -this.startTimeline + timelineOffset + this.maxTimeline;
            if (this.frameBitmaps != null && this.frameBitmaps.size() > 0) {
                // Thumbnails are laid out from the timeline's right end back toward the visible
                // start. firstIndex counts back from the end of the list by the number of
                // frameBitmaps that fit.
                int round = Math.round(timelineEndX - thumbStartX - this.lastFrameWidth);
                // E.g. with timelineEndX - thumbStartX of 545, lastFrameWidth 30 and frameWidth
                // 100: round is 515, fullThumbs 5, drawnThumbs 6 counting the shorter last frame,
                // and 15 pixels remain for a leading partial thumbnail.
                int fullThumbs = round / this.frameWidth;
                int drawnThumbs = this.lastFrameWidth > 0 ? fullThumbs + 1 : fullThumbs;
                float remainder = (float) (round % this.frameWidth);
                int firstIndex = this.frameBitmaps.size() - drawnThumbs;
                int partialWidth = Math.round(remainder);
                if (partialWidth > 0) {
                    // Leading thumbnail is only partly visible, draw its right part
                    Bitmap bitmap = this.frameBitmaps.get(firstIndex - 1);
                    if (bitmap != null) {
                        // Only the rightmost partialWidth pixels of the bitmap are cut out and
                        // drawn at thumbStartX, so its edge meets the first full thumbnail.
                        canvas.drawBitmap(Bitmap.createBitmap(bitmap, bitmap.getWidth() - partialWidth, 0, partialWidth, bitmap.getHeight()), thumbStartX, this.timelineTop + 0.0f, null);
                    }
                }
                if (firstIndex < 0) {
                    firstIndex = 0;
                }
                // The full frameBitmaps follow the partial one, shifted right by partialWidth.
                for (int index = firstIndex; index < this.frameCount; index++) {
                    int position = index - firstIndex;
                    Bitmap thumb = this.frameBitmaps.get(index);
                    if (thumb != null) {
                        canvas.drawBitmap(thumb, position * this.frameWidth + (partialWidth + thumbStartX), this.timelineTop + 0.0f, null);
                    }
                }
            }
            float lastEndX;
            float lastStartX;
            if (this.mediaDatabase != null && this.mediaDatabase.getStickerList() != null) {
                List<FxStickerEntity> stickerList = this.mediaDatabase.getStickerList();
                int index = 0;
                lastEndX = 0.0f;
                lastStartX = 0.0f;
                // Stickers are drawn in list order, and the loop stops at the first one starting
                // past the timeline end, so entries after it are not drawn.
                while (index < stickerList.size()) {
                    FxStickerEntity sticker = stickerList.get(index);
                    float startX = -this.startTimeline * 1.0f + timelineOffset + (int) (sticker.gVideoStartTime * this.pixelsPerFrame * 1.0f / this.msecPerFrame);
                    float endX = (int) ((sticker.gVideoEndTime - sticker.gVideoStartTime) * 1.0f * this.pixelsPerFrame / this.msecPerFrame) + startX;
                    if (startX > timelineEndX) {
                        break;
                    }
                    if (endX > timelineEndX) {
                        // Cut the sticker so it does not end past the timeline
                        sticker.gVideoEndTime = (int) ((timelineEndX - startX) * this.msecPerFrame / this.pixelsPerFrame) + sticker.gVideoStartTime;
                        lastEndX = timelineEndX;
                    } else {
                        lastEndX = endX;
                    }
                    // The selected sticker, matched with equals, gets paint 4 and the others paint
                    // 0.
                    if (this.currentSticker != null && sticker.equals(this.currentSticker)) {
                        setPaint(4);
                    } else {
                        setPaint(0);
                    }
                    canvas.drawRect(startX, 0.0f + this.timelineTop, lastEndX, this.timelineBottom, this.paint);
                    index++;
                    // lastStartX and lastEndX keep the extent of the last sticker drawn. The
                    // selection border lines below use the selected sticker's own extent.
                    lastStartX = startX;
                }
            } else {
                lastEndX = 0.0f;
                lastStartX = 0.0f;
            }
            // The cursor bitmaps are hidden while a handle is dragged.
            if (this.touchState != TouchMode.SLIDE) {
                setPaint(2);
                canvas.drawBitmap(this.cursorBitmap, null, this.cursorRect, null);
                canvas.drawBitmap(this.cursorEndBitmap, null, this.cursorEndRect, null);
            }
            // The selected range is recomputed and clamped so it neither passes the timeline end
            // nor starts after its end.
            if (this.currentSticker != null && !this.hideSelection && (this.touchState == TouchMode.CLICK || this.touchState == TouchMode.SLIDE || this.touchState == TouchMode.TOUCH)) {
                this.paint.setColor(this.selectedColor);
                float startX = -this.startTimeline + timelineOffset + (int) (this.currentSticker.gVideoStartTime * this.pixelsPerFrame * 1.0f / this.msecPerFrame);
                float endX = (int) ((this.currentSticker.gVideoEndTime - this.currentSticker.gVideoStartTime) * 1.0f * this.pixelsPerFrame / this.msecPerFrame) + startX;
                if (endX > timelineEndX) {
                    endX = timelineEndX;
                }
                if (startX > endX) {
                    startX = endX;
                }
                canvas.drawRect(startX, 0.0f + this.timelineTop, endX, this.timelineTop + 0.0f + 1.0f, this.paint);
                canvas.drawRect(startX, this.timelineBottom - 1, endX, this.timelineBottom, this.paint);
                // Handles are drawn one after another, so the second is on top. While trimming,
                // the dragged handle is drawn last and flagged true; otherwise the right handle is
                // on top when startX is in the left sixth and the left one elsewhere, echoing the
                // left-sixth test in getHandleAt.
                if (this.touchState == TouchMode.SLIDE && this.slideHandle == HandleSide.LEFT) {
                    drawHandle(endX, false, canvas, HandleSide.RIGHT);
                    drawHandle(startX, true, canvas, HandleSide.LEFT);
                } else if (this.touchState == TouchMode.SLIDE && this.slideHandle == HandleSide.RIGHT) {
                    drawHandle(startX, false, canvas, HandleSide.LEFT);
                    drawHandle(endX, true, canvas, HandleSide.RIGHT);
                } else if (startX <= this.viewWidth / 6) {
                    drawHandle(startX, false, canvas, HandleSide.LEFT);
                    drawHandle(endX, false, canvas, HandleSide.RIGHT);
                } else {
                    drawHandle(endX, false, canvas, HandleSide.RIGHT);
                    drawHandle(startX, false, canvas, HandleSide.LEFT);
                }
            }
        }
    }

    /**
     * Clears the selection and redraws; the touch mode is left unchanged.
     */
    public void clearSelection() {
        currentSticker = null;
        invalidate();
    }

    /**
     * Returns the highest-sort sticker covering time i in ms, using a half-open range: a sticker
     * from 1000 to 2000 covers 1999 but not 2000. On equal sort the earlier list entry is kept;
     * null when there is no list or no match.
     */
    public FxStickerEntity getSoundAt(int i) {
        FxStickerEntity fxStickerEntity;
        if (mediaDatabase == null || mediaDatabase.getStickerList() == null) {
            return null;
        }
        Iterator<FxStickerEntity> it = mediaDatabase.getStickerList().iterator();
        fxStickerEntity = null;
        while (it.hasNext()) {
            FxStickerEntity next = it.next();
            if (i >= next.gVideoStartTime && i < next.gVideoEndTime) {
                if (fxStickerEntity == null) {
                    fxStickerEntity = next;
                } else if (next.sort > fxStickerEntity.sort) {
                    fxStickerEntity = next;
                }
            }
        }
        return fxStickerEntity;
    }

    /**
     * Counts stickers over the same half-open range as getSoundAt, so each overlapping sticker
     * counts once.
     */
    public int countStickersAtTime(int time) {
        int count = 0;
        if (this.mediaDatabase != null && this.mediaDatabase.getStickerList() != null) {
            for (FxStickerEntity sticker : this.mediaDatabase.getStickerList()) {
                if (time >= sticker.gVideoStartTime && time < sticker.gVideoEndTime) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Also resets the mode to TOUCH, so handles draw unhighlighted and a move scrolls unless the
     * next down hits a handle.
     */
    public void setCurStickerEntity(FxStickerEntity entity) {
        this.currentSticker = entity;
        this.touchState = TouchMode.TOUCH;
        invalidate();
    }

    /**
     * Seconds become truncated ms, e.g. 1.2345 gives 1234. With update false this only looks the
     * sticker up.
     */
    public FxStickerEntity selectStickerAtSeconds(boolean update, float seconds) {
        FxStickerEntity sticker = findStickerAtTime((int) (seconds * 1000.0f));
        if (update) {
            this.currentSticker = sticker;
            invalidate();
        }
        return sticker;
    }

    /**
     * Closed at both ends, unlike getSoundAt: a sticker from 1000 to 2000 matches 2000. The
     * highest sort wins and ties keep the earlier entry; selection after up events and seeks goes
     * through here.
     */
    public FxStickerEntity findStickerAtTime(int time) {
        FxStickerEntity found = null;
        if (mediaDatabase != null && mediaDatabase.getStickerList() != null) {
            for (FxStickerEntity sticker : this.mediaDatabase.getStickerList()) {
                if (time >= sticker.gVideoStartTime && time <= sticker.gVideoEndTime && (found == null || sticker.sort > found.sort)) {
                    found = sticker;
                }
            }
        }
        return found;
    }

    /**
     * Returns the first sticker with a matching id, or null.
     */
    public FxStickerEntity findStickerById(int id) {
        if (mediaDatabase == null || mediaDatabase.getStickerList() == null) {
            return null;
        }
        for (FxStickerEntity sticker : mediaDatabase.getStickerList()) {
            if (sticker.id == id) {
                return sticker;
            }
        }
        return null;
    }

    /**
     * Same search as getSoundAt but over startTime and endTime instead of the ms fields, so f must
     * be in their unit; no sticker is changed.
     */
    public FxStickerEntity adjustSoundTime(float f) {
        FxStickerEntity fxStickerEntity;
        if (this.mediaDatabase == null || this.mediaDatabase.getStickerList() == null) {
            return null;
        }
        Iterator<FxStickerEntity> it = this.mediaDatabase.getStickerList().iterator();
        fxStickerEntity = null;
        while (it.hasNext()) {
            FxStickerEntity next = it.next();
            if (f >= next.startTime && f < next.endTime) {
                if (fxStickerEntity == null) {
                    fxStickerEntity = next;
                } else if (next.sort > fxStickerEntity.sort) {
                    fxStickerEntity = next;
                }
            }
        }
        return fxStickerEntity;
    }

    /**
     * Sets the ms fields from startTime and endTime times 1000, truncated (2.5 gives 2500), then
     * selects the sticker. sticker must not be null, and the result is true in every case.
     */
    public boolean selectStickerEntity(FxStickerEntity sticker) {
        sticker.gVideoStartTime = (int) (sticker.startTime * 1000.0f);
        sticker.gVideoEndTime = (int) (sticker.endTime * 1000.0f);
        this.currentSticker = sticker;
        invalidate();
        return true;
    }

    public void seekTo(int position, boolean notify) {
        // Milliseconds are mapped to scroll pixels. With msecPerFrame 1000 and pixelsPerFrame 50,
        // position 2000 gives a startTimeline of 100.
        startTimeline = (int) ((((float) position) * 1.0f) / msecPerFrame * pixelsPerFrame);
        invalidate();
        // Listeners are told only when notify is true and one is set; the reported sticker comes
        // from the closed range of findStickerAtTime.
        if (!(timelineListener == null || !notify)) {
            FxStickerEntity sticker = findStickerAtTime(position);
            timelineListener.onTimelineScrolled(getTimeline());
            timelineListener.onStickerSelected(sticker);
        }
    }

    public void setOnTimelineListener(TimelineListener listener) {
        timelineListener = listener;
    }

    /**
     * Callbacks from the view. For onStickerDragged and onStickerTrimmed, index is 0 for the left
     * handle and 1 for the right.
     */
    public interface TimelineListener {
        /**
         * Called once when a trim gesture ends with a listener set.
         */
        void onStickerDragged(int index, FxStickerEntity sticker);

        /**
         * This view always passes false as the first argument.
         */
        void onSeekToSeconds(boolean view, float seconds);

        void onStickerSelected(FxStickerEntity sticker);

        void onStickerTrimmed(int index, FxStickerEntity sticker);

        /**
         * Receives getTimeline() after a scroll move or a notifying seekTo.
         */
        void onTimelineScrolled(int position);

        /**
         * Called on each down event, before any handle hit-test.
         */
        void onTimelineTouchStart(StickerTimelineView timeline);
    }
}
