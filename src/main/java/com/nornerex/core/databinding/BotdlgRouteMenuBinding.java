/*
 * Gives typed access to the botdlg_route_menu layout: six menu buttons, the route_follow and
 * routename texts, and llButtons. inflate builds the tree and passes it to bind, which finds eight
 * views by id and throws if any is absent. Unlike the other fields, llButtons is not looked up by
 * id but is the root itself, so llButtons and getRoot() return the same LinearLayout.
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

public final class BotdlgRouteMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, so changes made through either reference affect one view.
   */
  @NonNull
  public final LinearLayout llButtons;

  @NonNull
  public final Button menuElevationChart;

  @NonNull
  public final Button menuGradient;

  @NonNull
  public final Button menuRecalc;

  @NonNull
  public final Button menuRemove;

  @NonNull
  public final Button menuReverse;

  @NonNull
  public final Button menuSave;

  @NonNull
  public final TextView routeFollow;

  @NonNull
  public final TextView routename;

  private BotdlgRouteMenuBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llButtons,
      @NonNull Button menuElevationChart, @NonNull Button menuGradient, @NonNull Button menuRecalc,
      @NonNull Button menuRemove, @NonNull Button menuReverse, @NonNull Button menuSave,
      @NonNull TextView routeFollow, @NonNull TextView routename) {
    this.rootView = rootView;
    this.llButtons = llButtons;
    this.menuElevationChart = menuElevationChart;
    this.menuGradient = menuGradient;
    this.menuRecalc = menuRecalc;
    this.menuRemove = menuRemove;
    this.menuReverse = menuReverse;
    this.menuSave = menuSave;
    this.routeFollow = routeFollow;
    this.routename = routename;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BotdlgRouteMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the caller must place getRoot() in a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BotdlgRouteMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and adds by hand so the returned root is the inflated view,
    // not the parent. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.botdlg_route_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BotdlgRouteMenuBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error message.
    int id;
    missingId: {
      // The root is taken as llButtons before any lookup, so a root that is not a LinearLayout
      // fails here with ClassCastException before any missing id can be reported.
      LinearLayout llButtons = (LinearLayout) rootView;

      // If menu_gradient is absent, the block breaks with id set to R.id.menu_gradient, and later
      // lookups such as menu_save are never tried.
      id = R.id.menu_elevation_chart;
      Button menuElevationChart = rootView.findViewById(id);
      if (menuElevationChart == null) {
        break missingId;
      }

      id = R.id.menu_gradient;
      Button menuGradient = rootView.findViewById(id);
      if (menuGradient == null) {
        break missingId;
      }

      id = R.id.menu_recalc;
      Button menuRecalc = rootView.findViewById(id);
      if (menuRecalc == null) {
        break missingId;
      }

      id = R.id.menu_remove;
      Button menuRemove = rootView.findViewById(id);
      if (menuRemove == null) {
        break missingId;
      }

      id = R.id.menu_reverse;
      Button menuReverse = rootView.findViewById(id);
      if (menuReverse == null) {
        break missingId;
      }

      id = R.id.menu_save;
      Button menuSave = rootView.findViewById(id);
      if (menuSave == null) {
        break missingId;
      }

      id = R.id.route_follow;
      TextView routeFollow = rootView.findViewById(id);
      if (routeFollow == null) {
        break missingId;
      }

      id = R.id.routename;
      TextView routename = rootView.findViewById(id);
      if (routename == null) {
        break missingId;
      }

      // rootView is cast again here; it is the same object already held as llButtons.
      return new BotdlgRouteMenuBinding((LinearLayout) rootView, llButtons, menuElevationChart,
          menuGradient, menuRecalc, menuRemove, menuReverse, menuSave, routeFollow, routename);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first absent id in lookup order is reported, even when several are missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
