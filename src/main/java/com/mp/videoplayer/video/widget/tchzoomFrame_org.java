/*
 * Frame layout that turns two-finger pinches into public scale and translation values. A
 * ScaleGestureDetector gets every touch event and calls onScale, which clamps scale to 0.25–4 and
 * offsets translationX/Y about the focus point. On a configuration change the first child's scale
 * and translation return to identity. Within this class the child's view properties are written
 * only in that reset.
 */
package com.mp.videoplayer.video.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public class tchzoomFrame_org extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    public float scale = 1f;
    public float lastScaleFactor = 0f;
    /**
     * Built in each constructor with this object as its listener; it drives the scale callbacks
     * from onTouchEvent.
     */
    private final ScaleGestureDetector scaleDetector;

    public tchzoomFrame_org(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public tchzoomFrame_org(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public float translationX = 0f;
    public float translationY = 0f;

    public final View getContentView() {
        return getChildAt(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requires a child at index 0 when scale differs from 1; fields and child view are reset
        // together.
        if (scale != 1f) {
            scale = 1f;
            translationX = 0f;
            translationY = 0f;
            getContentView().setScaleX(scale);
            getContentView().setScaleY(scale);
            getContentView().setTranslationX(0f);
            getContentView().setTranslationY(0f);
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float currentScaleFactor = detector.getScaleFactor();
        // A sign mismatch with the previous factor skips this step and clears lastScaleFactor, so
        // the next step is accepted again.
        if (lastScaleFactor == 0 || (Math.signum(currentScaleFactor) == Math.signum(lastScaleFactor))) {
            float previousScale = scale;
            scale *= currentScaleFactor;
            // Clamp example: scale 0.3 with factor 0.5 gives 0.15, raised to 0.25.
            scale = Math.max(1/4f, Math.min(scale, 4f));
            lastScaleFactor = currentScaleFactor;
            // Adjust the focal point of the scaling to compensate for the translation
            float x = detector.getFocusX();
            float y = detector.getFocusY();
            // Change after clamping: from 0.3 to 0.25 it is -1/6; translationX 0 with focus x 60
            // then gains +10.
            float scaleFactor = scale / previousScale - 1;
            translationX += (translationX - x) * scaleFactor;
            translationY += (translationY - y) * scaleFactor;
        } else {
            lastScaleFactor = 0;
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always true, so the view keeps getting the moves of a gesture it saw start.
        scaleDetector.onTouchEvent(event);
        return true;
    }

}
