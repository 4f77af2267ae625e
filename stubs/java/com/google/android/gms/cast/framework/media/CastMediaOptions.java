// Stand-in for the Google Cast framework (com.google.android.gms.cast), which cannot be had here:
// no cast device is ever found, so no session ever starts.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    public final String expandedControllerActivity;
    public final NotificationOptions notificationOptions;

    CastMediaOptions(String expandedControllerActivity, NotificationOptions notificationOptions) {
        this.expandedControllerActivity = expandedControllerActivity;
        this.notificationOptions = notificationOptions;
    }

    /** b expanded controller activity, c notification options; a() = build. */
    public static class Builder {
        public String b;
        public NotificationOptions c;

        public CastMediaOptions a() {
            return new CastMediaOptions(b, c);
        }
    }
}
