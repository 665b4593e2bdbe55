/*
 * Robolectric tests that drive the vowel details screen on phone and tablet configurations. They
 * cover the title, description pages and tutorial, clip playback on the word and sentence pages,
 * the video player's speed, type and fullscreen hand-off, and voice recording to a WAV file.
 * openVowel walks from the main menu to the first vowel's details. Microphone feeds
 * ShadowAudioRecord a counting sample stream so the recorded bytes can be checked. Players are
 * found by their asset data source and checked by ShadowMediaPlayer state, where END means
 * released.
 */
package com.torrinix.speechsounds;

import static com.torrinix.speechsounds.Screens.asset;
import static com.torrinix.speechsounds.Screens.player;
import static com.torrinix.speechsounds.Screens.row;
import static com.torrinix.speechsounds.Screens.start;
import static com.torrinix.speechsounds.Screens.tapRow;
import static com.torrinix.speechsounds.Screens.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.torrinix.speechsounds.details.SentenceListFragment;
import com.torrinix.speechsounds.details.WordListFragment;
import com.torrinix.speechsounds.utilities.FullScreenVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class DetailsTest {

    /** Opens the first (trial) vowel from the main menu on a phone. */
    private static ActivityController<PhoneFragmentActivity> openVowel() {
        // The first main-menu row opens the vowel list. Its first row starts the details activity,
        // which is built from that intent and set up fully before idling the main looper.
        MainActivity main = start();
        tapRow(main, R.id.recyclerView, 0);
        PhoneFragmentActivity vowels = Screens.follow(main);
        tapRow(vowels, R.id.recyclerView, 0);
        Intent intent = shadowOf(vowels).getNextStartedActivity();
        ActivityController<PhoneFragmentActivity> details = Robolectric.buildActivity(PhoneFragmentActivity.class, intent).setup();
        Screens.idle();
        return details;
    }

    private static int drawableId(Activity activity, int buttonId) {
        // Reports which drawable resource the button's image was created from, so icon swaps can
        // be compared by resource id.
        return shadowOf(((ImageButton) view(activity, buttonId)).getDrawable()).getCreatedFromResId();
    }

    private static float preferredSpeed() {
        // Reads the video speed as stored in the app's shared preferences, defaulting to 1 when
        // unset.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getFloat("videoSpeed", 1f);
    }

    /** A page of the details' pager, which the details fragment holds. */
    private static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        // Pages live in the child fragment manager of each top-level fragment, so both levels are
        // searched; the first match wins.
        for (Fragment details : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment fragment : details.getChildFragmentManager().getFragments()) {
                if (type.isInstance(fragment)) {
                    return type.cast(fragment);
                }
            }
        }
        throw new AssertionError(type + " not shown");
    }

    @Test
    public void detailsShowTitlePagesDotsDescriptionAndAFourStepTutorial() {
        PhoneFragmentActivity details = openVowel().get();
        assertEquals("cat", details.getSupportActionBar().getTitle());
        // The description is loaded as HTML data through loadDataWithBaseURL, not by URL, so the
        // loaded data is read back.
        String description = shadowOf((WebView) view(details, R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(description, description.contains("The short <b>a</b> sound"));

        ViewPager pager = view(details, R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        android.view.ViewGroup dots = view(details, R.id.pageControl);
        assertEquals(5, dots.getChildCount()); // three dots with a spacer between each
        PorterDuffColorFilter marked = new PorterDuffColorFilter(ContextCompat.getColor(details, R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        // The current page's dot is tinted with the dark primary colour and the others white.
        // After moving to page 2, the last child, index 4, is the marked one.
        assertEquals(marked, dots.getChildAt(4).getBackground().getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY), dots.getChildAt(0).getBackground().getColorFilter());

        int[] panels = {R.id.tutorialPanel1, R.id.tutorialPanel2, R.id.tutorialPanel3, R.id.tutorialPanel4};
        for (int step = 0; step < panels.length; step++) {
            // Each tap on the tutorial button hides the current panel and shows the next. The
            // fourth tap closes the tutorial.
            assertTrue(view(details, panels[step]).isShown());
            view(details, R.id.tutorialButton).performClick();
        }
        assertFalse(view(details, R.id.tutorialView).isShown());
        // A freshly opened details screen shows no tutorial, so finishing it is remembered beyond
        // the screen it was finished on.
        assertFalse(view(openVowel().get(), R.id.tutorialView).isShown());
    }

    @Test
    @Config(qualifiers = Screens.TABLET)
    public void tabletShowsDetailsBesideTheMenu() {
        MainActivity main = start();
        // On a tablet both taps land in the main activity: the first shows the vowel list, the
        // second shows the first vowel's details beside it.
        tapRow(main, R.id.recyclerView, 0);
        tapRow(main, R.id.recyclerView, 0);
        // Lets delayed setup of the details pane run before its buttons are read.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The tablet pane starts with the tablet variants of the slow-speed and 3D icons, and the
        // action bar keeps the list's title.
        assertEquals(R.drawable.ic_video_speed_ipad_slow, drawableId(main, R.id.videoSpeedButton));
        assertEquals(R.drawable.ic_video_type_ipad_3d, drawableId(main, R.id.videoTypeButton));
        assertEquals("Vowels", main.getSupportActionBar().getTitle());
    }

    @Test
    public void wordsAndSentencesPlayTheirClipsAndMarkTheirSpeaker() throws Exception {
        PhoneFragmentActivity details = openVowel().get();
        ViewPager pager = view(details, R.id.viewPager);
        pager.setCurrentItem(1);
        // Page 1 holds the word list. Row 0 is the first word, whose clip is apple.m4a.
        RecyclerView words = page(details, WordListFragment.class).getView().findViewById(R.id.recyclerView);
        ImageView apple = row(words, 0).findViewById(R.id.speakerImage);
        row(words, 0).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player(asset("audio/words/apple.m4a")).getState());
        assertNotNull(apple.getColorFilter());

        row(words, 1).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player(asset("audio/words/hat.m4a")).getState());
        // Playing another word clears the first speaker's tint, so only the playing row is marked.
        assertNull(apple.getColorFilter());
        assertNotNull(((ImageView) row(words, 1).findViewById(R.id.speakerImage)).getColorFilter());

        pager.setCurrentItem(2);
        RecyclerView sentences = page(details, SentenceListFragment.class).getView().findViewById(R.id.recyclerView);
        row(sentences, 0).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player(asset("audio/sentences/The cat has a hat.mp3")).getState());
    }

    @Test
    @Config(qualifiers = Screens.TABLET)
    public void leavingTabletDetailsReleasesTheirClipPlayers() throws Exception {
        MainActivity main = start();
        tapRow(main, R.id.recyclerView, 0);
        tapRow(main, R.id.recyclerView, 0);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((ViewPager) view(main, R.id.viewPager)).setCurrentItem(2);
        row((RecyclerView) page(main, WordListFragment.class).getView().findViewById(R.id.recyclerView), 0).performClick();
        row((RecyclerView) page(main, SentenceListFragment.class).getView().findViewById(R.id.recyclerView), 0).performClick();
        ShadowMediaPlayer word = player(asset("audio/words/apple.m4a"));
        ShadowMediaPlayer sentence = player(asset("audio/sentences/The cat has a hat.mp3"));
        assertEquals(ShadowMediaPlayer.State.STARTED, word.getState());

        main.onBackPressed();
        Screens.idle();
        // Backing out of the pane must release both clip players, not just stop them.
        assertEquals(ShadowMediaPlayer.State.END, word.getState());
        assertEquals(ShadowMediaPlayer.State.END, sentence.getState());
    }

    @Test
    public void videoPlaysAndKeepsPositionAndSpeedAcrossTypeAndFullscreen() throws Exception {
        PhoneFragmentActivity details = openVowel().get();
        PlayerView videoView = view(details, R.id.videoView);
        Player player = videoView.getPlayer();
        // The clip is prepared on opening but does not play until the play control is tapped.
        assertEquals(ShadowMediaPlayer.State.PREPARED, player(asset("video/vowel_a.mp4")).getState());
        assertFalse(player.isPlaying());
        videoView.findViewById(R.id.exo_play).performClick();
        assertTrue(player.isPlaying());

        view(details, R.id.videoSpeedButton).performClick();
        // One tap sets the speed to 0.5, stores it and applies it to the running player. The icon
        // then shows the normal speed the next tap will choose.
        assertEquals(0.5f, preferredSpeed(), 0f);
        assertEquals(0.5f, player.getPlaybackParameters().speed, 0f);
        assertEquals(R.drawable.ic_video_speed_normal, drawableId(details, R.id.videoSpeedButton));

        // Two simulated seconds of playback move the position past zero, so keeping the position
        // across the type switch can be checked.
        shadowOf(details.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long position = player.getCurrentPosition();
        assertTrue(position > 0);
        view(details, R.id.videoTypeButton).performClick();
        Screens.idle();
        Player typed = videoView.getPlayer();
        // Switching to the 3D clip keeps the position, the playing state and the half speed.
        assertEquals(ShadowMediaPlayer.State.STARTED, player(asset("video/vowel_a_3d.mp4")).getState());
        assertEquals(position, typed.getCurrentPosition());
        assertTrue(typed.isPlaying());
        assertEquals(0.5f, typed.getPlaybackParameters().speed, 0f);

        videoView.findViewById(R.id.exo_fullscreen_button).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(details).getNextStartedActivityForResult();
        // The "video" extra carries the base clip name. The fullscreen screen still plays the 3D
        // clip, as the next check shows.
        assertEquals("vowel_a", opened.intent.getStringExtra("video"));
        ActivityController<FullScreenVideoActivity> fullscreen = Robolectric.buildActivity(FullScreenVideoActivity.class, opened.intent).setup();
        Screens.idle();
        Player fullPlayer = ((PlayerView) fullscreen.get().findViewById(R.id.videoView)).getPlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, player(asset("video/vowel_a_3d.mp4")).getState());
        long seek = opened.intent.getLongExtra("seek", 0);
        // The seek position is taken when fullscreen is opened, after the two seconds already
        // played, so it is at least the earlier position.
        assertTrue(seek >= position);
        assertEquals(seek, fullPlayer.getCurrentPosition(), 100); // it plays on while the screen opens
        assertEquals(0.5f, fullPlayer.getPlaybackParameters().speed, 0f);
        assertTrue(fullPlayer.isPlaying());
        ShadowMediaPlayer shown = player(asset("video/vowel_a_3d.mp4"));
        fullscreen.recreate(); // rotated: the new screen plays, the old one lets its player go
        // Recreating the fullscreen screen must release the player of the instance that went away.
        assertEquals(ShadowMediaPlayer.State.END, shown.getState());

        shadowOf(fullscreen.get().getMainLooper()).idleFor(Duration.ofSeconds(1));
        fullscreen.get().onBackPressed();
        Intent result = shadowOf(fullscreen.get()).getResultIntent();
        assertTrue(result.getBooleanExtra("playing", false));
        long returned = result.getLongExtra("seek", 0);
        // After another simulated second, the returned seek exceeds the one fullscreen started
        // from.
        assertTrue(returned > seek);
        // Feeding the result back to details must resume playback at the returned position.
        shadowOf(details).receiveResult(opened.intent, Activity.RESULT_OK, result);
        Screens.idle();
        Player back = videoView.getPlayer();
        assertEquals(returned, back.getCurrentPosition(), 100);
        assertTrue(back.isPlaying());

        view(details, R.id.videoSpeedButton).performClick();
        // A second tap returns the speed to 1 and stores it. Toggling the type again goes back to
        // the plain clip.
        assertEquals(1f, preferredSpeed(), 0f);
        view(details, R.id.videoTypeButton).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player(asset("video/vowel_a.mp4")).getState());
    }

    @Test
    public void recordingWritesAWavThatPlaysBackAndIsDeletedOnLeaving() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAudioRecord.setSource(new Microphone());
        ActivityController<PhoneFragmentActivity> controller = openVowel();
        PhoneFragmentActivity details = controller.get();
        // Without this purchase step the recording button only asks to subscribe, as the last test
        // shows.
        Screens.handPurchase(0);

        File dir = details.getExternalFilesDir(null);
        File pcm = new File(dir, "speech_sounds_temp.pcm");
        File wav = new File(dir, "speech_sounds_temp.wav");
        // Playback stays disabled until something has been recorded.
        assertFalse(view(details, R.id.voicePlaybackButton).isEnabled());
        view(details, R.id.voiceRecordingButton).performClick();
        assertEquals(R.drawable.ic_recording_stop, drawableId(details, R.id.voiceRecordingButton));
        // Waits up to 100 × 50 ms, 5 s in all, for at least 8192 bytes of PCM to reach the temp
        // file.
        for (int i = 0; i < 100 && pcm.length() < 8192; i++) {
            Thread.sleep(50); // speak for a while
        }
        view(details, R.id.voiceRecordingButton).performClick();
        assertTrue(view(details, R.id.voicePlaybackButton).isEnabled());

        // the wav is whole once the stop tap returns
        byte[] raw = Files.readAllBytes(pcm.toPath());
        assertTrue("recorded " + raw.length + " bytes", raw.length >= 4096);
        // Recorded bytes reach the PCM file in whole 4096-byte chunks, so any length that is not a
        // multiple of 4096 means a partial write.
        assertEquals(0, raw.length % 4096);
        ByteBuffer samples = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian 16-bit samples from the counting microphone: byte offset 2 is sample 1,
        // and offset 2000 is sample 1000.
        assertEquals(1, samples.getShort(2)); // the samples as the microphone gave them
        assertEquals(1000, samples.getShort(2000));

        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", text(header, 0));
        // The RIFF size is 36 header bytes after this field plus the data. For example, 8192 bytes
        // of PCM give 8228.
        assertEquals(36 + raw.length, header.getInt(4));
        assertEquals("WAVE", text(header, 8));
        assertEquals("fmt ", text(header, 12));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20)); // PCM
        assertEquals(1, header.getShort(22)); // mono
        assertEquals(44100, header.getInt(24));
        // The byte rate is 44100 samples × 1 channel × 2 bytes = 88200. Block align is 2 and bits
        // per sample is 16.
        assertEquals(88200, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", text(header, 36));
        // The data chunk's size equals the PCM length, and the PCM bytes follow unchanged from
        // offset 44.
        assertEquals(raw.length, header.getInt(40));
        byte[] data = new byte[raw.length];
        header.position(44);
        header.get(data);
        assertArrayEquals(raw, data);

        view(details, R.id.voicePlaybackButton).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player(DataSource.toDataSource(wav.getPath())).getState());
        assertEquals(R.drawable.ic_playback_stop, drawableId(details, R.id.voicePlaybackButton));
        // Recording is disabled while playback runs.
        assertFalse(view(details, R.id.voiceRecordingButton).isEnabled());
        ShadowMediaPlayer first = player(DataSource.toDataSource(wav.getPath()));
        // Stopping and then starting playback again creates a new player; the first one must be
        // released.
        view(details, R.id.voicePlaybackButton).performClick();
        view(details, R.id.voicePlaybackButton).performClick();
        ShadowMediaPlayer second = player(DataSource.toDataSource(wav.getPath()));
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, second.getState());

        // Leaving the screen deletes both temp files and releases the player still playing.
        controller.pause().stop().destroy();
        assertFalse(pcm.exists());
        assertFalse(wav.exists());
        assertEquals(ShadowMediaPlayer.State.END, second.getState());
    }

    @Test
    public void leavingWhileRecordingLetsTheMicrophoneGo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Microphone microphone = new Microphone();
        ShadowAudioRecord.setSource(microphone);
        ActivityController<PhoneFragmentActivity> controller = openVowel();
        Screens.handPurchase(0);
        view(controller.get(), R.id.voiceRecordingButton).performClick();
        // Waits up to 5 s for the recording thread to read at least three times.
        for (int i = 0; i < 100 && microphone.reads < 3; i++) {
            Thread.sleep(50);
        }

        controller.pause().stop().destroy();
        int reads = microphone.reads;
        Thread.sleep(200);
        // An unchanged read count after 200 ms shows that reading stopped when the screen was
        // destroyed.
        assertEquals(reads, microphone.reads);
        // Leaving mid-recording must not leave a WAV behind.
        assertFalse(new File(controller.get().getExternalFilesDir(null), "speech_sounds_temp.wav").exists());
    }

    /** Counting samples, delivered over time as a microphone does. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts up across reads and wraps past 32767 to -32768 as a short does.
         */
        private short sample;
        /**
         * Written on the recording thread and read on the test thread, hence volatile.
         */
        volatile int reads;

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            for (int i = 0; i < sizeInShorts; i++) {
                // Fills exactly the requested span with consecutive values, so sample n sits at
                // byte offset 2n in the recorded file.
                audioData[offsetInShorts + i] = sample++;
            }
            reads++;
            try {
                // The 5 ms pause spreads delivery over time so recording lasts long enough to stop
                // it from the test.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the recording thread can still see it and stop.
                Thread.currentThread().interrupt();
            }
            return sizeInShorts;
        }
    }

    @Test
    public void recordingAsksToSubscribeWhileLockedAndDoesNothingWithoutPermission() {
        PhoneFragmentActivity withoutPermission = openVowel().get();
        view(withoutPermission, R.id.voiceRecordingButton).performClick();
        // Without permission, the tap opens no popup and leaves the icon unchanged. The null check
        // relies on no popup having opened earlier in this test.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(R.drawable.ic_recording_microphone, drawableId(withoutPermission, R.id.voiceRecordingButton));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhoneFragmentActivity locked = openVowel().get();
        view(locked, R.id.voiceRecordingButton).performClick();
        // With permission but no purchase, the tap opens the subscription popup instead of
        // recording.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(R.drawable.ic_recording_microphone, drawableId(locked, R.id.voiceRecordingButton));
    }

    private static String text(ByteBuffer buffer, int at) {
        // Reads four ASCII bytes at an absolute offset of the backing array, ignoring the buffer's
        // position.
        return new String(buffer.array(), at, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
