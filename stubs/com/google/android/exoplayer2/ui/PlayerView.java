// Stand-in for ExoPlayer (not served from any registry here): only what the app calls. No video
// renderer is rebuilt: the view holds the controls and draws no picture.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * Holds a player and its PlayerControlView, whose id is exo_controller.
 */
public class PlayerView extends FrameLayout {
    private final PlayerControlView controller;
    private Player player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new PlayerControlView(context);
        controller.setId(R.id.exo_controller);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
        this.player = player;
        controller.setPlayer(player);
    }

    public Player getPlayer() {
        return player;
    }

    // The controls here are always shown
    public void setControllerAutoShow(boolean controllerAutoShow) {
    }
}
