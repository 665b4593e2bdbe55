// Stand-in for ExoPlayer (not served from any registry here): only what the app calls. Playback is
// handed to android.media.MediaPlayer; no video renderer is rebuilt, so no picture is drawn.
package com.google.android.exoplayer2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.Log;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one prepared media source with android.media.MediaPlayer: play/pause, position, seek and speed.
 */
public class SimpleExoPlayer implements Player {
    private static final String TAG = "SimpleExoPlayer";

    private final List<EventListener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f);
    private boolean playWhenReady;
    private long positionMs;

    public static final class Builder {
        // the media source opens its file, so the player needs no context
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(ExtractorMediaSource mediaSource) {
        stop();
        mediaPlayer = new MediaPlayer();
        try (AssetFileDescriptor descriptor = mediaSource.open()) {
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            mediaPlayer.prepare();
        } catch (Exception e) {
            // as ExoPlayer does, a source that can't be played leaves the player idle instead of throwing
            Log.e(TAG, "cannot play " + mediaSource.uri, e);
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.setOnCompletionListener(mp -> setPlayWhenReady(false));
        mediaPlayer.seekTo((int) positionMs);
        updatePlayback();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updatePlayback();
    }

    private void updatePlayback() {
        if (mediaPlayer != null) {
            if (playWhenReady && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                applySpeed();
            } else if (!playWhenReady && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, mediaPlayer != null ? STATE_READY : STATE_IDLE);
        }
    }

    // MediaPlayer starts playing when given a speed, so the speed is applied only while it plays
    private void applySpeed() {
        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackParameters.speed));
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : positionMs;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
        if (isPlaying()) {
            applySpeed();
        }
    }

    // Keeps the position and playWhenReady; a later prepare plays again from there
    @Override
    public void stop() {
        if (mediaPlayer != null) {
            positionMs = mediaPlayer.getCurrentPosition();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }
}
