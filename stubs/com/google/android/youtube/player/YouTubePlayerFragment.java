// Stand-in for the YouTube Android Player API's YouTubePlayerFragment: a framework fragment whose
// view is an empty box and whose player plays nothing, only keeping its playing state and its
// position (which advances with SystemClock.uptimeMillis while playing).
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private final InMemoryPlayer player = new InMemoryPlayer();

    /** Hands the player over at once; the key is not checked. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, player, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    private static final class InMemoryPlayer implements YouTubePlayer {

        private boolean playing = false;
        /** Position when playing last started or the position was set. */
        private int position = 0;
        private long startedAt = 0;

        @Override
        public void play() {
            if (playing) return;
            startedAt = SystemClock.uptimeMillis();
            playing = true;
        }

        @Override
        public void pause() {
            position = getCurrentTimeMillis();
            playing = false;
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public int getCurrentTimeMillis() {
            if (!playing) return position;
            return position + (int) (SystemClock.uptimeMillis() - startedAt);
        }

        @Override
        public void seekToMillis(int milliseconds) {
            position = milliseconds;
            startedAt = SystemClock.uptimeMillis();
        }
    }
}
