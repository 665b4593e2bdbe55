/*
 * Owns one Play Billing client per instance and turns its callbacks into LiveData that screens
 * observe. The first lifecycle onCreate builds the client and starts connecting. Once setup
 * reports OK, it asks for the monthly and annual subscription details and for the subscriptions
 * already owned. Details land in skusWithSkuDetails as a map keyed by SKU. Owned and newly bought
 * purchases both land in purchaseUpdateEvent. acknowledgePurchase and launchBillingFlow use the
 * client built in onCreate, so onCreate must have run before either is called.
 */
package com.torrinix.speechsounds.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.torrinix.speechsounds.utilities.Constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the Google Play billing connection for the screens that observe it: the subscriptions'
 * details, keyed by SKU, and every purchase that billing reports.
 */
public class BillingClientLifecycle implements DefaultLifecycleObserver, PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener {

    /**
     * HelpAndBillingTest looks up launchBillingFlow's log line under this tag, so renaming it
     * breaks that test.
     */
    private static final String TAG = "BillingLifecycle";

    // Purchases reported by billing, new or already owned
    public final MutableLiveData<List<Purchase>> purchaseUpdateEvent = new MutableLiveData<>();
    // Subscription details, keyed by Constants.MONTHLY_SKU and Constants.ANNUAL_SKU
    public final MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = new MutableLiveData<>();

    private final Application app;
    /**
     * Null until the first onCreate. acknowledgePurchase and launchBillingFlow dereference it
     * without a check.
     */
    private BillingClient billingClient;

    public BillingClientLifecycle(Application app) {
        this.app = app;
    }

    // Every observing screen calls this; the one connection is made by the first
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // The null check turns every later onCreate into a no-op. The connection result arrives in
        // onBillingSetupFinished, because this object is the state listener.
        if (billingClient == null) {
            // setListener(this) routes purchases made through the billing flow to
            // onPurchasesUpdated. The library refuses to build a client unless pending purchases
            // are enabled.
            billingClient = BillingClient.newBuilder(app)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
        // Queries run only after a successful setup. The details reply goes to
        // onSkuDetailsResponse. The owned-subscriptions reply reuses onPurchasesUpdated, so
        // observers get restored purchases the same way as new ones.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.SUBS)
                    .setSkusList(Arrays.asList(Constants.MONTHLY_SKU, Constants.ANNUAL_SKU))
                    .build();
            billingClient.querySkuDetailsAsync(params, this);
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this::onPurchasesUpdated);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // A failed reply or a null list posts nothing, so observers keep the previous map.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            Map<String, SkuDetails> details = new HashMap<>();
            for (SkuDetails skuDetails : skuDetailsList) {
                // Keys come from each reply's own SKU. A SKU the store did not return has no
                // entry, so lookups for it give null; the payment popup then shows "---" for that
                // plan.
                details.put(skuDetails.getSku(), skuDetails);
            }
            // postValue hands the map to the main thread, where observers run. Between posts and
            // delivery, a later post replaces an earlier one.
            skusWithSkuDetails.postValue(details);
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
        // A cancelled or failed purchase, or a null list, posts nothing. Purchases in any state
        // are posted, so observers must check the purchase state themselves.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchaseUpdateEvent.postValue(purchases);
        }
    }

    public void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        // The acknowledgement's result is only logged. A failure is not retried here.
        billingClient.acknowledgePurchase(params, billingResult ->
                Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode()));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        Log.d(TAG, "launchBillingFlow: " + billingResult.getResponseCode());
        // The caller receives only the response code. For example, with no Play service connected
        // this is SERVICE_DISCONNECTED.
        return billingResult.getResponseCode();
    }
}
