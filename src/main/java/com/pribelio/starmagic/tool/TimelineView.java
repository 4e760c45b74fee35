/*
 * Draws a scrollable editing timeline: a strip of frame thumbnails, one rectangle per sound entity
 * in mediaDatabase's sound list, cursor bitmaps, and for the selected sound (curSound) a border
 * with drag handles. Touch input either scrolls the timeline by changing startTimeline, the pixel
 * scroll offset, or, after a press lands on a handle, moves that sound's start or end time through
 * adjustSoundTime. The SoundEntity time fields are edited in place, so the sound list is the
 * shared state that drawing, hit tests and editing all read. touchMode, slideHandle and curSound
 * carry the gesture from ACTION_DOWN through ACTION_MOVE to ACTION_UP. Each change is reported to
 * an optional TimelineListener.
 */
package com.pribelio.starmagic.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pribelio.starmagic.clip.MediaClipEntity;

import java.util.ArrayList;
import java.util.Iterator;

import org.xvideo.videoeditor.database.SoundEntity;

/****************************************************************************************
 * UI widget that implements timeline view for sound entities
 *****************************************************************************************/
public class TimelineView extends BaseTimelineView {

    /**
     * Log tag for the debug messages in this class.
     */
    private final String tag = "TimelineView";
    private TimelineListener listener;
    /**
     * Selected sound: it gets the highlight colour, the border and the handles, and it is the
     * entity whose times an edge drag changes.
     */
    private SoundEntity curSound;
    /**
     * Gesture state: SLIDE means an edge of curSound is being dragged; TOUCH and CLICK mean moves
     * scroll the timeline.
     */
    private TouchMode touchMode = TouchMode.TOUCH;

    /**
     * When set, curSound is neither cleared by scrolling nor by clearSelection, border and handles
     * are hidden, and scrolling is held inside curSound.
     */
    public boolean locked = false; // lock the curSound and edge

