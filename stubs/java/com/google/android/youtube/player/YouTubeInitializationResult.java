/* Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi 1.2), which no registry serves; not the real library. */
package com.google.android.youtube.player;

/** Why a player could not start; the stand-in player always starts. */
public enum YouTubeInitializationResult {
}
