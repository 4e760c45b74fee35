/*
 * Shows a horizontally scrollable strip of frame thumbnails with the GIF sticker spans from
 * mediaDatabase drawn over it, and lets the user scroll the strip or trim the selected sticker by
 * dragging its handles. onTouchEvent turns each gesture into either a change of startTimeline, the
 * scroll offset in pixels, or a change of the selected sticker's gVideoStartTime or gVideoEndTime.
 * It then calls invalidate so onDraw repaints from the same state. touchState, slideHandle and
 * stickerEntity are shared: ACTION_DOWN sets them, ACTION_MOVE acts on them, and ACTION_UP or
 * ACTION_CANCEL resets them and reports the result to the TimelineListener.
 */
package com.pribelio.starmagic.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.List;

import org.xvideo.videoeditor.database.FxStickerEntity;

public class GifTimelineView extends BaseTimelineView {
	private final String TAG = "GifTimelineView";

	/**
	 * Selected sticker: the one whose handles are drawn and the one a handle drag trims; it is
	 * cleared while the strip scrolls and chosen again with findStickerAt on release.
	 */
	private FxStickerEntity stickerEntity;
	private TimelineListener listener;
	/**
	 * TOUCH means a drag scrolls the strip; SLIDE means a drag trims stickerEntity at slideHandle.
	 */
	private TouchMode touchState = TouchMode.TOUCH;

	public GifTimelineView(Context context) {
		super(context);
	}

