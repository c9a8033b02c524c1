/*
 * Holds shared key strings, file extensions, folder and remote directory names, unit factors and
 * enum-like constants, so that the writers and readers of Bundles, Intents and preferences use one
 * spelling. Apart from field initialisation there is no behaviour here. The two country lists line
 * up entry by entry, and the annotation types let lint limit String and int parameters to the
 * values they list. Use these constants rather than literal copies of their values, so that both
 * ends of a key stay in step when a value changes.
 */
package com.nornerex.core;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;

public class Const {

    public static final String DB_DUMMY = "dbDummy";

    /**
     * Most extensions carry their leading dot, so they can be appended straight to a base name.
     * MAPZIP_EXT is MAP_EXT followed by ZIP_EXT.
     */
    public static final String MAP_EXT = ".map";
    public static final String MBTILES_EXT = ".mbtiles";
    public static final String ZIP_EXT = ".zip";
    public static final String MAPZIP_EXT = ".map.zip";
    public static final String JPG_EXT = ".jpg";
    public static final String HGT_EXT = ".hgt";
    public static final String HGTZIP_EXT = "hgt.zip";
    public static final String CSV_EXT = ".csv";
    public static final String PDF_EXT = ".pdf";
    public static final String GPX_EXT = ".gpx";
    public static final String KML_EXT = ".kml";
    public static final String TXT_EXT = ".txt";
    public static final String GHZ_EXT = ".ghz";
    /**
     * GHZ3D_EXT and COUNTRY_GHZ_EXT both end with the text of GHZ_EXT. A plain suffix test for
     * GHZ_EXT therefore also matches names carrying either of them, so test the longer suffixes
     * first when they must be told apart.
     */
    public static final String GHZ3D_EXT = "3d.ghz";
    public static final String COUNTRY_GHZ_EXT = "-car.ghz";
    public static final String CHAR_HASHTAG = "#";

    /**
     * Multiply a kilometre value by this to get miles: 10 km gives 6.21371192 miles.
     */
    public static final double KM_TO_MILES = 0.621371192;
    /**
     * Multiply a metre value by this to get feet: 100 m gives 328.084 ft.
     */
    public static final double M_TO_FT = 3.28084;

    public static final String MAP_PATH                             = "map.path";
    public static final String GH_PATH                              = "gh.path";
    public static final String MAP_CORRUPTED                        = "map.corrupted";

    public static final String EXPORT_ZIPFILE_NAME                  = "export.zipfile.name";


