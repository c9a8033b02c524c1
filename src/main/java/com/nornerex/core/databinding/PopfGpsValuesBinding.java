/*
 * Binds the popf_gps_values layout, a LinearLayout root with six text views and one nested
 * LinearLayout. bind checks the seven ids one after another and returns a binding only when every
 * one resolves, so the public fields can be used without null checks. inflate creates the tree
 * from the layout resource and then runs the same bind. Both entry points therefore fail the same
 * way, with a NullPointerException naming the first id not found.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class PopfGpsValuesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fragmentMapalti;

  @NonNull
  public final TextView fragmentMapalti1;

  /**
   * The one child that is not a TextView; bind finds it with the LinearLayout type.
   */
  @NonNull
  public final LinearLayout fragmentMapdata1;

  @NonNull
  public final TextView fragmentMapspeed;

  @NonNull
  public final TextView fragmentMapspeed1;

  @NonNull
  public final TextView fragmentMaptime;

  @NonNull
  public final TextView tvPlacemark;

  /**
   * Argument order must follow the call at the end of bind. All but one are TextView, so the
   * compiler would not catch a reordering among them.
   */
  private PopfGpsValuesBinding(@NonNull LinearLayout rootView, @NonNull TextView fragmentMapalti,
      @NonNull TextView fragmentMapalti1, @NonNull LinearLayout fragmentMapdata1,
      @NonNull TextView fragmentMapspeed, @NonNull TextView fragmentMapspeed1,
      @NonNull TextView fragmentMaptime, @NonNull TextView tvPlacemark) {
    this.rootView = rootView;
    this.fragmentMapalti = fragmentMapalti;
    this.fragmentMapalti1 = fragmentMapalti1;
    this.fragmentMapdata1 = fragmentMapdata1;
    this.fragmentMapspeed = fragmentMapspeed;
    this.fragmentMapspeed1 = fragmentMapspeed1;
    this.fragmentMaptime = fragmentMaptime;
    this.tvPlacemark = tvPlacemark;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopfGpsValuesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so no layout params come from a container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopfGpsValuesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the layout root rather than the parent. addView
    // attaches afterwards when asked, and needs a non-null parent.
    View root = inflater.inflate(R.layout.popf_gps_values, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopfGpsValuesBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    missingId: {
      id = R.id.fragment_mapalti;
      TextView fragmentMapalti = rootView.findViewById(id);
      if (fragmentMapalti == null) {
        break missingId;
      }

      // This id is separate from fragment_mapalti, and each of the two alti and two speed views
      // must exist on its own.
      id = R.id.fragment_mapalti1;
      TextView fragmentMapalti1 = rootView.findViewById(id);
      if (fragmentMapalti1 == null) {
        break missingId;
      }

      // If a view with this id exists but is not a LinearLayout, the assignment throws
      // ClassCastException instead of a missing-id error.
      id = R.id.fragment_mapdata1;
      LinearLayout fragmentMapdata1 = rootView.findViewById(id);
      if (fragmentMapdata1 == null) {
        break missingId;
      }

      id = R.id.fragment_mapspeed;
      TextView fragmentMapspeed = rootView.findViewById(id);
      if (fragmentMapspeed == null) {
        break missingId;
      }

      id = R.id.fragment_mapspeed1;
      TextView fragmentMapspeed1 = rootView.findViewById(id);
      if (fragmentMapspeed1 == null) {
        break missingId;
      }

      id = R.id.fragment_maptime;
      TextView fragmentMaptime = rootView.findViewById(id);
      if (fragmentMaptime == null) {
        break missingId;
      }

      id = R.id.tv_placemark;
      TextView tvPlacemark = rootView.findViewById(id);
      if (tvPlacemark == null) {
        break missingId;
      }

      // Also throws ClassCastException if the root is not a LinearLayout.
      return new PopfGpsValuesBinding((LinearLayout) rootView, fragmentMapalti, fragmentMapalti1,
          fragmentMapdata1, fragmentMapspeed, fragmentMapspeed1, fragmentMaptime, tvPlacemark);
    }
    // With fragment_maptime and tv_placemark both missing, the check order stops at
    // fragment_maptime and that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
