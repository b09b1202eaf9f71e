// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: the callers set nothing, and
// the stand-in fetches on every fetchAndActivate, so the settings hold nothing.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
