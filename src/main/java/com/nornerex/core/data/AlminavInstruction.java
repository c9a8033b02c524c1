/*
 * Builds a turn instruction from a GraphHopper Instruction, from a JSON object in the form written
 * by getJson, or from plain values. Each constructor ends in setSign, which stores the sign and
 * derives the localized text and icon from it. getJson writes the six values that the JSON
 * constructor reads back, so a round trip keeps name, sign, length, distance and point. Text and
 * icon are not stored; they are rebuilt from the context given at load time.
 */
package com.nornerex.core.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.graphhopper.util.Instruction;
import com.graphhopper.util.PointList;
import com.nornerex.core.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

/**
 * One turn instruction of a route: GraphHopper sign (-3 sharp left .. 3 sharp right, 4 finish,
 * 5 via point), street name, length of its segment and distance from the route start, and the
 * point where it applies. Kept in KML descriptions as JSON whose first key is "instruction.name".
 */
public class AlminavInstruction {
    private static final String KEY_NAME = "instruction.name";
    private static final String KEY_SIGN = "instruction.sign";
    private static final String KEY_LENGTH = "instruction.length";
    private static final String KEY_DISTANCE = "instruction.distance";
    private static final String KEY_LAT = "instruction.latitude";
    private static final String KEY_LON = "instruction.longitude";

    private int sign;
    private final String name;
    private final int lengthM;
    private int distanceM;
    private final LatLong latLong;
    private String text;
    private Drawable icon;

    /**
     * distanceM stays 0 here until a caller sets it with setDistanceM, because one Instruction
     * carries only its own segment length.
     */
    public AlminavInstruction(Context context, Instruction instruction) {
        PointList points = instruction.getPoints();
        // A null name is stored as "" so that getJson always writes the name key, which the JSON
        // constructor needs.
        this.name = instruction.getName() == null ? "" : instruction.getName();
        // The double distance is truncated, so 123.9 m becomes 123.
        this.lengthM = (int) instruction.getDistance();
        // The first point of the instruction is where it applies, and an empty point list fails
        // here.
        this.latLong = new LatLong(points.getLatitude(0), points.getLongitude(0));
        setSign(instruction.getSign(), context);
    }

    /**
     * Every key is required, and a missing or mistyped value throws JSONException with no default.
     */
    public AlminavInstruction(Context context, JSONObject json) throws JSONException {
        this.name = json.getString(KEY_NAME);
        this.lengthM = json.getInt(KEY_LENGTH);
        this.distanceM = json.getInt(KEY_DISTANCE);
        this.latLong = new LatLong(json.getDouble(KEY_LAT), json.getDouble(KEY_LON));
        setSign(json.getInt(KEY_SIGN), context);
    }

    /**
     * Values are stored as given, and a null name is kept as null.
     */
    public AlminavInstruction(Context context, int sign, String name, int lengthM, int distanceM, LatLong latLong) {
        this.name = name;
        this.lengthM = lengthM;
        this.distanceM = distanceM;
        this.latLong = latLong;
        setSign(sign, context);
    }

    /**
     * The sign is stored unchanged even when the switch does not know it, and only the text and
     * icon fall back to continue straight.
     */
    public void setSign(int sign, Context context) {
        this.sign = sign;
        int textId;
        int iconId;
        switch (sign) {
            // The three left signs share one icon and differ only in text, and the right signs do
            // the same.
            case Instruction.TURN_SHARP_LEFT:
                textId = R.string.gh_sharp_left;
                iconId = R.drawable.ic_turn_left;
                break;
            case Instruction.TURN_LEFT:
                textId = R.string.gh_left;
                iconId = R.drawable.ic_turn_left;
                break;
            case Instruction.TURN_SLIGHT_LEFT:
                textId = R.string.gh_slight_left;
                iconId = R.drawable.ic_turn_left;
                break;
            case Instruction.TURN_SLIGHT_RIGHT:
                textId = R.string.gh_slight_right;
                iconId = R.drawable.ic_turn_right;
                break;
            case Instruction.TURN_RIGHT:
                textId = R.string.gh_right;
                iconId = R.drawable.ic_turn_right;
                break;
            case Instruction.TURN_SHARP_RIGHT:
                textId = R.string.gh_sharp_right;
                iconId = R.drawable.ic_turn_right;
                break;
            // Finish and via point share the arrival icon but get different texts.
            case Instruction.FINISH:
                textId = R.string.destination;
                iconId = R.drawable.ic_arrive_straight;
                break;
            case Instruction.REACHED_VIA:
                textId = R.string.to_destination;
                iconId = R.drawable.ic_arrive_straight;
                break;
            default:
                textId = R.string.gh_continue;
                iconId = R.drawable.ic_continue_straight;
                break;
        }
        // The text follows the locale of the context passed in, so reloading with another locale
        // changes it.
        this.text = context.getString(textId);
        this.icon = ContextCompat.getDrawable(context, iconId);
    }

    public int getSign() {
        return sign;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getLengthM() {
        return lengthM;
    }

    public int getDistanceM() {
        return distanceM;
    }

    /**
     * Used after construction from an Instruction, when the caller knows the distance from the
     * route start.
     */
    public void setDistanceM(int distanceM) {
        this.distanceM = distanceM;
    }

    public LatLong getLatLong() {
        return latLong;
    }

    /**
     * Returns a new object on each call, with the point split into latitude and longitude.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, name);
        json.put(KEY_SIGN, sign);
        json.put(KEY_LENGTH, lengthM);
        json.put(KEY_DISTANCE, distanceM);
        json.put(KEY_LAT, latLong.latitude);
        json.put(KEY_LON, latLong.longitude);
        return json;
    }

    public String toJson() throws JSONException {
        return getJson().toString();
    }
}
