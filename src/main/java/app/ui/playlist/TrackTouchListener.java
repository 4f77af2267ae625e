/*
 * Starts a drag for the bound row as soon as a finger goes down on its handle. It returns false,
 * so the touch is not consumed and other handling still sees it.
 */
package app.ui.playlist;

import android.view.MotionEvent;
import android.view.View;

public class TrackTouchListener implements View.OnTouchListener {
    public final TrackListAdapter adapter;
    public final TrackListAdapter.TrackViewHolder holder;

    public TrackTouchListener(TrackListAdapter adapter, TrackListAdapter.TrackViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            adapter.dragStartListener.onStartDrag(holder);
        }

        return false;
    }
}
