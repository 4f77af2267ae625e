// Stand-in for the Google Cast framework (com.google.android.gms.cast), which cannot be had here:
// no cast device is ever found, so no session ever starts.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.internal.cast.zzdb;

public class CastOptions {
    public final String receiverApplicationId;
    public final CastMediaOptions castMediaOptions;

    CastOptions(String receiverApplicationId, CastMediaOptions castMediaOptions) {
        this.receiverApplicationId = receiverApplicationId;
        this.castMediaOptions = castMediaOptions;
    }

    /** a receiver app id, d resume saved session, e media options, f volume by buttons; a() = build. */
    public static class Builder {
        public String a;
        public boolean d;
        public zzdb<CastMediaOptions> e;
        public boolean f;

        public CastOptions a() {
            return new CastOptions(a, e == null ? null : e.value);
        }
    }
}
