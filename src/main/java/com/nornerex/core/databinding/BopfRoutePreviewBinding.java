/*
 * Binds the bopf_route_preview layout: an ImageView and a TextView inside a LinearLayout root.
 * Callers use one of the two inflate overloads or bind an existing view, and every path ends in
 * bind. bind looks up preview_routeimage and then preview_routename, and either returns the
 * binding or throws naming the absent id.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class BopfRoutePreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView previewRouteimage;

  @NonNull
  public final TextView previewRoutename;

  private BopfRoutePreviewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView previewRouteimage, @NonNull TextView previewRoutename) {
    this.rootView = rootView;
    this.previewRouteimage = previewRouteimage;
    this.previewRoutename = previewRoutename;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BopfRoutePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root gets no parent layout parameters and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BopfRoutePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bopf_route_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BopfRoutePreviewBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id for the error message.
    int id;
    // If both views are missing, only preview_routeimage is reported, because its check comes
    // first and breaks before the second lookup runs.
    missingId: {
      id = R.id.preview_routeimage;
      ImageView previewRouteimage = rootView.findViewById(id);
      if (previewRouteimage == null) {
        break missingId;
      }

      id = R.id.preview_routename;
      TextView previewRoutename = rootView.findViewById(id);
      if (previewRoutename == null) {
        break missingId;
      }

      return new BopfRoutePreviewBinding((LinearLayout) rootView, previewRouteimage,
          previewRoutename);
    }
    // Every path to this line sets id to one of the two R.id constants above before breaking, so
    // the name lookup always receives a resource id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
