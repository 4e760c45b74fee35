package com.pribelio.starmagic.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.pribelio.starmagic.util.ThumbnailUtil;

import java.util.ArrayList;

import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * Shared part of the timeline views: a strip of clip thumbnails that scrolls under a cursor fixed
 * at the middle of the view. startTimeline is the scroll position in pixels; a position p stands for
 * p * msecPerFrame / pixelsPerFrame milliseconds. Subclasses draw their entities over the strip.
 */
public abstract class BaseTimelineView extends View {

    public enum TouchMode {TOUCH, CLICK, SLIDE, RECORD, RECORD_DONE}

    public enum HandleSide {LEFT, RIGHT}

    protected MediaDatabase mediaDatabase;
    protected int totalDuration;
    protected float startTimeline;
    protected float maxTimeline;
    protected int timelineOffset;
    protected int pixelsPerFrame;
    protected int msecPerFrame = 1000;

    protected ArrayList<Bitmap> frameBitmaps;
    protected int frameWidth;
    protected int frameCount;
    protected int lastFrameWidth;
    protected int timelineTop;
    protected int timelineBottom;

    protected Paint paint = new Paint();
    protected int selectedColor = Color.WHITE;
    protected Bitmap cursorBitmap;
    protected Bitmap cursorEndBitmap;
    protected RectF cursorRect = new RectF();
    protected RectF cursorEndRect = new RectF();

    protected DisplayMetrics displayMetrics;
    protected int viewWidth;
    protected float downX;
    protected float lastX;
    protected float edgeWidth;
    protected float scrollStep;
    protected float handleTouchRange;
    protected int handleWidth;
    protected int minSoundDuration = 500;
    protected HandleSide slideHandle;

    /** Hides the selection and its handles while playing or while a drag path is recorded. */
    public boolean hideSelection = false;

    private Handler eventHandler;
    private Thread frameLoader;

    public BaseTimelineView(Context context) {
        super(context);
        initGeometry();
    }

