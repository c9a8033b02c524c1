/*
 * Describes one satellite's signal state and turns it into and out of a JSON object string. toJson
 * writes six keys and the String constructor reads the same six back, so a value written by toJson
 * restores all fields, with the floats widened to double in JSON and narrowed back on reading.
 */
package com.nornerex.map2d.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SatelliteStatus {
    private GnssType gnssType;
    private int svid;
    private float cn0DbHz;
    private boolean usedInFix;
    private float elevationDegrees;
    private float azimuthDegrees;

    public SatelliteStatus(int svid, GnssType gnssConstellationType, float cn0DbHz,
                           boolean usedInFix, float elevationDegrees, float azimuthDegrees) {
        this.svid = svid;
        this.cn0DbHz = cn0DbHz;
        this.usedInFix = usedInFix;
        this.elevationDegrees = elevationDegrees;
        this.azimuthDegrees = azimuthDegrees;
        gnssType = gnssConstellationType;
    }

    public GnssType getGnssType() {
        return gnssType;
    }

    public int getSvid() {
        return svid;
    }

    public boolean getUsedInFix() {
        return usedInFix;
    }

    public float getCn0() {
        return cn0DbHz;
    }

    public float getAzimuth() {
        return azimuthDegrees;
    }

    public float getElevation() {
        return elevationDegrees;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("svid", svid);
        // JSONObject renders the enum as its name, which GnssType.valueOf later parses back.
        json.put("gnssType", gnssType);
        json.put("cn0DbHz", cn0DbHz);
        json.put("usedInFix", usedInFix);
        json.put("elevationDegrees", elevationDegrees);
        json.put("azimuthDegrees", azimuthDegrees);
        return json.toString();
    }

    public SatelliteStatus(String json) {
        // On a missing or mistyped key the exception is printed; fields read before it keep their
        // values and the rest stay 0, false or null. An unknown constellation name makes valueOf
        // throw IllegalArgumentException, which is not caught here.
        try {
            JSONObject jo = new JSONObject(json);
            svid = jo.getInt("svid");
            cn0DbHz = (float) jo.getDouble("cn0DbHz");
            usedInFix = jo.getBoolean("usedInFix");
            azimuthDegrees = (float) jo.getDouble("azimuthDegrees");
            elevationDegrees = (float) jo.getDouble("elevationDegrees");
            gnssType = GnssType.valueOf(jo.getString("gnssType"));
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
    }
}
