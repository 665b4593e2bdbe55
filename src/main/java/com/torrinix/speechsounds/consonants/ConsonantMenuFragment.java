/*
 * Shows the consonant grid. Taps on open items go to the hosting activity, and taps on locked
 * items open the payment popup. The fragment observes the app's shared billing lifecycle: when a
 * purchased subscription arrives, it sets Utilities.unlocked, acknowledges the purchase, closes
 * the popup and rebuilds the grid. The grid is rebuilt from the asset on every resume, so
 * lock-state changes made while the fragment was paused show up. The numColumns and deviceType
 * arguments must be set before the view is created.
 */
package com.torrinix.speechsounds.consonants;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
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

/**
 * Shows the consonants from menu_consonants.json in a grid of "numColumns" columns.
 */
public class ConsonantMenuFragment extends Fragment implements ConsonantMenuAdapter.ClickListener {
    private OnConsonantClickListener mCallback;
    private RecyclerView recyclerView;
    private int numColumns;
    private String deviceType;
    private PopupWindow paymentWindow;
    private BillingClientLifecycle billingClientLifecycle;

    public interface OnConsonantClickListener {
        void onConsonantSelected(SoundItem sound);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The container activity must implement the callback interface
        try {
            // The host activity receives the sounds that may be opened. Attaching to an activity
            // without the interface fails at once.
            mCallback = (OnConsonantClickListener) context;
        } catch (Exception e) {
            throw new ClassCastException(context.toString()
                    + " must implement ConsonantMenuFragment.OnConsonantClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu_consonant, container, false);

        // getArguments() must not be null here, so the fragment has to be created with both keys
        // set.
        numColumns = getArguments().getInt("numColumns");
        deviceType = getArguments().getString("deviceType");
        recyclerView = rootView.findViewById(R.id.recyclerView);

        billingClientLifecycle = ((MyApp) getActivity().getApplication()).getBillingClientLifecycle();
        // A lifecycle brings a newly added observer up to its current state, so this triggers
        // BillingClientLifecycle.onCreate. The first screen to do so opens the billing connection.
        getLifecycle().addObserver(billingClientLifecycle);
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
    public void onResume() {
        super.onResume();
        // Rebuilding on resume refreshes lock state, for example after returning from a screen
        // where the user subscribed.
        updateRecyclerView();
    }

    // Pertains to purchase update event
    private void registerPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Pending or other non-purchased states leave the grid locked.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Utilities.unlocked = true; //mark as purchased
                // Acknowledges every purchased item each time the list arrives, including
                // already-owned subscriptions restored at startup.
                billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());

                if (paymentWindow != null) {
                    paymentWindow.dismiss();
                }
                // Runs once per purchased item, so a list with two purchased subscriptions
                // rebuilds the grid twice.
                updateRecyclerView();
            }
        }
    }

    private void updateRecyclerView() {
        // Sets a new layout manager and adapter each time, which also drops any tablet selection
        // held by the old adapter.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), numColumns));

        List<SoundItem> listItems = new ArrayList<>();
        try {
            // If the file does not parse as an array, the list stays empty. If a later element
            // fails, only the items before it are shown.
            JSONArray jsonArray = new JSONArray(Utilities.loadJSONFromAsset(MyApp.getContext(), "menu_consonants.json"));
            for (int i = 0; i < jsonArray.length(); i++) {
                listItems.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), SoundItem.class));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        recyclerView.setAdapter(new ConsonantMenuAdapter(listItems, deviceType, this));
    }

    // Adapter click listener: trial items and every item once unlocked open; the rest ask to subscribe
    @Override
    public void onItemClicked(SoundItem soundItem) {
        if (Utilities.unlocked || soundItem.availableInTrial) {
            mCallback.onConsonantSelected(soundItem);
        } else {
            // Keeping the popup lets registerPurchases dismiss it when a purchase comes through.
            paymentWindow = Utilities.openPaymentWindow(getActivity(), getView());
        }
    }
}
