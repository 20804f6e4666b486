/*
 * Turns the table, hero and game state into which toolbar the hero sees and what its buttons say,
 * and fires the hero's pre-selected or auto-play action. Each public method does its work in a
 * task posted to the DispatchQueue, so changes land in the order they were posted. update(true) is
 * the one exception: it rebuilds the toolbar at once on the caller's thread. The rebuild picks one
 * of several toolbars (paused, acting, pre-action, showdown or observer) and fills in bet limits
 * and button text on ToolbarModel. makePreAction reports the chosen action through Listener.
 */
package com.drabevan.app.controllers;

import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.models.MainModel;
import com.drabevan.app.models.PlayerModel;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.TableModel;
import com.drabevan.app.models.ToolbarModel;
import com.drabevan.app.scheduling.DispatchQueue;
import com.drabevan.app.scheduling.DispatchQueueTask;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandStage;
import com.drabevan.app.util.IAmountConverter;
import com.drabevan.app.util.Settings;

import junit.framework.Assert;

public class ToolbarController
{
    /**
     * Callbacks that makePreAction invokes to send the hero's action, either pre-selected or from
     * auto-play.
     */
    public interface Listener
    {
        public void onCheck();
        public void onFold();
        public void onCall();
    }

    private final Context mContext;
    protected final DispatchQueue mDispatchQueue;
    protected final Listener mListener;
    private final IAmountConverter mAmountConverter;

    protected final MainModel mMainModel;
    protected final TableModel mTableModel;
    protected final ToolbarModel mToolbarModel;

    public ToolbarController(Context context, DispatchQueue dispatchQueue, Listener listener, IAmountConverter amountConverter, MainModel mainModel)
    {
        mContext = context;
        mDispatchQueue = dispatchQueue;
        mListener = listener;
        mAmountConverter = amountConverter;
        mMainModel = mainModel;
        mTableModel = mainModel.tableModel;
        mToolbarModel = mainModel.toolbarModel;
    }

    /**
     * Hero turn is set only when blinds are posted, the acting seat is the hero's seat object
     * itself, and that seat has a decision to make. If any of these fails, the flag is reset to
     * false.
     */
    public void updateHeroTurn(final SeatModel seatModel, final boolean hasDecision)
    {
        mDispatchQueue.postAction(new DispatchQueueTask()
        {
            @Override
            public void run()
            {
                mTableModel.isHeroTurn = Utils.blindsPosted(mTableModel.stage) && (seatModel == mTableModel.heroSeatModel) && hasDecision;
            }
        });
    }

    public void updatePreToolbar(final long currentBet)
    {
        mDispatchQueue.postAction(new DispatchQueueTask()
        {
            @Override
            public void run()
            {
                // mTableModel.currentBet still holds the old bet here, so only a raise passes this
                // check. For example, a table bet of 20 and an incoming 60 clears the
                // pre-selection, while an incoming 20 leaves it alone.
                if ((mTableModel.heroSeatModel != null) && (currentBet > mTableModel.currentBet))
                {
                    // Clear pre-checks when the pre-selected action is no longer valid (bet has been made)
                    final String selectedOption = mToolbarModel.selectedOption;
                    // The old choice is read before the flags are cleared. A Check/Fold or Fold
                    // choice then becomes Fold, while a Check or Call choice is dropped, since it
                    // no longer matches the bet.
                    mToolbarModel.clearCheckedFlags();
                    if (selectedOption != null && (selectedOption.equals("CheckFoldChecked") || selectedOption.equals("FoldChecked")))
                    {
                        // Check/Fold or Fold option was pre-selected before - preselect Fold
                        mToolbarModel.setFoldChecked(true);
                    }
                }
            }
        });
    }

    public void setDelayedMuckingText(final int seconds)
    {
        mDispatchQueue.postAction(new DispatchQueueTask()
        {
            @Override
            public void run()
            {
                mToolbarModel.setMuckText(seconds);
            }
        });
    }