    public BaseTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGeometry();
    }

    public BaseTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGeometry();
    }

    /**
     * Runs from every constructor, so sizes and cursor bitmaps exist before the first layout or
     * draw.
     */
    private void initGeometry() {
        displayMetrics = getResources().getDisplayMetrics();
        float dp = displayMetrics.density;
        // The thumbnail width equals the pixels for one msecPerFrame, so each thumbnail covers
        // exactly one msecPerFrame of the project.
        pixelsPerFrame = Math.round(48 * dp);
        frameWidth = pixelsPerFrame;
        timelineTop = Math.round(8 * dp);
        timelineBottom = timelineTop + frameWidth;
        handleWidth = Math.round(12 * dp);
        handleTouchRange = 20 * dp;
        scrollStep = 10 * dp;
        // This is an eighth of the screen width, not of the view width.
        edgeWidth = displayMetrics.widthPixels / 8f;
        cursorBitmap = solidBitmap(Color.WHITE);
        cursorEndBitmap = solidBitmap(Color.YELLOW);
        paint.setAntiAlias(true);
    }

    /**
     * A 1x1 bitmap is enough because it is stretched over the cursor rectangles when drawn.
     */
    private static Bitmap solidBitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        // Half the width is where the fixed cursor sits, so position 0 starts at the view's
        // middle.
        timelineOffset = w / 2;
        float dp = displayMetrics.density;
        // A 2dp-wide line running from the top of the view to timelineTop below the strip.
        cursorRect.set(timelineOffset - dp, 0, timelineOffset + dp, timelineBottom + timelineTop);
        cursorEndRect.set(timelineOffset - 4 * dp, 0, timelineOffset + 4 * dp, 4 * dp);
    }

    /**
     * Sets the project and its length and starts building the thumbnail strip: one frame per
     * msecPerFrame, the last one cut to what is left.
     */
    public void init(MediaDatabase mediaDatabase, int durationMsec) {
        this.mediaDatabase = mediaDatabase;
        totalDuration = durationMsec;
        maxTimeline = msecToPosition(durationMsec);
        // Example at density 2 (96 px per frame): 2500 ms is 240 px, so there are 3 frames and the
        // last is 240 - 2 * 96 = 48 px wide. A duration of 0 gives no frames.
        frameCount = (int) Math.ceil(maxTimeline / frameWidth);
        lastFrameWidth = (int) maxTimeline - (frameCount - 1) * frameWidth;
        // The slots are filled with null so the loader can set any index, and an empty slot means
        // the thumbnail is not loaded yet.
        ArrayList<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < frameCount; i++) {
            frames.add(null);
        }
        // A new list replaces the old one, so a loader still filling the old list stops at its
        // next frame.
        frameBitmaps = frames;
        loadFrames(frames);
        invalidate();
    }

    public void setMediaDatabase(MediaDatabase mediaDatabase) {
        this.mediaDatabase = mediaDatabase;
        invalidate();
    }

    /** The handler gets message 10 each time a thumbnail is ready, so it can redraw the view. */
    public void setMEventHandler(Handler handler) {
        eventHandler = handler;
    }

    private void loadFrames(final ArrayList<Bitmap> frames) {
        final ArrayList<MediaClip> clips = mediaDatabase == null ? null : mediaDatabase.getClipArray();
        if (clips == null || clips.isEmpty()) {
            return;
        }
        frameLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                int clipIndex = 0;
                int clipStart = 0;
                // The loop stops as soon as init or release swaps frameBitmaps, so only the newest
                // loader keeps writing.
                for (int i = 0; i < frames.size() && frames == frameBitmaps; i++) {
                    int msec = i * msecPerFrame;
                    // Clips are walked in order while the start of each is summed. The last clip
                    // takes any time past the summed durations, so clipIndex never runs off the
                    // list.
                    while (clipIndex < clips.size() - 1 && msec >= clipStart + clips.get(clipIndex).duration) {
                        clipStart += clips.get(clipIndex).duration;
                        clipIndex++;
                    }
                    MediaClip clip = clips.get(clipIndex);
                    Bitmap bitmap;
                    if (clip.mediaType == VideoEditData.VIDEO_TYPE) {
                        // The time within the clip is moved by its trim start, so the thumbnail
                        // comes from the part that is kept.
                        bitmap = ThumbnailUtil.createVideoThumbnail(clip.path,
                                msec - clipStart + clip.getTrimStartTime(), frameWidth, frameWidth);
                    } else {
                        bitmap = ThumbnailUtil.createImageThumbnail(clip.path, frameWidth, frameWidth, true);
                    }
                    // A thumbnail that fails to load leaves its slot null, and the loader goes on
                    // to the next frame.
                    if (bitmap == null) {
                        continue;
                    }
                    // Only the last frame is cropped to the remaining width. A lastFrameWidth of 0
                    // falls back to the full width.
                    int width = i == frames.size() - 1 && lastFrameWidth > 0 ? lastFrameWidth : frameWidth;
                    frames.set(i, ThumbnailUtils.extractThumbnail(bitmap, width, frameWidth));
                    if (eventHandler != null) {
                        // Sent once per frame, so the handler may get up to frameCount messages.
                        eventHandler.sendEmptyMessage(10);
                    }
                }
            }
        });
        frameLoader.start();
    }

    /** Stops the thumbnail loading and frees the thumbnails. */
    public void release() {
        ArrayList<Bitmap> frames = frameBitmaps;
        // This is cleared before the interrupt, so the loader's list check fails even if the
        // interrupt is not seen. Call init again before drawing frames after this.
        frameBitmaps = null;
        if (frameLoader != null) {
            frameLoader.interrupt();
            frameLoader = null;
        }
        // The list is filled with null slots, so only loaded bitmaps are recycled.
        if (frames != null) {
            for (Bitmap bitmap : frames) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    public void onPlayStart() {
        hideSelection = true;
        invalidate();
    }

    public void setIsDragSelect(boolean dragSelect) {
        hideSelection = dragSelect;
        invalidate();
    }

    /**
     * 0 an entity, 4 the selected entity, 2 the cursor, 5 the thumbnail strip.
     */
    protected void setPaint(int kind) {
        paint.setStyle(Paint.Style.FILL);
        switch (kind) {
            case 0:
                paint.setColor(0x803F51B5);
                break;
            case 2:
                paint.setColor(Color.WHITE);
                break;
            case 4:
                paint.setColor(0xA0FF9800);
                break;
            // Kind 5 and any kind not listed here get dark gray.
            default:
                paint.setColor(Color.DKGRAY);
                break;
        }
    }

    /** Draws an edge handle: the left one just before x, the right one just after it. */
    protected void drawHandle(float x, boolean active, Canvas canvas, HandleSide side) {
        paint.setColor(active ? Color.YELLOW : selectedColor);
        // The handles sit outside the entity's edges, so they never cover the entity itself.
        float left = side == HandleSide.LEFT ? x - handleWidth : x;
        canvas.drawRect(left, timelineTop, left + handleWidth, timelineBottom, paint);
    }

    /** Which edge handle of the selected entity lies under x, or null. */
    protected abstract HandleSide getHandleAt(float x);

    /** Moves the strip so that msec is under the cursor, without redrawing or notifying. */
    public void setTimelineByMsec(int msec) {
        // The caller must invalidate to see the move.
        startTimeline = msecToPosition(msec);
    }

    public int positionToMsec(float position) {
        // Truncation can lose a millisecond on the way back. At 96 px per frame, 1001 ms becomes
        // 96 px, and 96 px becomes 1000 ms.
        return (int) (position * msecPerFrame / pixelsPerFrame);
    }

    public int msecToPosition(int msec) {
        return (int) (msec * 1.0f / msecPerFrame * pixelsPerFrame);
    }

    /** Indexes of the first and last thumbnails that can be seen at scroll position position. */
    protected int[] positionToFrame(float position) {
        // Example: position 500, offset 200, width 400 and 96 px per frame give frames 3 to
        // ceil(700 / 96) = 8, before clamping.
        int first = (int) ((position - timelineOffset) / pixelsPerFrame);
        int last = (int) Math.ceil((position - timelineOffset + viewWidth) / pixelsPerFrame);
        // With no frames this still returns {0, 0}, so callers must check frameCount before
        // indexing.
        return new int[]{Math.max(0, first), Math.max(0, Math.min(frameCount - 1, last))};
    }

    public int getTimeline() {
        return (int) startTimeline;
    }

    public float getTimelineF() {
        return startTimeline;
    }

    public int getMsecForTimeline() {
        return positionToMsec(startTimeline);
    }

    public int getDurationMsec() {
        return totalDuration;
    }
}
