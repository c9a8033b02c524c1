/*
 * Builds a map overlay showing a grid of downloadable map tiles. Each tile gets a stippled,
 * textured border made of four line paths, degree labels at its minimum latitude and longitude,
 * and a centre label with its name, which carries a checkmark when the tile's file already exists
 * locally. The constructor prepares the shared line style and marker layer, then reads tile names
 * and sizes from string-array resources for either topo or small tiles. It assembles everything
 * into one GroupLayer and hands it to the subclass through sendResult. Tapping a marker recentres
 * the map on its tile and then calls downloadMap or mapFound.
 */
package com.nornerex.vtm.data;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.core.content.ContextCompat;

import com.nornerex.core.Const;
import com.nornerex.core.utils.Utils;
import com.nornerex.vtm.MyLog;
import com.nornerex.vtm.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.mapsforge.core.model.BoundingBox;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.GroupLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.renderer.bucket.TextureItem;

abstract public class GeoGridLayer {
    private final MyLog myLog = new MyLog(false);
    private Style mStyle;
    private ItemizedLayer mMarkerLayer;
    /**
     * Maps each tile name to the size read from resources; it is filled during initialisation and
     * looked up by the tap handler.
     */
    private final HashMap<String, Integer> hmapSize = new  HashMap<>();
    /**
     * Chooses which local folder and file extension mark a tile as already present.
     */
    private final boolean mbTopo;
    /**
     * Scheme 0 gives a dark stipple colour and every other value gives white, while only scheme 1
     * switches the label backgrounds to the alternate pair.
     */
    private final int mColorScheme;

    /**
     * initStyle must run first because createTileBorder draws with mStyle and adds labels to
     * mMarkerLayer. sendResult and sendProgress are called before this constructor returns, so
     * implementations cannot rely on fields that the subclass constructor sets afterwards.
     */
    @SuppressWarnings("unchecked")
    public GeoGridLayer(final org.oscim.map.Map map, final Activity activity, float fScale, boolean bTopoTile, int colorScheme) {
        myLog.i("bTopo " + bTopoTile);

        mbTopo = bTopoTile;
        mColorScheme = colorScheme;
        initStyle(map, activity, fScale);
        if(bTopoTile) {
            initTopoTiles(map, activity, fScale);
        } else {
            initSmallTiles(map, activity, fScale);
        }

        // Attached after all labels are added, and it applies to every marker in the layer, degree
        // labels included.
        mMarkerLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            @Override
            public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                MarkerItem markerItem = (MarkerItem) item;
                // createMarkerItem stores the tile name as the description and the displayed text
                // as the title.
                String mapName = markerItem.description;
                myLog.i(mapName);

                MapPosition currentPosition = new MapPosition();
                BoundingBox bbox = Utils.getTileBbox(mapName);
                currentPosition.setPosition(bbox.getCenterPoint().getLatitude(), bbox.getCenterPoint().getLongitude());
                // Centres on the tile's bounding-box centre at zoom level 8, whichever branch
                // follows.
                currentPosition.setZoomLevel(8);
                map.setMapPosition(currentPosition);

                Integer nSize = hmapSize.get(mapName);
                // A download starts only when the title begins with "n" in either case and lacks
                // the checkmark suffix; every other tapped marker goes to mapFound. A tile missing
                // from hmapSize is passed with size 0.
                if (markerItem.title.toLowerCase().startsWith("n") && !markerItem.title.endsWith(activity.getString(R.string.uc_checkmark))) {
                    // a new map
                    downloadMap(mapName, nSize != null ? nSize : 0);
                } else {
                    // activate existing map: Smalltiles and Topotiles
                    mapFound(mapName);
                }
                return false;
            }

