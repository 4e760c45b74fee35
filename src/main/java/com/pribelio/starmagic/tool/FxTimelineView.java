/*
 * Implements a horizontally scrolling timeline of effect entities kept in the inherited
 * mediaDatabase's Fx list, where startTimeline is the pixel position that sits under the cursor. A
 * touch either scrolls startTimeline or, when it lands on an edge handle of the selected entity,
 * drags that edge through dragEntityEdge, with auto-scroll near the screen edges. onDraw paints
 * thumbnails, entity bars, the cursor and the selection handles from the same startTimeline,
 * curEntity and touchMode state that the touch code changes. Listener callbacks report cursor
 * moves, seeks, selection changes and edge drags. addEntity places a new entity at the cursor and
 * fits it into the free gap.
 */
package com.pribelio.starmagic.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pribelio.starmagic.clip.FxItemEntity;
import com.pribelio.starmagic.clip.SoundEntity2;

import java.util.Iterator;
import java.util.List;

public class FxTimelineView extends BaseTimelineView {
    private final String tag = "TimelineView";
    /**
     * Receives the cursor, seek, selection and edge-drag callbacks; it may be null, and most call
     * sites check for that before calling.
     */
    private OnTimelineListener listener;
    /**
     * The selected entity, or null when none is selected. onDraw highlights it, and the edge-drag
     * path needs it to be non-null.
     */
    private FxItemEntity curEntity;

    public FxTimelineView(Context context) {
        super(context);
    }

