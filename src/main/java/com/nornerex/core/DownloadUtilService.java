/*
 * Downloads the data files for one map from Firebase Storage into a cache folder, one file at a
 * time, then copies or unzips the cached files into the app's map, POI, route and tile folders.
 * onHandleWork copies the intent extras into fields and picks a list of import types: topo tiles,
 * cycle tiles, a country bundle, or only the files a normal map is still missing. downloadFile
 * walks that list through its task listeners; when the last download ends, a weekly megabyte
 * counter and a daily map log are updated in the Realtime Database and import_ runs importFile,
 * importExternal and the per-type copy or unzip methods. Every step reports through local
 * broadcasts and one shared notification. A latch keeps the worker thread waiting until the chain
 * has ended.
 */
package com.nornerex.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nornerex.core.data.IMPORTTYPE;
import com.nornerex.core.utils.FileUtils;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Work items run one after another, and each onHandleWork overwrites the fields below, which every
 * later download, counter and import step of that item reads.
 */
public class DownloadUtilService extends JobIntentService {

    /**
     * Set in onCreate; every publish method posts under NOTIFICATION_ID, so each update replaces
     * the single notification rather than adding one.
     */
    private NotificationManager mNotificationManager;
    /**
     * Created while the service object is constructed, which Android does on the main thread, so
     * Runnables posted by showToast run there even when the import chain runs on CHAIN_EXECUTOR.
     */
    private final Handler mHandler = new Handler();

    /**
     * One id is shared by download and import notifications; publishCancel removes it by this id.
     */
    private static final int NOTIFICATION_ID = 87655678;
    /**
     * Set as the action of the stop Intent that getNotification attaches to download
     * notifications.
     */
    private static final String ACTION_STOP_SELF = "stop.self";
    /**
     * JobIntentService expects the same job id on every enqueue for a given service class.
     */
    private static final int JOB_ID = 2;

    /**
     * Folder that downloadFile writes into and importFile reads from; both derive the same file
     * name for each import type.
     */
    private String mCacheDir;
    /**
     * Tested before mbCycleTile both in onHandleWork and in import_, so the download list and the
     * import list match.
     */
    private boolean mbTopoTile;
    private boolean mbCycleTile;
    /**
     * Only runDownloadLoop reads this, to test which files already exist; imports write under
     * mPrefMapPath instead, which comes from a different extra.
     */
    private File mMapFolder;
    /**
     * Base folder for unzipped map, coli and dem data; its parent folder receives the cycleway and
     * topotiles folders.
     */
    private String mPrefMapPath;
    private String mMapName;
    /**
     * When false, colizip is added both to the download list and to the import list.
     */
    private boolean mbHasContoureLines;
    private boolean mbHasCycleWays;
    /**
     * A value of 0 adds the cities type to both lists.
     */
    private int miPoisType;
    /**
     * Replaced for each work item and counted down once by whichever path ends the chain: an empty
     * list, the last success or failure, or a cancel.
     */
    private CountDownLatch mChainDone;
    /**
     * Static and single-threaded, so listener work from every chain, including those of other
     * instances, runs one task at a time on this one thread.
     */
    private static final Executor CHAIN_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Chosen per work item in onHandleWork; passed to the success and failure listeners so
     * downloads and imports run off the main thread whenever the caller is not on it.
     */
    private Executor mChainExecutor;
    MyLog myLog = new MyLog(false);
    /**
     * These counters are not reset in onHandleWork, so they add up over every work item this
     * instance handles; each broadcast carries their current values.
     */
    private int mSuccess = 0;
    private int mFailure = 0;
    /**
     * Last outcome seen by a listener; the progress listener also sets it to RESULT_OK.
     */
    private int result = Activity.RESULT_CANCELED;

