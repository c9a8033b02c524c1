package com.nornerex.alminav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Pager adapter of the description pages: one page per layout, inflated when the pager asks for
 * it and removed again when the pager drops it.
 */
public class DescrSliderAdapter extends PagerAdapter {
    private final LayoutInflater inflater;
    private final int[] layouts;

    public DescrSliderAdapter(Context context, int[] layouts) {
        this.inflater = LayoutInflater.from(context);
        this.layouts = layouts;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(layouts[position], container, false);
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
