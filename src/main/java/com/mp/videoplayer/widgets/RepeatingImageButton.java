/*
 * Turns a held press into a stream of repeat callbacks. A long press starts the repeater, which
 * calls doRepeat and reposts itself every repeatInterval ms while the button stays pressed. A
 * touch up, a cancel or a key up removes it. startTime and repeatCount are reset at each long
 * press and read by doRepeat.
 */
package com.mp.videoplayer.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that, while held, calls its repeatListener once every repeatInterval ms.
 * A short tap is an ordinary click; releasing the button stops the repeats.
 */
public class RepeatingImageButton extends AppCompatImageButton {

    public interface RepeatListener {
        void onRepeat(View view, long duration, int repeatCount);
    }

    public RepeatListener repeatListener;
    public long repeatInterval = 500;
    public long startTime;
    public int repeatCount;

    /**
     * Reposts only while still pressed, so a release that lands between runs ends the chain after
     * at most one more call.
     */
    public final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            doRepeat();
            if (isPressed()) {
                postDelayed(this, repeatInterval);
            }
        }
    };

    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.imageButtonStyle);
        setFocusable(true);
        setLongClickable(true);
    }

    @Override
    public boolean performLongClick() {
        startTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeater);
        // Returning true marks the long press as handled, so the press does not also end in an
        // ordinary click.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(repeater);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        removeCallbacks(repeater);
        return super.onKeyUp(keyCode, event);
    }

    public void doRepeat() {
        if (repeatListener != null) {
            // Passes the ms since the long press and the count before the increment. With the
            // default 500 ms, calls come at about 0, 500 and 1000 ms with counts 0, 1 and 2.
            repeatListener.onRepeat(this, SystemClock.elapsedRealtime() - startTime, repeatCount++);
        }
    }
}
