/*
 * Shows the poker history held by History.instance as three ViewPager pages at fixed slots: a
 * session list with totals, one session's hands with a player overlay, and one hand replayed row
 * by row. openMainPage, openSession and openHand each build an adapter, wrap it in a page view and
 * install it at their slot. A shared OnItemSelectedListener routes a tapped SessionLog or HandLog
 * to the next level. These calls share the open session and hand, an AmountConverter switched per
 * session between chips and cash, and a back level that decides when Back leaves the activity.
 */
package com.drabevan.app.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevan.app.NativeLib;
import com.drabevan.app.R;
import com.drabevan.app.UIViews.PinnedSectionListView;
import com.drabevan.app.UIViews.RemovableItemListViewOnTouchListener;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.HeaderOverlayController;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.controllers.SectionsPagerAdapter;
import com.drabevan.app.history.BettingActionLog;
import com.drabevan.app.history.BettingHistoryLog;
import com.drabevan.app.history.HandLog;
import com.drabevan.app.history.History;
import com.drabevan.app.history.PlayerLog;
import com.drabevan.app.history.PlayerSummaryLog;
import com.drabevan.app.history.SessionFetcher;
import com.drabevan.app.history.SessionHolder;
import com.drabevan.app.history.SessionLog;
import com.drabevan.app.history.SessionSummary;
import com.drabevan.app.history.ShowdownActionLog;
import com.drabevan.app.history.SitAndGoSessionSummary;
import com.drabevan.app.history.WinActionLog;
import com.drabevan.app.types.BettingAction;
import com.drabevan.app.types.HandRank;
import com.drabevan.app.util.AmountConverter;
import com.drabevan.app.util.Bitmaps;
import com.drabevan.app.util.CashAmountConverter;
import com.drabevan.app.util.ChipsAmountConverter;
import com.drabevan.app.util.InitTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class HistoryActivity extends DialogWhenLargeBaseActivity {
    /**
     * Intent extra read by openMainPage; when true, the activity jumps straight to the live
     * session and its latest hand instead of stopping at the session list.
     */
    public final static String KEY_SHOW_CURRENT = "showCurrent";
    /**
     * Fixed pager slots; they also serve as depth values for mBackLevel and are compared directly
     * with mViewPager.getCurrentItem().
     */
    private final static int MAIN_PAGE_POSITION = 0;
    private final static int SESSION_PAGE_POSITION = 1;
    private final static int HAND_PAGE_POSITION = 2;

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    /**
     * Shared by every page: a tapped SessionLog opens the session page, a HandLog opens the hand
     * page, and any other object is ignored.
     */
    private OnItemSelectedListener mCallback = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(Object item) {
            if (item instanceof SessionLog) {
                openSession((SessionLog) item);
            } else if (item instanceof HandLog) {
                openHand((HandLog) item);
            }
        }
    };

    boolean mIsDialog = false;
    private boolean mAccessed = false;
    /**
     * Deepest page at which Back still hands control to the superclass; pages deeper than this
     * step back one page at a time. openMainPage raises it when jumping into the live session, and
     * goBack lowers it.
     */
    int mBackLevel = 0;
    /**
     * Hand currently on the hand page; getMoveHandId looks it up in mCurrentSession.hands to find
     * the previous and next hands.
     */
    HandLog mCurrentHand;
    SessionLog mCurrentSession;
    /**
     * Wrapper whose inner converter openSession swaps between chips and cash; openHand and the row
     * views format amounts through it, so a session must be opened before any of its hands.
     */
    AmountConverter mAmountConverter = new AmountConverter();

    private static void addCardsToLayout(ViewGroup linearLayout, Context context, byte[] cards) {
        addCardsToLayout(linearLayout, context, cards, null);
    }

    /**
     * Replaces every card view in the container with one image per card, and hides the container
     * when the array is empty. With a mask, each card whose entry is false gets a
     * LightingColorFilter, while a null mask leaves every card unfiltered; a given mask must be at
     * least as long as cards. Cards that fail Utils.isValidCard show the card-back bitmap.
     */
    private static void addCardsToLayout(ViewGroup linearLayout, Context context, byte[] cards, boolean[] dimMask) {
        linearLayout.removeAllViews();
        Utils.setViewVisibility(linearLayout, cards.length > 0);
        for (int i = 0; i < cards.length; i++) {
            // Inflated with the container as parent but not attached, so history_card's layout
            // params apply, then added explicitly on the next line.
            ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.history_card, linearLayout, false);
            linearLayout.addView(imageView);
            if (dimMask != null && !dimMask[i]) {
                imageView.setColorFilter(new LightingColorFilter(0x5A5A5A5A, 0));
            }
            imageView.setImageBitmap(Utils.isValidCard(cards[i]) ? Utils.getCardBitmap(Bitmaps.CARDS, cards[i]) : Bitmaps.CARD_BACK_PLAYER_BITMAP);
        }
    }

    /**
     * Bolds and whitens the first name.length() characters of text, which is expected to begin
     * with the name; a name longer than text makes setSpan throw.
     */
    private static void setNameWithText(TextView textView, String name, String text) {
        SpannableString result = new SpannableString(text);
        result.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 0);
        result.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, name.length(), 0);

        textView.setText(result, TextView.BufferType.SPANNABLE);
    }

    /**
     * Appends a text view inflated from the auto-resize layout; the String overload below trims
     * its text first.
     */
    private static void addAutoResizeTextView(LayoutInflater layoutInflater, LinearLayout winnersContainer, int resource) {
        TextView textView = (TextView) layoutInflater.inflate(R.layout.history_auto_resize_textview, null);
        textView.setText(resource);

        winnersContainer.addView(textView);
    }

    private static void addAutoResizeTextView(LayoutInflater layoutInflater, LinearLayout winnersContainer, String resource) {
        TextView textView = (TextView) layoutInflater.inflate(R.layout.history_auto_resize_textview, null);
        textView.setText(resource.trim());

        winnersContainer.addView(textView);
    }

    @Override
    protected void onPause() {
        Utils.logWarning("HistoryActivity.onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Utils.logWarning("HistoryActivity.onResume()");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Utils.logWarning("HistoryActivity.onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utils.logWarning("HistoryActivity.onCreateOptionsMenu()");
        // Only the hand page has a menu, and returning false elsewhere shows none. onPageSelected
        // and openHand call invalidateOptionsMenu, so this runs again after every page or hand
        // change.
        if (mViewPager.getCurrentItem() == HAND_PAGE_POSITION) {
            getMenuInflater().inflate(R.menu.history_hand, menu);
            MenuItem nextButton = menu.findItem(R.id.action_next);
            MenuItem prevButton = menu.findItem(R.id.action_prev);

            // Enabled states come from whether a neighbouring index exists: next checks index plus
            // one, prev checks index minus one (see getMoveHandId).
            nextButton.setEnabled(getMoveHandId(-1) != -1);
            prevButton.setEnabled(getMoveHandId(1) != -1);
            return true;
        }
        return false;
    }

    /**
     * Reports history use to the premium controller at most once per activity instance; mAccessed
     * guards the repeat.
     */
    private void historyAccessed() {
        if (!mAccessed) {
            mAccessed = true;
            PremiumOptionsController.instance.premiumUsed(R.string.guard_history);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.logWarning("HistoryActivity.onCreate()");

        // Called before super.onCreate, so everything below, including the History reads in
        // openMainPage, runs only after waitForFinish returns.
        InitTask.instance.waitForFinish();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        mSectionsPagerAdapter = new SectionsPagerAdapter();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of 10 exceeds the three page slots, so pages already built are kept while
        // another page is shown.
        mViewPager.setOffscreenPageLimit(10);
        mViewPager.setDrawingCacheEnabled(false);

        final ActionBar actionBar = getActionBar();
        // The page change listener is only installed when an action bar exists; without one,
        // titles and the Up button are not updated on page changes.
        if (actionBar != null) {
            actionBar.setTitle(getTitleFromPage(MAIN_PAGE_POSITION));

            mViewPager
                    .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            actionBar.setTitle(getTitleFromPage(mViewPager.getCurrentItem()));

                            // Up is offered on the session and hand pages; pressing it arrives in
                            // onOptionsItemSelected as android.R.id.home and calls goBack.
                            actionBar.setDisplayHomeAsUpEnabled(position > 0);
                            actionBar.setHomeButtonEnabled(position > 0);
                            invalidateOptionsMenu();
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                        }
                    });
        }
        openMainPage();
    }

    /**
     * Builds the main page from a Summary header followed by every session summary, newest first.
     * Sorting and reading the totals happen inside one synchronized block on History.instance, so
     * the list and the totals come from the same state.
     */
    private void openMainPage() {
        List<Object> summaryList = new ArrayList<Object>();
        Summary summary = new Summary();

        synchronized (History.instance) {
            ArrayList<SessionSummary> sessionList = History.instance.getSessionsList();
            Collections.sort(sessionList, new Comparator<SessionSummary>() {
                @Override
                public int compare(SessionSummary lhs, SessionSummary rhs) {
                    // Sort descending (recent dates first)
                    long compare = rhs.date.getTime() - lhs.date.getTime();
                    // The long difference is reduced to its sign instead of being cast to int; a
                    // cast could flip the sign for dates more than about 24.9 days apart (2^31
                    // milliseconds).
                    return compare == 0 ? 0 : compare < 0 ? -1 : 1;
                }
            });

            summary.count = sessionList.size();
            summary.amount = History.instance.totalNetWon;
            summary.duration = History.instance.totalDuration;

            // The Summary always sits at position 0; SessionListAdapter.getItem returns it as is
            // there and loads a session for every other position.
            summaryList.add(summary);
            summaryList.addAll(sessionList);
        }

        SessionListAdapter adapter = new SessionListAdapter(summaryList);

        // The same summary object goes to MainListPage, so deleting a session can adjust its
        // totals in place.
        View mainPage = new MainListPage(this, adapter, mCallback, summary);
        mSectionsPagerAdapter.setPage(mainPage, MAIN_PAGE_POSITION);
        mViewPager.setCurrentItem(MAIN_PAGE_POSITION);

        Intent intent = getIntent();
        // With KEY_SHOW_CURRENT, the live session and hand pages are built on top of the main page
        // and historyAccessed is not called; only the plain path reports history use here.
        if (intent != null && intent.getBooleanExtra(KEY_SHOW_CURRENT, false)) {
            SessionLog activeSession = History.instance.getCurrentSession();
            if (activeSession != null) {
                openSession(activeSession);
                // Back on the session page now goes to the superclass instead of returning to the
                // main list, because onBackPressed compares the current page against this level.
                mBackLevel = SESSION_PAGE_POSITION;

                if (!activeSession.hands.isEmpty()) {
                    HandLog currentHand = activeSession.currentHand;
                    // Second-to-last hand, or null when the session holds a single hand.
                    HandLog prevHand = activeSession.hands.size() > 1 ? activeSession.hands.get(activeSession.hands.size() - 2) : null;

                    // When the session has no current hand set, its last logged hand is used.
                    if (currentHand == null) {
                        currentHand = activeSession.hands.get(activeSession.hands.size() - 1);
                    }
                    Assert.assertNotNull(currentHand);

                    boolean isHandValid = !currentHand.isCancelled && !currentHand.isDisconnected;
                    // A valid hand with at most two stages is treated as just begun, so the
                    // previous hand is shown instead. Example: with hands h1, h2, h3, where h3 has
                    // two stages and is neither cancelled nor disconnected, h2 opens. Otherwise
                    // the current hand opens, scrolled to its end only when valid.
                    if (currentHand.stages.size() <= 2 && prevHand != null && isHandValid) {
                        openHand(prevHand);
                    } else {
                        openHand(currentHand, isHandValid);
                    }

                    // Back on the hand page now goes to the superclass; Up still steps down one
                    // page through goBack.
                    mBackLevel = HAND_PAGE_POSITION;
                }
            }
        } else {
            historyAccessed();
        }
    }

    /**
     * Returns the index sign steps before the current hand in mCurrentSession.hands. It returns -1
     * when there is no session or hand, when the hand is not in the session, or when the target
     * falls outside the list. Example: with 5 hands and the current one at index 2, sign 1 gives 1
     * and sign -1 gives 3; at index 0, sign 1 gives -1.
     */
    private int getMoveHandId(int sign) {
        int result = -1;
        if (mCurrentSession != null) {
            if (mCurrentHand != null) {
                int currentHandId = mCurrentSession.hands.indexOf(mCurrentHand);
                if (currentHandId >= 0) {
                    if (currentHandId - sign >= 0 && currentHandId - sign < mCurrentSession.hands.size()) {
                        result = currentHandId - sign;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Does nothing when getMoveHandId finds no neighbour. Otherwise openHand runs while the pager
     * is already on the hand page, so it only swaps that page's adapter.
     */
    private void moveHands(int sign) {
        int newHandId = getMoveHandId(sign);
        if (newHandId >= 0) {
            HandLog newHand = mCurrentSession.hands.get(newHandId);
            openHand(newHand);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Until history is marked accessed, a true result from premiumGuard hands the item to the
        // superclass without running any of the actions below.
        if (!mAccessed && PremiumOptionsController.instance.premiumGuard(this, R.string.guard_history)) {
            return super.onOptionsItemSelected(item);
        }

        // Getting past the guard marks history as accessed, so later menu items skip the check.
        historyAccessed();
        switch (id) {
            // Prev moves to the lower index and next to the higher one, matching the enabled
            // states set in onCreateOptionsMenu.
            case R.id.action_prev:
                moveHands(1);
                return true;
            case R.id.action_next:
                moveHands(-1);
                return true;
            case android.R.id.home:
                goBack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Skips this class's onBackPressed override and runs the superclass back handling directly.
     */
    private void goBackActivity() {
        super.onBackPressed();
    }

    /**
     * Maps a page slot to its action bar title; an unknown slot gives an empty string.
     */
    private String getTitleFromPage(int item) {
        String result;

        switch (item) {
            case MAIN_PAGE_POSITION:
                result = getResources().getString(R.string.DIALOG_HISTORY_MAIN_TITLE);
                break;
            case SESSION_PAGE_POSITION:
                result = getResources().getString(R.string.DIALOG_HISTORY_MAIN_TITLE);
                break;
            case HAND_PAGE_POSITION:
                result = getResources().getString(R.string.DIALOG_HISTORY_SESSION_TITLE);
                break;
            default:
                result = "";
                break;
        }

        return result;
    }

    /**
     * Moves one page left and lowers mBackLevel to the new page if it was deeper, so later Back
     * presses step normally from there; on the main page, the superclass handles Back. Example:
     * entered at the hand page with level 2, Up goes to page 1 and sets the level to 1, after
     * which Back on page 1 goes to the superclass.
     */
    private void goBack() {
        if (mViewPager.getCurrentItem() > 0) {
            int newPage = mViewPager.getCurrentItem() - 1;
            mViewPager.setCurrentItem(newPage);
            mBackLevel = Math.min(newPage, mBackLevel);
        } else {
            goBackActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Pages deeper than mBackLevel step back one page; at or below that level, the superclass
        // handles Back.
        if (mViewPager.getCurrentItem() > mBackLevel) {
            goBack();
        } else {
            goBackActivity();
        }
    }

    /**
     * Builds the session page from a player summary list for the overlay, the hands newest first
     * with rows marking gaps in hand ids, and a summary header. It also switches mAmountConverter
     * to chips for tournaments and to cash otherwise. The new page replaces whatever held the
     * session slot and becomes the current page.
     */
    public void openSession(SessionLog sessionLog) {
        List<PlayerSummaryLog> playerList = new ArrayList<PlayerSummaryLog>();
        // Players who played no hand are left out of the summary list.
        for (PlayerSummaryLog log : sessionLog.players) {
            if (log.handsPlayedCount > 0) {
                playerList.add(log);
            }
        }

        if (sessionLog.isTournament()) {
            // Sort ascending (best player first)
            Collections.sort(playerList, new Comparator<PlayerSummaryLog>() {
                @Override
                public int compare(PlayerSummaryLog lhs, PlayerSummaryLog rhs) {
                    // Lower place comes first; ties are broken by the larger final stack.
                    int compare = Utils.compareLong(lhs.place, rhs.place);
                    if (compare == 0) {
                        compare = Utils.compareLong(rhs.finalStack, lhs.finalStack);
                    }
                    return compare;
                }
            });
        } else {
            // Sort descending (winners first)
            Collections.sort(playerList, new Comparator<PlayerSummaryLog>() {
                @Override
                public int compare(PlayerSummaryLog lhs, PlayerSummaryLog rhs) {
                    long compare = rhs.getNetWon() - lhs.getNetWon();
                    // Ties in net won fall back to alphabetical order by name.
                    return compare == 0 ? lhs.name.compareTo(rhs.name) : compare < 0 ? -1 : 1;
                }
            });
        }

        SessionSummaryAdapter summaryAdapter = new SessionSummaryAdapter(this, sessionLog.isTournament(), android.R.layout.simple_list_item_1, playerList);

        // A copy, so the sort below does not reorder sessionLog.hands, which getMoveHandId indexes
        // in session order.
        List<HandLog> handsList = new ArrayList<HandLog>(sessionLog.hands);

        // Sort descending (recent dates first)
        Collections.sort(handsList, new Comparator<HandLog>() {
            @Override
            public int compare(HandLog lhs, HandLog rhs) {
                return rhs.date.compareTo(lhs.date);
            }
        });

        if (sessionLog.isTournament()) {
            mAmountConverter.setConverter(new ChipsAmountConverter());
        } else {
            mAmountConverter.setConverter(new CashAmountConverter());
        }

        SummaryForSession summary = new SummaryForSession(sessionLog.isTournament());
        summary.count = handsList.size();
        summary.amount = sessionLog.getHeroNetWon();
        summary.duration = sessionLog.getDurationSeconds();
        // Expandable only when at least one player played a hand; this flag drives the arrow and
        // the header click.
        summary.expandable = !summaryAdapter.isEmpty();

        summary.place = sessionLog.place;

        List<Object> adapterList = new ArrayList<Object>();
        adapterList.add(summary);

        // Walks the hands from newest to oldest, expecting each id to be one less than the
        // previous. A gap inserts an Integer row holding the number of skipped ids, placed before
        // the hand. Example: ids 10, 9 and 6 give rows 10, 9, a gap of 2 (ids 8 and 7), 6, then a
        // trailing 5 for ids 5 down to 1.
        if (!handsList.isEmpty()) {
            long firstId = handsList.get(0).id;
            long expectedId = firstId;
            for (HandLog handLog : handsList) {
                if (expectedId != handLog.id) {
                    adapterList.add((int) (expectedId - handLog.id));
                    expectedId = handLog.id;
                }
                adapterList.add(handLog);
                --expectedId;
            }

            // After the loop expectedId is one below the oldest logged id. A value above 0 means
            // hands below that id were never logged. For example, an oldest id of 4 leaves
            // expectedId at 3, so a trailing row of 3 is added for ids 3, 2 and 1.
            if (expectedId > 0) {
                adapterList.add((int) expectedId);
            }
        }

        SessionAdapter adapter = new SessionAdapter(this, android.R.layout.simple_list_item_1, adapterList);

        View page = new SessionListPage(this, adapter, summaryAdapter, summary, mCallback);

        mSectionsPagerAdapter.setPage(page, SESSION_PAGE_POSITION);
        mViewPager.setCurrentItem(SESSION_PAGE_POSITION);

        // Recorded last; openHand and getMoveHandId read it to locate neighbouring hands.
        mCurrentSession = sessionLog;
    }

    /**
     * Opens the hand without scrolling; used for taps in the session list and for prev and next.
     */
    public void openHand(HandLog handLog) {
        openHand(handLog, false);
    }

    /**
     * Rebuilds the hand page in order: a summary row, any cancel or disconnect state, the date and
     * one row per player. Each stage then adds a pinned header followed by its actions, and the
     * list ends with an in-progress, cancelled or disconnected marker. Stacks are replayed action
     * by action, so each action line knows whether its player's stack reached zero.
     */
    public void openHand(HandLog handLog, boolean scrollToBottom) {
        List<HandLogItem> actionLogList = new ArrayList<HandLogItem>();

        // Indexed by player id, so every PlayerLog.id in the hand must lie in 0 to 9 or the array
        // write throws.
        PlayerLog[] players = new PlayerLog[10];
        long[] stacks = new long[10];
        long[] streetBets = new long[10];

        for (PlayerLog logItem : handLog.players) {
            players[(int) logItem.id] = logItem;
            stacks[(int) logItem.id] = logItem.stack;
        }

        actionLogList.add(new HandSummaryItem(handLog));

        // A cancelled or disconnected hand is marked here near the top and again at the end of the
        // list.
        if (handLog.isCancelled) {
            actionLogList.add(new StateItem(R.string.MESSAGE_HAND_CANCELLED, R.drawable.icon_cancel_hand_white));
        } else if (handLog.isDisconnected) {
            actionLogList.add(new StateItem(R.string.MESSAGE_HAND_DISCONNECTED, R.drawable.icon_cancel_hand_white));
        }

        actionLogList.add(new DateItem(Utils.getDateString(this, handLog.date)));

        // Sorted copy for the player rows; handLog.players keeps its own order.
        List<PlayerLog> sortedPlayers = new ArrayList<PlayerLog>(handLog.players.length);
        Collections.addAll(sortedPlayers, handLog.players);

        // Sort by Id
        Collections.sort(sortedPlayers, new Comparator<PlayerLog>() {
            @Override
            public int compare(PlayerLog lhs, PlayerLog rhs) {
                return (int) (lhs.id - rhs.id);
            }
        });

        // Hole cards per player id: showdown cards from every stage first, then the hero's own
        // cards, which overwrite any showdown entry for the hero.
        Map<Long, byte[]> playersCards = new HashMap<Long, byte[]>();

        for (BettingHistoryLog actionLog : handLog.stages) {
            for (BettingActionLog bLog : actionLog.actions) {
                if (bLog instanceof ShowdownActionLog) {
                    ShowdownActionLog sdLog = (ShowdownActionLog) bLog;
                    if (sdLog.cards != null) {
                        playersCards.put(sdLog.playerId, sdLog.cards);
                    }
                }
            }
        }

        if (handLog.cards != null) {
            playersCards.put(handLog.heroId, handLog.cards);
        }

        for (PlayerLog player : sortedPlayers) {
            // The dealer mark goes to the player whose id equals handLog.dealer.
            PlayerItem item = new PlayerItem(player.name, player.toStringWithAmount(getResources(), mAmountConverter), playersCards.containsKey(player.id) ? playersCards.get(player.id) : null, player.id == handLog.dealer);
            // Only the hero's row shows net won, and only once the hand has ended.
            if (handLog.hasEnded && handLog.heroId == player.id) {
                item.setNetWon(handLog.getHeroNetWon());
            }
            actionLogList.add(item);
        }

        // Live hand of the current session, if any; it is compared by reference below.
        HandLog currentHand = History.instance.getCurrentSession() != null ? History.instance.getCurrentSession().currentHand : null;

        for (BettingHistoryLog actionLog : handLog.stages) {
            // Street bets restart at zero on every stage except preflop.
            if (!Utils.isPreFlop(actionLog.stage)) {
                for (int i = 0; i < streetBets.length; ++i) {
                    streetBets[i] = 0;
                }
            }

            // Stages without actions get no header, except in the live hand, where an empty stage
            // still shows its header and board.
            if (!actionLog.actions.isEmpty() || currentHand == handLog) {
                actionLogList.add(new StageItem(getResources().getString(R.string.DIALOG_HISTORY_STAGE, NativeLib.getHandStageDescription(actionLog.stage.ordinal())), actionLog.totalPot, actionLog.cards));
            }

            for (BettingActionLog bLog : actionLog.actions) {
                int playerId = (int) bLog.playerId;

                // Returned and won amounts go back onto the stack. For other actions, a raise
                // amount counts the player's whole bet on the street, so what they already put in
                // is subtracted. Example: a bet of 20 then a raise to 60 takes 40 from the stack,
                // and when Utils.isLiveBet accepts both, the street bet ends at 60.
                if (bLog.action == BettingAction.Returned || bLog.action == BettingAction.Won) {
                    stacks[playerId] += bLog.amount;
                } else {
                    long change = bLog.amount;
                    if (bLog.action == BettingAction.Raise) {
                        change -= streetBets[playerId];
                    }

                    if (Utils.isLiveBet(bLog.action)) {
                        streetBets[playerId] += change;
                    }

                    stacks[playerId] -= change;
                }

                // players[playerId] must have been filled, so every acting player must appear in
                // handLog.players.
                String playerName = players[playerId].name;
                // The flag passed here is whether the replayed stack of this player is exactly
                // zero after the action.
                String text = Utils.createActionString(this, playerName, bLog, stacks[playerId] == 0, mAmountConverter);

                if (bLog instanceof ShowdownActionLog) {
                    ShowdownActionLog showdownLog = (ShowdownActionLog) bLog;

                    ShowdownItem item = new ShowdownItem(playerName, text, showdownLog.cards);
                    actionLogList.add(item);
                } else if (bLog instanceof WinActionLog) {
                    WinActionLog winLog = (WinActionLog) bLog;
                    // A win without a positive hand rank is shown as plain name and text, without
                    // cards.
                    if (winLog.handRank <= 0) {
                        PlayerTextItem item = new PlayerTextItem(playerName, text);
                        actionLogList.add(item);
                    } else {
                        // The winner's hole cards must be in playersCards, either as the hero's
                        // cards or from a showdown; the board is this stage's cards.
                        byte[] cards = playersCards.get(winLog.playerId);

                        byte[] boardCards = actionLog.cards;

                        boolean[] cardsDimMask = new boolean[cards.length];
                        boolean[] boardDimMask = new boolean[boardCards.length];

                        int[] finalHand;

                        // Two hole cards select the hold'em evaluator; any other count selects the
                        // Omaha one.
                        if (cards.length == 2) {
                            finalHand = NativeLib.calculateHoldemHandStrength(cards, boardCards);
                        } else {
                            finalHand = NativeLib.calculateOmahaHandStrength(cards, boardCards);
                        }

                        String finalHandText = "";
                        for (int value : finalHand) {
                            finalHandText += " " + value;
                        }

                        Utils.logWarning("FINAL HAND:" + finalHandText);
                        // Each returned index marks a card of the final hand: a negative value -k
                        // points at hole card k-1, and a non-negative value points at that board
                        // position. Example: -1, -2, 0, 1, 4 mark both hole cards and board cards
                        // 0, 1 and 4; addCardsToLayout filters the remaining cards.
                        for (int index : finalHand) {
                            if (index < 0) {
                                cardsDimMask[-index - 1] = true;
                            } else {
                                boardDimMask[index] = true;
                            }
                        }

                        WinItem item = new WinItem(playerName, text, cards, boardCards, cardsDimMask, boardDimMask);
                        actionLogList.add(item);
                    }
                } else {
                    ActionItem actionItem = new ActionItem(playerName, text, bLog.action);
                    actionLogList.add(actionItem);
                }
            }
        }

        // A hand still running gets an in-progress line; the cancel and disconnect markers repeat
        // the ones added at the top.
        if (!handLog.hasEnded && !handLog.isCancelled && !handLog.isDisconnected) {
            TextItem item = new TextItem(R.string.MESSAGE_HAND_IN_PROGRESS);
            actionLogList.add(item);
        } else if (handLog.isCancelled) {
            actionLogList.add(new StateItem(R.string.MESSAGE_HAND_CANCELLED, R.drawable.icon_cancel_hand_white));
        } else if (handLog.isDisconnected) {
            actionLogList.add(new StateItem(R.string.MESSAGE_HAND_DISCONNECTED, R.drawable.icon_cancel_hand_white));
        }

        HandLogAdapter adapter = new HandLogAdapter(this, android.R.layout.simple_list_item_1, actionLogList);
        SimpleListPage page;
        // A new page is created only when arriving from another page. On the hand page itself, as
        // with prev and next, the existing page just receives the new adapter.
        if (mViewPager.getCurrentItem() != HAND_PAGE_POSITION) {
            page = new SimpleListPage(this, R.layout.history_simple_list, adapter, mCallback);
            mSectionsPagerAdapter.setPage(page, HAND_PAGE_POSITION);

            mViewPager.setCurrentItem(HAND_PAGE_POSITION);
        } else {
            page = (SimpleListPage) mSectionsPagerAdapter.getPage(HAND_PAGE_POSITION);
            page.setAdapter(adapter);
        }

        if (scrollToBottom) {
            page.scrollToBottom();
        }

        // Set after the page is built; invalidateOptionsMenu then recomputes prev and next from
        // it.
        mCurrentHand = handLog;

        invalidateOptionsMenu();
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(Object item);
    }

    /**
     * Feeds the hand page, and none of its rows are clickable. ListView recycles rows by
     * getItemViewType, so each item's getType and getLayoutResource must agree for populateView to
     * receive a matching view.
     */
    private class HandLogAdapter extends ArrayAdapter<HandLogItem> implements PinnedSectionListView.PinnedSectionListAdapter {
        public HandLogAdapter(Context context, int resource, List<HandLogItem> objects) {
            super(context, resource, objects);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HandLogItem item = getItem(position);

            View view = convertView;
            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                view = layoutInflater.inflate(item.getLayoutResource(), parent, false);
            }

            item.populateView(view);

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            HandLogItem item = getItem(position);

            return item.getType();
        }

        @Override
        public int getViewTypeCount() {
            // Every HandLogItem type constant lies in 0 to 10, below this count of 11.
            return HandLogItem.ITEM_TYPE_COUNT;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Stage headers stay pinned while their actions scroll beneath them.
            return viewType == HandLogItem.ITEM_TYPE_STAGE;
        }
    }

    /**
     * Session page adapter over a mixed list: the summary header, HandLog rows, and Integer rows
     * that hold a count of missing hands.
     */
    private class SessionAdapter extends ArrayAdapter<Object> implements PinnedSectionListView.PinnedSectionListAdapter {
        public static final int ITEM_TYPE_HAND = 0;
        public static final int ITEM_TYPE_SUMMARY = 1;
        public static final int ITEM_TYPE_MISSED_HANDS = 2;

        private View.OnClickListener mOnHeaderClickListener;
        private final boolean mLargeScreen;

        public SessionAdapter(Context context, int resource, List<Object> objects) {
            super(context, resource, objects);
            mLargeScreen = getResources().getBoolean(R.bool.large_screen);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // The summary header is pinned only on large screens.
            return mLargeScreen && viewType == ITEM_TYPE_SUMMARY;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            // Anything that is neither a HandLog nor an Integer is taken to be the summary header.
            return item instanceof HandLog ? ITEM_TYPE_HAND : item instanceof Integer ? ITEM_TYPE_MISSED_HANDS : ITEM_TYPE_SUMMARY;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only hand rows are clickable; taps reach mCallback through SimpleListPage.
            return getItemViewType(position) == ITEM_TYPE_HAND;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            Object item = getItem(position);
            int itemType = getItemViewType(position);

            View view = convertView;
            if (view == null) {
                view = layoutInflater.inflate(getLayoutForItemType(itemType), parent, false);
                // The summary layout is inflated into its container only for a fresh view; a
                // recycled summary row already holds it.
                if (itemType == ITEM_TYPE_SUMMARY) {
                    Summary summary = (Summary) item;
                    View summaryContainer = view.findViewById(R.id.summaryContainer);
                    summary.inflate((ViewGroup) summaryContainer, layoutInflater);
                }
            }

            if (itemType == ITEM_TYPE_HAND) {
                HandLog handLog = (HandLog) item;
                populateHandView(layoutInflater, handLog, view);
            } else if (itemType == ITEM_TYPE_SUMMARY) {
                Summary summary = (Summary) item;
                summary.populate(view);

                // The header toggles the player overlay only when expandable; the listener is
                // supplied by SessionListPage.init.
                if (summary.expandable) {
                    ViewGroup container = (ViewGroup) view.findViewById(R.id.history_summary_container);
                    container.setOnClickListener(mOnHeaderClickListener);
                }

                Utils.setViewVisibility(view.findViewById(R.id.expand_arrow_container), summary.expandable);
            } else if (itemType == ITEM_TYPE_MISSED_HANDS) {
                TextView missedHandTextView = (TextView) view.findViewById(R.id.missed_hands_text);
                missedHandTextView.setText(getResources().getString(R.string.DIALOG_HISTORY_MISSED_HANDS, (Integer) item));
            }

            return view;
        }

        private int getLayoutForItemType(int itemType) {
            return itemType == ITEM_TYPE_HAND ? R.layout.history_hand : itemType == ITEM_TYPE_SUMMARY ? R.layout.history_session_summary_item : R.layout.history_hands_missed_item;
        }

        /**
         * Fills one hand row: the date, the hero's cards or placeholders for the game type, the
         * pot, and net won with a coloured arrow. It ends with either a state message or the
         * winners of the last stage.
         */
        private void populateHandView(LayoutInflater layoutInflater, HandLog item, View view) {
            ViewGroup linearLayout = (ViewGroup) view.findViewById(R.id.item_cards);
            TextView netWonAmountText = (TextView) view.findViewById(R.id.item_net_won);
            TextView potText = (TextView) view.findViewById(R.id.item_total_pot);
            LinearLayout winnersContainer = (LinearLayout) view.findViewById(R.id.item_winners);
            ImageView imageView = (ImageView) view.findViewById(R.id.stock_market_icon);
            View netWonViewContainer = view.findViewById(R.id.history_net_won_container);
            TextView dateText = (TextView) view.findViewById(R.id.item_date);

            dateText.setText(Utils.getDateString(HistoryActivity.this, item.date));
            addCardsToLayout(linearLayout, view.getContext(), item.cards != null ? item.cards : Utils.getEmptyCardsForGameType(item.type));

            boolean showAmounts = !item.isDisconnected && !item.isCancelled && item.hasEnded;

            Utils.setViewVisibility(view.findViewById(R.id.history_hand_amounts_cell), showAmounts);
            Utils.setViewVisibility(view.findViewById(R.id.history_hand_amounts_divider), showAmounts);

            // Net won needs a hero, a hand that ended normally and known hero cards; otherwise its
            // container is hidden.
            if (item.heroId >= 0 && !item.isDisconnected && !item.isCancelled && item.hasEnded && item.cards != null) {
                long netWon = item.getHeroNetWon();
                netWonAmountText.setText(mAmountConverter.toString(Math.abs(netWon)));
                if (netWon > 0) {
                    netWonAmountText.setTextColor(getResources().getColor(R.color.green_history));
                    imageView.setImageResource(R.drawable.icon_arrow_up_green_rect_margin);
                } else if (netWon < 0) {
                    imageView.setImageResource(R.drawable.icon_arrow_down_red_rect_margin);
                    netWonAmountText.setTextColor(getResources().getColor(R.color.red_history));
                } else {
                    imageView.setImageResource(R.drawable.icon_arrow_neutral_rect_margin);
                    netWonAmountText.setTextColor(getResources().getColor(android.R.color.white));
                }
                netWonViewContainer.setVisibility(View.VISIBLE);
            } else {
                netWonViewContainer.setVisibility(View.GONE);
            }

            long totalPot = item.getTotalPot();
            potText.setText(mAmountConverter.toString(totalPot));

            // Same id-indexed table as in openHand; winner names are looked up by player id, which
            // must be in 0 to 9.
            PlayerLog[] players = new PlayerLog[10];
            for (PlayerLog log : item.players) {
                players[(int) log.id] = log;
            }

            winnersContainer.removeAllViews();

            // Cancelled takes priority over disconnected, which takes priority over in progress;
            // only a normally ended hand lists winners.
            if (item.isCancelled) {
                addAutoResizeTextView(layoutInflater, winnersContainer, R.string.MESSAGE_HAND_CANCELLED);
            } else if (item.isDisconnected) {
                addAutoResizeTextView(layoutInflater, winnersContainer, R.string.MESSAGE_HAND_DISCONNECTED);
            } else if (!item.hasEnded) {
                addAutoResizeTextView(layoutInflater, winnersContainer, R.string.MESSAGE_HAND_IN_PROGRESS);
            } else {
                // Winners come from the last stage's win actions, which requires at least one
                // stage once the hand has ended. A win entry for the same player as the previously
                // listed winner is skipped, so repeated consecutive wins by one player give one
                // line.
                long prevPlayer = -1;
                BettingHistoryLog historyLog = item.stages.get(item.stages.size() - 1);
                for (BettingActionLog logItem : historyLog.actions) {
                    if (logItem instanceof WinActionLog && logItem.playerId != prevPlayer) {
                        WinActionLog winLog = (WinActionLog) logItem;

                        String name = players[(int) logItem.playerId].name;

                        String winText = getResources().getString(R.string.DIALOG_HISTORY_PLAYER_WON, name);
                        if (winLog.handRank > 0) {
                            winText = getResources().getString(R.string.DIALOG_HISTORY_PLAYER_WON_WITH_HAND, name, HandRank.convert(winLog.handRank).toDescription(HistoryActivity.this));
                        }

                        addAutoResizeTextView(layoutInflater, winnersContainer, winText);

                        prevPlayer = logItem.playerId;
                    }
                }
            }
        }

        public void setOnHeaderClickListener(View.OnClickListener onHeaderClickListener) {
            mOnHeaderClickListener = onHeaderClickListener;
        }
    }

    /**
     * Page view holding one list. The protected constructor only stores fields; init, which calls
     * the overridable inflate, runs from the public constructors after subclasses have set their
     * own fields.
     */
    public class SimpleListPage extends FrameLayout {
        protected ListAdapter mAdapter;
        protected final int mLayout;
        protected final OnItemSelectedListener mCallback;
        protected final Context mContext;
        protected ListView mListView;

        public SimpleListPage(Context context, int layout, ListAdapter adapter, OnItemSelectedListener callback) {
            this(context, layout, callback, true);
            init(adapter);
        }

        /**
         * The boolean only separates this constructor from the public one; its value is never
         * read.
         */
        protected SimpleListPage(Context context, int layout, OnItemSelectedListener callback, boolean dummy) {
            super(context);

            mContext = context;
            mLayout = layout;
            mCallback = callback;
        }

        protected void inflate() {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(mLayout, this);
        }

        protected void init(ListAdapter adapter) {
            inflate();

            mListView = (ListView) findViewById(R.id.history_listview);
            // A tap passes the adapter's item at that position to mCallback, so the adapter's
            // getItem decides what gets opened.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                    if (mCallback != null) {
                        mCallback.onItemSelected(parent.getItemAtPosition(i));
                    }
                }
            });

            setAdapter(adapter);
        }

        /**
         * Also used by openHand to swap in another hand without rebuilding the page.
         */
        public void setAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mListView.setAdapter(adapter);
        }

        /**
         * Posted so the selection runs after the list has handled its current adapter; selecting
         * the last row brings the end of the hand into view.
         */
        public void scrollToBottom() {
            final ListView listView = (ListView) findViewById(R.id.history_listview);

            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(listView.getCount() - 1);
                }
            });
        }
    }

    /**
     * Session page: the hand list plus an overlay with the summary and the player list, which
     * HeaderOverlayController shows and hides.
     */
    public class SessionListPage extends SimpleListPage {
        private final Summary mSummary;
        private final SessionAdapter mSessionsAdapter;
        private final ListAdapter mSummaryAdapter;
        private HeaderOverlayController mHeaderOverlayController;
        private final boolean mLargeScreen;

        public SessionListPage(Context context, SessionAdapter adapter, ListAdapter summaryAdapter, Summary summary, OnItemSelectedListener callback) {
            this(context, adapter, summaryAdapter, summary, callback, true);
            init(adapter);
        }

        protected SessionListPage(Context context, SessionAdapter adapter, ListAdapter summaryAdapter, Summary summary, OnItemSelectedListener callback, boolean dummy) {
            super(context, R.layout.history_session_page, callback, true);
            mSessionsAdapter = adapter;
            mSummaryAdapter = summaryAdapter;
            mSummary = summary;
            mLargeScreen = getResources().getBoolean(R.bool.large_screen);
        }

        /**
         * Runs from init, after the constructor has stored mSummary and mSummaryAdapter; had it
         * run from the superclass constructor, both would still be null.
         */
        @Override
        protected void inflate() {
            super.inflate();

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup summaryOverlayContainer = (ViewGroup) findViewById(R.id.summaryOverlayContainer);
            ViewGroup summaryOverlayLayout = (ViewGroup) inflater.inflate(R.layout.history_session_summary_item, summaryOverlayContainer, true);

            ViewGroup summaryContainer = (ViewGroup) summaryOverlayLayout.findViewById(R.id.summaryContainer);
            mSummary.inflate(summaryContainer, inflater);

            ViewGroup summaryListContainer = (ViewGroup) summaryOverlayLayout.findViewById(R.id.summaryListContainer);
            // The player list is created in code and added to the overlay's list container.
            ListView summaryList = new ListView(mContext);
            summaryList.setAdapter(mSummaryAdapter);

            summaryListContainer.addView(summaryList);
        }

        @Override
        protected void init(ListAdapter adapter) {
            super.init(adapter);

            View mainContainer = findViewById(R.id.history_session_list_container);
            View summaryOverlayWrapper = findViewById(R.id.summaryOverlayWrapper);
            View historySummaryContainer = findViewById(R.id.history_summary_container);
            View summaryListContainer = findViewById(R.id.summaryListContainer);

            View emptyView = findViewById(R.id.hands_empty_container);
            View arrowContainer = findViewById(R.id.expand_arrow_container);
            View arrow = findViewById(R.id.expand_arrow);

            // The empty message shows when the list holds only the summary header, that is, fewer
            // than two rows.
            Utils.setViewVisibility(emptyView, mAdapter.getCount() < 2);
            Utils.setViewVisibility(arrowContainer, mSummary.expandable);

            mHeaderOverlayController = new HeaderOverlayController(mainContainer, summaryOverlayWrapper, historySummaryContainer, summaryListContainer, arrow, mListView);

            summaryOverlayWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mHeaderOverlayController.toggle();
                }
            });

            // Header taps in the list also toggle the overlay; on small screens the list first
            // scrolls back to the top.
            mSessionsAdapter.setOnHeaderClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mLargeScreen) {
                        mListView.smoothScrollToPosition(0);
                    }

                    mHeaderOverlayController.toggle();
                }
            });

            mSummary.populate(historySummaryContainer);

            TextView emptyText = (TextView) findViewById(R.id.item_empty);
            emptyText.setText(R.string.MESSAGE_NO_HANDS);
        }
    }

    /**
     * List page with a separately inflated totals layout filled from constructor values; net won
     * is formatted as cash regardless of mAmountConverter.
     */
    public class SummaryListPage extends SimpleListPage {
        protected int mTotalCount;
        protected long mNetWon;
        protected long mTotalDuration;
        protected final int mSummaryLayout;
        private TextView mTotalCountView;
        private TextView mTotalDurationView;
        private TextView mTotalNetWonView;
        private ImageView mTotalNetWonIconView;

        public SummaryListPage(Context context, int layout, int summaryLayout, ListAdapter adapter, OnItemSelectedListener callback, int totalCount, long netWon, long totalDuration) {
            this(context, layout, summaryLayout, callback, totalCount, netWon, totalDuration, true);
            init(adapter);
        }

        protected SummaryListPage(Context context, int layout, int summaryLayout, OnItemSelectedListener callback, int totalCount, long netWon, long totalDuration, boolean dummy) {
            super(context, layout, callback, true);

            mSummaryLayout = summaryLayout;
            mTotalCount = totalCount;
            mNetWon = netWon;
            mTotalDuration = totalDuration;
        }

        @Override
        protected void inflate() {
            super.inflate();

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup summaryContainer = (ViewGroup) findViewById(R.id.summaryContainer);
            inflater.inflate(mSummaryLayout, summaryContainer);
        }

        @Override
        protected void init(ListAdapter adapter) {
            super.init(adapter);

            mTotalCountView = (TextView) findViewById(R.id.item_count_total);
            mTotalDurationView = (TextView) findViewById(R.id.item_duration_total);
            mTotalNetWonView = (TextView) findViewById(R.id.item_net_won_total);
            mTotalNetWonIconView = (ImageView) findViewById(R.id.item_net_won_total_icon);

            updateSummary();
        }

        /**
         * Shows the absolute net won; a positive value gets a green up arrow and a negative one a
         * red down arrow, while zero shows white text and hides the icon.
         */
        protected void updateSummary() {
            mTotalCountView.setText(mTotalCount + "");
            mTotalDurationView.setText(Utils.getDurationString(mTotalDuration));
            mTotalNetWonView.setText(Utils.convertAmountToCashString(Math.abs(mNetWon)));

            if (mNetWon > 0) {
                mTotalNetWonIconView.setImageResource(R.drawable.icon_arrow_up_green_rect_margin);
                mTotalNetWonView.setTextColor(getResources().getColor(R.color.green_history));
            } else if (mNetWon < 0) {
                mTotalNetWonIconView.setImageResource(R.drawable.icon_arrow_down_red_rect_margin);
                mTotalNetWonView.setTextColor(getResources().getColor(R.color.red_history));
            } else {
                mTotalNetWonView.setTextColor(getResources().getColor(android.R.color.white));
            }

            Utils.setViewVisibility(mTotalNetWonIconView, mNetWon != 0);
        }
    }

    /**
     * Main page: the session list, with touch and scroll handling from
     * RemovableItemListViewOnTouchListener and a delete button on each session row.
     */
    public class MainListPage extends SimpleListPage {
        private View mEmptyContainer;
        private final View.OnClickListener mRemoveListener;
        private final RemovableItemListViewOnTouchListener mOnTouchListener = new RemovableItemListViewOnTouchListener(HistoryActivity.this);

        public MainListPage(Context context, RemovableAdapter adapter, OnItemSelectedListener callback, final Summary summary) {
            super(context, R.layout.history_main_page, callback, true);

            // The delete button's tag is its row view, set in SessionListAdapter.getView, and the
            // row's tag is its SessionHolder, which yields the session.
            mRemoveListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View container = (View) view.getTag();
                    SessionHolder holder = (SessionHolder) container.getTag();
                    SessionLog item = holder.getSessionLog();

                    String sessionName = "";
                    if (item.name != null) {
                        sessionName += item.name + " ";
                    }
                    sessionName += Utils.getDateString(HistoryActivity.this, item.date);
                    Utils.showToastShort(view.getContext(), getString(R.string.TOAST_SESSION_DELETED, sessionName));

                    // Totals are adjusted in place on the shared Summary; a tournament's net won
                    // is not subtracted from the total amount.
                    summary.count--;
                    if (!item.isTournament()) {
                        summary.amount -= item.getHeroNetWon();
                    }
                    summary.duration -= item.getDurationSeconds();

                    // The row goes to the touch listener first; then the session is removed from
                    // History and from the adapter, which refreshes the list.
                    mOnTouchListener.viewDeleted(container);
                    History.instance.removeSession(item);
                    adapter.remove(item);

                    // mAdapter is the adapter given to init; the empty message returns once only
                    // the header row is left.
                    Utils.setViewVisibility(mEmptyContainer, mAdapter.getCount() < 2);
                }
            };

            // Set before init, so rows created once the list receives the adapter already carry
            // the listener.
            adapter.setRemoveListener(mRemoveListener);

            init(adapter);
        }

        @Override
        protected void init(ListAdapter adapter) {
            super.init(adapter);

            ViewGroup sessionContainer = (ViewGroup) findViewById(R.id.history_session_list_container);
            mEmptyContainer = findViewById(R.id.sessions_empty_container);
            Utils.setViewVisibility(mEmptyContainer, mAdapter.getCount() < 2);

            // Clipping is switched on only for API levels below 18.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                sessionContainer.setClipToPadding(true);
                mListView.setClipToPadding(true);
                mListView.setClipChildren(true);
            }

            mListView.setOnTouchListener(mOnTouchListener);
            mListView.setOnScrollListener(mOnTouchListener.createOnScrollListener());
            // Replaces the click listener installed by SimpleListPage. The session comes from the
            // row's SessionHolder rather than the adapter, and rows without one, such as the
            // header, do nothing.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                    if (mCallback != null) {
                        SessionHolder holder = (SessionHolder) view.getTag();
                        SessionLog item = holder != null ? holder.getSessionLog() : null;
                        if (item != null) {
                            mCallback.onItemSelected(item);
                        }
                    }
                }
            });

            TextView emptyText = (TextView) findViewById(R.id.item_empty);
            emptyText.setText(R.string.MESSAGE_NO_SESSIONS);
        }
    }

    /**
     * Totals header with a count, a duration and a net amount, inflated from a layout chosen at
     * construction and filled by populate. Its fields are public and are changed directly by the
     * main page's delete handler.
     */
    public class Summary {
        protected final int mLayoutResource;
        public int count;
        public long duration;
        public long amount;
        public boolean expandable;

        public Summary() {
            this(R.layout.history_summary);
        }

        public Summary(int layoutResource) {
            mLayoutResource = layoutResource;
        }

        public View inflate(ViewGroup container, LayoutInflater inflater) {
            return inflater.inflate(mLayoutResource, container, true);
        }

        public void populate(View sessionsListHeader) {
            TextView totalCountView = (TextView) sessionsListHeader.findViewById(R.id.item_count_total);
            TextView totalDurationView = (TextView) sessionsListHeader.findViewById(R.id.item_duration_total);
            TextView totalNetWonView = (TextView) sessionsListHeader.findViewById(R.id.item_net_won_total);
            ImageView totalNetWonIconView = (ImageView) sessionsListHeader.findViewById(R.id.item_net_won_total_icon);

            TextView totalCountDescView = (TextView) sessionsListHeader.findViewById(R.id.item_count_total_desc);
            TextView totalDurationDescView = (TextView) sessionsListHeader.findViewById(R.id.item_duration_total_desc);
            TextView totalNetWonDescView = (TextView) sessionsListHeader.findViewById(R.id.item_net_won_total_desc);

            totalCountDescView.setText(R.string.DIALOG_HISTORY_SESSIONS_COUNT);
            totalDurationDescView.setText(R.string.DIALOG_HISTORY_DURATION);
            totalNetWonDescView.setText(R.string.DIALOG_HISTORY_NET_WON);

            totalCountView.setText(count + "");
            totalDurationView.setText(Utils.getDurationString(duration));
            // The absolute amount is shown; its sign picks the arrow and the colour, and zero
            // hides the icon.
            totalNetWonView.setText(Utils.convertAmountToCashString(Math.abs(amount)));

            if (amount > 0) {
                totalNetWonIconView.setImageResource(R.drawable.icon_arrow_up_green_rect_margin);
                totalNetWonView.setTextColor(getResources().getColor(R.color.green_history));
            } else if (amount < 0) {
                totalNetWonIconView.setImageResource(R.drawable.icon_arrow_down_red_rect_margin);
                totalNetWonView.setTextColor(getResources().getColor(R.color.red_history));
            } else {
                totalNetWonView.setTextColor(getResources().getColor(android.R.color.white));
            }

            Utils.setViewVisibility(totalNetWonIconView, amount != 0);
        }
    }

    /**
     * Session header variant; tournaments use a layout that shows the place instead of net won.
     */
    public class SummaryForSession extends Summary {
        public long place = 0;
        private final boolean mIsTournament;

        public SummaryForSession(boolean isTournament) {
            super(isTournament ? R.layout.history_session_sng_summary : R.layout.history_session_summary);
            mIsTournament = isTournament;
        }

        public SummaryForSession() {
            this(false);
        }

        @Override
        public void populate(View sessionsListHeader) {
            TextView totalCountView = (TextView) sessionsListHeader.findViewById(R.id.item_count_total);
            TextView totalDurationView = (TextView) sessionsListHeader.findViewById(R.id.item_duration_total);

            TextView totalCountDescView = (TextView) sessionsListHeader.findViewById(R.id.item_count_total_desc);
            TextView totalDurationDescView = (TextView) sessionsListHeader.findViewById(R.id.item_duration_total_desc);

            totalCountDescView.setText(R.string.DIALOG_HISTORY_HANDS_COUNT);
            totalDurationDescView.setText(R.string.DIALOG_HISTORY_DURATION);

            totalCountView.setText(count + "");
            totalDurationView.setText(Utils.getDurationString(duration));

            if (mIsTournament) {
                TextView placeDescView = (TextView) sessionsListHeader.findViewById(R.id.item_place_desc);
                TextView placeTextView = (TextView) sessionsListHeader.findViewById(R.id.item_place);

                placeDescView.setText(R.string.DIALOG_HISTORY_PLACE);

                // A place of 0 or below shows the empty-position text.
                if (place > 0) {
                    placeTextView.setText("" + Utils.getPlaceString(place));
                } else {
                    placeTextView.setText(R.string.MESSAGE_FINISHED_POSITION_EMPTY);
                }
            } else {
                TextView totalNetWonView = (TextView) sessionsListHeader.findViewById(R.id.item_net_won_total);
                ImageView totalNetWonIconView = (ImageView) sessionsListHeader.findViewById(R.id.item_net_won_total_icon);
                TextView totalNetWonDescView = (TextView) sessionsListHeader.findViewById(R.id.item_net_won_total_desc);

                totalNetWonDescView.setText(R.string.DIALOG_HISTORY_NET_WON);
                totalNetWonView.setText(Utils.convertAmountToCashString(Math.abs(amount)));

                if (amount > 0) {
                    totalNetWonIconView.setImageResource(R.drawable.icon_arrow_up_green_rect_margin);
                    totalNetWonView.setTextColor(getResources().getColor(R.color.green_history));
                } else if (amount < 0) {
                    totalNetWonIconView.setImageResource(R.drawable.icon_arrow_down_red_rect_margin);
                    totalNetWonView.setTextColor(getResources().getColor(R.color.red_history));
                } else {
                    totalNetWonView.setTextColor(getResources().getColor(android.R.color.white));
                }

                Utils.setViewVisibility(totalNetWonIconView, amount != 0);
            }
        }
    }

    /**
     * Text row whose leading player name is bolded through setNameWithText.
     */
    private class PlayerTextItem extends TextItem {
        private final String mName;

        public PlayerTextItem(String name, String text) {
            super(text);
            mName = name;
        }

        @Override
        public void populateView(View view) {
            TextView textView = (TextView) view.findViewById(R.id.item_text);
            setNameWithText(textView, mName, mText);
        }
    }

    /**
     * Player row with seat text, any known cards, a dealer mark and optionally the hero's net won.
     */
    private class PlayerItem extends HandLogItem {
        private final boolean mIsDealer;
        private final String mText;
        private final String mName;
        private boolean mHasNetWon;
        private long mNetWon;
        private final byte[] mCards;

        /**
         * Makes the net won container visible on populate; rows that never get this call keep it
         * hidden.
         */
        public void setNetWon(long netWon) {
            mHasNetWon = true;
            mNetWon = netWon;
        }

        public PlayerItem(String name, String text, byte[] cards, boolean isDealer) {
            mName = name;
            mText = text;
            mCards = cards;
            mIsDealer = isDealer;
        }

        @Override
        public int getType() {
            return ITEM_TYPE_PLAYER;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.history_item_player;
        }

        @Override
        public void populateView(View view) {
            TextView textView = (TextView) view.findViewById(R.id.item_text);
            setNameWithText(textView, mName, mText);

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.item_cards);
            // Rows are reused, so a player without known cards clears the cards of the last one.
            addCardsToLayout(layout, view.getContext(), mCards != null ? mCards : new byte[0]);

            View dealerView = view.findViewById(R.id.history_button_icon);
            dealerView.setVisibility(mIsDealer ? View.VISIBLE : View.GONE);

            View netWonContainer = view.findViewById(R.id.history_net_won_container);
            Utils.setViewVisibility(netWonContainer, mHasNetWon);
            ((TextView) view.findViewById(R.id.item_net_won)).setText(mAmountConverter.toString(mNetWon));
        }
    }

    /**
     * Hand summary row. Its values are captured when the item is built, so the row shows the hand
     * as it was then, and an unfinished hand shows zero for both net won and pot.
     */
    private class HandSummaryItem extends HandLogItem {
        private final boolean mHandEnded;
        private final long mNetWon;
        private final long mTotalPot;
        private final byte[] mCards;
        private final String mText;

        public HandSummaryItem(HandLog handLog) {
            mHandEnded = handLog.hasEnded;
            mNetWon = handLog.getHeroNetWon();
            mTotalPot = handLog.getTotalPot();
            // Without hero cards, placeholders for the game type are shown.
            mCards = handLog.cards != null ? handLog.cards : Utils.getEmptyCardsForGameType(handLog.type);

            if (handLog.isCancelled) {
                mText = getResources().getString(R.string.MESSAGE_HAND_CANCELLED);
            } else if (handLog.isDisconnected) {
                mText = getResources().getString(R.string.MESSAGE_HAND_DISCONNECTED);
            } else {
                mText = null;
            }
        }

        @Override
        public int getType() {
            return ITEM_TYPE_SUMMARY;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.history_hand_summary;
        }

        @Override
        public void populateView(View view) {
            ViewGroup linearLayout = (ViewGroup) view.findViewById(R.id.item_cards);
            linearLayout.removeAllViews();
            addCardsToLayout(linearLayout, view.getContext(), mCards);

            TextView netWonAmountText = (TextView) view.findViewById(R.id.item_net_won);
            TextView potText = (TextView) view.findViewById(R.id.item_total_pot);
            ImageView imageView = (ImageView) view.findViewById(R.id.item_net_won_icon);

            View amountsCell = view.findViewById(R.id.history_hand_amounts_cell);
            View divider = view.findViewById(R.id.history_hand_amounts_divider);
            View netWonCell = view.findViewById(R.id.history_summary_net_won_cell);
            View totalPotCell = view.findViewById(R.id.history_summary_total_pot_cell);

            if (mHandEnded) {
                netWonAmountText.setText(mAmountConverter.toString(Math.abs(mNetWon)));
                potText.setText(mAmountConverter.toString(Math.abs(mTotalPot)));
                if (mNetWon > 0) {
                    netWonAmountText.setTextColor(getResources().getColor(R.color.green_history));
                    imageView.setImageResource(R.drawable.icon_arrow_up_green_rect_margin);
                } else if (mNetWon < 0) {
                    imageView.setImageResource(R.drawable.icon_arrow_down_red_rect_margin);
                    netWonAmountText.setTextColor(getResources().getColor(R.color.red_history));
                } else {
                    imageView.setImageResource(R.drawable.icon_arrow_neutral_rect_margin);
                    netWonAmountText.setTextColor(getResources().getColor(android.R.color.white));
                }
            } else {
                imageView.setImageResource(R.drawable.icon_arrow_neutral_rect_margin);
                netWonAmountText.setTextColor(getResources().getColor(android.R.color.white));
                netWonAmountText.setText(mAmountConverter.toString(0));
                potText.setText(mAmountConverter.toString(0));
            }

            TextView handTotalCardsDesc = (TextView) view.findViewById(R.id.item_cards_desc);
            TextView handTotalPotDesc = (TextView) view.findViewById(R.id.item_total_pot_desc);
            TextView handTotalNetWonDesc = (TextView) view.findViewById(R.id.item_net_won_desc);

            handTotalCardsDesc.setText(R.string.DIALOG_HISTORY_CARDS);
            handTotalPotDesc.setText(R.string.DIALOG_HISTORY_POT);
            handTotalNetWonDesc.setText(R.string.DIALOG_HISTORY_NET_WON);
        }
    }

    /**
     * Player rows for the session overlay: tournament rows show place and final chips, and cash
     * rows show net won, buy-in, stack and rebuys. The layout follows the tournament flag, which
     * is fixed for the adapter's lifetime, so every recycled view matches.
     */
    private class SessionSummaryAdapter extends ArrayAdapter<PlayerSummaryLog> {
        private final boolean mIsTournament;

        public SessionSummaryAdapter(Context context, boolean isTournament, int resource, List<PlayerSummaryLog> objects) {
            super(context, resource, objects);

            mIsTournament = isTournament;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            PlayerSummaryLog item = getItem(position);

            View view = convertView;
            if (view == null) {
                view = layoutInflater.inflate(mIsTournament ? R.layout.history_player_sng : R.layout.history_player, parent, false);
            }

            TextView nameText = (TextView) view.findViewById(R.id.item_name);
            TextView stackText = (TextView) view.findViewById(R.id.item_stack);
            nameText.setText(item.name);

            if (mIsTournament) {
                TextView placeText = (TextView) view.findViewById(R.id.item_place);

                stackText.setText(Utils.convertAmountToFullChipsString(item.finalStack));

                if (item.place > 0) {
                    placeText.setText(Utils.getPlaceString(item.place));
                } else {
                    placeText.setText("");
                }
            } else {
                TextView netWonText = (TextView) view.findViewById(R.id.item_net_won);
                ImageView imageView = (ImageView) view.findViewById(R.id.stock_market_icon);
                TextView buyInText = (TextView) view.findViewById(R.id.item_buy_in);
                TextView rebuyText = (TextView) view.findViewById(R.id.item_rebuys);
                View rebuyContainer = view.findViewById(R.id.history_rebuy_container);

                long netWon = item.getNetWon();

                netWonText.setText(Utils.convertAmountToCashString(Math.abs(netWon)));
                if (netWon > 0) {
                    netWonText.setTextColor(getResources().getColor(R.color.green_history));
                    imageView.setImageResource(R.drawable.icon_arrow_up_green_rect_margin_small);
                } else if (netWon < 0) {
                    imageView.setImageResource(R.drawable.icon_arrow_down_red_rect_margin_small);
                    netWonText.setTextColor(getResources().getColor(R.color.red_history));
                } else {
                    imageView.setImageResource(R.drawable.icon_arrow_neutral_rect_margin_small);
                    netWonText.setTextColor(getResources().getColor(android.R.color.white));
                }

                String rebuyTextValue = "";
                // Rebuy text is the total rebuy amount, with the count appended in parentheses
                // when it exceeds one; for example, three rebuys give the amount followed by "
                // (3)".
                if (item.totalRebuysAmount > 0) {
                    rebuyTextValue = Utils.convertAmountToFullCashString(item.totalRebuysAmount);
                    if (item.rebuysCount > 1) {
                        rebuyTextValue += " (" + item.rebuysCount + ")";
                    }
                    rebuyText.setText(rebuyTextValue);
                }

                // The rebuy container is hidden when there are no rebuys.
                Utils.setViewVisibility(rebuyContainer, item.totalRebuysAmount > 0);

                stackText.setText(Utils.convertAmountToFullCashString(item.finalStack));
                buyInText.setText(Utils.convertAmountToFullCashString(item.initialBuyIn));
            }

            return view;
        }
    }

    // View types: 0 = cash session, 1 = sit-and-go session, 2 = summary header
    private class SessionListAdapter extends RemovableAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        /**
         * The list built by openMainPage: entry 0 is the Summary and later entries are
         * SessionSummary objects; remove edits this same list.
         */
        private final List<Object> mItems;
        private final boolean mLargeScreen;

        /**
         * Out-of-range positions make getItemViewType return -1 and getItem return null.
         */
        private synchronized boolean isValidPosition(int position) {
            return position >= 0 && position < mItems.size();
        }

        public SessionListAdapter(List<Object> objects) {
            mItems = objects;
            mLargeScreen = getResources().getBoolean(R.bool.large_screen);
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return mLargeScreen && viewType == 2;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != 2;
        }

        @Override
        public synchronized int getItemViewType(int position) {
            if (!isValidPosition(position)) {
                return -1;
            }

            Object item = mItems.get(position);
            return item instanceof Summary ? 2 : item instanceof SitAndGoSessionSummary ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        /**
         * Position 0 returns the Summary itself; every other position loads the session from
         * History by the summary's id, on each call.
         */
        @Override
        public synchronized Object getItem(int position) {
            if (!isValidPosition(position)) {
                return null;
            }
            if (position == 0) {
                return mItems.get(position);
            }

            Utils.logWarning("Fetching session at (" + position + ")");
            SessionSummary sessionSummary = ((SessionSummary) mItems.get(position));
            return History.instance.fetchSession(sessionSummary.id);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            int itemType = getItemViewType(position);

            View view = convertView;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // A recycled session row still carries the SessionHolder from its last use; it is
            // detached before a new holder is attached below.
            if (itemType != 2 && view != null) {
                detachSessionHolderFromView(view);
            }

            if (view == null) {
                view = inflater.inflate(getLayoutForItemType(itemType), parent, false);

                if (itemType != 2) {
                    // The button's tag points back at its row, so the remove listener can reach
                    // the row's SessionHolder.
                    view.findViewById(R.id.deleteButton).setTag(view);
                    if (mRemoveListener != null) {
                        view.findViewById(R.id.deleteButton).setOnClickListener(mRemoveListener);
                    }
                } else {
                    Summary summary = (Summary) item;
                    ViewGroup summaryContainer = (ViewGroup) view.findViewById(R.id.summaryContainer);
                    summary.inflate(summaryContainer, inflater);
                }
            }

            if (itemType == 2) {
                Summary summary = (Summary) item;
                summary.populate(view);
            } else {
                SessionFetcher sessionFetcher = (SessionFetcher) item;
                SessionHolder holder = new SessionHolder(HistoryActivity.this, view, sessionFetcher);
                view.setTag(holder);
            }

            return view;
        }

        private int getLayoutForItemType(int itemType) {
            return itemType == 0 ? R.layout.history_session : itemType == 1 ? R.layout.history_session_sng : R.layout.history_summary_item;
        }

        private void detachSessionHolderFromView(View view) {
            SessionHolder holder = (SessionHolder) view.getTag();
            holder.detach();
            view.setTag(null);
        }

        /**
         * Removes the first summary whose id matches the session and refreshes the list; an
         * unknown id changes nothing.
         */
        @Override
        public synchronized void remove(SessionLog sessionLog) {
            Object sessionToRemove = null;
            for (Object item : mItems) {
                if (item instanceof SessionSummary && ((SessionSummary) item).id == sessionLog.id) {
                    sessionToRemove = item;
                    break;
                }
            }
            if (sessionToRemove != null) {
                mItems.remove(sessionToRemove);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Plain header row showing a single string.
     */
    private class HeaderItem extends HandLogItem {
        private final String mText;

        public HeaderItem(String text) {
            mText = text;
        }

        @Override
        public int getType() {
            return ITEM_TYPE_HEADER;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.history_item_header;
        }

        @Override
        public void populateView(View view) {
            TextView textView = (TextView) view.findViewById(R.id.item_text);
            textView.setText(mText);
        }
    }

    /**
     * Plain text row; the int constructor resolves a string resource first.
     */
    private class TextItem extends HandLogItem {
        protected final String mText;

        public TextItem(int text) {
            this(getResources().getString(text));
        }

        public TextItem(String text) {
            mText = text;
        }

        @Override
        public int getType() {
            return ITEM_TYPE_TEXT;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.history_item_text;
        }

        @Override
        public void populateView(View view) {
            TextView textView = (TextView) view.findViewById(R.id.item_text);
            textView.setText(mText);
        }
    }

    /**
     * Icon-and-text row with its own type and layout, used for the cancelled and disconnected
     * markers.
     */
    private class StateItem extends IconWithTextItem {
        public StateItem(int textId, int iconId) {
            super(textId, iconId);
        }

        @Override
        public int getType() {
            return ITEM_TYPE_STATE;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.history_hand_state;
        }
    }

    /**
     * Row with an optional icon and text; populateView sets the icon and then the text, and
     * subclasses override either step.
     */
    private class IconWithTextItem extends HandLogItem {
        protected final String mText;
        protected final int mIconResId;

        public IconWithTextItem(int text, int iconResId) {
            this(getResources().getString(text), iconResId);
        }

        public IconWithTextItem(String text, int iconResId) {
            mText = text;
            mIconResId = iconResId;
        }

        @Override
        public int getType() {
            return ITEM_TYPE_ICON_TEXT;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.history_item_action;
        }

        @Override
        public void populateView(View view) {
            populateIcon(view);
            populateText(view);
        }

        protected void populateText(View view) {
            TextView textView = (TextView) view.findViewById(R.id.item_text);
            textView.setText(mText);
        }

        protected void populateIcon(View view) {
            // An icon id of 0 leaves the image view as it is.
            if (mIconResId != 0) {
                ImageView imageView = (ImageView) view.findViewById(R.id.history_action_icon);
                imageView.setImageResource(mIconResId);
            }
        }
    }

    /**
     * Action row: its icon comes from the betting action via Utils.getIconFromAction, and its text
     * has the player's name bolded.
     */
    private class ActionItem extends IconWithTextItem {
        protected final String mName;

        public ActionItem(String name, String text, BettingAction action) {
            super(text, Utils.getIconFromAction(action));
            mName = name;
        }

        @Override
        public int getType() {
            return ITEM_TYPE_ACTION;
        }

        @Override
        public void populateText(View view) {
            TextView textView = (TextView) view.findViewById(R.id.item_text);
            setNameWithText(textView, mName, mText);
        }
    }

    private class DateItem extends HandLogItem {
        private final String mText;

        public DateItem(String text) {
            mText = text;
        }

        @Override
        public int getType() {
            return ITEM_TYPE_DATE;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.history_item_date;
        }

        @Override
        public void populateView(View view) {
            TextView textView = (TextView) view.findViewById(R.id.item_text);
            textView.setText(mText);
        }
    }

    /**
     * Win row with the winner's cards and the board, each masked so that cards outside the final
     * hand get the colour filter. The card arrays are cloned, while the masks are kept as passed.
     */
    private class WinItem extends HandLogItem {
        private final String mText;
        private final String mName;
        private final byte[] mCards;
        private final byte[] mBoardCards;
        private final boolean[] mCardsDimMask;
        private final boolean[] mBoardDimMask;

        public WinItem(String name, String text, byte[] cards, byte[] boardCards, boolean[] cardsDimMask, boolean[] boardDimMask) {
            mName = name;
            mText = text;
            mCards = cards.clone();
            mBoardCards = boardCards.clone();
            mCardsDimMask = cardsDimMask;
            mBoardDimMask = boardDimMask;
        }

        @Override
        public int getType() {
            return ITEM_TYPE_WIN_ACTION;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.history_item_win_action;
        }

        @Override
        public void populateView(View view) {
            ViewGroup layout = (ViewGroup) view.findViewById(R.id.item_cards);
            ViewGroup boardLayout = (ViewGroup) view.findViewById(R.id.item_board_cards);
            addCardsToLayout(layout, view.getContext(), mCards, mCardsDimMask);
            addCardsToLayout(boardLayout, view.getContext(), mBoardCards, mBoardDimMask);

            TextView textView = (TextView) view.findViewById(R.id.item_text);
            setNameWithText(textView, mName, mText);
        }
    }

    /**
     * Showdown row with the revealed cards; the cards must be non-null because they are cloned.
     */
    private class ShowdownItem extends HandLogItem {
        private final String mText;
        private final String mName;
        private final byte[] mCards;

        public ShowdownItem(String name, String text, byte[] cards) {
            mName = name;
            mText = text;
            mCards = cards.clone();
        }

        @Override
        public int getType() {
            return ITEM_TYPE_SHOWDOWN_ACTION;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.history_item_showdown_action;
        }

        @Override
        public void populateView(View view) {
            ViewGroup layout = (ViewGroup) view.findViewById(R.id.item_cards);
            addCardsToLayout(layout, view.getContext(), mCards);

            TextView textView = (TextView) view.findViewById(R.id.item_text);
            setNameWithText(textView, mName, mText);
        }
    }

    /**
     * Stage header row with the board at that stage and the pot; the cards must be non-null, and
     * the pot line is hidden when the pot is 0.
     */
    private class StageItem extends HandLogItem {
        private final String mText;
        private final long mTotalPot;
        private final byte[] mCards;

        public StageItem(String text, long totalPot, byte[] cards) {
            mText = text;
            mTotalPot = totalPot;
            mCards = cards.clone();
        }

        @Override
        public int getType() {
            return ITEM_TYPE_STAGE;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.history_item_stage;
        }

        @Override
        public void populateView(View view) {
            ViewGroup layout = (ViewGroup) view.findViewById(R.id.item_cards);
            addCardsToLayout(layout, view.getContext(), mCards);

            TextView textView = (TextView) view.findViewById(R.id.item_text);
            textView.setText(mText);

            View potLayoutContainer = view.findViewById(R.id.history_stage_pot_container);
            TextView potTextView = (TextView) view.findViewById(R.id.item_text_pot);
            potLayoutContainer.setVisibility(mTotalPot > 0 ? View.VISIBLE : View.GONE);
            potTextView.setText(mAmountConverter.toFullString(mTotalPot));
        }
    }

    /**
     * Base of all hand-page rows. getType must return one of these constants below
     * ITEM_TYPE_COUNT, and each type must always use the same layout, since HandLogAdapter
     * recycles rows by type.
     */
    private abstract class HandLogItem {
        public static final int ITEM_TYPE_HEADER = 0;
        public static final int ITEM_TYPE_TEXT = 1;
        public static final int ITEM_TYPE_STAGE = 2;
        public static final int ITEM_TYPE_SUMMARY = 3;
        public static final int ITEM_TYPE_SHOWDOWN_ACTION = 4;
        public static final int ITEM_TYPE_WIN_ACTION = 5;
        public static final int ITEM_TYPE_PLAYER = 6;
        public static final int ITEM_TYPE_DATE = 7;
        public static final int ITEM_TYPE_ACTION = 8;
        public static final int ITEM_TYPE_ICON_TEXT = 9;
        public static final int ITEM_TYPE_STATE = 10;
        public static final int ITEM_TYPE_COUNT = 11;

        public abstract int getType();

        public abstract int getLayoutResource();

        public abstract void populateView(View view);
    }

    /**
     * Adapter that takes a delete-button listener and can remove a session; SessionListAdapter
     * attaches the listener to the session rows it inflates.
     */
    private abstract class RemovableAdapter extends BaseAdapter {
        protected View.OnClickListener mRemoveListener;

        public void setRemoveListener(View.OnClickListener removeListener) {
            mRemoveListener = removeListener;
        }

        public abstract void remove(SessionLog sessionLog);
    }
}
