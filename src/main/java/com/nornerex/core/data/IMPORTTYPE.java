/*
 * Names the kinds of content the import handles, plus undefined.
 */
package com.nornerex.core.data;

public enum IMPORTTYPE {map,mapzip,ghdir,ghz,poi_database,hgt,route,
  routedir,pois,cities,colizip,cycleway,topotiles,country_mapzip,country_ghz,undefined};
