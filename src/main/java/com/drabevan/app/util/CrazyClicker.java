/*
 * Automates the table screen with random taps. start schedules a timer that fires every 10 ms, and
 * each tick posts one runnable to the UI thread, which clicks a random visible action button or
 * clickable seat. mTask doubles as the running flag. start, stop, isRunning and the tick all lock
 * the clicker, so a tick that begins after stop sees null and posts nothing.
 */
package com.drabevan.app.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.activities.TableActivity;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.views.PlaceView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CrazyClicker implements ICrazyClicker
{
    private final ViewGroup mTableOverlay;
    /**
     * Made on each start and cancelled on stop, so no timer thread outlives a stopped clicker.
     */
    private Timer mTimer;
    private final CrazyClickerRunnable mCrazyClickerRunnable;
    private final TableActivity mActivity;
    private final Random mRandom;
    private final ViewGroup mTableLayout;
    private final Listener mListener;

    /**
     * Non-null exactly while running; start and stop check it, so repeated calls do nothing.
     */
    private TimerTask mTask;

    public CrazyClicker(TableActivity activity, ViewGroup tableOverlay, ViewGroup tableLayout, Listener listener)
    {
        mRandom = new Random();
        mCrazyClickerRunnable = new CrazyClickerRunnable();
        mActivity = activity;
        mTableOverlay = tableOverlay;
        mTableLayout = tableLayout;
        mListener = listener;
    }

    @Override
    public synchronized boolean isRunning()
    {
        return mTask != null;
    }

    @Override
    public synchronized void start()
    {
        if (mTask == null)
        {
            mTask = new CrazyClickerTask();
            mTimer = new Timer("CrazyClickerTimer");
            // No initial delay and a 10 ms period, so about a hundred ticks a second post work to
            // the UI thread.
            mTimer.schedule(mTask, 0, 10);
            mListener.onStarted();
        }
    }

    @Override
    public synchronized void stop()
    {
        if (mTask != null)
        {
            mTask.cancel();
            // The timer is cancelled too so its thread ends; a cancelled Timer cannot schedule
            // again, which is why start makes a new one.
            mTimer.cancel();
            mTask = null;
            mListener.onStopped();
        }
    }

    private class CrazyClickerTask extends TimerTask
    {
        @Override
        public void run()
        {
            synchronized (CrazyClicker.this)
            {
                // Re-checked under the lock because cancel does not stop a tick already in
                // progress; once stop has run, this sees null.
                if (mTask != null)
                {
                    mActivity.runOnUiThread(mCrazyClickerRunnable);
                }
            }
        }
    }

    private class CrazyClickerRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // Runs on the UI thread, where the views may be touched, and does nothing while the
            // window lacks focus, e.g. when another window is on top.
            if (mActivity.hasWindowFocus())
            {
                Button foldButton = (Button)mActivity.findViewById(R.id.foldButton);
                Button checkButton = (Button)mActivity.findViewById(R.id.checkButton);
                Button callButton = (Button)mActivity.findViewById(R.id.callButton);
                Button raiseButton = (Button)mActivity.findViewById(R.id.raiseButton);
                Button muckButton = (Button)mActivity.findViewById(R.id.muckButton);
                Button preFoldButton = (Button)mActivity.findViewById(R.id.preFoldButton);
                Button preCallButton = (Button)mActivity.findViewById(R.id.preCallButton);
                Button preCheckFoldButton = (Button)mActivity.findViewById(R.id.preCheckFoldButton);
                Button preCheckButton = (Button)mActivity.findViewById(R.id.preCheckButton);
                Button nextHandButton = (Button)mActivity.findViewById(R.id.nextHandButton);
                Button standUpButton = (Button)mActivity.findViewById(R.id.standUpButton);
                Button sitOutButton = (Button)mActivity.findViewById(R.id.sitOutButton);
                Button cancelHandButton = (Button)mActivity.findViewById(R.id.cancelHandButton);

                //rarely cancel the running hand
                if (Utils.isVisible(cancelHandButton) && mRandom.nextInt(1000) == 0)
                {
                    // While the button is visible, a 1 in 1000 draw cancels the hand, about once
                    // per ten seconds at one run per 10 ms, and skips the normal pick for that
                    // run.
                    cancelHandButton.callOnClick();
                }
                else
                {
                    // Candidate views for this run. The player toolbar is checked before the
                    // observer toolbar, and if the list ends up empty nothing is clicked.
                    ArrayList<View> visibleButtons = new ArrayList<>();
                    View gameToolbar = mActivity.findViewById(R.id.game_toolbar);
                    View observerToolbar = mActivity.findViewById(R.id.observer_toolbar);

                    if (Utils.isVisible(gameToolbar))
                    {
                        // Fold is offered only 1 run in 20, so play mostly goes on with check,
                        // call, raise or muck.
                        if (mRandom.nextInt(20) == 0)
                        {
                            Utils.addIfVisible(foldButton, visibleButtons);
                        }
                        Utils.addIfVisible(checkButton, visibleButtons);
                        Utils.addIfVisible(callButton, visibleButtons);
                        Utils.addIfVisible(raiseButton, visibleButtons);
                        Utils.addIfVisible(muckButton, visibleButtons);

                        // The pre-action buttons join only 1 run in 100, and each is checked
                        // through its parent's visibility rather than its own.
                        if (mRandom.nextInt(100) == 0)
                        {
                            Utils.addIfParentVisible(preCheckFoldButton, (View)preCheckFoldButton.getParent(), visibleButtons);
                            Utils.addIfParentVisible(preCheckButton, (View)preCheckButton.getParent(), visibleButtons);
                            Utils.addIfParentVisible(preFoldButton, (View)preFoldButton.getParent(), visibleButtons);
                            Utils.addIfParentVisible(preCallButton, (View)preCallButton.getParent(), visibleButtons);
                        }
                    }
                    else if (Utils.isVisible(observerToolbar))
                    {
                        Utils.addIfVisible(nextHandButton, visibleButtons);
                        // Stand up is offered 1 in 20 when next hand is shown and 1 in 30
                        // otherwise.
                        if (Utils.isVisible(nextHandButton))
                        {
                            if (mRandom.nextInt(20) == 0)
                            {
                                Utils.addIfVisible(standUpButton, visibleButtons);
                            }
                        }
                        else
                        {
                            if (mRandom.nextInt(30) == 0)
                            {
                                Utils.addIfVisible(standUpButton, visibleButtons);
                            }
                        }

                        // While stand up is hidden, seat views whose model is clickable become
                        // candidates too.
                        if (!Utils.isVisible(standUpButton))
                        {
                            for (int i = 0; i<mTableLayout.getChildCount(); i++)
                            {
                                View child = mTableLayout.getChildAt(i);
                                if (child instanceof PlaceView)
                                {
                                    PlaceView seatView = (PlaceView) child;

                                    SeatModel seatModel = seatView.getSeatModel();
                                    if (seatModel != null && seatModel.isClickable)
                                    {
                                        visibleButtons.add(seatView);
                                    }
                                }
                            }
                        }
                    }

                    if (!visibleButtons.isEmpty())
                    {
                        //choose random button
                        View selectedButton = visibleButtons.get(mRandom.nextInt(visibleButtons.size()));
                        // callOnClick only runs the click listener and leaves a Switch's checked
                        // state alone, so it is toggled first to match a real tap.
                        if (selectedButton instanceof Switch)
                        {
                            ((Switch)selectedButton).toggle();
                        }
                        selectedButton.callOnClick();
                        // If the click opened the raise popup, raise is clicked again in the same
                        // run.
                        if (mActivity.isRaisePopupOpened())
                        {
                            raiseButton.callOnClick();
                        }
                    }
                }
            }
        }
    }

    /**
     * onStarted and onStopped run on whichever thread called start or stop, while that thread
     * holds the clicker's lock.
     */
    public interface Listener
    {
        void onStarted();
        void onStopped();

        void onReconnect();
    }
}
