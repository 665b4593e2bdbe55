package com.torrinix.speechsounds;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.torrinix.speechsounds.consonants.ConsonantMenuFragment;
import com.torrinix.speechsounds.details.DetailsFragment;
import com.torrinix.speechsounds.help_menu.HelpDetailsFragment;
import com.torrinix.speechsounds.help_menu.HelpMenuFragment;
import com.torrinix.speechsounds.utilities.Utilities;
import com.torrinix.speechsounds.utilities.data_objects.SoundItem;
import com.torrinix.speechsounds.vowels.VowelMenuFragment;

/**
 * Handles loading the fragments on a single pane device (typically a phone) layout.
 */
public class PhoneFragmentActivity extends AppCompatActivity implements
    ConsonantMenuFragment.OnConsonantClickListener, VowelMenuFragment.OnVowelMenuClickListener,
    HelpMenuFragment.OnHelpMenuClickListener {

  // intent settings
  public static final String EXTRA_SETTING_SOUND_JSON = "sound";
  public static final String EXTRA_SETTING_SECTION = "section";
  public static final String EXTRA_SETTING_HELP_FILENAME = "html";

  FragmentManager fragmentManager = getSupportFragmentManager();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_base);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // data passed into activity
    Intent intent = getIntent();
    String section = intent.getStringExtra(EXTRA_SETTING_SECTION);
    String sound = intent.getStringExtra(EXTRA_SETTING_SOUND_JSON);
    String html = intent.getStringExtra(EXTRA_SETTING_HELP_FILENAME);

    // setup bundle for sending variables to the fragments
    Bundle args;

    // fragments loaded based on selected menu item
    getSupportActionBar().setTitle(section);
    if (section == null) {
      // no section specified, close this activity
      finish();
      return;
    }
    if (savedInstanceState != null) {
      // the fragments were restored with the activity
      return;
    }
    switch (section) {
      case "details": { //sound details view
        DetailsFragment fragment = new DetailsFragment();
        args = new Bundle();

        args.putString("soundJson", sound);

        // Set the layout structure and pass this bundle to the fragment.
        args.putInt("layout", R.layout.fragment_details_phone);

        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
        break;
      }
      case "Vowels": { //vowel menu
        VowelMenuFragment fragment = new VowelMenuFragment(); //menu
        fragment.jsonFileName = "menu_vowels.json";
        args = new Bundle();
        args.putString("deviceType", "phone");
        fragment.setArguments(args);

        fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
        break;
      }
      case "R-sound Combinations": { //r sounds menu
        VowelMenuFragment fragment = new VowelMenuFragment(); //menu
        fragment.jsonFileName = "menu_r_sounds.json";
        args = new Bundle();
        args.putString("deviceType", "phone");
        fragment.setArguments(args);

        fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
        break;
      }
      case "Consonants": { //consonant menu
        ConsonantMenuFragment fragment = new ConsonantMenuFragment(); //menu
        args = new Bundle();
        args.putInt("numColumns", 4);
        args.putString("deviceType", "phone");
        fragment.setArguments(args);

        fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
        break;
      }
      case "Support": { //help menu
        HelpMenuFragment fragment = new HelpMenuFragment();
        fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
        break;
      }
      case "How to Use": case "About Us": case "Terms of Use": { //help menu details
        HelpDetailsFragment fragment = new HelpDetailsFragment();
        args = new Bundle();
        args.putString("fileName", html);
        args.putString("title", section);
        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
        break;
      }
    }
  }

  public void setActionBarTitle(String text) {
    getSupportActionBar().setTitle(text);
  }

  /**
   * Fired on selection of a menu item. Opens the details view.
   */
  @Override
  public void onVowelMenuItemSelected(SoundItem sound) {
    // convert the sound data to a JSON object and pass it in the intent
    Gson gson = new Gson();
    String json = gson.toJson(sound);

    // start a new activity on a single pane layout
    Intent intent = new Intent(this, PhoneFragmentActivity.class);
    intent.putExtra(PhoneFragmentActivity.EXTRA_SETTING_SECTION, "details");
    intent.putExtra(PhoneFragmentActivity.EXTRA_SETTING_SOUND_JSON, json);

    startActivity(intent);
    overridePendingTransition(R.anim.view_enter, R.anim.view_exit);
  }

  @Override
  public void onConsonantSelected(SoundItem sound) {
    // convert the sound data to a JSON object and pass it in the intent
    Gson gson = new Gson();
    String json = gson.toJson(sound);

    // start a new activity on a single pane layout
    Intent intent = new Intent(this, PhoneFragmentActivity.class);
    intent.putExtra(PhoneFragmentActivity.EXTRA_SETTING_SECTION, "details");
    intent.putExtra(PhoneFragmentActivity.EXTRA_SETTING_SOUND_JSON, json);

    startActivity(intent);
    overridePendingTransition(R.anim.view_enter, R.anim.view_exit);
  }

  @Override
  public void onHelpMenuItemSelected(SoundItem item) {
    switch (item.title) { //title
      case "About Us":
        setHelpDetails(item.title, "about_us.html");
        break;
      case "How to Use":
        setHelpDetails(item.title, "how_to_use.html");
        break;
      case "Terms of Use":
        setHelpDetails(item.title, "terms_of_use.html");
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

  private void setHelpDetails(String title, String helpFileName) {
    // start a new activity on a single pane layout
    Intent intent = new Intent(this, PhoneFragmentActivity.class);
    intent.putExtra(PhoneFragmentActivity.EXTRA_SETTING_SECTION, title);
    intent.putExtra(PhoneFragmentActivity.EXTRA_SETTING_HELP_FILENAME, helpFileName);

    startActivity(intent);
    overridePendingTransition(R.anim.view_enter, R.anim.view_exit);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      this.finish();
      overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
      return true;
    }
    return false;
  }
}
