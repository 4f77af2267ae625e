/*
 * A video trim strip. setSource opens the file through FFmpegMeta, and the first draw starts a
 * chain of background tasks that each grab one scaled frame, append it to thumbnails and queue the
 * next. onDraw lays the thumbnails under a shaded, framed start–end selection with a playhead and
 * two time labels. onTouchEvent drags the start handle, end handle or playhead and reports
 * fractions of the strip width through TimelineListener. A width change in onMeasure or a
 * releaseResources call drops the thumbnails and cancels the chain, and the next draw rebuilds it;
 * the static LOCK keeps frame grabs and retriever release from overlapping.
 */
package com.mp.videoplayer.video.xtrct.tel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.admob.ads.FFmpegMeta;
import com.mp.videoplayer.R;

import app.util.AppUtils;

import java.util.ArrayList;

public class VideoTimelineViewZoom extends View {

    /**
     * Static, so shared by every instance: worker threads hold it while grabbing a frame, and
     * releaseResources holds it while releasing the retriever.
     */
    public static final Object LOCK = new Object();
    public Drawable cropLeftDrawable;
    public Drawable cropRightDrawable;

    /**
     * which is 0 for the start handle, 1 for the end handle and 2 for the playhead.
     */
    public interface TimelineListener {
        void onDragStart(int which);
        void onDragEnd(int which, final float fraction);
        void onPositionChanged(final float fraction);
        void onStartChanged(final float fraction);
        void onEndChanged(final float fraction);
    }

    public Paint linePaint, shadowPaint, positionPaint, textPaint;
    /**
     * Fractions of the strip width; drawing and hit tests map 0 to 16dp and 1 to 16dp plus the
     * strip width.
     */
    public float startFraction, endFraction = 1f, positionFraction = 0.5f;
    public long duration = 0;
    /**
     * Set by loadThumbnail(0) from the measured width; frameStep is duration divided by
     * thumbCount.
     */
    public int thumbWidth, thumbHeight, thumbCount;
    public long frameStep;
    public AsyncTask<Integer, Integer, Bitmap> thumbnailTask;
    public ArrayList<Bitmap> thumbnails = new ArrayList<>();
    public FFmpegMeta retriever;
    /**
     * Largest span a drag may leave between start and end; when it is exceeded, the other handle
     * is pulled along.
     */
    public float minGap = 1f;
    public String startText = "0:00";
    public String endText = "0:00";
    public boolean draggingStart, draggingEnd, draggingPosition;
    /**
     * Distance from the handle to the finger at touch down, subtracted during moves so the handle
     * does not jump under the finger.
     */
    public float touchOffset;
    public TimelineListener listener;
    /**
     * Width from the previous measure pass; a different width discards the thumbnails.
     */
    public int lastWidth;


