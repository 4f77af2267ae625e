/*
 * Groups a video player, a playback position and a handler in public fields.
 */
package app.video.listeners;

import android.os.Handler;

import media.player.VideoPlayer;

public class VideoSourceHolder {

 public VideoPlayer player;

	public long position;

 public Handler handler;

	public void setPlayer(VideoPlayer player) {
		throw null;
	}

}