    public TimelineView(Context context) {
        super(context);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Specifies the positions where one or more soundtrack
     * entities lie in the timeline, and draws them on the screen.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing can be placed without a sound list and a non-zero timeline length.
        if (mediaDatabase == null || maxTimeline == 0)
            return;
        
        // frames[0] is the index of the first frame at the scroll position, so its thumbnail can
        // be aligned to a whole-frame boundary.
        int[] frames = positionToFrame(startTimeline);
        float left = 0;
        float right = 0;

        setPaint(5);
        // Screen x of the first visible frame, shifted by timelineOffset, the x where the cursor
        // sits.
        left = -startTimeline + timelineOffset + frames[0] * pixelsPerFrame;
        // Screen x where the timeline ends; sounds and the selection border are clipped to it
        // below.
        right = -startTimeline + timelineOffset + maxTimeline;
        /**
         * draw the series of frame images
         */
        if (frameBitmaps != null) {
            // Pixel span from the first visible frame to the end, minus the partial last frame;
            // e.g. span 470, lastFrameWidth 20, frameWidth 100 gives pixel 450 and imageId 4.
            int pixel = Math.round(right - left - lastFrameWidth);// which start pixel to draw
            int imageId = pixel / frameWidth;// bitmap number of the need to draw
            // A partial last frame is one more bitmap, so imageId becomes 5 in that example.
            if (lastFrameWidth > 0) {
                imageId = imageId + 1;
            }
            float remain = pixel % frameWidth;// draw pixel of last icon
            int startLoc = 0;
            // Counting back from the end: with 8 bitmaps and imageId 5, drawing starts at index 3
            // and bitmaps 0 to 2 are off the canvas.
            startLoc = frameBitmaps.size() - imageId; // from which index of the  bitmap,  the others previous is out of canvas
            int remainpixel = Math.round(remain);
            // A leftover of remain pixels (50 in the example) is filled with the right-hand 50
            // pixels of the previous bitmap (index 2), cut with createBitmap, and drawn at left;
            // startLoc is then put back to 3.
            if (remainpixel > 0) {
                startLoc = startLoc - 1;
                Bitmap image = startLoc >= 0 ? frameBitmaps.get(startLoc) : null;
                if (image != null) {
                    int width = image.getWidth();
                    Bitmap bitmap = Bitmap.createBitmap(image, width - remainpixel, 0, remainpixel, image.getHeight());
                    canvas.drawBitmap(bitmap, left, 0 + timelineTop, null);
                }
                startLoc = startLoc + 1;
            }
            // If the bitmaps run out before the left side, drawing starts at the first one.
            if (startLoc < 0) {
                startLoc = 0;
            }
            // Whole frames follow the partial slice, each frameWidth further right.
            for (int i = startLoc; i < frameCount; i++) {
                Bitmap image = frameBitmaps.get(i);
                if (image != null) {
                    canvas.drawBitmap(image, left + remainpixel + (i - startLoc) * frameWidth, 0 + timelineTop, null);
                }
            }
        }
        
        
        // The timeline end is kept in lright because left and right are reused for the sound
        // rectangles and the selection border.
        float lright = right;
        left = 0F;
        right = 0F;
        
        /********************************
         * // If any soundtrack was specified, draw it below
         *********************************/
        if (mediaDatabase != null && mediaDatabase.getSoundList() != null) {
            ArrayList<SoundEntity> sounds = mediaDatabase.getSoundList();
            for (int i = 0; i < sounds.size(); i++) {
                SoundEntity sound = sounds.get(i);
                // Milliseconds become pixels through pixelsPerFrame / msecPerFrame; e.g.
                // startTimeline 200, timelineOffset 300, start 2000 ms, 50 px per 1000 ms gives
                // soundLeft 300 - 200 + 100 = 200.
                float soundLeft = -startTimeline + timelineOffset + (int) (sound.gVideoStartTime * pixelsPerFrame * 1.0f / msecPerFrame);
                float soundRight = soundLeft + (int) ((sound.gVideoEndTime - sound.gVideoStartTime) * 1.0f * pixelsPerFrame / msecPerFrame);
                // The loop stops at the first sound that starts past the timeline end; sounds
                // after it in the list are not drawn.
                if (soundLeft > lright) break;
                // A sound running past the end is drawn up to the end, and its gVideoEndTime is
                // written back to the matching time, so drawing also shortens it.
                if (soundRight > lright) {
                    right = lright;
                    sound.gVideoEndTime = (int) ((lright - soundLeft) * msecPerFrame / pixelsPerFrame) + sound.gVideoStartTime;
                } else {
                    right = soundRight;
                }
                // The selected sound gets paint 4; when locked its rectangle ends at the cursor x
                // (timelineOffset), so only the part before the cursor shows.
                if (curSound != null && sound.equals(curSound)) {
                    setPaint(4);
                    if (locked) {
                        right = timelineOffset;
                    }
                } else {
                    setPaint(0);
                }
                canvas.drawRect(soundLeft, 0 + timelineTop, right, timelineBottom, paint);
                // left and right keep the rectangle of the last sound drawn; the selection lines
                // below frame curSound's own rectangle instead.
                left = soundLeft;
            }
        }

        /********************************
         * Draw "cursor" in the timeline to
         * mark current timeline position
         *******************************/

        if (touchMode != TouchMode.SLIDE) {
            // Cursor bitmaps are hidden during an edge drag.
            setPaint(2);
            canvas.drawBitmap(cursorBitmap, null, cursorRect, null);
            canvas.drawBitmap(cursorEndBitmap, null, cursorEndRect, null);
        }
        
        /********************************
         * When curSound has been defined, draw the following:
         * 1. Selection line that boxes the curSound.
         * 2. edges
         *******************************/

        if (!locked && curSound != null) {
            // Border and handles are recomputed from curSound's own times, not from the loop's
            // last rectangle.
            if (touchMode == TouchMode.CLICK
                    || touchMode == TouchMode.SLIDE
                    || touchMode == TouchMode.TOUCH) {
                // mark that bolds curSound
                paint.setColor(selectedColor);

                left = -startTimeline + timelineOffset + (int) (curSound.gVideoStartTime * pixelsPerFrame * 1.0f / msecPerFrame);
                right = left + (int) ((curSound.gVideoEndTime - curSound.gVideoStartTime) * 1.0f * pixelsPerFrame / msecPerFrame);
                if (right > lright) {
                    right = lright;
                }
                // If curSound starts past the timeline end, left is pulled back to right and the
                // border collapses to zero width.
                if(left>right){
                	left = right;
                }
                canvas.drawRect(left, 0 + timelineTop, right, 0+ timelineTop+1, paint);
                canvas.drawRect(left, timelineBottom-1, right, timelineBottom, paint);
                // During a drag, the handle being dragged is drawn second so it is painted over
                // the other one.
                if (touchMode == TouchMode.SLIDE && slideHandle == HandleSide.LEFT) {
                    drawHandle(right, false, canvas, HandleSide.RIGHT);
                    drawHandle(left, true, canvas, HandleSide.LEFT);
                } else if (touchMode == TouchMode.SLIDE && slideHandle == HandleSide.RIGHT) {
                    drawHandle(left, false, canvas, HandleSide.LEFT);
                    drawHandle(right, true, canvas, HandleSide.RIGHT);
                } else {
                    // Otherwise, near the left sixth of the view the right handle is drawn on top,
                    // elsewhere the left one is, the same priority getHandleAt uses for hits.
                    if (left <= (viewWidth / 6)) {
                        drawHandle(left, false, canvas, HandleSide.LEFT);
                        drawHandle(right, false, canvas, HandleSide.RIGHT);
                    } else {
                        drawHandle(right, false, canvas, HandleSide.RIGHT);
                        drawHandle(left, false, canvas, HandleSide.LEFT);
                    }
                }

            }
        }
    }

