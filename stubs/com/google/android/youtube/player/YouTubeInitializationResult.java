// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a thumbnail view
// or player failed to initialize. The stand-in never fails, so it names one reason only.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
