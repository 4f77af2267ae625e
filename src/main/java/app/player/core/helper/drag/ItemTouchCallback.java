/*
 * Lets an ItemTouchHelper move rows only vertically and passes each step to the adapter. dragFrom
 * and dragTo track where one drag started and where it last moved, so clearView can report the
 * whole move once. A value of -1 in both means no drag is in progress.
 */
package app.player.core.helper.drag;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Moves rows up or down, started from their drag handles (no long press, no swipe), and reports
 * each move to the adapter.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    public final ItemTouchAdapter adapter;
    public int dragFrom = -1;
    public int dragTo = -1;

    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long press off, a drag starts only when the owner calls ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        // Only the first step sets dragFrom, so moves 2→3 and then 3→4 are reported on drop as 2
        // to 4.
        if (dragFrom == -1) {
            dragFrom = from;
        }
        dragTo = to;
        adapter.onItemMove(from, to);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        adapter.onItemSelected(actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // A drag that ends where it began reports nothing. The reset below readies both fields for
        // the next drag.
        if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
            adapter.onItemMoveFinished(dragFrom, dragTo);
            adapter.onItemRangeChanged(dragFrom, dragTo);
        }
        dragFrom = dragTo = -1;
    }
}
