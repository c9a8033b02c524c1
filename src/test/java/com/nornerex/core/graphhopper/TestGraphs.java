package com.nornerex.core.graphhopper;

import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;

import java.io.File;

/** Graph folders for tests, imported by GraphHopper 0.3 from the small OSM files in src/test/resources/graph. */
public class TestGraphs {
    /** Imports graph/&lt;tile&gt;.osm into ghFolder, as the app stores a tile's graph (&lt;tile&gt;3d-gh). */
    public static void importTile(String tile, File ghFolder) {
        GraphHopper hopper = new GraphHopper().forDesktop().setElevation(true);
        hopper.setEncodingManager(new EncodingManager("foot,bike,car"));
        hopper.disableCHShortcuts();
        hopper.setOSMFile(new File("src/test/resources/graph/" + tile + ".osm").getAbsolutePath());
        hopper.setGraphHopperLocation(ghFolder.getPath());
        hopper.importOrLoad();
        hopper.close();
    }
}
