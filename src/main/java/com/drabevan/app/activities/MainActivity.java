/*
 * Runs the lobby screen of a poker-style card game. It lists discovered tables in a slide menu,
 * starts local game servers and opens TableActivity to play at a chosen table. Table settings come
 * from one of three places: default preferences, results returned by CreateGameActivity, or saved
 * game states. A pool task starts the server through the application object while holding that
 * object's lock, then posts handleConnectOption to the UI thread, which builds the table intent.
 * Discovery events feed AutoConnectController, whose onConnect callback joins a table by itself,
 * but only while the screen is in the foreground. Wi-Fi and store listeners are registered in
 * onCreate and removed in onDestroy; they switch the visible container and refresh the options
 * menu.
 */
package com.drabevan.app.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.drabevan.app.DrabeVan;
import com.drabevan.app.R;
import com.drabevan.app.UIViews.SlideMenu;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.AdsController;
import com.drabevan.app.controllers.AutoConnectController;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.controllers.UsagesController;
import com.drabevan.app.mdns.DnsReceiver;
import com.drabevan.app.mdns.DnsServiceInfo;
import com.drabevan.app.models.UpdatableModel;
import com.drabevan.app.network.HostInfo;
import com.drabevan.app.network.ServiceInfo;
import com.drabevan.app.scheduling.ThreadPoolExecutor;
import com.drabevan.app.services.IServicesManager;
import com.drabevan.app.state.CashGameState;
import com.drabevan.app.state.GameState;
import com.drabevan.app.state.Saves;
import com.drabevan.app.state.SitAndGoState;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.CashGameInfo;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.SitAndGoInfo;
import com.drabevan.app.util.ActivityLifecycleHandler;
import com.drabevan.app.util.Constants;
import com.drabevan.app.util.DisableMobileDataAlertDialog;
import com.drabevan.app.util.GameConstants;
import com.drabevan.app.util.InitTask;
import com.drabevan.app.util.Settings;

import java.util.ArrayList;

/**
 * The application object mApp is the shared state and also the lock. Server start, stop and
 * restart, onResume's discovery check and onCreate's listener setup all synchronize on it, so none
 * of these blocks runs at the same time as another.
 */
public class MainActivity extends LocalizedActivity {
    protected DrabeVan mApp;
    protected IServicesManager mServicesManager;
    private SharedPreferences mPreferences;
    private View mNoWifiContainer;
    private SlideMenu mSlideMenu;
    /**
     * Stays null until the synchronized block in onCreate creates it, so code that can run earlier
     * checks it for null first.
     */
    AutoConnectController mAutoConnectController;
    /**
     * Set true after super.onResume and false in onPause; the auto-connect callback checks it so
     * that no table opens while the screen is paused.
     */
    private boolean mInForeground;
    /**
     * Both listener instances are kept so that onDestroy can remove the exact objects that
     * onCreate registered.
     */
    private UpdatableModel.Listener mPlayStoreModelListener;
    private DrabeVan.WifiStateListener mWifiStateListener;

    /**
     * Registered in onResume only when fewer than two tables are known, and unregistered in
     * onPause.
     */
    private DnsReceiver.DnsReceiverListener mDnsReceiverListener = new DnsReceiver.DnsReceiverListener()
    {

        @Override
        public void serviceAdded(DnsServiceInfo service) {
            // The service is looked up by its discovered name, and only tables that
            // Utils.canConnect accepts are passed on to auto-connect.
            ServiceInfo serviceInfo = mApp.getServicesManager().getServiceInfo(service.getName());
            if(Utils.canConnect(MainActivity.this, serviceInfo))
            {
                mAutoConnectController.serviceAdded(service.getName());
            }
        }

        @Override
        public void serviceRemoved(DnsServiceInfo service) {
            // Any removal closes auto-connect, whichever service left.
            mAutoConnectController.close();
        }

        @Override
        public void serviceUpdated(DnsServiceInfo service) {
            // A table is added on its first record, before its text data is read, so it is
            // offered again once its data arrives.
            serviceAdded(service);
        }

        // Changes are ignored; only additions, updates and removals affect auto-connect.
        @Override
        public void serviceChanged(DnsServiceInfo service) {

        }
    };

