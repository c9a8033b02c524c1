/*
 * Binds the views of the fragment_route_previews layout to typed fields for the code that drives
 * this screen. inflate inflates the layout and hands its root to bind, and bind can also be called
 * on a tree that is already inflated. bind resolves seventeen children by id in the order written.
 * At the first one that is absent it throws a NullPointerException carrying that id's resource
 * name; otherwise every view goes to the private constructor. The CoordinatorLayout root is stored
 * twice, as rootView and as coordinator.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.nornerex.core.views.History_AutoCompleteTextView;

public final class FragmentRoutePreviewsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton butDisplay;

  @NonNull
  public final ImageButton butMore;

  @NonNull
  public final ImageButton butRemove;

  @NonNull
  public final ImageButton butSearch;

  @NonNull
  public final ImageButton butSend;

  /**
   * Same object as rootView, taken from the root instead of from a lookup, so it is public under
   * its own name while rootView stays behind getRoot().
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final Button decfilter;

  @NonNull
  public final Button incfilter;

  @NonNull
  public final LinearLayout llActionButtons;

  @NonNull
  public final LinearLayout llCommonButtons;

  @NonNull
  public final LinearLayout llFilter;

  @NonNull
  public final LinearLayout llProgress;

  @NonNull
  public final ProgressBar pbInit;

  @NonNull
  public final History_AutoCompleteTextView routenameFilter;

  @NonNull
  public final ListView routesList;

  @NonNull
  public final TextView tv1Progress;

  @NonNull
  public final TextView tvNoItems;

  @NonNull
  public final TextView txtfilter;

  /**
   * Parameters follow the field order, which is alphabetical by field name. bind must pass them in
   * exactly this order, because most of them share a type and a swap would still compile.
   */
  private FragmentRoutePreviewsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton butDisplay, @NonNull ImageButton butMore,
      @NonNull ImageButton butRemove, @NonNull ImageButton butSearch,
      @NonNull ImageButton butSend, @NonNull CoordinatorLayout coordinator,
      @NonNull Button decfilter, @NonNull Button incfilter, @NonNull LinearLayout llActionButtons,
      @NonNull LinearLayout llCommonButtons, @NonNull LinearLayout llFilter,
      @NonNull LinearLayout llProgress, @NonNull ProgressBar pbInit,
      @NonNull History_AutoCompleteTextView routenameFilter, @NonNull ListView routesList,
      @NonNull TextView tv1Progress, @NonNull TextView tvNoItems, @NonNull TextView txtfilter) {
    this.rootView = rootView;
    this.butDisplay = butDisplay;
    this.butMore = butMore;
    this.butRemove = butRemove;
    this.butSearch = butSearch;
    this.butSend = butSend;
    this.coordinator = coordinator;
    this.decfilter = decfilter;
    this.incfilter = incfilter;
    this.llActionButtons = llActionButtons;
    this.llCommonButtons = llCommonButtons;
    this.llFilter = llFilter;
    this.llProgress = llProgress;
    this.pbInit = pbInit;
    this.routenameFilter = routenameFilter;
    this.routesList = routesList;
    this.tv1Progress = tv1Progress;
    this.tvNoItems = tvNoItems;
    this.txtfilter = txtfilter;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRoutePreviewsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so no layout params are built for a container, and the view is left
    // unattached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoutePreviewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so LayoutInflater returns the inflated root rather than the parent
    // while still using parent to build suitable layout params. The optional attach is done
    // separately just below.
    View root = inflater.inflate(R.layout.fragment_route_previews, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRoutePreviewsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each break leaves this block with id set to the view that was missing; falling through to
    // the return means all seventeen were found.
    missingId: {
      id = R.id.but_display;
      ImageButton butDisplay = rootView.findViewById(id);
      if (butDisplay == null) {
        break missingId;
      }

      id = R.id.but_more;
      ImageButton butMore = rootView.findViewById(id);
      if (butMore == null) {
        break missingId;
      }

      id = R.id.but_remove;
      ImageButton butRemove = rootView.findViewById(id);
      if (butRemove == null) {
        break missingId;
      }

      id = R.id.but_search;
      ImageButton butSearch = rootView.findViewById(id);
      if (butSearch == null) {
        break missingId;
      }

      id = R.id.but_send;
      ImageButton butSend = rootView.findViewById(id);
      if (butSend == null) {
        break missingId;
      }

      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      // decfilter and incfilter are typed Button. If the view under such an id is of another
      // class, the assignment from findViewById fails with ClassCastException instead of taking
      // the null branch.
      id = R.id.decfilter;
      Button decfilter = rootView.findViewById(id);
      if (decfilter == null) {
        break missingId;
      }

      id = R.id.incfilter;
      Button incfilter = rootView.findViewById(id);
      if (incfilter == null) {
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

      id = R.id.ll_filter;
      LinearLayout llFilter = rootView.findViewById(id);
      if (llFilter == null) {
        break missingId;
      }

      id = R.id.ll_progress;
      LinearLayout llProgress = rootView.findViewById(id);
      if (llProgress == null) {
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

      id = R.id.tv1_progress;
      TextView tv1Progress = rootView.findViewById(id);
      if (tv1Progress == null) {
        break missingId;
      }

      id = R.id.tv_no_items;
      TextView tvNoItems = rootView.findViewById(id);
      if (tvNoItems == null) {
        break missingId;
      }

      // This is the last lookup, so a missing txtfilter is reported only when all sixteen earlier
      // views were present. Example: with decfilter and txtfilter both absent, the message ends
      // with id/decfilter.
      id = R.id.txtfilter;
      TextView txtfilter = rootView.findViewById(id);
      if (txtfilter == null) {
        break missingId;
      }

      // rootView is cast a second time here for the root field; this cast cannot fail once the one
      // above for coordinator has passed.
      return new FragmentRoutePreviewsBinding((CoordinatorLayout) rootView, butDisplay, butMore,
          butRemove, butSearch, butSend, coordinator, decfilter, incfilter, llActionButtons,
          llCommonButtons, llFilter, llProgress, pbInit, routenameFilter, routesList, tv1Progress,
          tvNoItems, txtfilter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
