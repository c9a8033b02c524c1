package com.nornerex.vtm;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.City;
import com.nornerex.core.data.HmapPoiCats;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.ui.BotDlgRouteGradient;
import com.nornerex.core.ui.BotDlgRouteMenu;
import com.nornerex.core.ui.DlgFragmentSaveRoute;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.PoiQuery;
import com.nornerex.core.views.PopfGpsValues;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.core.views.PopfSpeedmeter;
import com.nornerex.vtm.data.GeoPointH;
import com.nornerex.vtm.data.MarkerItemNamed;
import com.nornerex.vtm.data.PathLayerNamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.mapsforge.core.model.LatLong;
import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.vector.PathLayer;

public class Map3dActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * ItemizedLayer to handle marker.
	 */
	private ItemizedLayer mNearestPlacemarkLayer;

	/**
	 * Marker to show nearest placemark.
	 */
	private MarkerItem mNearestPlacemarkMarker;

	/**
	 * Popf for GPS values.
	 */
	private PopfGpsValues mPopfGpsValues;

	/**
	 * Popf for speed.
	 */
	private PopfSpeedmeter mPopfSpeed;

	private int mSpeedmeterMode;

	/**
	 * Popf for routeTracking.
	 */
	private PopfRouteTracking mPopfRouteTracking;

	/**
	 * ItemizedLayer to handle marker.
	 */
	private ItemizedLayer mNearestInstructionLayer;
	/**
	 * Marker to show nearest instruction.
	 */
	private MarkerItem mNearestInstructionMarker;
	/**
	 * PathLayer to show route deviation.
	 */
	private PathLayer mPathRouteDeviationLine;

	private View mCoordinator;

	private Drawable[] mBullets;

	private ImageView mButActionbarMode;

	private boolean mbMetric;

	private float mDensity;

	private String mMapFolderPath;

	private MapActions mapActions;

	private MapView mapView;

	private final MyLog myLog = new MyLog(false);

	private void savePoisToFile(ArrayList<String> placemarkStrings) {
		try {
			// MODE_PRIVATE overwrites any earlier placemarks.txt with the given list.
			FileOutputStream fos = (this.openFileOutput("placemarks.txt", Context.MODE_PRIVATE));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
			for (String s : placemarkStrings) {
				writer.write(s);
				writer.newLine();
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			myLog.i(e.getMessage());
		}
	}

	private ArrayList<String> readPoisFromFile() {
		myLog.i("placemarks.txt");
		ArrayList<String> placemarkStrings = new ArrayList<>();
		try {
			FileInputStream inputStream = this.openFileInput("placemarks.txt");
			InputStreamReader iSR = new InputStreamReader(inputStream);
			BufferedReader bR = new BufferedReader(iSR);
			int number = 0;
			String line = null;
			while ((line = bR.readLine()) != null) {
				// Blank lines are skipped. A missing file is caught and yields an empty list.
				if (!line.isEmpty()) {
					placemarkStrings.add(line);
					myLog.i(line);
					number += 1;
				}
			}
			bR.close();
			myLog.i("placemarks.txt " + number);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return placemarkStrings;
	}

	private LatLong getCenter() {
		MapPosition mapPosition = mapView.map().getMapPosition();
		return new LatLong(mapPosition.getLatitude(), mapPosition.getLongitude());
	}

	private void addCitiesArray(ArrayList<City> cities) {
		// An empty list returns without a toast and without moving the map.
		if (cities.size() == 0)
			return;

		HmapPoiCats poiCats = new HmapPoiCats(this);
		String poiName, dbName, dbId, category;
		double latitude, longitude;
		int index = 0;
		LatLong point1 = null;
		for (City city : cities) {
			poiName = city.name;
			latitude = city.latlong.latitude;
			longitude = city.latlong.longitude;
			category = "LOCATION_";
			dbName = "DBCities.sqlite";
			dbId = city.dbId;
			// point1 is taken before the duplicate check, so the map still centres on the first
			// city even when it already has a marker.
			if (point1 == null)
				point1 = new LatLong(latitude, longitude);

			// Cities that already have a marker for this database and id are skipped and not
			// counted in the toast.
			if (mapActions.checkPoiMarker(dbName, dbId))
				continue;

			// Every city gets the "LOCATION_" category from DBCities.sqlite and elevation 0.0.
			PlaceMark placeMark = new PlaceMark(poiName, category, poiCats.get(category), dbName, dbId, latitude, longitude,
					0.0, this);
			createPlaceMark(placeMark);
			index += 1;
		}
		myLog.i("Cities added " + index);
		if (index > 0)
			Toast.makeText(this, getString(R.string.included_cities, index), Toast.LENGTH_LONG).show();
		if (point1 != null) {
			changeScrollMode(true);
			setCenter(point1);
		}
	}

	private void setCenter(LatLong latlong) {
		MapHandler.getInstance().centerPointOnMap(new GeoPoint(latlong.latitude, latlong.longitude), 0, 0.0f, 0.0f, 300L);
	}

	private void createPlaceMark(PlaceMark placeMark) {
		HmapPoiCats poiCats = new HmapPoiCats(this);
		String poiName = placeMark.getName();
		myLog.i("poiname " + poiName);
		String category = placeMark.getCategory();
		double latitude = placeMark.getLatlong().latitude;
		double longitude = placeMark.getLatlong().longitude;
		// The elevation comes from the height data in the map folder.
		GeoPointH geoPointH = new GeoPointH(latitude, longitude,
				com.nornerex.core.utils.Utils.getHgtElevation(new LatLong(latitude, longitude), mMapFolderPath));
		int icon = poiCats.getIconSmall(category);
		MarkerItemNamed markerItemNamed = MapHandler.getInstance().createMarkerItemNamed(this, geoPointH, icon, 0.5f, 1.0f,
				poiName, category, poiCats.get(category), placeMark.dbName, placeMark.dbId);
		// The marker is built first, but it is added only if no marker for this database and id
		// exists yet.
		if (!mapActions.checkPoiMarker(placeMark.dbName, placeMark.dbId))
			MapHandler.getInstance().addPoi(markerItemNamed);
		// Rebuilds the options menu so it reflects the added placemark.
		invalidateOptionsMenu();
	}

	private void showRoutePopupMenu(final PathLayerNamed route, int routePoint$) {
		if (route == null) {
			myLog.I("route = null");
			return;
		}
		myLog.i("routePoint$ " + routePoint$);
		changeScrollMode(true);

		final BotDlgRouteMenu.InfaRoute iRouteMenu = new BotDlgRouteMenu.InfaRoute() {

			@Override
			public void selected(int itemId) {
				onRouteItemSelected(itemId, route);
			}

			@Override
			public void setFollow(boolean bFollow) {
				if (bFollow)
					initRouteTracking(route);
				else
					dismissPopfRouteTracking();
			}

			@Override
			public void dismiss() {

			}
		};

		BotDlgRouteMenu botDlgRouteMenu = new BotDlgRouteMenu();
		Bundle args = new Bundle();
		args.putString("arg.route.name", route.getName());
		args.putString("arg.route.distance", com.nornerex.core.utils.Utils.formatDist(route.calcDistMeter(), mbMetric));
		// Recalculation is offered only for routes with more than 50 points.
		args.putBoolean("arg.route.enable.recalc", route.getLatLongH().size() > 50);
		String routeName = (mPopfRouteTracking != null) ? mPopfRouteTracking.getRouteName() : "";
		// Follow is shown as active when the tracked route's name matches, ignoring case.
		args.putBoolean("arg.route.follow", routeName.equalsIgnoreCase(route.getName()));
		args.putInt("arg.route.color", route.getLineColor());
		botDlgRouteMenu.setArguments(args);
		botDlgRouteMenu.setInfaRoute(iRouteMenu);
		botDlgRouteMenu.show(getSupportFragmentManager(), BotDlgRouteMenu.class.getSimpleName());
	}

	private void onRouteItemSelected(int itemId, PathLayerNamed route) {
		myLog.i("route.getName() " + route.getName());
		if (itemId == R.id.menu_save) {
			prepareSaveRoute(route);
		} else if (itemId == R.id.menu_gradient) {
			BotDlgRouteGradient routeGradient = new BotDlgRouteGradient(this, route.getLatLongH(), mbMetric);
			routeGradient.show();
		} else if (itemId == R.id.menu_reverse) {
			reverseRoute(route);
		} else if (itemId == R.id.menu_elevation_chart) {
			showRouteAltiListDialogFragment(route);
		} else if (itemId == R.id.menu_remove) {
			MapHandler.getInstance().removePathLayers(route.getName());
			MapHandler.getInstance().resetStartEndMarkers(route);
			if (mPopfRouteTracking != null) {
				String routeName = mPopfRouteTracking.getRouteName();
				if (routeName.equalsIgnoreCase(route.getName()))
					dismissPopfRouteTracking();
			}
			// The route colour sequence restarts once no route is visible.
			if (getVisibleRoutes().isEmpty())
				mapActions.resetRouteColor();

		} else if (itemId == R.id.menu_recalc) {
			// Tracking is closed before recalculation starts.
			dismissPopfRouteTracking();
			askForRecalcRoute(route);
		}
	}

	private boolean handleRouteTap(String routeName, MotionEvent e) {
		myLog.i(routeName + " " + mapActions.getPathLayerHashMap().containsKey(routeName));
		final PathLayerNamed route = (PathLayerNamed) mapActions.getPathLayerHashMap().get(routeName);
		BoundingBox bb = mapView.map().getBoundingBox(0);
		double hLat = bb.getMaxLatitude() - bb.getMinLatitude();
		double hLon = bb.getMaxLongitude() - bb.getMinLongitude();
		// The tap's screen pixel is mapped to a coordinate by linear interpolation over the
		// visible bounding box. Screen y grows downward, so latitude is taken from the top edge.
		// For a box spanning latitudes 48.0 to 48.2 on a 1000 px high view, y = 250 gives 48.2 -
		// 0.2 * 0.25 = 48.15.
		double latMotion = bb.getMaxLatitude() - hLat * (e.getY() / mapView.getHeight());
		double lonMotion = bb.getMinLongitude() + hLon * (e.getX() / mapView.getWidth());
		myLog.i("latMotion " + latMotion);
		myLog.i("lonMotion " + lonMotion);
		changeScrollMode(true);
		final LatLong tappedLatLong = new LatLong(latMotion, lonMotion);
		MapActions.TapRouteResult result = mapActions.getTapDistance(tappedLatLong, route.getRoutePoints());
		// tap tolerance in meters, halved with each zoom level
		double maxDistance = Math.pow(2, 20 - mapView.map().getMapPosition().zoomLevel);
		// At zoom 16 the tolerance is 2^4 = 16 m, and at zoom 20 it is 1 m. A tap farther from the
		// route than that is not consumed here.
		if (result.deviation_meters > maxDistance)
			return false;
		// Tapping a route closes the speed popup and resets the action bar bullet to mode 0.
		if (mPopfSpeed != null) {
			dismissPopfSpeed();
			mSpeedmeterMode = 0;
			mButActionbarMode.setImageDrawable(mBullets[mSpeedmeterMode]);
		}
		// A tracking popup for another route is closed. For the same route, the map centres on the
		// tap and the tracked point moves to the nearest route point.
		if (mPopfRouteTracking != null) {
			String tag = mPopfRouteTracking.getRouteName();
			if (!tag.equalsIgnoreCase(route.getName())) {
				dismissPopfRouteTracking();
			} else {
				setCenter(tappedLatLong);
				mPopfRouteTracking.setRoutePoint(result.route_point$);
			}
		}
		showRoutePopupMenu(route, result.route_point$);
		return true;
	}
	PopfRouteTracking.InfaRouteTracking mInfaRouteTracking;

	private void initRouteTracking(final PathLayerNamed route) {
		myLog.i(route.getName());
		setLocationMode();
		changeScrollMode(true);
		Bundle args = new Bundle();
		String kmlString = com.nornerex.core.utils.Utils.llhToKmlString(route.getLatLongH(), route.getName(), null);
		args.putString("extra.kmlString", kmlString);
		args.putString("extra.routeName", route.getName());
		args.putInt("extra.parentview.height", mCoordinator.getHeight());
		args.putFloat("extra.density", mDensity);
		mPopfRouteTracking = new PopfRouteTracking();
		mPopfRouteTracking.setCallBacks(mInfaRouteTracking);
		if (route.hasInstructions()) {
			List<AlminavInstruction> instructions = route.getAlminavInstructionList();
			ArrayList<String> instructionStrings = new ArrayList<>();
			// An instruction whose JSON conversion fails is logged and left out, so the list can
			// be shorter than the route's instructions.
			for (AlminavInstruction instruction : instructions) {
				try {
					String string = instruction.toJson();
					instructionStrings.add(string);
				} catch (JSONException e) {
					e.printStackTrace();
					myLog.I(e.getMessage());
				}
			}
			args.putStringArrayList("arg.instruction.strings.list", instructionStrings);
		}
		mPopfRouteTracking.setArguments(args);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace keeps at most one tracking popup in the container.
		fragmentTransaction.replace(R.id.routetracking_container, mPopfRouteTracking, PopfRouteTracking.class.getSimpleName());
		fragmentTransaction.commit();
	}

	private void dismissPopfRouteTracking() {
		// Returns at once when nothing is shown, so repeated calls are harmless. Otherwise it
		// removes the nearest-instruction marker and the deviation line, then restores the stored
		// bottom margins.
		if (mPopfRouteTracking == null)
			return;
		if (mNearestInstructionMarker != null)
			mNearestInstructionLayer.removeItem(mNearestInstructionMarker);
		if (mPathRouteDeviationLine != null)
			mPathRouteDeviationLine.clearPath();
		int bottomMargin = Variable.getInstance(this).getMapBottomMarginPercent();
		setBottomMarginPercentMapView(false, bottomMargin);
		setBottomMarginPercentCrossHair(bottomMargin);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(mPopfRouteTracking);
		fragmentTransaction.commit();
		// Cleared after the removal so later null checks see the popup as gone.
		mPopfRouteTracking = null;
	}

	private void dismissPopfSpeed() {
		if (mPopfSpeed == null)
			return;
		int bottomMargin = Variable.getInstance(this).getMapBottomMarginPercent();
		setBottomMarginPercentMapView(false, bottomMargin);
		setBottomMarginPercentCrossHair(bottomMargin);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(mPopfSpeed);
		fragmentTransaction.commit();
		mPopfSpeed = null;
	}

	private void dismissPopfGpsValues() {
		if (mPopfGpsValues == null)
			return;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(mPopfGpsValues);
		fragmentTransaction.commit();
		mPopfGpsValues = null;
		if (mNearestPlacemarkMarker != null)
			mNearestPlacemarkLayer.removeItem(mNearestPlacemarkMarker);
	}

	private int doZoom(boolean bUp) {
		MapPosition mapPosition = mapView.map().getMapPosition();
		int zoom = mapPosition.getZoomLevel();
		myLog.i("Zoom from " + mapPosition.getZoomLevel() + " scale=" + mapPosition.getScale());
		if (bUp) {
			zoom += 1;
			mapPosition.setZoomLevel(zoom);
		} else {
			zoom -= 1;
			mapPosition.setZoomLevel(zoom);
		}
		myLog.i("Zoom to " + mapPosition.getZoomLevel());
		// The changed position is written back, then layers are switched for the new zoom.
		mapView.map().setMapPosition(mapPosition);
		MapHandler.getInstance().switchLayers();
		return mapPosition.getZoomLevel();
	}

	private String createRouteName(final List<LatLongH> longHList, boolean timestamp) {
		String routeName;
		MapPosition mapPosition = mapView.map().getMapPosition();
		String tileNameCenter = com.nornerex.core.utils.Utils.getTileName(mapPosition.getGeoPoint().getLatitude(), mapPosition.getLongitude());
		// The route is named from the per-tile POI database "pois_<tile>" for the map centre when
		// that database exists. Otherwise a timestamp name is used.
		if (getDatabasePath(String.format("%s_%s", "pois", tileNameCenter)).exists()) {
			PoiQuery poiQuery = new PoiQuery(this, tileNameCenter);
			routeName = poiQuery.createRouteName(longHList, timestamp, this);
			poiQuery.close();
		}
		else {
			// Produces a name like "_route_0314_095502". Locale.ENGLISH keeps the digits ASCII.
			String timeStamp = "_route_" + new SimpleDateFormat("MMdd_HHmmss", Locale.ENGLISH).format(System.currentTimeMillis());
			routeName = timeStamp;
		}
		myLog.i("routeName " + routeName);
		return routeName;
	}

	private void prepareSaveRoute(final PathLayerNamed pathLayerNamed) {
		final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyyMMdd");
		final String[] routeName = new String[1];

		toggleBotSheetWorks(getString(R.string.save_routes), false, 0, false);
		new BackgroundTask(this, new BackgroundTask.InfaBackgroundTask() {
			@Override
			public void onPostExecute() {
				toggleBotSheetWorks(getString(R.string.save_routes), true, 0, false);
				// routeName[0] is filled by doInBackground. If it ends up empty, the fallback is
				// "trip_" plus yyyyMMdd, for example "trip_20240314".
				if (TextUtils.isEmpty(routeName[0]))
					routeName[0] = "trip_" + TIME_FORMAT.format(System.currentTimeMillis());
				zoomToRoute(pathLayerNamed.getLatLong());
				callDlgSaveRoute(pathLayerNamed, routeName[0]);
			}
		}) {
			@Override
			public void doInBackground() {
				// Names starting with "trk_" or "_route_" are replaced by a generated name. A
				// timestamp is requested only when the name does not start with "_route_".
				if (pathLayerNamed.getName() != null &&
						!pathLayerNamed.getName().startsWith("trk_") &&
						!pathLayerNamed.getName().startsWith("_route_"))
					routeName[0] = pathLayerNamed.getName();
				else {
					routeName[0] = createRouteName(pathLayerNamed.getLatLongH(), !pathLayerNamed.getName().startsWith("_route_"));
				}
			}
		}.execute();
	}

	private void callDlgSaveRoute(final PathLayerNamed pathLayerNamed, String routeName) {

		final String routeFolder = getFilesDir().getPath() + File.separator + "routes";
		// The result is ignored, since the folder may already exist.
		new File(routeFolder).mkdir();
		// sInstructions stays null when JSON conversion fails, and the instructions extra is then
		// omitted.
		String sInstructions = null;
		try {
			sInstructions = pathLayerNamed.getInstructionsJsonArrayString();
		} catch (JSONException e) {
			myLog.I(e.getMessage());
		}
		String kmlString = com.nornerex.core.utils.Utils.llhToKmlString(pathLayerNamed.getLatLongH(), pathLayerNamed.getName(), null);
		DlgFragmentSaveRoute dlgFragmentSaveRoute = new DlgFragmentSaveRoute();
		Bundle args = new Bundle();
		args.putString("extra.kmlString", kmlString);
		args.putString("extra.routeName", routeName);
		args.putString("extra.routeFolder", routeFolder);
		args.putBoolean("extra.saveTracking", false);
		if (sInstructions != null)
			args.putString("extra.instructions", sInstructions);
		dlgFragmentSaveRoute.setArguments(args);
		final String finalSInstructions = sInstructions;
		dlgFragmentSaveRoute.setInfaSaveRoute(new DlgFragmentSaveRoute.InfaSaveRoute() {

			@Override
			public void save(final String fileName) {
				Toast.makeText(Map3dActivity.this, getString(R.string.route_saved, fileName, routeFolder), Toast.LENGTH_LONG).show();
				final String routeName = pathLayerNamed.getName();
				// Only the exact suffixes ".kml", ".KML", ".gpx" and ".GPX" are removed, at every
				// occurrence. "tour.kml" becomes "tour", but "tour.Kml" stays unchanged.
				final String newRouteName = fileName.replace(".kml", "").replace(".KML",
						"").replace(".GPX", "").replace(".gpx", "");
				// Renaming rekeys the path layer map, and the tap listener is set again because
				// the old one still looks up the old name. The companion layer named "stipple_"
				// plus the old name is renamed to match.
				if (!newRouteName.equals(pathLayerNamed.getName())) {
					mapActions.getPathLayerHashMap().remove(routeName);
					pathLayerNamed.setName(newRouteName);
					mapActions.getPathLayerHashMap().put(newRouteName, pathLayerNamed);
					pathLayerNamed.setOnTapRouteListener(new MapActions.OnTapRouteListener() {
						@Override
						public boolean onGesture(Gesture g, MotionEvent e) {
							return handleRouteTap(newRouteName, e);
						}
					});
					for (Layer layer : mapView.map().layers())
						if (layer instanceof PathLayerNamed) {
							PathLayerNamed route = (PathLayerNamed) layer;
							if (route.getName().equals("stipple_" + routeName)) {
								route.setName("stipple_" + newRouteName);
								myLog.i("Stipple layer renamed " + newRouteName);
							}
						}
				}
				captureMapview(newRouteName, pathLayerNamed.getLatLongH(), finalSInstructions);
			}

			@Override
			public void createPreview(final String fileName) {
				captureMapview(fileName, pathLayerNamed.getLatLongH(), finalSInstructions);
			}
		});
		dlgFragmentSaveRoute.show(getSupportFragmentManager(), "SaveRoute");
	}

}
