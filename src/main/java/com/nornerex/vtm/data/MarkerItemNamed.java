/*
 * A map marker that also carries a database name, database id, drawable resource id and category,
 * and exposes them through MyMarkerInterface. Every instance logs its contents when it is built.
 */
package com.nornerex.vtm.data;

import com.nornerex.core.MyLog;

import org.oscim.layers.marker.MarkerItem;

public class MarkerItemNamed extends MarkerItem implements MyMarkerInterface {
    private final MyLog myLog = new MyLog(false);

    private final String dbName;
    private final String dbId;
    private final int drawableResId;
    private final String category;

    public MarkerItemNamed(String name, String category, String description, GeoPointH point, String dbName, String dbId, int drawableResId) {
        // The category is passed to MarkerItem in the description slot and then overwritten by the
        // real description, so the category lives only in its own field.
        super(name, category, point);
        this.dbName = dbName;
        this.dbId = dbId;
        this.drawableResId = drawableResId;
        this.category = category;
        this.description = description;
        myLog.i("[0] " + ToString());
    }

    /**
     * Builds a multi-line text for logging: title, description, category, database name, id and
     * point.
     */
    public String ToString() {
        String result = title + "\n";
        result += "descr: " + description + "\n";
        result += "cat  : " + category + "\n";
        result += dbName + "\n";
        result += dbId + "\n";
        result += geoPoint.toString() + "\n";
        return result;
    }
    @Override
    public int getDrawableResId() {
        return drawableResId;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String getDbName() {
        return dbName;
    }

    @Override
    public String getDbId() {
        return dbId;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
