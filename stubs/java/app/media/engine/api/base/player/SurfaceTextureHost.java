// Stand-in for the native player engine's callback interface of a SurfaceTexture's owner (it has no members).
package app.media.engine.api.base.player;

public interface SurfaceTextureHost {
}
