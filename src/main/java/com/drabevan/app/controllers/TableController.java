/*
 * Turns table events into model changes and card, chip and seat animations for a poker table.
 * Nearly every public method posts a DispatchQueueTask that edits the shared TableModel and hands
 * animators to a DispatchQueue. Seat reservations, seat clicks, hero seating and similar hero-side
 * updates go through a separate fast queue. Hero actions taken locally are recorded in
 * LocalModelActionsController so they can be reverted, and later non-local calls drop those
 * records. A hand must be started in order: deal() builds the deal animation, postAntes() may
 * build an ante sequence, and postBlinds() runs both with the blinds and releases the start-hand
 * lock.
 */
package com.drabevan.app.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.animations.BetSlideAnimation;
import com.drabevan.app.animations.BoardCardDealAnimation;
import com.drabevan.app.animations.CardDealAnimation;
import com.drabevan.app.animations.ChipsAmountAnimation;
import com.drabevan.app.animations.ChipsSlideToPlayerAnimation;
import com.drabevan.app.animations.CollectChipsAnimation;
import com.drabevan.app.animations.DealerButtonMoveAnimation;
import com.drabevan.app.animations.FadeBoardCardsAnimation;
import com.drabevan.app.animations.FadePlayerCardsAnimation;
import com.drabevan.app.animations.FlipCardAnimation;
import com.drabevan.app.animations.FoldCardsAnimation;
import com.drabevan.app.animations.HeroCardMoveToSelectAnimation;
import com.drabevan.app.animations.HeroCardMoveToShowdownAnimation;
import com.drabevan.app.animations.HeroCardToRegularCardAnimation;
import com.drabevan.app.animations.MovePotsAnimation;
import com.drabevan.app.animations.PlayerCardsDealAnimation;
import com.drabevan.app.animations.PlayerPokedAnimation;
import com.drabevan.app.animations.RearrangeSeatsAnimation;
import com.drabevan.app.animations.SeatAppearAnimation;
import com.drabevan.app.animations.SeatDisappearAnimation;
import com.drabevan.app.animations.ShowHeroCardsAnimation;
import com.drabevan.app.animations.ShowPlayerCardsAnimation;
import com.drabevan.app.animations.TakeWinningsAnimation;
import com.drabevan.app.animations.TurnLightAlphaAnimation;
import com.drabevan.app.animations.TurnLightMoveAnimation;
import com.drabevan.app.history.History;
import com.drabevan.app.history.PlayerLog;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.models.ChipsModel;
import com.drabevan.app.models.PlayerModel;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.TableModel;
import com.drabevan.app.scheduling.DispatchQueue;
import com.drabevan.app.scheduling.DispatchQueueTask;
import com.drabevan.app.types.ActionData;
import com.drabevan.app.types.BettingAction;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandRank;
import com.drabevan.app.types.HandStage;
import com.drabevan.app.types.WinnerData;
import com.drabevan.app.util.Constants;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import junit.framework.Assert;

/**
 * Public entry points only queue work, so their effects appear in posting order on the chosen
 * queue. The peek methods at the end are the exception and act at once on the caller's thread.
 */
public class TableController {

    /**
     * Shared table state that every queued task reads and writes. It is held here but owned by
     * whoever built the controller.
     */
    protected final TableModel mTableModel;
    /**
     * Main queue, supplied by the caller. Most tasks and their animations run on it, and close()
     * does not shut it down.
     */
    protected final DispatchQueue mDispatchQueue;
    /**
     * Second queue created and owned here. It handles seat reservation and release, seat clicks,
     * hero take-seat and leave-seat, hero sitting-out updates and moving hero cards back to
     * regular positions, so those tasks are not ordered behind work posted to the main queue.
     */
    protected final DispatchQueue mFastQueue = new DispatchQueue("hero-executor");
    /**
     * Keeps the undo records for hero actions applied before being confirmed (fold, muck, make,
     * reserve). revertLocalActions() calls revert() on them, and non-local confirmations remove
     * them by class.
     */
    protected final LocalModelActionsController mLocalModelActionsController = new LocalModelActionsController();
    /**
     * Shows or cancels the hero's folded cards. Several paths (fold revert, hero leaving, card
     * reset, moving cards to regular positions) cancel it before changing hero cards.
     */
    protected final HeroFoldedCardsController mHeroFoldedCardsController;

    /**
     * One peek controller per seat, indexed by seat id. The size of 10 matches the seat id bound
     * asserted in getSeatModel, and the constructor reads seats[0..9], so the model must have at
     * least ten seats.
     */
    CardsPeekController[] mCardsPeekControllers = new CardsPeekController[10];

    private final Context mContext;
    /**
     * Deal animation built by deal() but not started there. postBlinds() runs it together with the
     * blinds and then clears it, so it holds a value only between those two calls.
     */
    Animator mDealAnimation;
    /**
     * Ante sequence (slide, collect, move pots) built by postAntes(). deal() resets it to null so
     * a previous hand's antes are never replayed, and postBlinds() puts it in front of the blinds
     * when present.
     */
    Animator mAnteAnimation;

    /**
     * Undo record for a hero fold applied locally by foldCards(seat, true). revert() cancels the
     * folded-cards display, reattaches the player, marks them playing again and deals the hero
     * cards back from the table center into the hero card positions.
     */
    class FoldAction implements LocalModelActionsController.IModelAction {
        private final SeatModel mSeatModel;

        public FoldAction(SeatModel seatModel) {
            mSeatModel = seatModel;
        }

        @Override
        public void revert() {
            mHeroFoldedCardsController.cancel();
            mSeatModel.player.isAttached = true;
            mSeatModel.player.setPlaying(true);
            final Animator animator = PlayerCardsDealAnimation.create(mContext, mTableModel.center, getCards(mSeatModel),
                    mTableModel.heroCardsPositions, Constants.HERO_CARD_RECT,
                    180.0f, false, false);
            mDispatchQueue.runAction(animator, false);
        }
    }

    /**
     * Undo record for muckCards(). revert() clears the hero's hasActed and sets isMucking back to
     * true on every hero card, restoring what muckCards cleared. showCards() removes the record
     * once the hero's show or muck is reported.
     */
    class MuckAction implements LocalModelActionsController.IModelAction {
        @Override
        public void revert() {
            mTableModel.heroSeatModel.player.hasActed = false;
            for (CardModel cardModel : mTableModel.heroCards) {
                cardModel.isMucking = true;
            }
        }
    }

    /**
     * Undo record for makeHeroLocalAction(). revert() only clears hasActed, and makeAction() drops
     * the record when the hero's action arrives.
     */
    class MakeAction implements LocalModelActionsController.IModelAction {

        @Override
        public void revert() {
            mTableModel.heroSeatModel.player.hasActed = false;
        }
    }

    /**
     * Undo record for a locally reserved seat. It keeps the seat so that reserveSeat(seat, false)
     * removes the record only when the confirmation is for that same seat.
     */
    class ReserveSeatAction implements LocalModelActionsController.IModelAction {
        private final SeatModel mSeatModel;

        public SeatModel getSeatModel() {
            return mSeatModel;
        }

        public ReserveSeatAction(SeatModel seatModel) {
            mSeatModel = seatModel;
        }