    /**
     * Handle touch event from a client. Following actions are recognized:
     * a. A user touches and drags the timeline left/right to adjust
     * the position above the timeline
     * b. A user touches certain sound segment, and drags the left
     * or right edge of the segment to adjust the duration
     * c. A user "single clicks" a certain sound segment to select it
     * d. A user "single clicks" a blank (unoccupied) space to deselect
     * a sound segment
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                if (listener != null)
                    listener.onTouchStarted(this);

                // Blocks parent view from intercepting this view.
                getParent().requestDisallowInterceptTouchEvent(true);
                // downX and lastX start at the press point; ACTION_MOVE measures each step from
                // lastX.
                downX = lastX = event.getX();

                // A press starts an edge drag only when a handle of the unlocked curSound is under
                // it; in any other case the gesture scrolls.
                if (!locked && curSound != null) {
                    slideHandle = getHandleAt(event.getX());
                    if (slideHandle != null) {
                        touchMode = TouchMode.SLIDE;
                        break;
                    }
                    touchMode = TouchMode.TOUCH;
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending an edge drag reports the edge as 0 for left or 1 for right and keeps
                // curSound selected.
                if (touchMode == TouchMode.SLIDE && curSound != null) {
                    if (listener != null)
                        listener.onSoundEdgeReleased(slideHandle == HandleSide.LEFT ? 0 : 1, curSound);
                    touchMode = TouchMode.TOUCH;
                } else {

                    lastX = 0; // x coordinate from last ACTION_MOVE
                    slideHandle = null;
                    touchMode = TouchMode.TOUCH;

                    float disX = event.getX() - downX;
                    // After a scroll, the sound under the cursor becomes the selection, or null if
                    // there is none.
                    int msec = positionToMsec(startTimeline);

                    curSound = getSoundAt(msec);

                    if (listener != null) {
                        // Position is passed in seconds, e.g. 2500 ms becomes 2.5; the first
                        // argument is always false here.
                        listener.onPositionReleased(false, msec / 1000F);
                    }
                }

                invalidate();
                // Parent views may intercept touches again once the gesture is over.
                getParent().requestDisallowInterceptTouchEvent(false);

                break;

            case MotionEvent.ACTION_MOVE:
                float curX = event.getX();
                // Step since the last event; a finger moving right gives positive disX.
                float disX = curX - lastX;
                Logger.logDebug(tag, "timeline===curx=" + curX + "===disx===" + disX + "===lastx===" + lastX + "===");
                // Moves below 0.01 pixels are ignored so lastX and listeners are not updated for
                // noise.
                if (Math.abs(disX) < 0.01) {
                    break;
                }
                // Scroll mode: unless locked, scrolling drops the selection; the sound under the
                // cursor is reported to the listener below.
                if (touchMode == TouchMode.TOUCH || touchMode == TouchMode.CLICK) {

                    if (!locked) {
                        curSound = null;

                    }
                    
                    // Move the timeline right/left with touch
                    if (locked && curSound != null) {
                        // Locked scrolling is applied only if the new cursor time stays between
                        // curSound's start plus minSoundDuration and 10 ms before its end.
                        int msec = positionToMsec(startTimeline - disX);
                        if (msec >= (curSound.gVideoStartTime + minSoundDuration) && msec <= (curSound.gVideoEndTime - 10)) {
                            startTimeline -= disX;
                        }
                        
                    } else {
                        startTimeline -= disX;
                    }

                    // startTimeline is kept within 0 and maxTimeline.
                    if (startTimeline < 0) {
                        startTimeline = 0;
                    } else if (startTimeline > maxTimeline) {
                        startTimeline = maxTimeline;
                    }

                } else {
                    if (touchMode == TouchMode.SLIDE && curSound != null) {
                        // Scroll the timeline while an edge is dragged near the screen borders
                        if (curX < edgeWidth && disX < 0) {
                            // Near the left border the timeline scrolls by up to scrollStep, more
                            // the closer the finger; e.g. edgeWidth 50, curX 10, scrollStep 20
                            // gives 40 / 50 * 20 = 16 pixels, also taken from disX so the edge
                            // moves with the scroll.
                            if (startTimeline >= scrollStep) {
								disX = disX - (edgeWidth - curX) / edgeWidth * scrollStep;
								startTimeline = startTimeline-(edgeWidth - curX)/edgeWidth * scrollStep;
							} else {
								disX = disX - startTimeline;
								startTimeline = 0;
							}
                        } else if (curX > displayMetrics.widthPixels - edgeWidth && disX > 0) {
                            if ((startTimeline + scrollStep) > maxTimeline) {
                                disX = disX + (maxTimeline - startTimeline);
                                startTimeline = maxTimeline;
                            } else {
                                // Mirror case at the right border: curX 10 pixels from the right
                                // edge gives (50 - 10) / 50 * 20 = 16 pixels of scroll added to
                                // disX.
                                float step = (edgeWidth - displayMetrics.widthPixels + curX) / edgeWidth * scrollStep;
                                startTimeline = startTimeline + step;
                                disX = disX + step;
                            }
                        }
                        // The whole move, finger step plus auto-scroll, is turned into a time
                        // change for the dragged edge.
                        adjustSoundTime(disX);
                        if (listener != null)
                            listener.onSoundEdgeDragged(slideHandle == HandleSide.LEFT ? 0 : 1, curSound);
                    }
                }
                invalidate();


                // lastX updates only for moves that pass the 0.01 pixel check, so small steps add
                // up to a later move.
                lastX = curX;
                // While scrolling, the listener hears the new position and the sound under the
                // cursor after every step.
                if (listener != null && touchMode != TouchMode.SLIDE) {
                    SoundEntity sound = getSoundAt(positionToMsec(startTimeline));
                    listener.onTimelineUpdated(getTimeline());
                    listener.onSoundSelected(sound);
                }

                break;
        }

        return true;
    }

    /**
     * Moves the dragged edge of curSound by disx pixels, then clamps: duration at least
     * minSoundDuration, no overlap with neighbours in list order, start not below 0, end not past
     * the timeline end.
     */
    private void adjustSoundTime(float disx) {
        // disx is truncated to whole pixels before conversion, so moves under one pixel change
        // nothing.
        int msec = positionToMsec((float) (int) disx);

        // A lone sound is limited only by 0, the timeline end and the minimum duration; e.g. start
        // 1000, end 5000, min 1000, left edge moved by +4500 ms gives 5500, clamped to 4000.
        if (mediaDatabase.getSoundList().size() == 1) {
            if (slideHandle == HandleSide.LEFT) {
                curSound.gVideoStartTime = curSound.gVideoStartTime + msec;
                int temp = curSound.gVideoEndTime - minSoundDuration;
                if (curSound.gVideoStartTime > temp) {
                    curSound.gVideoStartTime = temp;
                }
                if (curSound.gVideoStartTime < 0) {
                    curSound.gVideoStartTime = 0;
                }
            } else {
                curSound.gVideoEndTime = curSound.gVideoEndTime + msec;
                int temp = curSound.gVideoStartTime + minSoundDuration;
                if (curSound.gVideoEndTime < temp) {
                    curSound.gVideoEndTime = temp;
                }
                int mmax = positionToMsec(maxTimeline);
                if (curSound.gVideoEndTime > mmax) {
                    curSound.gVideoEndTime = mmax;
                }

            }
        } else if ((mediaDatabase.getSoundList().size() > 1)) {
            // With several sounds, neighbours are found by list index, so the list order must
            // match time order for these limits to hold.
            int index = mediaDatabase.getSoundList().indexOf(curSound);
            if (slideHandle == HandleSide.LEFT) {
                curSound.gVideoStartTime = curSound.gVideoStartTime + msec;
                if ((index == 0)) {
                    if (curSound.gVideoStartTime < 0) {
                        curSound.gVideoStartTime = 0;
                    }
                } else {
                    SoundEntity sound = mediaDatabase.getSoundList().get(index - 1);
                    // The left edge cannot cross the previous sound's end.
                    if (curSound.gVideoStartTime < sound.gVideoEndTime) {
                        curSound.gVideoStartTime = sound.gVideoEndTime;
                    }
                }
                int temp = curSound.gVideoEndTime - minSoundDuration;
                if (curSound.gVideoStartTime > temp) {
                    curSound.gVideoStartTime = temp;
                }
            } else {

                curSound.gVideoEndTime = curSound.gVideoEndTime + msec;
                // The last sound's end is capped at the timeline end; other sounds stop at the
                // next sound's start.
                if ((index == mediaDatabase.getSoundList().size() - 1)) {
                    int mmax = positionToMsec(maxTimeline);
                    if (curSound.gVideoEndTime > mmax) {
                        curSound.gVideoEndTime = mmax;
                    }
                } else {
                    SoundEntity sound = mediaDatabase.getSoundList().get(index + 1);
                    if (curSound.gVideoEndTime > sound.gVideoStartTime) {
                        curSound.gVideoEndTime = sound.gVideoStartTime;
                    }
                }
                int temp = curSound.gVideoStartTime + minSoundDuration;
                if (curSound.gVideoEndTime < temp) {
                    curSound.gVideoEndTime = temp;
                }
            }
        }
        // Final checks on the edited edge: start no later than end and not negative, end no later
        // than totalDuration.
        if (slideHandle == HandleSide.LEFT) {
            if (curSound.gVideoStartTime > curSound.gVideoEndTime) {
                curSound.gVideoStartTime = curSound.gVideoEndTime - minSoundDuration;
            }
            if (curSound.gVideoStartTime < 0) {
                curSound.gVideoStartTime = 0;
            }
        } else {
            if (curSound.gVideoEndTime < curSound.gVideoStartTime) {
                curSound.gVideoEndTime = curSound.gVideoStartTime + minSoundDuration;
            }
            if (curSound.gVideoEndTime > totalDuration) {
                curSound.gVideoEndTime = totalDuration;
            }
        }
    }
    
