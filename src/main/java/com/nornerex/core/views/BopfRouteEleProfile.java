/*
 * Shows a route name and an elevation profile chart in a bottom sheet. onCreate takes the route
 * name and a KML string from the arguments and reads the imperial-units setting. onCreateView
 * parses the KML into points with Utils.kmlString2Lllh and plots cumulative distance against
 * altitude using the hellocharts library. The chart is hidden when there is no KML, the parser
 * yields no points, or the highest altitude found is not above zero.
 */
package com.nornerex.core.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.LatLongH;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.model.PointValue;
import com.nornerex.core.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BopfRouteEleProfile extends BottomSheetDialogFragment {
    private final MyLog myLog = new MyLog(false);
    private String mRouteName;
    private String mKmlString;
    /**
     * True means kilometres and metres. onCreate overwrites it from the setting, and an absent
     * setting means metric.
     */
    private boolean mbMetric = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            mRouteName = arg.getString("arg.route.name");
            mKmlString = arg.getString("arg.kml.string");
        }
        // Read on each creation and never saved in state, so a changed setting shows up when the
        // sheet is recreated.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mbMetric = !prefs.getBoolean("setting.imperial.units", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View smv = inflater.inflate(R.layout.bopf_ele_profile, null, false);
        TextView tvRouteName = smv.findViewById(R.id.routename);
        tvRouteName.setText(mRouteName);
        LineChartView chart = smv.findViewById(R.id.elevation_chart);
        // A parse failure only prints the stack trace. The chart then gets no data and keeps the
        // visibility set in the layout.
        try {
            loadRouteChartData(chart);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return smv;
    }

    private void loadRouteChartData(LineChartView chart) throws IOException {
        List<LatLongH> kml_pl = new ArrayList<>();
        // A null or empty KML string leaves the list empty, which hides the chart below.
        if ((null != mKmlString) && !mKmlString.isEmpty()) {
            kml_pl = Utils.kmlString2Lllh(mKmlString);
        }
        // The parser result is also checked for null.
        if ((kml_pl != null) && !kml_pl.isEmpty()) {
            generateChartData(kml_pl, chart);
        } else {
            chart.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a non-empty list. The first point sits at distance 0, and each later point sits at the
     * running sum of Utils.getDistanceKm between consecutive points, so x is the distance
     * travelled along the route. Metric example: heights 100, 120 and 90 m with gaps of 0.4 and
     * 0.6 km give (0,100), (0.4,120) and (1.0,90).
     */
    private void generateChartData(List<LatLongH> finalLocList, LineChartView chart) {

        List<Line> lines = new ArrayList<>();
        List<PointValue> values = new ArrayList<PointValue>();
        // Heights are stored in metres and converted with Const.M_TO_FT only for display in
        // imperial mode.
        double altitude = mbMetric ? finalLocList.get(0).h : finalLocList.get(0).h * Const.M_TO_FT;
        values.add(new PointValue(0, (float) altitude).setLabel(""));

        double distance = 0D;
        int maxAltitude = (int) finalLocList.get(0).h;
        for (int i = 1; i < finalLocList.size(); i++) {
            double lat1 = finalLocList.get(i).getLatitude();
            double lon1 = finalLocList.get(i).getLongitude();
            double lat2 = finalLocList.get(i - 1).getLatitude();
            double lon2 = finalLocList.get(i - 1).getLongitude();
            float res = Utils.getDistanceKm(lat1, lon1, lat2, lon2);

            // The sum always stays in kilometres; only the plotted x value is converted to miles.
            distance = distance + res;
            altitude = mbMetric ? finalLocList.get(i).h : finalLocList.get(i).h * Const.M_TO_FT;
            double dist = mbMetric ? distance : (distance * Const.KM_TO_MILES);
            PointValue pv = new PointValue((float) dist, (float) altitude);
            pv.setLabel("");
            values.add(pv);
            // Tracks the highest plotted altitude, truncated to int, which decides below whether
            // there is anything to draw.
            if (maxAltitude < altitude) {
                maxAltitude = (int) altitude;
            }
        }

        // If no altitude is above zero, there is no profile to show and the chart is hidden.
        if (maxAltitude > 0) {
            Line line = new Line(values);
            line.setColor(ChartUtils.COLORS[0]);
            line.setStrokeWidth(2);
            line.setCubic(false);
            line.setFilled(false);
            line.setPointRadius(1);
            line.setHasLabels(true);
            line.setHasLines(true);
            line.setHasPoints(true);
            lines.add(line);

            LineChartData data = new LineChartData(lines);
            String eleUnit;
            String distUnit;
            Axis axisX = new Axis();
            // The axis titles take their unit from mbMetric, so they match the converted point
            // values.
            if(!mbMetric) {
                eleUnit = "ft";
                distUnit = "mi";
            } else {
                eleUnit = "m";
                distUnit = "km";
            }
            Axis axisY = new Axis().setHasLines(true);
            axisY.setName(getString(R.string.altitude) + " " + eleUnit);
            axisX.setName(distUnit);
            data.setAxisYLeft(axisY);
            data.setAxisXBottom(axisX);
            data.setBaseValue(Float.NEGATIVE_INFINITY);
            chart.setLineChartData(data);
            chart.setVisibility(View.VISIBLE);
        } else {
            chart.setVisibility(View.GONE);
        }
    }
}
