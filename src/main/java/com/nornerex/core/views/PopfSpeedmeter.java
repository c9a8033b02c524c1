/*
 * Shows a speedometer gauge with altitude, elapsed-time and average-speed fields, and lets the
 * user step the gauge's maximum and toggle a bell. onCreate settles the maximum, unit system and
 * bell flag from saved state, fragment arguments or default shared preferences, and onCreateView
 * wires the gauge and buttons from those fields. The parent registers an InfaSpeedMeter through
 * setCallBacks to receive the gauge height, maximum changes and chart requests, and it pushes live
 * readings through setSpeed and setAvgSpeed. MySounds lives from onStart to onStop, so gauge
 * clicks play sounds only while the fragment is started.
 */
package com.nornerex.core.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.MySounds;

import java.util.Locale;

public class PopfSpeedmeter extends Fragment {

    /**
     * Keys used only for the saved instance state; a first creation reads other keys from the
     * arguments and preferences.
     */
    private static final String SPEEDMETER_VMAX = "speedmeter.vmax";
    private static final String USE_METRIC = "use.metric";
    private static final String BELL_ON = "bell.on";

    private final MyLog myLog = new MyLog(false);
    /**
     * Gauge maximum, held as a float for the gauge but saved and reported as an int, so any
     * fraction is dropped there.
     */
    private float fMaxSpeed;
    private boolean gbMetric = true;
    private boolean gbBellOn = false;


    private MySounds mySounds;
    private TextView mTvAlti;
    private TextView mTvTime;
    private TextView mTvAvg;
    private KdGaugeView mSpeedoMeterView;

    // -------------------------------------------------------------------------------------
    // callback interface to the parent
    // -------------------------------------------------------------------------------------
    private InfaSpeedMeter mInfaSpeedMeter;

