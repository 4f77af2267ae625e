/*
 * Draws a list of values as one smooth white stroked curve across the padded view area. The caller
 * assigns the public points array. On each draw, index i is spread evenly along x and each value
 * is placed on y on a fixed 0 to 100 scale. Neighbouring points are then joined with cubic Bezier
 * segments whose control points follow the slope across each point's two neighbours. A null or
 * empty array draws nothing, and the path last drawn is kept in curvePath.
 */
package com.mp.videoplayer.audio.equalizer;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppUtils;

import java.io.File;

public class LineChartView extends View {
    public final Paint linePaint;
    /**
     * Values to plot, assigned from outside; a value of 100 reaches the top padding edge and 0 the
     * bottom one.
     */
    public float[] points;
    /**
     * Replaced by the newly built path on each draw, so it holds the curve that was drawn last.
     */
    public Path curvePath;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        curvePath = new Path();

        File tempAudioFile = AppUtils.tempAudioFile;

        // setLayerType exists only from API 11, so older devices skip the software layer.
        if(Build.VERSION.SDK_INT>=11)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(AppUtils.dipToPxFloat(context, 2));
        linePaint.setColor(Color.parseColor("#ffffff"));
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        // Glow paint (can use BlurMaskFilter for dynamic blur)
        Paint glowPaint = new Paint();

        glowPaint.set(linePaint);
        glowPaint.setColor(Color.parseColor("#a0ffffff")); // semi-transparent white

        glowPaint.setStrokeWidth(AppUtils.dipToPxFloat(context, 6));
        glowPaint.setStyle(Paint.Style.STROKE);

        // Dynamic blur
        glowPaint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.INNER)); // 20 = blur radius

    }

    /**
     * Index 0 lands on the left padding edge and the last index on the right one; e.g. 5 points in
     * a 400 px width with no padding put index 1 at x = 100.
     */
    public final float indexToX(float i) {
        return getPaddingLeft() + (i / (points.length - 1)) * (getWidth() - getPaddingLeft() - getPaddingRight());
    }

    /**
     * Inverts the value so larger values sit higher; with height 200, no padding and max 100, a
     * value of 25 maps to y = 150.
     */
    public final float valueToY(float v, float max) {
        return getPaddingTop() +
                (1 - v / max) * (getHeight() - getPaddingBottom() - getPaddingTop());
    }

    /**
     * Keeps neighbour lookups inside the array, so the first and last segments reuse their own end
     * point in place of a neighbour that does not exist.
     */
    public final int clampIndex(int i) {
        if (i > points.length - 1) return points.length - 1;
        if (i < 0) return 0;
        return i;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if( points!=null && points.length > 0) {
            float max = points[0];
            for (int i=1;i<points.length;i++) {
                if(points[i]>max) max = points[i];
            }

            curvePath.reset();

            Path curve = new Path();
            float x0=indexToX(0);
            float y0 = valueToY(points[0], 100);
            curve.moveTo(x0, y0);

            // Each pass draws the segment from point i to point i+1, so n points give n-1
            // segments.
            for (int i = 0; i < points.length - 1; i++) {
                // Current point
                float start_x =indexToX(i);
                float start_y = valueToY(points[i], 100);


                // end point
                float end_x = indexToX(i + 1);
                float end_y = valueToY(points[clampIndex(i + 1)], 100);

                // Use finite difference to estimate slope
                float prev_diff_x = end_x - indexToX(clampIndex(i - 1));
                // prev_diff spans from point i-1 to point i+1, giving the tangent at the start
                // point; next_diff spans from point i to point i+2, giving the tangent at the end
                // point.
                float prev_diff_y = end_y - valueToY(points[clampIndex(i - 1)], 100);
                float next_diff_x = indexToX(clampIndex(i + 2)) - start_x;
                float next_diff_y = valueToY(points[clampIndex(i + 2)], 100) - start_y;

                // Smoothing factor
                float smoothing = 0.15f;

                // Control points
                float control1_x = start_x + smoothing * prev_diff_x;
                // With x spaced 10 px apart, an inner segment gets control1_x = start_x + 0.15 ×
                // 20 = start_x + 3, while the first segment, whose clamped left neighbour is
                // itself, gets start_x + 1.5.
                float control1_y = start_y + smoothing * prev_diff_y;
                float control2_x = end_x   - smoothing * next_diff_x;
                float control2_y = end_y   - smoothing * next_diff_y;

                // Draw cubic Bezier curve
                curve.cubicTo(control1_x, control1_y,
                        control2_x, control2_y,
                        end_x, end_y);
            }

            curvePath=curve;
            canvas.drawPath(curve, linePaint);
        }
    }



}
