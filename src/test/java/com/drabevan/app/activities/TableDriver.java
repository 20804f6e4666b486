package com.drabevan.app.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabevan.app.DrabeVan;
import com.drabevan.app.R;
import com.drabevan.app.TestSupport;
import com.drabevan.app.Utils;
import com.drabevan.app.models.PlayerModel;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.network.HostInfo;
import com.drabevan.app.network.PokerServer;
import com.drabevan.app.network.ServiceInfo;
import com.drabevan.app.scheduling.DispatchQueue;
import com.drabevan.app.scheduling.DispatchQueueTask;
import com.drabevan.app.scheduling.ProcessPacketExecutor;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandStage;
import com.drabevan.app.types.SitAndGoInfo;
import com.drabevan.app.util.InitTask;
import com.drabevan.app.util.Settings;
import com.drabevan.app.views.PlaceView;
import com.drabevan.app.views.SeatView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives table screens in the engine tests: the host's game through the application, table
 * screens for the host and for players (each with its own device id), and the seat presses and
 * dialogs a player uses. Animations are off, so screens follow the game at once.
 */
class TableDriver {
    /**
     * Upper bound in milliseconds for each wait, both for the app's init task and for every
     * waitFor call.
     */
    static final long WAIT = 30000;

    final DrabeVan app = (DrabeVan) RuntimeEnvironment.getApplication();
    // Unique, as other test processes may advertise tables on the same network.
    final String name = "Table " + System.nanoTime() % 1000000;
    final List<ActivityController<TableActivity>> screens = new ArrayList<>();
    private ActivityController<MainActivity> lobby;
    HostInfo hostInfo;

    /**
     * The order matters: preferences are set only once the app's init task has finished.
     */
    TableDriver() throws Exception {
        TestSupport.setWifi(true);
        TestSupport.waitFor(() -> InitTask.instance != null && InitTask.instance.isFinished(), WAIT);
        Utils.ANIMATION_OFF = true;
        Settings.instance.set(R.string.pref_auto_seat, false);
        // A lobby would otherwise join a table another test left on the network.
        Settings.instance.set(R.string.pref_auto_connect, false);
        Settings.instance.markHintShown(R.string.hint_check_shown);
        Settings.instance.markHintShown(R.string.hint_fold_shown);
    }

    /**
     * Keeps hostInfo for open(), so a game must be hosted before any table screen is opened.
     */
    PokerServer hostCash(GameType gameType, BettingType bettingType, long sb, long bb, long ante, long minBuyIn, long maxBuyIn) {
        hostInfo = app.startServer(name, gameType, bettingType, TestSupport.cash(sb, bb, ante, minBuyIn, maxBuyIn));
        return app.getServer();
    }

    PokerServer hostSitAndGo(long startingStack, long interval) {
        hostInfo = app.startServer(name, GameType.Holdem, BettingType.NoLimit, new SitAndGoInfo(startingStack, interval));
        return app.getServer();
    }

    /**
     * Opens a table screen on the hosted game, as its host or as a player, once it is ready. A
     * player joins at the address the table is advertised at, as from the lobby.
     */
    TableActivity open(String deviceId, boolean isHost) throws Exception {
        // Set before the activity is built, so that screen and everything it sends carry this
        // device id; each open can be a different device.
        Utils.ANDROID_ID = deviceId;
        String address = hostInfo.getIpAddress();
        int port = hostInfo.getPort();
        if (!isHost) {
            // The port check makes sure the advertisement belongs to the server running now, not
            // to an earlier one hosted under the same name.
            waitFor(() -> app.getServicesManager().getServiceInfo(name) != null
                    && app.getServicesManager().getServiceInfo(name).getPort() == app.getServer().getPort());
            ServiceInfo service = app.getServicesManager().getServiceInfo(name);
            address = service.getIpAddress();
            port = service.getPort();
        }
        return open(new Intent(app, TableActivity.class)
                .putExtra("isHost", isHost)
                .putExtra("hostAddress", address)
                .putExtra("hostPort", port)
                .putExtra("hostName", name));
    }

    /** Opens the lobby. */
    MainActivity lobby() {
        // Kept so close() can destroy it.
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        return lobby.get();
    }

    /** Opens the table screen an intent describes, once it is ready. */
    TableActivity open(Intent intent) throws Exception {
        ActivityController<TableActivity> controller = Robolectric.buildActivity(TableActivity.class, intent).setup();
        // Recorded so closeTables() tears it down.
        screens.add(controller);
        final TableActivity table = controller.get();
        // Ready once its connecting dialog is gone: the model turns active before the screen runs onReady.
        waitFor(() -> table.mModel.tableModel.isActive && field(table, "mProgressDialog") == null);
        return table;
    }

