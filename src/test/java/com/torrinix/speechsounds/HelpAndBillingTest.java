/*
 * Robolectric tests for the help menu and the subscription popup. On a phone, help rows open a
 * details screen with a bundled HTML page or fire intents that leave the app. On a tablet, the
 * page opens in the right pane. The payment test feeds SkuDetails straight into the shared billing
 * lifecycle and checks how prices show in the popup and what a purchase tap logs.
 */
package com.torrinix.speechsounds;

import static com.torrinix.speechsounds.Screens.follow;
import static com.torrinix.speechsounds.Screens.nextOutsideIntent;
import static com.torrinix.speechsounds.Screens.start;
import static com.torrinix.speechsounds.Screens.tapRow;
import static com.torrinix.speechsounds.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.torrinix.speechsounds.help_menu.HelpDetailsFragment;
import com.torrinix.speechsounds.utilities.Constants;
import com.torrinix.speechsounds.utilities.PaymentButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class HelpAndBillingTest {

    @Test
    public void phoneHelpOpensItsPagesAndOutsideLinks() throws Exception {
        MainActivity main = start();
        view(main, R.id.help).performClick();
        PhoneFragmentActivity support = follow(main);
        String[] titles = {"How to Use", "About Us", "Terms of Use", "Visit our Website", "Email Us", "Manage Subscriptions"};
        for (int i = 0; i < titles.length; i++) {
            // The six rows must appear in this order, because the taps below pick rows by index.
            TextView title = Screens.row(support, R.id.recyclerView, i).findViewById(R.id.textViewTitle);
            assertEquals(titles[i], title.getText().toString());
        }

        tapRow(support, R.id.recyclerView, 1);
        PhoneFragmentActivity about = follow(support);
        assertEquals("About Us", about.getSupportActionBar().getTitle());
        // The about page is loaded by URL from the app's assets.
        assertEquals("file:///android_asset/descriptions/about_us.html", shadowOf((WebView) view(about, R.id.webView)).getLastLoadedUrl());
        // Opening the asset throws if the file is not bundled, so this checks that the page the
        // WebView points at exists.
        RuntimeEnvironment.getApplication().getAssets().open("descriptions/about_us.html").close();

        tapRow(support, R.id.recyclerView, 3);
        assertEquals("http://www.app-homepage.example", nextOutsideIntent().getDataString());
        tapRow(support, R.id.recyclerView, 4);
        Intent mail = nextOutsideIntent();
        // Email goes out as a SENDTO intent with the address in the EXTRA_EMAIL array.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tapRow(support, R.id.recyclerView, 5);
        assertEquals("https://play.google.com/store/account/subscriptions", nextOutsideIntent().getDataString());
    }

    @Test
    @Config(qualifiers = Screens.TABLET)
    public void tabletHelpOpensPagesInTheRightPane() {
        MainActivity main = start();
        view(main, R.id.help).performClick();
        Screens.idle();
        assertEquals("Support", main.getSupportActionBar().getTitle());
        tapRow(main, R.id.recyclerView, 2);
        // On a tablet the help page replaces whatever sits in the detail container, and the list
        // stays on screen.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.detailContainer) instanceof HelpDetailsFragment);
        assertEquals("file:///android_asset/descriptions/terms_of_use.html", shadowOf((WebView) view(main, R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void paymentPopupShowsPricesAndBuysTheCheckedSubscription() throws Exception {
        MainActivity main = start();
        tapRow(main, R.id.recyclerView, 0);
        PhoneFragmentActivity vowels = follow(main);
        // Row 1 of the vowel list is not in the trial, so tapping it opens the payment popup
        // rather than the details.
        tapRow(vowels, R.id.recyclerView, 1); // a locked sound
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Before any details arrive, both plans show "---" as their price.
        assertEquals("---", price(popup, R.id.monthlyButton));
        assertEquals("---", price(popup, R.id.annualButton));
        popup.getContentView().findViewById(R.id.closeButton).performClick();
        assertFalse(popup.isShowing());

        SkuDetails monthly = new SkuDetails("{\"productId\":\"" + Constants.MONTHLY_SKU + "\",\"type\":\"subs\",\"price\":\"$4.99\"}");
        // Calling the listener directly stands in for a store reply that contains only the monthly
        // plan.
        Screens.billing().onSkuDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(monthly));
        // The map is posted, so the main looper must run before the popup can read it.
        Screens.idle();
        tapRow(vowels, R.id.recyclerView, 1);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("$4.99 per month", price(popup, R.id.monthlyButton));
        // The annual plan is absent from the reply, so it keeps "---" while monthly shows its
        // price with "per month" appended.
        assertEquals("---", price(popup, R.id.annualButton));

        PaymentButton monthlyButton = popup.getContentView().findViewById(R.id.monthlyButton);
        PaymentButton annualButton = popup.getContentView().findViewById(R.id.annualButton);
        View purchase = popup.getContentView().findViewById(R.id.purchaseButton);
        // Monthly starts checked, so a purchase tap without choosing buys monthly.
        assertTrue(monthlyButton.getChecked());
        assertEquals("Monthly", ((TextView) monthlyButton.findViewById(R.id.buttonTitle)).getText().toString());
        purchase.performClick(); // billing has no Play service here, so the flow it launches fails at once
        assertEquals("launchBillingFlow: " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, Screens.lastLog("BillingLifecycle"));

        annualButton.performClick();
        assertTrue(annualButton.getChecked());
        assertFalse(monthlyButton.getChecked());
        // Checking annual moves the check mark: the two buttons act as a single choice.
        assertEquals(View.VISIBLE, annualButton.findViewById(R.id.checkImageView).getVisibility());
        assertEquals(View.INVISIBLE, monthlyButton.findViewById(R.id.checkImageView).getVisibility());
        purchase.performClick(); // the annual subscription has no details yet
        // With no details for the checked plan, the purchase is refused with a log line under the
        // "Billing" tag and no flow is launched.
        assertEquals("Could not find SkuDetails to make purchase.", Screens.lastLog("Billing"));
    }

    private static String price(PopupWindow popup, int buttonId) {
        // The price sits in each payment button's subtitle view.
        return ((TextView) popup.getContentView().findViewById(buttonId).findViewById(R.id.buttonSubtitle)).getText().toString();
    }
}
