/*
 * Builds the help menu from the menu_help.json asset. The file is read as a JSON array, each
 * element is turned into a SoundItem with Gson, and the items are shown through HelpMenuAdapter. A
 * tap goes from the adapter to onItemClicked and then to the host activity through
 * OnHelpMenuClickListener. onAttach requires the host to implement that interface.
 */
package com.torrinix.speechsounds.help_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.torrinix.speechsounds.R;
import com.torrinix.speechsounds.utilities.MyApp;
import com.torrinix.speechsounds.utilities.Utilities;
import com.torrinix.speechsounds.utilities.data_objects.SoundItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpMenuFragment extends Fragment implements HelpMenuAdapter.ClickListener {
    // Container Activity must implement this interface
    public interface OnHelpMenuClickListener {
        /**
         * The activity receives the chosen item and decides what to show for it.
         */
        void onHelpMenuItemSelected(SoundItem item);
    }

    // Member fields
    private OnHelpMenuClickListener mCallback;

    // Requires empty public constructor
    public HelpMenuFragment() {
    }

    // Ensure container activity implements OnHelpMenuClickListener
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the interface, the cast fails and a
            // ClassCastException is thrown naming the host.
            mCallback = (OnHelpMenuClickListener) context;
        } catch (final Exception e) {
            throw new ClassCastException(context.toString()
                    + " must implement HelpMenuFragment.OnHelpMenuClickListener");
        }
    }

    // Inflate view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_menu_help, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());       // Vertical layout
        recyclerView.setLayoutManager(layoutManager);

        // Load data from help json file
        List<SoundItem> listItems = new ArrayList<>();
        try {
            // If the JSON is malformed, parsing stops there. Items added before the error are
            // kept, so the menu may be partial or empty instead of crashing.
            JSONArray soundArray = new JSONArray(Utilities.
                    loadJSONFromAsset(MyApp.getContext(), "menu_help.json"));
            for (int i = 0; i < soundArray.length(); i++) {
                JSONObject soundObject = soundArray.getJSONObject(i);
                // Use gson to convert json to object
                Gson gsonParser = new Gson();
                // Each element is turned back into text and parsed by Gson, whose field mapping
                // fills the SoundItem.
                SoundItem item = gsonParser.fromJson(soundObject.toString(), SoundItem.class);
                listItems.add(item);
            }
        } catch (JSONException e) { e.printStackTrace(); }

        // Specify adapter
        HelpMenuAdapter adapter = new HelpMenuAdapter(listItems, getActivity(), this);
        recyclerView.setAdapter(adapter);

        return v;
    }

    // Pass item clicked to container activity
    @Override
    public void onItemClicked(SoundItem item) {
        // mCallback is the host set in onAttach, so the tap reaches the activity while the
        // fragment is attached.
        mCallback.onHelpMenuItemSelected(item);
    }
}
