/*
 * Lists the words of one SoundItem and plays a word's M4A clip from assets when its row is tapped.
 * The SoundItem is decoded with Gson from the "soundJson" argument. Each tap reaches playAudio
 * through DetailsMenuAdapter.ClickListener. playAudio replaces the single MediaPlayer, tints the
 * tapped speaker and clears the previous one. The player is created in onViewCreated and released
 * in onDestroyView.
 */
package com.torrinix.speechsounds.details;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.torrinix.speechsounds.R;
import com.torrinix.speechsounds.utilities.MyApp;
import com.torrinix.speechsounds.utilities.data_objects.SoundItem;
import com.torrinix.speechsounds.utilities.data_objects.WordItem;

import java.util.ArrayList;
import java.util.List;

public class WordListFragment extends Fragment implements DetailsMenuAdapter.ClickListener {
    /**
     * The one player used for every word tap; a new instance replaces it each time.
     */
    private MediaPlayer pPlayer;
    /**
     * Held so the previous icon can be cleared when another word is tapped before its clip
     * finishes.
     */
    private ImageView lastSpeakerImage;

    // Requires empty public constructor
    public WordListFragment() {
    }

    // Inflate view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_word_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());       // vertical layout
        recyclerView.setLayoutManager(layoutManager);

        // Get selected consonant object from bundle
        Gson gsonParser = new Gson();
        // Requires arguments containing "soundJson"; without them this throws before the list is
        // built.
        String json = getArguments().getString("soundJson");
        SoundItem soundItem = gsonParser.fromJson(json, SoundItem.class);

        // Specify adapter
        List<WordItem> listItems = new ArrayList<>(soundItem.words);
        DetailsMenuAdapter adapter = new DetailsMenuAdapter(listItems, getActivity(), this);
        recyclerView.setAdapter(adapter);

        // Create mediaplayer for playing speaker audio
        pPlayer = new MediaPlayer();
    }

    // Play audio for item in list of words
    private void playAudio(String fileUrl, ImageView speaker) {
        // Set default speaker color
        if (lastSpeakerImage != null) lastSpeakerImage.clearColorFilter();
        lastSpeakerImage = speaker;

        try {
            // Stop current audio if playing
            if (pPlayer.isPlaying()) {
                // A stopped or idle player is released and rebuilt in both branches, since a
                // released instance cannot be given new data.
                pPlayer.stop();
                pPlayer.release();
                pPlayer = new MediaPlayer();
            } else {
                pPlayer.release();
                pPlayer = new MediaPlayer();
            }

            // Set speaker button to dark color to match audio playing
            speaker.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));

            // Create audio file from assets
            AssetFileDescriptor descriptor = MyApp.getContext()
                    .getAssets().openFd("audio/words/" + fileUrl + ".m4a");
            // Opens "audio/words/<title>.m4a". A title of "cat" loads "audio/words/cat.m4a". The
            // asset must not be compressed, or openFd fails.
            pPlayer.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            // Closing right after setDataSource is allowed, because the player holds its own
            // reference to the file.
            descriptor.close();
            // Loads the clip synchronously on the calling thread before start.
            pPlayer.prepare();
            pPlayer.setVolume(1.0f, 1.0f);
            pPlayer.setLooping(false);
            pPlayer.start();

            // Set speaker to default color when audio is finished playing
            pPlayer.setOnCompletionListener(mp -> {
                // Clears the speaker tint once the word finishes playing.
                try { speaker.clearColorFilter(); }
                catch (Exception e) { e.printStackTrace(); }
            });
        } catch (Exception e) {
            // On any error the icon's tint is removed, so a failed clip does not look as if it
            // were playing.
            e.printStackTrace();
            speaker.clearColorFilter();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the player when the fragment's view is destroyed.
        pPlayer.release();
    }

    // Response to word list item being pressed
    @Override
    public void onItemClicked(String fileUrl, ImageView speaker) {
        // Plays the audio named by the tapped word's title.
        playAudio(fileUrl, speaker);
    }
}
