/*
 * Binds the bopf_ele_profile layout, giving typed access to a hellocharts LineChartView and a
 * TextView under a LinearLayout root. inflate passes its root to bind, which resolves
 * elevation_chart and then routename before constructing the object. If either id is not found,
 * bind throws with that id's name.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import lecho.lib.hellocharts.view.LineChartView;

public final class BopfEleProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind assigns the result of findViewById to this chart type. The layout element with this id
   * must therefore be a LineChartView or a subclass, or the assignment fails with
   * ClassCastException.
   */
  @NonNull
  public final LineChartView elevationChart;

  @NonNull
  public final TextView routename;

  private BopfEleProfileBinding(@NonNull LinearLayout rootView,
      @NonNull LineChartView elevationChart, @NonNull TextView routename) {
    this.rootView = rootView;
    this.elevationChart = elevationChart;
    this.routename = routename;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BopfEleProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BopfEleProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bopf_ele_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BopfEleProfileBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.elevation_chart;
      LineChartView elevationChart = rootView.findViewById(id);
      if (elevationChart == null) {
        break missingId;
      }

      id = R.id.routename;
      TextView routename = rootView.findViewById(id);
      if (routename == null) {
        break missingId;
      }

      return new BopfEleProfileBinding((LinearLayout) rootView, elevationChart, routename);
    }
    // Reached only through a break, when id is either R.id.elevation_chart or R.id.routename.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
