/*
 * Maps the activity_routes_main layout onto an exit button, three frame containers and a tab
 * layout. inflate feeds bind, and bind looks up each child by id before it calls the private
 * constructor. The CoordinatorLayout root stays private behind getRoot, while the five children
 * are public final and never reassigned. Any absent id ends bind with a NullPointerException
 * naming that id.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.google.android.material.tabs.TabLayout;

public final class ActivityRoutesMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton butExit;

  @NonNull
  public final FrameLayout fragmentAllroutesContainer;

  @NonNull
  public final FrameLayout fragmentPreviewsContainer;

  @NonNull
  public final FrameLayout fragmentTracksContainer;

  @NonNull
  public final TabLayout tabLayout;

  private ActivityRoutesMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton butExit, @NonNull FrameLayout fragmentAllroutesContainer,
      @NonNull FrameLayout fragmentPreviewsContainer,
      @NonNull FrameLayout fragmentTracksContainer, @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.butExit = butExit;
    this.fragmentAllroutesContainer = fragmentAllroutesContainer;
    this.fragmentPreviewsContainer = fragmentPreviewsContainer;
    this.fragmentTracksContainer = fragmentTracksContainer;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRoutesMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root gets no layout parameters from a container, and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRoutesMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater apply the parent's layout parameters to the root
    // without adding it. The addView below does the attaching, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_routes_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRoutesMainBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id for the error message.
    int id;
    // Only a pass through all five lookups without a null reaches the return. Every break skips it
    // and falls through to the throw after the block.
    missingId: {
      id = R.id.but_exit;
      ImageButton butExit = rootView.findViewById(id);
      if (butExit == null) {
        break missingId;
      }

      id = R.id.fragment_allroutes_container;
      FrameLayout fragmentAllroutesContainer = rootView.findViewById(id);
      if (fragmentAllroutesContainer == null) {
        break missingId;
      }

      id = R.id.fragment_previews_container;
      FrameLayout fragmentPreviewsContainer = rootView.findViewById(id);
      if (fragmentPreviewsContainer == null) {
        break missingId;
      }

      id = R.id.fragment_tracks_container;
      FrameLayout fragmentTracksContainer = rootView.findViewById(id);
      if (fragmentTracksContainer == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }

      // Because of this cast, a root that is not a CoordinatorLayout fails with ClassCastException
      // even when all children are found.
      return new ActivityRoutesMainBinding((CoordinatorLayout) rootView, butExit,
          fragmentAllroutesContainer, fragmentPreviewsContainer, fragmentTracksContainer, tabLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
