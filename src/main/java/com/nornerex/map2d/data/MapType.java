/*
 * Integer codes for map kinds; maptypeNames is indexed by those codes, so maptypeNames[roadmap] is
 * "roadmap" and the two must stay aligned.
 */
package com.nornerex.map2d.data;

public class MapType {
    public static int roadmap = 1;
    public static int region_with_contourlines = 2;
    public static int maptile = 3;
    public static int miditile = 4;
    public static int german_states = 0;
    public static int  bigtile= 5;
    public static int world = 6;
    public static String[] maptypeNames = { "german_states", "roadmap", "region_with_contourlines", "maptile",
            "miditile", "bigtile", "world" };
}