    /**
     * Unselect current selection above the timeline
     */
    public void clearSelection() {
        // Has no effect while locked.
        if (!locked) {
            curSound = null;
            invalidate();
        }
    }

    /**
     * Find a music of the certain millisecond position.
     *
     * @param msec
     * @return
     */
    public SoundEntity getSoundAt(int msec) {
        // Returns the first sound in list order whose inclusive range contains msec, so a time
        // where one sound ends and the next begins gives the earlier one.
        if (mediaDatabase != null && mediaDatabase.getSoundList() != null) {
            Iterator<SoundEntity> iterator = mediaDatabase.getSoundList().iterator();
            while (iterator.hasNext()) {
                SoundEntity sound = iterator.next();
                if ((msec >= sound.gVideoStartTime)
                        && (msec <= sound.gVideoEndTime))
                    return sound;
            }
        }
        return null;
    }

    /**
     * Remove the given SoundEntity
     *
     * @param sound
     */
    public void removeSoundEntity(SoundEntity sound) {
        // Dropping the entity also clears the selection and ends any edge drag.
        if (mediaDatabase != null && mediaDatabase.getSoundList() != null) {
            mediaDatabase.getSoundList().remove(sound);
            curSound = null;
            touchMode = TouchMode.TOUCH;
            invalidate();
        }
    }

