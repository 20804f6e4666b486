/*
 * Drives bot play end to end: each test gets a fresh TableDriver and hosts a table, either through
 * the lobby's quick-table menu item or as a hosted cash game. It deals hands, lets play finish
 * them, then checks the stacks and the session history. lastAction pulls one player's final action
 * at a given stage out of a logged hand.
 */
package com.drabevan.app.activities;

import android.content.Intent;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.history.BettingActionLog;
import com.drabevan.app.history.BettingHistoryLog;
import com.drabevan.app.history.HandLog;
import com.drabevan.app.history.History;
import com.drabevan.app.history.ShowdownActionLog;
import com.drabevan.app.network.PokerServer;
import com.drabevan.app.types.BettingAction;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandStage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bots: the lobby's quick table, a bot seated by a long press, and bots deciding through
 * requestBotAction and performBotAction, with the deck the surefire seed deals.
 */
@RunWith(RobolectricTestRunner.class)
public class BotTableTest {
    private TableDriver driver;

    @Before
    public void setUp() throws Exception {
        // Built before each test and closed after it, so each test starts without tables or
        // servers left from another.
        driver = new TableDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void playsTheQuickTable() throws Exception {
        final MainActivity lobby = driver.lobby();
        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.start_default));
        // Choosing the menu item only asks Android to start the table activity; the test waits
        // until that start is recorded, then opens the intent the lobby sent.
        TableDriver.waitFor(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        final TableActivity host = driver.open(intent);

        // Four bots at seats 3, 5, 7 and 9; the host sits at seat 1 with the dealer locked there.
        TableDriver.waitFor(() -> host.mModel.tableModel.heroSeatModel != null);
        assertEquals(1, host.mModel.tableModel.heroSeatModel.id);
        // seat runs 3, 5, 7, 9, with one check per bot.
        for (int seat = 3; seat <= 9; seat += 2) {
            assertNotNull(driver.player(host, seat));
        }
        for (int hand = 1; hand <= 3; ++hand) {
            driver.deal(host);
            // Each hand is played only once the button is at seat 1, where the dealer is locked to
            // the host.
            TableDriver.waitFor(() -> host.mModel.tableModel.button.seatModel == host.mModel.tableModel.seats[1]);
            driver.play(false, host);
        }
        long chips = 0;
        for (int seat = 1; seat <= 9; seat += 2) {
            chips += driver.player(host, seat).stack;
        }
        // After three hands the five stacks must still add up to 5100, so chips only moved between
        // players.
        assertEquals(2000 + 500 + 1200 + 400 + 1000, chips);
        assertEquals(3, History.instance.getCurrentSession().hands.size());
    }

    @Test
    public void seatsABotByLongPress() throws Exception {
        driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        final TableActivity host = driver.open("host-device", true);
        // Read before the press, while BOTS_ADDED still holds the bots added so far; for example,
        // with 10 added and 8 names it picks index 2.
        String name = Utils.BOT_NAMES[Utils.BOTS_ADDED % Utils.BOT_NAMES.length];
        driver.press(host, 4, true);
        TableDriver.waitFor(() -> driver.player(host, 4) != null);
        assertEquals(name, driver.player(host, 4).name);
        assertEquals(1000, driver.player(host, 4).stack);
    }

    @Test
    public void botFacesAnAllIn() throws Exception {
        PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        server.addBot(3, 1000);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        // The host pushes all in before the flop, hand after hand: the seeded bot folds twice
        // (the unmatched chips come back), then calls and wins.
        for (int hand = 1; hand <= 3; ++hand) {
            driver.deal(host);
            TableDriver.waitFor(() -> driver.heroToAct(host));
            // Raising to stack plus bet puts every chip the host has in front of it, which is an
            // all in; with 990 behind and 10 posted, that is a raise to 1000.
            host.mMainController.makeBettingAction(BettingAction.Raise, driver.player(host, 1).stack + driver.player(host, 1).bet);
            driver.play(false, host);
        }
        // The two stacks total 2000, so over the three hands chips only moved between the host and
        // the bot.
        assertEquals(40, driver.player(host, 1).stack);
        assertEquals(1960, driver.player(host, 3).stack);
        List<HandLog> hands = History.instance.getCurrentSession().hands;
        assertEquals(BettingAction.Fold, lastAction(hands.get(0), 3, HandStage.PreFlop).action);
        assertEquals(BettingAction.Call, lastAction(hands.get(2), 3, HandStage.PreFlop).action);
    }

    @Test
    public void botMucksALosingHand() throws Exception {
        PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        server.addBot(3, 1000);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        driver.deal(host);
        driver.play(false, host);

        // The bot is asked first at the showdown, cannot win, and mucks; the host shows and wins.
        BettingActionLog muck = lastAction(History.instance.getCurrentSession().hands.get(0), 3, HandStage.Showdown);
        assertTrue(muck instanceof ShowdownActionLog);
        // Every card byte the muck records fails isValidCard, so the bot's hole cards stay hidden
        // in the log.
        for (byte card : ((ShowdownActionLog) muck).cards) {
            assertFalse(Utils.isValidCard(card));
        }
        // The bot ends 10 short of its 1000.
        assertEquals(990, driver.player(host, 3).stack);
    }

    /**
     * Walks every logged stage equal to stage and keeps the last action whose playerId is seat, so
     * a later action replaces an earlier one; the test fails if that player did not act there.
     */
    private static BettingActionLog lastAction(HandLog hand, long seat, HandStage stage) {
        BettingActionLog last = null;
        for (BettingHistoryLog log : hand.stages) {
            if (log.stage == stage) {
                for (BettingActionLog action : log.actions) {
                    if (action.playerId == seat) {
                        last = action;
                    }
                }
            }
        }
        assertNotNull(last);
        return last;
    }
}
