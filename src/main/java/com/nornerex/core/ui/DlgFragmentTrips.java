/*
 * Shows a full-screen list of recorded trips that the user can multi-select, where each trip is
 * identified by its start time in milliseconds. Trips arrive as JSON strings in the arguments, or
 * from saved state after recreation, and are sorted by start time before the list and the total
 * distance are shown. Each click updates the selection list mSelTrips, and the visible action
 * buttons follow its size and the first selected trip's track name. The buttons hand the selection
 * to the InfaTrips callback to remove, pick, save or refresh trips; removal also edits the local
 * list, and the altitude button opens a chart dialog whose altitudes are written back into the
 * trip.
 */
package com.nornerex.core.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.LOGTYPE;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.Trip;
import com.nornerex.core.data.TripsAdapter;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.CheckableLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings({"unused"})
public class DlgFragmentTrips extends DialogFragment {

    private final MyLog myLog = new MyLog(false);

    // Argument key holding the trips as JSON strings, each parsed with the Trip constructor.
    public static final String ARG_ARRAY_TRIPS = "arg.array.trips";

    // Argument key for the mode: 0 shows the confirm button for a selection, and any other value
    // shows the select button.
    public static final String MENU_MODE = "menu.mode";
    public static final String METRIC = "metric";

    // Saved-state keys; the trips are stored again as JSON so that a recreated dialog can rebuild
    // them without reading the trip argument.
    public static final String ARRAY_LIST_TRIPS = "array.list.trips";
    public static final String CURRENT_TRIP_START_TIME = "current.trip.starttime";
    private static final String ARRAY_SEL_TRIPS = "array.sel.trips";

    private boolean bMetric = false;

    private TextView m_sumdist;
    private InfaTrips mListener;

    private final ArrayList<Trip> mTrips = new ArrayList<>();
    // Start times of the selected trips in click order; the first entry decides which trip the
    // chart and save buttons act on.
    private final ArrayList<Long> mSelTrips = new ArrayList<>();
    // Set from saved state, then replaced by the latest trip's start time whenever the list is not
    // empty; it is only ever written back to saved state.
    private long mCurrentTripStartTime = 0;
    private int menuMode = 0;
    private View mRootView = null;

    // Root of the map data; the chart dialog receives its dem subfolder.
    private File mMapFolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myLog.i("");
        mRootView = inflater.inflate(R.layout.frag_trips, container, false);
        m_sumdist = mRootView.findViewById(R.id.sumdist);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Taken from preferences, but the METRIC argument replaces it when arguments exist.
        bMetric = !settings.getBoolean("setting.imperial.units", false); //metric / imperial
        // Falls back to an almimaps_smalltiles folder inside the app's files directory when no map
        // folder preference is set.
        String mapFolderDefault = new File(getContext().getFilesDir(), "almimaps_smalltiles").getPath();
        String mapfolder = settings.getString("pref.mapfolder",  mapFolderDefault);
        mMapFolder = new File(mapfolder);

