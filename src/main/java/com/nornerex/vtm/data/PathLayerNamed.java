/*
 * Holds a route as a list of RouteGeoPointH points drawn by a vtm PathLayer, plus turn
 * instructions kept as AlminavInstruction objects. setRoutePoints and setRoutePointsFromLllh
 * replace the point list, hand it to the base layer with setPoints, then rebuild the per-tenth
 * distance, altitude and gradient markers. Every distance is a sum of Utils.getDistanceKm over
 * consecutive points times 1000, so it is meters along the polyline. Instructions come from
 * GraphHopper instruction lists, from a JSON array string, or are made per point by
 * createSimpleInstructions, and getInstructionsJsonArrayString writes them back as JSON. Taps go
 * first to an optional listener, then to the base layer.
 */
package com.nornerex.vtm.data;

import android.content.Context;
import android.text.TextUtils;

import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.Utils;
import com.nornerex.vtm.MapActions;
import com.nornerex.vtm.MyLog;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

public class PathLayerNamed extends PathLayer {

    private int lineColor;
    private final Style style;
    private String name;
    /**
     * Setters store the given list itself rather than a copy, so later changes to that list show
     * up here.
     */
    private List<RouteGeoPointH> pointListH = new ArrayList<>();
    /**
     * Only used to choose units when createSimpleInstructions formats the remaining distance.
     */
    private boolean mbMetric = true;
    private final MyLog myLog = new MyLog(false);

    // distance, altitude and gradient markers at every tenth of the route
    private final int[] distIndex = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Eleven slots each: slot 0 is the route start and the last filled slot is the route end;
     * dDist holds cumulative meters and distIndex the point index, which stays -1 until
     * createDistMarker fills it.
     */
    private final int[] dDist = new int[distIndex.length];
    /**
     * Ten entries, one percent gradient per interval between neighbouring markers.
     */
    private final double[] dGradient = new double[distIndex.length - 1];
    /**
     * Altitudes are cast to int, so fractions are truncated.
     */
    private final int[] dAlti = new int[distIndex.length];
    private MapActions.OnTapRouteListener onTapRouteListener;
    /**
     * Set to true at the end of createSimpleInstructions.
     */
    private boolean bSimpleInstructions = false;

    /**
     * Null means no instructions at all, which hasInstructions reports; an empty list still counts
     * as having instructions.
     */
    private ArrayList<AlminavInstruction> mAlminavInstructionList;

    public ArrayList<AlminavInstruction> getAlminavInstructionList() {
        return mAlminavInstructionList;
    }

    public void setOnTapRouteListener(MapActions.OnTapRouteListener onTapRouteListener) {
        this.onTapRouteListener = onTapRouteListener;
    }

