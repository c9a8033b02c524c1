/*
 * Checks that the tile grid loader marks which tiles have a map file: the test fills the maps DB
 * with tile records, places one empty map file in a folder named by a preference, and runs the
 * loader on the test thread. It then indexes the returned polygons by name to compare a tile with
 * a file against one without.
 */
package com.nornerex.map2d.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import androidx.preference.PreferenceManager;

import com.nornerex.core.data.DbMaps;
import com.nornerex.map2d.data.Const;
import com.nornerex.map2d.data.PolygonNamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The download screen's tile grid: one square per tile of the maps DB, filled where the map folder holds its map. */
@RunWith(RobolectricTestRunner.class)
public class MapGridLoaderTest {

    @Test
    public void tilesWithAMapFileAreFilled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mapsforge needs its graphic factory set up before any paint or polygon can be created.
        AndroidGraphicFactory.createInstance(app);
        DbMaps dbMaps = DbMaps.getInstance(app);
        // The loader's tiles come from these DB rows, so they must exist before it runs.
        dbMaps.createSmallTilesRecords(app);
        dbMaps.close();
        File mapFolder = new File(app.getFilesDir(), "mymaps");
        mapFolder.mkdirs();
        // An empty file is enough: only the presence of a file with the tile's name counts.
        new File(mapFolder, "n52e010.map").createNewFile();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref.mapfolder", mapFolder.getPath()).commit();

        Map<String, PolygonNamed> tiles = new HashMap<>();
        // loadInBackground is called directly, so the load runs synchronously here.
        for (Layer layer : new MapGridLoader(app, null, (byte) 0).loadInBackground().groupLayer.layers) {
            tiles.put(((PolygonNamed) layer).getName(), (PolygonNamed) layer);
        }
        // the yellow paint is passed as the polygon's second (stroke) paint
        assertSame(Const.TRANS_YELLOW, tiles.get("n52e010").getPaintStroke());
        // n52e013 has a DB record but no file in the folder, so its polygon gets no stroke paint.
        assertNull(tiles.get("n52e013").getPaintStroke());
        // Tile n52e010 spans latitude 52–53 and longitude 10–11, so its first corner is the
        // north-west (53, 10) and its third is the south-east (52, 11).
        assertEquals(new LatLong(53, 10), tiles.get("n52e010").getLatLongs().get(0));
        assertEquals(new LatLong(52, 11), tiles.get("n52e010").getLatLongs().get(2));
    }
}
