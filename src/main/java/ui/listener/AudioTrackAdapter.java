package ui.listener;

import app.clip.model.SegmentList;
import com.mp.videoplayer.video.activity.VideoPlayActivity;

/**
 * Typed token for SegmentList; the activity argument is unused.
 */
public class AudioTrackAdapter extends d.e.e.b0.a_2<SegmentList> {
		public AudioTrackAdapter(VideoPlayActivity activity) {
		}
	}
