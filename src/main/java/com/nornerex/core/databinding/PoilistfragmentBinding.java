/*
 * Binds the poilistfragment layout, a CoordinatorLayout root holding buttons, image buttons, a
 * search field, two button rows, a progress bar, a list, a switch and a toolbar row. bind walks
 * the ids in a fixed order and returns a binding only when all are found, so code using the fields
 * never has to null-check them. The coordinator field is not looked up: it is the root itself, so
 * rootView and coordinator refer to the same object. inflate also goes through bind, so both entry
 * points share the same checks.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.nornerex.core.views.Poi_History_AutoCompleteTextView;

public final class PoilistfragmentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button butCategory;

  @NonNull
  public final ImageButton butMap;

  @NonNull
  public final ImageButton butMore;

  @NonNull
  public final ImageButton butNavto;

  @NonNull
  public final ImageButton butSearch;

  /**
   * Same object as rootView, exposed as a public field while rootView is reachable only through
   * getRoot.
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final Button initPoiDatabase;

  @NonNull
  public final Poi_History_AutoCompleteTextView inputsearch;

  @NonNull
  public final LinearLayout llActionButtons;

  @NonNull
  public final LinearLayout llCommonButtons;

  @NonNull
  public final ProgressBar pbInit;

  @NonNull
  public final ListView pois;

  @NonNull
  public final SwitchCompat poissortdistance;

  @NonNull
  public final LinearLayout toolbar;

  /**
   * The fifteen arguments must stay in the order used by the call at the end of bind. Several
   * adjacent parameters share a type, so the compiler will not catch a reordering among them.
   */
  private PoilistfragmentBinding(@NonNull CoordinatorLayout rootView, @NonNull Button butCategory,
      @NonNull ImageButton butMap, @NonNull ImageButton butMore, @NonNull ImageButton butNavto,
      @NonNull ImageButton butSearch, @NonNull CoordinatorLayout coordinator,
      @NonNull Button initPoiDatabase, @NonNull Poi_History_AutoCompleteTextView inputsearch,
      @NonNull LinearLayout llActionButtons, @NonNull LinearLayout llCommonButtons,
      @NonNull ProgressBar pbInit, @NonNull ListView pois,
      @NonNull SwitchCompat poissortdistance, @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.butCategory = butCategory;
    this.butMap = butMap;
    this.butMore = butMore;
    this.butNavto = butNavto;
    this.butSearch = butSearch;
    this.coordinator = coordinator;
    this.initPoiDatabase = initPoiDatabase;
    this.inputsearch = inputsearch;
    this.llActionButtons = llActionButtons;
    this.llCommonButtons = llCommonButtons;
    this.pbInit = pbInit;
    this.pois = pois;
    this.poissortdistance = poissortdistance;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PoilistfragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PoilistfragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching through addView keeps the returned view
    // the CoordinatorLayout root that bind casts.
    View root = inflater.inflate(R.layout.poilistfragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PoilistfragmentBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing id is reported.
    int id;
    missingId: {
      // The order of checks decides which id is reported: if both but_category and pois are
      // missing, the error names but_category.
      id = R.id.but_category;
      Button butCategory = rootView.findViewById(id);
      if (butCategory == null) {
        break missingId;
      }

      id = R.id.but_map;
      ImageButton butMap = rootView.findViewById(id);
      if (butMap == null) {
        break missingId;
      }

      id = R.id.but_more;
      ImageButton butMore = rootView.findViewById(id);
      if (butMore == null) {
        break missingId;
      }

      id = R.id.but_navto;
      ImageButton butNavto = rootView.findViewById(id);
      if (butNavto == null) {
        break missingId;
      }

      id = R.id.but_search;
      ImageButton butSearch = rootView.findViewById(id);
      if (butSearch == null) {
        break missingId;
      }

      // No lookup and no id update happen here. A root that is not a CoordinatorLayout throws
      // ClassCastException at this cast, before any later id is checked.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.init_poi_database;
      Button initPoiDatabase = rootView.findViewById(id);
      if (initPoiDatabase == null) {
        break missingId;
      }

      id = R.id.inputsearch;
      // The found view is cast to the declared Poi_History_AutoCompleteTextView type on
      // assignment, so a view of another class under this id throws ClassCastException instead of
      // being reported as missing.
      Poi_History_AutoCompleteTextView inputsearch = rootView.findViewById(id);
      if (inputsearch == null) {
        break missingId;
      }

      id = R.id.ll_action_buttons;
      LinearLayout llActionButtons = rootView.findViewById(id);
      if (llActionButtons == null) {
        break missingId;
      }

      id = R.id.ll_common_buttons;
      LinearLayout llCommonButtons = rootView.findViewById(id);
      if (llCommonButtons == null) {
        break missingId;
      }

      id = R.id.pb_init;
      ProgressBar pbInit = rootView.findViewById(id);
      if (pbInit == null) {
        break missingId;
      }

      id = R.id.pois;
      ListView pois = rootView.findViewById(id);
      if (pois == null) {
        break missingId;
      }

      id = R.id.poissortdistance;
      SwitchCompat poissortdistance = rootView.findViewById(id);
      if (poissortdistance == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast repeats the one made for coordinator and cannot fail by this point.
      return new PoilistfragmentBinding((CoordinatorLayout) rootView, butCategory, butMap, butMore,
          butNavto, butSearch, coordinator, initPoiDatabase, inputsearch, llActionButtons,
          llCommonButtons, pbInit, pois, poissortdistance, toolbar);
    }
    // id holds the last id assigned before the break, which is always the failing lookup because
    // the coordinator step assigns no id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
