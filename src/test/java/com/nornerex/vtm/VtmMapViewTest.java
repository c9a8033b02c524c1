/*
 * Builds a bare vtm MapView inside a Robolectric activity, without the app's screens, and checks
 * it with real geometry. The first test copies the bundled world map to a file, sets it as the
 * base map, adds one marker layer and a position, then checks position, layer count, screen
 * projection and visible box. The second test renders a three-point route with CaptureMapview into
 * a JPEG in the cache folder, then checks its pixels and the route length and KML stored in its
 * EXIF tags.
 */
package com.nornerex.vtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.core.Tile;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The vtm map as the 3D screen makes it: a MapView in an activity, the world map as vector tile
 * base layer, a marker layer, a position; the viewport then answers with real geometry.
 */
@RunWith(RobolectricTestRunner.class)
public class VtmMapViewTest {

    private Activity activity;

    /**
     * Keeps the activity in the field because the tests read its files, assets and cache folders.
     * Idling the main looper runs the work posted by setup and setContentView before the test
     * reads the view.
     */
    private MapView mapView() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        shadowOf(Looper.getMainLooper()).idle();
        return mapView;
    }

    @Test
    public void mapViewKeepsPositionLayersAndViewport() throws Exception {
        MapView mapView = mapView();
        Map map = mapView.map();

        // MapFileTileSource takes a file path, so the asset is first copied into the files folder.
        File worldMap = new File(activity.getFilesDir(), "world.map");
        try (InputStream in = activity.getAssets().open("world.map");
             OutputStream out = new FileOutputStream(worldMap)) {
            in.transferTo(out);
        }
        MapFileTileSource tileSource = new MapFileTileSource();
        assertTrue(tileSource.setMapFile(worldMap.getPath()));
        map.setBaseMap(tileSource);

        GeoPoint berlin = new GeoPoint(52.52, 13.40);
        ItemizedLayer markers = new ItemizedLayer(map,
                new MarkerSymbol(CanvasAdapter.newBitmap(16, 16, 0), MarkerSymbol.HotspotPlace.CENTER));
        markers.addItem(new MarkerItem("Berlin", "", berlin));
        map.layers().add(markers);

        // vtm gives the position as a scale of 2^zoom, so 1 << 10 = 1024 is zoom level 10, as
        // asserted below.
        map.setMapPosition(berlin.getLatitude(), berlin.getLongitude(), 1 << 10);
        shadowOf(Looper.getMainLooper()).idle();

        MapPosition pos = map.getMapPosition();
        assertEquals(52.52, pos.getLatitude(), 1e-6);
        assertEquals(13.40, pos.getLongitude(), 1e-6);
        assertEquals(10, pos.getZoomLevel());
        // Besides the marker layer, this count takes in the layers the map itself and setBaseMap
        // put into the list.
        assertEquals(3, map.layers().size());

        // the marker sits in the view's centre, and the visible box is the view's size at zoom 10
        Point p = new Point();
        map.viewport().toScreenPoint(berlin, false, p);
        assertEquals(mapView.getWidth() / 2.0, p.x, 1);
        assertEquals(mapView.getHeight() / 2.0, p.y, 1);
        BoundingBox box = map.getBoundingBox(0);
        assertTrue(box.contains(berlin));
        // At zoom 10 the world is Tile.SIZE * 1024 pixels wide for 360 degrees; with a Tile.SIZE
        // of 256 that is 262144 pixels, or about 0.00137 degrees per pixel, so the box's span is
        // the view width times that, within 5 %.
        double degreesPerPixel = 360.0 / (Tile.SIZE * (1 << 10));
        assertEquals(mapView.getWidth() * degreesPerPixel, box.getLongitudeSpan(), 0.05 * box.getLongitudeSpan());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureWritesPreviewWithRouteLengthAndKml() throws Exception {
        MapView mapView = mapView();
        // 1 << 12 puts the map at zoom 12, centred on the route's middle point.
        mapView.map().setMapPosition(52.52, 13.40, 1 << 12);
        ArrayList<LatLongH> route = new ArrayList<>();
        route.add(new LatLongH(52.51, 13.38, 40));
        route.add(new LatLongH(52.52, 13.40, 45));
        route.add(new LatLongH(52.53, 13.42, 50));
        // A one-element array, so the lambda can set it; since it is checked right after the call,
        // the callback must have run before captureBitmap returned.
        boolean[] ready = {false};

        new CaptureMapview(mapView, "Tour 1", route, null).captureBitmap(() -> ready[0] = true, activity);

        assertTrue(ready[0]);
        // The JPEG is named after the title given to CaptureMapview, here "Tour 1.jpg".
        File jpg = new File(activity.getCacheDir(), "Tour 1.jpg");
        byte[] bytes = Files.readAllBytes(jpg.toPath());
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(mapView.getWidth(), image.getWidth());
        // the route line runs through the map centre, where the map view shows its middle point
        int centre = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        assertTrue(Color.red(centre) > 150 && Color.green(centre) < 100);
        // A corner pixel, away from the route, must be strongly green.
        assertTrue(Color.green(image.getPixel(5, 5)) > 200);
        ExifInterface exif = new ExifInterface(jpg.getPath());
        // The image description holds the route length in whole metres; the int cast drops the
        // fraction.
        assertEquals(String.valueOf((int) Utils.calcDistMeter(route)), exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        // The user comment holds the route as a KML string; parsed back it must give all three
        // points, the last at latitude 52.53.
        ArrayList<LatLongH> kml = Utils.kmlString2Lllh(exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
        assertEquals(3, kml.size());
        assertEquals(52.53, kml.get(2).latitude, 1e-5);
    }
}
