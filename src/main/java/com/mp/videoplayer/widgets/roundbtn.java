/*
 * Draws a ring whose lit arc shows progress out of MAX and turns touches into levels. A down or
 * move becomes an angle around the centre, which is mapped onto the 270 degree sweep starting at
 * 135 degrees and stored through setValue. onKnobChanged fires only when the whole level changes,
 * and lifting the finger calls saveBassSettings.
 */
package com.mp.videoplayer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round knob for levels 0..100, turned by dragging around its centre over a 270 degree sweep
 * that starts at the lower left. Each change made by touch is reported to listener.
 */
public class roundbtn extends View {

    public interface KnobChangeListener {
        void onKnobChanged(roundbtn knob, int value);

        /** The knob was let go: the value turned to is final. */
        default void saveBassSettings() {
        }
    }

    public static final float START_ANGLE = 135f;
    public static final float SWEEP = 270f;
    public static final int MAX = 100;

    public KnobChangeListener listener;
    public float progress;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public roundbtn(Context context) {
        super(context);
    }

    public roundbtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        progress = Math.max(0, Math.min(MAX, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fits the largest centred square into the view and insets it by one stroke width so the
        // thick arc is not clipped.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        bounds.set(stroke, stroke, size - stroke, size - stroke);
        bounds.offset((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(bounds, START_ANGLE, SWEEP, false, paint);
        paint.setColor(Color.CYAN);
        // The lit sweep is proportional: progress 50 gives 135 degrees.
        canvas.drawArc(bounds, START_ANGLE, SWEEP * progress / MAX, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f - stroke, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP && isEnabled() && listener != null) {
            listener.saveBassSettings();
        }
        if (!isEnabled() || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE)) {
            return isEnabled();
        }
        // Keeps a scrolling parent from taking over the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        // The angle runs clockwise from 3 o'clock because y grows downward, and adding 720 keeps
        // the remainder positive. A touch straight above the centre gives -90, so (-90 - 135 +
        // 720) % 360 = 135, and the level is round(135 / 270 * 100) = 50.
        float fromStart = (float) ((angle - START_ANGLE + 720) % 360);
        // The gap spans 270 to 360. Past 315 it is nearer the start and snaps to 0; otherwise it
        // snaps to 270, which is level 100, so a touch straight below (exactly 315) gives 100.
        if (fromStart > SWEEP) {
            // in the gap at the bottom: snap to the nearer end
            fromStart = fromStart > SWEEP + (360 - SWEEP) / 2 ? 0 : SWEEP;
        }
        int value = Math.round(fromStart / SWEEP * MAX);
        // Compares against the truncated stored level, so repeated moves within one level stay
        // silent.
        if (value != (int) progress) {
            setValue(value);
            if (listener != null) {
                listener.onKnobChanged(this, value);
            }
        }
        return true;
    }
}
