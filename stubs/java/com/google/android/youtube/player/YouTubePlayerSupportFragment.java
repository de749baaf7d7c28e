/* Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi 1.2), which no registry serves; not the real library. */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A player fragment that reports a started player to its listener once its view exists, and
 * shows the id of the video cued on that player.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener listener;
    private TextView screen;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /**
     * Ignores the developer key and never reports failure, unlike the real player, which can fail
     * to start.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
        if (screen != null) report();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        return screen;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (listener != null) report();
    }

    private void report() {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void addFullscreenControlFlag(int flag) {
            }

            @Override
            public void setShowFullscreenButton(boolean show) {
            }

            @Override
            public void cueVideo(String videoId) {
                // Shows the id as text in place of the video the real player would load.
                screen.setText(videoId);
            }
        }, false);
    }
}
