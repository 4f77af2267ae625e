/*
 * Shows a stock seek bar turned a quarter turn so its level grows upward. Measuring and size
 * changes swap width and height, and drawing rotates the canvas. Touch handling works out the
 * level from the y position itself and reports it to changeListener.
 */
package com.mp.videoplayer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seek bar drawn bottom to top; moves made by touch are reported to changeListener.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    public SeekBar.OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar with the specs swapped, then swaps the result back, so a
        // tall slot gives a long track.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees puts the bar's left end at the bottom; the translate by the
        // height moves the drawing back inside the view.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs size handling so the thumb is placed for the new level in the rotated frame.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null) changeListener.onStartTrackingTouch(this);
                // fall through: the touch point sets the level at once
            case MotionEvent.ACTION_MOVE:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                float fromBottom = getHeight() - getPaddingBottom() - event.getY();
                // Level comes from the distance above the bottom padding. With height 200, no
                // padding, max 100 and a touch at y 50, that distance is 150 and the level is 75.
                // Touches past either end clamp to 0 or max, and Math.max(1, height) avoids a
                // division by zero.
                int progress = Math.max(0, Math.min(getMax(), Math.round(getMax() * fromBottom / Math.max(1, height))));
                setProgress(progress);
                if (changeListener != null) changeListener.onProgressChanged(this, progress, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (changeListener != null) changeListener.onStopTrackingTouch(this);
                break;
        }
        // Consumes every event while enabled, so the rest of the gesture keeps arriving here.
        return true;
    }
}
