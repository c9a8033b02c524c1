/*
 * Shows the recorded track in a full-screen dialog with a velocity chart, an altitude chart and a
 * text summary. onCreateView loads the track points once from the tracking database into four
 * parallel per-point lists: elapsed ms, segment metres, cumulative km and altitude in metres. From
 * these lists it builds both charts against cumulative distance, using miles, mph and feet when
 * the imperial preference is set. A bottom navigation bar switches between the two charts and the
 * summary, and each switch can restart a 10-second countdown that dismisses the dialog. Dismissal
 * cancels the countdown and notifies an optional callback registered through setCallBacks.
 */
package com.nornerex.core.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.dbtracking.DBtrackingPoints;
import com.nornerex.core.dbtracking.Tracking;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import com.nornerex.core.utils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

public class GpsChartDlgFragment extends DialogFragment {


    private final MyLog myLog = new MyLog(false);

    // per-point time, segment distance, cumulative distance and altitude
    private final ArrayList<Long> mGpsTime = new ArrayList<>();
    private final ArrayList<Integer> mGpsSegmentDistM = new ArrayList<>();
    private final ArrayList<Double> mGpsDistKm = new ArrayList<>();
    private final ArrayList<Integer> mGpsAlti = new ArrayList<>();

    /**
     * Total track length in whole metres, summed from per-segment values that were each truncated
     * to int, so it can fall slightly below the last cumulative km value times 1000; it sets the X
     * range, the distance title and the summary.
     */
    private double mSumDistM = 0;

    TextView mButExit;
    private LineChartView mLineChartView;
    private LineChartData mLineChartDataV;
    private LineChartData mLineChartDataH;
    private final List<PointValue> mValuesV = new ArrayList<>();
    private final List<PointValue> mValuesVavg = new ArrayList<>();
    /**
     * Peak of the raw, unsmoothed segment speeds in km/h, or mph when imperial; showChart draws
     * the velocity chart only when it is above 0.
     */
    private double mVmax;
    /**
     * Peak of the running average speed in the same unit; resetViewportV sizes the Y axis to
     * whichever of the two peaks is higher.
     */
    private double mVAvgmax;
    /**
     * Highest altitude in metres or feet; showChart draws the altitude chart only when it is above
     * 0.
     */
    private double mHmax;
    private boolean mbImperial;
    private final boolean hasLines = true;
    /**
     * Chooses which chart showChart draws; seeded from the arg.show.velo argument, then set by the
     * bottom navigation.
     */
    private boolean mbShowVelo = true;
    private TextView mTxtdist;
    private View mGpsChartInfo;
    private View mLL_labelavg;
    private TextView mTxtLabelAvg;
    private TextView mTvNodata;

    /**
     * Auto-dismiss countdown; before each new one starts, the previous one is cancelled so only
     * one runs at a time.
     */
    private MyCountDownTimer mCountTimer;


