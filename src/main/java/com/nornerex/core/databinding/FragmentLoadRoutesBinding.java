/*
 * Gives typed access to the views of the fragment_load_routes layout, so code for this screen
 * reads fields instead of repeating id lookups. Callers either use inflate, which inflates that
 * layout and passes its root to bind, or call bind on a view tree they already hold. bind looks up
 * fourteen children by id in a fixed order and throws, naming the id, at the first one it does not
 * find. The private constructor runs only after every lookup succeeds. The root must be a
 * CoordinatorLayout and is kept both as the root and as the coordinator field.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.nornerex.core.views.History_AutoCompleteTextView;

public final class FragmentLoadRoutesBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton butDisplay;

  @NonNull
  public final ImageButton butGpslogMenu;

  @NonNull
  public final ImageButton butRemove;

  @NonNull
  public final ImageButton butRoutesMenu;

  @NonNull
  public final ImageButton butSearch;

  @NonNull
  public final ImageButton butSelectAll;

  @NonNull
  public final ImageButton butSend;

  /**
   * Not looked up by id: bind stores the root view itself here, so this field and getRoot() return
   * the same object.
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final LinearLayout llActionButtons;

  @NonNull
  public final LinearLayout llCommonButtons;

  @NonNull
  public final ProgressBar pbInit;

  @NonNull
  public final History_AutoCompleteTextView routenameFilter;

  @NonNull
  public final ListView routesList;

  @NonNull
  public final TextView tvNoItems;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, which has checked each looked-up view for null
   * before calling it.
   */
  private FragmentLoadRoutesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton butDisplay, @NonNull ImageButton butGpslogMenu,
      @NonNull ImageButton butRemove, @NonNull ImageButton butRoutesMenu,
      @NonNull ImageButton butSearch, @NonNull ImageButton butSelectAll,
      @NonNull ImageButton butSend, @NonNull CoordinatorLayout coordinator,
      @NonNull LinearLayout llActionButtons, @NonNull LinearLayout llCommonButtons,
      @NonNull ProgressBar pbInit, @NonNull History_AutoCompleteTextView routenameFilter,
      @NonNull ListView routesList, @NonNull TextView tvNoItems, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.butDisplay = butDisplay;
    this.butGpslogMenu = butGpslogMenu;
    this.butRemove = butRemove;
    this.butRoutesMenu = butRoutesMenu;
    this.butSearch = butSearch;
    this.butSelectAll = butSelectAll;
    this.butSend = butSend;
    this.coordinator = coordinator;
    this.llActionButtons = llActionButtons;
    this.llCommonButtons = llCommonButtons;
    this.pbInit = pbInit;
    this.routenameFilter = routenameFilter;
    this.routesList = routesList;
    this.tvNoItems = tvNoItems;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoadRoutesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoadRoutesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater build layout params for that
    // parent without adding the view. It also makes inflate return the inflated root rather than
    // the parent, which is what bind needs. Attaching, when asked for, happens on the next lines.
    View root = inflater.inflate(R.layout.fragment_load_routes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoadRoutesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight past the return to the error code
    // below, with id still holding the id that was not found.
    missingId: {
      // Lookups run in this order, so when several views are missing the exception names the first
      // of them. Example: if but_display is found but but_gpslog_menu is not, the break leaves id
      // set to R.id.but_gpslog_menu.
      id = R.id.but_display;
      ImageButton butDisplay = rootView.findViewById(id);
      if (butDisplay == null) {
        break missingId;
      }

      id = R.id.but_gpslog_menu;
      ImageButton butGpslogMenu = rootView.findViewById(id);
      if (butGpslogMenu == null) {
        break missingId;
      }

      id = R.id.but_remove;
      ImageButton butRemove = rootView.findViewById(id);
      if (butRemove == null) {
        break missingId;
      }

      id = R.id.but_routes_menu;
      ImageButton butRoutesMenu = rootView.findViewById(id);
      if (butRoutesMenu == null) {
        break missingId;
      }

      id = R.id.but_search;
      ImageButton butSearch = rootView.findViewById(id);
      if (butSearch == null) {
        break missingId;
      }

      id = R.id.but_select_all;
      ImageButton butSelectAll = rootView.findViewById(id);
      if (butSelectAll == null) {
        break missingId;
      }

      id = R.id.but_send;
      ImageButton butSend = rootView.findViewById(id);
      if (butSend == null) {
        break missingId;
      }

      // Cast, not looked up: a root of another type fails here with ClassCastException, and only
      // after the seven button lookups above have succeeded.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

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

      id = R.id.routename_filter;
      History_AutoCompleteTextView routenameFilter = rootView.findViewById(id);
      if (routenameFilter == null) {
        break missingId;
      }

      id = R.id.routes_list;
      ListView routesList = rootView.findViewById(id);
      if (routesList == null) {
        break missingId;
      }

      id = R.id.tv_no_items;
      TextView tvNoItems = rootView.findViewById(id);
      if (tvNoItems == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      return new FragmentLoadRoutesBinding((CoordinatorLayout) rootView, butDisplay, butGpslogMenu,
          butRemove, butRoutesMenu, butSearch, butSelectAll, butSend, coordinator, llActionButtons,
          llCommonButtons, pbInit, routenameFilter, routesList, tvNoItems, tvTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name, such as one ending in
    // id/but_gpslog_menu for the example above, and that name becomes the end of the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
