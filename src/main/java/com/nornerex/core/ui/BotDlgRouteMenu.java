/*
 * Bottom-sheet menu of actions for a route. onCreateView reads the name, distance, colour, follow
 * flag and recalc switch from the arguments Bundle, which callers must supply. It sends every
 * action entry to onButtonClicked, which passes the clicked view id to InfaRoute.selected and
 * closes the sheet. The follow row flips its radio icon and reports the new state through
 * setFollow without closing.
 */
package com.nornerex.core.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BotDlgRouteMenu extends BottomSheetDialogFragment {

    private final MyLog myLog = new MyLog(false);
    /**
     * Receiver of actions and follow changes; while null, clicks only close the sheet or flip the
     * icon.
     */
    private InfaRoute infaRoute;

    public void setInfaRoute(InfaRoute infaRoute) {
        this.infaRoute = infaRoute;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.botdlg_route_menu, container, false);
        Bundle arguments = getArguments();
        String routename = arguments.getString("arg.route.name");
        // The recalc entry is hidden unless the caller passes true.
        boolean enableRecalc = arguments.getBoolean("arg.route.enable.recalc", false);
        String routedist = arguments.getString("arg.route.distance");
        // A one-element array so the follow listener can flip the flag it captured.
        boolean[] bFollow = {arguments.getBoolean("arg.route.follow")};
        // Falls back to white when no colour was passed.
        int iClr = arguments.getInt("arg.route.color", getResources().getColor(R.color.white, null));
        myLog.i(routename + " " + routedist + " " + bFollow[0]);

        // One listener serves all action entries, so the receiver tells actions apart by view id
        // alone.
        View.OnClickListener oclBtn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(v.getId());
            }
        };
        view.findViewById(R.id.menu_remove).setOnClickListener(oclBtn);
        view.findViewById(R.id.menu_save).setOnClickListener(oclBtn);
        view.findViewById(R.id.menu_reverse).setOnClickListener(oclBtn);
        view.findViewById(R.id.menu_gradient).setOnClickListener(oclBtn);
        view.findViewById(R.id.menu_elevation_chart).setOnClickListener(oclBtn);
        view.findViewById(R.id.menu_recalc).setOnClickListener(oclBtn);
        view.findViewById(R.id.menu_recalc).setVisibility(enableRecalc ? View.VISIBLE : View.GONE);

        TextView tvRouteName = view.findViewById(R.id.routename);
        tvRouteName.setText(String.format("%s %s", routename, routedist));
        tvRouteName.setBackgroundColor(iClr);

// navi / follow
        TextView tv_follow = view.findViewById(R.id.route_follow);
        Drawable drawableBegin = ContextCompat.getDrawable(getContext(), R.drawable.ic_navigation_black_24dp);
        Drawable drawableEnd = bFollow[0] ?
                ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_radio_button_checked_24) :
                ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_radio_button_unchecked_24);

        // Navigation icon at the start; the radio icon at the end shows the current follow state.
        tv_follow.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableBegin, null, drawableEnd, null);

        tv_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the local copy flips; the arguments keep the old value, so a recreated view
                // starts from what was passed in.
                bFollow[0] = !bFollow[0];
                Drawable drawableNavi = ContextCompat.getDrawable(getContext(), R.drawable.ic_navigation_black_24dp);
                Drawable drawableFollow = bFollow[0] ?
                        ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_radio_button_checked_24) :
                        ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_radio_button_unchecked_24);
                tv_follow.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableNavi, null, drawableFollow, null);
                if (infaRoute != null)
                    infaRoute.setFollow(bFollow[0]);
            }
        });
        return view;

    }

    /**
     * Forwards the clicked view id and closes the sheet, whether or not a receiver is set.
     */
    private void onButtonClicked(int id) {
        myLog.i("id " + id);
        if (infaRoute != null) {
            this.infaRoute.selected(id);
        }
        dismiss();

    }

    /**
     * selected receives the clicked view's id; setFollow receives the follow state after each
     * flip.
     */
    public interface InfaRoute {
        void selected(int selected);

        void setFollow(boolean follow);

        void dismiss();
    }

}
