/*
 * Builds a seven-page help screen on top of PagerFragment. The two hook methods supply page
 * layouts and titles in matching order, and the base class checks that their lengths agree.
 * initView then installs an adapter that builds each page when asked: page 0 becomes a table of
 * contents through the inherited initContentLayout, page 2 is assembled in code by initViewMaps,
 * and every other page is inflated from its layout. The hooks and initView rely on the base
 * onCreateView having already set viewPager and layouts.
 */
package com.nornerex.alminav;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nornerex.core.MyLog;
import com.google.android.material.tabs.TabLayout;

public class Pager2dFragment extends PagerFragment {
    private final MyLog myLog = new MyLog(false);

    /**
     * The array index is the page position. Index 0 must be the content layout, because
     * initContentLayout inflates layouts[0] and looks up ll_content in it. Index 2 is never
     * inflated, because instantiateItem builds that page in code.
     */
    protected int[] getLayouts(){
        return new int[]{
                R.layout.descr_content_3d,
                R.layout.llintro3d,
                R.layout.empty_layout,
                R.layout.llcalc3d,
                R.layout.llroutes3d,
                R.layout.llpois3d,
                R.layout.llspeedometer
        };
    }
    /**
     * Title i labels the content-page button for page i, so the order must follow getLayouts.
     * Index 0 gets no button. The base class throws AssertionError if this array does not have the
     * same length as the layouts array (seven entries each here).
     */
    String[] getTitles(){
        return new String[]{
                getString(R.string.content_description),
                getString(R.string.title_intro_3d),
                getString(R.string.title_maps_3d),
                getString(R.string.title_route_calculation_3d),
                getString(R.string.title_routes_3d),
                getString(R.string.title_pois_3d),
                getString(R.string.speedometer)
        };
    }

