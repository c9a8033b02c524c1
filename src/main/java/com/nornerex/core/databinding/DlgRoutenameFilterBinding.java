/*
 * Binds the dlg_routename_filter layout, a LinearLayout root with a Button and a
 * History_AutoCompleteTextView, into one object. inflate creates the views and passes them to
 * bind, which finds both children by id and then builds the instance. If either child is missing,
 * bind throws an exception that names it.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;
import com.nornerex.core.views.History_AutoCompleteTextView;

public final class DlgRoutenameFilterBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button confirmRoutefilter;

    @NonNull
    public final History_AutoCompleteTextView routenameFilter;

    private DlgRoutenameFilterBinding(@NonNull LinearLayout rootView,
            @NonNull Button confirmRoutefilter,
            @NonNull History_AutoCompleteTextView routenameFilter) {
        this.rootView = rootView;
        this.confirmRoutefilter = confirmRoutefilter;
        this.routenameFilter = routenameFilter;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DlgRoutenameFilterBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent; the root is left unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DlgRoutenameFilterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here; attaching, when requested, happens below and
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.dlg_routename_filter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DlgRoutenameFilterBinding bind(@NonNull View rootView) {
        // id tracks the current lookup so the exception can name the view that was missing.
        int id;
        missingId: {
            id = R.id.confirm_routefilter;
            Button confirmRoutefilter = rootView.findViewById(id);
            if (confirmRoutefilter == null) {
                break missingId;
            }

            id = R.id.routename_filter;
            // The generic findViewById casts its result to the declared type, so a view with this
            // id of another class fails here with ClassCastException.
            History_AutoCompleteTextView routenameFilter = rootView.findViewById(id);
            if (routenameFilter == null) {
                break missingId;
            }

            // Both lookups succeeded; the root is cast to LinearLayout only at this point.
            return new DlgRoutenameFilterBinding((LinearLayout) rootView, confirmRoutefilter,
                    routenameFilter);
        }

        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
