/*
 * A Gson TypeToken that captures SegmentList as its type argument; the activity argument is
 * ignored.
 */
package ui.listener;

import com.google.gson.reflect.TypeToken;

import app.clip.model.SegmentList;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

public class AudioTrackAdapter extends TypeToken<SegmentList> {
		public AudioTrackAdapter(VideoPlayActivity activity) {
		}
	}
