// Stand-in for the native player engine's base player interface (IMediaPlayer of the engine library, which cannot be had here).
// The engine's one interface stands under five names; they extend each other:
// MediaPlayerApi <- app.media.engine.api.base.player.VideoPlayer <- media.player.VideoPlayer <- PlayerEngine <- d.c.b.a.a.b.b_2.
package core.media.api;

public interface MediaPlayerApi {
}
