/*
 * Shows a bottom-sheet chart of altitude against distance along a route that arrives as a KML
 * string. onCreate takes the KML, route name and elevation-tile folder from saved state or
 * arguments. onCreateView parses the KML into parallel latitude, longitude and altitude arrays;
 * refreshChart then derives cumulative distances and the height range, generateData builds the
 * plotted series, and resetViewport fixes the visible window. The refresh button re-reads
 * altitudes from a .hgt tile on a background thread and rebuilds the chart. Each rebuild writes
 * the altitudes back into the KML and reports them through InfaRouteAltitude, and units follow the
 * imperial-units preference.
 */
package com.nornerex.core.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.HgtReader;
import com.nornerex.core.data.LatLongH;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;

public class ChartRouteAltitudeDlgFragment extends BottomSheetDialogFragment {
    private final MyLog myLog = new MyLog(false);

    /**
     * Points parsed from kmlString; refreshAlitude writes altitudes back into these objects before
     * regenerating the KML.
     */
    private List<LatLongH> listLatLongH;

    private LineChartView chart;

    /**
     * X-axis span of the viewport: it starts at 30 and generateData resets it to the rounded route
     * length in display units plus one.
     */
    private int numberOfPoints = 30;

    private final ValueShape shape = ValueShape.CIRCLE;

    //data
    private String kmlString;
    private String mDemFolderName;
    /**
     * routeLat, routeLon, routeAlti and routeDist are parallel arrays indexed by route point;
     * routeAlti holds meters truncated to int.
     */
    private double[] routeLat;
    private double[] routeLon;
    private int[] routeAlti;
    /**
     * Cumulative distance in km from the first point, so routeDist[0] is 0 and the last entry
     * equals gdist.
     */
    private float[] routeDist;
    private float gdist; //max distance of route in km
    /**
     * Height range in display units (feet when bMetric is false), used as the viewport bottom and
     * top.
     */
    private float mHmax;
    private float mHmin;
    private String routeName;
    /**
     * True unless the imperial-units preference is set; it selects km and m or miles and feet for
     * the chart.
     */
    private boolean bMetric;

    private InfaRouteAltitude infaRouteAltitude;

    // interaction with calling fragments/activities
    public void setInfaRouteAltitude(InfaRouteAltitude infaRouteAltitude) {
        this.infaRouteAltitude = infaRouteAltitude;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the arguments bundle supplies the same keys that onSaveInstanceState
        // writes, so one of the two bundles must be non-null and carry extra.kmlString, or the
        // length call below fails.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        kmlString = savedInstanceState.getString("extra.kmlString");
        myLog.i("kmlString.length() " + kmlString.length());
        routeName = savedInstanceState.getString("extra.routeName");
        mDemFolderName = savedInstanceState.getString("extra.demFolder");
        // The unit choice is read from preferences on every creation rather than from the saved
        // extra.metric value.
        bMetric=!PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("setting.imperial.units", false);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The KML saved here already carries any altitudes refreshed from the tile, because
        // refreshAlitude regenerates kmlString.
        outState.putString("extra.kmlString", kmlString);
        outState.putString("extra.routeName", routeName);
        outState.putString("extra.demFolder", mDemFolderName);
        outState.putBoolean("extra.metric",bMetric);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        myLog.i("");
        if (item.getItemId() == android.R.id.home) {
            // app icon in toolbar clicked
            dismiss();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        myLog.i("");
        View rootView = inflater.inflate(R.layout.fragment_routealti_chart, container, false);
        chart = rootView.findViewById(R.id.chart);

        ImageButton exitButton = rootView.findViewById(R.id.route_chart_exit);
        exitButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_back_white_36dp, null));
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        // Fills the route arrays; they stay null when the KML cannot be parsed, which the next
        // check catches before any array access.
        initChartData();

        if (routeLat == null || routeLat.length <= 0 || routeLon == null || routeLon.length <= 0) {
            Toast.makeText(getActivity(), getString(R.string.no_valid_route_data),
                    Toast.LENGTH_LONG).show();
            return rootView;
        }

        // Only the tile containing the first route point is opened, and the refresh button is
        // shown only if that file exists in the elevation folder.
        final File hgtFile = new File(mDemFolderName,
                Utils.getTileName(routeLat[0],routeLon[0]).toUpperCase()+".hgt");
        myLog.I("hgtFile "+hgtFile.getPath()+" exists "+hgtFile.exists());

