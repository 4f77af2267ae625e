/*
 * Calls the crop window's handle movers directly against a 400×300 frame and reads the results
 * back from the static edge values that every handle shares. box resets those edges before each
 * sequence, because each move starts from wherever the last one left them.
 */
package tools;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import app.video.core.widgets.crop.window.edge.Edge;
import app.video.core.widgets.crop.window.handle.Handle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crop box's handles: free moves stay inside the frame, ratio moves keep the ratio. */
@RunWith(RobolectricTestRunner.class)
public class CropBoxTest {
    static void box(float l, float t, float r, float b) {
        Edge.LEFT.value = l;
        Edge.TOP.value = t;
        Edge.RIGHT.value = r;
        Edge.BOTTOM.value = b;
    }

    @Test
    public void handlesMoveTheBox() {
        Rect frame = new Rect(0, 0, 400, 300);
        box(100, 100, 300, 200);
        Handle.TOP_LEFT.mover.moveFree(-50, 150, frame, 6);
        assertEquals(0, Edge.LEFT.value, 0);
        assertEquals(150, Edge.TOP.value, 0);
        // With the left edge already at 0, dragging the right edge to x = 10 stops it at 0 +
        // MIN_SIZE.
        Handle.RIGHT.mover.moveFree(10, 0, frame, 6);
        assertEquals(Edge.MIN_SIZE, Edge.RIGHT.value, 0);

        box(100, 100, 300, 200);
        Handle.BOTTOM_RIGHT.mover.moveWithRatio(340, 0, 2f, frame, 6);
        assertEquals(2f, Edge.width() / Edge.height(), 0.01);
        // Dragging the centre past the corner moves the whole box until its right and bottom edges
        // meet the frame's 400 and 300.
        Handle.CENTER.mover.moveFree(390, 290, frame, 6);
        assertEquals(400, Edge.RIGHT.value, 0);
        assertEquals(300, Edge.BOTTOM.value, 0);
    }
}
