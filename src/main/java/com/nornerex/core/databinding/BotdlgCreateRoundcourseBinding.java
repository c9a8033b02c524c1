/*
 * Binds the botdlg_create_roundcourse layout, exposing thirteen child views under a LinearLayout
 * root: a create button, a spinner, a DirectionView, six direction buttons, a
 * MaterialButtonToggleGroup, a seek bar and two text views. Callers inflate here or pass an
 * existing root to bind. bind resolves each id in field order and only then calls the private
 * constructor, so a returned binding has every field non-null. The toggle group and the six
 * buttons are separate fields, each found directly from the root rather than through the group. A
 * layout missing any of the ids makes bind throw a NullPointerException naming the first one in
 * lookup order.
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
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.nornerex.core.views.DirectionView;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class BotdlgCreateRoundcourseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button butCreateRoundcourse;

  @NonNull
  public final AppCompatSpinner cardinalSpinner;

  /**
   * The layout element with the compass_view id must be a DirectionView or a subclass, or the
   * typed assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final DirectionView compassView;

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

  @NonNull
  public final MaterialButtonToggleGroup directionsToggle;

  @NonNull
  public final Button directionsWalk;

  @NonNull
  public final AppCompatSeekBar seekbarDistance;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvMotion;

  /**
   * Takes fourteen parameters in the same order as the fields, and bind is its only caller. Adding
   * a view therefore means changing the field, this signature, the lookup and the return together.
   */
  private BotdlgCreateRoundcourseBinding(@NonNull LinearLayout rootView,
      @NonNull Button butCreateRoundcourse, @NonNull AppCompatSpinner cardinalSpinner,
      @NonNull DirectionView compassView, @NonNull Button directionsAirplane,
      @NonNull Button directionsBike, @NonNull Button directionsBikeFast,
      @NonNull Button directionsCar, @NonNull Button directionsCarFast,
      @NonNull MaterialButtonToggleGroup directionsToggle, @NonNull Button directionsWalk,
      @NonNull AppCompatSeekBar seekbarDistance, @NonNull TextView tvDistance,
      @NonNull TextView tvMotion) {
    this.rootView = rootView;
    this.butCreateRoundcourse = butCreateRoundcourse;
    this.cardinalSpinner = cardinalSpinner;
    this.compassView = compassView;
    this.directionsAirplane = directionsAirplane;
    this.directionsBike = directionsBike;
    this.directionsBikeFast = directionsBikeFast;
    this.directionsCar = directionsCar;
    this.directionsCarFast = directionsCarFast;
    this.directionsToggle = directionsToggle;
    this.directionsWalk = directionsWalk;
    this.seekbarDistance = seekbarDistance;
    this.tvDistance = tvDistance;
    this.tvMotion = tvMotion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BotdlgCreateRoundcourseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BotdlgCreateRoundcourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToParent false so the parent only lends layout parameters.
    // A true flag then relies on parent being non-null for addView.
    View root = inflater.inflate(R.layout.botdlg_create_roundcourse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BotdlgCreateRoundcourseBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id for the error message.
    int id;
    // Each direction button is found by its own id from the root, so a button missing from the
    // layout is reported by its id even when the toggle group is present. For example, a layout
    // without directions_car_fast passes the first seven lookups, and at the break id equals
    // R.id.directions_car_fast.
    missingId: {
      id = R.id.but_create_roundcourse;
      Button butCreateRoundcourse = rootView.findViewById(id);
      if (butCreateRoundcourse == null) {
        break missingId;
      }

      id = R.id.cardinal_spinner;
      AppCompatSpinner cardinalSpinner = rootView.findViewById(id);
      if (cardinalSpinner == null) {
        break missingId;
      }

      id = R.id.compass_view;
      DirectionView compassView = rootView.findViewById(id);
      if (compassView == null) {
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

      // The group is looked up after five of the six direction buttons and before directions_walk.
      // In a layout missing both the group and directions_walk, the group is the one reported.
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

      id = R.id.seekbar_distance;
      // The element with this id must be an AppCompatSeekBar or a subclass for the typed
      // assignment to succeed.
      AppCompatSeekBar seekbarDistance = rootView.findViewById(id);
      if (seekbarDistance == null) {
        break missingId;
      }

      id = R.id.tv_distance;
      TextView tvDistance = rootView.findViewById(id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tv_motion;
      TextView tvMotion = rootView.findViewById(id);
      if (tvMotion == null) {
        break missingId;
      }

      // Argument order must match the constructor exactly. Several adjacent parameters share the
      // Button type, so a swap would still compile and silently bind the wrong button to a field.
      return new BotdlgCreateRoundcourseBinding((LinearLayout) rootView, butCreateRoundcourse,
          cardinalSpinner, compassView, directionsAirplane, directionsBike, directionsBikeFast,
          directionsCar, directionsCarFast, directionsToggle, directionsWalk, seekbarDistance,
          tvDistance, tvMotion);
    }
    // id still holds the constant set just before the failing lookup, so the name in the message
    // is the one view that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
