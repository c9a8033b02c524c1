/*
 * Bottom-sheet dialog that splits a route into ten equal-distance sections and lists each
 * section's gradient. The constructor stores the points and runs createDistArrays. That method
 * uses calcDistMeter for the total length, fills eleven boundaries with distance, interpolated
 * altitude and point index, and turns each neighbouring pair into a percentage via calcGradient.
 * The constructor then prints one line per section with an up or down arrow, the distance and
 * altitude at its end, and the unsigned gradient.
 */
package com.nornerex.core.ui;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

public class BotDlgRouteGradient extends BottomSheetDialog {

    private final MyLog myLog = new MyLog(false);
    private final ArrayList<LatLongH> listLatLongH;
    /**
     * Eleven boundaries, 0 to 10, each the point index where a tenth of the route is reached; -1
     * until set.
     */
    private final int[] distIndex = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private final int[] dAlti = new int[distIndex.length];
    private final int[] dDist = new int[distIndex.length];
    /**
     * Ten values; entry i is the gradient between boundary i and boundary i + 1.
     */
    private final double[] dGradient= new double[(distIndex.length-1)];


    public BotDlgRouteGradient(@NonNull Context context, ArrayList<LatLongH> listLatLongH, boolean bMetric) {
        super(context);
        this.listLatLongH = listLatLongH;
        createDistArrays();
        setContentView(R.layout.bottom_dlg_routegradient);
        setCancelable(true);
        StringBuilder sMessage = new StringBuilder();
        TextView tv_gradient = findViewById(R.id.tv_gradient);
        for (int xGradient = 0; xGradient < dGradient.length; xGradient++) {
            String sDirection;
            // For a descent the sign is dropped and the direction is carried by the down arrow
            // instead.
            if (dGradient[xGradient] < 0) {
                sDirection = "\u2198";
                sMessage.append(String.format("%2d: %s %s%.1f%s %s", xGradient, Utils.formatDist(dDist[xGradient + 1], bMetric), sDirection, -dGradient[xGradient], "%", Utils.formatAlti(dAlti[xGradient + 1], bMetric)));
                sMessage.append("\n");
            } else {
                sDirection = "\u2197";
                sMessage.append(String.format("%2d: %s %s%.1f%s %s", xGradient, Utils.formatDist(dDist[xGradient + 1], bMetric), sDirection, dGradient[xGradient], "%", Utils.formatAlti(dAlti[xGradient + 1], bMetric)));
                sMessage.append("\n");
            }
        }
        tv_gradient.setText(sMessage.toString());
    }

    public void createDistArrays() {
        // With no points the arrays stay zero, so the dialog still shows ten lines of 0.0%.
        if (listLatLongH.isEmpty()) {
            myLog.I("Route has no points");
            return;
        }

        // The total length must be known first, because every boundary is a fixed fraction of it.
        double routeDist = calcDistMeter();
        double dMeterLen = 0;
        int j = 1;
        dAlti[0] = (int) listLatLongH.get(0).getAltitude();
        dDist[0] = 0;
        distIndex[0] = 0;

        for (int i = 1; i < listLatLongH.size(); i++) {
            double dLat = listLatLongH.get(i).getLatitude();
            double dLon = listLatLongH.get(i).getLongitude();
            double dSegLen = Utils.getDistanceKm(dLat, dLon, listLatLongH.get(i - 1).getLatitude(), listLatLongH.get(i - 1).getLongitude()) * 1000;
            dMeterLen += dSegLen;
            // Boundary j lies j tenths along the route, e.g. at 500 m, 1000 m and so on for a
            // 5000 m route. A segment sets every boundary it passes, with distance and height
            // interpolated along it.
            while (j < distIndex.length - 1 && dMeterLen > (j * 0.1 * routeDist)) {
                // Share of the current segment that lies before the boundary. For a 5000 m route,
                // take a segment from 950 m to 1050 m with dSegLen 100. Boundary 2 at 1000 m gives
                // 1 - (1050 - 1000) / 100 = 0.5, so heights 200 and 210 interpolate to 205.
                double dFraction = 1 - (dMeterLen - j * 0.1 * routeDist) / dSegLen;
                double dAltiPrev = listLatLongH.get(i - 1).getAltitude();
                dDist[j] = (int) (j * 0.1 * routeDist);
                dAlti[j] = (int) (dAltiPrev + dFraction * (listLatLongH.get(i).getAltitude() - dAltiPrev));
                distIndex[j] = i;
                j++;
            }
        }
        // The last point closes the final boundary, at the full route length.
        j = distIndex.length - 1;
        dAlti[j] = (int) listLatLongH.get(listLatLongH.size() - 1).getAltitude();
        distIndex[j] = listLatLongH.size() - 1;
        dDist[j] = (int) routeDist;

        for (int i = 0; i < dGradient.length; i++) {
            myLog.i(i + ":" + distIndex[i] + " dist:" + dDist[i] + " " + (dDist[i] * 100 / routeDist) + "% alti:" + dAlti[i]);
            dGradient[i] = calcGradient(i + 1);
        }
    }

    /**
     * Percent rise over the distance between boundary listIndex - 1 and listIndex; for example,
     * +25 m over 500 m gives 5.0. When the distance difference is zero or negative, it returns
     * 100.
     */
    private double calcGradient(int listIndex) {
        double ret;
        double dDistHDiff, dDistHAlti;
        dDistHDiff = dDist[listIndex] - dDist[listIndex - 1];
        dDistHAlti = dAlti[listIndex] - dAlti[listIndex - 1];
        ret = 100;

        if (dDistHDiff > 0) {
            ret = (100. * dDistHAlti) / dDistHDiff;
        }
        myLog.i(listIndex + " " + ret + "%");
        return ret;
    }

    /**
     * Sums the distances between consecutive points, converted from kilometres to metres; returns
     * 0 for fewer than two points.
     */
    public double calcDistMeter() {
        double dMeterLen = 0;
        for (int i = 1; i < listLatLongH.size(); i++) {
            double dLat = listLatLongH.get(i).latitude;
            double dLon = listLatLongH.get(i).longitude;
            dMeterLen += Utils.getDistanceKm(dLat, dLon, listLatLongH.get(i - 1).latitude, listLatLongH.get(i - 1).longitude) * 1000;
        }
        return dMeterLen;
    }
}
