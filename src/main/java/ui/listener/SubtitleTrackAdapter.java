/*
 * A Gson TypeToken that captures KeyFrame as its type argument; the activity argument is ignored.
 */
package ui.listener;

import com.google.gson.reflect.TypeToken;

import app.clip.model.KeyFrame;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

public class SubtitleTrackAdapter extends TypeToken<KeyFrame> {
		public SubtitleTrackAdapter(VideoPlayActivity activity) {
		}
	}
