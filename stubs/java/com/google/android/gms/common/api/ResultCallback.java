// Stand-in for the Google Cast framework (com.google.android.gms.cast), which cannot be had here:
// no cast device is ever found, so no session ever starts.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
