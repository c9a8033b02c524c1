/*
 * Wraps the botdlg_vehicles layout, whose only exposed view is its root LinearLayout, available
 * both as getRoot() and as llBotdlgVehicles. bind does no id lookups; it only checks for null and
 * casts.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class BotdlgVehiclesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llBotdlgVehicles;

  private BotdlgVehiclesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llBotdlgVehicles) {
    this.rootView = rootView;
    this.llBotdlgVehicles = llBotdlgVehicles;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BotdlgVehiclesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BotdlgVehiclesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.botdlg_vehicles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BotdlgVehiclesBinding bind(@NonNull View rootView) {
    // No findViewById call runs here that would otherwise fail on a null root, so the check is
    // explicit and the message names the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here.
    LinearLayout llBotdlgVehicles = (LinearLayout) rootView;

    return new BotdlgVehiclesBinding((LinearLayout) rootView, llBotdlgVehicles);
  }
}