        @Override
        public void revert() {
            mSeatModel.setIsReserved(false);
        }
    }

    /**
     * Builds one peek controller per seat for seats 0..9 and the folded-cards helper over the same
     * model. No task is posted here.
     */
    public TableController(Context context, DispatchQueue queue, TableModel tableModel) {
        mContext = context;
        mDispatchQueue = queue;
        mTableModel = tableModel;
        mHeroFoldedCardsController = new HeroFoldedCardsController(mContext, mTableModel);
        for (int i = 0; i < mCardsPeekControllers.length; i++) {
            mCardsPeekControllers[i] = new CardsPeekController(mContext, mTableModel.seats[i]);
        }
    }

    /**
     * Shuts down only the fast queue this class created. The main queue belongs to the caller.
     */
    public void close() {
        mFastQueue.close();
    }

    /**
     * Compares by reference with the hero seat. A null seat, for example a button with no seat
     * yet, is never treated as the hero.
     */
    private boolean isHeroModel(SeatModel model) {
        return model != null && mTableModel.heroSeatModel == model;
    }

    /**
     * Asserts that seatId lies in 0..9 before indexing seats. The cast is safe only under that
     * bound.
     */
    private SeatModel getSeatModel(PlayerModel playerModel) {
        Assert.assertTrue(playerModel.seatId >= 0 && playerModel.seatId < 10);
        return mTableModel.seats[(int) playerModel.seatId];
    }

    /**
     * The hero's cards live in the table-level heroCards array with their own layout, so every
     * animation on the hero seat must use that array instead of seat.cards.
     */
    private CardModel[] getCards(SeatModel model) {
        return isHeroModel(model) ? mTableModel.heroCards : model.cards;
    }

    /**
     * Finds the last pot before the first empty pot, assuming pots fill in order. Amounts [100,
     * 40, 0, 0] return the second pot, and [0, ...] returns null, in which case callers fall back
     * to potsListCenter. If no pot is empty, the last pot is returned.
     */
    private ChipsModel findCurrentPot() {
        ChipsModel currentPot = null;
        for (ChipsModel potModel : mTableModel.pots.allPots) {
            if (potModel.amount == 0) {
                break;
            }
            currentPot = potModel;
        }
        return currentPot;
    }

    ///////////////////////////// ENDING OF THE HAND FUNCTIONALITY ///////////////////////////////

