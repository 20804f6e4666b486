/*
 * Shows a horizontal pager of cards: two fixed cards for creating a cash game or a sit-and-go, one
 * card per discovered game service, and one per saved game. init builds the fixed and service
 * cards and registers listeners on the services manager, the purchase model, the premium and usage
 * controllers, and later the saves. Service and save callbacks work out added and vanished names
 * on their own thread, then post updateItems and removeItems to the main thread. Those two methods
 * keep mVisibleItems (the adapter's list), mPages (name to card) and the indicator dots in step.
 * destroy undoes the registrations made by init.
 */
package com.drabevan.app.UIViews;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevan.app.NativeLib;
import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.controllers.UsagesController;
import com.drabevan.app.models.PlayStoreModel;
import com.drabevan.app.models.UpdatableModel;
import com.drabevan.app.network.ServiceInfo;
import com.drabevan.app.scheduling.ThreadPoolExecutor;
import com.drabevan.app.services.IServicesManager;
import com.drabevan.app.services.ServicesManagerListener;
import com.drabevan.app.state.CashGameState;
import com.drabevan.app.state.GameState;
import com.drabevan.app.state.Saves;
import com.drabevan.app.state.SitAndGoState;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.Blinds;
import com.drabevan.app.types.BuyIn;
import com.drabevan.app.types.CashGameInfo;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.SitAndGoInfo;
import com.drabevan.app.util.GameConstants;
import com.drabevan.app.util.InitTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import junit.framework.Assert;

/**
 * Serves as the pager's page-change listener, keeping PagerContainer and the dot indicator in step
 * with the pager, and as the services manager's listener for services appearing and disappearing.
 */
public class SlideMenu extends FrameLayout implements ViewPager.OnPageChangeListener, ServicesManagerListener {
    
    /**
     * Length in milliseconds of both the grow-in animation for added cards and the shrink-out
     * animation for removed cards.
     */
    private static final int ANIMATION_DURATION = 200;
    
    /**
     * Fired from card clicks. onJoinTable gets the service name from a service card, and null from
     * a plain base Item card.
     */
    public interface Listener {
        void             onCreateCashGame();
        void             onCreateSitAndGo();
        void             onJoinTable(String comId);
        void             onLoadCashGameSave(CashGameState save);
        void             onLoadSitAndGoSave(SitAndGoState save);
        void             onDeleteSave(GameState save);
    }
    
    private final Context          mContext;
    /**
     * The same list instance is given to SlideMenuAdapter, so an index here is a pager position.
     * Every insert or remove must be followed by notifyDataSetChanged.
     */
    private final LinkedList<ItemView> mVisibleItems;
    /**
     * Keyed by service name or save file name. The two create cards are never put here, so
     * updateItems and removeItems never touch them.
     */
    private final HashMap<String, ItemView>  mPages;
    private final PagerContainer   mPagerContainer;
    private final LinearLayout     mPagerIndicator;
    private final ViewPager        mPager;
    private final SlideMenuAdapter mPagerAdapter;
    private final IServicesManager mServicesManager;
    private final Listener         mListener;
    /**
     * Last position reported by onPageSelected, starting at 0. It picks the highlighted dot and
     * finds the selected card before inserts or removals shift the list.
     */
    private int                    mCurrentPosition;
    private ItemView               mCreateCashGamePage;
    private ItemView               mCreateSitAndGoPage;
    private final ArrayList<PageIndicatorDot> mIndicatorViews = new ArrayList<PageIndicatorDot>();
    private final Handler          mHandler;
    /**
     * Service names seen in the last onServicesChanged. The set is updated on the callback's
     * thread so the next call can work out which names vanished.
     */
    private final HashSet<String>  mServiceNames = new HashSet<String>();
    /**
     * Save file names from the last Saves.onUpdated, used the same way to work out which saves
     * vanished.
     */
    private final HashSet<String>  mStateNames = new HashSet<String>();
    /**
     * Names whose shrink-out animation is still running, so a second removal of the same name is
     * skipped. The list also serves as its own lock, because the animation end action changes it.
     */
    private final ArrayList<String> mRemovingItems = new ArrayList<String>();
    private PlayStoreModel         mPlayStoreModel;
    private UpdatableModel.Listener mPlayStoreListener;
    private PremiumOptionsController.Listener mGuardListener;
    private UsagesController.Listener mUsagesListener;
    private SavesListener          mSavesListener;
    /**
     * Set by destroy and read by init's background task. Both hold this object's monitor, so the
     * task either sees it set or registers before destroy runs.
     */
    private boolean                mDestroyed;
    
