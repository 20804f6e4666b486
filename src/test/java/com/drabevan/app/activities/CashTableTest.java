package com.drabevan.app.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.Switch;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.history.BettingHistoryLog;
import com.drabevan.app.history.BettingActionLog;
import com.drabevan.app.history.HandLog;
import com.drabevan.app.history.History;
import com.drabevan.app.history.WinActionLog;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.models.TableModel;
import com.drabevan.app.network.PokerClient;
import com.drabevan.app.network.PokerServer;
import com.drabevan.app.types.BettingAction;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.CashGameInfo;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandStage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Hosting a cash game, joining it, taking a seat and playing hands, through the table screens,
 * the host's PokerServer and the engine, with the deck the surefire seed deals.
 */
@RunWith(RobolectricTestRunner.class)
public class CashTableTest {
    private TableDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new TableDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void hostsACashGame() throws Exception {
        // The create screen's choices, as MainActivity hands them to the server.
        PokerServer server = driver.hostCash(GameType.Omaha, BettingType.PotLimit, 10, 20, 5, 50, 200);
        final TableActivity host = driver.open("host-device", true);
        CashGameInfo info = host.mModel.cashGameInfo;
        assertEquals(GameType.Omaha, host.mModel.gameType);
        assertEquals(BettingType.PotLimit, host.mModel.bettingType);
        assertEquals(10, info.sb);
        assertEquals(20, info.bb);
        assertEquals(5, info.ante);
        assertEquals(50, info.minBuyIn);
        assertEquals(200, info.maxBuyIn);
        final View deal = host.findViewById(R.id.nextHandButton);
        final View cancel = host.findViewById(R.id.cancelHandButton);
        // Deal stays disabled until a second player is seated.
        assertFalse(deal.isEnabled());

        driver.sit(host, 1, "Hero");
        server.addBot(4, 2000);
        TableDriver.waitFor(deal::isEnabled);
        driver.deal(host);
        TableDriver.waitFor(() -> cancel.isEnabled() && !deal.isEnabled());
        // Omaha deals four hole cards; wait for the last one to show before checking the count.
        TableDriver.waitFor(() -> Utils.isValidCard(host.mModel.tableModel.heroCards[3].face));
        assertEquals(4, host.mModel.tableModel.heroCards.length);

        driver.play(false, host);
        TableDriver.waitFor(() -> !cancel.isEnabled() && deal.isEnabled());
        // Each player bought in for 2000, which is 100 big blinds of 20 for the host; the total
        // holds however the hand went.
        assertEquals(4000, driver.player(host, 1).stack + driver.player(host, 4).stack);
    }

    @Test
    public void joinsAndSeesTheTable() throws Exception {
        final PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        server.addBot(3, 1000);
        server.addBot(5, 800);
        // Holding the server's lock keeps its threads out while the hand is started and paused, so
        // the joining player finds a paused hand.
        synchronized (server) {
            // These server calls return 0 on success.
            assertEquals(0, server.startNewHand());
            assertEquals(0, server.pauseGame());
        }

        // The snapshot: the game, the seated players, the paused hand in progress.
        final TableActivity player = driver.open("player-device", false);
        TableModel table = player.mModel.tableModel;
        assertEquals(10, player.mModel.cashGameInfo.bb);
        // Bots are named in the order they were added.
        assertEquals("Bot 1", table.seats[3].player.name);
        assertEquals("Bot 2", table.seats[5].player.name);
        assertTrue(player.mModel.isGameStarted);
        assertEquals(1, table.handId);
        assertEquals(HandStage.PreFlop, table.stage);
        // 1785 is the 1800 the bots bought in with, less the blinds of 5 and 10 already in the
        // pot.
        assertEquals(1785, table.seats[3].player.stack + table.seats[5].player.stack);
        assertFalse(player.mModel.isGameRunning);
        assertNull(table.heroSeatModel);

        assertEquals(0, server.resumeGame());
        TableDriver.waitFor(() -> player.mModel.isGameRunning && driver.handOver(player));
        // With the hand over, the pot of 15 is back in their stacks, so they again total 1800.
        assertEquals(1800, table.seats[3].player.stack + table.seats[5].player.stack);

        // The server goes quiet: the screen tells of a slow connection until it answers again.
        Thread quiet = new Thread(() -> {
            synchronized (server) {
                try {
                    Thread.sleep(7000);
                } catch (InterruptedException e) {
                    // let go early
                }
            }
        });
        quiet.start();
        // This gives the quiet thread time to take the lock before the ping is sent.
        Thread.sleep(200);
        player.mMainController.ping();
        TableDriver.waitFor(() -> TableDriver.field(player, "mProgressDialogWaitingForPacket") != null);
        quiet.join();
        // The dialog goes once the lock is released and the answer arrives.
        TableDriver.waitFor(() -> TableDriver.field(player, "mProgressDialogWaitingForPacket") == null);

        // The server goes away: the screen offers to reconnect.
        server.stop();
        TableDriver.waitFor(() -> TableDriver.field(player, "mReconnectDialog") != null);
    }

