// Stand-in for the native player engine's player interface, under the name the render view uses (see core.media.api.MediaPlayerApi).
package app.media.engine.api.base.player;

import android.view.Surface;

import core.media.api.MediaPlayerApi;

public interface VideoPlayer extends MediaPlayerApi {
    void setSurface(Surface surface);
}
