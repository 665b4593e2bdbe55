// Stand-in for ExoPlayer (not served from any registry here): only what the app calls.
package com.google.android.exoplayer2;

/**
 * The playback speed of a player.
 */
public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
