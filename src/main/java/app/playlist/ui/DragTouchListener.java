/*
 * Starts a drag of one queue row through the adapter's dragHelper as soon as a finger goes down on
 * the view, and returns false so the touch stays unconsumed.
 */
package app.playlist.ui;

import android.view.MotionEvent;
import android.view.View;

public class DragTouchListener implements View.OnTouchListener {
  public final VideoQueueAdapter adapter;
  public final VideoQueueAdapter.QueueViewHolder holder;

  public DragTouchListener(VideoQueueAdapter adapter, VideoQueueAdapter.QueueViewHolder holder) {

    this.adapter = adapter;
    this.holder = holder;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (event.getActionMasked() ==
      MotionEvent.ACTION_DOWN) {
      adapter.dragHelper.onStartDrag(holder);
    }
    return false;
  }
}
