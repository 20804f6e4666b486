/*
 * Drives a hosted table through TableDriver until the host's game is saved, then brings it back
 * three ways: from the lobby card that Saves lists under the session id, by rebuilding the table
 * screen from its saved instance state and intent, and by restarting the server from a kept sit &
 * go state. Each test gets a fresh driver in setUp and closes it in tearDown. Saving depends on
 * the store model's "feature_saving" flag, and the last test leaves that flag unset and expects no
 * save for the session.
 */
package com.drabevan.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.network.PokerServer;
import com.drabevan.app.state.GameState;
import com.drabevan.app.state.SitAndGoState;
import com.drabevan.app.state.Saves;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving the host's game and bringing it back: from the lobby's save card, after the process is
 * killed, for a sit & go in the middle of a level; deleting a save; no save without saving.
 */
@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    private TableDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new TableDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /** The host at seat 1, a bot at seat 3 and a player at seat 2 play two hands. */
    private TableActivity twoHands() throws Exception {
        PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        server.addBot(3, 1000);
        TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        TableActivity player = driver.open("player-device", false);
        driver.sit(player, 2, "Zed");
        // Each pass deals from the host's screen and has both screens play the hand out, so the
        // session reaches the two hands that the callers wait for.
        for (int hand = 0; hand < 2; ++hand) {
            driver.deal(host);
            driver.play(false, host, player);
        }
        return host;
    }

    private View saveCard(final MainActivity lobby, long sessionId) throws Exception {
        // The tag joins "save-" with the session id, so session 7 gives "save-7";
        // deletesASavedGame looks up the same form to see that the card is gone.
        final String tag = "save-" + sessionId;
        // The lobby may not have added the card yet, so this polls the view tree until a view with
        // the tag appears, and only then looks it up to return it.
        TableDriver.waitFor(() -> lobby.getWindow().getDecorView().findViewWithTag(tag) != null);
        return lobby.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void resumesASavedGame() throws Exception {
        // Turned on before any hand is played, since without this flag no save is written, as
        // savesNothingWithoutTheSavingFeature checks.
        driver.app.getPlayStoreModel().setHasFeature("feature_saving", true);
        TableActivity host = twoHands();
        final long sessionId = host.mModel.sessionId;
        // Stacks of seats 1, 2 and 3 are taken now, while the tables are still open, to compare
        // with the restored seats.
        long[] stacks = { driver.player(host, 1).stack, driver.player(host, 2).stack, driver.player(host, 3).stack };
        // Waits until the save exists and counts both hands, so the card and the restored stacks
        // are checked against the state after the second hand.
        TableDriver.waitFor(() -> Saves.instance.savesById.containsKey(sessionId)
                && Saves.instance.savesById.get(sessionId).handsCount == 2);
        driver.closeTables();

        // The lobby's card shows the save; a tap opens the table as host, as it was.
        MainActivity lobby = driver.lobby();
        View card = saveCard(lobby, sessionId);
        // The card's hand count text reads "2" for the two hands played.
        assertEquals("2", ((TextView) card.findViewById(R.id.table_hand_count_text)).getText().toString());
        card.performClick();
        TableDriver.waitFor(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        // The lobby marks the intent as restoring; the test then opens that intent itself through
        // the driver.
        assertTrue(intent.getBooleanExtra("isRestoring", false));
        // The restored screen is opened as the host's device, which is why it takes seat 1 as
        // hero.
        Utils.ANDROID_ID = "host-device";
        final TableActivity restored = driver.open(intent);
        TableDriver.waitFor(() -> restored.mModel.tableModel.heroSeatModel != null);
        assertEquals(sessionId, restored.mModel.sessionId);
        assertEquals(1, restored.mModel.tableModel.heroSeatModel.id);
        assertEquals(stacks[0], driver.player(restored, 1).stack);
        assertEquals(stacks[2], driver.player(restored, 3).stack);
        // Seat 2 keeps its place but shows as disconnected, since no screen for the player's
        // device is open yet.
        assertTrue(driver.player(restored, 2).isDisconnected);

        // The player comes back to its seat and stack; the hands count on.
        final TableActivity player = driver.open("player-device", false);
        TableDriver.waitFor(() -> player.mModel.tableModel.heroSeatModel != null);
        assertEquals(2, player.mModel.tableModel.heroSeatModel.id);
        assertEquals(stacks[1], player.mModel.tableModel.heroSeatModel.player.stack);
        driver.deal(restored);
        // After two saved hands, the next deal is hand 3: the hand ids carry on from the save
        // instead of starting over.
        assertEquals(3, restored.mModel.tableModel.handId);
    }

    @Test
    public void deletesASavedGame() throws Exception {
        driver.app.getPlayStoreModel().setHasFeature("feature_saving", true);
        final long sessionId = twoHands().mModel.sessionId;
        TableDriver.waitFor(() -> Saves.instance.savesById.containsKey(sessionId));
        driver.closeTables();

        final MainActivity lobby = driver.lobby();
        // A long press on the card asks for confirmation in a dialog found by its message text,
        // and the positive button deletes.
        saveCard(lobby, sessionId).performLongClick();
        AlertDialog confirm = TableDriver.dialog(lobby.getString(R.string.DIALOG_DELETE_GAME_MESSAGE));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the save and its lobby card must go, and the wait ends only when each is gone.
        TableDriver.waitFor(() -> !Saves.instance.savesById.containsKey(sessionId)
                && lobby.getWindow().getDecorView().findViewWithTag("save-" + sessionId) == null);
    }

    @Test
    public void rebuildsTheTableAfterTheProcessIsKilled() throws Exception {
        PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        server.addBot(3, 1000);
        TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        driver.deal(host);
        driver.play(false, host);
        // Taken after the first hand only, before the second is dealt, so equal stacks later show
        // the second hand's blinds went back.
        long[] stacks = { driver.player(host, 1).stack, driver.player(host, 3).stack };

        // The next hand is under way (blinds posted) when the process dies after saving the
        // screen: its chips go back into the saved stacks.
        driver.deal(host);
        // The first screen the driver opened is the host's table.
        ActivityController<TableActivity> screen = driver.screens.get(0);
        Bundle saved = new Bundle();
        // The screen's instance state and its intent are kept before the tables close, which is
        // what a killed process leaves to rebuild from.
        screen.saveInstanceState(saved);
        Intent intent = screen.get().getIntent();
        driver.closeTables();

        // Rebuilds the activity from the kept intent and bundle, then registers it with the
        // driver's screens like the ones it opened itself.
        ActivityController<TableActivity> rebuilt = Robolectric.buildActivity(TableActivity.class, intent).setup(saved);
        driver.screens.add(rebuilt);
        final TableActivity table = rebuilt.get();
        TableDriver.waitFor(() -> table.mModel.tableModel.isActive && table.mModel.tableModel.heroSeatModel != null);
        assertEquals(stacks[0], driver.player(table, 1).stack);
        assertEquals(stacks[1], driver.player(table, 3).stack);
        GameState state = driver.app.getServer().getState();
        // Only the finished first hand is counted, while a hand id of 2 shows the interrupted hand
        // kept its number.
        assertEquals(1, state.handsCount);
        assertEquals(2, state.handId);
    }

    @Test
    public void restoresASitAndGoInTheMiddleOfALevel() throws Exception {
        PokerServer server = driver.hostSitAndGo(1500, 1);
        server.addBot(3, 1500);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        driver.deal(host);
        TableDriver.waitFor(() -> driver.heroToAct(host));
        host.onFoldClicked(null);
        TableDriver.waitFor(() -> driver.handOver(host));
        // Sleeps over two seconds of real time so the tournament clock has reached at least 2
        // before the state is kept.
        Thread.sleep(2200);
        SitAndGoState state = (SitAndGoState) server.getState();
        assertTrue(state.started);
        assertTrue(state.tournamentClock >= 2);
        // Stamps the save time as now, before the server is restarted from this same state object.
        state.saveTime = new java.util.Date();
        driver.closeTables();

        // Back from the save: the clock and level go on from where they were, seats stay locked.
        driver.hostInfo = driver.app.startServer(state);
        final TableActivity restored = driver.open("host-device", true);
        TableDriver.waitFor(() -> restored.mModel.tableModel.heroSeatModel != null);
        // The hero began with 1500 and folded the first hand, so 1490 shows the stack came back as
        // it was saved, with 10 lost.
        assertEquals(1490, driver.player(restored, 1).stack);
        assertTrue(restored.mModel.tableModel.seats[1].isLocked);
        assertTrue(restored.mModel.tournamentClock >= 2);
        driver.deal(restored);
        TableDriver.flush(restored);
        // After one more deal the level is at least 3 and the big blind is above 20, so the blinds
        // kept rising from the saved clock.
        assertTrue(restored.mModel.tournamentLevel >= 3);
        assertTrue(restored.mModel.cashGameInfo.bb > 20);
    }

    @Test
    public void savesNothingWithoutTheSavingFeature() throws Exception {
        final long sessionId = twoHands().mModel.sessionId;
        // Flushing the host's screen lets pending work run before the check, so a save that was
        // going to be written would already be there.
        TableDriver.flush(driver.screens.get(0).get());
        assertFalse(Saves.instance.savesById.containsKey(sessionId));
    }
}
