package com.nornerex.map2d.data;

/**
 * Enumeration for Gnss Constellation Types.
 */
public enum GnssType {
    /**
     * Names go to JSON and are read back with valueOf, so renaming breaks parsing.
     */
    NAVSTAR,
    GLONASS,
    GALILEO,
    QZSS,
    BEIDOU,
    SBAS,
    UNKNOWN
}