    /**
     * Clear all the SoundEntity
     */
    public void clearAllSounds() {
        if (mediaDatabase != null && mediaDatabase.getSoundList() != null) {
            mediaDatabase.getSoundList().clear();
            curSound = null;
            touchMode = TouchMode.TOUCH;
            invalidate();
            // The timeline is reset to 0 and reported only when a listener is set.
            if (listener != null) {
                setTimelineByMsec(0);
                listener.onTimelineUpdated(getTimeline());
            }
        }
    }

    /**
     * Highlight the SoundEntity where the curror is.
     *
     * @param flag
     * @return sound entity that was under the cursor
     */
    public SoundEntity selectAtCursor(boolean flag) {
        // The time under the cursor comes from the current scroll position.
        int msec = positionToMsec(startTimeline);
        SoundEntity sound = getSoundAt(msec);

        // If specified, select the soundtrack that was under the cursor
        if (flag) {
            curSound = sound;
            invalidate();
        }

        return sound;
    }

    /**
     * Inserts sound at the cursor time and stretches it to the next sound's start or the timeline
     * end; returns false and takes it out again if less than minSoundDuration fits.
     */
    public boolean addSoundEntity(SoundEntity sound, MediaClipEntity clip) {
        if (mediaDatabase == null) {
            return false;
        }

        sound.gVideoStartTime = getMsecForTimeline();
        SoundEntity soundEntity = getSoundAt(sound.gVideoStartTime);
        if (soundEntity != null) {
            // If the cursor is inside a sound, the new one starts 100 ms after that sound's end;
            // this start is not checked again.
            sound.gVideoStartTime = soundEntity.gVideoEndTime + 100;
        }
        mediaDatabase.addSoundEntity(sound);

        // Index is taken after insertion, so it reflects where mediaDatabase placed the sound.
        int index = mediaDatabase.getSoundList().indexOf(sound);
        int mmax = positionToMsec(maxTimeline);

        // Make sure there's enough room for the new track
        // so it won't overlap with the other track
        if ((mediaDatabase.getSoundList().size() == 1) || (index == mediaDatabase.getSoundList().size() - 1)) {
            // E.g. start 3000 with the timeline ending at 3500 and minSoundDuration 1000 leaves
            // 500 ms, so the sound is removed.
            if ((mmax - sound.gVideoStartTime) < minSoundDuration) {
                mediaDatabase.getSoundList().remove(sound);
                return false;
            }
            sound.gVideoEndTime = mmax;
        } else {
            // Not last: the sound fills the gap up to the next one, which must be at least
            // minSoundDuration away.
            SoundEntity s1 = mediaDatabase.getSoundList().get(index + 1);
            if ((s1.gVideoStartTime - sound.gVideoStartTime) < minSoundDuration) {
                mediaDatabase.getSoundList().remove(sound);
                return false;
            }
            sound.gVideoEndTime = s1.gVideoStartTime;
        }

        // A sound that was added successfully becomes the selection.
        curSound = sound;
        Logger.logDebug(tag, "addSoundEntity=" + sound.gVideoStartTime + "---" + sound.gVideoEndTime + "---" + sound.start_time + "---" + sound.end_time);
        return true;
    }

