/*
 * Serves a list of SlideMenu.ItemView views as ViewPager pages, where each page object is the view
 * itself. Views are added to the container on creation and removed on destruction. getItemPosition
 * looks each view up in the list, so after the list changes, a data set change notice moves pages
 * that stayed and drops those removed.
 */
package com.drabevan.app.UIViews;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.app.Utils;

import java.util.List;

public class SlideMenuAdapter extends PagerAdapter {
    /**
     * The caller's list as given; later changes to it show up in getCount and getItemPosition.
     */
    final List<SlideMenu.ItemView> mVisibleItems;

    public SlideMenuAdapter(List<SlideMenu.ItemView> visibleItems) {
        super();
        this.mVisibleItems = visibleItems;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = (position > mVisibleItems.size()) ? null
                : mVisibleItems.get(position);

        if (position <= mVisibleItems.size()) {
            container.addView(view);
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        String viewName = (String) view.getTag();
        Utils.logVerbose("destroyItem(" + viewName + ")");
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return mVisibleItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public int getItemPosition(Object object) {
        View view = (View) object;
        String viewName = (String) view.getTag();
        int position = mVisibleItems.indexOf(view);
        Utils.logVerbose("getItemPosition(" + viewName + ") == "
                + position);
        // A view no longer in the list reports POSITION_NONE, so the pager destroys its page.
        return position < 0 ? POSITION_NONE : position;
    }
}