	public GifTimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifTimelineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(listener != null){
				listener.onTimelineAttached(this);
			}
			// Keeps the parent from taking over horizontal drags until the gesture ends; released
			// again on up or cancel.
			getParent().requestDisallowInterceptTouchEvent(true);
			downX = lastX = event.getX();
			// getHandleAt reads stickerEntity without a null check, so a handle is only looked for
			// when a sticker is selected.
			if (stickerEntity != null) {
				slideHandle = getHandleAt(event.getX());
				if (slideHandle != null) {
					touchState = TouchMode.SLIDE;
				} else {// 点击图片
					touchState = TouchMode.TOUCH;
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// After a trim, the handle that was dragged is reported (0 left, 1 right); any other
			// release selects the sticker under the cursor again and reports its time in seconds,
			// e.g. 2500 ms becomes 2.5f.
			if (touchState == TouchMode.SLIDE && stickerEntity != null && listener != null) {
				listener.onStickerMoved(slideHandle == HandleSide.LEFT ? 0 : 1, stickerEntity);
				touchState = TouchMode.TOUCH;
			} else {
				lastX = 0;
				float offset = event.getX() - downX;
				slideHandle = null;
				touchState = TouchMode.TOUCH;
				int time = positionToMsec(startTimeline);
				stickerEntity = findStickerAt(time);
				if (listener != null) {
					listener.onScrollEnd(false, (float) time / 1000);
				}
			}
			invalidate();
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mediaDatabase != null) {
				float currentX = 0;
				currentX = event.getX();
				float offset = currentX - lastX;
				if (Math.abs(offset) < 0.01) {// 两个点差距太小不操作
					break;
				}
				if (touchState == TouchMode.TOUCH || touchState == TouchMode.CLICK) {
					stickerEntity = null;
					// A rightward drag (positive offset) lowers startTimeline, bringing earlier
					// content into view; the result is kept within 0..maxTimeline.
					startTimeline -= offset;
					if (startTimeline < 0) {
						startTimeline = 0;
					} else if (startTimeline > maxTimeline) {
						startTimeline = maxTimeline;
					}
				} else if (touchState == TouchMode.SLIDE && stickerEntity != null) {
					// Near the left edge while dragging left, the strip also scrolls by
					// k*scrollStep, where k rises from 0 at edgeWidth to 1 at the screen edge; the
					// same amount is added to offset so the handle keeps up with the scroll.
					// Example: edgeWidth 100, currentX 25, scrollStep 40 gives k 0.75 and 30 extra
					// pixels.
					if (currentX < edgeWidth && offset < 0) {
						if (startTimeline >= scrollStep) {
							float k = (edgeWidth - currentX) / edgeWidth;
							offset -= k * scrollStep;
							startTimeline -= k * scrollStep;
						} else {
							// Less than one step is left to scroll, so only the remaining
							// startTimeline is used, ending at 0.
							offset -= startTimeline;
							startTimeline = 0;
						}
					} else if (currentX > displayMetrics.widthPixels - edgeWidth && offset > 0) {
						// Mirror case at the right edge, capped at maxTimeline.
						if (startTimeline + scrollStep > maxTimeline) {
							// Here the jump is the whole remainder up to maxTimeline, not scaled
							// by k.
							offset += maxTimeline - startTimeline;
							startTimeline = maxTimeline;
						} else {
							// k is how deep the finger is in the right edge zone: 0 at widthPixels
							// - edgeWidth, 1 at widthPixels.
							float k = (edgeWidth - displayMetrics.widthPixels + currentX) / edgeWidth;
							offset += k * scrollStep;
							startTimeline += k * scrollStep;
						}
					}
					// The pixel offset, including any edge scroll, is turned into milliseconds and
					// applied to the dragged end.
					int timeOffset = positionToMsec(offset);
					if (slideHandle == HandleSide.LEFT) {
						stickerEntity.gVideoStartTime += timeOffset;
						// Start may move no closer than minSoundDuration to the end, and never below 0.
						int endTime = stickerEntity.gVideoEndTime - minSoundDuration;
						if (stickerEntity.gVideoStartTime > endTime) {
							stickerEntity.gVideoStartTime = endTime;
						}
						if (stickerEntity.gVideoStartTime < 0) {
							stickerEntity.gVideoStartTime = 0;
						}
					} else {
						stickerEntity.gVideoEndTime += timeOffset;
						// The end stays at least minSoundDuration after the start.
						int startTime = stickerEntity.gVideoStartTime + minSoundDuration;
						if (stickerEntity.gVideoEndTime < startTime) {
							stickerEntity.gVideoEndTime = startTime;
						}
						// maxTimeline converted to time is the full timeline length, so the
						// end can't pass it.
						int duration = positionToMsec(maxTimeline);
						if (stickerEntity.gVideoEndTime > duration) {
							stickerEntity.gVideoEndTime = duration;
						}
					}
					if (listener != null) {
						// Called on every move of a trim; onStickerMoved comes only once, on
						// release.
						listener.onStickerTrimmed(slideHandle == HandleSide.LEFT ? 0 : 1, stickerEntity);
					}
				}
				invalidate();
				lastX = currentX;
				// Only while scrolling, which clears the selection above, are the position and the
				// sticker under the cursor reported; entity is null when no sticker covers that
				// time.
				if (listener != null && touchState != TouchMode.SLIDE && stickerEntity == null) {
					int time = positionToMsec(startTimeline);
					FxStickerEntity entity = findStickerAt(time);
					listener.onPositionChanged(getTimeline());
					listener.onStickerSelected(entity);
				}
			}
			break;
		}
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing beyond the base drawing appears until a database and a non-zero timeline length
		// exist.
		if (mediaDatabase == null || maxTimeline == 0) {
			return;
		}
		int[] xRange = positionToFrame(startTimeline);
		float gap = 5;
		setPaint((int) gap);
		float left = 0;
		float right = 0;
		// left is where the frame strip begins on screen and right is where the timeline ends;
		// both are shifted by -startTimeline so the strip moves as it scrolls.
		left = -startTimeline + timelineOffset + xRange[0] * pixelsPerFrame;
		right = -startTimeline + timelineOffset + maxTimeline;
		if (frameBitmaps != null && frameBitmaps.size() > 0) {
			// Frames are laid out from the right: cnt whole frames (plus one when lastFrameWidth
			// is set), and before them a leftover slice of width f cut from the right side of the
			// preceding frame. Example: len 250, frameWidth 100, lastFrameWidth > 0 and 10 bitmaps
			// give cnt 3, f 50 and number 7, so a 50 px slice of bitmap 6 is drawn at left, and
			// bitmaps from 7 up to frameCount follow from left+50, 100 px apart.
			int len = Math.round(right - left - lastFrameWidth);
			int cnt = len / frameWidth;
			if (lastFrameWidth > 0) {
				cnt++;
			}
			float f = len % frameWidth;
			int number = frameBitmaps.size() - cnt;
			int tmp = Math.round(f);
			if (tmp > 0) {
				// partial frame drawn before the first whole one
				Bitmap bmp = frameBitmaps.get(number - 1);
				int startX = 0;
				if (bmp != null) {
					startX = bmp.getWidth() - Math.round(f);
					canvas.drawBitmap(Bitmap.createBitmap(bmp, startX, 0, tmp, bmp.getHeight()), left, timelineTop + 0, null);
				}
			}
			if (number < 0) {
				number = 0;
			}
			for (int i = number; i < frameCount; i++) {
				Bitmap bmp = frameBitmaps.get(i);
				if (bmp != null) {
					canvas.drawBitmap(bmp, left + tmp + (i - number) * frameWidth, timelineTop + 0, null);
				}
			}
		}
		float start = 0, end = 0;
		if (mediaDatabase != null && mediaDatabase.getGifStickerList() != null) {
			List<FxStickerEntity> tmpList = mediaDatabase.getGifStickerList();
			for (int i = 0; i < tmpList.size(); i++) {
				FxStickerEntity entity = tmpList.get(i);
				// The cast to int keeps pixel positions the same as in getHandleAt, so the drawn
				// handles line up with the touch areas.
				float entityStart = -startTimeline * 1.0f + timelineOffset + (int) (entity.gVideoStartTime * pixelsPerFrame * 1.0f / msecPerFrame);
				float entityEnd = entityStart + (int) ((entity.gVideoEndTime - entity.gVideoStartTime) * 1.0f * pixelsPerFrame / msecPerFrame);
				// The loop stops at the first sticker that starts past the strip end, so entries
				// after it in the list are not drawn.
				if (entityStart > right) {
					break;
				}
				if (entityEnd > right) {
					entityEnd = right;
					// Drawing clips a sticker that runs past the timeline end and also writes the
					// clipped end back into its gVideoEndTime.
					entity.gVideoEndTime = entity.gVideoStartTime + (int) ((entityEnd - entityStart) * msecPerFrame / pixelsPerFrame);
				}
				if (stickerEntity != null && entity.equals(stickerEntity)) {
					setPaint(4);
				} else {
					setPaint(0);
				}
				canvas.drawRect(entityStart, timelineTop + 0, entityEnd, timelineBottom, paint);
				// the selection border below uses the bounds of the last drawn sticker
				start = entityStart;
				end = entityEnd;
			}
		}
		// The cursor bitmaps are hidden while a handle is being dragged.
		if (touchState != TouchMode.SLIDE) {
			setPaint(2);
			canvas.drawBitmap(cursorBitmap, null, cursorRect, null);
			canvas.drawBitmap(cursorEndBitmap, null, cursorEndRect, null);
		}
		if (stickerEntity != null && !hideSelection && (touchState == TouchMode.CLICK || touchState == TouchMode.SLIDE||touchState == TouchMode.TOUCH)) {
			paint.setColor(selectedColor);
			canvas.drawRect(start, timelineTop + 0, end, timelineTop + 0 + 1, paint);
			canvas.drawRect(start, timelineBottom - 1, end, timelineBottom, paint);
			
			// The handles use the selected sticker's own bounds, clipped to the strip end, with
			// start never past end.
			start = -startTimeline + timelineOffset + (int) (stickerEntity.gVideoStartTime * pixelsPerFrame * 1.0f / msecPerFrame);
			end = start + (int) ((stickerEntity.gVideoEndTime - stickerEntity.gVideoStartTime) * 1.0f * pixelsPerFrame / msecPerFrame);
			if (end > right) {
				end = right;
			}
			if (start > end) {
				start = end;
			}
			// The dragged handle is drawn last, so where the two handles overlap it paints over
			// the other.
			if (touchState == TouchMode.SLIDE && slideHandle == HandleSide.LEFT) {
				drawHandle(end, false, canvas, HandleSide.RIGHT);
				drawHandle(start, true, canvas, HandleSide.LEFT);

			} else if (touchState == TouchMode.SLIDE && slideHandle == HandleSide.RIGHT) {
				drawHandle(start, false, canvas, HandleSide.LEFT);
				drawHandle(end, true, canvas, HandleSide.RIGHT);
			} else {
				// Without a drag, the handle drawn on top follows the same viewWidth/6 split as
				// getHandleAt: near the left edge the right handle wins, elsewhere the left one.
				if (start <= (viewWidth / 6)) {
					drawHandle(start, false, canvas, HandleSide.LEFT);
					drawHandle(end, false, canvas, HandleSide.RIGHT);
				} else {
					drawHandle(end, false, canvas, HandleSide.RIGHT);
					drawHandle(start, false, canvas, HandleSide.LEFT);
				}
			}
		}
	}

	/**
	 * Selects a sticker from outside and ends any handle drag, so the next drag scrolls the strip.
	 */
	public void setCurStickerEntity(FxStickerEntity entity) {
		stickerEntity = entity;
		touchState = TouchMode.TOUCH;
		invalidate();
	}

	/**
	 * Returns the sticker covering time (ms, both ends inclusive) with the highest sort, or null
	 * if none covers it; on equal sort the earlier list entry is kept. Example: stickers 0..3000
	 * with sort 1 and 2000..5000 with sort 2, at time 2500, give the second.
	 */
	public FxStickerEntity findStickerAt(int time) {
		FxStickerEntity temp = null;
		if (mediaDatabase != null && mediaDatabase.getGifStickerList() != null) {
			for (FxStickerEntity entity : mediaDatabase.getGifStickerList()) {
				if (time >= entity.gVideoStartTime && time <= entity.gVideoEndTime) {
					if (temp == null || entity.sort > temp.sort) {
						temp = entity;
					}
				}
			}
		}
		return temp;
	}

	public void setOnTimelineListener(TimelineListener listener) {
		this.listener = listener;
	}

	/**
	 * Handle positions are 0 for the left handle and 1 for the right; onScrollEnd gets seconds,
	 * and this view always passes false for noMoreMaterial.
	 */
	public interface TimelineListener {
		public void onScrollEnd(boolean noMoreMaterial, float time);

		public void onStickerSelected(FxStickerEntity entity);

		public void onTimelineAttached(GifTimelineView view);

		public void onStickerMoved(int position, FxStickerEntity entity);

		public void onStickerTrimmed(int position, FxStickerEntity entity);

		public void onPositionChanged(int position);
	}

	/**
	 * Needs stickerEntity to be non-null. A handle is hit within handleTouchRange of its x. Right
	 * of viewWidth/6 and before end, the left handle wins overlaps; otherwise the right one does,
	 * if posX is past start. Example: start 50, end 70, range 30, viewWidth/6 60: x 65 gives LEFT
	 * and x 55 gives RIGHT.
	 */
	@Override
	protected HandleSide getHandleAt(float posX) {
		HandleSide result = null;
		float start = -startTimeline * 1.0f + timelineOffset + (int) (stickerEntity.gVideoStartTime * pixelsPerFrame * 1.0f / msecPerFrame);
		float end = start + (int) ((stickerEntity.gVideoEndTime - stickerEntity.gVideoStartTime) * 1.0f * pixelsPerFrame / msecPerFrame);
		if (posX > (viewWidth / 6) && posX < end) {
			if (posX > start - handleTouchRange && posX < start + handleTouchRange) {
				result = HandleSide.LEFT;

			} else if (posX > end - handleTouchRange && posX < end + handleTouchRange) {
				result = HandleSide.RIGHT;
			}

		} else {
			if (posX > start && posX > end - handleTouchRange && posX < end + handleTouchRange) {
				result = HandleSide.RIGHT;
			} else if (posX > start - handleTouchRange && posX < start + handleTouchRange) {
				result = HandleSide.LEFT;
			}
		}
		return result;
	}
}
