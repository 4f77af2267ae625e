package app.video.core.widgets.crop.window.edge;

import android.graphics.Rect;

/**
 * The four sides of the crop box, in view pixels, shared by the crop overlay and the compressor.
 */
public enum Edge {
    LEFT, TOP, RIGHT, BOTTOM;

    /**
     * The box is never made narrower or lower than this, in pixels.
     */
    public static final float MIN_SIZE = 40f;

    public float value;

    /**
     * Moves this side to the target, kept inside the bounds and MIN_SIZE away from the opposite
     * side; within margin of a bound it snaps to it.
     */
    public void moveTo(float target, Rect bounds, float margin) {
        switch (this) {
            case LEFT:
                value = Math.max(bounds.left, Math.min(target, RIGHT.value - MIN_SIZE));
                if (value - bounds.left < margin) value = bounds.left;
                break;
            case RIGHT:
                value = Math.min(bounds.right, Math.max(target, LEFT.value + MIN_SIZE));
                if (bounds.right - value < margin) value = bounds.right;
                break;
            case TOP:
                value = Math.max(bounds.top, Math.min(target, BOTTOM.value - MIN_SIZE));
                if (value - bounds.top < margin) value = bounds.top;
                break;
            case BOTTOM:
                value = Math.min(bounds.bottom, Math.max(target, TOP.value + MIN_SIZE));
                if (bounds.bottom - value < margin) value = bounds.bottom;
                break;
        }
    }

    public static float width() {
        return RIGHT.value - LEFT.value;
    }

    public static float height() {
        return BOTTOM.value - TOP.value;
    }
}
