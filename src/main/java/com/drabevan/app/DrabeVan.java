/*
 * Sets up the process at startup: it applies the saved UI language, records landscape-normalized
 * screen size and text dimensions, builds the mDNS service manager, and wires purchase state and
 * connectivity broadcasts. It then tracks whether Wi-Fi is usable and whether a hotspot is active.
 * Wi-Fi becomes usable only after mDNS discovery restarts successfully, and the change is fanned
 * out to registered WifiStateListeners. At most one PokerServer is held at a time. Its start
 * events are turned into an mDNS registration whose text record is refreshed when the client count
 * or purchase state changes. Most shared state is guarded by the instance's monitor, and
 * closeServer also takes the services manager's monitor first.
 */
package com.drabevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.view.Display;
import android.view.WindowManager;

import com.drabevan.app.controllers.AdsController;
import com.drabevan.app.controllers.PlayStoreController;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.controllers.UsagesController;
import com.drabevan.app.mdns.DnsReceiver;
import com.drabevan.app.mdns.DnsRegisteredService;
import com.drabevan.app.mdns.DnsServiceInfo;
import com.drabevan.app.models.PlayStoreModel;
import com.drabevan.app.models.UpdatableModel;
import com.drabevan.app.network.HostInfo;
import com.drabevan.app.network.PokerServer;
import com.drabevan.app.scheduling.SingleThreadExecutor;
import com.drabevan.app.scheduling.ThreadPoolExecutor;
import com.drabevan.app.services.IServicesManager;
import com.drabevan.app.state.CashGameState;
import com.drabevan.app.state.SitAndGoState;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.CashGameInfo;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.SitAndGoInfo;
import com.drabevan.app.util.ActivityLifecycleHandler;
import com.drabevan.app.util.Constants;
import com.drabevan.app.util.InitTask;
import com.drabevan.app.util.Settings;
import com.drabevan.app.util.TimingLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import junit.framework.Assert;

