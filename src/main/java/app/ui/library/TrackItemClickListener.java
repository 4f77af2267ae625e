/*
 * Relays a tap on a track row's menu button to the adapter's TrackClickListener, passing the row
 * view and the position from bind time. The listener is looked up on each tap, so nothing is
 * called while it is null, and a listener set after binding still receives taps.
 */
package app.ui.library;

import android.view.View;

public class TrackItemClickListener implements View.OnClickListener {
    public final TrackAdapter adapter;
    public final TrackAdapter.TrackViewHolder holder;
    public final int position;

    public TrackItemClickListener(TrackAdapter  adapter, TrackAdapter.TrackViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        TrackAdapter.TrackClickListener listener = adapter.listener;
        if (listener != null) {
            listener.onItemClick(holder.itemView, position);
        }
    }

}
