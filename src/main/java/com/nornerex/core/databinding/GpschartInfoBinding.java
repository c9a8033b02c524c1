/*
 * Binds the gpschart_info layout: seven TextViews under a ScrollView root. inflate inflates the
 * layout and passes its root to bind. bind looks up each TextView by id in the written order and
 * throws with the resource name of the first one not found. When all seven are present it casts
 * the root and builds the binding.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class GpschartInfoBinding implements ViewBinding {
  /**
   * The ScrollView root has no public field of its own; callers reach it only through getRoot().
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView altimax;

  @NonNull
  public final TextView altimin;

  @NonNull
  public final TextView gpspoints;

  @NonNull
  public final TextView travelDist;

  @NonNull
  public final TextView travelTime;

  @NonNull
  public final TextView velAvg;

  @NonNull
  public final TextView velMax;

  private GpschartInfoBinding(@NonNull ScrollView rootView, @NonNull TextView altimax,
      @NonNull TextView altimin, @NonNull TextView gpspoints, @NonNull TextView travelDist,
      @NonNull TextView travelTime, @NonNull TextView velAvg, @NonNull TextView velMax) {
    this.rootView = rootView;
    this.altimax = altimax;
    this.altimin = altimin;
    this.gpspoints = gpspoints;
    this.travelDist = travelDist;
    this.travelTime = travelTime;
    this.velAvg = velAvg;
    this.velMax = velMax;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static GpschartInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GpschartInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the inflated ScrollView rather than parent, which
    // bind needs for its root cast; the attach, if asked for, happens just below.
    View root = inflater.inflate(R.layout.gpschart_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GpschartInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups go in the written order. So with altimax present and both travel_dist and vel_max
      // missing, the break leaves id at R.id.travel_dist and the message names travel_dist.
      id = R.id.altimax;
      TextView altimax = rootView.findViewById(id);
      if (altimax == null) {
        break missingId;
      }

      id = R.id.altimin;
      TextView altimin = rootView.findViewById(id);
      if (altimin == null) {
        break missingId;
      }

      id = R.id.gpspoints;
      TextView gpspoints = rootView.findViewById(id);
      if (gpspoints == null) {
        break missingId;
      }

      id = R.id.travel_dist;
      TextView travelDist = rootView.findViewById(id);
      if (travelDist == null) {
        break missingId;
      }

      id = R.id.travel_time;
      TextView travelTime = rootView.findViewById(id);
      if (travelTime == null) {
        break missingId;
      }

      id = R.id.vel_avg;
      TextView velAvg = rootView.findViewById(id);
      if (velAvg == null) {
        break missingId;
      }

      id = R.id.vel_max;
      TextView velMax = rootView.findViewById(id);
      if (velMax == null) {
        break missingId;
      }

      // The ScrollView cast comes last, after all seven lookups, so a root of another type
      // surfaces as ClassCastException rather than as a missing view.
      return new GpschartInfoBinding((ScrollView) rootView, altimax, altimin, gpspoints, travelDist,
          travelTime, velAvg, velMax);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