    /**
     * Keys for Fragment argument Bundles. Each value is the key itself, so the sender and the
     * reader must use the same constant.
     */
    public static final String ARG_FRAGMENT_CURSORTYPE              = "arg.cursortype";
    /**
     * This has the same string as ARG_MAPNAME. A Bundle therefore holds a single entry under
     * either constant, and writing through one overwrites what was written through the other.
     */
    public static final String ARG_FRAGMENT_MAPNAME                 = "arg.mapname";
    public static final String ARG_FRAGMENT_METRIC                  = "arg.metric";
    public static final String ARG_FRAGMENT_POSLAT                  = "arg.poslat";
    public static final String ARG_FRAGMENT_POSLON                  = "arg.poslon";
    public static final String ARG_MAP_HAS_CONTOURLINES             = "arg.map.has.contourlines";
    public static final String ARG_MAP_HAS_CYCLEWAYS                = "arg.map.has.cycleways";
    public static final String ARG_MAP_POIS_TYPE                    = "arg.map.pois.type";
    public static final String ARG_MAPNAME                          = "arg.mapname";
    public static final String ARG_MAPFOLDER_PATH                   = "arg.mapfolder.path";
    public static final String ARG_TOPOGRID                         = "arg.topogrid";
    public static final String ARG_POI_NAME                         = "arg.poi.name";
    public static final String ARG_POI_LAT                          = "arg.poi.latitude";
    public static final String ARG_POI_LON                          = "arg.poi.longitude";
    public static final String ARG_POI_H                            = "arg.poi.altitude";
    public static final String ARG_POI_ADDSTOP                      = "arg.poi.addstop";
    public static final String ARG_POI_STOP_SET                     = "arg.poi.stop.set";
    public static final String ARG_POI_START_SET                    = "arg.poi.start.set";
    public static final String ARG_POI_DRAWABLE_ID                  = "arg.poi.drawable.id";
    public static final String ARG_POI_ADD_PLACEMARK                = "arg.poi.add.placemark";
    public static final String ARG_POI_PLACEMARK_LIST               = "arg.poi.placemark.list";
    public static final String ARG_KML_STRING                       = "arg.kml.string";
    public static final String ARG_NEAREST_INSTRUCTION              = "arg.nearest.instruction";
    public static final String ARG_INSTRUCTION_LIST                 = "arg.instruction.list";
    public static final String ARG_INSTRUCTION_STRINGS_LIST         = "arg.instruction.strings.list";
    public static final String ARG_MSG_WORK                         = "msg.work";
    /**
     * Read as a boolean. ActivityGpsChart sets it to true when it opens the GPS chart dialog.
     */
    public static final String ARG_SHOW_VELO                        = "arg.show.velo";
    public static final String ARG_DOWNLOAD_FRAGMENT                = "download.fragment";
    public static final String ARG_DOWNLOAD_MAPNAME                 = "arg.download.mapname";
    public static final String ARG_DOWNLOAD_TOPOTILE                = "arg.download.topotile";
    public static final String ARG_DOWNLOAD_CYCLETILE               = "arg.download.cycletile";
    public static final String ARG_DOWNLOAD_MAPFOLDER_PATH          = "arg.download.mapfolder.path";
    public static final String ARG_DOWNLOAD_CACHEDIR_PATH           = "arg.download.cachedir.path";
    public static final String ARG_ROUTE_FOLLOW                     = "arg.route.follow";
    public static final String ARG_ROUTE_COLOR                      = "arg.route.color";
    public static final String ARG_ROUTE_NAME                       = "arg.route.name";
    public static final String ARG_ROUTE_DISTANCE                   = "arg.route.distance";
    public static final String ARG_ROUTE_ENABLE_RECALC              = "arg.route.enable.recalc";

    public static final String ARG_ALERT_TITLE                      = "arg.alert.title";
    public static final String ARG_ALERT_MSG                        = "arg.alert.msg";
    public static final String ARG_ALERT_BUTTON1                    = "arg.alert.button1";
    public static final String ARG_ALERT_BUTTON2                    = "arg.alert.button2";
    public static final String ARG_ALERT_ICON                       = "arg.alert.icon";
    public static final String ARG_IS_CANCELABLE                    = "is.cancelable";

    /**
     * A boolean argument that ActivityGpsChart sets to true, together with ARG_SHOW_VELO, before
     * it shows the chart dialog.
     */
    public static final String ARG_FINISH_ME                        = "arg.finish.me";

    public static final String PREF_LAST_EXPORT_POIDATABASES         = "pref.last.export.poidatabases";
    public static final String PREF_LAST_EXPORT_ROUTES               = "pref.last.export.routes";
    public static final String PREF_LAST_EXPORT_TOPOTILES            = "pref.last.export.topotiles";
    public static final String PREF_LAST_EXPORT_MAPS                 = "pref.last.export.maps";
    public static final String PREF_LAST_EXPORT_CYCLEWAYS            = "pref.last.export.cycleways";
    public static final String PREF_LAST_EXPORT_ROUTEPREVIEWS        = "pref.last.export.routepreviews";

    public static final String PREF_LAST_EXPORT_KEY                 = "pref.last.export.key";


    public static final String PREF_MAPFOLDER_PATH                  = "pref.mapfolder";
    public static final String RESULT_DATA                          = "result.data";
    public static final String PREF_GPS_UPDATE_INTERVAL_IN_SECONDS  = "gps.update.interval.in.seconds";
    /**
     * BluetoothGpsReceiver does not read this key. It decides on metric units as the negation of
     * the SETTING_IMPERIAL_UNITS setting.
     */
    public static final String PREF_METRIC                          = "pref.metric";
    public static final String PREF_BELL_ON                          = "pref.bell.on";

