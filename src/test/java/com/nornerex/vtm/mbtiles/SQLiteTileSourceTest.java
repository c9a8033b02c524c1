/*
 * Writes small MBTiles files, SQLite databases with a metadata table and a tiles table, using
 * Android's SQLiteDatabase, and checks SQLiteTileSource against them. One test reads the name,
 * bounds and zoom range, then fetches tile images through the data source after the source was
 * closed, checking that rows are flipped from TMS to the map's north-first order. The other checks
 * that a missing file is refused by setMapFile and a text file by open.
 */
package com.nornerex.vtm.mbtiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapElement;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteTileSourceTest {

    /**
     * PNG is lossless, so each decoded pixel equals the colour exactly; the tests compare colours
     * with assertEquals and rely on this.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A 2x2 world at zoom 1 with two tiles in column 0: red in the north, blue in the south. */
    private static File makeMbtiles() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "topotiles/n50e005.mbtiles");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // Bounds are written as minLon,minLat,maxLon,maxLat: "5.0,50.0,6.0,51.0" must read back as
        // latitude 50 to 51 and longitude 5 to 6.
        String[][] metadata = {{"name", "n50e005"}, {"format", "png"}, {"bounds", "5.0,50.0,6.0,51.0"},
                {"minzoom", "1"}, {"maxzoom", "1"}};
        for (String[] m : metadata) {
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", m);
        }
        // TMS rows count from the south: row 1 of zoom 1 is the northern half
        int[][] tiles = {{1, Color.RED}, {0, Color.BLUE}};
        for (int[] t : tiles) {
            ContentValues values = new ContentValues();
            values.put("zoom_level", 1);
            values.put("tile_column", 0);
            values.put("tile_row", t[0]);
            values.put("tile_data", png(t[1]));
            db.insert("tiles", null, values);
        }
        db.close();
        return file;
    }

    /**
     * Queries the source's data source for tile x/y at zoom with a sink that keeps only the tile
     * image. The image must be set before query returns, else image[0] stays null. Index 128 * 256
     * + 128 is row 128, column 128 of the 256-pixel tile: its centre.
     */
    private static int tileColor(SQLiteTileSource source, int x, int y, int zoom) {
        final org.oscim.backend.canvas.Bitmap[] image = new org.oscim.backend.canvas.Bitmap[1];
        source.getDataSource().query(new MapTile(x, y, zoom), new ITileDataSink() {
            @Override public void process(MapElement element) { }
            @Override public void setTileImage(org.oscim.backend.canvas.Bitmap bitmap) { image[0] = bitmap; }
            @Override public void completed(QueryResult result) { }
        });
        return image[0].getPixels()[128 * 256 + 128];
    }

    @Test
    public void readsNameBoundsZoomsAndTilesInTmsRowOrder() {
        SQLiteTileSource source = new SQLiteTileSource(false);
        // setMapFile must accept the file before open can read its metadata.
        assertTrue(source.setMapFile(makeMbtiles().getPath()));

        assertTrue(source.open().isSuccess());
        SQLiteMapInfo info = source.getMapInfo();
        assertEquals("n50e005", info.name);
        BoundingBox box = info.boundingBox;
        assertEquals(50.0, box.getMinLatitude(), 1e-9);
        assertEquals(5.0, box.getMinLongitude(), 1e-9);
        assertEquals(51.0, box.getMaxLatitude(), 1e-9);
        assertEquals(6.0, box.getMaxLongitude(), 1e-9);
        assertEquals(1, source.getZoomLevelMin());
        assertEquals(1, source.getZoomLevelMax());
        source.close();

        // closed after reading the info, as the map does; the tile layer's data source reopens it
        AndroidGraphics.init();     // done by the MapView
        // Map tile y counts from the north, so y 0 at zoom 1 is TMS row 2^1 - 1 - 0 = 1, the red
        // tile.
        assertEquals(Color.RED, tileColor(source, 0, 0, 1));
        // y 1 maps to TMS row 2 - 1 - 1 = 0, the blue tile.
        assertEquals(Color.BLUE, tileColor(source, 0, 1, 1));
        source.close();
    }

    @Test
    public void missingOrNonSqliteFileIsRejected() throws Exception {
        SQLiteTileSource source = new SQLiteTileSource(false);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // A path with no file is refused at once by setMapFile.
        assertFalse(source.setMapFile(new File(dir, "none.mbtiles").getPath()));

        File text = new File(dir, "text.mbtiles");
        Files.writeString(text.toPath(), "not an SQLite database file");
        // An existing file passes setMapFile whatever it holds; only open reads it as SQLite and
        // fails.
        assertTrue(source.setMapFile(text.getPath()));
        assertFalse(source.open().isSuccess());
    }
}
