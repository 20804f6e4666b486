/*
 * Robolectric tests that open the help screen from the lobby's menu and from the create screen's,
 * and check its tabs and shown page. openHelp checks that the started intent targets HelpActivity,
 * builds the screen and confirms three tabs and three pager pages. currentPage reads which page
 * the pager shows. From the lobby the first page shows and a tab selection moves the pager; from
 * the create screen the second shows.
 */
package com.drabevan.app.activities;

import android.app.ActionBar;
import android.content.Intent;

import com.drabevan.app.R;
import com.drabevan.app.TestSupport;
import com.drabevan.app.util.InitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help: its three tabs, from the lobby's menu and from the create screen's, which opens it on the
 * Games tab. (The table's side menu opens it too: TableSettingsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Callers pass the next activity started by the lobby or the create screen; a null intent
     * fails at getComponent.
     */
    static HelpActivity openHelp(Intent started) {
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        ActionBar bar = help.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals(3, help.mPager.getChildCount());
        return help;
    }

    /**
     * Matches by identity: the page whose tag is the very item at the pager's current index in
     * mItems. Throws when no laid-out child matches.
     */
    private static String currentPage(HelpActivity help) {
        for (int i = 0; i < help.mPager.getChildCount(); ++i) {
            TabbedActivityBase.ITabItem item = (TabbedActivityBase.ITabItem) help.mPager.getChildAt(i).getTag();
            if (item == help.mItems.get(help.mPager.getCurrentItem())) {
                return item.getTitle();
            }
        }
        throw new AssertionError("no current page");
    }

    @Test
    public void helpShowsItsTabsFromTheLobbyAndTheGamesTabFromTheCreateScreen() throws Exception {
        TestSupport.setWifi(true);
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 30000 ms for InitTask to finish before the lobby's menu is used.
        TestSupport.waitFor(() -> InitTask.instance.isFinished(), 30000);
        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        HelpActivity help = openHelp(shadowOf(lobby).getNextStartedActivity());
        // The tab texts carry two leading spaces, which the item titles compared by currentPage
        // lack.
        assertEquals("  Hands", help.getActionBar().getTabAt(0).getText().toString());
        assertEquals("  Games", help.getActionBar().getTabAt(1).getText().toString());
        assertEquals("  Betting", help.getActionBar().getTabAt(2).getText().toString());
        assertEquals("Hands", currentPage(help));
        help.getActionBar().selectTab(help.getActionBar().getTabAt(2));
        assertEquals("Betting", currentPage(help));

        CreateGameActivity create = Robolectric.buildActivity(CreateGameActivity.class).setup().get();
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        help = openHelp(shadowOf(create).getNextStartedActivity());
        assertEquals("Games", currentPage(help));
        // Index 1 is the Games tab, so the action bar agrees with the pager.
        assertEquals(1, help.getActionBar().getSelectedNavigationIndex());
    }
}
