/*
 * Shows the vowel menu: on each resume it reads the JSON asset named by jsonFileName into
 * SoundItems with Gson and hands them to a new VowelMenuAdapter. The tab bar switches the adapter
 * between sound and symbol display. Clicks come back through onItemClicked, which passes the item
 * to the host activity or, for locked items outside the trial, opens the payment window. Purchase
 * updates from the billing lifecycle set the shared unlocked flag, acknowledge the purchase, close
 * that window and rebuild the list.
 */
package com.torrinix.speechsounds.vowels;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.torrinix.speechsounds.R;
import com.torrinix.speechsounds.billing.BillingClientLifecycle;
import com.torrinix.speechsounds.utilities.MyApp;
import com.torrinix.speechsounds.utilities.Utilities;
import com.torrinix.speechsounds.utilities.data_objects.SoundItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VowelMenuFragment extends Fragment implements VowelMenuAdapter.ClickListener{
    /**
     * Asset name of the menu's JSON array; it must be set before onResume, because
     * updateRecyclerView reads it.
     */
    public String jsonFileName;
    private OnVowelMenuClickListener mCallback;
    private RecyclerView recyclerView;
    private VowelMenuAdapter adapter;
    private TabLayout tabBar;
    private RelativeLayout tutorialView;
    private String deviceType;
    /**
     * Last payment popup opened from a locked item; kept so that a completed purchase can dismiss
     * it.
     */
    private PopupWindow paymentWindow;
    private BillingClientLifecycle billingClientLifecycle;

    public interface OnVowelMenuClickListener {
        void onVowelMenuItemSelected(SoundItem item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnVowelMenuClickListener) context;
        } catch (Exception e) {
            throw new ClassCastException(context.toString()
                    + " must implement VowelMenuFragment.OnVowelMenuClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_vowel, container, false);

        // Device type
        deviceType = this.getArguments().getString("deviceType");
        // The activity sets the menu's file on a new fragment; a recreated one keeps it here
        if (savedInstanceState != null) {
            jsonFileName = savedInstanceState.getString("jsonFileName");
        }

        // UI
        tabBar = rootView.findViewById(R.id.tabBar);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        tabBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabSelectedIndex = tab.getPosition();
                setSelectedTabIndex(tabSelectedIndex);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        Button tutorialButton = rootView.findViewById(R.id.tutorialButton);
        tutorialButton.setOnClickListener(view -> {
            tutorialBtnClicked();
        });

        tutorialView = rootView.findViewById(R.id.tutorialView);

        // The value 1 is written by tutorialBtnClicked, so a dismissed tutorial stays hidden on
        // later visits.
        if(Utilities.getIntPreference("hide_tutorial_sound_menu") == 1)
        {
            tutorialView.setVisibility(View.GONE);
        }

        MyApp application = (MyApp) getActivity().getApplication();
        billingClientLifecycle = application.getBillingClientLifecycle();
        // Registering the billing lifecycle as an observer ties it to this fragment's lifecycle
        // events.
        getLifecycle().addObserver(billingClientLifecycle);

        // With the fragment as owner, delivery stops once the fragment is destroyed; null purchase
        // lists are ignored.
        billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                if (purchases != null) {
                    registerPurchases(purchases);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that the restore in onCreateView finds the file name when the system recreates
        // the fragment.
        outState.putString("jsonFileName", jsonFileName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so a changed unlocked flag shows when the user
        // returns.
        updateRecyclerView();
    }

    // Pertains to purchase update event
    private void registerPurchases(List<Purchase> purchases)
    {
        for(Purchase purchase : purchases) {
            // Any purchase in the PURCHASED state sets the shared unlocked flag; purchases in
            // other states are skipped.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                String sku = purchase.getSkus().get(0);
                String purchaseToken = purchase.getPurchaseToken();
                Utilities.unlocked = true; //mark as purchased

                // Acknowledge the purchase
                billingClientLifecycle.acknowledgePurchase(purchaseToken);

                if (paymentWindow != null) {
                    paymentWindow.dismiss();
                }
                // Rebuilding applies the new flag: dimmed rows return to full opacity and the
                // trial marks are hidden.
                updateRecyclerView();
            }
        }
    }

    private void setSelectedTabIndex(int tabIndex)
    {
        // Index 0 gives "Standard" and any other index gives "Symbol"; the adapter must already
        // exist, as created by updateRecyclerView.
        String tabFormat = tabIndex == 0 ? "Standard" : "Symbol";
        adapter.switchSymbolFormat(tabFormat);
        int length = adapter.listItems.size();
        // Notifying each position rebinds every row, so the new format shows.
        for (int i=0;i<length;i++)
        {
            adapter.notifyItemChanged(i);
        }
    }

    private void updateRecyclerView()
    {
        // Disable the cache of off-screen views
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setHasFixedSize(true);
        // Each call installs a new layout manager and adapter, so the scroll position and any kept
        // selection start over.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        List<SoundItem> listItems = new ArrayList<>();
        // A JSONException stops the loop, so only the entries parsed before the bad one are shown;
        // if the whole text fails to parse, the list is empty.
        try {
            // Get JSON file containing sound information
            JSONArray jsonArray = new JSONArray(Utilities.loadJSONFromAsset(MyApp.getContext(), jsonFileName));
            // Load an array of SoundItems from JSON file
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject soundObj = jsonArray.getJSONObject(i);
                // Each object is turned back into a string so that Gson can map its keys onto the
                // public SoundItem fields.
                SoundItem sound = new Gson().fromJson(soundObj.toString(), SoundItem.class);
                listItems.add(sound);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        // The format follows the tab that is already selected, so rebuilding keeps the user's
        // display choice.
        String format = tabBar.getSelectedTabPosition() == 0 ? "Standard" : "Symbol";
        adapter = new VowelMenuAdapter(listItems, getActivity(), format, deviceType, this);
        recyclerView.setAdapter(adapter);
    }

    // Adapter click listener
    @Override
    public void onItemClicked(SoundItem soundItem) {
        //Triggers actions when item is selected in Vowel list
        if(!Utilities.unlocked) {
            // While locked, only trial items reach the activity; other items open the payment
            // popup instead.
            if (soundItem.availableInTrial) {
                mCallback.onVowelMenuItemSelected(soundItem);
            } else {
                //Payment Option
                paymentWindow = Utilities.openPaymentWindow(getActivity(), getView());
            }
        }
        else
        {
            mCallback.onVowelMenuItemSelected(soundItem);
        }
    }

    // Hides tutorial view and stores the hiding preference
    private void tutorialBtnClicked() {
        tutorialView.setVisibility(View.GONE);
        Utilities.saveIntPreference("hide_tutorial_sound_menu", 1);
    }
}