    @Test
    public void stopsWhileAPacketWaitsForTheServer() throws Exception {
        final PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        final TableActivity player = driver.open("player-device", false);
        final Object connection = ((Map<?, ?>) TableDriver.field(server, "mClients")).values().iterator().next();
        final Thread reader = (Thread) TableDriver.field(connection, "mReaderThread");
        final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        final Thread stop = new Thread(server::stop);

        // The host's stop holds the server while it tells the player of the pause, which is held
        // back here at the player's connection; the player's ping reaches the server meanwhile
        // and its reader thread waits for the server.
        synchronized (connection) {
            stop.start();
            final long self = Thread.currentThread().getId();
            // Wait until stop is blocked on the connection lock this thread holds, so the pause
            // cannot be sent yet.
            TableDriver.waitFor(() -> threads.getThreadInfo(stop.getId()).getLockOwnerId() == self);
            player.mMainController.ping();
            // Then wait until the reader is blocked on the server, which stop holds.
            TableDriver.waitFor(() -> threads.getThreadInfo(reader.getId()).getLockOwnerId() == stop.getId());
            assertEquals(Thread.State.BLOCKED, reader.getState());
        }
        // Once this thread lets the connection go, stop must finish within 5 s even with the
        // reader still waiting.
        stop.join(5000);
        boolean stopped = !stop.isAlive();
        stop.interrupt(); // lets a hung stop go, so that the tables can close
        // This is asserted only after the interrupt, so a failure still lets the thread go.
        assertTrue(stopped);
        TableDriver.waitFor(() -> TableDriver.field(player, "mReconnectDialog") != null);
    }

    @Test
    public void closesOnAPacketItCannotRead() throws Exception {
        driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        final TableActivity player = driver.open("player-device", false);

        // A record of a kind this app does not know (as a host of a newer version may send): the
        // player's table closes and says so.
        ((PokerClient) TableDriver.field(player.mMainController, "mClient"))
                .onPacketReceived(null, new byte[] { 0, 0, 0, 8, 0, (byte) 0xFF, 0, 0 });
        TableDriver.dialog(player.getString(R.string.DIALOG_DISCONNECTED_MESSAGE));
    }

    @Test
    public void restartsBeforeItsListeningThreadEnds() throws Exception {
        final PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        final Thread listening = (Thread) TableDriver.field(server, "mThread");

        // Wi-Fi goes and comes back while the listening thread still waits for the server: the
        // restarted server keeps running once that thread ends, and a table opens on it.
        synchronized (server) {
            driver.app.stopServer();
            driver.app.restartServer();
        }
        // The old thread must end on its own within WAIT.
        listening.join(TableDriver.WAIT);
        assertFalse(listening.isAlive());
        assertTrue(server.isRunning());
        // The host info is read again from the restarted server before a table opens on it.
        driver.hostInfo = server.getHostInfo();
        driver.open("host-device", true);
    }

