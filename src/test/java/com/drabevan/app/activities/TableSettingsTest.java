/*
 * Hosts a table through TableDriver, goes from the table's side menu into settings, taps one
 * setting's row and comes back, then checks that the still-open table reacts to the change. Each
 * change is observed through shadows: the chips' sound the SoundController's pool plays on a
 * simulated shake, the vibrator's state on the hero's next turn, and the bitmap a face-up card
 * view draws. A fake accelerometer is added to the sensor manager before the driver, and any table
 * screen, is created. The settings screen is run between a pause and a resume of the table, in the
 * order a real switch between screens takes.
 */
package com.drabevan.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.app.R;
import com.drabevan.app.TestSupport;
import com.drabevan.app.controllers.SoundController;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;
import com.drabevan.app.views.CardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The table's side menu opens settings and help; settings changed there apply to the table that
 * is still open: the shake gesture, sound, vibration on the hero's turn and the four-coloured deck.
 */
@RunWith(RobolectricTestRunner.class)
public class TableSettingsTest {
    /**
     * Static, so shake timestamps keep rising across calls and tests; each reading is 50,000,000
     * ns (50 ms) after the one before.
     */
    private static long sensorTime;
    private TableDriver driver;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        driver = new TableDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /** Shakes the phone; true when the table played the chips' sound. */
    private boolean shake(TableActivity table) throws Exception {
        // Clearing the pool's record makes the result reflect only this shake.
        SoundPool sounds = (SoundPool) TableDriver.field(SoundController.instance, "mSoundPool");
        shadowOf(sounds).clearPlayed();
        SensorManager sensors = (SensorManager) table.getSystemService(Context.SENSOR_SERVICE);
        // Eight readings of 20 on every axis, far beyond the pull of gravity alone.
        for (int i = 0; i < 8; ++i) {
            sensorTime += 50000000L;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] { 20, 20, 20 }).setTimestamp(sensorTime).build());
        }
        return shadowOf(sounds).wasResourcePlayed(R.raw.chips_shake);
    }

    /** Opens the table's side menu with the back key, taps a button on it and lets the menu slide. */
    private static void sideMenu(TableActivity table, View.OnClickListener button) {
        // The back key opens the side menu; a second of looper time lets it slide in before the
        // tap, and another after.
        table.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        button.onClick(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** From the table's side menu into settings, a tap on the setting's row, and back. */
    private void changeSetting(TableActivity table, int key) {
        // The last screen opened is the one being left; each test here opens a single table.
        ActivityController<TableActivity> screen = driver.screens.get(driver.screens.size() - 1);
        sideMenu(table, table::settingsButtonClicked);
        // The settings tap must start SettingsActivity, and the intent it recorded is what builds
        // that screen.
        Intent started = shadowOf(table).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Table paused, settings set up, row tapped, settings paused, table resumed, settings
        // stopped and destroyed: the lifecycle order of going to another screen and back.
        screen.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, started).setup();
        SettingsTest.tap(settings.get(), key);
        settings.pause();
        screen.resume();
        settings.stop().destroy();
        TestSupport.idle();
    }

    @Test
    public void settingsAndHelpFromTheTable() throws Exception {
        driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250);
        TableActivity table = driver.open("host-device", true);

        // A shake plays nothing at first, plays once the shake setting is tapped, and is silent
        // again after sound is tapped, though shake stays on.
        assertFalse(shake(table));
        changeSetting(table, R.string.pref_shake);
        assertTrue(shake(table));
        changeSetting(table, R.string.pref_sound);
        assertFalse(shake(table));

        sideMenu(table, table::helpButtonClicked);
        HelpTest.openHelp(shadowOf(table).getNextStartedActivity());
    }

    /** Plays on to the hero's next turn, dealing when no hand is on; true when that turn vibrated. */
    private boolean nextTurnVibrates(TableActivity host) throws Exception {
        Vibrator vibrator = (Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE);
        // Clears any vibration left from an earlier turn, so only this turn's is seen.
        vibrator.cancel();
        while (!driver.heroToAct(host)) {
            // Deals when no game has started or the last hand has ended.
            if (!host.mModel.isGameStarted || driver.handOver(host)) {
                driver.deal(host);
            }
            TableDriver.waitFor(() -> driver.heroToAct(host) || driver.handOver(host));
        }
        // The vibration may follow the turn, so it is given up to two seconds.
        long end = System.currentTimeMillis() + 2000;
        while (!shadowOf(vibrator).isVibrating() && System.currentTimeMillis() < end) {
            TestSupport.idle();
            Thread.sleep(20);
        }
        return shadowOf(vibrator).isVibrating();
    }

    /** A club or diamond face up on the table, which the four-coloured deck draws otherwise. */
    private CardView clubOrDiamond(TableActivity host) throws Exception {
        ViewGroup overlay = (ViewGroup) host.findViewById(R.id.table_overlay);
        for (int i = 0; i < overlay.getChildCount(); ++i) {
            if (overlay.getChildAt(i) instanceof CardView) {
                byte face = (byte) TableDriver.field(overlay.getChildAt(i), "mFace");
                // Only non-negative faces whose remainder mod 4 is 0 or 1 are taken: face 5 gives
                // 1 and is taken, face 6 gives 2 and is skipped.
                if (face >= 0 && face % 4 < 2) {
                    return (CardView) overlay.getChildAt(i);
                }
            }
        }
        return null;
    }

    @Test
    public void vibrationAndTheFourColouredDeckApplyDuringAHand() throws Exception {
        // Blinds 5 and 10, no ante, buy-ins from 40 to 250.
        driver.hostCash(GameType.Holdem, BettingType.NoLimit, 5, 10, 0, 40, 250).addBot(3, 1000);
        TableActivity host = driver.open("host-device", true);
        driver.sit(host, 1, "Hero");

        assertTrue(nextTurnVibrates(host));
        changeSetting(host, R.string.pref_vibration);
        // Ends the turn that was already up, so the next one is the first under the new setting.
        driver.checkOrCall(host);
        assertFalse(nextTurnVibrates(host));

        // Plays on turn after turn until a qualifying card is face up; the vibration result is not
        // needed here.
        while (clubOrDiamond(host) == null) {
            driver.checkOrCall(host);
            nextTurnVibrates(host);
        }
        CardView card = clubOrDiamond(host);
        // The same card view is compared before and after, so the setting must give it a different
        // bitmap object.
        Bitmap twoColours = (Bitmap) TableDriver.field(card, "mBitmap");
        changeSetting(host, R.string.pref_four_colored_deck);
        Bitmap fourColours = (Bitmap) TableDriver.field(card, "mBitmap");
        assertNotNull(fourColours);
        assertNotSame(twoColours, fourColours);
    }
}
