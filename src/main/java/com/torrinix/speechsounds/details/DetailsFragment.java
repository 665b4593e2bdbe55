/*
 * Shows one speech sound: a looping pager of three content pages, a video played from app assets
 * with speed and 3D/x-ray toggles, and a voice recorder that lets the user record and replay
 * themselves. onCreateView reads the layout id and a JSON sound item from the arguments, builds
 * the pager and the player through initVideoPlayer, and wires every button. Recording runs on a
 * background thread: beginRecording starts AudioRecord and the thread, writeAudioDataToFile loops
 * while the volatile isRecording flag is set, and stopRecording clears the flag and joins before
 * releasing the recorder, after which the thread has converted the PCM file to WAV for MediaPlayer
 * playback. Video speed and type live in shared preferences that the toggles, the player setup and
 * the fullscreen round trip all read. Recording is gated by the global Utilities.unlocked flag,
 * which registerPurchases sets when billing reports a completed purchase.
 */
package com.torrinix.speechsounds.details;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.torrinix.speechsounds.R;
import com.torrinix.speechsounds.billing.BillingClientLifecycle;
import com.torrinix.speechsounds.utilities.FullScreenVideoActivity;
import com.torrinix.speechsounds.utilities.MyApp;
import com.torrinix.speechsounds.utilities.Utilities;
import com.torrinix.speechsounds.utilities.data_objects.SoundItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Expects arguments holding an int "layout" (a layout resource id, which also chooses phone or
 * tablet icon variants) and a string "soundJson" holding a Gson-serialized SoundItem.
 */
public class DetailsFragment extends Fragment {

    private PlayerView videoView;
    private PageControl pageControl;
    private SoundItem soundItem;

    /**
     * The AudioRecord buffer is this times BytesPerElement, 2048 * 2 = 4096 bytes, and each read
     * fills a short array of this many samples.
     */
    private int BufferElements2Rec = 2048; // want to play 2048 (2K) since 2 bytes we use only 1024
    private int BytesPerElement = 2; // 2 bytes in 16bit format
    private static final int RECORDER_SAMPLERATE = 44100;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * Volatile because the UI thread writes it in beginRecording and stopRecording while the
     * recording thread polls it in its loop.
     */
    private volatile boolean isRecording = false;
    private ImageButton recordButton;
    private ImageButton playbackButton;
    /**
     * Created up front so the playback button's isPlaying check and the release in onDestroy have
     * an object before any playback; startVoicePlayback replaces it on each play.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Stays false until both permissions are held; the record button silently ignores taps while
     * it is false.
     */
    private boolean permissionToRecord;
    private RelativeLayout tutorialPanel1;
    private RelativeLayout tutorialPanel2;
    private RelativeLayout tutorialPanel3;
    private RelativeLayout tutorialPanel4;
    private RelativeLayout tutorialView;
    /**
     * One-based step of the tutorial; each tap on the tutorial button advances it, and steps past
     * 4 match no case and change nothing.
     */
    private int tutorialIndex = 1;
    private static final int NUM_PAGES = 3;
    /**
     * The speed preference toggles between 1 and this value, so slow mode plays at half speed.
     */
    private static final float SLOW_RATE = 0.5f;
    /**
     * The same array is used for the request and for both grant checks, so recording is enabled
     * only when audio and storage are both granted.
     */
    private String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private PopupWindow paymentWindow;
    private BillingClientLifecycle billingClientLifecycle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getArguments() must be non-null here; the layout id read here is compared against the
        // phone layout throughout the method to choose icons and the title.
        int layoutResourceId = getArguments().getInt("layout");
        final View mainView = inflater.inflate(layoutResourceId, container, false);

