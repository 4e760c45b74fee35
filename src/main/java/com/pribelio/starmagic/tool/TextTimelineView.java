/*
 * Draws a horizontal strip of thumbnail frames with the time ranges of the text entities from
 * mediaDatabase, and lets the user scroll it or drag the start and end handles of the selected
 * entity. onTouchEvent updates the shared state: the scroll offset startTimeline, the selected
 * entity and touchState. onDraw renders from that same state. getHandleAt converts times to pixels
 * the same way as onDraw, so touches land on the drawn handles. Entities are found by time through
 * findEntityAtFrame, which picks the highest sort value among overlapping ranges, and changes are
 * reported to an optional TimelineListener.
 */
package com.pribelio.starmagic.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.List;

import org.xvideo.videoeditor.database.TextEntity;

public class TextTimelineView extends BaseTimelineView {
    private final String TAG = TextTimelineView.class.getSimpleName();
    /**
     * May be null; every callback site checks it before calling.
     */
    private TimelineListener listener;
    /**
     * selectedEntity is the entity whose range gets borders and handles and whose times a handle
     * drag edits; hoveredEntity is the entity under the cursor during a scroll and is reset on
     * every press and release.
     */
    private TextEntity selectedEntity, hoveredEntity;
    /**
     * Starts as TOUCH. SLIDE is set only on ACTION_DOWN when a handle is hit, and a release or
     * setCurTextEntity returns it to TOUCH.
     */
    private TouchMode touchState = TouchMode.TOUCH;

    public TextTimelineView(Context context) {
        super(context);
    }

    public TextTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so secondary-pointer events carry index bits, match no case and
        // are only consumed.
        final int action = event.getAction();
        float eventX, changeX;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                eventX = event.getX();
                if (listener != null) {
                    listener.onTimelineTouched(this);
                }
                // Keep the parent from intercepting the drag
                getParent().requestDisallowInterceptTouchEvent(true);

                // lastX is the reference for each incremental move delta, while downX keeps the
                // press position for the whole gesture.
                lastX = eventX;
                downX = eventX;

