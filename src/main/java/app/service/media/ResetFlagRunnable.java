/*
 * Clears the service's transientFlag when run, but only while the service has a player; with no
 * player the flag keeps its value.
 */
package app.service.media;

import com.mp.videoplayer.audio.service.MediaPlaybackService;

public class ResetFlagRunnable implements Runnable {
    public final MediaPlaybackService service;

    public ResetFlagRunnable(MediaPlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        MediaPlaybackService mediaPlaybackService = this.service;
        if (mediaPlaybackService.player != null) {
            mediaPlaybackService.transientFlag = false;
        }
    }
}
