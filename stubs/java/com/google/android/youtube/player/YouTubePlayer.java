/* Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi 1.2), which no registry serves; not the real library. */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void addFullscreenControlFlag(int flag);

    void setShowFullscreenButton(boolean show);

    /** Loads the video without playing it. */
    void cueVideo(String videoId);
}
