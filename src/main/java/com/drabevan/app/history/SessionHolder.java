/*
 * Binds one session row view to a SessionFetcher that loads its SessionLog, and switches the row
 * among hidden, loading, error and filled states. The constructor picks the first state: error
 * when there is no fetcher, filled at once if the fetcher has already finished, or loading plus a
 * listener that fills the row when the fetch ends. Each view change is wrapped in a Runnable and
 * passed through execute, so it runs on the UI thread whichever thread triggers it. After detach,
 * a later fetch completion no longer changes the views.
 */
package com.drabevan.app.history;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.types.GameType;

import junit.framework.Assert;

public class SessionHolder
{
    private final Context mContext;

    private final View mItemView;

    private final SessionFetcher mFetcher;

    private final View mFrontView;

    private final View mLoadingView;

    private final View mErrorView;

    /**
     * Set by detach and read by updateState; the listener reads it under the holder's lock, which
     * is the same lock detach takes.
     */
    private boolean mIsDetached;

    public SessionHolder(Context context, View itemView, SessionFetcher fetcher)
    {
        mContext = context;

        Assert.assertNotNull(itemView);
        mItemView = itemView;

        mFetcher = fetcher;

        mFrontView = mItemView.findViewById(R.id.frontView);
        mLoadingView = mItemView.findViewById(R.id.loadingView);
        mErrorView = mItemView.findViewById(R.id.errorView);

        // Hides all three state views first, so only the view switched on by the next state call
        // is visible.
        clearState();

        if (fetcher == null) {
            setErrorState();
        } else {
            // The finished check and the listener registration run under the fetcher's lock, as
            // one step for any other code that locks the same fetcher.
            synchronized (mFetcher) {
                if (mFetcher.isFinished()) {
                    updateState();
                } else {
                    setLoadingState();
                    mFetcher.addListener(new SessionFetcher.Listener() {
                        @Override
                        public void onFinished() {
                            // Takes the holder's lock, the one detach holds, so the detached flag
                            // is read consistently with a concurrent detach.
                            synchronized (SessionHolder.this) {
                                updateState();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads the log straight from the fetcher, so this needs a non-null fetcher.
     */
    public SessionLog getSessionLog()
    {
        return mFetcher.getSessionLog();
    }

    public synchronized void detach()
    {
        mIsDetached = true;
    }

    /**
     * Does nothing once detached; otherwise it clears, then shows the error view or fills the row
     * and shows the front view. Off the UI thread these steps are posted in this order and run in
     * that order.
     */
    private void updateState()
    {
        if (!mIsDetached) {
            clearState();
            if (mFetcher.isError()) {
                setErrorState();
            } else {
                populate(mFetcher.getSessionLog());
                setNormalState();
            }
        }
    }
    private void populate(final SessionLog sessionLog)
    {
        // The work is wrapped in a Runnable so it can be posted when populate is called off the UI
        // thread.
        Runnable populateRunnable = new Runnable() {
            @Override
            public void run()
            {
                // Resets any horizontal offset of the front view, so a reused row starts
                // unshifted.
                mItemView.findViewById(R.id.frontView).setTranslationX(0);

                TextView dateView = (TextView) mItemView.findViewById(R.id.item_date);
                TextView nameView = (TextView) mItemView.findViewById(R.id.item_name);
                TextView handsView = (TextView) mItemView.findViewById(R.id.item_hand_count);
                TextView durationView = (TextView) mItemView.findViewById(R.id.item_duration);
                ImageView handsIcon = (ImageView) mItemView.findViewById(R.id.item_icon_hand_count);
                ImageView stockMarketIcon = (ImageView) mItemView.findViewById(R.id.stock_market_icon);

                dateView.setText(Utils.getDateString(mContext, sessionLog.date));
                nameView.setText(sessionLog.name);
                handsView.setText("" + sessionLog.hands.size());

                // This is the cached value from SessionLog.updateData, and it is zero if that was
                // never called.
                durationView.setText(Utils.getDurationString(sessionLog.getDurationSeconds()));

                if (sessionLog.gameType == GameType.Omaha) {
                    handsIcon.setImageResource(R.drawable.icon_omaha);
                } else {
                    handsIcon.setImageResource(R.drawable.icon_cards);
                }

                // Cash games show stakes and net result, and sit-and-go sessions show place,
                // starting stack and interval. A log with neither fills only the common fields.
                if (sessionLog.cashGameInfo != null) {
                    TextView stakesView = (TextView) mItemView.findViewById(R.id.item_stakes);
                    TextView netWonView = (TextView) mItemView.findViewById(R.id.item_net_won);

                    stakesView.setText(sessionLog.cashGameInfo.toString(mContext.getResources()));

                    long netWon = sessionLog.getHeroNetWon();
                    // The amount is shown without its sign, and colour and arrow give the sign:
                    // -1500 shows the cash string for 1500 in red with a down arrow, and 0 shows
                    // white with the neutral arrow.
                    netWonView.setText(Utils.convertAmountToCashString(Math.abs(netWon)));
                    if (netWon > 0) {
                        netWonView.setTextColor(mItemView.getResources().getColor(R.color.green_history));
                        stockMarketIcon.setImageResource(R.drawable.icon_arrow_up_green_rect_margin);
                    } else if (netWon < 0) {
                        stockMarketIcon.setImageResource(R.drawable.icon_arrow_down_red_rect_margin);
                        netWonView.setTextColor(mItemView.getResources().getColor(R.color.red_history));
                    } else {
                        stockMarketIcon.setImageResource(R.drawable.icon_arrow_neutral_rect_margin);
                        netWonView.setTextColor(mItemView.getResources().getColor(android.R.color.white));
                    }
                } else if (sessionLog.sitAndGoInfo != null) {
                    TextView placeView = (TextView) mItemView.findViewById(R.id.item_place);
                    TextView startingStackView = (TextView) mItemView.findViewById(R.id.item_starting_stack);
                    TextView intervalView = (TextView) mItemView.findViewById(R.id.item_interval);

                    // A place of zero or less means no finishing position, so the empty-position
                    // message is shown instead.
                    if (sessionLog.place > 0) {
                        placeView.setText(Utils.getPlaceString(sessionLog.place));
                    } else {
                        placeView.setText(R.string.MESSAGE_FINISHED_POSITION_EMPTY);
                    }
                    startingStackView.setText("" + sessionLog.sitAndGoInfo.startingStack);
                    intervalView.setText(Utils.getIntervalString(sessionLog.sitAndGoInfo.interval));
                }
            }
        };

        execute(populateRunnable);
    }

    /**
     * State runnables are built once and reused for every state change.
     */
    private final Runnable mClearStateRunnable = new Runnable() {
        @Override
        public void run()
        {
            // The front view is set INVISIBLE directly, keeping its layout space, while loading
            // and error go through Utils.setViewVisibility.
            mFrontView.setVisibility(View.INVISIBLE);
            Utils.setViewVisibility(mLoadingView, false);
            Utils.setViewVisibility(mErrorView, false);
        }
    };

    /**
     * Each show runnable only turns its own view on and relies on clearState having hidden the
     * others.
     */
    private final Runnable mLoadingStateRunnable = new Runnable() {
        @Override
        public void run()
        {
            Utils.setViewVisibility(mLoadingView, true);
        }
    };

    private final Runnable mErrorStateRunnable = new Runnable() {
        @Override
        public void run()
        {
            Utils.setViewVisibility(mErrorView, true);
        }
    };

    private final Runnable mNormalStateRunnable = new Runnable() {
        @Override
        public void run()
        {
            Utils.setViewVisibility(mFrontView, true);
        }
    };

    private void setNormalState()
    {
        execute(mNormalStateRunnable);
    }

    private void setErrorState()
    {
        execute(mErrorStateRunnable);
    }

    private void setLoadingState()
    {
        execute(mLoadingStateRunnable);
    }

    private void clearState()
    {
        execute(mClearStateRunnable);
    }

    // Runs the given task on the UI thread, posting it if called from another thread.
    private void execute(Runnable runnable)
    {
        // Compares against the main looper's thread. A posted task runs later, in post order,
        // while a call already on the UI thread runs at once.
        if (Thread.currentThread() != Looper.getMainLooper().getThread())
            mItemView.post(runnable);
        else
            runnable.run();
    }
}
