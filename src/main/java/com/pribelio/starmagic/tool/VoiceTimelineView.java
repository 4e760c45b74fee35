/*
 * Shows the voice sounds of mediaDatabase's voice list as rectangles over seek thumbnails, and
 * turns touches into scrolling, selection and edge trimming. Touch down picks a mode. Moves either
 * scroll startTimeline or trim curSound through trimCurSound, with automatic scrolling near the
 * screen edges. Release either seeks to the dragged edge or selects the sound under the playhead.
 * Recording works on the same curSound: addSoundEntity creates and selects a sound at the
 * playhead, extendCurSound grows it, and finishRecord or setRecordPath read the real length before
 * clearing the selection. Neighbour limits treat the list order as time order, taking index-1 as
 * the sound before and index+1 as the sound after.
 */
package com.pribelio.starmagic.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

import com.pribelio.starmagic.clip.MediaClipEntity;
import com.pribelio.starmagic.util.FileUtil;
import org.xvideo.videoeditor.database.SoundEntity;

/**
 * Timeline strip for voice clips: draws recorded sounds as rectangles over seek thumbnails and
 * lets the user scroll, select a sound, or drag its start/end handles. Positions are pixels
 * converted to milliseconds through pixelsPerFrame pixels per msecPerFrame.
 */
public class VoiceTimelineView extends BaseTimelineView {
    /**
     * Callbacks fired by this view. onTouchStart fires on every touch down. onTimelineChanged and
     * onSoundSelected fire together after moves, seeks, extensions and finished recordings.
     * onSlideFinished fires once per handle drag that actually moved.
     */
    public interface TimelineListener {
        void onTouchStart(VoiceTimelineView timelineView);

        /**
         * Receives null when no sound covers the playhead.
         */
        void onSoundSelected(SoundEntity soundEntity);

        // it's called when it finishes touch
        void onRecordProgress(boolean isComplete, float recordedTime);

        void onTimelineChanged(int pixels);

        void onSlideFinished(VoiceTimelineView timelineView);
    }
    private final String TAG = "VoiceTimelineView";
    private TimelineListener listener;

    /**
     * Drives both touch handling and drawing. SLIDE means a handle is being dragged. TOUCH and
     * RECORD_DONE let moves scroll the timeline. RECORD is set by startRecord and blocks
     * scrolling. The cursor bitmaps are hidden only in SLIDE.
     */
    private TouchMode touchMode;

    /**
     * The selected sound, or null. Drags trim it and extendCurSound grows it. Scrolling, a
     * finished recording and removal all clear it.
     */
    private SoundEntity curSound;
    /**
     * Set on the first move of at least 1 px during a slide, so a tap on a handle without dragging
     * does not fire onSlideFinished.
     */
    private boolean slideStarted;

    /**
     * Every constructor starts in TOUCH mode, so the first drag scrolls the timeline.
     */
    public VoiceTimelineView(Context context) {
        super(context);
        touchMode = TouchMode.TOUCH;
    }

