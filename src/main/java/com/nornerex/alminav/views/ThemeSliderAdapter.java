/*
 * Serves one pager page per ThemeSlider. Each page inflates the theme_slider layout, shows the
 * theme's image, and labels it with its name and arrows that show which sides have more pages.
 * instantiateItem adds each page to the container and returns the page view itself as the page
 * key. destroyItem removes that same view, and isViewFromObject matches pages by identity.
 */
package com.nornerex.alminav.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.nornerex.alminav.R;

import java.util.List;

public class ThemeSliderAdapter extends PagerAdapter {

    private final List<ThemeSlider> themeList;
    private final LayoutInflater inflater;
    private final int textBackGround;

    public ThemeSliderAdapter(Context context, List<ThemeSlider> myScreenList) {
        themeList=myScreenList;
        inflater = LayoutInflater.from(context);
        textBackGround=context.getColor(R.color.design_default_color_primary);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        // The parent is passed for layout params, but the view is not attached here; the addView
        // call below attaches it.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.theme_slider, collection, false);
        String desc;
        ((ImageView) layout.findViewById(R.id.renderImage)).setImageResource(themeList.get(position).getResId());
        // The first page gets "Name  >", the last "<  Name", and middle pages get both arrows. A
        // one-item list takes the first branch, so it shows only ">".
        if (position == 0)
            desc=String.format("%s  >", themeList.get(position).getName());
        else if (position == themeList.size()-1)
            desc=String.format("<  %s", themeList.get(position).getName());
        else
            desc=String.format("<  %s  >", themeList.get(position).getName());
        ((TextView) layout.findViewById(R.id.renderName)).setText(desc);
        ((TextView) layout.findViewById(R.id.renderName)).setBackgroundColor(textBackGround);

        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return themeList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the inflated layout itself, so identity is enough.
        return view == object;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        return themeList.get(position).getName();
    }
    
}
