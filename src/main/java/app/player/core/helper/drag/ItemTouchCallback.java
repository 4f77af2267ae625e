package app.player.core.helper.drag;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** Vertical drag of rows, handed on to an ItemTouchAdapter; a drag ends with onItemMoveFinished. */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    public final ItemTouchAdapter adapter;
    public int dragFrom = -1, dragTo = -1;

    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (dragFrom == -1) dragFrom = source.getAdapterPosition();
        dragTo = target.getAdapterPosition();
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (dragFrom != -1 && dragTo != -1) adapter.onItemMoveFinished(dragFrom, dragTo);
        dragFrom = dragTo = -1;
    }
}
