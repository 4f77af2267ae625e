/*
 * Visualizer view that sets up a white anti-aliased stroke paint and a second ring paint, then, on
 * the first draw after it has a size, derives stroke widths from its smaller side before deferring
 * to View.onDraw.
 */
package com.mp.videoplayer.widgets.cirvis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class CircleBarVisualizer extends BaseVisualizer {

    public int circleSize;
    public Paint ringPaint;

    public CircleBarVisualizer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleBarVisualizer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setupVisualizer() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        ringPaint = new Paint();
        ringPaint.setColor(Color.WHITE);

        // -1 means not yet measured; onDraw replaces it once and does not recompute it on later
        // size changes.
        circleSize = -1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (circleSize == -1) {
            circleSize = getHeight() < getWidth() ? getHeight() : getWidth();

            // Radius is 65% of half the smaller side: a 400x600 view gives 400 * 0.65 / 2 = 130,
            // circumference about 816.8, and a stroke width of 816.8 / 240 ≈ 3.4 px.
            circleSize = (int) (circleSize * 0.65 / 2.0D);
            double circumference = Math.PI * 2.0D * (double) circleSize;
            float strokeWidth = (float) ((circumference) / 240.0D);
            paint.setStrokeWidth(strokeWidth);
            this.ringPaint.setStyle(Paint.Style.STROKE);
            this.ringPaint.setStrokeWidth(4F);
        }
        super.onDraw(canvas);
    }
}
