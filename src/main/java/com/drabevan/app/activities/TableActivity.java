/*
 * Runs the poker table screen for both the host and a joining client. onCreate waits for app
 * setup, builds the MainModel and MainController, and on a host reattaches to the running
 * PokerServer or restarts it from a saved bundle. It then lays out the seat place views, toolbar
 * and side menu, and connects on a pool thread; the controller then calls clientConnected, which
 * calls connect, and later clientReady, which runs onReady on the UI thread, and only onReady
 * builds the table views and hero-card controller. Controller, server, Wi-Fi and mDNS callbacks
 * arrive through inner listener classes and are moved to the UI thread with runOnUiThread. Dialogs
 * live in fields that the hide methods dismiss and null. A reconnect closes this instance and
 * starts the stored start intent again.
 */
package com.drabevan.app.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.UiThread;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.drabevan.app.NativeLib;
import com.drabevan.app.DrabeVan;
import com.drabevan.app.R;
import com.drabevan.app.UIViews.ExtendedEditText;
import com.drabevan.app.UIViews.HintView;
import com.drabevan.app.UIViews.Slider;
import com.drabevan.app.UIViews.UniformLayout;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.AdsController;
import com.drabevan.app.controllers.HeroCardSelectionController;
import com.drabevan.app.controllers.HeroCardsController;
import com.drabevan.app.controllers.HintsController;
import com.drabevan.app.controllers.MainController;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.controllers.SideMenuController;
import com.drabevan.app.controllers.SoundController;
import com.drabevan.app.graphics.LineF;
import com.drabevan.app.mdns.DnsReceiver;
import com.drabevan.app.mdns.DnsServiceInfo;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.models.ChipsModel;
import com.drabevan.app.models.MainModel;
import com.drabevan.app.models.OnPropertyChangedListener;
import com.drabevan.app.models.PlayStoreModel;
import com.drabevan.app.models.PlayerModel;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.SeatPositionModel;
import com.drabevan.app.models.TableModel;
import com.drabevan.app.models.ToolbarModel;
import com.drabevan.app.models.UpdatableModel;
import com.drabevan.app.network.HostInfo;
import com.drabevan.app.network.PokerServer;
import com.drabevan.app.network.ServiceInfo;
import com.drabevan.app.scheduling.ThreadPoolExecutor;
import com.drabevan.app.services.IServicesManager;
import com.drabevan.app.state.CashGameState;
import com.drabevan.app.state.GameState;
import com.drabevan.app.state.Saves;
import com.drabevan.app.state.SitAndGoState;
import com.drabevan.app.types.BettingAction;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.Blinds;
import com.drabevan.app.types.CashGameInfo;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandStage;
import com.drabevan.app.types.IntRef;
import com.drabevan.app.types.SitAndGoInfo;
import com.drabevan.app.util.ActivityLifecycleHandler;
import com.drabevan.app.util.AmountConverter;
import com.drabevan.app.util.BackgroundResource;
import com.drabevan.app.util.ChipsAmountConverter;
import com.drabevan.app.util.Constants;
import com.drabevan.app.util.CrazyClicker;
import com.drabevan.app.util.CrazyClickerMock;
import com.drabevan.app.util.DisableMobileDataAlertDialog;
import com.drabevan.app.util.GameConstants;
import com.drabevan.app.util.ICrazyClicker;
import com.drabevan.app.util.InitTask;
import com.drabevan.app.util.Settings;
import com.drabevan.app.views.BetView;
import com.drabevan.app.views.BoardView;
import com.drabevan.app.views.CardView;
import com.drabevan.app.views.DealerButtonView;
import com.drabevan.app.views.FullCardView;
import com.drabevan.app.views.HandRankView;
import com.drabevan.app.views.PlaceView;
import com.drabevan.app.views.PotView;
import com.drabevan.app.views.SeatView;
import com.drabevan.app.views.TableView;
import com.drabevan.app.views.TurnView;
import com.squareup.seismic.ShakeDetector;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

