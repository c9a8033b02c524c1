/*
 * Binds the citylist_item layout, whose root is a CheckableLinearLayout, to its city_check text
 * and to two text views with the platform ids android.R.id.text1 and text2. bind looks up all
 * three under the root and builds the holder only if every lookup succeeds.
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

public final class CitylistItemBinding implements ViewBinding {
  /**
   * Typed as CheckableLinearLayout, so getRoot() gives callers that type without a cast.
   */
  @NonNull
  private final CheckableLinearLayout rootView;

  @NonNull
  public final TextView cityCheck;

  @NonNull
  public final TextView text1;

  @NonNull
  public final TextView text2;

  private CitylistItemBinding(@NonNull CheckableLinearLayout rootView,
      @NonNull TextView cityCheck, @NonNull TextView text1, @NonNull TextView text2) {
    this.rootView = rootView;
    this.cityCheck = cityCheck;
    this.text1 = text1;
    this.text2 = text2;
  }

  @Override
  @NonNull
  public CheckableLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CitylistItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CitylistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.citylist_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CitylistItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error message.
    int id;
    missingId: {
      id = R.id.city_check;
      TextView cityCheck = rootView.findViewById(id);
      if (cityCheck == null) {
        break missingId;
      }

      // Uses the framework id rather than one from the app's R, so the layout must declare
      // @android:id/text1 for this lookup to succeed.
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

      // Casting rootView fails with ClassCastException if the item root is a plain LinearLayout or
      // any other type.
      return new CitylistItemBinding((CheckableLinearLayout) rootView, cityCheck, text1, text2);
    }
    // For the platform ids the resource name comes from the android package, for example
    // android:id/text2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
