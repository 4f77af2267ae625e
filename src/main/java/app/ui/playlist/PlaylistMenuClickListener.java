/*
 * Opens the popup menu for a playlist row. It first stores the row's bound position in the
 * adapter's selectedPosition, which the adapter's onMenuItemClick then uses to pick the playlist.
 */
package app.ui.playlist;

import android.view.View;
import android.widget.PopupMenu;

import com.mp.videoplayer.R;

public class PlaylistMenuClickListener implements View.OnClickListener {
    public final PlaylistAdapter adapter;
    public final int position;

    public PlaylistMenuClickListener(PlaylistAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(final View v) {
        adapter.selectedPosition = position;
        PopupMenu popup = new PopupMenu(adapter.context, v);
        popup.setOnMenuItemClickListener(adapter);
        popup.inflate(R.menu.context_playlist_list);
        popup.show();

    }
}
