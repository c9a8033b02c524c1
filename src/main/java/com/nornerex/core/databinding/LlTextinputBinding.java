/*
 * Binds the ll_textinput layout: a LinearLayout root holding one TextInputEditText with id tv.
 * Both inflate overloads end in bind, which either returns a binding whose tv field is set or
 * throws NullPointerException carrying the resource name of the missing id.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.google.android.material.textfield.TextInputEditText;

public final class LlTextinputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText tv;

  /**
   * Only bind calls this, so tv is never null here.
   */
  private LlTextinputBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText tv) {
    this.rootView = rootView;
    this.tv = tv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LlTextinputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LlTextinputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the parent still shapes layout params but the view is not added.
    // Adding happens separately so that bind sees the inflated root and not the parent.
    View root = inflater.inflate(R.layout.ll_textinput, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LlTextinputBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    missingId: {
      id = R.id.tv;
      TextInputEditText tv = rootView.findViewById(id);
      if (tv == null) {
        break missingId;
      }

      return new LlTextinputBinding((LinearLayout) rootView, tv);
    }
    // The only id that can fail is tv, so the message always names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
