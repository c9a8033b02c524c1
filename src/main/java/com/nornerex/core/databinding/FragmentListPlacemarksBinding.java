/*
 * Binds the fragment_list_placemarks layout, a CoordinatorLayout root with thirteen descendant
 * views, into one object with public final fields. inflate creates the view tree and hands it to
 * bind. bind finds each child by id in a fixed order and stops at the first one that is missing.
 * The root is cast to CoordinatorLayout partway through that sequence, and its reference is stored
 * twice: privately for getRoot and publicly as coordinator. The instance is built only when every
 * lookup succeeds, so no field is null.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.nornerex.core.views.Poi_History_AutoCompleteTextView;

public final class FragmentListPlacemarksBinding implements ViewBinding {
    /**
     * Same object as coordinator; both fields refer to the inflated root.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final ImageButton butMap;

    @NonNull
    public final ImageButton butNavto;

    @NonNull
    public final ImageButton butPoisMenu;

    @NonNull
    public final ImageButton butRemove;

    @NonNull
    public final ImageButton butSearch;

    /**
     * Not found by id: bind fills it by casting the root itself.
     */
    @NonNull
    public final CoordinatorLayout coordinator;

    @NonNull
    public final SwitchCompat includeRoutes;

    /**
     * Poi_History_AutoCompleteTextView is used as it is named; the view under inputsearch must be
     * of that class for the cast in bind to pass.
     */
    @NonNull
    public final Poi_History_AutoCompleteTextView inputsearch;

    @NonNull
    public final LinearLayout llActionButtons;

    @NonNull
    public final LinearLayout llCommonButtons;

    @NonNull
    public final LinearLayout llToolbar;

    @NonNull
    public final ListView poisList;

    @NonNull
    public final SwitchCompat poisSortdistance;

    @NonNull
    public final TextView tvNoItems;

    private FragmentListPlacemarksBinding(@NonNull CoordinatorLayout rootView,
            @NonNull ImageButton butMap, @NonNull ImageButton butNavto,
            @NonNull ImageButton butPoisMenu, @NonNull ImageButton butRemove,
            @NonNull ImageButton butSearch, @NonNull CoordinatorLayout coordinator,
            @NonNull SwitchCompat includeRoutes,
            @NonNull Poi_History_AutoCompleteTextView inputsearch,
            @NonNull LinearLayout llActionButtons, @NonNull LinearLayout llCommonButtons,
            @NonNull LinearLayout llToolbar, @NonNull ListView poisList,
            @NonNull SwitchCompat poisSortdistance, @NonNull TextView tvNoItems) {
        this.rootView = rootView;
        this.butMap = butMap;
        this.butNavto = butNavto;
        this.butPoisMenu = butPoisMenu;
        this.butRemove = butRemove;
        this.butSearch = butSearch;
        this.coordinator = coordinator;
        this.includeRoutes = includeRoutes;
        this.inputsearch = inputsearch;
        this.llActionButtons = llActionButtons;
        this.llCommonButtons = llCommonButtons;
        this.llToolbar = llToolbar;
        this.poisList = poisList;
        this.poisSortdistance = poisSortdistance;
        this.tvNoItems = tvNoItems;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentListPlacemarksBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root stays detached and gets no parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentListPlacemarksBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is done by hand below; with attachToParent true, parent must be non-null.
        View root = inflater.inflate(R.layout.fragment_list_placemarks, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentListPlacemarksBinding bind(@NonNull View rootView) {
        // Only the latest id is kept. If the first seven lookups succeed and inputsearch is
        // missing, the message names inputsearch.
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

            id = R.id.but_pois_menu;
            ImageButton butPoisMenu = rootView.findViewById(id);
            if (butPoisMenu == null) {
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

            // This cast sits after the first five lookups, so a missing button among them is
            // reported before a wrong root type would raise ClassCastException.
            CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

            id = R.id.include_routes;
            // The generic findViewById casts to SwitchCompat; a view of another class under
            // include_routes throws ClassCastException here rather than returning null.
            SwitchCompat includeRoutes = rootView.findViewById(id);
            if (includeRoutes == null) {
                break missingId;
            }

            id = R.id.inputsearch;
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

            id = R.id.ll_toolbar;
            LinearLayout llToolbar = rootView.findViewById(id);
            if (llToolbar == null) {
                break missingId;
            }

            id = R.id.pois_list;
            ListView poisList = rootView.findViewById(id);
            if (poisList == null) {
                break missingId;
            }

            id = R.id.pois_sortdistance;
            SwitchCompat poisSortdistance = rootView.findViewById(id);
            if (poisSortdistance == null) {
                break missingId;
            }

            id = R.id.tv_no_items;
            // This is the last lookup; if it succeeds, all fourteen fields have values.
            TextView tvNoItems = rootView.findViewById(id);
            if (tvNoItems == null) {
                break missingId;
            }

            // The root is passed twice, once cast again here and once as coordinator, so getRoot()
            // and coordinator return the same object.
            return new FragmentListPlacemarksBinding((CoordinatorLayout) rootView, butMap, butNavto,
                    butPoisMenu, butRemove, butSearch, coordinator, includeRoutes, inputsearch,
                    llActionButtons, llCommonButtons, llToolbar, poisList, poisSortdistance, tvNoItems);
        }

        // Reached only through a break; views listed after the first missing one are never
        // checked, so at most one missing id is reported per call.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
