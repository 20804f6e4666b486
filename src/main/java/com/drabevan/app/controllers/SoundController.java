/*
 * Loads a fixed set of raw sound effects into one SoundPool and plays them on request, with each
 * play method passing its stored sound id to playSound. A sound plays only when it is enabled and
 * not paused, and ActivityLifecycleHandler reports the app in the foreground and the table
 * activity running. create replaces the static instance with a new controller. Sound starts
 * disabled until setEnabled(true) is called.
 */
package com.drabevan.app.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.drabevan.app.R;
import com.drabevan.app.util.ActivityLifecycleHandler;

public class SoundController {

    /**
     * Holds the controller most recently built by create, and is null until create is first
     * called.
     */
    public static SoundController instance;

    public static SoundController create(Context context) {
        return instance = new SoundController(context);
    }

    private boolean mIsEnabled, mIsPaused;
    private final SoundPool mSoundPool;

    private final int mCardDealSoundId;
    private final int mBetSoundId;
    private final int mCheckSoundId;
    private final int mFoldSoundId;
    private final int mCollectSoundId;
    private final int mCardFlipSoundId;
    private final int mCardBoardSlideSoundId;
    private final int mWinningSoundId;
    private final int mShakeSoundId;

    private SoundController(Context context) {

        // Allows up to 20 simultaneous streams on the music audio stream.
        mSoundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);

        // load returns an id right away while decoding continues in the background, so a play soon
        // after construction may be silent.
        mCardDealSoundId = mSoundPool.load(context, R.raw.card_deal, 1);

        mBetSoundId = mSoundPool.load(context, R.raw.chips_bet, 1);

        mCheckSoundId = mSoundPool.load(context, R.raw.check, 1);

        mFoldSoundId = mSoundPool.load(context, R.raw.card_fold, 1);

        mCollectSoundId = mSoundPool.load(context, R.raw.chips_collect, 1);

        mCardFlipSoundId = mSoundPool.load(context, R.raw.card_flip, 1);

        mCardBoardSlideSoundId = mSoundPool.load(context, R.raw.card_slide, 1);

        mWinningSoundId = mSoundPool.load(context, R.raw.chips_win, 1);

        mShakeSoundId = mSoundPool.load(context, R.raw.chips_shake, 1);
    }

    public void setEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public void pause() {
        mIsPaused = true;
    }

    public void resume() {
        mIsPaused = false;
    }

    /**
     * Plays at full left and right volume with priority 0, no loop and normal rate. If any check
     * fails, the sound is dropped rather than queued.
     */
    private void playSound(int id) {
        if (mIsEnabled && !mIsPaused &&
                ActivityLifecycleHandler.isApplicationInForeground() &&
                ActivityLifecycleHandler.isTableActivityRunning()) {
            mSoundPool.play(id, 1, 1, 0, 0, 1);
        }
    }

    public void playDealCard() {
        playSound(mCardDealSoundId);
    }

    public void playBet() {
        playSound(mBetSoundId);
    }

    public void playCheck() {
        playSound(mCheckSoundId);
    }

    public void playFold() {
        playSound(mFoldSoundId);
    }

    public void playCollect() {
        playSound(mCollectSoundId);
    }

    public void playFlipCard() {
        playSound(mCardFlipSoundId);
    }

    public void playDealBoardCards() {
        playSound(mCardBoardSlideSoundId);
    }

    public void playWinning() {
        playSound(mWinningSoundId);
    }

    public void playShake() {
        playSound(mShakeSoundId);
    }
}
