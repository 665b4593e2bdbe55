package com.torrinix.speechsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.torrinix.speechsounds.billing.BillingClientLifecycle;
import com.torrinix.speechsounds.utilities.MyApp;
import com.torrinix.speechsounds.utilities.Utilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives the app as a user does: starts it, taps, follows the screens it opens and hands billing a purchase.
 */
final class Screens {
    static final String PHONE = "w411dp-h891dp-xxhdpi";
    static final String TABLET = "sw800dp-w1280dp-h800dp-land-mdpi";

    /** The MediaPlayers the app creates, newest last. */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    private Screens() {
    }

    /** A fresh start: nothing bought, and every media file plays for 10 s. */
    static MainActivity start() {
        return launch().get();
    }

    static ActivityController<MainActivity> launch() {
        Utilities.unlocked = false;
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The data source of the asset `name` as MediaPlayer sees it. */
    static DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(name)) {
            return DataSource.toDataSource("asset@" + descriptor.getStartOffset());
        }
    }

    /** The newest MediaPlayer given the source, or null. */
    static ShadowMediaPlayer player(DataSource source) {
        for (int i = players.size() - 1; i >= 0; i--) {
            if (source.equals(players.get(i).getDataSource())) {
                return players.get(i);
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T view(Activity activity, int id) {
        idle();
        return activity.findViewById(id);
    }

    /** Taps row `index` of the list `id`. */
    static void tapRow(Activity activity, int id, int index) {
        row(activity, id, index).performClick();
        idle();
    }

    /** The clickable part of row `index` of the list `id`. */
    static View row(Activity activity, int id, int index) {
        return row(view(activity, id), index);
    }

    static View row(RecyclerView list, int index) {
        idle();
        View item = list.findViewHolderForAdapterPosition(index).itemView;
        View clickable = item.findViewById(R.id.relativeLayout);
        return clickable != null ? clickable : item.findViewById(R.id.linearLayout);
    }

    /** Builds the screen that `from` started last, as the system would. */
    static <T extends Activity> T follow(Activity from) {
        return Screens.<T>following(from).get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> following(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Intent nextOutsideIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    static BillingClientLifecycle billing() {
        return ((MyApp) RuntimeEnvironment.getApplication()).getBillingClientLifecycle();
    }

    /** What billing would report for a subscription in the given JSON purchase state (4 = pending). */
    static void handPurchase(int purchaseState) throws Exception {
        Purchase purchase = new Purchase("{\"productIds\":[\"com.torrinix.speechsounds.monthly\"],"
                + "\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"token\"}", "signature");
        billing().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        idle();
    }
}
