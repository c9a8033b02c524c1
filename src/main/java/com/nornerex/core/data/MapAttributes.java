/*
 * Holds a map package's name, the sizes of its map, ghz and cycleway parts, and flags for contour
 * lines, cycle ways and POI type. hasCycleWay and poistype are fixed at construction; the other
 * fields are public and can change.
 */
package com.nornerex.core.data;

import com.nornerex.core.MyLog;

public class MapAttributes {
  public final boolean hasCycleWay;
  public final int poistype;
  public int ghzsize, mapsize, cyclewaysize;
  public boolean hasContourlines;
  public String name;

  public void setMapsize(final int mapsize) {
    this.mapsize = mapsize;
  }

  public void setGhzsize(final int ghzsize) {
    this.ghzsize = ghzsize;
  }

  /**
   * The argument order is mapsize, ghzsize, cyclewaysize, then the two flags and poistype;
   * swapping two of the int sizes still compiles.
   */
  public MapAttributes(final String name, final int mapsize, final int ghzsize,
                       final int cyclewaysize, boolean hasContours, boolean hasCyclway, int poistype) {
    this.name = name;
    this.hasContourlines = hasContours;
    this.hasCycleWay = hasCyclway;
    this.poistype = poistype;
    this.ghzsize = ghzsize;
    this.mapsize = mapsize;
    this.cyclewaysize = cyclewaysize;

    MyLog myLog = new MyLog(false);
    myLog.i(this.toString());
  }

  @Override
  public String toString() {
    return "\nname:             "+name +
        "\nhasContourlines:  "+ hasContourlines +
        "\nhasCycleWay:      "+ hasCycleWay +
        "\npoistype:          "+ poistype +
        "\nmapsize           "+ mapsize +
        "\nghzsize           "+ ghzsize +
        "\ncyclewaysize      "+ cyclewaysize +"\n";
  }
}