                // getHandleAt reads selectedEntity's times, so handles are hit-tested only with a
                // selection; without one, touchState keeps whatever value it had.
                if (selectedEntity != null) {
                    slideHandle = getHandleAt(eventX);
                    if (slideHandle != null) {
                        touchState = TouchMode.SLIDE;
                    } else {
                        touchState = TouchMode.TOUCH;
					}
                }
                hoveredEntity = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mediaDatabase != null) {
                    eventX = event.getX();
                    changeX = eventX - lastX;
                    // Jitter under 0.01 px returns before lastX is updated, so tiny movements add
                    // up until they pass the threshold.
                    if (Math.abs(changeX) < 0.01) {
                        break;
                    }
                    // A plain drag scrolls the strip and drops the selection. startTimeline is
                    // clamped to 0..maxTimeline, so the cursor never passes either end.
                    if (touchState == TouchMode.TOUCH || touchState == TouchMode.CLICK) {
                        selectedEntity = null;
                        // Dragging right (positive changeX) lowers startTimeline and shows earlier
                        // time under the cursor.
                        startTimeline -= changeX;

                        if (startTimeline < 0) {
                            startTimeline = 0;
                        } else if (startTimeline > maxTimeline) {
                            startTimeline = maxTimeline;
                        }
                    } else if (touchState == TouchMode.SLIDE) {
                        if (selectedEntity != null) {
                            // Auto-scroll while dragging a handle near the screen edges
                            if (eventX < edgeWidth && changeX < 0) {
                                if (startTimeline >= scrollStep) {
                                    // t grows from 0 at the inner side of the edge zone to 1 at
                                    // the screen edge; with edgeWidth 100, eventX 25 and
                                    // scrollStep 20, t is 0.75, so the strip scrolls 15 px and the
                                    // handle moves 15 px further left on top of the finger delta.
                                    float t = (edgeWidth - eventX) / edgeWidth;
                                    changeX -= scrollStep * t;
                                    startTimeline -= t * scrollStep;
                                } else {
                                    // Too close to the start for a full step: only the remaining
                                    // offset is scrolled, e.g. startTimeline 8 cuts changeX by 8
                                    // and becomes 0.
                                    changeX -= startTimeline;
                                    startTimeline = 0;
                                }
                            } else if (eventX > displayMetrics.widthPixels - edgeWidth
                                && changeX > 0) {
                                // The right side clamps at maxTimeline, mirroring the left edge.
                                // The handle then moves only by the distance actually scrolled.
                                if ((startTimeline + scrollStep) > maxTimeline) {
                                    changeX += (maxTimeline - startTimeline);
                                    startTimeline = maxTimeline;
                                } else {
                                    float t = (eventX
                                        - (displayMetrics.widthPixels - edgeWidth))
                                        / edgeWidth;
                                    changeX += scrollStep * t;
                                    startTimeline += t * scrollStep;
                                }
                            }
                            // The pixel delta, auto-scroll included, is converted to milliseconds
                            // once, so either handle branch applies the same amount.
                            int change = positionToMsec(changeX);

                            if (slideHandle == HandleSide.LEFT) {
                                selectedEntity.gVideoStartTime += change;

                                // The start may not come closer than minSoundDuration to the end. The
                                // later clamp to 0 wins, so the start is never negative even if
                                // the end is below minSoundDuration.
                                int updatedMin = selectedEntity.gVideoEndTime - minSoundDuration;

                                if (selectedEntity.gVideoStartTime > updatedMin) {
                                    selectedEntity.gVideoStartTime = updatedMin;
                                }

                                if (selectedEntity.gVideoStartTime < 0) {
                                    selectedEntity.gVideoStartTime = 0;
                                }
                            } else {
                                selectedEntity.gVideoEndTime += change;

                                // The end stays at least minSoundDuration after the start and never
                                // passes the time of the full timeline width. The upper clamp is
                                // applied last, so it takes priority.
                                int updatedMax = selectedEntity.gVideoStartTime + minSoundDuration;

                                if (selectedEntity.gVideoEndTime < updatedMax) {
                                    selectedEntity.gVideoEndTime = updatedMax;
                                }

                                // maxTimeline is a pixel width; converting it gives the end time
                                // in ms that the end handle may not pass.
                                int totalMillis = positionToMsec(maxTimeline);
                                if (selectedEntity.gVideoEndTime > totalMillis) {
                                    selectedEntity.gVideoEndTime = totalMillis;
                                }
                            }

                            if (listener != null) {
                                // Fires on every move step; the type code is 0 for the start
                                // handle and 1 for the end handle.
                                listener.onHandleMoved(slideHandle == HandleSide.LEFT ? 0 : 1,
                                    selectedEntity);
                            }
                        }
                    }
                    if (listener != null) {
                        // During a handle drag no scroll or selection callbacks fire. Otherwise
                        // the listener gets the entity at the time of the current scroll position,
                        // or null if none.
                        if (touchState != TouchMode.SLIDE) {
                            hoveredEntity = findEntityAtFrame(positionToMsec(startTimeline));
                            listener.onScrollPositionChanged(getTimeline());
							listener.onEntitySelected(hoveredEntity);
                        }
					}
                    invalidate();
                    lastX = eventX;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // If action up after handle sliding, notify callback
                if (touchState == TouchMode.SLIDE && selectedEntity != null && listener != null) {
                    listener.onHandleDragged(slideHandle == HandleSide.LEFT ? 0 : 1,
                        selectedEntity);
                    touchState = TouchMode.TOUCH;
                } else {
                    // lastX is reset here but not after a handle drag; ACTION_DOWN sets it
                    // again in both cases.
                    lastX = 0;
                    changeX = event.getX() - downX;
                    // Clearing the handle here keeps the next onDraw from treating a handle as
                    // active.
                    slideHandle = null;
                    touchState = TouchMode.TOUCH;
                    int leftMillis = positionToMsec(startTimeline);
                    // Release after a scroll or tap selects the entity under the cursor time, or
                    // clears the selection when there is none.
                    this.selectedEntity = findEntityAtFrame(leftMillis);
                    if (listener != null) {
                        // The seek time is in seconds, e.g. 2500 ms becomes 2.5.
                        listener.onSeekRequested(false, leftMillis / 1000f);
                    }
                }
                invalidate();
                hoveredEntity = null;
                // Gives back to the parent the interception that ACTION_DOWN took away.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Counts entities whose range holds the given ms time. The range includes the start but not
     * the end, unlike findEntityAtFrame. Returns 0 with no database or list.
     */
    public int countEntitiesAt(int frame) {
        int count = 0;
        if(mediaDatabase != null && mediaDatabase.getTextList() != null) {
            for(TextEntity entity : mediaDatabase.getTextList()) {
                if(frame >= entity.gVideoStartTime && frame < entity.gVideoEndTime) {
                    count++;
                }
            }
        }
        return count;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without data or a timeline width only the base class drawing happens.
        if (mediaDatabase == null || maxTimeline == 0) {
            return;
        }

        // positions[0] is used as a frame index and times pixelsPerFrame gives the x of the first
        // frame to draw.
        int[] positions = positionToFrame(startTimeline);
        setPaint(5);

        // Start to draw frameBitmaps at location x start at that given frame
        float x = -startTimeline + timelineOffset + positions[0]
            * pixelsPerFrame;
        // endOfTimeline is the screen x where the timeline ends after scrolling; thumbnails and
        // entity ranges are both cut at it.
        float endOfTimeline = -startTimeline + timelineOffset + maxTimeline;

        // Draw bitmap
        if (frameBitmaps != null) {
            // Thumbnails are laid out back from the end of the timeline. remainder / frameWidth
            // gives the whole thumbs that fit, and remainder % frameWidth gives the width of the
            // partial first thumb. For example, remainder 250 with frameWidth 100 gives 2 whole
            // thumbs and a 50 px slice.
            int remainder = Math.round((endOfTimeline - x) - lastFrameWidth);
            int firstRemainingFrame = remainder / frameWidth;
            // A nonzero lastFrameWidth is taken off remainder above and counted back here as one
            // extra frame.
            if (lastFrameWidth > 0) {
            		firstRemainingFrame += 1;
            }
            float offsetRemainder = remainder % frameWidth;
            // Index of the first whole thumb, counted back from the end of frameBitmaps; it can go
            // negative, hence the clamps below.
            int startPosition = frameBitmaps.size() - firstRemainingFrame;

            // First thumb is partial, so make sure correct offset is applied
            int countedOffset = Math.round(offsetRemainder);

            if (countedOffset > 0) {
                int partialIndex = startPosition - 1;
                if (partialIndex < 0) {
                    partialIndex = 0;
                }
                Bitmap bitmap = frameBitmaps.get(partialIndex);
                if (bitmap != null) {
                    // The slice is taken from the right side of the thumb so that its right edge
                    // meets the first whole thumb drawn at x + countedOffset.
                    Bitmap remainderSlice = Bitmap.createBitmap(bitmap, bitmap.getWidth() - countedOffset, 0, countedOffset, bitmap.getHeight());
                    canvas.drawBitmap(remainderSlice, x, 0 + timelineTop, null);
                }
            }

            // Index should always be greater or equal to zero
            if (startPosition < 0) {
                startPosition = 0;
            }

            // Whole thumbs start after the partial slice, one frameWidth apart.
            for (int frame = startPosition; frame < frameCount; frame++) {
                int tempIndex = frame - startPosition;
                Bitmap bitmap = frameBitmaps.get(frame);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, x + countedOffset + tempIndex * frameWidth, 0 + timelineTop, null);
                }
            }
        }

        // Draw the text entity ranges
        float startX = 0f;
        float endX = 0f;
        if (mediaDatabase != null && mediaDatabase.getTextList() != null) {
            List<TextEntity> entityList = mediaDatabase.getTextList();
            for (int i = 0; i < entityList.size(); i++) {
                TextEntity item = entityList.get(i);
                // Time to x: ms * pixelsPerFrame / msecPerFrame. The result is truncated to int,
                // matching getHandleAt so drawn and touch positions agree.
                float itemStartX = -startTimeline * 1.0f + timelineOffset + (int) (item.gVideoStartTime * pixelsPerFrame * 1.0f / msecPerFrame);
                float itemEndX = itemStartX + (int) ((item.gVideoEndTime - item.gVideoStartTime) * 1.0f * pixelsPerFrame / msecPerFrame);
                // The loop stops at the first entity that starts past endOfTimeline, so no later
                // entry in the list is drawn.
                if (itemStartX > endOfTimeline) {
                    break;
                } else if (itemEndX > endOfTimeline) {
                    itemEndX = endOfTimeline;
                    // The entity's stored end time is cut back to the visible end; with
                    // msecPerFrame 1000 and pixelsPerFrame 50, a 100 px visible width sets the end
                    // 2000 ms after the start.
                    item.gVideoEndTime = item.gVideoStartTime + (int) (((endOfTimeline - itemStartX) * msecPerFrame) / pixelsPerFrame);
                }
                if (selectedEntity != null && item.equals(selectedEntity)) {
                    setPaint(4);
                } else {
                    setPaint(0);
                }
                canvas.drawRect(itemStartX, 0 + timelineTop, itemEndX, timelineBottom, paint);
                // After the loop, startX and endX hold the last drawn entity. The selection
                // borders below use the selected entity's own extent.
                startX = itemStartX;
                endX = itemEndX;
            }

        }
            // Cursor bitmaps are hidden while a handle is being dragged so they do not cover it.
            if (touchState != TouchMode.SLIDE) {
                setPaint(2);
                canvas.drawBitmap(cursorBitmap, null, cursorRect, null);
                canvas.drawBitmap(cursorEndBitmap, null, cursorEndRect, null);
            }

        if (selectedEntity != null) {
            if (!hideSelection
                && (touchState == TouchMode.CLICK || touchState == TouchMode.SLIDE || touchState == TouchMode.TOUCH)) {
                // Top and bottom borders
                paint.setColor(selectedColor);

                startX = -startTimeline + timelineOffset
                    + (int) (selectedEntity.gVideoStartTime * pixelsPerFrame * 1.0f / msecPerFrame);
                endX = startX + (int) ((selectedEntity.gVideoEndTime - selectedEntity.gVideoStartTime)
                    * 1.0f * pixelsPerFrame / msecPerFrame);
                endX = (endX > endOfTimeline) ? endOfTimeline : endX;
                // Keeps the border rectangles from inverting when the entity starts past the end
                // of the timeline.
                startX = (startX > endX) ? endX : startX;
                canvas.drawRect(startX, 0 + timelineTop, endX, 0 + timelineTop + 1f, paint);
                canvas.drawRect(startX, timelineBottom - 1, endX, timelineBottom, paint);

                // The handle drawn last is on top: the active one while sliding, otherwise the
                // left one, except near the left edge where the right handle wins. This matches
                // getHandleAt's priority.
                if (touchState == TouchMode.SLIDE
                    && slideHandle == HandleSide.LEFT) {
                    drawHandle(endX, false, canvas, HandleSide.RIGHT);
                    drawHandle(startX, true, canvas, HandleSide.LEFT);
                } else if (touchState == TouchMode.SLIDE
                    && slideHandle == HandleSide.RIGHT) {
                    drawHandle(startX, false, canvas, HandleSide.LEFT);
                    drawHandle(endX, true, canvas, HandleSide.RIGHT);
                } else if (startX <= viewWidth / 6) {
                    drawHandle(startX, false, canvas, HandleSide.LEFT);
                    drawHandle(endX, false, canvas, HandleSide.RIGHT);
                } else {
                    drawHandle(endX, false, canvas,
                        HandleSide.RIGHT);
                    drawHandle(startX, false, canvas, HandleSide.LEFT);
                }
            }
        }
    }

    /**
     * Sets the selection from outside and leaves handle-drag mode, so the next touch starts in
     * TOUCH.
     */
    public void setCurTextEntity(TextEntity item){
    	selectedEntity = item;
    	touchState = TouchMode.TOUCH;
    	invalidate();
    }
    
    public void clearSelection(){
    	selectedEntity = null;
    	invalidate();
    }
    /**
     * Looks up the entity at the cursor time; only when draw is true does it also become the
     * selection and trigger a redraw.
     */
    public TextEntity selectEntityAtCursor(boolean draw) {
        int endMillis = positionToMsec(startTimeline);
        TextEntity item = findEntityAtFrame(endMillis);
        if (draw) {
            selectedEntity = item;
            invalidate();
        }
        return item;
    }

    // 根据给出的时间（ms）获取这个时间所在的TextEntity
    public TextEntity findEntityAtFrame(int gVideoTime) {
        TextEntity output = null;
        if (mediaDatabase != null && mediaDatabase.getTextList() != null) {
            List<TextEntity> entityList = mediaDatabase.getTextList();
            for (TextEntity item : entityList) {
                // Both ends are inclusive. Because the sort test is strict, on equal sort values
                // the earlier list item is kept.
                if ((gVideoTime >= item.gVideoStartTime && gVideoTime <= item.gVideoEndTime)
                    && (output == null || item.sort > output.sort)) {
                    output = item;
                }
            }
        }
        return output;
    }
    
    /**
     * Linear search by TextId that returns the first match, or null with no database, no list or
     * no match.
     */
    public TextEntity findEntityById(int editTextId){
    	if(mediaDatabase==null)
    		return null;
    	if(mediaDatabase.getTextList() != null){
    		List<TextEntity> entityList = mediaDatabase.getTextList();
			for(TextEntity source : entityList){
				if(source.TextId == editTextId)
					return source;
			}
    	}
    	return null;
    }
    // 根据给出的时间（s）获取这个时间所在的TextEntity
    public TextEntity findEntityAtSeconds(float time) {
        TextEntity output = null;

        if (mediaDatabase != null && mediaDatabase.getTextList() != null) {
            for (TextEntity item : mediaDatabase.getTextList()) {
                // Works in seconds on startTime/endTime with a half-open range, unlike
                // findEntityAtFrame, which works in ms on the gVideo fields and includes the end.
                if (time >= item.startTime && time < item.endTime
                    && (output == null || item.sort > output.sort)) {
                    output = item;
                }
            }
        }
        return output;
    }

    public boolean selectEntity(TextEntity entity) {
        // Seconds become ms by truncation, e.g. 1.5 s gives 1500. Any ms values already stored are
        // replaced by values derived from startTime/endTime.
        entity.gVideoStartTime = (int) (1000 * entity.startTime);
        entity.gVideoEndTime = (int) (1000 * entity.endTime);
        selectedEntity = entity;
        invalidate();
        // Always returns true.
        return true;
    }

    public void scrollToTime(int gVideoTime, boolean notify) {
        // ms to pixels: with msecPerFrame 1000 and pixelsPerFrame 50, 2500 ms becomes 125 px. Nothing
        // clamps this to the timeline width.
        startTimeline = (int) (gVideoTime * 1.0f / msecPerFrame * pixelsPerFrame);
        invalidate();
        if (notify && listener != null) {
            // The entity reported is looked up at the requested ms time, not from the pixel offset
            // just computed.
            TextEntity entity = findEntityAtFrame(gVideoTime);
            listener.onScrollPositionChanged(getTimeline());
            listener.onEntitySelected(entity);
        }
    }

    public void setOnTimelineListener(TimelineListener listener) {
        this.listener = listener;
    }

    @Override
    protected HandleSide getHandleAt(float eventX) {
        HandleSide side = null;
        // Same int truncation as in onDraw, so the hit zones sit on the drawn handle positions.
        float startX = -startTimeline * 1.0f + timelineOffset
            + (int) (selectedEntity.gVideoStartTime * pixelsPerFrame * 1.0f / msecPerFrame);
        float endX = startX + (int) (
            (selectedEntity.gVideoEndTime - selectedEntity.gVideoStartTime)
                * 1.0f * pixelsPerFrame / msecPerFrame);

        // Near the left edge or past the end, give priority to the right handle
        if (eventX <= viewWidth / 6 || eventX >= endX) {
            // In this branch the end handle also requires eventX past startX, so a touch left of
            // the entity's start can only hit the start handle.
            if (eventX > startX && eventX > endX - handleTouchRange && eventX < endX + handleTouchRange) {
                side = HandleSide.RIGHT;
            } else if (eventX > startX - handleTouchRange && eventX < startX + handleTouchRange) {
                side = HandleSide.LEFT;
            }
        } else {
            // Elsewhere the start handle is tested first, so when both zones overlap on a short
            // entity, the start handle wins.
            if (eventX > startX - handleTouchRange && eventX < startX + handleTouchRange) {
                side = HandleSide.LEFT;
            } else if (eventX > endX - handleTouchRange && eventX < endX + handleTouchRange) {
                side = HandleSide.RIGHT;
            }
        }
        return side;
    }

    /**
     * Callback interface to listen to timeline
     */
    public interface TimelineListener {
        /**
         * Called on every ACTION_DOWN, before any handle hit-testing.
         */
        void onTimelineTouched(TextTimelineView timeline);

        /**
         * Receives null when no entity lies under the cursor.
         */
        void onEntitySelected(TextEntity entity);

        /**
         * fastSeek is always false from this view; time is in seconds.
         */
        void onSeekRequested(boolean fastSeek, float time);

        /**
         * type is 0 for the start handle and 1 for the end handle; fires on each move step of a
         * handle drag.
         */
        void onHandleMoved(int type, TextEntity entity);

        /**
         * Fires once when a handle drag ends, with the same type codes as onHandleMoved.
         */
        void onHandleDragged(int type, TextEntity entity);

        /**
         * Receives getTimeline() after each scroll step and after scrollToTime with notify set.
         */
        void onScrollPositionChanged(int gVideoTime);
    }
}
