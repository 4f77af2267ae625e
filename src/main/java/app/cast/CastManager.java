/*
 * Keeps one process-wide CastManager registered with the Cast session manager for CastSession
 * events. getInstance builds it lazily and the same object is returned after that. Listeners are
 * kept in a list that ignores duplicates, and notifyConnected calls each of them. Both h and k
 * call notifyConnected, while the other session callbacks do nothing. isConnected asks the session
 * manager for the current cast session on each call instead of keeping its own state.
 */
package app.cast;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.mp.videoplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one cast helper over the Cast framework: tells whether a session is connected, puts
 * the cast button in a menu, and tells its listeners when a session starts or resumes.
 */
public class CastManager implements SessionManagerListener {

    public interface CastListener {
        void onConnected();
    }

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static CastManager instance;
    public final CastContext castContext;
    public final List<CastListener> listeners = new ArrayList<>();

    public CastManager(Context context) {
        castContext = CastContext.getSharedInstance(context);
        // Registering for CastSession.class means only cast sessions reach the callbacks below.
        castContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
    }

    public static synchronized CastManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the long-lived singleton holds no reference
            // to the calling Activity.
            instance = new CastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addListener(CastListener listener) {
        // A listener that is already present is not added again, so it is called once per
        // notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CastListener listener) {
        listeners.remove(listener);
    }

    public void setUpMediaRouteButton(Activity activity, Menu menu) {
        CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), menu, R.id.media_route_menu_item);
    }

    public boolean isConnected() {
        // This returns null when there is no current cast session, and that case counts as not
        // connected.
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected();
    }

    public void notifyConnected() {
        // The loop runs over a copy, so a listener can remove itself inside onConnected without a
        // ConcurrentModificationException.
        for (CastListener listener : new ArrayList<>(listeners)) {
            listener.onConnected();
        }
    }

    @Override
    public void h(Session session, String sessionId) {
        notifyConnected();
    }

    @Override
    public void k(Session session, boolean wasSuspended) {
        notifyConnected();
    }

    @Override
    public void d(Session session, int reason) {
    }

    @Override
    public void e(Session session, String sessionId) {
    }

    @Override
    public void f(Session session, int error) {
    }

    @Override
    public void j(Session session, int error) {
    }

    @Override
    public void m(Session session, int error) {
    }

    @Override
    public void n(Session session) {
    }

    @Override
    public void o(Session session) {
    }
}