	public static final String POI_DATABASE_REMOVED                 = "poi.database.removed";
	public static final String INIT_POI_DATABASE                    = "init.poi.database";
	public static final String PREF_ZOOM                            = "pref.zoom";
	public static final String PREF_LAT                             = "pref.lat";
	public static final String PREF_LON                             = "pref.lon";

	public static final String PLACEMARK_KMLSTRING                  = "placemark.kmlstring";
	public static final String PLACEMARK_SELECT_NAME                = "placemark.name";
	public static final String PLACEMARK_POSITION                   = "placemark.position";
	public static final String PLACEMARK_REMOVE_NAME                = "placemark.remove.name";
	public static final String PLACEMARK_REMOVE_KEY                 = "placemark.remove.key";
	public static final String PLACEMARKS_RESET                     = "placemark.reset";
	public static final String PLACEMARKS_RESTORE                   = "placemark.restore";
    public static final String PLACEMARK_DESTINATION                = "placemark.destination";

    public static final String PREF_SHOW_ROUTE_PLACEMARKS          = "pref.show.route.placemarks";


	public static final String MAP_CENTER                           = "map.center";
	public static final String IMPORT_TYPE                          = "import.type";
    public static final String PLACEMARKS_TAG                       = "placemarks";
	public static final String TRIPS_FILENAME                       = "trips.txt";
    public static final String PLACEMARKS_FILENAME                  = "placemarks.txt";
    public static final String PLACEMARK_STRINGS                    = "placemark.strings";

    /**
     * These values do not follow their constant names word for word. Always refer to them through
     * the constants, never by retyping the string.
     */
    public static final String BUNDLE_TRIPS_KMLSTRINGS             = "bundle.trips.lllh";
    public static final String BUNDLE_TRIPS_TRIPNAME              = "bundle.trips.tripname";

    public static final String ROUTE_KMLSTRING                      = "route.kmlstring";
    public static final String ROUTE_INSTRUCTIONS                   = "route.instructions";
    public static final String ROUTE_NAME                           = "route.name";
    /**
     * This has the same string as ROUTE_NAME, so as a key it cannot be told apart from ROUTE_NAME
     * in a Bundle or preference file.
     */
    public static final String DEFAULT_ROUTE_NAME                   = "route.name";

    public static final String ROUTE_KML_STRING                     = "route.kml.strings";
    public static final String ROUTE_PLACEMARKS_FOUND              = "route.placemarks.found";
    public static final String BUNDLE_ROUTE_KMLSTRING              = "bundle.route.kmlstring";
    public static final String BUNDLE_ROUTE_INSTRUCTIONS           = "bundle.route.instructions";
    public static final String BUNDLE_ROUTE_NAME                   = "bundle.route.name";

	public static final String SETTING_KEEP_SCREEN_ON              = "setting.keep.screen.on";
    public static final String SETTING_SHOW_GPS_LINE               = "setting.show.gps.line";
	public static final String SETTING_VEHICLE                     = "setting.vehicle";
	public static final String SETTING_WEIGHTING                   = "setting.weighting";
	public static final String SETTING_THEME                       = "setting.theme";
	public static final String SETTING_MAPNAME                          = "setting.mapname";
    /**
     * Unlike the SETTING_ keys around them, these two values have no setting. prefix.
     * SETTING_ONEMAPFREE_DEFAULT is the false fallback to pass when reading the first one.
     */
    public static final String SETTING_ONEMAPFREE = "onemapfree";
    public static final boolean SETTING_ONEMAPFREE_DEFAULT = false;
    public static final String SETTING_PREMIUM = "proversion";
    public static final String SETTING_GEOGRID_ON                  = "setting.geogrid.on";
    /**
     * BluetoothGpsReceiver.closeTrack reads this same key as a literal with a default of false, so
     * an unset value means metric units there.
     */
    public static final String SETTING_IMPERIAL_UNITS              = "setting.imperial.units";

