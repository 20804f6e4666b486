package com.drabevan.app.activities;

import com.drabevan.app.network.PokerServer;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    public void playsAHand() throws Exception {
        PokerServer server = driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        server.addBot(3, 1000);
        final TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");
        TableDriver.waitFor(() -> host.findViewById(com.drabevan.app.R.id.nextHandButton).isEnabled());
        host.onNextHandClicked(null);
        TableDriver.waitFor(() -> host.mModel.isGameStarted);
        int guard = 0;
        while (!driver.handOver(host) && guard++ < 200) {
            TableDriver.waitFor(() -> host.mModel.tableModel.isHeroTurn || driver.handOver(host));
            if (host.mModel.tableModel.isHeroTurn) {
                if (host.mModel.toolbarModel.canCheck) {
                    host.onCheckClicked(null);
                } else {
                    host.onCallClicked(null);
                }
                TableDriver.waitFor(() -> !host.mModel.tableModel.isHeroTurn || driver.handOver(host));
            }
        }
        assertTrue(driver.handOver(host));
        assertEquals(2000, driver.player(host, 1).stack + driver.player(host, 3).stack);
    }
}
