/*
 * A marker contract extended with drawable id, title, category, database name, database id and
 * description.
 */
package com.nornerex.vtm.data;

import org.oscim.layers.marker.MarkerInterface;

public interface MyMarkerInterface extends MarkerInterface {
    int getDrawableResId();
    String getTitle();
    String getCategory();
    String getDbName();
    String getDbId();
    String getDescription();
}
