/*
 * Lets the user pick a route or tracks from three tabs and returns the choice to the calling
 * activity as a result intent. Each tab has its own container; its fragment is added once under
 * its class simple name as tag, and switching tabs only toggles container visibility. Fragments
 * report choices through callbacks, which are registered when a fragment is created and again for
 * fragments found by tag after recreation. A choice that arrives with its KML is returned at once;
 * otherwise the file is parsed in the background, several tracks are loaded one after another and
 * merged, and the activity finishes with route.name, route.kmlstring and, for KML files,
 * route.instructions.
 */
package com.nornerex.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class RoutesMainActivity extends AppCompatActivity {

	MyLog myLog = new MyLog(false);
	/**
	 * Index 0 to 2 of the shown tab; it is written to the saved state under "mSelectedTabPosition"
	 * and defaults to 0, the routes tab.
	 */
	private int mSelectedTabPosition=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView( R.layout.activity_routes_main);

		TabLayout tablayout_previews = findViewById(R.id.tab_layout);
		// Tab order fixes the indices 0, 1 and 2 that the switches in setCurrentTabFragment,
		// replaceFragment and addFragment map to containers and fragment types.
		tablayout_previews.addTab( tablayout_previews.newTab().setIcon( AppCompatResources.getDrawable(this, R.drawable.ic_polygon_white_24) ));
		tablayout_previews.addTab( tablayout_previews.newTab().setIcon( AppCompatResources.getDrawable(this, R.drawable.ic_baseline_preview_white_24) ));
		tablayout_previews.addTab( tablayout_previews.newTab().setIcon( AppCompatResources.getDrawable(this, R.drawable.ic_baseline_gesture_white_24) ));
		tablayout_previews.setTabGravity(TabLayout.GRAVITY_FILL);
		// Only a new selection acts; a reselected tab already shows its fragment, so nothing needs
		// doing.
		tablayout_previews.addOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				myLog.i( "tab.getPosition() "+ tab.getPosition());
				setCurrentTabFragment( tab.getPosition() );
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// After recreation the fragment manager restores the fragments under their tags, so
		// callbacks are registered on them again, pointing to this activity instance.
		if (savedInstanceState != null) {
			FragmentLoadRoutes routesFragment = (FragmentLoadRoutes) getSupportFragmentManager().findFragmentByTag(FragmentLoadRoutes.class.getSimpleName());
			if (routesFragment != null) {
				setRouteLoadCallbacks( routesFragment );
			}
			FragmentRoutePreviews previewsFragment = (FragmentRoutePreviews) getSupportFragmentManager().findFragmentByTag(FragmentRoutePreviews.class.getSimpleName());
			if( previewsFragment!= null){
				setRoutePreviewCallbacks( previewsFragment );
			}
			FragmentLoadTracks tracksFragment = (FragmentLoadTracks) getSupportFragmentManager().findFragmentByTag(FragmentLoadTracks.class.getSimpleName());
			if( tracksFragment!= null){
				setRouteLoadCallbacks( tracksFragment );
			}
			mSelectedTabPosition = savedInstanceState.getInt("mSelectedTabPosition");
			// Selecting the saved tab goes through the listener to setCurrentTabFragment, which
			// finds the restored fragments by tag and so adds none twice.
			tablayout_previews.selectTab( tablayout_previews.getTabAt( mSelectedTabPosition ));
		}
		else{
			// The listener was attached after the tabs were added, so the initial selection of tab
			// 0 never reached it; the first fragment is shown directly.
			setCurrentTabFragment( mSelectedTabPosition);
		}

		ImageButton but_exit = findViewById(R.id.but_exit);
		but_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TabLayout tablayout_previews = findViewById(R.id.tab_layout);
		// The tab listener never updates the field, so the current position is read from the tab
		// layout at save time.
		mSelectedTabPosition = tablayout_previews.getSelectedTabPosition();
		outState.putInt("mSelectedTabPosition", mSelectedTabPosition);
		myLog.i( "SelectedTabPosition ");
	}

	/**
	 * Creates a tab's fragment only on its first visit, adds it to that tab's container, registers
	 * its callbacks and then shows the container; a position outside 0 to 2 does nothing.
	 */
	private void setCurrentTabFragment( int tabPosition )
	{
		myLog.i( "position " + tabPosition );

		switch ( tabPosition )
		{
			case 0 :
				FragmentLoadRoutes routesFragment = (FragmentLoadRoutes) getSupportFragmentManager().findFragmentByTag(FragmentLoadRoutes.class.getSimpleName());
				if (routesFragment == null) {
					FragmentLoadRoutes f = getRoutesFragment();
					addFragment(tabPosition, f, FragmentLoadRoutes.class.getSimpleName());
					setRouteLoadCallbacks( f );
				}
				replaceFragment(tabPosition);
				break;
			case 1 :
				FragmentRoutePreviews previewsFragment = (FragmentRoutePreviews) getSupportFragmentManager().findFragmentByTag(FragmentRoutePreviews.class.getSimpleName());
				if( previewsFragment== null){
					FragmentRoutePreviews f = new FragmentRoutePreviews();
					addFragment(tabPosition, f,FragmentRoutePreviews.class.getSimpleName());
					setRoutePreviewCallbacks( f );
				}
				replaceFragment(tabPosition);
				break;
			case 2 :
				FragmentLoadTracks tracksFragment = (FragmentLoadTracks) getSupportFragmentManager().findFragmentByTag(FragmentLoadTracks.class.getSimpleName());
				if( tracksFragment== null){
					FragmentLoadTracks f = new FragmentLoadTracks();
					addFragment(tabPosition, f,FragmentLoadTracks.class.getSimpleName());
					setRouteLoadCallbacks( f );
				}
				replaceFragment(tabPosition);
				break;
		}
	}

	/**
	 * Public and non-final, so a subclass can override it to supply a different routes fragment
	 * for tab 0.
	 */
	public FragmentLoadRoutes getRoutesFragment() {
		return new FragmentLoadRoutes();
	}

	/**
	 * Despite the name, no fragment is replaced: one container is shown and the other two are
	 * hidden, so every added fragment stays attached and keeps its state.
	 */
	private void replaceFragment(final int position)
	{
		myLog.i( "position " + position );
		switch ( position )
		{
			case 0 :
				findViewById( R.id.fragment_allroutes_container).setVisibility( View.VISIBLE );
				findViewById( R.id.fragment_previews_container).setVisibility( View.GONE );
				findViewById( R.id.fragment_tracks_container).setVisibility( View.GONE );
				break;
			case 1 :
				findViewById( R.id.fragment_allroutes_container).setVisibility( View.GONE );
				findViewById( R.id.fragment_previews_container).setVisibility( View.VISIBLE );
				findViewById( R.id.fragment_tracks_container).setVisibility( View.GONE );
				break;
			case 2 :
				findViewById( R.id.fragment_allroutes_container).setVisibility( View.GONE );
				findViewById( R.id.fragment_previews_container).setVisibility( View.GONE );
				findViewById( R.id.fragment_tracks_container).setVisibility( View.VISIBLE );
				break;
		}
	}


	/**
	 * The tag given here is what the findFragmentByTag lookups in this class use to tell whether a
	 * fragment already exists.
	 */
	private void addFragment( final int position, final Fragment fragment, final String tag )
	{
		myLog.i( tag );
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		switch ( position )
		{
			case 0 :
				fragmentTransaction.add( R.id.fragment_allroutes_container, fragment, tag);
				break;
			case 1 :
				fragmentTransaction.add( R.id.fragment_previews_container, fragment, tag);
				break;
			case 2 :
				fragmentTransaction.add( R.id.fragment_tracks_container, fragment, tag);
				break;
		}

		fragmentTransaction.commit();
		myLog.i( "fragments " + getSupportFragmentManager().getFragments().size() );
	}

	/**
	 * Used for both the routes and the tracks fragment. A route without KML is read from the file
	 * of that name in the app's files/routes directory; one with KML is returned as the result at
	 * once.
	 */
	private void setRouteLoadCallbacks( FragmentLoadRoutes f ){
		f.setCallBacks( new FragmentLoadRoutes.IFDlgFragmentLoadRoutes() {
			@Override
			public void loadRoute( String routeName, String kmlString) {
				myLog.i(routeName );
				if( kmlString == null ) {
					String cachepath = getFilesDir().getPath() + File.separator + "routes";
					File file = new File( cachepath, routeName);
					loadRouteBackground( file, null );
				}
				else {
					final Intent intent = new Intent();
					intent.putExtra("route.name", routeName);
					intent.putExtra("route.kmlstring", kmlString);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
			@Override
			public void loadTracks( ArrayList<String> trackNames ) {
				// Starts the sequential track chain at index 0 with an empty list that collects
				// the points of all tracks.
				loadTracksBackground( trackNames, 0, new ArrayList<LatLongH>() );
			}
		});
	}

	/**
	 * The preview fragment always supplies the KML, so the route is returned without any file
	 * loading.
	 */
	private void setRoutePreviewCallbacks( FragmentRoutePreviews f ){
		f.setCallBacks( new FragmentRoutePreviews.IFDlgFragmentPreviewRoutes() {
			@Override
			public void loadRoute(String routeName, String kmlString) {
				myLog.i( routeName );
				final Intent intent = new Intent();
				intent.putExtra("route.name", routeName);
				intent.putExtra("route.kmlstring", kmlString);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			@Override
			public void finishCaller() {
			}
		});
	}

	/**
	 * Counts files in files/routes whose names end in .jpg, ignoring case; listFiles yields null
	 * when the directory is missing or unreadable, which gives 0.
	 */
	private int checkPreviewFiles(){
		String cachepath = getFilesDir().getPath() + File.separator + "routes";
		File dir_previews = new File( cachepath );
		FilenameFilter previewsFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name ){
				if (name.toLowerCase().endsWith(".jpg")) {
					return true;
				}
				return false;
			}
		};
		File[] previewFiles = dir_previews.listFiles( previewsFilter );
		if( previewFiles != null )
			return previewFiles.length;
		return 0;
	}

	/**
	 * Loads trackNames[track$] from files/gpstracks and, from its ready callback, recurses with
	 * the next index, so files load one at a time in list order into lllh. After the last file,
	 * all points become one KML named after that last track; three tracks of 100, 50 and 20 points
	 * give 170 points. An empty list does nothing, and a missing or unparsable file never calls
	 * ready, so the chain stops there and the activity stays open.
	 */
	private void loadTracksBackground( final List<String> trackNames, final int track$,
									   final ArrayList<LatLongH> lllh) {
		myLog.i( "trackNames " + trackNames.size() );
		String trackspath = getFilesDir().getPath() + File.separator + "gpstracks";
		if( !trackNames.isEmpty() ) {
			myLog.i( ""+track$ + " " + trackNames.get(track$) + " " + lllh.size() );
			File file = new File(trackspath, trackNames.get(track$));
			final String trackName = trackNames.get(track$);
			loadRouteBackground(file, new InfaSingleTrack() {
				@Override
				public void ready(ArrayList<LatLongH> lllh_track ) {
					myLog.i(track$ + " lllh_track size " + lllh_track.size());
					lllh.addAll( lllh_track );
					if( track$ < trackNames.size()-1 ){
						loadTracksBackground( trackNames, track$+1, lllh);
					}
					else {
						myLog.i( trackName );
						final Intent intent = new Intent();
						intent.putExtra("route.name", trackName);
						intent.putExtra("route.kmlstring", Utils.llhToKmlString(lllh, trackName, null ));
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			} );
		}
	}

	/**
	 * A missing file is only logged: neither the callback nor a result follows. Otherwise an
	 * indefinite snackbar shows the file name until onPostExecute dismisses it.
	 */
	private void loadRouteBackground(final File file, final InfaSingleTrack infaSingleTrack) {

		if ( !file.exists() ) {
			myLog.I( file.getPath() + " not found");
			return;
		}

		myLog.i( file.getPath() );

		final Snackbar snackProgress = Snackbar.make(findViewById(R.id.tab_layout ), getString( R.string.loadroute, file.getName() ),Snackbar.LENGTH_INDEFINITE);
		snackProgress.show();

		// Array holders let the anonymous task classes write values that onPostExecute reads;
		// index 0 holds the KML and index 1 the instructions.
		final String[] kmlString = new String[2];
		final boolean[] bError = {false};
		final ArrayList<LatLongH> listLatLongH = new ArrayList<>();

		new BackgroundTask( this, new BackgroundTask.InfaBackgroundTask() {
			@Override
			public void onPostExecute() {
				snackProgress.dismiss();
				if( !bError[0] ) {
					// With a callback the parsed points go to the caller, the track chain, instead
					// of ending the activity.
					if( infaSingleTrack != null ){
						infaSingleTrack.ready( listLatLongH );
					}
					else {
						// Strips the extension in all-lowercase or all-uppercase form, so
						// "Hike.GPX" becomes "Hike"; a mixed-case ".Gpx" stays in the name.
						String routeName = file.getName()
								.replace(".gpx", "")
								.replace(".kml", "")
								.replace(".gpx".toUpperCase(), "")
								.replace(".kml".toUpperCase(), "");
						myLog.i( routeName);
						Intent intent = new Intent();
						intent.putExtra("route.name", routeName);
						intent.putExtra("route.kmlstring", kmlString[0]);
						intent.putExtra("route.instructions", kmlString[1]);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
				else{
					Toast.makeText(RoutesMainActivity.this, getString(R.string.routeloadfailed, file.getPath() ),Toast.LENGTH_LONG ).show();
				}
			}
		} ) {
			@Override
			public void doInBackground() {
				try {
					ArrayList<LatLongH> list = null;
					// The format is chosen by extension ignoring case, and any name not ending in
					// .gpx is parsed as KML. GPX points are turned into KML so both paths return
					// the same form, with no instructions.
					if (file.getName().toLowerCase().endsWith(".gpx")) {
						list = Utils.readGpx(file.getPath(), null);
						kmlString[0] = Utils.llhToKmlString(list, file.getPath(), null);
						kmlString[1] = null;
					} else {
						String[] kmlStrings = Utils.readKml(file.getPath(), null);
						kmlString[0] = kmlStrings[0];
						kmlString[1] = kmlStrings[1];
						list = Utils.kmlString2Lllh(kmlString[0]);
					}
					// A null or empty point list counts as a failure, so the toast is shown and no
					// result is set.
					if (list != null && list.size() > 0) {
						listLatLongH.addAll( list );
						myLog.i(file.getPath());
						myLog.i( "size " + listLatLongH.size());
					}
					else {
						bError[0] = true;
					}
				} catch (Exception e) {
					// Any parse exception is likewise turned into the failure toast rather than
					// ending the activity.
					e.printStackTrace();
					bError[0] = true;
				}
			}
		}.execute();
	}

	/**
	 * Receives the points of one successfully parsed file; it is never called when loading fails.
	 */
	interface InfaSingleTrack{
		public void ready( ArrayList<LatLongH> lllh_track );
	}
}
