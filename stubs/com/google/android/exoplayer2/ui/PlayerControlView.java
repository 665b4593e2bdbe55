// Stand-in for ExoPlayer (not served from any registry here): only what the app calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * The controls built from the app's exo_player_control_view layout: exo_play and exo_pause drive
 * the player, and the one that applies shows.
 */
public class PlayerControlView extends FrameLayout implements Player.EventListener {
    private final View playButton;
    private final View pauseButton;
    private Player player;

    public PlayerControlView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.exo_player_control_view, this);
        playButton = findViewById(R.id.exo_play);
        pauseButton = findViewById(R.id.exo_pause);
        playButton.setOnClickListener(v -> player.setPlayWhenReady(true));
        pauseButton.setOnClickListener(v -> player.setPlayWhenReady(false));
        onPlayerStateChanged(false, Player.STATE_IDLE);
    }

    void setPlayer(Player player) {
        this.player = player;
        player.addListener(this);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        playButton.setVisibility(playWhenReady ? GONE : VISIBLE);
        pauseButton.setVisibility(playWhenReady ? VISIBLE : GONE);
    }
}
