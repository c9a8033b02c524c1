package com.nornerex.map2d;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.Const;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.graphhopper.GhWrapper;
import com.nornerex.core.ui.BotDlgGpsUpdateInterval;
import com.nornerex.core.ui.DlgRoutesPdf;
import com.nornerex.core.utils.BackgroundTask;
import com.nornerex.core.utils.FileUtils;
import com.nornerex.core.utils.PdfUtil;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.BopfRoutePreview;
import com.nornerex.core.views.History_AutoCompleteTextView;
import com.nornerex.map2d.data.PolylineNamed;
import com.nornerex.map2d.utils.MyLog;
import com.google.android.material.snackbar.Snackbar;
import com.graphhopper.GHResponse;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.PointList;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;

public class Map2dFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    GhWrapper ghWrapper;
    private String mLastRouteName;
    CoordinatorLayout mRootView;
   private boolean gbMetric = true;

    MapView mapView;

    final MyLog myLog = new MyLog(false);

    // for Routes
    private final HashMap<String, PlaceMark> mPlaceMarks    = new HashMap<>();

    // names of the available small map tiles
    private final ArrayList<String> mAvailableTile_Names = new ArrayList<>();

    private void showPdf(String sFilter) {
        String pdfFileName = getContext().getCacheDir().getPath();
        final DlgRoutesPdf mDlgRoutesPdf = new DlgRoutesPdf(pdfFileName, gbMetric);
        final ArrayList<String> kmlStrings = mDlgRoutesPdf.getKmlStrings();
        final File pdfFile = mDlgRoutesPdf.getLastPdfFile();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog cannot be cancelled; it closes only when DlgRoutesPdf calls finished().
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(com.nornerex.core.R.layout.progressbar_dlg_indeterminate, null, false);
        builder.setView(view);
        final AlertDialog dlg = builder.create();
        TextView tvTitle = view.findViewById(com.nornerex.core.R.id.progress_title);
        tvTitle.setText(getContext().getString(com.nornerex.core.R.string.routes_overview));
        final ProgressBar pbBar = view.findViewById(com.nornerex.core.R.id.progress_bar);
        // Determinate mode, so showProgress can report the number of pages prepared.
        pbBar.setIndeterminate(false);
        dlg.show();

        mDlgRoutesPdf.showPdf(getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int pageNr) {
                myLog.i("page " + pageNr);
                // pageNr is used directly as an index into kmlStrings, so page order must match
                // the order of kmlStrings.
                if (kmlStrings != null && !kmlStrings.isEmpty()) {
                    try {
                        final PolylineNamed mPl = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(kmlStrings.get(pageNr), getContext());
                        if (mPl != null) {
                            mLastRouteName = mPl.getName();
                            // Routes picked from the PDF are loaded without tracking, without zoom
                            // and without instructions.
                            loadRouteLll(mPl.getLatLongsH(), false, false, null);
                        }
                    } catch (IOException e) {
                        myLog.I(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showRouteNameFilterDlg();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                createRoutesOverviewPdf(true);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // pdfFile was taken from getLastPdfFile when showPdf started, not when the button
                // is pressed.
                sendPdf(pdfFile);
            }
        }, new DlgRoutesPdf.InfaShowPdf() {
            @Override
            public void showProgress(int pagesPrepared) {
                pbBar.setProgress(pagesPrepared);
            }

            @Override
            public void finished() {
                dlg.dismiss();
            }
        }, sFilter);
    }

    private void showRouteNameFilterDlg() {
        final Dialog filterDlg = new Dialog(getContext());
        filterDlg.setContentView(com.nornerex.core.R.layout.dlg_routename_filter);
        final History_AutoCompleteTextView tvFilter = filterDlg.findViewById(com.nornerex.core.R.id.routename_filter);
        tvFilter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press clears the stored filter history; returning false lets the view
                // handle the press as usual.
                tvFilter.clearSearch_history(getContext());
                tvFilter.dismissDropDown();
                return false;
            }
        });
        Button btnFilterConfirm = filterDlg.findViewById(com.nornerex.core.R.id.confirm_routefilter);
        btnFilterConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String filter = tvFilter.getText().toString();
                filterDlg.dismiss();
                tvFilter.saveSearch(getContext());

                // Confirming reopens the overview with the entered text as filter, building a new
                // DlgRoutesPdf.
                showPdf(filter);

            }
        });
        filterDlg.show();
    }

    private void sendPdf(File pdfFile) {
        // The authority must match the FileProvider declared for the app; a file outside its
        // configured paths makes getUriForFile throw IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(getContext(), "map2d.file.provider", pdfFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("document/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * check for the existence of routes-pdf, but jpgs exists
     */
    private void checkRoutesOverviewPdf() {
        String mFolderPath = getContext().getFilesDir().getPath() + File.separator + "routes";
        File mFolder = new File(mFolderPath);
        final File[] mFiles_pdfs = mFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.toLowerCase().endsWith(".pdf");
            }
        });
        final File[] mFiles_jpgs = mFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.toLowerCase().endsWith(".jpg");
            }
        });

        // listFiles returns null when the folder is missing; a PDF is built only when there is no
        // PDF yet and at least one jpg.
        if ((mFiles_pdfs == null || mFiles_pdfs.length == 0) && mFiles_jpgs != null && mFiles_jpgs.length > 0) {
            // Built without a snackbar, so the user is not told when it is ready.
            createRoutesOverviewPdf(false);
        }
    }

    /**
     * create overview PDF with all preview jpgs
     *
     * @param bShowSnack show a snackbar when the PDF is ready
     */
    private void createRoutesOverviewPdf(final boolean bShowSnack) {
        String mFolderPath = getContext().getFilesDir().getPath() + File.separator + "routes";

        PdfUtil mPdfUtil = new PdfUtil(mFolderPath, gbMetric, new PdfUtil.InfaPdfUtil() {
            @Override
            public void finished(String fileName) {
                myLog.i(getString(R.string.route_pdf_ready));
                if (bShowSnack) {
                    // Duration 0 is Snackbar.LENGTH_LONG.
                    Snackbar snackbar = Snackbar.make(mRootView.findViewById(R.id.coordinator), getString(R.string.route_pdf_ready), 0)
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
        mPdfUtil.createPdf(getActivity());
    }

    /**
     * copy the cached preview image of the route to the routes folder
     * and create the route placemark, replacing a previous one
     *
     * @param newRouteName name of the route the image is stored for
     * @param oldRouteName name of the cached image
     */
    private void copyPreviewImage(String newRouteName, String oldRouteName, LatLong routePos) {
        String targetFolder = getContext().getFilesDir().getPath() + File.separator + "routes";
        // Lower-casing comes first so upper-case extensions are stripped too; replace removes
        // every occurrence, e.g. "Tour.KML" becomes "tour.kml", then "tour", then "tour.jpg".
        String routeImgName = newRouteName.toLowerCase().replace(".kml", "").replace(".gpx", "") + ".jpg";
        String startFolder = getContext().getCacheDir().getPath();
        // The cached image is looked up by oldRouteName as given, without lower-casing or
        // stripping an extension.
        File oldImageFile = new File(startFolder, oldRouteName + ".jpg");
        File cpImageFile = new File(targetFolder, routeImgName);

        if (oldImageFile.exists()) {
            try { // copy
                FileUtils.copyFile(oldImageFile, cpImageFile);
                myLog.I(cpImageFile.getPath() + " copied");
            } catch (IOException e) {
                e.printStackTrace();
                myLog.I(cpImageFile.getPath() + " not copied");
                myLog.I(e.getMessage());
            }
            // The cached image is deleted even when the copy failed, and the placemark is still
            // created.
            oldImageFile.delete();

            String routeName = routeImgName.replace(".jpg", "");
            PlaceMark mPlaceMark = new PlaceMark(routeName,
                    "ROUTE_",
                    "ROUTE_",
                    "dbDummy",
                    routeName,
                    routePos.latitude,
                    routePos.longitude,
                    0.0, getContext());
            // Key is dbName + "." + routeName; a second copy for the same route name replaces the
            // map entry.
            String key = String.format("%s%s%s", mPlaceMark.dbName, ".", routeName);
            PlaceMark plPrevious = mPlaceMarks.put(key, mPlaceMark);
            if (plPrevious != null) {
                myLog.I("route placemark " + routeName + " replaced");
                // The replaced placemark's marker is taken off the map first, so only the new
                // marker stays visible.
                mapView.getLayerManager().getLayers().remove(plPrevious.getMarker());
            }
            createPlaceMark(mPlaceMark, (byte) 12);
        } else {
            myLog.I(oldImageFile.getPath() + " not found");
        }
    }

    private void showRoutePreview(String routeName) {
        // Route previews are shown unless the preference is turned off; the default is on.
        boolean bPrefShowRoutePlacemarks = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("pref.show.route.placemarks", true);
        if (!bPrefShowRoutePlacemarks) {
            return;
        }
        // Builds the same name as copyPreviewImage, lower-cased with ".gpx" and ".kml" removed, so
        // "Tour.gpx" finds "tour.jpg" in the routes folder.
        String previewName = String.format("%s%s",
                routeName.toLowerCase().replace(".gpx", "").replace(".kml", ""),
                ".jpg");
        String mFolderPath = getContext().getFilesDir().getPath() + File.separator + "routes";
        File previewFile = new File(mFolderPath, previewName);

        if (previewFile.exists()) {
            final BopfRoutePreview bopfRoutePreview = new BopfRoutePreview();
            Bundle args = new Bundle();
            // The full route name, extension included, is passed on, not the preview file name.
            args.putString("arg.route.name", routeName);
            bopfRoutePreview.setArguments(args);
            bopfRoutePreview.setInfaRoutePreview(new BopfRoutePreview.InfaRoutePreview() {
                @Override
                public void selected(String gpxFileName, String kmlString) {
                    myLog.i(gpxFileName);
                    try {
                        final PolylineNamed mPl = com.nornerex.map2d.utils.Utils.kmlString2PolyLine(kmlString, getContext());
                        if (mPl != null) {
                            ArrayList<LatLongH> lllh = mPl.getLatLongsH();
                            ArrayList<AlminavInstruction> instructions = mPl.getAlminavInstructionList();
                            // The route name is set before loading so the loaded route carries the
                            // selected file name.
                            mLastRouteName = gpxFileName;

                            loadRouteLll(lllh, true, false, instructions);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        myLog.I(e.getMessage());
                    }
                }
            });
            bopfRoutePreview.show(getChildFragmentManager(), BopfRoutePreview.class.getSimpleName());
        } else {
            myLog.I(previewFile.getPath() + " not found");
        }
    }

    private void getAvailableTiles() {
        File mapsFolder = new File(getContext().getFilesDir(), "almimaps_smalltiles");
        myLog.i(mapsFolder.getPath());
        File[] mFiles = mapsFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".map") && !name.equalsIgnoreCase("world") &&
                        !Const.COUNTRY_MAPS.contains(name);
            }
        });
        if (mFiles != null && mFiles.length > 0) {
            for (File file : mFiles) {
                // Names are stored lower-case with ".map" removed, e.g. "Alps.map" becomes "alps";
                // entries already in the list stay.
                mAvailableTile_Names.add(file.getName().toLowerCase().replace(".map", ""));
            }
        }
        myLog.I("available tiles " + mAvailableTile_Names.size());
    }

    private void askForGpsUpdateInterval() {
        BotDlgGpsUpdateInterval bn = new BotDlgGpsUpdateInterval(getContext());
        bn.setInfaGpsUpdateInterval(new BotDlgGpsUpdateInterval.InfaGpsUpdateInterval() {
            @Override
            public void newValue(int value) {
                // Only a toast is shown; the new value is not used here.
                Toast.makeText(getContext(), getString(R.string.gps_update_interval_changed),
                        Toast.LENGTH_LONG).show();
            }
        });
        bn.show();
    }

    private class GpsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            myLog.i(intent.getAction());
            // Objects.equals also copes with an intent that has no action.
            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.broadcast")) {

                Location location = intent.getParcelableExtra("com.nornerex.core.LocationUpdatesService.location");
                // An intent without a location is ignored; missing distance and time extras
                // default to 0.
                if (location != null) {
                    int distM = intent.getIntExtra("extra.gDistM", 0);
                    long travelTime = intent.getLongExtra("extra.TraveledTime", 0);

                    processNewLocation(location, distM, travelTime);
                }
            }
            // Checked separately from the location action, so the failure dialog appears for this
            // action only.
            if (Objects.equals(intent.getAction(), "com.nornerex.core.LocationUpdatesService.location.failed")) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.location_service_failed))
                        .show();
            }
        }
    }

    public class BackgroundGraphHopper extends BackgroundTask {
        MyLog myLog = new MyLog(false);
        ArrayList<LatLongH> lll = new ArrayList<>();
        private double dist = 0;
        private boolean bGhSuccess = true;

        private final double start_x;
        private final double start_y;
        private final double stop_x;
        private final double stop_y;

        private final boolean bZoom;
        private final boolean bShowRouteTracking;

        private ArrayList<LatLongH> lllh_prev = null;
        private ArrayList<AlminavInstruction> mPrevInstructionList = null;

        /**
         * Coordinates come in y-then-x order for start and stop, and are passed to ghWrapper.calc
         * in that same order.
         */
        public BackgroundGraphHopper(Activity activity, double start_y, double start_x,
                                     double stop_y, double stop_x,
                                     ArrayList<LatLongH> p_lllh_prev, boolean bZoom, boolean bShowRouteTracking,
                                     ArrayList<AlminavInstruction> instructions) {
            super(activity);
            this.start_x = start_x;
            this.start_y = start_y;
            this.stop_x = stop_x;
            this.stop_y = stop_y;
            this.bZoom = bZoom;
            this.bShowRouteTracking = bShowRouteTracking;
            myLog.i("BackgroundGraphHopper stop  " + stop_x + " " + stop_y);
            myLog.i("BackgroundGraphHopper start " + start_x + " " + start_y);
            this.lllh_prev = p_lllh_prev;
            this.mPrevInstructionList = instructions;
        }

        @Override
        public void doInBackground() {
            // ghWrapper must be set before the task runs; a null response counts as a failed
            // calculation.
            final GHResponse ghResponse = ghWrapper.calc(start_y, start_x, stop_y, stop_x);
            if (ghResponse != null) {
                this.dist = ghResponse.getDistance();

                PointList ghPoints = ghResponse.getPoints();
                myLog.i("ghPoints " + ghPoints.size());
                for (int i = 0; i < ghPoints.size(); i++) {
                    lll.add(new LatLongH(ghPoints.getLatitude(i), ghPoints.getLongitude(i),
                            ghPoints.getElevation(i)));
                }

                // A failed elevation refresh marks the run as failed, but the points are still
                // appended and the route is still loaded below.
                try {
                    refreshRouteElevation(lll);
                } catch (Exception e) {
                    myLog.I(e.getMessage());
                    bGhSuccess = false;
                }

                // New points are appended to the previous route, so each calculation extends the
                // route leg by leg; a list passed in by the caller is changed in place.
                if (lllh_prev == null) {
                    lllh_prev = new ArrayList<>();
                }
                lllh_prev.addAll(lll);
                myLog.i("lllh_prev size " + lllh_prev.size());

                // The name is built from the whole combined route, not only from the new leg.
                mLastRouteName = createRouteName(lllh_prev, false);

                // Instructions accumulate the same way as the points, so they stay in the order of
                // the combined route.
                if (mPrevInstructionList == null) {
                    mPrevInstructionList = new ArrayList<>();
                }
                for (Instruction instruction : ghResponse.getInstructions()) {
                    mPrevInstructionList.add(new AlminavInstruction(getContext(), instruction));
                }

                loadRouteLll(lllh_prev, bShowRouteTracking, bZoom, mPrevInstructionList);

            } else {
                bGhSuccess = false;
                myLog.I("ghResponse = null");
            }
        }

        @Override
        public void onPostExecute() {
            myLog.i("bGhSuccess " + bGhSuccess);
            // On success the sheet shows the leg distance in metric or imperial units, depending
            // on gbMetric.
            if (bGhSuccess) {
                // dist holds only the distance of this leg from the response, not the length of
                // the combined route.
                String dist_str = Utils.formatDist(dist, gbMetric);
                toggleBotSheetWorks(dist_str, true, 3000, true);
            } else {
                toggleBotSheetWorks("Route calculation failed", true, 3000, true);
            }
        }
    }

    public interface InfaUpgrade {
        void startDownload();
        void upgrade();
    }

    interface InfaSpeedmeterMode {
        void setMode(int mode);
    }

    public interface OnTapRouteListener {
        /**
         * @param mapPos mapPosition geographic coordinates (WGS84) of the tapped point
         * @param tapXY  the point in pixel associated with the event
         * @return
         * true: the layer received the tap-event, normal further processing is skipped
         * false: the layer did not receive the tap-event, normal further processing is allowed
         */
        boolean onTap(LatLong mapPos, org.mapsforge.core.model.Point tapXY, Point gridLayerXY);
    }

}