        ImageButton refreshButton = rootView.findViewById(R.id.route_chart_refresh);
        refreshButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_refresh_white_36dp, null));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                refreshEleHgt_background(hgtFile); // use background thread
            }
        });
        refreshButton.setVisibility(hgtFile.exists() ? View.VISIBLE : View.INVISIBLE);

        // refreshChart needs at least one altitude, because it seeds the height range from
        // routeAlti[0].
        if (routeAlti != null && routeAlti.length > 0) {
            chart.setLineChartData(refreshChart());
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_ele_refresh),
                    Toast.LENGTH_LONG).show();
        }

        // Disable viewport recalculations, the viewport is set in resetViewport()
        chart.setViewportCalculationEnabled(false);
        // Must follow setLineChartData, because refreshChart sets mHmin and mHmax and generateData
        // sets numberOfPoints, which the viewport uses.
        resetViewport();

        return rootView;
    }

    private void initChartData() {
        // calculates all data for elevation from KML
        try {
            // Returns null or throws IOException for unusable input; both leave the route arrays
            // unset.
            listLatLongH = Utils.kmlString2Lllh(kmlString);
            if (listLatLongH == null) {
                myLog.I("No valid input route found");
                return;
            }
            myLog.i("listLatLongH.size() " + listLatLongH.size());
            routeLat = new double[listLatLongH.size()];
            routeLon = new double[listLatLongH.size()];
            routeAlti = new int[listLatLongH.size()];
            for (int i = 0; i < listLatLongH.size(); i++) {
                myLog.i(listLatLongH.get(i).toString());
                routeLat[i] = listLatLongH.get(i).latitude;
                routeLon[i] = listLatLongH.get(i).longitude;
                // The cast truncates toward zero, e.g. 412.9 m becomes 412.
                routeAlti[i] = (int) listLatLongH.get(i).h;
            }
            myLog.i("route points " + routeLat.length);
        } catch (IOException e) {
            myLog.I("No valid input route found");
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void refreshEleHgt_background(final File hgtFile) {
        myLog.i("mDemFolderName "+mDemFolderName);
        // Without a folder no tile can be located, so no dialog is shown and no task is started.
        if (mDemFolderName == null) {
            myLog.I("demFolderName = null");
            return;
        }

        // pop up progress dialogue box
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
        // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
        dialog.setCancelable(false);
        LayoutInflater li = LayoutInflater.from(getContext());
        final View dialogView = li.inflate(R.layout.progressbar_dlg_indeterminate, null, false);

        dialog.setView(dialogView);
        final AlertDialog dlg = dialog.create();

        TextView pTitle= dialogView.findViewById(R.id.progress_title);
        pTitle.setText(getString(R.string.elevationroutechartmenu));
        dlg.show();

        // Orientation is locked while the task runs, so a rotation cannot recreate the activity
        // mid-task; afterwards the previous value is restored unless it was itself LOCKED.
        final int prevOrientation = requireActivity().getRequestedOrientation();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // One-element array so the anonymous task can change the flag; it ends true only if at
        // least one point got an elevation from the tile.
        final boolean[] hgtOk = {true};

        //noinspection RedundantInstantiationObject
        new BackgroundTask(getActivity(), new BackgroundTask.InfaBackgroundTask() {
            @Override public void onPostExecute() {
                //runs on main thread

                dlg.dismiss();
                // On failure the old altitudes and chart are kept; only the orientation is
                // restored.
                if (!hgtOk[0]) {
                    Toast.makeText(getActivity(), getString(R.string.no_ele_refresh),
                            Toast.LENGTH_LONG).show();
                    if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED)
                        requireActivity().setRequestedOrientation(prevOrientation);
                    return;
                }
                // Rebuilding recomputes distances, the height range and the KML from the updated
                // routeAlti.
                chart.setLineChartData(refreshChart());
                // Disable viewport recalculations, the viewport is set in resetViewport()
                chart.setViewportCalculationEnabled(false);
                resetViewport();
                if (prevOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED)
                    requireActivity().setRequestedOrientation(prevOrientation);

            }
        }) {
            boolean bResult=true;
            @Override public void doInBackground() {
                // runs on a background thread
                try {
                    // An exception from opening or reading the tile lands in the catch below and
                    // marks the refresh as failed.
                    HgtReader hgtReader = new HgtReader(hgtFile);
                    // An unreadable tile gives NO_ELEVATION for every point.
                    hgtOk[0] = false;
                    for (int i = 0; i < routeAlti.length; i++) {
                        int newAlti = (int) hgtReader.getElevationFromHgt(new LatLong(routeLat[i], routeLon[i]));
                        myLog.i("newAlti " + newAlti);
                        // Points without tile data keep their previous altitude, so a partial
                        // result mixes KML heights and tile heights.
                        if (newAlti != HgtReader.NO_ELEVATION) {
                            routeAlti[i] = newAlti;
                            hgtOk[0] = true;
                            if (mHmax < routeAlti[i]) mHmax = routeAlti[i];
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    myLog.I(e.getMessage());
                    bResult=false;
                    hgtOk[0]=false;
                }
            }
        }.execute();
    }

    private void refreshAlitude(int[] newRouteAlti) {
        // A length mismatch is only logged; the copy below stops at the shorter of the two
        // lengths.
        if (newRouteAlti.length != listLatLongH.size()) {
            myLog.I("size mismatch routeAlti and listLatLongH");
        }
        for (int i = 0; i < Math.min(newRouteAlti.length, listLatLongH.size()); i++) {
            listLatLongH.get(i).h = newRouteAlti[i];
        }
        // Regenerated so that saved state and later callers see the new heights.
        kmlString = Utils.llhToKmlString(listLatLongH, routeName, null);
        // When called from refreshChart, the listener receives the routeAlti array itself, not a
        // copy.
        if (infaRouteAltitude!=null) infaRouteAltitude.refresh(newRouteAlti);
    }

    private LineChartData refreshChart() {
        // Precondition: routeAlti is non-empty and has the same length as routeLat and routeLon.
        gdist = 0f;
        mHmin = routeAlti[0];
        mHmax = routeAlti[0];

        routeDist=new float[routeAlti.length];
        routeDist[0] = 0;
        // Each step adds the distance between consecutive points, e.g. legs of 0.5 km and 1.2 km
        // give routeDist 0, 0.5, 1.7 and gdist 1.7.
        for (int i = 1; i < routeAlti.length; i++) {
            gdist +=
                    Utils.getDistanceKm(routeLat[i], routeLon[i], routeLat[i - 1], routeLon[i - 1]);
            routeDist[i]=gdist;
            if (routeAlti[i] < mHmin) mHmin = routeAlti[i];
            if (routeAlti[i] > mHmax) mHmax = routeAlti[i];
        }

        // Distances stay in km here and only the height range is converted, since generateData
        // converts each distance and altitude itself.
        if (!bMetric) {
            mHmin*=Const.M_TO_FT;
            mHmax*=Const.M_TO_FT;
        }
        // A constant-altitude route would give a zero-height viewport; e.g. 100 and 100 become 80
        // and 100, while 0 and 0 become -1 and 0.
        if (mHmin == mHmax) mHmin -= Math.max(Math.abs(mHmin) * .2F, 1F); //fix for flat routes

        refreshAlitude(routeAlti);

        return generateData();

    }

    private void resetViewport() {
        // Set viewport height range to (mHmin, mHmax)
        myLog.i("");
        // Copies the current maximum viewport and then overrides all four edges.
        final Viewport v = new Viewport(chart.getMaximumViewport());
        v.bottom = mHmin;
        v.top = mHmax;
        v.left = 0;
        // With numberOfPoints from generateData, a 12.4 km metric route rounds to 12,
        // numberOfPoints becomes 13 and the x range runs from 0 to 12.
        v.right = numberOfPoints - 1;
        chart.setMaximumViewport(v);
        chart.setCurrentViewport(v);
    }

    private LineChartData generateData() {

        // Rounded length in km or miles plus one, e.g. 5.6 km in metric rounds to 6, giving 7.
        numberOfPoints = (int) (Math.round(bMetric ? gdist : gdist*Const.KM_TO_MILES) + 1);
        myLog.i(String.valueOf(numberOfPoints));

        List<Line> lines = new ArrayList<>();
        List<PointValue> values = new ArrayList<>();
        for (int i=0; i < routeDist.length; i++) {
            // Each point plots cumulative distance against altitude, both converted to miles and
            // feet when bMetric is false.
            values.add(new PointValue((bMetric ? routeDist[i] : (float) (routeDist[i] * Const.KM_TO_MILES)), (bMetric ? routeAlti[i] : (float) (routeAlti[i] * Const.M_TO_FT))));
        }

        Line line = new Line(values);
        line.setColor(ChartUtils.COLORS[0]);
        line.setShape(shape);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasLabels(false);
        line.setHasLabelsOnlyForSelected(false);
        line.setHasLines(true);
        line.setHasPoints(false);
        // Routes with more than 300 points are drawn with a thin stroke of 1.
        if (routeDist.length > 300) line.setStrokeWidth(1);
        line.setPointColor(ChartUtils.COLORS[(0 + 1) % ChartUtils.COLORS.length]);
        lines.add(line);

        List<PointValue> values2 = new ArrayList<>();
        // The second series holds no values; it only carries a style for labelled orange points.
        Line line2 = new Line(values2);
        line2.setColor(ChartUtils.COLORS[0]);
        line2.setShape(shape);
        line2.setCubic(false);
        line2.setFilled(false);
        line2.setHasLabels(true);
        line2.setHasLabelsOnlyForSelected(false);
        line2.setHasLines(false);
        line2.setHasPoints(true);
        line2.setPointColor(ChartUtils.COLOR_ORANGE);
        line2.setPointRadius(10);
        lines.add(line2);


        LineChartData data = new LineChartData(lines);
        Axis axisX = new Axis().setHasLines(true).setTextColor(ChartUtils.COLOR_BLUE);
        Axis axisY = new Axis().setHasLines(true).setTextColor(ChartUtils.COLOR_BLUE);

        String heightUnit=(!bMetric ? "[ft]":"[m]");
        // gdist is in km and formatDist takes meters, so 1.7 km is passed as 1700.
        axisX.setName(Utils.formatDist(gdist*1000,bMetric)); //km to m
        axisY.setName(getActivity().getResources().getString(R.string.height)+" "+ heightUnit);

        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);

        // A negative-infinity base value keeps the filled area from being anchored at zero height,
        // so it reaches down to the bottom of the viewport.
        data.setBaseValue(Float.NEGATIVE_INFINITY);

        return data;
    }

    /**
     * Callback set through setInfaRouteAltitude; refresh receives the per-point altitudes in
     * meters after each chart rebuild.
     */
    public interface InfaRouteAltitude {
        void refresh(int[] routeAlti);
    }
}
