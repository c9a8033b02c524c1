package com.nornerex.core.data;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mapsforge.core.model.LatLong;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Elevations from a 1201x1201 SRTM tile, rows from north to south. */
public class HgtReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Sample value = row * 2 + column / 100, so each position gives a known height. */
    private File tile(String name) throws Exception {
        File file = folder.newFile(name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int row = 0; row < 1201; row++) {
                for (int col = 0; col < 1201; col++) {
                    out.writeShort(col == 600 && row == 600 ? -32768 : row * 2 + col / 100);
                }
            }
        }
        return file;
    }

    @Test
    public void elevationIsReadAtThePositionInTheTile() throws Exception {
        HgtReader reader = new HgtReader(tile("N52E013.hgt"));
        // 52.75 N is row 300 from the north edge, 13.5 E is column 600
        assertEquals(300 * 2 + 6, reader.getElevationFromHgt(new LatLong(52.75, 13.25 + 0.25)), 0);
        // a void sample has no elevation
        assertEquals(HgtReader.NO_ELEVATION, reader.getElevationFromHgt(new LatLong(52.5, 13.5)), 0);
    }

    @Test
    public void tilesSouthAndWestCountFromTheirSouthWestCorner() throws Exception {
        HgtReader reader = new HgtReader(tile("S34W071.hgt"));
        // -33.25 lies 0.75 above the tile's south edge (-34): row 300; -70.75 is column 300
        assertEquals(300 * 2 + 3, reader.getElevationFromHgt(new LatLong(-33.25, -70.75)), 0);
    }

    @Test
    public void missingTileHasNoElevation() {
        HgtReader reader = new HgtReader(new File(folder.getRoot(), "N00E000.hgt"));
        assertEquals(HgtReader.NO_ELEVATION, reader.getElevationFromHgt(new LatLong(0.5, 0.5)), 0);
    }
}
