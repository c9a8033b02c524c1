/*
 * A mapsforge Polyline built from points that carry height, with optional instructions parsed from
 * or written to a JSON array string. The same LatLongH objects sit both in the overlay's own point
 * list and in listLatLongH, so altitudes set through refreshAltitude show in both. The caller's
 * list is kept by reference.
 */
package com.nornerex.map2d.data;

import android.content.Context;
import android.text.TextUtils;

import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.Utils;
import com.nornerex.map2d.utils.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polyline;

public class PolylineNamed extends Polyline {
    final String MSG_ROUTE_SIZE_MISMATCH = "Size mismatch for routeAlti";
    private final MyLog myLog = new MyLog(false);
    String name;
    String path;
    private ArrayList<LatLongH> listLatLongH;
    private ArrayList<AlminavInstruction> mAlminavInstructionList;


    /**
     * Builds a route with no paint or graphic factory. Instructions end up null when the string is
     * null, empty or invalid JSON; a parse error partway through the array discards the items
     * already read.
     */
    public PolylineNamed( ArrayList<LatLongH> listLatLongH, String instructions, Context context) {
        super(null, null);
        this.listLatLongH = listLatLongH;
        getLatLongs().addAll(listLatLongH);

        if (instructions == null) {
            mAlminavInstructionList = null;
        } else {
            try {
                createInstructionsFromJsonArray(context, instructions);
            } catch (JSONException e) {
                e.printStackTrace();
                myLog.I(e.getMessage());
                mAlminavInstructionList = null;
            }
        }
    }

    public ArrayList<AlminavInstruction> getAlminavInstructionList () { return mAlminavInstructionList; }

    public PolylineNamed(Paint paintStroke, AndroidGraphicFactory graphicFactory,
                         String name, ArrayList<LatLongH> listLatLongH) {
        super(paintStroke, graphicFactory);
        this.name = name;
        this.listLatLongH = listLatLongH;
        getLatLongs().addAll(listLatLongH);
        myLog.i(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        myLog.i(path);
    }

    /**
     * Sums the lengths between consecutive overlay points, turning each Utils.getDistanceKm result
     * into metres; three points add two segments, and zero or one point gives 0.
     */
    public double calcDistMeter() {
        double dist = 0;
        for (int i = 1; i < (getLatLongs().size()); i++) {
            double lat1 = getLatLongs().get(i).latitude;
            double lng1 = getLatLongs().get(i).longitude;
            double lat2 = getLatLongs().get(i - 1).latitude;
            double lng2 = getLatLongs().get(i - 1).longitude;
            dist += Utils.getDistanceKm(lat1, lng1, lat2, lng2) * 1000;
        }
        return dist;
    }

    /**
     * Adds only the segments ending at indexes 1 to destination - 1, so destination 3 measures
     * from point 0 to point 2; values of 1 or less give 0, and values above the list size throw
     * IndexOutOfBoundsException.
     */
    public double calcDistMeter(int destination) {
        double dist = 0;
        for (int i = 1; i < destination; i++) {
            double lat1 = listLatLongH.get(i).latitude;
            double lng1 = listLatLongH.get(i).longitude;
            double lat2 = listLatLongH.get(i - 1).latitude;
            double lng2 = listLatLongH.get(i - 1).longitude;
            dist += Utils.getDistanceKm(lat1, lng1, lat2, lng2) * 1000;
        }
        return dist;
    }

    /**
     * Starts from the first height, so an empty list throws; the maximum is truncated to int, so
     * 812.9 becomes 812.
     */
    public int getHmax() {
        double max = listLatLongH.get(0).h;
        for (int i = 1; i < listLatLongH.size(); i++) {
            if(max < listLatLongH.get(i).h ) max = listLatLongH.get(i).h;
        }
        return (int) max;
    }

    public ArrayList<LatLongH> getLatLongsH() {
        return listLatLongH;
    }

    public int getColor() { return getPaintStroke().getColor(); }

    /**
     * Writes altitudes pairwise up to the shorter length; with 5 values and 4 points the first 4
     * are set, the fifth is ignored and the mismatch is only logged.
     */
    public void refreshAltitude(int[] routeAlti){
        for(int i = 0; i < Math.min(routeAlti.length, listLatLongH.size()); i++) {
            listLatLongH.get(i).setAltitude(routeAlti[i]);
        }
        if(routeAlti.length != listLatLongH.size()) {
            myLog.I(MSG_ROUTE_SIZE_MISMATCH);
        }
    }

    public void setInstructions (ArrayList<AlminavInstruction> instructions) {
        mAlminavInstructionList = instructions;
        if( mAlminavInstructionList != null) myLog.i("mAlminavInstructionList " + mAlminavInstructionList.size());
        else myLog.i("mAlminavInstructionList = null");
    }

    /**
     * An empty list still counts as having instructions.
     */
    public boolean hasInstructions () {return mAlminavInstructionList != null;}

    /**
     * Returns null when there is no list and "[]" for an empty one; otherwise each instruction's
     * getJson value becomes one array element.
     */
    public String getInstructionsJsonArrayString () throws JSONException {
        if(mAlminavInstructionList == null) return null;
        JSONArray points = new JSONArray();
        for(AlminavInstruction a: mAlminavInstructionList) {
            points.put(a.getJson());
        }
        return points.toString();
    }

    private void createInstructionsFromJsonArray(Context context, String jsonArrayString) throws JSONException {
        if (jsonArrayString == null || TextUtils.isEmpty(jsonArrayString) ) return;
        myLog.i(name);
        myLog.i(jsonArrayString);
        JSONArray jsonArray = new JSONArray(jsonArrayString);
        mAlminavInstructionList = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject obj = jsonArray.getJSONObject(i);
            AlminavInstruction alminavInstruction = new AlminavInstruction(context, obj);
            mAlminavInstructionList.add(alminavInstruction);
        }
    }

}
