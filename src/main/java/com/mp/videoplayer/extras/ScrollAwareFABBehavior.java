/*
 * Hides the floating action button while nested content scrolls down and shows it while the
 * content scrolls up. It signs up for every vertical nested scroll, then checks the sign of the
 * consumed vertical distance on each scroll step.
 */
package com.mp.videoplayer.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.common.FabHideListener;

/**
 * Layout behaviour for a floating action button: hides it while the list scrolls down and shows
 * it again when the list scrolls up.
 */
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * CoordinatorLayout builds a behaviour named in a layout through this two-argument
     * constructor; neither argument is used.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Claiming every vertical scroll is what makes CoordinatorLayout deliver the
        // onNestedScroll calls below; other axes fall back to the base rule.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child,
                               @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed, int type, @NonNull int[] consumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        // A positive dyConsumed, such as 30 px, means the content moved down and a shown button
        // hides; a negative one shows a hidden button. Checking visibility first means hide is
        // called only on a shown button and show only on a hidden one.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide(new FabHideListener(this));
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }
}
