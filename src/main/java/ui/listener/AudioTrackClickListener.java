/*
 * Handles a pick in the audio track dialog. It switches the player to the chosen track and
 * remembers that choice per video.
 */
package ui.listener;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.clip.model.IndexedEntry;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

import java.util.ArrayList;

public class AudioTrackClickListener implements
		DialogInterface.OnClickListener {

	public final VideoPlayActivity activity;
	public final ArrayList tracks;

	public AudioTrackClickListener(VideoPlayActivity activity,
			ArrayList tracks) {
		this.activity = activity;
		this.tracks = tracks;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Assumes tracks holds IndexedEntry objects in dialog order; which is a list position, not
		// the track's own index.
		final int trackIndex = ((IndexedEntry) tracks.get(which)).index;
		activity.setTrack(trackIndex, 2);

		// Without local preferences, the track still changes but is not remembered for this path.
		final SharedPreferences prefs = activity.localPrefs;
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(activity.currentPath + "audio_track", trackIndex);
			edit.apply();
		}
		activity.videoView.applyTrackChanges();

		dialog.dismiss();

	}
}