    @Test
    public void takesASeatAndBuysIn() throws Exception {
        driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        final TableActivity host = driver.open("host-device", true);
        final TableActivity player = driver.open("player-device", false);

        // The host holds seat 2 in its buy-in dialog: the player's request for it is refused.
        driver.press(host, 2, false);
        // The host's dialog stays open, so the seat stays reserved.
        DialogFragment hostDialog = driver.signInDialog(host);
        TableDriver.waitFor(() -> player.mModel.tableModel.seats[2].isReserved);
        // The request comes while the host's reservation stands, so the server refuses it.
        player.mMainController.reserveSeat(2);
        TableDriver.dialog(player.getString(R.string.ERROR_SEAT_TAKEN));
        ((AlertDialog) hostDialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling the dialog releases the reservation on every screen.
        TableDriver.waitFor(() -> !player.mModel.tableModel.seats[2].isReserved);
        driver.sit(host, 1, "Hero");

        // A taken name, then a buy-in above the maximum, bring the dialog back with the error.
        driver.press(player, 2, false);
        // Hero is already the host's name, so this is refused.
        driver.join(player, "Hero", 1500);
        driver.signInDialog(player, player.getString(R.string.ERROR_NAME_TAKEN)).dismiss();
        // 2510 chips is 251 big blinds, one above the maximum of 250.
        player.onJoin("Zed", 2510);
        driver.signInDialog(player, player.getString(R.string.ERROR_INVALID_BUY_IN)).dismiss();
        // 1500 chips is 150 big blinds, inside 40 to 250.
        player.onJoin("Zed", 1500);
        TableDriver.waitFor(() -> driver.player(host, 2) != null && driver.player(host, 2).stack == 1500);
        assertEquals("Zed", driver.player(host, 2).name);
        assertEquals(2, player.mModel.tableModel.heroSeatModel.id);

        // After a hand (the screens share one history here, which drops a player who leaves
        // before playing any), standing up frees the seat on every screen.
        driver.deal(host);
        driver.play(true, host, player);
        player.onStandUpClicked(null);
        TableDriver.waitFor(() -> driver.player(host, 2) == null && player.mModel.tableModel.heroSeatModel == null);
    }

    @Test
    public void playsAHand() throws Exception {
        driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        final TableActivity player = driver.open("player-device", false);
        driver.sit(player, 2, "Villain");
        driver.deal(host);

        // Each screen sees its own hole cards only.
        TableDriver.waitFor(() -> Utils.isValidCard(host.mModel.tableModel.heroCards[1].face)
                && Utils.isValidCard(player.mModel.tableModel.heroCards[1].face));
        // Seat 1's cards, as the player's screen sees them, must all be hidden.
        for (CardModel card : player.mModel.tableModel.seats[1].cards) {
            assertFalse(Utils.isValidCard(card.face));
        }
        driver.play(false, host, player);

        // The seeded deck's first hand: the player mucks, the host shows a pair and wins the pot.
        assertEquals(1010, driver.player(host, 1).stack);
        assertEquals(990, driver.player(host, 2).stack);
        // Both screens log into this process's one history: the last hand logged has ended
        // with the host's win of 20 with one pair at the showdown.
        List<HandLog> hands = History.instance.getCurrentSession().hands;
        HandLog hand = hands.get(hands.size() - 1);
        assertTrue(hand.hasEnded);
        BettingHistoryLog showdown = hand.stages.get(hand.stages.size() - 1);
        assertEquals(HandStage.Showdown, showdown.stage);
        boolean won = false;
        for (BettingActionLog action : showdown.actions) {
            won |= action instanceof WinActionLog && action.playerId == 1 && action.amount == 20
                    && ((WinActionLog) action).handRank == 2;
        }
        assertTrue(won);
    }

    @Test
    public void enforcesTurnsMinimumRaiseAndPotLimit() throws Exception {
        driver.hostCash(GameType.Holdem, BettingType.PotLimit, 5, 10, 0, 40, 250);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        final TableActivity player = driver.open("player-device", false);
        driver.sit(player, 2, "Villain");
        driver.deal(host);
        TableDriver.waitFor(() -> driver.heroToAct(host));

        // The big blind calls out of turn; the button raises to 19 (the minimum is 20), then to
        // 31 (the pot limit is 30): all refused. Then it raises the pot.
        player.mMainController.makeBettingAction(BettingAction.Call);
        TableDriver.settle(player);
        host.mMainController.makeBettingAction(BettingAction.Raise, 19);
        TableDriver.settle(host);
        host.mMainController.makeBettingAction(BettingAction.Raise, 31);
        TableDriver.settle(host);
        // The pot limit: the blinds make 15, the call of 5 makes 20, and raising 20 on top of the
        // 10 called makes a total of 30.
        host.mMainController.makeBettingAction(BettingAction.Raise, 30);
        TableDriver.waitFor(() -> driver.heroToAct(player));
        // These are read from the player's own screen: the host has 1000 - 30 = 970, and the big
        // blind has 990 with 20 to call.
        assertEquals(970, driver.player(player, 1).stack);
        assertEquals(990, driver.player(player, 2).stack);
        assertEquals(20, player.mModel.tableModel.heroSeatModel.player.toCall);
    }

    @Test
    public void paysSidePotsOfThreeStacks() throws Exception {
        // Two bots posting their blinds all in for 5 and 8; the host calls 10 and gets 2 back.
        PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        server.addBot(3, 5);
        server.addBot(5, 8);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        driver.deal(host);
        driver.play(false, host);

        // The main pot of 15 and the side pot of 6 go to different bots.
        assertEquals(992, driver.player(host, 1).stack);
        assertEquals(15, driver.player(host, 3).stack);
        assertEquals(6, driver.player(host, 5).stack);
    }

    @Test
    public void postsMissedBlinds() throws Exception {
        // Bots play the first hand; the host then sits down away from the big blind.
        PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        // Bots sit at seats 1, 3, 5, 7 and 9.
        for (int seat = 1; seat <= 9; seat += 2) {
            server.addBot(seat, 1000);
        }
        synchronized (server) {
            assertEquals(0, server.startNewHand());
        }
        // Hand 1 is played among the bots alone.
        TableDriver.waitFor(() -> !server.isHandInProgress());
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 2, "Hero");

        // Hand 2 deals it in for both blinds it missed: the big one live, the small one dead.
        driver.deal(host);
        TableDriver.waitFor(() -> driver.heroToAct(host));
        // 985 is 1000 less the dead 5 and the live 10; only the live 10 counts as its bet.
        assertEquals(985, driver.player(host, 2).stack);
        assertEquals(10, driver.player(host, 2).bet);
        driver.play(true, host);
        for (int hand = 3; hand <= 4; ++hand) {
            driver.deal(host);
            driver.play(true, host);
        }

        // It sits out through the big blind (hand 5) and the small blind (hand 6).
        final Switch sitOut = (Switch) host.findViewById(R.id.sitOutButton);
        sitOut.performClick();
        TableDriver.waitFor(() -> driver.player(host, 2).isSittingOut);
        for (int hand = 5; hand <= 6; ++hand) {
            // A copy for the lambda, which needs an effectively final value.
            final long id = hand;
            synchronized (server) {
                assertEquals(0, server.startNewHand());
            }
            // Wait both for play to end and for the host's screen to reach this hand.
            TableDriver.waitFor(() -> !server.isHandInProgress() && host.mModel.tableModel.handId == id);
        }
        sitOut.performClick();
        TableDriver.waitFor(() -> !driver.player(host, 2).isSittingOut);
        driver.deal(host);
        driver.play(true, host);

        // The blinds of hands 2 to 7 as the history holds them: the big blind moves one player a
        // hand, nobody posts it twice in a row, and the host pays what it missed when it comes back.
        List<String> blinds = new ArrayList<>();
        // Hand 1 was played before the host's screen opened, so the history starts at hand 2.
        for (HandLog hand : History.instance.getCurrentSession().hands) {
            StringBuilder b = new StringBuilder();
            // Stage 0 holds the blinds posted for the hand.
            for (BettingActionLog action : hand.stages.get(0).actions) {
                b.append(action.playerId).append(' ').append(action.action).append(' ').append(action.amount).append("; ");
            }
            blinds.add(b.toString());
        }
        assertEquals(Arrays.asList(
                "2 Dead 5; 5 SmallBlind 5; 7 BigBlind 10; 2 BigBlind 10; ",
                "7 SmallBlind 5; 9 BigBlind 10; ",
                "9 SmallBlind 5; 1 BigBlind 10; ",
                "1 SmallBlind 5; 3 BigBlind 10; ",
                "3 SmallBlind 5; 5 BigBlind 10; ",
                "2 Dead 5; 5 SmallBlind 5; 7 BigBlind 10; 2 BigBlind 10; "), blinds);
    }

