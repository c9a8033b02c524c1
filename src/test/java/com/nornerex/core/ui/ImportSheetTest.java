/*
 * Each import type is driven through ImportUtilFragment with the same argument bundle the import
 * launcher builds. The picked document comes from TestDocumentsProvider, whose root folder the
 * test first fills with plain files and zips through the RoutesTestSupport helpers. importAs
 * blocks until the sheet reports a result and fails on any result code other than RESULT_OK. The
 * test then checks that each import landed in its folder under the files dir, or for a POI
 * database under the databases folder.
 */
package com.nornerex.core.ui;

import static com.nornerex.core.ui.RoutesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.nornerex.core.data.IMPORTTYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The import sheet (ImportUtilFragment) with each import type, as the import launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class ImportSheetTest {

    /** Shows the sheet with the arguments the import launcher passes; returns the reported name. */
    static String importAs(Activity a, File maps, IMPORTTYPE type, Uri picked) {
        ImportUtilFragment sheet = new ImportUtilFragment();
        Bundle args = new Bundle();
        // The picked URI travels as the data of an Intent with the read-grant flag, the same shape
        // a document picker result has.
        args.putParcelable("result.data", new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        args.putString("import.type", type.name());
        args.putString("map.path", maps.getPath());
        // The cache dir and the map folder are passed as separate paths; the test points the map
        // folder and "map.path" at the same directory.
        args.putString("arg.download.cachedir.path", a.getCacheDir().getPath());
        args.putString("arg.download.mapfolder.path", maps.getPath());
        sheet.setArguments(args);
        // A one-element array lets the anonymous callback hand the message back to this method.
        String[] reported = {null};
        sheet.setInfa(new ImportUtilFragment.InfaImport() {
            public void setResult(String msg, int success) {
                // A failed import fails the test here, inside the callback, instead of leaving
                // waitFor to time out.
                assertEquals(Activity.RESULT_OK, success);
                reported[0] = msg;
            }
            public void notifyDismiss(int success) {
            }
        });
        // The cast means a must be a RoutesMainActivity.
        sheet.show(((RoutesMainActivity) a).getSupportFragmentManager(), ImportUtilFragment.class.getSimpleName());
        // Blocks until setResult has stored a message; notifyDismiss is ignored.
        waitFor(() -> reported[0] != null);
        return reported[0];
    }

    private static Uri doc(String id) {
        return TestDocumentsProvider.document(id);
    }

    @Test
    public void eachTypeLandsWhereTheSheetPutsIt() throws Exception {
        RoutesMainActivity a = startRoutes();
        File files = a.getFilesDir();
        File maps = new File(files, "almimaps_smalltiles");
        maps.mkdirs();
        // Files placed under this folder become the documents the provider serves by id.
        File picker = TestDocumentsProvider.root;
        pickable("Tile.map", "map");
        zip(new File(picker, "tile2.map.zip"), "tile2.map", "map");
        // A .ghz is a zip holding the graph files; its content should land in the folder
        // tile3d-gh.
        zip(new File(picker, "tile3d.ghz"), "nodes", "n", "edges", "e");
        // The ghdir import picks this folder as a tree, not as one document.
        pickable("graph3d-gh/nodes", "n");
        zip(new File(picker, "pois_tile.zip"), "pois_tile.kml", "p");
        zip(new File(picker, "cities_tile.zip"), "cities_tile.kml", "c");
        zip(new File(picker, "tilehgt.zip"), "N47E008.hgt", "h");
        zip(new File(picker, "tile_coli.map.zip"), "tile_coli.map", "c");
        pickable("cw.mbtiles", "cw");
        pickable("topo.mbtiles", "topo");
        pickable("Hike.gpx", "<gpx/>");
        pickable("rdir/a.kml", "<kml/>");
        pickable("pois_tile", "db");
        // the databases folder exists once the app has opened any database
        a.getDatabasePath("x").getParentFile().mkdirs();

        // The file keeps its name "Tile.map", but the reported name is lowercased and has no
        // extension.
        assertEquals("tile", importAs(a, maps, IMPORTTYPE.map, doc("Tile.map")));
        assertEquals("tile2", importAs(a, maps, IMPORTTYPE.mapzip, doc("tile2.map.zip")));
        // The reported name is "tile" while the folder keeps the 3d suffix (tile3d-gh).
        assertEquals("tile", importAs(a, maps, IMPORTTYPE.ghz, doc("tile3d.ghz")));
        importAs(a, maps, IMPORTTYPE.ghdir, TestDocumentsProvider.tree("graph3d-gh"));
        importAs(a, maps, IMPORTTYPE.pois, doc("pois_tile.zip"));
        importAs(a, maps, IMPORTTYPE.cities, doc("cities_tile.zip"));
        importAs(a, maps, IMPORTTYPE.hgt, doc("tilehgt.zip"));
        importAs(a, maps, IMPORTTYPE.colizip, doc("tile_coli.map.zip"));
        assertEquals("cw", importAs(a, maps, IMPORTTYPE.cycleway, doc("cw.mbtiles")));
        assertEquals("topo", importAs(a, maps, IMPORTTYPE.topotiles, doc("topo.mbtiles")));
        assertEquals("Hike.gpx", importAs(a, maps, IMPORTTYPE.route, doc("Hike.gpx")));
        importAs(a, maps, IMPORTTYPE.routedir, TestDocumentsProvider.tree("rdir"));
        // A POI database is copied under its own name into the databases folder (asserted below),
        // not into the files dir.
        assertEquals("pois_tile", importAs(a, maps, IMPORTTYPE.poi_database, doc("pois_tile")));

        // Where each import's file must end up, relative to the files dir.
        for (String path : new String[]{"almimaps_smalltiles/Tile.map", "almimaps_smalltiles/tile2.map",
                "almimaps_smalltiles/tile3d-gh/nodes", "almimaps_smalltiles/tile3d-gh/edges",
                "almimaps_smalltiles/graph3d-gh/nodes", "pois/pois_tile.kml", "pois/cities_tile.kml",
                "almimaps_smalltiles/dem/N47E008.hgt", "almimaps_smalltiles/coli/tile_coli.map",
                "cycleway/cw.mbtiles", "topotiles/topo.mbtiles", "routes/Hike.gpx", "routes/a.kml"}) {
            assertTrue(path, new File(files, path).isFile());
        }
        assertTrue(a.getDatabasePath("pois_tile").isFile());
    }
}
