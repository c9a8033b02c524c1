/*
 * Binds the fragment_wrapper layout, whose FrameLayout root is its only bound view; inflate
 * inflates the layout and passes the root to bind, which needs no id lookups.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class FragmentWrapperBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentWrapper;

  private FragmentWrapperBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout fragmentWrapper) {
    this.rootView = rootView;
    this.fragmentWrapper = fragmentWrapper;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWrapperBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWrapperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_wrapper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWrapperBinding bind(@NonNull View rootView) {
    // With no lookup to fail, a null root is the one error case here, and it is reported with the
    // argument name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // This is the root itself, so fragmentWrapper and getRoot() return the same FrameLayout; a
    // root of any other type fails this cast.
    FrameLayout fragmentWrapper = (FrameLayout) rootView;

    return new FragmentWrapperBinding((FrameLayout) rootView, fragmentWrapper);
  }
}
