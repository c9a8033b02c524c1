/*
 * Bottom sheet for route planning that shows start, stop, calculate, reset, add-stop and
 * round-course actions according to which endpoints are already set, and forwards each choice to
 * an InfaStartStop listener. An endpoint counts as set only when both of its coordinates are
 * non-zero. A toggle group of six vehicle buttons is seeded from the setting.vehicle and
 * setting.weighting preferences in initToggleVehicle, and toggleVehicle writes those preferences
 * back when the user changes the selection. Start, stop, calculate and reset dismiss the sheet
 * after notifying the listener; add-stop and round-course leave it open.
 */
package com.nornerex.map2d;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.map2d.utils.MyLog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButtonToggleGroup;

public class BotDlgStartStop extends BottomSheetDialog {

    private final MyLog myLog = new MyLog(false);
    /**
     * When this is false, or when the map is the world map, the vehicle selector is hidden
     * entirely.
     */
    private final boolean mGhIsAvailable;
    private final String mMapName;
    private final double mStart_x;
    private final double mStart_y;
    private final double mStop_x;
    private final double mStop_y;
    private final boolean mbShowAddStopButton;
    /**
     * Package-private and optional; each button checks it for null before calling it.
     */
    InfaStartStop infaStartStop;

    /**
     * callback interface for event/result notification via listener
     */
    public interface InfaStartStop {
        void startEntered();
        void stopEntered();
        void recalc();
        void reset();
        void addStop();
        void roundCourse();
    }
    /** constructor
     */
    public BotDlgStartStop(Context context, String mapName, boolean ghIsAvailable,
                           boolean bShowAddStopButton, double start_x, double start_y, double stop_x, double stop_y) {
        super(context);
        
        // The coordinates are only stored here; onCreate reads them to decide which buttons
        // appear, so an unset point must be passed as 0.0.
        mGhIsAvailable = ghIsAvailable;
        mMapName = mapName;
        mbShowAddStopButton = bShowAddStopButton;
        mStart_x = start_x;
        mStart_y = start_y;
        mStop_x  = stop_x;
        mStop_y  = stop_y;
    }
    /**
     * set a listener interface for getting notified about completed tasks
     * @param infaStartStop  what to do
     */
    public void setInfaStartStop(InfaStartStop infaStartStop) {
        this.infaStartStop = infaStartStop;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottomdlg_start_stop);
        // Names indexed by motion position 0 to 5, matching the tags set in initToggleVehicle.
        final String[] sMotions = getContext().getResources().getStringArray(R.array.motion_names);
        final TextView tvMotion = findViewById(R.id.tv_motion);
        // A one-element array, so the checked-listener can update the current motion index from
        // inside the anonymous class.
        final int[] motionPos = {0};
        final Button butCalc = findViewById(R.id.but_calc);


        MaterialButtonToggleGroup directions_toggle =  findViewById(R.id.directions_toggle);
        // Together with single selection, this keeps one vehicle checked at a time and stops the
        // user from unchecking the last one.
        directions_toggle.setSelectionRequired(true);
        directions_toggle.setSingleSelection(true);
        // Runs before the listener is added, so its initial check() calls do not write
        // preferences. It also sets the integer tags that the listener reads.
        motionPos[0] = initToggleVehicle(directions_toggle, tvMotion, sMotions);

