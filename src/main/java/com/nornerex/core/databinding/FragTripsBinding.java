/*
 * Binds the frag_trips layout, a LinearLayout root with eleven child views, into one object whose
 * public final fields give typed access to each of them. inflate creates the view tree and passes
 * it to bind. bind looks the children up one at a time in a fixed order, updating a single id
 * variable as it goes. The first lookup that returns null ends the sequence and throws with that
 * view's name. Only when all eleven are found is the root cast and the instance built, so callers
 * never see a null field.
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
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class FragTripsBinding implements ViewBinding {
    /**
     * Returned by getRoot; every other field is a descendant found under it.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton butAltitudeChart;

    @NonNull
    public final ImageButton butConfirm2d;

    @NonNull
    public final TextView butExit;

    @NonNull
    public final TextView butSaveGpx;

    @NonNull
    public final TextView butSaveKml;

    @NonNull
    public final ImageButton butSelect2d3d;

    @NonNull
    public final ImageButton butTripsRemove;

    @NonNull
    public final LinearLayout llActionButtons;

    @NonNull
    public final TextView sumdist;

    @NonNull
    public final LinearLayout toolbar;

    @NonNull
    public final ListView trackslist;

    private FragTripsBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton butAltitudeChart, @NonNull ImageButton butConfirm2d,
            @NonNull TextView butExit, @NonNull TextView butSaveGpx, @NonNull TextView butSaveKml,
            @NonNull ImageButton butSelect2d3d, @NonNull ImageButton butTripsRemove,
            @NonNull LinearLayout llActionButtons, @NonNull TextView sumdist,
            @NonNull LinearLayout toolbar, @NonNull ListView trackslist) {
        this.rootView = rootView;
        this.butAltitudeChart = butAltitudeChart;
        this.butConfirm2d = butConfirm2d;
        this.butExit = butExit;
        this.butSaveGpx = butSaveGpx;
        this.butSaveKml = butSaveKml;
        this.butSelect2d3d = butSelect2d3d;
        this.butTripsRemove = butTripsRemove;
        this.llActionButtons = llActionButtons;
        this.sumdist = sumdist;
        this.toolbar = toolbar;
        this.trackslist = trackslist;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragTripsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root is unattached and gets no parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragTripsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching is handled manually after inflation, so attachToParent true with a null parent
        // cannot succeed.
        View root = inflater.inflate(R.layout.frag_trips, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragTripsBinding bind(@NonNull View rootView) {
        // Only the most recent id is kept. If the first three lookups succeed and but_save_gpx is
        // missing, id is R.id.but_save_gpx when the block is left, and that is the name in the
        // message.
        int id;
        missingId: {
            id = R.id.but_altitude_chart;
            ImageButton butAltitudeChart = rootView.findViewById(id);
            if (butAltitudeChart == null) {
                break missingId;
            }

            id = R.id.but_confirm_2d;
            ImageButton butConfirm2d = rootView.findViewById(id);
            if (butConfirm2d == null) {
                break missingId;
            }

            id = R.id.but_exit;
            // The declared type comes from the generic cast in findViewById; a view under this id
            // that is not a TextView throws ClassCastException here.
            TextView butExit = rootView.findViewById(id);
            if (butExit == null) {
                break missingId;
            }

            id = R.id.but_save_gpx;
            TextView butSaveGpx = rootView.findViewById(id);
            if (butSaveGpx == null) {
                break missingId;
            }

            id = R.id.but_save_kml;
            TextView butSaveKml = rootView.findViewById(id);
            if (butSaveKml == null) {
                break missingId;
            }

            id = R.id.but_select_2d_3d;
            ImageButton butSelect2d3d = rootView.findViewById(id);
            if (butSelect2d3d == null) {
                break missingId;
            }

            id = R.id.but_trips_remove;
            ImageButton butTripsRemove = rootView.findViewById(id);
            if (butTripsRemove == null) {
                break missingId;
            }

            id = R.id.ll_action_buttons;
            LinearLayout llActionButtons = rootView.findViewById(id);
            if (llActionButtons == null) {
                break missingId;
            }

            id = R.id.sumdist;
            TextView sumdist = rootView.findViewById(id);
            if (sumdist == null) {
                break missingId;
            }

            // Looked up by id under the root, so it must be a LinearLayout in this layout.
            id = R.id.toolbar;
            LinearLayout toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.trackslist;
            ListView trackslist = rootView.findViewById(id);
            if (trackslist == null) {
                break missingId;
            }

            // Reached only after all eleven lookups succeed; a root that is not a LinearLayout
            // fails in this cast.
            return new FragTripsBinding((LinearLayout) rootView, butAltitudeChart, butConfirm2d, butExit,
                    butSaveGpx, butSaveKml, butSelect2d3d, butTripsRemove, llActionButtons, sumdist, toolbar,
                    trackslist);
        }

        // The resource name comes from the id of the last lookup tried, so only the first missing
        // view in lookup order is reported, even if more are absent.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