    /**
     * Does nothing unless it is the hero's turn. A pre-selected option is used before auto-play is
     * considered, and auto-play runs only when nothing was pre-selected.
     */
    public void makePreAction()
    {
        mDispatchQueue.postAction(new DispatchQueueTask()
        {
            @Override
            public void run()
            {
                final String selectedOption = mToolbarModel.selectedOption;
                if (mTableModel.isHeroTurn)
                {
                    if (selectedOption != null)
                    {
                        mToolbarModel.clearCheckedFlags();
                        Utils.logWarning("ToolbarController.makePreAction(" + selectedOption + ")");
                        switch (selectedOption)
                        {
                            case "FoldChecked":
                                mListener.onFold();
                                break;
                            case "CheckChecked":
                                mListener.onCheck();
                                break;
                            case "CallChecked":
                                mListener.onCall();
                                break;
                            // Check/Fold sends a check here. If a bet had come in,
                            // updatePreToolbar would already have turned this choice into Fold.
                            case "CheckFoldChecked":
                                mListener.onCheck();
                                break;
                            default:
                                Assert.fail("Invalid pre-action");
                                break;
                        }

                        // Clearing the turn flag means a later call cannot send a second action
                        // for the same decision. The auto-play branch below leaves the flag as it
                        // is.
                        mTableModel.isHeroTurn = false;
                    }
                    else if (Settings.instance.isOn(R.string.pref_auto_play))
                    {
                        // Auto-play checks when there is nothing to call and otherwise calls.
                        if (mTableModel.heroSeatModel.player.toCall == 0) mListener.onCheck();
                        else mListener.onCall();
                    }
                }
            }
        });
    }

    public void update()
    {
        update(false);
    }

    /**
     * One task instance is reused for every rebuild, whether it is posted to the queue or run
     * directly.
     */
    private DispatchQueueTask mUpdateTask = new DispatchQueueTask()
    {
        @Override
        public void run()
        {
            updateInternal();
        }
    };

    /**
     * With prioritize set, the rebuild runs now on the caller's thread and skips the queue, so it
     * can overlap with queued tasks.
     */
    public void update(boolean prioritize)
    {
        Utils.logDebug("ToolbarController.update() " + Thread.currentThread().getName());
        if (prioritize)
        {
            mUpdateTask.run();
        }
        else
        {
            mDispatchQueue.postAction(mUpdateTask);
        }
    }

