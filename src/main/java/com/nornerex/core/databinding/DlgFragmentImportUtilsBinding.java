/*
 * Binds the dlg_fragment_import_utils layout: a CoordinatorLayout root and three child views, held
 * in final fields. Either inflate overload builds the view tree and passes it to bind, which can
 * also be called on a root that is already inflated. bind throws instead of returning a partly
 * filled object, so every public field is set once an instance exists.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class DlgFragmentImportUtilsBinding implements ViewBinding {
    /**
     * Same object as coordinator. It stays private and is returned by getRoot.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final CoordinatorLayout coordinator;

    @NonNull
    public final ProgressBar pbDownload;

    @NonNull
    public final TextView tvAction;

    @NonNull
    public final TextView tvTitle;

    private DlgFragmentImportUtilsBinding(@NonNull CoordinatorLayout rootView,
            @NonNull CoordinatorLayout coordinator, @NonNull ProgressBar pbDownload,
            @NonNull TextView tvAction, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.coordinator = coordinator;
        this.pbDownload = pbDownload;
        this.tvAction = tvAction;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DlgFragmentImportUtilsBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root gets no layout params from a parent and is attached to
        // nothing.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DlgFragmentImportUtilsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater may take layout params from parent while attaching is left to the next
        // step; with attachToParent true, parent must be non-null.
        View root = inflater.inflate(R.layout.dlg_fragment_import_utils, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DlgFragmentImportUtilsBinding bind(@NonNull View rootView) {
        // This cast runs before any lookup, so a root of another type fails with
        // ClassCastException before any missing view can be reported.
        CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

        // Holds the id being looked up, so that after a break the exception names the view that
        // was not found.
        int id;
        missingId: {
            id = R.id.pb_download;
            ProgressBar pbDownload = rootView.findViewById(id);
            if (pbDownload == null) {
                break missingId;
            }

            id = R.id.tv_action;
            TextView tvAction = rootView.findViewById(id);
            if (tvAction == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = rootView.findViewById(id);
            if (tvTitle == null) {
                break missingId;
            }

            return new DlgFragmentImportUtilsBinding((CoordinatorLayout) rootView, coordinator, pbDownload,
                    tvAction, tvTitle);
        }

        // Reached only through a break; the first missing view in lookup order is the one named.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
