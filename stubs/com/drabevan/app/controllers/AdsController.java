// Stand-in for the app's wrapper of an ad network, which is not part of this build. It contacts
// no network and draws nothing: an ad counts as loaded once one has been requested, and showing
// it is logged. After an ad is shown the next one is loaded at once, as the wrapper does when an
// ad is closed, so the table's ad dialog can always let the player watch one.
package com.drabevan.app.controllers;

import android.content.Context;

import com.drabevan.app.Utils;

public class AdsController {

    /**
     * Set by create, which InitTask calls on a background thread.
     */
    public static volatile AdsController instance;

    public static AdsController create(Context context) {
        return instance = new AdsController();
    }

    private volatile boolean mIsAdLoaded;

    public void requestInterstitialAd() {
        mIsAdLoaded = true;
    }

    public boolean isAdAvailable() {
        return mIsAdLoaded;
    }

    public boolean showVideoAd() {
        return show("video");
    }

    public boolean showInterstitialAd() {
        return show("interstitial");
    }

    /**
     * A full ad is the video one.
     */
    public boolean showAd(boolean isFull) {
        return isFull ? showVideoAd() : showInterstitialAd();
    }

    /**
     * There is no ad view to resume or pause.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    private boolean show(String kind) {
        if (!mIsAdLoaded)
            return false;
        Utils.logMessage("AdsController: " + kind + " ad shown");
        return true;
    }
}