    /**
     * Synchronized because a direct call from update(true) can run at the same time as the same
     * task running from the queue.
     */
    private synchronized void updateInternal()
    {
        if (!mMainModel.isGameRunning) mToolbarModel.setPausedToolbar();
        else
        {
            PlayerModel heroModel = mTableModel.heroSeatModel != null ? mTableModel.heroSeatModel.player : null;
            if ((heroModel != null) && heroModel.isPlaying)
            {
                if (Utils.blindsPosted(mTableModel.stage) && !heroModel.hasActed)
                {
                    // The minimum raise-to total is the hero's bet plus the amount to call plus
                    // the minimum raise. For example, 10 + 20 + 20 gives 50. The maximum is
                    // everything the hero has, so a bet of 10 and a stack of 200 gives 210.
                    final long minAmount = heroModel.bet + heroModel.toCall + mTableModel.minRaise;
                    long maxAmount = heroModel.bet + heroModel.stack;

                    if (mMainModel.bettingType == BettingType.PotLimit)
                    {
                        // In pot limit, the raise is capped at the current bet plus the total pot
                        // plus the amount to call. For example, 30 + 60 + 20 caps it at 110, or at
                        // the stack limit if that is lower.
                        maxAmount = Math.min(mTableModel.currentBet + mTableModel.pots.totalPot + heroModel.toCall, maxAmount);
                    }

                    mToolbarModel.setMinAmount(minAmount);
                    mToolbarModel.setMaxAmount(maxAmount);
                    // A short stack makes the maximum lower than the minimum, and the selected
                    // amount then falls back to the maximum.
                    mToolbarModel.setSelectedAmount(Math.min(minAmount, maxAmount));
                    mToolbarModel.isExactAmount = true;

                    // When the amount to call is at least the whole stack, the button shows the
                    // all-in label instead of an amount.
                    mToolbarModel.setCallText(heroModel.toCall < heroModel.stack ?
                            mContext.getString(R.string.TOOLBAR_BUTTON_CALL, mAmountConverter.toString(heroModel.toCall)) :
                            mContext.getString(R.string.TOOLBAR_BUTTON_CALL_ALLIN));

                    // Raising is treated as all-in once the stack cannot cover more than the
                    // minimum raise.
                    mToolbarModel.setRaiseIsAllIn(maxAmount <= minAmount);

                    if (mTableModel.isHeroTurn)
                    {
                        if (mTableModel.stage == HandStage.Showdown)
                        {
                            // Counts the hero's cards that are selected for showing. Zero means
                            // muck, and any other count means show.
                            int selected = 0; for (CardModel cardModel : mTableModel.heroCards) if (cardModel.isSelected) ++selected;
                            if (selected == 0)
                            {
                                mToolbarModel.setMuckText();
                            }
                            else
                            {
                                // Show part of cards or all cards
                                if (mMainModel.gameType == GameType.Holdem)
                                {
                                    // In Hold'em, one selected card gives "show one" and two give
                                    // "show both".
                                    mToolbarModel.setShowText(selected == 1 ?
                                            mContext.getString(R.string.TOOLBAR_BUTTON_SHOW_ONE) :
                                            mContext.getString(R.string.TOOLBAR_BUTTON_SHOW_BOTH));
                                }
                                else
                                {
                                    Assert.assertEquals(GameType.Omaha, mMainModel.gameType);
                                    // In Omaha, up to three selected cards give "show", and all
                                    // four give "show all".
                                    mToolbarModel.setShowText(selected < 4 ?
                                            mContext.getString(R.string.TOOLBAR_BUTTON_SHOW) :
                                            mContext.getString(R.string.TOOLBAR_BUTTON_SHOW_ALL));
                                }
                            }

                            mToolbarModel.setMuckToolbar(selected > 0);
                        }
                        else if (mTableModel.currentBet > heroModel.bet)
                        {
                            // The order of these checks matters. Facing a larger bet gives
                            // fold/call/raise, a matched bet above zero gives check/raise, and no
                            // bet at all gives check/bet.
                            mToolbarModel.setNormalFoldCallRaiseToolbar(heroModel.canRaise);
                        }
                        else if (heroModel.bet > 0)
                        {
                            mToolbarModel.setNormalCheckRaiseToolbar();
                        }
                        else mToolbarModel.setNormalCheckBetToolbar();
                    }
                    else
                    {
                        if (mTableModel.stage == HandStage.Showdown) mToolbarModel.setIdleToolbar();
                        else
                        {
                            // When it is not the hero's turn, the hero can pre-select fold or call
                            // if a bet is pending, and otherwise check or check/fold.
                            if (heroModel.toCall > 0) mToolbarModel.setPreFoldCallToolbar();
                            else mToolbarModel.setPreCheckFoldCheckToolbar();
                        }
                    }
                }
                else mToolbarModel.setIdleToolbar();
            }
            else
            {
                // Runs when the hero is seated but not in the hand, or has no seat. A non-null
                // heroModel means heroSeatModel is also non-null, so reading it here is always
                // possible.
                boolean showStandUp = (heroModel != null) && !mTableModel.heroSeatModel.isLocked;
                boolean showNextHand = mMainModel.isHost && !Utils.inProgress(mTableModel.stage);
                boolean showSitOut = (heroModel != null) && !mMainModel.isTournament;
                // Rebuy shows when the stack is below the maximum buy-in in chips. For example, a
                // max buy-in of 100 big blinds with a big blind of 2 shows rebuy below 200.
                boolean showRebuy = !mMainModel.isTournament && (heroModel != null) && (heroModel.stack < (mMainModel.cashGameInfo.maxBuyIn * mMainModel.cashGameInfo.bb));

                mToolbarModel.setObserverToolbar(showStandUp, showSitOut, showRebuy, showNextHand, mMainModel.isGameStarted);
            }
        }
    }
}
