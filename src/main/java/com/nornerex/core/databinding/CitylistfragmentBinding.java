/*
 * Binds the citylistfragment layout, a CoordinatorLayout root holding a search field, a city
 * ListView, a sort switch, a population Spinner, rows of buttons, a toolbar row and a tvmapname
 * button. inflate builds the tree and passes it to bind, which looks up eleven ids in field order
 * and throws naming the first one absent. The coordinator field is not looked up; it is the root
 * cast to CoordinatorLayout, so coordinator and getRoot() are the same view. Callers get every
 * field non-null or no binding at all.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class CitylistfragmentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton butMap;

  @NonNull
  public final ImageButton butNavto;

  @NonNull
  public final ImageButton butSearch;

  @NonNull
  public final ListView cities;

  @NonNull
  public final SwitchCompat citiesSortdistance;

  /**
   * Aliases rootView rather than a child found by id.
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final EditText inputsearch;

  @NonNull
  public final LinearLayout llActionButtons;

  @NonNull
  public final LinearLayout llCommonButtons;

  @NonNull
  public final Spinner populationSpinner;

  /**
   * A LinearLayout found by the id toolbar, not a platform Toolbar widget.
   */
  @NonNull
  public final LinearLayout toolbar;

  /**
   * Declared as Button, so the view with id tvmapname must be a Button or subclass or the
   * assignment from findViewById fails.
   */
  @NonNull
  public final Button tvmapname;

  private CitylistfragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton butMap, @NonNull ImageButton butNavto, @NonNull ImageButton butSearch,
      @NonNull ListView cities, @NonNull SwitchCompat citiesSortdistance,
      @NonNull CoordinatorLayout coordinator, @NonNull EditText inputsearch,
      @NonNull LinearLayout llActionButtons, @NonNull LinearLayout llCommonButtons,
      @NonNull Spinner populationSpinner, @NonNull LinearLayout toolbar, @NonNull Button tvmapname) {
    this.rootView = rootView;
    this.butMap = butMap;
    this.butNavto = butNavto;
    this.butSearch = butSearch;
    this.cities = cities;
    this.citiesSortdistance = citiesSortdistance;
    this.coordinator = coordinator;
    this.inputsearch = inputsearch;
    this.llActionButtons = llActionButtons;
    this.llCommonButtons = llCommonButtons;
    this.populationSpinner = populationSpinner;
    this.toolbar = toolbar;
    this.tvmapname = tvmapname;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CitylistfragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent; the caller decides where getRoot() goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CitylistfragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and adds to parent afterwards, so the returned root is the
    // CoordinatorLayout itself. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.citylistfragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CitylistfragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view for the error message.
    int id;
    missingId: {
      id = R.id.but_map;
      ImageButton butMap = rootView.findViewById(id);
      if (butMap == null) {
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

      id = R.id.cities;
      ListView cities = rootView.findViewById(id);
      if (cities == null) {
        break missingId;
      }

      id = R.id.cities_sortdistance;
      // findViewById is generic, so a view with this id that is not a SwitchCompat causes
      // ClassCastException on assignment rather than a missing-view error.
      SwitchCompat citiesSortdistance = rootView.findViewById(id);
      if (citiesSortdistance == null) {
        break missingId;
      }

      // Taken in field order between lookups, so a root that is not a CoordinatorLayout fails here
      // after the first five ids have already been found.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.inputsearch;
      EditText inputsearch = rootView.findViewById(id);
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

      // If only population_spinner and toolbar are absent, id is R.id.population_spinner at the
      // break and that is the name reported.
      id = R.id.population_spinner;
      Spinner populationSpinner = rootView.findViewById(id);
      if (populationSpinner == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvmapname;
      Button tvmapname = rootView.findViewById(id);
      if (tvmapname == null) {
        break missingId;
      }

      return new CitylistfragmentBinding((CoordinatorLayout) rootView, butMap, butNavto, butSearch,
          cities, citiesSortdistance, coordinator, inputsearch, llActionButtons, llCommonButtons,
          populationSpinner, toolbar, tvmapname);
    }
    // Turns the id held at the break into its package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
