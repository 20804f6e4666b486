/*
 * Turns Wi-Fi, connectivity and hotspot broadcasts into edge-triggered Listener callbacks.
 * onReceive keeps the last seen network-connected, Wi-Fi and tethering flags in its fields. It
 * fires callbacks only when a fresh reading differs from them, then stores the fresh reading.
 * Without a call to setHasWifi and setIsTethering first, the first broadcast is compared against
 * the fields' false defaults.
 */
package com.drabevan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ConnectionStateReceiver extends BroadcastReceiver {

    public static String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public static String WIFI_AP_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static String WIFI_STATE_ACTION = "android.net.wifi.STATE_CHANGE";

    /**
     * Maps an AP state number to a readable name for log output. The table's entry for 13
     * (ENABLED) is the value onReceive treats as tethering.
     */
    public static Map<Integer, String> WifiApStateNames = new HashMap<>();
    public static Map<Integer, String> WifiStateNames = new HashMap<>();

    static {
        WifiApStateNames.put(10, "WifiManager.WIFI_AP_STATE_DISABLING");
        WifiApStateNames.put(11, "WifiManager.WIFI_AP_STATE_DISABLED");
        WifiApStateNames.put(12, "WifiManager.WIFI_AP_STATE_ENABLING");
        WifiApStateNames.put(13, "WifiManager.WIFI_AP_STATE_ENABLED");
        WifiApStateNames.put(14, "WifiManager.WIFI_AP_STATE_FAILED");

        WifiStateNames.put(0, "WifiManager.WIFI_STATE_DISABLING");
        WifiStateNames.put(1, "WifiManager.WIFI_STATE_DISABLED");
        WifiStateNames.put(2, "WifiManager.WIFI_STATE_ENABLING");
        WifiStateNames.put(3, "WifiManager.WIFI_STATE_ENABLED");
        WifiStateNames.put(4, "WifiManager.WIFI_STATE_FAILED");
    }

    private final Listener mListener;

    /**
     * Last network-connected reading from a STATE_CHANGE broadcast. It starts false, so an initial
     * disconnected broadcast fires no callback.
     */
    private boolean mConnectedToWifiNetwork = false;
    /**
     * Baselines that onReceive compares each new reading against and overwrites at the end of
     * every handled broadcast.
     */
    private boolean mHasWifi;
    private boolean mIsTethering;

    public ConnectionStateReceiver(Listener listener) {
        mListener = listener;
    }

    public void setHasWifi(boolean hasWifi) {
        this.mHasWifi = hasWifi;
    }

    public boolean hasWifi() {
        return mHasWifi;
    }

    public void setIsTethering(boolean isTethering) {
        this.mIsTethering = isTethering;
    }

    public boolean isTethering() {
        return mIsTethering;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(WIFI_STATE_ACTION)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            Log.w("Connectivity", WIFI_STATE_ACTION + " " + info);
            // A missing NetworkInfo extra counts as not connected. A callback fires only when this
            // flag flips relative to the stored one.
            boolean connectedToWifiNetwork = (info != null && info.isConnected());
            if (connectedToWifiNetwork != mConnectedToWifiNetwork) {
                mConnectedToWifiNetwork = connectedToWifiNetwork;
                if (mConnectedToWifiNetwork) {
                    mListener.onConnectedToWifiNetwork();
                } else {
                    mListener.onDisconnectedFromWifiNetwork();
                }
            }
        }
        // STATE_CHANGE matches both this block and the one above, so a single broadcast can fire a
        // network callback and a Wi-Fi or hotspot callback.
        if (action.equals(CONNECTIVITY_ACTION) ||
                action.equals(WIFI_AP_ACTION) ||
                action.equals(WIFI_STATE_ACTION)) {
            boolean hasWifi = Utils.hasWifi(context);
            boolean isTethering = Utils.isTethering(context);

            if (action.equals(CONNECTIVITY_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                Log.w("Connectivity", CONNECTIVITY_ACTION + " " + info);
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {

                }
            }

            if (action.equals(WIFI_AP_ACTION)) {
                // An absent extra gives -1, which has no name, is logged raw and counts as not
                // tethering. For this action the extra replaces the Utils.isTethering reading.
                int stateId = intent.getIntExtra("wifi_state", -1);
                if (WifiApStateNames.containsKey(stateId)) {
                    Log.w("Connectivity", action + " " + WifiApStateNames.get(stateId));
                } else {
                    Log.w("Connectivity", action + " " + stateId);
                }

                isTethering = stateId == 13;
            }

            if (mHasWifi != hasWifi) {
                Log.w("Connectivity", "changed wifi state to: " + hasWifi);

                // Only Wi-Fi changed, so a single connected or disconnected callback reports it.
                if (mIsTethering == isTethering) {
                    if (hasWifi) {
                        mListener.onConnectedToWifi();
                    } else {
                        mListener.onDisconnectedFromWifi();
                    }
                } else {
                    // Both flags changed, so the old link is torn down before the new one is
                    // reported. Example: mHasWifi true and mIsTethering false, now hasWifi false
                    // and isTethering true. That gives onDisconnectedFromWifi, onHotspotActivated,
                    // onConnectedToWifi in that order.
                    Log.w("Connectivity", "changed tethering state to: " + isTethering);

                    if (mHasWifi || mIsTethering) {
                        mListener.onDisconnectedFromWifi();
                    }

                    if (isTethering) {
                        mListener.onHotspotActivated();
                    } else {
                        mListener.onHotspotDeactivated();
                    }

                    if (hasWifi || isTethering) {
                        mListener.onConnectedToWifi();
                    }
                }
            } else {
                // Wi-Fi is unchanged but tethering flipped. The hotspot callback comes first, then
                // the matching connect or disconnect, so an active hotspot is reported as a Wi-Fi
                // link too.
                if (mIsTethering != isTethering) {
                    Log.w("Connectivity", "changed tethering state to: " + isTethering);
                    if (isTethering) {
                        mListener.onHotspotActivated();
                        mListener.onConnectedToWifi();
                    } else {
                        mListener.onHotspotDeactivated();
                        mListener.onDisconnectedFromWifi();
                    }
                }
            }

            // Stored only after all comparisons, so the checks above always see the previous
            // broadcast's values.
            mHasWifi = hasWifi;
            mIsTethering = isTethering;
        }
    }

    public interface Listener {
        void onConnectedToWifiNetwork();

        void onDisconnectedFromWifiNetwork();

        void onConnectedToWifi();

        void onDisconnectedFromWifi();

        void onHotspotActivated();

        void onHotspotDeactivated();
    }
}
