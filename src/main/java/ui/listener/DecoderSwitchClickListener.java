/*
 * Applies a decoder choice from a single-choice dialog. Item 0 selects the hardware decoder and
 * any other item selects the software decoder. The choice is then stored per video path.
 */
package ui.listener;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import app.video.library.VideoFileUtils;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

import java.util.HashMap;

public class DecoderSwitchClickListener implements
		DialogInterface.OnClickListener {

	public final VideoPlayActivity activity;
	/**
	 * List position that was checked when the dialog opened; the same position on confirm means no
	 * change.
	 */
	public final int position;

	public DecoderSwitchClickListener(VideoPlayActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		final int pos = ((AlertDialog) dialog).getListView()
				.getCheckedItemPosition();
		// Reopens the video with the new decoder, stores the choice under path + "decodr", then
		// reloads the player.
		if (pos != position) {
			activity.videoView.softwareDecoder = pos != 0;
			activity.videoView.openVideo(
					activity.videoView.videoPath, true);
			final String path = activity.videoView.videoPath;
			// The choice is stored only when preferences, a path and a media player all exist.
			// commit writes synchronously before the reload.
			if (activity.videoView.preferences != null && path != null && activity.videoView.mediaPlayer != null) {
				final HashMap<Context, VideoFileUtils.ServiceConnectionProxy> serviceBindings = VideoFileUtils.serviceBindings;
				final SharedPreferences.Editor edit = activity.videoView.preferences
						.edit();
				edit.putBoolean(path + "decodr", pos != 0);
				edit.commit();
			}
			activity.videoView.reloadPlayer();
		}
	}
}
