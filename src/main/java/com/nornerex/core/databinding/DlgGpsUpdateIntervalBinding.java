/*
 * Binds the dlg_gps_update_interval layout, a LinearLayout root holding a Button, a SeekBar and
 * two TextViews, into one object with final fields. The inflate overloads create the view tree and
 * pass it to bind, which looks up the four children in a fixed order. It builds the instance only
 * when all of them are found and otherwise throws, so no field is ever null.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class DlgGpsUpdateIntervalBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button levelOk;

    @NonNull
    public final SeekBar levelSeek;

    @NonNull
    public final TextView levelTitle;

    @NonNull
    public final TextView levelTxt;

    private DlgGpsUpdateIntervalBinding(@NonNull LinearLayout rootView, @NonNull Button levelOk,
            @NonNull SeekBar levelSeek, @NonNull TextView levelTitle, @NonNull TextView levelTxt) {
        this.rootView = rootView;
        this.levelOk = levelOk;
        this.levelSeek = levelSeek;
        this.levelTitle = levelTitle;
        this.levelTxt = levelTxt;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DlgGpsUpdateIntervalBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root is attached to nothing and gets no parent layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DlgGpsUpdateIntervalBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is applied by hand after inflation, so parent must be non-null whenever
        // it is true.
        View root = inflater.inflate(R.layout.dlg_gps_update_interval, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DlgGpsUpdateIntervalBinding bind(@NonNull View rootView) {
        // After a break, id still holds the lookup that failed. If level_ok and level_seek are
        // found but level_title is not, the message names level_title.
        int id;
        missingId: {
            id = R.id.level_ok;
            Button levelOk = rootView.findViewById(id);
            if (levelOk == null) {
                break missingId;
            }

            id = R.id.level_seek;
            SeekBar levelSeek = rootView.findViewById(id);
            if (levelSeek == null) {
                break missingId;
            }

            id = R.id.level_title;
            TextView levelTitle = rootView.findViewById(id);
            if (levelTitle == null) {
                break missingId;
            }

            id = R.id.level_txt;
            TextView levelTxt = rootView.findViewById(id);
            if (levelTxt == null) {
                break missingId;
            }

            // The root is cast only after all four lookups succeed, so a missing child is reported
            // before a wrong root type would be.
            return new DlgGpsUpdateIntervalBinding((LinearLayout) rootView, levelOk, levelSeek, levelTitle,
                    levelTxt);
        }

        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
