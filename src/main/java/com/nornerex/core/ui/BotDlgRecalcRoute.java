/*
 * Bottom-sheet dialog that lets the user pick a travel mode and then asks a callback to recompute
 * the route. onCreate builds a six-button toggle group and lets initToggleVehicle preselect a
 * button from the stored "setting.vehicle" and "setting.weighting" preferences. It keeps the
 * chosen position in a one-element array as the user toggles. The recalc button writes that choice
 * back through toggleVehicle, then calls InfaRecalcRoute.recalc with a segment count derived from
 * the route distance. Without a callback set through setInfaRecalcRoute, the button only dismisses
 * the dialog.
 */
package com.nornerex.core.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButtonToggleGroup;

public class BotDlgRecalcRoute extends BottomSheetDialog {

    private final MyLog myLog = new MyLog(false);
    /**
     * Receiver of the recalc request; while null, pressing recalc neither stores a mode nor
     * recalculates.
     */
    InfaRecalcRoute infaRecalcRoute;
    /**
     * Together with the map name, decides in initToggleVehicle whether the mode toggle is shown at
     * all.
     */
    private final boolean mGhIsAvailable;
    private final String mMapName;
    /**
     * Only used to choose the segment count, by comparing it with 10000 and 20000 in onCreate.
     */
    private final double mRouteDist;


    public void setInfaRecalcRoute(InfaRecalcRoute infaRecalcRoute) {
        this.infaRecalcRoute = infaRecalcRoute;
    }

    public BotDlgRecalcRoute(@NonNull Context context, String mapName, boolean ghIsAvailable, double routeDist) {
        super(context);
        mGhIsAvailable = ghIsAvailable;
        mMapName = mapName;
        mRouteDist = routeDist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.botdlg_recalc_route);

        // Indexed by the button tags 0 to 5, so the array needs at least six entries in that
        // order.
        String[] sMotions = getContext().getResources().getStringArray(R.array.motion_names);

        int iMotion;
        final TextView tvMotion;
        tvMotion = findViewById(R.id.tv_motion);
        // A one-element array so the anonymous listeners below can update it; it holds the
        // selected position 0 to 5.
        final int[] motionPos = {0};