    @Test
    public void splitsAnOddPot() throws Exception {
        driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        final TableActivity second = driver.open("second-device", false);
        driver.sit(second, 2, "Ann");
        final TableActivity third = driver.open("third-device", false);
        driver.sit(third, 3, "Bob");
        final TableActivity fourth = driver.open("fourth-device", false);
        driver.sit(fourth, 4, "Cy");
        for (int hand = 1; hand < 4; ++hand) {
            driver.deal(host);
            driver.play(true, host, second, third, fourth);
        }
        // In the fourth hand of the seeded deck the board plays: seats 3 and 4 call, the host
        // folds its small blind, and seats 2, 3 and 4 split the pot of 35. The odd chips go one
        // each from the left of the button (seat 4): 12 to seat 2, 12 to seat 3, 11 to seat 4.
        driver.deal(host);
        // Seats 3 and 4 act before the host's small blind.
        for (TableActivity table : new TableActivity[] { third, fourth }) {
            TableDriver.waitFor(() -> driver.heroToAct(table));
            driver.checkOrCall(table);
        }
        TableDriver.waitFor(() -> driver.heroToAct(host));
        host.onFoldClicked(null);
        driver.play(false, host, second, third, fourth);
        // Each share of 35 is 11 with 2 left over, so seats 2 and 3 take one extra chip each.
        assertEquals(1000, driver.player(host, 1).stack);
        assertEquals(997, driver.player(host, 2).stack);
        assertEquals(1002, driver.player(host, 3).stack);
        assertEquals(1001, driver.player(host, 4).stack);
    }
}
