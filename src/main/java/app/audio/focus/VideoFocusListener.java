/*
 * Pauses and resumes the videoflt player on audio focus changes, keeping the same rules as the
 * service listener. On a transient loss it stores player.isPlaying() in player.active, pauses if
 * that is set, and raises pausedByFocus. A gain calls startPlayback only when pausedByFocus and
 * player.active are both set, then clears the flag. A permanent loss calls updateAudioFocus(false)
 * and pauses, and leaves pausedByFocus as it was.
 */
package app.audio.focus;

import android.media.AudioManager;

import com.mp.videoplayer.video.services.videoflt;

/**
 * Listener for audio focus changes that pauses and resumes playback of the floating player.
 */
public class VideoFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final videoflt player;
    public boolean pausedByFocus;
    /**
     * -1 means no value; the duck case sets 1000 only when mediaPlayer exists and is playing, and
     * a gain with mediaPlayer present resets it.
     */
    public int resumeDelay;

    public VideoFocusListener(videoflt player) {
        this.player = player;
        this.pausedByFocus = false;
        this.resumeDelay = -1;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                if (resumeDelay != -1) {
                    if (player.mediaPlayer != null) {
                        resumeDelay = -1;
                    }
                }

                if (pausedByFocus) {
                    if (player.active) {
                        player.startPlayback();
                    }
                    pausedByFocus = false;
                }
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                pausedByFocus = true;
                player.active = player.isPlaying();
                if (player.active) player.pausePlayback();
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                if (player.mediaPlayer != null) {
                    if (player.isPlaying()) {
                        resumeDelay = 1000;
                    }
                }
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS: {
                player.updateAudioFocus(false);
                player.pausePlayback();
                break;
            }
        }
    }
}
