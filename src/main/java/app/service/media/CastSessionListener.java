/*
 * Relays cast session callbacks to the playback service. The callbacks f, j and m release the cast
 * player; h and k pass the session to setupCastSession, with k first marking the session as
 * resumed; d clears that resumed mark. Every callback casts its session to CastSession, so a
 * session of any other type throws.
 */
package app.service.media;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.mp.videoplayer.audio.service.MediaPlaybackService;

public class CastSessionListener implements SessionManagerListener {
    public final MediaPlaybackService service;

    public CastSessionListener(MediaPlaybackService service) {
        this.service = service;
    }

    /**
     * Switches cast mode off first, then pauses only if the service still reports that it is
     * playing.
     */
    public final void releaseCastPlayer() {
        this.service.setCastActive(false);
        MediaPlaybackService mediaPlaybackService = this.service;
        if (mediaPlaybackService.playing) {
            mediaPlaybackService.pause();
        }
    }

    @Override
    public void d(Session session, int i2) {
        CastSession castSession = (CastSession) session;
        this.service.castResumed = false;
    }

    @Override
    public void e(Session session, String str) {
        CastSession castSession = (CastSession) session;
    }

    @Override
    public void f(Session session, int i2) {
        CastSession castSession = (CastSession) session;
        releaseCastPlayer();
    }

    @Override
    public void h(Session session, String str) {
        CastSession castSession = (CastSession) session;
        this.service.setupCastSession(castSession);
    }

    @Override
    public void j(Session session, int i2) {
        CastSession castSession = (CastSession) session;
        releaseCastPlayer();
    }

    @Override
    public void k(Session session, boolean z) {
        CastSession castSession = (CastSession) session;
        MediaPlaybackService mediaPlaybackService = this.service;
        mediaPlaybackService.castResumed = true;
        mediaPlaybackService.setupCastSession(castSession);
    }

    @Override
    public void m(Session session, int i2) {
        CastSession castSession = (CastSession) session;
        releaseCastPlayer();
    }

    @Override
    public void n(Session session) {
        CastSession castSession = (CastSession) session;
    }

    @Override
    public void o(Session session) {
        CastSession castSession = (CastSession) session;
    }
}
