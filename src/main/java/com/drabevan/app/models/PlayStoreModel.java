/*
 * Catalog and ownership state for in-app purchases. The constructor registers a fixed set of items
 * into a map keyed by id and a list that keeps registration order. Setting ownership, per item or
 * from a collection of ids, recomputes the ads flag and fires onUpdated.
 */
package com.drabevan.app.models;

import com.drabevan.app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayStoreModel extends UpdatableModel {
	public PlayStoreModel() {
    // The map and list field initializers run before this body even though they are declared
    // below, so addInAppItem can use them here.
    addInAppItem(new InAppModel(
        "unlocked_version",
        R.drawable.purchase_tab_drawable_premium,
        R.drawable.bg_table_premium,
        R.string.PREMIUM_TITLE,
        R.string.PREMIUM_MESSAGE));

				addInAppItem(new InAppModel(
				"feature_sng",
				R.drawable.purchase_tab_drawable_sng,
				R.drawable.icon_tournament_purchase,
				R.string.PREMIUM_TITLE_SNG,
				R.string.PREMIUM_MESSAGE_SNG));

				addInAppItem(new InAppModel(
				"feature_saving",
				R.drawable.purchase_tab_drawable_save,
				R.drawable.bg_table_save,
				R.string.PREMIUM_TITLE_SAVE,
				R.string.PREMIUM_MESSAGE_SAVE));

				addInAppItem(new InAppModel(
				"feature_history",
				R.drawable.purchase_tab_drawable_history,
				R.drawable.history_sample_cut_4,
				R.string.PREMIUM_TITLE_HISTORY,
				R.string.PREMIUM_MESSAGE_HISTORY));

				addInAppItem(new InAppModel(
				"feature_omaha",
				R.drawable.purchase_tab_drawable_omaha,
				R.drawable.icon_omaha_purchase,
				R.string.PREMIUM_TITLE_OMAHA,
				R.string.PREMIUM_MESSAGE_OMAHA));

				addInAppItem(new InAppModel(
				"feature_mucking",
				R.drawable.purchase_tab_drawable_cards,
				R.drawable.muck_sample,
				R.string.PREMIUM_TITLE_MUCK,
				R.string.PREMIUM_MESSAGE_MUCK));

				addInAppItem(new InAppModel(
				"feature_poking",
				R.drawable.purchase_tab_drawable_poke,
				R.drawable.icon_vibrate_purchase,
				R.string.PREMIUM_TITLE_POKE,
				R.string.PREMIUM_MESSAGE_POKE));
	}

  @Override
  public synchronized void addListener(Listener listener) {
    mListeners.add(listener);
  }

    private boolean mHasAds = true;

    /**
     * Unknown ids count as not owned instead of failing on a null lookup.
     */
    private boolean isOwned(String id) {
        return !inAppsModels.containsKey(id) ? false : inAppsModels.get(id).isOwned();
    }

    /**
     * Ads stay on only while no item is owned; owning any one item, not just premium, turns them
     * off. Example: owning only feature_omaha makes hasAds false.
     */
    private void updateHasAds() {
      mHasAds = true;

      for (InAppModel inAppModel : inAppsModels.values()) {
        if (inAppModel.isOwned())
          mHasAds = false;
      }

      onUpdated();
    }

    public boolean hasAds() {
      return mHasAds;
    }

			public boolean hasPremium() {
				return isOwned("unlocked_version");
			}

		/**
		 * True for any id once unlocked_version is owned, even an id not in the catalog.
		 */
		public boolean hasFeature(String item) {
			return hasPremium() || isOwned(item);
		}

    /**
     * Ids not in the catalog are ignored and cause no update.
     */
    public void setHasFeature(String item, boolean value) {
      if (inAppsModels.containsKey(item)) {
        inAppsModels.get(item).setOwned(value);
        updateHasAds();
      }
    }

		/**
		 * Only marks items as owned, so items whose ids are absent keep their state and unknown
		 * ids are skipped; an empty collection still recomputes ads and notifies.
		 */
		public void setHasFeatures(Collection<String> inventory) {
			for (String item : inventory) {
        if (inAppsModels.containsKey(item)) {
          inAppsModels.get(item).setOwned(true);
        }
			}

      updateHasAds();
		}

  public List<InAppModel> inAppsList = new ArrayList<InAppModel>();
	public Map<String,InAppModel> inAppsModels = new HashMap<String, InAppModel>();

  private void addInAppItem(InAppModel item) {
    inAppsModels.put(item.getId(), item);
    inAppsList.add(item);
  }
}