    public void seekTo(int msec, boolean callback) {
        // When locked, the position may not go below the start of the current sound plus its minimum length
        if (!locked || curSound == null || msec >= curSound.gVideoStartTime + minSoundDuration) {
            // Milliseconds to pixels, truncated; e.g. 2500 ms at 50 px per 1000 ms gives
            // startTimeline 125.
            startTimeline = (int) (msec * 1.0f / msecPerFrame * pixelsPerFrame);
            invalidate();

            if (callback && listener != null) {
                SoundEntity sound = getSoundAt(msec);
                listener.onTimelineUpdated(getTimeline());
                listener.onSoundSelected(sound);
            }
        }
    }

    public void setOnTimelineListener(TimelineListener listener) {
        this.listener = listener;
    }

    /**
     * Move the timeline to the position of the number of
     * millisecond passed in.
     *
     * @param msec
     */
    @Override
    public void setTimelineByMsec(int msec) {
        Logger.logDebug("Music", "TimelineView setTimelineByMsec msec:" + msec + " startTimeline:" + startTimeline);

        // Only sets startTimeline; no redraw and no listener call follow here.
        startTimeline = msecToPosition(msec);

        Logger.logDebug("Music", "TimelineView setTimelineByMsec startTimeline:" + startTimeline);
    }

