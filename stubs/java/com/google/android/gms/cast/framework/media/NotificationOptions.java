// Stand-in for the Google Cast framework (com.google.android.gms.cast), which cannot be had here:
// no cast device is ever found, so no session ever starts.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {
    public final List<String> actions;
    public final int[] compatActionIndices;
    public final String targetActivity;

    NotificationOptions(List<String> actions, int[] compatActionIndices, String targetActivity) {
        this.actions = actions;
        this.compatActionIndices = compatActionIndices;
        this.targetActivity = targetActivity;
    }

    /** a target activity; b(actions, indices) = setActions; a() = build. */
    public static class Builder {
        public String a;
        public List<String> actions;
        public int[] indices;

        public Builder b(List<String> actions, int[] indices) {
            this.actions = actions;
            this.indices = indices;
            return this;
        }

        public NotificationOptions a() {
            return new NotificationOptions(actions, indices, a);
        }
    }
}
