/*
 * Base for screens that show a list of items as swipeable pages with matching action bar tabs.
 * onCreate calls init, then getItems, builds the pager adapter from the items, and, when an action
 * bar exists, adds one tab per item. Tabs and pages stay in step both ways: selecting a tab moves
 * the pager and swiping a page selects the tab. Each tab's tag is its page index, and mTabs maps
 * item ids to tabs so subclasses can jump to a page by id.
 */
package com.drabevan.app.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TabbedActivityBase extends DialogWhenLargeBaseActivity {
	
	protected ViewPager mPager;
	/**
	 * Keyed by item id, so a repeated id keeps only the last tab. Left empty when there is no
	 * action bar.
	 */
	protected final Map<String, ActionBar.Tab> mTabs = new HashMap<String, ActionBar.Tab>();
	protected List<ITabItem> mItems;
	
	interface ITabItem {
		public String getId();
		public int getIconResId();
		public String getTitle();
		public Object instantiate(LayoutInflater layoutInflater, ViewGroup container);
	}
	
	abstract class TabItem implements ITabItem {
		@Override
		public String getTitle() {
			return "";
		}
	}
	
	protected TabbedActivityBase() {
		super(420);
	}
	
	/**
	 * Hook run before getItems, for subclasses that need fields set before their items are built.
	 */
	protected void init() {
		
	}

	protected abstract List<ITabItem> getItems();
	
	/**
	 * Unknown ids are ignored; the tab tag holds the page index set in onCreate.
	 */
	protected void openTab(String id) {
		if (mTabs.containsKey(id))
			mPager.setCurrentItem((int) mTabs.get(id).getTag());
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tabbed);
		
		init();
		
		mItems = getItems();
        mPager = (ViewPager) findViewById(R.id.tabbed_pager);
		// Keeps up to ten pages on each side of the current one alive instead of destroying them.
		mPager.setOffscreenPageLimit(10);
		mPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
		mPager.setAdapter(new TabItemsAdapter(mItems));
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.WHITE));
	
	        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
	
	            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	            	mPager.setCurrentItem((int)tab.getTag());
	            }
	
	            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	
	            }
	
	            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	
	            }
	        };
	        
	
			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	            public void onPageScrolled(int i, float v, int i2) {}
	
	            // Selecting the tab calls back onTabSelected, which sets the same page again.
	            public void onPageSelected(int i) {
					actionBar.selectTab(actionBar.getTabAt(i));
	            }
	
	            public void onPageScrollStateChanged(int i) {}
	        });
			
	        for (int i = 0; i < mItems.size(); ++i) {
	        	ITabItem item = mItems.get(i);
	            ActionBar.Tab tab = actionBar.newTab().setTag(i).setIcon(item.getIconResId())
	                    .setTabListener(tabListener);
	            // TabItem titles are empty by default, so those tabs show only the icon.
	            if (!item.getTitle().isEmpty()) {
	            	tab.setText("  " + item.getTitle());
	            }
	            mTabs.put(item.getId(), tab);
	            actionBar.addTab(tab);
	        }
		}
    }

	public class TabItemsAdapter extends PagerAdapter {

		final List<ITabItem> mItems;

		public TabItemsAdapter(List<ITabItem> items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	  
		@Override
		public CharSequence getPageTitle(int position) {
			return position >= mItems.size() ? null : mItems.get(position).getTitle();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (position >= mItems.size())
				return null;
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return mItems.get(position).instantiate(layoutInflater, container);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}
	}
}
