// Stand-in for the Google Cast framework (com.google.android.gms.cast), which cannot be had here:
// no cast device is ever found, so no session ever starts.
package com.google.android.gms.internal.cast;

/** Holder of one value (the media options in CastOptions.Builder). */
public class zzdb<T> {
    public final T value;

    public zzdb(T value) {
        this.value = value;
    }
}
