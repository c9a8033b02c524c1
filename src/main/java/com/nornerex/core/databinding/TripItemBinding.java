/*
 * Gives typed access to one trip row from the trip_item layout, whose root is a
 * CheckableLinearLayout, so the row view itself is the checkable element. inflate builds the tree,
 * optionally adds it to a parent, and then calls bind. bind finds the five text views for track
 * name, description, average velocity, distance and time. It throws a NullPointerException naming
 * the first one it cannot find.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.nornerex.core.views.CheckableLinearLayout;

public final class TripItemBinding implements ViewBinding {
  @NonNull
  private final CheckableLinearLayout rootView;

  @NonNull
  public final TextView avgvelo;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView trackname;

  @NonNull
  public final TextView traveledDistance;

  @NonNull
  public final TextView traveledTime;

  private TripItemBinding(@NonNull CheckableLinearLayout rootView, @NonNull TextView avgvelo,
      @NonNull TextView description, @NonNull TextView trackname,
      @NonNull TextView traveledDistance, @NonNull TextView traveledTime) {
    this.rootView = rootView;
    this.avgvelo = avgvelo;
    this.description = description;
    this.trackname = trackname;
    this.traveledDistance = traveledDistance;
    this.traveledTime = traveledTime;
  }

  @Override
  @NonNull
  public CheckableLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TripItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TripItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, and the parent gives layout params only. If attachToParent is
    // true and parent is null, the call fails in addView.
    View root = inflater.inflate(R.layout.trip_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TripItemBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first missing one breaks out to report its ID.
    int id;
    // Every view is found before the constructor runs, so a failed bind leaves no partly filled
    // binding behind.
    missingId: {
      id = R.id.avgvelo;
      TextView avgvelo = rootView.findViewById(id);
      if (avgvelo == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.trackname;
      TextView trackname = rootView.findViewById(id);
      if (trackname == null) {
        break missingId;
      }

      id = R.id.traveledDistance;
      TextView traveledDistance = rootView.findViewById(id);
      if (traveledDistance == null) {
        break missingId;
      }

      id = R.id.traveledTime;
      TextView traveledTime = rootView.findViewById(id);
      if (traveledTime == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so any root type other than CheckableLinearLayout
      // raises ClassCastException here.
      return new TripItemBinding((CheckableLinearLayout) rootView, avgvelo, description, trackname,
          traveledDistance, traveledTime);
    }
    // getResourceName turns the failed id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
