/*
 * Robolectric tests of the section menus reached from the main menu: the vowel tabs and tutorial,
 * recreation, and the lock that lets only trial sounds open until billing reports a purchase.
 * Every test starts locked, because Screens.start() sets the unlock flag to false. The tests then
 * tap rows and read the menu's RecyclerView, the lock popup and the started intents.
 * Screens.handPurchase feeds a purchase in a given state to the app's billing lifecycle and idles,
 * so its effect on the screen already open can be checked at once. The phone and tablet
 * configurations differ in grid width and in where details open.
 */
package com.torrinix.speechsounds;

import static com.torrinix.speechsounds.Screens.follow;
import static com.torrinix.speechsounds.Screens.row;
import static com.torrinix.speechsounds.Screens.start;
import static com.torrinix.speechsounds.Screens.tapRow;
import static com.torrinix.speechsounds.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.torrinix.speechsounds.details.DetailsFragment;
import com.torrinix.speechsounds.utilities.data_objects.SoundItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Screens.PHONE)
public class MenuTest {

    /** Opens a main-menu section on a phone. */
    private static PhoneFragmentActivity section(int index) {
        MainActivity main = start();
        tapRow(main, R.id.recyclerView, index);
        return follow(main);
    }

    /**
     * Reads letterTitle from inside the row's clickable part, which row() picks as relativeLayout,
     * or else linearLayout.
     */
    private static String letter(Activity activity, int index) {
        return ((TextView) row(activity, R.id.recyclerView, index).findViewById(R.id.letterTitle)).getText().toString();
    }

    private static PopupWindow latestPopup() {
        // Returns the most recently shown PopupWindow known to the application's shadow; callers
        // then check whether it is still showing.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void vowelMenuSwitchesBetweenStandardAndSymbolAndHidesItsTutorial() {
        PhoneFragmentActivity vowels = section(0);
        assertEquals("Vowels", vowels.getSupportActionBar().getTitle());
        RecyclerView list = view(vowels, R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("a", letter(vowels, 0));
        assertEquals("cat", ((TextView) row(vowels, R.id.recyclerView, 0).findViewById(R.id.textViewTitle)).getText().toString());

        TabLayout tabs = view(vowels, R.id.tabBar);
        // Tab 1 shows symbols, so row 0's letter becomes "æ"; selecting tab 0 brings back "a".
        tabs.getTabAt(1).select();
        assertEquals("æ", letter(vowels, 0));
        tabs.getTabAt(0).select();
        assertEquals("a", letter(vowels, 0));

        view(vowels, R.id.tutorialButton).performClick();
        assertEquals(View.GONE, view(vowels, R.id.tutorialView).getVisibility());
        // start() leaves the tutorial flag alone, so this freshly built R-sound screen checks that
        // the dismissal carries over to another section.
        assertEquals(View.GONE, view(section(2), R.id.tutorialView).getVisibility());
    }

    @Test
    public void aRecreatedMenuScreenShowsItsMenuOnce() {
        MainActivity main = start();
        tapRow(main, R.id.recyclerView, 0);
        // following() returns the controller instead of the activity so that the section screen
        // can be recreated.
        ActivityController<PhoneFragmentActivity> vowels = Screens.following(main);
        vowels.recreate();
        // One fragment after recreate means the menu was restored, not added a second time on top
        // of the restored one.
        assertEquals(1, vowels.get().getSupportFragmentManager().getFragments().size());
        assertEquals(2, ((RecyclerView) view(vowels.get(), R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void whileLockedOnlyTrialSoundsOpenAndAPurchaseOpensTheRest() throws Exception {
        PhoneFragmentActivity rSounds = section(2);
        // Alpha marks the lock: row 0 is a trial sound at full opacity and row 1 a locked one at
        // 0.4.
        assertEquals(1f, row(rSounds, R.id.recyclerView, 0).getAlpha(), 0f);
        assertEquals(0.4f, row(rSounds, R.id.recyclerView, 1).getAlpha(), 0f);

        tapRow(rSounds, R.id.recyclerView, 0);
        // The details screen gets the section name and the sound as JSON extras; decoding the
        // extra with Gson checks that the sound is "car".
        Intent details = shadowOf(rSounds).getNextStartedActivity();
        assertEquals("details", details.getStringExtra(PhoneFragmentActivity.EXTRA_SETTING_SECTION));
        assertEquals("car", new Gson().fromJson(details.getStringExtra(PhoneFragmentActivity.EXTRA_SETTING_SOUND_JSON), SoundItem.class).title);

        tapRow(rSounds, R.id.recyclerView, 1);
        // The trial row's intent was already taken above, so null here means the locked row
        // started nothing.
        assertNull(shadowOf(rSounds).getNextStartedActivity());
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());

        Screens.handPurchase(4); // pending: nothing opens
        assertTrue(popup.isShowing());
        assertEquals(0.4f, row(rSounds, R.id.recyclerView, 1).getAlpha(), 0f);

        // With state 0, the screen that is already open updates without being rebuilt: the
        // acknowledge log, the closed popup and row 1 at full alpha all come from this one call.
        Screens.handPurchase(0);
        // lastLog takes only the newest message under the BillingLifecycle tag, so an older log
        // can't pass this check.
        assertTrue(Screens.lastLog("BillingLifecycle").startsWith("acknowledgePurchase: "));
        assertFalse(popup.isShowing());
        assertEquals(1f, row(rSounds, R.id.recyclerView, 1).getAlpha(), 0f);
        tapRow(rSounds, R.id.recyclerView, 1);
        assertEquals("details", shadowOf(rSounds).getNextStartedActivity().getStringExtra(PhoneFragmentActivity.EXTRA_SETTING_SECTION));
    }

    @Test
    public void consonantGridOnAPhoneGatesItsSoundsAndOpensDetails() throws Exception {
        PhoneFragmentActivity consonants = section(1);
        RecyclerView grid = view(consonants, R.id.recyclerView);
        // A phone grid has 4 columns; the tablet test below expects 3.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("k", letter(consonants, 0));
        assertEquals(0.4f, row(consonants, R.id.recyclerView, 1).getAlpha(), 0f);

        tapRow(consonants, R.id.recyclerView, 1);
        // As in the R-sound list, a locked consonant opens the lock popup instead of a screen.
        assertNull(shadowOf(consonants).getNextStartedActivity());
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());

        Screens.handPurchase(0);
        assertFalse(popup.isShowing());
        assertEquals(1f, row(consonants, R.id.recyclerView, 1).getAlpha(), 0f);
        tapRow(consonants, R.id.recyclerView, 1);
        // On a phone, details open as a separate screen, which follow() builds from the started
        // intent.
        PhoneFragmentActivity details = follow(consonants);
        assertEquals("s as in sun", details.getSupportActionBar().getTitle());
    }

    @Test
    @Config(qualifiers = Screens.TABLET)
    public void consonantGridOnATabletOpensDetailsInTheRightPane() {
        MainActivity main = start();
        // Row 1 of the main menu opens Consonants in the left pane, and the same recyclerView id
        // then finds its grid.
        tapRow(main, R.id.recyclerView, 1);
        RecyclerView grid = view(main, R.id.recyclerView);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        tapRow(main, R.id.recyclerView, 0);
        // idleFor moves the clock 200 ms so that delayed work from the tap runs before the right
        // pane is checked.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.detailContainer) instanceof DetailsFragment);
    }
}
