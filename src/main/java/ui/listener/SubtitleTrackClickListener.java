/*
 * Handles a pick in the subtitle track dialog. It turns subtitles on, selects the chosen track and
 * saves that track for the current video.
 */
package ui.listener;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.clip.model.IndexedEntry;
import com.mp.videoplayer.video.activity.VideoPlayActivity;
import com.mp.videoplayer.video.services.VideoPlaybackService;

import java.util.ArrayList;

public class SubtitleTrackClickListener implements
		DialogInterface.OnClickListener {

	public final VideoPlayActivity activity;
	public final ArrayList tracks;

	public SubtitleTrackClickListener(VideoPlayActivity activity,
			ArrayList tracks) {
		this.activity = activity;
		this.tracks = tracks;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final int trackIndex = ((IndexedEntry) tracks.get(which)).index;

		VideoPlaybackService service = VideoPlayActivity.playbackService;
		// Subtitles are enabled before the track is set, so the new track is shown at once.
		activity.setSubtitleActive(true);
		activity.setTrack(trackIndex, 3);

		final SharedPreferences prefs = activity.localPrefs;
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(activity.currentPath + "sub_track", trackIndex);

			// Also stores a fixed string under path + "subpathfile", next to the chosen track
			// index.
			edit.putString(activity.currentPath + "subpathfile", "sbflemis");
			edit.apply();
		}
		activity.videoView.applyTrackChanges();
		dialog.dismiss();
	}
}