    public Style getStyle() {
        return style;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLineColor() {
        return lineColor;
    }

    public boolean hasSimpleInstructions() {
        return bSimpleInstructions;
    }

    public void setSimpleInstructions(boolean val) {
        bSimpleInstructions = val;
    }

    /**
     * Returns 0 for fewer than two points; no marker or instruction state is touched.
     */
    public double calcDistMeter() {
        double dist = 0;
        for (int i = 1; i < pointListH.size(); i++) {
            dist += Utils.getDistanceKm(pointListH.get(i).getLatitude(), pointListH.get(i).getLongitude(),
                    pointListH.get(i - 1).getLatitude(), pointListH.get(i - 1).getLongitude()) * 1000f;
        }
        return dist;
    }

    public PathLayerNamed(Map map, Style style) {
        super(map, style);
        this.style = style;
    }

    /**
     * The name has ".gpx" and ".kml" removed in all lower or all upper case anywhere they occur,
     * so "Trip.GPX" becomes "Trip" while "Trip.Gpx" is kept unchanged; a null name throws.
     */
    public PathLayerNamed(Map map, Style style, String name, int lineColor, MapActions.OnTapRouteListener onTapRouteListener,
                   boolean metric) {
        super(map, style);
        // remove file ext
        this.name = name.replace(".gpx".toUpperCase(), "").replace(".gpx", "").
                replace(".kml".toUpperCase(), "").replace(".kml", "");
        this.lineColor = lineColor;
        this.style = style;
        this.onTapRouteListener = onTapRouteListener;
        mbMetric = metric;

        myLog.i("[2] " + name);

    }

    /**
     * Builds a layer with no map and no style and does not call setPoints or createDistMarker. A
     * null or empty instruction string leaves no instruction list, and a JSON error sets it back
     * to null even if some entries were already parsed.
     */
    public PathLayerNamed(List<RouteGeoPointH> listGeoPoint, String sInstructions, Context context) {
        super(null, null);
        style = null;
        pointListH = listGeoPoint;

        if (sInstructions == null) {
            mAlminavInstructionList = null;
        } else {
            try {
                createInstructionsFromJsonArray(context, sInstructions);
            } catch (JSONException e) {
                e.printStackTrace();
                myLog.I(e.getMessage());
                mAlminavInstructionList = null;
            }
        }
    }


    /**
     * Throws IndexOutOfBoundsException on an empty route, as do getStart, getEnd and the LatLong
     * getters below.
     */
    GeoPoint getStartPoint() {
        return pointListH.get(0);
    }

    public void setRoutePoints(List<RouteGeoPointH> listGeoPoint) {
        myLog.i("points " + listGeoPoint.size());
        pointListH = listGeoPoint;
        setPoints(pointListH);
        createDistMarker();
    }


    public List<RouteGeoPointH> getRoutePoints() {
        return pointListH;
    }

    @Override
    public List<GeoPoint> getPoints() {
        // Builds new plain GeoPoints, so altitude, instruction and ratio data are dropped and
        // changes to the returned list do not reach the route.
        List<GeoPoint> list = new ArrayList<>();
        for (RouteGeoPointH rgph : pointListH) {
            list.add(new GeoPoint(rgph.getLatitude(), rgph.getLongitude()));
        }
        return list;
    }

    public String ToString() {
        // The color prints as unsigned hex, e.g. 0xFF0000FF gives "ff0000ff".
        return (name + "\n" + String.format("%x", lineColor));
    }

    public void setColor(int iColor) {
        lineColor = iColor;
    }

    public RouteGeoPointH getStart() {
        return pointListH.get(0);
    }

    public RouteGeoPointH getEnd() {
        int lastIndex = pointListH.size() - 1;
        return pointListH.get(lastIndex);
    }

    public LatLong getStartLatLong() {
        return new LatLong(pointListH.get(0).getLatitude(), pointListH.get(0).getLongitude());
    }

    public LatLong getEndLatLong() {
        int lastIndex = pointListH.size() - 1;
        return new LatLong(pointListH.get(lastIndex).getLatitude(), pointListH.get(lastIndex).getLongitude());
    }


    /**
     * Needs at least one point. Walks the cumulative distance and, each time it passes the next
     * tenth of the total, records that point in the next slot, so at most one slot per point even
     * if a long segment spans several tenths. Example with segments of 30, 30 and 40 m (total
     * 100): points 1, 2 and 3 fill slots 1 to 3, then slot 4 is set to the end; slots 5 to 10 keep
     * their earlier values and still get gradients.
     */
    public void createDistMarker() {
        double totDist = calcDistMeter();


        double oldDist = 0;
        int index = 1;

        dAlti[0] = (int) pointListH.get(0).getAltitude();
        dDist[0] = 0;
        distIndex[0] = 0;
        for (int i = 1; i < pointListH.size(); i++) {
            oldDist += Utils.getDistanceKm(pointListH.get(i).getLatitude(), pointListH.get(i).getLongitude(),
                    pointListH.get(i - 1).getLatitude(), pointListH.get(i - 1).getLongitude()) * 1000f;

            // The running sum repeats the same additions as calcDistMeter, so it never exceeds
            // totDist and index cannot pass 10 here.
            if (oldDist > index * 0.1 * totDist) {
                dDist[index] = (int) (oldDist);
                dAlti[index] = (int) pointListH.get(i).getAltitude();
                distIndex[index] = i;
                index = index + 1;
            }

        }
        // Whatever slot index reached, it is overwritten with the last point so the end is always
        // recorded.
        dAlti[index] = (int) pointListH.get(pointListH.size() - 1).getAltitude();
        distIndex[index] = pointListH.size() - 1;
        dDist[index] = (int) calcDistMeter();

        // calculate Gradient
        for (int i = 0; i < dGradient.length; i++) {
            dGradient[i] = calcGradient(i + 1);
        }

    }

    /**
     * Percent rise over horizontal meters between markers i-1 and i, e.g. 10 m higher over 200 m
     * gives 5.0; a zero or negative distance returns 100.
     */
    private double calcGradient(int i) {
        double dDelta = dDist[i] - dDist[i - 1];
        double dAltDelta = dAlti[i] - dAlti[i - 1];
        if (dDelta > 0) {
            return 100 * dAltDelta / dDelta;
        } else {
            return 100;
        }
    }

    /**
     * The scan starts at the first point. A route without points returns
     * Integer.MIN_VALUE.
     */
    public int getMaxH() {
        double dMaxH = Integer.MIN_VALUE;
        for (int i = 0; i < pointListH.size(); i++) {
            if (pointListH.get(i).getAltitude() > dMaxH) {
                dMaxH = pointListH.get(i).getAltitude();
            }
        }
        // The cast truncates, so 123.9 m gives 123.
        return (int) dMaxH;
    }

    /**
     * Ratios are measured against the caller's total, not the route's own length, and capped at
     * 1.0, so with a smaller total every later point reads 1.0. An empty route throws.
     */
    public void addjustDistanceRatios(double TotalDist) {
        pointListH.get(0).setDistRatio(0.0);
        double dist = 0;
        for (int i = 1; i < pointListH.size(); i++) {
            dist += Utils.getDistanceKm(pointListH.get(i).getLatitude(), pointListH.get(i).getLongitude(),
                    pointListH.get(i - 1).getLatitude(), pointListH.get(i - 1).getLongitude()) * 1000f;
            pointListH.get(i).setDistRatio(Math.min(1.0, dist / TotalDist));
            myLog.i(pointListH.get(i).getInstruction() + " " + pointListH.get(i).getDistRatio());
        }
    }

    /**
     * Needs at least one point. Each point except the last gets the distance reached at the
     * following point, so point i's ratio and remaining distance already count the segment to i+1.
     * With a total of 0 m the ratios become NaN and no turn is flagged.
     */
    public void createSimpleInstructions(String turn, String end) {
        myLog.i(turn);
        double totDist = calcDistMeter();

        double dist = 0;
        double nextTurnRatio = 0.1;

        pointListH.get(0).setDistRatio(0.0);

        for (int i = 0; i < pointListH.size() - 1; i++) {


            dist += Utils.getDistanceKm(pointListH.get(i).getLatitude(), pointListH.get(i).getLongitude(),
                    pointListH.get(i + 1).getLatitude(), pointListH.get(i + 1).getLongitude()) * 1000f;
            pointListH.get(i).setDistRatio(Math.min(1.0, dist / totDist));

            // E.g. turn "Continue" gives "Continue " followed by the remaining distance formatted
            // in metric or imperial units.
            String hint = String.format("%s %s", turn, Utils.formatDist(totDist - dist, mbMetric));
            pointListH.get(i).setInstruction(hint);
            pointListH.get(i).setInstructionSign(Instruction.CONTINUE_ON_STREET);

            // The threshold moves up by only 0.1 per flagged point, so with 1000 m and 50 m
            // spacing point 1 (ratio 0.1) is flagged, point 3 (0.2) next, and so on.
            if (pointListH.get(i).getDistRatio() >= nextTurnRatio) {
                // mark turn points
                pointListH.get(i).setTurn(true);
                nextTurnRatio += 0.1;
            } else {
                pointListH.get(i).setTurn(false);
            }

        }
        // at the end
        pointListH.get(pointListH.size() - 1).setDistRatio(1.0);
        pointListH.get(pointListH.size() - 1).setInstructionSign(Instruction.FINISH);
        pointListH.get(pointListH.size() - 1).setInstruction(end);
        bSimpleInstructions = true;
    }

    public ArrayList<LatLongH> getLatLongH() {
        ArrayList<LatLongH> ll = new ArrayList<>();
        for (RouteGeoPointH rgph : pointListH) {
            ll.add(new LatLongH(rgph.getLatitude(), rgph.getLongitude(), rgph.getAltitude(), rgph.getInstruction(), rgph.getInstructionSign(), rgph.isTurn()));
        }
        return ll;
    }

    /**
     * Builds the same list as getLatLongH.
     */
    public ArrayList<LatLongH> getLatLong() {
        ArrayList<LatLongH> ll = new ArrayList<>();
        for (RouteGeoPointH rgph : pointListH) {
            ll.add(new LatLongH(rgph.getLatitude(), rgph.getLongitude(), rgph.getAltitude(), rgph.getInstruction(), rgph.getInstructionSign(), rgph.isTurn()));
        }
        return ll;
    }

    /**
     * Needs at least one point. A first pass gets the total length so the second can store each
     * point's cumulative share of it; a 0 m total gives NaN ratios after the first point. Turn
     * flags are not copied and start false.
     */
    void setRoutePointsFromLllh(List<LatLongH> lllh) {
        myLog.i("points " + lllh.size());
        List<RouteGeoPointH> routePoints = new ArrayList<>();
        double totDist = 0;

        for (int i = 1; i < lllh.size(); i++) {
            totDist += Utils.getDistanceKm(lllh.get(i).latitude, lllh.get(i).longitude,
                    lllh.get(i - 1).latitude, lllh.get(i - 1).longitude) * 1000f;
        }
        double oldDist = 0;
        routePoints.add(new RouteGeoPointH(lllh.get(0).latitude, lllh.get(0).longitude, lllh.get(0).h, lllh.get(0).getInstruction(), lllh.get(0).getInstructionSign(), 0.0));
        for (int i = 1; i < lllh.size(); i++) {
            oldDist += Utils.getDistanceKm(lllh.get(i).latitude, lllh.get(i).longitude,
                    lllh.get(i - 1).latitude, lllh.get(i - 1).longitude) * 1000f;
            routePoints.add(new RouteGeoPointH(lllh.get(i).latitude, lllh.get(i).longitude, lllh.get(i).h, lllh.get(i).getInstruction(), lllh.get(i).getInstructionSign(),
                    oldDist / totDist));
        }

        pointListH = routePoints;
        setPoints(pointListH);
        createDistMarker();
    }

    // click listener
    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        // A tap is offered to the listener first and only falls through to the base layer when the
        // listener returns false or is not set.
        if (g.equals(Gesture.TAP)) {
            if (onTapRouteListener == null) {
                myLog.i("onTapRouteListener = null");
                return super.onGesture(g, e);
            }
            if (onTapRouteListener.onGesture(g, e)) {
                return true;
            }
            return super.onGesture(g, e);
        } else {
            return super.onGesture(g, e);
        }
    }


