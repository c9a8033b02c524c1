/*
 * Binds the poiselection_dialog_item layout: a CheckableLinearLayout root with four text views.
 * bind checks poi_alti, poi_dist, poi_latlon and poi_name in that order and builds the binding
 * only after all four are found. Otherwise it throws NullPointerException carrying the resource
 * name of the first one absent. Both inflate overloads finish in bind.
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

public final class PoiselectionDialogItemBinding implements ViewBinding {
  @NonNull
  private final CheckableLinearLayout rootView;

  @NonNull
  public final TextView poiAlti;

  @NonNull
  public final TextView poiDist;

  @NonNull
  public final TextView poiLatlon;

  @NonNull
  public final TextView poiName;

  /**
   * Callable only from bind, so all four text views are non-null.
   */
  private PoiselectionDialogItemBinding(@NonNull CheckableLinearLayout rootView,
      @NonNull TextView poiAlti, @NonNull TextView poiDist, @NonNull TextView poiLatlon,
      @NonNull TextView poiName) {
    this.rootView = rootView;
    this.poiAlti = poiAlti;
    this.poiDist = poiDist;
    this.poiLatlon = poiLatlon;
    this.poiName = poiName;
  }

  @Override
  @NonNull
  public CheckableLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PoiselectionDialogItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PoiselectionDialogItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by addView rather than by the inflater, so the root handed to bind is the
    // item itself; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.poiselection_dialog_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PoiselectionDialogItemBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    missingId: {
      // The check order decides the reported id: with poi_dist and poi_name both absent, the
      // message names poi_dist.
      id = R.id.poi_alti;
      TextView poiAlti = rootView.findViewById(id);
      if (poiAlti == null) {
        break missingId;
      }

      id = R.id.poi_dist;
      TextView poiDist = rootView.findViewById(id);
      if (poiDist == null) {
        break missingId;
      }

      id = R.id.poi_latlon;
      TextView poiLatlon = rootView.findViewById(id);
      if (poiLatlon == null) {
        break missingId;
      }

      id = R.id.poi_name;
      TextView poiName = rootView.findViewById(id);
      if (poiName == null) {
        break missingId;
      }

      // The cast needs the root to be a CheckableLinearLayout; otherwise it throws
      // ClassCastException.
      return new PoiselectionDialogItemBinding((CheckableLinearLayout) rootView, poiAlti, poiDist,
          poiLatlon, poiName);
    }
    // Builds the message from the id left by the failed check.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
