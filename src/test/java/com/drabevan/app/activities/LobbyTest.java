/*
 * Robolectric tests that drive the lobby (MainActivity), the create-game screen and the table
 * screen through the DrabeVan application, and check what these screens show, start and advertise
 * over mDNS. Each screen is opened through open(), which records its controller. tearDown then
 * pauses, stops and destroys those screens, closes the app's server, unregisters its service and
 * turns Wi-Fi off, so each test starts from the same state. Tests that need a table hosted
 * elsewhere call startHost(), which starts a separate process held in a static field and ended
 * once in stopHost after the class. Asynchronous work is awaited by polling conditions with
 * TestSupport.waitFor and by advancing the main looper's virtual clock with idleFor.
 */
package com.drabevan.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabevan.app.DrabeVan;
import com.drabevan.app.R;
import com.drabevan.app.TableHost;
import com.drabevan.app.TestSupport;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.controllers.UsagesController;
import com.drabevan.app.mdns.DnsReceiver;
import com.drabevan.app.mdns.DnsServiceInfo;
import com.drabevan.app.network.HostInfo;
import com.drabevan.app.network.ServiceInfo;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.SitAndGoInfo;
import com.drabevan.app.types.Stakes;
import com.drabevan.app.util.GameConstants;
import com.drabevan.app.util.InitTask;
import com.drabevan.app.util.Settings;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lobby's jobs: Wi-Fi tracking, advertising a hosted table, browsing and joining the tables
 * that another phone on the Wi-Fi hosts (a second app process, {@link TableHost}), auto-connect,
 * creating a cash game, and the update notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    /**
     * Polling limit, in milliseconds, for conditions that depend only on this process; passed to
     * TestSupport.waitFor and to waitForCard.
     */
    private static final long WAIT = 30000;
    /** A host JVM takes a while to start Robolectric. */
    private static final long HOST_WAIT = 300000;
    /**
     * Service name of the table the host process advertises; the lobby's card for that table is
     * found by this name as its view tag.
     */
    private static final String REMOTE = "Remote table";
    /**
     * Shared by every test in the class. It is null until the first startHost, and it may hold a
     * dead process after browsesAndRefreshesTables kills it.
     */
    private static Process host;

    /**
     * The application Robolectric created for the test; its server, services manager and listener
     * sets are what the screens under test use too.
     */
    private final DrabeVan app = (DrabeVan) RuntimeEnvironment.getApplication();
    /**
     * Every controller opened through open(), in opening order. A test may remove one to close it
     * early, and tearDown destroys the rest.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** The other phone's table; its process is started once and again after a test ends it. */
    private static void startHost() throws Exception {
        // The isAlive check makes a later test get a new process after an earlier one killed the
        // host.
        if (host == null || !host.isAlive()) {
            host = TableHost.start(REMOTE);
        }
    }

    @AfterClass
    public static void stopHost() throws Exception {
        // host is still null when no test in the class needed the remote table. Otherwise its
        // standard input is closed and the call blocks until the process exits, instead of killing
        // it.
        if (host != null) {
            host.getOutputStream().close();
            host.waitFor();
        }
    }

    /** The other phone's table may be on the Wi-Fi in any test: only one test lets the lobby join it by itself. */
    @Before
    public void setUp() {
        // Runs before each test body, so autoConnectsToTheOnlyTable can turn auto-connect back on
        // after this default is applied.
        Settings.instance.set(R.string.pref_auto_connect, false);
    }

    @After
    public void tearDown() {
        // The calls follow the activity lifecycle order. A controller a test already removed from
        // the list and destroyed is not destroyed again here.
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The hosted server and its service go after the screens. Wi-Fi goes last, so the next
        // test starts without a network, as openLobby(false) expects.
        app.closeServer();
        app.unregisterService();
        TestSupport.setWifi(false);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through creation to a resumed, visible state before the test
        // uses it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * With wifi false the Wi-Fi state stays as tearDown left it. The lobby is returned only after
     * InitTask.instance reports it has finished, so assertions do not race the app's
     * initialisation.
     */
    private MainActivity openLobby(boolean wifi) throws Exception {
        if (wifi) {
            TestSupport.setWifi(true);
        }
        MainActivity lobby = open(MainActivity.class, null);
        waitFor(() -> InitTask.instance.isFinished());
        return lobby;
    }

    /** Opens a table screen from the intent the lobby started, and waits until it has joined. */
    private TableActivity openTable(Intent intent) throws Exception {
        if (Utils.ANDROID_ID == null) {
            Utils.ANDROID_ID = "lobby-test"; // Robolectric's phone has no device id
        }
        final TableActivity table = open(TableActivity.class, intent);
        // The table model's isActive flag is the condition these tests use for a joined table.
        waitFor(() -> table.mModel.tableModel.isActive);
        return table;
    }

    /**
     * All in-process waits share the WAIT limit. Waits on the host process go through waitForCard
     * with HOST_WAIT instead.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(condition, WAIT);
    }

    /** Lets the main looper's clock run, for animations and delayed checks. */
    private static void idleFor(long millis) {
        // Advances the Robolectric main looper's clock and runs every main-thread task that falls
        // due within that time. For example, idleFor(5000) lets tasks posted with delays of up to
        // 5000 ms run before a dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View card(Activity lobby, String name) {
        // Searches the whole decor view for a view tagged with the table's name; null when no such
        // card is shown.
        return lobby.getWindow().getDecorView().findViewWithTag(name);
    }

    private static View waitForCard(final Activity lobby, final String name, long millis) throws Exception {
        // Polls with the caller's limit until the card exists, then looks it up again to return
        // it.
        TestSupport.waitFor(() -> card(lobby, name) != null, millis);
        return card(lobby, name);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int background(View card) {
        // The drawable resource id the card's background was created from, compared with values
        // such as R.drawable.bg_table_normal and bg_table_dark.
        return shadowOf(card.findViewById(R.id.table_background).getBackground()).getCreatedFromResId();
    }

    private static Intent waitForStarted(final Activity activity) throws Exception {
        // getNextStartedActivity removes the intent it returns, so the first non-null result must
        // be kept. The one-element array lets the lambda store it for the caller.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private String string(int id) {
        return app.getString(id);
    }

    private Map<String, String> advertised(String name) {
        // Null when the services manager knows no service of that name; otherwise the service's
        // key/value TXT data.
        ServiceInfo info = app.getServicesManager().getServiceInfo(name);
        return info == null ? null : info.getTextData();
    }

    @Test
    public void tracksWifi() throws Exception {
        MainActivity lobby = openLobby(false);
        View noWifi = lobby.findViewById(R.id.no_wifi_container);
        // Without Wi-Fi the no-Wi-Fi panel is shown and the table container is hidden.
        assertEquals(View.VISIBLE, noWifi.getVisibility());
        assertEquals(View.GONE, lobby.findViewById(R.id.container).getVisibility());
        assertEquals(string(R.string.MESSAGE_NO_WIFI), text(noWifi, R.id.no_wifi_text));
        ((ViewGroup) noWifi).getChildAt(1).performClick();
        // The no-Wi-Fi panel's second child is expected to open the system Wi-Fi settings screen.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(lobby).getNextStartedActivity().getAction());

        // Wi-Fi comes: mDNS starts on wlan and the lobby shows its tables
        TestSupport.setWifi(true);
        // The assertions follow setWifi without any wait, so the switch is expected to take effect
        // before it returns.
        assertTrue(app.hasWifi());
        assertTrue(((DnsReceiver) app.getServicesManager()).isRunning());
        assertEquals(View.GONE, noWifi.getVisibility());
        assertEquals(View.VISIBLE, lobby.findViewById(R.id.container).getVisibility());
        assertEquals(string(R.string.TOAST_WIFI_CONNECTED), ShadowToast.getTextOfLatestToast());

        // Wi-Fi goes: mDNS and the hosted server stop
        app.startServer("Lost table", GameType.Holdem, BettingType.NoLimit, TestSupport.cash(5, 10, 0, 40, 250));
        // A server has to be running here to show that losing Wi-Fi stops it.
        assertTrue(app.getServer().isRunning());
        // Losing Wi-Fi stops both mDNS and the hosted server. getServer() still returns the server
        // afterwards, and turning Wi-Fi back on restarts it without another startServer call.
        TestSupport.setWifi(false);
        assertFalse(((DnsReceiver) app.getServicesManager()).isRunning());
        assertFalse(app.getServer().isRunning());
        assertEquals(View.VISIBLE, noWifi.getVisibility());
        assertEquals(string(R.string.TOAST_WIFI_LOST), ShadowToast.getTextOfLatestToast());

        // and comes back: the server restarts
        TestSupport.setWifi(true);
        assertTrue(app.getServer().isRunning());
    }

    @Test
    public void warnsWhenMdnsDoesNotStartAndHintsAtTheHotspot() throws Exception {
        openLobby(false);
        // a Wi-Fi link comes up, but the phone reports no usable Wi-Fi network: mDNS does not start
        Intent link = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The network info is built as type TYPE_WIFI, subtype 0, available and CONNECTED. It is
        // broadcast directly instead of through TestSupport.setWifi, so the app sees a link come
        // up while setWifi(true) has not been called.
        link.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(link);
        // idle() delivers the broadcast; idleFor(5000) then gives delayed main-thread tasks time
        // to show the connectivity dialog.
        TestSupport.idle();
        idleFor(5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(R.string.DIALOG_CONNECTIVITY_PROBLEM_TITLE), shadowOf(dialog).getTitle());
        // Real Wi-Fi arriving closes the open connectivity warning.
        TestSupport.setWifi(true);
        assertFalse(dialog.isShowing());

        // the hotspot goes on: the hint shows once, until dismissed
        Intent hotspot = new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13);
        // The hotspot state broadcast carries a wifi_state extra. The hint dialog that follows is
        // checked by its title.
        app.sendBroadcast(hotspot);
        TestSupport.idle();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.DIALOG_TETHERING_TITLE), shadowOf(hint).getTitle());
        hint.dismiss();
        TestSupport.idle();
        assertTrue(Settings.instance.wasHintShown(R.string.hint_hotspot));
        // Pausing and resuming the lobby does not show the hint again: the latest dialog is still
        // the one dismissed above.
        screens.get(0).pause().resume();
        assertEquals(hint, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void advertisesAHostedTable() throws Exception {
        // No lobby is opened: Wi-Fi is switched on and initialisation awaited directly, so only
        // the app's own server and advertising are involved.
        TestSupport.setWifi(true);
        waitFor(() -> InitTask.instance.isFinished());
        HostInfo hostInfo = app.startServer("Advertised", GameType.Omaha, BettingType.PotLimit, TestSupport.cash(10, 20, 5, 50, 200));
        // Waits until the service is known and its TXT data is non-empty before reading it.
        waitFor(() -> advertised("Advertised") != null && advertised("Advertised").size() > 0);
        Map<String, String> txt = advertised("Advertised");
        Map<String, String> expected = new HashMap<>();
        // Expected TXT for an Omaha pot-limit table from cash(10, 20, 5, 50, 200). game and
        // betting are both 1, as createsACashGame also asserts for Omaha and PotLimit. minbuyin
        // 1000 and maxbuyin 4000 are the factors 50 and 200 times the big blind 20.
        String[][] pairs = {{"api", "0"}, {"apicompat", "1"}, {"compat", "1"}, {"ads", "true"}, {"premium", "false"},
                {"players", "0"}, {"game", "1"}, {"betting", "1"}, {"sb", "10"}, {"bb", "20"}, {"ante", "5"},
                {"buyin", "2000"}, {"minbuyin", "1000"}, {"maxbuyin", "4000"}, {"tournament", "false"}};
        for (String[] pair : pairs) {
            expected.put(pair[0], pair[1]);
        }
        assertEquals(expected, txt);
        // The advertised port must match the port the server reported when it started.
        assertEquals(hostInfo.getPort(), app.getServicesManager().getServiceInfo("Advertised").getPort());

        // a player comes and goes: the count is published again
        Intent intent = new Intent(app, TableActivity.class).putExtra("hostAddress", hostInfo.getIpAddress())
                .putExtra("hostPort", hostInfo.getPort()).putExtra("hostName", "Advertised");
        // Joins the app's own table as a client, which should raise the advertised player count
        // from 0 to 1.
        openTable(intent);
        waitFor(() -> "1".equals(advertised("Advertised").get("players")));
        // Removing the controller before destroying it keeps tearDown from destroying the same
        // screen twice; the count is then expected to fall back to 0.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        waitFor(() -> "0".equals(advertised("Advertised").get("players")));
    }

    @Test
    public void browsesAndRefreshesTables() throws Exception {
        // The host process may already be running from an earlier test. If not, it is started
        // here, and its card gets the long HOST_WAIT limit.
        startHost();
        final MainActivity lobby = openLobby(true);
        final View card = waitForCard(lobby, REMOTE, HOST_WAIT);
        // The card can appear before the table's data has filled it; waiting for a player count of
        // "0" ensures the fields below are set.
        waitFor(() -> "0".equals(text(card, R.id.table_count_text)));
        assertEquals(View.VISIBLE, card.findViewById(R.id.table_info_layout).getVisibility());
        assertEquals("No Limit Hold'em", text(card, R.id.table_game_name_text));
        // These expectations imply the host process advertises a No Limit Hold'em cash table equal
        // to TestSupport.cash(5, 10, 0, 40, 250).
        assertEquals(TestSupport.cash(5, 10, 0, 40, 250).toString(app.getResources()),
                text(card, R.id.table_blinds_text));
        // The limits are the buy-in factors times the big blind: 40 × 10 = 400 and 250 × 10 =
        // 2500, the same rule as minbuyin and maxbuyin in advertisesAHostedTable.
        assertEquals(Utils.convertAmountToCashString(400) + " - " + Utils.convertAmountToCashString(2500),
                text(card, R.id.table_limits_text));
        assertEquals(R.drawable.bg_table_normal, background(card));

        // refresh: the live table answers and stays
        shadowOf(lobby).clickMenuItem(R.id.action_discover);
        TestSupport.idle();
        assertEquals(string(R.string.TOAST_REFRESH_TABLES), ShadowToast.getTextOfLatestToast());
        // A real sleep gives background network threads time to get answers. idleFor then runs the
        // main-thread updates these answers posted.
        Thread.sleep(3000);
        idleFor(500);
        assertNotNull(card(lobby, REMOTE));

        // its phone leaves without a word: the next refresh drops it, and the screens hear of it
        final List<String> removed = new CopyOnWriteArrayList<>();
        // The callback may run on another thread than the one polling in waitFor, so names go into
        // a CopyOnWriteArrayList.
        app.registerServiceListener(new DnsReceiver.DnsReceiverListener() {
            @Override
            public void serviceAdded(DnsServiceInfo service) { }

            @Override
            public void serviceUpdated(DnsServiceInfo service) { }

            @Override
            public void serviceRemoved(DnsServiceInfo service) {
                removed.add(service.getName());
            }

            @Override
            public void serviceChanged(DnsServiceInfo service) { }
        });
        // Kills the host at once and waits until it is gone before the refresh. Any later test
        // that needs a host gets a new one through startHost's isAlive check.
        host.destroyForcibly().waitFor();
        shadowOf(lobby).clickMenuItem(R.id.action_discover);
        Thread.sleep(3000);
        TestSupport.idle();
        idleFor(500);
        assertNull(card(lobby, REMOTE));
        waitFor(() -> removed.contains(REMOTE));
    }

    @Test
    public void joinsATable() throws Exception {
        startHost();
        final MainActivity lobby = openLobby(true);
        final View card = waitForCard(lobby, REMOTE, HOST_WAIT);
        waitFor(() -> "0".equals(text(card, R.id.table_count_text)));
        // Clicking a compatible card is expected to start TableActivity with the discovered
        // service's address, port and name.
        card.performClick();
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        ServiceInfo info = app.getServicesManager().getServiceInfo(REMOTE);
        assertEquals(TableActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(info.getIpAddress(), intent.getStringExtra("hostAddress"));
        assertEquals(info.getPort(), intent.getIntExtra("hostPort", 0));
        // The default of true means this assertion only passes if the extra was set to false.
        assertFalse(intent.getBooleanExtra("isHost", true));
        assertEquals(REMOTE, intent.getStringExtra("hostName"));

        openTable(intent);
        // Once the table screen has joined, the lobby's card is expected to show one player.
        waitFor(() -> "1".equals(text(card, R.id.table_count_text)));
    }

    @Test
    public void sendsToTheStoreForAnIncompatibleTable() throws Exception {
        MainActivity lobby = openLobby(true);
        // a table of a newer app version: its data as such a host sends it
        Map<String, String> txt = new HashMap<>();
        // An api value one above this app's own API_VERSION is what makes the table incompatible.
        String[][] pairs = {{"api", "" + (app.getResources().getInteger(R.integer.API_VERSION) + 1)}, {"players", "0"},
                {"game", "0"}, {"betting", "0"}, {"sb", "5"}, {"bb", "10"}, {"ante", "0"}, {"buyin", "1000"},
                {"minbuyin", "400"}, {"maxbuyin", "2500"}, {"tournament", "false"}};
        for (String[] pair : pairs) {
            txt.put(pair[0], pair[1]);
        }
        // Registered in this process under port 1, so the lobby shows it like any table it finds,
        // with no host process involved.
        app.getServicesManager().registerService("Newer table", 1, txt);
        final View card = waitForCard(lobby, "Newer table", WAIT);
        waitFor(() -> string(R.string.MESSAGE_INCOMPATIBLE_TABLE).equals(text(card, R.id.table_incompatible_text)));
        assertEquals(R.drawable.bg_table_dark, background(card));
        card.performClick();
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Clicking an incompatible card is expected to open this package's page in the store app.
        assertEquals("market://details?id=" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void refusesAFreeSitAndGoPastTheLimit() throws Exception {
        MainActivity lobby = openLobby(true);
        // SitAndGoInfo(1500, 300) is expected to show as a starting stack of 1500 and an interval
        // of getIntervalString(300).
        app.startServer("Free tournament", GameType.Holdem, BettingType.NoLimit, new SitAndGoInfo(1500, 300));
        final View card = waitForCard(lobby, "Free tournament", WAIT);
        waitFor(() -> "1500".equals(text(card, R.id.table_stack_text)));
        assertEquals(Utils.getIntervalString(300), text(card, R.id.table_interval_text));

        // Uses up the free sit-and-go allowance with LIMIT_SNG uses of the guard. The card should
        // then turn dark and show the over-limit message after idle().
        for (int i = 0; i < GameConstants.LIMIT_SNG; ++i) {
            PremiumOptionsController.instance.premiumUsed(R.string.guard_sng);
        }
        TestSupport.idle();
        assertEquals(string(R.string.MESSAGE_NEW_SIT_AND_GO_OVER_LIMIT_JOIN), text(card, R.id.table_incompatible_text));
        assertEquals(R.drawable.bg_table_dark, background(card));
        card.performClick();
        Intent store = shadowOf(lobby).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("feature_sng", store.getStringExtra("feature"));
        // Null proves the click started only the store screen and no table screen.
        assertNull(shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void autoConnectsToTheOnlyTable() throws Exception {
        startHost();
        // Overrides the setUp default for this test only.
        Settings.instance.set(R.string.pref_auto_connect, true);
        MainActivity lobby = openLobby(true);
        waitForCard(lobby, REMOTE, HOST_WAIT);
        // Auto-connect follows discovery on its own, so the started intent is polled for instead
        // of read once.
        Intent intent = waitForStarted(lobby);
        ServiceInfo info = app.getServicesManager().getServiceInfo(REMOTE);
        assertEquals(TableActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(info.getPort(), intent.getIntExtra("hostPort", 0));
        assertEquals(REMOTE, intent.getStringExtra("hostName"));
    }

    /** The create screen's rows, in order: name, blinds, buy-in, game, betting (separators between). */
    private static View row(CreateGameActivity create, int index) {
        // Rows sit at even child indices with separators between them: index 2, buy-in, is child
        // 4.
        return ((ViewGroup) create.findViewById(R.id.params_container)).getChildAt(2 * index);
    }

    private static void pick(AlertDialog dialog, int id, int index) {
        NumberPicker picker = (NumberPicker) dialog.findViewById(id);
        int old = picker.getValue();
        // setValue does not call the change listener, so the listener is called by hand with the
        // old and new values, as a user's change would.
        picker.setValue(index);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, index);
    }

    private CreateGameActivity openCreate(MainActivity lobby) throws Exception {
        View card = waitForCard(lobby, string(R.string.MESSAGE_NEW_CASH_GAME), WAIT);
        card.performClick();
        // The lobby starts the create screen for a result. Robolectric records that start in both
        // lists, so the next line can still read the intent and open the screen.
        assertEquals(17, shadowOf(lobby).getNextStartedActivityForResult().requestCode);
        CreateGameActivity create = open(CreateGameActivity.class, shadowOf(lobby).getNextStartedActivity());
        create.onCreateOptionsMenu(new RoboMenu(create)); // as the action bar does
        return create;
    }

    private static Menu menu(CreateGameActivity create) throws Exception {
        // Reads CreateGameActivity's private mMenu by reflection. openCreate's call to
        // onCreateOptionsMenu is what gives the screen a menu to read.
        Field menu = CreateGameActivity.class.getDeclaredField("mMenu");
        menu.setAccessible(true);
        return (Menu) menu.get(create);
    }

    private static void setName(CreateGameActivity create, String name) {
        // The name is typed into the dialog and the dialog dismissed without pressing a button.
        // The tests rely on dismissal alone to apply the name.
        row(create, 0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.param_dialog_item_text)).setText(name);
        dialog.dismiss();
    }

    @Test
    public void createsACashGame() throws Exception {
        MainActivity lobby = openLobby(true);
        CreateGameActivity create = openCreate(lobby);
        setName(create, "Friday game");
        ((SeekBar) row(create, 1).findViewById(R.id.item_param_slider)).setProgress(1);
        // Opens the blinds dialog for the stake chosen with the slider progress just set.
        row(create, 1).findViewById(R.id.item_param_button).performClick();
        AlertDialog blinds = ShadowAlertDialog.getLatestAlertDialog();
        // Picker index 3 gives bb = range.min + 3 × range.step, and ante index 1 gives
        // anteRange.min + anteRange.step, as asserted below.
        pick(blinds, R.id.bbPicker, 3);
        pick(blinds, R.id.antePicker, 1);
        blinds.dismiss();
        ((SeekBar) row(create, 2).findViewById(R.id.item_param_min_slider)).setProgress(10);
        ((SeekBar) row(create, 2).findViewById(R.id.item_param_max_slider)).setProgress(50);
        row(create, 3).performClick();
        // Item 1 in the game chooser is Omaha and item 1 in the betting chooser is PotLimit, as
        // the result extras show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        row(create, 4).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(menu(create).findItem(R.id.action_create).isEnabled());
        shadowOf(create).clickMenuItem(R.id.action_create);
        assertTrue(create.isFinishing());

        // Blinds slider progress 1 selects STAKES[1].
        Stakes stakes = GameConstants.STAKES[1];
        long bb = stakes.range.min + 3 * stakes.range.step;
        Intent result = shadowOf(create).getResultIntent();
        assertEquals("Friday game", result.getStringExtra("tableName"));
        assertEquals(GameType.Omaha, result.getSerializableExtra("gameType"));
        assertEquals(BettingType.PotLimit, result.getSerializableExtra("bettingType"));
        // The small blind is the stake's own small blind, capped at the chosen big blind.
        assertEquals(Math.min(stakes.blinds.sb, bb), result.getLongExtra("sb", 0));
        assertEquals(bb, result.getLongExtra("bb", 0));
        assertEquals(stakes.anteRange.min + stakes.anteRange.step, result.getLongExtra("ante", 0));
        // Min slider progress 10 is added to MIN_MIN_BUY_IN, and max slider progress 50 is added
        // to DEFAULT_BUY_IN.
        assertEquals(GameConstants.MIN_MIN_BUY_IN + 10, result.getIntExtra("minBuyIn", 0));
        assertEquals(GameConstants.DEFAULT_BUY_IN + 50, result.getIntExtra("maxBuyIn", 0));

        // back in the lobby: the server starts, advertises the game, and the host's table opens
        shadowOf(lobby).receiveResult(new Intent(lobby, CreateGameActivity.class), Activity.RESULT_OK, result);
        // The lobby starts the server and the host's table screen after it gets the result, so the
        // started intent is polled for.
        Intent intent = waitForStarted(lobby);
        assertEquals(TableActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isHost", false));
        assertEquals("Friday game", intent.getStringExtra("hostName"));
        waitFor(() -> advertised("Friday game") != null && advertised("Friday game").size() > 0);
        Map<String, String> txt = advertised("Friday game");
        assertEquals("1", txt.get("game"));
        assertEquals("1", txt.get("betting"));
        assertEquals("" + bb, txt.get("bb"));
        assertEquals("" + result.getLongExtra("ante", 0), txt.get("ante"));
        // The advertised minbuyin is in chips: big blind × (MIN_MIN_BUY_IN + 10), the same
        // factor-times-big-blind rule seen in advertisesAHostedTable.
        assertEquals("" + bb * (GameConstants.MIN_MIN_BUY_IN + 10), txt.get("minbuyin"));
        openTable(intent);
    }

    @Test
    public void createsACashGameWithoutTheAnteTurnedOff() throws Exception {
        CreateGameActivity create = openCreate(openLobby(true));
        row(create, 1).findViewById(R.id.item_param_button).performClick();
        AlertDialog blinds = ShadowAlertDialog.getLatestAlertDialog();
        // Ante picker index 0 is the no-ante choice.
        pick(blinds, R.id.antePicker, 0);
        blinds.dismiss();
        // another stake resets the blinds to its own, whose ante stays off
        ((SeekBar) row(create, 1).findViewById(R.id.item_param_slider)).setProgress(3);
        // Moving the slider to stake 3 resets the blinds row to that stake's own small and big
        // blinds.
        Stakes stakes = GameConstants.STAKES[3];
        assertEquals(create.getString(R.string.DIALOG_CREATE_GAME_MESSAGE_BLINDS_AMOUNT, Utils.convertAmountToCashString(stakes.blinds.sb),
                Utils.convertAmountToCashString(stakes.blinds.bb)), text(row(create, 1), R.id.item_param_text));
        shadowOf(create).clickMenuItem(R.id.action_create);
        // The default of -1 tells a missing extra apart from an ante of 0.
        assertEquals(0, shadowOf(create).getResultIntent().getLongExtra("ante", -1));
    }

    @Test
    public void turnedScreensLeaveNoWifiListenerBehind() throws Exception {
        // The set is read once and compared after recreation, so its size is expected to reflect
        // listeners added and removed later.
        Set<?> listeners = (Set<?>) TableDriver.field(app, "mListeners");
        openCreate(openLobby(true));
        int open = listeners.size();
        // the phone turns: the lobby and the create screen are made anew
        for (ActivityController<? extends Activity> screen : screens) {
            // recreate() destroys each screen and builds it again, as a rotation does. The
            // listener count must end equal, so destroyed instances have to remove what they
            // added.
            screen.recreate();
        }
        assertEquals(open, listeners.size());
    }

    @Test
    public void createNeedsANameOmahaWithinItsLimitAndWifi() throws Exception {
        // The Omaha allowance is used up before the lobby opens, so the create screen starts past
        // the limit.
        for (int i = 0; i < GameConstants.LIMIT_OMAHA; ++i) {
            PremiumOptionsController.instance.premiumUsed(R.string.guard_omaha);
        }
        MainActivity lobby = openLobby(true);
        CreateGameActivity create = openCreate(lobby);
        // A name of only spaces keeps the create action disabled.
        setName(create, "   ");
        assertFalse(menu(create).findItem(R.id.action_create).isEnabled());

        row(create, 3).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing Omaha past its limit shows the premium dialog, and the game row stays Hold'em.
        shadowOf(chooser).clickOnItem(1);
        AlertDialog guard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.DIALOG_PREMIUM_TITLE), shadowOf(guard).getTitle());
        assertEquals("Hold'em", text(row(create, 3), R.id.item_param_text));

        // without Wi-Fi no game can be hosted: the screen closes
        TestSupport.setWifi(false);
        // Losing Wi-Fi finishes the create screen.
        assertTrue(create.isFinishing());
    }

    @Test
    public void announcesNewFeaturesOnce() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // setPackage limits the broadcast to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        TestSupport.idle();
        // Each of the two announcements is read by the id the app posts it under.
        Notification sng = shadowOf(notifications).getNotification(2000);
        assertEquals("Sit & Go Tournaments", shadowOf(sng).getContentTitle());
        assertEquals("Omaha Hold'em", shadowOf(shadowOf(notifications).getNotification(2001)).getContentTitle());
        notifications.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        TestSupport.idle();
        // A second package-replaced broadcast posts nothing, so each announcement appears once.
        assertEquals(0, shadowOf(notifications).size());

        // without Wi-Fi, so that no table found meanwhile takes the pager elsewhere
        sng.contentIntent.send();
        // The lobby is opened from the intent the notification started; its pager should then be
        // on page 1.
        MainActivity lobby = open(MainActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals(1, pager(lobby.findViewById(R.id.slide_menu_container)).getCurrentItem());
    }

    @Test
    public void stopsListeningWhenClosed() throws Exception {
        // Counted before the lobby opens, so listeners the app or earlier tests registered are
        // left out of the comparison.
        int before = listeners();
        // Built directly instead of through open(), so tearDown does not destroy it a second time.
        ActivityController<MainActivity> lobby = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> InitTask.instance.isFinished());
        lobby.pause().stop().destroy();
        assertEquals(before, listeners());
    }

    /** The listeners on the tables found, the premium guards and the usages. */
    private int listeners() throws Exception {
        // Adds up three listener sets. Equal totals before and after show only that the sum is
        // unchanged, not each set on its own.
        return ((Set<?>) TableDriver.field(app.getServicesManager(), "mEventListeners")).size()
                + ((Set<?>) TableDriver.field(PremiumOptionsController.instance, "mListeners")).size()
                + ((Set<?>) TableDriver.field(UsagesController.instance, "mListeners")).size();
    }

    private static ViewPager pager(View view) {
        // Depth-first search that returns the first ViewPager found. It returns null for a leaf
        // that is not a ViewPager, or for a tree without one.
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        // The instanceof check in the loop condition skips the loop for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); ++i) {
            ViewPager pager = pager(((ViewGroup) view).getChildAt(i));
            if (pager != null) {
                return pager;
            }
        }
        return null;
    }
}
