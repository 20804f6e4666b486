/*
 * Supplies three help tabs to TabbedActivityBase, covering hand ranks, game types and betting
 * types. Each tab item inflates its own layout, tags the view with the item, adds it to the
 * container and returns it. After base setup, onCreate opens the tab named by an optional
 * "help_tab" string extra.
 */
package com.drabevan.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.app.R;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends TabbedActivityBase{
	
	@Override
	protected List<ITabItem> getItems() {
		List<ITabItem> items = new ArrayList<ITabItem>();

		items.add(new HandRanksItem("Hands"));
		items.add(new GameTypesItem("Games"));
		items.add(new BettingTypesItem("Betting"));
		return items;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			String page = intent.getStringExtra("help_tab");
			// A missing or empty extra skips openTab entirely.
			if (page != null && !page.isEmpty()) {
				openTab(page);
			}
		}
	}
	
	/**
	 * Shared base for the three tabs; the id passed in also serves as the title.
	 */
	abstract class GenericItem extends TabItem {
		private final String mId;
		
		public GenericItem(String id) {
			mId = id;
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getTitle() {
			return  getId();
		}

	}
	
	class HandRanksItem extends GenericItem {
		public HandRanksItem(String id) {
			super(id);
		}
		
		@Override
		public Object instantiate(LayoutInflater layoutInflater, ViewGroup container) {
			// Inflating with attachToRoot false returns the inflated view itself, which is then
			// added to the container by hand.
			View itemView = layoutInflater.inflate(R.layout.help_hand_ranks, container, false);		
			itemView.setTag(this);			
			container.addView(itemView);
			
			return itemView;
		} 
		@Override
		public int getIconResId() {
			return R.drawable.purchase_tab_drawable_cards;
		}
	}
	
	class GameTypesItem extends GenericItem {
		public GameTypesItem(String id) {
			super(id);
		}
		
		@Override
		public Object instantiate(LayoutInflater layoutInflater, ViewGroup container) {
			View itemView = layoutInflater.inflate(R.layout.help_game_types, container, false);		
			itemView.setTag(this);			
			container.addView(itemView);
			return itemView;
		} 
		@Override
		public int getIconResId() {
			return R.drawable.purchase_tab_drawable_omaha;
		}
	}
	
	class BettingTypesItem extends GenericItem {
		public BettingTypesItem(String id) {
			super(id);
		}
		
		@Override
		public Object instantiate(LayoutInflater layoutInflater, ViewGroup container) {
			View itemView = layoutInflater.inflate(R.layout.help_betting_types, container, false);		
			itemView.setTag(this);			
			container.addView(itemView);
			return itemView;
		} 
		@Override
		public int getIconResId() {
			return R.drawable.purchase_tab_drawable_betting;
		}
	}

}
