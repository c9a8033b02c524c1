/*
 * Offers a bottom sheet for choosing a route start, destination, extra stop or round course, plus
 * a travel mode from six toggle buttons. The mode is restored from the "setting.vehicle" and
 * "setting.weighting" preferences when the sheet opens, and written back through toggleVehicle,
 * which maps a button index 0..5 to a vehicle and weighting pair. Which buttons appear, and their
 * check-mark labels, follow the start and end markers held by the MapHandler singleton at creation
 * time. Each of the five action buttons reports through the optional InfaStartStop callback and
 * then closes the sheet.
 */
package com.nornerex.vtm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButtonToggleGroup;

public class BotDlgStartStop extends BottomSheetDialog {
    private final com.nornerex.core.MyLog myLog = new com.nornerex.core.MyLog(false);

    /**
     * When false, the mode toggles and their label are hidden entirely.
     */
    private final boolean mGhIsAvailable;
    private final String mMapName;
    private final boolean mbShowAddStopButton;

    public void setInfaStartStop(InfaStartStop infaStartStop) {
        this.infaStartStop = infaStartStop;
    }

    /**
     * Optional listener; every use is null-checked, so the sheet also works without one.
     */
    InfaStartStop infaStartStop;

    public BotDlgStartStop(@NonNull Context context, String mapName, boolean bGhIsAvailable, boolean bShowAddStopButton) {
        super(context);
        mGhIsAvailable = bGhIsAvailable;
        mMapName = mapName;
        mbShowAddStopButton = bShowAddStopButton;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_popup_navigate);

        String[] sMotions = getContext().getResources().getStringArray(com.nornerex.core.R.array.motion_names);
        final TextView tvMotion = findViewById(com.nornerex.core.R.id.tv_motion);

        // One-element array so the anonymous listeners below can update the current mode index; it
        // starts as the value initToggleVehicle returns, which is -1 when the toggles are hidden.
        final int[] motionPos = {0};
        final MaterialButtonToggleGroup vehicleGroup = findViewById(R.id.directions_toggle);
        // With both flags set, exactly one mode button stays checked and tapping the checked one
        // cannot clear it.
        vehicleGroup.setSelectionRequired(true);
        vehicleGroup.setSingleSelection(true);
        // Runs before the listener is added, so checking the stored mode here neither rewrites
        // preferences nor triggers a recalculation.
        motionPos[0] = initToggleVehicle(vehicleGroup, tvMotion, sMotions);

        vehicleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Switching buttons also fires an unchecked event for the old one; only the
                // checked event updates the label and the index.
                if (isChecked) {
                    View view = findViewById(checkedId);
                    // The tag set in initToggleVehicle, an index into the motion names array.
                    int pos = (int) view.getTag();
                    myLog.i(pos + " " + sMotions[pos]);
                    tvMotion.setText(sMotions[pos]);
                    motionPos[0] = pos;
                }

