/*
 * Turns touch events on the list into a drag. A press picks a row through startDrag, each move
 * shifts that row by the finger's vertical offset, and a lift or cancel resets it through
 * stopDrag. dragFrom holds the shared state: -1 means no drag is active, and move, up and cancel
 * events are ignored until a press starts one. The row is moved only visually through
 * setTranslationY, and reordering or removal is left to the list's listeners.
 */
package app.drag;

import android.view.MotionEvent;
import android.view.View;

import com.mp.videoplayer.drag.DragSortListView;

/**
 * Touch listener of a DragSortListView. A press on a row's drag handle (dragHandleId; 0 = the
 * whole row) picks the row up, the row follows the finger, and lifting the finger drops it on the
 * row below the finger, which is reported to the list's dropListener. With removeEnabled, a row
 * dropped outside the list is reported to removeListener instead.
 */
public class DragTouchController implements View.OnTouchListener {

    public final DragSortListView list;
    public int dragHandleId;
    public int dragInitMode;
    public int removeMode;
    public boolean removeEnabled;
    public boolean sortEnabled = true;
    /**
     * This is -1 while idle and otherwise the adapter position of the row that was picked up.
     */
    public int dragFrom = -1;
    /**
     * This is the y coordinate at the press, and every move offset is measured from it.
     */
    public float downY;
    /**
     * This is non-null exactly while dragFrom is 0 or more, and stopDrag relies on that.
     */
    public View dragView;

    public DragTouchController(DragSortListView list, int dragHandleId, int dragInitMode, int removeMode,
                               int clickRemoveId, int flingHandleId) {
        this.list = list;
        this.dragHandleId = dragHandleId;
        this.dragInitMode = dragInitMode;
        this.removeMode = removeMode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return startDrag((int) event.getX(), (int) event.getY());
            case MotionEvent.ACTION_MOVE:
                if (dragFrom < 0) return false;
                dragView.setTranslationY(event.getY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragFrom < 0) return false;
                // The target is found at the list's horizontal centre, so only the finger's height
                // counts. A point outside every row gives INVALID_POSITION.
                int to = list.pointToPosition(list.getWidth() / 2, (int) event.getY());
                // from is copied first, because stopDrag resets dragFrom to -1.
                int from = dragFrom;
                stopDrag();
                // For example, dropping row 2 below the last row gives INVALID_POSITION. That
                // calls removeListener.remove(2) when removeEnabled is set, and otherwise nothing
                // is reported.
                if (to == DragSortListView.INVALID_POSITION && removeEnabled) {
                    if (list.removeListener != null) list.removeListener.remove(from);
                } else if (to != DragSortListView.INVALID_POSITION && list.dropListener != null) {
                    list.dropListener.drop(from, to);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragFrom < 0) return false;
                stopDrag();
                return true;
        }
        return false;
    }

    public boolean startDrag(int x, int y) {
        if (!list.dragEnabled || !sortEnabled) return false;
        int position = list.pointToPosition(x, y);
        if (position == DragSortListView.INVALID_POSITION) return false;
        // Children are indexed from the first visible row, so position 12 with row 10 as the first
        // visible row is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) return false;
        if (dragHandleId != 0) {
            View handle = row.findViewById(dragHandleId);
            if (handle == null || !handle.isShown()) return false;
            int[] at = new int[2];
            int[] listAt = new int[2];
            handle.getLocationInWindow(at);
            list.getLocationInWindow(listAt);
            // The touch is converted to handle-local coordinates through both window locations.
            // For example, a list at window x 0, a handle at x 300 and a touch at x 320 give hx
            // 20, which is inside a 48 px-wide handle.
            int hx = x + listAt[0] - at[0];
            int hy = y + listAt[1] - at[1];
            if (hx < 0 || hy < 0 || hx >= handle.getWidth() || hy >= handle.getHeight()) return false;
        }
        dragFrom = position;
        downY = y;
        dragView = row;
        row.setAlpha(0.7f);
        // This keeps the list's parents from taking later move events during the drag.
        list.requestDisallowInterceptTouchEvent(true);
        return true;
    }

    public void stopDrag() {
        // Translation and alpha are reset so that the row view shows at its normal place and
        // opacity when it is reused.
        dragView.setTranslationY(0);
        dragView.setAlpha(1f);
        dragView = null;
        dragFrom = -1;
    }
}
