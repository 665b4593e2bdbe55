package com.torrinix.speechsounds.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.torrinix.speechsounds.R;
import com.torrinix.speechsounds.billing.BillingClientLifecycle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers shared across screens; appMode must be set before openPaymentWindow runs.
 */
public class Utilities {

    public static String appMode; // Device layout mode, "phone" selects the phone layout
    public static Boolean unlocked = false;

    /**
     * Converts pixels to device-specific pixels aka density-independent pixels
     *
     * @param px Int reprenting pixel width
     * @return Int converted to DP value
     */
    public static int pxToDp(int px) {
        // Truncates toward zero, e.g. 100 px at density 2.75 gives 36 dp.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Converts density-independent pixels to pixels
     *
     * @param dp Pixel width
     * @return Int converted to pixels
     */
    public static int dpToPx(int dp) {
        // Truncates, e.g. 25 dp at density 2.75 gives 68 px, not 69.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Opens a json file from the assets data folder and returns its content
     *
     * @param fileName JSON file name to open
     * @return JSON data as a string, or null if the file could not be read
     */
    public static String loadJSONFromAsset(Context context, String fileName) {
        String json;
        try {
            // Get file
            InputStream is = context.getAssets().open("data" + "/" + fileName);

            // Read data
            int size = is.available();
            // The buffer is sized by available() and filled by a single read; the bytes are
            // decoded as UTF-8.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            // Callers receive null on any read error and must handle it.
            return null;
        }
        return json;
    }

    /**
     * Adds code to a string to highlight a specific portion with a new font color
     *
     * @param string Original string
     * @param index Index of substring to highlight
     * @param length Length of substring to highlight
     * @return String with font highlighting applied
     */
    public static String highlightText(String string, int index, int length, String color) {
        // index and index+length must lie within the string, or substring throws. Example:
        // ("hello", 1, 3, "#f00") gives "h<font color='#f00'>ell</font>o".
        return string.substring(0, index) + "<font color='" + color + "'>"
                + string.substring(index, index+length) + "</font>" + string.substring(index+length,
                string.length());
    }

    /**
     * Retrieves a string of text from an assets file
     *
     * @param filePath Path to the file relative to the assets folder
     * @return String of text contained in the file
     */
    public static String loadAssetTextAsString(Context context, String filePath) {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(filePath);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            boolean isFirst = true;
            // Lines are joined with '\n' and no trailing newline is added; an empty file gives "".
            while ((str = in.readLine()) != null) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');
                buf.append(str);
            }
            return buf.toString();
        } catch (IOException e) {
            // Read errors yield null; close failures in finally are ignored.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    /* Exception intentionally ignored */
                }
            }
        }
    }

    /**
     * Opens a web page in user's default browser
     *
     * @param url Full HTTP/S URL to open
     */
    public static void goToWebSite(String url) {
        // Create intent to open the link
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // NEW_TASK is needed because the activity is started from the application context, not an
        // Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.getContext().startActivity(i);
    }

    /**
     * Send an email to the support address
     *
     * @param subject Email subject header
     * @param body Email body text
     */
    public static void sendEmail(String subject, String body) {
        // SENDTO with a bare mailto: URI limits the chooser to email apps; the address goes in
        // EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.getContext().startActivity(intent);
    }

    /**
     * Save integer to user preferences
     *
     * @param key Key to assign integer to
     * @param value Integer value to store
     */
    public static void saveIntPreference(String key, int value) {
        // Every preference lives in the one "MyPreferences" file, shared by all keys.
        SharedPreferences sharedPreferences = MyApp.getContext()
                .getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        // apply writes to disk asynchronously; an immediate getIntPreference still sees the new
        // value in memory.
        editor.apply();
    }

    /**
     * Gets an integer from the user preferences
     *
     * @param key Key to retrieve
     * @return Int result of the key
     */
    public static int getIntPreference(String key) {
        SharedPreferences sharedPreferences = MyApp.getContext()
                .getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Missing keys read as 0, so 0 must keep meaning "not set".
        return sharedPreferences.getInt(key, 0);
    }

    /**
     * Checks if the user has device permissions
     *
     * @param permissions Permissions to check against
     * @return True if user has access to all
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null array counts as granted; an empty array also returns true.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens a popover payment window for subscription options
     */
    public static PopupWindow openPaymentWindow(Activity context, View view) {
        // Inflate view
        LayoutInflater inflater = (LayoutInflater) MyApp.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popoverView = inflater.inflate(R.layout.popover_payment, null, false);

        // Get subscription items
        BillingClientLifecycle billing = ((MyApp) context.getApplication()).getBillingClientLifecycle();

        SkuDetails monthly = null;
        SkuDetails annual = null;

        // Details stay null until billing has loaded them, and then both prices show "---".
        if (billing.skusWithSkuDetails.getValue() != null) {
            monthly = billing.skusWithSkuDetails.getValue().get(Constants.MONTHLY_SKU);
            annual = billing.skusWithSkuDetails.getValue().get(Constants.ANNUAL_SKU);
        }

        // Get device width and height
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Initialize popover
        PopupWindow popupWindow;
        // On phones the popup is the screen size less 50 px wide and 100 px high, e.g. 1080x2280
        // gives 1030x2180; otherwise it is a fixed 500x700 dp.
        if (Utilities.appMode.equals("phone")) {
            popupWindow = new PopupWindow(
                    popoverView,
                    size.x - 50,
                    size.y - 100,
                    true
            );
        }
        else {
            popupWindow = new PopupWindow(
                    popoverView,
                    Utilities.dpToPx(500),
                    Utilities.dpToPx(700),
                    true
            );
        }

        // Keep open until touched outside
        popupWindow.setFocusable(true);
        // Focus plus outside-touch lets a tap outside or Back dismiss the popup.
        popupWindow.setOutsideTouchable(true);

        // Popover background
        Drawable background = MyApp.getContext().getResources().getDrawable(R.drawable.background_rounded);
        // A non-null background changes the view nesting that dimBehind walks.
        popupWindow.setBackgroundDrawable(background);

        // Animation style
        popupWindow.setAnimationStyle(R.style.PopUpAnimation);

        // Init final popup variable for use in lambdas
        PopupWindow finalPopupWindow = popupWindow;

        // Bind handler to close button
        Button closeBtn = popoverView.findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(v -> finalPopupWindow.dismiss());

        // Get payment buttons
        PaymentButton monthlyButton = popoverView.findViewById(R.id.monthlyButton);
        PaymentButton annualButton = popoverView.findViewById(R.id.annualButton);

        // Assign prices
        if (monthly != null) {
            monthlyButton.setSubtitle(monthly.getPrice() + " per month");
        }
        else {
            monthlyButton.setSubtitle("---");
        }

        if (annual != null) {
            annualButton.setSubtitle(annual.getPrice() + " per year");
        }
        else {
            annualButton.setSubtitle("---");
        }

        // Bind button handlers
        monthlyButton.setOnClickListener(v -> {
            monthlyButton.setChecked(true);
            annualButton.setChecked(false);
        });

        annualButton.setOnClickListener(v -> {
            monthlyButton.setChecked(false);
            annualButton.setChecked(true);
        });

        // Bind purchase button
        Button purchaseButton = popoverView.findViewById(R.id.purchaseButton);
        // Nothing happens if neither option is selected; monthly wins if both report checked.
        purchaseButton.setOnClickListener(v -> {
            if (monthlyButton.getChecked()) {
                purchaseSubscription(context, Constants.MONTHLY_SKU);
            }
            else if (annualButton.getChecked()) {
                purchaseSubscription(context, Constants.ANNUAL_SKU);
            }
        });

        // Show the popover
        if (Utilities.appMode.equals("phone")) {
            // The bottom offset lifts the popup above the navigation bar.
            popupWindow.showAtLocation(view, Gravity.BOTTOM, 0,
                    Utilities.getBottomNavigationBarHeight());
        }
        else {
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        }

        // Dim background
        dimBehind(popupWindow);

        return popupWindow;
    }

    /**
     * Makes a call to in-app purchase for the given SKU
     *
     * @param sku SKU item to purchase
     */
    private static void purchaseSubscription(Activity context, String sku) {
        // Get billing instance and product details
        BillingClientLifecycle billing = ((MyApp) context.getApplication()).getBillingClientLifecycle();

        SkuDetails details = null;
        // A purchase starts only if details for this SKU are loaded; otherwise it is logged and
        // the tap does nothing.
        if (billing.skusWithSkuDetails.getValue() != null) {
            details = billing.skusWithSkuDetails.getValue().get(sku);
        }

        // Make sure billing works
        if (details != null) {
            // Start purchase flow
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
            billing.launchBillingFlow(context, flowParams);
        }
        else {
            Log.e("Billing", "Could not find SkuDetails to make purchase.");
        }
    }

    /**
     * Dims background when popover is shown
     *
     * @param popupWindow PopupWindow that is shown
     */
    private static void dimBehind(PopupWindow popupWindow) {
        View container;
        // The window's root view sits one or two parents above the content, depending on whether a
        // background wraps it and on API level 23 or newer; only that root carries
        // WindowManager.LayoutParams.
        if (popupWindow.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent();
            } else {
                container = popupWindow.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent().getParent();
            } else {
                container = (View) popupWindow.getContentView().getParent();
            }
        }
        Context context = popupWindow.getContentView().getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        // The assignment replaces any other window flags on the popup with FLAG_DIM_BEHIND alone.
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // 0.3 darkens the content behind by 30 percent; 0 is none and 1 is fully black.
        p.dimAmount = 0.3f;
        wm.updateViewLayout(container, p);
    }

    /**
     * Gets the height of the bottom navigation bar
     *
     * @return Height in pixels as an integer
     */
    private static int getBottomNavigationBarHeight() {
        Resources resources = MyApp.getContext().getResources();
        int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, so the height falls back to
        // 0.
        if(resId > 0) {
            return resources.getDimensionPixelSize(resId);
        }
        return 0;
    }
}
