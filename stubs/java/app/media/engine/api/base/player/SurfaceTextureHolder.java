// Stand-in for the native player engine's interface of a player that keeps its own SurfaceTexture.
package app.media.engine.api.base.player;

import android.graphics.SurfaceTexture;

public interface SurfaceTextureHolder {
    SurfaceTexture getSurfaceTexture();

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void setSurfaceTextureHost(SurfaceTextureHost host);
}
