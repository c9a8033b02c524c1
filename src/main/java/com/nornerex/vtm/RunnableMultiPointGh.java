/*
 * Computes a path through an ordered list of waypoints, one section per consecutive pair, and
 * passes the joined points and turn instructions to a callback on the UI thread. When the map name
 * is "world", no GhWrapper is given or the vehicle is AIRPLANE, each section is filled with
 * great-circle bee-line points from generateBeelinePoints. Otherwise each section is routed by
 * GraphHopper through mGhWrapper.gh. The callback has to be set with setInfaRunnableGh before run
 * starts, since run reads it to post progress and the final result. The point and instruction
 * lists are built in place and handed out by reference, so the getters return the same objects the
 * callback receives.
 */
package com.nornerex.vtm;

import android.app.Activity;
import android.location.Location;

import com.nornerex.core.data.LatLongH;
import com.nornerex.core.graphhopper.GhWrapper;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

public class RunnableMultiPointGh implements Runnable {
    /**
     * Input waypoints; run treats each consecutive pair as one route section, so n points give n-1
     * sections.
     */
    private final List<LatLongH> lllh;
    private final boolean bInstructions;
    /**
     * Output path built by run, joined across all sections in waypoint order.
     */
    private final ArrayList<LatLongH> prevLatLongs;
    private final Activity mActivity;
    private final String mMapName;
    private final GhWrapper mGhWrapper;
    /**
     * Most recent GraphHopper response; it stays null in bee-line mode, which is what skips the
     * point-copying block in run.
     */
    private GHResponse resp;
    public InfaRunnableGh infaRunnableGh;
    /**
     * Gathers the instructions of every routed section in order and is the same object passed to
     * the result callback.
     */
    InstructionList instructionList = new InstructionList(null);
    MyLog myLog = new MyLog(false);

    public void setInfaRunnableGh(InfaRunnableGh infaRunnableGh) {
        this.infaRunnableGh = infaRunnableGh;
    }

    public InstructionList getInstructionList() {
        return instructionList;
    }

