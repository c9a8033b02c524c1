/*
 * Binds the bottom_dlg_routegradient layout, a FrameLayout root holding one required TextView,
 * tv_gradient. inflate builds the tree, and bind looks up that single id, returning the holder or
 * throwing when the id is absent.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class BottomDlgRoutegradientBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView tvGradient;

  private BottomDlgRoutegradientBinding(@NonNull FrameLayout rootView,
      @NonNull TextView tvGradient) {
    this.rootView = rootView;
    this.tvGradient = tvGradient;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDlgRoutegradientBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDlgRoutegradientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only supplies layout params here. The view is attached by addView below,
    // so the returned binding wraps the inflated root.
    View root = inflater.inflate(R.layout.bottom_dlg_routegradient, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDlgRoutegradientBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error message.
    int id;
    // With one lookup, tv_gradient is the only id a failure can report.
    missingId: {
      id = R.id.tv_gradient;
      TextView tvGradient = rootView.findViewById(id);
      if (tvGradient == null) {
        break missingId;
      }

      // The root must be a FrameLayout; a tv_gradient found inside a root of another type still
      // ends in ClassCastException.
      return new BottomDlgRoutegradientBinding((FrameLayout) rootView, tvGradient);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