        // Instantiate a ViewPager and a PagerAdapter.
        final ViewPager pager = mainView.findViewById(R.id.viewPager);
        // The child fragment manager makes the three pages owned by this fragment rather than by
        // the activity.
        PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Set up page control
        pageControl = mainView.findViewById(R.id.pageControl);
        // One dot per pager page; dot 0 is selected first to match the pager's starting page.
        pageControl.loadDots(NUM_PAGES);
        pageControl.setDotAtIndex(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }
            @Override
            public void onPageSelected(int position) {
                // Keeps the selected dot in step with the page the user swiped to.
                pageControl.setDotAtIndex(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }
        });

        // Read selected sound item from json in bundle
        Gson gson = new Gson();
        String soundJson = getArguments().getString("soundJson");
        // The parsed item is kept in a field because the pager adapter re-serializes it for two
        // pages and the player builds its asset file name from it.
        soundItem = gson.fromJson(soundJson, SoundItem.class);

        // Play video
        videoView = mainView.findViewById(R.id.videoView);
        AspectRatioFrameLayout videoContainer = mainView.findViewById(R.id.videoContainer);
        // Fixes the video frame at 16:9 whatever the surrounding layout size.
        videoContainer.setAspectRatio(16f/9f);
        // Starts at 1 ms with the saved speed, paused until the user presses play.
        initVideoPlayer(1, getVideoSpeedPreference(), false);
        initFullscreenButton();

        // Set action bar title
        String actionBarTitle = soundItem.title;
        // Only titles containing "as in" get the item's sound value and a space prepended; other
        // titles are shown unchanged.
        if (actionBarTitle.contains("as in")) {  // e.g. "k as in kite"
            actionBarTitle = soundItem.sound + " " + soundItem.title;
        }
        // Only the phone layout sets the action bar title, and the cast assumes the host activity
        // is an AppCompatActivity with a support action bar.
        if (layoutResourceId == R.layout.fragment_details_phone) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(actionBarTitle);
        }

        // Init video speed button and logic
        final ImageButton videoSpeedButton = mainView.findViewById(R.id.videoSpeedButton);
        // Button image shows the speed that a tap switches to
        if (getVideoSpeedPreference() == 1f) { // normal speed as default
            // Phone layouts use the plain drawables; any other layout id uses the tablet variants.
            if(layoutResourceId == R.layout.fragment_details_phone)
                videoSpeedButton.setImageResource(R.drawable.ic_video_speed_slow);
            else
                videoSpeedButton.setImageResource(R.drawable.ic_video_speed_ipad_slow);
        }
        else {
            if(layoutResourceId == R.layout.fragment_details_phone)
                videoSpeedButton.setImageResource(R.drawable.ic_video_speed_normal);
            else
                videoSpeedButton.setImageResource(R.drawable.ic_video_speed_ipad_normal);
        }
        // Any stored speed other than exactly 1 counts as slow, so a tap then restores normal
        // speed; otherwise the tap switches to SLOW_RATE.
        videoSpeedButton.setOnClickListener(view -> {
            if (getVideoSpeedPreference() == 1f) {
                if (layoutResourceId == R.layout.fragment_details_phone)
                    videoSpeedButton.setImageResource(R.drawable.ic_video_speed_normal);
                else
                    videoSpeedButton.setImageResource(R.drawable.ic_video_speed_ipad_normal);
                saveVideoSpeedPreference(SLOW_RATE);
            }
            else {
                if (layoutResourceId == R.layout.fragment_details_phone)
                    videoSpeedButton.setImageResource(R.drawable.ic_video_speed_slow);
                else
                    videoSpeedButton.setImageResource(R.drawable.ic_video_speed_ipad_slow);
                saveVideoSpeedPreference(1f);
            }
            // apply() updates the in-memory preferences at once, so reading the preference back
            // here already returns the new speed.
            PlaybackParameters param = new PlaybackParameters(getVideoSpeedPreference());
            // Speed is applied to the running player directly, so position and play state are kept
            // without rebuilding it.
            videoView.getPlayer().setPlaybackParameters(param);
        });

        // Init video type button and logic
        final ImageButton videoTypeButton = mainView.findViewById(R.id.videoTypeButton);
        // Button image shows the video type that a tap switches to
        if (Utilities.getIntPreference("videoType") == 0) {
            if (layoutResourceId == R.layout.fragment_details_phone)
                videoTypeButton.setImageResource(R.drawable.ic_video_type_3d);
            else
                videoTypeButton.setImageResource(R.drawable.ic_video_type_ipad_3d);
        }
        else {
            if (layoutResourceId == R.layout.fragment_details_phone)
                videoTypeButton.setImageResource(R.drawable.ic_video_type_xray);
            else
                videoTypeButton.setImageResource(R.drawable.ic_video_type_ipad_xray);
        }
        videoTypeButton.setOnClickListener(view -> {
            if (Utilities.getIntPreference("videoType") == 0) {
                if (layoutResourceId == R.layout.fragment_details_phone)
                    videoTypeButton.setImageResource(R.drawable.ic_video_type_xray);
                else
                    videoTypeButton.setImageResource(R.drawable.ic_video_type_ipad_xray);
                Utilities.saveIntPreference("videoType", 1);
            }
            else {
                if (layoutResourceId == R.layout.fragment_details_phone)
                    videoTypeButton.setImageResource(R.drawable.ic_video_type_3d);
                else
                    videoTypeButton.setImageResource(R.drawable.ic_video_type_ipad_3d);
                Utilities.saveIntPreference("videoType", 0);
            }
            // Restart from current position and speed, keeping the playing state
            initVideoPlayer(videoView.getPlayer().getCurrentPosition(), getVideoSpeedPreference(), videoView.getPlayer().isPlaying());
        });

        // Init record button and logic
        recordButton = mainView.findViewById(R.id.voiceRecordingButton);
        recordButton.setOnClickListener(view -> {

            if (!permissionToRecord) {
                return;
            }
            // One button both starts and stops, chosen by the shared recording flag.
            if (isRecording) {
                stopRecording();
            }
            else {
                beginRecording();
            }
        });

        // Init voice playback button and logic
        playbackButton = mainView.findViewById(R.id.voicePlaybackButton);
        // Playback stays disabled until a recording has been stopped, because there is no WAV file
        // to play before then.
        disableButton(playbackButton);
        playbackButton.setOnClickListener(view -> {
            // The current MediaPlayer's state decides whether the tap stops or starts playback.
            if (mediaPlayer.isPlaying()) {
                stopVoicePlayback();
            }
            else {
                startVoicePlayback();
            }
        });

        // Request permission to record and check for allow
        if (Utilities.hasPermissions(getContext(), PERMISSIONS)) {
            //Permission to record was already granted
            permissionToRecord = true;
        } else {
            // Ask for permission to record
            requestPermissions(PERMISSIONS, 1234);
        }

        // Init tutorial button and logic
        Button tutorialButton = mainView.findViewById(R.id.tutorialButton);
        tutorialButton.setOnClickListener(view -> {
            tutorialBtnClicked();
        });
        tutorialView = mainView.findViewById(R.id.tutorialView);
        tutorialPanel1 = mainView.findViewById(R.id.tutorialPanel1);
        tutorialPanel2 = mainView.findViewById(R.id.tutorialPanel2);
        tutorialPanel3 = mainView.findViewById(R.id.tutorialPanel3);
        tutorialPanel4 = mainView.findViewById(R.id.tutorialPanel4);
        tutorialPanel2.setVisibility(View.INVISIBLE);
        tutorialPanel3.setVisibility(View.INVISIBLE);
        tutorialPanel4.setVisibility(View.INVISIBLE);

        // The value 1 is saved when the last tutorial panel is dismissed, so the tutorial stays
        // hidden on later visits.
        if (Utilities.getIntPreference("hide_tutorial_details") == 1) {
            tutorialView.setVisibility(View.GONE);
        }

        // Listen for in-app purchases
        billingClientLifecycle = ((MyApp)getActivity().getApplication()).getBillingClientLifecycle();
        // Registers the billing helper as an observer of this fragment's lifecycle so it can react
        // to its lifecycle events.
        getLifecycle().addObserver(billingClientLifecycle);
        // With this fragment as lifecycle owner, purchase updates arrive only while the fragment
        // is active and the observer is removed when it is destroyed.
        billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override public void onChanged(List<Purchase> purchases) {
                if (purchases != null) registerPurchases(purchases);
            }
        });

        return mainView;
    }


    /***** Iterates all purchases registered by Google Play Billing *****/
    private void registerPurchases (List<Purchase> purchases) {

        // Each entry in the PURCHASED state unlocks recording globally, acknowledges its token and
        // closes any open payment window; entries in other states are skipped.
        for (Purchase purchase: purchases) {
            boolean purchased = (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
            if (purchased) {
                purchase.getSkus();
                String token = purchase.getPurchaseToken();
                Utilities.unlocked = true;
                billingClientLifecycle.acknowledgePurchase(token);
                if (null != paymentWindow) {
                    paymentWindow.dismiss();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The real permission state is rechecked instead of the grant results; a denial leaves
        // recording disabled until the fragment is created again.
        if (requestCode == 1234 && Utilities.hasPermissions(getContext(), PERMISSIONS)) {
            permissionToRecord = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The fullscreen activity returns the position under "seek" and the play state under
        // "playing"; the player resumes from them, starting at 1 ms if no seek is given.
        boolean playing = data.getBooleanExtra("playing", false);
        initVideoPlayer(data.getLongExtra("seek", 1), getVideoSpeedPreference(), playing);
    }

    /***** Recording *****/

    private void enableButton(ImageButton button) {
        button.setEnabled(true);
        // Clearing the filter restores the icon's own colors after disableButton tinted it.
        button.setColorFilter(null);
    }

    private void disableButton(ImageButton button) {
        button.setEnabled(false);
        // SRC_IN paints every visible pixel of the icon in the disabled color, keeping only its
        // shape.
        button.setColorFilter(ContextCompat.getColor(MyApp.getContext(), R.color.colorDisabledIcon), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    private void beginRecording() {

        // Locked users get the payment window instead; its reference is kept so registerPurchases
        // can dismiss it once a purchase completes.
        if (Utilities.unlocked) {
            recordButton.setImageResource(R.drawable.ic_recording_stop);
            disableButton(playbackButton);
            // 2048 elements * 2 bytes = 4096 bytes.
            int bufferSize = BufferElements2Rec * BytesPerElement;

            // Mono 16-bit PCM at 44100 Hz; the WAV header in rawToWave writes these same values,
            // so a change here must be made there too.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING, bufferSize);

            recorder.startRecording();
            // The flag is set before the thread starts so its loop sees true on the first check.
            isRecording = true;
            recordingThread = new Thread(new Runnable() {
                public void run() {
                    writeAudioDataToFile();
                }
            }, "AudioRecorder Thread");
            recordingThread.start();


        }
        else {
            paymentWindow = Utilities.openPaymentWindow(getActivity(), getView());
        }
    }

    private void stopRecording() {
        recordButton.setImageResource(R.drawable.ic_recording_microphone);
        enableButton(playbackButton);
        // Guards taps when no recorder exists.
        if (null != recorder) {
            // Clearing the flag ends the thread's loop; joining before stop and release lets its
            // last read finish on a live recorder, and the WAV conversion also runs in that
            // thread, so the file is written by the time join returns.
            isRecording = false;
            // let the thread finish its read and write the wav before the recorder goes
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recorder.stop();
            recorder.release();
            recorder = null;
            recordingThread = null;
        }
    }

    private void writeAudioDataToFile() {
        // Both file names are fixed in the app-specific external directory, so each recording
        // overwrites the previous one.
        String filePath =  getContext().getExternalFilesDir(null).getPath() + "/speech_sounds_temp.pcm";
        String wavFilePath =  getContext().getExternalFilesDir(null).getPath() + "/speech_sounds_temp.wav";
        short sData[] = new short[BufferElements2Rec];
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // Each pass reads up to 2048 samples and writes the whole 4096-byte buffer; because
        // short2byte zeroes the samples, any part a read did not fill is written as silence.
        while (isRecording) {
            // gets the voice output from microphone to byte format
            recorder.read(sData, 0, BufferElements2Rec);

            try {
                // writes the data to file from buffer
                // stores the voice buffer
                byte bData[] = short2byte(sData);
                os.write(bData, 0, BufferElements2Rec * BytesPerElement);
            } catch (IOException e) {
                Log.d("App2", "error:" + e);
                e.printStackTrace();
            }
        }

        // Once the flag clears, the raw stream is closed and converted, so the WAV holds
        // everything recorded in this session.
        try {
            os.close();
            Log.d("App2", "close recorder");
            File pcmFile = new File(filePath);
            File wavFile = new File(wavFilePath);
            try {
                rawToWave(pcmFile, wavFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts samples to little-endian bytes, low byte first: 0x1234 becomes 0x34 then 0x12, and
     * -2 (0xFFFE) becomes 0xFE then 0xFF.
     */
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            // Zeroing the sample after copying it leaves the shared buffer silent for the next
            // read.
            sData[i] = 0;
        }
        return bytes;

    }

    private void startVoicePlayback() {
        // A fresh player is used for each playback because a MediaPlayer accepts a data source
        // only in its idle state; the previous one is released first.
        mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        final String wavFilePath =  getContext().getExternalFilesDir(null).getPath() + "/speech_sounds_temp.wav";
        // When the clip ends, the play icon returns and recording is allowed again.
        mediaPlayer.setOnCompletionListener(arg0 -> {
            playbackButton.setImageResource(R.drawable.ic_playback_play);
            enableButton(recordButton);
        });
        try {
            // play recording
            mediaPlayer.setDataSource(wavFilePath);
            // Synchronous prepare, so start can follow immediately; a missing or unreadable WAV
            // throws and only gets logged.
            mediaPlayer.prepare();
            mediaPlayer.start();
            // button image
            playbackButton.setImageResource(R.drawable.ic_playback_stop);
            // Recording is blocked while the file is being played back.
            disableButton(recordButton);
        } catch (Exception e) {
            Log.d("App2", "error: " + e.toString());
            e.printStackTrace();
        }
    }

    private void stopVoicePlayback() {
        // Stopping leaves this player unusable for restart, but the next play creates a new one
        // anyway.
        mediaPlayer.stop();
        playbackButton.setImageResource(R.drawable.ic_playback_play);
        enableButton(recordButton);
    }

    /**
     * Removes both temporary files so no recording outlives the screen.
     */
    private void deleteVoiceRecording() {
        String path = getContext().getExternalFilesDir(null).getPath();
        new File(path + "/speech_sounds_temp.pcm").delete();
        new File(path + "/speech_sounds_temp.wav").delete();
    }

    /***** Video player *****/
    private void saveVideoSpeedPreference(float speed) {
        // Speed is stored as a float under "videoSpeed" in the private "MyPreferences" file,
        // shared with getVideoSpeedPreference.
        SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("videoSpeed", speed);
        editor.apply();
    }

    private float getVideoSpeedPreference() {
        SharedPreferences sharedPref = MyApp.getContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Returns 1 (normal speed) when nothing has been saved yet.
        float speed = sharedPref.getFloat("videoSpeed", 1f);
        return speed;
    }

    private void openFullscreenDialog() {
        // Save current playing position, speed and state
        long position = videoView.getPlayer().getCurrentPosition();
        float rate = videoView.getPlayer().getPlaybackParameters().speed;
        boolean wasPlaying = false;
        if (videoView.getPlayer().isPlaying()) {
            // Only a playing player is stopped; a paused one is left as it is and reported as not
            // playing.
            videoView.getPlayer().stop();
            wasPlaying = true;
        }
        // Open full screen player
        Intent intent = new Intent(MyApp.getContext(), FullScreenVideoActivity.class);
        intent.putExtra("video", soundItem.video);
        intent.putExtra("rate", rate);
        intent.putExtra("seek", position);
        intent.putExtra("playing", wasPlaying);
        // Request code 1 is not checked in onActivityResult, which handles every result by
        // rebuilding the player.
        startActivityForResult(intent, 1);
    }

    private void initVideoPlayer(long position, float speed, boolean startAutomatically) {
        // Stop any previous initiated player
        if (videoView.getPlayer() != null) {
            videoView.getPlayer().stop();
            videoView.getPlayer().release();
        }
        // Set media source
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(getContext()).build();
        String userAgent = Util.getUserAgent(getContext(), "ExoPlayerInfo");
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), userAgent);
        String file = Utilities.getIntPreference("videoType") == 0 ? soundItem.video + ".mp4" : soundItem.video + "_3d.mp4";
        // Encoding escapes characters such as spaces, so "a b.mp4" becomes "a%20b.mp4" and the
        // asset URI still parses.
        file = Uri.encode(file);
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .setExtractorsFactory(new DefaultExtractorsFactory())
                .createMediaSource(Uri.parse("asset:///video/" + file));
        videoView.setPlayer(player);
        videoView.setControllerAutoShow(true);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // do nothing
            }
            @Override
            public void onLoadingChanged(boolean isLoading) {
                // do nothing
            }
        });
        // Speed is set before prepare so playback starts at the saved rate.
        player.setPlaybackParameters(new PlaybackParameters(speed));
        player.prepare(videoSource);
        // Without autoplay the player prepares and stays paused at the seek position.
        if (startAutomatically) {
            player.setPlayWhenReady(true);
        }
        // Callers pass 1 for a fresh start, or the previous player's position when rebuilding.
        videoView.getPlayer().seekTo(position);
    }

    private void initFullscreenButton() {
        // Looks up the fullscreen button inside the player's controller, so the controller layout
        // must contain both ids.
        PlayerControlView controlView = videoView.findViewById(R.id.exo_controller);
        FrameLayout fullscreenButton = controlView.findViewById(R.id.exo_fullscreen_button);
        fullscreenButton.setOnClickListener(v -> openFullscreenDialog());
    }


    /***** Save recording in file *****/
    /*
     * Since recording is saved into a raw PCM file,
     * we'll convert it to WAV to be playable with external media players.
     */
    private void rawToWave(File rawFile, File waveFile) throws IOException {

        // The whole PCM file is loaded into memory, its length cast to int.
        byte[] rawData = new byte[(int) rawFile.length()];
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(rawFile));
            input.read(rawData);
        } finally {
            if (input != null) {
                input.close();
            }
        }

        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(waveFile));
            // WAVE header
            writeString(output, "RIFF"); // ChunkID
            // ChunkSize is everything after this field: 4 (WAVE) + 24 (fmt chunk) + 8 (data
            // header) = 36 plus the audio, so 4096 bytes of audio gives 4132.
            writeInt(output, 36 + rawData.length); // ChunkSize
            writeString(output, "WAVE"); // Format
            writeString(output, "fmt "); // Subchunk1ID
            writeInt(output, 16); // Subchunk1Size
            writeShort(output, (short) 1); // AudioFormat (1 = PCM)
            writeShort(output, (short) 1); // NumChannels (1 = Mono)
            writeInt(output, RECORDER_SAMPLERATE); // SampleRate
            // ByteRate = sample rate * channels * bytes per sample = 44100 * 1 * 2 = 88200.
            writeInt(output, RECORDER_SAMPLERATE * 2); // ByteRate
            // BlockAlign = channels * bytes per sample = 1 * 2.
            writeShort(output, (short) 2); // BlockAlign
            writeShort(output, (short) 16); // BitsPerSample
            writeString(output, "data"); // Subchunk2ID
            writeInt(output, rawData.length); // Subchunk2Size

            short[] shortArray = new short[rawData.length / 2];
            ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray);
            ByteBuffer bytes = ByteBuffer.allocate(shortArray.length * 2);

            for (short s : shortArray) {
                bytes.putShort(s);
            }
            // The samples are already little-endian from short2byte, so the raw file is appended
            // as it stands after the header.
            output.write(fullyReadFileToBytes(rawFile));

        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Keeps reading until the buffer holds the file's full length.
     */
    private byte[] fullyReadFileToBytes(File f) throws IOException {
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte tmpBuff[] = new byte[size];
        FileInputStream fis= new FileInputStream(f);
        try {
            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } finally {
            fis.close();
        }
        return bytes;
    }

    /**
     * Writes the int little-endian; write(int) keeps only the low 8 bits of each shift, so 88200
     * (0x00015888) becomes 0x88, 0x58, 0x01, 0x00.
     */
    private void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * Same little-endian order for two bytes: 16 becomes 0x10, 0x00.
     */
    private void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes the low byte of each char, which is correct for the ASCII chunk tags used here.
     */
    private void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }

    /**
     * Hides the video by alpha only; the view keeps its space and the player keeps running.
     */
    public void hideVideoView () {
        videoView.setAlpha(0f);
        videoView.invalidate();
        videoView.requestLayout();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (videoView != null) {
            // Assumes the player set in onCreateView is still attached; it is paused, stopped and
            // released so it does not outlive the fragment.
            videoView.getPlayer().setPlayWhenReady(false);
            videoView.getPlayer().stop();
            videoView.getPlayer().release();
        }

        // Stopping first joins the recording thread and releases the recorder before the files are
        // deleted.
        if (isRecording) {
            stopRecording();
        }
        mediaPlayer.release();
        deleteVoiceRecording();
    }


    /***** Screen slider *****/
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed; the other pages are held at most in the started
            // state.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions beyond 2 return null; getCount keeps the pager from asking for them.
            Fragment fragment = null;
            Bundle args = new Bundle();
            Gson gson = new Gson();
            // The item is re-serialized on each call because the list pages receive it as JSON.
            String soundJson = gson.toJson(soundItem);

            switch (position) {
                case 0: // DESCRIPTION
                    // The description page receives only an HTML file name, the item's description
                    // value plus ".html".
                    args.putString("html", soundItem.description + ".html");
                    fragment = new DescriptionFragment();
                    fragment.setArguments(args);
                    break;
                case 1: // WORD LIST
                    fragment = new WordListFragment();
                    args.putString("soundJson", soundJson);
                    fragment.setArguments(args);
                    break;
                case 2: // SENTENCE LIST
                    fragment = new SentenceListFragment();
                    args.putString("soundJson", soundJson);
                    fragment.setArguments(args);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /***** Tutorial *****/
    private void tutorialBtnClicked() {
        // Each tap hides the current panel and shows the next; the fourth tap hides the whole
        // tutorial and saves the flag that keeps it hidden.
        switch(tutorialIndex) {
            case 1:
                tutorialPanel1.setVisibility(View.INVISIBLE);
                tutorialPanel2.setVisibility(View.VISIBLE);
                break;
            case 2:
                tutorialPanel2.setVisibility(View.INVISIBLE);
                tutorialPanel3.setVisibility(View.VISIBLE);
                break;
            case 3:
                tutorialPanel3.setVisibility(View.INVISIBLE);
                tutorialPanel4.setVisibility(View.VISIBLE);
                break;
            case 4:
                tutorialView.setVisibility(View.GONE);
                Utilities.saveIntPreference("hide_tutorial_details", 1);
                break;
        }
        tutorialIndex++;
    }
}
