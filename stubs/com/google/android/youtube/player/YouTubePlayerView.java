// Stand-in for the YouTube Android Player API: the view that shows a player. Without the YouTube
// app, initializing fails with SERVICE_MISSING; with it, the player loads a video by telling its
// state listener, and plays until released; a released player refuses to load. No video is
// fetched: there is no network here.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Unlike the library's view, which can only be created in a YouTubeBaseActivity, this one accepts
 * any context, and it answers initialize at once on the calling thread rather than later.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        YouTubeInitializationResult result = YouTubeInitializationResult.check(getContext());
        if (result == YouTubeInitializationResult.SUCCESS) {
            listener.onInitializationSuccess(this, new Player(), false);
        } else {
            listener.onInitializationFailure(this, result);
        }
    }

    private static final class Player implements YouTubePlayer {
        private PlayerStateChangeListener listener;
        private boolean playing;
        private boolean released;

        /**
         * The style is ignored, unlike the library, where it changes the controls shown.
         */
        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
            playing = true;
            if (listener != null) {
                listener.onLoading();
                listener.onLoaded(videoId);
                listener.onVideoStarted();
            }
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void release() {
            playing = false;
            released = true;
        }
    }
}
