/*
 * Holds shared constants: string keys and names, one log message, ready-made Paint objects, and
 * one coordinate pair packed as long bits. The Paint fields are built in the static initialiser
 * through AndroidGraphicFactory.INSTANCE, so that factory must exist before Const is first
 * referenced. Each Paint is one shared instance, so changing it alters it for every user.
 */
package com.nornerex.map2d.data;

import com.nornerex.map2d.utils.Utils;

import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class Const {
    public static final String WORLD = "world";
    public static final String MAP_CACHED_PATH = "map.cached.path";
    public static final String ARG_MAPFOLDER = "arg.mapfolder";
    public static final String ARG_METRIC = "arg.metric";
    public static final String ARG_THEME_ID = "arg.theme.id";
    public static final String DEGREE_UNIT = "°";


    public static final String ERROR_MSG_KMLSTRING2POLYLINE = "Utils.kmlString2PolyLine returns null";

    public static final Paint FILL_BLUE = Utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLUE), 0, Style.FILL);
    public static final Paint STROKE_BLACK = Utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK), 2, Style.STROKE);
    public static final Paint FILL_GREEN = Utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.GREEN), 0, Style.FILL);

    /**
     * Arguments are alpha, red, green and blue; an alpha of 127 makes the fill about half
     * transparent.
     */
    private static final int colTransYellow = AndroidGraphicFactory.INSTANCE.createColor(127, 255, 255, 0);
    public static final Paint TRANS_YELLOW = Utils.createPaint(colTransYellow, 0, Style.FILL);

    // latitude and longitude stored as raw long bits of their double values
    public static final long[] PEINE_PREF = {Double.doubleToLongBits(52.3213442), Double.doubleToLongBits(10.2324587)};
}
