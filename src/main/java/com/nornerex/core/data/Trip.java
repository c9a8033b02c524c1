/*
 * Holds one recorded trip: traveled distance and time, start time, unit flag, track and map names,
 * a description and a list of LatLongH positions. A Trip is built either from a JSON string
 * written by toJson, which restores each field as stored, or from separate values, where the
 * positions arrive as a JSON array string and are thinned by Utils.reduceWithTolerance with
 * tolerance 30. The end time is never stored; both constructors derive it from start plus traveled
 * time. Display strings for distance, time and speed come from Utils, with bMetric choosing the
 * units.
 */
package com.nornerex.core.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.nornerex.core.MyLog;
import com.nornerex.core.utils.Utils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * represents a Trip.
 */
public class Trip {
    /**
     * Keys of the JSON object; toJson writes and the JSON constructor reads this same set, plus
     * the literal key trip.llhs for the position array.
     */
    private static final String TRIP_TRAVELED_TIME = "trip.traveled.time";

    private static final String TRIP_DISTANCE = "trip.traveled.distance";

    private static final String TRIP_DESCRIPTION = "trip.description";
    private final MyLog myLog = new MyLog(false);
    private String trackName = "dummy";
    private String mapName = "world.map";
    private static final String TRIP_TRACKNAME = "trip.trackname";

    private static final String TRIP_MAPFILEPATH = "trip.mapFilePath";

    private static final String TRIP_STARTTIME = "trip.startTime";
    private static final String TRIP_ISMETRIC = "trip.ismetric";
    public String description;
    public Integer traveledDistance;
    public Long traveledTime;
    /**
     * times in msec
     */
    private final long startTime, endTime;

    /**
     * list of LatLonH gets set in Trip constructor.
     */
    private List<LatLongH> listLlh = new ArrayList<>();
    /**
     * if true then units are metric
     */
    private final boolean bMetric;

    public long getStartTimeMilliSec() {
        return startTime;
    }

