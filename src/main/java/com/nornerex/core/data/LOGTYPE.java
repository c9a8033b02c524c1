/*
 * Track log output choices: kml, gpx, or off.
 */
package com.nornerex.core.data;

public enum LOGTYPE {kml, gpx, off};
