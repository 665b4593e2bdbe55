/*
 * Stores the application context in a static field when the app is created. It lazily builds one
 * BillingClientLifecycle that every caller of getBillingClientLifecycle shares. getContext returns
 * null before onCreate runs.
 */
package com.torrinix.speechsounds.utilities;

import android.app.Application;
import android.content.Context;

import com.torrinix.speechsounds.billing.BillingClientLifecycle;

/**
 * The application: gives the static helpers a context and holds the one billing client.
 */
public class MyApp extends Application {

    private static Context context;
    private BillingClientLifecycle billingClientLifecycle;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public BillingClientLifecycle getBillingClientLifecycle() {
        if (billingClientLifecycle == null) {
            billingClientLifecycle = new BillingClientLifecycle(this);
        }
        return billingClientLifecycle;
    }
}