    private TextView mTvInfoDist;
    private TextView mTvInfoTime;
    private TextView mTvInfoGpsPoints;
    private TextView mTvInfoVelAvg;
    private TextView mTvInfoVelMax;
    private TextView mTvInfoAltMax;
    private TextView mTvInfoAltMin;
    private boolean mbFinishMe = false;
    /**
     * When false, showChart starts no countdown and hides the counter text instead.
     */
    private boolean mbStopSelf = true;
    /**
     * Running average speed per point; slot i-1 holds the value for point i, the same layout as
     * veloArray.
     */
    private double[] avgVeloArray;
    /**
     * Segment speed per point, smoothed once there are at least ten points.
     */
    private double[] veloArray;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be set before creation, because a null Bundle here would throw; the two
        // flags default to false when absent, while stopSelf defaults to true.
        mbShowVelo = args.getBoolean("arg.show.velo");
        mbFinishMe = args.getBoolean("arg.finish.me");
        mbStopSelf = args.getBoolean("stopSelf", true);
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read only once here, so the unit choice holds for every chart, label and summary for the
        // life of this fragment.
        mbImperial = mSharedPrefs.getBoolean("setting.imperial.units", false);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }


    /**
     * Because it appends to the field lists, a second call would add the whole track again after
     * the first copy.
     */
    public void createArrays() {
        createArraysFromDb();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        myLog.i("");
        // Cancelling stops the countdown from ticking or calling dismiss again after the dialog is
        // gone.
        if (mCountTimer != null) {
            mCountTimer.cancel();
        }
        // The optional callback hears of every dismissal, whether it came from the exit button,
        // the countdown or elsewhere.
        if (infaGpsChartDlgFragment != null) {
            infaGpsChartDlgFragment.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        View rootView = inflater.inflate(R.layout.fragment_gps_charts, container, false);
        mLineChartView = rootView.findViewById(R.id.chart);
        TextView mTimeCounter = rootView.findViewById(R.id.timercounter);
        mTxtdist = rootView.findViewById(R.id.textdistance);
        mTvNodata = rootView.findViewById(R.id.tv_nodata);
        BottomNavigationView navigation = rootView.findViewById(R.id.bottom_navigation);
        // The listener uses mGpsChartInfo and mLL_labelavg, which are looked up further down; it
        // first runs from setSelectedItemId at the end of this method, so those lookups must stay
        // before that call.
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        int id = item.getItemId();
                        item.setChecked(true);
                        if (id == R.id.gps_chart_altitude) {
                            myLog.i("gps_chart_altitude");
                            mbShowVelo = false;
                            mLineChartView.setVisibility(View.VISIBLE);
                            mGpsChartInfo.setVisibility(View.GONE);
                            mLL_labelavg.setVisibility(View.VISIBLE);
                            showChart(mTimeCounter);
                        } else if (id == R.id.gps_chart_velocity) {
                            myLog.i("gps_chart_velocity");
                            mbShowVelo = true;
                            mLineChartView.setVisibility(View.VISIBLE);
                            mGpsChartInfo.setVisibility(View.GONE);
                            mLL_labelavg.setVisibility(View.VISIBLE);
                            showChart(mTimeCounter);
                        } else if (id == R.id.gps_chart_info) {
                            myLog.i("gps_chart_info");
                            mLineChartView.setVisibility(View.GONE);
                            mGpsChartInfo.setVisibility(View.VISIBLE);
                            mLL_labelavg.setVisibility(View.INVISIBLE);
                            fillGpsInfo(mTimeCounter);
                        }
                        // Returning false stops BottomNavigationView from selecting the item
                        // itself; the setChecked(true) call above marks it instead.
                        return false;
                    }
                });

        mButExit = rootView.findViewById(R.id.but_exit);
        mButExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Must run before the chart building below, which reads the lists this fills.
        createArrays();

        mGpsChartInfo = rootView.findViewById(R.id.gpschart_info);
        mTvInfoDist = rootView.findViewById(R.id.travel_dist);
        mTvInfoTime = rootView.findViewById(R.id.travel_time);
        mTvInfoVelAvg = rootView.findViewById(R.id.vel_avg);
        mTvInfoVelMax = rootView.findViewById(R.id.vel_max);
        mTvInfoGpsPoints = rootView.findViewById(R.id.gpspoints);
        mTvInfoAltMax = rootView.findViewById(R.id.altimax);
        mTvInfoAltMin = rootView.findViewById(R.id.altimin);

        mLL_labelavg = rootView.findViewById(R.id.ll_labelavg);
        mTxtLabelAvg = rootView.findViewById(R.id.labelavg);

        // Chart data is built only for more than two points, and showChart also needs at least six
        // before it draws; with fewer, the chart fields stay unset and the no-data text shows.
        if (mGpsTime.size() > 2) {
            // generateValuesV must come before generateChartDataV, which reads the veloArray and
            // avgVeloArray it fills.
            mVmax = generateValuesV();
            generateChartDataV();
            mHmax = generateValuesH();
            generateChartDataH();
        }

        // With automatic calculation off, the viewport is only what resetViewportV or
        // resetViewportH sets.
        mLineChartView.setViewportCalculationEnabled(false);

        // Selecting an item fires the listener above, which draws the first chart and starts the
        // countdown.
        if (mbShowVelo) {
            navigation.setSelectedItemId(R.id.gps_chart_velocity);
        } else {
            navigation.setSelectedItemId(R.id.gps_chart_altitude);
        }
        return rootView;
    }

    /**
     * Puts the prepared velocity or altitude data into the chart view and fits its viewport, or
     * shows the no-data text when there are fewer than six points or the selected peak is not
     * above 0.
     */
    private void showChart(TextView mTimeCounter) {
        if (mGpsTime.size() >= 6) {
            myLog.i(String.valueOf(mbShowVelo));
            mTvNodata.setVisibility(View.GONE);
            if (mbShowVelo) {
                if (mVmax > 0) {
                    mLineChartView.setLineChartData(mLineChartDataV);
                    resetViewportV();
                    mTxtLabelAvg.setVisibility(View.VISIBLE);
                    mTvNodata.setVisibility(View.INVISIBLE);
                } else {
                    mTvNodata.setText(getString(R.string.max_equals_0));
                    mTvNodata.setVisibility(View.VISIBLE);
                }
            } else {
                if (mHmax > 0) {
                    mLineChartView.setLineChartData(mLineChartDataH);
                    resetViewportH();
                    mTxtLabelAvg.setVisibility(View.INVISIBLE);
                    mTvNodata.setVisibility(View.INVISIBLE);
                } else {
                    mTvNodata.setText(getString(R.string.max_equals_0));
                    mTvNodata.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // The no-data text keeps its current wording: the layout's own text, or the zero-peak
            // message if an earlier switch set it.
            mTvNodata.setVisibility(View.VISIBLE);
        }
        if (mbStopSelf) {
            if (mCountTimer != null) {
                mCountTimer.cancel();
            }
            // Runs 10 s with a tick each second, and MyCountDownTimer dismisses the dialog when it
            // finishes.
            mCountTimer = new MyCountDownTimer(10000, 1000, mTimeCounter);
            mCountTimer.start();
        } else {
            mTimeCounter.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Turns each segment into a speed and each point into a running average speed, then returns
     * the peak segment speed, in km/h or mph when imperial.
     */
    private double generateValuesV() {
        // calculate velocities form distance and time
        if (mGpsTime.size() < 2) return 0;
        double vel, velmax = 0, velmin = 9999, avgvelo, ftime;
        double[] vArray = new double[mGpsTime.size()];
        avgVeloArray = new double[mGpsTime.size()];
        mVAvgmax = 0;
        vArray[0] = 0;
        avgVeloArray[0] = 0;
        for (int i = 1; i < mGpsTime.size(); i++) {
            ftime = mGpsTime.get(i) - mGpsTime.get(i - 1);
            // Metres times 3600 over milliseconds gives km/h: 50 m in 5000 ms is 50 * 3600 / 5000
            // = 36 km/h.
            vel = mGpsSegmentDistM.get(i) * 3600.0 / ftime;
            if (mbImperial) {
                vel *= Const.KM_TO_MILES;
            }
            // The speed of the segment that ends at point i goes to slot i-1, so the last slot
            // stays 0; generateChartDataV reads only slots 0 to size-2.
            vArray[i - 1] = vel;
            if (vel < velmin) {
                velmin = vel;
            }
            if (vel > velmax) {
                velmax = vel;
            }
            // Cumulative km over elapsed ms, scaled by 3600 * 1000, gives km/h: 1.2 km after
            // 360000 ms is 12 km/h.
            avgvelo = mGpsDistKm.get(i) * 3600 * 1000 / mGpsTime.get(i);
            if (mbImperial) {
                avgvelo *= Const.KM_TO_MILES;
            }
            avgVeloArray[i - 1] = avgvelo;
            if (mVAvgmax < avgvelo) {
                mVAvgmax = avgvelo;
            }
        }
        ftime = mGpsTime.get(mGpsTime.size() - 1);
        // Short tracks keep the raw speeds; from ten points on, the speeds pass through the
        // five-point moving average.
        if (vArray.length >= 10) {
            veloArray = smoothArray(vArray);
        } else {
            veloArray = vArray;
        }
        myLog.i("return vmax " + String.valueOf(velmax));
        // The peak comes from the raw speeds, so it can be higher than every smoothed value that
        // is drawn.
        return velmax;
    }

    private void resetViewportV() {
        myLog.i(String.valueOf(mVmax));
        // fit viewport to the velocity range and the track length
        final Viewport v = new Viewport(mLineChartView.getMaximumViewport());
        v.bottom = 0;
        // A 3-unit margin above the higher of the two peaks keeps both lines below the top edge.
        v.top = (float) Math.max(mVAvgmax, mVmax) + 3;
        v.left = 0;
        // X range is the total distance plus 10 %, converted from m to km, or to miles when
        // imperial units are set.
        v.right = (float) ((mbImperial ? mSumDistM * Const.KM_TO_MILES : mSumDistM) * 1.1 / 1000);
        // Setting both the maximum and the current viewport shows the whole range at once, with
        // nothing scrolled out.
        mLineChartView.setMaximumViewport(v);
        mLineChartView.setCurrentViewport(v);
    }

    /**
     * Same fit as resetViewportV but with a 10-unit margin above the altitude peak, so a 250 m
     * peak gives a top of 260.
     */
    private void resetViewportH() {
        myLog.i(String.valueOf(mHmax));
        // fit viewport to the altitude range and the track length
        final Viewport v = new Viewport(mLineChartView.getMaximumViewport());
        v.bottom = 0;
        v.top = (float) mHmax + 10;
        v.left = 0;
        v.right = (float) ((mbImperial ? mSumDistM * Const.KM_TO_MILES : mSumDistM) * 1.1 / 1000);
        mLineChartView.setMaximumViewport(v);
        mLineChartView.setCurrentViewport(v);
    }

    /**
     * Builds the velocity chart data: one line of segment speeds and one filled line of running
     * average speeds, both plotted against cumulative distance.
     */
    private void generateChartDataV() {
        if (mGpsDistKm.size() < 2) return;
        float distX;
        List<Line> lines = new ArrayList<>();
        // velocity
        double mVelom, avgVelo;
        PointValue value, avgvalue;
        // Both lines start at the origin; point i then takes slot i-1 of the speed arrays, so each
        // speed is drawn at the distance where its segment ends.
        mValuesV.add(new PointValue(0, 0));
        mValuesVavg.add(new PointValue(0, 0));
        for (int i = 1; i < mGpsDistKm.size(); i++) {
            mVelom = veloArray[i - 1];
            avgVelo = avgVeloArray[i - 1];
            distX = (float) (mbImperial ? mGpsDistKm.get(i) * Const.KM_TO_MILES : mGpsDistKm.get(i));
            value = new PointValue(distX, (float) mVelom);
            avgvalue = new PointValue(distX, (float) avgVelo);
            mValuesV.add(value);
            mValuesVavg.add(avgvalue);
        }

        Line line = new Line(mValuesV);
        line.setColor(ChartUtils.COLORS[0]);
        line.setCubic(false);
        line.setFilled(false);
        line.setHasLabels(false);
        line.setHasLines(hasLines);
        line.setHasPoints(false);
        line.setPointColor(ChartUtils.COLORS[0]);
        // Tracks of more than 300 points get a thinner stroke.
        if (mGpsDistKm.size() > 300) {
            line.setStrokeWidth(1);
        }
        lines.add(line);
        Line aveLine = new Line(mValuesVavg);
        aveLine.setColor(ChartUtils.COLORS[3]);
        aveLine.setCubic(false);
        aveLine.setFilled(true);
        aveLine.setHasLabels(false);
        aveLine.setHasLabelsOnlyForSelected(false);
        aveLine.setHasLines(hasLines);
        aveLine.setHasPoints(false);
        lines.add(aveLine);
        mLineChartDataV = new LineChartData(lines);
        Axis axisY = new Axis().setHasLines(true).setTextColor(ChartUtils.COLOR_BLUE);
        String yUnit;
        String xUnit;
        if (mbImperial) {
            yUnit = "[mph]";
            xUnit = "[mi]";
        } else {
            yUnit = "[km/h]";
            xUnit = "[km]";
        }
        // Runs from onCreateView while the fragment is attached, which getActivity() needs to
        // return an activity.
        axisY.setName(getActivity().getResources().getString(R.string.gps_velocity) + " " + yUnit);  // set name of y axis
        Axis axisX = new Axis().setHasLines(true).setInside(true).setName(xUnit)
                .setTextColor(ChartUtils.COLOR_BLUE);  // set name of x axis
        mLineChartDataV.setAxisXBottom(axisX);
        mLineChartDataV.setAxisYLeft(axisY);
        // The title shows the total length, formatted by formatDist from the truncated metre sum.
        mTxtdist.setText(getString(R.string.altititle, formatDist(mSumDistM / 1000)));

        // no base line
        mLineChartDataV.setBaseValue(Float.NEGATIVE_INFINITY);
    }

    /**
     * Formats a km distance with one decimal below 10 and none from 10 on; the threshold is
     * checked on the km value before any mile conversion, and String.format uses the default
     * locale's decimal mark, so 9.96 km prints as 10.0 km.
     */
    public String formatDist(double distKm) {
        if (!mbImperial) {
            if (distKm < 10) {
                return String.format("%.1f km", distKm);
            } else {
                return String.format("%.0f km", distKm);
            }
        } else {
            if (distKm < 10) {
                return String.format("%.1f mi", distKm * Const.KM_TO_MILES);
            } else {
                return String.format("%.0f mi", distKm * Const.KM_TO_MILES);
            }
        }
    }

    /**
     * Fills the summary view with total distance, average and peak speed, highest and lowest
     * altitude, elapsed time and point count, then restarts the auto-dismiss countdown.
     */
    private void fillGpsInfo(TextView mTimeCounter) {
        double vel;
        double velmax = 0;
        int mini = 99999, maxi = 00, alti;
        mTvNodata.setVisibility(View.GONE);
        String sVelFormat;


        int numberOfPoints = mGpsTime.size();
        if (numberOfPoints >= 2) {
            // km/h; formatSpeed converts to mph when imperial
            for (int i = 1; i < mGpsTime.size(); i++) {
                long deltaMsec = mGpsTime.get(i) - mGpsTime.get(i - 1);
                // Same km/h formula as generateValuesV, but unsmoothed and kept in km/h, because
                // formatSpeed converts for display.
                vel = mGpsSegmentDistM.get(i) * 3600.0 / deltaMsec;
                if (vel > velmax) {
                    velmax = vel;
                }
                myLog.i("velo " + String.valueOf(vel));
            }

            // Running minimum and maximum over every stored altitude, in whole metres.
            for (int i = 0; i < mGpsAlti.size(); i++) {
                alti = mGpsAlti.get(i);
                if (alti < mini) {
                    mini = alti;
                }
                if (alti > maxi) {
                    maxi = alti;
                }
            }
            mTvInfoDist.setText(Utils.formatDist(mSumDistM, !mbImperial));

            // Total metres times 3600 over elapsed ms gives km/h: 6000 m over 1800000 ms is 12
            // km/h.
            double meanvelo = mSumDistM * 3600 / mGpsTime.get(numberOfPoints - 1);
            myLog.i("avgvelo " + meanvelo);
            sVelFormat = formatSpeed(meanvelo);
            mTvInfoVelAvg.setText(sVelFormat);

            // max velocity
            sVelFormat = formatSpeed(velmax);
            mTvInfoVelMax.setText(sVelFormat);
            myLog.i("vmax " + velmax);
            // max alti
            mTvInfoAltMax.setText(Utils.formatAlti(maxi, !mbImperial));

            // min alti
            mTvInfoAltMin.setText(Utils.formatAlti(mini, !mbImperial));
            //totalmovingtime
            mTvInfoTime.setText(formatTime(mGpsTime.get(numberOfPoints - 1)));
        }
        // number of points
        String sf = String.format("%d", numberOfPoints);
        // The point count is shown even with fewer than two points, when the other fields keep
        // their layout text.
        mTvInfoGpsPoints.setText(sf);
        // stop
        if (mCountTimer != null) {
            mCountTimer.cancel();
        }
        // Unlike showChart, this restarts the countdown whatever the value of mbStopSelf.
        mCountTimer = new MyCountDownTimer(10000, 1000, mTimeCounter);
        mCountTimer.start();
    }

    /**
     * Takes km/h and prints it with one decimal, converting to mph when imperial.
     */
    private String formatSpeed(double speed) {
        if (!mbImperial) {
            return String.format("%.1f %s", speed, "KmH");
        } else {
            return String.format("%.1f %s", speed * Const.KM_TO_MILES, "mph");
        }
    }

    /**
     * Inner class so it can read string resources and dismiss this fragment; its ticks step
     * through labels once, then stay on the final empty entry.
     */
    public class MyCountDownTimer extends CountDownTimer {
        private final TextView tvTimeCounter;
        int is = 0;
        final String[] labels = new String[]{getString(R.string.timercount6),
                getString(R.string.timercount5),
                getString(R.string.timercount4),
                getString(R.string.timercount3),
                getString(R.string.timercount2),
                getString(R.string.timercount1),
                ""};

        MyCountDownTimer(long startTime, long interval, TextView timeCounter) {
            super(startTime, interval);
            tvTimeCounter = timeCounter;
        }

        /**
         * An IllegalStateException from dismiss is logged here, not thrown out of the timer
         * callback.
         */
        public void onFinish() {
            try {
                dismiss();
            } catch (IllegalStateException ise) {
                myLog.I("IllegalStateException");
            }
        }

        /**
         * With a 10 s run and a 1 s interval, the six labels show on the first six ticks and any
         * later tick shows the empty string.
         */
        public void onTick(long millisUntilFinished) {
            tvTimeCounter.setText(labels[is]);
            if (is < labels.length - 1) {
                is++;
            }
        }

    }

    /**
     * Five-point centred moving average; the first two and last two values are copied unchanged
     * because their window would run past the ends. For 10, 20, 30, 40, 50 the middle value
     * becomes 150 / 5 = 30. The only caller passes at least ten values.
     */
    private double[] smoothArray(double[] velocities) {
        double smoothed[] = new double[velocities.length];
        int count = velocities.length;
        smoothed[0] = velocities[0];
        smoothed[1] = velocities[1];
        for (int i = 2; i < count - 2; i++) {
            smoothed[i] = (velocities[i - 2] + velocities[i - 1] + velocities[i + 0] + velocities[i + 1] + velocities[i + 2]) / 5.;
            myLog.i(velocities[i] + " smooth " + smoothed[i]);
        }
        smoothed[count - 2] = velocities[count - 2];
        smoothed[count - 1] = velocities[count - 1];
        return smoothed;
    }

    /**
     * Returns the highest altitude, in feet when imperial, or 0 with fewer than two points;
     * because the running maximum starts at 0, a track with no altitude above 0 returns 0, and
     * showChart then shows the zero-peak message.
     */
    private double generateValuesH() {
        double alti, maxalti = 0, ftime;
        if (mGpsSegmentDistM.size() < 2) return 0;

        for (int i = 0; i < mGpsAlti.size(); i++) {
            alti = mGpsAlti.get(i);
            if (alti > maxalti) maxalti = alti;
        }
        ftime = mGpsTime.get(mGpsTime.size() - 1) / 60000f;
        myLog.i("numberOfPointsH " + ftime);
        if (mbImperial) {
            maxalti *= Const.M_TO_FT;
        }
        return maxalti;
    }

    /**
     * Builds the altitude chart data: one filled line with a point for every stored position,
     * starting at distance 0, plotted against cumulative distance.
     */
    private void generateChartDataH() {
        if (mGpsAlti.size() < 2) return;
        myLog.i("");
        float distX;
        List<Line> lines = new ArrayList<>();
        List<PointValue> values = new ArrayList<>();

        // Height
        for (int i = 0; i < mGpsAlti.size(); i++) {
            distX = (float) (mbImperial ? mGpsDistKm.get(i) * Const.KM_TO_MILES : mGpsDistKm.get(i));
            // Altitudes are stored as whole metres and converted to feet when imperial.
            float h = mbImperial ? (float) (mGpsAlti.get(i) * Const.M_TO_FT) : mGpsAlti.get(i);
            PointValue value = new PointValue(distX, h);
            values.add(value);
        }

        Line line = new Line(values);
        line.setColor(ChartUtils.COLORS[0]);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasLabels(false);
        line.setHasLabelsOnlyForSelected(false);
        line.setHasLines(hasLines);
        line.setHasPoints(false);
        line.setPointColor(ChartUtils.COLORS[0]);

        // Same thin stroke above 300 points as the velocity chart.
        if (mGpsAlti.size() > 300) {
            line.setStrokeWidth(1);
        }
        lines.add(line);
        mLineChartDataH = new LineChartData(lines);
        Axis axisY = new Axis().setHasLines(true).setTextColor(ChartUtils.COLOR_BLUE);
        String yUnit;
        String xUnit;
        if (mbImperial) {
            yUnit = "[ft]";
            xUnit = "[mi]";
        } else {
            yUnit = "[m]";
            xUnit = "[km]";
        }
        axisY.setName(getActivity().getResources().getString(R.string.height) + " " + yUnit);  // set name of y axis
        Axis axisX = new Axis().setHasLines(true).setInside(true).setName(xUnit)
                .setTextColor(ChartUtils.COLOR_BLUE);  // set name of x axis
        mLineChartDataH.setAxisXBottom(axisX);
        mLineChartDataH.setAxisYLeft(axisY);
        mTxtdist.setText(getString(R.string.altititle, formatDist(mSumDistM / 1000)));

        // no base line
        mLineChartDataH.setBaseValue(Float.NEGATIVE_INFINITY);
    }

    /**
     * Converts ms to hours and minutes and drops leftover seconds: 5430000 ms is 90 min, shown as
     * 1:30 followed by the hours label.
     */
    private String formatTime(long time) {
        long mintime = time / 60000;
        long hrs = (int) mintime / 60;
        int min = (int) (mintime % 60);
        return String.format("%d:%02d %s", hrs, min, getString(R.string.hrs));
    }

    /**
     * reads db cursor and fills into arrays
     */
    private void createArraysFromDb() {
        List<LatLongH> listLatLongHs = new ArrayList<>();
        // Points come from the shared Tracking instance's point database; if it is closed, the
        // lists stay empty.
        DBtrackingPoints dBtrackingPoints = Tracking.getInstance(getContext()).getDBtrackingPoints();
        if (!dBtrackingPoints.isOpen()) {
            myLog.I("DBtrackingPoints is closed");
        } else {
            // try-with-resources closes the cursor even when a column lookup throws.
            try (Cursor cursor = dBtrackingPoints.getCursor()) {
                double latitude, longitude, altitude;
                long time;
                // Each pass reads the current row before it moves, so this depends on getCursor
                // returning a cursor already on its first row.
                while (!cursor.isAfterLast()) {
                    latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
                    time = cursor.getLong(cursor.getColumnIndex("datetime"));
                    LatLongH aLatLongH = new LatLongH(latitude, longitude, altitude, time);
                    listLatLongHs.add(aLatLongH);
                    cursor.moveToNext();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                myLog.I(e.getMessage());
            }
        }
        // With no rows, the four lists stay empty and onCreateView skips chart building.
        if (listLatLongHs.size() == 0) {
            return;
        }
        createArrayFromLlhs(listLatLongHs);
    }

    /**
     * creates arrays from List
     */
    void createArrayFromLlhs(List<LatLongH> listLatLongHs) {
        long gpsTime;
        int gpsDistanceM;
        double segmentKm;
        double gpsDistanceKm;
        // Needs a non-empty list, which the caller checks; point 0 gets zero time and distance,
        // and each later point adds one entry to all four lists, so they stay the same length.
        long startTime = listLatLongHs.get(0).lTime;
        mGpsTime.add(0L);
        mGpsSegmentDistM.add(0);
        mGpsDistKm.add(0.);
        mGpsAlti.add((int) listLatLongHs.get(0).h);
        mSumDistM = 0;
        gpsDistanceKm = 0;
        for (int i = 1; i < listLatLongHs.size(); i++) {
            // Casting truncates altitude toward zero, so 312.8 m is stored as 312.
            mGpsAlti.add((int) listLatLongHs.get(i).h);
            // Times are stored relative to the first point, so the last entry is the elapsed time
            // of the whole track.
            gpsTime = listLatLongHs.get(i).lTime - startTime;
            mGpsTime.add(gpsTime);
            segmentKm = Utils.getDistanceKm(listLatLongHs.get(i).latitude,
                    listLatLongHs.get(i).longitude,
                    listLatLongHs.get(i - 1).latitude,
                    listLatLongHs.get(i - 1).longitude);
            // Metres are truncated per segment while the cumulative km keeps full precision:
            // segments of 12.7 m and 8.9 m store 12 and 8 (sum 20) but a cumulative 0.0216 km.
            gpsDistanceM = (int) (1000 * segmentKm);
            mSumDistM += gpsDistanceM;
            mGpsSegmentDistM.add(gpsDistanceM);
            gpsDistanceKm += segmentKm;
            mGpsDistKm.add(gpsDistanceKm);
        }

    }

    private GpsChartDlgFragment.InfaGpsChartDlgFragment infaGpsChartDlgFragment;

    /**
     * Register this before the dialog is dismissed; onDismiss calls dismiss() on it only if it is
     * set.
     */
    public void setCallBacks(InfaGpsChartDlgFragment infaGpsChartDlgFragment) {
        this.infaGpsChartDlgFragment = infaGpsChartDlgFragment;
    }

    /**
     * Receiver for dialog dismissal, called from onDismiss.
     */
    public interface InfaGpsChartDlgFragment {
        void dismiss();
    }

}
