package com.torrinix.speechsounds;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.torrinix.speechsounds.billing.BillingClientLifecycle;
import com.torrinix.speechsounds.consonants.ConsonantMenuFragment;
import com.torrinix.speechsounds.details.DetailsFragment;
import com.torrinix.speechsounds.help_menu.HelpDetailsFragment;
import com.torrinix.speechsounds.help_menu.HelpMenuFragment;
import com.torrinix.speechsounds.main_menu.MainMenuFragment;
import com.torrinix.speechsounds.utilities.MyApp;
import com.torrinix.speechsounds.utilities.Utilities;
import com.torrinix.speechsounds.utilities.data_objects.SoundItem;
import com.torrinix.speechsounds.vowels.VowelMenuFragment;

import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements MainMenuFragment.OnMainMenuClickListener,
    ConsonantMenuFragment.OnConsonantClickListener, VowelMenuFragment.OnVowelMenuClickListener, HelpMenuFragment.OnHelpMenuClickListener {

  private FragmentManager fragmentManager;
  private boolean isTwoPane = false;
  private BillingClientLifecycle billingClientLifecycle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // action bar
    setActionBarTitle("Welcome");

    // get fragment manager
    fragmentManager = getSupportFragmentManager();
    isTwoPane = findViewById(R.id.detailContainer) != null;

    if (savedInstanceState == null) {
      //main menu fragment
      fragmentManager.beginTransaction().add(R.id.container, new MainMenuFragment()).commit();
    }

    if (isTwoPane) {
      if (savedInstanceState == null) {
        fragmentManager.beginTransaction().add(R.id.detailContainer, new TabletDefaultFragment()).commit();
      }
      Utilities.appMode = "tablet";
    } else {
      Utilities.appMode = "phone";
    }

    if (isTwoPane) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    //setup in-app purchase
    billingClientLifecycle = ((MyApp) getApplication()).getBillingClientLifecycle();
    getLifecycle().addObserver(billingClientLifecycle);
    billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
      @Override
      public void onChanged(List<Purchase> purchases) {
        // process any updated purchases
        if (purchases != null) {
          registerPurchases(purchases);
        }
      }
    });
  }

  public void showUpButton() {
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true); //show the up button
  }

  public void hideUpButton() {
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false); //hide the up button
  }

  @Override
  public void onMainMenuItemSelected(String section) {
    Log.d("App", "mainActivity main menu section:" + section);

    // if two pane, replace the menu fragment; else open new activity
    if (isTwoPane) {
      Bundle args;

      // show the menu of the selected section
      switch (section) {
        case "Vowels": {
          VowelMenuFragment vowelMenuFragment = new VowelMenuFragment(); //menu
          vowelMenuFragment.jsonFileName = "menu_vowels.json";
          args = new Bundle();
          args.putString("deviceType", "tablet");
          vowelMenuFragment.setArguments(args);

          fragmentManager.beginTransaction()
              .replace(R.id.container, vowelMenuFragment)
              .addToBackStack(null)
              .commit();
          break;
        }
        case "R-sound Combinations": { //R Sound Combinations
          VowelMenuFragment vowelMenuFragment = new VowelMenuFragment(); //menu
          vowelMenuFragment.jsonFileName = "menu_r_sounds.json";
          args = new Bundle();
          args.putString("deviceType", "tablet");
          vowelMenuFragment.setArguments(args);

          fragmentManager.beginTransaction()
              .replace(R.id.container, vowelMenuFragment)
              .addToBackStack(null)
              .commit();
          break;
        }
        case "Consonants": {
          ConsonantMenuFragment consonantMenuFragment = new ConsonantMenuFragment(); //menu
          args = new Bundle();
          args.putInt("numColumns", 3);
          args.putString("deviceType", "tablet");
          consonantMenuFragment.setArguments(args);

          fragmentManager.beginTransaction()
              .replace(R.id.container, consonantMenuFragment)
              .addToBackStack(null)
              .commit();
          break;
        } case "Support": {
          HelpMenuFragment helpMenuFragment = new HelpMenuFragment(); //menu

          fragmentManager.beginTransaction()
              .replace(R.id.container, helpMenuFragment)
              .addToBackStack(null)
              .commit();
          break;
        }
        default: { //unknown selection
          break;
        }
      }

      // change title
      Objects.requireNonNull(getSupportActionBar()).setTitle(section);

      // show the up button on the action bar
      showUpButton();

    }
    // open a new view on a phone
    else {
      Intent intent = new Intent(this, PhoneFragmentActivity.class);
      intent.putExtra(PhoneFragmentActivity.EXTRA_SETTING_SECTION, section);
      startActivity(intent);
      overridePendingTransition(R.anim.view_enter, R.anim.view_exit);
    }
  }

  public void setActionBarTitle(String text) {
    Objects.requireNonNull(getSupportActionBar()).setTitle(text);
  }

  /**
   * Fired on selection of a menu item. Opens the details view.
   */
  @Override
  public void onVowelMenuItemSelected(final SoundItem sound) {
    //if the details view is showing, hide its video view
    Fragment f = fragmentManager.findFragmentById(R.id.detailContainer);
    if (f.getClass() == DetailsFragment.class) {
      ((DetailsFragment)f).hideVideoView(); //hide video view
    }

    // wait briefly before updating the view
    new CountDownTimer(100, 100) {
      public void onTick(long millisUntilFinished) { }

      public void onFinish() {
        // convert the sound data to a JSON object and pass in a bundle to the fragment
        Gson gson = new Gson();
        String json = gson.toJson(sound);

        // update the details view
        DetailsFragment fragment = new DetailsFragment();
        Bundle args = new Bundle();
        args.putString("soundJson", json);
        // Set the layout structure and pass this bundle to the fragment.
        args.putInt("layout", R.layout.fragment_details_tablet);
        fragment.setArguments(args);
        fragmentManager.beginTransaction()
            .replace(R.id.detailContainer, fragment)
            .commitAllowingStateLoss();
      }
    }.start();
  }

  /**
   * Fired on selection of a menu item. Opens the details view.
   */
  @Override
  public void onConsonantSelected(final SoundItem sound) {
    //if the details view is showing, hide its video view
    Fragment f = fragmentManager.findFragmentById(R.id.detailContainer);
    if (f.getClass() == DetailsFragment.class) {
      ((DetailsFragment)f).hideVideoView(); //hide video view
    }

    // wait briefly before updating the view
    new CountDownTimer(100, 100) {
      public void onTick(long millisUntilFinished) { }

      public void onFinish() {
        // convert the sound data to a JSON object and pass in a bundle to the fragment
        Gson gson = new Gson();
        String json = gson.toJson(sound);

        // update the details view
        DetailsFragment fragment = new DetailsFragment();
        Bundle args = new Bundle();
        args.putString("soundJson", json); //set sound for details
        // Set the layout structure and pass this bundle to the fragment.
        args.putInt("layout", R.layout.fragment_details_tablet);
        args.putString("deviceType", "tablet");
        fragment.setArguments(args);
        fragmentManager.beginTransaction()
            .replace(R.id.detailContainer, fragment)
            .commitAllowingStateLoss();
      }
    }.start();
  }

  @Override
  public void onHelpMenuItemSelected(SoundItem item) {
    switch (item.title) { //title
      case "About Us":
        setHelpDetailFragment(item.title, "about_us.html");
        break;
      case "How to Use":
        setHelpDetailFragment(item.title, "how_to_use.html");
        break;
      case "Terms of Use":
        setHelpDetailFragment(item.title, "terms_of_use.html");
        break;
      case "Visit our Website":
        Utilities.goToWebSite("http://www.app-homepage.example");
        break;
      case "Email Us":
        Utilities.sendEmail("", "");
        break;
      case "Manage Subscriptions":
        Utilities.goToWebSite("https://play.google.com/store/account/subscriptions");
        break;
    }
  }

  private void setHelpDetailFragment(String title, String helpFileName) {
    HelpDetailsFragment fragment = new HelpDetailsFragment();
    Bundle args = new Bundle();
    args.putString("fileName", helpFileName);
    args.putString("title", title);
    fragment.setArguments(args);
    fragmentManager.beginTransaction()
        .replace(R.id.detailContainer, fragment)
        .commit();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    // remove the up button
    hideUpButton();

    // show the default view on the right side of a tablet
    if (isTwoPane) {
      fragmentManager.beginTransaction()
              .replace(R.id.detailContainer, new TabletDefaultFragment())
              .commit();
    }
  }

  // respond to a selected menu item in the action bar
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // same as a tap on the system back button
      onBackPressed();
      overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
      return true;
    }
    return false;
  }

  // private helper methods

  private void registerPurchases(List<Purchase> purchases) {
    // Loop through the purchases listed in the purchases object
    for (final Purchase purchase : purchases) {
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        final String sku = purchase.getSkus().get(0);
        final String purchaseToken = purchase.getPurchaseToken();
        // set as unlocked
        Utilities.unlocked = true;
        // acknowledge the purchase
        billingClientLifecycle.acknowledgePurchase(purchaseToken);
      }
    }
  }
}
