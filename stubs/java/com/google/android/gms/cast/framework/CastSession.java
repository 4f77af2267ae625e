// Stand-in for the Google Cast framework (com.google.android.gms.cast), which cannot be had here:
// no cast device is ever found, so no session ever starts.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    public RemoteMediaClient getRemoteMediaClient() {
        return null;
    }
}
