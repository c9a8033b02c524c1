/*
 * Binds the list_poicats layout, whose LinearLayout root must contain a list view and a title text
 * view. inflate creates the tree, using the parent for layout params only, and then delegates to
 * bind. bind checks both ids in order and either returns a binding with all fields set or throws
 * naming the first absent id.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class ListPoicatsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView listPoicats;

  @NonNull
  public final TextView poicatsTitle;

  /**
   * Reached only from bind, after both views were found.
   */
  private ListPoicatsBinding(@NonNull LinearLayout rootView, @NonNull ListView listPoicats,
      @NonNull TextView poicatsTitle) {
    this.rootView = rootView;
    this.listPoicats = listPoicats;
    this.poicatsTitle = poicatsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListPoicatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListPoicatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView so that inflate returns the layout root, which bind needs;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.list_poicats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListPoicatsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    missingId: {
      // The list is checked before the title, so when both are absent the error reports
      // list_poicats.
      id = R.id.list_poicats;
      ListView listPoicats = rootView.findViewById(id);
      if (listPoicats == null) {
        break missingId;
      }

      id = R.id.poicats_title;
      TextView poicatsTitle = rootView.findViewById(id);
      if (poicatsTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout makes this cast throw ClassCastException rather than the
      // NullPointerException below.
      return new ListPoicatsBinding((LinearLayout) rootView, listPoicats, poicatsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
