// Stand-in for ExoPlayer (not served from any registry here): only what the app calls.
package com.google.android.exoplayer2;

/**
 * A media player, as the app's screens and the player views use it.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_READY = 3;

    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onLoadingChanged(boolean isLoading) {
        }
    }

    void addListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean isPlaying();

    long getCurrentPosition();

    void seekTo(long positionMs);

    PlaybackParameters getPlaybackParameters();

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    void stop();

    void release();
}
