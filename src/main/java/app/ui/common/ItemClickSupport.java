/*
 * Adds item click and long-click handling to a RecyclerView. One instance is stored as the view's
 * R.id.item_click_support tag, and getItemClickSupport returns it or creates it. As each child
 * attaches, the shared view listeners are installed only for the listener fields already set, and
 * they look up the child's adapter position before calling those fields. A listener assigned after
 * children are attached reaches those children only when they attach again.
 */
package app.ui.common;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mp.videoplayer.R;

public class ItemClickSupport {

    public final RecyclerView recyclerView;
    public ItemClickSupport.OnItemClickListener onItemClickListener;
    public ItemClickSupport.OnItemLongClickListener onItemLongClickListener;

    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets getItemClickSupport find this instance again. attachStateListener is usable
        // here because field initializers run before the constructor body.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    /**
     * Repeated calls return the same instance, so attach listeners do not pile up on the
     * RecyclerView.
     */
    public static ItemClickSupport getItemClickSupport(RecyclerView recyclerView) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(recyclerView);
        }
        return itemClickSupport;
    }

    public final RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // A listener is installed only while its field is set, so rows otherwise keep their
            // own click handling.
            if (onItemClickListener != null) {
                view.setOnClickListener(onClickListener);
            }
            if (onItemLongClickListener != null) {
                view.setOnLongClickListener(onLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {}
    };

    public final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an item is being
                // removed or a layout is pending, and it is passed on unchecked.
                onItemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };

    public final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (onItemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // The listener's return value decides whether the long click is consumed; with no
                // listener set, false lets normal handling continue.
                return onItemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), view);
            }
            return false;
        }
    };

    public interface OnItemClickListener {
        void onItemClick(RecyclerView view, int position, View clicked);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView view, int position, View clicked);
    }
}
