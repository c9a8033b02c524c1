/*
 * Runs the app's entry screen. It installs the splash screen, reads the map folder path and the
 * unit setting from the default SharedPreferences, and on every post-resume asks LoaderManager for
 * loader 321. That loader is a MapFolderLoader, and its progress reports are moved to the main
 * thread to drive the progress panel. A LocalBroadcastManager receiver turns close-track
 * broadcasts into Trip objects held in mHashTrips, keyed by start time, and passes the whole map
 * to Utils.saveTripsToCache after each one. The trips go into the saved-state bundle as JSON
 * strings and come back on recreation, while a fresh start deletes cache/trips.txt instead.
 */
package com.nornerex.alminav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.nornerex.alminav.billingv4.BillingV3Activity;
import com.nornerex.core.MyLog;
import com.nornerex.core.data.DbMaps;
import com.nornerex.core.data.Trip;
import com.nornerex.core.utils.Utils;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Entry screen. It shows the splash, starts MapFolderLoader when it resumes, collects
 * finished trips from the location service broadcast, and carries them across recreation through
 * the saved state bundle.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Set on every onCreate; onPostResume checks it for null before attaching the exit listener.
	 */
	SplashScreen mSplashScreen;

	MyLog myLog = new MyLog(false);

    /**
     * One instance is created per onCreate and used both to register and to unregister in
     * onDestroy, so the pair always refers to the same receiver.
     */
    private MyReceiver myReceiver;

    /**
     * Set in onCreate before any loader can be created; onCreateLoader dereferences it, so no
     * loader may be created before onCreate has run.
     */
    private File mMapFolder;
    /**
     * Bundle key under which onSaveInstanceState stores the trip JSON list and onCreate reads it
     * back.
     */
    private static final String ARRAY_LIST_TRIP = "array.list.trip";

    /**
     * MapFolderLoader calls sendProgress from its worker thread, so it posts to a main-looper
     * Handler before any view is touched. The one-second delay means each step's text appears
     * about a second after the loader reports it.
     */
    private final InfaMapFolderLoader mInfaMapFolderLoader = new InfaMapFolderLoader() {
        @Override
        public void sendProgress(String process, int progress) {
            myLog.I(process + " " + progress);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Below 100 the step name is shown; at 100 the completed string replaces it.
                    // Example: ("importMapsDB", 60) shows "importMapsDB" at 60, and ("completed",
                    // 100) shows R.string.completed, after which toggleBotSheetWorks hides the
                    // panel.
                    toggleBotSheetWorks(progress<100?process: getString(R.string.completed) , progress);
                }
            }, 1000);
        }
    };

	/**
	 * onCreateLoader runs only when LoaderManager holds no loader with id 321. The loader's result
	 * type is Void, so onLoadFinished has nothing to use and only logs.
	 */
	private final LoaderManager.LoaderCallbacks<Void> mMapFolderLoader = new LoaderManager.LoaderCallbacks<Void>() {

		@Override
		public Loader<Void> onCreateLoader(int id, Bundle args) {
			MapFolderLoader mapFolderLoader = new MapFolderLoader(MainActivity.this, mMapFolder.getPath());
			mapFolderLoader.setInfaProgress(mInfaMapFolderLoader);
			return mapFolderLoader;
		}

		@Override
		public void onLoadFinished(Loader<Void> loader, Void data) {
            myLog.i(getString(R.string.initialization));
        }

        @Override
		public void onLoaderReset(Loader<Void> loader) {
		}
	};

    /**
     * True unless the imperial preference is set. It is read only in onCreate, so the menu toggle
     * affects new trips only after the activity is created again.
     */
    private boolean gbMetric = true;
    /**
     * Trips keyed by start time in milliseconds. A second trip with the same start time replaces
     * the first, and the map is rebuilt from the bundle on recreation.
     */
    private final HashMap<Long, Trip> mHashTrips = new HashMap<>();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FirebaseApp.initializeApp(this);

        mSplashScreen = SplashScreen.installSplashScreen(MainActivity.this);

        // The keep-on-screen condition is set only on a fresh start, so a recreated activity does
        // not hold the splash.
        if (savedInstanceState == null) {
            // Keep the splash screen visible for two seconds after start.
            final long splashStart = System.currentTimeMillis();

            mSplashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
                @Override
                public boolean shouldKeepOnScreen() {
                    // The condition is polled while the splash is shown. Example: after 1500 ms it
                    // returns true and the splash stays; from 2000 ms on it returns false and the
                    // splash may leave.
                    myLog.i("shouldKeepOnScreen " + ((System.currentTimeMillis() - splashStart) < 2000));
                    return (System.currentTimeMillis() - splashStart) < 2000;
                }
            });
        }

		setContentView(R.layout.activity_main);

		// A recreated activity starts with the progress panel hidden. On a fresh start the panel
		// stays until a report of 100 arrives.
		if(savedInstanceState!=null){
            findViewById(R.id.ll_progress_loader).setVisibility(View.GONE);
        }

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The value read here is written straight back below, so after the first start the
        // preference always holds an explicit path; the default is files/almimaps_smalltiles.
        String mapFolderPath = sharedPref.getString("pref.mapfolder",  new File(getFilesDir(), "almimaps_smalltiles").getPath() );
        mMapFolder = new File(mapFolderPath);

        // The preference stores imperial, so metric is its inverse: false or absent means metric.
        gbMetric = !sharedPref.getBoolean("setting.imperial.units", false);

        sharedPref.edit().putString("pref.mapfolder", mMapFolder.getPath()).apply();

        myLog.i("mapFolder " + mMapFolder.getPath());

		// Mapsforge's Android graphic factory has to exist before any mapsforge graphics are
		// created, so it is set up here from the Application context.
		AndroidGraphicFactory.createInstance(this.getApplication());

        String apkFilePath = getApplicationInfo().sourceDir;
        File apkFile = new File(apkFilePath);
        // Logs the APK file's last-modified date and time along with the device SDK level.
        myLog.I("apkFile " + DateUtils.formatDateTime(MainActivity.this, apkFile.lastModified(), DateUtils.FORMAT_SHOW_DATE)
                + " " + DateUtils.formatDateTime(MainActivity.this, apkFile.lastModified(), DateUtils.FORMAT_SHOW_TIME)
        + " SDK " + Build.VERSION.SDK_INT);

        myReceiver = new MyReceiver();

        // A fresh start clears the cached trips file, a recreation restores the trips from the
        // bundle; both register the receiver (onDestroy unregistered the old one).
        if (savedInstanceState != null) {
            restoreTrips(savedInstanceState.getStringArrayList(ARRAY_LIST_TRIP));
        } else {
            deleteTripsFile();
        }
        registerServiceBroadcast();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each trip becomes one JSON string. A trip whose toJson throws is left out rather than
        // stopping the save, so restoreTrips may get back fewer trips than were held. An empty map
        // still stores an empty list.
        super.onSaveInstanceState(savedInstanceState);
        ArrayList<String> arrayList = new ArrayList<>();
        myLog.i("mHashTrips.isEmpty() " + mHashTrips.isEmpty());
        for (Trip trip: mHashTrips.values()) {
            try {
                arrayList.add(trip.toJson());
                myLog.i(trip.description);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        savedInstanceState.putStringArrayList(ARRAY_LIST_TRIP, arrayList);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem settingsMenuItem = menu.findItem(R.id.action_settings);

		if (null != settingsMenuItem) {
			// The settings item is shown only when FLAG_DEBUGGABLE is set in the application
			// flags.
			settingsMenuItem.setVisible((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bImperial = prefs.getBoolean("setting.imperial.units", false);

        settingsMenuItem = menu.findItem(R.id.frag_menu_imperial);
        // The checkbox is set from the stored preference every time the menu is prepared; the
        // permission screen clears the menu.
        if (null != settingsMenuItem) {
            settingsMenuItem.setChecked(bImperial);
        }

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_init_dbmaps){
            // Deletes maps.db and then makes the same DbMaps calls that
            // MapFolderLoader.importMapsDB makes when the file is missing. The delete result is
            // only logged, so the DbMaps calls run even if the delete fails.
            File dbMaps = getDatabasePath("maps.db");

            boolean delete = dbMaps.delete();
            myLog.I("Delete " + dbMaps.getPath() + " " + delete);

            DbMaps dbMapsInstance = DbMaps.getInstance(MainActivity.this);
            dbMapsInstance.createSmallTilesRecords(MainActivity.this);
            dbMapsInstance.close();
            return true;
        }

        if (id == R.id.action_description) {
            // The description and upgrade branches return the superclass result instead of true
            // after starting their activity.
            Intent descPagerIntent = new Intent(this, DescriptionPagerActivity.class);
            startActivity(descPagerIntent);
        }
        else if (id == R.id.action_upgrade) {
            Intent intent = new Intent(this, BillingV3Activity.class);
            startActivity(intent);
        } else if (id == R.id.action_privacy_policy) {
            showPrivacyPolicyUrl();
        } else if (id == R.id.frag_menu_imperial) {
            // The checked state is flipped first and then stored, so the preference holds the new
            // state. Example: unchecked becomes checked and stores true. gbMetric is not updated
            // here.
            item.setChecked(!item.isChecked());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit()
                    .putBoolean("setting.imperial.units", item.isChecked())
                    .apply();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	/**
	 * MapFolderLoader calls this from its background thread with a step name and a percentage; the
	 * values it sends are 0, 20, 40, 60, 80 and 100.
	 */
	public interface InfaMapFolderLoader {
		void sendProgress(String processName, int progress);
	}

    /**
     * Touches views, so it must run on the main thread, where the progress callback posts it. At
     * 100 or more the panel becomes invisible a further second later, so it disappears about two
     * seconds after the loader reports completion.
     */
    private void toggleBotSheetWorks(String process, int progress) {
        myLog.i(process);
        ProgressBar progressBar = findViewById(R.id.progress_work);
        TextView tvWeb = findViewById(R.id.text_work);

        progressBar.setProgress(progress);
        tvWeb.setText(process);

        if (progress>=100) {
            final View contentView = findViewById(R.id.ll_progress_loader);
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentView.setVisibility(View.INVISIBLE);
                }
            }, 1000);
        }
    }

	private void showPrivacyPolicyUrl() {
		// Opens the privacy policy URL from resources in another app. Any exception from
		// startActivity, such as ActivityNotFoundException when nothing handles ACTION_VIEW, shows
		// the no-connection toast instead.
		Intent browser = new Intent(Intent.ACTION_VIEW);
		browser.setData(Uri.parse(this.getString(R.string.privacy_policy_url)));
		try {
			startActivity(browser);
		} catch (Exception e) {
			Toast.makeText(MainActivity.this, getString(R.string.noconnection), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Counts .kml, .gpx and .jpg files in files/routes, ignoring case. It returns 0 when the
	 * folder is missing or listFiles returns null.
	 */
	private int checkRouteFiles() {
		File routesDir = new File(this.getFilesDir().getPath() + File.separator + "routes");
		if (routesDir.exists()) {
			File[] files = routesDir.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith(".kml") || filename.toLowerCase().endsWith(".gpx") || filename.toLowerCase().endsWith(".jpg");
				}
			});

			return files==null?0:files.length;
		}
		return 0;
	}

	/**
	 * Counts .kml and .gpx files in files/gpstracks, ignoring case. It returns 0 when the folder
	 * is missing or cannot be listed.
	 */
	private int checkTrackFiles() {
		File tracksDir = new File(this.getFilesDir().getPath() + File.separator + "gpstracks");
		if (tracksDir.exists()) {
			File[] files = tracksDir.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith(".kml") || filename.toLowerCase().endsWith(".gpx");
				}
			});

			return files==null?0:files.length;
		}
		return 0;
	}

    private void deleteTripsFile() {
        // A missing file only makes delete return false, which is logged.
        File tripsFile = new File(this.getCacheDir(), "trips.txt");
        boolean delete = tripsFile.delete();
        myLog.I(tripsFile.getPath() + " delete " + delete);
    }

    private void registerServiceBroadcast() {
        myLog.i("com.nornerex.core.LocationUpdatesService.close.track");

        // Receives only in-process broadcasts sent through LocalBroadcastManager with this action;
        // onReceive checks the action again.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter("com.nornerex.core.LocationUpdatesService.close.track"));
    }

	@Override
	public void onStart() {
		super.onStart();
        myLog.i("");
    }

    @Override
    public void onStop() {
        super.onStop();
        myLog.i("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate; without it the old instance's receiver would
        // keep getting broadcasts after recreation.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
    }


    @Override
	protected void onPostResume() {
        super.onPostResume();

        myLog.i("mSplashScreen " + (mSplashScreen != null));

        // Loader 321 starts here, not from the splash exit, which runs only when a system splash
        // was shown. initLoader with an existing id reuses that loader instead of restarting it.
        LoaderManager.getInstance(MainActivity.this).initLoader(321, null, mMapFolderLoader);
        if (mSplashScreen!=null) {
            // The exit listener only removes the splash view; it is set again on every resume.
            mSplashScreen.setOnExitAnimationListener(new SplashScreen.OnExitAnimationListener() {
                @Override
                public void onSplashScreenExit(SplashScreenViewProvider splashScreenViewProvider) {
                    myLog.i("onSplashScreenExit");
                    splashScreenViewProvider.remove();
                }
            });
        }
	}

    /**
     * Turns a close-track broadcast into a Trip. Nothing is stored unless the broadcast carries
     * extra.totalPoints above 5 and a non-null extra.trackName. Example: 5 points is logged and
     * skipped; 6 points with a name builds and caches a trip.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            myLog.i(intent.getAction());
            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.close.track")) {
                if (intent.hasExtra("extra.totalPoints")) {
                    int totalPoints = intent.getIntExtra("extra.totalPoints", 0);

                    myLog.i("totalPoints " + totalPoints);
                    if (totalPoints > 5) {
                        String trackName = intent.getStringExtra("extra.trackName");

                        myLog.i(intent.getAction() + " " + trackName);
                        if (trackName == null) {
                            return;
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        // The trip records the currently selected map name, defaulting to "world",
                        // and the unit flag set in onCreate.
                        String mapName = prefs.getString("setting.mapname", "world");

                        int distance = intent.getIntExtra("extra.gDistM", 0);
                        // A missing start time or travelled time defaults to the current time, and
                        // a missing distance defaults to 0.
                        long curStartMilliSec = intent.getLongExtra("extra.StartTime", System.currentTimeMillis());
                        long traveledTimeMilliSec = intent.getLongExtra("extra.TraveledTime", System.currentTimeMillis());
                        String listLlhJson = intent.getStringExtra("extra.listLlhJson");

                        Trip newTrip = new Trip(null, distance, traveledTimeMilliSec,
                                curStartMilliSec,
                                gbMetric, trackName, mapName, listLlhJson);

                        // Keyed by start time, so a repeated broadcast for the same start replaces
                        // the earlier trip instead of adding another.
                        mHashTrips.remove(curStartMilliSec);
                        mHashTrips.put(curStartMilliSec, newTrip);

                        myLog.i(intent.getAction() + " mTrips.size() " + mHashTrips.size());

                        try {
                            // The whole map is passed to saveTripsToCache after each new trip. An
                            // IOException is only logged, and the trip stays in memory.
                            Utils.saveTripsToCache(mHashTrips, MainActivity.this);
                        } catch (IOException e) {
                            myLog.I(e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        myLog.I("totalPoints < 5, track not saved, no trip created");
                    }
                }
            }
        }

    }

    /**
     * A null list, meaning the bundle had no saved key, leaves the map as it is. Otherwise the map
     * is cleared and rebuilt, keyed by each trip's getStartTimeMilliSec, and any string that
     * Trip(String) rejects with JSONException is skipped.
     */
    private void restoreTrips(ArrayList<String> arrayListTrips) {
        if (arrayListTrips==null) {
            myLog.I("arrayListTrips = null");
            return;
        }
        myLog.i("arrayListTrips.size() " + arrayListTrips.size());
        mHashTrips.clear();
        for(String json: arrayListTrips) {
            try {
                Trip newTrip = new Trip(json);
                mHashTrips.put(newTrip.getStartTimeMilliSec(), newTrip);
                myLog.i(newTrip.getTrackName());
            } catch (JSONException e) {
                myLog.I(e.getMessage());
                e.printStackTrace();
            }
        }
    }

}
