/*
 * Robolectric tests of the app's first screen in a phone and a tablet configuration. Each test
 * builds a fresh MainActivity through the Screens helpers, which reset the unlock flag. It then
 * taps rows and buttons and idles the main looper so that posted work and fragment transactions
 * finish before the asserts. On a phone, sections and Support open as separate
 * PhoneFragmentActivity screens, which follow() builds from the last started intent. On a tablet,
 * they swap fragments in the container and detailContainer panes of the same activity.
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrinix.speechsounds.consonants.ConsonantMenuFragment;
import com.torrinix.speechsounds.details.DetailsFragment;
import com.torrinix.speechsounds.main_menu.MainMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class MainActivityTest {

    @Test
    public void startShowsMainMenuAndTheTutorialStaysHiddenOnceDismissed() {
        MainActivity activity = start();
        assertEquals("Welcome", activity.getSupportActionBar().getTitle());
        RecyclerView menu = view(activity, R.id.recyclerView);
        String[] titles = {"Vowels", "Consonants", "R-sound Combinations"};
        // The adapter must hold exactly the three titles, so a fourth section fails here even when
        // the first three match.
        assertEquals(titles.length, menu.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // The holder is null for a row that isn't laid out; view() has just idled the looper,
            // so all three rows are expected to be bound.
            TextView title = menu.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textViewTitle);
            assertEquals(titles[i], title.getText().toString());
        }

        assertEquals(View.VISIBLE, view(activity, R.id.tutorialView).getVisibility());
        view(activity, R.id.tutorialButton).performClick();
        assertEquals(View.GONE, view(activity, R.id.tutorialView).getVisibility());
        // start() resets only the unlock flag and the media hooks, so a second, fresh activity
        // with the tutorial gone shows that the dismissal outlives the activity.
        assertEquals(View.GONE, view(start(), R.id.tutorialView).getVisibility());
    }

    @Test
    public void phoneOpensEachSectionAndSupportInItsOwnScreen() {
        MainActivity activity = start();
        tapRow(activity, R.id.recyclerView, 2);
        // Row 2 is the R-sound section; follow() pops the intent the tap started and builds its
        // activity.
        PhoneFragmentActivity section = follow(activity);
        assertEquals("R-sound Combinations", section.getSupportActionBar().getTitle());
        assertTrue(upShown(section));
        // A RoboMenuItem with android.R.id.home is handled as the Up arrow; on a phone, Up
        // finishes the section screen instead of changing fragments.
        section.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(section.isFinishing());

        view(activity, R.id.help).performClick();
        // The first follow() already took the section's intent, so this call reads the Support
        // screen's intent.
        PhoneFragmentActivity support = follow(activity);
        assertEquals("Support", support.getSupportActionBar().getTitle());
    }

    @Test
    @Config(qualifiers = Screens.TABLET)
    public void tabletOpensSectionsInTheLeftPaneAndUpReturns() {
        MainActivity activity = start();
        // Before any tap, the tablet's right pane holds TabletDefaultFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.detailContainer) instanceof TabletDefaultFragment);

        // Row 1 is Consonants; on a tablet it replaces the left pane's fragment in the same
        // activity instead of starting one.
        tapRow(activity, R.id.recyclerView, 1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConsonantMenuFragment);
        assertEquals("Consonants", activity.getSupportActionBar().getTitle());
        assertTrue(upShown(activity));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // onOptionsItemSelected is called directly, not through view() or tapRow(), so the looper
        // must be idled here for the back transaction to run.
        Screens.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.detailContainer) instanceof TabletDefaultFragment);
        assertEquals("Welcome", activity.getSupportActionBar().getTitle());
        assertFalse(upShown(activity));
    }

    @Test
    @Config(qualifiers = Screens.TABLET)
    public void tabletKeepsTheShownDetailsWhenRecreated() {
        // launch() returns the controller instead of the activity, which recreate() below needs.
        ActivityController<MainActivity> controller = Screens.launch();
        tapRow(controller.get(), R.id.recyclerView, 1);
        // After the first tap the recyclerView id finds the consonant grid, so row 0 here is its
        // first sound, which opens details in the right pane.
        tapRow(controller.get(), R.id.recyclerView, 0);
        // idle() runs only tasks already due; idleFor also moves the clock 200 ms so that work the
        // tap posts with a short delay runs before recreating.
        shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofMillis(200));

        controller.recreate();
        Screens.idle();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.detailContainer) instanceof DetailsFragment);
        // A count of exactly 2 also shows that recreation restored the fragments without adding
        // extra copies.
        assertEquals(2, fragments.getFragments().size()); // the consonant menu and the details
    }

    @Test
    public void socialButtonsOpenTheirPages() {
        MainActivity activity = start();
        int[] buttons = {R.id.facebook, R.id.twitter, R.id.instagram};
        String[] pages = {"https://www.facebook.com/", "https://twitter.com/", "https://www.instagram.com/"};
        for (int i = 0; i < buttons.length; i++) {
            view(activity, buttons[i]).performClick();
            // The intent is read from the application's shadow, not the activity's.
            Intent intent = nextOutsideIntent();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // Only the start of the URI is compared, so each page may carry a path after the base
            // address.
            assertTrue(intent.getDataString().startsWith(pages[i]));
        }
    }

    private static boolean upShown(androidx.appcompat.app.AppCompatActivity activity) {
        // DISPLAY_HOME_AS_UP is one bit of the display options, so masking it tests for the Up
        // arrow whatever other flags are set.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }
}
