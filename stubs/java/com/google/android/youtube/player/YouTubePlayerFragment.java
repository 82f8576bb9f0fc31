/*
 * Stand-in for the YouTube Android Player API's fragment. A video host is not rebuilt: the
 * fragment shows the id of the cued or playing video as text, and its player answers initialize
 * on the main thread, then reports loading, loaded and started to the state listener.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private TextView screen;

    /**
     * onAdStarted, onVideoEnded and onError are never called here, unlike the library, which
     * reports ads, ends and errors.
     */
    private final YouTubePlayer player = new YouTubePlayer() {
        private PlayerStateChangeListener listener;
        private String videoId;
        private boolean playing;

        public void cueVideo(String id) {
            videoId = id;
            playing = false;
            show("cued " + id);
            if (listener != null) {
                listener.onLoading();
                listener.onLoaded(id);
            }
        }

        public void loadVideo(String id) {
            cueVideo(id);
            play();
        }

        public void play() {
            if (videoId != null) {
                playing = true;
                show("playing " + videoId);
                if (listener != null) {
                    listener.onVideoStarted();
                }
            }
        }

        public boolean isPlaying() {
            return playing;
        }

        public void setPlayerStateChangeListener(PlayerStateChangeListener stateChangeListener) {
            listener = stateChangeListener;
        }

        // Fullscreen and style requests are ignored here; the library applies them.
        public void setFullscreen(boolean fullscreen) {
        }

        public void setPlayerStyle(PlayerStyle style) {
        }
    };

    /**
     * The key is ignored and this always succeeds; the library can fail.
     */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerFragment.this, player, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(getActivity());
        screen.setTextColor(Color.WHITE);
        return screen;
    }

    private void show(String text) {
        if (screen != null) {
            screen.setText(text);
        }
    }
}
