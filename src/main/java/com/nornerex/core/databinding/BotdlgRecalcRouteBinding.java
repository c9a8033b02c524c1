/*
 * Holds typed references to the views of the botdlg_recalc_route layout: the recalc button, the
 * toggle group, six direction buttons and the tv_motion text. Either inflate overload builds the
 * view tree and hands it to bind. bind looks up each required id under the root in a fixed order
 * and builds the holder only when all nine are found. A caller may also call bind directly on a
 * tree it inflated itself; the root must then be a LinearLayout or the final cast fails.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class BotdlgRecalcRouteBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns this same instance on every call.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button butRecalc;

  @NonNull
  public final Button directionsAirplane;

  @NonNull
  public final Button directionsBike;

  @NonNull
  public final Button directionsBikeFast;

  @NonNull
  public final Button directionsCar;

  @NonNull
  public final Button directionsCarFast;

  /**
   * Found by its own id like the buttons; bind does not check that the direction buttons sit
   * inside this group.
   */
  @NonNull
  public final MaterialButtonToggleGroup directionsToggle;

  @NonNull
  public final Button directionsWalk;

  @NonNull
  public final TextView tvMotion;

  private BotdlgRecalcRouteBinding(@NonNull LinearLayout rootView, @NonNull Button butRecalc,
      @NonNull Button directionsAirplane, @NonNull Button directionsBike,
      @NonNull Button directionsBikeFast, @NonNull Button directionsCar,
      @NonNull Button directionsCarFast, @NonNull MaterialButtonToggleGroup directionsToggle,
      @NonNull Button directionsWalk, @NonNull TextView tvMotion) {
    this.rootView = rootView;
    this.butRecalc = butRecalc;
    this.directionsAirplane = directionsAirplane;
    this.directionsBike = directionsBike;
    this.directionsBikeFast = directionsBikeFast;
    this.directionsCar = directionsCar;
    this.directionsCarFast = directionsCarFast;
    this.directionsToggle = directionsToggle;
    this.directionsWalk = directionsWalk;
    this.tvMotion = tvMotion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BotdlgRecalcRouteBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BotdlgRecalcRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attachToParent is true, so the parent only supplies layout params and
    // inflate returns the new root rather than the parent. The view is then added by hand, so a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.botdlg_recalc_route, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BotdlgRecalcRouteBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error message.
    int id;
    // Checks run in field order. If directions_bike and tv_motion are both absent, id still holds
    // R.id.directions_bike at the break, so only directions_bike is named.
    missingId: {
      id = R.id.but_recalc;
      Button butRecalc = rootView.findViewById(id);
      if (butRecalc == null) {
        break missingId;
      }

      id = R.id.directions_airplane;
      Button directionsAirplane = rootView.findViewById(id);
      if (directionsAirplane == null) {
        break missingId;
      }

      id = R.id.directions_bike;
      Button directionsBike = rootView.findViewById(id);
      if (directionsBike == null) {
        break missingId;
      }

      id = R.id.directions_bike_fast;
      Button directionsBikeFast = rootView.findViewById(id);
      if (directionsBikeFast == null) {
        break missingId;
      }

      id = R.id.directions_car;
      Button directionsCar = rootView.findViewById(id);
      if (directionsCar == null) {
        break missingId;
      }

      id = R.id.directions_car_fast;
      Button directionsCarFast = rootView.findViewById(id);
      if (directionsCarFast == null) {
        break missingId;
      }

      id = R.id.directions_toggle;
      MaterialButtonToggleGroup directionsToggle = rootView.findViewById(id);
      if (directionsToggle == null) {
        break missingId;
      }

      id = R.id.directions_walk;
      Button directionsWalk = rootView.findViewById(id);
      if (directionsWalk == null) {
        break missingId;
      }

      id = R.id.tv_motion;
      TextView tvMotion = rootView.findViewById(id);
      if (tvMotion == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The cast of rootView itself is unchecked, so
      // a root of another type throws ClassCastException here.
      return new BotdlgRecalcRouteBinding((LinearLayout) rootView, butRecalc, directionsAirplane,
          directionsBike, directionsBikeFast, directionsCar, directionsCarFast, directionsToggle,
          directionsWalk, tvMotion);
    }
    // Turns the numeric id held at the break into its package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers never get a binding with absent fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
