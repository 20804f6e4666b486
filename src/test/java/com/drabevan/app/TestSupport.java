package com.drabevan.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.drabevan.app.types.CashGameInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers shared by the tests: the phone's Wi-Fi state, a cash game's stakes, and waiting while
 * the app's own threads work and post to the main looper.
 */
public class TestSupport {

    /** Reports Wi-Fi connected (or not) and broadcasts the change, as the system does. */
    public static void setWifi(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Both the Wi-Fi entry and the active network are set, so either lookup gives the same
        // state.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // With no Wi-Fi there is no active network at all, rather than a disconnected one.
        shadowOf(manager).setActiveNetworkInfo(connected ? info : null);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        // Receivers run on the main looper, so the broadcast is delivered only once idle() runs
        // below.
        context.sendBroadcast(intent);
        idle();
    }

    /** A cash game's blinds, ante and buy-in range (in big blinds), the default buy-in 100. */
    public static CashGameInfo cash(long sb, long bb, long ante, long minBuyIn, long maxBuyIn) {
        CashGameInfo info = new CashGameInfo();
        info.sb = sb;
        info.bb = bb;
        info.ante = ante;
        // Always 100 big blinds, whatever range the caller gives.
        info.defaultBuyIn = 100;
        info.minBuyIn = minBuyIn;
        info.maxBuyIn = maxBuyIn;
        return info;
    }

    /** Runs what the app's threads have posted to the main looper. */
    public static void idle() {
        // This runs only what is already posted to the main looper; it does not wait for work
        // still running on other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, failing after the given time. */
    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // The condition is checked before the deadline, so one that comes true at the last moment
        // still passes; millis must leave room for the sum not to overflow.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            // A 20 ms pause between polls lets the other threads work without a busy spin.
            Thread.sleep(20);
        }
        // A last idle runs what was posted while the condition came true.
        idle();
    }
}
