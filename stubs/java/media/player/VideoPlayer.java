// Stand-in for the native player engine's player interface, under the name the audio-focus handler uses.
package media.player;

public interface VideoPlayer extends app.media.engine.api.base.player.VideoPlayer {
    boolean isPlaying();
}
