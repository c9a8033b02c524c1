/*
 * Names six city query selections as enum constants.
 */
package com.nornerex.core.data;

public enum CITY_CURSOR {
    selectRecordsTile,
    selectRecordsBigtileByName,
    selectRecordsCountryCode,
    selectCitiesForBbox,
    selectRecordsBigtileByDist,
    selectRecordsAll
}
