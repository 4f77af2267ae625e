/*
 * On click, waits 300 ms and then restarts the view from 0, unless by then its Activity is
 * finishing or the view has been released. The view's context must be an Activity, or the cast
 * fails.
 */
package app.video.listeners;

import android.app.Activity;
import android.view.View;

import com.mp.videoplayer.video.widget.ABVideoView;

public class DelayedResetClickListener implements View.OnClickListener {

	public final ABVideoView view;
	
	public final long position;
	
	
	public DelayedResetClickListener(ABVideoView view, long position) {
		this.view=view;
		this.position=position;
	}

	@Override
	public void onClick(View v) {
		this.view.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!((Activity)view.context).isFinishing() & !view.released) 
					view.restart(0);
			}}, 300);
		
	}

}
