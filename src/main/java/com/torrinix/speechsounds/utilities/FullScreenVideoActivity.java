package com.torrinix.speechsounds.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.torrinix.speechsounds.R;

import java.util.Objects;

/**
 * Plays one asset video fullscreen and returns rate, position and playing state to the caller as a
 * result.
 */
public class FullScreenVideoActivity extends Activity {

    private PlayerView videoView;
    private float rate;
    private boolean playing;
    private long seek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load selected video name from intent extra
        String videoName = getIntent().getStringExtra("video");
        // Missing extras fall back to normal speed, paused, and a position of 1 ms.
        float currentRate = getIntent().getFloatExtra("rate", 1.0F);
        boolean currentlyPlaying = getIntent().getBooleanExtra("playing", false);
        long currentSeek = getIntent().getLongExtra("seek", 1);

        // Hide title bar and status bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView, or the framework throws.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set content view
        setContentView(R.layout.activity_full_screen_video);

        // Initialize video view
        videoView = findViewById(R.id.videoView);
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(this).build();
        String userAgent = Util.getUserAgent(MyApp.getContext(), "ExoPlayerInfo");

        // Check if video should be 3D or not, otherwise use default
        String encodedName;
        // Preference 0, also the default when unset, picks the plain file; any other value picks
        // the "_3d" file.
        if (Utilities.getIntPreference("videoType") == 0) {
            // Encoding keeps names with spaces valid in the URI, e.g. "ba ll" becomes
            // "ba%20ll.mp4".
            encodedName = Uri.encode(videoName + ".mp4");
        }
        else {
            encodedName = Uri.encode(videoName + "_3d.mp4");
        }

        // Create media source
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                MyApp.getContext(), userAgent);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .setExtractorsFactory(extractorsFactory)
                .createMediaSource(Uri.parse("asset:///video/" + encodedName));

        // Set view player
        videoView.setPlayer(player);
        videoView.setControllerAutoShow(true);

        // Set playback rate
        PlaybackParameters params = new PlaybackParameters(currentRate);
        player.setPlaybackParameters(params);

        // Prepare the player with the source.
        player.prepare(videoSource);

        // Force autoplay if currently playing
        if (currentlyPlaying) {
            // Otherwise the player stays paused at the restored position.
            player.setPlayWhenReady(true);
        }

        // Set current position
        Objects.requireNonNull(videoView.getPlayer()).seekTo(currentSeek);

        // Override the fullscreen button click to close the player
        initFullscreenButton();
    }

    /**
     * The controller layout must contain exo_fullscreen_icon and exo_fullscreen_button, or these
     * lookups return null. The icon is swapped to "shrink" since this screen is already
     * fullscreen.
     */
    private void initFullscreenButton() {
        PlayerControlView controlView = videoView.findViewById(R.id.exo_controller);
        ImageView fullScreenIcon = controlView.findViewById(R.id.exo_fullscreen_icon);
        FrameLayout fullScreenButton = controlView.findViewById(R.id.exo_fullscreen_button);

        fullScreenIcon.setImageDrawable(ContextCompat.getDrawable(MyApp.getContext(), R.drawable.ic_fullscreen_shrink));
        fullScreenButton.setOnClickListener(v -> closeFullscreenDialog());
    }

    @Override
    public void onBackPressed() {
        // Capture current video settings
        setCurrentVideoSettings();

        // Close activity
        finish();
    }

    // Closes the full screen player and returns to the regular activity
    private void closeFullscreenDialog() {
        // Capture current video settings
        setCurrentVideoSettings();

        // Close activity
        finish();
    }

    /**
     * Values are read before stop and release; afterwards the player no longer holds them and
     * cannot be reused.
     */
    private void setCurrentVideoSettings() {
        // Toggle playing to false
        playing = false;

        // Get current stop and replay data
        seek = Objects.requireNonNull(videoView.getPlayer()).getCurrentPosition();
        rate = videoView.getPlayer().getPlaybackParameters().speed;
        // Recorded before pausing, since setPlayWhenReady(false) would make isPlaying false.
        if (videoView.getPlayer().isPlaying()) playing = true;

        // Stop and gracefully release the player
        videoView.getPlayer().setPlayWhenReady(false);
        videoView.getPlayer().stop();
        videoView.getPlayer().release();
    }

    // Left by any other route, such as a rotation, the player is let go here
    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.getPlayer().release();
    }

    /**
     * Returns the fields last captured by setCurrentVideoSettings; both close paths capture them
     * before finishing.
     */
    @Override
    public void finish() {
        // Return data to parent activity via intent
        Intent data = new Intent();
        data.putExtra("rate", rate);
        data.putExtra("seek", seek);
        data.putExtra("playing", playing);
        setResult(Activity.RESULT_OK, data);

        // Finish
        super.finish();
    }
}