            @Override
            public boolean onItemLongPress(int index, MarkerInterface item) {
                return false;
            }
        });
    }

    private void initTopoTiles(org.oscim.map.Map map, Activity activity, float fScale) {
        GroupLayer groupLayer = new GroupLayer(map);
        // Each entry is "name,size"; a non-numeric size throws NumberFormatException and aborts
        // construction.
        String[] allTiles = activity.getResources().getStringArray(R.array.firebase_topotiles);

        for (String firebaseLine: allTiles) {
            String[] fields = firebaseLine.split(",");
            // fields[0]: tile name, fields[1]: size
            createTileBorder(map, activity, fields[0], fScale, true, groupLayer);
            hmapSize.put(fields[0], Integer.parseInt(fields[1]));
        }
        // The marker layer is added after every border path, so it sits last in the group.
        groupLayer.layers.add(mMarkerLayer);

        myLog.i("TopoTile Firebase resource entries " + allTiles.length);
        sendResult(groupLayer);
    }

    private void initStyle(org.oscim.map.Map map, Activity activity, float fScale) {
        MarkerSymbol markerSymbol = createMarkerSymbol();
        mMarkerLayer = new ItemizedLayer(map, markerSymbol);

        // The texture width sets both the line width and the stipple length; for example, a width
        // of 16 with fScale 2 gives a stroke of 16 and a stipple of 32 pixels.
        Bitmap bitmapTexture = AndroidGraphics.drawableToBitmap(ContextCompat.getDrawable(activity, R.drawable.texture_tile_border));
        TextureItem textureItem = new TextureItem(bitmapTexture, true);
        mStyle = Style.builder()
                             .fixed(true)
                             .generalization(4)
                             .strokeWidth(0.5f * textureItem.width * fScale)
                             .stipple((int)(textureItem.width * fScale)) // stipple: length of stipple in pixel
                             .stippleColor(activity.getColor(mColorScheme == 0 ? R.color.design_default_color_primary_dark : R.color.white))
                             .texture(textureItem)
                             .build();
    }

    private void createTileBorder(org.oscim.map.Map map, Activity activity, String name, float fScale, boolean bFull, GroupLayer groupLayer) {
        myLog.i(name);
        // The world tile and any name in Const.COUNTRY_MAPS get neither a border nor labels.
        if (name.equalsIgnoreCase("world") || Const.COUNTRY_MAPS.contains(name)) {
            // can't display whole world tile and completely ignore country tiles
            return;
        }

        BoundingBox bbox = Utils.getTileBbox(name);
        if(bbox != null) {
            // The four two-point paths are the southern, northern, western and eastern edges of
            // the bounding box, all sharing one style.
            PathLayer pathLayer1 = new PathLayer(map, mStyle);
            pathLayer1.addPoint(new GeoPoint(bbox.minLatitude, bbox.minLongitude));
            pathLayer1.addPoint(new GeoPoint(bbox.minLatitude, bbox.maxLongitude));
            groupLayer.layers.add(pathLayer1);

            PathLayer pathLayer2 = new PathLayer(map, mStyle);
            pathLayer2.addPoint(new GeoPoint(bbox.maxLatitude, bbox.minLongitude));
            pathLayer2.addPoint(new GeoPoint(bbox.maxLatitude, bbox.maxLongitude));
            groupLayer.layers.add(pathLayer2);

            PathLayer pathLayer3 = new PathLayer(map, mStyle);
            pathLayer3.addPoint(new GeoPoint(bbox.minLatitude, bbox.minLongitude));
            pathLayer3.addPoint(new GeoPoint(bbox.maxLatitude, bbox.minLongitude));
            groupLayer.layers.add(pathLayer3);

            PathLayer pathLayer4 = new PathLayer(map, mStyle);
            pathLayer4.addPoint(new GeoPoint(bbox.minLatitude, bbox.maxLongitude));
            pathLayer4.addPoint(new GeoPoint(bbox.maxLatitude, bbox.maxLongitude));
            groupLayer.layers.add(pathLayer4);
        } else {
            myLog.I("BoundingBox invalid for " + name);
        }

        // Labels need a valid bounding box; with a null box the tile gets no border, no labels and
        // so no tappable marker.
        if (bFull && bbox != null) {
            // labels for latitude, longitude and tile name
            String sLat = String.format(Locale.ENGLISH, "%.0f\u00B0", bbox.minLatitude);
            String sLon = String.format(Locale.ENGLISH, "%.0f\u00B0", bbox.minLongitude);

            // The latitude label sits 0.5° east of the south-west corner and the longitude label
            // 0.5° north of it, both on a transparent background at text size 8; the anchors are
            // fractions of the label bitmap.
            MarkerItem markerItemLat = createMarkerItem(new GeoPoint(bbox.minLatitude, bbox.minLongitude + 0.5), fScale, sLat, name, 0.5f, 1.2f, "#00000000", 8);
            MarkerItem markerItemLon = createMarkerItem(new GeoPoint(bbox.minLatitude + 0.5, bbox.minLongitude), fScale, sLon, name, 0.0f, 0.4f, "#00000000", 8);

            // check if tile already exists
            boolean bMapFound = mbTopo ? checkTopoFile(activity, name) : checkVectorFile(activity, name);

            String sColorUnchecked = mColorScheme == 1 ? "#80FFFFFF" : "#80009688";
            String sColorChecked = mColorScheme == 1 ? "#80FFFF00" : "#8000FFFF";

            // The checkmark appended here is the suffix the tap handler looks for when choosing
            // mapFound over downloadMap.
            MarkerItem markerItem = createMarkerItem(new GeoPoint(bbox.getCenterPoint().latitude, bbox.getCenterPoint().longitude), fScale,
                    bMapFound ? String.format(Locale.ENGLISH, "%s %s", name, activity.getString(R.string.uc_checkmark)) : name,
                    name, 0.5f, 0.5f, bMapFound ? sColorChecked : sColorUnchecked, 10);
            mMarkerLayer.addItem(markerItemLat);
            mMarkerLayer.addItem(markerItemLon);
            mMarkerLayer.addItem(markerItem);
        }
    }

    /**
     * Looks for <filesDir>/topotiles/<name>.mbtiles.
     */
    private boolean checkTopoFile(Activity activity, String name) {
        File dataDir = new File(activity.getFilesDir(), "topotiles");
        File file = new File(dataDir, name+".mbtiles");
        return file.exists();
    }

    /**
     * Looks for <filesDir>/almimaps_smalltiles/<name>.map.
     */
    private boolean checkVectorFile(Activity activity, String name) {
        File dataDir = new File(activity.getFilesDir(), "almimaps_smalltiles");
        File file = new File(dataDir, name+".map");
        return file.exists();
    }

    /**
     * A blank 5×5 bitmap serves as the layer's default symbol; every item created by
     * createMarkerItem replaces it through setMarker.
     */
    private MarkerSymbol createMarkerSymbol() {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(5, 5, android.graphics.Bitmap.Config.ARGB_8888);
        AndroidBitmap bitmap = new AndroidBitmap(b);
        return new MarkerSymbol(bitmap, 0f, 0f);
    }

    /**
     * Renders txt in black on a filled background into a bitmap and wraps it as the marker of a
     * new item.
     */
    private MarkerItem createMarkerItem(GeoPoint point, float fScale, String txt, String name, float fAnchorX, float fAnchorY, String strColor, float fTextSize) {
        final Paint textColor = new Paint(Paint.ANTI_ALIAS_FLAG);
        textColor.setTextSize(fTextSize * fScale);
        textColor.setColor(Color.parseColor("#FF000000"));
        textColor.setStyle(Paint.Style.FILL);
        textColor.setTextAlign(Paint.Align.CENTER);

        final Rect textBounds = new Rect();
        Paint boundingBox = new Paint(textColor);
        boundingBox.setTextSize(textColor.getTextSize() * 1.5f);

        // Measuring at 1.5 times the text size leaves padding around the drawn text. txt must not
        // be empty, because a zero-width bitmap cannot be created.
        boundingBox.getTextBounds(txt, 0, txt.length(), textBounds);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(textBounds.width(), textBounds.height(), android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);

        Paint backgroundColor = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundColor.setStyle(Paint.Style.FILL);
        backgroundColor.setTextAlign(Paint.Align.CENTER);
        backgroundColor.setColor(Color.parseColor(strColor));
        canvas.drawRect(0f, 0f, textBounds.width(), textBounds.height(), backgroundColor);

        // Text is centred horizontally, with its baseline at 80% of the bitmap height.
        canvas.drawText(txt, textBounds.width() * 0.5f, textBounds.height() * 0.8f, textColor);
        canvas.translate(textBounds.width() * 0.5f, textBounds.height());

        Bitmap bitmap = new AndroidBitmap(b);
        // The bitmap is scaled by fScale again, on top of the scaled text size; for example, size
        // 10 at fScale 2 draws at 20 pixels, measures the box at 30 and then doubles the bitmap.
        bitmap.scaleTo((int)(bitmap.getWidth() * fScale), (int)(bitmap.getHeight() * fScale));
        MarkerSymbol symbol = new MarkerSymbol(bitmap, fAnchorX, fAnchorY);

        MarkerItem item = new MarkerItem(txt, name, point);
        item.setMarker(symbol);
        return item;
    }

    /**
     * sendResult receives the finished group, and sendProgress receives percentages from
     * initSmallTiles only.
     */
    protected abstract void sendResult(GroupLayer gl);
    protected abstract void downloadMap(String mapName, int nSize);
    protected abstract void mapFound(String mapName);
    protected abstract void sendProgress(int nProgress);

    @SuppressWarnings("unchecked")
    void initSmallTiles(org.oscim.map.Map map, Activity activity, float fScale) {
        GroupLayer groupLayer = new GroupLayer(map);
        int nIdx = 0;
        int nSize;

        // Extra sizes for tiles that also have a cycleway entry, keyed by tile name.
        HashMap<String, Integer> hmapCycleway = new HashMap<>();
        // pre-fill cycleway sizes from Firebase resource
        for (String line : activity.getResources().getStringArray(com.nornerex.core.R.array.firebase_tiles_cycleway)) {
            String[] lineCycleway = line.split(",");
            hmapCycleway.put(lineCycleway[0], Integer.parseInt(lineCycleway[1]));
        }

        // get all items
        String[] allTiles = activity.getResources().getStringArray(com.nornerex.core.R.array.firebase_tiles);
        // Each row is replaced by its split result, so a row holds as many fields as its line has.
        // Fields 0, 1 and 5 are read, so every line needs at least six comma-separated fields.
        String[][] dataAllTiles = new String[allTiles.length][6]; // firebase parameter for <item> is separated by comma
        for (String firebaseLine: allTiles) {
            dataAllTiles[nIdx++] = firebaseLine.split(",");
            myLog.i(firebaseLine);
        }
        nIdx = 0;
        for (String[] lineCurMap: dataAllTiles) {
            myLog.i(lineCurMap[0]);
            nIdx++;
            nSize = 0;
            if (hmapCycleway.containsKey(lineCurMap[0])) {
                nSize = hmapCycleway.get(lineCurMap[0]);
                myLog.i("cycleway " + lineCurMap[0] + " " + nSize);
            }
            // The stored size is field 1 plus field 5 plus any cycleway size; for example, 100 and
            // 20 with a cycleway entry of 30 give 150, or 120 without the entry.
            hmapSize.put(lineCurMap[0], Integer.parseInt(lineCurMap[1]) + Integer.parseInt(lineCurMap[5]) + nSize);
            createTileBorder(map, activity, lineCurMap[0], fScale, true, groupLayer);
            // With four tiles the reported progress is 25, 50, 75 and then 100; an empty array
            // reports nothing but still sends an empty group.
            sendProgress(nIdx * 100 / dataAllTiles.length);
        }
        groupLayer.layers.add(mMarkerLayer);
        myLog.i("SmallTile Firebase resource entries " + nIdx);
        sendResult(groupLayer);
    }
}