    public RunnableMultiPointGh(Activity activity, GhWrapper ghWrapper, String mapName, List<LatLongH> lllh, boolean bInstructions) {
        this.prevLatLongs = new ArrayList<>();
        this.bInstructions = bInstructions;
        this.lllh = lllh;
        this.mGhWrapper = ghWrapper;
        this.mMapName = mapName;
        this.mActivity = activity;
        int i = 0;
        Iterator<Instruction> iterator = instructionList.iterator();
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
            i++;
        }
        myLog.i("instructionList removed " + i);
        myLog.i("instructionList " + instructionList.size());
    }

    public GHResponse getResponse() {
        return resp;
    }

    public List<LatLongH> getLatLongs() {
        return prevLatLongs;
    }

    public void run() {
        myLog.i("route sections " + (lllh.size() - 1));
        boolean bSuccess = true;

        // Bee-line mode adds the first waypoint here because generateBeelinePoints leaves out the
        // start of each section. In this mode an empty lllh throws on get(0).
        if (mMapName.equalsIgnoreCase("world") || mGhWrapper == null || mGhWrapper.getVehicle() == com.nornerex.core.Const.Vehicle.AIRPLANE) {
            prevLatLongs.add(lllh.get(0));
        }
        String errorMsg = null;
        for (int i = 1; i < lllh.size(); i++) {
            myLog.i("route section " + i);
            final int finalI = i;
            // Progress is posted only for routes with more than one section, as finalI*100/size;
            // with 4 waypoints the sections report 25, 50 and 75, so 100 is never sent.
            if (infaRunnableGh != null && lllh.size() > 2) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infaRunnableGh.progress(finalI * 100 / lllh.size());
                    }
                });
            }
            if (mMapName.equalsIgnoreCase("world") || mGhWrapper == null || mGhWrapper.getVehicle() == com.nornerex.core.Const.Vehicle.AIRPLANE) {
                ArrayList<LatLong> llBEELList = generateBeelinePoints(lllh.get(i - 1), lllh.get(i));
                for (LatLong ll : llBEELList) {
                    prevLatLongs.add(new LatLongH(ll.latitude, ll.longitude, 0.0));
                }
            } else {
                try {
                    // Each section is a separate GraphHopper request from the previous waypoint to
                    // the current one, using the wrapper's weighting and vehicle.
                    GHRequest req = new GHRequest(lllh.get(i - 1).latitude, lllh.get(i - 1).longitude, lllh.get(i).latitude, lllh.get(i).longitude)
                            .setAlgorithm("dijkstrabi")
                            .putHint("douglas.minprecision", 1)
                            .putHint("instructions", bInstructions)
                            .setLocale(Locale.getDefault())
                            .setWeighting(mGhWrapper.getWeighting_encoding())
                            .setVehicle(mGhWrapper.getVehicle_encoding());
                    resp = mGhWrapper.gh.route(req);
                    // On failure the loop stops and points from earlier sections stay in
                    // prevLatLongs; with a single section the two waypoints are added so the
                    // caller still gets a start-to-end line.
                    if (resp == null || resp.getPoints().isEmpty()) {
                        errorMsg = "Error(1) in GH Router, bee line is used";
                        myLog.I(errorMsg);
                        bSuccess = false;
                        if (lllh.size() <= 2) {
                            prevLatLongs.add(lllh.get(0));
                            prevLatLongs.add(lllh.get(1));
                        }
                        break;
                    }
                } catch (Exception e) {
                    myLog.I(e.getMessage());
                    errorMsg = "Error(2) in GH Router, bee line is used";
                    myLog.I(errorMsg);
                    bSuccess = false;
                    if (lllh.size() <= 2) {
                        prevLatLongs.add(lllh.get(0));
                        prevLatLongs.add(lllh.get(1));
                    }
                    break;
                }
            }
            // In routing mode resp was just set for this section, so its points and instructions
            // are appended.
            if (resp != null) {
                int size = resp.getPoints().getSize();
                for (Instruction instruction : resp.getInstructions()) {
                    instructionList.add(instruction);
                }
                myLog.i("instructionList " + instructionList.size());
                myLog.i("resp.getPoints().getSize() " + size);
                PointList pl = resp.getPoints();
                int invalidPoints = 0;

                for (int j = 0; j < size; j++) {
                    double elev = pl.getElevation(j);
                    double lng = pl.getLongitude(j);
                    double lat = pl.getLatitude(j);
                    // Points with a latitude or longitude of exactly zero are dropped and only
                    // counted.
                    if (lat == 0. || lng == 0.) {
                        invalidPoints++;
                    } else {
                        prevLatLongs.add(new LatLongH(lat, lng, elev));
                    }
                }
                if (invalidPoints > 0) {
                    myLog.I("invalidPoints " + invalidPoints);
                }
            }
        }

        // bSuccess is false and errorMsg is set when any routed section failed; both are copied
        // into finals for the UI-thread callback.
        if (infaRunnableGh != null) {
            final boolean finalBSuccess = bSuccess;
            final String finalErrorMsg = errorMsg;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infaRunnableGh.result(prevLatLongs, instructionList, finalBSuccess, finalErrorMsg);
                }
            });
        }
    }

    public static ArrayList<LatLong> generateBeelinePoints(LatLong in1, LatLong in2) {
        ArrayList<LatLong> llList = new ArrayList<>();

        float bearing = getBearing(in1.latitude, in1.longitude, in2.latitude, in2.longitude);
        double distanceInMeter = 1000 * getDistance(in1.latitude, in1.longitude, in2.latitude, in2.longitude);
        // calcf sets the number of steps and grows with distance: 10000 m gives log10 = 4, 3^4 + 2
        // = 83, so steps of about 120 m and roughly 82 points before in2.
        double calcf = Math.pow(3.0, Math.log10(distanceInMeter)) + 2.0;
        double stepInMeter = distanceInMeter / calcf;
        int i = 1;
        // At zero distance log10 gives negative infinity, calcf becomes 2 and the step 0, so the
        // loop adds nothing and only in2 is returned.
        while (distanceInMeter > stepInMeter * i) {
            LatLongH temp = projectLatLong(in1.latitude, in1.longitude, stepInMeter * i, bearing);
            llList.add(temp);
            i++;
        }
        // in2 is added as given so each section ends exactly on its waypoint.
        llList.add(in2);

        return llList;
    }

    /**
     * Returns the initial bearing from Location.bearingTo, in degrees clockwise from north, used
     * as the heading for every projected point.
     */
    public static float getBearing(double lat1, double lon1, double lat2, double lon2) {
        Location src = new Location("starting point");
        src.setLatitude(lat1);
        src.setLongitude(lon1);
        Location dest = new Location("ending point");
        dest.setLatitude(lat2);
        dest.setLongitude(lon2);

        return src.bearingTo(dest);
    }

    /**
     * Haversine great-circle distance in kilometres, using a radius of 6378.137 km.
     */
    public static float getDistance(double lat1, double lon1, double lat2, double lon2) {
        double EARTH_RADIUS_IN_KM = 6378.137;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (float) (EARTH_RADIUS_IN_KM * c);
    }

    /**
     * Walks distanceInMeter along the great circle that leaves the start point on the given
     * heading, on a sphere of radius 6371000 m.
     */
    private static LatLongH projectLatLong(double latInDeg, double lonInDeg, double distanceInMeter, double headingClockwiseFromNorth) {
        double EARTH_RADIUS_IN_METER = 6371000;
        double angularDistance = distanceInMeter / EARTH_RADIUS_IN_METER;
        double lat = Math.toRadians(latInDeg);
        double lon = Math.toRadians(lonInDeg);
        double brng = Math.toRadians(headingClockwiseFromNorth);

        double lat2 = Math.asin(Math.sin(lat) * Math.cos(angularDistance) + Math.cos(lat) * Math.sin(angularDistance) * Math.cos(brng));
        double lon2 = lon + Math.atan2(Math.sin(brng) * Math.sin(angularDistance) * Math.cos(lat), Math.cos(angularDistance) - Math.sin(lat) * Math.sin(lat2));
        // Brings longitude back to the range from -π to π: a result of 3.5 rad becomes (3.5 + 3π)
        // mod 2π - π, about -2.78 rad.
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
        double deglat = Math.toDegrees(lat2);
        double deglon = Math.toDegrees(lon2);

        return new LatLongH(deglat, deglon);
    }

    /**
     * Callback for the caller; progress gets a percentage and result gets the path, instructions,
     * success flag and error message, both delivered on the UI thread.
     */
    public interface InfaRunnableGh {
        void progress(int percent);
        void result(ArrayList<LatLongH> llhList, InstructionList instList, boolean bSuccess, String errorMsg);
    }
}
