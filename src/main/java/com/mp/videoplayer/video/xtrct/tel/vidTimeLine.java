/*
 * A simpler trim strip that draws the bitmaps in thumbnails side by side. It shades outside the
 * start and end fractions, frames the selection in white and marks both ends with circles. It
 * loads nothing and moves no handles: thumbnails and fractions are public fields set from outside,
 * and onTouchEvent only stops the parent from intercepting on down.
 */
package com.mp.videoplayer.video.xtrct.tel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.AppUtils;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class vidTimeLine extends View {
    /**
     * handlePaint is opaque white for lines and circles; shadePaint is translucent black over the
     * parts outside the selection.
     */
    public Paint handlePaint, shadePaint;
    public float startFraction, endFraction = 1f;
    public ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
    public float maxFraction = 1f;
    public vidTimeLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public final void initPaints() {
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(0xffffffff);
        shadePaint = new Paint();
        shadePaint.setColor(0x70000000);
    }

    public vidTimeLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Strip width is the view minus 36dp, and fraction 0 maps to 16dp. Example: a 400px view
        // at density 1 gives width 364, and endFraction 1 gives endX 380.
        int width = getMeasuredWidth() - AppUtils.dpToPxInt(32 + 4);
        int startX = (int) (width * startFraction) + AppUtils.dpToPxInt(16);
        int endX = (int) (width * endFraction) + AppUtils.dpToPxInt(16);

        canvas.save();
        canvas.clipRect(AppUtils.dpToPxInt(16), 0, AppUtils.dpToPxInt(16 + 4) + width, getMeasuredHeight());
        if (!thumbnails.isEmpty()) {
            // Each bitmap is placed at its own width times n; n also advances for null entries, so
            // a missing frame leaves a gap.
            for (int i = 0, count = thumbnails.size(), n = 0; i < count; i++) {
                Bitmap thumbnail = thumbnails.get(i);
                if (thumbnail != null) {
                    canvas.drawBitmap(thumbnail, AppUtils.dpToPxInt(16) + thumbnail.getWidth() * n, AppUtils.dpToPxInt(4 - 2), null);
                }
                n++;
            }
        }
        // Shades keep a 2dp inset at top and bottom; the right shade begins past the 4dp end line.
        canvas.drawRect(AppUtils.dpToPxInt(16), AppUtils.dpToPxInt(4 - 2), startX, getMeasuredHeight() - AppUtils.dpToPxInt(4 - 2), shadePaint);
        canvas.drawRect(endX + AppUtils.dpToPxInt(4), AppUtils.dpToPxInt(4 - 2), AppUtils.dpToPxInt(4) + AppUtils.dpToPxInt(16) + width, getMeasuredHeight() - AppUtils.dpToPxInt(4 - 2), shadePaint);

        canvas.drawRect(startX, 0, startX + AppUtils.dpToPxInt(2), getMeasuredHeight(), handlePaint);
        canvas.drawRect(endX + AppUtils.dpToPxInt(2), 0, endX + AppUtils.dpToPxInt(4), getMeasuredHeight(), handlePaint);
        canvas.drawRect(startX + AppUtils.dpToPxInt(2), 0, endX + AppUtils.dpToPxInt(4), AppUtils.dpToPxInt(4 - 2), handlePaint);
        canvas.drawRect(startX + AppUtils.dpToPxInt(2), getMeasuredHeight() - AppUtils.dpToPxInt(4 - 2), endX + AppUtils.dpToPxInt(4), getMeasuredHeight(), handlePaint);
        canvas.restore();
        // Circles of radius 7dp at mid-height, centred on startX and endX + 4dp, drawn after
        // restore so the clip does not cut them.
        canvas.drawCircle(startX, (getMeasuredHeight() / 2), AppUtils.dpToPxInt(7), handlePaint);
        canvas.drawCircle((endX + AppUtils.dpToPxInt(4)), (getMeasuredHeight() / 2), AppUtils.dpToPxInt(7), handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        int width = getMeasuredWidth() - AppUtils.dpToPxInt(32);
        int startX = (int) (width * startFraction) + AppUtils.dpToPxInt(16);
        int endX = (int) (width * endFraction) + AppUtils.dpToPxInt(16);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false on down leaves the later events of this gesture to other views.
            getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        }

        return false;
    }
}