    @SuppressWarnings("unused")
    public long getEndTimeMilliSec() {
        return endTime;
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    /**
     * Every key is read with a strict getter, so a missing or mistyped entry throws JSONException
     * and no Trip is made; the positions are not reduced here, unlike in the other constructor.
     */
    public Trip(String jsonTrip) throws JSONException {
        myLog.i(jsonTrip);
        JSONObject jsonObject = new JSONObject(jsonTrip);
        traveledTime = jsonObject.getLong(TRIP_TRAVELED_TIME);
        traveledDistance = jsonObject.getInt(TRIP_DISTANCE);
        description = jsonObject.getString(TRIP_DESCRIPTION);
        trackName = jsonObject.getString(TRIP_TRACKNAME);
        mapName = jsonObject.getString(TRIP_MAPFILEPATH);
        startTime = jsonObject.getLong(TRIP_STARTTIME);
        bMetric = jsonObject.getBoolean(TRIP_ISMETRIC);
        // Derived, e.g. start 1,000,000 ms plus 600,000 ms traveled gives end 1,600,000 ms.
        endTime = startTime + traveledTime;
        // convert the json substring llhs into the arraylist
        listLlh = createLlhsFromJsonString(jsonObject.getString("trip.llhs"));
        myLog.i(toString());
    }

    public Trip(String description,
                int traveledDistance,
                long traveledTime,
                long startTime,
                boolean bMetric,
                String trackName,
                String mapname,
                String listLlh
    ) {
        // Assigned first because the fallback description below reads it through getStartTime.
        this.startTime = startTime;
        if (description != null && !description.isEmpty()) {
            this.description = description;
        } else {
            // use start time as default description
            this.description = getStartTime();
        }
        this.traveledDistance = traveledDistance;
        this.traveledTime = traveledTime;
        endTime = startTime + traveledTime;
        this.bMetric = bMetric;
        // A null track or map name keeps the field default, dummy or world.map.
        if (trackName != null) this.trackName = trackName;
        if (mapname != null) this.mapName = mapname;

        // With null positions the list stays empty; a JSON string goes through parsing and then
        // reduction.
        if (listLlh != null) {
            //reduce all positions to have minimum distances
            this.listLlh = Utils.reduceWithTolerance(createLlhsFromJsonString(listLlh), 30);
            myLog.i("positions after reduce " + this.listLlh.size());
        }

        myLog.i(toString());
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public List<LatLongH> getListLlh() {
        return listLlh;
    }

    public void setListLlh(List<LatLongH> listLlhs) {
        listLlh = listLlhs;
    }

    public String getTraveledTime() {
        return Utils.formatTime(traveledTime);
    }

    private long getTraveledTimeMilliSec() {
        return traveledTime;

    }

    public String getTraveledDistance() {
        return Utils.formatDist(traveledDistance, bMetric);
    }

    public String getDescription() {
        return description;
    }

    public String getAvgVelo() {
        double veloAvg = 0.0;
        // Scales distance per millisecond by 3600, e.g. 10000 over 3,600,000 ms gives 10; zero
        // traveled time yields 0.
        if (traveledTime > 0) {  // avoid division by zero
            veloAvg = 3600 * (double) traveledDistance / (double) traveledTime;
        }
        return Utils.formatSpeedAvg(veloAvg, bMetric);
    }

    public String getStartTime() {
        // Format takes the boxed long as milliseconds since the epoch and renders it in the
        // default time zone.
        Format formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return formatter.format(startTime);
    }

    @NonNull
    public String toString() {
        // Embeds the full position JSON, so the text grows with the track; both constructors log
        // it.
        return
                "\ndescription=" + description +
                        "\ntrackName=" + trackName +
                        "\nmapName=" + mapName +
                        "\ntraveledDistance=" + getTraveledDistance() +
                        "\ntraveledTime=" + getTraveledTime() +
                        "\ntraveledTimeMillisec=" + getTraveledTimeMilliSec() +
                        "\navgvelo=" + getAvgVelo() +
                        "\nstartTime=" + getStartTime() +
                        "\nisMetric=" + bMetric +
                        "\nlistLlhs=" + createJsonStringForLlhs();
    }

    /**
     * endTime is left out because the JSON constructor rebuilds it; positions are stored as a
     * nested JSON string, not an array, which is why the reader uses getString for trip.llhs.
     */
    public String toJson() throws JSONException {
        JSONObject jobject = new JSONObject();
        jobject.put(TRIP_TRAVELED_TIME, traveledTime);
        jobject.put(TRIP_DISTANCE, traveledDistance);
        jobject.put(TRIP_DESCRIPTION, description);
        jobject.put(TRIP_TRACKNAME, trackName);
        jobject.put(TRIP_MAPFILEPATH, mapName);
        jobject.put(TRIP_STARTTIME, startTime);
        jobject.put(TRIP_ISMETRIC, bMetric);
        jobject.put("trip.llhs", createJsonStringForLlhs());
        myLog.i(jobject.toString());
        return jobject.toString();
    }

    public String createJsonStringForLlhs() {
        JSONArray jsonArrayLlhs = new JSONArray();
        // JSONObject.put throws for NaN or infinite doubles; the catch then ends the loop and the
        // array keeps the entries added before.
        try {
            for (LatLongH llh : listLlh) {
                JSONObject jobj = new JSONObject();
                jobj.put("latitude", llh.latitude);
                jobj.put("longitude", llh.longitude);
                jobj.put("altitude", llh.h);
                jobj.put("time", llh.lTime);
                jsonArrayLlhs.put(jobj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArrayLlhs.toString();
    }

    private ArrayList<LatLongH> createLlhsFromJsonString(String joString) {
        ArrayList<LatLongH> result = new ArrayList<>();
        // Null or empty input gives an empty list instead of a JSON error.
        if (joString == null || TextUtils.isEmpty(joString)) return result;
        // A malformed element or missing key stops parsing; the positions read so far are still
        // returned.
        try {
            JSONArray jsonArrayLlhs = new JSONArray(joString);
            for (int i = 0; i < jsonArrayLlhs.length(); i++) {
                JSONObject joobj = jsonArrayLlhs.getJSONObject(i);
                result.add(new LatLongH(
                        joobj.getDouble("latitude"),
                        joobj.getDouble("longitude"),
                        joobj.getDouble("altitude"),
                        joobj.getLong("time")
                ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myLog.i("positions before reduce " + result.size());
        return result;
    }

}
