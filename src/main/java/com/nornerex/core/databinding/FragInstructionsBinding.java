/*
 * Binds the frag_instructions layout, a LinearLayout root with a TextView and a ListView, into one
 * object with final fields. The inflate overloads create the views and hand them to bind. bind
 * finds instruction_title and then instructions_list, and builds the instance only when both
 * exist.
 */
package com.nornerex.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.nornerex.core.R;

public final class FragInstructionsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView instructionTitle;

    @NonNull
    public final ListView instructionsList;

    private FragInstructionsBinding(@NonNull LinearLayout rootView,
            @NonNull TextView instructionTitle, @NonNull ListView instructionsList) {
        this.rootView = rootView;
        this.instructionTitle = instructionTitle;
        this.instructionsList = instructionsList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragInstructionsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, without parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragInstructionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, parent must not be null, because it is attached manually
        // below.
        View root = inflater.inflate(R.layout.frag_instructions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragInstructionsBinding bind(@NonNull View rootView) {
        // After a break, id is the lookup that failed. If instruction_title is found but
        // instructions_list is not, instructions_list is the view reported.
        int id;
        missingId: {
            id = R.id.instruction_title;
            TextView instructionTitle = rootView.findViewById(id);
            if (instructionTitle == null) {
                break missingId;
            }

            id = R.id.instructions_list;
            ListView instructionsList = rootView.findViewById(id);
            if (instructionsList == null) {
                break missingId;
            }

            return new FragInstructionsBinding((LinearLayout) rootView, instructionTitle, instructionsList);
        }

        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
