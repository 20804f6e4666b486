package com.drabevan.app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.Switch;

import com.drabevan.app.R;
import com.drabevan.app.TestSupport;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.AdsController;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.history.BettingActionLog;
import com.drabevan.app.history.BettingHistoryLog;
import com.drabevan.app.history.HandLog;
import com.drabevan.app.history.History;
import com.drabevan.app.history.ShowdownActionLog;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.network.PokerServer;
import com.drabevan.app.types.BettingAction;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandStage;
import com.drabevan.app.util.Bitmaps;
import com.drabevan.app.util.GameConstants;
import com.drabevan.app.util.Settings;
import com.drabevan.app.views.CardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The table's other controls: rebuys, sitting out, pokes, showdown choices, peeks, the host's
 * pause, cancel, kick and kill, lost connections, ads and cards-only mode.
 */
@RunWith(RobolectricTestRunner.class)
public class TableControlsTest {
    private TableDriver driver;
    private PokerServer server;
    private TableActivity host;
    private TableActivity player;

    @Before
    public void setUp() throws Exception {
        driver = new TableDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /** The host at seat 1 with 1000 and a player at seat 2 with the given buy-in. */
    private void twoPlayers(int buyIn) throws Exception {
        // The blinds are 5 and 10, in chips; the host sits with 1000.
        server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        player = driver.open("player-device", false);
        driver.press(player, 2, false);
        driver.join(player, "Zed", buyIn);
        TableDriver.waitFor(() -> driver.player(host, 2) != null);
    }

    /** The host at seat 1 with 1000 and a bot at seat 3. */
    private void heroAndBot() throws Exception {
        server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        server.addBot(3, 1000);
        host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
    }

    @SuppressWarnings("unchecked")
    private Map<Long, AlertDialog> rebuyRequests() throws Exception {
        // The host's open rebuy questions, keyed by seat id and read by reflection; seat 2 is 2L.
        return (Map<Long, AlertDialog>) TableDriver.field(host, "mRebuyDialogs");
    }

    @Test
    public void rebuysWithTheHostsAnswer() throws Exception {
        twoPlayers(500);
        final Map<Long, AlertDialog> requests = rebuyRequests();

        // The player tops up to the default buy-in; the host accepts the request of seat 2.
        driver.rebuy(player);
        // The question must reach the host while the player waits behind its progress dialog.
        TableDriver.waitFor(() -> requests.containsKey(2L) && player.rebuyProgressDialog != null);
        requests.get(2L).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepted, the player's 500 is topped up to the default buy-in of 1000.
        TableDriver.waitFor(() -> driver.player(host, 2).stack == 1000 && player.rebuyProgressDialog == null);
        assertEquals(1000, player.mModel.tableModel.heroSeatModel.player.stack);

        // Asked again, the host refuses.
        driver.rebuy(player);
        TableDriver.waitFor(() -> requests.containsKey(2L));
        requests.get(2L).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TableDriver.waitFor(() -> player.rebuyProgressDialog == null);
        // This waits for any late change, so a refused rebuy is shown to leave the stack at 1000.
        TableDriver.settle(host);
        assertEquals(1000, driver.player(host, 2).stack);

        // The host's own rebuy needs no answer.
        driver.rebuy(host);
        TableDriver.waitFor(() -> driver.player(player, 1).stack == 1400);
        // No question was added: the host's rebuy applies at once.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void rebuyRequestsEndWithoutAnswer() throws Exception {
        twoPlayers(500);
        final Map<Long, AlertDialog> requests = rebuyRequests();

        // The player gives up waiting: the host's question goes.
        driver.rebuy(player);
        TableDriver.waitFor(() -> requests.containsKey(2L) && player.rebuyProgressDialog != null);
        // Cancelling the wait also withdraws the question from the host.
        player.rebuyProgressDialog.cancel();
        TableDriver.waitFor(() -> !requests.containsKey(2L));

        // A request dies when its player is dealt the next hand.
        driver.rebuy(player);
        TableDriver.waitFor(() -> requests.containsKey(2L));
        driver.deal(host);
        // Dealing ends the pending request on both sides, dialog and progress dialog.
        TableDriver.waitFor(() -> !requests.containsKey(2L) && player.rebuyProgressDialog == null);
        driver.play(true, host, player);

        // More than the maximum buy-in is refused.
        final long stack = driver.player(host, 2).stack;
        // 2500 is the maximum buy-in here: 2500 - stack + 10 leaves the stack at 2510, 10 over.
        // With a stack of 1000 that is a request of 1510.
        player.onRebuy((int) (2500 - stack + 10));
        TableDriver.waitFor(() -> player.rebuyProgressDialog == null);
        TableDriver.settle(player);
        // Refused before asking: the host is never asked and the stack is unchanged.
        assertTrue(requests.isEmpty());
        assertEquals(stack, driver.player(host, 2).stack);
    }

    @Test
    public void sitsOutAndReturns() throws Exception {
        twoPlayers(1000);
        server.addBot(3, 1000);
        final Switch sitOut = (Switch) player.findViewById(R.id.sitOutButton);
        sitOut.performClick();
        TableDriver.waitFor(() -> driver.player(host, 2).isSittingOut);

        // Not dealt in while sitting out.
        driver.deal(host);
        // This waits for the bot at seat 3 to be dealt in, so the hand has started before seat 2
        // is checked.
        TableDriver.waitFor(() -> driver.player(host, 3).isPlaying);
        assertFalse(driver.player(host, 2).isPlaying);
        driver.play(true, host, player);

        sitOut.performClick();
        TableDriver.waitFor(() -> !driver.player(host, 2).isSittingOut);
        driver.deal(host);
        TableDriver.waitFor(() -> driver.player(host, 2).isPlaying);
    }

    @Test
    public void pokesThePlayerToAct() throws Exception {
        twoPlayers(1000);
        driver.deal(host);
        TableDriver.waitFor(() -> driver.heroToAct(host));
        TableDriver.settle(host);
        // the host's turn vibrates too: only a poke vibrates again
        Vibrator vibrator = (Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE);
        // Cleared after the host's own turn has vibrated, so any pattern seen next comes from the
        // poke.
        ShadowVibrator.reset();

        player.onPokeClicked(null);
        TableDriver.waitFor(() -> shadowOf(vibrator).getPattern() != null);

        // Past its free uses, the premium guard shows its dialog and nobody is poked: the player's
        // sitting out, sent after it, reaches the host while its vibrator stays still.
        ShadowVibrator.reset();
        // This uses up the free pokes, so the next poke shows the premium dialog instead.
        for (int i = 0; i < GameConstants.LIMIT_POKE; ++i) {
            PremiumOptionsController.instance.premiumUsed(R.string.guard_poke);
        }
        player.onPokeClicked(null);
        TableDriver.dialog(player.getString(R.string.DIALOG_PREMIUM_POKE_MESSAGE));
        player.findViewById(R.id.sitOutButton).performClick();
        TableDriver.waitFor(() -> driver.player(host, 2).isSittingOut);
        assertNull(shadowOf(vibrator).getPattern());
    }

    @Test
    public void choosesWhatToShowAtTheShowdown() throws Exception {
        heroAndBot();
        // With animations the hero decides at the showdown, by hand or by the auto-muck countdown.
        Utils.ANIMATION_OFF = false;
        // Auto-muck off: the hero has to choose which cards to show.
        Settings.instance.set(R.string.pref_auto_muck, false);

        // In the seeded deck's third hand the host loses at the showdown: it shows one card.
        for (int hand = 1; hand <= 2; ++hand) {
            driver.deal(host);
            driver.checkDown(host);
        }
        driver.deal(host);
        showdownTurn();
        // Only the selected card is shown when the hero mucks.
        tap(host.mModel.tableModel.heroCards[0]);
        TableDriver.waitFor(() -> host.mModel.tableModel.heroCards[0].isSelected);
        host.onMuckClicked(null);
        TableDriver.waitFor(() -> driver.handOver(host));
        // One muck use is counted.
        assertEquals(GameConstants.LIMIT_MUCK - 1, PremiumOptionsController.instance.usagesLeft(R.string.guard_muck));
        byte[] shown = showdownCards(1);
        assertTrue(Utils.isValidCard(shown[0]));
        // An invalid card in the log means that card was mucked.
        assertFalse(Utils.isValidCard(shown[1]));

        // The fifth hand: the auto-muck countdown mucks for the host.
        Settings.instance.set(R.string.pref_auto_muck, true);
        // The fourth hand is checked down; the fifth is the one played to a showdown.
        driver.deal(host);
        driver.checkDown(host);
        driver.deal(host);
        showdownTurn();
        TableDriver.waitFor(() -> driver.handOver(host));
        for (byte card : showdownCards(1)) {
            assertFalse(Utils.isValidCard(card));
        }
    }

    private void showdownTurn() throws Exception {
        // Each pass calls whenever it is the hero's turn, until the hero is asked what to show.
        while (!driver.heroToShow(host)) {
            TableDriver.waitFor(() -> driver.heroToAct(host) || driver.heroToShow(host));
            if (driver.heroToAct(host)) {
                driver.checkOrCall(host);
            }
        }
    }

    private void tap(CardModel card) throws Exception {
        android.view.ViewGroup overlay = (android.view.ViewGroup) host.findViewById(R.id.table_overlay);
        for (int i = 0; i < overlay.getChildCount(); ++i) {
            View view = overlay.getChildAt(i);
            // The view is found by its model's identity, read by reflection.
            if (view instanceof CardView && TableDriver.field(view, "mCardModel") == card) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no card view");
    }

    /** The cards the player in the seat showed at the last hand's showdown (invalid = mucked). */
    private byte[] showdownCards(long seat) {
        List<HandLog> hands = History.instance.getCurrentSession().hands;
        // Only the last hand's showdown stage, and the first show action by the seat, are
        // considered.
        for (BettingHistoryLog stage : hands.get(hands.size() - 1).stages) {
            if (stage.stage == HandStage.Showdown) {
                for (BettingActionLog action : stage.actions) {
                    if (action instanceof ShowdownActionLog && action.playerId == seat) {
                        return ((ShowdownActionLog) action).cards;
                    }
                }
            }
        }
        throw new AssertionError("no showdown action of seat " + seat);
    }

    @Test
    public void showsAPeekToTheOthers() throws Exception {
        twoPlayers(1000);
        driver.deal(host);
        // Seat 2's cards as the host's table holds them, to see the player's peek from the other
        // side.
        final CardModel[] cards = host.mModel.tableModel.seats[2].cards;
        player.mMainController.peekCards();
        TableDriver.waitFor(() -> cards[0].isPeeked && cards[1].isPeeked);
        player.mMainController.hideCards();
        TableDriver.waitFor(() -> !cards[0].isPeeked && !cards[1].isPeeked);
    }

    @Test
    public void pausesResumesAndCancelsAHand() throws Exception {
        twoPlayers(1000);
        driver.deal(host);
        TableDriver.waitFor(() -> driver.heroToAct(host));
        View pause = host.findViewById(R.id.pauseGameButton);

        // While paused, the host's call is refused.
        host.pauseButtonClicked(pause);
        TableDriver.waitFor(() -> !host.mModel.isGameRunning && !player.mModel.isGameRunning);
        host.mMainController.makeBettingAction(BettingAction.Call);
        TableDriver.settle(host);
        TableDriver.settle(player);
        // The host's 5 small blind is still posted and its call was not taken: 1000 - 5 = 995.
        assertEquals(995, driver.player(player, 1).stack);

        host.pauseButtonClicked(pause);
        TableDriver.waitFor(() -> host.mModel.isGameRunning && player.mModel.isGameRunning);
        host.mMainController.makeBettingAction(BettingAction.Raise, 40);
        // After resuming, the raise is taken: 1000 - 40 = 960, so 40 is the host's total in front.
        TableDriver.waitFor(() -> driver.player(player, 1).stack == 960);

        // Cancelling gives every chip back.
        host.cancelHandButtonClicked(null);
        AlertDialog confirm = TableDriver.dialog(host.getString(R.string.DIALOG_CANCEL_HAND_MESSAGE));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TableDriver.waitFor(() -> host.mModel.tableModel.stage == HandStage.Canceled
                && player.mModel.tableModel.stage == HandStage.Canceled);
        // Cancelling returns every bet: both stacks go back to 1000.
        TableDriver.waitFor(() -> driver.player(player, 1).stack == 1000 && driver.player(host, 2).stack == 1000);
        assertNull(TableDriver.field(host, "mCancelHandProgressDialog"));

        // The host's popup menu cancels a hand too.
        driver.deal(host);
        host.onMenuItemClick(new RoboMenuItem(R.id.cancelHandOption));
        TableDriver.waitFor(() -> host.mModel.tableModel.stage == HandStage.Canceled);
        TableDriver.waitFor(() -> TableDriver.field(host, "mCancelHandProgressDialog") == null);
    }

    @Test
    public void anUnseatedHostTogglesTheLayoutAndLongPressesAnEmptySeat() throws Exception {
        server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        server.addBot(3, 1000);
        host = driver.open("host-device", true);
        // Not seated, the host has no cards to show alone: the table stays.
        host.findViewById(R.id.mode_switch_button).performClick();
        // The switch does nothing for an unseated host; the table stays shown.
        assertTrue(host.findViewById(R.id.table_layout).isShown());
        // An empty seat offers neither kicking nor killing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        driver.longPressSeatView(host, 5);
        // No new dialog appears for an empty seat.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void keepsTheSeatOfALostConnection() throws Exception {
        twoPlayers(1000);
        ActivityController<TableActivity> screen = driver.screens.get(driver.screens.size() - 1);
        driver.deal(host);

        // The player's connection drops: it stays seated, shown disconnected, with a hint to the
        // host, who is offered to kill its hand (not to kick it, as it is in the hand).
        screen.pause().stop().destroy();
        driver.screens.remove(screen);
        TableDriver.waitFor(() -> driver.player(host, 2).isDisconnected
                && TableDriver.field(host, "mPlayerLostConnectionHintDialog") != null);
        ((AlertDialog) TableDriver.field(host, "mPlayerLostConnectionHintDialog")).dismiss();
        driver.checkOrCall(host);
        // A player in the hand can't be kicked, only have its hand killed.
        assertFalse(server.canKickPlayer(2));
        driver.longPressSeatView(host, 2);
        TableDriver.dialog(host.getString(R.string.DIALOG_KILL_HAND_MESSAGE)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TableDriver.waitFor(() -> driver.handOver(host));
        // The killed hand goes to the host: its 1000 plus the player's 10 blind.
        assertEquals(1010, driver.player(host, 1).stack);

        // The same device comes back: its seat and stack, from a full snapshot.
        final TableActivity back = driver.open("player-device", false);
        TableDriver.waitFor(() -> back.mModel.tableModel.heroSeatModel != null && !driver.player(host, 2).isDisconnected);
        assertEquals(2, back.mModel.tableModel.heroSeatModel.id);
        // The player keeps its stack after losing the 10 blind: 990.
        assertEquals(990, back.mModel.tableModel.heroSeatModel.player.stack);

        // Between hands the host may kick it: the seat is freed everywhere.
        driver.longPressSeatView(host, 2);
        TableDriver.dialog(host.getString(R.string.DIALOG_KICK_PLAYER_MESSAGE)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The kicked device's table closes, and the seat is empty on the host's side.
        TableDriver.waitFor(() -> driver.player(host, 2) == null && back.mMainController.isClosed());
    }

    @Test
    public void asksForAnAdEveryTwentyHands() throws Exception {
        twoPlayers(1000);
        // Twenty hands are played, so the ad comes after the twentieth.
        for (int hand = 1; hand <= 20; ++hand) {
            driver.deal(host);
            driver.play(true, host, player);
        }
        // Both players own nothing: both see the ad dialog, and no hand is dealt until both
        // have watched.
        TableDriver.waitFor(() -> host.mAdDialog != null && player.mAdDialog != null);
        final View deal = host.findViewById(R.id.nextHandButton);
        TableDriver.waitFor(() -> !deal.isEnabled());
        // The host has watched, but the next hand waits for the player too.
        host.mAdDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TableDriver.settle(host);
        assertFalse(server.canStartNewHand());

        // No ad is loaded for the player: the store opens instead, and leaving it without buying
        // brings the ad dialog back.
        AdsController.create(player);
        player.mAdDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        Intent store = shadowOf(player).getNextStartedActivityForResult().intent;
        ActivityController<StoreActivity> shop = Robolectric.buildActivity(StoreActivity.class, store).setup();
        shop.get().finish();
        // The store's result is handed back to the player by hand, as the test runner does not
        // pass it on.
        shadowOf(player).receiveResult(store, shadowOf(shop.get()).getResultCode(), shadowOf(shop.get()).getResultIntent());
        shop.pause().stop().destroy();
        TableDriver.waitFor(() -> player.mAdDialog != null && player.mAdDialog.isShowing());
        assertFalse(server.canStartNewHand());
        // Now an ad is loaded; the next tap shows it, and the player's watch unblocks the deal.
        AdsController.instance.requestInterstitialAd();
        player.mAdDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TableDriver.waitFor(deal::isEnabled);
    }

    @Test
    public void switchesToCardsOnlyMode() throws Exception {
        heroAndBot();
        driver.deal(host);
        final CardModel[] cards = host.mModel.tableModel.heroCards;
        // The hero's faces must be dealt before switching, or there are no cards to show.
        TableDriver.waitFor(() -> Utils.isValidCard(cards[0].face) && Utils.isValidCard(cards[1].face));
        View button = host.findViewById(R.id.mode_switch_button);
        android.view.ViewGroup container = (android.view.ViewGroup) host.findViewById(R.id.table_full_cards_mode_container);

        // The table gives way to the hero's dealt cards, full size.
        button.performClick();
        assertFalse(host.findViewById(R.id.table_layout).isShown());
        assertEquals(cards.length, container.getChildCount());
        for (int i = 0; i < cards.length; ++i) {
            assertTrue(container.getChildAt(i).isShown());
            // Each card shows the shared HERO_CARDS bitmap for its face, compared by identity and
            // read by reflection.
            assertSame(Utils.getCardBitmap(Bitmaps.HERO_CARDS, cards[i].face), TableDriver.field(container.getChildAt(i), "mBitmap"));
        }

        button.performClick();
        assertTrue(host.findViewById(R.id.table_layout).isShown());
        // Switching back hides the full-size cards again.
        assertFalse(container.isShown());
    }
}
