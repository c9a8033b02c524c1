/*
 * Base fragment for a paged help screen. onCreateView inflates the pager layout, wires a button
 * that jumps back to page 0, and fetches the layouts and titles from overridable hooks. It rejects
 * mismatched lengths, then calls initView so a subclass can install its adapter. initContentLayout
 * builds a table-of-contents page whose buttons jump to each later page.
 */
package com.nornerex.alminav;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.nornerex.core.MyLog;

public class PagerFragment extends Fragment {
    private final MyLog myLog = new MyLog(false);
    /**
     * viewPager and layouts are assigned in onCreateView, and initView and initContentLayout read
     * them, so both are valid only after that point.
     */
    ViewPager viewPager;
    int[] layouts;
    private String[] titles;

    public PagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);
        viewPager = view.findViewById(R.id.themePager);
        ImageButton but_content = view.findViewById(R.id.but_content);
        but_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, true);
            }
        });
        layouts = getLayouts();
        titles = getTitles();
        // Each layout needs a matching title, because initContentLayout reads titles[i] for every
        // layout index.
        if( layouts.length != titles.length ){
            throw new AssertionError("length mismatch for titles and layouts");
        }
        myLog.i("layouts "+ layouts.length);
        // Runs last, once viewPager, layouts and titles are all set.
        initView(view);
        return view;
    }

    void initView(View view) {
    }

    /**
     * Creates one button for each page from 1 onward, e.g. seven layouts give six buttons. Each
     * button scrolls to its page with animation.
     */
    ViewGroup initContentLayout(ViewGroup container, LayoutInflater inflater) {
        ViewGroup layout = (ViewGroup) inflater.inflate(layouts[0], container, false);
        ViewGroup ll_anchor = layout.findViewById(R.id.ll_content);
        for( int i=1; i<layouts.length; i++ ){
            Button tv = new Button(getContext());
            tv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            tv.setText(titles[i]);
            // The anonymous listener needs an effectively final copy of the loop index.
            final int finalI = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(finalI, true);
                }
            });
            ll_anchor.addView(tv);
        }
        return layout;
    }

    /**
     * The empty defaults pass the length check and leave the pager with no pages.
     */
    protected int[] getLayouts(){
        return new int[]{};
    }
    String[] getTitles(){
        return new String[]{};
    }
}
