/*
 * Builds the changes pager from ChangeLog. Page 0 is the contents page and page i shows
 * VERSIONS[i-1] with NOTES[i-1], so the layouts, titles and pages all have one more entry than
 * VERSIONS. initView installs an adapter that fills each page as the pager asks for it and links
 * the tab strip to it.
 */
package com.nornerex.alminav;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

/**
 * The changes pager the home screen's animation strip opens: a contents page with one button per
 * version, then one page per version with its notes from ChangeLog.
 */
public class PagerChangesFragment extends PagerFragment {

    protected int[] getLayouts(){
        // With 3 versions this gives 4 layouts: the contents layout at 0 and llchanges at 1 to 3.
        int[] layouts = new int[ChangeLog.VERSIONS.length + 1];
        layouts[0] = R.layout.descr_content_3d;
        for( int i=1; i<layouts.length; i++ ){
            layouts[i] = R.layout.llchanges;
        }
        return layouts;
    }

    String[] getTitles(){
        String[] titles = new String[ChangeLog.VERSIONS.length + 1];
        titles[0] = getString(R.string.content_description);
        for( int i=1; i<titles.length; i++ ){
            // The same one-place shift as the layouts: title 1 names VERSIONS[0].
            titles[i] = getString(R.string.version_, ChangeLog.VERSIONS[i-1]);
        }
        return titles;
    }

    void initView(View rootView) {
        TabLayout tabLayout = rootView.findViewById(R.id.indicator);
        viewPager.setAdapter(new DescrSliderAdapter(getContext(), layouts){
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LayoutInflater inflater = LayoutInflater.from(requireContext());
                ViewGroup llayout;
                // The contents page is built by initContentLayout, the other pages from the
                // layouts array passed to the adapter.
                if (position == 0) {
                    llayout = initContentLayout(container, inflater);
                } else {
                    llayout = (ViewGroup) inflater.inflate(layouts[position], container, false);
                    ((TextView) llayout.findViewById(R.id.tv_version))
                            .setText(getString(R.string.version_, ChangeLog.VERSIONS[position-1]));
                    ((TextView) llayout.findViewById(R.id.tv_changes))
                            .setText(ChangeLog.NOTES[position-1]);
                }
                // The added view is also the returned key; the base adapter's isViewFromObject and
                // destroyItem depend on the two being the same view.
                container.addView(llayout);
                return llayout;
            }
        });
        // true lets the tab strip follow later changes to the adapter's data.
        tabLayout.setupWithViewPager(viewPager, true);
    }
}
