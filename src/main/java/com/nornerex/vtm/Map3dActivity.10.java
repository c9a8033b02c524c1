package com.nornerex.vtm;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.CITY_CURSOR;
import com.nornerex.core.data.City;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.ui.BotDlgCreateRoundcourse;
import com.nornerex.core.ui.BotDlgGpsUpdateInterval;
import com.nornerex.core.ui.BotDlgRecalcRoute;
import com.nornerex.core.views.BopfRoutePreview;
import com.nornerex.vtm.data.PathLayerNamed;
import com.graphhopper.util.InstructionList;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;

public class Map3dActivity extends AppCompatActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private MapView mapView;
	@SuppressWarnings("FieldCanBeLocal")
	private MapActions mapActions;

	private GhWrapper ghWrapper;
	private final MyLog myLog = new MyLog(false);

	public interface SelectRouteListener {
		boolean select(String filename, MotionEvent e);
	}

	public interface LoadRouteListener {
		void onRouteReady(PathLayerNamed pathLayer, String routeName);
	}

	private boolean mbScreenOn;

	/**
	 * Keeps mbScreenOn in step with the screen on/off broadcasts.
	 */
	class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				myLog.I("ACTION_SCREEN_ON");
				mbScreenOn = true;
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				myLog.I("ACTION_SCREEN_OFF");
				mbScreenOn = false;
			}
		}
	}

	private class GpsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Location updates and the service failure arrive on separate actions of the same
			// receiver.
			if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.broadcast")) {
				processNewLocation(intent);
			}
			if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.location.failed")) {
				new AlertDialog.Builder(Map3dActivity.this)
						.setMessage(getString(R.string.location_service_failed)).show();
			}
		}
	}

	private boolean mbMetric;
	private boolean mbRoutePlacemarksFound;
	private String mMapName;


	private void showRoutePreview(final String routename) {

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showIt = sp.getBoolean("pref.show.route.placemarks", true);

		// Nothing is shown when the preference is off. A missing image is only logged.
		if (! showIt) return;
		// The name is lowercased before the extension is stripped, so "Tour.KML" looks for
		// "tour.jpg". The extensions are removed wherever they occur in the name.
		String output = String.format("%s%s", routename.toLowerCase().replace(".gpx", "")
				.replace(".kml", ""), ".jpg");
		// The preview image is saved in the "routes" folder with the name of the route (but with the ".jpg" file extension).
		String sAppPath = this.getFilesDir().getPath() + File.separator + "routes";
		File imgFile = new File(sAppPath, output);

		if (imgFile.exists()) {
			BopfRoutePreview previewFragment = new BopfRoutePreview();
			Bundle args = new Bundle();
			args.putString("arg.route.name", routename);
			previewFragment.setArguments(args);

			previewFragment.setInfaRoutePreview(new BopfRoutePreview.InfaRoutePreview() {
				@Override
				public void selected(String routeName, String sKmlString) {
					myLog.i(routeName);
					changeScrollMode(true);
					loadRoute(routeName, sKmlString, null);
				}
			});
			previewFragment.show(getSupportFragmentManager(), BopfRoutePreview.class.getSimpleName());
		} else {
			myLog.I(imgFile.getPath() + " not found");
		}
	}

	/**
	 * Loads a route from a KML string.<br>
	 * The KML route is returned from RoutesMainActivityVtm.<br>
	 *
	 * @param routeName    (Routed) name of the track.
	 * @param kmlString    A route as a KML string.
	 * @param instructions A list of turn-by-turn instructions for the route in AlminavInstruction objects.
	 */
	public void loadRoute(final String routeName, String kmlString, ArrayList<AlminavInstruction> instructions) {

		myLog.i(routeName);
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String sLineStyle = sp.getString(getString(R.string.key_vtm_routeline), "2");

		// Regenerate the PathLayerNamed from KML
		try {
			PathLayerNamed pln_kml = Utils.kmlString2PathLayer(kmlString, this);
			int routeColor = mapActions.getRouteColor();

			PathLayerNamed pathLayer = MapHandler.getInstance().createPathLayer(this, routeName, routeColor, new MapActions.OnTapRouteListener() {
				@Override
				public boolean onGesture(Gesture gesture, org.oscim.event.MotionEvent motionEvent) {

					return handleRouteTap(routeName, motionEvent);
				}
			});
			// Take the route points from the KML, and its instructions if none were given.
			if (pln_kml != null) {
				pathLayer.setRoutePoints(pln_kml.getRoutePoints());
				// Instructions passed in take precedence over those stored in the KML. An empty
				// list is not applied.
				if (instructions == null) instructions = pln_kml.getAlminavInstructionList();
				if ((instructions != null) && (!instructions.isEmpty()))
					pathLayer.setInstructions(instructions);

			}

			// Simple instructions are built for every route, even when turn instructions were set
			// above.
			pathLayer.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));
			pathLayer.setSimpleInstructions(true);

			pathLayer.setName(routeName);
			mapView.map().layers().add(pathLayer, 0);
			setCenter(pathLayer.getStartLatLong());
			if (sLineStyle.equalsIgnoreCase("1"))
				MapHandler.getInstance().setPathLayerGlobalStyle(pathLayer);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds a route from a thinned copy of its points. It clears the drawn path, samples every
	 * delta$-th point plus the last one, and routes through them again.
	 */
	private void recalcRoute(final PathLayerNamed pln, final int recalcfactor) {

		myLog.i("pln " + pln.getName());
		ArrayList<LatLongH> original_lllh = pln.getLatLongH();
		pln.clearPath();
		List<LatLongH> lllh = new ArrayList<>();

		// At least one step, else the loop would never advance.
		int delta$ = Math.max(1, original_lllh.size() / recalcfactor);
		// 4 means that only each fourth routepoint is used.
		myLog.i("original_lllh.size() " + original_lllh.size() + " delta$ " + delta$);
		int cnt;
		// The half-stride bound keeps a sampled point from landing right next to the last point
		// added below. Example: 100 points, factor 4, stride 25: indices 0, 25, 50 and 75 are
		// taken (75 < 87.5), then index 99, giving 5 points.
		for (cnt = 0; cnt < original_lllh.size() - delta$ * .5; cnt = cnt + delta$) {
			lllh.add(original_lllh.get(cnt));
			myLog.i((cnt + delta$) + "/" + original_lllh.size());
		}
		// Last routepoint must set.
		lllh.add(original_lllh.get(original_lllh.size() - 1));
		recalcRoute(lllh, pln.getName());
	}

	/**
	 * Routes through the given points on a single background thread and shows progress in the
	 * bottom sheet.
	 */
	private void recalcRoute(final List<LatLongH> polygonPoints, final String routename) {
		myLog.i("routename " + routename);
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		final String sLineStyle = sp.getString(getString(R.string.key_vtm_routeline), "2");
		myLog.i("sLineStyle " + sLineStyle);

		toggleBotSheetWorks(getString(R.string.routcalcstarted), false, 0, true);
		final int currentOrientation = getRequestedOrientation();
		// Locks the current orientation while the route is calculated in the background, so a
		// rotation does not recreate the activity mid-calculation. result() restores the earlier
		// setting.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		RunnableMultiPointGh runnableMultiPointGh = new RunnableMultiPointGh(this, ghWrapper,
				mMapName, polygonPoints, true);
		runnableMultiPointGh.setInfaRunnableGh(new RunnableMultiPointGh.InfaRunnableGh() {
			@Override
			public void progress(int percent) {
				myLog.I("progress " + percent);
				setBotSheetWorksProgress(percent);
			}

			@Override
			public void result(ArrayList<LatLongH> lllh, InstructionList instructions, boolean bSuccess, String error) {
				if (lllh != null && lllh.size() > 0) {
					final double distM = calcDistMeter(lllh);
					myLog.i("[1] success " + bSuccess + " LatLongs " + lllh.size() + " distM: " + distM);
					myLog.i(distM + " m, " + lllh.size() + " points");
					PathLayerNamed pathLayerNamed;
					myLog.i("instructions valid " + (instructions != null && !instructions.isEmpty()));

					// With instructions the layer is built from them. Without them it is a plain
					// line through the calculated points.
					if ((instructions != null) && (!instructions.isEmpty())) {

						// Build the named pathlayer from the calculated instructions.
						pathLayerNamed = createPathLayerFromInstructions(instructions, routename, distM);
					} else {
						List<GeoPoint> geoPoints = Utils.createGeoPoints(lllh);
						pathLayerNamed = mapActions.createPathLayer(geoPoints, routename);
					}

					if (instructions != null && (!instructions.isEmpty())) {
						myLog.i("instructionList " + instructions.size());
						pathLayerNamed.setGhInstructions(Map3dActivity.this, instructions);
					}
					if (sLineStyle.equalsIgnoreCase("1"))
						MapHandler.getInstance().setPathLayerGlobalStyle(pathLayerNamed);

					initRouteTracking(pathLayerNamed);
					toggleBotSheetWorks(com.nornerex.core.utils.Utils.formatDist(distM, mbMetric),
							true, 4000, true);
				}



				// This check is independent of the block above, so a partial result can be drawn
				// and still be reported as an error.
				if (!bSuccess) {
					myLog.i(error);
					Toast.makeText(Map3dActivity.this, R.string.routcalc_with_error, Toast.LENGTH_LONG).show();
					toggleBotSheetWorks("", true, 0, true);
				}
				// release orientation lock
				if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LOCKED)
					setRequestedOrientation(currentOrientation);
			}
		});
		scheduledExecutorService.execute(runnableMultiPointGh);
	}

	private void askForRecalcRoute(final PathLayerNamed pln) {
		BotDlgRecalcRoute recalcRoute = new BotDlgRecalcRoute(Map3dActivity.this,
				mMapName, ghWrapper != null, pln.calcDistMeter());

		recalcRoute.setInfaRecalcRoute(new BotDlgRecalcRoute.InfaRecalcRoute() {
			@Override
			public void recalc(int recalcfactor) {
				recalcRoute(pln, recalcfactor);
			}
		});
		recalcRoute.show();
	}

	private void askForRoundCourse(LatLong mapPos) {
		final LatLong finalMapPos = mapPos;
		BotDlgCreateRoundcourse botDlgCreateRoundcourse = new BotDlgCreateRoundcourse(
				this, mMapName, ghWrapper != null);
		botDlgCreateRoundcourse.setInfaRoundCourse(new BotDlgCreateRoundcourse.InfaRoundCourse() {
			@Override
			public void create(double periMeter, String direction) {
				// Example: a 4000 m round course gives a 500 m radius for the 8-point polygon.
				final double radius = periMeter / 8.0;
				myLog.i("radiusM " + radius);
				createRoundCourse(finalMapPos, radius, direction);
			}
		});
		botDlgCreateRoundcourse.show();
	}

	private void createRoundCourse(LatLong startPoint, double radiusM, String eightDirection) {
		// The name has one-second resolution, in the form "_route_MMdd_HHmmss".
		String routename = "_route_" + new SimpleDateFormat("MMdd_HHmmss")
				.format(System.currentTimeMillis());
		myLog.i(radiusM + " " + eightDirection);

		String[] cardinalDirections = getResources().getStringArray(R.array.cardinal_directions);
		// An unknown direction falls back to the first entry of cardinal_directions.
		int directionIndex = 0;
		for (int i = 0; i < cardinalDirections.length; i++) {
			if (eightDirection.equals(cardinalDirections[i])) {
				directionIndex = i;
				break;
			}
		}

		LatLongH pt = new LatLongH(startPoint);
		ArrayList<LatLongH> polygonPoints = com.nornerex.core.utils.Utils.
				createPolygon(pt, radiusM, directionIndex, 8);
		myLog.i("polygonPoints " + polygonPoints.size());

		recalcRoute(polygonPoints, routename);
	}


	/**
	 * Launcher to start the ROUTES activity and get its result<br>
	 */
	ActivityResultLauncher<Intent> mRoutesActivity;

	private void handleRoutesActivityResult(ActivityResult as) {
		myLog.i(as.toString());

		if (as.getData() != null) {
			if (as.getData().hasExtra("route.kmlstring")) {
				changeScrollMode(true);
				String kmlString = as.getData().getStringExtra("route.kmlstring");
				String routeName = as.getData().getStringExtra("route.name");
				String sInstructions = as.getData().getStringExtra("route.instructions");
				ArrayList<AlminavInstruction> instructions = null;
				// If the JSON cannot be parsed, instructions stay null and loadRoute falls back to
				// the KML's own instructions.
				if (sInstructions != null) {
					try {
						instructions = com.nornerex.core.utils.Utils.createInstructionsFromJsonArray(this, sInstructions);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				myLog.i(routeName);
				loadRoute(routeName, kmlString, instructions);
			}
		}
	}

	private void launchRoutesActivity() {
		Intent routesIntent = new Intent(this, RoutesMainActivityVtm.class);
		mRoutesActivity.launch(routesIntent);
	}

	/**
	 * Launcher to start the PLACES activity and get its result.<br>
	 */
	ActivityResultLauncher<Intent> mPlacesActivity;

	private void handlePlacesActivityResult(ActivityResult as) {
		myLog.i(as.toString());

		// Only the first matching extra is handled, in the order checked here.
		if (as.getData() != null) {
			if (as.getData().hasExtra("placemark.destination")) {
				double[] dLatLon = as.getData().getDoubleArrayExtra("placemark.destination");
				double dLat = dLatLon[0];
				double dLon = dLatLon[1];
				// A NaN in either coordinate means no destination, and nothing happens.
				if ((!Double.isNaN(dLat)) && (!Double.isNaN(dLon))) {
					changeScrollMode(true);

					final String routename = "_route_" +
							new SimpleDateFormat("MMdd_HHmmss").format(System.currentTimeMillis());

					/**
					 * Sets a new Start/Stop marker.
					 */
					MapHandler.getInstance().setStartEndPoint(this, new GeoPoint(dLat, dLon), false);

					// With a start marker, the route runs from it to the new end marker. Otherwise
					// the user is asked for a start at the map center.
					if (MapHandler.getInstance().getStartMarker() != null) {

						backgroundGHRouter(MapHandler.getInstance().getStartMarker(),
								MapHandler.getInstance().getEndMarker(), routename);

					} else {
						askForStartStop(mapView.map().getMapPosition().getGeoPoint());
					}
				}
			} else if (as.getData().hasExtra("placemark.name")) {
				String kmlString = as.getData().getStringExtra("placemark.kmlstring");
				String placemarkname = as.getData().getStringExtra("placemark.name");
				double[] dPlacemarkPositon = as.getData().getDoubleArrayExtra("placemark.position");
				LatLong latLong = new LatLong(dPlacemarkPositon[0], dPlacemarkPositon[1]);
				changeScrollMode(true);
				if (kmlString != null) {
					loadRoute(placemarkname, kmlString, null);
				} else
					// No KML string returned: just center the map on the placemark.
					MapHandler.getInstance().centerPointOnMap(new GeoPoint(latLong.latitude, latLong.longitude),
							0, 0, 0, 300);
			} else if (as.getData().hasExtra("placemark.remove.key")) {
			} else if (as.getData().hasExtra("placemark.restore")) {
			} else if (as.getData().hasExtra("pois.add")) {
				changeScrollMode(true);
				// The table name is "pois_" plus the map name, e.g. "pois_world".
				String poisTable = String.format("%s_%s", "pois", mMapName);
				addPoisArray(as.getData().getStringArrayExtra("pois.add"), poisTable);
			} else if (as.getData().hasExtra("cities.add")) {
				changeScrollMode(true);
				ArrayList<City> cities = new ArrayList<>();
				final String[] sCities = as.getData().getStringArrayExtra("cities.add");
				if (sCities != null) {
					for (String jsonS : sCities) {
						JSONObject jso;
						try {
							jso = new JSONObject(jsonS);
							String cname = jso.getString("json.name");
							String ccc = jso.getString("json.countycode");
							double dCLat = jso.getDouble("json.latitude");
							double dCLon = jso.getDouble("json.longitude");
							int cpop = jso.getInt("json.population");
							String cbigtile = jso.getString("json.bigtile");
							String ctile = jso.getString("json.tile");
							String cdb_id = jso.getString("json.dbid");
							City mycity = new City(cname, new LatLong(dCLat, dCLon), ccc, cpop,
									ctile, cbigtile, cdb_id);
							cities.add(mycity);
						} catch (JSONException e) {
							e.printStackTrace();
							myLog.I("JSONException " + e.getMessage());
						}
					}
				}
				addCitiesArray(cities);
			} else if (as.getData().hasExtra("init.poi.database")) {
				boolean bshowPlacemarks = as.getData().getBooleanExtra("init.poi.database", false);
				if (bshowPlacemarks) launchPlacesActivity();
			} else if (as.getData().hasExtra("placemark.reset")) {
				boolean b = as.getData().getBooleanExtra("placemark.reset", false);
				if (b)
					myLog.I("PLACEMARKS_RESET");
			}
		}
	}

	private void launchPlacesActivity() {
		Intent placesIntent = new Intent(this, PlacesMainActivityVtm.class);
		double[] dLatLng = new double[]{getCenter().getLatitude(), getCenter().getLongitude()};
		placesIntent.putExtra("map.center", dLatLng);
		placesIntent.putExtra("arg.mapname", mMapName);

		String cursortype;
		// The "world" map (in any letter case) lists all cities. Other maps list only those of the
		// current tile.
		if (mMapName.equalsIgnoreCase("world"))
			cursortype = CITY_CURSOR.selectRecordsAll.name();
		else
			cursortype = CITY_CURSOR.selectRecordsTile.name();
		placesIntent.putExtra("arg.cursortype", cursortype);

		ArrayList<String> pois = writePois2StringArray("ROUTE_");

		placesIntent.putStringArrayListExtra("placemark.strings", pois);
		placesIntent.putExtra("route.placemarks.found", mbRoutePlacemarksFound);
		mPlacesActivity.launch(placesIntent);
	}




	float mLastGpsIconBearing;


	private void animateBearing(float newToBearing) {
		// ObjectAnimator drives the "bearing" property by reflection through this activity's
		// setBearing(float). Renaming that setter breaks the animation without a compile error.
		ObjectAnimator bearingAnimation = ObjectAnimator.ofFloat(this, "bearing", getBearing(), newToBearing);
		bearingAnimation.setInterpolator(new LinearInterpolator());
		bearingAnimation.setDuration(250);
		bearingAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		bearingAnimation.start();
	}

	private void animateGpsIconBearing(float bearing) {
		// The "gps_icon_bearing" property is applied by reflection through a setter named
		// setGps_icon_bearing(float) on this activity. The animation starts from the last bearing
		// it finished on.
		ObjectAnimator gpsIconAnimation = ObjectAnimator.ofFloat(this,
				"gps_icon_bearing", mLastGpsIconBearing, bearing);
		gpsIconAnimation.setInterpolator(new LinearInterpolator());
		gpsIconAnimation.setDuration(400);
		gpsIconAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Only a finished animation records its target. A cancelled one leaves the
				// previous start value in place.
				mLastGpsIconBearing = bearing;
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		gpsIconAnimation.start();
	}

	private void askForGpsUpdateInterval() {
		BotDlgGpsUpdateInterval dlg = new BotDlgGpsUpdateInterval(this);
		dlg.setInfaGpsUpdateInterval(new BotDlgGpsUpdateInterval.InfaGpsUpdateInterval() {
			@Override
			public void newValue(int newMapBottomMarginPercent) {
				Toast.makeText(Map3dActivity.this, getString(R.string.gps_update_interval_changed),
						Toast.LENGTH_LONG).show();
			}
		});
		dlg.show();
	}

}