        MaterialButtonToggleGroup group = findViewById(R.id.directions_toggle);
        // Exactly one button stays checked, so the listener only needs to act on the checked event
        // and can ignore the matching uncheck.
        group.setSelectionRequired(true);
        group.setSingleSelection(true);
        iMotion = initToggleVehicle(group, tvMotion, sMotions);
        // Starts at the preference-derived position, or 0 when nothing matched or the toggle is
        // hidden.
        motionPos[0] = iMotion;
        group.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                myLog.i("checkedId " + checkedId + " " + isChecked);
                if (isChecked) {
                    // The tag set in initToggleVehicle is both the index into sMotions and the
                    // case used by toggleVehicle.
                    int pos = ((Integer) findViewById(checkedId).getTag());
                    myLog.i(pos + " " + sMotions[pos]);
                    tvMotion.setText(sMotions[pos]);
                    motionPos[0] = pos;
                }
            }
        });

        // Longer routes get more segments: 5 up to 10000, 6 above that up to 20000, 7 above 20000.
        // For example 15000 gives 6, exactly 20000 gives 6, and 25000 gives 7.
        int segments = 5;
        if (mRouteDist > 20000) {
            segments = 7;
        } else if (mRouteDist > 10000) {
            segments = 6;
        }
        final int finalSegments = segments;

        Button but_recalc = findViewById(R.id.but_recalc);
        but_recalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog.i(motionPos[0] + " " + sMotions[motionPos[0]]);
                if (infaRecalcRoute != null) {
                    // A hidden toggle (world map, no router) leaves the stored mode alone. apply()
                    // updates the in-memory preferences at once, so recalc already sees the new
                    // vehicle and weighting.
                    if (group.getVisibility() == View.VISIBLE) toggleVehicle(motionPos[0]);
                    infaRecalcRoute.recalc(finalSegments);
                }
                // Dismissed on every press, whether or not a callback was set.
                dismiss();
            }
        });
    }

    /**
     * Tags each button with its position, reads the stored mode, checks the matching button and
     * sets the label. On the world map or without the router it hides the toggle and label
     * instead. Returns the checked position, or 0 when no match was made.
     */
    private int initToggleVehicle(MaterialButtonToggleGroup group, TextView tvMotion, String[] sMotions) {
        int ret = 0;
        // add the tag
        findViewById(R.id.directions_walk).setTag(0);
        findViewById(R.id.directions_bike).setTag(1);
        findViewById(R.id.directions_bike_fast).setTag(2);
        findViewById(R.id.directions_car).setTag(3);
        findViewById(R.id.directions_car_fast).setTag(4);
        findViewById(R.id.directions_airplane).setTag(5);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With nothing stored, the defaults are bike and short weighting.
        String vehicle = prefs.getString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE));
        String weighting = prefs.getString("setting.weighting", String.valueOf(Const.Weighting.SHORT));

        // The toggle is only offered when the map name differs from the world string (ignoring
        // case) and the router flag is true.
        if (!mMapName.equalsIgnoreCase(getContext().getString(R.string.world)) && mGhIsAvailable) {
            // Country maps keep only the car-fast and airplane buttons. Any stored vehicle other
            // than airplane preselects car fast, regardless of weighting.
            if (Const.COUNTRY_MAPS.contains(mMapName)) {
                if (vehicle.equalsIgnoreCase(String.valueOf(Const.Vehicle.AIRPLANE))) {
                    group.check(R.id.directions_airplane);
                    tvMotion.setText(sMotions[5]);
                    ret = 5;
                } else {
                    group.check(R.id.directions_car_fast);
                    tvMotion.setText(sMotions[4]);
                    ret = 4;
                }
                findViewById(R.id.directions_walk).setVisibility(View.GONE);
                findViewById(R.id.directions_bike).setVisibility(View.GONE);
                findViewById(R.id.directions_bike_fast).setVisibility(View.GONE);
                findViewById(R.id.directions_car).setVisibility(View.GONE);
            } else {
                // Joins the two stored strings as "vehicle.weighting". For example, a vehicle of
                // "1" and weighting "0" give "1.0", which checks bike fast and returns 2. A key
                // matching none of the branches checks no button and leaves ret at 0.
                String key = String.format("%s%s%s", vehicle, ".", weighting);
                // Both weightings for walking map to the walk button; ret keeps its initial 0.
                if (key.equals("0.0")) {
                    group.check(R.id.directions_walk);
                    tvMotion.setText(sMotions[0]);
                } else if (key.equals("0.1")) {
                    group.check(R.id.directions_walk);
                    tvMotion.setText(sMotions[0]);
                } else if (key.equals("1.1")) {
                    group.check(R.id.directions_bike);
                    tvMotion.setText(sMotions[1]);
                    ret = 1;
                } else if (key.equals("1.0")) {
                    group.check(R.id.directions_bike_fast);
                    tvMotion.setText(sMotions[2]);
                    ret = 2;
                } else if (key.equals("2.1")) {
                    group.check(R.id.directions_car);
                    tvMotion.setText(sMotions[3]);
                    ret = 3;
                } else if (key.equals("2.0")) {
                    group.check(R.id.directions_car_fast);
                    tvMotion.setText(sMotions[4]);
                    ret = 4;
                } else if (key.equals("3.0")) {
                    group.check(R.id.directions_airplane);
                    tvMotion.setText(sMotions[5]);
                    ret = 5;
                } else if (key.equals("3.1")) {
                    group.check(R.id.directions_airplane);
                    tvMotion.setText(sMotions[5]);
                    ret = 5;
                }
            }
        } else {
            // With the toggle hidden, the recalc click skips toggleVehicle, so the stored mode is
            // left untouched.
            group.setVisibility(View.GONE);
            tvMotion.setVisibility(View.GONE);
        }
        return ret;
    }

    /**
     * Inverse of the key table in initToggleVehicle. Positions 2 and 4 store fast weighting and
     * the other positions store short weighting. A position outside 0 to 5 writes nothing.
     */
    private void toggleVehicle(int iMotion) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        switch (iMotion) {
            case 0:
                // walk
                prefs.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.FOOT)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
                break;
            case 1:
                // bike
                prefs.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
                break;
            case 2:
                // bike fast
                prefs.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(Const.Weighting.FAST)).apply();
                break;
            case 3:
                // car
                prefs.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.CAR)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
                break;
            case 4:
                // car fast
                prefs.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.CAR)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(Const.Weighting.FAST)).apply();
                break;
            case 5:
                // airplane
                prefs.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.AIRPLANE)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
                break;
        }

    }

    /**
     * Implemented by the caller; receives the segment count picked from the route distance.
     */
    public interface InfaRecalcRoute {
        void recalc(int segments);
    }
}