    /**
     * A SimpleDateFormat pattern giving a two-digit month and day, an underscore, then 24-hour
     * hours, minutes and seconds. It has no year, so strings from different years can collide.
     */
    public static final String TIME_PATTERN_LONG                    = "MMdd_HHmmss";
    /**
     * Year, month and day in that order with fixed widths and no separators, so strings built with
     * it sort in date order as plain text.
     */
    public static final String TIME_PATTERN_DATE                    = "yyyyMMdd";
    public static final String PURCHASE_TOKEN                       = "purchase.token";
    public static final String PURCHASE_ORDERID                     = "purchase.orderid";
    public static final String PURCHASE_DATE                        = "purchase.date";




    //download broadcast
    public static final String DOWNLOAD_ACTION                      = "arg.download.action";
    /**
     * Download-related values that are compared as plain strings. Renaming one means every place
     * that compares against it must use the constant.
     */
    public static final String DOWNLOAD_ACTION_CANCEL               = "download.action.cancel";
    public static final String DOWNLOAD_FAILURE                     = "download.failure";
    public static final String DOWNLOAD_SUCCESS                     = "download.success";
    public static final String DOWNLOAD_PROGRESS                    = "download.progress";
    public static final String DOWNLOAD_MAPNAME                     = "download.mapname";
    public static final String DOWNLOAD_DATATYPE                    = "download.datatype";
    public static final String DOWNLOAD_VECTOR                      = "download.vector";
    public static final String DOWNLOAD_UPGRADE                     = "download.upgrade";
    public static final String DOWNLOAD_TOPO                        = "download.topo";
    public static final String DOWNLOAD_LAST_ENTRY                  = "download.last.entry";
    public static final String DOWNLOAD_RESULT                      = "download.result";


    /**
     * Prefixes joined onto names. TRACK_PREFIX, TRIP_PREFIX and POIS_PREFIX end in an underscore,
     * and ROUTE_PREFIX has one on each side, so the joined name keeps a separator.
     */
    public static final String LOCATION_POI_TAG                     = "LOCATION_";
    public static final String STREET_TAG                           = "STREET_";
    public static final String TRACK_PREFIX                         = "trk_";
    public static final String ROUTE_PREFIX                         = "_route_";
    public static final String TRIP_PREFIX                          = "trip_";
    public static final String POIS_PREFIX                          = "pois_";
    public static final String POIS_ADD                             = "pois.add";


    //CityDB and Routing

	public static final int MAPS_DB_VERSION = 1;
	public static final String MAPS_DB = "maps.db";
    /**
     * Same file name as CITIES_DB further down, so either constant names the same file.
     */
    public static final String DBCITIES = "DBCities.sqlite";
	public static final String MAPS_DB_TABLE = "maps";

    /**
     * Local folder names are single path segments with no slash, unlike the FBDIR_ values, which
     * end in one.
     */
    public static final String CYCLEWAY_FOLDER = "cycleway";
    public static final String DEM_FOLDER_NAME = "dem";
    public static final String COLI_FOLDER_NAME = "coli";
    public static final String ROUTE_FOLDER = "routes";

    public static final String RENDERTHEMES_EXTERNAL_FOLDER        = "renderthemes";
    public static final int THEMEID_CONTRAST                        = 4;


    /**
     * MAP_WORLD is WORLD followed by MAP_EXT.
     */
    public static final String WORLD = "world";
    public static final String MAP_WORLD = "world.map";
    public static final String CITIES_PREFIX                        = "cities_";
    public static final String CITIES_ADD                           = "cities.add";

