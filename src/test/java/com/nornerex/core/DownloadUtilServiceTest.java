/*
 * Runs map-bundle downloads through DownloadUtil and DownloadUtilService, with the system property
 * firebase.storage.root pointed at a temporary folder where each test writes the remote files.
 * Tests build the work intent, call onHandleWork directly, then poll the main looper until a
 * matching local broadcast on the action "DownloadUtilService" arrives. Broadcasts with progress 0
 * mark the start of a download, so plan() gives the ordered data types the service chose to fetch.
 * The last-entry import broadcast carries the success and failure counts. Checks cover where files
 * land, the finished toast and notification, the stop action, and zip entries whose names contain
 * "..".
 */
package com.nornerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nornerex.core.data.DbMaps;
import com.nornerex.core.ui.DownloadUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Map bundles fetched from the storage stand-in's folder and imported into the map folders. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilServiceTest {
    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so remote files from
     * one test never appear in another.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Passed as both map-folder extras; imported .map files, graph folders and the dem folder are
     * checked here.
     */
    private final File mapFolder = new File(app.getFilesDir(), "almimaps_smalltiles");
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Set before any service runs; the paths that remoteZip and remoteFile write are relative
        // to this root.
        System.setProperty("firebase.storage.root", storage.getRoot().getPath());
        mapFolder.mkdirs();
        // Registered per test so received holds every progress, import and cancel broadcast from
        // the start.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("DownloadUtilService"));
    }

    /** A zip in the storage folder holding the given entries (name, text, name, text...). */
    private void remoteZip(String remotePath, String... entries) throws IOException {
        File file = new File(storage.getRoot(), remotePath);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come as name and text pairs, so an odd count throws on entries[i + 1]. For
            // example, ("a.map", "map") gives one entry holding three bytes. A name ending in "/"
            // with empty text makes a directory entry.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    private void remoteFile(String remotePath) throws IOException {
        File file = new File(storage.getRoot(), remotePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 3000 zero bytes; the cycleway check compares this length to confirm the whole file
            // was copied.
            out.write(new byte[3000]);
        }
    }

    /** The work intent as DownloadUtil builds it. */
    private Intent work(String map, boolean topo, boolean contours, boolean cycleways, int poisType) {
        // The boolean flags and poisType describe the tile; the service compares them with files
        // already present to choose its downloads, as planHoldsWhatTheTileAsksForAndLacks shows.
        return new Intent(app, DownloadUtilService.class)
                .putExtra("arg.download.cachedir.path", app.getCacheDir().getPath())
                .putExtra("arg.download.mapfolder.path", mapFolder.getPath())
                .putExtra("arg.download.mapname", map)
                .putExtra("arg.download.topotile", topo)
                .putExtra("arg.mapfolder.path", mapFolder.getPath())
                .putExtra("arg.map.has.contourlines", contours)
                .putExtra("arg.map.has.cycleways", cycleways)
                .putExtra("arg.map.pois.type", poisType);
    }

    private DownloadUtilService run(Intent work, Predicate<Intent> end) throws InterruptedException {
        // create() runs onCreate; onHandleWork is then called on the test thread instead of going
        // through JobScheduler.
        DownloadUtilService service = Robolectric.buildService(DownloadUtilService.class).create().get();
        service.onHandleWork(work);
        // the copies run on their own thread and report on the main looper
        for (int i = 0; i < 500 && received.stream().noneMatch(end); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle delivers the broadcasts, toasts and notifications posted after the matching
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static boolean importEnd(Intent intent) {
        return "service.import".equals(intent.getStringExtra("arg.download.action"))
                && intent.getBooleanExtra("download.last.entry", false);
    }

    /**
     * Requiring non-zero progress skips the start broadcast of the last download, which has
     * progress 0, so planOf waits until the last download has reported.
     */
    private static boolean downloadEnd(Intent intent) {
        return "service.download".equals(intent.getStringExtra("arg.download.action"))
                && intent.getBooleanExtra("download.last.entry", false)
                && intent.getIntExtra("download.progress", 0) != 0;
    }

    /** The data types of the downloads started, in order. */
    private List<String> plan() {
        List<String> types = new ArrayList<>();
        for (Intent intent : received) {
            // Only start broadcasts count; the default of -1 keeps intents without a progress
            // extra out.
            if ("service.download".equals(intent.getStringExtra("arg.download.action"))
                    && intent.getIntExtra("download.progress", -1) == 0) {
                types.add(intent.getStringExtra("download.datatype"));
            }
        }
        return types;
    }

    @Test
    public void tileDownloadFetchesTheBundleImportsItAndCounts() throws Exception {
        // Small-tiles records let DownloadUtil check tile names: n99e099 is then rejected with a
        // toast and no job is scheduled.
        DbMaps dbMaps = DbMaps.getInstance(app);
        dbMaps.createSmallTilesRecords(app);
        dbMaps.close();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("arg.download.cachedir.path", app.getCacheDir().getPath());
        args.putString("arg.download.mapname", "n99e099");
        new DownloadUtil(args, activity);
        assertEquals(app.getString(R.string.tilename_invalid_, "n99e099"), ShadowToast.getTextOfLatestToast());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        args.putString("arg.download.mapname", "n52e013");
        new DownloadUtil(args, activity);
        // The valid tile is expected as pending job 2; if there is none, getPendingJob returns
        // null and the next line throws.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(2);
        assertEquals(DownloadUtilService.class.getName(), job.getService().getClassName());

        // n52e013: no contour lines, cycleways, POI type 0; the contour-line zip is not on the server
        remoteZip("map_tiles/n52e013.map.zip", "n52e013.map", "map");
        remoteZip("ghz_tiles/n52e0133d.ghz", "edges", "e", "nodes", "n");
        remoteZip("poi_tiles/pois_n52e013.zip", "pois_n52e013.kml", "<kml/>");
        remoteZip("city_tiles/cities_n52e013.zip", "cities_n52e013.kml", "<kml/>");
        remoteZip("dem/n52e013hgt.zip", "N52E013.hgt", "hgt");
        // Every other remote file is present and cycleways is on in the work intent, so the
        // missing contour zip is the only failure.
        remoteFile("cycleway_tiles/n52e013.mbtiles");
        run(work("n52e013", false, false, true, 0), DownloadUtilServiceTest::importEnd);

        // There are seven starts; six find their file and COLIZIP does not, which gives the
        // success count of 6 and the failure count of 1 below.
        assertEquals(Arrays.asList("MAPZIP", "GHZ", "POIS", "HGT", "COLIZIP", "CYCLEWAY", "CITIES"), plan());
        Intent end = received.get(received.size() - 1);
        assertEquals(6, end.getIntExtra("download.success", 0));
        assertEquals(1, end.getIntExtra("download.failure", 0));
        assertTrue(new File(mapFolder, "n52e013.map").isFile());
        // The ghz entries unpack into a folder named after the tile plus "3d-gh", the same layout
        // GhWrapperTest imports into.
        assertTrue(new File(mapFolder, "n52e0133d-gh/nodes").isFile());
        assertTrue(new File(mapFolder, "dem/N52E013.hgt").isFile());
        assertTrue(new File(app.getFilesDir(), "pois/pois_n52e013.kml").isFile());
        assertTrue(new File(app.getFilesDir(), "pois/cities_n52e013.kml").isFile());
        assertEquals(3000, new File(app.getFilesDir(), "cycleway/n52e013.mbtiles").length());
        String finished = app.getString(R.string.import_finished_, "n52e013");
        assertEquals(finished, ShadowToast.getTextOfLatestToast());
        // The notification with this id carries the same finished text as its title.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(87655678);
        assertEquals(finished, notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aFailedLastPartStillImportsWhatWasFetched() throws Exception {
        // only the map zip is on the server: the last part, the cities zip, fails
        remoteZip("map_tiles/n52e010.map.zip", "n52e010.map", "map");
        // The import still runs and reports finished even though a later part failed.
        run(work("n52e010", false, true, false, 0), DownloadUtilServiceTest::importEnd);

        assertTrue(new File(mapFolder, "n52e010.map").isFile());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(87655678);
        assertEquals(app.getString(R.string.import_finished_, "n52e010"), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void stopActionCancelsTheRunningDownload() throws Exception {
        // topo is true below, so this topotiles file is the only thing fetched.
        remoteFile("topotiles/n52e013.mbtiles");
        DownloadUtilService service = Robolectric.buildService(DownloadUtilService.class).create().get();
        // Called without polling, so the download is still running when the stop is pressed.
        service.onHandleWork(work("n52e013", true, true, true, 0));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(87655678);
        // The first notification action holds the stop PendingIntent; its saved intent launches
        // DownloadStopActivity.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Activity activity = Robolectric.buildActivity(DownloadStopActivity.class, stop).create().get();
        // The stop activity finishes as soon as it is created.
        assertTrue(activity.isFinishing());
        // Waits up to about 5 s until every notification has been removed, which marks the cancel
        // as handled.
        for (int i = 0; i < 500 && shadowOf(app.getSystemService(NotificationManager.class)).size() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("download.action.cancel", received.get(received.size() - 1).getStringExtra("arg.download.action"));
        // The partly copied topo tile is not left behind after the cancel.
        assertFalse(new File(app.getFilesDir(), "topotiles/n52e013.mbtiles").exists());
    }

    private List<String> planOf(Intent work) throws InterruptedException {
        // Clearing first keeps start broadcasts from earlier runs out of plan().
        received.clear();
        run(work, DownloadUtilServiceTest::downloadEnd);
        return plan();
    }

    @Test
    public void planHoldsWhatTheTileAsksForAndLacks() throws Exception {
        // the server folder is empty: every item fails, the chain goes on to the last
        assertEquals(Arrays.asList("MAPZIP", "GHZ", "POIS", "HGT", "COLIZIP", "CYCLEWAY"),
                planOf(work("n52e004", false, false, true, 1)));

        // With the map file, graph folder and POI csv present, MAPZIP, GHZ and POIS drop out, and
        // contours=true drops COLIZIP. The first case, with POI type 1, has no CITIES, while this
        // one with type 0 does.
        new File(mapFolder, "n48e011.map").createNewFile();
        new File(mapFolder, "n48e0113d-gh").mkdir();
        new File(app.getFilesDir(), "pois").mkdir();
        new File(app.getFilesDir(), "pois/pois_n48e011.csv").createNewFile();
        assertEquals(Arrays.asList("HGT", "CYCLEWAY", "CITIES"), planOf(work("n48e011", false, true, true, 0)));

        // A country name instead of a tile gives only the country map and graph.
        assertEquals(Arrays.asList("COUNTRY_MAPZIP", "COUNTRY_GHZ"), planOf(work("austria", false, false, false, 0)));
        // The cycletile extra limits the plan to the cycleway file.
        assertEquals(Arrays.asList("CYCLEWAY"), planOf(work("n52e013", false, true, true, 0).putExtra("arg.download.cycletile", true)));

        // nothing lacking: the service cancels
        new File(mapFolder, "dem").mkdir();
        // With the dem file and the cities kml also present and cycleways off, the tile lacks
        // nothing.
        new File(mapFolder, "dem/N48E011.hgt").createNewFile();
        new File(app.getFilesDir(), "pois/cities_n48e011.kml").createNewFile();
        received.clear();
        // intent -> true stops polling at the first broadcast, which must be the cancel.
        run(work("n48e011", false, true, false, 0), intent -> true);
        assertEquals("download.action.cancel", received.get(0).getStringExtra("arg.download.action"));
    }

    @Test
    public void bundlesLandInTheirFoldersAndNoEntryLeavesIt() throws Exception {
        // The second entry's name climbs two levels out of the map folder.
        remoteZip("maps/austria.map.zip", "austria.map", "map", "../../outside.map", "x");
        // Holds a directory entry, a file under lower-case geometry, and an entry named ../escape
        // that points outside the graph folder.
        remoteZip("ghz_countries_shortcut/austria-car.ghz", "Geometry/", "", "geometry/g", "g", "../escape", "x");
        run(work("austria", false, false, false, 1), DownloadUtilServiceTest::importEnd);

        assertTrue(new File(mapFolder, "austria.map").isFile());
        assertTrue(new File(mapFolder, "austria3d-gh/geometry/g").isFile());
        // mapFolder is filesDir/almimaps_smalltiles, so ../../outside.map would resolve into the
        // parent of filesDir.
        assertFalse(new File(app.getFilesDir().getParentFile(), "outside.map").exists());
        assertFalse(new File(mapFolder, "escape").exists());

        received.clear();
        // A topo request fetches a plain mbtiles file, not a zip, and it lands in
        // filesDir/topotiles.
        remoteFile("topotiles/n47e008.mbtiles");
        run(work("n47e008", true, true, true, 0), DownloadUtilServiceTest::importEnd);
        assertTrue(new File(app.getFilesDir(), "topotiles/n47e008.mbtiles").isFile());
    }
}