                // With a start already set, the new mode is persisted at once; if a destination
                // exists too, the route is recalculated and the sheet closes. Without a start, the
                // choice is only persisted later by the start, destination or add-stop button.
                if (isChecked && MapHandler.getInstance().getStartMarker() != null) {
                    toggleVehicle(motionPos[0]);
                    if (MapHandler.getInstance().getEndMarker() != null && infaStartStop != null) {
                        infaStartStop.recalc();
                        dismiss();
                    }
                }
            }
        });

        final Button startBtn = findViewById(R.id.but_navigatefrom);
        Button runday = findViewById(R.id.but_round_course);
        runday.setVisibility(View.GONE);

        // The check mark marks a start that is already placed; the round-course button only
        // appears when a start exists and no destination does.
        if (MapHandler.getInstance().getStartMarker() != null) {
            startBtn.setText(String.format("%s %s",
                    getContext().getString(R.string.start),
                    getContext().getString(R.string.uc_checkmark)));
            if (MapHandler.getInstance().getEndMarker() == null) {
                runday.setVisibility(View.VISIBLE);
            }
        } else {
            startBtn.setText(R.string.start);
        }

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Persists the chosen mode before the callback runs, so preferences already hold
                // it.
                toggleVehicle(motionPos[0]);
                if (infaStartStop != null)
                    infaStartStop.startEntered();
                dismiss();
            }
        });

        final Button stopBtn = findViewById(R.id.but_navigateto);
        // Same check-mark rule for the destination, driven by the end marker.
        if (MapHandler.getInstance().getEndMarker() != null) {
            stopBtn.setText(String.format("%s %s",
                    getContext().getString(R.string.destination),
                    getContext().getString(R.string.uc_checkmark)));
        } else {
            stopBtn.setText(R.string.destination);
        }
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVehicle(motionPos[0]);
                if (infaStartStop != null)
                    infaStartStop.stopEntered();
                dismiss();
            }
        });
        final Button addStopBtn = findViewById(R.id.but_navigateto_add);
        addStopBtn.setVisibility(mbShowAddStopButton ? View.VISIBLE : View.GONE);
        addStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVehicle(motionPos[0]);
                if (infaStartStop != null)
                    infaStartStop.addStop();
                dismiss();
            }
        });
        // Does not call toggleVehicle, so the mode shown is not written for a round course.
        runday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infaStartStop != null)
                    infaStartStop.roundCourse();
                dismiss();
            }
        });
        final ImageButton bClose = findViewById(R.id.but_close);
        bClose.setImageDrawable(VectorDrawableCompat.create(
                getContext().getResources(), R.drawable.ic_close_black_24dp, null));
        // The close button, which resets through the callback, is only offered once both start and
        // destination are set.
        if (MapHandler.getInstance().getStartMarker() != null && MapHandler.getInstance().getEndMarker() != null) {
            bClose.setVisibility(View.VISIBLE);
        } else {
            bClose.setVisibility(View.GONE);
        }

        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infaStartStop != null)
                    infaStartStop.reset();
                dismiss();
            }
        });
    }

    /**
     * Tags buttons 0..5 and preselects the mode from preferences. Returns the preselected index,
     * -1 when the toggle group is hidden (the stored mode is then left alone), or 0 when the stored
     * key matches no case. With the defaults "1" and "1", the key is "1.1", which selects the bike
     * (index 1).
     */
    private int initToggleVehicle(MaterialButtonToggleGroup vehicleGroup, TextView tvMotion, String[] sMotions) {
        // Keys "0.0" and "0.1" also leave 0, which is the walk index, so no separate assignment is
        // needed there.
        int retValue = 0;
        // These tags must match toggleVehicle's case numbers and the order of the motion names
        // array, since both are indexed by them.
        findViewById(com.nornerex.core.R.id.directions_walk).setTag(0);
        findViewById(com.nornerex.core.R.id.directions_bike).setTag(1);
        findViewById(com.nornerex.core.R.id.directions_bike_fast).setTag(2);
        findViewById(com.nornerex.core.R.id.directions_car).setTag(3);
        findViewById(com.nornerex.core.R.id.directions_car_fast).setTag(4);
        findViewById(com.nornerex.core.R.id.directions_airplane).setTag(5);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The defaults apply only when a preference was never written.
        String sVehicle = prefs.getString("setting.vehicle", String.valueOf(com.nornerex.core.Const.Vehicle.BIKE));
        String sWeighting = prefs.getString("setting.weighting", String.valueOf(com.nornerex.core.Const.Weighting.SHORT));
        // For the world map, or when mGhIsAvailable is false, the mode row and its label are
        // hidden.
        if (mMapName.equalsIgnoreCase(getContext().getString(com.nornerex.core.R.string.world)) || !mGhIsAvailable) {
            vehicleGroup.setVisibility(View.GONE);
            tvMotion.setVisibility(View.GONE);
            retValue = -1;
        } else if (com.nornerex.core.Const.COUNTRY_MAPS.contains(mMapName)) {
            if (sVehicle.equalsIgnoreCase(String.valueOf(com.nornerex.core.Const.Vehicle.AIRPLANE))) {
                vehicleGroup.check(com.nornerex.core.R.id.directions_airplane);
                tvMotion.setText(sMotions[5]);
                retValue = 5;
            } else {
                vehicleGroup.check(com.nornerex.core.R.id.directions_car_fast);
                tvMotion.setText(sMotions[4]);
                retValue = 4;
            }
            findViewById(com.nornerex.core.R.id.directions_walk).setVisibility(View.GONE);
            findViewById(com.nornerex.core.R.id.directions_bike).setVisibility(View.GONE);
            findViewById(com.nornerex.core.R.id.directions_bike_fast).setVisibility(View.GONE);
            findViewById(com.nornerex.core.R.id.directions_car).setVisibility(View.GONE);
        } else {
            // key is "<vehicle>.<weighting>" as stored in the preferences
            String key = String.format("%s%s%s", sVehicle, ".", sWeighting);

            // Each key pairs a stored vehicle with a stored weighting; both weightings of walk map
            // to one button, as do both weightings of airplane, while bike and car get a separate
            // button per weighting.
            if (key.equals("0.0")) {
                vehicleGroup.check(com.nornerex.core.R.id.directions_walk);
                tvMotion.setText(sMotions[0]);
            } else if (key.equals("0.1")) {
                vehicleGroup.check(com.nornerex.core.R.id.directions_walk);
                tvMotion.setText(sMotions[0]);
            } else if (key.equals("1.1")) {
                vehicleGroup.check(com.nornerex.core.R.id.directions_bike);
                tvMotion.setText(sMotions[1]);
                retValue = 1;
            } else if (key.equals("1.0")) {
                vehicleGroup.check(com.nornerex.core.R.id.directions_bike_fast);
                tvMotion.setText(sMotions[2]);
                retValue = 2;
            } else if (key.equals("2.1")) {
                vehicleGroup.check(com.nornerex.core.R.id.directions_car);
                tvMotion.setText(sMotions[3]);
                retValue = 3;
            } else if (key.equals("2.0")) {
                vehicleGroup.check(com.nornerex.core.R.id.directions_car_fast);
                tvMotion.setText(sMotions[4]);
                retValue = 4;
            } else if (key.equals("3.0")) {
                vehicleGroup.check(com.nornerex.core.R.id.directions_airplane);
                tvMotion.setText(sMotions[5]);
                retValue = 5;
            } else if (key.equals("3.1")) {
                vehicleGroup.check(com.nornerex.core.R.id.directions_airplane);
                tvMotion.setText(sMotions[5]);
                retValue = 5;
            }
        }
        return retValue;
    }

    /**
     * Writes the vehicle and weighting for a button index: 0 FOOT/SHORT, 1 BIKE/SHORT, 2
     * BIKE/FAST, 3 CAR/SHORT, 4 CAR/FAST, 5 AIRPLANE/SHORT; any other index writes nothing.
     */
    private void toggleVehicle(int actVehicle) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        switch (actVehicle) {
            case 0:
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so reads made right after this call see the new values.
                prefs.edit().putString("setting.vehicle", String.valueOf(com.nornerex.core.Const.Vehicle.FOOT)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(com.nornerex.core.Const.Weighting.SHORT)).apply();
                break;
            case 1:
                prefs.edit().putString("setting.vehicle", String.valueOf(com.nornerex.core.Const.Vehicle.BIKE)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(com.nornerex.core.Const.Weighting.SHORT)).apply();
                break;
            case 2:
                prefs.edit().putString("setting.vehicle", String.valueOf(com.nornerex.core.Const.Vehicle.BIKE)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(com.nornerex.core.Const.Weighting.FAST)).apply();
                break;
            case 3:
                prefs.edit().putString("setting.vehicle", String.valueOf(com.nornerex.core.Const.Vehicle.CAR)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(com.nornerex.core.Const.Weighting.SHORT)).apply();
                break;
            case 4:
                prefs.edit().putString("setting.vehicle", String.valueOf(com.nornerex.core.Const.Vehicle.CAR)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(com.nornerex.core.Const.Weighting.FAST)).apply();
                break;
            case 5:
                prefs.edit().putString("setting.vehicle", String.valueOf(com.nornerex.core.Const.Vehicle.AIRPLANE)).apply();
                prefs.edit().putString("setting.weighting", String.valueOf(com.nornerex.core.Const.Weighting.SHORT)).apply();
                break;
        }
    }

    /**
     * Callback for the sheet's actions; recalc is only called from a mode change when both markers
     * exist.
     */
    public interface InfaStartStop {
        void startEntered();

        void stopEntered();

        void reset();

        void recalc();

        void roundCourse();

        void addStop();
    }
}
