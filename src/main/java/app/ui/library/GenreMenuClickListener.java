/*
 * Forwards a tap on a genre row's menu button to a long click on the whole row; the adapter
 * argument is not stored.
 */
package app.ui.library;

import android.view.View;

public class GenreMenuClickListener implements View.OnClickListener {
    public final GenreAdapter.GenreViewHolder holder;

    public GenreMenuClickListener(GenreAdapter adapter, GenreAdapter.GenreViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.itemView.performLongClick();
    }
}