    public MainActivity()
    {
        Utils.logMessage("MainActivity.ctor()");
    }

    /**
     * Called again each time invalidateOptionsMenu runs, so the buy item follows the store model's
     * premium state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utils.logWarning("MainActivity.onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem buyButton = menu.findItem(R.id.action_buy);
        buyButton.setVisible(!mApp.getPlayStoreModel().hasPremium());
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.logMessage("MainActivity.onCreate()");
        // The cast assumes DrabeVan is the application class declared for the app.
        mApp = (DrabeVan)getApplication();
        mServicesManager = mApp.getServicesManager();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Store updates are posted to the UI thread because invalidateOptionsMenu has to run
        // there.
        mApp.getPlayStoreModel().addListener(mPlayStoreModelListener = new UpdatableModel.Listener() {
            @Override
            public void onUpdated() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invalidateOptionsMenu();
                    }
                });
            }
        });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewGroup container = (ViewGroup)findViewById(R.id.slide_menu_container);
        // The SlideMenuListener callbacks drive creating, joining, loading and deleting games from
        // the menu.
        mSlideMenu = new SlideMenu(this, new SlideMenuListener(), mServicesManager);
        container.addView(mSlideMenu);
        mSlideMenu.init(mApp.getPlayStoreModel());

        Intent intent = getIntent();
        // A caller can set this boolean extra to open the sit-and-go creation panel straight away.
        if(intent != null && intent.getBooleanExtra("showCreateSitAndGo", false))
        {
            mSlideMenu.showCreateSitAndGo();
        }

        mNoWifiContainer = findViewById(R.id.no_wifi_container);
        TextView noWifiText = (TextView)findViewById(R.id.no_wifi_text);
        noWifiText.setText(R.string.MESSAGE_NO_WIFI);
        // The Wi-Fi listener, the first Wi-Fi check and the auto-connect controller are set up
        // together under the mApp lock, so the other blocks that lock mApp wait until all three
        // are in place.
        synchronized (mApp)
        {
            mApp.registerWifiStateListener(mWifiStateListener = new DrabeVan.WifiStateListener() {
                @Override
                public void onUpdated() {
                    // updateWifiState posts its own view changes; the toast is shown only while
                    // the application is in the foreground.
                    updateWifiState(mApp.hasWifi());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(ActivityLifecycleHandler.isApplicationInForeground())
                            {
                                Utils.showToastShort(MainActivity.this, mApp.hasWifi() ? R.string.TOAST_WIFI_CONNECTED : R.string.TOAST_WIFI_LOST);
                            }
                        }
                    });
                }

                @Override
                public void showDisableMobileDataMessage() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DisableMobileDataAlertDialog.instance.showDialog(MainActivity.this);
                        }
                    });
                }

                @Override
                public void hideDisableMobileDataMessage() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DisableMobileDataAlertDialog.instance.hideDialogs();
                        }
                    });
                }
            });
            // onCreate runs on the UI thread, so runOnUiThread runs this update at once, before
            // mAutoConnectController exists; that is why updateWifiState checks it for null.
            updateWifiState(mApp.hasWifi());

            // The controller reports a service name; its info is read on the calling thread, and
            // the join is posted to the UI thread.
            mAutoConnectController = new AutoConnectController(new AutoConnectController.Listener() {
                @Override
                public void onConnect(final String serviceName) {
                    final ServiceInfo info = mServicesManager.getServiceInfo(serviceName);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped while paused or when the service's info has disappeared
                            // (null), so a late callback cannot open a table.
                            if(mInForeground && info != null)
                            {
                                handleConnectOption(serviceName, info, Utils.getGameType(MainActivity.this, info), false, false, false);
                            }
                        }
                    });
                }
            });
            // Only a fresh launch leaves auto-connect open; an activity recreated from saved state
            // closes it at once.
            if(savedInstanceState != null)
            {
                mAutoConnectController.close();
            }
        }

        // Waiting for initialization blocks a pool thread, not the UI thread; once InitTask
        // finishes, the startup progress indicator is hidden.
        ThreadPoolExecutor.instance.submit(new Runnable() {
            @Override
            public void run() {
                InitTask.instance.waitForFinish();
                hideProgress();
            }
        });
        // Both new-feature flags are stored as true with apply(), which writes in the background
        // without blocking onCreate.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("newFeatureSng", true);
        editor.putBoolean("newFeatureOmaha", true);
        editor.apply();
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The new-feature notifications are cancelled whenever this screen is created.
        notificationManager.cancel(Constants.NOTIFICATION_NEW_FEATURE_SNG);
        notificationManager.cancel(Constants.NOTIFICATION_NEW_FEATURE_OMAHA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 3000 is the one checkForPermission uses for write-storage access; only the
        // first result is checked because that request names a single permission.
        switch (requestCode)
        {
            case 3000:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Once access is granted, premium options are read again from persistent
                    // storage.
                    PremiumOptionsController.instance.readPersistentStorage();
                }
                break;
        }
    }

    /**
     * Shows either the main container or the no-Wi-Fi container. Losing Wi-Fi pauses auto-connect,
     * but regaining it does not resume it here.
     */
    private void updateWifiState(final boolean hasWifi)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View mainContainer = findViewById(R.id.container);
                Utils.setViewVisibility(mainContainer, hasWifi);
                Utils.setViewVisibility(mNoWifiContainer, !hasWifi);
                if(mAutoConnectController != null && !hasWifi)
                {
                    mAutoConnectController.pause();
                }
            }
        });
    }

    /**
     * Called from a pool thread after init, so the view change is posted to the UI thread.
     */
    private void hideProgress()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View indicator = findViewById(R.id.init_progress_indicator);
                Utils.setViewVisibility(indicator, false);
            }
        });
    }

    /**
     * Same as the full overload with testing false, so no bots are added.
     */
    protected void startServer(final String name, final GameType gameType, final BettingType bettingType, final CashGameInfo gameInfo, boolean connect)
    {
        startServer(name, gameType, bettingType, gameInfo, connect, false);
    }

    /**
     * Runs on the caller's thread while holding the mApp lock; the callers in this class invoke it
     * from pool tasks. A null HostInfo means the server failed to start.
     */
    protected void startServer(final String name, final GameType gameType, final BettingType bettingType, final CashGameInfo gameInfo, boolean connect, final boolean testing)
    {
        synchronized (mApp)
        {
            final HostInfo hostInfo = mApp.startServer(name, gameType, bettingType, gameInfo);
            if (hostInfo == null)
            {
                Utils.showToastShort(this, "Server did not start correctly...");
            } else
            {
                if(testing)
                {
                    // Test bots get stacks in big blinds: with bb 10 these are 500, 1200, 400 and
                    // 1000 chips.
                    mApp.getServer().addBot(3L, gameInfo.bb * 50L);
                    mApp.getServer().addBot(5L, gameInfo.bb * 120L);
                    mApp.getServer().addBot(7L, gameInfo.bb * 40L);
                    mApp.getServer().addBot(9L, gameInfo.bb * 100L);
                }
                // Testing forces a join even when connect is false, seating the host as described
                // in handleConnectOption.
                if (connect || testing) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleConnectOption(name, hostInfo, gameType, true, false, testing);
                        }
                    });
                }
            }
        }
    }

    /**
     * An empty protected hook; the restore menu item calls it, and a subclass can give it a body.
     */
    protected void handleRestoreServer(){}

    /**
     * Unlike the cash-game overloads, this sit-and-go overload submits its own pool task, so it
     * returns at once. Whether to join afterwards comes from the auto-join preference, not from a
     * parameter.
     */
    private void startServer(final String name, final GameType gameType, final BettingType bettingType, final SitAndGoInfo sitAndGoInfo)
    {
        Runnable startServerRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mApp)
                {
                    final HostInfo hostInfo = mApp.startServer(name, gameType, bettingType, sitAndGoInfo);
                    if(hostInfo == null)
                    {
                        Utils.showToastShort(MainActivity.this, "Server did not start correctly...");
                    }
                    else
                    {
                        if(Settings.instance.isOn(R.string.pref_auto_join_table)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleConnectOption(name, hostInfo, gameType, true, false, false);
                                }
                            });
                        }
                    }
                }
            }
        };
        ThreadPoolExecutor.instance.submit(startServerRunnable);
    }

    /**
     * The table name, starting stack and interval come from default preferences, and the game is
     * always Hold'em no-limit. This task submits a second task inside the sit-and-go startServer.
     */
    protected void handleStartSitAndGoOption()
    {
        Runnable startServerRunnable = new Runnable() {
            @Override
            public void run() {
               String name = mPreferences.getString("tableName", Constants.DEFAULT_TABLE_NAME);
                // Preferences are stored as int and widened to long here.
                long startingStack = mPreferences.getInt("startingStack", GameConstants.DEFAULT_STARTING_STACK);
                long interval = mPreferences.getInt("interval", GameConstants.DEFAULT_INTERVAL);
                startServer(name, GameType.Holdem, BettingType.NoLimit, new SitAndGoInfo(startingStack, interval));
            }
        };
        ThreadPoolExecutor.instance.submit(startServerRunnable);
    }

    /**
     * A quick-start cash table built from preferences. It uses testing mode, so four bots are
     * added and the host joins at seat 1.
     */
    protected void handleStartDefaultServerOption()
    {
        Runnable startServerRunnable = new Runnable() {
            @Override
            public void run() {
                long sb = mPreferences.getInt("sb", 5);
                long bb = mPreferences.getInt("bb", 10);
                long ante = mPreferences.getInt("ante", 2);
                int minBuyIn = mPreferences.getInt("minBuyIn", 40);
                int maxBuyIn = mPreferences.getInt("maxBuyIn", 250);
                String name = mPreferences.getString("tableName", Constants.DEFAULT_TABLE_NAME);
                boolean withAnte = mPreferences.getBoolean("withAnte", GameConstants.DEFAULT_WITH_ANTE);
                CashGameInfo gameInfo = new CashGameInfo();
                gameInfo.sb = sb;
                gameInfo.bb = bb;
                // With the defaults (sb 5, bb 10, ante 2, withAnte false) the table runs 5/10 with
                // ante 0; the ante applies only when withAnte is set.
                gameInfo.ante = withAnte ? ante : 0;
                // The default buy-in is fixed at 100 and not read from preferences.
                gameInfo.defaultBuyIn = 100;
                gameInfo.minBuyIn = minBuyIn;
                gameInfo.maxBuyIn = maxBuyIn;
                startServer(name, GameType.Holdem, BettingType.NoLimit, gameInfo, true, true);
            }
        };
        ThreadPoolExecutor.instance.submit(startServerRunnable);
    }

    /**
     * Calls closeServer, whereas handleStopServerOption calls stopServer; each acts only while a
     * server is running and otherwise does nothing at all.
     */
    protected void handleCloseServerOption()
    {
        Runnable stopServerRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mApp)
                {
                    if(mApp.isServerRunning()) {
                        mApp.closeServer();
                        Utils.showToastShort(MainActivity.this, "Server closed");
                    }
                }
            }
        };
        ThreadPoolExecutor.instance.submit(stopServerRunnable);
    }

    protected void handleStopServerOption()
    {
        Runnable stopServerRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mApp)
                {
                    if(mApp.isServerRunning()) {
                        mApp.stopServer();
                        Utils.showToastShort(MainActivity.this, "Server stopped");
                    }
                }
            }
        };
        ThreadPoolExecutor.instance.submit(stopServerRunnable);
    }

    /**
     * Restarts without checking isServerRunning; a null HostInfo is reported as a failed start,
     * otherwise the toast gives the new address and port.
     */
    protected void handleRestartServerOption()
    {
        Runnable restartServerRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (mApp)
                {
                    HostInfo hostInfo = mApp.restartServer();
                    if (hostInfo == null) {
                        Utils.showToastShort(MainActivity.this, "Server did not start correctly...");
                    } else {
                        Utils.showToastShort(MainActivity.this, "Server restarted @ " + hostInfo.getIpAddress() + ":" + hostInfo.getPort());
                    }
                }
            }
        };
        ThreadPoolExecutor.instance.submit(restartServerRunnable);
    }

    /**
     * An empty protected hook that a subclass can override.
     */
    protected void handleDisconnectOption()
    {
    }

    /**
     * The single path into TableActivity. The intent carries the host address, port, host flag and
     * table name. A null hostInfo produces only a toast.
     */
    protected void handleConnectOption(String serviceName, HostInfo hostInfo, GameType gameType, boolean isHost, boolean isRestoring, boolean testing)
    {
        if (hostInfo == null) {
            Utils.showToastShort(MainActivity.this, serviceName + ": no info available");
        } else {
            Intent intent = new Intent(MainActivity.this, TableActivity.class);
            intent.putExtra("hostAddress", hostInfo.getIpAddress());
            intent.putExtra("hostPort", hostInfo.getPort());
            intent.putExtra("isHost", isHost);
            intent.putExtra("hostName", serviceName);
            // Testing seats the player at seat 1 and sets the lockedDealerSeat flag.
            if(testing)
            {
                intent.putExtra("seat", 1);
                intent.putExtra("lockedDealerSeat", true);
            }
            // The restore flag is added only when true; otherwise TableActivity reads its own
            // default.
            if(isRestoring)
            {
                intent.putExtra("isRestoring", true);
            }
            // Auto-connect is closed before the table activity starts.
            if(mAutoConnectController != null)
            {
                mAutoConnectController.close();
            }
            // REQUEST_CODE_CONNECT is not handled in onActivityResult, so the table's result is
            // ignored.
            startActivityForResult(intent, Constants.REQUEST_CODE_CONNECT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.logWarning("MainActivity.onActivityResult(" + requestCode + ")");
        // The create codes are the ones used by onCreateCashGame and onCreateSitAndGo. Data is
        // read only on RESULT_OK, where the returned intent is expected to be non-null.
        if(requestCode == Constants.REQUEST_CODE_CREATE_CASH_GAME)
        {
            if(resultCode == RESULT_OK)
            {
                // If an extra is missing, the values fall back to sb 5, bb 10, ante 2, min 40, max
                // 250; the ante is taken as returned, with no withAnte check. The default buy-in
                // is fixed at 100.
                final String name = data.getStringExtra("tableName");
                final GameType gameType = (GameType)data.getSerializableExtra("gameType");
                final BettingType bettingType = (BettingType)data.getSerializableExtra("bettingType");
                CashGameInfo cashGameInfo = new CashGameInfo();
                cashGameInfo.sb = data.getLongExtra("sb", 5);
                cashGameInfo.bb = data.getLongExtra("bb", 10);
                cashGameInfo.ante = data.getLongExtra("ante", 2);
                cashGameInfo.defaultBuyIn = 100;
                cashGameInfo.minBuyIn = data.getIntExtra("minBuyIn", 40);
                cashGameInfo.maxBuyIn = data.getIntExtra("maxBuyIn", 250);
                // The cash-game startServer runs on its caller's thread, so it is wrapped in a
                // pool task here.
                ThreadPoolExecutor.instance.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The auto-join preference decides whether the host joins the new table.
                        startServer(name, gameType, bettingType, cashGameInfo, Settings.instance.isOn(R.string.pref_auto_join_table));
                    }
                });
            }
        }
        else if(requestCode == Constants.REQUEST_CODE_CREATE_SIT_AND_GO)
        {
            if(resultCode == RESULT_OK)
            {
                final String name = data.getStringExtra("tableName");
                final GameType gameType = (GameType)data.getSerializableExtra("gameType");
                final BettingType bettingType = (BettingType)data.getSerializableExtra("bettingType");
                // The values are read as int extras and widened to long.
                long startingStack = data.getIntExtra("startingStack", GameConstants.DEFAULT_STARTING_STACK);
                long interval = data.getIntExtra("interval", GameConstants.DEFAULT_INTERVAL);
                // No wrapper task is needed here because the sit-and-go overload submits its own.
                startServer(name, gameType, bettingType, new SitAndGoInfo(startingStack, interval));
            }
        }
        else if(requestCode == 1002)
        {
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Several cases below set handled to false even after acting (buy, ads, price list, clear
        // limits, consume), so the superclass also receives those items.
        boolean handled = true;
        // Handle item selection; items left unhandled here are also passed to the superclass
        switch (item.getItemId()) {
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                handled = true;
                break;
            // The toast appears at once, and discovery restarts on a pool thread.
            case R.id.action_discover:
                handled = true;
                Utils.showToastLong(this, R.string.TOAST_REFRESH_TABLES);
                ThreadPoolExecutor.instance.submit(new Runnable() {
                    @Override
                    public void run() {
                        mServicesManager.startDiscovery();
                    }
                });
                break;
            case R.id.action_history:
                handled = true;
                // History opens only when premiumGuard returns false.
                if(!PremiumOptionsController.instance.premiumGuard(this, R.string.guard_history))
                {
                    startActivity(new Intent(MainActivity.this, HistoryActivity.class));
                }
                break;
            case R.id.action_buy:
                handled = false;
                Intent intent = new Intent(this, StoreActivity.class);
                startActivityForResult(intent, 1002);
                break;
            case R.id.action_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                handled = true;
                break;
            case R.id.start_default:
                handleStartDefaultServerOption();
                handled = true;
                break;
            case R.id.start_sng:
                handleStartSitAndGoOption();
                handled = true;
                break;
            case R.id.action_close:
                handleCloseServerOption();
                handled = true;
                break;
            case R.id.action_restore:
                handleRestoreServer();
                handled = true;
                break;
            case R.id.action_clear_saves:
                handled = true;
                // Saved games are cleared synchronously on the UI thread.
                Saves.instance.clearSaves();
                break;
            case R.id.action_restart:
                Utils.showToastLong(this, "Restarting multicast socket...");
                ThreadPoolExecutor.instance.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only runs when the services manager is a DnsReceiver, passing the
                            // current tethering state; failures are logged and not shown to the
                            // user.
                            if(mServicesManager instanceof DnsReceiver) {
                                mServicesManager.restart(Utils.isTethering(MainActivity.this));
                            }
                        } catch (Exception e) {
                            Utils.logException("Error while restarting multicast socket", e);
                        }
                    }
                });
                handled = true;
                break;
            // Consumes the item without doing anything.
            case R.id.action_load:
                handled = true;
                break;
            case R.id.action_video_ad:
                handled = false;
                // showVideoAd returns false when no ad was shown, which produces the toast.
                if(!AdsController.instance.showVideoAd())
                {
                    Utils.showToastShort(this, "No video ad cached");
                }

                break;
            case R.id.action_interstitial_ad:
                handled = false;
                if(!AdsController.instance.showInterstitialAd())
                {
                    Utils.showToastShort(this, "No interstitial ad cached");
                }
                break;
            case R.id.action_list:
                handled = false;
                ThreadPoolExecutor.instance.submit(new Runnable() {
                    @Override
                    public void run() {
                        mApp.getPlayStoreController().listPrices();
                        mApp.getPlayStoreController().listPurchasedItems();
                    }
                });
                break;
            case R.id.action_clear_limits:
                handled = false;
                // Clears both the premium usage counters and the general usage counters.
                PremiumOptionsController.instance.clearUsages();
                UsagesController.instance.clearUsages();
                break;
            case R.id.action_consume:
                handled = false;
                ThreadPoolExecutor.instance.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Consumes the fixed item id given here. If a server is running, it is
                        // flagged to show ads and updateService is called, and then the menu is
                        // rebuilt on the UI thread.
                        mApp.getPlayStoreController().consumeItem("android.test.purchased");
                        if(mApp.isServerRunning())
                        {
                            mApp.getServer().setHasAds(true);
                            mApp.updateService();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                invalidateOptionsMenu();
                            }
                        });
                    }
                });
                break;
            default:
                handled = false;
                break;
        }

        // Items this switch did not mark as handled go to the superclass, whose result is
        // returned.
        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        Utils.logMessage("MainActivity.onPause()");
        super.onPause();
        // The foreground flag is cleared first, so an auto-connect callback already queued on the
        // UI thread skips its join.
        mInForeground = false;
        mApp.unregisterServiceListener(mDnsReceiverListener);
        mAutoConnectController.pause();
    }

    @Override
    protected void onResume() {
        Utils.logMessage("MainActivity.onResume()");
        // Play Services availability is checked on every resume; 19 is the request code passed to
        // the error dialog.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(result == ConnectionResult.SUCCESS)
        {
            Utils.logWarning("Google Play Services available");
        }
        else
        {
            // No dialog when nothing can resolve the error.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this, 19);
            // getErrorDialog can return null, in which case nothing is shown.
            if(errorDialog != null)
            {
                errorDialog.show();
            }
        }
        super.onResume();
        mInForeground = true;
        // With no known tables, the discovery listener is registered and waits. With one table A,
        // the listener is registered and A goes to auto-connect if canConnect allows it. With two
        // or more, no listener is registered, so auto-connect receives nothing.
        synchronized (mApp) {
            ArrayList<String> servicesNames = mApp.getServicesManager().getServicesNames();
            if (servicesNames.size() < 2) {
                mApp.registerServiceListener(mDnsReceiverListener);
                if (!servicesNames.isEmpty()) {
                    String serviceName = servicesNames.get(0);
                    ServiceInfo serviceInfo = mApp.getServicesManager().getServiceInfo(serviceName);
                    if (Utils.canConnect(this, serviceInfo)) {
                        mAutoConnectController.serviceAdded(serviceName);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        Utils.logMessage("MainActivity.onStart()");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Utils.logMessage("MainActivity.onRestart()");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Utils.logMessage("MainActivity.onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Utils.logMessage("MainActivity.onDestroy()");
        // Teardown reverses onCreate: the service registration, the slide menu, and then the two
        // listeners.
        mApp.unregisterService();
        mSlideMenu.destroy();
        // Pair with the listeners added in onCreate.
        mApp.getPlayStoreModel().removeListener(mPlayStoreModelListener);
        mApp.unregisterWifiStateListener(mWifiStateListener);
        super.onDestroy();
    }

    /**
     * Opens the system Wi-Fi settings screen from the no-Wi-Fi view.
     */
    public void onWifiSettingsClicked(View view)
    {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Receives the slide menu's actions; each one either opens a creation screen, joins a table,
     * loads a save or deletes one.
     */
    class SlideMenuListener implements SlideMenu.Listener
    {
        /**
         * Does nothing when write-storage access is already held; otherwise it shows the rationale
         * message if the system asks for one, then requests with code 3000, which
         * onRequestPermissionsResult handles.
         */
        private void checkForPermission(){
            if(!Utils.hasPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                if (Utils.canShowRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Utils.showMessageBox(MainActivity.this, "We need this permission to write your hand history");
                }
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3000);
            }
        }

        @Override
        @UiThread
        public void onCreateCashGame() {
            // The result returns in onActivityResult, which starts the cash-game server.
            MainActivity.this.startActivityForResult(new Intent(MainActivity.this, CreateGameActivity.class), Constants.REQUEST_CODE_CREATE_CASH_GAME);
        }

        @Override
        public void onCreateSitAndGo() {
            // Goes ahead only when the premium guard returns false; the isTournament extra makes
            // CreateGameActivity set up a sit-and-go.
            if(!PremiumOptionsController.instance.premiumGuard(MainActivity.this, R.string.guard_sng, true)) {
                Intent intent = new Intent(MainActivity.this, CreateGameActivity.class);
                intent.putExtra("isTournament", true);
                MainActivity.this.startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_SIT_AND_GO);
            }
        }

        @Override
        @UiThread
        public void onJoinTable(@NonNull final String item) {
            // An unknown table name gives a toast. A compatible table is joined, and it counts as
            // hosted when it is a local service. An incompatible table sends the user to the store
            // page.
            final ServiceInfo info = mServicesManager.getServiceInfo(item);
            if(info == null)
            {
                Utils.showToastLong(MainActivity.this, "Cannot connect to table...");
            }
            else if(Utils.isCompatible(MainActivity.this, info))
            {
                // Short-circuit: tables that are not free tournaments skip the premium guard, and
                // free tournaments need the guard to return false.
                if(!Utils.isFreeTournament(MainActivity.this, info) || !PremiumOptionsController.instance.premiumGuard(MainActivity.this, R.string.guard_sng, true))
                {
                    handleConnectOption(item, info, Utils.getGameType(MainActivity.this, info), mServicesManager.isLocalService(item), false, false);
                }
            }
            else
            {
                // Incompatible table: send the user to the store page of this app
                final String appPackageName = getPackageName();
                // The market: URI needs a store app to handle it; ActivityNotFoundException falls
                // back to the web address.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        }

        /**
         * Restarts a saved cash game on a pool thread, then joins it as host with the restore flag
         * set; the game type is converted from the saved value.
         */
        @Override
        public void onLoadCashGameSave(final CashGameState state) {
            Runnable startServerRunnable = new Runnable() {
                @Override
                public void run() {
                    final HostInfo hostInfo = mApp.startServer(state);
                    if(hostInfo == null)
                    {
                        Utils.showToastShort(MainActivity.this, "Server did not start correctly...");
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleConnectOption(state.serviceName, hostInfo, GameType.convert(state.gameType), true, true, false);
                            }
                        });
                    }
                }
            };
            ThreadPoolExecutor.instance.submit(startServerRunnable);
        }

        /**
         * Same flow as the cash-game load, but the server is started from a sit-and-go state.
         */
        @Override
        public void onLoadSitAndGoSave(final SitAndGoState state) {
            Runnable startServerRunnable = new Runnable() {
                @Override
                public void run() {
                    final HostInfo hostInfo = mApp.startServer(state);
                    if(hostInfo == null)
                    {
                        Utils.showToastShort(MainActivity.this, "Server did not start correctly...");
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleConnectOption(state.serviceName, hostInfo, GameType.convert(state.gameType), true, true, false);
                            }
                        });
                    }
                }
            };
            ThreadPoolExecutor.instance.submit(startServerRunnable);
        }

        /**
         * Asks for confirmation on the UI thread; only the positive button deletes the save by its
         * session id, and the negative button just dismisses the dialog.
         */
        @Override
        public void onDeleteSave(final GameState state) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.DIALOG_DELETE_GAME_TITLE)
                            .setMessage(R.string.DIALOG_DELETE_GAME_MESSAGE)
                            .setNegativeButton(R.string.DIALOG_DELETE_GAME_BUTTON_NEGATIVE, null)
                            .setPositiveButton(R.string.DIALOG_DELETE_GAME_BUTTON_POSITIVE, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Saves.instance.deleteSave(state.sessionId);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            });
        }
    }
}
