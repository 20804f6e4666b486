package com.drabevan.app.activities;

import android.view.View;

import com.drabevan.app.R;
import com.drabevan.app.UIViews.ExtendedEditText;
import com.drabevan.app.history.HandLog;
import com.drabevan.app.history.History;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The amount a player types in the table's raise popup: checked as it is typed (NativeLib's
 * isAmountStringValid and the raise limits), and sent when confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class RaiseAmountTest {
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
    public void aTypedAmountIsCheckedThenSent() throws Exception {
        // The blinds here are $0.05 and $0.10, and amounts are counted in cents. The bot at seat 3
        // sits with 1000, the same as the hero.
        driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        driver.app.getServer().addBot(3, 1000);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        driver.deal(host);
        TableDriver.waitFor(() -> driver.heroToAct(host));

        // The small blind may raise to between $0.20 and its whole stack, $10.00.
        View raise = host.findViewById(R.id.raiseButton);
        host.onRaiseClicked(raise);
        ExtendedEditText amount = (ExtendedEditText) host.mRaisePopup.getContentView().findViewById(R.id.betTextView);
        assertTrue(amount.requestFocus());
        // Rejected for its characters, not its size.
        amount.setText("1,5x");
        assertTrue(amount.isInvalid());
        // Rejected because it is 5 cents over the hero's whole stack of $10.00.
        amount.setText("10.05");
        assertTrue(amount.isInvalid());
        // Within the limits, so the field is marked valid and the next tap on the raise button
        // sends it.
        amount.setText("0.45");
        assertFalse(amount.isInvalid());

        // Confirmed, the raise to $0.45 goes to the table, which plays it.
        host.onRaiseClicked(raise);
        assertNull(host.mRaisePopup);
        final HandLog hand = History.instance.getCurrentSession().hands.get(0);
        TableDriver.waitFor(() -> {
            synchronized (History.instance) {
                // Stage 1 follows the blinds; the log writes $0.45 as 45. It is read while holding
                // History.instance's monitor.
                return hand.stages.get(1).toString().contains("[1] Raise 45");
            }
        });

        // The history counts the raise to $0.45 as $0.40 more than the blind: the hand's net won
        // is what the stack gained or lost.
        HistoryTest.play(driver, host, false);
        assertTrue(hand.hasEnded);
        // 1000 is the stack the hero sat down with, so the net won is the stack's change over the
        // hand, signed.
        assertEquals(driver.player(host, 1).stack - 1000, hand.getHeroNetWon());
    }
}
