/*
 * Abstract View base whose constructors each create a fresh Paint and then call the subclass hook
 * setupVisualizer, so a subclass can configure paint while it is being constructed.
 */
package com.mp.videoplayer.widgets.cirvis;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public abstract class BaseVisualizer extends View {
    public Paint paint;


    public BaseVisualizer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        createPaint();
        setupVisualizer();
    }

    public BaseVisualizer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createPaint();
        setupVisualizer();
    }

    public final void createPaint() {
        paint = new Paint();
    }

    /**
     * Runs inside the superclass constructor, before subclass field initializers; a subclass field
     * given an initializer would overwrite whatever this method set.
     */
    public abstract void setupVisualizer();
}
