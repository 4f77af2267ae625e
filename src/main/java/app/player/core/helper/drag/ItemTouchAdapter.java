package app.player.core.helper.drag;

/** An adapter whose rows can be moved (and dismissed) by ItemTouchCallback. */
public interface ItemTouchAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onItemMoveFinished(int fromPosition, int toPosition);
}
