/*
 * Keeps an ordered list of prebuilt page views for a ViewPager, adding a page's view to the
 * container when it is shown and removing it when it is destroyed. setPage drops every page at or
 * after the given position and then appends the new one, so the list behaves like a stack.
 */
package com.drabevan.app.controllers;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SectionsPagerAdapter extends PagerAdapter {

    ArrayList<View> mPages = new ArrayList<View>();

    public SectionsPagerAdapter() {
    }

    public SectionsPagerAdapter(View mainPage) {
        mPages.add(mainPage);
    }

    /**
     * Example: with three pages, setPage(v, 1) removes pages 2 and 1 and appends v at index 1. A
     * position past the end only appends.
     */
    public void setPage(View pageContent, int position) {
        while (position < mPages.size()) {
            mPages.remove(mPages.size() - 1);
        }
        notifyDataSetChanged();
        mPages.add(pageContent);
        notifyDataSetChanged();
    }

    public View getPage(int position) {
        return position >= mPages.size() ? null : mPages.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages that setPage removed report POSITION_NONE, so the pager destroys their views.
        int index = mPages.indexOf(object);
        if (index < 0)
            return POSITION_NONE;
        return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mPages.size() <= position)
            return null;
        View view = mPages.get(position);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }
}
