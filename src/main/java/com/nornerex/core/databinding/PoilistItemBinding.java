/*
 * Binds the poilist_item layout, whose root is a CheckableLinearLayout holding three text views.
 * bind looks up one app id and two platform ids, android.R.id.text1 and text2, so the layout must
 * use those platform ids for the two text views. Because inflate runs through bind, every field is
 * non-null on any returned binding.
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

public final class PoilistItemBinding implements ViewBinding {
  @NonNull
  private final CheckableLinearLayout rootView;

  @NonNull
  public final TextView placemarkCheck;

  @NonNull
  public final TextView text1;

  @NonNull
  public final TextView text2;

  private PoilistItemBinding(@NonNull CheckableLinearLayout rootView,
      @NonNull TextView placemarkCheck, @NonNull TextView text1, @NonNull TextView text2) {
    this.rootView = rootView;
    this.placemarkCheck = placemarkCheck;
    this.text1 = text1;
    this.text2 = text2;
  }

  /**
   * Narrows the ViewBinding root type to CheckableLinearLayout so callers need no cast.
   */
  @Override
  @NonNull
  public CheckableLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PoilistItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PoilistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater itself never attaches the view, so the returned view is the item root that bind
    // expects.
    View root = inflater.inflate(R.layout.poilist_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PoilistItemBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    missingId: {
      id = R.id.placemark_check;
      TextView placemarkCheck = rootView.findViewById(id);
      if (placemarkCheck == null) {
        break missingId;
      }

      // Platform id, resolved from the android package rather than com.nornerex.core.R.
      id = android.R.id.text1;
      TextView text1 = rootView.findViewById(id);
      if (text1 == null) {
        break missingId;
      }

      id = android.R.id.text2;
      TextView text2 = rootView.findViewById(id);
      if (text2 == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is some other view type, even when all three
      // children exist.
      return new PoilistItemBinding((CheckableLinearLayout) rootView, placemarkCheck, text1, text2);
    }
    // getResourceName also resolves platform ids, so a missing text1 yields a name in the android
    // package.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