        // When saved state exists, the trips come from the saved JSON and not from the
        // arguments.
        if (savedInstanceState != null) {
            Bundle args = getArguments();
            if (args != null) {
                // After recreation the arguments still supply the unit system and the menu mode,
                // replacing the preference value read above.
                bMetric = args.getBoolean(METRIC);
                menuMode = args.getInt(MENU_MODE, 0);
            }
            // Restores the selection so that the action buttons can be shown again further down
            // without new clicks.
            long[] selTrips = savedInstanceState.getLongArray(ARRAY_SEL_TRIPS);
            if (selTrips != null) {
                mSelTrips.clear();
                for (long sel : selTrips) {
                    mSelTrips.add(sel);
                }
            }
            mCurrentTripStartTime = savedInstanceState.getLong(CURRENT_TRIP_START_TIME);
            // A trip whose JSON fails to parse is skipped, so the list may come back shorter than
            // it was when saved.
            ArrayList<String> jsonTrips = savedInstanceState.getStringArrayList(ARRAY_LIST_TRIPS);
            if(jsonTrips != null){
                mTrips.clear();
                for (String o : jsonTrips) {
                    try {
                        Trip t = new Trip(o);
                        mTrips.add(t);
                        myLog.i(t.description);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Bundle args = getArguments();
            if (args != null) {
                bMetric = args.getBoolean(METRIC);
                menuMode = args.getInt(MENU_MODE, 0);
                // Same rule per trip as above: unparsable entries are logged and dropped.
                List<String> listTrips = args.getStringArrayList(ARG_ARRAY_TRIPS);
                for (String trip : listTrips) {
                    try {
                        Trip t = new Trip(trip);
                        mTrips.add(t);
                    } catch (JSONException e) {
                        myLog.I(e.getMessage());
                        e.printStackTrace();
                    }
                }
                myLog.i("trips.size() " + mTrips.size());
            }else{
                myLog.i("no arguments");
            }

        }

        if(mTrips.isEmpty()){
            myLog.I("no trips");
        }else{
            // Orders trips by comparing the decimal text of their start times, and the last entry
            // is then taken as the current trip; e.g. 1700000000000 sorts after 1600000000000.
            Collections.sort(mTrips, new Comparator<Trip>() {
                @Override
                public int compare(Trip trip1, Trip trip2) {
                    return String.valueOf(trip1.getStartTimeMilliSec()).compareTo(String.valueOf(trip2.getStartTimeMilliSec()));
                }
            });
            mCurrentTripStartTime = mTrips.get(mTrips.size()-1).getStartTimeMilliSec();
            // Shows the total distance and also hides every action button, so the buttons start
            // hidden until the selection code below or a click shows them.
            refreshSumdist();
        }

        final ImageButton butSelect = mRootView.findViewById(R.id.but_select_2d_3d);
        final ImageButton butConfirm = mRootView.findViewById(R.id.but_confirm_2d);
        final TextView butSaveGpx = mRootView.findViewById(R.id.but_save_gpx);
        final TextView butSaveKml = mRootView.findViewById(R.id.but_save_kml);
        final ImageButton butChart = mRootView.findViewById(R.id.but_altitude_chart);
        final ImageButton butRemoveTrip = mRootView.findViewById(R.id.but_trips_remove);

        final ListView lvTrips = mRootView.findViewById(R.id.trackslist);
        lvTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the row's checked state as it stands when the click arrives: unchecked
                // removes that trip's start time from the selection, and checked appends it.
                if (!((CheckableLinearLayout) view).isChecked()) {
                    mSelTrips.remove(Long.valueOf(mTrips.get(position).getStartTimeMilliSec()));
                } else {
                    mSelTrips.add(Long.valueOf(mTrips.get(position).getStartTimeMilliSec()));
                }
                myLog.i("selTrips.size() " + mSelTrips.size());
                // In menu mode 0 only the confirm button follows the selection; otherwise only the
                // select button does.
                if(menuMode == 0){
                    butConfirm.setVisibility(mSelTrips.size() > 0 ? View.VISIBLE : View.GONE);
                }else{
                    butSelect.setVisibility(mSelTrips.size() > 0 ? View.VISIBLE : View.GONE);
                }

                // The track name of the first selected trip decides the save buttons; it stays the
                // placeholder string when nothing is selected or no trip matches.
                String trackName = getString(R.string.dummy);
                if(mSelTrips.size() > 0){
                    long key4File = mSelTrips.get(0);
                    Trip selTrip = null;
                    for (Trip trip : mTrips) {
                        if(trip.getStartTimeMilliSec() == key4File){
                            selTrip = trip;
                            break;
                        }
                    }
                    if(selTrip != null){
                        trackName = selTrip.getTrackName();
                    }
                    myLog.i(trackName);

                }

                // The save buttons show only for exactly one selected trip, and only for a format
                // the track is not already in; e.g. "walk.gpx" offers only KML, while "walk"
                // offers both. The chart needs exactly one trip, while removal works for any
                // number.
                butSaveGpx.setVisibility(mSelTrips.size() == 1 && !trackName.toLowerCase().endsWith(".gpx") ? View.VISIBLE : View.GONE);
                butSaveKml.setVisibility(mSelTrips.size() == 1 && !trackName.toLowerCase().endsWith(".kml") ? View.VISIBLE : View.GONE);
                butChart.setVisibility(mSelTrips.size() == 1 ? View.VISIBLE : View.GONE);
                butRemoveTrip.setVisibility(mSelTrips.size() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        TextView butexit = mRootView.findViewById(R.id.but_exit);
        // The adapter is built from mTrips, and the remove button calls notifyDataSetChanged after
        // editing that list.
        final TripsAdapter adapter = new TripsAdapter(requireContext(), mTrips);
        setupButtons(adapter, lvTrips);
        butexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        lvTrips.setAdapter(adapter);
        lvTrips.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // After recreation with a restored selection, the same visibility rules as in the click
        // listener are applied again, because refreshSumdist may have hidden every button above.
        if (!mSelTrips.isEmpty()) {
            String trackName = getString(R.string.dummy);
            for (Trip trip : mTrips) {
                if (trip.getStartTimeMilliSec() == mSelTrips.get(0)) {
                    trackName = trip.getTrackName();
                    break;
                }
            }
            (menuMode == 0 ? butConfirm : butSelect).setVisibility(View.VISIBLE);
            butSaveGpx.setVisibility(mSelTrips.size() == 1 && !trackName.toLowerCase().endsWith(".gpx") ? View.VISIBLE : View.GONE);
            butSaveKml.setVisibility(mSelTrips.size() == 1 && !trackName.toLowerCase().endsWith(".kml") ? View.VISIBLE : View.GONE);
            butChart.setVisibility(mSelTrips.size() == 1 ? View.VISIBLE : View.GONE);
            butRemoveTrip.setVisibility(View.VISIBLE);
        }
        return mRootView;
    }

    // Removes the first trip with that start time and returns at once; returning right after the
    // removal keeps the for-each loop from iterating over the changed list, which would throw
    // ConcurrentModificationException. Returns false when no trip matches.
    private boolean removeTrip(Long startTime){
        for (Trip trip : mTrips) {
            if(trip.getStartTimeMilliSec() == startTime){
                return mTrips.remove(trip);
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Each trip's traveled distance is cut to an int before it is added, so fractions are lost per
    // trip; e.g. 1200.7 and 800.6 add up to 2000.
    private double getDistSum() {
        myLog.i("mTrips " + mTrips.size());
        double distsum = 0;
        for (int i = 0; i < mTrips.size(); i++) {
            distsum += mTrips.get(i).traveledDistance.intValue();
        }
        myLog.i("distsum " + distsum);
        return distsum;
    }

    // Needs mRootView from onCreateView; besides setting the summary text it hides every action
    // button, so callers must apply visibility again if a selection remains.
    private void refreshSumdist() {
        if(mTrips.size() == 0){
            m_sumdist.setText(getString(R.string.nonewtrips));
        }else{
            m_sumdist.setText(getString(R.string.totaldistance, Utils.formatDist(getDistSum(), bMetric)));
        }
        mRootView.findViewById(R.id.but_select_2d_3d).setVisibility(View.GONE);
        mRootView.findViewById(R.id.but_confirm_2d).setVisibility(View.GONE);
        mRootView.findViewById(R.id.but_save_gpx).setVisibility(View.GONE);
        mRootView.findViewById(R.id.but_save_kml).setVisibility(View.GONE);
        mRootView.findViewById(R.id.but_altitude_chart).setVisibility(View.GONE);
        mRootView.findViewById(R.id.but_trips_remove).setVisibility(View.GONE);
    }

    // Implemented by the host: removeTrips and selectedTrips receive mSelTrips itself, and
    // saveTrip receives the first selected start time together with the requested format.
    public interface InfaTrips{
        void removeTrips(ArrayList<Long> selTrips);
        void selectedTrips(ArrayList<Long> selTrips);
        void saveTrip(Long starttime, LOGTYPE logtype);
        void refreshTrip(Trip trip);
    }

    // Without a callback, the buttons still update or close the dialog, but no trip is removed,
    // saved or refreshed outside it.
    public void setCallBack(InfaTrips caller) {
        this.mListener = caller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myLog.i("");
        // No frame and a fullscreen Material light theme, so the dialog fills the screen.
        setHasOptionsMenu(false);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each trip is stored as JSON, and a trip whose toJson fails is left out; the selection is
        // flattened into a long array for the bundle.
        ArrayList<String> tmpJson = new ArrayList<>();
        for (Trip trip : mTrips) {
            try {
                tmpJson.add(trip.toJson());
                myLog.i(trip.description);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        outState.putStringArrayList(ARRAY_LIST_TRIPS, tmpJson);
        outState.putLong(CURRENT_TRIP_START_TIME, mCurrentTripStartTime);
        long[] selTrips = new long[mSelTrips.size()];
        for (int i = 0; i < selTrips.length; i++) {
            selTrips[i] = mSelTrips.get(i);
        }
        outState.putLongArray(ARRAY_SEL_TRIPS, selTrips);
    }

    private void showTripAltiListDialogFragment(final Trip trip) {

        final List<LatLongH> lllh = trip.getListLlh();

        myLog.i("lllh.size() " + lllh.size());
        // The trip's points go to the chart as a KML string with an empty route name, and the dem
        // folder under the map folder is passed along with them.
        String kmlString = Utils.llhToKmlString(lllh, "", null);
        File folderDem = new File(mMapFolder, "dem");
        myLog.i(folderDem.getPath());

        Bundle args = new Bundle();
        args.putString("extra.kmlString", kmlString);
        args.putString("extra.routeName", "");
        args.putString("extra.demFolder", folderDem.getPath());
        args.putBoolean("extra.metric", bMetric);

        //show chart dialog
        ChartRouteAltitudeDlgFragment routeAltitudeDlgFragment = new ChartRouteAltitudeDlgFragment();
        routeAltitudeDlgFragment.setArguments(args);

        routeAltitudeDlgFragment.setInfaRouteAltitude(new ChartRouteAltitudeDlgFragment.InfaRouteAltitude() {
            @Override
            public void refresh(int[] routeAlti) {
                myLog.i("routeAlti.length " + routeAlti.length);
                // Writes the returned altitudes back into the same points by index; routeAlti
                // needs at least one entry per point, or the loop throws
                // ArrayIndexOutOfBoundsException. The updated trip then goes to the host through
                // refreshTrip.
                for (int i = 0; i < lllh.size(); i++) {
                    LatLongH oldlllh = lllh.get(i);
                    oldlllh.h = routeAlti[i];
                    lllh.set(i, oldlllh);
                }
                trip.setListLlh(lllh);
                if (mListener != null) {
                    mListener.refreshTrip(trip);
                }
            }
        });

        // Shown with the child fragment manager, so the chart dialog belongs to this dialog.
        routeAltitudeDlgFragment.show(getChildFragmentManager(), ChartRouteAltitudeDlgFragment.class.getSimpleName());

    }

    private void setupButtons(final TripsAdapter trip_adapter, final ListView lvTrips) {
        myLog.i("");
        final ImageButton butSelect = mRootView.findViewById(R.id.but_select_2d_3d);
        final ImageButton butConfirm = mRootView.findViewById(R.id.but_confirm_2d);
        final TextView butSaveGpx = mRootView.findViewById(R.id.but_save_gpx);
        final TextView butSaveKml = mRootView.findViewById(R.id.but_save_kml);
        final ImageButton butChart = mRootView.findViewById(R.id.but_altitude_chart);
        final ImageButton butRemoveTrip = mRootView.findViewById(R.id.but_trips_remove);
        butRemoveTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The host is told first, and receives the same list object that is cleared a
                    // few steps later; then each selected trip is removed locally, the list's
                    // checks are cleared, and the total and the buttons are refreshed.
                    mListener.removeTrips(mSelTrips);
                }
                for (Long selTrip : mSelTrips) {
                    boolean success = removeTrip(selTrip);
                    myLog.i("trip time remove " + success + " " + selTrip);
                }
                mSelTrips.clear();
                lvTrips.clearChoices();
                trip_adapter.notifyDataSetChanged();
                refreshSumdist();
            }
        });

        butChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is shown only when exactly one trip is selected; the trip is found by
                // matching its start time.
                Long starttime = mSelTrips.get(0);
                Trip trip = null;
                for (Trip tmpTrip : mTrips) {
                    if (tmpTrip.getStartTimeMilliSec() == starttime) {
                        trip = tmpTrip;
                        break;
                    }
                }
                if (trip != null) {
                    showTripAltiListDialogFragment(trip);
                } else {
                    myLog.I("no valid trip found");
                }
            }
        });

        butConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Confirm and select both hand over the selection and close the dialog; they
                    // differ only in which menu mode shows them.
                    mListener.selectedTrips(mSelTrips);
                }
                dismiss();
            }
        });

        butSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.selectedTrips(mSelTrips);
                }
                dismiss();
            }
        });

        butSaveGpx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Saves the first selected trip in the chosen format and closes the dialog;
                    // the button is shown only when exactly one trip is selected.
                    mListener.saveTrip(mSelTrips.get(0), LOGTYPE.gpx);
                }
                dismiss();
            }
        });

        butSaveKml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.saveTrip(mSelTrips.get(0), LOGTYPE.kml);
                }
                dismiss();
            }
        });
    }

}
