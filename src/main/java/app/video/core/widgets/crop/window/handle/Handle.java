/*
 * Maps each grab point of the crop box to the sides it drags: a corner moves one horizontal and
 * one vertical Edge, a side handle moves one, and CENTER moves none and slides the whole box
 * instead. Every handle writes the same four shared static Edge values.
 */
package app.video.core.widgets.crop.window.handle;

import android.graphics.Rect;

import app.video.core.widgets.crop.window.edge.Edge;

/**
 * The parts of the crop box a touch can grab; each moves its sides through its mover.
 */
public enum Handle {
    TOP_LEFT(Edge.LEFT, Edge.TOP),
    TOP_RIGHT(Edge.RIGHT, Edge.TOP),
    BOTTOM_LEFT(Edge.LEFT, Edge.BOTTOM),
    BOTTOM_RIGHT(Edge.RIGHT, Edge.BOTTOM),
    LEFT(Edge.LEFT, null),
    TOP(null, Edge.TOP),
    RIGHT(Edge.RIGHT, null),
    BOTTOM(null, Edge.BOTTOM),
    CENTER(null, null);

    public final Mover mover;

    Handle(Edge horizontal, Edge vertical) {
        mover = new Mover(horizontal, vertical);
    }

    public static class Mover {
        private final Edge horizontal;
        private final Edge vertical;

        Mover(Edge horizontal, Edge vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }

        public void moveFree(float x, float y, Rect bounds, float margin) {
            if (horizontal == null && vertical == null) {
                moveBox(x, y, bounds);
                return;
            }
            if (horizontal != null) horizontal.moveTo(x, bounds, margin);
            if (vertical != null) vertical.moveTo(y, bounds, margin);
        }

        /**
         * Moves the grabbed sides and sets the others so that width / height stays ratio.
         */
        public void moveWithRatio(float x, float y, float ratio, Rect bounds, float margin) {
            if (horizontal == null && vertical == null) {
                moveBox(x, y, bounds);
                return;
            }
            // Worked example with ratio 2, a box from 100 to 300 wide and 100 to 200 high, and
            // RIGHT dragged to 500: the width of 400 gives a height of 200, the vertical centre of
            // 150 puts TOP at 50 and BOTTOM at 250, and fitWidth keeps RIGHT at 100 + 400 = 500.
            if (horizontal != null) {
                horizontal.moveTo(x, bounds, margin);
                float height = Math.min(Edge.width() / ratio, bounds.height());
                if (vertical != null) {
                    setHeight(vertical, height, bounds);
                } else {
                    float centre = (Edge.TOP.value + Edge.BOTTOM.value) / 2;
                    Edge.TOP.value = Math.max(bounds.top, centre - height / 2);
                    Edge.BOTTOM.value = Math.min(bounds.bottom, Edge.TOP.value + height);
                }
                // When a corner's vertical side hits the bounds in setHeight, the height comes out
                // smaller, so the width is recomputed from the final height to keep the ratio. For
                // example, ratio 2 with BOTTOM at 200 and TOP clamped to 0 gives a height of 200
                // and a width of 400.
                fitWidth(horizontal, Edge.height() * ratio);
            } else {
                vertical.moveTo(y, bounds, margin);
                float width = Math.min(Edge.height() * ratio, bounds.width());
                float centre = (Edge.LEFT.value + Edge.RIGHT.value) / 2;
                Edge.LEFT.value = Math.max(bounds.left, centre - width / 2);
                Edge.RIGHT.value = Math.min(bounds.right, Edge.LEFT.value + width);
                fitHeight(vertical, Edge.width() / ratio);
            }
        }

        private static void setHeight(Edge vertical, float height, Rect bounds) {
            if (vertical == Edge.TOP) {
                Edge.TOP.value = Math.max(bounds.top, Edge.BOTTOM.value - height);
            } else {
                Edge.BOTTOM.value = Math.min(bounds.bottom, Edge.TOP.value + height);
            }
        }

        /**
         * Only the grabbed side moves; the opposite side stays where it is.
         */
        private static void fitWidth(Edge horizontal, float width) {
            if (horizontal == Edge.LEFT) Edge.LEFT.value = Edge.RIGHT.value - width;
            else Edge.RIGHT.value = Edge.LEFT.value + width;
        }

        private static void fitHeight(Edge vertical, float height) {
            if (vertical == Edge.TOP) Edge.TOP.value = Edge.BOTTOM.value - height;
            else Edge.BOTTOM.value = Edge.TOP.value + height;
        }

        /**
         * Keeps the box's size and centres it on the touch point, clamped so it stays inside the
         * bounds. For example, a width of 200 in bounds 0 to 1000, touched at x 950, gives left
         * 800 and right 1000.
         */
        private static void moveBox(float x, float y, Rect bounds) {
            float width = Edge.width(), height = Edge.height();
            float left = Math.max(bounds.left, Math.min(x - width / 2, bounds.right - width));
            float top = Math.max(bounds.top, Math.min(y - height / 2, bounds.bottom - height));
            Edge.LEFT.value = left;
            Edge.RIGHT.value = left + width;
            Edge.TOP.value = top;
            Edge.BOTTOM.value = top + height;
        }
    }
}