    /** Presses a seat on the table, as a tap (or a long press) does. */
    void press(TableActivity table, int seat, boolean longPress) throws Exception {
        // Calls the seat's press listener directly rather than clicking the view; fails if no
        // place view holds a seat with this id.
        ViewGroup layout = (ViewGroup) table.findViewById(R.id.table_layout);
        for (int i = 0; i < layout.getChildCount(); ++i) {
            if (layout.getChildAt(i) instanceof PlaceView) {
                PlaceView view = (PlaceView) layout.getChildAt(i);
                SeatModel model = (SeatModel) field(view, "mSeatModel");
                if (model.id == seat) {
                    PlaceView.OnPressListener listener = (PlaceView.OnPressListener) field(view, "mOnPressListener");
                    if (longPress) {
                        listener.onLongPress(model);
                    } else {
                        listener.onPress(model);
                    }
                    return;
                }
            }
        }
        throw new AssertionError("no seat " + seat);
    }

    /** Takes a seat: presses it, then fills in the buy-in dialog with the name and accepts it. */
    void sit(TableActivity table, int seat, String name) throws Exception {
        press(table, seat, false);
        AlertDialog dialog = (AlertDialog) signInDialog(table).getDialog();
        ((TextView) dialog.findViewById(R.id.playerNameTextView)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done only when the hero's seat is this one, that is, once the table has taken the seat.
        waitFor(() -> table.mModel.tableModel.heroSeatModel != null && table.mModel.tableModel.heroSeatModel.id == seat);
    }

    /** The buy-in dialog once it shows (with the given error, or none). */
    DialogFragment signInDialog(TableActivity table, String error) throws Exception {
        // The error must match exactly: with null, a dialog that shows a message does not count,
        // and the reverse.
        waitFor(() -> {
            Fragment f = table.getFragmentManager().findFragmentByTag("dialog");
            return f instanceof SignInFragment && shown(f)
                    && Objects.equals(error, f.getArguments().getString(SignInFragment.MESSAGE));
        });
        return (DialogFragment) table.getFragmentManager().findFragmentByTag("dialog");
    }

    DialogFragment signInDialog(TableActivity table) throws Exception {
        return signInDialog(table, null);
    }

    /** A slider dialog (buy-in, rebuy) once shown and set up by its show listener. */
    private static boolean shown(Fragment f) throws Exception {
        // The platform dialog showing is not enough; the fragment's own mDialog must also be set.
        return ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()
                && field(f, "mDialog") != null;
    }

    /** Accepts the buy-in dialog with a name and an amount of our choosing. */
    void join(TableActivity table, String name, int amount) throws Exception {
        // The dialog is only dismissed; name and amount go straight to onJoin, so the dialog's
        // fields play no part.
        signInDialog(table, null).dismiss();
        table.onJoin(name, amount);
    }

    PlayerModel player(TableActivity table, int seat) {
        return table.mModel.tableModel.seats[seat].player;
    }

    /** Presses the host's Deal button and waits until the new hand is on the host's screen. */
    void deal(TableActivity host) throws Exception {
        // A new hand id alone is not enough: the wait also needs that hand not to be over yet.
        final long before = host.mModel.tableModel.handId;
        final View button = host.findViewById(R.id.nextHandButton);
        waitFor(button::isEnabled);
        host.onNextHandClicked(button);
        waitFor(() -> host.mModel.tableModel.handId != before && !handOver(host));
    }

    /**
     * Plays the hand to its end: on every screen whose turn it is, folds (checks when it may) or
     * checks and calls.
     */
    void play(boolean fold, TableActivity... tables) throws Exception {
        // The first screen decides when the hand is over; the other screens are then waited on to
        // see the end too.
        while (!handOver(tables[0])) {
            waitFor(() -> handOver(tables[0]) || anyToAct(tables));
            for (TableActivity table : tables) {
                if (heroToAct(table)) {
                    act(table, fold);
                }
            }
        }
        for (TableActivity table : tables) {
            waitFor(() -> handOver(table));
        }
    }

    /** Waits until every request of this screen has been answered by the server. */
    static void settle(TableActivity table) throws Exception {
        // App threads change this map, so it is read under its own lock; empty means no request is
        // still unanswered.
        final java.util.Map<?, ?> waiting = (java.util.Map<?, ?>) field(table.mMainController, "mPacketsMap");
        waitFor(() -> {
            synchronized (waiting) {
                return waiting.isEmpty();
            }
        });
    }

    private boolean anyToAct(TableActivity... tables) {
        for (TableActivity table : tables) {
            if (heroToAct(table)) {
                return true;
            }
        }
        return false;
    }

    /** The hero has a betting decision to make (the action toolbar is up). */
    boolean heroToAct(TableActivity table) {
        SeatModel hero = table.mModel.tableModel.heroSeatModel;
        // hasActed keeps a turn that was already answered from counting again until the next
        // update arrives.
        return table.mModel.tableModel.isHeroTurn && table.mModel.tableModel.stage != HandStage.Showdown
                && hero != null && !hero.player.hasActed;
    }

    /** The hero may show or muck at the showdown. */
    boolean heroToShow(TableActivity table) {
        SeatModel hero = table.mModel.tableModel.heroSeatModel;
        return table.mModel.tableModel.isHeroTurn && table.mModel.tableModel.stage == HandStage.Showdown
                && hero != null && !hero.player.hasActed;
    }

    /** Long-presses the seat's view on the host's screen, which offers kicking or killing. */
    void longPressSeatView(TableActivity host, int seat) {
        ViewGroup overlay = (ViewGroup) host.findViewById(R.id.table_overlay);
        for (int i = 0; i < overlay.getChildCount(); ++i) {
            if (overlay.getChildAt(i) instanceof SeatView && ((SeatView) overlay.getChildAt(i)).getSeatId() == seat) {
                overlay.getChildAt(i).performLongClick();
                return;
            }
        }
        throw new AssertionError("no seat view " + seat);
    }

    /** The latest dialog shown, once it shows the given message. */
    static AlertDialog dialog(String message) throws Exception {
        // getMessage gives a CharSequence, so it is made a String before comparing; only the
        // latest dialog counts.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Accepts the rebuy dialog of this screen with its suggested amount. */
    void rebuy(TableActivity table) throws Exception {
        table.onRebuyClicked(null);
        waitFor(() -> {
            Fragment f = table.getFragmentManager().findFragmentByTag("dialog");
            return f instanceof RebuyFragment && shown(f);
        });
        AlertDialog dialog = (AlertDialog) ((DialogFragment) table.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Checks, or calls when there is something to call, and waits for the screen to take it. */
    void checkOrCall(TableActivity table) throws Exception {
        act(table, false);
    }

    /**
     * Checks when it may, else folds or calls, and waits for the screen to take it. The turn shows
     * before the toolbar follows it, so the screen first applies what it received.
     */
    private void act(TableActivity table, boolean fold) throws Exception {
        flush(table);
        if (table.mModel.toolbarModel.canCheck) {
            table.onCheckClicked(null);
        } else if (fold) {
            table.onFoldClicked(null);
        } else {
            table.onCallClicked(null);
        }
        // Flushing again means the next decision sees the server's answer to this action.
        flush(table);
    }

    /**
     * Waits until the server has answered this screen and the screen has applied everything it
     * received so far (a marker passed through its packet executor and its dispatch queue).
     */
    static void flush(TableActivity table) throws Exception {
        settle(table);
        // A one-element array, so the lambda running on another thread can set it.
        final boolean[] done = { false };
        // The marker goes through the packet executor and then the dispatch queue, so it runs
        // after the work queued ahead of it in both.
        final DispatchQueue queue = (DispatchQueue) field(table.mMainController, "mDispatchQueue");
        ((ProcessPacketExecutor) field(table.mMainController, "mProcessPacketsExecutor")).submit(
                () -> queue.postAction(new DispatchQueueTask() {
                    @Override
                    public void run() {
                        done[0] = true;
                    }
                }));
        waitFor(() -> done[0]);
    }

    /** Plays the hand to its end from this screen, checking or calling. */
    void checkDown(TableActivity table) throws Exception {
        while (!handOver(table)) {
            waitFor(() -> heroToAct(table) || handOver(table));
            if (heroToAct(table)) {
                checkOrCall(table);
            }
        }
    }

    boolean handOver(TableActivity table) {
        HandStage stage = table.mModel.tableModel.stage;
        return stage == HandStage.Ended || stage == HandStage.Canceled;
    }

    /**
     * Waits for a condition while the app's threads work, running the main looper and moving its
     * clock on, so that animations (when they are on) and delayed posts progress.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each call gets its own full WAIT; the deadline is not shared between calls.
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The looper clock moves 50 ms per round while real time moves about 10 ms, so a 30 s
            // real timeout can let up to about 150 s of posted delays run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // One more idle after the condition holds, so work queued in the meantime also runs before
        // the caller goes on.
        TestSupport.idle();
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so the search walks up the
        // superclasses; the first match, starting from the subclass, wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Closes the table screens and the hosted game (as when the host's app goes away). */
    void closeTables() {
        for (ActivityController<TableActivity> controller : screens) {
            // Torn down in lifecycle order, as Android does when a screen goes away.
            controller.pause().stop().destroy();
        }
        screens.clear();
        app.closeServer();
    }

    void close() {
        if (lobby != null) {
            lobby.pause().stop().destroy();
        }
        closeTables();
    }
}
