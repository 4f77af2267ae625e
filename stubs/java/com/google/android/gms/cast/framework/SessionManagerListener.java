// Stand-in for the Google Cast framework (com.google.android.gms.cast), which cannot be had here:
// no cast device is ever found, so no session ever starts.
package com.google.android.gms.cast.framework;

/**
 * Session callbacks under the obfuscated names the app implements: n starting, h started (id),
 * f start failed, o ending, m ended, e resuming (id), k resumed (was suspended), j resume failed,
 * d suspended (reason).
 */
public interface SessionManagerListener {
    void d(Session session, int reason);

    void e(Session session, String sessionId);

    void f(Session session, int error);

    void h(Session session, String sessionId);

    void j(Session session, int error);

    void k(Session session, boolean wasSuspended);

    void m(Session session, int error);

    void n(Session session);

    void o(Session session);
}