    public boolean hasInstructions() {
        return (mAlminavInstructionList != null);
    }

    /**
     * Appends to any existing instructions, creating the list if needed, whereas setGhInstructions
     * replaces them.
     */
    public void addGhInstructions(Context context, InstructionList ghInstructions) {
        // add to mAlminavInstructionList
        if (mAlminavInstructionList == null) {
            mAlminavInstructionList = new ArrayList<>();
        }
        for (Instruction instruction : ghInstructions) {
            mAlminavInstructionList.add(new AlminavInstruction(context, instruction));
        }
    }

    public void setGhInstructions(Context context, InstructionList ghInstructions) {
        mAlminavInstructionList = new ArrayList<>();
        for (Instruction instruction : ghInstructions) {
            mAlminavInstructionList.add(new AlminavInstruction(context, instruction));
        }
    }

    /**
     * Returns null rather than "[]" when there is no list, so absence and emptiness stay distinct.
     */
    public String getInstructionsJsonArrayString() throws JSONException {
        if (mAlminavInstructionList == null) {
            myLog.i("mAlminavInstructionList = null");
            return null;
        }
        JSONArray jArr = new JSONArray();
        for (AlminavInstruction ins : mAlminavInstructionList) {
            jArr.put(ins.getJson());
        }
        return (jArr.toString());
    }

    /**
     * A null or empty string returns without touching the current list. Otherwise the list is
     * replaced before parsing, so a bad element throws with only the earlier elements kept.
     */
    public void createInstructionsFromJsonArray(Context context, String jsonArray) throws JSONException {
        if (jsonArray == null || TextUtils.isEmpty(jsonArray)) return;
        myLog.i(name);
        myLog.i(jsonArray);
        JSONArray jArr = new JSONArray(jsonArray);
        mAlminavInstructionList = new ArrayList<>();

        for (int i = 0; i < jArr.length(); i++) {
            JSONObject jObj = jArr.getJSONObject(i);
            AlminavInstruction alminavInstruction = new AlminavInstruction(context, jObj);
            mAlminavInstructionList.add(alminavInstruction);
        }
    }

    /**
     * Stores the given list itself; null clears the instructions.
     */
    public void setInstructions(ArrayList<AlminavInstruction> instructions) {
        mAlminavInstructionList = instructions;
        if (mAlminavInstructionList != null) {
            myLog.i("mAlminavInstructionList " + mAlminavInstructionList.size());
        } else {
            myLog.i("mAlminavInstructionList = null");
        }
    }

}
