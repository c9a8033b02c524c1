/*
 * Binds the dlg_fragment_add_poi layout: a poi_name EditText, a cat_list ListView, an ll_toolbar
 * row and two TextViews, but_done and but_exit. Either inflate overload builds the tree and calls
 * bind. bind looks up the five ids in field order and throws a NullPointerException naming the
 * first absent one instead of returning a partial binding.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class DlgFragmentAddPoiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed TextView, so any TextView subclass with id but_done satisfies bind.
   */
  @NonNull
  public final TextView butDone;

  @NonNull
  public final TextView butExit;

  @NonNull
  public final ListView catList;

  @NonNull
  public final LinearLayout llToolbar;

  @NonNull
  public final EditText poiName;

  private DlgFragmentAddPoiBinding(@NonNull LinearLayout rootView, @NonNull TextView butDone,
      @NonNull TextView butExit, @NonNull ListView catList, @NonNull LinearLayout llToolbar,
      @NonNull EditText poiName) {
    this.rootView = rootView;
    this.butDone = butDone;
    this.butExit = butExit;
    this.catList = catList;
    this.llToolbar = llToolbar;
    this.poiName = poiName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DlgFragmentAddPoiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DlgFragmentAddPoiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only for layout params; with attachToParent true, a null parent makes addView
    // throw.
    View root = inflater.inflate(R.layout.dlg_fragment_add_poi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DlgFragmentAddPoiBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error message.
    int id;
    missingId: {
      // Ids are checked in field order; if but_exit and poi_name are both absent, the message
      // names but_exit.
      id = R.id.but_done;
      TextView butDone = rootView.findViewById(id);
      if (butDone == null) {
        break missingId;
      }

      id = R.id.but_exit;
      TextView butExit = rootView.findViewById(id);
      if (butExit == null) {
        break missingId;
      }

      id = R.id.cat_list;
      ListView catList = rootView.findViewById(id);
      if (catList == null) {
        break missingId;
      }

      id = R.id.ll_toolbar;
      LinearLayout llToolbar = rootView.findViewById(id);
      if (llToolbar == null) {
        break missingId;
      }

      id = R.id.poi_name;
      EditText poiName = rootView.findViewById(id);
      if (poiName == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. The unchecked cast makes a root that is not a
      // LinearLayout throw ClassCastException.
      return new DlgFragmentAddPoiBinding((LinearLayout) rootView, butDone, butExit, catList,
          llToolbar, poiName);
    }
    // getResourceName yields the package:type/entry form of the id kept at the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
