package ui.listener;

import app.clip.model.KeyFrame;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

/**
 * Typed token for KeyFrame; the activity argument is unused.
 */
public class SubtitleTrackAdapter extends d.e.e.b0.a_2<KeyFrame> {
		public SubtitleTrackAdapter(VideoPlayActivity activity) {
		}
	}