    public static final String EXTRA_METRIC                         = "extra.metric";
    /**
     * Extras on the broadcasts sent by BluetoothGpsReceiver. EXTRA_GDISTM holds whole metres as an
     * int, EXTRA_TRAVELEDTIME and EXTRA_STARTTIME hold milliseconds as a long, and
     * EXTRA_TOTALPOINTS holds an int point count.
     */
    public static final String EXTRA_GDISTM                         = "extra.gDistM";
    public static final String EXTRA_TRACKNAME                      = "extra.trackName";
    public static final String EXTRA_STARTTIME                      = "extra.StartTime";
    public static final String EXTRA_TRAVELEDTIME                   = "extra.TraveledTime";
    public static final String EXTRA_TOTALPOINTS                    = "extra.totalPoints";
    /**
     * Filled from Trip.createJsonStringForLlhs on the close-track broadcast. It is absent, like
     * the other close-track extras, when stopTracking returned no Trip.
     */
    public static final String EXTRA_LISTLLHJSON                    = "extra.listLlhJson";
    public static final String EXTRA_KMLSTRING                      = "extra.kmlString";
    public static final String EXTRA_ROUTEFOLDER                    = "extra.routeFolder";
    public static final String EXTRA_ROUTENAME                      = "extra.routeName";
    public static final String EXTRA_INSTRUCTIONS                   = "extra.instructions";
    public static final String EXTRA_B_BIKE                     = "extra.b.bike";
    public static final String EXTRA_DENSITY                        = "extra.density";
    public static final String EXTRA_DEMFOLDER                      = "extra.demFolder";
    public static final String EXTRA_PARENTVIEW_HEIGHT              = "extra.parentview.height";


    //Material colors
    public static final String COLOR_BLACK = "#FF000000";
    /**
     * Colours are #AARRGGBB strings whose first byte is alpha. 80 gives about half opacity, since
     * 0x80 is 128 of 255, FF is opaque, and 00 is fully transparent, as in COLOR_TRANS.
     */
    public static final String COLOR_WHITE = "#FFFFFFFF";
    public static final String COLOR_WHITE_TRANS = "#80FFFFFF";
    public static final String COLOR_RED = "#FFFF0000";
    public static final String COLOR_TRANS = "#00000000";
    public static final String COLOR_PRIMARY_TRANS = "#80009688";
    public static final String COLOR_YELLOW_TRANS = "#80FFFF00";
    public static final String COLOR_PRIMARY_LIGHT_TRANS = "#8000FFFF";



    //Folders
    public static final String TRACKING_FOLDER                      = "gpstracks";
    public static final String TOPOTILES_FOLDER                     = "topotiles";
    public static final String LAND_POLYGONS_FOLDER                 = "land_polygons";
    public static final String POIS_FOLDER                          = "pois";
    public static final String COUNTRY_MAPS_FOLDER  = "almimaps_countries";
    public static final String SMALLTILES  = "almimaps_smalltiles";


    //Remote download directories
    public static final String FBDIR_GHZ_TILES = "ghz_tiles/";
    /**
     * FBDIR_ values are relative directory paths ending in a slash, so a file name can be appended
     * with no separator. FBDIR_HGT_TILES and FBDIR_COLI_TILES reuse the text of DEM_FOLDER_NAME
     * and COLI_FOLDER_NAME plus that slash.
     */
    public static final String FBDIR_CITY_TILES = "city_tiles/";

    public static final String FBDIR_CYCLEWAY_TILES = "cycleway_tiles/";
    public static final String FBDIR_HGT_TILES = "dem/";
    public static final String FBDIR_COLI_TILES = "coli/";

    public static final String FBDIR_MAP_TILES = "map_tiles/";
    public static final String FBDIR_COUNTRY_GHZ = "ghz_countries_shortcut/";
    public static final String FBDIR_COUNTRY_MAPS = "maps/";

    public static final String FBDIR_POI_TILES = "poi_tiles/";
    public static final String FBDIR_TOPOTILES = "topotiles/";

    /**
     * COLIZIP_EXT is COLI_SUFFIX followed by MAPZIP_EXT. A name ending in it therefore also ends
     * in MAPZIP_EXT and ZIP_EXT, so suffix checks must try the longest one first.
     */
    public static final String COLIZIP_EXT = "_coli.map.zip";
    public static final String COLI_SUFFIX = "_coli";
    public static final String GH3D_SUFFIX = "3d-gh";
    public static final String CAR_GH = "-car-gh";