    public void setCurSoundEntity(SoundEntity curSound) {
        this.curSound = curSound;
        this.touchMode = TouchMode.TOUCH;
        invalidate();
    }

    public SoundEntity getCurSoundEntity() {
        return curSound;
    }


    /**
     * When user touches on the edge of a certain bolded sound
     * segment, find the edge (ether LEFT or RIGHT) that's getting
     * slided and return its location.
     *
     * @param x
     * @return HandleSide that was selected, or null if none
     */
    @Override
    protected HandleSide getHandleAt(float x) {
        HandleSide activeHandle = null;
        // Same geometry as onDraw; curSound must not be null here.
        float left = -startTimeline + timelineOffset + (int) (curSound.gVideoStartTime * pixelsPerFrame * 1.0f / msecPerFrame);
        float right = left + (int) ((curSound.gVideoEndTime - curSound.gVideoStartTime) * 1.0f * pixelsPerFrame / msecPerFrame);
        // Right of the left sixth and left of the sound's right edge, the left handle wins;
        // otherwise the right handle is tested first and needs x > left, e.g. left 100, right 120,
        // range 30, x 115 near the left side gives RIGHT.
        if (!(x <= (viewWidth / 6)) && !(x >= right)) {
            if ((x > (left - handleTouchRange)) && (x < (left + handleTouchRange))) {
                activeHandle = HandleSide.LEFT;
            } else if ((x > (right - handleTouchRange)) && (x < (right + handleTouchRange))) {
                activeHandle = HandleSide.RIGHT;
            }
        } else if ((x > left) && (x > (right - handleTouchRange)) && (x < (right + handleTouchRange))) {
            activeHandle = HandleSide.RIGHT;
        } else if ((x > (left - handleTouchRange)) && (x < (left + handleTouchRange))) {
            activeHandle = HandleSide.LEFT;
        }
        return activeHandle;
    }

    /**
     * Callback for timeline changes
     */
    public interface TimelineListener {
        /**
         * Called at the end of a scroll gesture with the cursor position in seconds.
         */
        void onPositionReleased(boolean foreground, float seconds);

        void onTimelineUpdated(int msec);

        void onSoundSelected(SoundEntity sound);

        void onTouchStarted(TimelineView view);

        /**
         * edge is 0 for the left handle and 1 for the right, as in onSoundEdgeReleased.
         */
        void onSoundEdgeDragged(int edge, SoundEntity sound);

        void onSoundEdgeReleased(int edge, SoundEntity sound);
    }
}
