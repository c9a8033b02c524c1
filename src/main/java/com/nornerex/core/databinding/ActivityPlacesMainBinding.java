/*
 * Binds the views of the activity_places_main layout to typed fields, so callers reach them
 * without doing their own lookups. Callers either inflate the layout here or pass an already
 * inflated root to bind. Both paths end in bind, which checks that all eight child views exist
 * before it builds the instance. The root is kept private and exposed through getRoot as a
 * CoordinatorLayout. The children are public final fields set once in the constructor. A layout
 * missing any required id makes bind throw instead of returning a partly filled object.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.google.android.material.tabs.TabLayout;

public final class ActivityPlacesMainBinding implements ViewBinding {
  /**
   * Holds the layout's top view. Because bind casts the passed root to CoordinatorLayout, a layout
   * whose top element is another type fails there with ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton butExit;

  @NonNull
  public final FrameLayout fragmentCitiesContainer;

  @NonNull
  public final FrameLayout fragmentPlacemarksContainer;

  @NonNull
  public final FrameLayout fragmentPoisContainer;

  @NonNull
  public final LinearLayout llProgress;

  @NonNull
  public final ProgressBar progressWork;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView textWork;

  /**
   * Private, so every instance comes from bind, which has already checked that no argument is
   * null.
   */
  private ActivityPlacesMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton butExit, @NonNull FrameLayout fragmentCitiesContainer,
      @NonNull FrameLayout fragmentPlacemarksContainer,
      @NonNull FrameLayout fragmentPoisContainer, @NonNull LinearLayout llProgress,
      @NonNull ProgressBar progressWork, @NonNull TabLayout tabLayout,
      @NonNull TextView textWork) {
    this.rootView = rootView;
    this.butExit = butExit;
    this.fragmentCitiesContainer = fragmentCitiesContainer;
    this.fragmentPlacemarksContainer = fragmentPlacemarksContainer;
    this.fragmentPoisContainer = fragmentPoisContainer;
    this.llProgress = llProgress;
    this.progressWork = progressWork;
    this.tabLayout = tabLayout;
    this.textWork = textWork;
  }

  /**
   * Overrides ViewBinding's View return type with CoordinatorLayout, so callers get the root
   * already typed without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlacesMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlacesMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToParent false, so parent only supplies layout
    // parameters. Attaching is done afterwards by addView, which means parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_places_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlacesMainBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id for the error message.
    int id;
    // Lookups run in field order, so when several views are missing, the first in this order is
    // reported. For example, if only fragment_pois_container and text_work are absent, the first
    // three lookups succeed and id holds R.id.fragment_pois_container at the break.
    missingId: {
      id = R.id.but_exit;
      ImageButton butExit = rootView.findViewById(id);
      if (butExit == null) {
        break missingId;
      }

      id = R.id.fragment_cities_container;
      FrameLayout fragmentCitiesContainer = rootView.findViewById(id);
      if (fragmentCitiesContainer == null) {
        break missingId;
      }

      id = R.id.fragment_placemarks_container;
      FrameLayout fragmentPlacemarksContainer = rootView.findViewById(id);
      if (fragmentPlacemarksContainer == null) {
        break missingId;
      }

      id = R.id.fragment_pois_container;
      FrameLayout fragmentPoisContainer = rootView.findViewById(id);
      if (fragmentPoisContainer == null) {
        break missingId;
      }

      id = R.id.ll_progress;
      LinearLayout llProgress = rootView.findViewById(id);
      if (llProgress == null) {
        break missingId;
      }

      id = R.id.progress_work;
      ProgressBar progressWork = rootView.findViewById(id);
      if (progressWork == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.text_work;
      TextView textWork = rootView.findViewById(id);
      if (textWork == null) {
        break missingId;
      }

      return new ActivityPlacesMainBinding((CoordinatorLayout) rootView, butExit,
          fragmentCitiesContainer, fragmentPlacemarksContainer, fragmentPoisContainer, llProgress,
          progressWork, tabLayout, textWork);
    }
    // getResourceName gives the full package:type/entry name, so the message names the missing
    // view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