    public static final String POIS_DB = "poi_databases";
    public static final String POIS_TABLE = "pois";
    public static final String CITIES_DB = "DBCities.sqlite";
    public static final int POIDB_VERSION = 3;

    public static final String FILE_PROVIDER = "map2d.file.provider";

    public static final String SPEEDMETER_MAX = "speedmeter.max";

    public static final String BLUETOOTH = "bluetooth";

    /**
     * A mutable list behind a final reference: the field cannot be reassigned, but add or remove
     * calls change it for every user in the process. Its 13 names line up by index with
     * COUNTRY_CODES, for example index 0 pairs austria with AT and index 11 pairs czech_republic
     * with CZ.
     */
    public static final ArrayList<String> COUNTRY_MAPS = new ArrayList<String>(
                Arrays.asList(
            "austria",
            "belgium",
            "denmark",
            "france",
            "germany",
            "greece",
            "italy",
            "netherlands",
            "poland",
            "spain",
            "switzerland",
            "czech_republic",
            "hungary"
                        ));

    /**
     * Two-letter codes in the same order as COUNTRY_MAPS, also 13 entries, so an index found in
     * one list selects the matching entry in the other. Edit both lists together, or the pairing
     * shifts for every later entry.
     */
    public static final ArrayList<String> COUNTRY_CODES = new ArrayList<String>(
            Arrays.asList(
                    "AT",
                    "BE",
                    "DK",
                    "FR",
                    "DE",
                    "GR",
                    "IT",
                    "NL",
                    "PL",
                    "ES",
                    "CH",
                    "CZ",
                    "HU"
            ));

    public static final String SERVICE_DOWNLOAD = "service.download";
    public static final String SERVICE_IMPORT = "service.import";

    public static final int HOPPER_LOADER_ID = 12;

    /**
     * SOURCE retention means the annotation exists only for lint and the compiler. At run time any
     * String still passes where VehicleEncoding is declared, so the listed values are checked only
     * in the source.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    @StringDef({
            VehicleEncoding.FOOT_ENCODING,
            VehicleEncoding.BIKE_ENCODING,
            VehicleEncoding.CAR_ENCODING
    })
    public @interface VehicleEncoding {
        String FOOT_ENCODING = "foot";
        String BIKE_ENCODING = "bike";
        String CAR_ENCODING = "car";
    }

    /**
     * The same lint-only restriction as VehicleEncoding, here limited to the two weighting names
     * below.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    @StringDef({
            WeightingEncoding.FAST_ENCODING,
            WeightingEncoding.SHORT_ENCODING
    })

    public @interface WeightingEncoding {
        String FAST_ENCODING = "fastest";
        String SHORT_ENCODING = "shortest";
    }

    /**
     * This is not one of the values listed in VehicleEncoding, so lint will flag it where a
     * parameter carries that annotation.
     */
    public static String AIRPLANE_DUMMY_ENCODING = "AIRPLANE_DUMMY_ENCODING";

    @Retention(value = RetentionPolicy.SOURCE)
    @IntDef({
            Vehicle.FOOT,
            Vehicle.BIKE,
            Vehicle.CAR,
            Vehicle.AIRPLANE
    })
    public @interface Vehicle {
        int FOOT = 0;
        int BIKE = 1;
        int CAR = 2;
        int AIRPLANE = 3;
    }

    /**
     * Lint-only restriction to the two ints below. As with Vehicle, a caller can still pass any
     * int at run time.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    @IntDef({
            Weighting.FAST,
            Weighting.SHORT
    })
    public @interface Weighting {
        int FAST = 0;
        int SHORT = 1;
    }

    /**
     * Unicode escapes keep the source ASCII, and each string is a single char: north-east and
     * south-east arrows for the gradients, the empty set sign as UC_AVG, and a black up-pointing
     * triangle as UC_ELE_ARROW.
     */
    public static final String GRADIENT_UP_UC = "\u2197";
    public static final String GRADIENT_DOWN_UC = "\u2198";
    public static final String UC_AVG = "\u2205";
    public static final String UC_ELE_ARROW = "\u25B2";



}
