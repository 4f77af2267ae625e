/*
 * Callback pair notified when an animation starts and ends.
 */
package app.ui.common;

public interface AnimationCallback {
    void onAnimationStart();
    void onAnimationEnd();
}