    @Override
    public void onCreate() {
        super.onCreate();
        myLog.i("");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the channel id is the class's simple name, the
        // same id getNotification uses. Creating a channel with an id that already exists does not
        // make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel nb = new NotificationChannel(DownloadUtilService.class.getSimpleName(), name, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(nb);
        }
    }

    /**
     * Static entry point for callers; the intent must carry the extras that onHandleWork reads.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, DownloadUtilService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        myLog.i("intent != null " + (intent != null));
        // A fresh latch of count 1 per work item; the code that ends the chain counts it down so
        // the wait below returns.
        mChainDone = new CountDownLatch(1);
        // JobIntentService calls this on a worker thread, which waits below while the chain runs
        // on CHAIN_EXECUTOR. Called on the main thread, which must not wait, the chain stays there.
        boolean bOnMain = Looper.myLooper() == Looper.getMainLooper();
        mChainExecutor = bOnMain ? TaskExecutors.MAIN_THREAD : CHAIN_EXECUTOR;
        // Cache and target folders and the map name are read once here and shared by every later
        // step of this item.
        mCacheDir = intent.getStringExtra("arg.download.cachedir.path");
        mPrefMapPath = intent.getStringExtra("arg.download.mapfolder.path");
        mMapName = intent.getStringExtra("arg.download.mapname");
        mbTopoTile = intent.getBooleanExtra("arg.download.topotile", false);
        mbCycleTile = intent.getBooleanExtra("arg.download.cycletile", false);
        myLog.i("arg.download.mapname " + mMapName);
        myLog.i("mbTopoTile " + mbTopoTile);
        myLog.i("mbCycleTile " + mbCycleTile);

        // This extra must be present: new File((String) null) throws NullPointerException before
        // any download starts.
        String sMapFolder = intent.getStringExtra("arg.mapfolder.path");
        mMapFolder = new File(sMapFolder);

        // Missing extras default to contour lines and cycle ways present and POI type 0, which
        // leaves colizip out and adds cycleway and cities.
        mbHasContoureLines = intent.getBooleanExtra("arg.map.has.contourlines", true);
        mbHasCycleWays = intent.getBooleanExtra("arg.map.has.cycleways", true);
        miPoisType = intent.getIntExtra("arg.map.pois.type", 0);

        // Selection order: a topo flag wins over a cycle flag, and only with neither set is the
        // name tested against the country list. With both flags false and a name not in
        // Const.COUNTRY_MAPS, runDownloadLoop checks the existing files.
        if (mbTopoTile) {
            runDownloadTopoLoop();
        } else if (mbCycleTile) {
            runDownloadCyleLoop();
        } else {
            if (Const.COUNTRY_MAPS.contains(mMapName)) {
                runDownloadCountryLoop();
            } else {
                runDownloadLoop();
            }
        }
        // Blocks the JobIntentService worker so the service stays alive until the latch is counted
        // down by the end of the chain.
        if (!bOnMain) {
            try {
                mChainDone.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and onHandleWork returns, while the chain may
                // still be running on CHAIN_EXECUTOR.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Single-item list; after it ends, import_ sees mbTopoTile and imports the same topotiles
     * type.
     */
    private void runDownloadTopoLoop() {
        ArrayList<IMPORTTYPE> imports = new ArrayList<>();
        imports.add(IMPORTTYPE.topotiles);

        downloadFile(0, imports, 0);
    }

    /**
     * Single-item list for cycle tiles; import_ then takes its mbCycleTile branch.
     */
    private void runDownloadCyleLoop() {
        myLog.i("");
        ArrayList<IMPORTTYPE> imports = new ArrayList<>();
        imports.add(IMPORTTYPE.cycleway);

        downloadFile(0, imports, 0);
    }

    /**
     * Country items are fetched from their own remote folders but cached under the same names that
     * mapzip and ghz use, which is how importMapBundle later finds them.
     */
    private void runDownloadCountryLoop() {
        ArrayList<IMPORTTYPE> imports = new ArrayList<>();
        imports.add(IMPORTTYPE.country_mapzip);
        imports.add(IMPORTTYPE.country_ghz);

        downloadFile(0, imports, 0);
    }

    /**
     * Builds a list of only the missing items, in a fixed order. Example: with the .map file and
     * the 3d-gh folder present and everything else absent, POI type 0 and contour lines present,
     * the list is pois, hgt, cycleway, cities.
     */
    private void runDownloadLoop() {
        // check for required data
        ArrayList<IMPORTTYPE> imports = new ArrayList<>();
        // The map file and the 3d-gh folder are looked up in mMapFolder, while pois and cycleway
        // are looked up in the parent of mMapFolder.
        boolean bHasMap = new File(mMapFolder, mMapName + ".map").exists();
        File f3dGh = new File(mMapFolder, mMapName + "3d-gh");
        File parentFile = mMapFolder.getParentFile();
        File fPois = new File(parentFile, "pois");
        File fPoiKmlFile = new File(fPois, "pois_" + mMapName + ".kml");
        File fPoiCitiesFile = new File(fPois, "cities_" + mMapName + ".kml");
        File fPoiCsvFile = new File(fPois, "pois_" + mMapName + ".csv");
        boolean bHas3d_GH = f3dGh.exists();
        File fHgtFolder = new File(mMapFolder, "dem");
        // The elevation file name is the map name upper-cased: map "abc" is looked for as
        // dem/ABC.hgt.
        File fHgtFile = new File(fHgtFolder, mMapName.toUpperCase() + ".hgt");
        File fCyclewayFolder = new File(parentFile, "cycleway");
        File fCyclewayFile = new File(fCyclewayFolder, mMapName + ".mbtiles");

        File fColiFolder = new File(mMapFolder, "coli");
        File fColiFile = new File(fColiFolder, mMapName + "_coli.map");

        if (!bHasMap) {
            imports.add(IMPORTTYPE.mapzip);
        }
        if (!bHas3d_GH) {
            imports.add(IMPORTTYPE.ghz);
        }

        // Either a POI CSV or a POI KML file counts as present; only with both absent is pois
        // downloaded.
        if (!fPoiCsvFile.exists() && !fPoiKmlFile.exists()) {
            imports.add(IMPORTTYPE.pois);
        }

        if (!fHgtFile.exists()) {
            imports.add(IMPORTTYPE.hgt);
        }

        // Contour line data is fetched only for maps without built-in contour lines, and only if
        // the coli map is not there yet.
        if (!mbHasContoureLines && !fColiFile.exists()) {
            imports.add(IMPORTTYPE.colizip);
        }

        if (mbHasCycleWays && !fCyclewayFile.exists()) {
            imports.add(IMPORTTYPE.cycleway);
        }

        if (miPoisType == 0 && !fPoiCitiesFile.exists()) {
            imports.add(IMPORTTYPE.cities);
        }

        // If nothing is missing the list is empty, and downloadFile sends a cancel broadcast and
        // ends the chain without a counter update or import.
        downloadFile(0, imports, 0);
    }

    /**
     * Downloads imports[dataId] and, from its listeners, starts the next item, so the list runs
     * one at a time in order. The success and failure listeners run on mChainExecutor, so later
     * downloads and the whole import chain run there. onHandleWork waits until the chain has
     * ended. transferredBytes adds up only the items that succeeded.
     */
    private void downloadFile(final int dataId, final ArrayList<IMPORTTYPE> imports, final long transferredBytes) {
        // Only reached with dataId 0, because later calls happen only when more items remain; no
        // counter or import follows this path.
        if (imports.isEmpty()) {
            myLog.I("imports array is empty");
            publishCancel();
            mChainDone.countDown();
            return;
        }

        // dataId is always below imports.size() here, since callers advance it only while dataId <
        // size - 1.
        IMPORTTYPE dataType = imports.get(dataId);
        myLog.i("dataType " + dataType.name());

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        String sMapfile = null;
        String remoteUrl = null;
        File fTmpFile = null;
        final File cFolder = new File(mCacheDir);

        // Each type maps to a remote path and a cache file. Example for map "abc" and ghz: remote
        // "ghz_tiles/abc3d.ghz", local cache file "abc3d.ghz". importFile must derive the same
        // local names, otherwise the import reads a file that was never written.
        switch (dataType) {
            case mapzip:
                sMapfile = String.format("%s%s%s", mMapName, ".map", ".zip");
                remoteUrl = String.format("%s%s", "map_tiles/", sMapfile);
                fTmpFile = new File(cFolder, sMapfile);
                break;
            case ghz:
                sMapfile = String.format("%s%s", mMapName, "3d.ghz");
                remoteUrl = String.format("%s%s", "ghz_tiles/", sMapfile);
                fTmpFile = new File(cFolder, sMapfile);
                break;
            case country_mapzip:
                sMapfile = String.format("%s%s%s", mMapName, ".map", ".zip");
                remoteUrl = String.format("%s%s", "maps/", sMapfile);
                fTmpFile = new File(cFolder, sMapfile);
                break;
            case country_ghz:
                sMapfile = String.format("%s%s", mMapName, "3d.ghz");
                // The remote country routing file has its own name, "<map>-car.ghz", but is cached
                // under the ghz name so the normal ghz import picks it up.
                remoteUrl = String.format("%s%s%s", "ghz_countries_shortcut/", mMapName, "-car.ghz");
                fTmpFile = new File(cFolder, sMapfile);
                break;
            case pois:
                sMapfile = String.format("%s%s%s", "pois_", mMapName, ".zip");
                remoteUrl = String.format("%s%s", "poi_tiles/", sMapfile);
                fTmpFile = new File(cFolder, sMapfile);
                break;
            case cities:
                sMapfile = String.format("%s%s%s", "cities_", mMapName, ".zip");
                remoteUrl = String.format("%s%s", "city_tiles/", sMapfile);
                fTmpFile = new File(cFolder, sMapfile);
                break;
            case hgt:
                sMapfile = String.format("%s%s", mMapName, "hgt.zip");
                remoteUrl = String.format("%s%s", "dem/", sMapfile);
                fTmpFile = new File(cFolder, sMapfile);
                break;
            case colizip:
                sMapfile = String.format("%s%s", mMapName, "_coli.map.zip");
                remoteUrl = String.format("%s%s", "coli/", sMapfile);
                fTmpFile = new File(cFolder, sMapfile);
                break;
            case cycleway:
                sMapfile = String.format("%s%s", mMapName, ".mbtiles");
                remoteUrl = String.format("%s%s", "cycleway_tiles/", sMapfile);
                fTmpFile = new File(cFolder, sMapfile);
                break;
            case topotiles:
                sMapfile = String.format("%s%s", mMapName, ".mbtiles");
                remoteUrl = String.format("%s%s", "topotiles/", sMapfile);
                fTmpFile = new File(cFolder, sMapfile);
                break;
            default:
                throw new IllegalStateException("Unexpected dataType value: " + dataType);
        }

        // Progress -1 makes getNotification show an indeterminate bar until the first progress
        // event arrives.
        publishDownloadResults(-1, 0, dataType.name().toUpperCase(), false);

        // effectively final copy for use in the listeners
        String finalStorage = sMapfile;
        // getFile writes the remote object into fTmpFile. The success and failure listeners run on
        // mChainExecutor; the progress and cancel listeners get no executor and so run on the main
        // thread.
        storageRef.child(remoteUrl).getFile(fTmpFile)
                .addOnSuccessListener(mChainExecutor, taskSnapshot -> {
                    // Download succeeded
                    mSuccess++;
                    result = Activity.RESULT_OK;
                    // The last-entry flag is true only for the final item. With three items,
                    // dataId 2 sends true and dataIds 0 and 1 send false.
                    publishDownloadResults(result, 100, dataType.name().toUpperCase(), dataId >= imports.size() - 1 ? true : false);

                    // Example: items of 3 MiB and 5 MiB that both succeed hand 3145728 and then
                    // 8388608 bytes on, so writeFirebaseCounter receives 8388608.
                    if (dataId < imports.size() - 1) {
                        // start next download
                        downloadFile(dataId + 1, imports, transferredBytes + taskSnapshot.getTotalByteCount());
                    } else {
                        // The counter is written first, and then the import starts without
                        // waiting for the counter transaction.
                        writeFirebaseCounter(transferredBytes + taskSnapshot.getTotalByteCount());
                        import_();
                        mChainDone.countDown();
                    }
                }).addOnFailureListener(mChainExecutor, exception -> {
                    // A failed item does not stop the chain: its bytes are not added, and the next
                    // item or the final counter and import still run.
                    mFailure++;
                    myLog.I("download failed " + finalStorage + "\n" + exception.toString());
                    result = Activity.RESULT_CANCELED;
                    // Progress -1 on failure again yields an indeterminate bar, because
                    // getNotification treats -1 as indeterminate.
                    publishDownloadResults(result, -1, dataType.name().toUpperCase(), dataId >= imports.size() - 1 ? true : false);

                    if (dataId < imports.size() - 1) {
                        // start next download
                        downloadFile(dataId + 1, imports, transferredBytes);
                    } else {
                        // If the second of two items fails after the first brought 3 MiB, the
                        // counter receives 3145728 bytes, and the import still runs over the full
                        // list.
                        writeFirebaseCounter(transferredBytes);
                        import_();
                        mChainDone.countDown();
                    }
                }).addOnProgressListener(taskSnapshot -> {
                    // Percentage of the current file only. Example: 1,500,000 of 6,000,000 bytes
                    // gives 25.0, sent as 25.
                    double dProgress = 100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
                    result = Activity.RESULT_OK;
                    publishDownloadResults(result, (int) dProgress, dataType.name().toUpperCase(), dataId >= imports.size() - 1 ? true : false);
                    myLog.i("progress " + (int) dProgress);
                }).addOnCanceledListener(() -> {
                    // A cancel ends the chain at once: the cancel broadcast removes the
                    // notification, and no counter update or import follows.
                    myLog.I("Task canceled");
                    publishCancel();
                    mChainDone.countDown();
                });
    }

    /**
     * Add the transferred megabytes to the counter of the current week
     */
    private void writeFirebaseCounter(final long transferredBytes) {
        // Runs once per chain, with the sum of the bytes of the items that succeeded, including 0
        // when every item failed.
        myLog.i("transferredBytes " + transferredBytes);

        Date currentTime = new Date();
        Calendar myCal = Calendar.getInstance();
        myCal.setTime(currentTime);
        // WEEK_OF_YEAR and YEAR come from the default-locale Calendar. Days in late December that
        // get week 1 are counted in the next year, days in early January that get the last week
        // in the old one. Week 7 gives the key suffix "-07".
        int iWeek = myCal.get(Calendar.WEEK_OF_YEAR);
        int year = myCal.get(Calendar.YEAR);
        if (iWeek == 1 && myCal.get(Calendar.MONTH) == Calendar.DECEMBER) {
            year++;
        } else if (iWeek >= 52 && myCal.get(Calendar.MONTH) == Calendar.JANUARY) {
            year--;
        }
        // Key is year and zero-padded week, e.g. week 7 of year Y gives "Y-07".
        String sCounterDate = String.format("%d-%02d", year, iWeek);

        DatabaseReference mCounter = FirebaseDatabase.getInstance().getReference();
        // All downloads of the same week add into one node under counter/transferredMB.
        DatabaseReference mCountData = mCounter.child("counter").child("transferredMB").child(sCounterDate);
        // The database client may call doTransaction more than once, for example first with no
        // cached value, so it must only change mutableData.
        mCountData.runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Bytes are converted to MiB and rounded per call. Example: 8388608 bytes becomes
                // 8, 1468006 bytes (1.4 MiB) becomes 1, and anything under 0.5 MiB adds 0.
                if (mutableData.getValue() == null) {
                    mutableData.setValue(Math.round(transferredBytes / Math.pow(2, 20)));
                } else {
                    // An existing node is read as Long and the new megabytes are added to it.
                    long value = mutableData.getValue(Long.class) + Math.round(transferredBytes / Math.pow(2, 20));
                    mutableData.setValue(value);
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    myLog.i("Download counter updated " + b + " " + dataSnapshot.getValue());
                }
                writeFirebaseMaplog();
            }
        });
    }

    /**
     * Write maplog in counter
     */
    private void writeFirebaseMaplog() {
        // Without a map name no log entry is written.
        if (mMapName == null) {
            return;
        }
        myLog.i("mMapName " + mMapName);

        Date currentTime = new Date();
        Calendar myCal = Calendar.getInstance();
        myCal.setTime(currentTime);
        int day = myCal.get(Calendar.DAY_OF_YEAR);
        int year = myCal.get(Calendar.YEAR);
        // Key is year and day of year; %02d pads only to two digits, so day 5 gives "Y-05" and day
        // 123 gives "Y-123".
        String sCounterDate = String.format("%d-%02d", year, day);

        DatabaseReference mCounter = FirebaseDatabase.getInstance().getReference();
        DatabaseReference mCountData = mCounter.child("counter").child("MapLog").child(sCounterDate);
        mCountData.runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // The first map of a day becomes the value; later ones are appended after a space,
                // repeats included. Example: "abc" then "xyz" stores "abc xyz".
                if (mutableData.getValue() == null) {
                    mutableData.setValue(mMapName);
                } else {
                    String value = mutableData.getValue(String.class) + " " + mMapName;
                    mutableData.setValue(value);
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    myLog.i("MapLog updated " + b + " " + dataSnapshot.getValue());
                }
            }
        });

    }


    /**
     * The broadcast action is the class's simple name, so receivers must register for that action;
     * this variant always carries the stop action in its notification.
     */
    private void publishDownloadResults(int result, int progress, String dataType, boolean bLastEntry) {
        Intent intentResponse = new Intent(getClass().getSimpleName());
        intentResponse.putExtra("download.mapname", mMapName);
        intentResponse.putExtra("download.result", result);
        intentResponse.putExtra("arg.download.action", "service.download");
        intentResponse.putExtra("download.progress", progress);
        intentResponse.putExtra("download.datatype", dataType);
        intentResponse.putExtra("download.last.entry", bLastEntry);
        intentResponse.putExtra("download.success", mSuccess);
        intentResponse.putExtra("download.failure", mFailure);
        // LocalBroadcastManager only reaches receivers registered in this app process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentResponse);

        myLog.i("sendBroadcast " + getClass().getSimpleName());

        // The title is formatted with the map name; the data type appears as the notification's
        // text line.
        String sTitle = getString(R.string.download_, mMapName);
        mNotificationManager.notify(NOTIFICATION_ID, getNotification(sTitle, dataType, progress, true));
    }

    /**
     * Same extras as publishDownloadResults, but with action value "service.import" and no stop
     * action on the notification.
     */
    private void publishImportResult(int result, int progress, String dataType, boolean bLastEntry) {
        Intent intentResponse = new Intent(getClass().getSimpleName());
        intentResponse.putExtra("download.mapname", mMapName);
        intentResponse.putExtra("download.result", result);
        intentResponse.putExtra("arg.download.action", "service.import");
        intentResponse.putExtra("download.progress", progress);
        intentResponse.putExtra("download.datatype", dataType);
        intentResponse.putExtra("download.last.entry", bLastEntry);
        intentResponse.putExtra("download.success", mSuccess);
        intentResponse.putExtra("download.failure", mFailure);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentResponse);

        myLog.i("sendBroadcast " + getClass().getSimpleName() + " result:" + result + " bLastEntry:" + bLastEntry + " progress:" + progress);

        // The last entry shows a toast and a full bar; other calls show the given progress, where
        // -1 means indeterminate.
        if (bLastEntry) {
            String sTitle = getString(R.string.import_finished_, mMapName);
            showToast(sTitle);
            mNotificationManager.notify(NOTIFICATION_ID, getNotification(sTitle, dataType, 100, false));
        } else {
            String sTitle = getString(R.string.import_, mMapName);
            mNotificationManager.notify(NOTIFICATION_ID, getNotification(sTitle, dataType, progress, false));
        }
    }

    /**
     * Receivers see only the action extra here, without map name or counters, and the progress
     * notification is removed.
     */
    private void publishCancel() {
        Intent intentResponse = new Intent(getClass().getSimpleName());
        intentResponse.putExtra("arg.download.action", "download.action.cancel");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentResponse);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Topo is tested before cycle here, as in onHandleWork, so with both flags set the topo
     * import runs.
     */
    private void import_() {
        if (mbTopoTile) {
            ArrayList<IMPORTTYPE> imports = new ArrayList<>();
            imports.add(IMPORTTYPE.topotiles);

            importFile(0, imports);
        } else if (mbCycleTile) {
            ArrayList<IMPORTTYPE> imports = new ArrayList<>();
            imports.add(IMPORTTYPE.cycleway);

            importFile(0, imports);
        } else {
            // Reached for both country downloads and normal map downloads, since the country items
            // are cached under the mapzip and ghz names.
            importMapBundle();
        }
    }

    /**
     * Start import sequence for downloaded/cached data
     */
    private void importMapBundle() {

        myLog.i("");
        // The import list is fixed by the flags alone and does not depend on which items were
        // downloaded, so it runs over four to seven types: mapzip, ghz, pois, hgt, then optionally
        // colizip, cycleway and cities.
        ArrayList<IMPORTTYPE> imports = new ArrayList<>();
        imports.add(IMPORTTYPE.mapzip);
        imports.add(IMPORTTYPE.ghz);
        imports.add(IMPORTTYPE.pois);
        imports.add(IMPORTTYPE.hgt);

        if (!mbHasContoureLines) {
            imports.add(IMPORTTYPE.colizip);
        }

        if (mbHasCycleWays) {
            imports.add(IMPORTTYPE.cycleway);
        }

        // cities are only imported for POI type 0
        if (miPoisType == 0) {
            imports.add(IMPORTTYPE.cities);
        }

        importFile(0, imports);
    }

    /**
     * Imports run synchronously on the calling thread, which is mChainExecutor when started from
     * the download listeners; each type finishes before the next starts.
     */
    private void importFile(int dataId, ArrayList<IMPORTTYPE> imports) {
        IMPORTTYPE dataType = imports.get(dataId);
        String sMapfile;
        final File cFolder = new File(mCacheDir);
        Uri uri = null;
        myLog.i(mMapName + " " + dataId + " " + dataType.name());
        // Names here match the fTmpFile names of downloadFile for each type. The country types
        // never reach this switch, since no import list contains them; any type outside these
        // eight throws.
        switch (dataType) {
            case mapzip:
                sMapfile = String.format("%s%s%s", mMapName, ".map", ".zip");
                uri = Uri.fromFile(new File(cFolder, sMapfile));
                break;
            case ghz:
                sMapfile = String.format("%s%s", mMapName, "3d.ghz");
                uri = Uri.fromFile(new File(cFolder, sMapfile));
                break;
            case pois:
                sMapfile = String.format("%s%s%s", "pois_", mMapName, ".zip");
                uri = Uri.fromFile(new File(cFolder, sMapfile));
                break;
            case cities:
                sMapfile = String.format("%s%s%s", "cities_", mMapName, ".zip");
                uri = Uri.fromFile(new File(cFolder, sMapfile));
                break;
            case hgt:
                sMapfile = String.format("%s%s", mMapName, "hgt.zip");
                uri = Uri.fromFile(new File(cFolder, sMapfile));
                break;
            case colizip:
                sMapfile = String.format("%s%s", mMapName, "_coli.map.zip");
                uri = Uri.fromFile(new File(cFolder, sMapfile));
                break;
            case cycleway:
                sMapfile = String.format("%s%s", mMapName, ".mbtiles");
                uri = Uri.fromFile(new File(cFolder, sMapfile));
                break;
            case topotiles:
                sMapfile = String.format("%s%s", mMapName, ".mbtiles");
                uri = Uri.fromFile(new File(cFolder, sMapfile));
                break;
            default:
                myLog.I("Unexpected dataType value: " + dataType);
                throw new IllegalStateException("Unexpected dataType value: " + dataType);
        }

        myLog.i(getString(R.string.import_started, dataType.name()));
        Intent resultData = new Intent();
        resultData.setData(uri);
        // The file: Uri of the cache file is wrapped in an Intent so the same import methods can
        // take a document Uri and its grant flags.
        importExternal(resultData, dataType);

        // Recursion depth equals the list length, at most seven for importMapBundle; the final
        // broadcast marks the end of the whole import.
        if (dataId < imports.size() - 1) {
            // start next import
            importFile(dataId + 1, imports);
        } else {
            publishImportResult(Activity.RESULT_OK, 100, "", true);
        }
    }

    /**
     * Copy or unzip the file given by the Uri in resultData into the app's folders,
     * depending on the import type.
     */
    private void importExternal(Intent resultData, IMPORTTYPE importType) {
        // The Intent's data string is turned back into a Uri; each per-type method below parses it
        // again on its own.
        Uri uri = Uri.parse(resultData.getDataString());

        DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        String path = documentFile.getName();
        if (path == null) {
            path = uri.getPath();
        }

        // Every type gets a -1 (indeterminate) broadcast before its work and a 100 broadcast after
        // it, neither marked as last.
        publishImportResult(Activity.RESULT_OK, -1, importType.name(), false);

        // Only FileNotFoundException is caught, and only for the types whose methods declare it;
        // other exceptions are not caught here. Both pois and cities go through the POI unzip into
        // files/pois.
        switch (importType) {
            case mapzip:
                try {
                    importExternalMapzip(resultData);
                } catch (FileNotFoundException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
                break;
            // importFile only passes the eight types of its own switch; the map, ghdir, routedir
            // and route cases take a document or tree Uri instead.
            case map:
                importExternalMap(resultData);
                break;
            case ghz:
                try {
                    importExternalGhz(resultData);
                } catch (FileNotFoundException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
                break;
            case ghdir:
                importExternalGhDir(resultData);
                break;
            case pois:
                try {
                    importExternalPoiZip(resultData);
                } catch (FileNotFoundException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
                break;
            case cities:
                try {
                    importExternalPoiZip(resultData);
                } catch (FileNotFoundException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
                break;
            case colizip:
                try {
                    importExternalColiMapzip(resultData);
                } catch (FileNotFoundException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
                break;
            case hgt:
                try {
                    importExternalHgt(resultData);
                } catch (FileNotFoundException e) {
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }
                break;
            case routedir:
                try {
                    importExternalRouteDir(resultData);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    myLog.I(e.getMessage());
                }
                break;
            case route:
                importExternalRoute(resultData);
                break;

            case cycleway:
                importExternalCyclewayMbtiles(resultData);
                break;

            case topotiles:
                importExternalTopoMbtiles(resultData);
                break;

            default:
                throw new IllegalStateException("Unexpected value for IMPORTTYPE: " + importType);
        }

        publishImportResult(Activity.RESULT_OK, 100, importType.name(), false);
    }

    /**
     * Unzips a POI or cities archive; the target folder is fixed, so the archive's own name is not
     * used.
     */
    private void importExternalPoiZip(Intent resultData) throws FileNotFoundException {
        Uri uri = Uri.parse(resultData.getDataString());

        DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        if (documentFile != null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();

            String path = documentFile.getName();
            if (path != null) {
                // allow persistent permission
                resolver.takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }

            // get content InputStream
            InputStream zipStream = resolver.openInputStream(uri);
            unzipExternalPoiZip(zipStream);
        }
    }

    /**
     * Returns the lower-cased map name taken from the file name, or null when no DocumentFile
     * exists or the unzip fails; importExternal does not use the returned value.
     */
    private String importExternalMapzip(Intent resultData) throws FileNotFoundException {
        Uri uri = Uri.parse(resultData.getDataString());

        DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        if (documentFile != null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();

            String filePath = documentFile.getName();
            if (filePath == null) {
                filePath = uri.getPath();
            } else {
                // allow persistent permission
                resolver.takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }

            myLog.i("documentFile path " + filePath);
            // If getName returned null the full Uri path was used, so only its last segment is
            // kept. Example: "/x/cache/ABC.map.zip" becomes "ABC.map.zip", then "abc" after
            // lower-casing and stripping.
            String[] dataArr = filePath.split(File.separator);
            String mapName = dataArr[dataArr.length - 1];

            mapName = mapName.toLowerCase().replace(".map.zip", "");

            // get content InputStream
            InputStream zipStream = resolver.openInputStream(uri);
            return unzipExternalFile(zipStream, mapName, null);
        }

        return null;
    }

    /**
     * Like importExternalMapzip, but for contour line archives, which are unpacked into the coli
     * subfolder of mPrefMapPath.
     */
    private String importExternalColiMapzip(Intent resultData) throws FileNotFoundException {
        Uri uri = Uri.parse(resultData.getDataString());

        DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        if (documentFile != null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();

            String path = documentFile.getName();
            if (path == null) {
                path = uri.getPath();
            } else {
                // allow persistent permission
                resolver.takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
            String[] dataArr = path.split(File.separator);
            String mapName = dataArr[dataArr.length - 1];

            // Example: "ABC_coli.map.zip" becomes "abc".
            mapName = mapName.toLowerCase().replace("_coli.map.zip", "");

            // get content InputStream
            InputStream zipStream = resolver.openInputStream(uri);
            return unzipExternalFile(zipStream, mapName, "coli");
        }

        return null;
    }

    /**
     * Unzip a map archive into the map folder or one of its sub folders
     *
     * @param subFolder sub folder name like coli or dem, or null for the map folder itself
     * @return the map name, or null on error
     */
    private String unzipExternalFile(InputStream zipStream, String mapName, String subFolder) {

        // Example: subFolder "dem" with mPrefMapPath "/m" gives "/m/dem"; null keeps "/m".
        String zipfilepath = mPrefMapPath;
        if (subFolder != null) {
            zipfilepath = mPrefMapPath + File.separator + subFolder;
        }
        // Only the last folder level is created, so the parent path must already exist.
        _dirChecker(zipfilepath);

        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try {
            myLog.i("Starting to unzip to " + zipfilepath);
            zin = new ZipInputStream(zipStream);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                myLog.i("Unzipping " + ze.getName().toLowerCase());

                // Entries that would resolve outside zipfilepath are skipped and the next entry is
                // read.
                File outFile = zipEntryFile(zipfilepath, ze.getName());
                if (outFile == null) {
                    zin.closeEntry();
                    continue;
                }
                // Each entry is written as a file at its own path; a directory entry, or one
                // inside a subfolder that does not exist, makes FileOutputStream throw, which ends
                // the whole unzip in the catch below.
                fout = new FileOutputStream(outFile);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024 * 64];
                int byteCount = 0;
                // Each chunk of up to 64 KiB passes through baos and is written out; reset keeps
                // baos at no more than one chunk.
                while ((byteCount = zin.read(buffer)) != -1) {
                    baos.write(buffer, 0, byteCount);
                    fout.write(baos.toByteArray());
                    baos.reset();
                }

                fout.close();
                zin.closeEntry();
            }
            zin.close();
            return mapName;
        } catch (Exception e) {
            myLog.I("Unzip Error");
            myLog.I(e.getMessage());
            FileUtils.closeQuietly(fout);
            FileUtils.closeQuietly(zin);
            FileUtils.closeQuietly(zipStream);
            return null;
        }
    }

    /**
     * Copies a plain .map file into mPrefMapPath under its own name; with any other extension
     * nothing is copied, but a name is still returned.
     */
    private String importExternalMap(Intent resultData) {
        Uri uri = Uri.parse(resultData.getDataString());

        DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        if (documentFile != null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();

            String path = documentFile.getName();
            if (path == null) {
                path = uri.getPath();
            } else {
                // allow persistent permission
                resolver.takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
            String[] dataArr = path.split(File.separator);
            String fileName = dataArr[dataArr.length - 1];
            String mapName = null;
            try {
                InputStream in = resolver.openInputStream(uri);
                if (fileName.toLowerCase().endsWith(".map")) {
                    File toFile = new File(mPrefMapPath, fileName);
                    myLog.i("toFile " + toFile);
                    FileUtils.copyInputStreamToFile(in, toFile);
                }
                // Example: "ABC.map" gives "abc"; an IOException from opening or copying returns
                // null.
                mapName = fileName.toLowerCase().replace(".map", "");
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return mapName;
        }

        return null;
    }

    /**
     * Unzip a .ghz archive and return the map name
     */
    private String importExternalGhz(Intent resultData) throws FileNotFoundException {
        // Unpacks a routing archive into the folder "<map>3d-gh" inside mPrefMapPath.
        Uri uri = Uri.parse(resultData.getDataString());

        DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        if (documentFile != null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();

            String path = documentFile.getName();
            if (path == null) {
                path = uri.getPath();
            } else {
                // allow persistent permission
                resolver.takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
            String[] dataArr = path.split(File.separator);
            // The suffix is stripped without lower-casing. Example: "abc3d.ghz" gives "abc", so
            // the target becomes "abc3d-gh".
            String mapName = dataArr[dataArr.length - 1].replace("3d.ghz", "");


            // get content InputStream
            InputStream zipStream = resolver.openInputStream(uri);
            return unzipExternalGhz(zipStream, mapName);
        }

        return null;
    }

    private String unzipExternalGhz(InputStream zipStream, String mapName) {

        // Example: mPrefMapPath "/m" and name "abc" give "/m/abc3d-gh", created with a single
        // mkdir.
        String zipfilepath = mPrefMapPath + File.separator + mapName + "3d-gh";

        _dirChecker(zipfilepath);

        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try {
            myLog.i("Starting to unzip to " + zipfilepath);
            zin = new ZipInputStream(zipStream);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                myLog.i("Unzipping " + ze.getName().toLowerCase());

                File ghFile = zipEntryFile(zipfilepath, ze.getName());
                if (ghFile == null) {
                    zin.closeEntry();
                    continue;
                }
                // Directory entries become folders, created with the lower-cased entry name; file
                // entries are written at their unchanged entry path after the bounds check.
                if (!ze.isDirectory()) {
                    fout = new FileOutputStream(ghFile);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024 * 32];
                    int byteCount = 0;
                    while ((byteCount = zin.read(buffer)) != -1) {
                        baos.write(buffer, 0, byteCount);
                        fout.write(baos.toByteArray());
                        baos.reset();
                    }
                    fout.close();
                } else {
                    // create dir
                    _dirChecker(zipfilepath + "/" + ze.getName().toLowerCase());
                }
                zin.closeEntry();
            }
            zin.close();
            return mapName;
        } catch (Exception e) {
            myLog.I("Unzip Error");
            myLog.I(e.getMessage());
            FileUtils.closeQuietly(fout);
            FileUtils.closeQuietly(zin);
            FileUtils.closeQuietly(zipStream);
            return null;
        }
    }

    /**
     * The data string must be a tree Uri: getTreeDocumentId reads the tree part of it.
     */
    private String importExternalGhDir(Intent resultData) {
        Uri tree = Uri.parse(resultData.getDataString());

        DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), tree);
        String path = documentFile.getName();
        String[] dataArr = path.split(File.separator);
        String ghName = dataArr[dataArr.length - 1];

        File ghDir = new File(mPrefMapPath, ghName);
        // mkdir returns false when the folder already exists; the copy below runs either way.
        boolean success = ghDir.mkdir();
        myLog.I(ghDir + " mkdir " + success);

        // Builds the Uri of the tree's root document, whose direct children importDirectory
        // copies.
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        if (docUri != null) {
            importDirectory(docUri, ghDir);
        }

        return "";
    }

    /**
     * Resolve a zip entry name inside dir, or return null if it would end up outside of dir
     */
    private File zipEntryFile(String dir, String entryName) throws IOException {
        // Both paths are made canonical before comparing. Example: dir "/m" with entry "../x"
        // gives "/x" and is skipped; entry "sub/f" gives "/m/sub/f" and passes. Adding the
        // separator to the prefix keeps "/mx/f" from matching "/m".
        File f = new File(dir, entryName);
        String basePath = new File(dir).getCanonicalPath();
        String path = f.getCanonicalPath();
        if (!path.equals(basePath) && !path.startsWith(basePath + File.separator)) {
            myLog.I("Skipping zip entry outside of " + dir + ": " + entryName);
            return null;
        }
        return f;
    }

    /**
     * Uses mkdir, not mkdirs, and ignores its result, so a missing parent folder leaves the
     * directory uncreated.
     */
    private void _dirChecker(String dir) {
        File f = new File(dir);
        myLog.i("creating dir " + dir);
        if (!f.isDirectory()) {
            f.mkdir();
        }
    }

    /**
     * Copy all child documents of the given tree into fToDir
     */
    private void importDirectory(Uri docUri, File fToDir) {
        ContentResolver contentResolver = getApplicationContext().getContentResolver();

        // Lists the children of the root document named by docUri's tree id; only one level is
        // copied, with no descent into subfolders.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                docUri, DocumentsContract.getTreeDocumentId(docUri));
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(childrenUri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null);
            if (cursor == null) {
                return;
            }
            if (cursor.moveToFirst()) {
                do {
                    // Column indexes follow the projection order: 0 is the document id, 1 the
                    // display name.
                    final String documentId = cursor.getString(0);
                    final String documentName = cursor.getString(1);
                    myLog.i("documentId " + documentId + " " + documentName);

                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(docUri, documentId);
                    InputStream in = contentResolver.openInputStream(documentUri);

                    DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), documentUri);
                    String path = documentFile.getName();
                    String[] dataArr = path.split(File.separator);
                    String fileName = dataArr[dataArr.length - 1];

                    // copy InputStream to file
                    File toFile = new File(fToDir, fileName);
                    myLog.i("toFile " + toFile.getPath());
                    FileUtils.copyInputStreamToFile(in, toFile);

                    // check for more files...
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            myLog.I("Failed query: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copy all routes of the chosen tree into the app's files/routes dir.
     */
    private String importExternalRouteDir(Intent resultData) throws FileNotFoundException {
        // Takes the tree Uri straight from getData; routes are copied into files/routes, whose
        // mkdir result is only logged.
        Uri tree = resultData.getData();

        String rootFolder = getApplicationContext().getFilesDir().getPath();
        String rough_path = rootFolder + File.separator + "routes";

        File routeDir = new File(rough_path);
        boolean success = routeDir.mkdir();
        myLog.I(routeDir + " mkdir " + success);

        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));

        if (docUri != null) {
            importDirectory(docUri, routeDir);
        }

        return "";
    }

    /**
     * Copy an external .gpx, .kml or .jpg file into the app's files/routes dir
     *
     * @return fileName, or null on error
     */
    private String importExternalRoute(Intent resultData) {
        // The routes folder is created (or found) before the document is read; its mkdir result is
        // logged.
        String rootFolder = getApplicationContext().getFilesDir().getPath();
        String rough_path = rootFolder + File.separator + "routes";

        File routeDir = new File(rough_path);
        boolean success = routeDir.mkdir();
        myLog.I(routeDir + " mkdir " + success);

        Uri uri = Uri.parse(resultData.getDataString());
        DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        if (documentFile != null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();

            String filePath = documentFile.getName();
            if (filePath == null) {
                filePath = uri.getPath();
            } else {
                // allow persistent permission
                resolver.takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
            String[] dataArr = filePath.split(File.separator);
            String fileName = null;
            try {
                InputStream in = resolver.openInputStream(uri);
                fileName = dataArr[dataArr.length - 1];
                // The extension test ignores case, so "Trip.GPX" is copied under that same name;
                // any other extension copies nothing but still returns the file name.
                if (fileName.toLowerCase().endsWith(".gpx") || fileName.toLowerCase().endsWith(".kml")
                        || fileName.toLowerCase().endsWith(".jpg")) {
                    File toFile = new File(routeDir, fileName);
                    myLog.i("toFile " + toFile);
                    FileUtils.copyInputStreamToFile(in, toFile);
                }
            } catch (IOException e) {
                myLog.I(e.getMessage());
                e.printStackTrace();
                return null;
            }

            return fileName;
        }

        return null;
    }


    /**
     * Copies a .mbtiles file into a "cycleway" folder beside mPrefMapPath; the returned name is
     * lower-cased without the suffix, e.g. "ABC.mbtiles" gives "abc".
     */
    private String importExternalCyclewayMbtiles(Intent resultData) {
        String data = resultData.getDataString();
        myLog.i(data);

        Uri uri = Uri.parse(data);

        DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        if (documentFile != null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();

            String path = documentFile.getName();
            if (path == null) {
                path = uri.getPath();
            } else {
                // allow persistent permission
                resolver.takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }

            String[] dataArr = path.split(File.separator);
            String fileName = dataArr[dataArr.length - 1];

            try {
                InputStream in = resolver.openInputStream(uri);

                // mkdirs creates any missing parent folders too; a file of another type is neither
                // copied nor rejected.
                if (fileName.toLowerCase().endsWith(".mbtiles")) {
                    File parent = new File(mPrefMapPath).getParentFile();
                    File cyclewayFolder = new File(parent, "cycleway");
                    cyclewayFolder.mkdirs();

                    File toFile = new File(cyclewayFolder, fileName);
                    myLog.i("toFile " + toFile);
                    FileUtils.copyInputStreamToFile(in, toFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return fileName.toLowerCase().replace(".mbtiles", "");
        }

        return null;
    }

    /**
     * Same as the cycleway copy, but the target folder is "topotiles" beside mPrefMapPath.
     */
    private String importExternalTopoMbtiles(Intent resultData) {
        Uri uri = Uri.parse(resultData.getDataString());

        DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        if (documentFile != null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();

            String path = documentFile.getName();
            if (path == null) {
                path = uri.getPath();
            } else {
                // allow persistent permission
                resolver.takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }

            String[] dataArr = path.split(File.separator);
            String fileName = dataArr[dataArr.length - 1];

            try {
                InputStream in = resolver.openInputStream(uri);

                if (fileName.toLowerCase().endsWith(".mbtiles")) {
                    File parent = new File(mPrefMapPath).getParentFile();
                    File topotilesFolder = new File(parent, "topotiles");
                    topotilesFolder.mkdirs();

                    File toFile = new File(topotilesFolder, fileName);
                    myLog.i("toFile " + toFile);
                    FileUtils.copyInputStreamToFile(in, toFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return fileName.toLowerCase().replace(".mbtiles", "");
        }

        return null;
    }

    /**
     * Unpacks elevation data into the dem subfolder of mPrefMapPath.
     */
    private String importExternalHgt(Intent resultData) throws FileNotFoundException {
        Uri uri = Uri.parse(resultData.getDataString());

        DocumentFile documentFile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        if (documentFile != null) {
            ContentResolver resolver = getApplicationContext().getContentResolver();

            String path = documentFile.getName();
            if (path == null) {
                path = uri.getPath();
            } else {
                // allow persistent permission
                resolver.takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }

            String[] dataArr = path.split(File.separator);
            String mapName = dataArr[dataArr.length - 1];

            // Example: "ABChgt.zip" becomes "abc"; the name is only returned and does not affect
            // where the entries go.
            mapName = mapName.toLowerCase().replace("hgt.zip", "");

            // get content InputStream
            InputStream zipStream = resolver.openInputStream(uri);
            return unzipExternalFile(zipStream, mapName, "dem");
        }

        return null;
    }

    /**
     * Unzip POI files into the app's files/pois dir
     */
    private void unzipExternalPoiZip(InputStream zipStream) {
        // POI files go into files/pois under the app's private storage, not under mPrefMapPath;
        // the bounds check and streaming match unzipExternalFile.
        String rootFolder = getApplicationContext().getFilesDir().getPath();
        String poiFolder = rootFolder + File.separator + "pois";
        _dirChecker(poiFolder);

        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try {
            myLog.i("Starting to unzip to " + poiFolder);
            zin = new ZipInputStream(zipStream);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                myLog.i("Unzipping " + ze.getName().toLowerCase());

                File outFile = zipEntryFile(poiFolder, ze.getName());
                if (outFile == null) {
                    zin.closeEntry();
                    continue;
                }
                fout = new FileOutputStream(outFile);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024 * 64];
                int byteCount = 0;
                while ((byteCount = zin.read(buffer)) != -1) {
                    baos.write(buffer, 0, byteCount);
                    fout.write(baos.toByteArray());
                    baos.reset();
                }

                fout.close();

                zin.closeEntry();

            }

            zin.close();
        } catch (Exception e) {
            myLog.I("Unzip Error");
            myLog.I(e.getMessage());
            FileUtils.closeQuietly(fout);
            FileUtils.closeQuietly(zin);
            FileUtils.closeQuietly(zipStream);
        }
    }

    /**
     * Toasts need a looper thread, so the text is posted to mHandler instead of shown on the
     * calling executor thread.
     */
    private void showToast(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadUtilService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * v is a percentage; -1 gives an indeterminate bar at 0, and other values fill v of 100.
     * Example: v 42 shows 42/100.
     */
    private Notification getNotification(String title, String sDataType, int v, boolean bWithAction) {
        myLog.I(title + " " + sDataType + " " + v);

        final NotificationCompat.Builder b = new NotificationCompat.Builder(this, DownloadUtilService.class.getSimpleName())
                .setNotificationSilent()
                .setContentTitle(title)
                .setContentText(sDataType)
                .setProgress(100, Math.max(0, v), v == -1)
                .setSmallIcon(R.drawable.ic_baseline_cloud_download_24);

        if (bWithAction) {
            // The stop action Intent to end the download
            Intent stopIntent = new Intent(this, DownloadStopActivity.class);
            stopIntent.setAction(ACTION_STOP_SELF);
            // An explicit mutability flag is required for PendingIntents on recent Android
            // releases; this one is immutable.
            PendingIntent pendingStopCallbackIntent = PendingIntent.getActivity(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);

            b.addAction(R.drawable.ic_close_black_24dp, getActionText(), pendingStopCallbackIntent);
        }

        // The Builder was already given this channel id; on API 26 and later it must match the
        // channel created in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.setChannelId(DownloadUtilService.class.getSimpleName());
        }

        return b.build();
    }

    /**
     * Label of the stop action button shown on download notifications.
     */
    public String getActionText() {
        myLog.i("");
        return getString(R.string.stop_);
    }

}