    /**
     * Implemented by the host; every call site checks the reference for null, so the fragment runs
     * without one.
     */
    public interface InfaSpeedMeter {
        void showGpsChartSpeed();
        void showGpsChartAlti();
        void setMaxSpeed(int newMaxSpeed);
        void setmHeight(int height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over arguments and preferences, so a recreated fragment
        // keeps the maximum and bell setting changed on screen.
        if (savedInstanceState != null) {
            fMaxSpeed = savedInstanceState.getInt(SPEEDMETER_VMAX);
            gbMetric = savedInstanceState.getBoolean(USE_METRIC);
            gbBellOn = savedInstanceState.getBoolean(BELL_ON);
        } else {
            Bundle bundle = this.getArguments();
            SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The bell flag always comes from preferences on a first creation, and the bell button
            // writes that same key.
            gbBellOn = prefSettings.getBoolean("pref.bell.on", false);

            // Arguments take precedence; without them the same keys are read from preferences.
            // Both default to a maximum of 100 and to metric units, because the imperial flag
            // defaults to false and is negated.
            if (bundle != null) {
                fMaxSpeed = bundle.getInt("speedmeter.max", 100);
                gbMetric = !bundle.getBoolean("setting.imperial.units", false);
            } else {
                myLog.i("getArguments() = null");
                fMaxSpeed = prefSettings.getInt("speedmeter.max", 100);
                gbMetric = !prefSettings.getBoolean("setting.imperial.units", false);
            }
        }
        myLog.i("fMaxSpeed " + fMaxSpeed);
        myLog.i("gbMetric " + gbMetric);
        myLog.i("gbBellOn " + gbBellOn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.popf_speedmeter, null, false);

        mSpeedoMeterView = v.findViewById(R.id.speedMeter);
        // Removing itself after the first layout change means the host receives the gauge height
        // once, not on every relayout.
        mSpeedoMeterView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // report the height once the layout of the speedometer has been finalized
                if (mInfaSpeedMeter!=null) mInfaSpeedMeter.setmHeight(mSpeedoMeterView.getMeasuredHeight());

                // only needed once, remove the listener
                mSpeedoMeterView.removeOnLayoutChangeListener(this);
            }
        });

        mSpeedoMeterView.setmMaxSpeed(fMaxSpeed);
        // A short tap plays sound 0 and a long press plays sound 1, both only when the bell is on
        // and onStart has created the sounds.
        mSpeedoMeterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // single Click
                if ((mySounds != null) && gbBellOn) mySounds.playSound(0);
            }
        });
        mSpeedoMeterView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // longClick
                if ((mySounds != null) && gbBellOn) mySounds.playSound(1);
                // Returning true consumes the long press, so the short-click listener does not
                // also fire.
                return true;
            }
        });


        final TextView butDecMax;
        final TextView butIncMax;
        final TextView tvMax = v.findViewById(R.id.tv_max);
        // The label shows the maximum truncated to an int, so 100.0 appears as 100.
        tvMax.setText(getString(R.string.max__, String.valueOf((int) fMaxSpeed)));


        mTvTime = v.findViewById(R.id.popup_speedmeter_time);
        mTvAlti = v.findViewById(R.id.popup_speedmeter_alti);
        mTvAvg = v.findViewById(R.id.popup_speedmeter_avg);

        butIncMax = v.findViewById(R.id.inc_max);
        butDecMax = v.findViewById(R.id.dec_max);
        final ImageButton butBell = v.findViewById(R.id.bell_indicator);
        
        butIncMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raises the maximum in steps of 10 up to at most 210: from 100, ten taps reach
                // 200, the eleventh reaches 210, and after that the check fails.
                if (fMaxSpeed <= 200) {
                    fMaxSpeed += 10f;
                    mSpeedoMeterView.setmMaxSpeed(fMaxSpeed);
                    if (mInfaSpeedMeter!=null) mInfaSpeedMeter.setMaxSpeed((int) fMaxSpeed);
                    tvMax.setText(getString(R.string.max__, String.valueOf((int) fMaxSpeed)));

                }
            }
        });

        butDecMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowers the maximum in steps of 10 while it is above 30, so from 100 the floor is
                // 30. Each change updates the gauge, the host and the label together.
                if (fMaxSpeed > 30) {
                    fMaxSpeed -= 10f;
                    mSpeedoMeterView.setmMaxSpeed(fMaxSpeed);
                    if (mInfaSpeedMeter!=null) mInfaSpeedMeter.setMaxSpeed((int) fMaxSpeed);
                    tvMax.setText(getString(R.string.max__, String.valueOf((int) fMaxSpeed)));
                }
            }
        });
        
        // Only imperial sets a unit; metric keeps whatever unit the gauge uses by default.
        if (!gbMetric) mSpeedoMeterView.setUnitOfMeasurement("mph");
        
        mTvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInfaSpeedMeter!=null) mInfaSpeedMeter.showGpsChartSpeed();
            }
        });
        mTvAlti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInfaSpeedMeter!=null) mInfaSpeedMeter.showGpsChartAlti();
            }
        });
       
        butBell.setImageDrawable((gbBellOn) ? ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_bell_on) :
                                 ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_bell_off));
        butBell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new flag is written to the preference read in onCreate, so it survives a
                // fresh start. Turning the bell on plays sound 0 as feedback.
                gbBellOn = !gbBellOn;
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("pref.bell.on", gbBellOn).apply();

                butBell.setImageDrawable((gbBellOn) ? ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_bell_on) : ContextCompat.getDrawable(getContext(), R.drawable.ic_alarm_bell_off));
                if (gbBellOn) mySounds.playSound(0);
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        // A new MySounds is created on every start and released in onStop, matching the fragment's
        // started lifetime.
        super.onStart();
        // init sounds
        mySounds = new MySounds(getContext());
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as an int, so the maximum is restored as a whole number.
        outState.putInt(SPEEDMETER_VMAX, (int) fMaxSpeed);
        outState.putBoolean(USE_METRIC, gbMetric);
        outState.putBoolean(BELL_ON, gbBellOn);
    }

    @Override
    public void onStop() {
        super.onStop();
        //release sounds
        mySounds.cleanUp();
    }

    /**
     * May be called before or after the view exists; until it is called, the callbacks are
     * skipped.
     */
    public void setCallBacks(InfaSpeedMeter infaSpeedMeter){
        mInfaSpeedMeter = infaSpeedMeter;
    }

    /**
     * Stores the average in the gauge's safe-speed-limit field, which setSpeed reads back for the
     * average label. Call this only after onCreateView, because it uses the gauge directly.
     */
    public void setAvgSpeed(double fAvg){
        mSpeedoMeterView.setmSafeSpeedLimit((float) fAvg);
    }

    public void setSpeed(float speed, String alti, String time, String distance) {
        // Readings that arrive before onCreateView has created the gauge are dropped.
        if (mSpeedoMeterView == null) return;

        mSpeedoMeterView.setSpeed(speed);
        mTvAlti.setText(alti);
        mTvTime.setText(time);

        final float fAvg = mSpeedoMeterView.getmSafeSpeedLimit();

        // Locale.ENGLISH forces a decimal point, so an average of 12.345 shows as the ∅ sign
        // followed by 12.3.
        mTvAvg.setText(String.format(Locale.ENGLISH,"%s %.1f","\u2205", fAvg));


    }

}
