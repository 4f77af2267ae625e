/*
 * Pauses the service's playback when audio focus is lost and resumes it when focus returns. On a
 * transient loss it copies service.playing into service.active, pauses if that is set, and raises
 * pausedByFocus. A later gain restarts playback only if both pausedByFocus and service.active are
 * set, and then clears the flag. A permanent loss gives up focus through updateAudioFocus(false)
 * and pauses without touching pausedByFocus.
 */
package app.audio.focus;

import android.media.AudioManager;

import com.mp.videoplayer.video.services.VideoPlaybackService;

/**
 * Listener for audio focus changes that pauses and resumes playback of the service.
 */
public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final VideoPlaybackService service;
    public boolean pausedByFocus;
    /**
     * -1 means no value: a duck while the player exists and is playing sets 1000, and a gain with
     * a player present puts it back to -1.
     */
    public int resumeDelay;

    public AudioFocusListener(VideoPlaybackService service) {
        this.service = service;
        this.pausedByFocus = false;
        this.resumeDelay = -1;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                if (resumeDelay != -1) {
                    if (service.player != null) {
                        resumeDelay = -1;
                    }
                }

                if (pausedByFocus) {
                    if (service.active) {
                        service.startPlayback();
                    }
                    pausedByFocus = false;
                }
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                pausedByFocus = true;
                service.active = service.playing;
                if (service.active) service.pausePlayback();
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                if (service.player != null) {
                    if (service.playing) {
                        resumeDelay = 1000;
                    }
                }
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS: {
                service.updateAudioFocus(false);
                service.pausePlayback();
                break;
            }
        }
    }
}
