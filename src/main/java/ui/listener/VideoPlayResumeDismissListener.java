/*
 * Resumes playback through onSkipRequested when a dialog closes, but only if resumeAfterMenu is
 * set. Its behavior matches VideoPlayDismissListener.
 */
package ui.listener;

import android.content.DialogInterface;

import com.mp.videoplayer.video.activity.VideoPlayActivity;

public class VideoPlayResumeDismissListener implements
		DialogInterface.OnDismissListener {

	public final VideoPlayActivity activity;

	public VideoPlayResumeDismissListener(VideoPlayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (activity.resumeAfterMenu) {
			activity.onSkipRequested();
		}
	}
}
