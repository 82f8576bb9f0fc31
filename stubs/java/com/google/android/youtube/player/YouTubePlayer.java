/*
 * Stand-in for the YouTube Android Player API: the player, its listeners and options.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
    /**
     * Only NOT_PLAYABLE here; the library names further error reasons.
     */
    enum ErrorReason { NOT_PLAYABLE }

    /**
     * No MINIMAL style here, unlike the library.
     */
    enum PlayerStyle { DEFAULT, CHROMELESS }

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void cueVideo(String videoId);

    void loadVideo(String videoId);

    void play();

    boolean isPlaying();

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setFullscreen(boolean fullscreen);

    void setPlayerStyle(PlayerStyle style);
}