public class DrabeVan extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One listener instance is shared by the broadcast receiver and by the startup call in
     * onCreate. The pending connectivity check lives on this instance, so both paths see the same
     * scheduled check.
     */
    private ConnectionStateReceiver.Listener mConnectionStateListener = new ConnectionStateListener();

    /**
     * Bound to the main looper in onCreate, so the delayed mobile-data check posted here runs on
     * the main thread.
     */
    private Handler mHandler;
    /**
     * Set true only after onConnectedToWifi has restarted mDNS discovery successfully, and set
     * false by onDisconnectedFromWifi. It is read and written under the instance lock.
     */
    protected boolean mHasWifi;
    private boolean mTethering;
    /**
     * Guarded by the instance lock: registration and every fan-out loop over both sets are
     * synchronized on this object.
     */
    protected HashSet<WifiStateListener> mListeners = new HashSet<WifiStateListener>();
    protected HashSet<DnsReceiver.DnsReceiverListener> mServiceListeners = new HashSet<DnsReceiver.DnsReceiverListener>();

    private IServicesManager mServicesManager;
    /**
     * Null until a start succeeds, and null again after closeServer or a failed start. stopServer
     * leaves it set so that restartServer can reuse the same server.
     */
    protected PokerServer mServer;

    protected PokerServer.Listener mServerListener = new PokerServerListener();

    private PlayStoreController mPlayStoreController;

    private PlayStoreModel mPlayStoreModel;

    public PlayStoreController getPlayStoreController() {
        return mPlayStoreController;
    }

    public PlayStoreModel getPlayStoreModel() {
        return mPlayStoreModel;
    }

    public boolean isTethering() {
        return mTethering;
    }

    /**
     * Gives each resumed activity a chance to show the tethering hint while tethering is on and
     * the hint has not yet been recorded.
     */
    public void onActivityResumed(Activity activity) {
        showTetheringHint(activity);
    }

    /**
     * Exits unless there is an activity, tethering is on and the hotspot hint has not been
     * recorded. The hint is recorded only in the dismiss listener, so a dialog that is never
     * dismissed leaves it eligible to show again.
     */
    private void showTetheringHint(Activity activity) {

        if (activity == null)
            return;

        if (!isTethering())
            return;

        if (Settings.instance.wasHintShown(R.string.hint_hotspot))
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.DIALOG_TETHERING_TITLE)
                .setMessage(R.string.DIALOG_TETHERING_MESSAGE)
                .setNeutralButton(R.string.got_it, null);

        // The builder is prepared on the caller's thread, while create and show run on the
        // activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = builder.create();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                            Settings.instance.markHintShown(R.string.hint_hotspot);
                    }
                });

                dialog.show();
            }
        });
    }

    public synchronized boolean hasWifi() {
        return mHasWifi;
    }

    /**
     * Listeners are notified while the instance lock is held, so each one sees the value just
     * stored. An interstitial ad is requested only on the transition call with true.
     */
    protected synchronized void setHasWifi(boolean value) {
        mHasWifi = value;

        Utils.logWarning("DrabeVan.setHasWifi(" + value + ")");

        if (mHasWifi)
        {
            AdsController ads = AdsController.instance;
            if (ads != null)
                ads.requestInterstitialAd();
        }

        for (WifiStateListener l : mListeners)
            l.onUpdated();
    }

    /**
     * Both message fan-outs synchronize on this object, which is the same lock held by
     * CheckForConnectivity and the connection callbacks that call them.
     */
    protected synchronized void onShowDisableMobileDataMessage() {
        for (WifiStateListener l : mListeners)
            l.showDisableMobileDataMessage();
    }

    protected synchronized void onHideDisableMobileDataMessage() {
        for (WifiStateListener l : mListeners)
            l.hideDisableMobileDataMessage();
    }

    public synchronized void registerWifiStateListener(WifiStateListener listener) {
        mListeners.add(listener);
    }

    public synchronized void unregisterWifiStateListener(WifiStateListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void registerServiceListener(DnsReceiver.DnsReceiverListener listener) {
        mServiceListeners.add(listener);
    }

    public synchronized void unregisterServiceListener(DnsReceiver.DnsReceiverListener listener) {
        mServiceListeners.remove(listener);
    }

    public IServicesManager getServicesManager() {
        return mServicesManager;
    }

    /**
     * True whenever a server object is held, including one stopped by stopServer but not yet
     * closed.
     */
    public boolean isServerRunning()
    {
        return mServer != null;
    }

    public PokerServer getServer() {
        return mServer;
    }

    /**
     * Receives events from the DnsReceiver built in onCreate and re-posts each one to
     * SingleThreadExecutor.instance, so listener code does not run on the mDNS caller's thread.
     * Each fan-out holds the instance lock, which register and unregister also take, so the set is
     * not changed by another thread mid-loop.
     */
    private class DnsListener implements DnsReceiver.DnsReceiverListener {

        @Override
        public void serviceAdded(final DnsServiceInfo service) {
            SingleThreadExecutor.instance.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (DrabeVan.this) {
                        for (DnsReceiver.DnsReceiverListener l : mServiceListeners)
                            l.serviceAdded(service);
                    }
                }
            });
        }

        @Override
        public void serviceRemoved(final DnsServiceInfo service) {
            SingleThreadExecutor.instance.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (DrabeVan.this) {
                        for (DnsReceiver.DnsReceiverListener l : mServiceListeners)
                            l.serviceRemoved(service);
                    }
                }
            });
        }

        @Override
        public void serviceUpdated(final DnsServiceInfo service) {
            SingleThreadExecutor.instance.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (DrabeVan.this) {
                        for (DnsReceiver.DnsReceiverListener l : mServiceListeners)
                            l.serviceUpdated(service);
                    }
                }
            });
        }

        @Override
        public void serviceChanged(final DnsServiceInfo service) {
            SingleThreadExecutor.instance.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (DrabeVan.this) {
                        for (DnsReceiver.DnsReceiverListener l : mServiceListeners)
                            l.serviceChanged(service);
                    }
                }
            });
        }
    }

    /**
     * Examples: "pt-rBR" splits on the regex into "pt" and "BR", giving Locale("pt","BR"). "en-US"
     * gives Locale("en","US"). "de" has no dash and becomes Locale("de"). A dashed code whose
     * split yields fewer than two parts falls back to using the whole string as the language.
     */
    private static Locale createLocale(String code) {
        String[] split;
        Locale locale;
        // accepts both "ll-rCC" (resource style) and "ll-CC"
        if (code.contains("-r") || code.contains("-")) {
            split = code.split("\\-(r)?");
            if (split.length >= 2) {
                locale = new Locale(split[0], split[1]);
            } else {
                locale = new Locale(code);
            }
        } else {
            locale = new Locale(code);
        }
        return locale;
    }

    /**
     * Filled in onCreate with the language part of each languageAlias entry; for example, "pt-rBR"
     * adds "pt". Entries are appended without de-duplication.
     */
    public static ArrayList<String> SUPPORTED_LANGUAGES = new ArrayList<>();

    /**
     * Changes both the process default locale and the application's resource configuration. The
     * current configuration is copied, so only the locale differs.
     */
    private static void setLocale(ContextWrapper context, Locale locale) {
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Returns true when no language is stored, which is the preference default. In that case the
     * locale is left untouched and the caller decides whether to restore the system locale.
     */
    private static boolean updateLocale(ContextWrapper context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String language = prefs.getString(context.getString(R.string.pref_locale), "");
        boolean useSystem = false;
        if (!"".equals(language)) {
            setLocale(context, createLocale(language));
        } else {
            useSystem = true;
        }
        return useSystem;
    }

    /**
     * Captured in onCreate before any override is applied, and refreshed on every configuration
     * change. It is used to undo a user choice when the language preference is cleared.
     */
    Locale mSystemLocale;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the locale key matters here. updateLocale applies a chosen language; when the
        // preference was cleared it returns true, so the saved system locale is put back.
        if (key != null && key.equals(getString(R.string.pref_locale)) && updateLocale(this)) {
            setLocale(this, mSystemLocale);
        }
    }

    @Override
    public void onCreate()
    {
        Utils.logMessage("DrabeVan.onCreate()");

        // Read before updateLocale can replace the default; otherwise the user's override would be
        // remembered as the system locale.
        mSystemLocale = Locale.getDefault();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        updateLocale(this);

        String[] languageAliases = getResources().getStringArray(R.array.languageAlias);

        for (String language : languageAliases) {
            Locale loc = createLocale(language);
            SUPPORTED_LANGUAGES.add(loc.getLanguage());
        }

        super.onCreate();

        TimingLogger timings = new TimingLogger("TIMING");

        mHandler = new Handler(getMainLooper());

        timings.split("handler");

        NativeLib.load();

        timings.split("NativeLib");

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        Utils.logWarning("Screen size: " + size);

        // Normalized to landscape regardless of the current orientation: a 1080x1920 display
        // yields SCREEN_DIMENSIONS of 1920 wide by 1080 high.
        int height = Math.min(size.x, size.y);
        int width  = Math.max(size.x, size.y);

        Utils.SCREEN_DIMENSIONS = new Point(width, height);

        Resources res = getResources();
        // Each dimension is read once into static Constants, in pixels for the current density.
        // getDimension keeps fractions, getDimensionPixelOffset truncates, and
        // getDimensionPixelSize rounds and never yields zero for a nonzero size.
        Constants.POT_FONT_TEXT_SIZE = res.getDimension(R.dimen.pot_font_text_size);
        Constants.PLAYER_NAME_TEXT_SIZE = res.getDimension(R.dimen.player_name_text_size);
        Constants.PLAYER_STACK_TEXT_SIZE = res.getDimension(R.dimen.player_stack_text_size);
        Constants.BET_AMOUNT_TEXT_SIZE = res.getDimension(R.dimen.bet_amount_text_size);
        Constants.POT_AMOUNT_TEXT_SIZE = res.getDimension(R.dimen.pot_amount_text_size);
        Constants.POT_WIDTH = getResources().getDimension(R.dimen.pot_width);
        Constants.POT_MARGIN = getResources().getDimension(R.dimen.pot_margin);
        Constants.BOARD_CARD_BOX_MARGIN = getResources().getDimensionPixelOffset(R.dimen.card_box_margin);
        Constants.HISTORY_CARD_HEIGHT = getResources().getDimensionPixelSize(R.dimen.history_card_height);

        String androidID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);

        Utils.logWarning("android id: " + androidID);
        Utils.ANDROID_ID = androidID;

        timings.split("screen and dimensions");

        try
        {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // The service type resource gets "local." appended to form the browsed domain. Any
            // exception here is logged and leaves mServicesManager null.
            mServicesManager = new DnsReceiver(wifiManager,
                                               res.getString(R.string.SERVICE_TYPE) + "local.",
                                               new DnsListener());
        }
        catch (Exception e)
        {
            Utils.logException("Error during mdns create", e);
        }

        timings.split("mdns");

        // Settings.instance is used by showTetheringHint, which onHotspotActivated can reach
        // further down in onCreate. Settings must therefore be created before the Wi-Fi state
        // block.
        Settings.create(this);

        timings.split("settings");

        mPlayStoreModel = new PlayStoreModel();

        mPlayStoreController = new PlayStoreController(this, mPlayStoreModel);

        // On each purchase-state change, a held server gets the new ads flag at once. The mDNS
        // text record refresh is pushed to the thread pool and runs only while a server is held.
        mPlayStoreModel.addListener(new UpdatableModel.Listener() {
            @Override
            public void onUpdated() {
                if (mServer != null)
                    mServer.setHasAds(mPlayStoreModel.hasAds());

                ThreadPoolExecutor.instance.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (isServerRunning())
                            updateService();
                    }
                });
            }
        });

        timings.split("play store controller");

        PremiumOptionsController.create(this, mPlayStoreModel);
        UsagesController.create(this);

        timings.split("premium controller");

        // One receiver instance is registered for three separate actions, so its listener sees
        // connectivity, hotspot and Wi-Fi state changes alike.
        ConnectionStateReceiver receiver = new ConnectionStateReceiver(mConnectionStateListener);
        registerReceiver(receiver, new IntentFilter(ConnectionStateReceiver.CONNECTIVITY_ACTION));
        registerReceiver(receiver, new IntentFilter(ConnectionStateReceiver.WIFI_AP_ACTION));
        registerReceiver(receiver, new IntentFilter(ConnectionStateReceiver.WIFI_STATE_ACTION));

        // The current state is read once, handed to the receiver, and used below to drive the
        // listener directly. This lets the Wi-Fi flag and mDNS be set up during startup.
        boolean connectedToWifi = Utils.hasWifi(this);
        boolean isTethering = Utils.isTethering(this);

        receiver.setHasWifi(connectedToWifi);
        receiver.setIsTethering(isTethering);

        // The flavor prefix test is always false for the "store" flavor, so the initial connected
        // path runs only for real Wi-Fi or tethering.
        if (connectedToWifi || isTethering || BuildConfig.FLAVOR.startsWith("emulator"))
        {
            // onConnectedToWifi blocks this main-thread call until the mDNS restart task finishes.
            // That can take up to three attempts with two-second pauses between them.
            mConnectionStateListener.onConnectedToWifi();
            if (isTethering)
                mConnectionStateListener.onHotspotActivated();
        }

        timings.split("wifi state");

        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());

        timings.end();

        // Further initialization runs on the thread pool, after all the synchronous setup above
        // has completed.
        ThreadPoolExecutor.instance.submit(InitTask.create(this));
    }

    @Override
    public void onTerminate()
    {
        Utils.logMessage("DrabeVan.onTerminate()");
        super.onTerminate();
    }

    @Override
    public void onLowMemory()
    {
        Utils.logMessage("DrabeVan.onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Utils.logMessage("DrabeVan.onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        // Records the new system locale, then re-applies any saved language. A stored user choice
        // therefore stays in effect after the configuration change.
        mSystemLocale = newConfig.locale;
        updateLocale(this);
    }

    private class ConnectionStateListener implements ConnectionStateReceiver.Listener
    {
        /**
         * Holds the pending delayed check, or null. Callers set and clear it under the DrabeVan
         * lock. It is not cleared when the check fires, so a later removeConnectivityCheck still
         * hides the message that check showed.
         */
        CheckForConnectivity mPendingCheckForConnectivity;

        @Override
        public void onHotspotActivated() {
            synchronized (DrabeVan.this) {
                mTethering = true;
            }

            // Called outside the lock. showTetheringHint returns early when there is no current
            // activity.
            showTetheringHint(ActivityLifecycleHandler.getCurrentActivity());
        }

        @Override
        public void onHotspotDeactivated() {
            synchronized (DrabeVan.this) {
                mTethering = false;
            }
        }

        /**
         * Replaces any earlier pending check, so repeated calls restart the 5000 ms window rather
         * than stacking callbacks.
         */
        private void checkForConnectivity() {
            Utils.logWarning("checkForConnectivity()");
            removeConnectivityCheck();
            mHandler.postDelayed(mPendingCheckForConnectivity = new CheckForConnectivity(), 5000L);
        }

        /**
         * Cancelling and hiding happen together, and only when a check object is held.
         */
        private void removeConnectivityCheck()
        {
            Utils.logWarning("removeConnectivityCheck()");
            if (mPendingCheckForConnectivity != null)
            {
                mHandler.removeCallbacks(mPendingCheckForConnectivity);
                mPendingCheckForConnectivity = null;
                onHideDisableMobileDataMessage();
            }
        }

        @Override
        public void onConnectedToWifiNetwork() {
            synchronized (DrabeVan.this) {
                if (!mHasWifi)
                    checkForConnectivity();
            }
        }

        @Override
        public void onDisconnectedFromWifiNetwork() {
            synchronized (DrabeVan.this) {
                removeConnectivityCheck();
            }
        }

        @Override
        public void onDisconnectedFromWifi() {
            // Stops rather than closes the server, so onConnectedToWifi can restart the same
            // server object when Wi-Fi returns.
            synchronized (DrabeVan.this) {
                if(mHasWifi)
                {
                    setHasWifi(false);
                    mServicesManager.stop();
                    stopServer();
                }

                // getAllNetworks needs API 21. If any Wi-Fi network still reports connected, the
                // delayed check is scheduled so the message appears unless mHasWifi turns true in
                // time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

                    for(Network network : conn.getAllNetworks())
                    {
                        NetworkInfo info = conn.getNetworkInfo(network);

                        if (info != null &&
                            info.getType() == ConnectivityManager.TYPE_WIFI &&
                            info.isConnected())
                        {
                            checkForConnectivity();
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onConnectedToWifi() {
            synchronized (DrabeVan.this) {
                if(!mHasWifi)
                {
                    removeConnectivityCheck();

                    // A local holder for the task's outcome, because the anonymous Runnable cannot
                    // assign a captured local. future.get() makes the task's write visible to this
                    // thread.
                    class Result { boolean mHasSucceeded;
                        public boolean hasSucceeded() { return mHasSucceeded; }
                        public void setHasSucceeded(boolean hasSucceeded) {
                            mHasSucceeded = hasSucceeded;
                        }
                    }
                    final Result result = new Result();

                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // Trace: success on the first try breaks with retry at 3; each failure
                            // decrements it, and three failures end the loop at 0. retry > 0
                            // therefore means success. The tethering state selects the ipV6
                            // argument.
                            int retry = 3;
                            while(retry > 0)
                            {
                                try
                                {
                                    boolean ipV6 = Utils.isTethering(DrabeVan.this);
                                    mServicesManager.initialize(ipV6);
                                    mServicesManager.startDiscovery();
                                    break;
                                }
                                catch(Exception e)
                                {
                                    Utils.logException("Error during restarting mdns", e);
                                    --retry;
                                    try
                                    {
                                        // An interruption during the pause is swallowed, and the
                                        // next attempt proceeds.
                                        Thread.sleep(2000);
                                    }
                                    catch(InterruptedException e2)
                                    {

                                    }
                                }
                            }

                            if (retry > 0)
                                result.setHasSucceeded(true);
                        }
                    };

                    // wait for the mdns restart to finish before deciding on the wifi state
                    Future<?> future = ThreadPoolExecutor.instance.submit(task);

                    try {
                        // This blocks while holding the DrabeVan lock. The task must not need
                        // that lock itself, or this call would never return.
                        future.get();
                    } catch (Exception e) {
                        Utils.logException("Error during restarting wifi connectivity", e);
                    }

                    // restartServer runs before setHasWifi(true), so listeners told about Wi-Fi
                    // see the server already restarted. It returns null and does nothing when no
                    // server is held.
                    if (result.hasSucceeded())
                    {
                        restartServer();
                        setHasWifi(true);
                    }
                    else
                    {
                        Utils.logWarning("Could not restart mdns!");
                        onShowDisableMobileDataMessage();
                    }
                }
            }
        }

        /**
         * Runs on the main thread 5 seconds after scheduling and re-checks mHasWifi under the
         * lock. A successful onConnectedToWifi in the meantime suppresses the message.
         */
        class CheckForConnectivity implements Runnable
        {
            @Override
            public void run() {
                synchronized (DrabeVan.this) {
                    if (!mHasWifi) {
                        Utils.logWarning("DISABLE MOBILE DATA!");
                        onShowDisableMobileDataMessage();
                    }
                }
            }
        }
    }

    /**
     * Each public overload returns null while any server is held, even a stopped one, so
     * closeServer has to run before a new game can start.
     */
    public synchronized HostInfo startServer(CashGameState gameState)
    {
        Utils.logMessage("DrabeVan.startServer(GameState)");

        if (mServer != null)
            return null;

        PokerServer server = new PokerServer(mServerListener, gameState);

        return startServer(server);
    }

    public synchronized HostInfo startServer(SitAndGoState gameState)
    {
        Utils.logMessage("DrabeVan.startServer(GameState)");

        if (mServer != null)
            return null;

        PokerServer server = new PokerServer(mServerListener, gameState);

        return startServer(server);
    }

    public synchronized HostInfo startServer(String gameName, GameType gameType, BettingType betType, CashGameInfo gameInfo)
    {
        Utils.logMessage("DrabeVan.startServer()");

        if (mServer != null)
            return null;

        PokerServer server = new PokerServer(mServerListener, gameName, gameType, betType, gameInfo);

        return startServer(server);
    }

    public synchronized HostInfo startServer(String gameName, GameType gameType, BettingType betType, SitAndGoInfo gameInfo)
    {
        Utils.logMessage("DrabeVan.startServer()");

        if (mServer != null)
            return null;

        PokerServer server = new PokerServer(mServerListener, gameName, gameType, betType, gameInfo);

        return startServer(server);
    }

    /**
     * mServer is assigned before start. If start, setHasAds or getHostInfo throws, mServer is
     * reset to null, so a failed start leaves no server held and the caller gets null.
     */
    private synchronized HostInfo startServer(PokerServer server)
    {
        Assert.assertNull(mServer);
        Assert.assertNotNull(server);

        HostInfo info = null;

        try
        {
            mServer = server;
            mServer.start();
            mServer.setHasAds(mPlayStoreModel.hasAds());
            info = mServer.getHostInfo();
        }
        catch (Exception e)
        {
            Utils.logException("Could not start server: ", e);
            mServer = null;
        }

        return info;
    }

    /**
     * Restarts the held server object after stopServer and re-applies the ads flag. On failure the
     * error is logged, null is returned and the server stays held.
     */
    public synchronized HostInfo restartServer()
    {
        Utils.logMessage("DrabeVan.restartServer()");

        HostInfo info = null;

        if (mServer != null)
        {
            try
            {
                mServer.start();
                mServer.setHasAds(mPlayStoreModel.hasAds());
                info = mServer.getHostInfo();
            }
            catch(Exception e)
            {
                Utils.logException("Could not restart server: ", e);
            }
        }

        return info;
    }

    public synchronized void stopServer()
    {
        Utils.logMessage("DrabeVan.stopServer()");

        if (mServer != null)
            mServer.stop();
    }

    /**
     * Takes the services manager's monitor before the instance lock; any code needing both locks
     * should take them in the same order. The mDNS service is unregistered only when a server was
     * held.
     */
    public void closeServer()
    {
        Utils.logMessage("DrabeVan.closeServer()");

        synchronized (mServicesManager)
        {
            synchronized (DrabeVan.this) {
                if (mServer != null) {
                    mServer.close();
                    mServer = null;
                    unregisterService();
                }
            }
        }
    }

    /**
     * Turns server lifecycle events into mDNS registrations, withdrawals and text-record
     * refreshes.
     */
    private class PokerServerListener implements PokerServer.Listener
    {
        /**
         * The players count starts at "0" and is overwritten later by updateService with the
         * current client count.
         */
        private Map<String, String> createServiceTextData(GameType gameType, BettingType betType) {
            Map<String, String> textData = new HashMap<String, String>();

            Resources res = getResources();
            textData.put(res.getString(R.string.TXTDATA_API_KEY), "" + res.getInteger(R.integer.API_VERSION));
            textData.put(res.getString(R.string.TXTDATA_HAS_ADS_KEY), "" + mPlayStoreModel.hasAds());
            textData.put(res.getString(R.string.TXTDATA_HAS_PREMIUM_KEY), "" + mPlayStoreModel.hasPremium());
            textData.put(res.getString(R.string.TXTDATA_PLAYERS_KEY), "0");
            // Enum ordinals are what gets advertised, so reordering GameType or BettingType
            // changes the values that readers of the record receive.
            textData.put(res.getString(R.string.TXTDATA_GAME_TYPE_KEY), "" + gameType.ordinal());
            textData.put(res.getString(R.string.TXTDATA_BETTING_TYPE_KEY), "" + betType.ordinal());

            // Any game other than Holdem with NoLimit betting overwrites the API value with "0"
            // and moves the real API version into the compatibility key, along with the
            // compatibility version.
            if (gameType != GameType.Holdem || betType != BettingType.NoLimit) {
                textData.put(res.getString(R.string.TXTDATA_API_KEY), "0");
                textData.put(res.getString(R.string.TXTDATA_API_COMPATIBILITY_KEY), res.getInteger(R.integer.API_VERSION) + "");
                textData.put(res.getString(R.string.TXTDATA_COMPATIBILITY_VERSION_KEY), res.getInteger(R.integer.COMPATIBILITY_VERSION) + "");
            }
            return textData;
        }

        @Override
        public void onCashGameStarted(String gameName, int port, GameType gameType, BettingType betType, CashGameInfo gameInfo)
        {
            Map<String, String> textData = createServiceTextData(gameType, betType);
            Resources res = getResources();

            textData.put(res.getString(R.string.TXTDATA_SMALLBLIND_KEY), gameInfo.sb + "");
            textData.put(res.getString(R.string.TXTDATA_BIGBLIND_KEY), gameInfo.bb + "");
            textData.put(res.getString(R.string.TXTDATA_ANTE_KEY), gameInfo.ante + "");

            // Each buy-in count is multiplied by the big blind; for example, bb 20 with
            // defaultBuyIn 100 advertises "2000".
            textData.put(res.getString(R.string.TXTDATA_DEFAULTBUYIN_KEY), gameInfo.bb * gameInfo.defaultBuyIn + "");
            textData.put(res.getString(R.string.TXTDATA_MINBUYIN_KEY), gameInfo.bb * gameInfo.minBuyIn + "");
            textData.put(res.getString(R.string.TXTDATA_MAXBUYIN_KEY), gameInfo.bb * gameInfo.maxBuyIn + "");
            textData.put(res.getString(R.string.TXTDATA_TOURNAMENT_KEY), "false");

            mServicesManager.registerService(gameName, port, textData);
        }

        @Override
        public void onSitAndGoStarted(String gameName, int port, GameType gameType, BettingType betType, SitAndGoInfo gameInfo) {
            Map<String, String> textData = createServiceTextData(gameType, betType);

            Resources res = getResources();

            // Only this path and updateService write the sit-and-go feature flag.
            textData.put(res.getString(R.string.TXTDATA_HAS_SNG_KEY), "" + mPlayStoreModel.hasFeature("feature_sng"));

            textData.put(res.getString(R.string.TXTDATA_STARTING_STACK_KEY), gameInfo.startingStack + "");
            textData.put(res.getString(R.string.TXTDATA_INTERVAL_KEY), gameInfo.interval + "");
            textData.put(res.getString(R.string.TXTDATA_TOURNAMENT_KEY), "true");

            mServicesManager.registerService(gameName, port, textData);
        }

        @Override
        public void onStopped() {
            // Withdraws the mDNS advertisement when the server reports that it has stopped.
            unregisterService();
        }

        @Override
        public void onConnectedClientsChanged(final int clients)
        {
            // The count is stored and advertised on SingleThreadExecutor.instance rather than on
            // the server's calling thread.
            SingleThreadExecutor.instance.submit(new Runnable() {
                @Override
                public void run() {
                    mConnectedClients = clients;
                    updateService();
                }
            });
        }
    }

    public void unregisterService()
    {
        mServicesManager.unregisterService();
    }

    int mConnectedClients = 0;

    /**
     * Writes the current client count and purchase flags into the registered service's text data,
     * then asks the manager to republish it. It is called from the thread pool on purchase changes
     * and from SingleThreadExecutor on client-count changes.
     */
    public void updateService()
    {
        DnsRegisteredService service = mServicesManager.getRegisteredService();

        Resources res = getResources();

        Map<String, String> textData = service.getTextData();

        textData.put(res.getString(R.string.TXTDATA_PLAYERS_KEY), mConnectedClients + "");
        textData.put(res.getString(R.string.TXTDATA_HAS_ADS_KEY), "" + mPlayStoreModel.hasAds());
        textData.put(res.getString(R.string.TXTDATA_HAS_PREMIUM_KEY), "" + mPlayStoreModel.hasPremium());

        if (textData.containsKey(getResources().getString(R.string.TXTDATA_TOURNAMENT_KEY))) {
            textData.put(getResources().getString(R.string.TXTDATA_HAS_SNG_KEY), "" + mPlayStoreModel.hasFeature("feature_sng"));
        }

        mServicesManager.updateService();
    }

    /**
     * All three callbacks run while the DrabeVan lock is held, so implementations should not block
     * on work that needs that lock.
     */
    public interface WifiStateListener
    {
        void onUpdated();
        void showDisableMobileDataMessage();
        void hideDisableMobileDataMessage();
    }
}
