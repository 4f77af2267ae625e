/*
 * When the menu dialog closes, playback resumes through onSkipRequested, but only if
 * resumeAfterMenu is set.
 */
package ui.listener;

import android.content.DialogInterface;

import com.mp.videoplayer.video.activity.VideoPlayActivity;

public class VideoPlayDismissListener implements
		DialogInterface.OnDismissListener {

	public final VideoPlayActivity activity;

	public VideoPlayDismissListener(VideoPlayActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (activity.resumeAfterMenu) {
			activity.onSkipRequested();
		}
	}
}
