/*
 * Draws its children through the translation and scale held in imageMatrix, so content can be
 * panned and zoomed without changing the children's layout. The scroll listener shifts imageMatrix
 * as a drag goes on, and the scale listener records the gesture's factor, span and focus.
 * getScalePercent turns the matrix scale and scale into a clamped percentage, and resetTransform
 * returns all of this to identity.
 */
package com.mp.videoplayer.video.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

public class ZoomFrameLayout extends FrameLayout {
    //缩放手势检测器
    public ScaleGestureDetector scaleDetector;
    //滑动手势检测器
    public GestureDetectorCompat gestureDetector;
    //缩放倍数
    public float scale = 1.0f;
    public PointF downPoint = new PointF();
    public PointF scaleFocus = new PointF();
    public float currentSpan = 1.0f;
    public float translateX = 0f;
    public float translateY = 0f;
    public boolean ready;
    public boolean scaleHandled = false;
    public boolean scrollHandled = false;
    public boolean flingHandled = false;
    //在子View的dispatchDraw时作用在子View上的变换信息
    public Matrix imageMatrix = new Matrix();
    public Matrix savedMatrix = new Matrix();
    public Matrix startMatrix = new Matrix();

    public int getScalePercent() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        // Matrix scale times scale, divided by 5 and multiplied by 500, equals that product times
        // 100: scale 1 with a matrix scale of 1.5 gives 150, then it is clamped to 25..500.
        int scalePercent = (int) (values[Matrix.MSCALE_X] * scale / 5.0f * 500.0f);

        if (scalePercent > 500) {
            scalePercent = 500;
        } else if (scalePercent < 25) {
            scalePercent = 25;
        }
        return scalePercent;
    }

    public ZoomFrameLayout(Context context) {
        super(context);
        initDetectors(context);
    }

    public ZoomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors(context);
    }

    public ZoomFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDetectors(context);
    }

    public final void initDetectors(Context context) {
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
    }

    public void resetTransform() {
        // Only acts when scale is not 1, so a transform made purely by dragging is left in place.
        if (scale != 1.0f) {
            scale = currentSpan = 1.0f;
            translateX = 0f;
            translateY = 0f;
            // Fresh identity matrices drop all pan and zoom, and invalidate redraws the children
            // untransformed.
            imageMatrix = new Matrix();
            savedMatrix = new Matrix();
            startMatrix = new Matrix();
            invalidate();
        }
    }

    public final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Holds the factor for the latest scale step only, the span ratio between this event
            // and the previous one, not a running product.
            scale = detector.getScaleFactor();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            currentSpan = detector.getCurrentSpan();
            // The start matrix and focus point are saved only when the fingers are more than 10
            // pixels apart.
            if (currentSpan > 10f) {
                startMatrix.set(imageMatrix);
                scaleFocus.set(detector.getFocusX(), detector.getFocusY());
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    };
    public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Each new touch snapshots the matrix and the down point; returning true is needed to
            // receive the rest of the gesture.
            startMatrix.set(imageMatrix);
            downPoint.set(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float x, float y) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float x, float y) {
            // Scroll distances are previous minus current position, so they are negated: a finger
            // moving 10 pixels right gives distanceX of -10 and shifts the content by +10.
            translateX = x * -1;
            translateY = y * -1;

            imageMatrix.postTranslate(translateX, translateY);
            return true;
        }
    };

    @Override
    public void dispatchDraw(Canvas canvas) {
        float[] values = new float[9];

        imageMatrix.getValues(values);

        //设置绘制的起始点，将坐标系原点设为Matrix提供的坐标变换的值。
        canvas.save();
        // Only the translation and scale entries are used, so a point (x, y) in a child is drawn
        // at (transX + scaleX * x, transY + scaleY * y); save and restore keep this from leaking
        // into later drawing.
        canvas.translate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);

        //按照Matrix缩放画布。
        canvas.scale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);

        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
