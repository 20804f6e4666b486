/*
 * Opens the settings screen from the lobby's menu and changes each setting by tapping its row in
 * the preference list, then checks the stored value. Every listed switch flips, the player name is
 * written to the default shared preferences, and choosing a language changes the application's
 * locale, the place strings and the lobby's card titles. Choosing the first entry then brings the
 * system locale back. Both helpers are static: one taps a row, the other reads the first card
 * title from a freshly built lobby.
 */
package com.drabevan.app.activities;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevan.app.R;
import com.drabevan.app.TestSupport;
import com.drabevan.app.UIViews.PagerContainer;
import com.drabevan.app.Utils;
import com.drabevan.app.util.Constants;
import com.drabevan.app.util.InitTask;
import com.drabevan.app.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, from the lobby's menu: each switch, the player name and the language.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the screen's row for the setting, as the user does. */
    static void tap(SettingsActivity settings, int key) {
        // Walks the list adapter's rows for a Preference whose key equals the string of the given
        // resource, so the resource passed in must be that preference's key string.
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && settings.getString(key).equals(((Preference) item).getKey())) {
                // Clicks by position with no view, the way the list reports a row tap, then idles
                // so the preference's dialog or change is done before the caller checks it.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                TestSupport.idle();
                return;
            }
        }
        // Fails the test when no row has the key, instead of leaving the setting silently
        // unchanged.
        throw new AssertionError("no row " + settings.getString(key));
    }

    /** The title of the first card in a lobby opened now: the new cash game. */
    static String firstCardTitle() {
        // A lobby built now loads its strings in the locale in force, which is how the title shows
        // whether a language change took effect.
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = ((PagerContainer) lobby.findViewById(R.id.pager_container)).getViewPager();
        return ((TextView) pager.getChildAt(0).findViewById(R.id.table_text)).getText().toString();
    }

    @Test
    public void theSettingsScreenChangesEachSetting() throws Exception {
        TestSupport.setWifi(true);
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Wifi is switched on first, and the lobby's init task must finish, within 30000 ms,
        // before its menu is used.
        TestSupport.waitFor(() -> InitTask.instance.isFinished(), 30000);
        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // The menu item only starts the settings activity; the test builds that activity from the
        // intent the lobby started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(lobby).getNextStartedActivity()).setup().get();

        int[] switches = { R.string.pref_sound, R.string.pref_vibration, R.string.pref_double_tap,
                R.string.pref_double_swipe, R.string.pref_shake, R.string.pref_four_colored_deck,
                R.string.pref_auto_muck, R.string.pref_auto_connect, R.string.pref_auto_join_table };
        for (int key : switches) {
            // Each switch is read before its tap, so the check holds whichever way it starts, and
            // the key string names the switch that fails.
            boolean before = Settings.instance.isOn(key);
            tap(settings, key);
            assertEquals(settings.getString(key), !before, Settings.instance.isOn(key));
        }

        // the name the table's sign-in dialog starts from
        tap(settings, R.string.pref_player_name);
        ((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_player_name))).getEditText().setText("Alice");
        // Tapping the name row opened the edit dialog; its positive button stores the text typed
        // into the preference's field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Alice", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString(settings.getString(R.string.pref_player_name), Constants.DEFAULT_PLAYER_NAME));

        // Polski, then the system's language again
        Locale system = Locale.getDefault();
        // Place string for 2 in the starting language, to compare with the Polish one and with the
        // one after switching back.
        String place = Utils.getPlaceString(2);
        tap(settings, R.string.pref_locale);
        // Item 2 of the language dialog; after it the place string is "2." and the first card
        // reads in Polish.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestSupport.idle();
        Configuration config = settings.getApplication().getResources().getConfiguration();
        assertEquals(new Locale("pl"), config.locale);
        assertEquals("2.", Utils.getPlaceString(2));
        assertNotEquals("2.", place);
        assertEquals("Nowa gra cash", firstCardTitle());

        tap(settings, R.string.pref_locale);
        // Item 0 returns to the system's language, so the locale, the place string and the card
        // title must equal those from before.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.idle();
        assertEquals(system, settings.getApplication().getResources().getConfiguration().locale);
        assertEquals(place, Utils.getPlaceString(2));
        assertEquals("New cash game", firstCardTitle());
    }
}