    /**
     * Called at the end of the base onCreateView, after viewPager and layouts are assigned, so the
     * adapter can read layouts directly.
     */
    void initView(View rootView) {
        TabLayout tabLayout = rootView.findViewById(R.id.indicator);
        viewPager.setAdapter(new DescrSliderAdapter(getContext(), layouts){
            @Override
            public int getCount() {
                // The page count follows the layouts array, so seven pages here.
                return layouts.length;

            }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Per the PagerAdapter contract, the view must be added to the container and
                // returned as the page key.
                myLog.i("position " + position);
                ViewGroup llayout;
                LayoutInflater inflater = LayoutInflater.from(requireContext());
                // The position picks how the page is built: 0 gives the generated table of
                // contents, 2 gives the map page built in code, and any other position is inflated
                // from layouts[position].
                switch (position) {
                    case 0:
                        llayout = initContentLayout(container, inflater);
                        break;
                    case 2:
                        llayout = initViewMaps(inflater, container);
                        break;
                    default:
                        // attachToRoot is false so that the single addView below attaches the page
                        // exactly once.
                        llayout = (ViewGroup) inflater.inflate(layouts[position], container, false);
                }
                container.addView(llayout);
                return llayout;
            }
        });
        // Links the tab indicator to the pager so the selected tab follows page changes; true also
        // refreshes the tabs when the adapter's data changes.
        tabLayout.setupWithViewPager(viewPager, true);
    }

    /**
     * Fills the llempty container top to bottom with a heading that carries a map image, a
     * description, a "map variants" heading followed by the three variants, a theme section and a
     * free-maps section.
     */
    private ViewGroup initViewMaps(LayoutInflater inflater, ViewGroup container) {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        // getRealSize reports the full display size in pixels, including areas used by system
        // bars.
        display.getRealSize(point);
        ViewGroup view= (ViewGroup) inflater.inflate(R.layout.llempty, container, false);
        LinearLayout llempty = view.findViewById(R.id.llempty);
        TextView title = new TextView(getContext());
        title.setText(getString(R.string.title_maps_3d));
        title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        title.setTextAppearance(android.R.style.TextAppearance_Medium);
        title.setGravity(Gravity.CENTER);
        Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_europe_outline);
        // setCompoundDrawables draws nothing unless bounds are set, so the image gets the screen
        // width and three quarters of it as height, e.g. 1080 px wide gives 1080x810.
        d.setBounds(0, 0, point.x, (int) (point.x * 0.75));
        title.setCompoundDrawables(null, null, null, d);
        llempty.addView(title);

        // The scaled dimension is converted to pixels and truncated to an int, then reused for
        // padding throughout this page.
        int pad = (int) getResources().getDimension(R.dimen._10sdp);
        TextView tvdescr = new TextView(getContext());
        tvdescr.setText(getString(R.string.descr_maps_3d));
        tvdescr.setPadding(pad, pad, pad, pad);
        llempty.addView(tvdescr);

        TextView tvtitle = new TextView(getContext());
        tvtitle.setText(getString(R.string.map_variants));
        tvtitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tvtitle.setTextAppearance(android.R.style.TextAppearance_Medium);
        tvtitle.setGravity(Gravity.CENTER);
        tvtitle.setPadding(pad, pad, pad, pad);
        llempty.addView(tvtitle);
        listMapVariants(llempty);

        TextView tvtheme = new TextView(getContext());
        tvtheme.setText(getString(R.string.renderthemetitle));
        Drawable ic_map_theme_32 = ContextCompat.getDrawable(getContext(), R.drawable.ic_map_theme_32);
        tvtheme.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ic_map_theme_32);
        tvtheme.setTextAppearance(android.R.style.TextAppearance_Medium);
        tvtheme.setGravity(Gravity.CENTER);
        llempty.addView(tvtheme);

        TextView tvdescrtheme = new TextView(getContext());
        tvdescrtheme.setText(getString(R.string.descr_themes_3d));
        // No top padding, so this text sits directly under the theme heading's icon.
        tvdescrtheme.setPadding(pad, 0, pad, pad);
        llempty.addView(tvdescrtheme);

        TextView tvfreemapsinfo = new TextView(getContext());
        tvfreemapsinfo.setText(getString(R.string.freemaps_title));
        Drawable ic_crown_36dp = ContextCompat.getDrawable(getContext(), R.drawable.ic_crown_36dp);
        tvfreemapsinfo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, ic_crown_36dp);
        tvfreemapsinfo.setTextAppearance(android.R.style.TextAppearance_Medium);
        tvfreemapsinfo.setGravity(Gravity.CENTER);
        llempty.addView(tvfreemapsinfo);

        TextView tvfreemaps = new TextView(getContext());
        tvfreemaps.setText(getString(R.string.freemaps));
        tvfreemaps.setPadding(pad, 0, pad, pad);
        llempty.addView(tvfreemaps);

        return view;
    }

    /**
     * Adds a bold title and a description for each map variant, using four parallel arrays indexed
     * by i.
     */
    private void listMapVariants(LinearLayout llempty) {
        int pad = (int) getResources().getDimension(R.dimen._10sdp);
        String[] variants = { getString(R.string.tiles_title),
                getString(R.string.country_maps), getString(R.string.topo_maps)};
        String[] variantdescrs = {getString(R.string.descr_small_tiles),
                getString(R.string.descr_country_maps), getString(R.string.descr_topo_maps)};
        int[] drawableids = {
                R.drawable.ic_baseline_grid_24,
                R.drawable.ic_baseline_language_32,
                R.drawable.ic_baseline_fingerprint_32
        };
        // -1 marks "no image", so only the first variant gets an image below its description.
        int[] drawableids2 = {
                R.drawable.tile_n52e010,
                -1,
                -1
        };

        // The loop is fixed at three items, so each of the four arrays must hold at least three
        // entries.
        for( int i=0; i<3; i++) {
            myLog.I("i " + i);
            TextView tvtile = new TextView(getContext());
            tvtile.setText(variants[i]);
            tvtile.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tvtile.setGravity(Gravity.CENTER);
            tvtile.setPadding(pad, 0, pad, 0);
            tvtile.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    ContextCompat.getDrawable(getContext(), drawableids[i])
            );
            TextView tvdescr = new TextView(getContext());
            tvdescr.setText(variantdescrs[i]);
            tvdescr.setPadding(pad, 0, pad, pad);
            tvdescr.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    drawableids2[i] == -1 ? null : ContextCompat.getDrawable(getContext(), drawableids2[i])
            );
            llempty.addView(tvtile);
            llempty.addView(tvdescr);
        }
    }
}
