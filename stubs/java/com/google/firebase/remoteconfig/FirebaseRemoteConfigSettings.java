// Stand-in for Firebase (com.google.firebase), which cannot be had here: no server is reached; a
// Remote Config fetch completes at once and every value comes from the app's in-app defaults.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
