/*
 * Activity that exists only to host the GPS chart dialog. onCreate opens the dialog with velocity
 * shown, and the dialog's dismiss callback calls finish(), so closing the chart also closes this
 * screen.
 */
package com.nornerex.core;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.nornerex.core.ui.GpsChartDlgFragment;

public class ActivityGpsChart extends AppCompatActivity {

    MyLog myLog = new MyLog(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myLog.i("");

        showGpsElevationChart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myLog.i("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        myLog.i("");
    }

    private void showGpsElevationChart() {
        myLog.i("");
        GpsChartDlgFragment dlgFragment = new GpsChartDlgFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(Const.ARG_SHOW_VELO, true);
        bundle.putBoolean(Const.ARG_FINISH_ME, true);

        dlgFragment.setArguments(bundle);
        // The anonymous callback holds a reference to this activity. Its dismiss() is the only
        // path here that ends the activity.
        dlgFragment.setCallBacks(new GpsChartDlgFragment.InfaGpsChartDlgFragment() {

            @Override
            public void dismiss() {
                myLog.i("");
                finish();
            }
        });
        dlgFragment.show(getSupportFragmentManager(), GpsChartDlgFragment.class.getSimpleName());

    }
}
