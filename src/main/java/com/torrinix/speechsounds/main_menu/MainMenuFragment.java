package com.torrinix.speechsounds.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.torrinix.speechsounds.MainActivity;
import com.torrinix.speechsounds.R;
import com.torrinix.speechsounds.utilities.MyApp;
import com.torrinix.speechsounds.utilities.Utilities;
import com.torrinix.speechsounds.utilities.data_objects.SoundItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the main menu from assets and forwards item and help taps to the host activity.
 */
public class MainMenuFragment extends Fragment implements MainMenuAdapter.ClickListener {

    private OnMainMenuClickListener mCallback;
    private RelativeLayout tutorialView;

    // Required interface implementations for onMainMenuItemSelected in MainActivity
    public interface OnMainMenuClickListener {
        /**
         * Receives the title of the tapped item, or "Support" for the help button.
         */
        public void onMainMenuItemSelected(String title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure listener is implemented by the host activity
        try {
            // The host must implement OnMainMenuClickListener; the rethrow replaces the generic
            // cast error with one naming the interface.
            mCallback = (OnMainMenuClickListener) context;
        } catch (Exception e) {
            throw new ClassCastException(context.toString()
                    + " must implement MainMenuFragment.OnMainMenuClickListener");
        }
    }

    /* Inflate view */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate fragment layout
        View rootView = inflater.inflate(R.layout.fragment_menu_main, container, false);

        // Update action bar text
        ((MainActivity)Objects.requireNonNull(getActivity())).setActionBarTitle("Welcome");

        // Initialize recycler view adapter
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        // Adapter changes do not alter the RecyclerView's own size, letting it skip a full layout
        // pass.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Assemble list of menu items to display
        List<SoundItem> listItems = new ArrayList<>();
        // Parse errors are only logged, and items added before the failure stay in the list. A
        // missing file gives null, which requireNonNull turns into an uncaught
        // NullPointerException.
        try {
            // Load menu JSON file and convert to JSONArray
            JSONObject obj = new JSONObject(Objects.requireNonNull(Utilities
                    .loadJSONFromAsset(MyApp.getContext(), "menu_main.json")));
            // The file's root object must hold a "menu" array of SoundItem objects.
            JSONArray menuArray = obj.getJSONArray("menu");

            // Assemble a list of menu items
            for (int i = 0; i < menuArray.length(); i++) {
                // Get current JSON object
                JSONObject menuObject = menuArray.getJSONObject(i);

                // Deserialize JSON into SoundItem
                SoundItem soundItem = new Gson().fromJson(menuObject.toString(), SoundItem.class);
                // Order in the JSON array is the order shown on screen.
                listItems.add(soundItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Initialize adapter
        RecyclerView.Adapter adapter = new MainMenuAdapter(listItems, getActivity(), this);

        // Set adapter
        recyclerView.setAdapter(adapter);

        // Setup help button
        rootView.findViewById(R.id.help).
                setOnClickListener(v -> mCallback.onMainMenuItemSelected("Support"));

        // Setup social media buttons
        rootView.findViewById(R.id.facebook).
                setOnClickListener(v -> Utilities.goToWebSite("https://www.facebook.com/example-app"));
        rootView.findViewById(R.id.twitter).
                setOnClickListener(v -> Utilities.goToWebSite("https://twitter.com/example-app"));
        rootView.findViewById(R.id.instagram).
                setOnClickListener(v -> Utilities.goToWebSite("https://www.instagram.com/example-app"));

        /* Init tutorial */
        // Setup tutorial button
        rootView.findViewById(R.id.tutorialButton).
                setOnClickListener(v -> tutorialBtnClicked());

        // Get tutorial view
        tutorialView = rootView.findViewById(R.id.tutorialView);

        // Show/hide tutorial
        if (Utilities.getIntPreference("hide_tutorial_main_menu") == 1) {
            // If tutorial was previously dismissed, keep it hidden
            tutorialView.setVisibility(View.GONE);
        }
        /* End Tutorial */

        return rootView;
    }

    /* Handle menu item clicks */
    @Override
    public void onItemClicked(String title) {
        // Pass command to the located implementation in the MainActivity
        mCallback.onMainMenuItemSelected(title);
    }

    /*** Handle launch tutorial button ***/
    private void tutorialBtnClicked() {
        // Hide tutorial and save visibility preference
        tutorialView.setVisibility(View.GONE);
        // Stored as 1 so later onCreateView calls start with the tutorial hidden; the missing-key
        // default 0 shows it.
        Utilities.saveIntPreference("hide_tutorial_main_menu", 1);
    }
}
