package com.nornerex.map2d;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.data.City;
import com.nornerex.core.data.HmapPoiCats;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.ui.BotDlgCreateRoundcourse;
import com.nornerex.core.ui.BotDlgVehicles;
import com.nornerex.core.ui.BotDlgVehiclesCountries;
import com.nornerex.core.ui.BotDlgVehiclesWorld;
import com.nornerex.core.ui.DlgFragmentAddPlaceMark;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.core.views.PopfSpeedmeter;
import com.nornerex.map2d.utils.MyLog;
import com.nornerex.map2d.views.GeographicalGrid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;

public class Map2dFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    GhWrapper ghWrapper;
    float mDensity;
    private GeographicalGrid mLayerGeoGrid;
    private LinearLayout mLlSideBar;
    CoordinatorLayout mRootView;
    MapView mapView;
    final MyLog myLog = new MyLog(false);
    String mMapName = "world";
    private final HashMap<String, PlaceMark> mPlaceMarks = new HashMap<>();
    private void askForRoundCourse(final LatLong mapPos) {
        BotDlgCreateRoundcourse botDlgCreateRoundcourse =
                new BotDlgCreateRoundcourse(getContext(), mMapName, ghWrapper != null);
        botDlgCreateRoundcourse.setInfaRoundCourse(new BotDlgCreateRoundcourse.InfaRoundCourse() {

            @Override
            public void create(double distance, String sDirection) {
                // The chosen distance becomes the radius of the 8-sided polygon built below, so
                // 16000 m gives a radius of 2000 m.
                double radiusM = distance / 8d;
                myLog.i("radiusM "+radiusM);
                createRoundCourse(mapPos, radiusM, sDirection);
            }
        });
        botDlgCreateRoundcourse.show();
    }

    private void createRoundCourse(LatLong latLong, double radiusM, String sDirection) {
        myLog.i(radiusM+" "+sDirection);
        String[] sDirections = getResources().getStringArray(R.array.cardinal_directions);
        // index of the chosen direction, 0 if not found
        int cardinalDirectionDegrees = 0;
        // The match is exact and case-sensitive. The first equal entry wins.
        for (int i = 0; i < sDirections.length; i++) {
            if (sDirection.equals(sDirections[i])) {
                cardinalDirectionDegrees = i;
                break;
            }
        }
        int sides = 8;
        ArrayList<LatLongH> polygonPoints = Utils.createPolygon(new LatLongH(latLong),
                radiusM, cardinalDirectionDegrees, sides);
        myLog.i("polygonPoints "+polygonPoints.size());
        // With no wrapper, or vehicle 3, the polygon corners go straight to recalcRoute without
        // routing between them.
        if (ghWrapper == null || ghWrapper.getVehicle() == 3) {
            recalcRoute(polygonPoints);
        } else {
            // The current orientation is captured before the calculation starts and handed along
            // with it.
            int requestedOrientation = requireActivity().getRequestedOrientation();
            toggleBotSheetWorks(
                    getString(R.string.routcalcstarted), false, 0, true);
            // The segment index starts at 0 of sides, with empty lists to be filled along the way.
            calcRoundCourse(
                    polygonPoints, new ArrayList<>(),
                    new ArrayList<>(),
                    0, sides, requestedOrientation);
        }
    }
    private void callDlgAddPlaceMark(final LatLong mapPos) {
        DlgFragmentAddPlaceMark dlgFragmentAddPoi = new DlgFragmentAddPlaceMark();
        dlgFragmentAddPoi.setCallBacks(new DlgFragmentAddPlaceMark.IFDlgFragmentAddPoi() {

            @Override
            public void addPoi(String sName, String poiCategory) {
                myLog.i(sName+" "+poiCategory);
                double lat = mapPos.getLatitude();
                double lon = mapPos.getLongitude();
                PlaceMark placeMark = new PlaceMark(
                        sName, poiCategory, new LatLong(lat, lon), getContext());
                // Keys look like "dbDummy.-1". Only the numeric part goes into dbId. With
                // "dbDummy.-1" and "dbDummy.-2" taken, the new placemark gets -3.
                int dbIdInt = -1;
                String sKey = String.format("%s%s%s", "dbDummy", ".", dbIdInt);
                // user placemarks get negative ids, search the first free one
                while (mPlaceMarks.containsKey(sKey)) {
                    myLog.i("duplicate sKey "+sKey+" "+sName+" "+mPlaceMarks.get(sKey).getName());
                    --dbIdInt;
                    // %d here and %s above give the same text for an int, so the loop tests the
                    // same key format as the first lookup.
                    sKey = String.format("%s%s%d", "dbDummy", ".", dbIdInt);
                }

                // dbId holds only the number, while the map key keeps the "dbDummy." prefix.
                placeMark.dbId = String.valueOf(dbIdInt);
                mPlaceMarks.put(sKey, placeMark);
                createPlaceMark(placeMark, (byte) 12);
                getActivity().invalidateOptionsMenu();
            }
        });
        dlgFragmentAddPoi.show(getChildFragmentManager(), DlgFragmentAddPlaceMark.class.getSimpleName());
    }
    private PopfRouteTracking mPopfRouteTracking;
    private PopfSpeedmeter mPopfSpeed;
    /**
     * Creates a marker with a tap handler and places it on the layer manager.
     */
    void createPlaceMark(final PlaceMark finalPlaceMark, final byte minTextZoomLevel) {
        Paint mPaintText =
                com.nornerex.map2d.utils.Utils.createPaint(AndroidGraphicFactory.INSTANCE.createColor(Color.BLACK), 0, Style.FILL);
        mPaintText.setTextSize(20.0F);
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
                finalPlaceMark.getDrawable());
        Marker marker = new Marker(finalPlaceMark.getLatlong(), bitmap, 0, 0) {

            @Override
            public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas fkCanvas, Point position) {
                // requireContext() below throws once the fragment is detached, so drawing stops
                // here first.
                if (!isAdded()) return;
                // Computed before super.draw. A null bounding box means no label.
                boolean contains = boundingBox != null && boundingBox.contains(finalPlaceMark.getLatlong());
                super.draw(boundingBox, zoomLevel, fkCanvas, position);
                // draw the name above the icon, except for route placemarks
                if (contains && zoomLevel > minTextZoomLevel
                        && !finalPlaceMark.getCategory().equalsIgnoreCase("ROUTE_")) {
                    final LatLong latLong = finalPlaceMark.getLatlong();
                    // World size in pixels at this zoom, tileSize * 2^zoom. With 256 px tiles at
                    // zoom 13 this is 2,097,152 px. The subtractions below turn world pixels into
                    // canvas pixels.
                    long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
                    mPaintText.setTextSize(mDensity*12.0F);
                    mPaintText.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
                    // The cast applies to mDensity alone before multiplying, so a density of 2.75
                    // gives 40 px, not 55.
                    int imgSize = (int) mDensity * 20;
                    int pixelX = (int) (MercatorProjection.longitudeToPixelX(
                            latLong.longitude, mapSize) - position.x);
                    int pixelY = (int) (MercatorProjection.latitudeToPixelY(
                            latLong.latitude, mapSize) - position.y)-imgSize;
                    android.graphics.Canvas canvas = AndroidGraphicFactory.getCanvas(fkCanvas);
                    final Rect rect = new Rect();
                    // The background is twice the text height tall and ends at pixelY. It is 1.1
                    // times the text width, shifted left by 0.55 of it, so it is centred on
                    // pixelX.
                    rect.top = pixelY-mPaintText.getTextHeight(finalPlaceMark.getName())*2;
                    rect.bottom = rect.top+mPaintText.getTextHeight(finalPlaceMark.getName())*2;
                    rect.left = (int) (pixelX - mPaintText.getTextWidth(
                            finalPlaceMark.getName()) * 0.55);
                    rect.right = (int) (rect.left+mPaintText.getTextWidth(
                            finalPlaceMark.getName())*1.1);
                    android.graphics.Paint mPaintRect = new android.graphics.Paint(
                            android.graphics.Paint.ANTI_ALIAS_FLAG);
                    mPaintRect.setStyle(android.graphics.Paint.Style.FILL);
                    mPaintRect.setTextAlign(android.graphics.Paint.Align.CENTER);
                    mPaintRect.setColor(ContextCompat.getColor(requireContext(),
                            R.color.my_primary_transparent));
                    // label background
                    canvas.drawRect(rect, mPaintRect);
                    // The text is centred on pixelX, with its baseline 0.6 text heights above
                    // pixelY, inside the background rectangle.
                    fkCanvas.drawText(finalPlaceMark.getName(),
                            (int) (pixelX - mPaintText.getTextWidth(
                                    finalPlaceMark.getName()) / 2),
                            (int) (pixelY - mPaintText.getTextHeight(
                                    finalPlaceMark.getName()) * 0.6), mPaintText);
                    }
                }


            @Override
            public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, Point tapXY) {
                // Returning false even after handling leaves the tap unconsumed.
                if (contains(layerXY, tapXY)) {
                    // center on the tapped marker.
                    mapView.getModel().mapViewPosition.animateTo(finalPlaceMark.getLatlong());
                    if (finalPlaceMark.getCategory().equals("ROUTE_")) {
                        showRoutePreview(finalPlaceMark.getName());
                        return false;
                    }
                    showPlacemarkBotMenu(finalPlaceMark);
                    return false;
                } else {
                    return super.onTap(tapLatLong, layerXY, tapXY);
                }
            }
        };
        // The marker is stored on the placemark so the remove methods can take it off the layer
        // list later.
        mapView.getLayerManager().getLayers().add(marker);
        finalPlaceMark.setMarker(marker);
    }

    private void savePlacemarks() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putInt("pref.zoom", mapView.getModel().mapViewPosition.getZoomLevel()).apply();

        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putLong("pref.lat", Double.doubleToLongBits(getCenter().getLatitude())).apply();

        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putLong("pref.lon", Double.doubleToLongBits(getCenter().getLongitude())).apply();


        ArrayList<String> typeAndNameAndLatLonDbId =
                com.nornerex.map2d.utils.Utils.writePlacemarks2StringArray(mPlaceMarks.values(),
                        "#",
                        "ROUTE_");
        try {
            // MODE_PRIVATE truncates the file, so each save replaces the whole list.
            FileOutputStream fosX = requireContext().openFileOutput("placemarks.txt", Context.MODE_PRIVATE);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fosX));
            for (String sLocation: typeAndNameAndLatLonDbId) {
                bufferedWriter.write(sLocation);
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
            myLog.i(e.getMessage());
        }
    }
    private ArrayList<String> readInternalPlacemarks() throws FileNotFoundException {
        // gives Exception, if no file there
        return readPlacemarks(requireContext().openFileInput("placemarks.txt"));
    }


    /**
     * Empty lines are skipped. A read error is swallowed and the lines read so far are returned.
     */
    private ArrayList<String> readPlacemarks(FileInputStream fis) {
        ArrayList<String> placemarks = new ArrayList<>();
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String next;
            while ((next = bufferedReader.readLine()) != null) {
                if (!next.isEmpty()) placemarks.add(next);
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return placemarks;
    }
    /**
     * Removes all placemarks and their markers from the map.
     */
    private void resetPlaceMarks() {
        myLog.I("PLACEMARKS_RESET "+mPlaceMarks.size());
        for (final PlaceMark pm: mPlaceMarks.values()) {
            // Null values are skipped rather than aborting the reset.
            if (pm == null) continue;
            Marker marker = pm.getMarker();
            if (marker != null) {
                // The marker is destroyed before it is removed from the layers. A placemark
                // without a marker is only logged.
                marker.onDestroy();
                boolean bRemoved =
                        mapView.getLayerManager().getLayers().remove(marker);
                myLog.i("marker remove "+bRemoved);
            } else {
                myLog.I(pm.getName()+" marker = null");
            }
        }
        mPlaceMarks.clear();
    }

    private void removePlaceMark(String sKey, String sName) {
        myLog.i(sName+" "+sKey);
        // The entry leaves the map even when its marker is null.
        PlaceMark placeMark = mPlaceMarks.remove(sKey);
        if (placeMark != null) {
            Marker marker = placeMark.getMarker();
            if (marker != null) {
                marker.onDestroy();
                boolean bRemoved =
                        mapView.getLayerManager().getLayers().remove(marker);
                myLog.i("marker remove "+bRemoved);
            } else {
                myLog.I(sName+" marker = null");
            }
            myLog.I("mPlaceMarks remove key "+ sKey);
        } else {
            myLog.I("placeMark "+sKey+" not found");
        }
    }

    /**
     * Only toggles marker visibility. Placemarks stay in the map.
     */
    private void showRoutePlaceMarks(boolean bVisible) {
        for (final PlaceMark pm: mPlaceMarks.values()) {
            if (pm == null) continue;
            if (pm.getCategory().equalsIgnoreCase("ROUTE_")) showPlaceMark(pm, bVisible);
        }
    }
    private void showPlaceMark(PlaceMark placeMark, boolean bToggle) {
        myLog.i(placeMark.getString());
        myLog.i(placeMark.getLatlong().toString());
        placeMark.getKey();
        Marker marker = placeMark.getMarker();
        if (marker != null) {
            marker.setVisible(bToggle);
        }
    }
    private void removePlaceMark(PlaceMark placeMark) {
        myLog.i(placeMark.getString());
        myLog.i(placeMark.getLatlong().toString());
        String sKey = placeMark.getKey();
        // The placemark's own getKey() must match the map key, otherwise nothing is removed and
        // only "not found" is logged.
        PlaceMark pm = mPlaceMarks.remove(sKey);
        if (pm != null) {
            Marker marker = pm.getMarker();
            if (marker != null) {
                marker.onDestroy();
                boolean bRemoved =
                        mapView.getLayerManager().getLayers().remove(marker);
                myLog.I("marker remove "+bRemoved);
            } else {
                myLog.I(placeMark.getName()+" marker = null");
            }
            myLog.I("mPlaceMarks remove key "+sKey);
        } else {
            myLog.I("placeMark "+sKey+" not found");
        }
    }

    private LatLong createPlaceMark(String sPlaceMark) {
        HmapPoiCats hmapPoiCats = new HmapPoiCats(getContext());
        // A line reads name#category#lat#lon#dbId. Fields past the fifth are ignored, and a name
        // holding "#" shifts every later field.
        String[] fields = sPlaceMark.split("#");
        // Lines with fewer than five fields add nothing and return null.
        if (fields.length >= 5) {
            String name = fields[0];
            String category = fields[1];
            String latStr = fields[2];
            String lonStr = fields[3];
            // A non-numeric latitude or longitude throws NumberFormatException here, and this
            // method does not catch it.
            double lat = Double.parseDouble(latStr);
            double lon = Double.parseDouble(lonStr);
            String dbId = fields[4];
            // key is tile + "." + dbId
            String tile = String.format("%s%s",
                    "pois_", Utils.getTileName((float) lat, (float) lon));

            String sKey = String.format("%s%s%s", tile, ".", dbId);
            if (!mPlaceMarks.containsKey(sKey)) {
                PlaceMark placeMark = new PlaceMark(name, category,
                        hmapPoiCats.get(category), tile, dbId, lat, lon,
                        0, getContext());
                mPlaceMarks.put(sKey, placeMark);
                createPlaceMark(placeMark, (byte) 12);
            }
            // The position is returned even when the key already existed and no marker was added.
            return new LatLong(lat, lon);
        }
        return null;
    }

    void addCitiesArray(ArrayList<City> towns) {
        // An empty list returns before any map movement or toast.
        if (towns.size() == 0) {
            myLog.i("cities.size() = 0");
            return;
        }
        LatLong latLongFirst = null;
        int k = 0;
        HmapPoiCats hmapPoiCats = new HmapPoiCats(getContext());
        for (City city: towns) {
            String name = city.name;
            double lat = city.latlong.latitude;
            double lon = city.latlong.longitude;
            // City keys use the "DBCities.sqlite." prefix, so they never collide with tile or
            // dbDummy keys.
            String sKey = String.format("%s%s%s", "DBCities.sqlite", ".", city.dbId);
            myLog.i(name+" "+sKey);
            // The first city in the list sets the target, even if it already existed, so the map
            // still moves when k is 0.
            if (latLongFirst == null) {
                latLongFirst = new LatLong(lat, lon);
            }
            if (!mPlaceMarks.containsKey(sKey)) {
                PlaceMark placeMark = new PlaceMark(name, "LOCATION_",
                        hmapPoiCats.get("LOCATION_"), "DBCities.sqlite", city.dbId,
                        lat, lon, 0, getContext());
                mPlaceMarks.put(sKey, placeMark);
                createPlaceMark(placeMark, (byte) 12);
                ++k;
            } else {
                myLog.i("Placemark "+name+" "+sKey+" exists");
            }
        }
        myLog.i("Cities added "+k);
        if (k > 0) {
            Toast.makeText(getContext(),
                    getString(R.string.included_cities, k), Toast.LENGTH_LONG).show();
        }
        if (latLongFirst != null) {
            mapView.getModel().mapViewPosition.animateTo(latLongFirst);
        }
    }

    /**
     * Step sizes in degrees per zoom level. From 14 on they are arc seconds: 30", 20", 10", 5",
     * 2", then 1" for 19 to 22. Zoom levels above 22 have no entry.
     */
    void createGeographicalGrid() {
        // grid step in degrees for each zoom level
        Map<Byte, Double> zoomLevelStepLatLon = new HashMap<>(23);
        zoomLevelStepLatLon.put((byte) 0, 90d);
        zoomLevelStepLatLon.put((byte) 1, 45d);
        zoomLevelStepLatLon.put((byte) 2, 30d);
        zoomLevelStepLatLon.put((byte) 3, 15d);
        zoomLevelStepLatLon.put((byte) 4, 10d);
        zoomLevelStepLatLon.put((byte) 5, 5d);
        zoomLevelStepLatLon.put((byte) 6, 2d);
        zoomLevelStepLatLon.put((byte) 7, 1d);
        zoomLevelStepLatLon.put((byte) 8, .5d);
        zoomLevelStepLatLon.put((byte) 9, 20d/60);
        zoomLevelStepLatLon.put((byte) 10, 10d/60);
        zoomLevelStepLatLon.put((byte) 11, 5d/60);
        zoomLevelStepLatLon.put((byte) 12, 2d/60);
        zoomLevelStepLatLon.put((byte) 13, 1d/60);
        zoomLevelStepLatLon.put((byte) 14, 0.008333333333333333);
        zoomLevelStepLatLon.put((byte) 15, 0.005555555555555555);
        zoomLevelStepLatLon.put((byte) 16, 0.0027777777777777775);
        zoomLevelStepLatLon.put((byte) 17, 0.0013888888888888887);
        zoomLevelStepLatLon.put((byte) 18, 0.0005555555555555556);
        zoomLevelStepLatLon.put((byte) 19, 0.0002777777777777778);
        zoomLevelStepLatLon.put((byte) 20, 0.0002777777777777778);
        zoomLevelStepLatLon.put((byte) 21, 0.0002777777777777778);
        zoomLevelStepLatLon.put((byte) 22, 0.0002777777777777778);
        mLayerGeoGrid = new GeographicalGrid(
                AndroidGraphicFactory.INSTANCE, mapView.getModel().displayModel, zoomLevelStepLatLon);
        mapView.getLayerManager().getLayers().add(mLayerGeoGrid);
    }

    private void showPopupVehiclesMenu() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        // Builds "vehicle.weighting", with "1.1" when nothing is stored. selectVehicle writes 0.1
        // pedestrian, 1.1 and 1.0 bicycle, 2.1 and 2.0 car, 3.1 airplane. Weighting 1 pairs with
        // the "short" entries and 0 with the "fast" ones.
        String sLocomotion = String.format(
                "%s%s%s",
                    sharedPreferences.getString("setting.vehicle", String.valueOf(1)),
                    ".",
                    sharedPreferences.getString("setting.weighting", String.valueOf(1)));
        myLog.i("sLocomotion "+sLocomotion);

        BotDlgVehicles.InfaVehicle infaVehicle = new BotDlgVehicles.InfaVehicle(){
            @Override
            public void selected(int menuId) {
                selectVehicle(menuId);
                // After a vehicle is chosen, the start/stop question is asked for the current map
                // centre.
                askForStartStop(getCenter());
                getActivity().invalidateOptionsMenu();
            }
        };

        BotDlgVehicles bdlgVehi;
        // The world map, or no wrapper, takes precedence over the country list.
        if (mMapName.equalsIgnoreCase(getString(R.string.world)) || ghWrapper == null) {
            bdlgVehi = new BotDlgVehiclesWorld(getContext(), sLocomotion, infaVehicle);
        } else if (Const.COUNTRY_MAPS.contains(mMapName)) {
            bdlgVehi = new BotDlgVehiclesCountries(getContext(), sLocomotion, infaVehicle);
        } else {
            bdlgVehi = new BotDlgVehicles(getContext(), sLocomotion, infaVehicle);
        }

        bdlgVehi.show();
    }

    /**
     * An unknown menuId leaves both settings unchanged. Each key is written by its own apply().
     */
    private void selectVehicle(int menuId) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        if (menuId == R.id.menu_pedestrian) {
            myLog.i("menu_pedestrian");
            sharedPreferences.edit()
                    .putString("setting.vehicle", String.valueOf(0)).apply();
            sharedPreferences.edit()
                    .putString("setting.weighting", String.valueOf(1)).apply();
        } else if (menuId == R.id.menu_bicycle_short) {
            myLog.i("menu_bicycle_short");
            sharedPreferences.edit()
                    .putString("setting.vehicle", String.valueOf(1)).apply();
            sharedPreferences.edit()
                    .putString("setting.weighting", String.valueOf(1)).apply();
        } else if (menuId == R.id.menu_bicycle_fast) {
            myLog.i("menu_bicycle_fast");
            sharedPreferences.edit()
                    .putString("setting.vehicle", String.valueOf(1)).apply();
            sharedPreferences.edit()
                    .putString("setting.weighting", String.valueOf(0)).apply();
        } else if (menuId == R.id.menu_car_short) {
            myLog.i("menu_car_short");
            sharedPreferences.edit()
                    .putString("setting.vehicle", String.valueOf(2)).apply();
            sharedPreferences.edit()
                    .putString("setting.weighting", String.valueOf(1)).apply();
        } else if (menuId == R.id.menu_car_fast) {
            myLog.i("menu_car_fast");
            sharedPreferences.edit()
                    .putString("setting.vehicle", String.valueOf(2)).apply();
            sharedPreferences.edit()
                    .putString("setting.weighting", String.valueOf(0)).apply();
        } else if (menuId == R.id.menu_airplane) {
            myLog.i("menu_airplane");
            sharedPreferences.edit().putString("setting.vehicle", String.valueOf(3)).apply();
            sharedPreferences.edit().putString("setting.weighting", String.valueOf(1)).apply();
        }
    }

    void stopGps() {
        myLog.i("");

        // Each popup is dismissed only if it exists, so calling this twice is harmless.
        if (mPopfRouteTracking != null) dismissPopfRouteTracking();
        if (mPopfSpeed != null) dismissPopfSpeed();
    }

    public void setBottomMargin(int offset) {
        myLog.i("offSet "+offset);
        mapView.setTranslationY(offset);
        mapView.invalidate();
        mRootView.findViewById(R.id.ivhaircross).setTranslationY(offset);
        mRootView.findViewById(R.id.ivhaircross).invalidate();
        // The side bar moves twice as far as the map. The scale bar margin adds 16 dp, so offset
        // 100 at density 2 gives 132.
        mLlSideBar.setTranslationY(offset*2);
        mLlSideBar.invalidate();
        mapView.getMapScaleBar().setMarginVertical((int)(offset+16*mDensity));
    }
}
