/*
 * Starts dragging a playlist video row as soon as its drag handle is pressed, passing that row's
 * holder to the adapter's DragStartListener.
 */
package app.playlist.ui;

import android.view.MotionEvent;
import android.view.View;

public class DetailsTouchListener implements View.OnTouchListener {
    public final VideoDetailsAdapter.VideoDetailsHolder holder;
    public final VideoDetailsAdapter adapter;

    public DetailsTouchListener(VideoDetailsAdapter adapter, VideoDetailsAdapter.VideoDetailsHolder holder) {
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
