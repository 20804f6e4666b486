package com.drabevan.app.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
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
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.CashGameInfo;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandStage;
import com.drabevan.app.types.SitAndGoInfo;
import com.drabevan.app.util.InitTask;
import com.drabevan.app.util.Settings;
import com.drabevan.app.views.PlaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Drives table screens in the engine tests: the host's game through the application, table
 * screens for the host and for players (each with its own device id), and the seat presses and
 * dialogs a player uses. Animations are off, so screens follow the game at once.
 */
class TableDriver {
    static final long WAIT = 30000;

    final DrabeVan app = (DrabeVan) RuntimeEnvironment.getApplication();
    final List<ActivityController<TableActivity>> screens = new ArrayList<>();
    HostInfo hostInfo;

    TableDriver() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        TestSupport.setWifi(true);
        TestSupport.waitFor(() -> InitTask.instance != null && InitTask.instance.isFinished(), WAIT);
        Utils.ANIMATION_OFF = true;
        Settings.instance.set(R.string.pref_auto_seat, false);
        Settings.instance.markHintShown(R.string.hint_check_shown);
        Settings.instance.markHintShown(R.string.hint_fold_shown);
    }

    PokerServer hostCash(GameType gameType, BettingType bettingType, long sb, long bb, long ante, long minBuyIn, long maxBuyIn) {
        CashGameInfo info = new CashGameInfo();
        info.sb = sb;
        info.bb = bb;
        info.ante = ante;
        info.defaultBuyIn = 100;
        info.minBuyIn = minBuyIn;
        info.maxBuyIn = maxBuyIn;
        hostInfo = app.startServer("Test table", gameType, bettingType, info);
        return app.getServer();
    }

    PokerServer hostSitAndGo(long startingStack, long interval) {
        hostInfo = app.startServer("Test tournament", GameType.Holdem, BettingType.NoLimit, new SitAndGoInfo(startingStack, interval));
        return app.getServer();
    }

    /** Opens a table screen on the hosted game, as its host or as a player, once it is ready. */
    TableActivity open(String deviceId, boolean isHost) throws Exception {
        Utils.ANDROID_ID = deviceId;
        Intent intent = new Intent(app, TableActivity.class)
                .putExtra("isHost", isHost)
                .putExtra("hostAddress", hostInfo.getIpAddress())
                .putExtra("hostPort", hostInfo.getPort())
                .putExtra("hostName", "Test table");
        ActivityController<TableActivity> controller = Robolectric.buildActivity(TableActivity.class, intent).setup();
        screens.add(controller);
        final TableActivity table = controller.get();
        waitFor(() -> table.mModel.tableModel.isActive);
        return table;
    }

    /** Presses a seat on the table, as a tap (or a long press) does. */
    void press(TableActivity table, int seat, boolean longPress) throws Exception {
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
        final TableActivity t = table;
        waitFor(() -> t.getFragmentManager().findFragmentByTag("dialog") instanceof SignInFragment
                && ((DialogFragment) t.getFragmentManager().findFragmentByTag("dialog")).getDialog() != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) table.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((TextView) dialog.findViewById(R.id.playerNameTextView)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> t.mModel.tableModel.heroSeatModel != null && t.mModel.tableModel.heroSeatModel.id == seat);
    }

    PlayerModel player(TableActivity table, int seat) {
        return table.mModel.tableModel.seats[seat].player;
    }

    boolean handOver(TableActivity table) {
        HandStage stage = table.mModel.tableModel.stage;
        return stage == HandStage.Ended || stage == HandStage.Canceled;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(condition, WAIT);
    }

    static Object field(Object target, String name) throws Exception {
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

    void close() {
        for (ActivityController<TableActivity> controller : screens) {
            controller.pause().stop().destroy();
        }
        app.closeServer();
        TestSupport.idle();
    }
}
