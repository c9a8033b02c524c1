/*
 * Holds the app's persisted user settings in one shared instance: tracking distance, maximum
 * speed, log type, map variant, map layer, hillshade alpha, bottom margin, tilt, north-up and
 * GPS-path display. getInstance creates the instance on its first call and returns that same
 * object afterwards. loadVariables reads a JSON object from a fixed file in the app's private
 * files directory and pushes each key through the setters. saveVariables gathers the getters into
 * a JSON object and overwrites that file. Until a load succeeds, the field initializers act as the
 * defaults.
 */
package com.nornerex.vtm;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Variable {
    private final MyLog myLog = new MyLog(false);
    /**
     * Stays null until the first getInstance call creates the single instance.
     */
    private static Variable variable = null; // singleton

    /**
     * Stored under "logType" and read back with valueOf, so the text in the file must match a
     * constant name exactly, case included.
     */
    public enum LogType {
        kml,
        gpx,
        off
    }

    /**
     * Stored under "mapVariant"; loadVariables falls back to smalltiles when the stored name
     * matches no constant.
     */
    public enum MapVariant {
        smalltiles,
        topotiles
    }

    // default values, will be updated from JSON file
    private int trackingDist = 5;
    private int maxSpeed = 100;
    private LogType logType = LogType.kml; // default: LogType.kml
    private MapVariant mapVariant = MapVariant.smalltiles; // default: MapVariant.smalltiles
    private int hillshadeAlpha = 100;
    private int mapBottomMarginPercent = 0;
    /**
     * Has only private accessors, so loadVariables is the only place that changes it and
     * saveVariables the only place that reads it.
     */
    private String routingAlgorithms = "astarbi"; // default: astarbi
    private int lastTiltValue = 45; // default: 45
    private int mapLayer = 1; // default: 1
    private boolean bNorthUp = false; // default: false
    private boolean bShowGpsPath = true; // default: true

    public void setTrackingDist(int trackingDist) {
        this.trackingDist = trackingDist;
    }

    public int getTrackingDist() {
        return trackingDist;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    boolean isNorthUp() {
        return bNorthUp;
    }

    void setNorthUp(boolean bValue) {
        this.bNorthUp = bValue;
    }

    boolean isShowGpsPath() {
        return bShowGpsPath;
    }

    void setShowGpsPath(boolean bValue) {
        this.bShowGpsPath = bValue;
    }

    public int getMapLayer() {
        return mapLayer;
    }

    public void setMapLayer(int mapLayer) {
        this.mapLayer = mapLayer;
    }

    int getHillshadeAlpha() {
        return hillshadeAlpha;
    }

    void setHillshadeAlpha(int hillshadeAlpha) {
        this.hillshadeAlpha = hillshadeAlpha;
    }

    public int getMapBottomMarginPercent() {
        return mapBottomMarginPercent;
    }

    public void setMapBottomMarginPercent(int mapBottomMarginPercent) {
        this.mapBottomMarginPercent = mapBottomMarginPercent;
    }

    /**
     * Later calls ignore their context; the constructor also ignores the one it receives, so no
     * Context is kept.
     */
    public static Variable getInstance(Context context) {
        if (variable == null) {
            variable = new Variable(context);
        }
        return variable;
    }

    private Variable(Context context) {
        // avoid instantiation, singleton is used
    }

    private String getRoutingAlgorithms() {
        return routingAlgorithms;
    }

    private void setRoutingAlgorithms(String routingAlgorithms) {
        this.routingAlgorithms = routingAlgorithms;
    }

    /**
     * Logs the value on every call, including the call made inside saveVariables.
     */
    public LogType getLogType() {
        myLog.i(String.valueOf(logType));
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public MapVariant getMapVariant() {
        myLog.i(String.valueOf(mapVariant));
        return mapVariant;
    }

    public void setMapVariant(MapVariant mapVariant) {
        this.mapVariant = mapVariant;
    }

    int getLastTiltValue() {
        return lastTiltValue;
    }

    void setLastTiltValue(int lastTiltValue) {
        this.lastTiltValue = lastTiltValue;
    }

    /**
     * Returns false when the file cannot be read, for example before the first save, or when a
     * required key is missing or has the wrong type. Only isNorthUp and showGpsPath are optional.
     * The setters run in order, so values applied before a failing key stay in effect even though
     * false is returned.
     */
    public boolean loadVariables(Context context) {
        myLog.i("");
        String s = readFile(context);
        if (s == null) {
            myLog.I("Error");
            return false;
        }
        try {
            JSONObject jsonobj = new JSONObject(s);
            setRoutingAlgorithms(jsonobj.getString("routingAlgorithms"));
            setLogType(LogType.valueOf(jsonobj.getString("logType")));
            MapVariant mv = MapVariant.smalltiles;
            // An unknown name is logged and replaced by smalltiles, but a missing "mapVariant" key
            // still throws JSONException, which the outer catch handles.
            try {
                mv = MapVariant.valueOf(jsonobj.getString("mapVariant"));
            } catch (IllegalArgumentException e) {
                myLog.I(e.getMessage());
            }
            setMapVariant(mv);
            setTrackingDist(jsonobj.getInt("trackingDist"));
            setMaxSpeed(jsonobj.getInt("maxSpeed"));
            setLastTiltValue(jsonobj.getInt("lastTiltValue"));
            // readBool lets a file without these keys still load, with north-up off and the GPS
            // path shown.
            setNorthUp(readBool(jsonobj, "isNorthUp", false));
            setShowGpsPath(readBool(jsonobj, "showGpsPath", true));
            setMapLayer(jsonobj.getInt("mapLayer"));
            setHillshadeAlpha(jsonobj.getInt("hillshadeAlpha"));
            setMapBottomMarginPercent(jsonobj.getInt("mapBottomMarginPercent"));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            myLog.I("JSONException " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns deflt only when the key is absent; a value that getBoolean cannot convert throws
     * JSONException, which fails the whole load.
     */
    private boolean readBool(JSONObject jsonobj, String attr, boolean deflt) throws JSONException {
        if(jsonobj.has(attr))
            return jsonobj.getBoolean(attr);
        // attribute missing: use default
        return deflt;
    }

    private static String toUpperFirst(String s) {
        if (s == null) {
            return "Car";
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Writes the eleven keys that loadVariables reads, under the same names, so a save followed by
     * a load restores the same values. On JSONException the method returns before writing, and the
     * previous file stays as it was.
     */
    public void saveVariables(Context context) {
        myLog.i("");
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("routingAlgorithms", getRoutingAlgorithms());
            jsonobj.put("logType", getLogType());
            jsonobj.put("mapVariant", getMapVariant());
            jsonobj.put("lastTiltValue", getLastTiltValue());
            jsonobj.put("trackingDist", getTrackingDist());
            jsonobj.put("maxSpeed", getMaxSpeed());
            jsonobj.put("mapLayer", getMapLayer());
            jsonobj.put("hillshadeAlpha", getHillshadeAlpha());
            jsonobj.put("mapBottomMarginPercent", getMapBottomMarginPercent());
            jsonobj.put("isNorthUp", isNorthUp());
            jsonobj.put("showGpsPath", isShowGpsPath());
        } catch (JSONException e) {
            e.printStackTrace();
            myLog.i(e.getMessage());
            return;
        }
        // Commas are turned into newlines only for the log; the file receives the unmodified JSON
        // string.
        myLog.i(jsonobj.toString().replace(",", "\n"));
        saveStringToFile(jsonobj.toString(), context);
    }

    /**
     * Joins the lines without separators, which is harmless for JSON because newlines are only
     * whitespace there. Returns null on any exception, including a missing file, and loadVariables
     * treats null as a failed load.
     */
    private String readFile(Context context) {
        File file = new File(context.getFilesDir(), "alminav3d_variables.txt");
        myLog.i(file.getPath());
        try (FileInputStream fis = new FileInputStream(file)) {
            try (InputStreamReader isr = new InputStreamReader(fis)) {
                try (BufferedReader br = new BufferedReader(isr)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        stringBuilder.append(line);
                        myLog.i(line.replace(",","\n"));
                    }
                    return stringBuilder.toString();
                }
            }
        } catch (IOException e) {
            myLog.i("Cant load savingfile, maybe the first time since app installed.");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * FileOutputStream truncates any existing file, so each save replaces the whole content. The
     * bytes come from getBytes() in the platform default charset, and failures are only logged, so
     * the caller is not told.
     */
    private void saveStringToFile(String input, Context context) {
        File file = new File(context.getFilesDir(), "alminav3d_variables.txt");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            myLog.i(file.getPath());
            fos.write(input.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            myLog.i(e.getMessage());
        }
    }

    /**
     * Uses the same directory and file name as readFile and saveStringToFile; all three must stay
     * in step.
     */
    String getFilePath(Context context) {
        return new File(context.getFilesDir(), "alminav3d_variables.txt").getPath();
    }
}
