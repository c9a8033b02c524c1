/*
 * Binds the fragment_gps_charts layout, a RelativeLayout root with its child views, into one
 * object. One of the children is an included section that is bound to its own GpschartInfoBinding
 * rather than kept as a plain view. inflate builds the view tree and passes it to bind. bind finds
 * each child by id in a fixed order, binds the included section as soon as its view is found, and
 * builds the instance only after every lookup succeeds. A missing view ends the sequence and
 * throws an exception that names it.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import lecho.lib.hellocharts.view.LineChartView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class FragmentGpsChartsBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final BottomNavigationView bottomNavigation;

    @NonNull
    public final TextView butExit;

    @NonNull
    public final LineChartView chart;

    /**
     * Not a view but a nested binding over the included section, so its children are reached
     * through this object's own fields.
     */
    @NonNull
    public final GpschartInfoBinding gpschartInfo;

    @NonNull
    public final TextView labelavg;

    @NonNull
    public final LinearLayout llLabelavg;

    @NonNull
    public final TextView textdistance;

    @NonNull
    public final TextView timercounter;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView tvNodata;

    private FragmentGpsChartsBinding(@NonNull RelativeLayout rootView,
            @NonNull BottomNavigationView bottomNavigation, @NonNull TextView butExit,
            @NonNull LineChartView chart, @NonNull GpschartInfoBinding gpschartInfo,
            @NonNull TextView labelavg, @NonNull LinearLayout llLabelavg,
            @NonNull TextView textdistance, @NonNull TextView timercounter, @NonNull Toolbar toolbar,
            @NonNull TextView tvNodata) {
        this.rootView = rootView;
        this.bottomNavigation = bottomNavigation;
        this.butExit = butExit;
        this.chart = chart;
        this.gpschartInfo = gpschartInfo;
        this.labelavg = labelavg;
        this.llLabelavg = llLabelavg;
        this.textdistance = textdistance;
        this.timercounter = timercounter;
        this.toolbar = toolbar;
        this.tvNodata = tvNodata;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentGpsChartsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent; the root is attached to nothing.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentGpsChartsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent provides layout params only; if attachToParent is true, it must be non-null for
        // addView below.
        View root = inflater.inflate(R.layout.fragment_gps_charts, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentGpsChartsBinding bind(@NonNull View rootView) {
        // id tracks the current lookup so the exception after a break names the missing view.
        int id;
        missingId: {
            id = R.id.bottom_navigation;
            BottomNavigationView bottomNavigation = rootView.findViewById(id);
            if (bottomNavigation == null) {
                break missingId;
            }

            id = R.id.but_exit;
            TextView butExit = rootView.findViewById(id);
            if (butExit == null) {
                break missingId;
            }

            id = R.id.chart;
            // LineChartView comes from the hellocharts library; the generic findViewById casts to
            // it, so a view of another class under this id throws ClassCastException.
            LineChartView chart = rootView.findViewById(id);
            if (chart == null) {
                break missingId;
            }

            id = R.id.gpschart_info;
            // Looked up as a plain View, because only its presence is checked here before it is
            // passed to the nested bind.
            View gpschartInfo = rootView.findViewById(id);
            if (gpschartInfo == null) {
                break missingId;
            }
            // Any exception from the nested bind is not caught, so it propagates before the
            // remaining lookups below are tried.
            GpschartInfoBinding binding_gpschartInfo = GpschartInfoBinding.bind(gpschartInfo);

            id = R.id.labelavg;
            TextView labelavg = rootView.findViewById(id);
            if (labelavg == null) {
                break missingId;
            }

            id = R.id.ll_labelavg;
            LinearLayout llLabelavg = rootView.findViewById(id);
            if (llLabelavg == null) {
                break missingId;
            }

            id = R.id.textdistance;
            TextView textdistance = rootView.findViewById(id);
            if (textdistance == null) {
                break missingId;
            }

            id = R.id.timercounter;
            TextView timercounter = rootView.findViewById(id);
            if (timercounter == null) {
                break missingId;
            }

            id = R.id.toolbar;
            // This is the androidx Toolbar, so the view under this id must be that class or a
            // subclass.
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tv_nodata;
            TextView tvNodata = rootView.findViewById(id);
            if (tvNodata == null) {
                break missingId;
            }

            // The root is cast to RelativeLayout only after all ten lookups and the nested bind
            // succeed.
            return new FragmentGpsChartsBinding((RelativeLayout) rootView, bottomNavigation, butExit, chart,
                    binding_gpschartInfo, labelavg, llLabelavg, textdistance, timercounter, toolbar,
                    tvNodata);
        }

        // If bottom_navigation, but_exit and chart are found but gpschart_info is absent, id holds
        // R.id.gpschart_info and that name is reported.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
