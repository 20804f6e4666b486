package com.drabevan.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.network.PokerServer;
import com.drabevan.app.types.BettingAction;
import com.drabevan.app.util.GameConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sit & go tournaments: created from the lobby behind their free-use limit, started by the first
 * deal, with blind levels on the tournament clock and finishing places, on the seeded deck.
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentTest {
    /**
     * A new driver per test, closed after it, so one test's tables and server never reach the
     * next.
     */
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
    public void createsASitAndGoWithinItsLimit() throws Exception {
        final MainActivity lobby = driver.lobby();
        final String card = lobby.getString(R.string.MESSAGE_NEW_SIT_AND_GO);
        TableDriver.waitFor(() -> lobby.getWindow().getDecorView().findViewWithTag(card) != null);
        lobby.getWindow().getDecorView().findViewWithTag(card).performClick();
        // The card opens the create screen for a result; its result intent is handed back to the
        // lobby below.
        assertEquals(18, shadowOf(lobby).getNextStartedActivityForResult().requestCode);

        // The create screen, with its default stack and interval.
        CreateGameActivity create = Robolectric.buildActivity(CreateGameActivity.class, shadowOf(lobby).getNextStartedActivity()).setup().get();
        ((ViewGroup) create.findViewById(R.id.params_container)).getChildAt(0).performClick();
        // The first parameter opens a dialog for the game's name.
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.param_dialog_item_text)).setText(driver.name);
        name.dismiss();
        // The menu is built by hand so that action_create exists for clickMenuItem.
        create.onCreateOptionsMenu(new RoboMenu(create));
        shadowOf(create).clickMenuItem(R.id.action_create);
        // The lobby gets the create screen's result as if that screen had returned OK.
        shadowOf(lobby).receiveResult(new Intent(lobby, CreateGameActivity.class), Activity.RESULT_OK, shadowOf(create).getResultIntent());

        // The server starts and the host's table opens on a tournament that has not started.
        TableDriver.waitFor(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        final TableActivity host = driver.open(shadowOf(lobby).getNextStartedActivity());
        assertTrue(host.mModel.isTournament);
        assertEquals(GameConstants.DEFAULT_STARTING_STACK, host.mModel.sitAndGoInfo.startingStack);
        assertEquals(GameConstants.DEFAULT_INTERVAL, host.mModel.sitAndGoInfo.interval);
        assertEquals(0, host.mModel.tournamentLevel);
        // Before the first deal the tournament is at level 0 with a big blind of 20.
        assertEquals(20, host.mModel.cashGameInfo.bb);

        // Past its free uses, the card sends an unpaid user to the store instead.
        for (int i = 0; i < GameConstants.LIMIT_SNG; ++i) {
            PremiumOptionsController.instance.premiumUsed(R.string.guard_sng);
        }
        lobby.getWindow().getDecorView().findViewWithTag(card).performClick();
        Intent store = shadowOf(lobby).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("feature_sng", store.getStringExtra("feature"));
    }

    @Test
    public void playsASitAndGoToTheEnd() throws Exception {
        // Stacks of 1500 and levels of 300 seconds, too long for the blinds to rise during this
        // test.
        PokerServer server = driver.hostSitAndGo(1500, 300);
        server.addBot(3, 1500);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        assertEquals(1500, driver.player(host, 1).stack);

        // The first deal starts it: seats locked, level 1 and its countdown, one use counted.
        driver.deal(host);
        TableDriver.waitFor(() -> host.mModel.tournamentLevel == 1 && host.mModel.tableModel.seats[1].isLocked
                && host.findViewById(R.id.next_blinds_content).getVisibility() == View.VISIBLE);
        // Only the first deal counts a use; creating the game did not.
        assertEquals(GameConstants.LIMIT_SNG - 1, PremiumOptionsController.instance.usagesLeft(R.string.guard_sng));

        // The host pushes every hand; in the fifth the seeded bot wins the last chips.
        for (int hand = 1; hand <= 5; ++hand) {
            if (hand > 1) {
                driver.deal(host);
            }
            TableDriver.waitFor(() -> driver.heroToAct(host));
            // The amount is the total bet, so stack plus bet already posted is all in: a small
            // blind of 10 with 1490 behind raises to 1500.
            host.mMainController.makeBettingAction(BettingAction.Raise, driver.player(host, 1).stack + driver.player(host, 1).bet);
            driver.play(false, host);
        }
        TableDriver.waitFor(() -> host.mModel.isTournamentFinished);
        TableDriver.flush(host);
        assertEquals(2, driver.player(host, 1).finishPosition);
        assertEquals(1, driver.player(host, 3).finishPosition);
        // Both starting stacks, 2 × 1500.
        assertEquals(3000, driver.player(host, 3).stack);
        TableDriver.dialog(host.getString(R.string.DIALOG_FINISHED_POSITION, Utils.getPlaceString(2)));
        TableDriver.waitFor(() -> host.findViewById(R.id.next_blinds_content).getVisibility() == View.GONE);
        // A finished tournament deals no more hands.
        assertTrue(!server.canStartNewHand());
    }

    @Test
    public void raisesTheBlindsFromTheNextHand() throws Exception {
        // Levels of one second: the clock passes level 1 during the first hand.
        PokerServer server = driver.hostSitAndGo(1500, 1);
        server.addBot(3, 1500);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        driver.deal(host);
        TableDriver.waitFor(() -> driver.heroToAct(host));
        // Real time, so the one-second clock passes two or more levels while the hand is still
        // running.
        Thread.sleep(2500);
        TableDriver.flush(host);
        // The level and blinds stay at level 1 until this hand is over.
        assertEquals(1, host.mModel.tournamentLevel);
        assertEquals(20, host.mModel.cashGameInfo.bb);
        host.onFoldClicked(null);
        TableDriver.waitFor(() -> driver.handOver(host));

        // The next hand is dealt at the level the clock reached, its blinds announced.
        driver.deal(host);
        TableDriver.flush(host);
        // At least 3 after 2.5 seconds of one-second levels; more time may pass, hence no exact
        // level.
        assertTrue(host.mModel.tournamentLevel >= 3);
        long bb = host.mModel.cashGameInfo.bb;
        assertTrue(bb > 20);
        TextView blinds = (TextView) host.findViewById(R.id.blinds_text);
        assertTrue(blinds.getText().toString().contains(Utils.convertAmountToChipsString(bb)));
        // The bot has the button and posts the new small blind, the host the new big blind.
        assertEquals(1500 - 10 - bb, driver.player(host, 1).stack);
    }

    @Test
    public void bustsTwoPlayersInOneHand() throws Exception {
        driver.hostSitAndGo(1500, 300);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        final TableActivity second = driver.open("second-device", false);
        driver.sit(second, 2, "Ann");
        final TableActivity third = driver.open("third-device", false);
        driver.sit(third, 3, "Bob");
        driver.deal(host);

        // The host (the button, first to act) pushes and both blinds call: the seeded deck gives
        // seat 2 the pot, so seats 1 and 3 bust together (the lower seat placing higher, as both
        // started with 1500).
        TableDriver.waitFor(() -> driver.heroToAct(host));
        // With three players the button posts no blind, so 1500 is its whole stack.
        host.mMainController.makeBettingAction(BettingAction.Raise, 1500);
        TableDriver.flush(host);
        for (final TableActivity table : new TableActivity[] { second, third }) {
            TableDriver.waitFor(() -> driver.heroToAct(table));
            driver.checkOrCall(table);
        }
        // Each device learns of the end on its own, so all three are waited for.
        TableDriver.waitFor(() -> second.mModel.isTournamentFinished && host.mModel.isTournamentFinished
                && third.mModel.isTournamentFinished);
        TableDriver.flush(third);
        TableDriver.flush(host);
        // Places are read on a non-host device: each device holds the same result.
        assertEquals(2, driver.player(third, 1).finishPosition);
        assertEquals(1, driver.player(third, 2).finishPosition);
        assertEquals(3, driver.player(third, 3).finishPosition);
        // All three stacks, 3 × 1500.
        assertEquals(4500, driver.player(host, 2).stack);
    }
}
