/*
 * Binds the gps_waiting layout: a Material CircularProgressIndicator and a TextView under a
 * RelativeLayout root. bind finds the two children by id, the indicator first, and throws with the
 * resource name of whichever is missing first. inflate inflates the layout and then calls bind.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class GpsWaitingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CircularProgressIndicator gpswaitProgressBar;

  @NonNull
  public final TextView gpswaitProgressBarText;

  /**
   * Holds the root itself rather than a looked-up child, so it and getRoot() return the same
   * RelativeLayout.
   */
  @NonNull
  public final RelativeLayout llGpswaitProgressBar;

  private GpsWaitingBinding(@NonNull RelativeLayout rootView,
      @NonNull CircularProgressIndicator gpswaitProgressBar,
      @NonNull TextView gpswaitProgressBarText,
      @NonNull RelativeLayout llGpswaitProgressBar) {
    this.rootView = rootView;
    this.gpswaitProgressBar = gpswaitProgressBar;
    this.gpswaitProgressBarText = gpswaitProgressBarText;
    this.llGpswaitProgressBar = llGpswaitProgressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GpsWaitingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GpsWaitingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the inflated root as the return value for bind. parent, when given,
    // only informs the layout params before the explicit attach below.
    View root = inflater.inflate(R.layout.gps_waiting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GpsWaitingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.gpswait_progressBar;
      CircularProgressIndicator gpswaitProgressBar = rootView.findViewById(id);
      if (gpswaitProgressBar == null) {
        break missingId;
      }

      id = R.id.gpswait_progressBar_text;
      TextView gpswaitProgressBarText = rootView.findViewById(id);
      if (gpswaitProgressBarText == null) {
        break missingId;
      }

      // Cast after both lookups, so a root that is not a RelativeLayout is reported as
      // ClassCastException only when the two children exist.
      RelativeLayout llGpswaitProgressBar = (RelativeLayout) rootView;

      return new GpsWaitingBinding((RelativeLayout) rootView, gpswaitProgressBar,
          gpswaitProgressBarText, llGpswaitProgressBar);
    }
    // Example: with the indicator present but the text view missing, id still holds
    // R.id.gpswait_progressBar_text, and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
