package com.garteria.mobile.newapps;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

/**
 * The home page's video player, a framework fragment that MainFragment finds in the activity's
 * fragment manager by R.id.video_fragment_container. It asks for its player when created and
 * keeps it for getPlayer(); null until then, or when initialization failed.
 */
public class VideoFragment extends YouTubePlayerFragment implements YouTubePlayer.OnInitializedListener {

    /** The YouTube API key. The first commit holds none; the stand-in player does not check it. */
    private static final String DEVELOPER_KEY = "";

    private YouTubePlayer mPlayer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(DEVELOPER_KEY, this);
    }

    public YouTubePlayer getPlayer() {
        return mPlayer;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        mPlayer = player;
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        mPlayer = null;
    }
}