    public void endHand() {
        // Clears each playing player's playing state and releases that seat's playing lock, then
        // unlocks all hero cards. The hero card loop sits inside the seat loop, so it runs once
        // for each seat with the same result.
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                for (SeatModel seatModel : mTableModel.seats) {
                    PlayerModel playerModel = seatModel.player;
                    if (playerModel != null && playerModel.isPlaying) {
                        seatModel.releasePlayingLock();
                        playerModel.setPlaying(false);
                        seatModel.onUpdated();
                    }
                    for (CardModel cardModel : mTableModel.heroCards) {
                        cardModel.isLocked = false;
                        cardModel.onUpdated();
                    }
                }
            }
        });
    }

    /**
     * Hides the board container and each board card. resetBoard() makes the container visible
     * again for the next hand.
     */
    public void hideBoard() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mTableModel.board.setIsVisible(false);
                for (CardModel cardModel : mTableModel.board.cards) {
                    cardModel.setIsVisible(false);
                }
            }
        });
    }

    /**
     * Zeros and hides every pot. After this, findCurrentPot() returns null until pots are
     * refilled.
     */
    public void hidePots() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mTableModel.pots.setIsVisible(false);
                for (int i = 0; i < mTableModel.pots.allPots.length; i++) {
                    mTableModel.pots.allPots[i].amount = 0;
                    mTableModel.pots.allPots[i].setIsVisible(false);
                }
            }
        });
    }

    /**
     * Pays a single seat from the first pot, with no rank or pot index. The pot's amount animation
     * is chained before the take-winnings animation. The pot hides when the take animation starts,
     * and the win is logged to History only when it ends.
     */
    public void takeWinnings(final SeatModel seatModel, final long amount) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                final ChipsModel potModel = mTableModel.pots.allPots[0];
                Animator animator = TakeWinningsAnimation.create(mContext, seatModel, potModel,
                        amount, isHeroModel(seatModel));
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        potModel.setIsVisible(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        History.instance.logPlayerWinnings(seatModel.id, amount);
                    }
                });
                mDispatchQueue.runAction(Utils.createSequentialAnimation(
                        ChipsAmountAnimation.create(mContext, potModel, false),
                        animator
                ));
            }
        });
    }

    /**
     * Pays one pot to several winners. One take-winnings animator is built per WinnerData, and
     * each logs its own wonAmount, pot index and the rank ordinal when it ends. The animators are
     * combined into one, and the pot hides as soon as that combined animator starts.
     */
    public void takeWinnings(final Collection<WinnerData> winnerData, final ChipsModel potModel, final HandRank rank) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                ArrayList<Animator> animators = new ArrayList<>();
                for (final WinnerData data : winnerData) {
                    Animator animator = TakeWinningsAnimation.create(mContext, data.seatModel,
                            potModel, data.amount, isHeroModel(data.seatModel));

                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            History.instance.logPlayerWinnings(data.seatModel.id, data.wonAmount,
                                    data.potIndex, rank.ordinal());
                        }
                    });
                    animators.add(animator);
                }
                Animator winnerAnimation = Utils.createAnimation(animators);
                winnerAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        potModel.setIsVisible(false);
                    }
                });
                // Hides the whole pots group and sets the rank text right away, while the task
                // runs, before any animation plays. Only the single pot model waits for the winner
                // animation to start.
                mTableModel.pots.setIsVisible(false);
                mTableModel.handRank.setText(rank.toDescription(mContext));
                mDispatchQueue.runAction(Utils.createSequentialAnimation(
                        ChipsAmountAnimation.create(mContext, potModel, false),
                        winnerAnimation
                ));
            }
        });
    }

    /**
     * Fades cards on each seat whose cards are visible, using a per-seat mask from cardsMask.
     * Seats missing from the map get an all-false mask sized from seat 0's cards. A seat whose
     * player is attached uses getCards (the hero array for the hero seat), while others use the
     * seat's own cards.
     */
    public void updatePlayerCardsAlpha(final AbstractMap<Long, boolean[]> cardsMask) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                ArrayList<Animator> animators = new ArrayList<>();
                final boolean[] defaultMask = new boolean[mTableModel.seats[0].cards.length];
                for (int i = 0; i < defaultMask.length; i++) {
                    defaultMask[i] = false;
                }
                for (SeatModel model : mTableModel.seats) {
                    if (model.cardsVisible) {
                        final boolean[] playerCardsMask = cardsMask.containsKey(model.id) ?
                                cardsMask.get(model.id) : defaultMask;
                        final boolean isPlaying = model.player != null && model.player.isAttached;
                        final CardModel[] cards = isPlaying ? getCards(model) : model.cards;
                        Animator animator = FadePlayerCardsAnimation.create(cards, playerCardsMask);
                        animators.add(animator);
                    }
                }
                mDispatchQueue.runAction(Utils.createAnimation(animators), mTableModel.isActive);
            }
        });
    }

    /**
     * Fades board cards by the mask in one animation. The run flag passed is the table's isActive
     * value.
     */
    public void updateBoardCardsAlpha(final boolean[] cardsMask) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mDispatchQueue.runAction(FadeBoardCardsAnimation.create(mTableModel.board, cardsMask), mTableModel.isActive);
            }
        });
    }

    /**
     * Fades the cards of seated players whose cards are visible, using the cardsMask from each
     * seat's WinnerData, or all false when the seat has no entry. A board fade is added only if at
     * least one board mask entry is true, so a win that uses no board card leaves the board alpha
     * unchanged. Everything runs as one animator with the resource fade duration and delay.
     */
    public void updateBoardAndPlayerCardsAlpha(final AbstractMap<Long, WinnerData> cardsMask, final boolean[] boardCardsMask) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                ArrayList<Animator> animators = new ArrayList<>();
                for (SeatModel model : mTableModel.seats) {
                    PlayerModel playerModel = model.player;
                    if (playerModel != null && model.cardsVisible) {
                        boolean[] playerCardsMask = new boolean[model.cards.length];
                        if (cardsMask.containsKey(model.id)) {
                            playerCardsMask = cardsMask.get(model.id).cardsMask;
                        } else {
                            for (int i = 0; i < playerCardsMask.length; i++) {
                                playerCardsMask[i] = false;
                            }
                        }
                        final CardModel[] cards = getCards(model);
                        Animator animator = FadePlayerCardsAnimation.create(cards, playerCardsMask);
                        animators.add(animator);
                    }
                }
                boolean isUsed = false;
                for (boolean isWinner : boardCardsMask) {
                    if (isWinner) {
                        isUsed = true;
                    }
                }
                if (isUsed) {
                    animators.add(FadeBoardCardsAnimation.create(mTableModel.board, boardCardsMask));
                }
                Animator animator = Utils.createAnimation(mContext.getResources().getInteger(
                        R.integer.CARDS_FADE_ANIMATION_DURATION),
                        mContext.getResources().getInteger(R.integer.CARDS_FADE_ANIMATION_DELAY),
                        animators);
                mDispatchQueue.runAction(animator);
            }
        });
    }

    /**
     * Slides each given seat's chips to potPosition and sets that seat's player bet to 0 only when
     * its own slide ends, so bets stay visible in the model during the animation. It returns null
     * for an empty seat list, and both callers check for that. The collect sound plays at the end
     * only when the hero holds the button or PLAY_ALL_SOUNDS is set.
     */
    private Animator createCollectBetsAnimation(PointF potPosition, Collection<SeatModel> seatModels) {
        Animator collectAnimation;
        ArrayList<Animator> animations = new ArrayList<>();
        for (final SeatModel seatModel : seatModels) {
            Animator animator = CollectChipsAnimation.create(mContext, seatModel.chips, potPosition);
            if (seatModel.player != null) {
                final PlayerModel playerModel = seatModel.player;
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        playerModel.bet = 0;
                    }
                });
            }
            animations.add(animator);
        }
        if (animations.isEmpty()) {
            collectAnimation = null;
        } else {
            collectAnimation = Utils.createAnimation(animations);
            collectAnimation.setStartDelay(Utils.adjustAnimationDuration(
                    mContext.getResources().getInteger(R.integer.CHIPS_SLIDE_ANIMATION_DELAY)));
            boolean isSound = isHeroModel(mTableModel.button.seatModel) || Utils.PLAY_ALL_SOUNDS;
            if (isSound) {
                collectAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        SoundController.instance.playCollect();
                    }
                });
            }
        }
        return collectAnimation;
    }

    /**
     * Moves the pot chips to the given pot amounts. All seat chip stacks are hidden when this
     * starts, which is why callers run it after the collect animation.
     */
    private Animator createMovePotsAnimation(PointF potPosition, long[] pots) {

        Animator potAnimation = MovePotsAnimation.create(mContext, mTableModel.pots, pots, potPosition);
        potAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                for (SeatModel seatModel : mTableModel.seats) {
                    seatModel.chips.setIsVisible(false);
                }
            }
        });
        return potAnimation;
    }

    /**
     * Does nothing before blinds are posted. Seats with chips in front slide them to the current
     * pot, or to the pot list center if there is none, and then the pots are moved. The pot run
     * flag is true when allPots[pots.length - 1] is still empty; for example, with pots of length
     * 2 and allPots[1].amount == 0 it is true. pots must hold at least one entry and no more
     * entries than allPots.
     */
    public void collectBets(final long[] pots) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (Utils.blindsPosted(mTableModel.stage)) {
                    final ChipsModel pot = findCurrentPot();
                    final PointF potPosition = pot != null ? pot.center : mTableModel.pots.potsListCenter;

                    ArrayList<SeatModel> seatsWithBets = new ArrayList<>();
                    for (SeatModel seatModel : mTableModel.seats) {
                        if (seatModel.chips.amount > 0) {
                            seatsWithBets.add(seatModel);
                        }
                    }

                    Animator collectAnimation = createCollectBetsAnimation(potPosition, seatsWithBets);
                    if (collectAnimation != null) {
                        Animator potAnimation = createMovePotsAnimation(potPosition, pots);
                        mDispatchQueue.runAction(collectAnimation);
                        mDispatchQueue.runAction(potAnimation, mTableModel.pots.allPots[pots.length - 1].amount == 0);
                    }
                }
            }
        });
    }

    /**
     * Deals and flips only the board slots that do not yet hold a valid face, at indices below
     * cards.length. For example, with three board cards already valid and a four-entry cards
     * array, only index 3 is animated. The deck position is the entry just past the last board
     * slot, so cardPositions must be one longer than board.cards. The deal animations are
     * combined, the flips are chained, and the flips follow the deal.
     */
    public void dealBoardCards(final HandStage stage, final byte[] cards) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                ArrayList<Animator> dealAnimations = new ArrayList<>();
                ArrayList<Animator> flipAnimations = new ArrayList<>();
                final boolean isSound = mTableModel.button.seatModel != null && isHeroModel(mTableModel.button.seatModel);
                final PointF deckPosition = mTableModel.board.cardPositions[mTableModel.board.cards.length];
                for (int i = 0; i < cards.length; i++) {
                    final CardModel card = mTableModel.board.cards[i];
                    if (!Utils.isValidCard(card.face)) {
                        PointF position = mTableModel.board.cardPositions[i];
                        card.cardRect.set(Constants.BOARD_CARD_RECT);
                        Animator dealAnimation = BoardCardDealAnimation.create(mContext, card, position, deckPosition);
                        Animator flipAnimation = FlipCardAnimation.create(mContext, card, cards[i], isSound);
                        dealAnimations.add(dealAnimation);
                        flipAnimations.add(flipAnimation);
                    }
                }

                if (!dealAnimations.isEmpty()) {
                    Animator dealAnimation = Utils.createAnimation(dealAnimations);
                    Animator flipAnimation = Utils.createSequentialAnimation(flipAnimations);
                    Animator animation = Utils.createSequentialAnimation(dealAnimation, flipAnimation);
                    animation.setStartDelay(Utils.adjustAnimationDuration(
                            mContext.getResources().getInteger(R.integer.BOARD_ANIMATION_DELAY)));
                    // The deal sound is attached to the deal part only, so it plays when the cards
                    // start moving, not at the flips. It plays when the hero is the button or
                    // PLAY_ALL_SOUNDS is set.
                    if (isSound || Utils.PLAY_ALL_SOUNDS) {
                        dealAnimation.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                SoundController.instance.playDealBoardCards();
                            }
                        });
                    }
                    mDispatchQueue.runAction(animation, mTableModel.isActive);
                }
                // The stage is logged only for an active table, even when no card needed
                // animating.
                if (mTableModel.isActive) {
                    History.instance.logHandStage(stage, mTableModel.pots.totalPot, cards);
                }
            }
        });
    }

    public void updateStage(final HandStage stage, final boolean isActive) {
        updateStage(stage, isActive, false);
    }

    /**
     * With async true the task runs at once on the calling thread and skips the queue. Otherwise
     * it is posted like the other updates. The table bet is reset for the new street, while the
     * hero's toCall is kept pre-flop because the blinds still count.
     */
    public void updateStage(final HandStage stage, final boolean isActive, boolean async) {
        final DispatchQueueTask task = new DispatchQueueTask() {
            @Override
            public void run() {
                mTableModel.stage = stage;
                mTableModel.currentBet = 0;
                if (mTableModel.heroSeatModel != null) {
                    mTableModel.isHeroTurn = false;
                    if (stage != HandStage.PreFlop) {
                        mTableModel.heroSeatModel.player.toCall = 0;
                    }
                    // The hero is marked as having acted on an inactive table, or when the hero
                    // has no chips left outside showdown. This way an all-in hero is not asked to
                    // act on later streets.
                    mTableModel.heroSeatModel.player.hasActed = !isActive ||
                            (!Utils.inShowdown(mTableModel.stage) && mTableModel.heroSeatModel.player.stack == 0);
                }
            }
        };
        if (async) {
            task.run();
        } else {
            mDispatchQueue.postAction(task);
        }
    }

    /**
     * Ignored before blinds. If the light is already shown it slides to the seat. Otherwise it is
     * first placed on the seat's player line and then faded in, so it never slides in from an old
     * spot. The current player and the light's seat are updated right away, without waiting for
     * the animation.
     */
    public void moveTurnLight(final SeatModel seatModel) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (Utils.blindsPosted(mTableModel.stage)) {
                    mTableModel.currentPlayer = seatModel.player;
                    if (mTableModel.turnLight.isVisible) {
                        mDispatchQueue.runAction(TurnLightMoveAnimation.create(mContext,
                                mTableModel.turnLight, seatModel));
                    } else {
                        mTableModel.turnLight.setCenter(seatModel.position.playerLineCenter);
                        mDispatchQueue.runAction(TurnLightAlphaAnimation.create(mContext,
                                mTableModel.turnLight, true));
                    }
                    mTableModel.turnLight.seatModel = seatModel;
                }
            }
        });
    }

    /**
     * Fades out only a visible light and clears its seat first, so later moves start with the
     * fade-in branch.
     */
    public void hideTurnLight() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (mTableModel.turnLight.isVisible) {
                    mTableModel.turnLight.seatModel = null;
                    mDispatchQueue.runAction(TurnLightAlphaAnimation.create(mContext,
                            mTableModel.turnLight, false));
                }
            }
        });
    }

    /**
     * Folds every seat still playing in one combined animation. For the hero it also drops any
     * local FoldAction record, so a later revert will not redeal cards that were folded here.
     */
    public void foldAllCards() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                ArrayList<Animator> animations = new ArrayList<>();
                for (final SeatModel seat : mTableModel.seats) {
                    if (seat.player != null && seat.player.isPlaying) {
                        CardModel[] cards = getCards(seat);
                        Animator animator = FoldCardsAnimation.create(mContext, cards,
                                mTableModel.center, isHeroModel(seat), false);
                        animations.add(animator);
                        if (isHeroModel(seat)) {
                            mLocalModelActionsController.removeAction(FoldAction.class);
                        }
                    }
                }
                mDispatchQueue.runAction(Utils.createAnimation(animations));
            }
        });
    }

    /**
     * Sets the player's bet right away, and the slide run flag is true only when the seat had no
     * chips shown, the bet is positive, animation was asked for and the table is active. For
     * example, chips 0, bet 50, animate true and active true gives true, while any chips already
     * in front give false.
     */
    public void updateBet(final SeatModel seatModel, final long bet, final boolean animate) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (seatModel.player != null) {
                    seatModel.player.bet = bet;
                }
                mDispatchQueue.runAction(BetSlideAnimation.create(mContext, seatModel, bet,
                                    isHeroModel(seatModel)), seatModel.chips.amount == 0 && bet > 0 &&
                                    animate && mTableModel.isActive);
            }
        });
    }

    /**
     * Folds as a confirmed, non-local action.
     */
    public void foldCards(SeatModel seatModel) {
        foldCards(seatModel, false);
    }

    /**
     * Cancels any peek first, then animates the fold only if the player was still playing, so a
     * repeated fold does not animate twice. A local hero fold records a FoldAction so it can be
     * reverted. A non-local hero fold removes that record because the fold is now confirmed.
     * seatModel.player must not be null.
     */
    public void foldCards(final SeatModel seatModel, final boolean isLocal) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                cancelPeekCards(seatModel);
                if (seatModel.player.isPlaying) {
                    seatModel.player.setPlaying(false);
                    Animator animator = FoldCardsAnimation.create(mContext, getCards(seatModel), mTableModel.center, isHeroModel(seatModel));
                    mDispatchQueue.runAction(animator);
                    if (isHeroModel(seatModel) && isLocal) {
                        mLocalModelActionsController.addAction(new FoldAction(seatModel));
                    }
                }
                if (isHeroModel(seatModel) && !isLocal) {
                    mLocalModelActionsController.removeAction(FoldAction.class);
                }
            }
        });
    }

    /**
     * Confirms a reservation as non-local.
     */
    public void reserveSeat(SeatModel seatModel) {
        reserveSeat(seatModel, false);
    }

    /**
     * Runs on the fast queue. A reservation made locally records a ReserveSeatAction. A non-local
     * call removes the record only when the single action found by class refers to this same seat,
     * so a confirmation for another seat leaves the pending record in place.
     */
    public void reserveSeat(final SeatModel seatModel, final boolean isLocal) {
        mFastQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (!seatModel.isReserved) {
                    seatModel.setIsReserved(true);
                    if (isLocal) {
                        mLocalModelActionsController.addAction(new ReserveSeatAction(seatModel));
                    }
                }
                if (!isLocal) {
                    LocalModelActionsController.IModelAction action = mLocalModelActionsController.findAction(ReserveSeatAction.class);
                    if (action != null) {
                        ReserveSeatAction reserveSeatAction = (ReserveSeatAction) action;
                        if (reserveSeatAction.getSeatModel() == seatModel) {
                            mLocalModelActionsController.removeAction(action);
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears the reservation on the fast queue. It does not touch any ReserveSeatAction record.
     */
    public void releaseSeat(final SeatModel seatModel) {
        mFastQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                seatModel.setIsReserved(false);
            }
        });
    }

    /**
     * Posted on the main queue, so the undo runs after all tasks already posted there. Records
     * still held at that point are those not yet removed by their confirming calls.
     */
    public void revertLocalActions() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mLocalModelActionsController.revert();
            }
        });
    }

    /**
     * Shows the hero's folded cards only while the hero seat's own cards are hidden. heroSeatModel
     * must not be null.
     */
    public void showFoldedCards() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (!mTableModel.heroSeatModel.cardsVisible) {
                    mHeroFoldedCardsController.show();
                }
            }
        });
    }

    /**
     * Marks the hero as having acted before the action is confirmed, and records a MakeAction that
     * makeAction() removes when the hero's action arrives.
     */
    public void makeHeroLocalAction() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mTableModel.heroSeatModel.player.hasActed = true;
                mLocalModelActionsController.addAction(new MakeAction());
            }
        });
    }

    /**
     * Clears isMucking on the hero cards and marks the hero as having acted. MuckAction.revert
     * sets isMucking back to true if this is undone.
     */
    public void muckCards() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                for (CardModel cardModel : mTableModel.heroCards) {
                    cardModel.isMucking = false;
                }
                mTableModel.heroSeatModel.player.hasActed = true;
                mLocalModelActionsController.addAction(new MuckAction());
            }
        });
    }

    /**
     * Handles a reported betting action. For the hero it first drops the pending MakeAction. When
     * another player raises, a hero who is still playing and has chips must act again, so hasActed
     * is cleared.
     */
    public void makeAction(final SeatModel seatModel, final BettingAction action, final long amount) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (isHeroModel(seatModel)) {
                    mLocalModelActionsController.removeAction(MakeAction.class);
                }
                if (Utils.isRaise(action) && !isHeroModel(seatModel) && mTableModel.heroSeatModel != null) {
                    PlayerModel playerModel = mTableModel.heroSeatModel.player;
                    if (playerModel != null && playerModel.isPlaying && playerModel.stack > 0) {
                        playerModel.hasActed = false;
                    }
                }
                // currentBet here is the chips already in front of this seat, not the table bet.
                long currentBet = seatModel.chips.amount;
                // A call logs only the added amount: with 20 already in front and amount 60, it
                // logs 40.
                if (action == BettingAction.Call) {
                    History.instance.logPlayerAction(seatModel.id, action, amount - currentBet);
                } else if (action == BettingAction.Returned) {
                    // A return logs amount when it is at least the chips in front, otherwise the
                    // difference. With 100 in front and amount 30, it logs 70.
                    History.instance.logPlayerAction(seatModel.id, action, amount >= currentBet ? amount : currentBet - amount);
                } else if (action == BettingAction.Check || action == BettingAction.Fold) {
                    // A check or fold must not change the seat's chips, so amount has to equal the
                    // chips already in front.
                    Assert.assertTrue(amount == currentBet);
                    History.instance.logPlayerAction(seatModel.id, action);
                } else {
                    History.instance.logPlayerAction(seatModel.id, action, amount);
                }
            }
        });
    }

    /**
     * Sets the action label on the seat through the queue, so it follows earlier animations.
     */
    public void updateLastAction(final SeatModel seatModel, final BettingAction bettingAction) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                seatModel.setLastAction(mContext, bettingAction);
            }
        });
    }

    /**
     * Queued version of the stack update.
     */
    public void updateStack(final SeatModel seatModel, final long stack) {
        updateStack(seatModel, stack, false);
    }

    /**
     * With async true the update runs at once on the caller's thread. The blind and ante listeners
     * use this so a stack drops exactly when that player's chips start sliding. The player must
     * not be null because the name and stack are read.
     */
    public void updateStack(final SeatModel seatModel, final long stack, boolean async) {
        final DispatchQueueTask runnable = new DispatchQueueTask() {
            @Override
            public void run() {
                History.instance.logPlayerStack(seatModel.player.name, stack, isHeroModel(seatModel));
                seatModel.player.setStack(stack);
                seatModel.onUpdated();
            }
        };
        if (async) {
            runnable.run();
        } else {
            mDispatchQueue.postAction(runnable);
        }
    }

    /**
     * Ignored before blinds are posted, as the blind and ante animations set the total themselves
     * when they finish.
     */
    public void updateTotalPot(final long totalPot) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (Utils.blindsPosted(mTableModel.stage)) {
                    mTableModel.pots.setTotalPot(totalPot);
                }
            }
        });
    }

    /**
     * Only raises the table bet. With a current bet of 100, an update of 60 leaves it at 100.
     */
    public void updateHandData(final long currentBet) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mTableModel.currentBet = Math.max(mTableModel.currentBet, currentBet);
            }
        });
    }

    /**
     * Overwrites both the table bet and the minimum raise, even if the bet goes down.
     */
    public void updateHandData(final long currentBet, final long minRaise) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mTableModel.minRaise = minRaise;
                mTableModel.currentBet = currentBet;
            }
        });
    }

    /**
     * Clears per-hand table state, including the hand rank text set by takeWinnings.
     */
    public void resetHandData() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mTableModel.stage = HandStage.None;
                mTableModel.pots.totalPot = 0;
                mTableModel.minRaise = 0;
                mTableModel.currentBet = 0;
                mTableModel.isHeroTurn = false;
                mTableModel.handRank.setText("");
            }
        });
    }

    /**
     * Returns hero cards to a blank, hidden, locked state with face -1. The cards stay locked
     * until the deal animation's end listener in deal() unlocks them.
     */
    public void resetHeroCards() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mHeroFoldedCardsController.cancel();
                for (CardModel card : mTableModel.heroCards) {
                    card.isFrontFacing = false;
                    card.isSelected = false;
                    card.isMucking = false;
                    card.isLocked = true;
                    card.heroAlpha = 0;
                    card.isShowing = false;
                    card.isFolded = false;
                    card.face = -1;
                    card.alpha = 0.0f;
                    card.fade = 0.0f;
                    card.setIsVisible(false);
                }
            }
        });
    }

    /**
     * Blanks and hides each board card but makes the board container visible, so dealBoardCards
     * can animate cards onto it.
     */
    public void resetBoard() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                for (CardModel cardModel : mTableModel.board.cards) {
                    cardModel.face = -1;
                    cardModel.fade = 0.0f;
                    cardModel.alpha = 0.0f;
                    cardModel.setIsVisible(false);
                }
                mTableModel.board.setIsVisible(true);
            }
        });
    }

    /**
     * Clears betting flags and shown or peeked cards for every seat. Empty seats still get their
     * card state reset.
     */
    public void resetPlayers() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                for (SeatModel model : mTableModel.seats) {
                    PlayerModel playerModel = model.player;
                    if (playerModel != null) {
                        playerModel.toCall = 0;
                        playerModel.canRaise = true;
                        playerModel.hasActed = false;
                        playerModel.bet = 0;
                        playerModel.setPlaying(false);
                    }
                    model.cardsVisible = false;
                    for (CardModel cardModel : model.cards) {
                        cardModel.isShowing = false;
                        cardModel.isPeeked = false;
                        cardModel.face = -1;
                        cardModel.alpha = 0.0f;
                        cardModel.fade = 0.0f;
                        cardModel.setIsVisible(false);
                    }
                }
            }
        });
    }

    /**
     * For each seat whose chips are visible, the chip amount animation is chained before the slide
     * into the player. Nothing runs when no seat shows chips.
     */
    public void moveWinnings() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                ArrayList<Animator> animations = new ArrayList<>();
                for (SeatModel seat : mTableModel.seats) {
                    if (seat.chips.isVisible) {
                        Animator moveAnimation = Utils.createSequentialAnimation(
                                ChipsAmountAnimation.create(mContext, seat.chips, false),
                                ChipsSlideToPlayerAnimation.create(mContext, seat)
                        );
                        animations.add(moveAnimation);
                    }
                }
                if (!animations.isEmpty()) {
                    mDispatchQueue.runAction(Utils.createAnimation(animations));
                }
            }
        });
    }

    /**
     * Snapshots the players into PlayerLog entries for History before anything moves, so every
     * seat in seatModels must have a player. Each seat's deal animation gets its index and the
     * seat count. The hero gets the large hero layout at 180 degrees, and other seats use their
     * own positions, small card rect and angle. The dealer button move is part of the same
     * combined animator.
     */
    public void deal(final long handId, final GameType gameType, final SeatModel dealerModel, final SeatModel[] seatModels) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                PlayerLog [] players = new PlayerLog[seatModels.length];
                for (int i = 0; i < seatModels.length; i++) {
                    PlayerModel player = seatModels[i].player;
                    players[i] = new PlayerLog(player.seatId, player.name, player.stack);
                }

                ArrayList<Animator> dealAnimations = new ArrayList<>();
                int cnt = 0;
                boolean isSound = isHeroModel(dealerModel);
                for (SeatModel seat : seatModels) {
                    if (isHeroModel(seat)) {
                        dealAnimations.add(PlayerCardsDealAnimation.create(mContext, mTableModel.center, getCards(seat),
                                mTableModel.heroCardsPositions, Constants.HERO_CARD_RECT, 180.0f, false,
                                isSound, 180, cnt, seatModels.length));
                    } else {
                        dealAnimations.add(PlayerCardsDealAnimation.create(mContext, mTableModel.center, getCards(seat),
                                seat.position.cardPositions, Constants.SMALL_CARD_RECT, seat.position.angle, true,
                                isSound, 180, cnt, seatModels.length));
                    }
                    cnt++;
                }
                dealAnimations.add(DealerButtonMoveAnimation.create(mContext, mTableModel.button, dealerModel));
                Animator postAnimation = Utils.createAnimation(dealAnimations);
                // At the start the hero card alpha is zeroed. At the end the hero cards unlock and
                // the stage becomes Started, so nothing depending on those runs until the deal
                // animation finishes.
                postAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        CardModel[] cards = mTableModel.heroCards;
                        for (CardModel cardModel : cards) {
                            cardModel.setHeroAlpha(0.0f);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        for (CardModel cardModel : mTableModel.heroCards) {
                            cardModel.isLocked = false;
                        }
                        mTableModel.stage = HandStage.Started;
                    }
                });
                // The hero id is -1 when no hero is seated.
                long heroId = mTableModel.heroSeatModel != null ? mTableModel.heroSeatModel.id : -1;
                History.instance.logHandStarted(handId, gameType, heroId, Calendar.getInstance().getTime(), players, dealerModel.id);
                // The animator is not run here. postBlinds() runs it, so a hand must call deal()
                // before postBlinds(). Clearing mAnteAnimation keeps antes from a previous hand
                // out of this one.
                mDealAnimation = postAnimation;
                mAnteAnimation = null;
            }
        });
    }

    /**
     * Builds one slide per blind action. The table total is the largest totalPot among the
     * actions; for example, totals 15 and 45 give 45.
     */
    public void postBlinds(final Collection<ActionData> preFlopActions) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                long totalPot = 0;
                ArrayList<Animator> blindsAnimationArray = new ArrayList<>();
                for (final ActionData actionData : preFlopActions) {
                    totalPot = Math.max(totalPot, actionData.totalPot);
                    final boolean isSound = isHeroModel(actionData.seatModel);
                    Animator animator = BetSlideAnimation.create(mContext,
                            actionData.seatModel, actionData.amount, isSound);
                    // Each blind's stack and label change when its slide starts, using the
                    // synchronous updateStack. The player's bet is set when the slide ends.
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            updateStack(actionData.seatModel, actionData.stack, true);
                            actionData.seatModel.setLastAction(mContext, actionData.bettingAction);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            actionData.seatModel.player.bet = actionData.amount;
                        }
                    });
                    blindsAnimationArray.add(animator);
                }
                Animator blindsAnimation = Utils.createAnimation(blindsAnimationArray);
                // Antes built by postAntes() for this hand play before the blinds.
                if (mAnteAnimation != null) {
                    blindsAnimation = Utils.createSequentialAnimation(mAnteAnimation,
                            blindsAnimation
                    );
                }
                final long finalTotalPot = totalPot;
                blindsAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The total pot is set only after every blind has landed.
                        mTableModel.pots.setTotalPot(finalTotalPot);
                    }
                });
                // The stored deal animation and the blinds run as one animator. startHandLock is
                // released right after it is handed to the queue, and the deal animation is
                // cleared so a later hand cannot replay it.
                mDispatchQueue.runAction(Utils.createAnimation(mDealAnimation, blindsAnimation));
                mTableModel.startHandLock.release();
                mDealAnimation = null;
            }
        });
    }

    /**
     * Builds the ante sequence but does not run it: the ante slides are chained before collecting
     * them into the current pot and moving the pots. The result waits in mAnteAnimation for
     * postBlinds(), so this must come after deal(), which resets that field, and before
     * postBlinds(). With no ante actions the field stays null and the blinds play alone.
     */
    public void postAntes(final Collection<ActionData> preFlopActions, final long totalPot, final long[] pots) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                ArrayList<SeatModel> seatModels = new ArrayList<>();
                ArrayList<Animator> anteAnimatorArrayList = new ArrayList<>();
                ArrayList<Animator> collectAnimatorArrayList = new ArrayList<>();
                ChipsModel pot = findCurrentPot();
                final PointF potPosition = pot != null ? pot.center : mTableModel.pots.potsListCenter;

                for (final ActionData actionData : preFlopActions) {
                    Animator animator = BetSlideAnimation.create(mContext,
                            actionData.seatModel, actionData.amount,
                            isHeroModel(actionData.seatModel));
                    // As with the blinds, the stack and label update when each ante starts sliding
                    // and the bet is set when it ends. The collect step then resets the bets to 0.
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            updateStack(actionData.seatModel, actionData.stack, true);
                            actionData.seatModel.setLastAction(mContext, actionData.bettingAction);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            actionData.seatModel.player.bet = actionData.amount;
                        }
                    });
                    anteAnimatorArrayList.add(animator);
                    seatModels.add(actionData.seatModel);
                }
                if (!anteAnimatorArrayList.isEmpty()) {

                    Animator collectAnimation = createCollectBetsAnimation(potPosition, seatModels);
                    if (collectAnimation != null) {
                        Animator antesAnimation = Utils.createAnimation(anteAnimatorArrayList);
                        Animator potAnimation = createMovePotsAnimation(potPosition, pots);
                        mAnteAnimation = Utils.createSequentialAnimation(
                                antesAnimation, collectAnimation, potAnimation);
                        // The total pot is set when all antes have landed, before they are
                        // collected.
                        antesAnimation.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                mTableModel.pots.setTotalPot(totalPot);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Moves the dealer button. The run flag is the table's isActive value.
     */
    public void setDealer(final SeatModel dealerSeatModel) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mDispatchQueue.runAction(DealerButtonMoveAnimation.create(mContext, mTableModel.button, dealerSeatModel), mTableModel.isActive);
            }
        });
    }

    /**
     * Sets a face on each hero card from the given bytes, so cards must hold at least
     * heroCards.length entries, and the hero must be seated.
     */
    public void setHeroCards(final byte[] cards) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                Assert.assertNotNull(mTableModel.heroSeatModel);
                for (int i = 0; i < mTableModel.heroCards.length; i++) {
                    CardModel model = mTableModel.heroCards[i];
                    model.setFace(cards[i]);
                }
                History.instance.logHoleCards(cards);
            }
        });
    }

    /**
     * Stores the amount to call and the raise permission for a seated player. The player must not
     * be null.
     */
    public void updatePlayerData(final SeatModel seatModel, final long toCall, final boolean canRaise) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                Assert.assertNotNull(seatModel.player);
                seatModel.player.toCall = toCall;
                seatModel.player.canRaise = canRaise;
                seatModel.onUpdated();
            }
        });
    }

    /**
     * Works only while the new bet is above the table bet already stored. If updateHandData with
     * the same value runs first, nothing changes here. toCall is capped by the stack: a bet of
     * 200, with the hero's bet at 50 and a stack of 100, gives 100.
     */
    public void updateHeroData(final long currentBet) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (mTableModel.heroSeatModel != null) {
                    if (currentBet > mTableModel.currentBet) {
                        PlayerModel playerModel = mTableModel.heroSeatModel.player;
                        playerModel.toCall = Math.min(currentBet - playerModel.bet, playerModel.stack);
                    }
                }
            }
        });
    }

    /**
     * Only on the hero's turn, it moves each hero card to its showdown position with the show
     * duration. This is the same movement updateHeroCards uses at showdown.
     */
    public void moveHeroCardsToMuckPosition() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (mTableModel.isHeroTurn) {
                    ArrayList<Animator> animatorArrayList = new ArrayList<>();
                    for (int i = 0; i < mTableModel.heroCards.length; i++) {
                        Animator animator = HeroCardMoveToSelectAnimation.create(mTableModel.heroCards[i],
                                mTableModel.heroCardsShowdownPositions[i]);
                        animatorArrayList.add(animator);
                    }
                    mDispatchQueue.runAction(Utils.createAnimation(
                            mContext.getResources().getInteger(R.integer.CARDS_SHOW_ANIMATION_DURATION),
                            animatorArrayList)
                    );
                }
            }
        });
    }

    /**
     * Reveals a seat's cards and marks the player as having acted. For the hero it also drops the
     * pending MuckAction, because the show-or-muck choice has now been reported.
     */
    public void showCards(final SeatModel seatModel, final BettingAction action, final byte[] cards) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                Assert.assertNotNull(seatModel.player);
                if (isHeroModel(seatModel)) {
                    mLocalModelActionsController.removeAction(MuckAction.class);
                }
                seatModel.cardsVisible = true;
                seatModel.player.hasActed = true;
                // Other seats cancel any peek and flip their own cards into showdown positions
                // with the given faces. The hero seat instead animates the existing hero cards and
                // passes whether the action is a show.
                if (!isHeroModel(seatModel)) {
                    final boolean isSound = isHeroModel(mTableModel.button.seatModel);
                    cancelPeekCards(seatModel);
                    Animator showCardsAnimation = ShowPlayerCardsAnimation.create(mContext,
                            seatModel.cards, seatModel.position.cardShowdownPositions, cards, isSound);
                    mDispatchQueue.runAction(showCardsAnimation);
                } else {
                    Animator showCardsAnimation = ShowHeroCardsAnimation.create(mContext, mTableModel.heroCards,
                            mTableModel.heroCardsVisiblePositions, Utils.isShow(action));
                    mDispatchQueue.runAction(showCardsAnimation);
                }

                // Any action that is not a show ends the player's part in the hand and releases
                // the seat's playing lock. A show keeps them in.
                if (!Utils.isShow(action)) {
                    seatModel.player.setPlaying(false);
                    seatModel.releasePlayingLock();
                }
                History.instance.logPlayerShowdownAction(seatModel.id, cards);
            }
        });
    }

    /**
     * Marks every given seat's player as playing. Each seat must have a player.
     */
    public void updatePlayingState(final SeatModel[] seatModels) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                for (SeatModel model : seatModels) {
                    model.player.setPlaying(true);
                }
            }
        });
    }

    /**
     * Every seat gets an animator that hides its button when it ends. Empty seats and the seat of
     * exceptPlayer disappear, while other seats get a zero-length placeholder so all buttons hide
     * together.
     */
    private Animator createHideSeatsAnimation(final PlayerModel exceptPlayer) {
        ArrayList<Animator> animations = new ArrayList<>();
        for (final SeatModel s : mTableModel.seats) {
            AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    s.setIsButtonVisible(false);
                }
            };
            Animator animator;
            if (s.player == null || s.player == exceptPlayer) {
                animator = SeatDisappearAnimation.create(mContext, s);
            } else {
                // wait instead
                animator = ValueAnimator.ofInt(0);
            }
            animator.addListener(listener);
            animations.add(animator);
        }

        return Utils.createAnimation(animations);
    }

    /**
     * The hero's seat appears through the fast queue, while other players' seats go through the
     * main queue. Posting and running use the same queue.
     */
    public void takeSeat(final SeatModel seatModel, final PlayerModel playerModel, final boolean isHero) {
        final DispatchQueue queue = isHero ? mFastQueue : mDispatchQueue;

        queue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                queue.runAction(SeatAppearAnimation.create(mContext, seatModel, playerModel), mTableModel.isActive);
            }
        });
    }

    /**
     * The hero cancels the folded-cards display first. The seat lock is released as soon as the
     * disappear animation is handed to the queue.
     */
    public void leaveSeat(final SeatModel seatModel, final boolean isHero) {
        final DispatchQueue queue = isHero ? mFastQueue : mDispatchQueue;
        queue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (isHero) {
                    mHeroFoldedCardsController.cancel();
                }
                queue.runAction(SeatDisappearAnimation.create(mContext, seatModel));
                seatModel.lock.release();
            }
        });
    }

    /**
     * Makes every seat clickable on the fast queue and refreshes each one.
     */
    public void enableSeatClicks() {
        mFastQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                for (SeatModel s : mTableModel.seats) {
                    s.isClickable = true;
                    s.onUpdated();
                }
            }
        });
    }

    /**
     * Makes every seat unclickable on the fast queue and refreshes each one.
     */
    public void disableSeatClicks() {
        mFastQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                for (SeatModel s : mTableModel.seats) {
                    s.isClickable = false;
                    s.onUpdated();
                }
            }
        });
    }

    public void hideSeats() {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                // ignore
            }
        });
    }

    /**
     * Posted on the fast queue, but the animation runs on the main queue. Folded hero cards are
     * simply hidden, and visible ones animate into the seat's showdown positions with the same
     * index, so seat.cards must line up with heroCards. Nothing runs when no card qualifies.
     */
    public void moveHeroCardsToRegularPosition(final SeatModel seatModel) {
        mFastQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mHeroFoldedCardsController.cancel();
                ArrayList<Animator> animators = new ArrayList<>();
                for (int i = 0; i < mTableModel.heroCards.length; i++) {
                    CardModel cardModel = mTableModel.heroCards[i];
                    if (cardModel.isFolded) {
                        cardModel.setIsVisible(false);
                    } else if (cardModel.isVisible) {
                        animators.add(HeroCardToRegularCardAnimation.create(cardModel, seatModel.cards[i],
                                seatModel.position.cardShowdownPositions[i]));
                    }
                }
                if (!animators.isEmpty()) {
                    mDispatchQueue.runAction(Utils.createAnimation(
                            mContext.getResources().getInteger(R.integer.CARDS_SHOW_ANIMATION_DURATION),
                            animators));
                }
            }
        });
    }

    /**
     * Rearranges the table as a normal, non-reconnect call, which releases startHandLock.
     */
    public void rearrangeTable(final long seat) {
        rearrangeTable(seat, false);
    }

    /**
     * Rotates seats only when the bottom seat changes, and releases startHandLock unless
     * reconnecting. On an active table the task is posted with priority instead of at the end of
     * the queue.
     */
    public void rearrangeTable(final long seat, final boolean isReconnect) {
        final DispatchQueueTask runnable = new DispatchQueueTask() {
            @Override
            public void run() {
                if (mTableModel.bottomSeat != seat) {
                    mTableModel.bottomSeat = seat;
                    Animator animator = RearrangeSeatsAnimation.create(mContext, (int) seat, mTableModel.stage,
                            mTableModel.seatPositions, mTableModel.seats, mTableModel.turnLight, mTableModel.button);
                    mDispatchQueue.runAction(animator, mTableModel.isActive);
                }
                if (!isReconnect) {
                    mTableModel.startHandLock.release();
                }
            }
        };
        if (mTableModel.isActive) {
            mDispatchQueue.postActionWithPriority(runnable);
        } else {
            mDispatchQueue.postAction(runnable);
        }
    }

    /**
     * Posts the pot animation directly as a queue action, with the pots moving toward the table
     * center, and passes false for the run flag.
     */
    public void updatePots(final long[] pots) {
        mDispatchQueue.postAction(MovePotsAnimation.create(mContext, mTableModel.pots, pots, mTableModel.center), false);
    }

    /**
     * Always redeals the seat's small cards from the center. When faces are given it marks the
     * cards visible and flips them into showdown positions. An empty array leaves cardsVisible
     * false and only the deal runs.
     */
    public void updateCards(final SeatModel seatModel, final byte[] cards, boolean isPeeking) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                seatModel.cardsVisible = cards.length > 0;

                Animator showAnimation = PlayerCardsDealAnimation.create(mContext, mTableModel.center, seatModel.cards,
                        seatModel.position.cardPositions, Constants.SMALL_CARD_RECT, seatModel.position.angle, true, false);
                mDispatchQueue.runAction(showAnimation, mTableModel.isActive);

                if (cards.length > 0) {
                    Animator cardsAnimation = ShowPlayerCardsAnimation.create(mContext,
                            seatModel.cards, seatModel.position.cardShowdownPositions, cards, false);
                    mDispatchQueue.runAction(cardsAnimation, mTableModel.isActive);
                }
            }
        });
    }

    /**
     * For an attached player, each visible seat card is replaced by a hero card dealt from the
     * center, and the seat card is then hidden. A card already showing copies its face and gets
     * selected if front facing, then moves to the visible position. Otherwise, at showdown on the
     * hero's turn, it moves to the select position.
     */
    public void updateHeroCards(final SeatModel seatModel) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                if (seatModel.player.isAttached) {
                    for (int i = 0; i < mTableModel.heroCards.length; i++) {
                        CardModel heroCardModel = mTableModel.heroCards[i];
                        CardModel cardModel = seatModel.cards[i];
                        if (cardModel.isVisible) {
                            Animator animator = CardDealAnimation.create(mContext,
                                    heroCardModel, mTableModel.center, mTableModel.heroCardsPositions[i]);
                            if (cardModel.isShowing) {
                                if (cardModel.isFrontFacing) {
                                    heroCardModel.face = cardModel.face;
                                    heroCardModel.isSelected = true;
                                }
                                Animator showAnimation = HeroCardMoveToShowdownAnimation.create(heroCardModel,
                                        mTableModel.heroCardsVisiblePositions[i], Utils.inProgress(mTableModel.stage));
                                animator = Utils.createSequentialAnimation(animator, showAnimation);
                            } else if (Utils.inShowdown(mTableModel.stage) && mTableModel.isHeroTurn) {
                                Animator showAnimation = HeroCardMoveToSelectAnimation.create(heroCardModel,
                                        mTableModel.heroCardsShowdownPositions[i]);
                                animator = Utils.createSequentialAnimation(animator, showAnimation);
                            }
                            cardModel.setIsVisible(false);
                            mDispatchQueue.runAction(animator, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * The hero's update goes on the fast queue and others' on the main queue. An empty seat is
     * skipped.
     */
    public void updateSittingOutState(final SeatModel seatModel, final boolean isSittingOut, boolean isHero) {
        DispatchQueue queue = isHero ? mFastQueue : mDispatchQueue;
        queue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                PlayerModel playerModel = seatModel.player;
                if (playerModel != null) {
                    playerModel.isSittingOut = isSittingOut;
                    seatModel.onUpdated();
                }
            }
        });
    }

    /**
     * Plays the poke animation on the seat, queued after earlier tasks.
     */
    public void pokePlayer(final SeatModel seatModel) {
        mDispatchQueue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                mDispatchQueue.runAction(PlayerPokedAnimation.create(mContext, seatModel));
            }
        });
    }

    /**
     * Runs at once on the caller's thread, not through a queue. The seat id must be in 0..9 to
     * index the controller array.
     */
    public void cancelPeekCards(SeatModel seatModel) {
        mCardsPeekControllers[(int) seatModel.id].cancel();
    }

    /**
     * Runs at once on the caller's thread, not through a queue. The seat id must be in 0..9 to
     * index the controller array.
     */
    public void peekPlayerCards(SeatModel seatModel) {
        mCardsPeekControllers[(int) seatModel.id].peek();
    }

    /**
     * Runs at once on the caller's thread, not through a queue. The seat id must be in 0..9 to
     * index the controller array.
     */
    public void hidePlayerCards(SeatModel seatModel) {
        mCardsPeekControllers[(int) seatModel.id].hide();
    }
}