    public VoiceTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchMode = TouchMode.TOUCH;
    }

    public VoiceTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchMode = TouchMode.TOUCH;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Paint order matters: thumbnails first, then the sound rectangles, then the cursors, then
        // the selection outline and handles, so each later layer sits on top.
        super.onDraw(canvas);

        if (mediaDatabase == null) return; // if there's no timeline data, doesn't draw

        if (0 == maxTimeline) return; // timeline length not initialized
        Logger.logInfo(TAG, "VoiceTimelineView.onDraw is called~");

        // ret[0] is the index of the first visible unit and places minx.
        int[] ret = positionToFrame(startTimeline);
        int startBitmapIdx = ret[0];
        int endBitmapIdx = ret[1];
        Logger.logInfo(TAG,"VoiceTimelineView.onDraw startTimeline:"+startTimeline+" startIndex:"+ret[0]+" endIndex:"+ret[1]);

        setPaint(5);
        // Screen x of the first visible unit; the timeline scrolls left by startTimeline and is
        // shifted right by timelineOffset.
        float minx = -startTimeline + timelineOffset + startBitmapIdx * pixelsPerFrame;
        // Screen x of the timeline end; thumbnails are laid out back from it and sound rectangles
        // are clipped to it.
        float maxx = -startTimeline + timelineOffset + maxTimeline;
        Logger.logInfo(TAG,"VoiceTimelineView.onDraw minx:"+minx+" maxx:"+maxx);

        if (frameBitmaps != null) {
            // Thumbnails are laid out from the right end back toward minx, so the count of whole
            // bitmaps is taken from the span width. For example a 250 px span with frameWidth 100
            // and no lastFrameWidth gives index 2 and a 50 px remainder.
            int length = Math.round(maxx - minx - lastFrameWidth);
            int index = length / frameWidth;
            // A non-zero lastFrameWidth means the last bitmap is a narrower piece, so it is
            // counted as one more bitmap and current_index moves back over it.
            int mod = lastFrameWidth > 0 ? 1 : 0;
            index += mod;
            length = length % frameWidth;
            // Index of the first whole bitmap to draw, counted back from the end of frameBitmaps.
            int current_index = frameBitmaps.size() - index;
            int left = Math.round(length);

            if(left > 0) {
                // partial bitmap drawn before the first whole one
                current_index--;
                Bitmap sbitmap = frameBitmaps.get(current_index);
                if(sbitmap != null) {
                    // Keeps only the rightmost left pixels of the bitmap before the first whole
                    // one, so the piece lines up flush against it at minx.
                    sbitmap = Bitmap.createBitmap(sbitmap, sbitmap.getWidth() - left, 0, left, sbitmap.getHeight());
                    Logger.logInfo(TAG,"VoiceTimelineView.onDraw left:"+minx+" top:"+timelineTop);
                    canvas.drawBitmap(sbitmap, minx, 0 + timelineTop, null);
                }
                // Restores the index of the first whole bitmap after drawing the partial one.
                current_index++;
            }

            // When the span needs more bitmaps than exist, drawing starts from the first bitmap
            // instead of a negative index.
            if(current_index<0) {
                current_index = 0;
            }

            // Whole thumbnails follow the partial one, each placed frameWidth further right.
            for (int i = current_index; i < frameCount; i++) {
                int j = i-current_index;
                Logger.logInfo(TAG,"VoiceTimelineView.onDraw current_index:"+current_index+" seekBitmapSize:"+frameCount+" i:"+i+" j:"+j);
                Bitmap bitmap = frameBitmaps.get(i);
                if (null == bitmap) {
                    continue;
                }
                Logger.logInfo(TAG,"VoiceTimelineView.onDraw left:"+(left + minx + frameWidth * j)+" top:"+timelineTop);
                canvas.drawBitmap(bitmap, left + minx + frameWidth * j, 0 + timelineTop, null);
            }
        }
        float last_right = 0;
        float last_left = 0;
        if (mediaDatabase != null && mediaDatabase.getVoiceList() != null) {
            ArrayList<SoundEntity> list = mediaDatabase.getVoiceList();
            for(int j=0;j<list.size();j++) {
                SoundEntity sound = list.get(j);
                // Milliseconds become pixels as ms × pixelsPerFrame / msecPerFrame, truncated to
                // whole pixels. For example 2500 ms with 50 px per 1000 ms gives 125 px, minus the
                // scroll plus timelineOffset.
                float left = -startTimeline + timelineOffset
                        + (int)((sound.gVideoStartTime) * pixelsPerFrame * 1.0f / msecPerFrame);
                float right = left + (int)((sound.gVideoEndTime - sound.gVideoStartTime) * 1.0f * pixelsPerFrame / msecPerFrame);
                // Stops at the first sound that starts past the timeline end; the sounds after it
                // in the list are not drawn.
                if(left>maxx) {
                    break;
                }

                // Clipping also writes back into the entity, so drawing shortens the sound's
                // gVideoEndTime. For example left 100, right 340 and maxx 300 give right 300, and
                // with 50 px per 1000 ms the end becomes start + 4000 ms.
                if(right>maxx) {
                    right = maxx;
                    sound.gVideoEndTime = ((int)((right - left) * msecPerFrame / pixelsPerFrame)) + sound.gVideoStartTime;
                }
                // Remembers the last drawn rectangle; the selection outline below uses curSound's
                // own bounds.
                last_right = right;
                last_left = left;
                // The sound equal to curSound gets a different paint so the selection stands out
                // inside the row.
                if (curSound != null && sound.equals(curSound)) {
                    setPaint(4);
                } else {
                    setPaint(0);
                }
                canvas.drawRect(left, 0 + timelineTop, right, timelineBottom, paint);
            }
        }

        // While a handle is being dragged, the cursor bitmaps are left out and only the sound and
        // its handles are shown.
        if (touchMode != TouchMode.SLIDE) {
            setPaint(2);
            canvas.drawBitmap(cursorBitmap, null, cursorRect, null);
            canvas.drawBitmap(cursorEndBitmap, null, cursorEndRect, null);
        }

        if (curSound != null) {
            // RECORD and RECORD_DONE are not listed, so no outline or handles are drawn while
            // recording or right after it.
            if ((touchMode == TouchMode.CLICK || touchMode == TouchMode.SLIDE || touchMode == TouchMode.TOUCH)) {
                paint.setColor(selectedColor);

                float left = -startTimeline + timelineOffset
                        + (int)((curSound.gVideoStartTime)* pixelsPerFrame * 1.0f / msecPerFrame);
                float right = left + (int)((curSound.gVideoEndTime - curSound.gVideoStartTime) * 1.0f * pixelsPerFrame / msecPerFrame);

                // The right edge is clipped to the timeline end, and left is then kept no greater
                // than right so the outline never has negative width.
                if(right > maxx) {
                    right = maxx;
                }
                if(left>right) {
                    left = right;
                }
                // Thin top and bottom lines mark the selection, using the bounds of curSound.
                canvas.drawRect(left, 0 + timelineTop, right, 0 + timelineTop + 1, paint);
                canvas.drawRect(left, timelineBottom - 1, right, timelineBottom, paint);

                if (!hideSelection) {
                    // The dragged handle is drawn last with its pressed flag, so it lies on top of
                    // the other handle when they overlap.
                    if (touchMode == TouchMode.SLIDE && slideHandle == HandleSide.LEFT) {
                        drawHandle(right, false, canvas, HandleSide.RIGHT);
                        drawHandle(left, true, canvas, HandleSide.LEFT);
                    }
                    else if (touchMode == TouchMode.SLIDE && slideHandle == HandleSide.RIGHT) {
                        drawHandle(left, false, canvas, HandleSide.LEFT);
                        drawHandle(right, true, canvas, HandleSide.RIGHT);
                    }
                    else {
                        // With no drag in progress, the left handle is drawn first, and so lies
                        // underneath, when the sound starts within the first sixth of the view.
                        // Otherwise the right handle is drawn first.
                        if(left <= viewWidth/6) {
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
    }

    /**
     * Moves the dragged edge of curSound by a pixel offset, keeping it at least minSoundDuration long,
     * inside 0 and the timeline end, and clear of its neighbours in the list.
     */
    private void trimCurSound(float offset) {
        // The pixel offset is converted to milliseconds by positionToMsec and applied to one edge;
        // the clamps then run in a fixed order.
        int ms = positionToMsec((int) offset);
        // With a single sound the only limits are 0 and the timeline end.
        if (mediaDatabase.getVoiceList().size() == 1) {
            if(slideHandle == HandleSide.LEFT) {
                curSound.gVideoStartTime += ms;
                // Start may not pass end minus minSoundDuration; the lower bound of 0 is applied after,
                // so it wins if both apply.
                int max = curSound.gVideoEndTime - minSoundDuration;
                if(curSound.gVideoStartTime>max) {
                    curSound.gVideoStartTime = max;
                }
                if(curSound.gVideoStartTime<0) {
                    curSound.gVideoStartTime = 0;
                }
            } else {
                curSound.gVideoEndTime += ms;
                int min = curSound.gVideoStartTime + minSoundDuration;
                if(curSound.gVideoEndTime<min) {
                    curSound.gVideoEndTime = min;
                }
                // The timeline end in milliseconds, the upper limit for the end edge.
                int rightMax = positionToMsec(maxTimeline);
                if(curSound.gVideoEndTime>rightMax) {
                    curSound.gVideoEndTime = rightMax;
                }
            }
        } else if(mediaDatabase.getVoiceList().size() > 1) {
            // Position of the selection in the list, used to find its neighbours.
            int index = mediaDatabase.getVoiceList().indexOf(curSound);
            if(slideHandle == HandleSide.LEFT) {
                curSound.gVideoStartTime += ms;
                if(index==0) {
                    if(curSound.gVideoStartTime<0) {
                        curSound.gVideoStartTime = 0;
                    }
                } else {
                    SoundEntity prevSound = mediaDatabase.getVoiceList().get(index-1);
                    // The start is pushed back to the previous sound's end. The minimum-length cap
                    // below runs after this clamp, so it wins if both apply.
                    if(curSound.gVideoStartTime<prevSound.gVideoEndTime) {
                        curSound.gVideoStartTime = prevSound.gVideoEndTime;
                    }
                }
                int max = curSound.gVideoEndTime - minSoundDuration;
                if(curSound.gVideoStartTime>max) {
                    curSound.gVideoStartTime = max;
                }
            } else {
                curSound.gVideoEndTime += ms;
                // Only the last sound in the list is limited by the timeline end; any other is
                // limited by the start of the entry after it.
                if(index==mediaDatabase.getVoiceList().size()-1) {
                    int rightMax = positionToMsec(maxTimeline);
                    if(curSound.gVideoEndTime>rightMax) {
                        curSound.gVideoEndTime = rightMax;
                    }
                } else {
                    // prevSound here holds the entry after curSound in the list.
                    SoundEntity prevSound = mediaDatabase.getVoiceList().get(index+1);
                    if(curSound.gVideoEndTime>prevSound.gVideoStartTime) {
                        curSound.gVideoEndTime = prevSound.gVideoStartTime;
                    }
                }
                // The minimum-length clamp runs last, so it wins over the neighbour or
                // timeline-end limit.
                int min = curSound.gVideoStartTime + minSoundDuration;
                if(curSound.gVideoEndTime<min) {
                    curSound.gVideoEndTime = min;
                }
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onTouchStart(this);
                }
                // Stops parent views from taking over the drag until up or cancel, where this is
                // released again.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = (int) event.getX();
                downX = (int) lastX;

                // The handle test reads curSound's bounds, so it runs only with a selection.
                // Without one, touchMode keeps its previous value.
                if (curSound != null) {
                    slideHandle = getHandleAt(event.getX());
                    if (slideHandle != null) touchMode = TouchMode.SLIDE;
                    else touchMode = TouchMode.TOUCH;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                float curX = event.getX();
                float dx = curX - lastX;
                // Moves under 1 px return before lastX is updated, so slow movement builds up
                // until it passes 1 px.
                if (Math.abs(dx) < 1)
                    break;

                // Only these two modes scroll. Moves in other modes skip scrolling but still
                // redraw and notify the listener below.
                if (touchMode == TouchMode.TOUCH
                        || touchMode == TouchMode.RECORD_DONE) {
                    Logger.logInfo(TAG, "VoiceTimelineView RECORD_DONE  --- 777");
                    // Scrolling drops the selection; startTimeline is then kept within 0 and
                    // maxTimeline.
                    curSound = null;
                    // Dragging right lowers startTimeline, so the content follows the finger. The
                    // result is clamped to between 0 and maxTimeline.
                    startTimeline -= dx;
                    if (startTimeline < 0) {
                        startTimeline = 0;
                    } else if (startTimeline > maxTimeline) {
                        startTimeline = maxTimeline;
                    }
                }
                else if (touchMode == TouchMode.SLIDE && curSound != null) {
                    slideStarted = true;
                    // Near the left edge while dragging left, the timeline scrolls back by a step.
                    // The step is also taken from dx, so the trimmed edge moves by both the finger
                    // movement and the scroll.
                    if (curX < edgeWidth && dx < 0) {
                        if (startTimeline >= scrollStep) {
                            // Scroll speed grows the closer the finger is to the left edge. For
                            // example, with edgeWidth 100 and x 25, offset is 0.75 and the step is
                            // 0.75 × scrollStep.
                            float offset = (edgeWidth - curX) / edgeWidth;
                            float step = offset * scrollStep;
                            startTimeline -= step;
                            dx = dx - step;
                        } else {
                            // With less than one scrollStep left before 0, the scroll stops at 0
                            // and only the remaining distance is added to the drag.
                            dx = dx - startTimeline;
                            startTimeline = 0;
                        }

                        // notify listener
                        if (listener != null) {
                            SoundEntity sound = getSoundEntityAt(positionToMsec(startTimeline));
                            listener.onTimelineChanged(getTimeline());
                            listener.onSoundSelected(sound);
                        }
                    }
                    else if (curX > displayMetrics.widthPixels - edgeWidth && dx > 0) {
                        // Near the end, the scroll jumps to maxTimeline and adds the remaining
                        // distance to dx.
                        if (startTimeline + scrollStep > maxTimeline) {
                            dx += maxTimeline - startTimeline;
                            startTimeline = maxTimeline;
                        } else {
                            // Speed grows toward the right edge. For example, a width of 1080,
                            // edgeWidth 100 and x 1055 give offset 0.75.
                            float offset = (edgeWidth - displayMetrics.widthPixels + curX) / edgeWidth;
                            float step = offset * scrollStep;
                            startTimeline += step;
                            dx += step;
                        }

                        // notify listener
                        if (listener != null) {
                            SoundEntity sound = getSoundEntityAt(positionToMsec(startTimeline));
                            listener.onTimelineChanged(getTimeline());
                            listener.onSoundSelected(sound);
                        }
                    }
                    // dx now includes any edge scroll, so the trimmed edge keeps pace with the
                    // moving content.
                    trimCurSound(dx);
                }

                // invoke to redraw
                invalidate();
                lastX = curX;

                // Notified on every accepted move. During edge scrolling this is a second
                // notification for the same move.
                if (listener != null) {
                    SoundEntity sound = getSoundEntityAt(positionToMsec(startTimeline));
                    listener.onTimelineChanged(getTimeline());
                    listener.onSoundSelected(sound);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending a drag seeks to the edge that was moved and notifies the listener.
                // touchMode stays SLIDE until the next touch down resets it.
                if (touchMode == TouchMode.SLIDE && curSound != null) {
                    if (slideStarted && listener != null) {
                        slideStarted = false;
                        listener.onSlideFinished(this);
                    }
                    if(slideHandle == HandleSide.LEFT) {
                        seekTo(curSound.gVideoStartTime, true);
                    } else {
                        seekTo(curSound.gVideoEndTime, true);
                    }
                }
                else {
                    lastX = 0;
                    float dist = event.getX() - downX;
                    slideHandle = null;
                    touchMode = TouchMode.TOUCH;

                    // A tap or scroll ends by selecting whichever sound lies under the playhead,
                    // or null, and reporting the playhead in seconds. For example 2500 ms is
                    // reported as 2.5.
                    int msec = positionToMsec(startTimeline);
                    Logger.logInfo(TAG, "VoiceTimelineView RECORD_DONE  --- ccc");
                    curSound = getSoundEntityAt(msec);
                    if (listener != null) {
                        listener.onRecordProgress(false, msec / 1000F);
                    }
                    invalidate();
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                break;

            default:
                break;
        }
        // Every event is consumed, so this view receives the whole gesture.
        return true;
    }

    public void clearCurSound() {
        Logger.logInfo(TAG, "VoiceTimelineView RECORD_DONE  --- 111");
        curSound = null;
        invalidate();
    }

    /**
     * Both ends are inclusive and the first match in list order wins. Where one sound ends at the
     * same millisecond another starts, the earlier entry is returned.
     */
    public SoundEntity getSoundEntityAt(int msec) {
        if (mediaDatabase == null) return null;
        if (mediaDatabase.getVoiceList() == null) return null;
        for (SoundEntity sound : mediaDatabase.getVoiceList()) {
            if (msec < sound.gVideoStartTime || msec > sound.gVideoEndTime)
                continue;
            else
                return sound;
        }
        return null;
    }

    /**
     * The sound's file is deleted only when the entity is marked deletable. Passing false for
     * post_invalidate leaves the redraw to the caller, and touchMode goes back to TOUCH.
     */
    public void removeSound(SoundEntity sound, boolean post_invalidate) {
        if (mediaDatabase == null) return;
        if (sound == null) return;
        if (mediaDatabase.getVoiceList() == null) {
            Logger.logInfo(TAG, "VoiceTimelineView RECORD_DONE  --- 222");
            curSound = null;
            return;
        }
        if(sound.deletable) {
            FileUtil.deleteFile(sound.path);
        }
        mediaDatabase.getVoiceList().remove(sound);
        Logger.logInfo(TAG, "VoiceTimelineView RECORD_DONE  --- 333");
        curSound = null;
        touchMode = TouchMode.TOUCH;
        if (post_invalidate) invalidate();
    }

    /**
     * Looks up the sound under the playhead; the selection changes only when select is true.
     */
    public SoundEntity selectSoundAtPosition(boolean select) {
        int msec = positionToMsec(startTimeline);
        SoundEntity sound = getSoundEntityAt(msec);
        if (select) {
            Logger.logInfo(TAG, "VoiceTimelineView RECORD_DONE  --- ddd");
            curSound = sound;
            invalidate();
        }
        return sound;
    }

    /**
     * Synchronized with finishRecord on this view. RECORD mode stops moves from scrolling and
     * hides the selection outline.
     */
    public synchronized void startRecord() {
        touchMode = TouchMode.RECORD;
    }

    /**
     * Returns 0 when there is no selection or path, 1 when the recording was too short and was
     * removed, and 2 when it was kept. In every case the mode becomes RECORD_DONE.
     */
    public synchronized int finishRecord(Context context, String path, long durationMS) {
        int result = 1;
        touchMode = TouchMode.RECORD_DONE;

        if(curSound == null || path == null) {
            return 0;//invalid record file
        }
        curSound.path = path;
        Uri recordUri = Uri.parse(path);
        if (recordUri != null) {
            // When MediaPlayer can open the file, its duration replaces the length, and the end is
            // recomputed from the start. The player is released right after.
            MediaPlayer mp = MediaPlayer.create(context, recordUri);
            if (mp != null) {
                curSound.duration = mp.getDuration();
                curSound.gVideoEndTime = curSound.gVideoStartTime + curSound.duration;
                mp.release();
            }
        } else {
            curSound.duration = curSound.gVideoEndTime - curSound.gVideoStartTime;
        }
        // Moves the playhead 1 px forward unless it is already at the end, before the listener is
        // told about the new position.
        if (startTimeline < maxTimeline) {
            startTimeline += 1;
        }

        // Both the caller's duration and the measured one must reach 1000 ms. For example, an 800
        // ms take is removed, together with its file if it is deletable.
        if(durationMS< 1000 || curSound.duration<1000) {
            removeSound(curSound, true);
            return result; // 1: record too short, removed
        } else {
            invalidate();

            if (listener != null) {
                listener.onTimelineChanged(getTimeline());
                SoundEntity sound = getSoundEntityAt(positionToMsec(startTimeline));
                listener.onSoundSelected(sound);
            }

            Logger.logInfo(TAG, "VoiceTimelineView RECORD_DONE  --- 444");
            // Clearing the selection means the next touch or recording starts with no sound
            // selected.
            curSound = null;
            return 2; // 2: adjust size
        }
    }

    public SoundEntity addSoundEntity(MediaClipEntity clip, boolean can_trim, boolean can_delete) {
        if (mediaDatabase == null) return null;
        // Creates a trimmable or fixed entity that starts at the current playhead time. Its length
        // is end_time minus start_time of the new entity, capped below.
        SoundEntity sound = SoundEntity.createSoundEntity("", "", 0, 0, 0
                , 0, can_trim, 50);
        sound.deletable = can_delete;
        sound.gVideoStartTime = getMsecForTimeline();

        mediaDatabase.addVoiceEntity(sound);

        // The new sound's index after insertion decides its upper limit. The last entry is bounded
        // by the timeline end and any other by the next sound's start.
        int index = mediaDatabase.getVoiceList().indexOf(sound);
        int max = positionToMsec(maxTimeline);
        if(mediaDatabase.getVoiceList().size() == 1 || index == mediaDatabase.getVoiceList().size()-1) {
            // The sound is dropped and null is returned when less than minSoundDuration is free before
            // the timeline end or before the next sound.
            if(max-getMsecForTimeline()<minSoundDuration) {
                removeSound(sound, false);
                return null;
            }
            sound.gVideoEndTime = sound.gVideoStartTime + sound.end_time- sound.start_time;
            if(sound.gVideoEndTime>max) {
                sound.gVideoEndTime = max;
            }
        } else if(index < mediaDatabase.getVoiceList().size()-1) {
            SoundEntity nextSound = mediaDatabase.getVoiceList().get(index + 1);
            if(nextSound.gVideoStartTime-getMsecForTimeline()<minSoundDuration) {
                removeSound(sound, false);
                return null;
            }
            sound.gVideoEndTime = sound.gVideoStartTime + sound.end_time- sound.start_time;
            if(sound.gVideoEndTime>nextSound.gVideoStartTime) {
                sound.gVideoEndTime = nextSound.gVideoStartTime;
            }
        }
        Logger.logInfo(TAG, "VoiceTimelineView RECORD_DONE  --- 888");
        // The new sound becomes curSound, so extendCurSound and setRecordPath act on it.
        curSound = sound;
        invalidate();
        return sound;
    }

    /**
     * Takes the selection out of the list only; the file stays on disk and touchMode is not
     * changed, unlike removeSound.
     */
    public void deleteCurSound() {
        if (curSound != null) {
            mediaDatabase.getVoiceList().remove(curSound);
            Logger.logInfo(TAG, "VoiceTimelineView RECORD_DONE  --- 555");
            curSound = null;
            invalidate();
        }
    }

    /**
     * Returns {0, 0} for no selection or an empty path, {1, 0} when the recording is shorter than
     * minSoundDuration and removed, and {2, end ms} when it is kept.
     */
    public int[] setRecordPath(Context context, String path) {
        int[] result = {0,0};
        if(curSound == null || path == null || "".equals(path)) {
            return result;//invalid record file
        }
        curSound.path = path;

        Uri recordUri = Uri.parse(path);
        if (recordUri != null) {
            MediaPlayer mp = MediaPlayer.create(context, recordUri);
            if (mp != null) {
                curSound.duration = mp.getDuration();
                curSound.gVideoEndTime = curSound.gVideoStartTime + curSound.duration;
                // end_time stores the length, the same difference as gVideoEndTime minus
                // gVideoStartTime.
                curSound.end_time = curSound.gVideoEndTime - curSound.gVideoStartTime;
                mp.release();
            }
        } else {
            curSound.duration = curSound.gVideoEndTime - curSound.gVideoStartTime;
            curSound.end_time = curSound.gVideoEndTime - curSound.gVideoStartTime;
        }
        if (startTimeline < maxTimeline) {
            startTimeline += 1;
        }

        if(curSound.duration<minSoundDuration) {
            removeSound(curSound, true);
            result[0] = 1;
            return result;
        } else {
            int index = mediaDatabase.getVoiceList().indexOf(curSound);
            int max = positionToMsec(maxTimeline);
            // The measured length can run past the timeline end or the next sound's start, so the
            // end and end_time are clipped again here.
            if(mediaDatabase.getVoiceList().size() == 1 || index == mediaDatabase.getVoiceList().size()-1) {
                if(curSound.gVideoEndTime>max) {
                    curSound.gVideoEndTime = max;
                    curSound.end_time = curSound.gVideoEndTime - curSound.gVideoStartTime;
                }
            } else if(index < mediaDatabase.getVoiceList().size()-1) {
                SoundEntity nextSound = mediaDatabase.getVoiceList().get(index + 1);
                if(curSound.gVideoEndTime>nextSound.gVideoStartTime) {
                    curSound.gVideoEndTime = nextSound.gVideoStartTime;
                    curSound.end_time = curSound.gVideoEndTime - curSound.gVideoStartTime;
                }
            }

            invalidate();

            if (listener != null) {
                listener.onTimelineChanged(getTimeline());
                SoundEntity sound = getSoundEntityAt(positionToMsec(startTimeline));
                listener.onSoundSelected(sound);
            }
            // The end is read before the selection is cleared, so the caller gets the final end
            // time.
            int msec = curSound.gVideoEndTime;
            Logger.logInfo(TAG, "VoiceTimelineView RECORD_DONE  --- 666");
            curSound = null;
            result[0] = 2;
            result[1] = msec;
            return result; // 2: adjust size
        }
    }

    //extend duration, 0: extend failed, 1: partial success, 2: all success
    public int extendCurSound(int msec) {
        if(curSound == null) return 0;
        int index = mediaDatabase.getVoiceList().indexOf(curSound);
        // The extension is added first and then clipped; tmpmsec keeps how much of it was actually
        // accepted.
        curSound.gVideoEndTime += msec;
        // end_time holds the length, as in setRecordPath.
        curSound.end_time = curSound.gVideoEndTime - curSound.gVideoStartTime;
        int tmpmsec = 0;

        if(index==mediaDatabase.getVoiceList().size()-1) {
            int rightMax = positionToMsec(maxTimeline);
            Logger.logInfo(TAG,"VoiceTimelineView.addRecordClip rightMax:"+rightMax+" curSound.gVideoEndTime:"+curSound.gVideoEndTime);
            if(curSound.gVideoEndTime>rightMax) {
                // For example, msec 500 taking the end to 10300 with rightMax 10000 accepts 200 ms
                // and sets the end to 10000.
                tmpmsec = msec - (curSound.gVideoEndTime-rightMax);
                curSound.gVideoEndTime = rightMax;
                curSound.end_time = curSound.gVideoEndTime - curSound.gVideoStartTime;
            } else {
                tmpmsec = msec;
            }
        } else {
            // prevSound here holds the entry after curSound, whose start limits the extension.
            SoundEntity prevSound = mediaDatabase.getVoiceList().get(index+1);
            if(curSound.gVideoEndTime>prevSound.gVideoStartTime) {
                tmpmsec = msec - (curSound.gVideoEndTime-prevSound.gVideoStartTime);
                curSound.gVideoEndTime = prevSound.gVideoStartTime;
                curSound.end_time = curSound.gVideoEndTime - curSound.gVideoStartTime;
            } else {
                tmpmsec = msec;
            }
        }
        // The playhead moves forward by the accepted time in pixels, so it follows the growing end
        // of the sound.
        startTimeline += msecToPosition(tmpmsec);
        Logger.logInfo(TAG, "VoiceTimelineView.addRecordClip msec:"+msec+" tmpmsec:"+tmpmsec +" startTimeline:"+startTimeline);

        invalidate();

        if (listener != null) {
            listener.onTimelineChanged(getTimeline());
            listener.onSoundSelected(curSound);
        }

        if(tmpmsec < msec) {
            return 1;//partial success
        } else {
            return 2;//all success
        }
    }

    public void seekTo(int msec,boolean notify) {
        // Converts milliseconds to pixels. For example, with msecPerFrame 1000 and pixelsPerFrame 50, 2500
        // ms becomes 125 px; the fraction is truncated.
        float pixels = msec * 1.f / msecPerFrame * pixelsPerFrame;
        // startTimeline is set without clamping to between 0 and maxTimeline.
        startTimeline = (int) pixels;
        invalidate();
        if (notify && listener != null) {
            SoundEntity sound = getSoundEntityAt(msec);
            listener.onTimelineChanged(getTimeline());
            listener.onSoundSelected(sound);
        }
    }

    public void setOnTimelineListener(TimelineListener listener) {
        this.listener = listener;
    }

    @Override
    protected HandleSide getHandleAt(float x) {
        if (!hideSelection) {
            float left = -startTimeline + timelineOffset
                    + (int)((curSound.gVideoStartTime) * pixelsPerFrame * 1.0f / msecPerFrame);
            float right = left + (int)((curSound.gVideoEndTime - curSound.gVideoStartTime) * 1.0f * pixelsPerFrame / msecPerFrame);
            // Decides which handle wins where the two zones overlap on a short sound. At the left
            // sixth or at or past the right edge, the right handle is tested first and also needs
            // x greater than left. Elsewhere the left handle is tested first. For example, with
            // range 30, left 200, right 240 and viewWidth 1080, x 215 gives LEFT and x 235 gives
            // RIGHT.
            if(x<=(viewWidth/6) || x>=right) {
                if(x > left && x > (right - handleTouchRange) && x < (right + handleTouchRange))
                    return HandleSide.RIGHT;
                else if (x > (left - handleTouchRange) && x < (left + handleTouchRange))
                    return HandleSide.LEFT;
            }
            else {
                if (x > (left - handleTouchRange) && x < (left + handleTouchRange))
                    return HandleSide.LEFT;
                else if(x > (right - handleTouchRange) && x < (right + handleTouchRange))
                    return HandleSide.RIGHT;
            }
        }
        return null;
    }

    public void setCurSoundEntity(SoundEntity sound) {
        Logger.logInfo(TAG, "VoiceTimelineView RECORD_DONE  --- 999");
        curSound = sound;
        // Selecting from outside returns to TOUCH mode, so the next drag scrolls unless it starts
        // on a handle.
        touchMode = TouchMode.TOUCH;
        invalidate();
    }

    /**
     * Returns the millisecond range the sound may occupy, from one past the previous sound's end
     * to one before the next sound's start. The first sound may start at 0 and the last may end at
     * the timeline end. For example, neighbours ending at 3000 and starting at 8000 give [3001,
     * 7999], and a single sound gets the whole timeline.
     */
    public int[] getSoundBounds(SoundEntity soundEntity) {
        int[] result = {soundEntity.gVideoStartTime, soundEntity.gVideoEndTime};

        // With an empty list the sound's own start and end are returned unchanged.
        if(mediaDatabase.getVoiceList().size() == 1) {
            result[0] = 0;
            result[1] = positionToMsec(maxTimeline);
        } else if(mediaDatabase.getVoiceList().size() > 1) {
            int index = mediaDatabase.getVoiceList().indexOf(soundEntity);
            if(index==0) {
                result[0] = 0;
            } else {
                result[0] = mediaDatabase.getVoiceList().get(index-1).gVideoEndTime + 1;
            }

            if(index==mediaDatabase.getVoiceList().size()-1) {
                result[1] = positionToMsec(maxTimeline);
            } else {
                result[1] = mediaDatabase.getVoiceList().get(index+1).gVideoStartTime - 1;
            }
        }

        return result;
    }

    public SoundEntity getCurSoundEntity() {
        return curSound;
    }
}
