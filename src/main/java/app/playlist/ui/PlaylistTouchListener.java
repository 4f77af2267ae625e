/*
 * Starts dragging a playlist row as soon as its drag handle is pressed, handing that row's holder
 * to the adapter's DragStartListener.
 */
package app.playlist.ui;

import android.view.MotionEvent;
import android.view.View;

public class PlaylistTouchListener implements View.OnTouchListener {
    public final VideoPlaylistAdapter.PlaylistHolder holder;
    public final VideoPlaylistAdapter adapter;

    public PlaylistTouchListener(VideoPlaylistAdapter adapter, VideoPlaylistAdapter.PlaylistHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN starts the drag. Later move and up events do nothing here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            adapter.dragStarter.onStartDrag(holder);
        }
        // False leaves the touch unconsumed, so the view's own handling still runs.
        return false;
    }
}
