/*
 * Wraps the views of the fragment_routealti_chart layout: a hellocharts LineChartView, two
 * ImageButtons and an androidx Toolbar inside a CoordinatorLayout root. bind finds the four
 * children by id in order and throws with the resource name of the first one missing; otherwise it
 * builds the binding. inflate inflates the layout and then calls bind.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import lecho.lib.hellocharts.view.LineChartView;

public final class FragmentRoutealtiChartBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LineChartView chart;

  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final ImageButton routeChartExit;

  @NonNull
  public final ImageButton routeChartRefresh;

  @NonNull
  public final Toolbar toolbar;

  private FragmentRoutealtiChartBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LineChartView chart, @NonNull CoordinatorLayout coordinator,
      @NonNull ImageButton routeChartExit, @NonNull ImageButton routeChartRefresh,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.chart = chart;
    this.coordinator = coordinator;
    this.routeChartExit = routeChartExit;
    this.routeChartRefresh = routeChartRefresh;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRoutealtiChartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoutealtiChartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the inflated root itself, which bind requires
    // to be the CoordinatorLayout. parent only shapes its layout params until the view is added
    // explicitly below.
    View root = inflater.inflate(R.layout.fragment_routealti_chart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRoutealtiChartBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.chart;
      LineChartView chart = rootView.findViewById(id);
      if (chart == null) {
        break missingId;
      }

      // The root is cast between the chart lookup and the button lookups. A root that is not a
      // CoordinatorLayout is therefore reported as ClassCastException only if chart was found, and
      // otherwise as a missing chart.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.route_chart_exit;
      ImageButton routeChartExit = rootView.findViewById(id);
      if (routeChartExit == null) {
        break missingId;
      }

      id = R.id.route_chart_refresh;
      ImageButton routeChartRefresh = rootView.findViewById(id);
      if (routeChartRefresh == null) {
        break missingId;
      }

      // toolbar must be the androidx Toolbar class, not android.widget.Toolbar; a view of the
      // platform class under this id fails the implicit cast from findViewById.
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new FragmentRoutealtiChartBinding((CoordinatorLayout) rootView, chart, coordinator,
          routeChartExit, routeChartRefresh, toolbar);
    }
    // Example: if route_chart_exit is absent, id still holds R.id.route_chart_exit here, and the
    // message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
