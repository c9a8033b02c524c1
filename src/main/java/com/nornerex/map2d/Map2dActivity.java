/*
 * Shows a 2D map screen: it puts either a map fragment or a download fragment in the container and
 * keeps a custom action bar in step with a location service. The action bar holds a mode
 * indicator, a distance button, a location button and a GPS-wait progress bar. The location button
 * only flips the "requesting_location_updates" preference through LocationUtils; the preference
 * listener then redraws the buttons and either binds the service or asks the bound service to
 * resume. While bound, the service's local broadcasts carry the location, distance and travel time
 * that refresh the bar. Trip or route extras from the launching intent go to a new map fragment,
 * and distance, mode and download state are kept across recreation in the saved bundle.
 */
package com.nornerex.map2d;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.nornerex.core.LocationUpdatesService;
import com.nornerex.core.utils.LocationUtils;
import com.nornerex.core.utils.Utils;
import com.nornerex.map2d.utils.MyLog;

import java.io.File;
import java.util.Objects;
import java.util.Set;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

public class Map2dActivity extends AppCompatActivity implements XmlRenderThemeMenuCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys for the saved-instance bundle, written in onSaveInstanceState and read back in onCreate
     * and initActionbarCustomview.
     */
    private static final String SPEEDMETERMODE = "speedmetermode";
    private static final String BUTTON_LOCATION_DRAWABLE = "button.location.drawable";
    private static final String TRAVELTIME = "traveltime";
    private static final String ACTIONBAR_DISPLAY_OPTIONS = "actionbar.display.options";
    private static final String DIST = "dist";

    private final MyLog myLog = new MyLog(false);

    /**
     * Holds one indicator drawable per speedmeter mode, indexed by mSpeedmeterMode, so only the
     * values 0 to 2 can be shown without an index error.
     */
    private Drawable[] mBullets;

    private Button mButActionbarDistance;
    private ImageButton mButActionbarLocation;

    private View mGpswaitProgressBar;

    private ImageView mButActionbarMode;

    /**
     * Passed to Utils.formatDist for the distance text; onCreate sets it to true unless
     * "setting.imperial.units" is on.
     */
    private boolean mbMetric = true;
    private int mSpeedmeterMode = 0;

    private final String mMapName = "world";

    /**
     * Last distance from a service broadcast or from the saved bundle, formatted into the distance
     * button.
     */
    private int mDistM = 0;
    /**
     * Travel time from the latest broadcast; it is only saved and restored.
     */
    private long mTravelTime;

    /**
     * Set from the intent extra, or from the saved bundle on recreation; when true, the mode and
     * distance controls are hidden and speedmeter switching does nothing.
     */
    private boolean mbDownloadFragment = false;

    /**
     * Copied from the launching intent in onCreate and forwarded to a new fragment by
     * startMapFragment; only a fresh start uses them.
     */
    String [] mExtraTripStrings = null;
    String mExtraTripName = "Trip";
    // Route
    String mExtraRouteString = null;
    String mExtraRouteInstructions = null;
    String mExtraRouteName = null;


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The location button changes this key, so the whole reaction to a click happens here.
        // Turning it on either asks the bound service to resume or binds it, and
        // onServiceConnected then requests updates. Turning it off only redraws the buttons.
        if (key.equals("requesting_location_updates")) {
            setButtonsState(LocationUtils.requestingLocationUpdates(this));
            // The service ends its updates on the first fix after they were switched off: switched on, it resumes them.
            if (LocationUtils.requestingLocationUpdates(this) && mService != null) mService.requestLocationUpdates();
            else if (LocationUtils.requestingLocationUpdates(this)) bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection, BIND_AUTO_CREATE);
        }
        // A new GPS interval: the running request takes it.
        if (key.equals("gps.update.interval.in.seconds") && LocationUtils.requestingLocationUpdates(this) && mService != null) mService.requestLocationUpdates();
    }

    /**
     * Gets both local broadcasts registered in onResume: an update goes to processNewLocation and
     * a failure shows a dialog. It is registered only between onResume and onPause, so no updates
     * reach the bar while the activity is paused.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.broadcast")) {
                processNewLocation(intent);
            }

            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.location.failed")) {

                new AlertDialog.Builder(Map2dActivity.this)
                        .setMessage( getString(R.string.location_service_failed))
                        .show();
            }

        }
    }

    /**
     * Non-null only while bound: set in onServiceConnected and cleared on disconnect and in
     * onStop, so every caller checks for null first.
     */
    private LocationUpdatesService mService = null;

    /**
     * Lets onStop call unbindService only after a connection was made.
     */
    private boolean mLocationServiceBound = false;

    private MyReceiver myReceiver;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mLocationServiceBound = true;

            // Updates are requested as soon as the binding exists; false means the request failed,
            // and the user is told with a dialog.
            boolean bRet = mService.requestLocationUpdates();

            if ( bRet == false ) {

                new AlertDialog.Builder(Map2dActivity.this)
                        .setMessage( getString(R.string.location_service_failed))
                        .show();
            } else {

                myLog.I( getString(R.string.gps_service_started) );
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // After an unexpected disconnect the flag drops as well, so onStop does not unbind
            // again.
            mService = null;
            mLocationServiceBound = false;
        }
    };

    @Override
    protected void onStart() {

        super.onStart();

        // The preference outlives the activity, so a restart rebinds and resumes updates if the
        // user left them on.
        boolean bRequestingLocationUpdates = LocationUtils.requestingLocationUpdates(this);
        myLog.I("bRequestingLocationUpdates " + bRequestingLocationUpdates);
        setButtonsState(bRequestingLocationUpdates);

        if ( bRequestingLocationUpdates ) {
            Intent intent = new Intent(this, LocationUpdatesService.class);
            bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
            myLog.I("bindService mServiceConnection");

        }

    }

    /**
     * When on, the progress bar shows until processNewLocation swaps it for the button on the
     * first fix, and the button then carries the red icon. When off, the white icon shows at once.
     */
    private void setButtonsState(boolean bRequestingLocationUpdates) {
        mButActionbarLocation.setImageDrawable(bRequestingLocationUpdates ?
                ContextCompat.getDrawable(this, R.drawable.ic_my_location_red_24dp) :
                ContextCompat.getDrawable(this, R.drawable.ic_my_location_white_24dp));
        // While updates are requested, the progress bar replaces the location button
        mButActionbarLocation.setVisibility( bRequestingLocationUpdates ? View.GONE : View.VISIBLE);

        mGpswaitProgressBar.setVisibility( bRequestingLocationUpdates ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Both actions go to the same receiver; the one unregisterReceiver call in onPause removes
        // both filters.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter("com.nornerex.core.LocationUpdatesService.broadcast"));

        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter("com.nornerex.core.LocationUpdatesService.location.failed"));

    }

    @Override
    protected void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Clearing mService makes a later preference change bind again rather than use a service
        // that is no longer bound.
        if (mLocationServiceBound) {
            unbindService(mServiceConnection);
            mLocationServiceBound = false;
            mService = null;
        }
        super.onStop();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A restored map fragment needs the mapsforge graphic factory as well.
        if (savedInstanceState != null) AndroidGraphicFactory.createInstance(this.getApplication());
        super.onCreate(savedInstanceState);

        myReceiver = new MyReceiver();

        // This listener is unregistered in onBackPressed and onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        setContentView(R.layout.map2d_activity);

        // check settings for mapfolder, store default
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        // The default map folder lies under the app's files directory. A stored "pref.mapfolder"
        // wins, and the value is written back so the default is stored on the first run.
        File  fFolder = new File(getFilesDir(), "almimaps_smalltiles");

        String sFolder = sharedPreferences.getString("pref.mapfolder",
                fFolder.getPath());

        fFolder = new File( sFolder);

        sharedPreferences.edit().putString("pref.mapfolder", fFolder.getPath()).apply();

        myLog.i("mapFolder " + fFolder.getPath());

        mbMetric = true;

        myLog.i("savedInstanceState != null " + (savedInstanceState != null) );

        // Extras are read on every creation, but on recreation mbDownloadFragment is overwritten
        // from the saved bundle below.
        Bundle b = this.getIntent().getExtras();
        if ( b != null ) {

            mbDownloadFragment = b.getBoolean("download.fragment", false);
            // TRIPS
            mExtraTripStrings = b.getStringArray("bundle.trips.lllh");
            mExtraTripName = b.getString("bundle.trips.tripname");
            // ROUTE
            mExtraRouteString = b.getString("bundle.route.kmlstring");
            mExtraRouteInstructions = b.getString("bundle.route.instructions");
            mExtraRouteName = b.getString("bundle.route.name");

        }

        // This must come before anything that touches the action-bar views, including the lines
        // below and setButtonsState in onStart.
        initActionbarCustomview( savedInstanceState);

        // A fresh start builds the fragment. On recreation the fragment manager brings it back,
        // the saved values are restored, and the callbacks are attached again to the fragment
        // found by its tag.
        if (savedInstanceState == null) {

            startMapFragment();
        } else {
            mDistM = savedInstanceState.getInt(DIST);
            mTravelTime = savedInstanceState.getLong(TRAVELTIME);
            mSpeedmeterMode = savedInstanceState.getInt(SPEEDMETERMODE);

            Map2dFragment map2dFragment = (Map2dFragment) getSupportFragmentManager()
                    .findFragmentByTag(Map2dFragment.class.getSimpleName());

            if ( map2dFragment != null ) {
                initSpeedmodeInfa(map2dFragment);
            }

            mbDownloadFragment = savedInstanceState.getBoolean("download.fragment", false);
            if ( mbDownloadFragment ) {
                initUpgradeInfa(map2dFragment);
            }

        }

        // Example: with "setting.imperial.units" missing or false, mbMetric is true and distances
        // are formatted in metric units.
        mbMetric = ! PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting.imperial.units", false);

        mBullets = new Drawable[] {
                ContextCompat.getDrawable( this, R.drawable.ic_baseline_v1circles_filled_24),
                ContextCompat.getDrawable( this, R.drawable.ic_baseline_v2circles_filled_24),
                ContextCompat.getDrawable( this, R.drawable.ic_baseline_v3circles_filled_24)
        };

        // The mode comes from the saved bundle, or is 0 on a fresh start, and picks one of the
        // three bullets.
        mButActionbarMode.setImageDrawable(mBullets[mSpeedmeterMode]);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // initActionbarCustomview restores the display options and the distance; the distance,
        // mode, travel time and download flag are read back in onCreate.
        outState.putInt(ACTIONBAR_DISPLAY_OPTIONS, getSupportActionBar().getDisplayOptions());
        outState.putIntArray(BUTTON_LOCATION_DRAWABLE, mButActionbarLocation.getDrawableState());

        outState.putInt(DIST, mDistM);
        outState.putInt(SPEEDMETERMODE, mSpeedmeterMode);
        outState.putLong(TRAVELTIME, mTravelTime);
        outState.putBoolean("download.fragment", mbDownloadFragment);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onBackPressed also unregisters this listener.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        myLog.i("");
    }

    @Override
    public void onBackPressed() {

        // Leaving by Back also stops updates in the service. onStop only unbinds and leaves the
        // preference as it is, so a later start resumes updates.
        super.onBackPressed();

        if ( mService != null ) {
            mService.removeLocationUpdates();
        }

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

    }

    private void startMapFragment() {

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The mapsforge graphic factory has to exist before a map fragment is created; on
        // recreation onCreate makes it instead.
        AndroidGraphicFactory.createInstance(this.getApplication());

        Bundle bundle = new Bundle();
        bundle.putBoolean("arg.metric", mbMetric);
        bundle.putString("arg.mapname", mMapName);
        bundle.putInt("arg.theme.id", 4 );
        Map2dFragment fragment;

        // DownloadFragment is stored as a Map2dFragment, and both go under the same tag, so
        // findFragmentByTag finds either one later.
        if ( mbDownloadFragment ) {
            fragment = new DownloadFragment();
        } else {
            fragment = new Map2dFragment();
        }

        if ( mbDownloadFragment ) {
            mButActionbarDistance.setVisibility(View.GONE);
            initUpgradeInfa(fragment);
        } else {
            initSpeedmodeInfa(fragment);
            // Load trip
            if ( mExtraTripStrings != null && mExtraTripName != null ) {
                bundle.putStringArray("bundle.trips.lllh", mExtraTripStrings);
                bundle.putString("bundle.trips.tripname", mExtraTripName);
            } else {
                // Load route
                if ( mExtraRouteString != null && mExtraRouteName != null ) {
                    bundle.putString("bundle.route.kmlstring", mExtraRouteString);
                    bundle.putString("bundle.route.instructions", mExtraRouteInstructions);
                    bundle.putString("bundle.route.name", mExtraRouteName);
                }
            }
        }

        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Replaces any fragment already in the container rather than stacking a second one.
        fragmentTransaction.replace(R.id.container, fragment, Map2dFragment.class.getSimpleName() );
        fragmentTransaction.commit();

    }

    private void initUpgradeInfa(Map2dFragment map2dFragment) {
        map2dFragment.setInfaUpgrade(new Map2dFragment.InfaUpgrade() {
            @Override
            public void upgrade() {
                // Hands "download.upgrade" back to the calling activity with RESULT_OK and closes
                // this screen.
                Intent data = new Intent();
                data.putExtra("download.upgrade", "download.upgrade");
                setResult( RESULT_OK, data);
                finish();
            }

            @Override
            public void startDownload() {
                // Starting a download stops location updates and shows the buttons as off, but the
                // preference is left unchanged.
                if ( mService != null ) {
                    mService.removeLocationUpdates();
                }
                setButtonsState( false );
            }
        });
    }

    private void initSpeedmodeInfa(Map2dFragment map2dFragment) {

        map2dFragment.setInfaSpeedmeterMode(new Map2dFragment.InfaSpeedmeterMode() {
            @Override
            public void setMode(int mode) {

                mSpeedmeterMode = 0;
                mButActionbarMode.setImageDrawable(mBullets[mSpeedmeterMode]);
            }
        });
    }

    /**
     * Ignores broadcasts without a location. Otherwise it takes the distance and travel time,
     * defaulting to 0 when absent, refreshes the distance text and indicator, and ends the GPS
     * wait display.
     */
    private void processNewLocation(Intent intent) {

        Location mLocation = intent.getParcelableExtra("com.nornerex.core.LocationUpdatesService.location");

        if (mLocation == null) {

            myLog.I("location = null");
            return;
        }

        mDistM = intent.getIntExtra("extra.gDistM", 0);
        mTravelTime = intent.getLongExtra("extra.TraveledTime", 0);

        String disValue =  Utils.formatDist(mDistM, mbMetric);
        mButActionbarDistance.setText(disValue);

        mButActionbarMode.setImageDrawable(mBullets[mSpeedmeterMode]);

        mGpswaitProgressBar.setVisibility( View.GONE );
        mButActionbarLocation.setVisibility( View.VISIBLE);
    }

    private void initActionbarCustomview(Bundle savedinstancestate) {

        myLog.i("savedInstanceState != null " + (savedinstancestate != null) );

        ActionBar actionBar = getSupportActionBar();

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; setCustomView attaches it to the action bar.
        View mActionBarView = inflater.inflate(R.layout.custom_actionbar_2d, null);

        actionBar.setDisplayShowCustomEnabled(true);                    //enable it to display a
        // custom view in the action bar.
        actionBar.setCustomView(mActionBarView);

        // Actionbar
        mButActionbarMode = mActionBarView.findViewById(R.id.but_actionbar_mode);

        mButActionbarDistance = mActionBarView.findViewById(R.id.but_actionbar_distance);

        mButActionbarDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                myLog.i("butGpsValues" );
                initSpeedmeter();
            }
        });

        if ( mbDownloadFragment ) {
            mButActionbarMode.setVisibility(View.INVISIBLE);
            mButActionbarDistance.setVisibility(View.INVISIBLE);
        }

        // Shared by the location button and the progress bar, so the user can also cancel while
        // waiting for a fix. It only flips the preference, and onSharedPreferenceChanged does the
        // rest.
        final View.OnClickListener butLocationOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean bRequestingLocationUpdates = LocationUtils.requestingLocationUpdates(Map2dActivity.this);
                myLog.i("requestingLocationUpdates " + bRequestingLocationUpdates);
                LocationUtils.setRequestingLocationUpdates(Map2dActivity.this, ! bRequestingLocationUpdates);
            }
        };

        mGpswaitProgressBar = mActionBarView.findViewById(R.id.ll_gpswait_progressBar);
        mGpswaitProgressBar.setOnClickListener( butLocationOnClickListener);

        mButActionbarLocation = mActionBarView.findViewById(R.id.but_actionbar_location);
        mButActionbarLocation.setOnClickListener(butLocationOnClickListener);

        // On recreation the distance text and the action-bar display options are restored from the
        // bundle.
        if (savedinstancestate != null) {
            mDistM = savedinstancestate.getInt(DIST, 0);
            String disValue = Utils.formatDist(mDistM, mbMetric);
            mButActionbarDistance.setText(disValue);

            int type = savedinstancestate.getInt(ACTIONBAR_DISPLAY_OPTIONS);
            getSupportActionBar().setDisplayOptions(type);
        }
    }

    /**
     * Does nothing in download mode. Otherwise it asks the map fragment for the new mode and shows
     * the matching bullet, so the returned mode must be 0 to 2.
     */
    private void initSpeedmeter() {

        myLog.i("mbDownloadFragment " + mbDownloadFragment);

        if ( mbDownloadFragment ) {
            return;
        }

        Map2dFragment map2dFragment = (Map2dFragment) getSupportFragmentManager()
                .findFragmentByTag(Map2dFragment.class.getSimpleName());

        if ( map2dFragment != null ) {
            mSpeedmeterMode = map2dFragment.initSpeedmeter();
            String disValue = com.nornerex.core.utils.Utils.formatDist(mDistM, mbMetric);
            mButActionbarDistance.setText(disValue);
            mButActionbarMode.setImageDrawable(mBullets[mSpeedmeterMode]);
        }
    }

    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu xmlRenderThemeStyleMenu) {
        return null;
    }
}
