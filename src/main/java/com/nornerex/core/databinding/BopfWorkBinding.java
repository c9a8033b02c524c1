/*
 * Binds the bopf_work layout, a LinearLayout root holding a ProgressBar and a TextView. inflate
 * builds the tree and passes it to bind. bind resolves progress_work and then text_work before
 * constructing the binding, or throws naming the first id not found.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class BopfWorkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * ActivityPlacesMainBinding uses the same ids for its progress views. Each bind searches only
   * the root it is given, though, so the two bindings' lookups stay within their own trees.
   */
  @NonNull
  public final ProgressBar progressWork;

  @NonNull
  public final TextView textWork;

  private BopfWorkBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar progressWork,
      @NonNull TextView textWork) {
    this.rootView = rootView;
    this.progressWork = progressWork;
    this.textWork = textWork;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BopfWorkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BopfWorkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so the parent's layout parameters apply. addView
    // below attaches only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.bopf_work, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BopfWorkBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.progress_work;
      ProgressBar progressWork = rootView.findViewById(id);
      if (progressWork == null) {
        break missingId;
      }

      id = R.id.text_work;
      TextView textWork = rootView.findViewById(id);
      if (textWork == null) {
        break missingId;
      }

      return new BopfWorkBinding((LinearLayout) rootView, progressWork, textWork);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
