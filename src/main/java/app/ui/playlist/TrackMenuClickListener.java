/*
 * Opens the popup menu for a track row. It stores the row's bound position in the adapter's
 * selectedPosition first, and the adapter's onMenuItemClick then handles the chosen item for that
 * song.
 */
package app.ui.playlist;

import android.view.View;
import android.widget.PopupMenu;

import com.mp.videoplayer.R;

public class TrackMenuClickListener implements View.OnClickListener {
    public final TrackListAdapter adapter;
    public final int position;

    public TrackMenuClickListener(TrackListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(final View v) {
        adapter.selectedPosition = position;
        PopupMenu popup = new PopupMenu(adapter.context, v);
        popup.setOnMenuItemClickListener(adapter);
        popup.inflate(R.menu.context_playlst_det);
        popup.show();

    }

}
