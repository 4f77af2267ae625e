package playback.control.listener;

/**
 * The player's transport commands as the media session hands them on: onPlayRequested plays the
 * next file, onPauseRequested the previous one, onFocusChanged pauses (true may show an ad) and
 * onSkipRequested resumes.
 */
public interface PlaybackControlListener {
    void onPlayRequested();

    void onPauseRequested();

    void onFocusChanged(boolean showAd);

    void onSkipRequested();
}
