/*
 * Binds the popf_route_tracking layout, a LinearLayout root holding an image button, a nested
 * LinearLayout, two text views and a ValueLineChart. bind resolves five of these by id in order.
 * llPopupRouteContent is not looked up but is the root itself, so it and rootView hold the same
 * object. Both inflate overloads delegate to bind, which returns a fully populated binding or
 * throws NullPointerException naming the first absent id.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.nornerex.core.charts.ValueLineChart;

public final class PopfRouteTrackingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton butDropChart;

  /**
   * Same object as rootView, so changes through either field affect the same view.
   */
  @NonNull
  public final LinearLayout llPopupRouteContent;

  @NonNull
  public final LinearLayout llRoutename;

  @NonNull
  public final TextView routename;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final ValueLineChart valueLineChart;

  /**
   * Argument order must match the call in bind, since several neighbouring parameters share the
   * LinearLayout or TextView type.
   */
  private PopfRouteTrackingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton butDropChart, @NonNull LinearLayout llPopupRouteContent,
      @NonNull LinearLayout llRoutename, @NonNull TextView routename, @NonNull TextView tvMsg,
      @NonNull ValueLineChart valueLineChart) {
    this.rootView = rootView;
    this.butDropChart = butDropChart;
    this.llPopupRouteContent = llPopupRouteContent;
    this.llRoutename = llRoutename;
    this.routename = routename;
    this.tvMsg = tvMsg;
    this.valueLineChart = valueLineChart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopfRouteTrackingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopfRouteTrackingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching through addView keeps the return value the
    // layout root that bind casts.
    View root = inflater.inflate(R.layout.popf_route_tracking, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopfRouteTrackingBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    missingId: {
      id = R.id.but_drop_chart;
      ImageButton butDropChart = rootView.findViewById(id);
      if (butDropChart == null) {
        break missingId;
      }

      // No lookup and no id change happen here. A root that is not a LinearLayout throws
      // ClassCastException at this cast, before ll_routename is checked.
      LinearLayout llPopupRouteContent = (LinearLayout) rootView;

      id = R.id.ll_routename;
      LinearLayout llRoutename = rootView.findViewById(id);
      if (llRoutename == null) {
        break missingId;
      }

      id = R.id.routename;
      TextView routename = rootView.findViewById(id);
      if (routename == null) {
        break missingId;
      }

      id = R.id.tv_msg;
      TextView tvMsg = rootView.findViewById(id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.valueLineChart;
      // Assigning to ValueLineChart casts the found view, so another view class under this id
      // throws ClassCastException rather than the missing-id error.
      ValueLineChart valueLineChart = rootView.findViewById(id);
      if (valueLineChart == null) {
        break missingId;
      }

      // The root cast repeats the one made for llPopupRouteContent and cannot fail by this point.
      return new PopfRouteTrackingBinding((LinearLayout) rootView, butDropChart,
          llPopupRouteContent, llRoutename, routename, tvMsg, valueLineChart);
    }
    // Because llPopupRouteContent sets no id, id here is always the failed lookup: with
    // but_drop_chart present and tv_msg missing, the message names tv_msg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
