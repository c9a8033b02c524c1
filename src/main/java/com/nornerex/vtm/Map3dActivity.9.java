package com.nornerex.vtm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.ui.DlgRoutesPdf;
import com.nornerex.core.utils.FileUtils;
import com.nornerex.core.utils.PdfUtil;
import com.nornerex.core.views.History_AutoCompleteTextView;
import com.nornerex.core.views.PopfGpsValues;
import com.nornerex.core.views.PopfRouteTracking;
import com.nornerex.core.views.PopfSpeedmeter;
import com.nornerex.vtm.data.GeoPointH;
import com.nornerex.vtm.data.MarkerItemNamed;
import com.nornerex.vtm.data.PathLayerNamed;
import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.util.LatLongUtils;
import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;

/**
 * Activity showing the VTM map, with popup panels for speed, GPS values and route tracking, and
 * the route preview and PDF overview helpers. It also listens for shared preference changes.
 */
public class Map3dActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  private final MyLog myLog = new MyLog(false);
  private MapActions mapActions;
  private MapView mapView;
  private float mDensity;
  private View mCoordinator;
  private Drawable[] mBullets;
  private ImageView mButActionbarMode;
  private PopfSpeedmeter mPopfSpeed;
  private PopfRouteTracking mPopfRouteTracking;
  private PopfGpsValues mPopfGpsValues;
  private String mMapName;
  private boolean mbMetric;
  private int mSpeedmeterVMax;
  private int mSpeedmeterMode;
  PopfGpsValues.InfaGpsValues mInfaGpsValues;
  PopfSpeedmeter.InfaSpeedMeter mInfaSpeedMeter;

  /**
   * Returns false for the topotiles variant, for country maps and for "world". Otherwise the
   * overlay is only tried when files/cycleway/<mMapName>.mbtiles exists, and the result of
   * showCyclewayOverlay is returned.
   */
  private boolean initCyleWays() {
    if (Variable.getInstance(this).getMapVariant().equals(Variable.MapVariant.topotiles)) {
      return false;
    }

    if (com.nornerex.core.Const.COUNTRY_MAPS.contains(mMapName) || mMapName.equalsIgnoreCase("world")) {
      return false;
    }

    File fCycleWay = new File(getFilesDir(), "cycleway");
    File vFile = new File(fCycleWay, mMapName + ".mbtiles");

    if (vFile.exists()) {
      return showCyclewayOverlay();
    }

    return false;
  }

  /**
   * Toggles the GPS values panel and always dismisses the speedmeter first. mSpeedmeterMode is 0
   * when the panel closes and 2 when it opens, and the same number indexes mBullets for the action
   * bar icon.
   */
  private void initGpsValues() {
    myLog.i("");

    if (mPopfSpeed != null) {
      dismissPopfSpeed();
    }

    if (mPopfGpsValues != null) {
      dismissPopfGpsValues();
      mButActionbarMode.setImageDrawable(mBullets[0]);
      mSpeedmeterMode = 0;
    } else {
      mPopfGpsValues = new PopfGpsValues();

      mPopfGpsValues.setCallBacks(mInfaGpsValues);

      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
      ft.replace(R.id.gpsvalues_container, mPopfGpsValues, PopfGpsValues.class.getSimpleName());
      ft.commit();

      mButActionbarMode.setImageDrawable(mBullets[2]);
      mSpeedmeterMode = 2;
    }
  }

  /**
   * Each call moves one step through a cycle: nothing shown (mode 0), then speedmeter (1), then
   * GPS values (2), then back to 0. The checks must stay in this order, or a step would show two
   * panels or skip one.
   */
  private void initSpeedmeter() {
    myLog.i("");

    if (mPopfGpsValues != null) {
      dismissPopfGpsValues();
      mButActionbarMode.setImageDrawable(mBullets[0]);
      mSpeedmeterMode = 0;
      return;
    }

    if (mPopfSpeed != null) {
      dismissPopfSpeed();

      initGpsValues();
      return;
    }

    if (mPopfRouteTracking != null) {
      dismissPopfRouteTracking();
    }

    mPopfSpeed = new PopfSpeedmeter();

    Bundle args = new Bundle();

    int vMax = Variable.getInstance(this).getMaxSpeed();
    args.putInt("speedmeter.max", vMax);
    myLog.i("vMax " + vMax);

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    boolean setting_imperial_units = sharedPref.getBoolean("setting.imperial.units", false);
    args.putBoolean("setting.imperial.units", setting_imperial_units);

    mPopfSpeed.setArguments(args);

    mPopfSpeed.setCallBacks(mInfaSpeedMeter);

    // Keeps the maximum speed that was handed to this speedmeter instance.
    mSpeedmeterVMax = vMax;

    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    ft.replace(R.id.speedmeter_container, mPopfSpeed, PopfSpeedmeter.class.getSimpleName());
    ft.commit();

    mButActionbarMode.setImageDrawable(mBullets[1]);
    mSpeedmeterMode = 1;

  }

  /**
   * The name is read before pathLayerNamed is reassigned, because the reversed layer reuses it.
   */
  private void reverseRoute(PathLayerNamed pathLayerNamed) {
    String sRouteName = pathLayerNamed.getName();
    ArrayList<LatLongH> llhs;
    llhs = pathLayerNamed.getLatLongH();

    ArrayList<LatLongH> route_geoPoints_reverted = new ArrayList<>();

    // Builds the points in reverse order as a new list; an empty route gives an empty list.
    for (int i = llhs.size() - 1; i >= 0; i--) {
      route_geoPoints_reverted.add(llhs.get(i));
    }

    MapHandler.getInstance().removePathLayers(pathLayerNamed.getName());
    MapHandler.getInstance().resetStartEndMarkers(pathLayerNamed);


    // Tracking is closed only when it follows this route, with the name compared
    // case-insensitively.
    if (mPopfRouteTracking != null) {
      if (mPopfRouteTracking.getRouteName().equalsIgnoreCase(pathLayerNamed.getName())) {
        dismissPopfRouteTracking();
      }
    }

    pathLayerNamed = createPathlayerFromRoute(route_geoPoints_reverted, sRouteName);

    pathLayerNamed.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));

    SharedPreferences sharedPref =
        PreferenceManager.getDefaultSharedPreferences(this);

    // Global styling applies only when the setting is "1"; when the setting is missing, the
    // default "2" leaves the layer's own style.
    String routeline_style = sharedPref.getString(getString(R.string.key_vtm_routeline), "2");

    if (routeline_style.equalsIgnoreCase("1")) {
      MapHandler.getInstance().setPathLayerGlobalStyle(pathLayerNamed);
    }

    MapHandler.getInstance().exchangeStartStop(this);
  }

  /**
   * sFilter may be null, as the snackbar action passes. The progress dialog cannot be cancelled by
   * the user and closes only through finished().
   */
  private void showPdf(String sFilter) {
    String tmpPath = getCacheDir().getPath();
    DlgRoutesPdf dialog = new DlgRoutesPdf(tmpPath, mbMetric);

    final ArrayList<String> kmlStrings = dialog.getKmlStrings();
    final File pdfFile = dialog.getLastPdfFile();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);

    LayoutInflater inflater = LayoutInflater.from(this);
    View dialogView = inflater.inflate(com.nornerex.core.R.layout.progressbar_dlg_indeterminate, null, false);
    builder.setView(dialogView);
    final AlertDialog dlg = builder.create();

    TextView progressText = dialogView.findViewById(com.nornerex.core.R.id.progress_title);
    progressText.setText(getString(com.nornerex.core.R.string.routes_overview));

    final ProgressBar progressBar = dialogView.findViewById(com.nornerex.core.R.id.progress_bar);
    progressBar.setIndeterminate(false);

    dlg.show();

    dialog.showPdf(this, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            myLog.i("page " + which);

            // which is the page index and picks the matching entry of kmlStrings.
            if (kmlStrings == null || kmlStrings.isEmpty()) {
              return;
            }

            try {
              PathLayerNamed pathLayerNamed = Utils.kmlString2PathLayer(kmlStrings.get(which), Map3dActivity.this);

              if (pathLayerNamed == null) {
                return;
              }

              final String routeName = pathLayerNamed.getName();

              int randomColor = mapActions.getRouteColor();
              PathLayerNamed pl = MapHandler.getInstance().createPathLayer(Map3dActivity.this, routeName, randomColor,
                  new MapActions.OnTapRouteListener() {
                    @Override
                    public boolean onGesture(Gesture g, MotionEvent e) {
                      return handleRouteTap(routeName, e);
                    }
                  });
              pl.setRoutePoints(pathLayerNamed.getRoutePoints());

              ArrayList<AlminavInstruction> instructions = pathLayerNamed.getAlminavInstructionList();

              if (instructions != null) {
                if (!instructions.isEmpty()) {
                  pl.setInstructions(instructions);
                }
              }

              pl.createSimpleInstructions(getString(R.string.to_destination), getString(R.string.navigation_end));
              pl.setSimpleInstructions(true);
              pl.setName(routeName);

              // Inserted at position 0 so the route is drawn beneath the layers already on the
              // map.
              mapView.map().layers().add(pl, 0);

              SharedPreferences sharedPref =
                  PreferenceManager.getDefaultSharedPreferences(Map3dActivity.this);

              String routeline_style = sharedPref.getString(getString(R.string.key_vtm_routeline), "2");

              if (routeline_style.equalsIgnoreCase("1")) {
                MapHandler.getInstance().setPathLayerGlobalStyle(pl);
              }
            } catch (IOException ie) {
              myLog.I(ie.getMessage());
              ie.printStackTrace();
            }
          }
        }, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            showRouteNameFilterDlg();
          }
        }, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            createRoutesOverviewPdf(true);
          }
        }, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            sendPdf(pdfFile);
          }
        }, new DlgRoutesPdf.InfaShowPdf() {

          @Override
          public void showProgress(int pages) {
            progressBar.setProgress(pages);
          }

          @Override
          public void finished() {
            dlg.dismiss();
          }
        },
        sFilter
    );
  }

  private void showRouteNameFilterDlg() {
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(com.nornerex.core.R.layout.dlg_routename_filter);

    final History_AutoCompleteTextView tvFilter = (History_AutoCompleteTextView) dialog.findViewById(com.nornerex.core.R.id.routename_filter);
    tvFilter.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        tvFilter.clearSearch_history(Map3dActivity.this);
        tvFilter.dismissDropDown();
        return false;
      }
    });

    Button butConfirm = (Button) dialog.findViewById(com.nornerex.core.R.id.confirm_routefilter);
    butConfirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String sFilter = tvFilter.getText().toString();
        dialog.dismiss();

        tvFilter.saveSearch(Map3dActivity.this);

        showPdf(sFilter);
      }
    });

    dialog.show();
  }

  private void sendPdf(File pdfFile) {
    // The authority has to match a FileProvider declared for this app, or getUriForFile throws
    // IllegalArgumentException.
    Uri contentUri = FileProvider.getUriForFile(this, "map2d.file.provider", pdfFile);

    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
    emailIntent.setType("document/pdf");

    emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    emailIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    startActivity(emailIntent);
  }


  /**
   * Builds the overview PDF without a snackbar only when routes/ holds .jpg previews and no .pdf.
   * listFiles returns null when the directory is missing or cannot be read, so a null array counts
   * as "no PDF".
   */
  private void checkRoutesOverviewPdf() {
    String sRoutesPath = getFilesDir().getPath() + File.separator + "routes";
    File fRoutesPath = new File(sRoutesPath);

    FilenameFilter fileNameFilterPdf = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.toLowerCase().endsWith(".pdf");
      }
    };

    File[] files = fRoutesPath.listFiles(fileNameFilterPdf);

    FilenameFilter fileNameFilterJpg = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.toLowerCase().endsWith(".jpg");
      }
    };

    File[] filesJpg = fRoutesPath.listFiles(fileNameFilterJpg);

    if (files != null) {
      if (files.length == 0 &&
          filesJpg != null && filesJpg.length > 0) {
        createRoutesOverviewPdf(false);
      }
    } else {
      if (filesJpg != null && filesJpg.length > 0) {
        createRoutesOverviewPdf(false);
      }
    }
  }

  /**
   * With bShowSnack, the snackbar action opens the overview with no route name filter (null).
   */
  private void createRoutesOverviewPdf(final boolean bShowSnack) {
    String sRoutesPath = getFilesDir().getPath() + File.separator + "routes";

    PdfUtil pdfUtil = new PdfUtil(sRoutesPath, mbMetric, new PdfUtil.InfaPdfUtil() {
      @Override
      public void finished(String sPath) {
        myLog.I(getString(R.string.route_pdf_ready) + " " + bShowSnack);

        if (bShowSnack) {
          Snackbar snackbar = Snackbar
              .make(mCoordinator, getString(R.string.route_pdf_ready), Snackbar.LENGTH_LONG)
              .setAction(getString(R.string.show_), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  showPdf(null);
                }
              });

          snackbar.show();
        }
      }
    }, null);

    pdfUtil.createPdf(this);
  }

  /**
   * The bearing is reset to 0 before capture so the preview is north-up. The callback expects the
   * image at cache/<sRouteName>.jpg.
   */
  private void captureMapview(final String sRouteName, final ArrayList<LatLongH> llhsRoute, final String sRouteInstructions) {
    CaptureMapview mapCapture = new CaptureMapview(mapView, sRouteName, llhsRoute, sRouteInstructions);

    setBearing(0);

    mapCapture.captureBitmap(new CaptureMapview.BitmapReadyCallbacks() {
      @Override
      public void onBitmapReady() {
        myLog.I("capture ready");

        String previewName = String.format("%s%s", sRouteName, ".jpg");
        final File fToSave = new File(getCacheDir(), previewName);

        if (fToSave.exists()) {
          // RGB_565 uses 2 bytes per pixel, and inSampleSize 2 halves width and height. For
          // example, a 2000x1000 capture decodes as 1000x500, about 1 MB.
          BitmapFactory.Options opt = new BitmapFactory.Options();
          opt.inJustDecodeBounds = false;
          opt.inPreferredConfig = Bitmap.Config.RGB_565;
          opt.inDither = true;
          opt.inSampleSize = 2;
          final Bitmap bmReduced = BitmapFactory.decodeFile(fToSave.getAbsolutePath(), opt);

          ImageView view = new ImageView(Map3dActivity.this);
          if (bmReduced != null) {
            view.setImageBitmap(bmReduced);

            AlertDialog.Builder builder = new AlertDialog.Builder(Map3dActivity.this);
            builder.setTitle(getString(R.string.route_preview));
            builder.setView(view);
            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The marker is placed at the first route point, so llhsRoute must not be empty.
                copyPreviewImage(sRouteName, new GeoPointH(llhsRoute.get(0).latitude, llhsRoute.get(0).longitude));
              }
            });
            builder.setNegativeButton(getString(R.string.zoom_in), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Zooming deletes the current preview and captures again, so each button press
                // opens a new preview dialog.
                MapPosition mapPosition = mapView.map().getMapPosition();
                mapPosition.setZoomLevel(mapPosition.getZoomLevel() + 1);
                mapView.map().setMapPosition(mapPosition);

                boolean bDeleted = fToSave.delete();
                myLog.i(fToSave.getPath() + " delete " + bDeleted);
                myLog.i("zoomLevel " + mapView.map().getMapPosition().getZoomLevel());
                captureMapview(sRouteName, llhsRoute, sRouteInstructions);
              }
            });
            builder.setNeutralButton(getString(R.string.zoom_out), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                MapPosition mapPosition = mapView.map().getMapPosition();
                mapPosition.setZoomLevel(mapPosition.getZoomLevel() - 1);
                mapView.map().setMapPosition(mapPosition);

                boolean bDeleted = fToSave.delete();
                myLog.i(fToSave.getPath() + " delete " + bDeleted);
                myLog.i("zoomLevel " + mapView.map().getMapPosition().getZoomLevel());
                captureMapview(sRouteName, llhsRoute, sRouteInstructions);
              }
            });

            builder.show();
          }

        }
      }
    }, this);
  }

  /**
   * The cache file uses the raw route name, but the destination name is lowercased with .kml/.gpx
   * removed. For example, "Tour.KML" is read from cache/Tour.KML.jpg and copied to
   * routes/tour.jpg.
   */
  private void copyPreviewImage(final String sRouteName, final GeoPointH geoPoint) {
    String sFileName = sRouteName.toLowerCase().replace(".kml", "").replace(".gpx", "");
    final String previewName = String.format("%s%s", sFileName, ".jpg");

    String tmpPath = getCacheDir().getPath();
    File fToCopy = new File(tmpPath, sRouteName + ".jpg");

    String sRoutesPath = getFilesDir().getPath() + File.separator + "routes";
    File fDest = new File(sRoutesPath, previewName);

    if (fToCopy.exists()) {
      try {
        FileUtils.copyFile(fToCopy, fDest);

        myLog.I(fDest.getPath() + " copied");
      } catch (IOException ex) {
        ex.printStackTrace();
        myLog.I(fDest.getPath() + " not copied");
        myLog.I(ex.getMessage());
      }

      // The cache copy is deleted even when copying failed.
      fToCopy.delete();

      String dbCategory = "dbDummy";

      sFileName = previewName.replace(".jpg", "");
      // The marker is added only when checkPoiMarker returns false for this category and name.
      if (!mapActions.checkPoiMarker(dbCategory, sFileName)) {
        int resId = getResources().getIdentifier("ic_route_black_24dp", "drawable", getPackageName());
        MarkerItemNamed markerItemNamed = MapHandler.getInstance().createMarkerItemNamed(this, geoPoint, resId, 0.5f, 1.0f, sFileName, "ROUTE_", "ROUTE_", dbCategory, sFileName);

        MapHandler.getInstance().addPoi(markerItemNamed);
      }
    } else {
      myLog.I(fToCopy.getPath() + " not found");
    }
  }

  /**
   * llhs must hold at least one point, since the bounds start from the first entry. Without a map
   * view this does nothing.
   */
  private void zoomToRoute(List<LatLongH> llhs) {
    if (mapView == null) {
      myLog.I("mapView = null");
      return;
    }

    int zl = 20;
    double minLat = llhs.get(0).latitude;
    double maxLat = llhs.get(0).latitude;
    double minLong = llhs.get(0).longitude;
    double maxLong = llhs.get(0).longitude;
    for (LatLongH llh : llhs) {
      if (minLat > llh.latitude) {
        minLat = llh.latitude;
      }
      if (minLong > llh.longitude) {
        minLong = llh.longitude;
      }
      if (maxLat < llh.latitude) {
        maxLat = llh.latitude;
      }
      if (maxLong < llh.longitude) {
        maxLong = llh.longitude;
      }
    }
    org.mapsforge.core.model.BoundingBox bb =
        new org.mapsforge.core.model.BoundingBox(minLat, minLong, maxLat, maxLong);

    // The tile size is scaled by screen density; for example, density 2.0 gives 512 px tiles.
    zl = LatLongUtils.zoomForBounds(new Dimension(mapView.getWidth(), mapView.getHeight()), bb, (int) (mDensity * 256));

    myLog.i("zl " + zl + " " + bb.getCenterPoint().toString());

    // The zoom is capped at 20, and a result of 0 or less leaves the map unchanged.
    if (zl > 20) {
      zl = 20;
    }
    if (zl > 0) {
      // The scale is 2^zl; for example, zl 14 gives 16384.
      MapPosition pos = new MapPosition((bb.getCenterPoint()).getLatitude(), bb.getCenterPoint().getLongitude(), 1 << zl);
      mapView.map().setMapPosition(pos);
    } else {
      myLog.I("invalid zoomLevel " + zl);
    }
  }
}
