/*
 * Checks that, with Wi-Fi reported connected, the lobby shows its main container instead of the
 * no-Wi-Fi one once the app's start-up task is done, and offers cards for a new cash game and a
 * new sit and go.
 */
package com.drabevan.app;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.drabevan.app.UIViews.PagerContainer;
import com.drabevan.app.activities.MainActivity;
import com.drabevan.app.util.InitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A user opens the app: the application starts the engine, mDNS and the saves, and the lobby
 * shows its table cards.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void lobbyShowsTheNewGameCardsOnWifi() throws Exception {
        // Set before the lobby is built, so the activity starts with Wi-Fi already reported
        // connected.
        TestSupport.setWifi(true);
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start-up task runs on its own thread; waitFor idles the main looper between checks
        // so that what the task posts gets run, and it fails after 30 seconds.
        TestSupport.waitFor(() -> InitTask.instance.isFinished(), 30000);

        assertTrue(((DrabeVan) lobby.getApplication()).hasWifi());
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, lobby.findViewById(R.id.no_wifi_container).getVisibility());
        ViewPager pager = ((PagerContainer) lobby.findViewById(R.id.pager_container)).getViewPager();
        List<String> titles = new ArrayList<>();
        // Only pages the ViewPager holds as child views are read, so the titles are those of the
        // pages it has created.
        for (int i = 0; i < pager.getChildCount(); ++i) {
            TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.table_text);
            titles.add(title.getText().toString());
        }
        assertTrue(titles.toString(), titles.contains(lobby.getString(R.string.MESSAGE_NEW_CASH_GAME)));
        assertTrue(titles.toString(), titles.contains(lobby.getString(R.string.MESSAGE_NEW_SIT_AND_GO)));
    }
}
