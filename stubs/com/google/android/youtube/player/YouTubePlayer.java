// Stand-in for the YouTube Android Player API: the player, with just the members this app calls.
package com.google.android.youtube.player;

/**
 * Declares far fewer members than the library's player, which also has play, pause, cueVideo and
 * seeking, among others.
 */
public interface YouTubePlayer {

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void loadVideo(String videoId);

    boolean isPlaying();

    void release();

    /**
     * Empty here; the library's Provider declares initialize with a developer key and listener.
     */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * Only DEFAULT; the library also has MINIMAL and CHROMELESS.
     */
    enum PlayerStyle {
        DEFAULT
    }

    /**
     * Only UNKNOWN, where the library has many reasons such as NOT_PLAYABLE.
     */
    enum ErrorReason {
        UNKNOWN
    }
}
