package app.player.core.helper.drag;

/**
 * A list adapter whose rows can be dragged: onItemMove for each step of a drag, then
 * onItemMoveFinished and onItemRangeChanged with the first and last position once it is dropped.
 */
public interface ItemTouchAdapter {
    void onItemMove(int fromPosition, int toPosition);

    default void onItemDismiss(int position) {
    }

    default void onItemMoveFinished(int fromPosition, int toPosition) {
    }

    default void onItemSelected(int actionState) {
    }

    default void onItemRangeChanged(int fromPosition, int toPosition) {
    }
}