    public SlideMenu(Context context, Listener listener, IServicesManager servicesManager) {
        super(context);
        mVisibleItems = new LinkedList<ItemView>();
        mPages = new HashMap<String, ItemView>();
        mContext = context;
        mListener = listener;
        mServicesManager = servicesManager;
        // Bound to the main looper, so callbacks arriving on other threads hand all view and list
        // changes to the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.slide_menu, this);
        
        mPagerContainer = (PagerContainer) findViewById(R.id.pager_container);
        mPagerIndicator = (LinearLayout) findViewById(R.id.pager_indicator);
        mPager = mPagerContainer.getViewPager();
        // The adapter reads mVisibleItems directly instead of a copy.
        mPagerAdapter = new SlideMenuAdapter(mVisibleItems);
        mPager.setAdapter(mPagerAdapter);
        // Keeps up to ten cards on each side attached instead of recreating them, so their
        // animations and state survive scrolling.
        mPager.setOffscreenPageLimit(10);
        mPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.pager_item_margin));
        mPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Lets cards draw beyond the pager's own bounds, so neighbouring cards can show beside the
        // current one.
        mPager.setClipChildren(false);
    }

    /**
     * The card is looked up by its current index, because saves inserted in front of it shift
     * where it sits.
     */
    public synchronized void showCreateSitAndGo() {
        int index = mVisibleItems.indexOf(mCreateSitAndGoPage);
        mPager.setCurrentItem(index, true);
    }
    
    /**
     * Must run once, before destroy. After it, the cash card is at 0, the sit-and-go card at 1,
     * then the service cards in the HashSet's iteration order, so services start in no fixed
     * order. Saves arrive later from a pool thread and are placed in front by findPosition.
     */
    public synchronized void init(final PlayStoreModel playStoreModel) {
        synchronized (mServicesManager) {
            mPager.setOnPageChangeListener(this);
            mServicesManager.addListener(this);
            
            Item createCashGameItem = new CreateCashGameItem(R.string.MESSAGE_NEW_CASH_GAME, R.drawable.icon_cash_dialog);
            Item createSitAndGoItem = new CreateSitAndGoItem(R.string.MESSAGE_NEW_SIT_AND_GO, R.drawable.icon_tournament_dialog);
    
            mCreateCashGamePage = createCashGameItem.createPage();
            mCreateSitAndGoPage = createSitAndGoItem.createPage();
    
            mVisibleItems.add(mCreateCashGamePage);
            mVisibleItems.add(mCreateSitAndGoPage);
            
            // Seeds the known names, so the first onServicesChanged can tell which of these later
            // disappear.
            mServiceNames.addAll(mServicesManager.getServicesNames());
            
            for (String name : mServiceNames) {
                ServiceItem serviceItem = new ServiceItem(name, mServicesManager.getServiceInfo(name));
                ItemView page = serviceItem.createPage();
                mVisibleItems.add(page);
                mPages.put(name, page);
            }
        }
        
        // Kept so destroy can unregister mPlayStoreListener from the same model.
        mPlayStoreModel = playStoreModel;
        // Each listener is stored in a field so destroy can remove that exact instance. Each one
        // only posts a repaint to the UI thread through View.post, since the callback thread is
        // not known here.
        playStoreModel.addListener(mPlayStoreListener = new UpdatableModel.Listener() {
            @Override
            public void onUpdated() {
                synchronized (SlideMenu.this) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateMainPageVersion(playStoreModel);
                        }
                    });
                }
            }
        });
        
        PremiumOptionsController.instance.addListener(mGuardListener = new PremiumOptionsController.Listener() {
            
            @Override
            public void onGuardOverLimit() {
                synchronized (SlideMenu.this) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateMainPageVersion(playStoreModel);
                        }
                    });
                }
            }
        });

        UsagesController.instance.addListener(mUsagesListener = new UsagesController.Listener() {
            
            @Override
            public void onUpdated() {
                synchronized (SlideMenu.this) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateOptionUsages();
                        }
                    });
                }
            }
        });
        
        // Runs directly on the calling thread. It paints the card backgrounds and usage hint,
        // creates one dot per initial card, and lets the adapter see the cards added above.
        updateMainPageVersion(playStoreModel);
        updateOptionUsages();
        updateIndicator();
        mPagerAdapter.notifyDataSetChanged();
        
        // Subscribing to saves waits for InitTask on a pool thread, so the caller does not block.
        // The check, registration and field write sit under this object's monitor, which destroy
        // also holds.
        ThreadPoolExecutor.instance.submit(new Runnable() {
            @Override
            public void run() {
                InitTask.instance.waitForFinish();
                synchronized (SlideMenu.this) {
                    // A menu destroyed meanwhile does not start listening.
                    if (mDestroyed) {
                        return;
                    }
                    SavesListener listener = new SavesListener();
                    Saves.instance.addListener(listener);
                    mSavesListener = listener;
                    
                    // Called once by hand so saves that existed before registration appear at
                    // once; it posts its view work to mHandler.
                    listener.onUpdated();
                }
            }
        });
    }
    
    /**
     * Stops listening to the services, purchases, guards, usages and saves, which outlive this
     * menu; its activity calls this when it is destroyed.
     */
    public synchronized void destroy() {
        // Set under this object's monitor, which destroy and init's background task share. That
        // task therefore either returns early or has already stored mSavesListener by the time the
        // check below runs.
        mDestroyed = true;
        mServicesManager.removeListener(this);
        mPlayStoreModel.removeListener(mPlayStoreListener);
        PremiumOptionsController.instance.removeListener(mGuardListener);
        UsagesController.instance.removeListener(mUsagesListener);
        // Null when init's background task has not yet run or returned early because the menu was
        // destroyed.
        if (mSavesListener != null) {
            Saves.instance.removeListener(mSavesListener);
        }
    }

    /**
     * The hint message stays visible until the usage keyed by R.string.usage_omaha is recorded,
     * and is hidden from then on.
     */
    protected void updateOptionUsages() {
        View message = findViewById(R.id.slide_menu_message);
        boolean used = UsagesController.instance.isUsed(R.string.usage_omaha);
        Utils.setViewVisibility(message, !used);
    }

    /**
     * Repaints both create cards and refreshes every service card. Only the sit-and-go card
     * receives the over-limit flag. It also gets hasFeature and usagesLeft, which its
     * NewSngItemView.update shows as extra text.
     */
    protected void updateMainPageVersion(PlayStoreModel playStoreModel) {
        boolean premium = playStoreModel.hasPremium();
        boolean ads = playStoreModel.hasAds();
        
        updateMainPageVersion(mCreateCashGamePage, premium, ads, false);
        boolean limit = PremiumOptionsController.instance.isOverLimit(R.string.guard_sng);
        updateMainPageVersion(mCreateSitAndGoPage, premium, ads, limit);
        {
            CreateSitAndGoItem item = (CreateSitAndGoItem) mCreateSitAndGoPage.item;
            item.hasFeature = playStoreModel.hasFeature("feature_sng");
            item.usagesLeft = PremiumOptionsController.instance.usagesLeft(R.string.guard_sng);
            mCreateSitAndGoPage.update(item);
        }
        
        // A fresh ServiceItem rereads the service info, since purchase state may change what the
        // card shows. Each view keeps its original item object; only what it displays comes from
        // the new one.
        for (ItemView itemView : mVisibleItems) {
            if (itemView.item instanceof ServiceItem) {
                itemView.update(new ServiceItem(itemView.name, mServicesManager.getServiceInfo(itemView.name)));
            }
        }
    }

    /**
     * The first matching case wins: premium, then over limit, then no ads, then normal. For
     * example, premium=true with overLimit=true gives the premium background, and premium=false,
     * overLimit=false, ads=false gives no-ads.
     */
    protected void updateMainPageVersion(View view, boolean premium, boolean ads, boolean overLimit) {
        View img = view.findViewById(R.id.table_background);
        if (premium) {
            img.setBackgroundResource(R.drawable.bg_table_premium);
        } else if (overLimit) {
            img.setBackgroundResource(R.drawable.bg_table_dark);
        } else if (!ads) {
            img.setBackgroundResource(R.drawable.bg_table_no_ads);
        } else {
            img.setBackgroundResource(R.drawable.bg_table_normal);
        }
    }
    
    /**
     * Matches the dot count to the card count by adding or removing dots at the end, then
     * highlights the dot at mCurrentPosition. With one card or none the row is hidden. For
     * example, 5 dots and 3 cards removes the dots at indices 4 and 3.
     */
    protected synchronized void updateIndicator() {
        int currSize = mIndicatorViews.size();
        int dstSize = mVisibleItems.size();
        
        if (currSize > dstSize) {
            // Working backwards from the last index keeps each remaining index valid while
            // removing.
            for (int i = currSize; i > dstSize; --i) {
                PageIndicatorDot dot = mIndicatorViews.get(i - 1);
                mPagerIndicator.removeView(dot);
                mIndicatorViews.remove(i - 1);
            }
        } else {
            for (int i = currSize; i < dstSize; ++i) {
                PageIndicatorDot dot = new PageIndicatorDot(mContext);
                mIndicatorViews.add(dot);
                mPagerIndicator.addView(dot);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, 
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels, not density-scaled.
                params.leftMargin = 5;
                params.rightMargin = 5;
                dot.setLayoutParams(params);
            }
        }
        
        int i = 0;
        for (PageIndicatorDot dot : mIndicatorViews) {
            dot.setIsSelected(i == mCurrentPosition);
            ++i;
        }
        
        // A single dot carries no information, so the row only shows when there are at least two
        // cards.
        mPagerIndicator.setVisibility(mIndicatorViews.size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Forwarded so the container can react to scrolling; this class keeps no scroll state of
        // its own.
        mPagerContainer.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public synchronized void onPageSelected(int position) {
        mPagerContainer.onPageSelected(position);
        mCurrentPosition = position;
        updateIndicator();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mPagerContainer.onPageScrollStateChanged(state);
    }
    
    @Override 
    public void onServicesChanged(ArrayList<String> services) {
        Utils.logVerbose("SlideMenu.onServicesChanged(" + services.toString() + ")");
        
        final ArrayList<Item> items = new ArrayList<Item>();
        for (String serviceName : services) {
            items.add(new ServiceItem(serviceName, mServicesManager.getServiceInfo(serviceName)));
        }
        final HashSet<String> removedServices = new HashSet<String>(mServiceNames);
        removedServices.removeAll(services);
        mServiceNames.removeAll(removedServices);
        mServiceNames.addAll(services);
        
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateItems(items);
                removeItems(removedServices);
            }
        });
    }

    /**
     * Service cards always go at the end. A save goes before the first card that is not a save, or
     * before the first save that started later. Any other item reaches the end. For example, with
     * saves started at 100 and 300 at positions 0 and 1 and the cash card at 2, a save started at
     * 200 goes to 1 and one started at 400 goes to 2.
     */
    private int findPosition(Item item) {
        if (item instanceof ServiceItem) {
            return mVisibleItems.size();
        } else {
            // saves are kept in front of the other pages, ordered by start time
            boolean isState = item instanceof StateItem;
            for (int position = 0; position < mVisibleItems.size(); ++position) {
                ItemView itemView = mVisibleItems.get(position);
                if (isState) {
                    if (itemView instanceof StateItemView) {
                        StateItem newState = (StateItem) item;
                        StateItemView stateView = (StateItemView) itemView;
                        // Equal start times do not stop the scan, so a new save is placed after
                        // existing saves with the same start time.
                        if (newState.state.startTime < stateView.getStartTime()) {
                            return position;
                        }
                    } else {
                        return position;
                    }
                }
            }
        }
        
        return mVisibleItems.size();
    }
    
    /**
     * name is the save's file name, which keys mPages and mStateNames. state is not final so a
     * refreshed GameState can be swapped into the item the click handlers belong to.
     */
    private class StateItem extends Item {
        public GameState state;
        
        public StateItem(GameState state) {
            super(state.getFileName());
            this.state = state;
        }
        
        public void updateState(GameState state) {
            // Only a state for the same save file may replace this one. A different file name
            // fails the junit assertion with an AssertionFailedError.
            Assert.assertTrue(state.getFileName().equals(name));
            this.state = state;
        }
        
        @Override
        protected void attachListener(ItemView itemView) {
            // Each handler reads the enclosing item's state field when clicked rather than when
            // attached, so updateState changes what a later click loads. isTournament selects
            // which subtype the state is cast to.
            itemView.setOnClickListener(new OnClickListener() {
                 @Override
                public void onClick(View v) {
                    Utils.logWarning("clicked on " + name);
                    Listener listener = mListener;
                    if (listener != null) {
                        if (state.isTournament) {
                            listener.onLoadSitAndGoSave((SitAndGoState) state);
                        } else {
                            listener.onLoadCashGameSave((CashGameState) state);
                        }
                    }
                }
             });
            
            // The long press is consumed only when there is a listener to ask for deletion;
            // otherwise false lets it through.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Utils.logWarning("long clicked on " + name);
                    Listener listener = mListener;
                    if (listener != null) {
                        listener.onDeleteSave(state);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            
            // The button inside save_item also asks for deletion. This menu removes the card only
            // when the saves list later reports the file gone.
            ImageButton deleteBtn = (ImageButton) itemView.findViewById(R.id.deleteButton);
            deleteBtn.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Utils.logWarning("delete clicked on " + name);
                    Listener listener = mListener;
                    if (listener != null) {
                        listener.onDeleteSave(state);
                    }
                }
            });
        }
        
        @Override
        protected void inflate(ItemView itemView) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.save_item, itemView);
        }
        
        protected ItemView createView() {
            // Gives save cards a view that records the start time findPosition sorts by.
            return new StateItemView(mContext, this);
        }
        
    }
    
    /**
     * Keeps the save cards in step with Saves.instance. onUpdated runs on whatever thread Saves
     * notifies from, and once from init's pool thread. All view work is posted to mHandler.
     */
    class SavesListener implements Saves.Listener {

        @Override
        public void onUpdated() {
            Utils.logVerbose("Saves.onUpdated()");
            
            ArrayList<String> names = new ArrayList<String>();
            final ArrayList<Item> items = new ArrayList<Item>();
            for (GameState state : Saves.instance.saves) {
                StateItem stateItem = new StateItem(state);
                items.add(stateItem);
                names.add(stateItem.name);
            }
            
            // Vanished saves are the previously known file names minus the current ones. For
            // example, known {a, b} and current [b, c] gives removed {a}.
            final HashSet<String> removedStates = new HashSet<String>(mStateNames);
            removedStates.removeAll(names);
            mStateNames.removeAll(removedStates);
            mStateNames.addAll(names);

            mHandler.post(new Runnable() {
                public void run() {
                    // For saves already shown, the new GameState is put into the card's original
                    // StateItem. That is the item the click handlers read, so clicks load the new
                    // state, while updateItems below redraws the card from the new item.
                    for (Item item : items) {
                        if (item instanceof StateItem) {
                            ItemView stateItemView = mPages.get(item.name);
                            if (stateItemView != null) {
                                Assert.assertTrue(stateItemView instanceof StateItemView);
                                StateItem stateItem = (StateItem) stateItemView.item;
                                stateItem.updateState(((StateItem) item).state);
                            }
                        }
                    }
                    updateItems(items);
                    removeItems(removedStates);
                }
            });
        }

        @Override
        public void onStateSaved(final GameState state) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mPages.containsKey(state.getFileName())) {
                        final ItemView stateItemView = mPages.get(state.getFileName());
                        int position = mVisibleItems.indexOf(stateItemView);
                        mPager.setCurrentItem(position, true);
                        
                        Assert.assertTrue(stateItemView.item instanceof StateItem);
                        StateItem stateItem = (StateItem) stateItemView.item;
                        // The new state goes into the original item first, so both the display and
                        // later clicks use it.
                        stateItem.updateState(state);
                        stateItemView.update(stateItem);
                        stateItemView.invalidate();
                        
                        Utils.showToastShort(mContext, R.string.TOAST_GAME_SAVED);
                    }
                }
            });
        }

        @Override
        public void onStateRemoved(final GameState state) {
            mHandler.post(new Runnable() {
                public void run() {
                    Utils.showToastShort(mContext, R.string.TOAST_GAME_DELETED);
                }
            });
        }
    }
        
    /**
     * Base card model. createPage builds the view in a fixed order: create the view, inflate the
     * layout into it, attach click handlers, tag it with the name, then fill it with update.
     * Handlers and update look up children by id, so the layout must be inflated first. The tag is
     * how removeItems recognises the selected card.
     */
    public class Item {
        public final String name;
    
        public Item(String name) {
            this.name = name;
        }
        
        protected ItemView createView() {
            return new ItemView(mContext, this);
        }
        
        protected void inflate(ItemView itemView) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.table_item, itemView);
        }
        
        /**
         * A plain card joins with a null id, unlike ServiceItem, which passes its service name.
         */
        protected void attachListener(ItemView itemView) {
            itemView.setOnClickListener(new OnClickListener() {
                 @Override
                public void onClick(View v) {
                    Utils.logWarning("clicked on " + name);
                    Listener listener = mListener;
                    if (listener != null) {
                        listener.onJoinTable(null);
                    }
                }
             });
        }
        
        public ItemView createPage() {
            ItemView itemView = createView();
            inflate(itemView);
            attachListener(itemView);
            itemView.setTag(name);
            itemView.update(this);
            return itemView;
        }
    }

    /**
     * name and item are fixed when the view is made. update may be passed a newer item whose
     * fields are shown while item still points at the original.
     */
    public class ItemView extends NonOverlappingLayout {
        public final String name;
        public final Item item;
        
        public ItemView(Context context, Item item) {
            super(context);
            this.name = item.name;
            this.item = item;
        }
        
        /**
         * The base layout shows just the name; the details layout is hidden.
         */
        public void update(Item item) {
            ViewGroup infoLayout = (ViewGroup) findViewById(R.id.table_info_layout);
            TextView textView = (TextView) findViewById(R.id.table_text);
            
            infoLayout.setVisibility(View.GONE);
            textView.setText(item.name);
        }
        
        /**
         * True only for the create cards. updateItems uses it to decide whether to jump to a newly
         * added card.
         */
        public boolean isSpecial() {
            return false;
        }
    }
    
    /**
     * The name is resolved from a string resource at construction. The description and icon stay
     * resource ids that the view applies in update.
     */
    public class NewGameItem extends Item {
        protected final int mDescription;
        protected final int mIconRes;
        
        public NewGameItem(int nameRes, int description, int iconRes) {
            super(mContext.getString(nameRes));
            mDescription = description;
            mIconRes = iconRes;
        }
        
        @Override
        protected void inflate(ItemView itemView) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.table_item_new, itemView);
        }
        
        @Override
        protected ItemView createView() {
            return new NewGameItemView(mContext, mDescription, mIconRes, this);
        }
    }
    
    /**
     * Keeps the description and icon resource ids so that every update can reapply them along with
     * the name.
     */
    public class NewGameItemView extends ItemView {
        protected final int mDescription;
        protected final int mIconRes;
        
        public NewGameItemView(Context context, int description, int iconRes, Item item) {
            super(context, item);
            mDescription = description;
            mIconRes = iconRes;
        }
        
        @Override
        public void update(Item item) {
            TextView textView = (TextView) findViewById(R.id.table_text);
            textView.setText(item.name);
            TextView messageTextView = (TextView) findViewById(R.id.table_message);
            messageTextView.setText(mDescription);
            ImageView imageView = (ImageView) findViewById(R.id.table_icon);
            imageView.setImageResource(mIconRes);
        }
        
        @Override 
        public boolean isSpecial() {
            return true;
        }
    }
    
    /**
     * mStartTime is taken once from the state given at creation. updateState does not change it,
     * so a card keeps its place in findPosition's order.
     */
    public class StateItemView extends ItemView {
        private final long mStartTime;
        
        public StateItemView(Context context, StateItem item) {
            super(context, item);
            mStartTime = item.state.startTime;
        }

        /**
         * Shows the blinds row for a cash save, or the stack and interval rows for a tournament
         * save, and fills the fields shared by both.
         */
        @Override
        public void update(Item newItem) {
            Assert.assertTrue(newItem instanceof StateItem);
            StateItem item = (StateItem) newItem;

            View blindsContainer = findViewById(R.id.table_blinds_container);
            View stackContainer = findViewById(R.id.table_stack_container);
            View intervalContainer = findViewById(R.id.table_interval_container);

            TextView textView = (TextView) findViewById(R.id.table_text);
            TextView dateTextView = (TextView) findViewById(R.id.table_save_date_text);

            TextView gameNameTextView = (TextView) findViewById(R.id.table_game_name_text);
            TextView handTextView = (TextView) findViewById(R.id.table_hand_count_text);

            TextView blindsTextView = (TextView) findViewById(R.id.table_blinds_text);
            TextView limitsTextView = (TextView) findViewById(R.id.table_limits_text);

            TextView stackTextView = (TextView) findViewById(R.id.table_stack_text);
            TextView intervalTextView = (TextView) findViewById(R.id.table_interval_text);

            GameState save = item.state;
            BettingType bettingType = BettingType.convert(save.bettingType);
            GameType gameType = GameType.convert(save.gameType);
            
            handTextView.setText("" + save.handsCount);
            gameNameTextView.setText(NativeLib.convertGameAndBettingTypeToString(gameType.ordinal(), bettingType.ordinal()));

            textView.setText(save.serviceName);
            // startTime is multiplied by 1000 to get the milliseconds Date expects, which implies
            // it is stored in seconds; for example 90 becomes 90000. The long literal keeps the
            // product from overflowing int.
            dateTextView.setText(Utils.getDateString(mContext, new Date(save.startTime * 1000L)));

            if (save.isTournament) {
                blindsContainer.setVisibility(View.GONE);
                stackContainer.setVisibility(View.VISIBLE);
                intervalContainer.setVisibility(View.VISIBLE);

                SitAndGoState sitAndGoSave = (SitAndGoState) save;
                stackTextView.setText("" + sitAndGoSave.startingStack);
                intervalTextView.setText(Utils.getIntervalString(sitAndGoSave.interval));
            } else {
                blindsContainer.setVisibility(View.VISIBLE);
                stackContainer.setVisibility(View.GONE);
                intervalContainer.setVisibility(View.GONE);

                CashGameState cashGameSave = (CashGameState) save;
                Blinds buyInBlinds = cashGameSave.blinds;
                BuyIn buyIn = cashGameSave.buyIn;
                // The buy-ins are multiplied by the big blind to get amounts. For example, bb 20,
                // min 40 and max 100 show the amounts 800 - 2000, and min equal to max shows a
                // single amount.
                String limits = Utils.convertAmountToCashString(buyInBlinds.bb * buyIn.minBuyIn);
                if (buyIn.minBuyIn != buyIn.maxBuyIn)
                    limits += " - " + Utils.convertAmountToCashString(buyInBlinds.bb * buyIn.maxBuyIn);
                
                blindsTextView.setText(buyInBlinds.toShortString(getResources()));
                limitsTextView.setText(limits);
            }
        }
        
        public long getStartTime() {
            return mStartTime;
        }
    }
    
    /**
     * Card for a discovered service. Whether its details show depends on the parsed text data and
     * on whether the service is compatible with this app.
     */
    public class ServiceItemView extends ItemView {
        public ServiceItemView(Context context, ServiceItem item) {
            super(context, item);
        }
        
        @Override
        public void update(Item newItem) {
            Assert.assertTrue(newItem instanceof ServiceItem);
            ServiceItem item = (ServiceItem) newItem;

            View blindsContainer = findViewById(R.id.table_blinds_container);
            View stackContainer = findViewById(R.id.table_stack_container);
            View intervalContainer = findViewById(R.id.table_interval_container);
            
            TextView textView = (TextView) findViewById(R.id.table_text);
            TextView blindsTextView = (TextView) findViewById(R.id.table_blinds_text);
            TextView limitsTextView = (TextView) findViewById(R.id.table_limits_text);
            
            TextView stackTextView = (TextView) findViewById(R.id.table_stack_text);
            TextView intervalTextView = (TextView) findViewById(R.id.table_interval_text);
            
            TextView countTextView = (TextView) findViewById(R.id.table_count_text);
            TextView gameNameTextView = (TextView) findViewById(R.id.table_game_name_text);

            ViewGroup infoLayout = (ViewGroup) findViewById(R.id.table_info_layout);
            ViewGroup countLayout = (ViewGroup) findViewById(R.id.table_count_layout);
            
            Resources res = mContext.getResources();
            // Compatible means the same API level as this app and a compatibility version no
            // higher than the app's. For example, with app values 3 and 2, a service with 3 and 1
            // is compatible, while 3 and 3, or 2 and 1, is not.
            boolean isCompatible = item.apiLevel == res.getInteger(R.integer.API_VERSION)
                    && item.compatibilityVersion <= res.getInteger(R.integer.COMPATIBILITY_VERSION);
            // The non-short-circuit | evaluates both sides but gives the same result as ||: true
            // when either parsed info is present.
            boolean hasData = (item.cashGameInfo != null | item.sitAndGoInfo != null);
            
            // Without service info, or when neither info could be parsed, only the name is shown
            // and the details stay hidden.
            if (item.info != null && hasData) {
                infoLayout.setVisibility(View.VISIBLE);
                gameNameTextView.setVisibility(View.VISIBLE);
                
                gameNameTextView.setText(NativeLib.convertGameAndBettingTypeToString(item.gameType.ordinal(), item.bettingType.ordinal()));
                if (item.cashGameInfo != null) {
                    blindsContainer.setVisibility(View.VISIBLE);
                    stackContainer.setVisibility(View.GONE);
                    intervalContainer.setVisibility(View.GONE);
                    
                    CashGameInfo cashGameInfo = item.cashGameInfo;
                    String limits = Utils.convertAmountToCashString(cashGameInfo.bb * cashGameInfo.minBuyIn);
                    if (cashGameInfo.minBuyIn != cashGameInfo.maxBuyIn)
                        limits += " - " + Utils.convertAmountToCashString(cashGameInfo.bb * cashGameInfo.maxBuyIn);
                    
                    blindsTextView.setText(cashGameInfo.toString(getResources()));
                    limitsTextView.setText(limits);
                } else if (item.sitAndGoInfo != null) {
                    blindsContainer.setVisibility(View.GONE);
                    stackContainer.setVisibility(View.VISIBLE);
                    intervalContainer.setVisibility(View.VISIBLE);
                    
                    SitAndGoInfo sitAndGoInfo = item.sitAndGoInfo;
                    stackTextView.setText("" + sitAndGoInfo.startingStack);
                    intervalTextView.setText(Utils.getIntervalString(sitAndGoInfo.interval));
                }
                
                // players is -1 when the service did not publish a count, and then the count row
                // is hidden.
                if (item.players >= 0) {
                    countLayout.setVisibility(View.VISIBLE);
                    countTextView.setText("" + item.players);
                } else {
                    countLayout.setVisibility(View.GONE);
                }
            
                // An incompatible service keeps its name but hides its details.
                Utils.setViewVisibility(infoLayout, isCompatible);
                TextView incompatibleTextView = (TextView) findViewById(R.id.table_incompatible_text);
                View background = findViewById(R.id.table_background);
                // First match wins: incompatible, then a free tournament while the sit-and-go
                // guard is over its limit (which also hides the details), then premium, no ads,
                // and normal backgrounds.
                if (!isCompatible) {
                    background.setBackgroundResource(R.drawable.bg_table_dark);
                    incompatibleTextView.setVisibility(View.VISIBLE);
                    incompatibleTextView.setText(R.string.MESSAGE_INCOMPATIBLE_TABLE);
                } else if (item.isFreeTournament 
                        && PremiumOptionsController.instance.isOverLimit(R.string.guard_sng)) {
                    background.setBackgroundResource(R.drawable.bg_table_dark);
                    incompatibleTextView.setVisibility(View.VISIBLE);
                    infoLayout.setVisibility(View.GONE);
                    incompatibleTextView.setText(R.string.MESSAGE_NEW_SIT_AND_GO_OVER_LIMIT_JOIN);
                } else {
                    incompatibleTextView.setVisibility(View.GONE);
                    
                    if (item.hasPremium) {
                        background.setBackgroundResource(R.drawable.bg_table_premium);
                    } else if (!item.hasAds) {
                        background.setBackgroundResource(R.drawable.bg_table_no_ads);
                    } else {
                        background.setBackgroundResource(R.drawable.bg_table_normal);
                    }
                }
            } else {
                infoLayout.setVisibility(View.GONE);
                gameNameTextView.setVisibility(View.GONE);
            }
    
            textView.setText(item.name);
        }
    }
    
    /**
     * Parses everything the card shows from the service's text-data map once, at construction,
     * using key names taken from string resources. Missing keys fall back to defaults, so the
     * fields are all final and the item is rebuilt to refresh it.
     */
    public class ServiceItem extends Item {
        public final ServiceInfo info;
        public final CashGameInfo cashGameInfo;
        public final SitAndGoInfo sitAndGoInfo;
        public final boolean isFreeTournament;
        public final GameType gameType;
        public final BettingType bettingType;
        public final int players;
        public final long apiLevel;
        public final long compatibilityVersion;
        public final boolean hasAds;
        public final boolean hasPremium;
        
        /**
         * Buy-ins arrive as amounts and are stored as multiples of the big blind by integer
         * division. For example, bb 20 and min 800 give 40, while 810 gives 40 as well. A missing
         * key makes parseLong throw, and bb 0 throws ArithmeticException; either way the result is
         * null.
         */
        private CashGameInfo getCashGameInfoFromTextData(Map<String, String> textData) {
            Resources res = mContext.getResources();
            CashGameInfo info;
            try {
                info = new CashGameInfo();
                info.sb = Long.parseLong(textData.get(res.getString(R.string.TXTDATA_SMALLBLIND_KEY)));
                info.bb = Long.parseLong(textData.get(res.getString(R.string.TXTDATA_BIGBLIND_KEY)));
                info.ante = Long.parseLong(textData.get(res.getString(R.string.TXTDATA_ANTE_KEY)));
                info.minBuyIn = Long.parseLong(textData.get(res.getString(R.string.TXTDATA_MINBUYIN_KEY))) / info.bb;
                info.maxBuyIn = Long.parseLong(textData.get(res.getString(R.string.TXTDATA_MAXBUYIN_KEY))) / info.bb;
                info.defaultBuyIn = Long.parseLong(textData.get(res.getString(R.string.TXTDATA_DEFAULTBUYIN_KEY))) / info.bb;
            } catch (Exception e) {
                info = null;
            }
            return info;
        }
        
        /**
         * Both keys must parse; any missing key or bad number leaves the result null.
         */
        private SitAndGoInfo getSitAndGoInfoFromTextData(Map<String, String> textData) {
            Resources res = mContext.getResources();
            SitAndGoInfo info = null;
            try {
                long startingStack = Long.parseLong(textData.get(res.getString(R.string.TXTDATA_STARTING_STACK_KEY)));
                long interval = Long.parseLong(textData.get(res.getString(R.string.TXTDATA_INTERVAL_KEY)));
                info = new SitAndGoInfo(startingStack, interval);
            } catch (Exception e) {
            }
            return info;
        }
        
        public ServiceItem(String name, ServiceInfo info) {
            super(name);
            this.info = info;
            
            Resources res = mContext.getResources();
            Map<String, String> textData = info.getTextData();
            boolean isTournament = Utils.getBoolean(textData, res.getString(R.string.TXTDATA_TOURNAMENT_KEY), false);
            if (isTournament) {
                cashGameInfo = null;
                sitAndGoInfo = getSitAndGoInfoFromTextData(textData);
                // A tournament is free unless the service sets the has-sng key to true, and free
                // tournaments are the ones greyed out when the sit-and-go guard is over its limit.
                isFreeTournament = !Utils.getBoolean(textData, res.getString(R.string.TXTDATA_HAS_SNG_KEY), false);
            } else {
                cashGameInfo = getCashGameInfoFromTextData(textData);
                sitAndGoInfo = null;
                isFreeTournament = false;
            }

            // Absent type keys fall back to the ordinals of GameConstants' default game and
            // betting types.
            long lgameType = Utils.getLong(textData, res.getString(R.string.TXTDATA_GAME_TYPE_KEY), GameConstants.DEFAULT_GAME_TYPE.ordinal());
            long lbettingType = Utils.getLong(textData, res.getString(R.string.TXTDATA_BETTING_TYPE_KEY), GameConstants.DEFAULT_BETTING_TYPE.ordinal());
            gameType = GameType.convert(lgameType);
            bettingType = BettingType.convert(lbettingType);
            // The compatibility key is read first. When it is missing or not positive, the plain
            // API key is used instead, and if both are missing the level stays -1.
            long apiLevel = Utils.getLong(textData, res.getString(R.string.TXTDATA_API_COMPATIBILITY_KEY), -1L);
            // Narrowed to int; the -1 default tells ServiceItemView to hide the player count.
            players = (int) Utils.getLong(textData, res.getString(R.string.TXTDATA_PLAYERS_KEY), -1L);
            if (apiLevel <= 0) {
                apiLevel = Utils.getLong(textData, res.getString(R.string.TXTDATA_API_KEY), -1L);
            }
            this.apiLevel = apiLevel;
            // Defaults to 0 when absent, which passes the version check whenever the app's own
            // compatibility version is at least 0.
            compatibilityVersion = Utils.getLong(textData, res.getString(R.string.TXTDATA_COMPATIBILITY_VERSION_KEY), 0L);
            hasAds = Utils.getBoolean(textData, res.getString(R.string.TXTDATA_HAS_ADS_KEY), false);
            hasPremium = Utils.getBoolean(textData, res.getString(R.string.TXTDATA_HAS_PREMIUM_KEY), false);
        }
        
        protected ItemView createView() {
            return new ServiceItemView(mContext, this);
        }
        
        /**
         * Joins with this card's service name, which onJoinTable receives as its id.
         */
        @Override
        protected void attachListener(ItemView itemView) {
            itemView.setOnClickListener(new OnClickListener() {
                 @Override
                public void onClick(View v) {
                    Utils.logWarning("clicked on " + name);
                    Listener listener = mListener;
                    if (listener != null) {
                        listener.onJoinTable(name);
                    }
                }
             });
        }
    }
    
    /**
     * The extra line is hidden when the sit-and-go feature is owned. Otherwise it shows the
     * over-limit message or the number of uses left.
     */
    public class NewSngItemView extends NewGameItemView {
        public NewSngItemView(Context context, int description, int iconRes, Item item) {
            super(context, description, iconRes, item);
        }
        
        @Override
        public void update(Item item) {
            super.update(item);
            Assert.assertTrue(item instanceof CreateSitAndGoItem);
            CreateSitAndGoItem createSitAndGoItem = (CreateSitAndGoItem) item;
            
            TextView limitText = (TextView) findViewById(R.id.table_text_extra);
            // Visibility depends only on hasFeature; the guard is consulted only when the feature
            // is not owned.
            limitText.setVisibility(createSitAndGoItem.hasFeature ? View.GONE : View.VISIBLE);
            
            if (!createSitAndGoItem.hasFeature) {
                boolean limited = PremiumOptionsController.instance.isOverLimit(R.string.guard_sng);
                if (limited) {
                    limitText.setText(R.string.MESSAGE_NEW_SIT_AND_GO_OVER_LIMIT);
                } else {
                    int usagesLeft = createSitAndGoItem.usagesLeft;
                    limitText.setText(mContext.getString(R.string.MESSAGE_NEW_SIT_AND_GO_LIMIT, usagesLeft));
                }
            }
        }
    }
    
    /**
     * The fixed first card; a click asks the listener to create a cash game.
     */
    public class CreateCashGameItem extends NewGameItem {
        public CreateCashGameItem(int nameRes, int iconRes) {
            super(nameRes, R.string.MESSAGE_NEW_CASH_GAME_DESCRIPTION, iconRes);
        }
        
        @Override
        protected void attachListener(ItemView itemView) {
            itemView.setOnClickListener(new OnClickListener() {
                 @Override
                public void onClick(View v) {
                    Utils.logWarning("clicked on create cash game");
                    Listener listener = mListener;
                    if (listener != null) {
                        listener.onCreateCashGame();
                    }
                }
             });
        }
    }
    
    public class CreateSitAndGoItem extends NewGameItem {
        /**
         * Both start as false and 0, so the first update inside createPage shows those values.
         * updateMainPageVersion then sets them and updates again, which init does straight after
         * creating the card.
         */
        public boolean hasFeature;
        public int usagesLeft;
        
        public CreateSitAndGoItem(int nameRes, int iconRes) {
            super(nameRes, R.string.MESSAGE_NEW_SIT_AND_GO_DESCRIPTION, iconRes);
        }
        
        protected ItemView createView() {
            // Uses NewSngItemView so the card can show the feature and usage fields.
            return new NewSngItemView(mContext, mDescription, mIconRes, this);
        }
        
        @Override
        protected void attachListener(ItemView itemView) {
            itemView.setOnClickListener(new OnClickListener() {
                 @Override
                public void onClick(View v) {
                    Utils.logWarning("clicked on create sng");
                    Listener listener = mListener;
                    if (listener != null) {
                        listener.onCreateSitAndGo();
                    }
                }
             });
        }
    }
    
    /**
     * Existing names are redrawn in place; new ones are created, inserted at findPosition with a
     * grow-in animation and registered in mPages. If the user was on a create card and a new card
     * landed after the cash card, the pager jumps to the last one added; otherwise it reselects
     * the previous card at its shifted index.
     */
    public synchronized void updateItems(Collection<Item> items) {
        // Captured before inserting, because inserts before the current position change what sits
        // there.
        boolean moveToEnd = mVisibleItems.size() == 0 || mVisibleItems.get(mCurrentPosition).isSpecial();
        int newIndex = -1;
        ItemView selectedItem = mVisibleItems.get(mCurrentPosition);
        
        for (Item item : items) {
            if (mPages.containsKey(item.name)) {
                ItemView itemView = mPages.get(item.name);
                itemView.update(item);
                itemView.invalidate();
            } else {
                // Each new card is inserted before the next one is placed, so later items in the
                // same call are ordered against it.
                newIndex = findPosition(item);
                ItemView itemView = item.createPage();
                // Starts invisible at zero size and animates to full size.
                itemView.setAlpha(0.0f);
                itemView.setScaleX(0.0f);
                itemView.setScaleY(0.0f);
                itemView.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(ANIMATION_DURATION);
                mVisibleItems.add(newIndex, itemView);
                mPages.put(item.name, itemView);
            }
        }
        
        updateIndicator();
        mPagerAdapter.notifyDataSetChanged();
        // For example, on the cash card at 0, a save inserted at 0 gives newIndex 0, not after the
        // cash card (now at 1), so the pager stays on the cash card. A service appended at 5 moves
        // the pager to 5.
        if (moveToEnd && newIndex >= 0 && newIndex > mVisibleItems.indexOf(mCreateCashGamePage)) {
            mPager.setCurrentItem(newIndex, true);
        } else {
            mPager.setCurrentItem(mVisibleItems.indexOf(selectedItem), true);
        }
    }
    
    /**
     * Each name is dropped from mPages at once but leaves mVisibleItems only when its shrink
     * animation ends, so a name added again meanwhile gets a fresh card. Names already being
     * removed are skipped, and so is the pager move unless the selected card is among those
     * removed.
     */
    protected void removeItems(Collection<String> items) {
        boolean moveToStart = mCurrentPosition == 0;
        int position = -1;
        // The selected card's tag is its name, set in createPage, so it can be compared with the
        // names being removed.
        View selectedItem = mVisibleItems.get(mCurrentPosition);
        String selectedTag = (String) selectedItem.getTag();
        
        synchronized (mRemovingItems) {
            for (final String name : items) {
                if (mRemovingItems.contains(name)) {
                    continue;
                }
                mRemovingItems.add(name);
                
                final View page = mPages.get(name);
                // The end action takes the card out of the list and refreshes the dots and
                // adapter. The animation itself leaves the card in place meanwhile.
                page.animate().alpha(0.0f).scaleX(0.0f).scaleY(0.0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mVisibleItems.remove(page);
                        updateIndicator();
                        synchronized (mRemovingItems) {
                            mRemovingItems.remove(name);
                        }
                        mPagerAdapter.notifyDataSetChanged();
                    }
                });
                mPages.remove(name);
                
                // Only the first match counts; the pager moves to the card before the removed
                // selected one. For example, selected at 3 goes to 2, while selected at 0 gives -1
                // and the pager does not move.
                if (position < 0 && selectedTag.equals(name)) {
                    moveToStart = true;
                    position = mCurrentPosition - 1;
                }
            }
        }
        
        // The card count is unchanged until the animations end; each end action refreshes the dots
        // and adapter again.
        updateIndicator();
        mPagerAdapter.notifyDataSetChanged();
        if (moveToStart && position >= 0) {
            mPager.setCurrentItem(position, true);
        }
    }

}