public class TableActivity extends LocalizedActivity implements
		PopupMenu.OnMenuItemClickListener,
		SignInFragment.OnJoinGameListener,
		RebuyFragment.OnRebuyListener,
		ShakeDetector.Listener {

	/**
	 * Delay before the system bars are hidden again after they reappear; used by the visibility
	 * listener installed in onResume.
	 */
	protected static final int AUTO_HIDE_DELAY_MILLIS = 2000;

	/**
	 * Request code for the store opened from the ad dialog when no ad can be shown;
	 * onActivityResult handles it like request 1001 and shows the ad dialog again unless something
	 * was bought.
	 */
	public final static int REQUEST_CODE_BUY_ON_NO_AD = 1003;

	/**
	 * Base of the exponential slider scale. The raise slider maps progress p out of max to the
	 * factor (8^(p/max) - 1) / 7, so half-way (p/max = 0.5) gives (2.828 - 1) / 7 ≈ 0.261 of the
	 * range above the minimum, and the low amounts get most of the slider travel.
	 */
	public static final double SLIDER_RANGE_BASE = 8.0;

	/**
	 * Start-intent extra that reconnect sets so that the relaunched activity skips the automatic
	 * seating in onReady.
	 */
	public static final String SUPPRESS_AUTO_SEAT_KEY = "suppressAutoSeatKey";
	/**
	 * Start-intent extra carrying whether the crazy clicker was running at reconnect; onReady
	 * starts it again when the extra is true.
	 */
	public static final String CRAZY_CLICKER_KEY = "crazyClickerKey";

	/**
	 * Handler created with the activity, so its posts run on the UI thread; onResume's visibility
	 * listener uses it to re-hide the system bars after AUTO_HIDE_DELAY_MILLIS.
	 */
	protected Handler mHideHandler = new Handler();
	/**
	 * Single timer thread shared by the delayed pause spinner and the second screen blink;
	 * onDestroy cancels it, and Timer.schedule throws IllegalStateException once a timer is
	 * cancelled.
	 */
	private Timer mTableTimer = new Timer("TableActivityTimer");
	// Set at destroy, where the timer is cancelled (isDestroyed() needs API 17).
	private boolean mDestroyed;

	/**
	 * Created in setupTableViews, which only runs from onReady, so it is null until the client is
	 * ready.
	 */
	private SideMenuController mSideMenuController;
	/**
	 * Also created in setupTableViews; hint callbacks from the controller rely on onReady having
	 * run first.
	 */
	HintsController mHintsController;
	/**
	 * Handles touches on the hero cards (peek, swipe to fold, tap to check); created in
	 * setupTableViews, which is why several callbacks test it for null before use.
	 */
	private HeroCardsController mHeroCardsController;
	private HeroCardsController.Listener mHeroCardsControllerListener = new HeroCardsControllerListener();
	/**
	 * Started in onResume and stopped in onPause; a detected shake calls hearShake, which plays a
	 * sound only when the shake preference is on.
	 */
	ShakeDetector mShakeDetector = new ShakeDetector(this);

	// hides the system bars on the activity window and on the open raise popup
	protected Runnable mHideSystemBars = new Runnable() {
		@Override
		public void run() {
			updateUiVisibility(getWindow().getDecorView());
			if (isRaisePopupOpened())
				updateUiVisibility(mRaisePopup.getContentView());
		}
	};

	/**
	 * Model shared by the controller and every table view; views draw from it and the toolbar
	 * listens to its ToolbarModel.
	 */
	protected MainModel mModel;

	protected MainController mMainController;

	protected DrabeVan mApp;

	/**
	 * The launch intent, kept because reconnect starts it again; its hostAddress and hostPort
	 * extras get rewritten for a new address and are read back by serviceDataChanged.
	 */
	private Intent mStartIntent = null;

	private TableView mTableView;

	/**
	 * Registered with the server only on the host; onDestroy unregisters it and sets it to null.
	 */
	private PokerServerListener mServerListener = new PokerServerListener();

	private Vibrator mVibrator;
	/**
	 * Vibrator pattern of alternating off and on times: no delay, 200 ms on, 100 ms off, 200 ms
	 * on. The turn notification reuses it when the vibration preference is on.
	 */
	private final long[] mVibratePattern = { 0, 200, 100, 200 };

	private DisplayMetrics mDisplayMetrics;

	private SharedPreferences mPreferences;

	/**
	 * True while the full-size hero card layout replaces the table and overlay.
	 */
	boolean inCardsOnlyMode = false;

	/**
	 * Set when cards-only mode is left only for a while (hero folded or not dealt in), so that
	 * handStarted switches it back on for the next hand the hero is dealt into.
	 */
	boolean shouldRestoreCardsOnlyMode = false;

	private ProgressDialog mProgressDialog;

	private DnsReceiver.DnsReceiverListener mServiceListener = new DnsReceiverListener();

	private DrabeVan.WifiStateListener mWifiStateListener = new WifiStateListener();

	/**
	 * Set when a reconnect is asked for while the activity is in the background; onResume runs the
	 * reconnect then.
	 */
	boolean mReconnect;

	Dialog mGamePausedDialog;

	/**
	 * Non-null exactly while the raise popup is showing; the popup's dismiss listener clears it
	 * again.
	 */
	protected PopupWindow mRaisePopup = null;
	/**
	 * Open rebuy-request dialogs on the host, keyed by seat id, so that a cancelled request can
	 * dismiss its dialog; every access synchronizes on the map.
	 */
	protected final HashMap<Long, AlertDialog> mRebuyDialogs = new HashMap<Long, AlertDialog>();
	/**
	 * Written in onResume and onPause under the activity lock; reconnect reads it to choose
	 * between restarting now and deferring to onResume.
	 */
	boolean mIsInForeground;

	private AlertDialog mNoWiFiDialog;
	private AlertDialog mReconnectDialog;
	private AlertDialog mPlayerLostConnectionHintDialog;

	ProgressDialog rebuyProgressDialog;

	/**
	 * Pending timer task that shows the pause spinner 250 ms after a pause request;
	 * hidePauseGameDialog cancels it and clears it, so a pause confirmed sooner shows no spinner.
	 */
	private TimerTask mPauseDialogTask;
	private ProgressDialog mProgressDialogPauseGame;
	protected ProgressDialog mCancelHandProgressDialog = null;
	private ProgressDialog mProgressDialogWaitingForPacket;

	private DialogFragment mSignInDialog;
	private DialogFragment mRebuyDialog;

	/**
	 * Shared with the bet, pot and seat views; gameInfo switches it to chip formatting for
	 * tournaments.
	 */
	protected final AmountConverter mAmountConverter = new AmountConverter();

	/**
	 * One-shot flag: onReady sets it when it signs in on its own, and the next showSignInDialog
	 * call clears it instead of opening the dialog.
	 */
	boolean mSuppressSignInDialog = false;

	public TableActivity() {
		Utils.logMessage("TableActivity.ctor()");
	}

	/**
	 * Applies immersive full-screen flags to a view tree; it is called on the window's decor view
	 * and on the raise popup's content, since a popup window has its own view tree.
	 */
	protected void updateUiVisibility(View decorView) {
		int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
		// Immersive mode and hiding the navigation bar need KitKat; earlier versions only get the
		// layout and full-screen flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decorView.setSystemUiVisibility(visibility);
		Utils.logVerbose("hiding system bars");
	}

	/**
	 * Read from the start intent in onReady; when true, startNewHand asks the server to deal with
	 * mLockedDealerSeat as dealer.
	 */
	private boolean mLockedDealer;
	private long mLockedDealerSeat;

	/**
	 * Builds the screen and starts the connection. On a host with no running server it tries to
	 * restart one from the saved game state and finishes the activity if that fails; without Wi-Fi
	 * it only shows the no-Wi-Fi dialog and leaves connecting to the Wi-Fi listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.logWarning("TableActivity.onCreate()");

		// Blocks until the app's InitTask has finished, before any other setup in this method
		// runs.
		InitTask.instance.waitForFinish();

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView below, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mApp = (DrabeVan) getApplication();

		mPlayStoreModel = mApp.getPlayStoreModel();

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		mPlayStoreModelListener = new PlayStoreModelListener();
		mApp.getPlayStoreModel().addListener(mPlayStoreModelListener);

		mStartIntent = getIntent();

		// Assert throws AssertionFailedError on a null intent, which stops onCreate here.
		Assert.assertNotNull(mStartIntent);

		setContentView(R.layout.activity_table);

		mModel = new MainModel(this);
		mMainController = new MainController(this, mAmountConverter, mModel,
				new MainControllerListener());

		// Defaults to false, so an intent without the extra joins as a client.
		mModel.isHost = mStartIntent.getBooleanExtra("isHost", false);

		// Must run before the PlaceView loop, since it fills the table size and seat positions
		// that the loop reads.
		calculateTableDimensions();

		if (mModel.isHost) {

			PokerServer server;
			// Looking up the server and adding the listener happen under the application lock, the
			// same lock held below around startServer.
			synchronized (mApp) {
				server = mApp.getServer();
				if (server != null) {
					server.addListener(mServerListener);
				}
			}

			// No running server: the only way to continue is a game state saved in the instance
			// bundle by onSaveInstanceState.
			if (server == null) {
				// server is not created. trying to create
				if (savedInstanceState != null
						&& savedInstanceState.containsKey("gameState")) {
					GameState gameState = GameState
							.fromBytes(savedInstanceState
									.getByteArray("gameState"));
					// Saves older than two hours (2 × 3600 × 1000 = 7,200,000 ms) are ignored, so
					// the server is not restarted from them.
					long oldestAllowedSaveTime = new Date().getTime() - 2 * 3600 * 1000;

					if (gameState != null
							&& gameState.saveTime.getTime() > oldestAllowedSaveTime) {
						Utils.logWarning("loaded state: "
								+ gameState.serviceName);

						synchronized (mApp) {
							HostInfo hostInfo;
							// The saved flag picks the startServer overload, and the state is cast
							// to the matching SitAndGoState or CashGameState.
							if (gameState.isTournament)
								hostInfo = mApp
										.startServer((SitAndGoState) gameState);
							else
								hostInfo = mApp
										.startServer((CashGameState) gameState);

							// The start intent is rewritten to point at the new server and marked
							// as restoring; onReady then shows the loaded toast and skips
							// automatic seating.
							if (hostInfo != null) {
								mStartIntent.putExtra("isRestoring", true);
								mStartIntent.putExtra("hostAddress",
										hostInfo.getIpAddress());
								mStartIntent.putExtra("hostPort",
										hostInfo.getPort());
								server = mApp.getServer();
								if (server != null) {
									server.addListener(mServerListener);
								}
							}
						}
					}
				}

				// Still no server, so there is nothing to host; the activity finishes and returns
				// before any view or listener is set up.
				if (server == null) {
					finish();
					return;
				}
			}

			UniformLayout observerToolbar = (UniformLayout) findViewById(R.id.observer_toolbar);
			observerToolbar.setNumColumns(4);
		}

		// Read after the possible rewrite above, so a restored host connects to its new server's
		// address and port.
		mModel.isRestoring = mStartIntent.getBooleanExtra("isRestoring", false);
		mModel.hostName = mStartIntent.getStringExtra("hostName");
		final String hostAddress = mStartIntent.getStringExtra("hostAddress");
		final int hostPort = mStartIntent.getIntExtra("hostPort", 0);

		// The buy button is shown only without premium; PlayStoreModelListener updates it when the
		// purchase state changes.
		Utils.setViewVisibility(findViewById(R.id.buyButton), !mApp
				.getPlayStoreModel().hasPremium());

		ViewGroup tableLayout = (ViewGroup) findViewById(R.id.table_layout);

		mTableView = new TableView(this, mModel.tableModel);
		mTableView.setBackgroundColor(Color.TRANSPARENT);
		tableLayout.addView(mTableView);

		// Each seat's PlaceView frame is the bounding box of its border lines. The minimums start
		// at the table width and height and the maximums at 0, so every endpoint narrows them;
		// lines (10,20)-(50,20) and (50,20)-(50,80) give x 10, y 20, width 40, height 60.
		for (SeatPositionModel seatPositionModel : mModel.tableModel.seatPositions) {
			float minX = mModel.tableModel.width;
			float minY = mModel.tableModel.height;
			float maxX = 0;
			float maxY = 0;

			for (LineF line : seatPositionModel.border) {
				minX = Math.min(minX, line.p1.x);
				minX = Math.min(minX, line.p2.x);

				minY = Math.min(minY, line.p1.y);
				minY = Math.min(minY, line.p2.y);

				maxX = Math.max(maxX, line.p1.x);
				maxX = Math.max(maxX, line.p2.x);

				maxY = Math.max(maxY, line.p1.y);
				maxY = Math.max(maxY, line.p2.y);
			}

			final float w = Math.abs(maxX - minX);
			final float h = Math.abs(maxY - minY);

			final PlaceView placeView = new PlaceView(this, minX, minY, w, h,
					seatPositionModel);

			placeView.setOnPressListener(new PlaceView.OnPressListener() {
				@Override
				public void onPress(final SeatModel seatModel) {
					// A tap reserves only a clickable, unreserved, empty seat; the touch on the
					// hero cards is cancelled first and the reservation runs on a pool thread, off
					// the UI thread.
					if (seatModel.isClickable && !seatModel.isReserved
							&& seatModel.player == null) {
						mHeroCardsController.cancelTouch();
						ThreadPoolExecutor.instance.submit(new Runnable() {
							public void run() {
								Utils.logWarning("Button clicked: "
										+ seatModel.id);
								mMainController.reserveSeat(seatModel.id);
							}
						});
					}
				}

				@Override
				public boolean onLongPress(SeatModel seatModel) {
					// The host seats a bot on a seat that a tap could reserve.
					if (!mModel.isHost || !seatModel.isClickable || seatModel.isReserved
							|| seatModel.player != null) {
						return false;
					}
					mHeroCardsController.cancelTouch();
					ThreadPoolExecutor.instance.submit(new AddBotOnLongClick(TableActivity.this, seatModel));
					return true;
				}
			});

			tableLayout.addView(placeView);
		}

		createToolbar();

		createSideMenu();

		// Reacts to three preferences: sound turns SoundController on or off, dev options show or
		// hide the dev overlay, and the four-colour deck redraws the faces of the CardViews that
		// are direct children of the table overlay.
		mSettingsListener = new Settings.Listener() {
			@Override
			public void onSettingUpdated(int prefKey) {
				if (prefKey == R.string.pref_sound) {
					SoundController.instance.setEnabled(Settings.instance
							.isOn(prefKey));
				} else if (prefKey == R.string.pref_show_dev_options) {
					setDevOptionsVisibility(Settings.instance.isOn(prefKey));
				} else if (prefKey == R.string.pref_four_colored_deck) {
					ViewGroup container = (ViewGroup) findViewById(R.id.table_overlay);
					for (int i = 0; i < container.getChildCount(); ++i) {
						View view = container.getChildAt(i);
						if (view instanceof CardView) {
							CardView cardView = (CardView) view;
							cardView.updateCardFace();
						}
					}
				}
			}

			@Override
			public void onHintsCleared() {
				mHintsController.clearTimeout();
			}
		};
		Settings.instance.addListener(mSettingsListener);
		// Called by hand once for dev options and once for sound so that their current values
		// apply at once, without waiting for a change.
		mSettingsListener
				.onSettingUpdated(R.string.pref_show_dev_options);
		mSettingsListener.onSettingUpdated(R.string.pref_sound);

		mApp.registerServiceListener(mServiceListener);
		mApp.registerWifiStateListener(mWifiStateListener);

		// Without Wi-Fi only the dialog appears; when Wi-Fi returns, WifiStateListener.onUpdated
		// reconnects by relaunching the start intent.
		boolean hasWifi = mApp.hasWifi();
		if (!hasWifi) {
			showNoWiFiDialog();
		} else {
			startConnecting(hostAddress, hostPort);
		}
	}

	/**
	 * Shows the connecting spinner and connects on a pool thread. When the connection fails it
	 * looks up the host by name: a discovered service at another address or port leads straight to
	 * a reconnect there, otherwise the connect-error dialog offers to retry.
	 */
	private void startConnecting(final String hostAddress, final int hostPort) {
		Runnable connectToServerRunnable = new Runnable() {
			@Override
			public void run() {
				// Sound stays paused while connecting; onReady resumes it once the table is built.
				SoundController.instance.pause();

				if (!mMainController.connectToServer(hostAddress, hostPort)) {
					// Runs on the pool thread; hideConnectingDialog is synchronized so it can be
					// called from here as well as from onReady.
					hideConnectingDialog();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ServiceInfo serviceInfo = mApp
									.getServicesManager().getServiceInfo(
											mModel.hostName);
							// Only a known service whose address or port differs from what was
							// just tried counts as moved; an unknown service or the same address
							// falls through to the error dialog.
							if (serviceInfo != null
									&& (!hostAddress.equals(serviceInfo
											.getIpAddress()) || hostPort != serviceInfo
											.getPort())) {
								Utils.logWarning("host data changed");
								reconnect(serviceInfo);
							} else {
								showReconnectDialog(
										getResources()
												.getString(
														R.string.DIALOG_CONNECT_ERROR_MESSAGE,
														mModel.hostName),
										R.string.DIALOG_CONNECT_ERROR_BUTTON_POSITIVE,
										R.string.DIALOG_CONNECT_ERROR_BUTTON_NEGATIVE);
							}
						}
					});
				}
			}
		};

		showConnectingProgress();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ThreadPoolExecutor.instance.submit(connectToServerRunnable);
	}

	/**
	 * The negative button's listener is set on the Button in onShow, because AlertDialog creates
	 * its buttons only when shown; that listener replaces the default handler, so tapping leaves
	 * the table as disconnected instead of only dismissing.
	 */
	private void showConnectingProgress() {
		mProgressDialog = createProgressSpinnerWithNegativeButton(
				this,
				getResources().getString(R.string.DIALOG_CONNECT_PROGRESS_MESSAGE,
						mModel.hostName),
				getResources().getString(R.string.DIALOG_CONNECT_PROGRESS_BUTTON), null);
		// Overrides the cancelable flag that createProgressSpinnerWithNegativeButton sets, so Back
		// cannot close the spinner.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button cancel = ((AlertDialog) dialog)
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TableActivity.this.handleLeaveTable(true);
					}
				});
			}
		});

		mProgressDialog.show();
	}

	private void setDevOptionsVisibility(boolean isDevOptionsVisible) {
		Utils.setViewVisibility(findViewById(R.id.dev_options_overlay), isDevOptionsVisible);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Unregisters from the server and settings and releases everything through close(false), since
	 * the activity is already finishing; the timer is cancelled last, after mDestroyed is set for
	 * pending blink callbacks.
	 */
	@Override
	protected void onDestroy() {
		Utils.logMessage("TableActivity.onDestroy()");

		// Only a running server is asked to drop the listener.
		if (mApp.isServerRunning()) {
			mApp.getServer().removeListener(mServerListener);
		}

		mServerListener = null;

		Settings.instance.removeListener(mSettingsListener);

		// false: the activity is already being destroyed, so close must not post another finish.
		close(false);

		mDestroyed = true;
		mTableTimer.cancel();

		super.onDestroy();
	}

	/**
	 * Shows the disconnected message; the activity finishes when the dialog is dismissed by any
	 * means.
	 */
	protected void clientClosed() {
		Utils.logDebug("TableActivity.clientClosed()");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.DIALOG_DISCONNECTED_MESSAGE)
				.setPositiveButton(R.string.DIALOG_DISCONNECTED_BUTTON, null);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Only a client is offered a reconnect; on the host the waiting dialog is just hidden.
	 */
	protected void clientStopped() {
		Utils.logDebug("TableActivity.clientStopped()");
		hideWaitingDialog();

		if (!mModel.isHost) {
			showReconnectDialog(
					getResources().getString(
							R.string.DIALOG_CONNECTION_LOST_MESSAGE,
							mModel.hostName),
					R.string.DIALOG_CONNECTION_LOST_BUTTON_POSITIVE, R.string.DIALOG_CONNECTION_LOST_BUTTON_NEGATIVE);
		}
	}

	/**
	 * Non-cancelable dialog whose buttons are wired in onShow, so tapping Reconnect does not close
	 * the dialog. Reconnect uses the address discovered for the host name when there is one, else
	 * restarts the stored intent as is; the other button leaves as disconnected.
	 */
	private void showReconnectDialog(String message, int positiveTextRes, int negativeTextRes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setNegativeButton(negativeTextRes, null)
				.setPositiveButton(positiveTextRes, null)
				.setCancelable(false);

		mReconnectDialog = builder.create();

		mReconnectDialog
				.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						AlertDialog dialog = (AlertDialog) dialogInterface;

						Button reconnectButton = dialog
								.getButton(DialogInterface.BUTTON_POSITIVE);
						reconnectButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ServiceInfo serviceInfo = mApp
										.getServicesManager()
										.getServiceInfo(
												TableActivity.this.mModel.hostName);
								if (serviceInfo != null) {
									reconnect(serviceInfo);
								} else {
									reconnect();
								}
							}
						});

						Button back = dialog
								.getButton(DialogInterface.BUTTON_NEGATIVE);
						back.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								TableActivity.this.handleLeaveTable(true);
							}
						});
					}
				});

		// After showing, service discovery starts on a pool thread so that a later Reconnect tap
		// can find the host at a new address.
		mReconnectDialog.show();

		final IServicesManager servicesManager = mApp.getServicesManager();
		if (servicesManager != null) {
			ThreadPoolExecutor.instance.submit(new Runnable() {
				public void run() {
					servicesManager.startDiscovery();
				}
			});
		}

	}

	private void hideReconnectDialog() {
		if (mReconnectDialog != null) {
			mReconnectDialog.dismiss();
			mReconnectDialog = null;
		}
	}

	/**
	 * Non-cancelable dialog: the neutral button opens the system Wi-Fi settings and leaves the
	 * dialog up, the negative one leaves the table as disconnected. It is dismissed by close,
	 * which a reconnect calls when Wi-Fi returns.
	 */
	private void showNoWiFiDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(R.string.DIALOG_WIFI_LOST_MESSAGE)
				.setTitle(R.string.DIALOG_WIFI_LOST_TITLE)
				.setNegativeButton(R.string.DIALOG_WIFI_LOST_BUTTON_NEGATIVE, null)
				.setNeutralButton(R.string.DIALOG_WIFI_LOST_BUTTON_NEUTRAL, null).setCancelable(false);

		mNoWiFiDialog = builder.create();

		mNoWiFiDialog
				.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						AlertDialog dialog = (AlertDialog) dialogInterface;

						Button settings = dialog
								.getButton(DialogInterface.BUTTON_NEUTRAL);
						settings.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(
										android.provider.Settings.ACTION_WIFI_SETTINGS));
							}
						});

						Button exit = dialog
								.getButton(DialogInterface.BUTTON_NEGATIVE);
						exit.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								TableActivity.this.handleLeaveTable(true);
							}
						});
					}
				});

		mNoWiFiDialog.show();
	}

	private void hideNoWiFiDialog() {
		if (mNoWiFiDialog != null) {
			mNoWiFiDialog.dismiss();
			mNoWiFiDialog = null;
		}
	}

	protected void showGamePausedDialog() {
	}

	protected synchronized void hideGamePausedDialog() {
		if (mGamePausedDialog != null) {
			mGamePausedDialog.dismiss();
			mGamePausedDialog = null;
		}
	}

	protected synchronized void hideRebuyProgressDialog() {
		if (rebuyProgressDialog != null) {
			rebuyProgressDialog.dismiss();
			rebuyProgressDialog = null;
		}
	}

	public static ProgressDialog createProgressSpinner(Context context, int resId) {
		return createProgressSpinner(context, context.getResources().getString(resId));
	}

	/**
	 * Indeterminate, non-cancelable spinner with the given message; callers show it themselves.
	 */
	public static ProgressDialog createProgressSpinner(Context context, String text) {
		ProgressDialog dialog = new ProgressDialog(context, 0);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);

		dialog.setMessage(text);
		return dialog;
	}

	public static ProgressDialog createProgressSpinnerWithNegativeButton(Context context, int resId, int buttonTextResId, DialogInterface.OnClickListener onClickListener) {
		return createProgressSpinnerWithNegativeButton(
				context, context.getResources().getString(resId), context.getResources().getString(buttonTextResId), onClickListener);
	}

	/**
	 * Unlike the plain spinner this one is made cancelable; callers that must stay modal set it
	 * back to false after creating it.
	 */
	public static ProgressDialog createProgressSpinnerWithNegativeButton(Context context,
	                    String text, String buttonText, DialogInterface.OnClickListener onClickListener) {
		ProgressDialog dialog = createProgressSpinner(context, text);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonText, onClickListener);
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * The spinner stored here is the marker that handleHandCancel tests to avoid sending a second
	 * cancel request.
	 */
	synchronized private void showCancelHandDialog() {
		mCancelHandProgressDialog = createProgressSpinner(this,
				R.string.DIALOG_CANCEL_HAND_PROGRESS_MESSAGE);
		mCancelHandProgressDialog.show();
	}

	synchronized protected void hideCancelHandProgressDialog() {
		if (mCancelHandProgressDialog != null) {
			mCancelHandProgressDialog.dismiss();
			mCancelHandProgressDialog = null;
		}
	}

	synchronized private void showPauseGameDialog() {
		mProgressDialogPauseGame  = createProgressSpinner(this,
				R.string.DIALOG_PAUSE_GAME_PROGRESS_MESSAGE);
		mProgressDialogPauseGame.show();
	}

	/**
	 * Cancels the delayed spinner task first, then dismisses a spinner already shown; the task
	 * checks mPauseDialogTask under the same lock before posting the spinner.
	 */
	synchronized protected void hidePauseGameDialog() {
		if (mPauseDialogTask != null) {
			mPauseDialogTask.cancel();
			mPauseDialogTask = null;
		}

		if (mProgressDialogPauseGame != null) {
			mProgressDialogPauseGame.dismiss();
			mProgressDialogPauseGame = null;
		}
	}

	/**
	 * The button cancels the dialog, and the cancel listener both tells the controller to drop the
	 * rebuy and hides the spinner; accept and reject callbacks from the controller also hide it.
	 */
	synchronized protected void showRebuyProgressDialog() {
		final String message = getString(R.string.DIALOG_REBUY_PROGRESS_MESSAGE);
		String buttonLabel = getString(R.string.DIALOG_REBUY_PROGRESS_BUTTON);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				};
		rebuyProgressDialog = createProgressSpinnerWithNegativeButton(this, message, buttonLabel, onClickListener);

		rebuyProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mMainController.cancelRebuy();
						hideRebuyProgressDialog();
					}
				});

		Utils.showDialogWithActivitySystemUiVisibility(rebuyProgressDialog, this,
				false);
	}

	/**
	 * Called by RebuyFragment with the chosen amount; only a client shows the waiting spinner
	 * before the controller sends the rebuy.
	 */
	@Override
	public void onRebuy(int amount) {
		if (!mModel.isHost)
			showRebuyProgressDialog();

		mMainController.rebuy(amount);
	}

	/**
	 * Computes the rebuy dialog's range in money from buy-in multiples of the big blind. With bb
	 * 200 and buy-ins 20/100/50: min 4000, max 20000, default 10000. A stack of 3000 preselects
	 * 10000; a stack of 12000 preselects min(12000 + 4000, 20000) = 16000.
	 */
	private void handleRebuyOption() {
		CashGameInfo gameInfo = mModel.cashGameInfo;
		long minAmount = gameInfo.minBuyIn * gameInfo.bb;
		long maxAmount = gameInfo.maxBuyIn * gameInfo.bb;
		long defaultAmount = gameInfo.defaultBuyIn * gameInfo.bb;
		long stack = mModel.tableModel.heroSeatModel.player.stack;

		long selectedAmount;
		if (stack < defaultAmount)
			// rebuy up to default
			selectedAmount = defaultAmount;
		else {
			// rebuy by a small amount
			selectedAmount = Math.min(stack + minAmount, maxAmount);
		}

		Bundle args = new Bundle();
		// The dialog's lower limit is the larger of the minimum buy-in and the current stack, so
		// the choice never falls below what the hero already has.
		args.putInt("minAmount", (int) Math.max(minAmount, stack));
		args.putInt("maxAmount", (int) maxAmount);
		args.putInt("currentAmount", (int) selectedAmount);
		args.putInt("currentStack", (int) stack);
		// Step 1 when the big blind is not a whole multiple of 100 (bb 250 gives remainder 50),
		// otherwise 100.
		args.putInt("step", gameInfo.bb % 100 > 0 ? 1 : 100);

		mRebuyDialog = new RebuyFragment();
		mRebuyDialog.setArguments(args);
		mRebuyDialog.setCancelable(true);
		mRebuyDialog.show(getFragmentManager(), "dialog");

	}

	private void hideRebuyDialog() {
		if (mRebuyDialog != null) {
			mRebuyDialog.dismiss();
			mRebuyDialog = null;
		}
	}

	/**
	 * Returns the server's status code, which handleStartNewHand treats as success only when it is
	 * 0, or -1 when no server runs.
	 */
	private int startNewHand() {
		if (mApp.isServerRunning()) {
			if (mLockedDealer)
				return mApp.getServer().startNewHandWithDealer(mLockedDealerSeat);
			return mApp.getServer().startNewHand();
		} else
			return -1;
	}

	public void onNextHandClicked(View v) {
		handleStartNewHand();
	}

	private void handleStartNewHand() {
		// A failed start shows an error, except while the crazy clicker runs.
		if (startNewHand() != 0 && !mCrazyClicker.isRunning())
			Utils.showMessageBox(this, R.string.DIALOG_START_HAND_ERROR_MESSAGE);
	}

	public void onMenuClicked(View v) {
		mHeroCardsController.cancelTouch();
		mSideMenuController.show();
	}

	public void onToggleLayoutClicked(View v) {
		handleToggleMode();
	}

	private void handleToggleMode() {
		handleToggleMode(false, false);
	}

	/**
	 * Switches between the table and the full-size hero cards. It acts only when forced, when
	 * leaving cards-only mode, or when the hero is playing; otherwise a tap does nothing.
	 */
	private void handleToggleMode(boolean force, boolean temporary) {
		PlayerModel hero = mModel.tableModel.heroSeatModel == null ? null :
				mModel.tableModel.heroSeatModel.player;
		boolean heroPlaying = hero != null && hero.isPlaying;
		if (force || this.inCardsOnlyMode || heroPlaying) {
			View tableLayout = findViewById(R.id.table_layout);
			View overlay = findViewById(R.id.table_overlay);
			View heroCardsLayout = findViewById(R.id.table_full_cards_mode_container);

			// Set only when cards-only mode is being left for a while. Example: hero folds in
			// cards-only mode, heroFolded calls (true, true), this becomes true and the table
			// returns; next hand dealt in, handStarted calls (true, false), this becomes false and
			// cards-only mode returns.
			this.shouldRestoreCardsOnlyMode = this.inCardsOnlyMode && temporary;

			this.inCardsOnlyMode = !this.inCardsOnlyMode;

			Utils.setViewVisibility(tableLayout, !this.inCardsOnlyMode);
			Utils.setViewVisibility(overlay, !this.inCardsOnlyMode);
			Utils.setViewVisibility(heroCardsLayout, this.inCardsOnlyMode);

			ImageButton button = (ImageButton) findViewById(R.id.mode_switch_button);
			button.setImageResource(this.inCardsOnlyMode ? R.drawable.table_icon_small
					: R.drawable.icon_cards);

			this.mHeroCardsController.setCardsOnlyMode(this.inCardsOnlyMode);
		}
	}

	public void leaveButtonClicked(View v) {
		handleLeaveTable();
	}

	public void historyButtonClicked(View v) {
		// The side menu is closed first and the history opens from its hide action.
		mSideMenuController.hideWithAction(new Runnable() {
			@Override
			public void run() {
				openHistory();
			}
		});
	}

	public void devButtonClicked(View v) {
		boolean current = Settings.instance
				.isOn(R.string.pref_show_dev_options);
		Settings.instance.set(R.string.pref_show_dev_options, !current);
	}

	public void settingsButtonClicked(View v) {
		mSideMenuController.hideWithAction(new Runnable() {
			@Override
			public void run() {
				openSettings();
			}
		});
	}

	public void buyButtonClicked(View v) {
		mSideMenuController.hideWithAction(new Runnable() {
			@Override
			public void run() {
				openActivity(StoreActivity.class, 1002);
			}
		});
	}

	public void helpButtonClicked(View v) {
		mSideMenuController.hideWithAction(new Runnable() {
			@Override
			public void run() {
				openActivity(HelpActivity.class);
			}
		});
	}

	/**
	 * Host only. When running, a successful pause (status 0) schedules the spinner 250 ms later
	 * and turns the button into Resume; when paused, a successful resume turns it back.
	 * clientGamePaused hides the spinner through hidePauseGameDialog.
	 */
	public void pauseButtonClicked(View v) {
		if (mModel.isHost) {
			final Button pauseButton = (Button) v;
			final View cancelHand = findViewById(R.id.cancelHandButton);
			if (mModel.isGameRunning) {
				synchronized (this) {
					if (mApp.getServer().pauseGame() == 0) {
						// The task posts the spinner only if mPauseDialogTask still holds it under
						// the activity lock, so a cancelled or hidden task shows nothing.
						mTableTimer.schedule(mPauseDialogTask = new TimerTask() {
							@Override
							public void run() {
								synchronized (TableActivity.this) {
									if (mPauseDialogTask != null) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												showPauseGameDialog();
											}
										});
										mPauseDialogTask = null;
									}
								}
							}
						}, 250);

						pauseButton
								.setText(R.string.SIDEMENU_BUTTON_RESUME);
						int icon = R.drawable.icon_menu_resume_side;
						pauseButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
					}
				}
			} else { // game is paused
				if (mApp.getServer().resumeGame() == 0) {
					pauseButton.setText(R.string.SIDEMENU_BUTTON_PAUSE);
					int icon = R.drawable.icon_menu_pause_side;
					pauseButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Asks for confirmation unless the crazy clicker runs; a confirmed cancel closes the side menu
	 * first and cancels the hand from its hide action.
	 */
	public void cancelHandButtonClicked(View v) {
		if (mCrazyClicker.isRunning()) {
			handleHandCancel();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.DIALOG_CANCEL_HAND_MESSAGE)
					.setTitle(R.string.DIALOG_CANCEL_HAND_TITLE)
					.setNegativeButton(R.string.DIALOG_CANCEL_HAND_BUTTON_NEGATIVE, null)
					.setPositiveButton(R.string.DIALOG_CANCEL_HAND_BUTTON_POSITIVE,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mSideMenuController
											.hideWithAction(new Runnable() {
												@Override
												public void run() {
													handleHandCancel();
												}
											});
								}
							}).setCancelable(false);
			Dialog cancelHandDialog = builder.create();
			cancelHandDialog.show();
		}
	}

	/**
	 * Host only, and only if no cancel spinner is up. The spinner shows before the request; a
	 * non-zero status hides it again with a message, while on success it stays until handCancelled
	 * hides it.
	 */
	private void handleHandCancel() {
		if (mModel.isHost) {
			synchronized (this) {
				if (mCancelHandProgressDialog == null) {
					showCancelHandDialog();
					if (mApp.getServer().cancelCurrentHand() != 0) {
						hideCancelHandProgressDialog();
						if (!mCrazyClicker.isRunning())
							Utils.showMessageBox(TableActivity.this,
								"No hand in progress");
					}
				}
			}
		}
	}

	void openActivity(Class<?> cls) {
		openActivity(cls, -1);
	}

	void openActivity(Class<?> cls, int requestCode) {
		openActivity(new Intent(this, cls), requestCode);
	}

	void openActivity(Intent intent) {
		openActivity(intent, -1);
	}

	/**
	 * On devices without the large-screen flag the window leaves full screen before the next
	 * activity starts; onResume clears that flag again. A negative request code starts without a
	 * result.
	 */
	void openActivity(Intent intent, int requestCode) {
		if (!getResources().getBoolean(R.bool.large_screen)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		if (requestCode < 0)
			startActivity(intent);
		else
			startActivityForResult(intent, requestCode);
	}

	void openHistory() {
		Intent intent = new Intent(this, HistoryActivity.class);
		intent.putExtra("showCurrent", true);
		openActivity(intent);
	}

	void openSettings() {
		openActivity(SettingsActivity.class);
	}

	private Settings.Listener mSettingsListener;

	/**
	 * Relaunches this screen with the same start intent, marked to skip automatic seating and
	 * carrying the crazy clicker state. In the foreground it closes this instance and starts the
	 * intent on the UI thread; in the background it only sets mReconnect for onResume. It can be
	 * called from pool threads.
	 */
	private synchronized void reconnect() {
		Utils.logWarning("reconnect()");
		mStartIntent.putExtra(SUPPRESS_AUTO_SEAT_KEY, true);
		mStartIntent.putExtra(CRAZY_CLICKER_KEY, mCrazyClicker.isRunning());

		if (mIsInForeground) {
			close();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startActivity(mStartIntent);
				}
			});
		} else
			mReconnect = true;

	}

	/**
	 * Points the start intent at the given address and port, then reconnects.
	 */
	private void reconnect(HostInfo hostInfo) {
		Utils.logWarning("reconnect(" + hostInfo.toString() + ")");
		mStartIntent.putExtra("hostAddress", hostInfo.getIpAddress());
		mStartIntent.putExtra("hostPort", hostInfo.getPort());
		reconnect();
	}

	/**
	 * Builds a high-priority turn notification that vibrates only when the vibration preference is
	 * on; tapping it opens TableActivity with CLEAR_TOP and SINGLE_TOP, which reuse an existing
	 * instance on top instead of stacking a new one. onResume and close cancel it.
	 */
	private void showTurnNotification() {
		long[] pattern = Settings.instance.isOn(R.string.pref_vibration) ? mVibratePattern
				: new long[0];

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setSmallIcon(R.drawable.icon_poke_notify)
				.setContentTitle("It's your turn now")
				.setContentText("Get back to the game!")
				.setAutoCancel(true)
				.setVibrate(pattern);

		Intent resultIntent = new Intent(this, TableActivity.class);

		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(Constants.NOTIFICATION_TURN, builder.build());
	}

	@Override
	public void hearShake() {
		if (Settings.instance.isOn(R.string.pref_shake))
			SoundController.instance.playShake();
	}

	/**
	 * Shows the slow-connection spinner only when neither it nor the connecting spinner is up and
	 * the window is active; its button leaves the table as disconnected.
	 */
	protected synchronized void showWaitingDialog() {
		if (mProgressDialogWaitingForPacket == null && mProgressDialog == null
				&& getWindow().isActive()) {
			mProgressDialogWaitingForPacket = createProgressSpinnerWithNegativeButton(this,
					R.string.DIALOG_CONNECTION_SLOW_PROGRESS_MESSAGE,
					R.string.DIALOG_CONNECTION_SLOW_PROGRESS_BUTTON, null);

			mProgressDialogWaitingForPacket.setCanceledOnTouchOutside(false);
			mProgressDialogWaitingForPacket.setCancelable(false);

			mProgressDialogWaitingForPacket.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);

					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							handleLeaveTable(true);
						}
					});
				}
			});
			mProgressDialogWaitingForPacket.show();
		}
	}

	protected synchronized void hideWaitingDialog() {
		if (mProgressDialogWaitingForPacket != null) {
			mProgressDialogWaitingForPacket.dismiss();
			mProgressDialogWaitingForPacket = null;
		}
	}

	/**
	 * The view's tag holds the resource-id name of a Switch; the Switch is looked up by that name,
	 * toggled, and its click listener fired, so sit-out sees the new checked state.
	 */
	public void onSwitchButtonClicked(View v) {
		mHeroCardsController.cancelTouch();
		String name = (String) v.getTag();
		String packageName = getPackageName();
		Switch switchButton = (Switch) findViewById(getResources()
				.getIdentifier(name, "id", packageName));
		switchButton.toggle();
		switchButton.callOnClick();
	}

	/**
	 * The poke is sent and counted as a premium use only when premiumGuard returns false.
	 */
	public void onPokeClicked(View v) {
		if (!PremiumOptionsController.instance
				.premiumGuard(TableActivity.this, R.string.guard_poke)) {
			mMainController.poke();
			PremiumOptionsController.instance.premiumUsed(R.string.guard_poke);
		}
	}

	public void onFoldClicked(View v) {
		handleFold(false);
	}

	/**
	 * Fold from the button (false) or the swipe gesture (true). If the fold hint is still unseen
	 * with double swipe on, a button press only shows the hint and a gesture shows it with fold
	 * and undo actions. If checking is possible a dialog offers fold, check or cancel; otherwise
	 * the fold goes out directly.
	 */
	private void handleFold(boolean fromGesture) {
		mHeroCardsController.cancelTouch();

		if (isRaisePopupOpened())
			mRaisePopup.dismiss();

		if (!Settings.instance.wasHintShown(R.string.hint_fold_shown)
				&& Settings.instance.isOn(R.string.pref_double_swipe)
				&& (fromGesture || !mHintsController.wasHintShownRecently())
				&& !mCrazyClicker.isRunning()) {
			if (!fromGesture) {
				mHintsController.showFoldHint();
			} else {
				mHintsController.showFoldHintOnAction(new HintsController.Listener() {
					@Override
					public void onPositiveAction() {
						handleFold(false);
					}

					@Override
					public void onNegativeAction() {
						mHeroCardsController.returnToPosition();
					}
				});
			}
		} else if (mModel.toolbarModel.canCheck && !mCrazyClicker.isRunning()) {
			// Reached only when the hand allows a check, so the hero is offered a free check
			// before giving up the cards.
			DialogInterface.OnClickListener fold = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mMainController.makeBettingAction(BettingAction.Fold);
				}
			};

			DialogInterface.OnClickListener check = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mHeroCardsController.returnToPosition();
					mMainController.makeBettingAction(BettingAction.Check);
				}
			};

			DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mHeroCardsController.returnToPosition();
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.DIALOG_FOLD_MESSAGE)
					.setNegativeButton(R.string.DIALOG_FOLD_BUTTON_NEGATIVE, cancel)
					.setNeutralButton(R.string.DIALOG_FOLD_BUTTON_NEUTRAL, check)
					.setPositiveButton(R.string.DIALOG_FOLD_BUTTON_POSITIVE, fold);
			Dialog foldDialog = builder.create();
			foldDialog.show();
		} else
			mMainController.makeBettingAction(BettingAction.Fold);
	}

	public void onCheckClicked(View v) {
		handleCheck(false);
	}

	/**
	 * Same flow as handleFold for the double-tap check: an unseen hint is shown instead of
	 * checking, and from a gesture the hint's positive action checks through the button path.
	 */
	private void handleCheck(boolean fromGesture) {
		mHeroCardsController.cancelTouch();

		if (isRaisePopupOpened())
			mRaisePopup.dismiss();

		if (!Settings.instance.wasHintShown(R.string.hint_check_shown)
				&& Settings.instance.isOn(R.string.pref_double_tap)
				&& (fromGesture || !mHintsController.wasHintShownRecently())
				&& !mCrazyClicker.isRunning()) {
			if (!fromGesture) {
				mHintsController.showCheckHint();
			} else {
				mHintsController.showCheckHintOnAction(new HintsController.Listener() {
					@Override
					public void onPositiveAction() {
						handleCheck(false);
					}

					@Override
					public void onNegativeAction() {
					}
				});
			}
		} else {
			mMainController.makeBettingAction(BettingAction.Check);
		}
	}

	public void onCallClicked(View v) {
		mHeroCardsController.cancelTouch();

		if (isRaisePopupOpened())
			mRaisePopup.dismiss();

		mMainController.makeBettingAction(BettingAction.Call);
	}

	/**
	 * The first tap opens the raise popup unless the raise is all-in; the next tap, while the
	 * button reads Confirm, closes the popup and sends a bet or raise.
	 */
	public void onRaiseClicked(View v) {
		mHeroCardsController.cancelTouch();

		ToolbarModel model = mModel.toolbarModel;

		if (!isRaisePopupOpened() && !model.raiseIsAllIn) {
			showRaisePopup(v);
		} else {
			if (isRaisePopupOpened())
				mRaisePopup.dismiss();

			BettingAction action = model.isBet ? BettingAction.Bet : BettingAction.Raise;
			long amount = model.selectedAmount;
			// An amount picked on the slider or with the step buttons is taken from the displayed
			// text, not from selectedAmount.
			if (!model.isExactAmount && model.selectedAmountText != null && !model.raiseIsAllIn) {
				// the cash game text starts with a currency sign
				IntRef outAmount = new IntRef();
				boolean amountRecognized = NativeLib.isAmountStringValid(
					mModel.isTournament ? model.selectedAmountText : model.selectedAmountText.substring(1), outAmount);
				Assert.assertTrue(amountRecognized);
				long parsedAmount = outAmount.getValue();
				// Tournament amounts are divided by 100 after parsing, the same as in the popup's
				// text watcher.
				if (mModel.isTournament)
					parsedAmount /= 100;
				// Never below the minimum raise; a parsed 300 with minimum 400 is sent as 400.
				amount = Math.max(model.minAmount, parsedAmount);
			}
			mMainController.makeBettingAction(action, amount);
		}
	}

	/**
	 * Tells the controller to muck, then counts a premium use only if at least one hero card is
	 * selected.
	 */
	public void onMuckClicked(View v) {
		mMainController.muck();
		boolean hasMucked = false;
		TableModel model = this.mModel.tableModel;
		for (CardModel card : model.heroCards) {
			if (card.isSelected) {
				hasMucked = true;
			}
		}
		if (hasMucked)
			PremiumOptionsController.instance.premiumUsed(R.string.guard_muck);
	}

	public void onStandUpClicked(View v) {
		mMainController.signOut();
	}

	public void onRebuyClicked(View v) {
		handleRebuyOption();
	}

	/**
	 * SignInFragment callback: tournaments sign in by name only, cash games also send the chosen
	 * buy-in.
	 */
	@Override
	public void onJoin(String name, int buyIn) {
		if (mModel.isTournament) {
			mMainController.signInToSitAndGo(name);
		} else {
			mMainController.signInToCashGame(buyIn, name);
		}
	}

	/**
	 * Releases the reserved seat when the sign-in dialog is cancelled.
	 */
	@Override
	public void onCancel() {
		mMainController.releaseSeat();
	}

	public void showPopupClicked(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.actions, popup.getMenu());
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	/**
	 * Connects the toolbar views and the ToolbarModel both ways: user input writes to the model,
	 * and model change events, which may come from any thread, are posted to the UI thread and
	 * matched by property name.
	 */
	private void createToolbar() {
		final UniformLayout gameToolbar = (UniformLayout) findViewById(R.id.game_toolbar);
		final UniformLayout observerToolbar = (UniformLayout) findViewById(R.id.observer_toolbar);
		final View pausedTableCover = findViewById(R.id.paused_table_cover);
		final View pausedScreenCover = findViewById(R.id.paused_screen_cover);
		final View pausedToolbarCover = findViewById(R.id.paused_toolbar_cover);

		final Switch preFoldButton = (Switch) findViewById(R.id.preFoldButton);
		final Switch preCheckButton = (Switch) findViewById(R.id.preCheckButton);
		final Switch preCallButton = (Switch) findViewById(R.id.preCallButton);
		final Switch preCheckFoldButton = (Switch) findViewById(R.id.preCheckFoldButton);
		final Button pokeButton = (Button) findViewById(R.id.pokeButton);
		final Button foldButton = (Button) findViewById(R.id.foldButton);
		final Button checkButton = (Button) findViewById(R.id.checkButton);
		final Button callButton = (Button) findViewById(R.id.callButton);
		final Button raiseButton = (Button) findViewById(R.id.raiseButton);
		final Button showButton = (Button) findViewById(R.id.showButton);
		final Button muckButton = (Button) findViewById(R.id.muckButton);
		final Button standUpButton = (Button) findViewById(R.id.standUpButton);
		final Switch sitOutButton = (Switch) findViewById(R.id.sitOutButton);
		final Button rebuyButton = (Button) findViewById(R.id.rebuyButton);
		final Button nextHandButton = (Button) findViewById(R.id.nextHandButton);

		final TextView preFoldLabel = (TextView) findViewById(R.id.preFoldLabel);
		final TextView preCallLabel = (TextView) findViewById(R.id.preCallLabel);
		final TextView preCheckFoldLabel = (TextView) findViewById(R.id.preCheckFoldLabel);
		final TextView preCheckLabel = (TextView) findViewById(R.id.preCheckLabel);
		final TextView sitOutLabel = (TextView) findViewById(R.id.sitOutLabel);

		preFoldButton.setText(R.string.TOOLBAR_BUTTON_FOLD);
		preFoldLabel.setText(R.string.TOOLBAR_BUTTON_FOLD);
		preCheckFoldButton.setText(R.string.TOOLBAR_BUTTON_CHECK_FOLD);
		preCheckFoldLabel.setText(R.string.TOOLBAR_BUTTON_CHECK_FOLD);
		preCheckButton.setText(R.string.TOOLBAR_BUTTON_CHECK);
		preCheckLabel.setText(R.string.TOOLBAR_BUTTON_CHECK);
		sitOutButton.setText(R.string.TOOLBAR_BUTTON_SIT_OUT);
		sitOutLabel.setText(R.string.TOOLBAR_BUTTON_SIT_OUT);
		foldButton.setText(R.string.TOOLBAR_BUTTON_FOLD);
		checkButton.setText(R.string.TOOLBAR_BUTTON_CHECK);
		nextHandButton.setText(R.string.TOOLBAR_BUTTON_DEAL);
		pokeButton.setText(R.string.TOOLBAR_BUTTON_POKE);
		rebuyButton.setText(R.string.TOOLBAR_BUTTON_REBUY);
		standUpButton.setText(R.string.TOOLBAR_BUTTON_STAND_UP);

		// on large screens the switch texts are shown in separate labels
		final boolean isLargeScreen = getResources().getBoolean(R.bool.large_screen);
		if (isLargeScreen) {
			preFoldButton.setText("");
			preCheckButton.setText("");
			preCallButton.setText("");
			preCheckFoldButton.setText("");
			sitOutButton.setText("");
		}

		// The pre-action switches use checked-change listeners, so setChecked calls from model
		// events below also write the state back to the model.
		preFoldButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mModel.toolbarModel.setFoldChecked(isChecked);
			}
		});

		preCheckButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mModel.toolbarModel.setCheckChecked(isChecked);
			}
		});

		preCallButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mModel.toolbarModel.setCallChecked(isChecked);
			}
		});

		preCheckFoldButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mModel.toolbarModel.setCheckFoldChecked(isChecked);
			}
		});

		// Sit-out uses a click listener rather than a checked-change one, so setChecked from a
		// SitOutChecked event does not send sit-out or return-to-play again.
		sitOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CompoundButton) v).isChecked();
				mModel.toolbarModel.setSitOutChecked(isChecked);
				if (isChecked)
					mMainController.sitOut();
				else
					mMainController.returnToPlay();
			}
		});

		mModel.toolbarModel.addOnPropertyChangedListener(new OnPropertyChangedListener() {
			@Override
			public void onPropertyChanged(final String name, final Object value) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						switch (name) {
						// Visibility of a pre-action switch is applied to its parent, the
						// container that also holds the switch's label.
						case "PreFoldButtonVisible":
							Utils.setViewVisibility((View) preFoldButton.getParent(), (Boolean) value);
							break;
						case "PreCheckButtonVisible":
							Utils.setViewVisibility((View) preCheckButton.getParent(), (Boolean) value);
							break;
						case "PreCallButtonVisible":
							Utils.setViewVisibility((View) preCallButton.getParent(), (Boolean) value);
							break;
						case "PreCheckFoldButtonVisible":
							Utils.setViewVisibility((View) preCheckFoldButton.getParent(), (Boolean) value);
							break;
						case "PokeButtonVisible":
							Utils.setViewVisibility(pokeButton, (Boolean) value);
							break;
						case "FoldButtonVisible":
							Utils.setViewVisibility(foldButton, (Boolean) value);
							break;
						case "CheckButtonVisible":
							Utils.setViewVisibility(checkButton, (Boolean) value);
							break;
						case "CallButtonVisible":
							Utils.setViewVisibility(callButton, (Boolean) value);
							break;
						case "RaiseButtonVisible":
							Utils.setViewVisibility(raiseButton, (Boolean) value);
							break;
						case "ShowButtonVisible":
							Utils.setViewVisibility(showButton, (Boolean) value);
							break;
						case "MuckButtonVisible":
							Utils.setViewVisibility(muckButton, (Boolean) value);
							break;
						case "StandUpButtonVisible":
							Utils.setViewVisibility(standUpButton, (Boolean) value);
							break;
						case "SitOutButtonVisible":
							Utils.setViewVisibility((View) sitOutButton.getParent(), (Boolean) value);
							break;
						case "RebuyButtonVisible":
							Utils.setViewVisibility(rebuyButton, (Boolean) value);
							break;
						case "NextHandButtonVisible":
							Utils.setViewVisibility(nextHandButton, (Boolean) value);
							break;
						case "SitOutChecked":
							sitOutButton.setChecked((Boolean) value);
							break;
						case "FoldChecked":
							preFoldButton.setChecked((Boolean) value);
							break;
						case "CheckFoldChecked":
							preCheckFoldButton.setChecked((Boolean) value);
							break;
						case "CheckChecked":
							preCheckButton.setChecked((Boolean) value);
							break;
						case "CallChecked":
							preCallButton.setChecked((Boolean) value);
							break;
						case "GameToolbarVisible":
							Utils.setViewVisibility(gameToolbar, (Boolean) value);
							break;
						case "ObserverToolbarVisible":
							Utils.setViewVisibility(observerToolbar, (Boolean) value);
							break;
						case "PausedToolbarVisible":
							Utils.setViewVisibility(pausedTableCover, (Boolean) value);
							Utils.setViewVisibility(pausedScreenCover, (Boolean) value);
							Utils.setViewVisibility(pausedToolbarCover, (Boolean) value);
							break;
						case "CallText": {
							String text = (String) value;
							// The call amount also goes on the pre-call label on large screens, or
							// on the pre-call switch itself otherwise.
							callButton.setText(text);
							(isLargeScreen ? preCallLabel : preCallButton).setText(text);
							break;
						}
						case "RaiseText":
							raiseButton.setText((String) value);
							break;
						case "MuckText":
							muckButton.setText((String) value);
							break;
						case "ShowText":
							showButton.setText((String) value);
							break;
						case "HandStartText":
							nextHandButton.setText((String) value);
							break;
						default:
							break;
						}
					}
				});
			}
		});
	}

	private PlayStoreModelListener mPlayStoreModelListener;
	private PlayStoreModel mPlayStoreModel;

	Dialog mCloseTableDialog;

	AlertDialog mAdDialog;

	/**
	 * When the store state changes, the buy button follows the premium state, any ad prompt
	 * closes, and the controller is told the ad was watched.
	 */
	private class PlayStoreModelListener implements UpdatableModel.Listener {
		@Override
		public void onUpdated() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.setViewVisibility(findViewById(R.id.buyButton), !mApp
							.getPlayStoreModel().hasPremium());
					hideAdDialog();
					mMainController.watchedAd();
				}
			});
		}
	}

	/**
	 * Lets HeroCardsController ask whether gestures may act and report peeks, hides, folds and
	 * checks.
	 */
	private class HeroCardsControllerListener implements HeroCardsController.Listener {
		/**
		 * Cards move only with a seated, playing hero, between the Started and Showdown stages by
		 * enum order, and not on the hero's turn at showdown.
		 */
		private boolean canMoveCards() {
			TableModel tableModel = mModel.tableModel;
			return tableModel.heroSeatModel != null
					&& tableModel.stage.ordinal() >= HandStage.Started.ordinal()
					&& tableModel.stage.ordinal() <= HandStage.Showdown.ordinal()
					&& (tableModel.stage != HandStage.Showdown || !tableModel.isHeroTurn)
					&& tableModel.heroSeatModel.player.isPlaying;
		}

		@Override
		public void overHalf() {
			Settings.instance.markHintShown(R.string.hint_hero_cards_shown);
		}

		@Override
		public void peeked() {
			if (canMoveCards())
				mMainController.peekCards();
		}

		@Override
		public void hidden() {
			if (canMoveCards())
				mMainController.hideCards();
		}

		/**
		 * Double-tap check works only with the preference on and the check button visible.
		 */
		@Override
		public boolean canCheck() {
			if (Settings.instance.isOn(R.string.pref_double_tap)) {
				View checkButton = findViewById(R.id.checkButton);
				return checkButton != null && Utils.isVisible(checkButton);
			}
			return false;
		}

		@Override
		public boolean canFold() {
			if (Settings.instance.isOn(R.string.pref_double_swipe)) {
				View foldButton = findViewById(R.id.foldButton);
				return foldButton != null && Utils.isVisible(foldButton);
			}
			return false;
		}

		@Override
		public void onFoldState(boolean pressed) {
			View foldButton = findViewById(R.id.foldButton);
			if (foldButton != null)
				foldButton.setPressed(pressed);
		}

		/**
		 * A completed fold gesture releases the pressed look on the button and folds through the
		 * gesture path.
		 */
		@Override
		public void onFold() {
			View foldButton = findViewById(R.id.foldButton);
			if (foldButton != null) {
				foldButton.setPressed(false);
				handleFold(true);
			}
		}

		@Override
		public void onCheck() {
			View checkButton = findViewById(R.id.checkButton);
			if (checkButton != null)
				handleCheck(true);
		}
	}

	/**
	 * Sets the leave button text; only the host gets the pause and cancel-hand buttons, with
	 * cancel-hand enabled while a hand is in progress.
	 */
	private void createSideMenu() {
		final Button leaveButton = (Button)findViewById(R.id.leaveButton);
		final Button historyButton = (Button)findViewById(R.id.historyButton);
		final Button settingsButton = (Button)findViewById(R.id.settingsButton);
		final Button helpButton = (Button)findViewById(R.id.helpButton);
		final Button buyButton = (Button)findViewById(R.id.buyButton);
		final Button pauseGameButton = (Button)findViewById(R.id.pauseGameButton);
		final View cancelHandButton = findViewById(R.id.cancelHandButton);

		if (mModel.isHost) {
			leaveButton.setText(R.string.SIDEMENU_BUTTON_LEAVE_GAME_HOST);
			// onCreate has already returned when a host has no server, so a server exists here.
			cancelHandButton.setEnabled(mApp.getServer().isHandInProgress());
			Utils.setViewVisibility(cancelHandButton, true);
			Utils.setViewVisibility(pauseGameButton, true);
		} else {
			leaveButton.setText(R.string.SIDEMENU_BUTTON_LEAVE_GAME);
		}
	}

	/**
	 * Measures the screen and lays the table out in the space above the toolbar.
	 */
	@SuppressLint("NewApi")
	private void calculateTableDimensions() {
		mDisplayMetrics = new DisplayMetrics();
		// getRealMetrics on KitKat and later counts the navigation bar area, which immersive mode
		// gives to the app; older versions report the area without system decorations.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);
		} else {
			getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		}

		int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);

		Utils.logDebug(mDisplayMetrics.toString());
		mModel.tableModel.calculateTablePositions(mDisplayMetrics.widthPixels,
				mDisplayMetrics.heightPixels - toolbarHeight, getResources());
		// The background bitmap is static, so it is decoded once per process, sized to the display
		// metrics.
		if (TableModel.BACKGROUND == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// No density scaling, so the bitmap keeps the pixel size of the chosen resource.
			options.inScaled = false;
			TableModel.BACKGROUND = BitmapFactory
					.decodeResource(getResources(), BackgroundResource.
							getResource(mDisplayMetrics), options);
		}
	}

	/**
	 * A host stores the server's game state in the bundle; onCreate reads it back to restart the
	 * server when the activity is recreated without one.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Utils.logWarning("TableActivity.onSaveInstanceState()");

		if (mModel.isHost) {
			GameState gameState = mApp.getServer().getState();
			if (gameState != null) {
				outState.putByteArray("gameState", gameState.toByteArray());
			}
		}
	}

	/**
	 * Starts shake detection, removes any turn notification, returns to full screen and hides the
	 * system bars. Under the activity lock it marks the foreground and runs a reconnect deferred
	 * while in the background.
	 */
	@Override
	protected void onResume() {
		Utils.logMessage("TableActivity.onResume()");

		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mShakeDetector.start(sensorManager);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Constants.NOTIFICATION_TURN);

		// Undoes the flag that openActivity sets before starting another activity on smaller
		// screens.
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		mHideSystemBars.run();
		View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				Utils.logWarning("onSystemUiVisibilityChange(" + visibility
						+ ")");

				// The full-screen flag being clear means the bars came back, for example after a
				// swipe from the edge.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					// the system bars are visible: hide them again after a delay
					Utils.logWarning("posting hide runnable");
					// Clears messages with code 0, the code posted runnables carry, so only the
					// latest hide post remains.
					mHideHandler.removeMessages(0);
					mHideHandler.postDelayed(mHideSystemBars,
							AUTO_HIDE_DELAY_MILLIS);
				}
			}
		});

		// Synchronized with reconnect, which reads mIsInForeground under this same lock.
		synchronized(this) {
			mIsInForeground = true;
			if (mReconnect)
				reconnect();
		}

		super.onResume();

		AdsController.instance.onResume();
	}

	@Override
	protected void onPause() {
		Utils.logMessage("TableActivity.onPause()");

		mShakeDetector.stop();

		super.onPause();

		AdsController.instance.onPause();

		synchronized (this) {
			mIsInForeground = false;
		}
	}

	@Override
	protected void onStart() {
		Utils.logMessage("TableActivity.onStart()");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Utils.logMessage("TableActivity.onRestart()");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Utils.logMessage("TableActivity.onStop()");
		super.onStop();
	}

	/**
	 * Hides the system bars again when the window regains focus, for example after a dialog
	 * closes, and drops a pending hide when focus is lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Utils.logMessage("TableActivity.onWindowFocusChanged("
				+ (hasFocus ? "has focus" : "not focused") + ")");
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			mHideSystemBars.run();
		} else {
			mHideHandler.removeMessages(0);
		}
	}

	/**
	 * True exactly while mRaisePopup is set; the popup's dismiss listener sets it back to null.
	 */
	public boolean isRaisePopupOpened() {
		return mRaisePopup != null;
	}

	public void hideRaisePopup() {
		if (isRaisePopupOpened()) {
			mRaisePopup.dismiss();
			mRaisePopup = null;
		}
	}

	/**
	 * Opens the raise popup over the raise button, which turns yellow and reads Confirm until the
	 * popup closes. The slider and text field both write the amount into the ToolbarModel, which
	 * onRaiseClicked sends on the next tap.
	 */
	protected void showRaisePopup(final View buttonView) {
		// The big blind from the cash game info sets the step of the plus and minus buttons.
		final long bb = mModel.cashGameInfo.bb;
		ViewGroup tableLayout = (ViewGroup) findViewById(R.id.table_overlay);

		final Button button = (Button) buttonView;
		final CharSequence text = button.getText();
		button.setBackgroundResource(R.drawable.toolbar_button_background_yellow);
		button.setText(R.string.TOOLBAR_BUTTON_CONFIRM);

		int[] location = new int[2];
		buttonView.getLocationOnScreen(location);

		int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
		// Twice the popup width dimension; the height below is the overlay height minus the
		// toolbar, so the popup covers the table but not the toolbar.
		int raisePopupWindowWidth = getResources().getDimensionPixelSize(R.dimen.raise_popup_width) * 2;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.raise_popup, null);

		final PopupWindow popupWindow = new PopupWindow(view);
		popupWindow.setWidth(raisePopupWindowWidth);
		popupWindow.setHeight(tableLayout.getHeight() - toolbarHeight);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// PopupWindow needs a background drawable before outside touches can dismiss it on older
		// platform versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				button.setText(text);
				button.setBackgroundResource(R.drawable.toolbar_button_background_blue);
				mRaisePopup = null;
			}
		});

		Button foldButton = (Button) findViewById(R.id.foldButton);
		Button checkButton = (Button) findViewById(R.id.checkButton);
		Button callButton = (Button) findViewById(R.id.callButton);
		Button raiseButton = (Button) findViewById(R.id.raiseButton);

		// toolbar buttons stay clickable while the popup is open
		final ArrayList<View> buttons = new ArrayList<View>();
		// Only visible action buttons can be pressed through the popup.
		Utils.addIfVisible(foldButton, buttons);
		Utils.addIfVisible(checkButton, buttons);
		Utils.addIfVisible(callButton, buttons);
		Utils.addIfVisible(raiseButton, buttons);

		final View raisePopupContainer = view.findViewById(R.id.raise_popup_container);

		// Routes touches that land on toolbar buttons to those buttons. A down on a button presses
		// it; moving off releases it; lifting on the still-pressed button clicks it. A tap that
		// began neither on a button nor inside the popup closes it. Returning true keeps a button
		// gesture from reaching the popup.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			View mDownButton;
			boolean mDownEventInsidePopup;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					mDownEventInsidePopup = Utils.isPointInsideView(event.getRawX(), event.getRawY(),
							raisePopupContainer);
					for (View candidate : buttons) {
						if (Utils.isPointInsideView(event.getRawX(), event.getRawY(), candidate)) {
							mDownButton = candidate;
							break;
						}
					}
					if (mDownButton != null) {
						mDownButton.setPressed(true);
						return true;
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (mDownButton != null) {
						if (!Utils.isPointInsideView(event.getRawX(), event.getRawY(), mDownButton))
							mDownButton.setPressed(false);
						return true;
					}
				} else if (action == MotionEvent.ACTION_UP) {
					if (mDownButton != null) {
						if (mDownButton.isPressed()
								&& Utils.isPointInsideView(event.getRawX(), event.getRawY(), mDownButton))
							mDownButton.performClick();
						mDownButton.setPressed(false);
					}
					// The popup closes only for a tap that started outside both the popup
					// container and every button.
					if (!mDownEventInsidePopup && mDownButton == null)
						popupWindow.dismiss();
					boolean handled = mDownButton != null;
					mDownButton = null;
					return handled;
				}
				return false;
			}
		});

		popupWindow.setAnimationStyle(0);
		updateUiVisibility(view);

		int gravity = Gravity.TOP | Gravity.LEFT;
		// Centres the popup over the button: button left 600, width 200 and popup width 400 give
		// 600 + (200 − 400) / 2 = 500, so the popup spans 500–900 around the centre at 700.
		int deltaX = location[0] + (buttonView.getWidth() - raisePopupWindowWidth) / 2;
		int deltaY = 0;
		popupWindow.showAtLocation(buttonView, gravity, deltaX, deltaY);
		// Focus is enabled after showing and applied with update, so the amount field can take
		// keyboard input.
		popupWindow.setFocusable(true);
		popupWindow.update();

		final ExtendedEditText betTextView = (ExtendedEditText) popupWindow.getContentView().findViewById(R.id.betTextView);
		final Slider betSlider = (Slider) popupWindow.getContentView().findViewById(R.id.betSlider);

		// The slider counts from 0 to max − min; amounts are mapped onto it exponentially.
		betSlider.setMax((int) (mModel.toolbarModel.maxAmount - mModel.toolbarModel.minAmount));
		setSliderPositionToAmount(betSlider, mModel.toolbarModel.selectedAmount);
		setBetAmountText(betTextView, mModel.toolbarModel.selectedAmount);

		betTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only typed text is checked; text set by code while the field is not focused is
				// ignored.
				if (betTextView.isFocused()) {
					IntRef amountRef = new IntRef();
					boolean isValidAmount = NativeLib.isAmountStringValid(s.toString(), amountRef);
					int amount = amountRef.getValue();
					if (mModel.isTournament)
						amount /= 100;
					// Valid only when parsed and within the toolbar's min and max; an invalid
					// amount marks the field but leaves the selection as it was.
					isValidAmount = isValidAmount && amount >= mModel.toolbarModel.minAmount
							&& amount <= mModel.toolbarModel.maxAmount;
					betTextView.setInvalid(!isValidAmount);
					// A new valid amount moves the slider and is marked exact, so onRaiseClicked
					// sends selectedAmount rather than parsing the text.
					if (isValidAmount && mModel.toolbarModel.selectedAmount != amount) {
						setSliderPositionToAmount(betSlider, amount);
						mModel.toolbarModel.isExactAmount = true;
					}
				}
			}
		});

		betTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Utils.logWarning("EditText.onFocusChange(" + hasFocus + ")");
				// Losing focus restores the immersive flags on the popup, which the keyboard can
				// clear, and shows the formatted amount again.
				if (!hasFocus) {
					updateUiVisibility(view);
					setBetAmountText(betTextView, mModel.toolbarModel.selectedAmount);
					betTextView.setInvalid(false);
				} else {
					// Gaining focus swaps the formatted text for the raw number to edit; when the
					// amount is not exact, the number is parsed from the displayed text and raised
					// to the minimum.
					Editable editable = betTextView.getText();
					String swapText = mAmountConverter.toRawString(mModel.toolbarModel.selectedAmount);
					ToolbarModel toolbarModel = mModel.toolbarModel;
					if (!toolbarModel.isExactAmount && toolbarModel.selectedAmountText != null
							&& !toolbarModel.raiseIsAllIn) {
						IntRef amountRef = new IntRef();
						boolean isValidAmount = NativeLib.isAmountStringValid(mModel.isTournament
								? toolbarModel.selectedAmountText : toolbarModel.selectedAmountText.substring(1),
								amountRef);
						Assert.assertTrue(isValidAmount);
						long parsedAmount = amountRef.getValue();
						if (mModel.isTournament)
							parsedAmount /= 100;
						long amount = Math.max(toolbarModel.minAmount, parsedAmount);
						swapText = mAmountConverter.toRawString(amount);
					}
					editable.replace(0, editable.length(), swapText, 0, swapText.length());
					betTextView.setTextColor(getResources().getColor(android.R.color.white));
				}
			}
		});

		betTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Utils.logWarning("EditText.onEditorAction(" + actionId + ")");
				return false;
			}
		});

		// The plus and minus buttons move to the next multiple of the big blind. With bb 200: 1150
		// up gives 1200 and down gives 1000; 1200 down gives 1000. The result is clamped to min
		// and max.
		betSlider.setOnIncrementListener(new Slider.OnIncrementListener() {
			@Override
			public void onClick(boolean isUp) {
				betTextView.clearFocus();
				// step to the next multiple of the big blind
				long newAmount = mModel.toolbarModel.selectedAmount;
				long rem = newAmount % bb;
				if (isUp) {
					newAmount += bb - rem;
				} else {
					newAmount -= rem;
					if (rem == 0)
						newAmount -= bb;
				}
				mModel.toolbarModel.isExactAmount = false;
				newAmount = Math.min(newAmount, mModel.toolbarModel.maxAmount);
				newAmount = Math.max(newAmount, mModel.toolbarModel.minAmount);
				setSliderPositionToAmount(betSlider, newAmount);
				setBetAmountText(betTextView, newAmount);
			}

			@Override
			public void onProgressChanged(int progress, boolean isFromTouch) {
				if (isFromTouch) {
					betTextView.clearFocus();
					// exponential scale: finer steps near the minimum amount
					double factor = (Math.pow(SLIDER_RANGE_BASE, (double) progress / betSlider.getMax()) - 1.0)
							/ (SLIDER_RANGE_BASE - 1.0);
					// Example: min 400, max 10000, slider max 1000, progress 500: factor (8^0.5 −
					// 1) / 7 ≈ 0.2612, amount 9600 × 0.2612 + 400 ≈ 2907.
					double amount = (mModel.toolbarModel.maxAmount - mModel.toolbarModel.minAmount) * factor
							+ mModel.toolbarModel.minAmount;
					mModel.toolbarModel.isExactAmount = false;
					mModel.toolbarModel.setSelectedAmount((long) amount);
					setBetAmountText(betTextView, (long) amount);
				}
			}
		});

		// Stored last, so isRaisePopupOpened turns true only after the popup is fully built.
		mRaisePopup = popupWindow;
	}

	/**
	 * Writes the amount to the field and to selectedAmountText. At the maximum the text becomes
	 * the pot label (limit game where the amount is not the hero's stack) or the all-in label, and
	 * the amount counts as exact.
	 */
	protected void setBetAmountText(TextView betTextView, long amount) {
		ToolbarModel toolbarModel = mModel.toolbarModel;
		if (toolbarModel.maxAmount == amount) {
			toolbarModel.isExactAmount = true;
			String text;
			if (mModel.bettingType != BettingType.NoLimit && amount != mModel.tableModel.heroSeatModel.player.stack)
				text = getString(R.string.MESSAGE_POT);
			else
				text = getString(R.string.MESSAGE_ALLIN);
			toolbarModel.selectedAmountText = text;
			betTextView.setText(text);
			betTextView.setTextColor(getResources().getColor(R.color.COLOR_TEXT_ALL_IN));
		} else {
			toolbarModel.selectedAmountText = mAmountConverter.toString(amount, true);
			betTextView.setText(toolbarModel.selectedAmountText);
			betTextView.setTextColor(getResources().getColor(android.R.color.white));
		}
	}

	/**
	 * Inverse of the slider mapping: y = (amount − min) / (max − min) × 7, progress = log base 8
	 * of (1 + y). For 2907 with min 400 and max 10000: y ≈ 1.828, log8(2.828) = 0.5, so progress
	 * 500 of 1000. It also stores the amount as selected in the model.
	 */
	protected void setSliderPositionToAmount(Slider betSlider, long newAmount) {
		double y = (double) (newAmount - mModel.toolbarModel.minAmount)
				/ (mModel.toolbarModel.maxAmount - mModel.toolbarModel.minAmount) * (SLIDER_RANGE_BASE - 1.0);
		double progress = Utils.logB(1.0 + y, SLIDER_RANGE_BASE);
		mModel.toolbarModel.setSelectedAmount(newAmount);
		betSlider.setSliderProgress((int) (betSlider.getMax() * progress));
	}

	/**
	 * Redraws the direct children of the overlay and the table layout after a dev flag change;
	 * postInvalidate lets this run from any thread.
	 */
	private void invalidateAllViews() {
		ViewGroup overlay = (ViewGroup) findViewById(R.id.table_overlay);
		ViewGroup layout = (ViewGroup) findViewById(R.id.table_layout);

		invalidateAllViewsInViewGroup(overlay);
		invalidateAllViewsInViewGroup(layout);
	}

	private void invalidateAllViewsInViewGroup(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); ++i) {
			View view = group.getChildAt(i);
			view.postInvalidate();
		}
	}

	private void vibrate() {
		// Repeat index −1 plays the pattern once.
		mVibrator.vibrate(mVibratePattern, -1);
	}

	private void blinkScreen() {
		blinkScreen(true);
	}

	/**
	 * Fades the blink overlay from 0.8 to 0.2 opacity, then hides it. With repeat, one more blink
	 * without repeat is scheduled on the timer after the interval, so a poke gives two blinks.
	 */
	private void blinkScreen(final boolean repeat) {
		final View container = findViewById(R.id.blink_screen_container);

		container.setAlpha(0.8f);
		Utils.setViewVisibility(container, true);

		final Resources resources = getResources();

		container.animate().
				alpha(0.2f).
				setDuration(resources.getInteger(R.integer.BLINK_SCREEN_ANIMATION_DURATION)).
				withEndAction(new Runnable() {
					@Override
					public void run() {
						Utils.setViewVisibility(container, false);

						// The timer is cancelled at destroy, which a blink may outlast.
						if (repeat && !mDestroyed) {
							mTableTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											blinkScreen(false);
										}
									});
								}
							}, resources.getInteger(R.integer.BLINK_SCREEN_ANIMATION_INTERVAL));
						}
					}
				});
	}

	/**
	 * Adds dev checkboxes that set static Utils flags and redraw the views, and replaces the
	 * crazy-clicker stub with a real CrazyClicker wired to its checkbox.
	 */
	private void setupDevOptions(ViewGroup overlay) {
		Utils.setViewVisibility(findViewById(R.id.bottom_options_overlay), true);

		CheckBox boundingBoxes = new CheckBox(this);
		boundingBoxes.setTextColor(Color.WHITE);
		boundingBoxes.setText("Show bounding boxes");
		boundingBoxes.setChecked(Utils.DRAW_BOUNDING_BOX);
		overlay.addView(boundingBoxes);

		boundingBoxes
		        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView,
			                boolean isChecked) {
				        Utils.DRAW_BOUNDING_BOX = isChecked;
				        invalidateAllViews();
			        }
		        });

		CheckBox autoNextHand = new CheckBox(this);
		autoNextHand.setTextColor(Color.WHITE);
		autoNextHand.setText("Auto next hand");
		autoNextHand.setChecked(Utils.AUTO_NEXT_HAND);
		overlay.addView(autoNextHand);

		autoNextHand
		        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView,
			                boolean isChecked) {
				        Utils.AUTO_NEXT_HAND = isChecked;
				        invalidateAllViews();
			        }
		        });

		CheckBox animationSlowdown = new CheckBox(this);
		animationSlowdown.setTextColor(Color.WHITE);
		animationSlowdown.setText("Animation slowdown");
		animationSlowdown.setChecked(Utils.ANIMATION_SLOWDOWN);
		overlay.addView(animationSlowdown);

		animationSlowdown
		        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView,
			                boolean isChecked) {
				        Utils.ANIMATION_SLOWDOWN = isChecked;
				        invalidateAllViews();
			        }
		        });

		CheckBox animationOff = new CheckBox(this);
		animationOff.setTextColor(Color.WHITE);
		animationOff.setText("Animation off");
		animationOff.setChecked(Utils.ANIMATION_OFF);
		overlay.addView(animationOff);

		animationOff
		        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView,
			                boolean isChecked) {
				        Utils.ANIMATION_OFF = isChecked;
				        invalidateAllViews();
			        }
		        });

		CheckBox animationSpeed = new CheckBox(this);
		animationSpeed.setTextColor(Color.WHITE);
		animationSpeed.setText("Animation speed");
		animationSpeed.setChecked(Utils.ANIMATION_SPEED);
		overlay.addView(animationSpeed);

		animationSpeed
		        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView,
			                boolean isChecked) {
				        Utils.ANIMATION_SPEED = isChecked;
				        invalidateAllViews();
			        }
		        });

		CheckBox playAllSounds = new CheckBox(this);
		playAllSounds.setTextColor(Color.WHITE);
		playAllSounds.setText("Play all sounds");
		playAllSounds.setChecked(Utils.PLAY_ALL_SOUNDS);
		overlay.addView(playAllSounds);

		playAllSounds
		        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView,
			                boolean isChecked) {
				        Utils.PLAY_ALL_SOUNDS = isChecked;
				        invalidateAllViews();
			        }
		        });

		final CheckBox crazyClicker = new CheckBox(this);
		crazyClicker.setTextColor(Color.WHITE);
		crazyClicker.setText("Crazy clicker");
		overlay.addView(crazyClicker);

		crazyClicker
		        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView,
			                boolean isChecked) {
				        if (isChecked)
				            mCrazyClicker.start();
				        else
				            mCrazyClicker.stop();
			        }
		        });

		// The clicker's start and stop callbacks keep the checkbox in step and pause or resume
		// sound; its reconnect callback runs under the controller lock.
		mCrazyClicker = new CrazyClicker(this,
				(ViewGroup)this.findViewById(R.id.table_overlay),
				(ViewGroup)this.findViewById(R.id.table_layout),
				new CrazyClicker.Listener() {
					@Override
					public void onStarted() {
						Utils.logError("CrazyClicker started");
						crazyClicker.setChecked(true);
						SoundController.instance.pause();
					}

					@Override
					public void onStopped() {
						Utils.logError("CrazyClicker stopped");
						crazyClicker.setChecked(false);
						SoundController.instance.resume();
					}

					@Override
					public void onReconnect() {
						Utils.logError("CrazyClicker forced reconnect");
						synchronized (mMainController) {
							reconnect();
						}
					}
				});

		CheckBox packetSlowdown = new CheckBox(this);
		packetSlowdown.setTextColor(Color.WHITE);
		packetSlowdown.setText("Packet slowdown");
		packetSlowdown.setChecked(Utils.PACKET_SLOWDOWN);
		overlay.addView(packetSlowdown);

		packetSlowdown
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Utils.PACKET_SLOWDOWN = isChecked;
						invalidateAllViews();
					}
				});

		CheckBox blockNetwork = new CheckBox(this);
		blockNetwork.setTextColor(Color.WHITE);
		blockNetwork.setText("Block network");
		blockNetwork.setChecked(Utils.NETWORK_BLOCKED);
		overlay.addView(blockNetwork);

		blockNetwork
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// notify needs the controller's monitor held, or it throws
						// IllegalMonitorStateException; it wakes a thread waiting on the
						// controller when the network block is lifted.
						synchronized (mMainController) {
							Utils.NETWORK_BLOCKED = isChecked;
							if (!Utils.NETWORK_BLOCKED)
								mMainController.notify();
						}
						invalidateAllViews();
					}
				});

		Button test = new Button(this);
		test.setText("test");
		overlay.addView(test);

		test.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveState(true);
			}
		});
	}

	/**
	 * Any touch stops the crazy clicker. The hero-card gestures get the event only when neither
	 * the table cover nor the hint is visible, and their exceptions are logged rather than thrown;
	 * normal dispatch always follows.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mCrazyClicker != null)
			mCrazyClicker.stop();
		View table_cover = findViewById(R.id.table_cover);
		View hintOverlay = findViewById(R.id.hint_view);
		if (table_cover != null && !Utils.isVisible(table_cover)
				&& hintOverlay != null && !Utils.isVisible(hintOverlay)) {
			try {
				mHeroCardsController.handleTouch(ev);
			} catch (Exception e) {
				Utils.logException("Error on HeroCardsController.handleTouch()", e);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Starts as a stub, so the isRunning checks throughout the class have an object before
	 * setupDevOptions replaces it.
	 */
	ICrazyClicker mCrazyClicker = new CrazyClickerMock();

	/**
	 * Creates the side menu, hint and hero-card controllers and adds the table views to the
	 * overlay. Children added later are drawn on top, so seats and their cards cover the board and
	 * pots, and the hero cards come last.
	 */
	private void setupTableViews(ViewGroup overlay) {
		View table_cover = findViewById(R.id.table_cover);
		View table_container = findViewById(R.id.table_container);
		View side_menu = findViewById(R.id.menu_container);
		View next_blinds = findViewById(R.id.next_blinds_container);
		View blinds = findViewById(R.id.blinds_container);
		View side_menu_touch_placeholder = findViewById(R.id.sidemenu_touch_placeholder);
		View toolbar_container = findViewById(R.id.toolbarLayout);

		mSideMenuController = new SideMenuController(
				this, mDisplayMetrics.widthPixels,
				side_menu_touch_placeholder,
				side_menu,
				next_blinds,
				blinds,
				table_container,
				table_cover,
				findViewById(R.id.options_overlay),
				toolbar_container,
				mModel.tableModel.heroCards);

		mHintsController = new HintsController((HintView)findViewById(R.id.hint_view), mSideMenuController, mDisplayMetrics);

		float sideMenuThreshold = this.getResources().getDimensionPixelOffset(R.dimen.side_menu_threshold);
		float topEdgeThreshold = this.getResources().getDimensionPixelOffset(R.dimen.top_edge_threshold);

		// Hero-card gestures only count inside the table, away from the side-menu strips on both
		// edges and the top edge.
		RectF touchRect = new RectF(
				sideMenuThreshold,
				topEdgeThreshold,
				mModel.tableModel.width - sideMenuThreshold,
				mModel.tableModel.height);

		mHeroCardsController = new HeroCardsController(this, mHeroCardsControllerListener,
				touchRect,
				mModel.tableModel.heroCards,
				mModel.tableModel.heroCardsPositions,
				mModel.tableModel.heroCardsShowdownPositions,
				mModel.tableModel.heroCardsVisiblePositions);

		overlay.addView(new BoardView(this, mModel.tableModel.board));
		overlay.addView(new TurnView(this, mModel.tableModel.turnLight));

		for (CardModel card : mModel.tableModel.board.cards) {
			overlay.addView(new CardView(this, card));
		}

		overlay.addView(new DealerButtonView(this, mModel.tableModel.button));

		for (ChipsModel pot : mModel.tableModel.pots.allPots) {
			overlay.addView(new BetView(this, mAmountConverter, pot));
		}

		overlay.addView(new PotView(this, mAmountConverter, mModel.tableModel.pots));

		overlay.addView(new HandRankView(this, mModel.tableModel.handRank));

		for (final SeatModel seat : mModel.tableModel.seats) {
			SeatView seatView = new SeatView(this, mAmountConverter,
					mModel.tableModel, seat);
			// On the host, a long press on another player's seat offers to kick the player or, if
			// that is not allowed, to end the hand, whichever the server permits; the disconnect
			// hint is then marked as shown.
			if (mModel.isHost) {
				seatView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						SeatView seatView = (SeatView) v;
						final SeatModel seat = mModel.tableModel.seats[(int) seatView
								.getSeatId()];
						mHeroCardsController.cancelTouch();
						Utils.logWarning("Button long click: " + seat.id);
						boolean result = false;
						PokerServer server = mApp.getServer();
						long seatId = seat.id;
						String playerName = seat.player == null ? null : seat.player.name;
						if (mModel.tableModel.heroSeatModel != seat
								&& (server.canKickPlayer(seatId)
										|| server.canKillHand(seatId))) {
							Settings.instance
									.markHintShown(R.string.hint_disconnect_show);

							if (server.canKickPlayer(seatId))
								showKickPlayerDialog(seatId, playerName);
							else if (server.canKillHand(seatId))
								showKillHandDialog(seatId, playerName);
							result = true;
						}
						return result;
					}
				});
			}
			overlay.addView(seatView);

			for (CardModel card : seat.cards) {
				overlay.addView(new CardView(this, card));
			}

			overlay.addView(new BetView(this, mAmountConverter, seat));
			overlay.addView(new BetView(this, mAmountConverter, seat.wonChips));
		}

		// Each hero card gets a table view and a full-size view in the cards-only container.
		for (final CardModel card : mModel.tableModel.heroCards) {
			CardView cardView = new CardView(this, card);
			cardView.setSoundEffectsEnabled(false);
			cardView.setOnClickListener(new View.OnClickListener() {
				protected final HeroCardSelectionController mSelectionAnimation = new HeroCardSelectionController(
						TableActivity.this, card);

				protected void onTapped() {
					mMainController.stopAutoMuck();
					if (!PremiumOptionsController.instance.premiumGuard(TableActivity.this, R.string.guard_muck)) {
						mSelectionAnimation.toggle();
						Settings.instance.markHintShown(R.string.hint_auto_muck);
					}
				}

				@Override
				public void onClick(View v) {
					// A tap only counts while the card is in muck selection; it stops the
					// automatic muck and toggles the selection if the premium guard lets it
					// through.
					if (card.isMucking)
						onTapped();
				}
			});
			overlay.addView(cardView);
			((ViewGroup) findViewById(R.id.table_full_cards_mode_container)).addView(createImageView(card));
		}
	}

	private View createImageView(CardModel cardModel) {
		FullCardView view = new FullCardView(this, cardModel);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		view.setAdjustViewBounds(true);
		return view;
	}

	/**
	 * The positive button kicks the seat's player through the server; the builder is created on
	 * the calling thread and the dialog is shown on the UI thread.
	 */
	private void showKickPlayerDialog(final long seatId, String playerName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.DIALOG_KICK_PLAYER_MESSAGE)
				.setTitle(getResources().getString(R.string.DIALOG_KICK_PLAYER_TITLE, playerName))
				.setNegativeButton(R.string.DIALOG_KICK_PLAYER_BUTTON_NEGATIVE, null)
				.setPositiveButton(R.string.DIALOG_KICK_PLAYER_BUTTON_POSITIVE,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Settings.instance.markHintShown(R.string.hint_disconnect_show);
								mApp.getServer().kickPlayer(seatId);
							}
						});
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog kickPlayerDialog = builder.create();
				kickPlayerDialog.show();
			}
		});
	}

	private void showKillHandDialog(final long seatId, String playerName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.DIALOG_KILL_HAND_MESSAGE)
				.setTitle(getResources().getString(R.string.DIALOG_KILL_HAND_TITLE, playerName))
				.setNegativeButton(R.string.DIALOG_KILL_HAND_BUTTON_NEGATIVE, null)
				.setPositiveButton(R.string.DIALOG_KILL_HAND_BUTTON_POSITIVE,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Settings.instance.markHintShown(R.string.hint_disconnect_show);
								mApp.getServer().killHand(seatId);
							}
						});
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog killHandDialog = builder.create();
				killHandDialog.show();
			}
		});
	}

	/**
	 * Dialog with a custom layout: the positive button dismisses, the negative button cancels,
	 * which calls onCancel. The keyboard starts hidden.
	 */
	private AlertDialog createStandardDialog(int layoutId, String title,
			String positiveText, String negativeText,
			final android.content.DialogInterface.OnCancelListener onCancel) {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(
		        this);
		builder.setTitle(title);
		builder.setView(inflater.inflate(layoutId, null));
		builder.setPositiveButton(positiveText,
		        new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
				        dialog.dismiss();
			        }
		        });
		builder.setNegativeButton(negativeText,
		        new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
				        dialog.cancel();
			        }
		        });
		final AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.setOnCancelListener(onCancel);

		return dialog;
	}

	private AlertDialog createAcceptRebuyDialog() {
		return createStandardDialog(R.layout.dialog_rebuy_accept,
				"Rebuy Request", "Accept", "Reject",
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Utils.logDebug("accept rebuy dialog canceled");
					}
				});
	}

	/**
	 * Back never leaves the table; it only opens or closes the side menu.
	 */
	@Override
	public void onBackPressed() {
		if (!mSideMenuController.isVisible())
			mSideMenuController.show();
		else
			mSideMenuController.hide();
	}

	/**
	 * Non-cancelable ad prompt. The negative button leaves the table; the neutral one shows an ad
	 * and reports it watched, or opens the store when none is available; the positive one opens
	 * the store with request 1001. onActivityResult shows the prompt again unless something was
	 * bought.
	 */
	@UiThread
	protected void showAdDialog(final boolean isFull) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(R.string.DIALOG_ADS_MESSAGE)
				.setNegativeButton(R.string.DIALOG_ADS_BUTTON_NEGATIVE, null)
				.setNeutralButton(R.string.DIALOG_ADS_BUTTON_NEUTRAL,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AdsController adsController = AdsController.instance;
								// With no ad to show, the store is opened instead; returning
								// without buying brings this dialog back, as from the store button.
								if (!adsController.isAdAvailable()) {
									openActivity(new Intent(TableActivity.this, StoreActivity.class)
											.putExtra("isFullAd", isFull), REQUEST_CODE_BUY_ON_NO_AD);
								} else {
									adsController.showAd(isFull);
									mMainController.watchedAd();
								}
							}
						})
				.setPositiveButton(R.string.DIALOG_ADS_BUTTON_POSITIVE,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(TableActivity.this,
										StoreActivity.class);
								intent.putExtra("isFullAd", isFull);
								openActivity(intent, 1001);
							}
						}).setCancelable(false);

		mAdDialog = builder.create();

		mAdDialog
				.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						AlertDialog dialog = (AlertDialog) dialogInterface;

						Button back = dialog
								.getButton(DialogInterface.BUTTON_NEGATIVE);
						back.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								TableActivity.this.handleLeaveTable();
							}
						});
					}
				});

		this.mAdDialog.show();
	}

	@UiThread
	protected void hideAdDialog() {
		if (this.mAdDialog != null) {
			mAdDialog.dismiss();
			this.mAdDialog = null;
		}
	}

	/**
	 * Swallowed once after onReady's automatic sign-in. A tournament offers only the starting
	 * stack; a cash game offers the buy-in range in multiples of the big blind with the default
	 * selected. The fragment is shown on the UI thread, since controller callbacks can come from
	 * other threads.
	 */
	protected void showSignInDialog(String message) {
		if (mSuppressSignInDialog) {
			mSuppressSignInDialog = false;
		} else {
			Bundle args = new Bundle();
			args.putString("message", message);
			args.putBoolean("amountInChips", mModel.isTournament);

			if (mModel.isTournament) {
				SitAndGoInfo gameInfo = mModel.sitAndGoInfo;
				args.putInt("minAmount", (int) gameInfo.startingStack);
				args.putInt("maxAmount", (int) gameInfo.startingStack);
				args.putInt("currentAmount", (int) gameInfo.startingStack);

				args.putInt("label", R.string.DIALOG_JOIN_GAME_MESSAGE_SNG);
				args.putInt("icon", R.drawable.icon_chip_stack_dialog);
			} else {
				CashGameInfo gameInfo = mModel.cashGameInfo;
				long minAmount = gameInfo.minBuyIn * gameInfo.bb;
				long maxAmount = gameInfo.maxBuyIn * gameInfo.bb;
				long defaultAmount = gameInfo.defaultBuyIn * gameInfo.bb;

				args.putInt("minAmount", (int) minAmount);
				args.putInt("maxAmount", (int) maxAmount);
				args.putInt("currentAmount", (int) defaultAmount);
				// Step 1 when the big blind is not a multiple of 100, otherwise 100, as in
				// handleRebuyOption.
				args.putInt("step", gameInfo.bb %100 > 0 ? 1 : 100);

				args.putInt("label", R.string.DIALOG_JOIN_GAME_MESSAGE);
				args.putInt("icon", R.drawable.icon_cash_dialog);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSignInDialog = new SignInFragment();
					mSignInDialog.setArguments(args);
					mSignInDialog.setCancelable(true);
					mSignInDialog.show(getFragmentManager(), "dialog");
				}
			});
		}
	}

	protected void hideSignInDialog() {
		if (mSignInDialog != null) {
			mSignInDialog.dismiss();
			mSignInDialog = null;
		}
	}

	private class MainControllerListener implements MainController.Listener {
		/**
		 * For a client, shows the waiting message once seated and the take-a-seat message
		 * otherwise; the host changes neither.
		 */
		private Runnable mTakeASeatRunnable = new Runnable() {
			@Override
			public void run() {
				TextView takeASeat = (TextView) findViewById(R.id.take_a_seat_table_message);
				TextView waitingMessage = (TextView) findViewById(R.id.waiting_table_message);
				if (!mModel.isHost) {
					Utils.setViewVisibility(waitingMessage,
						mModel.tableModel.heroSeatModel != null);
					Utils.setViewVisibility(takeASeat,
						mModel.tableModel.heroSeatModel == null);
				}
			}
		};

		@Override
		public void blindsLevel(long level, final Blinds blinds) {
			// Read on the calling thread before posting; the toast shows only for an active
			// tournament.
			final boolean activeTournament = mModel.tableModel.isActive;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView blindsText = (TextView) findViewById(R.id.blinds_text);

					String sb = mAmountConverter.toString(blinds.sb);
					String bb = mAmountConverter.toString(blinds.bb);
					String ante = mAmountConverter.toString(blinds.ante);
					String text;
					// The ante appears in the text only when it is positive.
					if (blinds.ante > 0) {
						text = getString(R.string.SIDEMENU_MESSAGE_BLINDS_WITH_ANTE, sb, bb, ante);
					} else {
						text = getString(R.string.SIDEMENU_MESSAGE_BLINDS, sb, bb);
					}
					blindsText.setText(text);

					if (activeTournament)
						Utils.showToastShort(TableActivity.this, text);
				}
			});
		}

		@Override
		public void nextLevelIn(long seconds) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView blindsText = (TextView) findViewById(R.id.next_level_text);
					String text = getString(R.string.SIDEMENU_MESSAGE_CLOCK, Utils.getTimeString(seconds));
					blindsText.setText(text);
				}
			});
		}

		/**
		 * A tournament switches amount formatting to chips and hides cancel-hand. Hero card
		 * positions are computed for the game type's card count, and each hero card model gets the
		 * controller's listener.
		 */
		@Override
		public void gameInfo(boolean isTournament) {
			if (isTournament) {
				mAmountConverter.setConverter(new ChipsAmountConverter());

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Button cancelHand = (Button) TableActivity.this.findViewById(R.id.cancelHandButton);
						cancelHand.setVisibility(View.GONE);
					}
				});
			}

			mModel.tableModel.calculateCardPositions(
					Utils.getNumCardsForGameType(mModel.gameType),
					getResources()
			);

			for (CardModel cardModel : mModel.tableModel.heroCards) {
				mMainController.attachCardModelListener(cardModel);
			}
		}

		@Override
		public void clientActionError() {
		}

		@Override
		public void heroFolded() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (inCardsOnlyMode)
						handleToggleMode(true, true);
				}
			});
		}

		/**
		 * In the foreground the device vibrates (preference on, no clicker); in the background a
		 * notification is posted. The peek hint repeats on every turn until the hero cards are
		 * dragged past half, which marks it shown.
		 */
		@Override
		public void heroTurn() {
			if (ActivityLifecycleHandler.isApplicationInForeground()) {
				if (Settings.instance.isOn(R.string.pref_vibration) && !mCrazyClicker.isRunning())
					vibrate();
			} else {
				showTurnNotification();
			}

			if (!Settings.instance.wasHintShown(R.string.hint_hero_cards_shown) && !mCrazyClicker.isRunning()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mHintsController.showPeekHint();
					}
				});
			}
		}

		@Override
		public void heroDealtIn() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mHeroCardsController != null) {
						mHeroCardsController.cancelTouch();
						mHeroCardsController.reset();
					}
				}
			});
		}

		@Override
		public void clientSignedIn() {
			// Called when hero sign in
			runOnUiThread(mTakeASeatRunnable);
		}

		@Override
		public void clientSignedOut() {
			runOnUiThread(mTakeASeatRunnable);
		}

		@Override
		public void clientPoked() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ActivityLifecycleHandler.isApplicationInForeground()) {
						// Devices without a vibrator, or with vibration turned off, get a screen
						// blink instead.
						if (mVibrator.hasVibrator() && Settings.instance.isOn(R.string.pref_vibration))
							vibrate();
						else
							blinkScreen();
					} else {
						showTurnNotification();
					}
				}
			});
		}

		@Override
		public void clientError(final String message) {
			if (!mCrazyClicker.isRunning())
				Utils.showMessageBox(TableActivity.this, message);
		}

		/**
		 * Completes the connection handshake; clientReady follows and leads to onReady.
		 */
		@Override
		public void clientConnected() {
			mMainController.connect();
		}

		@Override
		public void clientReady() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TableActivity.this.onReady();
				}
			});
		}

		/**
		 * Cards are put back before the dialog, so nothing stays half dragged.
		 */
		@Override
		public void clientClosed() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mHeroCardsController != null) {
						mHeroCardsController.returnToPosition(true);
					}
					TableActivity.this.clientClosed();
				}
			});
		}

		@Override
		public void clientStopped() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mHeroCardsController != null) {
						mHeroCardsController.returnToPosition(true);
					}
					TableActivity.this.clientStopped();
				}
			});
		}

		/**
		 * Returns true when it shows the muck hint, which happens until the hint has been marked
		 * shown.
		 */
		@Override
		public boolean autoMuckEnded() {
			if (!Settings.instance.wasHintShown(R.string.hint_auto_muck) && !mCrazyClicker.isRunning()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mHintsController.showMuckHint();
					}
				});
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void finishPosition(final long position) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Position 1 is a win with its own message; any later place is named with its
					// place string.
					if (position > 1) {
						Utils.showMessageBox(
								TableActivity.this,
								getString(R.string.DIALOG_FINISHED_POSITION, Utils
								.getPlaceString(position)));
					} else
						Utils.showMessageBox(
								TableActivity.this,
								R.string.DIALOG_FINISHED_POSITION_WON);

					// A client counts the tournament premium use here; the host counts it in
					// tournamentStarted.
					if (!mModel.isHost)
						PremiumOptionsController.instance.premiumUsed(R.string.guard_sng);
				}
			});
		}

		@Override
		public void tournamentStarted() {
			final boolean activeTournament = mModel.tableModel.isActive;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activeTournament)
						Utils.showToastShort(
								TableActivity.this,
								R.string.TOAST_TOURNAMENT_STARTED);
					findViewById(R.id.next_blinds_content).setVisibility(View.VISIBLE);
					findViewById(R.id.blinds_content).setVisibility(View.VISIBLE);

					if (mModel.isHost)
						PremiumOptionsController.instance.premiumUsed(R.string.guard_sng);
				}
			});
		}

		@Override
		public void clientSelectBuyIn(String message) {
			showSignInDialog(message);
		}

		@Override
		public void clientSelectBuyInCancelled() {
			hideSignInDialog();
		}

		@Override
		public void tournamentEnded() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.next_blinds_content).setVisibility(
					        View.GONE);

					// The tournament's save is deleted on a pool thread.
					ThreadPoolExecutor.instance.submit(new Runnable() {
						@Override
						public void run() {
							Saves.instance.deleteSave(mModel.sessionId, false);
						}
					});
				}
			});
		}

		@Override
		public void clientShowAd(final boolean isFull) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideAdDialog();
					// Without ads in the store state, or while the clicker runs, the ad counts as
					// watched at once.
					if (!mApp.getPlayStoreModel().hasAds() || mCrazyClicker.isRunning()) {
						mMainController.watchedAd();
					} else {
						showAdDialog(isFull);
					}
				}
			});
		}

		@Override
		public void clientCancelAd() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideAdDialog();
				}
			});
		}

		@Override
		public void clientRebuyAccepted() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mModel.isHost) {
						hideRebuyProgressDialog();
						Utils.showMessageBox(TableActivity.this,
								R.string.DIALOG_REBUY_ACCEPTED_MESSAGE);
					}
				}
			});
		}

		@Override
		public void clientRebuyRejected() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideRebuyProgressDialog();
					Utils.showMessageBox(TableActivity.this,
							R.string.DIALOG_REBUY_REJECTED_MESSAGE);
				}
			});
		}

		/**
		 * Saves on a pool thread and, on the UI thread, clears hints, the cancel spinner and the
		 * raise popup before the message.
		 */
		@Override
		public void handCancelled() {
			if (mHeroCardsController != null) {
				mHeroCardsController.cancelTouch();
			}

			ThreadPoolExecutor.instance.submit(new Runnable() {
				@Override
				public void run() {
					saveState();
				}
			});

			runOnUiThread(new Runnable() {
				public void run() {
					mHintsController.hideHints();
					hideCancelHandProgressDialog();
					hideRaisePopup();

					if (!mCrazyClicker.isRunning()) {
						Utils.showMessageBox(TableActivity.this,
								R.string.DIALOG_HAND_CANCELED_TITLE,
								R.string.DIALOG_HAND_CANCELED_MESSAGE);
					}
				}
			});
		}

		@Override
		public void rebuyMade(PlayerModel player, long stack) {
			if (!mModel.isHost) {
				hideRebuyProgressDialog();
				// The message shows the new stack minus player.stack: a stack of 10000 with
				// player.stack 3000 reports 7000.
				final long selectedRebuyAmount = stack - player.stack;

				String message = getResources().getString(R.string.DIALOG_PLAYER_REBUY_ACCEPTED_MESSAGE,
						player.name, mAmountConverter.toString(selectedRebuyAmount));
				Utils.showMessageBox(TableActivity.this, message);
			}
		}

		/**
		 * Saves on a pool thread. The first hand removes the waiting cover and enables pause on
		 * the host. Dealt in, cards-only mode returns if it was left for a while; not dealt in, it
		 * is left for a while.
		 */
		@Override
		public void handStarted(final boolean isFirstHand, final boolean dealtIn) {
			ThreadPoolExecutor.instance.submit(new Runnable() {
				@Override
				public void run() {
					saveState();
				}
			});

			// Omaha counts as a premium use on the host for each hand started.
			if (mModel.isHost && mModel.gameType == GameType.Omaha)
				PremiumOptionsController.instance.premiumUsed(R.string.guard_omaha);

			runOnUiThread(new Runnable() {
				public void run() {
					if (isFirstHand) {
						View waitingTableCover = findViewById(R.id.waiting_table_cover);
						Utils.setViewVisibility(waitingTableCover, false);

						if (mModel.isHost) {
							View pauseGame = findViewById(R.id.pauseGameButton);
							pauseGame.setEnabled(true);
						}
					}

					if (dealtIn) {
						if (shouldRestoreCardsOnlyMode) {
							handleToggleMode(true, false);
						}
					} else {
						if (inCardsOnlyMode) {
							handleToggleMode(true, true);
						}
					}
				}
			});
		}

		@Override
		public void handEnded() {
			// The dev auto-next-hand flag deals again right after a hand ends, on the host only.
			if (Utils.AUTO_NEXT_HAND && mModel.isHost)
				handleStartNewHand();
			ThreadPoolExecutor.instance.submit(new Runnable() {
				@Override
				public void run() {
					saveState();
				}
			});
		}

		@Override
		public void clientRebuyCancelled() {
			hideRebuyProgressDialog();
			hideRebuyDialog();
		}

		/**
		 * Returns true when it shows the disconnect hint, which happens on the host, in an active
		 * game, when the server can end the hand or kick that seat and the hint is still unseen.
		 * The field keeps a second dialog from opening; dismissing it marks the hint shown.
		 */
		@Override
		public boolean playerLostConnection(final SeatModel seat) {
			if (mModel.isHost
					&& mModel.tableModel.isActive
					&& (mApp.getServer().canKillHand(seat.id) || mApp.getServer()
							.canKickPlayer(seat.id))
					&& !Settings.instance
							.wasHintShown(R.string.hint_disconnect_show) && !mCrazyClicker.isRunning()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						TableActivity.this)
						.setTitle(getResources()
								.getString(R.string.HINT_DISCONNECT_TITLE, seat.player.name))
						.setMessage(R.string.HINT_DISCONNECT_MESSAGE)
						.setNeutralButton(R.string.HINT_BUTTON_DEFAULT, null);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mPlayerLostConnectionHintDialog == null) {
							mPlayerLostConnectionHintDialog = builder.create();

							mPlayerLostConnectionHintDialog
									.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(
												DialogInterface dialog) {
											mPlayerLostConnectionHintDialog = null;
											Settings.instance
													.markHintShown(R.string.hint_disconnect_show);
										}
									});

							mPlayerLostConnectionHintDialog.show();
						}
					}
				});
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Pause on any device: ends pending pause UI, rebuy and close dialogs, shows Resume, stops
		 * auto muck, puts cards back, closes the raise popup and hints, and opens the side menu
		 * locked inactive until clientGameResumed.
		 */
		@Override
		public void clientGamePaused() {
			if (mHeroCardsController != null) {
				mHeroCardsController.cancelTouch();
			}

			hidePauseGameDialog();
			hideRebuyDialog();
			hideCloseTableDialog();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View cancelHand = findViewById(R.id.cancelHandButton);
					View foldButton = findViewById(R.id.foldButton);
					Button pauseGameButton = (Button)findViewById(R.id.pauseGameButton);
					pauseGameButton.setText(R.string.SIDEMENU_BUTTON_RESUME);
					int resumeIcon = R.drawable.icon_menu_resume_side;
					pauseGameButton.setCompoundDrawablesWithIntrinsicBounds(resumeIcon, 0, 0, 0);

					mMainController.stopAutoMuck();

					if (mHeroCardsController != null) {
						mHeroCardsController.returnToPosition(true);
					}

					hideRaisePopup();

					if (foldButton != null) {
						foldButton.setPressed(false);
					}

					mHintsController.hideHints();

					mSideMenuController.show();
					mSideMenuController.setIsActive(false);
				}
			});

		}

		@Override
		public void clientGameResumed() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSideMenuController.setIsActive(true);
					mSideMenuController.hide();
				}
			});
		}

		/**
		 * If serviceChanged stored a new host address, a reconnect to it starts; the
		 * slow-connection spinner is shown either way.
		 */
		@Override
		public void waitingForPacket() {
			synchronized (TableActivity.this) {
				if (mReconnectData != null) {
					reconnect(mReconnectData);
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mHeroCardsController != null) {
						mHeroCardsController.returnToPosition(true);
					}
					showWaitingDialog();
				}
			});
		}

		/**
		 * Traffic resumed, so a stored new address is dropped instead of reconnecting to it.
		 */
		@Override
		public void clearWaitingForPacket() {
			synchronized (TableActivity.this) {
				mReconnectData = null;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideWaitingDialog();
				}
			});
		}
	}

	/**
	 * With Wi-Fi back, a client reconnects to the discovered address for its host name or, failing
	 * that, the same intent, and the host reconnects to its own server's address. When Wi-Fi is
	 * lost the host saves and the no-Wi-Fi dialog shows.
	 */
	private class WifiStateListener implements DrabeVan.WifiStateListener {
		@Override
		public void onUpdated() {
			if (mApp.hasWifi()) {
				ThreadPoolExecutor.instance.submit(new Runnable() {
					@Override
					public void run() {
						if (!mModel.isHost) {
							ServiceInfo serviceInfo = mApp.getServicesManager().getServiceInfo(mModel.hostName);
							if (serviceInfo != null)
								reconnect(serviceInfo);
							else
								reconnect();
						} else {
							// The host reconnects to its own server at the address the server now
							// reports.
							HostInfo info = mApp.getServer().getHostInfo();
							reconnect(info);
						}
					}
				});
			} else {
				saveState();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mHeroCardsController != null) {
							mHeroCardsController.returnToPosition(true);
						}

						showNoWiFiDialog();
					}
				});
			}
		}

		@Override
		public void showDisableMobileDataMessage() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DisableMobileDataAlertDialog.instance.showDialog(TableActivity.this);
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
	}

	private void saveState() {
		saveState(false);
	}

	/**
	 * Saves only on the host, after the game started, not for a finished tournament, and only with
	 * the saving feature or preference. updateList shows a saving toast and passes the flag to
	 * Saves.
	 */
	private void saveState(boolean updateList) {
		if (!mModel.isHost)
			return;

		if (!mModel.isGameStarted)
			return;

		if (mModel.isTournament && mModel.isTournamentFinished)
			return;

		if (!(mPlayStoreModel.hasFeature("feature_saving") || Settings.instance.isOn(R.string.pref_save_state)))
			return;

		GameState gameState = mApp.getServer().getState();
		if (gameState != null) {
			if (updateList)
				Utils.showToastShort(this, R.string.TOAST_GAME_SAVING);
			Saves.instance.saveState(gameState, updateList);
		}
	}

	private void close() {
		close(true);
	}

	/**
	 * Dismisses every dialog the activity holds, removes the turn notification, unregisters
	 * listeners, stops the clicker and closes the controller; with finishActivity the finish is
	 * posted to the UI thread, since callers can be on pool threads.
	 */
	private void close(boolean finishActivity) {
		hideGamePausedDialog();
		hideNoWiFiDialog();
		hideReconnectDialog();
		hideWaitingDialog();
		hideRebuyProgressDialog();
		hideConnectingDialog();
		hideCancelHandProgressDialog();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Constants.NOTIFICATION_TURN);

		Settings.instance.removeListener(mSettingsListener);

		mApp.unregisterServiceListener(mServiceListener);
		mApp.unregisterWifiStateListener(mWifiStateListener);

		mApp.getPlayStoreModel().removeListener(mPlayStoreModelListener);

		if (mCrazyClicker != null)
			mCrazyClicker.stop();

		mMainController.close();

		if (finishActivity) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	}

	/**
	 * Popup menu actions; pause and resume go to the server from a pool thread.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.historyOption:
			openHistory();
			break;
		case R.id.cancelHandOption:
			if (mApp.isServerRunning()) {
				handleHandCancel();
			}
			break;
		case R.id.pauseGameOption:
			ThreadPoolExecutor.instance.submit(new Runnable() {
				@Override
				public void run() {
					mApp.getServer().pauseGame();
				}
			});
			break;
		case R.id.resumeGameOption:
			ThreadPoolExecutor.instance.submit(new Runnable() {
				@Override
				public void run() {
					mApp.getServer().resumeGame();
				}
			});
			break;
		case R.id.settingsOption:
			openSettings();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * A purchase counts only with RESULT_OK and a true "purchased" extra. For the ad store
	 * requests, no purchase brings back the ad prompt. For request 1002, a store that reports
	 * closing the table after a purchase closes it; anything else saves with a list update.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean purchased = false;
		if (resultCode == RESULT_OK && data != null && data.hasExtra("purchased")) {
			purchased = data.getBooleanExtra("purchased", false);
		}

		if (requestCode == 1001 || requestCode == REQUEST_CODE_BUY_ON_NO_AD) {
			if (!purchased) {
				boolean isFullAd = false;
				if (data != null)
					isFullAd = data.getBooleanExtra("isFullAd", false);
				showAdDialog(isFullAd);
			}
		} else if (requestCode == 1002) {
			if (data != null
					&& data.getBooleanExtra("closeTable", false)
					&& data.getBooleanExtra("boughtPremiumOrRequestedFeature", false)) {
				performHostCloseTable();
			} else {
				saveState(true);
			}
		}
	}

	/**
	 * Timer task that pings the controller unless it is closed, checking and pinging under the
	 * controller lock.
	 */
	private class ReconnectTask extends TimerTask {
		public ReconnectTask(ServiceInfo serviceInfo) {
		}

		public void onResponse(boolean responded) {
		}

		@Override
		public void run() {
			synchronized (mMainController) {
				if (!mMainController.isClosed()) {
					mMainController.ping();
				}
			}
		}
	}

	/**
	 * New host address seen by serviceChanged while traffic still flowed; waitingForPacket
	 * reconnects to it and clearWaitingForPacket drops it, all under the activity lock.
	 */
	private HostInfo mReconnectData;

	private class DnsReceiverListener implements DnsReceiver.DnsReceiverListener {
		@Override
		public void serviceAdded(DnsServiceInfo serviceInfo) { }

		@Override
		public void serviceRemoved(DnsServiceInfo serviceInfo) { }

		@Override
		public void serviceUpdated(DnsServiceInfo serviceInfo) { }

		/**
		 * A client whose host now advertises a new address either pings and keeps the address for
		 * waitingForPacket, when the controller is running, or reconnects at once. Locks are taken
		 * activity first, then controller.
		 */
		@Override
		public void serviceChanged(DnsServiceInfo serviceInfo) {
			if (!mModel.isHost && serviceInfo.getName().equals(mModel.hostName)) {
				ServiceInfo model = mApp.getServicesManager().getServiceInfo(mModel.hostName);
				if (serviceDataChanged(model)) {
					synchronized (TableActivity.this) {
						synchronized (mMainController) {
							if (!mMainController.isClosed()) {
								if (mMainController.isRunning()) {
									mReconnectData = model;
									mMainController.ping();
								} else {
									mReconnectData = null;
									reconnect(model);
								}
							}
						}
					}
				}
			}
		}

		private boolean serviceDataChanged(ServiceInfo serviceInfo) {
			boolean changed = false;

			// A missing service or address never counts as a change.
			if (serviceInfo == null || serviceInfo.getIpAddress() == null)
				return changed;

			String hostAddress = mStartIntent.getStringExtra("hostAddress");
			long hostPort = mStartIntent.getIntExtra("hostPort", 0);

			// Compared with the address and port the start intent connected to, for example port
			// 5000 against 5001 counts as changed.
			if (!serviceInfo.getIpAddress().equals(hostAddress) || serviceInfo.getPort() != hostPort)
				changed = true;

			return changed;
		}
	}

	/**
	 * Host-side server events: rebuy requests get a per-seat accept dialog, and hand-start and
	 * cancel availability enables the matching buttons.
	 */
	private class PokerServerListener implements
			com.drabevan.app.network.PokerServerListener {
		@Override
		public void onRequestRebuyAccept(final long seat, final String name, final long amount, final long stack) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String amountString = mAmountConverter.toString(amount);
					String stackString = mAmountConverter.toString(stack);

					// The player name is HTML-escaped before the message goes through
					// Html.fromHtml, so characters in the name are shown as text, not markup.
					String encodedName = TextUtils.htmlEncode(name);

					String message = getString(R.string.DIALOG_REBUY_REQUEST_MESSAGE,
							encodedName, amountString, stackString);
					CharSequence styledMessage = Html.fromHtml(message);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							TableActivity.this);
					builder.setTitle(R.string.DIALOG_REBUY_REQUEST_TITLE);
					builder.setMessage(styledMessage);
					builder.setPositiveButton(R.string.DIALOG_REBUY_REQUEST_BUTTON_POSITIVE,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(R.string.DIALOG_REBUY_REQUEST_BUTTON_NEGATIVE,
					        new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int id) {
							        dialog.cancel();
						        }
					        });
					final AlertDialog dialog = builder.create();
					dialog.getWindow().setSoftInputMode(
					        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					dialog.setCanceledOnTouchOutside(false);

					// Stored before showing, so onCancelRebuyRequest can find the dialog by seat.
					synchronized (mRebuyDialogs) {
						mRebuyDialogs.put(seat, dialog);
					}

					Utils.showDialogWithActivitySystemUiVisibility(dialog, TableActivity.this);

					// Buttons exist only once the dialog is shown; setting their click listeners
					// keeps the dialog open until acceptRebuy or rejectRebuy has been sent, and
					// then it is dismissed.
					Button posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					Assert.assertNotNull(posButton);
					posButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mApp.getServer().acceptRebuy(seat, amount);
							dialog.dismiss();
						}
					});

					Button negButton = dialog
							.getButton(DialogInterface.BUTTON_NEGATIVE);
					Assert.assertNotNull(negButton);
					negButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mApp.getServer().rejectRebuy(seat);
							dialog.dismiss();
						}
					});
					// Dismissal in any way removes the seat's entry, so a later request for the
					// seat gets a fresh dialog.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							synchronized (mRebuyDialogs) {
								Utils.logDebug("accept rebuy dialog dismissed");
								mRebuyDialogs.remove(seat);
							}
						}
					});
				}
			});
		}

		@Override
		public void onCancelRebuyRequest(final long seat) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (mRebuyDialogs) {
						if (mRebuyDialogs.containsKey(seat))
							mRebuyDialogs.get(seat).dismiss();
					}
				}
			});
		}

		/**
		 * Before the game starts, the host's waiting cover and the board follow whether a hand can
		 * start; the next-hand button is enabled or disabled in any case.
		 */
		@Override
		public void onCanStartNewHand(final boolean value) {
			ThreadPoolExecutor.instance.submit(new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							if (mModel.isHost && !mModel.isGameStarted) {
								View waitingTableCover = findViewById(R.id.waiting_table_cover);
								Utils.setViewVisibility(waitingTableCover, !value);
								mModel.tableModel.board.setIsVisible(value);
							}
							View nextHand = findViewById(R.id.nextHandButton);
							nextHand.setEnabled(value);
						}
					});
				}
			});
		}

		@Override
		public void onCanCancelHand(final boolean value) {
			ThreadPoolExecutor.instance.submit(new Runnable() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							if (mModel.isHost) {
								View cancelHand = findViewById(R.id.cancelHandButton);
								cancelHand.setEnabled(value);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Closes this screen; unless the host may leave the table with the game running, it saves with
	 * a list update and shuts the server down on a pool thread.
	 */
	protected void performHostCloseTable() {
		close();
		if (!Settings.instance
				.isOn(R.string.pref_allow_host_leave_table)) {
			ThreadPoolExecutor.instance.submit(new Runnable() {
				@Override
				public void run() {
					saveState(true);
					mApp.closeServer();
				}
			});
		}
	}

	private void handleLeaveTable() {
		this.handleLeaveTable(false);
	}

	/**
	 * Host: leaves the server running if allowed, closes the table directly when no game is in
	 * progress, else asks first and offers the saving feature without it. Client: leaves a
	 * finished tournament at once; otherwise asks when the hero is still in a hand or holds a
	 * locked tournament seat.
	 */
	private void handleLeaveTable(boolean isDisconnected) {
		if (mModel.isHost) {
			if (Settings.instance
					.isOn(R.string.pref_allow_host_leave_table)) {
				close();
			} else if (!mModel.isGameStarted
					|| (mModel.isTournament && mModel.isTournamentFinished)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						performHostCloseTable();
					}
				});
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				boolean hasSaving = mPlayStoreModel.hasFeature("feature_saving");
				builder.setMessage(hasSaving ? R.string.DIALOG_END_GAME_MESSAGE_PREMIUM : R.string.DIALOG_END_GAME_MESSAGE)
						.setTitle(R.string.DIALOG_END_GAME_TITLE)
						.setNegativeButton(R.string.DIALOG_END_GAME_BUTTON_NEGATIVE, null)
						.setPositiveButton(
								R.string.DIALOG_END_GAME_BUTTON_POSITIVE,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										performHostCloseTable();
									}
								});
				if (!hasSaving) {
					builder.setNeutralButton(R.string.DIALOG_END_GAME_BUTTON_NEUTRAL,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent(
											TableActivity.this,
											StoreActivity.class);
									intent.putExtra(
											"feature",
											"feature_saving");
									// The store gets closeTable so onActivityResult for 1002 can
									// close the table after a purchase.
									intent.putExtra("closeTable", true);
									startActivityForResult(intent, 1002);
								}
							}
					);
				}
				mCloseTableDialog = builder.create();
				mCloseTableDialog.show();
			}
		} else if (mModel.isTournament && mModel.isTournamentFinished) {
			close();
		} else {
			boolean canLeaveTable = false;
			PlayerModel hero = mModel.tableModel.heroSeatModel == null ? null :
					mModel.tableModel.heroSeatModel.player;
			// Leaving without asking is allowed when disconnected or when the hero is not in the
			// hand.
			if (isDisconnected || (hero == null || !hero.isPlaying))
				canLeaveTable = true;

			boolean isHeroLockedSeat = false;
			if (hero != null && mModel.tableModel.heroSeatModel.isLocked)
				isHeroLockedSeat = true;

			// Reads as (tournament and locked seat) or cannot leave.
			if (mModel.isTournament && isHeroLockedSeat || !canLeaveTable) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.DIALOG_LEAVE_GAME_MESSAGE)
						.setTitle(R.string.DIALOG_LEAVE_GAME_TITLE)
						.setNegativeButton(R.string.DIALOG_LEAVE_GAME_BUTTON_NEGATIVE, null)
						.setPositiveButton(
								R.string.DIALOG_LEAVE_GAME_BUTTON_POSITIVE,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										close();
									}
								});

				mCloseTableDialog = builder
						.create();
				mCloseTableDialog.show();
			} else {
				// A seated hero is signed out first only with the preference on and a live
				// connection.
				if (Settings.instance.isOn(R.string.pref_sign_out_on_leave_table) && !isDisconnected && hero != null)
					mMainController.signOut();
				close();
			}
		}
	}

	private synchronized void hideCloseTableDialog() {
		if (mCloseTableDialog != null) {
			mCloseTableDialog.dismiss();
			mCloseTableDialog = null;
		}
	}

	/**
	 * Runs once the client is ready: shows the connected, loaded or created toast, seats the hero
	 * automatically unless the intent says not to, builds the table views, sets up the waiting
	 * cover and messages, and closes the connecting spinner.
	 */
	protected void onReady() {
		Utils.logMessage("TableActivity.onReady()");

		Assert.assertNotNull(mStartIntent);

		if (!mModel.isHost) {
			Utils.showToastShort(this,
					getString(R.string.TOAST_CONNECTED, mModel.hostName));
		} else {
			if (mModel.isRestoring)
				Utils.showToastShort(
						this,
						R.string.TOAST_GAME_LOADED);
			else
				Utils.showToastShort(
						this,
						R.string.TOAST_GAME_CREATED);
			View nextHand = findViewById(R.id.nextHandButton);
			nextHand.setEnabled(mApp.getServer().canStartNewHand());
		}

		if (!mStartIntent.getBooleanExtra(SUPPRESS_AUTO_SEAT_KEY, false)) {
			mLockedDealer = mStartIntent.getBooleanExtra("lockedDealerSeat", false);
			// A seat extra of 0 or more seats the hero there at once and locks the dealer to that
			// seat for startNewHand.
			int dealerSeat = mStartIntent.getIntExtra("seat", -1);

			if (dealerSeat >= 0) {
				CashGameInfo gameInfo = mModel.cashGameInfo;
				// Buys in for twice the default buy-in: default 50 with bb 200 gives 50 × 2 × 200
				// = 20000.
				long amount = gameInfo.defaultBuyIn * 2 * gameInfo.bb;

				String playerName = mPreferences.getString(getResources().getString(R.string.pref_player_name), Constants.DEFAULT_PLAYER_NAME);

				// Stored names longer than the allowed length are cut before signing in.
				if (playerName.length() > GameConstants.MAX_USER_NAME_LENGTH)
					playerName = playerName.substring(0, GameConstants.MAX_USER_NAME_LENGTH);

				mLockedDealerSeat = dealerSeat;
				// The controller may still ask for a buy-in; this flag skips that one sign-in
				// dialog.
				mSuppressSignInDialog = true;
				mMainController.reserveSeat(dealerSeat);
				mMainController.signInToCashGame(amount, playerName);
			} else if (mModel.isHost && !mModel.isRestoring && Settings.instance.isOn(R.string.pref_auto_seat)) {
				// A fresh host game with the auto-seat preference on only reserves this seat, so
				// the sign-in dialog follows.
				mMainController.reserveSeat(6);
			}
		}

		ViewGroup overlay = (ViewGroup) findViewById(R.id.table_overlay);
		// The table views and gesture controllers are built only now, which is why callbacks
		// before onReady find mHeroCardsController null.
		setupTableViews(overlay);

		View tableCover = findViewById(R.id.waiting_table_cover);
		Utils.setViewVisibility(tableCover, !mModel.isGameStarted);

		// Before the first hand the board is hidden; the host sees the waiting-for-players text, a
		// client the take-a-seat or waiting text depending on whether it is seated.
		if (!mModel.isGameStarted) {
			mModel.tableModel.board.setIsVisible(false);

			TextView waitingMessage = (TextView) findViewById(R.id.waiting_table_message);
			TextView takeASeat = (TextView) findViewById(R.id.take_a_seat_table_message);
			Utils.setViewVisibility(takeASeat, !mModel.isHost && mModel.tableModel.heroSeatModel == null);
			if (mModel.isHost) {
				waitingMessage.setText(R.string.MESSAGE_WAITING_FOR_PLAYERS);
				View pauseGame = findViewById(R.id.pauseGameButton);
				pauseGame.setEnabled(false);
			} else {
				takeASeat.setText(R.string.MESSAGE_TAKE_SEAT);
				waitingMessage.setText(R.string.MESSAGE_WAITING_FOR_GAME_START);
				Utils.setViewVisibility(waitingMessage,
					mModel.tableModel.heroSeatModel != null);
			}
		}

		hideConnectingDialog();
		SoundController.instance.resume();

		mTableView.postInvalidate();

		// Restarts the crazy clicker that was running before a reconnect.
		if (mStartIntent.getBooleanExtra(CRAZY_CLICKER_KEY, false)) {
			mCrazyClicker.start();
		}
	}

	private synchronized void hideConnectingDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
