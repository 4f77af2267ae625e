/*
 * A text view that follows a one-finger drag and grows or shrinks its font with a pinch, between
 * its starting size and three times that. Once a pinch has scaled the text, moves stop dragging it
 * until the next touch down.
 */
package com.mp.videoplayer.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * 可拖动、可双指缩放字号的文本控件（缩放时不拖动）
 */
public class ZoomText extends AppCompatTextView {

    public float baseTextSize;
    public float currentScale = 1.0f;
    public float maxScale = 3.0f; //最大放大倍数3  //最小原始倍数1
    public float touchOffsetX, touchOffsetY; // 用户手指触摸位点与TextField位点的偏移量
    public boolean scaling = false; //  当前是否在缩放

    public ScaleGestureDetector scaleDetector;

    public ZoomText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScale();
    }

    public ZoomText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScale();
    }

    public final void initScale() {
        // Taken once, so every scale is applied to the starting size in pixels rather than
        // compounding on the current one.
        baseTextSize = this.getTextSize();
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scaling = false;
                // Raw screen coordinates are used because the view itself moves, which would shift
                // positions given relative to it; the offset keeps the grab point under the
                // finger.
                touchOffsetX = getX() - event.getRawX();
                touchOffsetY = getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaling) {
                    this.animate().x(event.getRawX() + touchOffsetX).y(event.getRawY() + touchOffsetY).setDuration(0).start();
                }
                break;
            default:
                // Only down, up and move events are passed on to scaleDetector; any other action
                // code ends here with false.
                return false;
        }
        scaleDetector.onTouchEvent(event);
        return true;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaling = true;
            currentScale *= detector.getScaleFactor();
            // Clamped to 1..maxScale: at 2.5 a factor of 1.5 gives 3.75, kept at 3, so the font
            // becomes three times baseTextSize.
            currentScale = Math.max(1.0f, Math.min(currentScale, maxScale));//最小原始倍数1，最大放大倍数3
            ZoomText.this.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * currentScale);
            String.valueOf(currentScale);
            return true;
        }

    }
}
