package com.drabevan.app.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevan.app.R;
import com.drabevan.app.TestSupport;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.history.BettingActionLog;
import com.drabevan.app.history.HandLog;
import com.drabevan.app.history.History;
import com.drabevan.app.history.PlayerLog;
import com.drabevan.app.history.PlayerSummaryLog;
import com.drabevan.app.history.SessionLog;
import com.drabevan.app.network.PokerServer;
import com.drabevan.app.state.CashGameState;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;
import com.drabevan.app.util.GameConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hand history, recorded while hands are played with the engine (the deck the surefire seed
 * deals) and browsed through HistoryActivity: the sessions, a session, a hand, and deleting a
 * session, behind the free-use limit.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private TableDriver driver;
    /**
     * Every history screen opened is kept so tearDown can pause, stop and destroy it before the
     * driver closes.
     */
    private final List<ActivityController<HistoryActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        driver = new TableDriver();
    }

    @After
    public void tearDown() {
        for (ActivityController<HistoryActivity> controller : screens) {
            controller.pause().stop().destroy();
        }
        driver.close();
    }

    /**
     * The host sits at a new heads-up table with a bot and plays the seeded deck's first hands:
     * checks down hand 1 (wins with a pair of aces) and hand 2 (two pair, aces and sixes), then
     * folds its small blind in hand 3. The table stays open.
     */
    private TableActivity playThreeHands() throws Exception {
        PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        server.addBot(3, 1000);
        TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        for (int hand = 1; hand <= 3; ++hand) {
            driver.deal(host);
            play(driver, host, hand == 3);
        }
        return host;
    }

    /**
     * Plays the hand to its end from this screen: checks and calls, or folds. The player's next
     * turn may come before the screen shows the last one over, so an action counts as taken once
     * the history holds it; the hand is over once the history has closed it.
     */
    static void play(TableDriver driver, TableActivity table, boolean fold) throws Exception {
        // A fold may end the hand at once, so each wait also ends when the hand is over.
        while (!driver.handOver(table)) {
            TableDriver.waitFor(() -> driver.heroToAct(table) || driver.handOver(table));
            if (driver.heroToAct(table)) {
                // The screen is flushed before its model is read for the turn and for canCheck.
                TableDriver.flush(table);
                // The count is taken before the click, so the wait below tells the new action from
                // those already logged.
                final int acted = actions(table.mModel.tableModel.heroSeatModel.id);
                if (fold) {
                    table.onFoldClicked(null);
                } else if (table.mModel.toolbarModel.canCheck) {
                    table.onCheckClicked(null);
                } else {
                    table.onCallClicked(null);
                }
                TableDriver.waitFor(() -> driver.handOver(table) || actions(table.mModel.tableModel.heroSeatModel.id) > acted);
            }
        }
        // The screen can show the hand over before the history closes it; the next deal must not
        // start before that.
        TableDriver.waitFor(() -> History.instance.getCurrentSession().currentHand == null);
    }

    /** The actions of a seat that the history holds for the hand being played. */
    private static int actions(long seat) {
        // Reads under the history's lock. With no hand being played the count is 0.
        synchronized (History.instance) {
            HandLog hand = History.instance.getCurrentSession().currentHand;
            int count = 0;
            for (int i = 0; hand != null && i < hand.stages.size(); ++i) {
                for (BettingActionLog action : hand.stages.get(i).actions) {
                    count += action.playerId == seat ? 1 : 0;
                }
            }
            return count;
        }
    }

    /** Closes the table screens and the server, as leaving the table does. */
    private void leaveTable() throws Exception {
        driver.close();
        // The closed driver is not reused; the tests go on with a new one.
        driver = new TableDriver();
    }

    @Test
    public void recordsEachTableAndSavesItsSession() throws Exception {
        TableActivity host = playThreeHands();
        SessionLog first = History.instance.getCurrentSession();
        assertEquals(3, first.hands.size());
        // Hero's results for hands 1 to 3: 10 + 10 − 5 = 15, so the stack goes from 1000 to 1015
        // and the bot's to 985.
        long[] netWon = {10, 10, -5};
        for (int i = 0; i < 3; ++i) {
            HandLog hand = first.hands.get(i);
            assertEquals(i + 1, hand.id);
            assertTrue(hand.hasEnded);
            assertEquals(1, hand.heroId);
            assertEquals(netWon[i], hand.getHeroNetWon());
        }
        assertEquals(1015, driver.player(host, 1).stack);
        assertEquals(15, first.getHeroNetWon());
        assertEquals(2, first.players.size());
        for (PlayerSummaryLog player : first.players) {
            assertEquals(3, player.handsPlayedCount);
            assertEquals(1000, player.initialBuyIn);
            // The two final stacks sum to 2000, the two buy-ins of 1000.
            assertEquals(player.name.equals("Hero") ? 1015 : 985, player.finalStack);
        }

        // Leaving ends the session; the next table, an Omaha one, is a session of its own.
        leaveTable();
        assertNull(History.instance.getCurrentSession());
        driver.hostCash(GameType.Omaha, BettingType.PotLimit, 10, 20, 0, 40, 250);
        driver.app.getServer().addBot(3, 1000);
        host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        driver.deal(host);
        play(driver, host, false);
        SessionLog second = History.instance.getCurrentSession();
        assertNotEquals(first.id, second.id);
        assertEquals(GameType.Omaha, second.gameType);
        assertEquals(1, second.hands.size());
        // Omaha hands hold four hole cards.
        assertEquals(4, second.hands.get(0).cards.length);
        leaveTable();

        // Both sessions are in their files: the next start of the app reads them back.
        saved();
        History reread = new History(driver.app);
        // 3 Hold'em hands plus 1 Omaha hand.
        assertEquals(4, reread.totalHands);
        assertEquals(15 + second.getHeroNetWon(), reread.totalNetWon);
        SessionLog loaded = reread.getSession(first.id);
        assertEquals(first.name, loaded.name);
        assertEquals(15, loaded.getHeroNetWon());
        assertEquals(first.getDurationSeconds(), loaded.getDurationSeconds());
        assertEquals(3, loaded.hands.size());
        for (int i = 0; i < 3; ++i) {
            assertEquals(netWon[i], loaded.hands.get(i).getHeroNetWon());
            assertEquals(first.hands.get(i).stages.toString(), loaded.hands.get(i).stages.toString());
            assertTrue(Arrays.equals(first.hands.get(i).cards, loaded.hands.get(i).cards));
        }
        assertEquals(1, reread.getSession(second.id).hands.size());
    }

    @Test
    public void browsesTheSessions() throws Exception {
        playThreeHands();
        SessionLog cash = History.instance.getCurrentSession();
        leaveTable();
        driver.hostSitAndGo(1500, 300);
        driver.app.getServer().addBot(3, 1000);
        TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        driver.deal(host);
        play(driver, host, false);
        leaveTable();

        HistoryActivity history = openFromLobby();
        ListView list = list(history, 0);
        // A totals row, then one row per session.
        assertEquals(3, list.getAdapter().getCount());
        // The totals: two sessions, and the cash game's net won (a tournament's counts none).
        assertEquals("Sessions|2|Time|" + Utils.getDurationString(History.instance.totalDuration) + "|Won|$0.15|",
                texts(list.getChildAt(0)));
        // Newest first: the tournament with its starting stack and level time, then the cash game
        // with its stakes and net won.
        View tournament = row(list, 1);
        View game = row(list, 2);
        assertEquals("1500", text(tournament, R.id.item_starting_stack));
        assertEquals(Utils.getIntervalString(300), text(tournament, R.id.item_interval));
        assertEquals(cash.name, text(game, R.id.item_name));
        assertEquals(Utils.getDateString(history, cash.date), text(game, R.id.item_date));
        assertEquals("3", text(game, R.id.item_hand_count));
        // Amounts are in cents: stakes 5/10 show as $0.05 / $0.1, and a net won of 15 shows as
        // $0.15.
        assertEquals("$0.05 / $0.1", text(game, R.id.item_stakes));
        assertEquals("$0.15", text(game, R.id.item_net_won));
        assertEquals(history.getResources().getColor(R.color.green_history),
                ((TextView) game.findViewById(R.id.item_net_won)).getCurrentTextColor());

        // A tap on a session opens it.
        list.performItemClick(game, 2, 2);
        // Page 1 is the session page.
        assertEquals(1, history.mViewPager.getCurrentItem());
        // The history hands out the same session object, not a reloaded one.
        assertSame(cash, History.instance.getSession(cash.id));
        assertEquals(cash.id, history.mCurrentSession.id);
    }

    @Test
    public void browsesASession() throws Exception {
        // Bots play the first hand before the host's screen joins: the host misses it.
        PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        server.addBot(3, 1000);
        server.addBot(5, 1000);
        // The first hand is started straight on the server, under its lock, before any screen is
        // open.
        synchronized (server) {
            assertEquals(0, server.startNewHand());
        }
        // The host's screen opens only after hand 1 has finished, so the host misses it.
        TableDriver.waitFor(() -> !server.isHandInProgress());
        TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        for (int hand = 2; hand <= 3; ++hand) {
            driver.deal(host);
            play(driver, host, false);
        }
        SessionLog session = History.instance.getCurrentSession();
        CashGameState save = (CashGameState) server.getState();

        // The host leaves, then restores the saved game: the same session goes on after a
        // reload marker, and its time leaves out the break.
        leaveTable();
        // A break of at least 2 s, which the hand dates must show and the session time must leave
        // out.
        Thread.sleep(2000);
        driver.hostInfo = driver.app.startServer(save);
        host = driver.open("host-device", true);
        TableDriver.waitFor(() -> History.instance.getCurrentSession() != null);
        assertSame(session, History.instance.getCurrentSession());
        driver.deal(host);
        play(driver, host, false);
        assertEquals(Arrays.asList(1), session.reloadMarkers);
        HandLog second = session.hands.get(1);
        HandLog third = session.hands.get(2);
        assertEquals(4, third.id);
        assertTrue(third.date.getTime() - second.finishDate.getTime() >= 2000);
        // Span in seconds from the first hand's start to the last hand's end. The duration must be
        // over a second shorter, because the break of 2 s or more is not counted.
        long span = (third.finishDate.getTime() - session.hands.get(0).date.getTime()) / 1000;
        assertTrue(session.getDurationSeconds() < span - 1);

        HistoryActivity history = openFromLobby();
        list(history, 0).performItemClick(row(list(history, 0), 1), 1, 1);
        ListView list = list(history, 1);
        // The summary, the hands newest first, then the hand missed before the host joined.
        assertEquals(5, list.getAdapter().getCount());
        // getChildAt(0) is null until the list has laid out its rows.
        TableDriver.waitFor(() -> list.getChildCount() > 0);
        View summary = list.getChildAt(0);
        assertEquals("Hands|3|Time|" + Utils.getDurationString(session.getDurationSeconds()) + "|Won|"
                + Utils.convertAmountToCashString(Math.abs(session.getHeroNetWon())) + "|", texts(summary.findViewById(R.id.summaryContainer)));
        assertEquals(4, ((HandLog) list.getAdapter().getItem(1)).id);
        assertEquals(2, ((HandLog) list.getAdapter().getItem(3)).id);
        assertEquals(history.getString(R.string.DIALOG_HISTORY_MISSED_HANDS, 1), texts(row(list, 4)).replace("|", ""));

        // The summary opens the overlay with each player's result, and a tap closes it.
        View overlay = history.mSectionsPagerAdapter.getPage(1).findViewById(R.id.summaryOverlayWrapper);
        assertEquals(View.GONE, overlay.getVisibility());
        summary.findViewById(R.id.history_summary_container).performClick();
        // Waits for the overlay's fade-in to finish: visible and at full alpha.
        TableDriver.waitFor(() -> overlay.getVisibility() == View.VISIBLE && overlay.getAlpha() == 1f);
        ListView players = (ListView) ((ViewGroup) overlay.findViewById(R.id.summaryListContainer)).getChildAt(0);
        assertEquals(3, players.getAdapter().getCount());
        long total = 0;
        for (int i = 0; i < 3; ++i) {
            PlayerSummaryLog player = (PlayerSummaryLog) players.getAdapter().getItem(i);
            View view = players.getAdapter().getView(i, null, players);
            assertEquals(player.name, text(view, R.id.item_name));
            assertEquals(Utils.convertAmountToCashString(Math.abs(player.getNetWon())), text(view, R.id.item_net_won));
            total += player.getNetWon();
        }
        // The players' net results cancel out.
        assertEquals(0, total);
        overlay.performClick();
        TableDriver.waitFor(() -> overlay.getVisibility() == View.GONE);
    }

    @Test
    public void browsesAHand() throws Exception {
        TableActivity host = playThreeHands();

        // From the table, the history opens at the last hand played to its end.
        host.openHistory();
        HistoryActivity history = open(shadowOf(host).getNextStartedActivity());
        // Page 2 is the hand page.
        assertEquals(2, history.mViewPager.getCurrentItem());
        ListView list = list(history, 2);
        List<String> rows = rows(list);
        assertEquals(Arrays.asList(
                "Cards|Pot|$0.2|Won|$0.1|", Utils.getDateString(history, History.instance.getCurrentSession().hands.get(1).date) + "|",
                "Hero ($10.10)|$0.1|", "Bot 1 ($9.90)|",
                "Blinds|", "Bot 1 posts the small blind $0.05|", "Hero posts the big blind $0.10|",
                "Pre-flop|Pot|$0.15|", "Bot 1 calls $0.05|", "Hero checks|",
                "Flop|Pot|$0.20|", "Hero checks|", "Bot 1 checks|",
                "Turn|Pot|$0.20|", "Hero checks|", "Bot 1 checks|",
                "River|Pot|$0.20|", "Hero checks|", "Bot 1 checks|",
                "Showdown|Pot|$0.20|", "Hero shows|", "Bot 1 mucks|",
                "Hero wins $0.20 from the main pot with Two pair|"), rows);
        // Each stage shows its board; the winner's row lights the five cards that won (6d, 6c,
        // Ah, Ac, Td) and dims the others (8c, 4c).
        assertEquals(3, cards(row(list, 10), R.id.item_cards).size());
        // Row 10 is the flop's board with 3 cards; row 16 is the river's with 5.
        assertEquals(5, cards(row(list, 16), R.id.item_cards).size());
        View win = row(list, 22);
        assertEquals(Arrays.asList(32, 17), cards(win, R.id.item_cards));
        assertEquals(Arrays.asList(4, 21, 28, 38, 12), cards(win, R.id.item_board_cards));
        assertEquals(new HashSet<>(Arrays.asList(17, 4, 21, 38, 12)), lit(win));

        // The stage rows are sections: scrolled past the flop's header, it stays pinned on top.
        list.setSelection(12);
        // setSelection takes effect only after layout, so the test waits for it.
        TableDriver.waitFor(() -> list.getFirstVisiblePosition() == 12);
        Bitmap bitmap = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        assertEquals(0xFF263238, bitmap.getPixel(2, 2));

        // Previous and next hand: the first hand has no previous one.
        assertTrue(menu(history).findItem(R.id.action_prev).isEnabled());
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_prev));
        assertEquals(1, history.mCurrentHand.id);
        assertFalse(menu(history).findItem(R.id.action_prev).isEnabled());
        rows = rows(list);
        assertEquals("Hero wins $0.20 from the main pot with Pair|", rows.get(rows.size() - 1));
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        assertEquals(3, history.mCurrentHand.id);
        assertFalse(menu(history).findItem(R.id.action_next).isEnabled());
    }

    @Test
    public void showsAHandWonWithoutAShowdown() throws Exception {
        playThreeHands();
        HistoryActivity history = openFromLobby();
        list(history, 0).performItemClick(row(list(history, 0), 1), 1, 1);
        ListView session = list(history, 1);
        // Hand 3, newest: the bot won it when the host folded; no hand is named.
        assertTrue(texts(row(session, 1)).contains(history.getString(R.string.DIALOG_HISTORY_PLAYER_WON, "Bot 1")));
        session.performItemClick(row(session, 1), 1, 1);
        List<String> rows = rows(list(history, 2));
        // The first four rows are skipped: cards, date and the two player rows.
        assertEquals(Arrays.asList(
                "Blinds|", "Hero posts the small blind $0.05|", "Bot 1 posts the big blind $0.10|",
                "Pre-flop|Pot|$0.15|", "Hero folds|", "Bot 1 gets back $0.05|", "Bot 1 wins $0.10|"),
                rows.subList(4, rows.size()));
        // Pot 5 + 10 = 15. The hero lost the small blind of 5, shown unsigned.
        assertEquals("Cards|Pot|$0.15|Won|$0.05|", rows.get(0));
    }

    @Test
    public void deletesASession() throws Exception {
        playThreeHands();
        SessionLog old = History.instance.getCurrentSession();
        leaveTable();
        driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        // A new table with no bot, so there is a live session that has played no hand.
        driver.open("host-device", true);
        // The old session's file must be written before its existence is checked.
        saved();

        HistoryActivity history = openFromLobby();
        ListView list = list(history, 0);
        // The session being played cannot be swiped away.
        View current = row(list, 1);
        swipe(list, current);
        assertNotEquals(View.VISIBLE, current.findViewById(R.id.backView).getVisibility());
        assertEquals(0f, current.findViewById(R.id.frontView).getTranslationX(), 0);

        // Swiped, the old one shows its delete button; pressed, the session is gone.
        View row = row(list, 2);
        swipe(list, row);
        View back = row.findViewById(R.id.backView);
        // Fully revealed: the front is moved left by the whole width of the back view, and the
        // back is no longer clipped.
        TableDriver.waitFor(() -> back.getVisibility() == View.VISIBLE
                && row.findViewById(R.id.frontView).getTranslationX() == -back.getWidth()
                && back.getClipBounds().left == 0);
        assertTrue(driver.app.getFileStreamPath("session-" + old.id).exists());
        row.findViewById(R.id.deleteButton).performClick();
        TestSupport.idle();
        assertEquals(history.getString(R.string.TOAST_SESSION_DELETED, old.name + " " + Utils.getDateString(history, old.date)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(driver.app.getFileStreamPath("session-" + old.id).exists());
        assertEquals(1, History.instance.getSessionsList().size());
        // The one session left has played no hand.
        assertEquals(0, History.instance.totalHands);
        TableDriver.waitFor(() -> list.getChildCount() == 2);
        // "Sessions|1|" is 11 characters; the time and won parts that follow are not compared.
        assertEquals("Sessions|1|", texts(list.getChildAt(0)).substring(0, 11));
    }

    @Test
    public void removesTheLiveSessionWhileAHandIsPlayed() throws Exception {
        History history = History.instance;
        // Session id 1000, looked up again below.
        history.logNewSession("Table", 1000, 1000000, GameType.Holdem, TestSupport.cash(5, 10, 0, 40, 250));
        history.logPlayerBuyIn("Hero", 1000);
        history.logHandStarted(1, GameType.Holdem, 1, new Date(), new PlayerLog[] { new PlayerLog(1, "Hero", 1000) }, 1);

        // Removed as HistoryActivity's delete button does, the session is recorded no further.
        history.removeSession(history.getCurrentSession());
        // Ending the hand after the removal must not add the session back or write its file.
        history.logHandEnded();
        // Any save queued by the calls above has run before the checks.
        saved();
        assertNull(history.getSession(1000));
        assertFalse(driver.app.getFileStreamPath("session-1000").exists());
    }

    /** The copy of a session being recorded, as History saves it, shares nothing that changes. */
    @Test
    public void aCopyOfALiveSessionIsItsOwn() {
        SessionLog log = new SessionLog(1000, 1000000, "Table", new Date(), GameType.Holdem, TestSupport.cash(5, 10, 0, 40, 250));
        PlayerSummaryLog hero = new PlayerSummaryLog();
        hero.name = "Hero";
        log.players.add(hero);
        log.playersMap.put(hero.name, hero);
        log.currentHand = new HandLog(1, GameType.Holdem, 1, new Date(), new PlayerLog[] { new PlayerLog(1, "Hero", 1000) }, 1);
        log.hands.add(log.currentHand);

        // The copy's current hand and its hands list share one object, so cancelling one shows in
        // the other. The original's hand and player entries stay apart from the copy's.
        SessionLog copy = (SessionLog) log.clone();
        copy.currentHand.isCancelled = true;
        copy.playersMap.get("Hero").rebuysCount++;
        log.reloadMarkers.add(0);
        log.sessionTimeMarkers.add(2000000L);
        assertTrue(copy.hands.get(0).isCancelled);
        assertFalse(log.currentHand.isCancelled);
        assertEquals(1, copy.players.get(0).rebuysCount);
        assertEquals(0, hero.rebuysCount);
        // Markers added to the original after cloning do not reach the copy.
        assertTrue(copy.reloadMarkers.isEmpty());
        assertEquals(1, copy.sessionTimeMarkers.size());
    }

    @Test
    public void theFreeUseLimitClosesTheHistory() throws Exception {
        // Each opening from the lobby counts one use.
        MainActivity lobby = driver.lobby();
        for (int i = 0; i < GameConstants.LIMIT_HISTORY; ++i) {
            assertFalse(PremiumOptionsController.instance.isOverLimit(R.string.guard_history));
            HistoryActivity history = openFromLobby(lobby);
            // Home leaves the history, so the next pass opens it again and counts one more use.
            history.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        }
        assertTrue(PremiumOptionsController.instance.isOverLimit(R.string.guard_history));
        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.action_history));
        // Once over the limit, the lobby starts no screen and shows the premium dialog instead.
        assertNull(shadowOf(lobby).getNextStartedActivity());
        assertEquals(lobby.getString(R.string.DIALOG_PREMIUM_HISTORY_MESSAGE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // From the table it still shows the session being played, but goes no further.
        driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        TableActivity host = driver.open("host-device", true);
        host.openHistory();
        HistoryActivity history = open(shadowOf(host).getNextStartedActivity());
        // Even over the limit, the table opens the history at the session page.
        assertEquals(1, history.mViewPager.getCurrentItem());
        // Home is refused and the page stays put; the premium dialog shows again.
        assertFalse(history.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(1, history.mViewPager.getCurrentItem());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(lobby.getString(R.string.DIALOG_PREMIUM_HISTORY_MESSAGE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // --- helpers ---

    /** Waits until every session save queued so far is written. */
    private static void saved() throws Exception {
        ((ExecutorService) TableDriver.field(History.instance, "mSaveExecutor")).submit(() -> { }).get();
    }

    private HistoryActivity openFromLobby() throws Exception {
        return openFromLobby(driver.lobby());
    }

    private HistoryActivity openFromLobby(MainActivity lobby) throws Exception {
        lobby.onOptionsItemSelected(new RoboMenuItem(R.id.action_history));
        return open(shadowOf(lobby).getNextStartedActivity());
    }

    private HistoryActivity open(Intent intent) throws Exception {
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, intent).setup();
        screens.add(controller);
        // The condition always holds, so only what waitFor does before its first check matters
        // here.
        TableDriver.waitFor(() -> true);
        return controller.get();
    }

    private static RoboMenu menu(HistoryActivity history) {
        RoboMenu menu = new RoboMenu(history);
        history.onCreateOptionsMenu(menu);
        return menu;
    }

    private static ListView list(HistoryActivity history, int page) {
        return (ListView) history.mSectionsPagerAdapter.getPage(page).findViewById(R.id.history_listview);
    }

    /** The row on screen at this position, once its session (if any) has loaded. */
    private static View row(ListView list, int position) throws Exception {
        // Rows of an ArrayAdapter are built directly through getView. Other lists are read from
        // the screen once a row's front view shows, which means its session has loaded.
        if (list.getAdapter() instanceof android.widget.ArrayAdapter) {
            return list.getAdapter().getView(position, null, list);
        }
        TableDriver.waitFor(() -> list.getChildAt(position) != null
                && list.getChildAt(position).findViewById(R.id.frontView).getVisibility() == View.VISIBLE);
        return list.getChildAt(position);
    }

    private static List<String> rows(ListView list) throws Exception {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            rows.add(texts(row(list, i)));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts that show in a view, each followed by a bar. */
    private static String texts(View view) {
        // Hidden views add nothing, so gone parts of a row leave no empty bars.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                b.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** The cards a row shows in a layout, as card bytes told by their pictures. */
    private static List<Integer> cards(View row, int layout) {
        ViewGroup group = (ViewGroup) row.findViewById(layout);
        List<Integer> cards = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); ++i) {
            cards.add(card((ImageView) group.getChildAt(i)));
        }
        return cards;
    }

    /**
     * Matches the drawable's bitmap by identity against the 52 card bitmaps; gives -1 when none
     * matches.
     */
    private static int card(ImageView view) {
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
        for (int b = 0; b < 52; ++b) {
            if (Utils.getCardBitmap(com.drabevan.app.util.Bitmaps.CARDS, (byte) b) == bitmap) {
                return b;
            }
        }
        return -1;
    }

    /** The cards of a win row that are not dimmed. */
    private static Set<Integer> lit(View row) {
        Set<Integer> lit = new HashSet<>();
        for (int layout : new int[]{R.id.item_cards, R.id.item_board_cards}) {
            ViewGroup group = (ViewGroup) row.findViewById(layout);
            for (int i = 0; i < group.getChildCount(); ++i) {
                // A card without a colour filter is not dimmed.
                if (((ImageView) group.getChildAt(i)).getColorFilter() == null) {
                    lit.add(card((ImageView) group.getChildAt(i)));
                }
            }
        }
        return lit;
    }

    /** A quick swipe to the left across a row, as a finger makes it. */
    private static void swipe(ListView list, View row) throws Exception {
        long down = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts 10 px in from the right edge. Five moves of 40 px, 20 ms apart, cover 200 px in
        // 100 ms, and the up event comes at 120 ms.
        float x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; ++i) {
            // a frame passes between two moves, and lays out what the last one showed
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            x -= 40;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, y, 0));
        TableDriver.waitFor(() -> true);
    }
}