    public VideoTimelineViewZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public void releaseResources() {
        // Releasing under LOCK waits for any grab in progress. If release throws, the error is
        // printed and retriever stays set. The thumbnails are then recycled and the task
        // cancelled, so the next onDraw starts loading again.
        synchronized (LOCK) {
            try {
                if (retriever != null) {
                    retriever.release();
                    retriever = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < thumbnails.size(); i++) {
            if (thumbnails.get(i) != null) {
                thumbnails.get(i).recycle();
            }
        }
        thumbnails.clear();
        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
            thumbnailTask = null;
        }
    }

    public VideoTimelineViewZoom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * Moves the playhead and replaces the left label text.
     */
    public void setPositionAndLabel(final float value, final String text) {
        positionFraction = value;
        startText = text;
        invalidate();
    }

    public final void initPaints(Context context) {

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0xffffffff);

        shadowPaint = new Paint();
        shadowPaint.setColor(0x7f000000);

        positionPaint = new Paint();
        positionPaint.setColor(0xffffffff);

        textPaint = new Paint();
        textPaint.setColor(0xffffffff);
        textPaint.setStyle(Paint.Style.FILL);
        // Pixel size taken from the dimension resource and used directly as the text size.
        int textSizeSP = getResources().getDimensionPixelSize(R.dimen.vidtimelinefontSize);
        textPaint.setTextSize(textSizeSP);

        // crop handle icons, tinted black
        cropLeftDrawable = context.getResources().getDrawable(R.drawable.video_cropleft);
        // MULTIPLY with black tints both handle icons black.
        cropLeftDrawable.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));
        cropRightDrawable = context.getResources().getDrawable(R.drawable.video_cropright);
        cropRightDrawable.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));

        new TextView(context);
        // The list holds this one Rect; onLayout resizes it in place before handing the list to
        // the system.
        exclusionRects.add(exclusionRect);
    }

    /**
     * Frame 0 sets up the grid. Each call runs one task for one frame, and its onPostExecute
     * starts the next, so frames are fetched one after another. Example at density 1 with a 336px
     * measured width: 320/40 gives 8 thumbnails 40px wide, and a duration of 8000 gives frameStep
     * 1000. Does nothing without a retriever.
     */
    public final void loadThumbnail(final int frameNum) {
        if (retriever == null) {
            return;
        }
        if (frameNum == 0) {
            thumbHeight = AppUtils.dpToPxInt(40);
            thumbCount = Math.max(1, (getMeasuredWidth() - AppUtils.dpToPxInt(16)) / thumbHeight);
            thumbWidth = (int) Math.ceil((float) (getMeasuredWidth() - AppUtils.dpToPxInt(16)) / (float) thumbCount);
            frameStep = duration / thumbCount;
        }
        thumbnailTask = new AsyncTask<Integer, Integer, Bitmap>() {
            public int frameNum = 0;

            @Override
            public Bitmap doInBackground(Integer... integers) {
                // The task's own frameNum comes from the execute argument and is read later in
                // onPostExecute.
                frameNum = integers[0];
                if (isCancelled()) {
                    return null;
                }
                Bitmap bitmap = null;
                try {
                    // times are passed in microseconds
                    synchronized (LOCK) {
                        // Checking inside LOCK means releaseResources cannot null or release the
                        // retriever during the call.
                        if (retriever != null && !isCancelled()) {
                            // Multiplying frameStep and startOffset by 1000 gives microseconds;
                            // frame 3 with frameStep 1000 and startOffset 0 asks for 3,000,000.
                            bitmap = retriever.getScaledPicAtTime(1000 * frameStep * frameNum + 1000 * startOffset, 2, thumbWidth, thumbHeight);
                        }
                    }
                    if (isCancelled()) {
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            public void onPostExecute(Bitmap bitmap) {
                if (!isCancelled()) {
                    // A failed grab still adds a null entry, so the bitmap at index i keeps slot i
                    // when drawn.
                    thumbnails.add(bitmap);
                    invalidate();
                    // Continues while frameNum < thumbCount, so frames 0 through thumbCount are
                    // requested: 9 in the 8-thumbnail example.
                    if (frameNum < thumbCount) {
                        loadThumbnail(frameNum + 1);//递归
                    }
                }
            }
        };
        // Runs on the thread pool; only the first argument is read.
        thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, frameNum, null, null);
    }
    /**
     * Added to every grab time, in the same unit as duration.
     */
    public long startOffset = 0;

    /**
     * Negative values are ignored; there is no upper bound.
     */
    public void setStartFraction(float value) {
        if (value >= 0) {
            startFraction = value;
            invalidate();
        }
    }

    public void setEndFraction(float value) {
        if (value >= 0) {
            endFraction = value;
            invalidate();
        }
    }

    public ArrayList<Rect> exclusionRects = new ArrayList<Rect>();
    public Rect exclusionRect = new Rect();

    public void setSource(String path, float startFrac, float endFrac, long duration, long startOffset) {
        // Freeing the old source empties thumbnails and clears the task, so the next draw starts
        // loading. The fractions apply even if setDataSource throws; duration, end label and
        // startOffset are set only when it succeeds.
        releaseResources();
        retriever = new FFmpegMeta();
        startFraction = startFrac;
        endFraction = endFrac;
        try {
            retriever.setDataSource(path);
            this.duration = duration;
            endText = app.video.core.util.FormatUtils.formatTimecode(duration);
            this.startOffset = startOffset;
        } catch (Exception e) {
            e.printStackTrace();
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Strip width is the view minus a 16dp margin on each side. Example at density 1 with a
        // 400px view: width 368, and startFraction 0.25 gives startX 108.
        int width = (getMeasuredWidth() - AppUtils.dpToPxInt(32));
        int startX = (int) (width * startFraction) + AppUtils.dpToPxInt(16);
        int endX = (int) (width * endFraction) + AppUtils.dpToPxInt(16);

        canvas.save();
        // Thumbnails, shades and frame are clipped to 16dp..20dp+width by 4dp..48dp; handles and
        // playhead are drawn after restore and may overhang.
        canvas.clipRect(AppUtils.dpToPxInt(16), AppUtils.dpToPxInt(4), AppUtils.dpToPxInt(20) + width, AppUtils.dpToPxInt(48));//是selector全长
        // Starts loading only when the list is empty and no task exists; while the chain runs,
        // each draw shows the thumbnails already arrived.
        if (thumbnails.isEmpty() && thumbnailTask == null) {//只load一次
            loadThumbnail(0);
        } else {
            for (int i = 0, count = thumbnails.size(); i < count; i++) {
                Bitmap bitmap = thumbnails.get(i);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, AppUtils.dpToPxInt(16) + thumbWidth * i, AppUtils.dpToPxInt(6), null);
                }
            }
        }
        // Shade before startX and after the end line, which sits 2 to 4dp right of endX, so the
        // selection spans startX to endX + 4dp.
        canvas.drawRect(AppUtils.dpToPxInt(16), AppUtils.dpToPxInt(6), startX, AppUtils.dpToPxInt(46), shadowPaint);
        canvas.drawRect(endX + AppUtils.dpToPxInt(4), AppUtils.dpToPxInt(6), AppUtils.dpToPxInt(4) + AppUtils.dpToPxInt(16) + width, AppUtils.dpToPxInt(46), shadowPaint);
        canvas.drawRect(startX, AppUtils.dpToPxInt(4), startX + AppUtils.dpToPxInt(2), AppUtils.dpToPxInt(48), linePaint);
        canvas.drawRect(endX + AppUtils.dpToPxInt(2), AppUtils.dpToPxInt(4), endX + AppUtils.dpToPxInt(4), AppUtils.dpToPxInt(48), linePaint);
        int w2 = 2;
        int w_4 = 4;
        // 2dp bars along the top and bottom join the two edge lines into a frame.
        canvas.drawRect(startX + AppUtils.dpToPxInt(w2 + 0), AppUtils.dpToPxInt(4), endX + AppUtils.dpToPxInt(w_4), AppUtils.dpToPxInt(6), linePaint);
        canvas.drawRect(startX + AppUtils.dpToPxInt(w2 + 0), AppUtils.dpToPxInt(48) - AppUtils.dpToPxInt(w2), endX + AppUtils.dpToPxInt(w_4), AppUtils.dpToPxInt(48), linePaint);
        canvas.restore();
        // Left handle is 10dp wide and ends at the start line's right edge.
        handleRect.set(startX - AppUtils.dpToPxInt(8), AppUtils.dpToPxInt(4), startX + AppUtils.dpToPxInt(2), AppUtils.dpToPxInt(48));
        canvas.drawRoundRect(handleRect, AppUtils.dpToPxInt(2), AppUtils.dpToPxInt(2), linePaint);
        // Icon is 18dp tall, from 17dp to 35dp, centred on the 4dp–48dp handle.
        cropLeftDrawable.setBounds(startX - AppUtils.dpToPxInt(8), AppUtils.dpToPxInt(4) + (AppUtils.dpToPxInt(44) - AppUtils.dpToPxInt(18)) / 2, startX + AppUtils.dpToPxInt(2), (AppUtils.dpToPxInt(44) - AppUtils.dpToPxInt(18)) / 2 + AppUtils.dpToPxInt(22));
        cropLeftDrawable.draw(canvas);
        handleRect.set(endX + AppUtils.dpToPxInt(2), AppUtils.dpToPxInt(4), endX + AppUtils.dpToPxInt(12), AppUtils.dpToPxInt(48));
        canvas.drawRoundRect(handleRect, AppUtils.dpToPxInt(2), AppUtils.dpToPxInt(2), linePaint);
        cropRightDrawable.setBounds(endX + AppUtils.dpToPxInt(2), AppUtils.dpToPxInt(4) + (AppUtils.dpToPxInt(44) - AppUtils.dpToPxInt(18)) / 2, endX + AppUtils.dpToPxInt(12), (AppUtils.dpToPxInt(44) - AppUtils.dpToPxInt(18)) / 2 + AppUtils.dpToPxInt(22));
        cropRightDrawable.draw(canvas);
        // Playhead x is 2dp right of the start mapping: a 3dp shadow bar under a 2dp white bar,
        // from 2dp to 50dp.
        final float positionGap = AppUtils.dpToPxInt(18) + (width * positionFraction);
        handleRect.set(positionGap - AppUtils.dpToPx(1.5f), AppUtils.dpToPxInt(2), positionGap + AppUtils.dpToPx(1.5f), AppUtils.dpToPxInt(50));
        canvas.drawRoundRect(handleRect, AppUtils.dpToPxInt(1), AppUtils.dpToPxInt(1), shadowPaint);
        handleRect.set(positionGap - AppUtils.dpToPxInt(1), AppUtils.dpToPxInt(2), positionGap + AppUtils.dpToPxInt(1), AppUtils.dpToPxInt(50));
        canvas.drawRoundRect(handleRect, AppUtils.dpToPxInt(1), AppUtils.dpToPxInt(1), positionPaint);

        // Labels sit on a 62dp baseline: startText from the left, endText aligned to the right
        // edge by its measured width.
        canvas.drawText(startText, AppUtils.dpToPxInt(5), AppUtils.dpToPxInt(62), textPaint);
        float w = textPaint.measureText(endText);
        canvas.drawText(endText, (getMeasuredWidth() - w), AppUtils.dpToPxInt(62), textPaint);
    }
    public RectF handleRect = new RectF();

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later the rect covers the whole view, so horizontal drags are not
            // taken as system back gestures; it is the same object already in exclusionRects.
            exclusionRect.set(0, 0, right - left, getMeasuredHeight());
            setSystemGestureExclusionRects(exclusionRects);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // lastWidth starts at 0, so the first non-zero width also passes. Emptying the list and
        // the task makes the next onDraw refetch with a grid for the new width.
        if (lastWidth != width) {
            for (int i = 0; i < thumbnails.size(); i++) {
                if (thumbnails.get(i) != null) {
                    thumbnails.get(i).recycle();
                }
            }
            thumbnails.clear();
            if (thumbnailTask != null) {
                thumbnailTask.cancel(true);
                thumbnailTask = null;
            }
            invalidate();
            lastWidth = width;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // Same mapping as onDraw, so hit zones match what is drawn.
        int width = getMeasuredWidth() - AppUtils.dpToPxInt(32);
        int startX = (int) (width * startFraction) + AppUtils.dpToPxInt(16);
        int positionX = (int) (width * positionFraction) + AppUtils.dpToPxInt(16);
        int endX = (int) (width * endFraction) + AppUtils.dpToPxInt(16);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Asks the parent not to intercept before any hit test, so a scrolling parent cannot
            // take the drag.
            getParent().requestDisallowInterceptTouchEvent(true);

            if (retriever == null) {
                // Without a source, returning false gives up the rest of this gesture.
                return false;
            }
            int dp_16 = AppUtils.dpToPxInt(16);
            int dp_24 = AppUtils.dpToPxInt(24);
            // Start zone: 16dp either side of startX but not past endX, upper half only; tested
            // first, so it wins where it overlaps the end zone.
            if (startX - dp_16 <= x && x <= Math.min(startX + dp_16, endX) && y >= 0f && y <= getMeasuredHeight() / 2) {
                if (listener != null) listener.onDragStart(0);
                draggingStart = true;
                touchOffset = (int) (x - startX);
                invalidate();
                return true;
            } else if (endX - dp_16 <= x && x <= endX + dp_16 && y >= 0f && y <= getMeasuredHeight() / 2) {
                if (listener != null) listener.onDragStart(1);
                draggingEnd = true;
                touchOffset = (int) (x - endX);
                invalidate();
                return true;
            }
            // Playhead zone is 24dp either side over the full height and is skipped when start and
            // end coincide; otherwise a tap between start and end moves the playhead there and
            // starts a drag with no offset.
            if (endX != startX && (positionX - dp_24 <= x && x <= positionX + dp_24) && y >= 0f && y <= getMeasuredHeight()) {
                if (listener != null) listener.onDragStart(2);
                draggingPosition = true;
                touchOffset = (int) (x - positionX);

                invalidate();
                return true;
            } else if (startX <= x && x <= endX && y >= 0f && y <= getMeasuredHeight()) {
                if (listener != null) listener.onDragStart(2);
                draggingPosition = true;
                positionFraction = (x - AppUtils.dpToPxInt(16)) / width;
                if (listener != null) {
                    listener.onPositionChanged(positionFraction);
                }
                touchOffset = 0;
                invalidate();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Reports the final fraction of whichever drag was active and clears its flag.
            if (draggingStart) {
                if (listener != null) listener.onDragEnd(0, startFraction);
                draggingStart = false;
                return true;
            } else if (draggingEnd) {
                if (listener != null) listener.onDragEnd(1, endFraction);
                draggingEnd = false;
                return true;
            } else if (draggingPosition) {
                if (listener != null) listener.onDragEnd(2, positionFraction);
                draggingPosition = false;
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (draggingPosition) {
                int _x = (int) (x - touchOffset);
                // Keeps the grab offset and clamps the playhead to the start..end range.
                positionFraction = (_x - AppUtils.dpToPxInt(16)) / (float) width;
                if (positionFraction < startFraction) {
                    positionFraction = startFraction;
                } else if (positionFraction > endFraction) {
                    positionFraction = endFraction;
                }
                if (listener != null) {
                    listener.onPositionChanged(positionFraction);
                }

                invalidate();
                return true;
            } else if (draggingStart) {
                int _x = (int) (x - touchOffset);
                // Start pixel is clamped between 16dp and endX before becoming a fraction.
                if (_x < AppUtils.dpToPxInt(16)) {
                    _x = AppUtils.dpToPxInt(16);
                } else if (_x > endX) {
                    _x = endX;
                }
                startFraction = (_x - AppUtils.dpToPxInt(16)) / (float) width;
                // Example: with minGap 0.3 and end at 0.6, dragging start to 0.1 pulls end to 0.4;
                // only onStartChanged is called, even when end moves.
                if (endFraction - startFraction > minGap) {
                    endFraction = startFraction + minGap;
                }
                // The playhead is kept inside the new range.
                if (positionFraction < startFraction) {
                    positionFraction = startFraction;
                } else if (positionFraction > endFraction) {
                    positionFraction = endFraction;
                }
                if (listener != null) listener.onStartChanged(startFraction);
                invalidate();

                return true;
            } else if (draggingEnd) {
                int _x = (int) (x - touchOffset);
                // End pixel is clamped between startX and the strip's right end.
                if (_x < startX) {
                    _x = startX;
                } else if (_x > AppUtils.dpToPxInt(16) + width) {
                    _x = AppUtils.dpToPxInt(16) + width;
                }
                endFraction = (_x - AppUtils.dpToPxInt(16)) / (float) width;
                // Pulls start toward end when the span exceeds minGap; only onEndChanged is
                // reported.
                if (endFraction - startFraction > minGap) {
                    startFraction = endFraction - minGap;
                }
                if (startFraction > positionFraction) {
                    positionFraction = startFraction;
                } else if (endFraction < positionFraction) {
                    positionFraction = endFraction;
                }
                if (listener != null) listener.onEndChanged(endFraction);
                invalidate();
                return true;
            }

        }

        // Other events are consumed here too, including a down outside every zone and an up after
        // a playhead drag.
        return true;
    }

}
