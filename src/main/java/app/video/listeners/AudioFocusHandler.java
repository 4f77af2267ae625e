/*
 * Reacts to audio focus changes for one ABVideoView. A transient loss pauses a playing view and
 * marks it for resuming. A full loss clears the view's focus flag and, unless
 * MyApplication.AppState.keepPlayingOnFocusLoss is set, deactivates and pauses the view. A later
 * gain restores the flag and restarts playback only after a transient pause of a playing view.
 */
package app.video.listeners;

import android.media.AudioManager;

import com.mp.videoplayer.MyApplication;
import com.mp.videoplayer.video.widget.ABVideoView;

import media.player.VideoPlayer;

public class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

    public final ABVideoView view;

    /**
     * -1 means unset. A duck request while playing sets 1000, and a gain resets it to -1 when the
     * view has a player.
     */
    public int pendingDelay;

    public boolean resumeOnFocus;

    public AudioFocusHandler(ABVideoView view) {
        this.view = view;
        resumeOnFocus = false;
        pendingDelay = -1;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                VideoPlayer player = view.mediaPlayer;

                if (player != null) {
                    if (player.isPlaying())
                        pendingDelay = 1000;
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                resumeOnFocus = true;
                // wasPlaying is stored on the view so the gain case knows whether playback was
                // running before this pause.
                view.wasPlaying = view.isPlaying();
                if (view.wasPlaying) view.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                view.hasAudioFocus = false;
                if(MyApplication.AppState.keepPlayingOnFocusLoss) return;
                view.setActive(false);
                view.pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                view.hasAudioFocus=true;
                if (pendingDelay != -1) {
                    if (view.mediaPlayer != null) {
                        pendingDelay = -1;
                    }
                }


                    if (resumeOnFocus) {
                        if (view.wasPlaying) view.start();
                        resumeOnFocus = false;
                    }


                break;

        }
    }

}
