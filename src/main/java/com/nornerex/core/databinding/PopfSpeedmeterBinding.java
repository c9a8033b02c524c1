/*
 * Gives typed access to the views of the popf_speedmeter layout, whose root is a LinearLayout.
 * Both inflate overloads turn the layout resource into a view tree and pass its root to bind. bind
 * finds each required child by ID and throws a NullPointerException naming the first one it cannot
 * find. The constructor is private, so a binding comes only from inflate or bind, and every field
 * it holds is non-null once it exists.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.nornerex.core.views.KdGaugeView;

public final class PopfSpeedmeterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton bellIndicator;

  @NonNull
  public final TextView decMax;

  @NonNull
  public final FrameLayout frameSpeedMeter;

  @NonNull
  public final TextView incMax;

  /**
   * Not a child: bind fills this with the root view itself, so it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout llPopupSpeedmeter;

  @NonNull
  public final TextView popupSpeedmeterAlti;

  @NonNull
  public final TextView popupSpeedmeterAvg;

  @NonNull
  public final TextView popupSpeedmeterTime;

  @NonNull
  public final KdGaugeView speedMeter;

  @NonNull
  public final TextView tvMax;

  private PopfSpeedmeterBinding(@NonNull LinearLayout rootView, @NonNull ImageButton bellIndicator,
      @NonNull TextView decMax, @NonNull FrameLayout frameSpeedMeter, @NonNull TextView incMax,
      @NonNull LinearLayout llPopupSpeedmeter, @NonNull TextView popupSpeedmeterAlti,
      @NonNull TextView popupSpeedmeterAvg, @NonNull TextView popupSpeedmeterTime,
      @NonNull KdGaugeView speedMeter, @NonNull TextView tvMax) {
    this.rootView = rootView;
    this.bellIndicator = bellIndicator;
    this.decMax = decMax;
    this.frameSpeedMeter = frameSpeedMeter;
    this.incMax = incMax;
    this.llPopupSpeedmeter = llPopupSpeedmeter;
    this.popupSpeedmeterAlti = popupSpeedmeterAlti;
    this.popupSpeedmeterAvg = popupSpeedmeterAvg;
    this.popupSpeedmeterTime = popupSpeedmeterTime;
    this.speedMeter = speedMeter;
    this.tvMax = tvMax;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopfSpeedmeterBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root gets no layout params from a container, and
    // the caller must add it to a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopfSpeedmeterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, even when attachToParent is true. The parent only supplies
    // layout params, and the explicit addView below does the attaching. If attachToParent is true,
    // parent must not be null, or addView fails.
    View root = inflater.inflate(R.layout.popf_speedmeter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopfSpeedmeterBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out to report its ID.
    int id;
    // The variable id always holds the last ID tried, so when a break leaves this block it names
    // the missing view. For example, a layout without tv_max reaches the throw with id equal to
    // R.id.tv_max.
    missingId: {
      id = R.id.bell_indicator;
      ImageButton bellIndicator = rootView.findViewById(id);
      if (bellIndicator == null) {
        break missingId;
      }

      id = R.id.dec_max;
      TextView decMax = rootView.findViewById(id);
      if (decMax == null) {
        break missingId;
      }

      id = R.id.frame_speedMeter;
      FrameLayout frameSpeedMeter = rootView.findViewById(id);
      if (frameSpeedMeter == null) {
        break missingId;
      }

      id = R.id.inc_max;
      TextView incMax = rootView.findViewById(id);
      if (incMax == null) {
        break missingId;
      }

      // The root is cast rather than looked up. A root that is not a LinearLayout throws
      // ClassCastException here instead of the missing-view error.
      LinearLayout llPopupSpeedmeter = (LinearLayout) rootView;

      id = R.id.popup_speedmeter_alti;
      TextView popupSpeedmeterAlti = rootView.findViewById(id);
      if (popupSpeedmeterAlti == null) {
        break missingId;
      }

      id = R.id.popup_speedmeter_avg;
      TextView popupSpeedmeterAvg = rootView.findViewById(id);
      if (popupSpeedmeterAvg == null) {
        break missingId;
      }

      id = R.id.popup_speedmeter_time;
      TextView popupSpeedmeterTime = rootView.findViewById(id);
      if (popupSpeedmeterTime == null) {
        break missingId;
      }

      id = R.id.speedMeter;
      KdGaugeView speedMeter = rootView.findViewById(id);
      if (speedMeter == null) {
        break missingId;
      }

      id = R.id.tv_max;
      TextView tvMax = rootView.findViewById(id);
      if (tvMax == null) {
        break missingId;
      }

      return new PopfSpeedmeterBinding((LinearLayout) rootView, bellIndicator, decMax,
          frameSpeedMeter, incMax, llPopupSpeedmeter, popupSpeedmeterAlti, popupSpeedmeterAvg,
          popupSpeedmeterTime, speedMeter, tvMax);
    }
    // getResourceName gives the full package:type/entry name, which goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
