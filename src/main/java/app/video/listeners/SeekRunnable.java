/*
 * Seeks the view to the stored position when run. It skips the seek if the view's Activity is
 * finishing or the view was released by then.
 */
package app.video.listeners;

import android.app.Activity;

import com.mp.videoplayer.video.widget.ABVideoView;

public class SeekRunnable implements Runnable {

	public final long position;

	public final ABVideoView view;

	public SeekRunnable(ABVideoView view, long position) {
		this.view=view;
		this.position=position;
	}
	@Override
	public void run() {
		if (!((Activity)view.context).isFinishing() & !view.released) 
			view.seekTo(position);
	}
}
