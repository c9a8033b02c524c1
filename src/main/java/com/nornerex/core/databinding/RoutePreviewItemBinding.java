/*
 * Gives typed access to one route preview card from the route_preview_item layout, whose root is a
 * CardView. It holds a checkable row for the route name, a hellocharts LineChartView for
 * elevation, text views for the name and distance, and an image view. inflate builds the tree,
 * adds it to a parent only when asked, and hands it to bind. bind requires all five children and
 * throws a NullPointerException naming the first ID it cannot find.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import lecho.lib.hellocharts.view.LineChartView;
import com.nornerex.core.views.CheckableLinearLayout;

public final class RoutePreviewItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CheckableLinearLayout checkllRoutename;

  @NonNull
  public final LineChartView elevationChart;

  @NonNull
  public final TextView previewRoutedist;

  @NonNull
  public final ImageView previewRouteimage;

  @NonNull
  public final TextView previewRoutename;

  private RoutePreviewItemBinding(@NonNull CardView rootView,
      @NonNull CheckableLinearLayout checkllRoutename, @NonNull LineChartView elevationChart,
      @NonNull TextView previewRoutedist, @NonNull ImageView previewRouteimage,
      @NonNull TextView previewRoutename) {
    this.rootView = rootView;
    this.checkllRoutename = checkllRoutename;
    this.elevationChart = elevationChart;
    this.previewRoutedist = previewRoutedist;
    this.previewRouteimage = previewRouteimage;
    this.previewRoutename = previewRoutename;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RoutePreviewItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RoutePreviewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied through addView rather than through the inflater, so parent must
    // be non-null whenever it is true.
    View root = inflater.inflate(R.layout.route_preview_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RoutePreviewItemBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out to report its ID.
    int id;
    // Lookups run in the order below, so when several views are missing, only the first of them
    // appears in the error. For example, checkll_routename is reported before elevation_chart.
    missingId: {
      id = R.id.checkll_routename;
      CheckableLinearLayout checkllRoutename = rootView.findViewById(id);
      if (checkllRoutename == null) {
        break missingId;
      }

      id = R.id.elevation_chart;
      LineChartView elevationChart = rootView.findViewById(id);
      if (elevationChart == null) {
        break missingId;
      }

      id = R.id.preview_routedist;
      TextView previewRoutedist = rootView.findViewById(id);
      if (previewRoutedist == null) {
        break missingId;
      }

      id = R.id.preview_routeimage;
      ImageView previewRouteimage = rootView.findViewById(id);
      if (previewRouteimage == null) {
        break missingId;
      }

      id = R.id.preview_routename;
      TextView previewRoutename = rootView.findViewById(id);
      if (previewRoutename == null) {
        break missingId;
      }

      // Casting the root to CardView throws ClassCastException if the layout root has another
      // type. getRoot returns this same cast view.
      return new RoutePreviewItemBinding((CardView) rootView, checkllRoutename, elevationChart,
          previewRoutedist, previewRouteimage, previewRoutename);
    }
    // id here is the one from the failed lookup, since each break happens right after its
    // assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
