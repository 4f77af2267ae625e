/*
 * Maps media session transport callbacks onto the activity's play, pause and focus methods, each
 * followed by the default handling. The mapping is not one-to-one: play calls onSkipRequested,
 * skip-next calls onPlayRequested and skip-previous calls onPauseRequested.
 */
package ui.listener;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.mp.videoplayer.video.activity.MediasessionActivity;

public class MediaSessionCallback extends MediaSessionCompat.Callback {

	public final MediasessionActivity activity;
	public MediaSessionCallback(MediasessionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPlay() {
		activity.onSkipRequested();
		super.onPlay();
	}

	@Override
	public void onPlayFromSearch(String query, Bundle extras) {
		super.onPlayFromSearch(query, extras);
	}

	@Override
	public void onSkipToNext() {
		activity.onPlayRequested();
		super.onSkipToNext();
	}

	@Override
	public void onSkipToPrevious() {
		activity.onPauseRequested();
		super.onSkipToPrevious();
	}

	@Override
	public void onPause() {
		// Passing false to onFocusChanged is kept as is for every session pause.
		activity.onFocusChanged(false);
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
		String eventName = "onMediaButtonEvent called: " + mediaButtonEvent;
		// Reads the key event but acts on nothing here. The super call returned below does the
		// default dispatch of media buttons into the callbacks above.
		final KeyEvent event = mediaButtonEvent.
				getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event != null) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				final int keyCode = event.getKeyCode();
				eventName = "onMediaButtonEvent Received command: " + event;
				break;
			}
		}
		return super.onMediaButtonEvent(mediaButtonEvent);
	}
}
