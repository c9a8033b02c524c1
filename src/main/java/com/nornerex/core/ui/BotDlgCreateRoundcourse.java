/*
 * Bottom sheet where the user picks a round-course distance, a compass direction and, when shown,
 * a travel mode, then passes distance and direction to a registered callback. onCreate wires the
 * views, and each listener stores its current choice in a one-element array that the create button
 * reads at click time. initToggleVehicle tags the six mode buttons with indices 0 to 5 and
 * preselects one from the stored vehicle and weighting preferences. toggleVehicle writes the
 * chosen index back to those preferences. If no callback is set, pressing create only dismisses
 * the sheet.
 */
package com.nornerex.core.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.views.DirectionView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Locale;

public class BotDlgCreateRoundcourse extends BottomSheetDialog {

    private final MyLog myLog = new MyLog(false);
    /**
     * Compared against the world string and Const.COUNTRY_MAPS in initToggleVehicle to decide
     * which mode buttons appear.
     */
    private final String mMapName;
    private final boolean mGhIsReady;
    /**
     * Null means the create button changes no preference and only dismisses.
     */
    InfaRoundCourse infaRoundCourse;

    public interface InfaRoundCourse {
        /**
         * Receives the distance in meters and the spinner item at the last selected position, cast
         * to String.
         */
        void create(double distance, String cardinal);
    }

    public void setInfaRoundCourse(InfaRoundCourse infaRoundCourse) {
        this.infaRoundCourse = infaRoundCourse;
    }

    public BotDlgCreateRoundcourse(@NonNull Context context, String mapName, boolean ghIsReady) {
        super(context);
        mGhIsReady = ghIsReady;
        mMapName = mapName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.botdlg_create_roundcourse);

        // The imperial setting defaults to false, so units are metric unless imperial was
        // explicitly chosen.
        boolean bMetric = !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("setting.imperial.units", false);

        // Indexed by the button tags 0 to 5 set in initToggleVehicle, so the array needs at least
        // six entries.
        String[] sMotions = getContext().getResources().getStringArray(R.array.motion_names);

        TextView tvMotion = findViewById(R.id.tv_motion);
        // A one-element array lets the anonymous listeners below update a value that the create
        // button reads later, since captured locals must be effectively final.
        int[] motionPos = {0};

        MaterialButtonToggleGroup materialButtonToggleGroup = findViewById(R.id.directions_toggle);
        // With selection required and single selection, once a button is checked exactly one mode
        // stays checked.
        materialButtonToggleGroup.setSelectionRequired(true);
        materialButtonToggleGroup.setSingleSelection(true);

        // This runs before the listener is attached, so the check() calls inside it do not reach
        // onButtonChecked; the returned index seeds motionPos instead.
        motionPos[0] = initToggleVehicle(materialButtonToggleGroup, tvMotion, sMotions);

        materialButtonToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                myLog.i("checkedId " + checkedId + " " + isChecked);
                if (isChecked) {
                    View button = findViewById(checkedId);
                    // The tag is the Integer index set in initToggleVehicle, which also indexes
                    // sMotions and toggleVehicle.
                    int iMotion = (Integer) button.getTag();
                    myLog.i(iMotion + " " + sMotions[iMotion]);
                    tvMotion.setText(sMotions[iMotion]);
                    motionPos[0] = iMotion;
                }
            }
        });

        //Compass
        DirectionView directionView = findViewById(R.id.compass_view);

        //Cardinal
        int[] spinnerCardinalPos = {0};
        AppCompatSpinner spinnerCardinal = findViewById(R.id.cardinal_spinner);
        spinnerCardinal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                myLog.i("spinnerCardinal onItemSelected " + position);
                // Each spinner step turns the compass 45 degrees the other way: position 2 gives a
                // bearing of -90.
                directionView.setBearing(-position * 45f);
                spinnerCardinalPos[0] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        directionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the compass opens the direction spinner's dropdown.
                spinnerCardinal.performClick();
            }
        });

        //Distance
        double[] distanceM = {5000d};
        TextView tvDistance = findViewById(R.id.tv_distance);
        // Matches progress 0 of the seek bar, so the label and distanceM agree before any drag.
        tvDistance.setText(formatDist(5000, bMetric));
        AppCompatSeekBar seekBar = findViewById(R.id.seekbar_distance);
        // Progress 0 to 12 gives 13 distances, from 5 km to 65 km in 5 km steps.
        seekBar.setMax(12);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 3 gives (3 + 1) * 5000 = 20000 m.
                distanceM[0] = (progress + 1) * 5000;
                tvDistance.setText(formatDist(distanceM[0], bMetric));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //Button
        Button button = findViewById(R.id.but_create_roundcourse);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog.i("distance " + distanceM[0]);
                myLog.i("spinnerCardinal " + spinnerCardinal.getItemAtPosition(spinnerCardinalPos[0]));
                myLog.i(motionPos[0] + " " + sMotions[motionPos[0]]);
                // Without a callback, the mode choice is neither saved nor used.
                if (infaRoundCourse != null) {
                    // Toggle vehicle only if roundcourse created and the motion choice was shown
                    if (materialButtonToggleGroup.getVisibility() == View.VISIBLE) {
                        toggleVehicle(motionPos[0]);
                    }
                    // Reads the spinner item at the position recorded by the listener, so a
                    // spinner left untouched sends its position 0 item.
                    infaRoundCourse.create(distanceM[0], (String) spinnerCardinal.getItemAtPosition(spinnerCardinalPos[0]));
                }
                dismiss();
            }
        });
    }

    /**
     * Takes meters and returns whole kilometres or miles with no space. In metric, 5000 gives
     * "5km". In imperial, the meters are first scaled by Const.KM_TO_MILES, so dividing by 1000
     * yields miles. "%.0f" rounds to a whole number, and Locale.ENGLISH keeps the output
     * independent of the device locale.
     */
    private String formatDist(double ddist, boolean bMetric) {
        String smetric = "km";
        if (!bMetric) {
            ddist = ddist * Const.KM_TO_MILES;
            smetric = "mi";
        }
        return String.format(Locale.ENGLISH, "%.0f%s", ddist / 1000d, smetric);
    }

    /**
     * Tags the mode buttons, then chooses visibility and the preselected mode from the map name,
     * readiness and stored preferences, and returns the index that was checked. It returns 0 when
     * the choice is hidden or no stored combination matches.
     */
    private int initToggleVehicle(MaterialButtonToggleGroup materialButtonToggleGroup, TextView tvMotion, String[] sMotions) {

        int iMotion = 0;

        View button = findViewById(R.id.directions_walk);
        button.setTag(0);
        button = findViewById(R.id.directions_bike);
        button.setTag(1);
        button = findViewById(R.id.directions_bike_fast);
        button.setTag(2);
        button = findViewById(R.id.directions_car);
        button.setTag(3);
        button = findViewById(R.id.directions_car_fast);
        button.setTag(4);
        button = findViewById(R.id.directions_airplane);
        button.setTag(5);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Both preferences are stored as strings, defaulting to the string forms of BIKE and
        // SHORT.
        String vehicle = sharedPreferences.getString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE));
        String weighting = sharedPreferences.getString("setting.weighting", String.valueOf(Const.Weighting.SHORT));

        // On the world map, or when mGhIsReady is false, the mode choice is hidden, so the create
        // button skips toggleVehicle.
        if (mMapName.equalsIgnoreCase(getContext().getString(R.string.world)) || !mGhIsReady) {
            materialButtonToggleGroup.setVisibility(View.GONE);
            tvMotion.setVisibility(View.GONE);
        } else if (Const.COUNTRY_MAPS.contains(mMapName)) {
            if (vehicle.equalsIgnoreCase(String.valueOf(Const.Vehicle.AIRPLANE))) {
                materialButtonToggleGroup.check(R.id.directions_airplane);
                tvMotion.setText(sMotions[5]);
                iMotion = 5;
            } else {
                materialButtonToggleGroup.check(R.id.directions_car_fast);
                tvMotion.setText(sMotions[4]);
                iMotion = 4;
            }
            findViewById(R.id.directions_walk).setVisibility(View.GONE);
            findViewById(R.id.directions_bike).setVisibility(View.GONE);
            findViewById(R.id.directions_bike_fast).setVisibility(View.GONE);
            findViewById(R.id.directions_car).setVisibility(View.GONE);

        } else {
            // Joins the two preference strings, e.g. "1.0". The literal cases below match only if
            // the Const values turn into these digit strings. A combination not listed leaves no
            // button checked, and the index stays 0.
            String vehicleWeighting = vehicle + "." + weighting;
            if (vehicleWeighting.equals("0.0")) {
                // Walk has index 0, so the "0.0" and "0.1" cases leave iMotion unchanged.
                materialButtonToggleGroup.check(R.id.directions_walk);
                tvMotion.setText(sMotions[0]);
            } else if (vehicleWeighting.equals("0.1")) {
                materialButtonToggleGroup.check(R.id.directions_walk);
                tvMotion.setText(sMotions[0]);

            } else if (vehicleWeighting.equals("1.1")) {
                materialButtonToggleGroup.check(R.id.directions_bike);
                tvMotion.setText(sMotions[1]);
                iMotion = 1;
            } else if (vehicleWeighting.equals("1.0")) {
                // "1.0" maps to bike_fast (index 2); toggleVehicle turns index 2 back into BIKE
                // with FAST weighting.
                materialButtonToggleGroup.check(R.id.directions_bike_fast);
                tvMotion.setText(sMotions[2]);
                iMotion = 2;
            } else if (vehicleWeighting.equals("2.1")) {
                materialButtonToggleGroup.check(R.id.directions_car);
                tvMotion.setText(sMotions[3]);
                iMotion = 3;
            } else if (vehicleWeighting.equals("2.0")) {
                materialButtonToggleGroup.check(R.id.directions_car_fast);
                tvMotion.setText(sMotions[4]);
                iMotion = 4;
            } else if (vehicleWeighting.equals("3.0")) {
                materialButtonToggleGroup.check(R.id.directions_airplane);
                tvMotion.setText(sMotions[5]);
                iMotion = 5;
            } else if (vehicleWeighting.equals("3.1")) {
                materialButtonToggleGroup.check(R.id.directions_airplane);
                tvMotion.setText(sMotions[5]);
                iMotion = 5;
            }
        }

        return iMotion;
    }

    /**
     * Inverse of the preselection in initToggleVehicle: writes a vehicle and weighting pair for
     * each index 0 to 5, and nothing for any other value. Each key is saved in its own edit and
     * apply.
     */
    private void toggleVehicle(int iMotion) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        switch (iMotion) {
            case 0: {
                sharedPreferences.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.FOOT)).apply();
                sharedPreferences.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
                break;
            }
            case 1: {
                sharedPreferences.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE)).apply();
                sharedPreferences.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
                break;
            }
            case 2: {
                sharedPreferences.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE)).apply();
                sharedPreferences.edit().putString("setting.weighting", String.valueOf(Const.Weighting.FAST)).apply();
                break;
            }
            case 3: {
                sharedPreferences.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.CAR)).apply();
                sharedPreferences.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
                break;
            }
            case 4: {
                sharedPreferences.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.CAR)).apply();
                sharedPreferences.edit().putString("setting.weighting", String.valueOf(Const.Weighting.FAST)).apply();
                break;
            }
            case 5: {
                sharedPreferences.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.AIRPLANE)).apply();
                sharedPreferences.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
                break;
            }
        }

    }
}
