/*
 * Binds the botdlg_poi_menu layout, exposing a name text, six buttons and the LinearLayout root.
 * Unlike the other bindings here, llButtons is not found by id: bind takes the root itself. As a
 * result, llButtons and getRoot return the same object, and that entry can never cause a throw.
 * Every other child is resolved in field order, and the first id not found ends bind with a
 * NullPointerException naming it.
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

public final class BotdlgPoiMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button createRoundcourse;

  /**
   * Refers to the same object as rootView. Layout or visibility changes made through either
   * reference act on the whole root, including the name text and every button.
   */
  @NonNull
  public final LinearLayout llButtons;

  @NonNull
  public final Button placemarkAdd;

  @NonNull
  public final TextView placemarkName;

  @NonNull
  public final Button placemarkRemove;

  @NonNull
  public final Button placemarkRouteAddStop;

  @NonNull
  public final Button placemarkRouteStart;

  @NonNull
  public final Button placemarkRouteStop;

  /**
   * Private; only bind calls it, passing the root twice, once as rootView and once as llButtons.
   */
  private BotdlgPoiMenuBinding(@NonNull LinearLayout rootView, @NonNull Button createRoundcourse,
      @NonNull LinearLayout llButtons, @NonNull Button placemarkAdd,
      @NonNull TextView placemarkName, @NonNull Button placemarkRemove,
      @NonNull Button placemarkRouteAddStop, @NonNull Button placemarkRouteStart,
      @NonNull Button placemarkRouteStop) {
    this.rootView = rootView;
    this.createRoundcourse = createRoundcourse;
    this.llButtons = llButtons;
    this.placemarkAdd = placemarkAdd;
    this.placemarkName = placemarkName;
    this.placemarkRemove = placemarkRemove;
    this.placemarkRouteAddStop = placemarkRouteAddStop;
    this.placemarkRouteStart = placemarkRouteStart;
    this.placemarkRouteStop = placemarkRouteStop;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BotdlgPoiMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BotdlgPoiMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching so the parent's layout parameters apply. addView
    // then attaches it only when asked and needs a non-null parent.
    View root = inflater.inflate(R.layout.botdlg_poi_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BotdlgPoiMenuBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id for the error message.
    int id;
    // create_roundcourse is checked before llButtons is taken, so a layout missing that button
    // throws the NullPointerException before the root cast on the next step runs.
    missingId: {
      id = R.id.create_roundcourse;
      Button createRoundcourse = rootView.findViewById(id);
      if (createRoundcourse == null) {
        break missingId;
      }

      // The button row is the root layout itself.
      LinearLayout llButtons = (LinearLayout) rootView;

      id = R.id.placemark_add;
      Button placemarkAdd = rootView.findViewById(id);
      if (placemarkAdd == null) {
        break missingId;
      }

      id = R.id.placemark_name;
      TextView placemarkName = rootView.findViewById(id);
      if (placemarkName == null) {
        break missingId;
      }

      id = R.id.placemark_remove;
      Button placemarkRemove = rootView.findViewById(id);
      if (placemarkRemove == null) {
        break missingId;
      }

      id = R.id.placemark_route_add_stop;
      Button placemarkRouteAddStop = rootView.findViewById(id);
      if (placemarkRouteAddStop == null) {
        break missingId;
      }

      id = R.id.placemark_route_start;
      Button placemarkRouteStart = rootView.findViewById(id);
      if (placemarkRouteStart == null) {
        break missingId;
      }

      id = R.id.placemark_route_stop;
      Button placemarkRouteStop = rootView.findViewById(id);
      if (placemarkRouteStop == null) {
        break missingId;
      }

      // The root is cast a second time here. Either both casts succeed or the first has already
      // thrown, so rootView and llButtons always hold the same LinearLayout.
      return new BotdlgPoiMenuBinding((LinearLayout) rootView, createRoundcourse, llButtons,
          placemarkAdd, placemarkName, placemarkRemove, placemarkRouteAddStop, placemarkRouteStart,
          placemarkRouteStop);
    }
    // id names only ids that were looked up. llButtons sets no id, so it can never appear in this
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