        directions_toggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (isChecked) {
                    // The tag is the index into sMotions that initToggleVehicle assigned to that
                    // button.
                    int iMotion = (int) findViewById(checkedId).getTag();
                    myLog.i(iMotion + " "+sMotions[iMotion]);
                    tvMotion.setText(sMotions[iMotion]);
                    motionPos[0] = iMotion;
                }
                // Also runs for uncheck events, where it re-saves motionPos[0], which only a check
                // event changes.
                toggleVehicle(motionPos[0]);
                // motion selected: show 'calc' button when start and stop are set
                if ((mStart_y != 0.0 && mStart_x != 0.0) && (mStop_y != 0.0 && mStop_x != 0.0)) {
                    butCalc.setVisibility(View.VISIBLE);
                }


            }
        });

        final TextView calcTitle = findViewById(R.id.calc_title);
        final Button butStart = findViewById(R.id.but_start);
        final Button butStop = findViewById(R.id.but_stop);
        final Button butStopAdd = findViewById(R.id.but_stop_add);
        final Button butRoundCourse = findViewById(R.id.but_round_course);
        final Button butReset = findViewById(R.id.but_reset);

        // With both endpoints set, the hint title is removed and calculate and reset appear, while
        // add-stop also depends on the constructor flag. Otherwise calculate and reset are hidden
        // and add-stop keeps its layout visibility.
        if ((mStart_y != 0.0 && mStart_x != 0.0) && (mStop_y != 0.0 && mStop_x != 0.0)) {
            calcTitle.setVisibility(View.GONE);
            butCalc.setVisibility(View.VISIBLE);
            butReset.setVisibility(View.VISIBLE);
            butStopAdd.setVisibility((mbShowAddStopButton) ? View.VISIBLE : View.GONE);

        }else{
            butCalc.setVisibility(View.GONE);
            butReset.setVisibility(View.GONE);
        }

        // Round course is offered only when a start is set and both stop coordinates are exactly
        // zero.
        butRoundCourse.setVisibility(View.GONE);
        // butStart
        if ((mStart_y != 0.0 && mStart_x != 0.0)) {
            if (mStop_x==0.0 && mStop_y==0.0)
                butRoundCourse.setVisibility(View.VISIBLE);
            // A checkmark label marks an endpoint that is already set.
            butStart.setText(getContext().getString(R.string.start_checkmark));
        }
        else butStart.setText(getContext().getString(R.string.start_));

        // butStop
        if ((mStop_y != 0.0 && mStop_x != 0.0)) butStop.setText(getContext().getString(R.string.stop_checkmark));
        else butStop.setText(getContext().getString(R.string.stop_));


        // events....
        butStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each endpoint action notifies the listener, if there is one, before closing the
                // sheet.
                if (infaStartStop !=null)infaStartStop.stopEntered();
                dismiss();
            }
        });
        butStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infaStartStop !=null) infaStartStop.startEntered();
                dismiss();
            }
        });
        butCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infaStartStop !=null)infaStartStop.recalc();
                dismiss();
            }
        });
        butReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infaStartStop !=null)infaStartStop.reset();
                dismiss();
            }
        });
        // Unlike the other actions, add-stop and round-course do not dismiss the sheet.
        butStopAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infaStartStop !=null)infaStartStop.addStop();
            }
        });
        butRoundCourse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infaStartStop !=null)infaStartStop.roundCourse();
            }
        });
    }

    /**
     * method initToggleVehicle()
     * set toggle buttons in bottom menu for appropriate vehicle
     * @param directions_toggle toggle group of the vehicles
     * @param tvMotion text view showing the motion name
     * @param sMotions motion names
     * @return the used motion/vehicle
     */
    private int initToggleVehicle(MaterialButtonToggleGroup directions_toggle, TextView tvMotion, String[] sMotions) {
        int iMotion = 0;
        // The tags give each button its index into sMotions, and the checked-listener casts them
        // back to int.
        findViewById(R.id.directions_walk).setTag(0);
        findViewById(R.id.directions_bike).setTag(1);
        findViewById(R.id.directions_bike_fast).setTag(2);
        findViewById(R.id.directions_car).setTag(3);
        findViewById(R.id.directions_car_fast).setTag(4);
        findViewById(R.id.directions_airplane).setTag(5);
        // default preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When nothing is stored, the defaults are the bike vehicle with short weighting.
        String sVehicle = settings.getString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE));
        String sWeight = settings.getString("setting.weighting", String.valueOf(Const.Weighting.SHORT));
        // The selector is used only for a non-world map when gh is available; otherwise both it
        // and the motion label are hidden and index 0 is returned.
        if (!mMapName.equalsIgnoreCase(getContext().getString(R.string.world)) && mGhIsAvailable) {
            // Country maps allow only airplane or fast car: a stored airplane stays airplane,
            // anything else becomes fast car, and the other four buttons are hidden. Preferences
            // are not rewritten here.
            if (Const.COUNTRY_MAPS.contains(mMapName))  {
                if (sVehicle.equalsIgnoreCase(String.valueOf(Const.Vehicle.AIRPLANE))) {
                    directions_toggle.check(R.id.directions_airplane);
                    iMotion = 5;
                    tvMotion.setText(sMotions[iMotion]);
                } else {
                    directions_toggle.check(R.id.directions_car_fast);
                    iMotion = 4;
                    tvMotion.setText(sMotions[iMotion]);
                }

                findViewById(R.id.directions_walk).setVisibility(View.GONE);
                findViewById(R.id.directions_bike).setVisibility(View.GONE);
                findViewById(R.id.directions_bike_fast).setVisibility(View.GONE);
                findViewById(R.id.directions_car).setVisibility(View.GONE);
            } else {
                // Joins vehicle and weighting with a dot and matches the result against fixed
                // keys, each mapping to one button and its index in sMotions. A combination that
                // matches none checks no button here and returns 0.
                String sVal = String.format("%s%s%s", sVehicle, ".", sWeight);
                if (sVal.equals("0.0")) {
                    directions_toggle.check(R.id.directions_walk);
                    iMotion = 0;
                    tvMotion.setText(sMotions[iMotion]);
                } else if (sVal.equals("0.1")) {
                    directions_toggle.check(R.id.directions_walk);
                    iMotion = 0;
                    tvMotion.setText(sMotions[iMotion]);
                } else if (sVal.equals("1.1")) {
                    directions_toggle.check(R.id.directions_bike);
                    iMotion = 1;
                    tvMotion.setText(sMotions[iMotion]);
                } else if (sVal.equals("1.0")) {
                    directions_toggle.check(R.id.directions_bike_fast);
                    iMotion = 2;
                    tvMotion.setText(sMotions[iMotion]);
                } else if (sVal.equals("2.1")) {
                    directions_toggle.check(R.id.directions_car);
                    iMotion = 3;
                    tvMotion.setText(sMotions[iMotion]);
                } else if (sVal.equals("2.0")) {
                    directions_toggle.check(R.id.directions_car_fast);
                    iMotion = 4;
                    tvMotion.setText(sMotions[iMotion]);
                } else if (sVal.equals("3.0")) {
                    directions_toggle.check(R.id.directions_airplane);
                    iMotion = 5;
                    tvMotion.setText(sMotions[iMotion]);
                } else if (sVal.equals("3.1")) {
                    directions_toggle.check(R.id.directions_airplane);
                    iMotion = 5;
                    tvMotion.setText(sMotions[iMotion]);
                }
            }
        } else {
            directions_toggle.setVisibility(View.GONE);
            tvMotion.setVisibility(View.GONE);
        }
        return iMotion;
    }

    /**
     * The inverse of the mapping in initToggleVehicle: each index stores a vehicle and weighting
     * pair, for example index 2 stores bike with fast weighting and index 3 stores car with short
     * weighting. Indices outside 0 to 5 write nothing, and the two apply() calls are separate
     * edits of the same preferences.
     */
    private void toggleVehicle(int iMotion) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        switch (iMotion) {
            case 5 -> {
                settings.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.AIRPLANE)).apply();
                settings.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
            }
            case 4 -> {
                settings.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.CAR)).apply();
                settings.edit().putString("setting.weighting", String.valueOf(Const.Weighting.FAST)).apply();
            }
            case 3 -> {
                settings.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.CAR)).apply();
                settings.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
            }
            case 2 -> {
                settings.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE)).apply();
                settings.edit().putString("setting.weighting", String.valueOf(Const.Weighting.FAST)).apply();
            }
            case 1 -> {
                settings.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.BIKE)).apply();
                settings.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
            }
            case 0 -> {
                settings.edit().putString("setting.vehicle", String.valueOf(Const.Vehicle.FOOT)).apply();
                settings.edit().putString("setting.weighting", String.valueOf(Const.Weighting.SHORT)).apply();
            }
        }
    }

}
