// Stand-in for the native player engine's player proxy (wraps one engine player).
package core.media.wrapper;

import core.media.api.MediaPlayerApi;

public class PlayerWrapper implements MediaPlayerApi {
    public MediaPlayerApi player;

    public PlayerWrapper(MediaPlayerApi player) {
        this.player = player;
    }
}
