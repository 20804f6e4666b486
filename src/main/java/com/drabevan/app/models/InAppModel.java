/*
 * Describes one purchasable item. The id and the resource ids for icon, image, title and
 * description are fixed by the constructor, while the owned flag and price change later and call
 * onUpdated.
 */
package com.drabevan.app.models;

public class InAppModel extends UpdatableModel {
	private final String mId;
	private final int mIconResId;
	private final int mImageResId;
	/**
	 * Title and description are int resource ids, not strings.
	 */
	private final int mTitle;
	private final int mDescription;

  public String getId() {
    return mId;
  }

  public int getIconResId() {
    return mIconResId;
  }

  public int getImageResId() {
    return mImageResId;
  }

	public int getTitle() {
	  return mTitle;
	}

  public int getDescription() {
    return mDescription;
  }

  private boolean mOwned;
  
  public boolean isOwned() {
		return mOwned;
	}

	public void setOwned(boolean value) {
		mOwned = value;
    onUpdated();
	}

  private String mPrice;

	public String getPrice() {
    return mPrice;
  }

  public void setPrice(String value) {
    mPrice = value;
    onUpdated();
  }

  public InAppModel(String id, int iconResId, int imageResId, int title, int description) {
    mId = id;
    mIconResId = iconResId;
    mImageResId = imageResId;
    mTitle = title;
    mDescription = description;
  }
  
  @Override
  public String toString() {
    // Prints the id and the description resource number, not its text.
    return mId + " " + mDescription;
  }
}
