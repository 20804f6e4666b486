/*
 * Shows each in-app product from the store model as a tab page with a buy button, and reports
 * purchase results back to the caller. The base class calls init before getItems, so the app,
 * controller and model fields are set when the pages are built. Each page listens to its product
 * model to switch between bought and buyable states. Extras passed in are copied into one result
 * intent, which purchase handling later adds to before the activity may close.
 */
package com.drabevan.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.app.DrabeVan;
import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.PlayStoreController;
import com.drabevan.app.models.InAppModel;
import com.drabevan.app.models.PlayStoreModel;
import com.drabevan.app.models.UpdatableModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StoreActivity extends TabbedActivityBase {

	private DrabeVan mApp;
	private PlayStoreController mPlayStoreController;
	private PlayStoreModel mPlayStoreModel;
	/**
	 * Result handed back to the caller; onCreate and onActivityResult both add extras to this same
	 * intent.
	 */
	private Intent mResultIntent = new Intent();
	/**
	 * Product id given by the caller in the "feature" extra, used to open its tab and to decide
	 * whether a purchase closes the screen.
	 */
	private String mRequestedFeature;

	/* (non-Javadoc)
	 * @see com.drabevan.app.activities.TabbedActivityBase#init()
	 */
	@Override
	protected void init() {
		mApp = (DrabeVan)getApplication();
		mPlayStoreController = mApp.getPlayStoreController();
		mPlayStoreModel = mApp.getPlayStoreModel();
	}

	/* (non-Javadoc)
	 * @see com.drabevan.app.activities.TabbedActivityBase#getItems()
	 */
	@Override
	protected List<ITabItem> getItems() {
		List<InAppModel> inAppsList = mApp.getPlayStoreModel().inAppsList;
		List<ITabItem> items = new ArrayList<ITabItem>();
		for (InAppModel inAppModel : inAppsList) {
			items.add(new PurchaseItem(inAppModel));
		}
		return items;
	}

	class PurchaseItem extends TabItem {

		private final InAppModel mInAppModel;

		public PurchaseItem(InAppModel inAppModel) {
			mInAppModel = inAppModel;
		}

		@Override
		public String getId() {
			return mInAppModel.getId();
		}

		@Override
		public int getIconResId() {
			int res = mInAppModel.getIconResId();
			// A negative id from the product means it has no icon of its own, so a default
			// drawable is used.
			if (res < 0) {
				res = R.drawable.icon_no_ads_dialog;
			}
			return res;
		}

		@Override
		public Object instantiate(LayoutInflater layoutInflater,
				ViewGroup container) {
			final View view = layoutInflater.inflate(R.layout.purchase_item,
					container, false);
			view.setTag(this);
			TextView titleTextView = (TextView)view.findViewById(R.id.purchase_item_title);
			TextView descriptionTextView = (TextView)view.findViewById(R.id.purchase_item_text);
			TextView adsTextView = (TextView) view.findViewById(R.id.purchase_item_ads_text);
			ImageView imageView = (ImageView)view.findViewById(R.id.purchase_item_image);
			final Button buyButton = (Button)view.findViewById(R.id.buy_button);
			titleTextView.setText(mInAppModel.getTitle());
			descriptionTextView.setText(mInAppModel.getDescription());

			imageView.setImageResource(mInAppModel.getImageResId());
			
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				
					mPlayStoreController.buyItem(StoreActivity.this, mInAppModel);
				}
			});
			
			adsTextView.setText(R.string.PREMIUM_MESSAGE_ADS);
			
			titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
            buyButton.setTypeface(Typeface.DEFAULT_BOLD);
			
			// Refreshes the button from the product: owned products show a purchased label and
			// can't be clicked; otherwise the label includes the price whenever a non-empty one is
			// known.
			UpdatableModel.Listener listener = new UpdatableModel.Listener() {
				@Override
				public void onUpdated() {
					if (mInAppModel.isOwned()) {
						buyButton.setText(R.string.MESSAGE_PURCHASED);
						buyButton.setBackgroundResource(R.drawable.toolbar_button_background_blue);
						buyButton.setClickable(false);
					} else {
						String price = mInAppModel.getPrice();
						if (price == null || price.equals("")) {
							buyButton.setText(R.string.MESSAGE_BUY);
						} else {
							buyButton.setText(getString(R.string.MESSAGE_BUY_WITH_PRICE, price));
						}
						buyButton.setBackgroundResource(R.drawable.toolbar_button_background);
						buyButton.setClickable(true);
					}
				}
			};
			// Called once now so the button matches the current state before any later update
			// arrives.
			listener.onUpdated();
			mInAppModel.addListener(listener);
			container.addView(view);
			
			return view;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null) {
			mRequestedFeature = intent.getStringExtra("feature");
	        // This runs after the base onCreate has built the tabs, so openTab can find the id; an
	        // unknown id leaves the pager on its first page.
	        if (mRequestedFeature != null && !mRequestedFeature.isEmpty()) {
	        	openTab(mRequestedFeature);
	        }
	        if (intent.hasExtra("isFullAd")) {
	        	mResultIntent.putExtra("isFullAd", intent.getBooleanExtra("isFullAd", false));
	        }
	        if (intent.hasExtra("closeTable")) {
	        	mResultIntent.putExtra("closeTable", intent.getBooleanExtra("closeTable", false));
	        }
		}
		setResult(RESULT_OK, mResultIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

		if (requestCode == 1001) {
			// A response code of 0 together with RESULT_OK counts as success; a missing code also
			// reads as 0.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			boolean success = resultCode == Activity.RESULT_OK && responseCode == 0;
			if (success) {
				boolean boughtPremium = false;
				boolean boughtRequestedFeature = false;
				// getString throws when a key is absent, so a purchase without productId or
				// developerPayload skips setHasFeature and both flags stay false.
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					jo.getString("developerPayload");
					Utils.logWarning("You have bought the " + sku + ". Excellent choice, adventurer!");
					boughtPremium = "unlocked_version".equals(sku);
					boughtRequestedFeature = (mRequestedFeature != null && mRequestedFeature.equals(sku));
					mPlayStoreModel.setHasFeature(sku, true);
				} catch (Exception e) {
					Utils.logException("Failed to parse purchase data.", e);
				}
				// The purchased flag is set on any successful result, even when the purchase data
				// failed to parse.
				mResultIntent.putExtra("purchased", true);
				mResultIntent.putExtra("boughtPremiumOrRequestedFeature", boughtPremium || boughtRequestedFeature);
				// The screen closes only for the premium item or the feature it was opened for;
				// other purchases keep it open.
				if (boughtPremium || boughtRequestedFeature) {
					finish();
				}
			}
		}
	}
}