    public FxTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FxTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * TOUCH scrolls the timeline and SLIDE drags an entity edge. CLICK is handled the same way as
     * TOUCH when moving.
     */
    private TouchMode touchMode = TouchMode.TOUCH;// 默认拖动模式

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null)
                    listener.onTimelineTouched(this);
                // Stops the parent from taking over the gesture while the finger is down; this is
                // undone on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Resetting lastX together with downX makes the first MOVE delta count from the
                // press point.
                downX = lastX = event.getX();// 按下的点
                // 如果有特效
                if (curEntity != null) {
                    // getHandleAt reads curEntity's times, so it is only called under the null
                    // check. With no selection, touchMode keeps its previous value.
                    slideHandle = getHandleAt(event.getX());
                    if (slideHandle != null) {// 准备拖动特效
                        touchMode = TouchMode.SLIDE;
                    } else {// 准备移动
                        touchMode = TouchMode.TOUCH;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 拖动了特效
                if (touchMode == TouchMode.SLIDE && curEntity != null) {
                    // Edge index 0 means the left edge and 1 the right edge; onEntitySlide uses
                    // the same mapping.
                    listener.onEntityDragged(slideHandle == HandleSide.LEFT ? 0 : 1, curEntity);
                    touchMode = TouchMode.TOUCH;
                } else {// 移动
                    lastX = 0;
                    float offset = event.getX() - downX;
                    slideHandle = null;
                    touchMode = TouchMode.TOUCH;
                    // After a scroll, the entity under the cursor becomes the selection, and the
                    // seek time is in seconds, so 2500 ms is sent as 2.5.
                    int msec = positionToMsec(startTimeline);
                    curEntity = findEntityAt(msec);
                    if (listener != null)
                        listener.onSeek(false, msec / 1000.f);
                }
                invalidate();
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                float curx = event.getX();
                float disx = curx - lastX;
                Logger.logInfo(tag, "timeline===curx=" + curx + "===disx===" + disx + "===lastx===" + lastX
                                + "===");
                // Moves below 0.01 px are ignored, and lastX is then not updated either.
                if (Math.abs(disx) < 0.01)
                    break;

                if (touchMode == TouchMode.TOUCH || touchMode == TouchMode.CLICK) { // 移动时间轴
                    curEntity = null;
                    // Moving the finger right moves the content right, which lowers startTimeline.
                    // The result is clamped to [0, maxTimeline].
                    startTimeline -= disx;
                    if (startTimeline < 0)
                        startTimeline = 0;
                    else if (startTimeline > maxTimeline)
                        startTimeline = maxTimeline;
                } else if (touchMode == TouchMode.SLIDE && curEntity != null) { // 拖动特效edge，触摸点靠近屏幕边缘时自动滚动
                    // Auto-scroll applies only while the finger is in the left edge zone and
                    // moving left. The same step is subtracted from disx, so the dragged edge
                    // follows both the finger and the scrolled content.
                    if (curx < edgeWidth && disx < 0) {
                        // 如果没有滚动到边界
                        if (startTimeline >= scrollStep) {
                            // f grows from 0 at the inner border of the edge zone to 1 at the
                            // screen edge. For example, edgeWidth 100 and curx 25 give f =
                            // 0.75, so the step is 0.75 * scrollStep.
                            float f = (edgeWidth - curx) / edgeWidth;
                            startTimeline -= f * scrollStep;
                            disx -= f * scrollStep;
                        } else {
                            // Less than a full step is left, so it scrolls only down to 0 and adds
                            // that remainder to the edge movement.
                            disx -= startTimeline;
                            startTimeline = 0;
                        }
                    } else if (curx > displayMetrics.widthPixels - edgeWidth && disx > 0) {
                        // 如果没有滚动到最后面
                        if (startTimeline + scrollStep > maxTimeline) {
                            // Too close to the end for a full step, so it scrolls only what is
                            // left up to maxTimeline.
                            disx += maxTimeline - startTimeline;
                            startTimeline = maxTimeline;
                        } else {
                            // Mirrors the left case: f is (curx - (widthPixels - edgeWidth)) /
                            // edgeWidth. For example, width 1080, edgeWidth 100 and curx 1055 give
                            // f = 0.75.
                            float f = (edgeWidth - displayMetrics.widthPixels + curx)
                                            / edgeWidth;
                            startTimeline += f * scrollStep;
                            disx += f * scrollStep;
                        }
                    }
                    // disx now holds both the finger movement and any auto-scroll, in pixels.
                    dragEntityEdge(disx);

                    if (listener != null) {
                        listener.onEntitySlide(slideHandle == HandleSide.LEFT ? 0 : 1, curEntity);
                    }
                }
                invalidate();
                lastX = curx;
                // While an edge is being dragged, no cursor or selection callbacks are sent, so
                // the dragged entity stays selected.
                if (listener != null && touchMode != TouchMode.SLIDE) {
                    FxItemEntity n = findEntityAt(positionToMsec(startTimeline));
                    listener.onCursorMoved(getTimeline());
                    listener.onEntitySelected(n);
                }
                break;
        }
        return true;
    }

    /**
     * Moves the dragged edge of curEntity by a pixel delta turned into milliseconds. The entity is
     * kept at least minSoundDuration long, inside [0, timeline end], and, when there are several
     * entities, clear of its list neighbours. The neighbour checks use list order, so this relies
     * on the list being sorted by start time.
     */
    private void dragEntityEdge(float disduration) {
        // The delta is cut to whole pixels before conversion, and it is negative for leftward
        // drags.
        int disdu = positionToMsec((int) disduration);
        // 只有一个特效
        if (mediaDatabase.getFxU3DEntityList().size() == 1) {
            if (slideHandle == HandleSide.LEFT) {
                curEntity.gVideoStartTime = curEntity.gVideoStartTime
                                + disdu;
                // min here is the latest start allowed. With end 5000 and minSoundDuration 1000,
                // the start can be at most 4000. The 0 clamp runs after it and wins if the two
                // conflict.
                int min = curEntity.gVideoEndTime - minSoundDuration;
                if (curEntity.gVideoStartTime > min) {
                    curEntity.gVideoStartTime = min;
                }
                if (curEntity.gVideoStartTime < 0) {
                    curEntity.gVideoStartTime = 0;
                }
            } else {
                curEntity.gVideoEndTime = curEntity.gVideoEndTime
                                + disdu;
                int min = curEntity.gVideoStartTime + minSoundDuration;
                if (curEntity.gVideoEndTime < min) {
                    curEntity.gVideoEndTime = min;
                }
                // maxTimeline is a pixel length, so it is converted to milliseconds before
                // clamping.
                int max = positionToMsec(maxTimeline);
                if (curEntity.gVideoEndTime > max) {
                    curEntity.gVideoEndTime = max;
                }
            }
        } else if (mediaDatabase.getFxU3DEntityList().size() > 1) {
            int index = mediaDatabase.getFxU3DEntityList().indexOf(curEntity);
            if (slideHandle == HandleSide.LEFT) {
                curEntity.gVideoStartTime = curEntity.gVideoStartTime
                                + disdu;
                if (index == 0) {
                    if (curEntity.gVideoStartTime < 0) {
                        curEntity.gVideoStartTime = 0;
                    }
                } else {
                    FxItemEntity last = mediaDatabase.getFxU3DEntityList().get(
                                    index - 1);
                    // Keeps the left edge from moving back past the previous entity's end.
                    if (curEntity.gVideoStartTime < last.gVideoEndTime) {
                        curEntity.gVideoStartTime = last.gVideoEndTime;
                    }
                }
                // The minimum-length clamp runs after the neighbour clamp, so the minimum length
                // wins when both cannot hold.
                int min = curEntity.gVideoEndTime - minSoundDuration;
                if (curEntity.gVideoStartTime > min) {
                    curEntity.gVideoStartTime = min;
                }
            } else {
                curEntity.gVideoEndTime = curEntity.gVideoEndTime
                                + disdu;
                if (index == mediaDatabase.getFxU3DEntityList().size() - 1) {
                    int max = positionToMsec(maxTimeline);
                    if (curEntity.gVideoEndTime > max) {
                        curEntity.gVideoEndTime = max;
                    }
                } else {
                    FxItemEntity next = mediaDatabase.getFxU3DEntityList().get(
                                    index + 1);
                    if (curEntity.gVideoEndTime > next.gVideoStartTime) {
                        // Keeps the right edge from moving forward past the next entity's start.
                        curEntity.gVideoEndTime = next.gVideoStartTime;
                    }
                }
                int min = curEntity.gVideoStartTime + minSoundDuration;
                if (curEntity.gVideoEndTime < min) {
                    curEntity.gVideoEndTime = min;
                }
            }
        }
        // This is a final safety pass on whatever the branches above left, and it also runs when
        // the list is empty. The right edge is clamped here against totalDuration, not against
        // the timeline length.
        if (slideHandle == HandleSide.LEFT) {
            // A crossed pair is fixed by putting the start minSoundDuration before the end.
            if (curEntity.gVideoStartTime > curEntity.gVideoEndTime) {
                curEntity.gVideoStartTime = curEntity.gVideoEndTime
                                - minSoundDuration;
            }
            if (curEntity.gVideoStartTime < 0) {
                curEntity.gVideoStartTime = 0;
            }
        } else {
            if (curEntity.gVideoEndTime < curEntity.gVideoStartTime) {
                curEntity.gVideoEndTime = curEntity.gVideoStartTime
                                + minSoundDuration;
            }
            if (curEntity.gVideoEndTime > totalDuration) {
                curEntity.gVideoEndTime = totalDuration;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data or a zero-length timeline, nothing is drawn beyond what super.onDraw draws.
        if (mediaDatabase == null || maxTimeline == 0)
            return;

        // draw visible thumbnails
        int index = positionToFrame(startTimeline)[0];
        setPaint(5);
        // A screen x is always the timeline pixel position minus startTimeline plus
        // timelineOffset; this gives the left edge of the frame at the cursor.
        float start = -startTimeline + timelineOffset + index * pixelsPerFrame;// 图片的开始位置
        // The screen x of the timeline end; thumbnails, entity bars and handles are all clipped
        // against it.
        float end = -startTimeline + timelineOffset + maxTimeline;
        if (frameBitmaps != null) {
            Bitmap bm;
            // The thumbnails are laid out from the end backwards. The leftover width modNum %
            // frameWidth is filled by a slice cropped from the right of the preceding bitmap,
            // drawn first at start, and full thumbnails follow after it.
            int modNum = Math.round(end - start - lastFrameWidth);
            // numWid counts the full thumbnails that fit before the last frame, plus one for a
            // partial last frame when lastFrameWidth is positive.
            int numWid = modNum / frameWidth;
            if (lastFrameWidth > 0) {
                numWid += 1;
            }
            index = numWid;
            int last = modNum % frameWidth;
            // The first full bitmap is counted back from the end of frameBitmaps. For example, 10
            // bitmaps, modNum 450, frameWidth 100 and a positive lastFrameWidth give numWid 5,
            // last 50 and index 5.
            index = frameBitmaps.size() - index;

            int ext = Math.round(last);
            // Continuing the example, ext 50 draws the right 50 px of bitmap 4 at start, and
            // bitmaps 5 onward follow from start + 50.
            if (ext > 0) {
                index--;
                if (frameBitmaps != null) {
                    bm = frameBitmaps.get(index);
                    if (bm != null) {
                        canvas.drawBitmap(
                                        Bitmap.createBitmap(bm, bm.getWidth()
                                                        - ext, 0, ext,
                                                        bm.getHeight()), start, 0
                                                        + timelineTop, null);
                    }
                }
                index++;
            }

            if (index < 0)
                index = 0;
            // Each later bitmap is placed one frameWidth further to the right.
            for (int i = index; i < frameCount; i++) {
                if (frameBitmaps != null) {
                    bm = frameBitmaps.get(i);
                    if (bm != null) {
                        canvas.drawBitmap(bm, start + ext + (i - index) * frameWidth, 0
                                        + timelineTop, null);
                    }
                }
            }
        }
        // se and seEnd: span of the selected entity; ee: end of the entity being drawn
        float se = 0, ee = 0, seEnd = 0;
        if (mediaDatabase != null) {
            List<FxItemEntity> list = mediaDatabase.getFxU3DEntityList();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    FxItemEntity fxEntity = list.get(i);
                    float entityStart = -startTimeline + timelineOffset
                                    + msecToPosition(fxEntity.gVideoStartTime);
                    float entityEnd = entityStart
                                    + msecToPosition(fxEntity.gVideoEndTime - fxEntity.gVideoStartTime);
                    // The loop stops at the first entity that starts past the end, which relies on
                    // the list being in start order.
                    if (entityStart > end)
                        break;
                    if (entityEnd > end) {
                        // An entity running past the timeline end gets its stored gVideoEndTime
                        // cut to fit, so drawing changes the data. msecPerFrame / pixelsPerFrame converts
                        // pixels back to milliseconds.
                        fxEntity.gVideoEndTime = (int) ((end - entityStart) * msecPerFrame
                                        / pixelsPerFrame)
                                        + fxEntity.gVideoStartTime;
                        ee = end;
                    } else {
                        ee = entityEnd;
                    }
                    // Paint 4 marks the selected entity and paint 0 marks the others.
                    if (curEntity != null && fxEntity.equals(curEntity))
                        setPaint(4);
                    else
                        setPaint(0);
                    canvas.drawRect(entityStart, timelineTop + 0, ee, timelineBottom, paint);
                    // se and seEnd hold the selected entity's span, and the selection
                    // border lines below use them.
                    if (curEntity != null && fxEntity.equals(curEntity)) {
                        se = entityStart;
                        seEnd = ee;
                    }
                }
            }
        }
        // The cursor bitmaps are hidden while an edge is being dragged.
        if (touchMode != TouchMode.SLIDE) {
            // draw timeline cursor
            setPaint(2);
            canvas.drawBitmap(cursorBitmap, null, cursorRect, null);
            canvas.drawBitmap(cursorEndBitmap, null, cursorEndRect, null);
        }
        // draw entity selection
        if (curEntity != null
                        && (touchMode == TouchMode.CLICK || touchMode == TouchMode.SLIDE || touchMode == TouchMode.TOUCH)) {
            paint.setColor(selectedColor);
            // top line
            canvas.drawRect(se, timelineTop + 0, seEnd, timelineTop + 0 + 1, paint);
            // bottom line
            canvas.drawRect(se, timelineBottom - 1, seEnd, timelineBottom, paint);

            // The handle positions are recomputed from curEntity and clipped to the end, and start
            // is pulled back so it never lies right of selEnd.
            start = -startTimeline + timelineOffset + msecToPosition(curEntity.gVideoStartTime);
            float selEnd = start + msecToPosition(curEntity.gVideoEndTime - curEntity.gVideoStartTime);
            if (selEnd > end)
                selEnd = end;
            if (start > selEnd)
                start = selEnd;
            // The handle drawn last appears on top, and the dragged handle is drawn last with the
            // highlight flag. When not dragging, a selection in the left sixth of the view puts
            // the right handle on top, which matches getHandleAt checking RIGHT first there.
            if (touchMode == TouchMode.SLIDE && slideHandle == HandleSide.LEFT) {
                drawHandle(selEnd, false, canvas, HandleSide.RIGHT);
                drawHandle(start, true, canvas, HandleSide.LEFT);
            } else if (touchMode == TouchMode.SLIDE && slideHandle == HandleSide.RIGHT) {
                drawHandle(start, false, canvas, HandleSide.LEFT);
                drawHandle(selEnd, true, canvas, HandleSide.RIGHT);
            } else {
                if (start <= viewWidth / 6) {
                    drawHandle(start, false, canvas, HandleSide.LEFT);
                    drawHandle(selEnd, false, canvas, HandleSide.RIGHT);
                } else {
                    drawHandle(selEnd, false, canvas, HandleSide.RIGHT);
                    drawHandle(start, false, canvas, HandleSide.LEFT);
                }
            }
        }
    }

    public void clearSelection() {
        curEntity = null;
        invalidate();
    }

    /**
     * Returns the first entity whose range includes msec, with both ends inclusive, so at a
     * boundary shared by two entities the earlier one in the list wins. Returns null when there is
     * no database, no list or no match.
     */
    public FxItemEntity findEntityAt(int msec) {
        if (mediaDatabase == null)
            return null;
        if (mediaDatabase.getFxU3DEntityList() != null) {
            Iterator<FxItemEntity> i = mediaDatabase.getFxU3DEntityList().iterator();
            while (i.hasNext()) {
                FxItemEntity n = i.next();
                if (msec >= n.gVideoStartTime
                                && msec <= n.gVideoEndTime)
                    return n;
            }
        }
        return null;
    }

    public void removeEntity(FxItemEntity item) {
        if (mediaDatabase == null) {
            return;
        }
        if (mediaDatabase.getFxU3DEntityList() != null) {
            // The selection is cleared and the mode reset even if item was not in the list.
            mediaDatabase.getFxU3DEntityList().remove(item);
            curEntity = null;

            // special mode is now off
            touchMode = TouchMode.TOUCH;

            invalidate();
        }
    }

    /**
     * selection: select entity at cursor, so it can be deleted or edited
     */
    public FxItemEntity selectEntityAtCursor(boolean selection) {
        FxItemEntity n = findEntityAt(positionToMsec(startTimeline));
        if (selection) {
            curEntity = n;
            invalidate();
        }
        return n;
    }

    /**
     * Returns the first entity with a matching id; ids are given out in addEntity from fxCount.
     */
    public FxItemEntity findEntityById(int entityId) {
        if (mediaDatabase == null)
            return null;
        if (mediaDatabase.getFxU3DEntityList() != null) {
            Iterator<FxItemEntity> i = mediaDatabase.getFxU3DEntityList().iterator();
            while (i.hasNext()) {
                FxItemEntity n = i.next();
                if (n.id == entityId)
                    return n;
            }
        }
        return null;
    }

    /**
     * Places the entity at the cursor and trims its length to fit before the next entity or the
     * timeline end. It is rejected, and taken out of the list again, when less than minSoundDuration
     * of room is left. The list index is read after addFxU3DEntity, so that call sets the
     * position.
     */
    public boolean addEntity(FxItemEntity entity) {
        if (mediaDatabase == null)
            return false;
        // The start comes from getMsecForTimeline, and setCursorMsec then snaps startTimeline to
        // that value without notifying the listener.
        entity.gVideoStartTime = getMsecForTimeline();
        mediaDatabase.addFxU3DEntity(entity);
        setCursorMsec(entity.gVideoStartTime, false);
        int index = mediaDatabase.getFxU3DEntityList().indexOf(entity);
        int max = positionToMsec(maxTimeline);
        // 就一个或者index为最大，判断能否加到最后面
        if (mediaDatabase.getFxU3DEntityList().size() == 1 || index == mediaDatabase.getFxU3DEntityList().size() - 1) {
            // Rejected when less than minSoundDuration is left before the timeline end. For
            // example, max 10000, a cursor at 9500 and a minimum of 1000 leave 500 ms, so false is
            // returned.
            if (max - getMsecForTimeline() < minSoundDuration) {
                mediaDatabase.getFxU3DEntityList().remove(entity);
                return false;
            }
            // The full duration is used if it fits, so a start of 9000 with duration 3000 gives
            // 12000, which is capped to 10000.
            entity.gVideoEndTime = entity.gVideoStartTime + entity.duration;
            if (entity.gVideoEndTime > max) {
                entity.gVideoEndTime = max;
            }
        } else {// 判断能否加到两个特效中间
            // The room is measured from the cursor to the next entity's start. For example, a
            // cursor at 3000 and the next start at 3400 give 400 ms, which is rejected if
            // minSoundDuration is greater.
            FxItemEntity next = mediaDatabase.getFxU3DEntityList().get(index + 1);
            if (next.gVideoStartTime - getMsecForTimeline() < minSoundDuration) {
                mediaDatabase.getFxU3DEntityList().remove(entity);
                return false;
            }
            entity.gVideoEndTime = entity.gVideoStartTime + entity.duration;
            if (entity.gVideoEndTime > next.gVideoStartTime) {
                entity.gVideoEndTime = next.gVideoStartTime;
            }
        }
        Logger.logInfo(tag, "addFxU3DEntity=" + entity.gVideoStartTime + "---"
                        + entity.gVideoEndTime + "---" + entity.duration);

        // The second-based copies are made from the final millisecond range.
        entity.startTime = (float) entity.gVideoStartTime / 1000;
        entity.endTime = (float) entity.gVideoEndTime / 1000;
        // Each sound starts at the entity start plus fxStartTime. A non-looping sound spans its
        // own length, capped at the entity end, so an entity at 2000 to 6000 with a 500 ms offset
        // and a 1000 ms sound gives 2500 to 3500. Looping sounds run to the entity end.
        if (entity.u3dFxSoundArr.size() > 0) {
            for (SoundEntity2 soundEntry : entity.u3dFxSoundArr) {
                soundEntry.gVideoStartTime = entity.gVideoStartTime + soundEntry.fxStartTime;
                if (!soundEntry.isLoop) {
                    soundEntry.gVideoEndTime = soundEntry.gVideoStartTime
                                    + (soundEntry.end_time - soundEntry.start_time);
                    if (soundEntry.gVideoEndTime > entity.gVideoEndTime) {
                        soundEntry.gVideoEndTime = entity.gVideoEndTime;
                    }
                } else {
                    soundEntry.gVideoEndTime = entity.gVideoEndTime;
                }
            }
        }

        // The id is pre-incremented, so it is fxCount + 1, while sort takes fxSort before
        // incrementing. The new entity becomes the selection.
        entity.id = ++mediaDatabase.fxCount;
        entity.sort = mediaDatabase.fxSort++;
        curEntity = entity;
        invalidate();
        return true;
    }

    /**
     * The listener is told about the cursor and the entity under it only when updateSelection is
     * true.
     */
    public void setCursorMsec(int msec, boolean updateSelection) {
        startTimeline = msecToPosition(msec);
        invalidate();
        if (updateSelection) {
            if (listener != null) {
                FxItemEntity n = findEntityAt(msec);
                listener.onCursorMoved(this.getTimelineF());
                listener.onEntitySelected(n);
            }
        }
    }

    /**
     * In the slide and drag callbacks, index 0 is the left edge and 1 is the right edge.
     */
    public static interface OnTimelineListener {
        public void onCursorMoved(float seekPos);

        public void onSeek(boolean fromUser, float seekPos);

        public void onEntitySlide(int index, FxItemEntity n);

        public void onEntitySelected(FxItemEntity n);

        public void onEntityDragged(int index, FxItemEntity n);

        public void onTimelineTouched(FxTimelineView timeline);
    }

    public void setOnTimelineListener(OnTimelineListener l) {
        listener = l;
    }

    @Override
    public void setTimelineByMsec(int msec) {
        Logger.logInfo("Music", "TimelineView setTimelineByMsec msec:" + msec + " startTimeline:"
                        + startTimeline);
        startTimeline = msecToPosition(msec);
        Logger.logInfo("Music", "TimelineView setTimelineByMsec startTimeline:" + startTimeline);
    }

    public void setCurFxU3DEntity(FxItemEntity entity) {
        // Resetting touchMode here stops a leftover SLIDE state from affecting drawing or the next
        // move.
        curEntity = entity;
        // special mode is now off
        touchMode = TouchMode.TOUCH;
        invalidate();
    }

    public FxItemEntity getCurFxU3DEntity() {
        return curEntity;
    }

    // Returns which edge handle of the current entity lies under x, or null if none.
    @Override
    protected HandleSide getHandleAt(float x) {
        // curEntity must be non-null here. In the left sixth of the view or at or past the entity
        // end, RIGHT is checked first and requires x past the start. For example, start 100, end
        // 130, handleTouchRange 40 and x 120 give RIGHT. Elsewhere LEFT is checked first.
        float start = -startTimeline + timelineOffset + msecToPosition(curEntity.gVideoStartTime);
        float end = start + msecToPosition(curEntity.gVideoEndTime - curEntity.gVideoStartTime);
        if (x <= viewWidth / 6 || x >= end) {
            if (x > start && x > end - handleTouchRange && x < end + handleTouchRange) {
                return HandleSide.RIGHT;
            } else if (x > start - handleTouchRange && x < start + handleTouchRange) {
                return HandleSide.LEFT;
            }
        } else {
            if (x > start - handleTouchRange && x < start + handleTouchRange)
                return HandleSide.LEFT;
            else if (x > end - handleTouchRange && x < end + handleTouchRange)
                return HandleSide.RIGHT;
        }
        return null;
    }
}
