/*
 * Loads app-wide singletons and drawable resources on whatever thread runs it, filling static
 * Bitmaps and Constants fields, while other threads can block in waitForFinish until run has
 * ended. run creates Saves, History, SoundController and AdsController, posts an interstitial ad
 * request to the main thread, then decodes card and chip bitmaps and derives card sizes from them.
 * Any exception stops loading at that step and is only logged, yet the task is still marked
 * finished, so waiters resume even when some static fields were never set.
 */
package com.drabevan.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Handler;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.AdsController;
import com.drabevan.app.controllers.SoundController;
import com.drabevan.app.history.History;
import com.drabevan.app.state.Saves;

public class InitTask implements Runnable {
	private InitTask(Context context) {
		mContext = context;
		mHandler = new Handler(context.getMainLooper());
	
	}

	/**
	 * Replaces the static instance on each call, so instance refers to the most recently created
	 * task.
	 */
	public static InitTask create(Context context) {
		instance = new InitTask(context);
		return instance;
	}
	
	public void run() {
		try {
			Saves.create(mContext);
			History.create(mContext);
			SoundController.create(mContext);
			AdsController.create(mContext);
			// Posted through a handler on the main looper so the ad request runs on the main
			// thread; it follows AdsController.create so AdsController.instance is set by then.
			mHandler.post(new Runnable() {
				public void run() {
					AdsController.instance.requestInterstitialAd();
				}
			});
			final String packageName = mContext.getPackageName();
			Resources resources = mContext.getResources();
			
			// inScaled false keeps the chip at its stored pixel size; only the chip decode uses
			// these options, while the card backs are decoded with default density scaling.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;

	        Bitmaps.CARD_BACK_SMALL_BITMAP = BitmapFactory.decodeResource(resources, R.drawable.small_back);
			
			Bitmaps.CARD_BACK_PLAYER_BITMAP = BitmapFactory.decodeResource(resources, R.drawable.player_back);

			Bitmaps.CARD_BACK_BOARD_BITMAP = BitmapFactory.decodeResource(resources, R.drawable.board_back);
			
			Bitmaps.CARD_BACK_HERO_BITMAP = BitmapFactory.decodeResource(resources, R.drawable.hero_back);

			Bitmaps.CHIP_BITMAP = BitmapFactory.decodeResource(resources, R.drawable.casino_chip, options);
			Constants.CHIP_SIZE = Bitmaps.CHIP_BITMAP.getWidth();
			
			Bitmaps.CARDS = new Bitmap[78];
			// Fills indices 0 through 77 for each prefix; Utils.getCardBitmap picks the resource
			// from the index and the prefix.
			for (byte i = 0; i < 78; i++) {
				Bitmaps.CARDS[i] = Utils.getCardBitmap(resources, i, packageName, "board_");
			}
			
			Bitmaps.HERO_CARDS = new Bitmap[78];
			for (byte i = 0; i < 78; i++) {
				Bitmaps.HERO_CARDS[i] = Utils.getCardBitmap(resources, i, packageName, "hero_");
			}

			Bitmaps.PLAYER_CARDS = new Bitmap[78];
			for (byte i = 0; i < 78; i++) {
				Bitmaps.PLAYER_CARDS[i] = Utils.getCardBitmap(resources, i, packageName, "player_");
			}
			// Width-to-height ratio of the small card back; e.g. a 60 by 84 bitmap gives about
			// 0.714, and a HISTORY_CARD_HEIGHT of 42 then yields a history card width of 30.
			Constants.CARD_RATIO = (float) Bitmaps.CARD_BACK_SMALL_BITMAP.getWidth() / (float) Bitmaps.CARD_BACK_SMALL_BITMAP.getHeight();
			Constants.HISTORY_CARD_WIDTH = Constants.CARD_RATIO * Constants.HISTORY_CARD_HEIGHT;
			Constants.SMALL_CARD_RECT = new RectF(0, 0, Bitmaps.CARD_BACK_SMALL_BITMAP.getWidth(), Bitmaps.CARD_BACK_SMALL_BITMAP.getHeight());
			Constants.PLAYER_CARD_RECT = new RectF(0, 0, Bitmaps.CARD_BACK_PLAYER_BITMAP.getWidth(), Bitmaps.CARD_BACK_PLAYER_BITMAP.getHeight());
			Constants.BOARD_CARD_RECT = new RectF(0, 0, Bitmaps.CARD_BACK_BOARD_BITMAP.getWidth(), Bitmaps.CARD_BACK_BOARD_BITMAP.getHeight());
			Constants.HERO_CARD_RECT = new RectF(0, 0, Bitmaps.CARD_BACK_HERO_BITMAP.getWidth(), Bitmaps.CARD_BACK_HERO_BITMAP.getHeight());
			Constants.HISTORY_CARD_MARGIN = resources.getDimensionPixelSize(R.dimen.history_card_margin);
		} catch (Exception ex) {
			Utils.logException("Error while initializing: ", ex);
		}
		// The flag is set and waiters notified under the same lock that waitForFinish waits on, so
		// a waiter cannot miss the wake-up between checking the flag and calling wait.
		synchronized (this) {
			mFinished = true;
			notifyAll();
		}
	}

	public boolean isFinished() {
		return mFinished;
	}

	public synchronized void waitForFinish() {
		while (!isFinished()) {
			try {
				wait();
			} catch (InterruptedException exception) {
				Utils.logException("Exception while waiting for init task to finish: ", exception);
			}
		}
	}
	public static InitTask instance;
	private final Context mContext;
	private final Handler mHandler;
	private boolean mFinished;
}
