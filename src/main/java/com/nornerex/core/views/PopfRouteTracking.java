/*
 * Shows progress along one route as a fragment: onCreate reads the route points from a KML string,
 * the route name, the screen density and the JSON instructions from its arguments, and
 * onCreateView builds a height chart and a message line from them. The host then calls
 * processNewLocation with each location; it matches the location to the nearest route segment and
 * shows either the distance left, the next instruction or a red deviation warning. Moving the
 * chart focus, choosing an entry in the instruction dialog, or the first location after either of
 * these resets mLocationCount, so the next location is processed and not skipped. Two tags on the
 * message view, the nearest instruction number and an optional instruction JSON to insert, pass
 * the current position into that dialog. Host reactions go through the InfaRouteTracking callbacks
 * given to setCallBacks, and each call to them is skipped while none are set.
 */
package com.nornerex.core.views;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.charts.ValueLineChart;
import com.nornerex.core.charts.ValueLinePoint;
import com.nornerex.core.charts.ValueLineSeries;
import com.nornerex.core.data.AlminavInstruction;
import com.nornerex.core.data.LatLongH;
import com.nornerex.core.data.TapRouteResult;
import com.nornerex.core.ui.DlgFragmentListInstructions;
import com.nornerex.core.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

/**
 * Popup-fragment with route-tracking-data
 */
public class PopfRouteTracking extends Fragment{

    private final MyLog myLog = new MyLog(false);

    /**
     * Route points with heights. After onCreate this list is never null, only possibly empty.
     */
    private ArrayList<LatLongH> mLllh;
    private String mRouteName;
    /**
     * Multiplies every dp value used here, such as the chart height, indicator width and legend
     * size, into pixels.
     */
    private float mDensity;

    private Drawable mDrawableArriveDestination;
    private Drawable mDrawableListInstructions;

    private boolean mMetric;
    private String msgRouteDeviation;
    private String msgToGo;
    private TextView mTvMsg;
    private Drawable mDrawableRecalc;
    /**
     * Instructions parsed from the arguments, or set by the setter. It stays null when no
     * non-empty list was passed, and every use checks for that first.
     */
    private ArrayList<AlminavInstruction> mAlminavInstructionList;
    /**
     * Starts at -1, so the first call to processNewLocation raises it to 0, which is even, and
     * that first location is processed.
     */
    private int mLocationCount = -1;

    ValueLineChart mValueLineChart;


    /**
     * Replaces the list that getNearestInstruction and the instruction dialog read; the list is
     * kept as given.
     */
    public void setAlminavInstructionList(ArrayList<AlminavInstruction> items){
        mAlminavInstructionList = items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (getContext());
        // Metric is the default; only a stored true for the imperial setting switches to feet and
        // imperial distances.
        mMetric = !sharedPref.getBoolean("setting.imperial.units",false);

        // kmlString
        Bundle arguments = getArguments();
        // Reads the arguments without a null check, so the fragment must be created with an
        // arguments bundle.
        String kmlString = arguments.getString("extra.kmlString");
        if (kmlString != null) {
            myLog.i("mKmlString.length() " + kmlString.length());
            try {
                // If this throws, mLllh keeps its null value and the check below replaces it with
                // an empty list.
                mLllh = Utils.kmlString2Lllh(kmlString);
            } catch (IOException e) {
                myLog.I("IOException Utils.kmlString2Lllh(mKmlString)");
                myLog.I(e.getMessage());
                e.printStackTrace();
            }
            // unreadable or unparsable KML gives no points, like a missing string
            if (mLllh == null) mLllh = new  ArrayList<LatLongH>();
        } else {
            mLllh = new  ArrayList<LatLongH>();
            myLog.I("mLllh is empty");
        }

        // routeName
        mRouteName = arguments.getString("extra.routeName");
        // density
        mDensity = arguments.getFloat("extra.density");

        // mInstructionList
        final  ArrayList<String> instructionStrings = arguments.getStringArrayList("arg.instruction.strings.list");

        // Each string is parsed on its own, and a string that fails is logged and skipped, so the
        // list can end up shorter than the argument list.
        if(instructionStrings != null && !instructionStrings.isEmpty()) {
            mAlminavInstructionList = new ArrayList<>();
            for (String instructionString : instructionStrings) {
                try {
                    JSONObject jObj = new JSONObject(instructionString);
                    mAlminavInstructionList.add(new AlminavInstruction(getContext(), jObj));
                } catch (JSONException e) {
                    e.printStackTrace();
                    myLog.I("JSON Error in " + instructionString);
                    myLog.I(e.getMessage());
                }
            }
            myLog.i("mAlminavInstructionList " + mAlminavInstructionList.size());
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        final View convertView = inflater.inflate(R.layout.popf_route_tracking, null, false);

        // Runs only once: after the first layout it reports twice the chart height to the host and
        // then removes itself, so later layouts do not report it again.
        convertView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mInfaRouteTracking != null) {
                    if (mValueLineChart != null) {
                        mInfaRouteTracking.setmHeight(mValueLineChart.getHeight() * 2);
                        myLog.i("mValueLineChart.getHeight() " + mValueLineChart.getHeight());
                    }
                }
                convertView.removeOnLayoutChangeListener(this);
            }
        });


        final TextView routename = convertView.findViewById(R.id.routename);

        // tap to RefreshRouteDeviation
        mDrawableRecalc = ContextCompat.getDrawable(getContext(), R.drawable.ic_refresh_black_30dp);

        // Computed once over all points; it becomes the chart legend title after
        // loadRouteChartData has cleared that title.
        final String routeDistance = Utils.formatDist(Utils.calcDistMeter(mLllh), mMetric);

        if ( mRouteName != null) {
            // Lowercases first, so "Tour.GPX" becomes "tour.gpx" and then "tour".
            mRouteName = mRouteName.toLowerCase().replace(".gpx", "").replace(".kml", "");
        } else {
            mRouteName = "route.name";
        }

        routename.setText(mRouteName);

        mValueLineChart =
                convertView.findViewById(R.id.valueLineChart);

        // A maximum height of 0 is taken as a route without elevation data. It selects a 40 dp
        // chart instead of 60 dp, so with density 2 the chart is 80 or 120 pixels high.
        final int hMax = Utils.getHmax(mLllh);
        myLog.i("hMax " + hMax);
        float chartHeight = 40; // without elevation
        if (hMax > 0) {chartHeight = 60;} // with elevation

        LinearLayout.LayoutParams valueLineChartLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (chartHeight * mDensity)
        );
        mValueLineChart.setLayoutParams(valueLineChartLayoutParams);

        myLog.i("mValueLineChart.getHeight() " + mValueLineChart.getHeight());

        mValueLineChart.setIndicatorLineColor(getContext().getColor(R.color.egIndicatorLineColor));
        mValueLineChart.setIndicatorTextColor(getContext().getColor(android.R.color.black));
        mValueLineChart.setUseOverlapFill(true);
        mValueLineChart.setIndicatorWidth(3*mDensity );

        mTvMsg = convertView.findViewById(R.id.tv_msg);
        // To Destination
        mDrawableArriveDestination = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrive_straight);
        // listInstructions
        mDrawableListInstructions = ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_list_24);

        if (hMax == 0) {
            mTvMsg.setText(getContext().getString(R.string.chart_no_elevationdata));
        }

        msgRouteDeviation = getContext().getString(R.string.route_deviation);
        msgToGo = getContext().getString(R.string.to_destination);

        // Must come after mTvMsg and msgToGo are set, because it writes the distance-to-go message
        // into mTvMsg.
        loadRouteChartData();

        // The legend is set only after loading, because loadRouteChartData sets the legend title
        // and text to null.
        mValueLineChart.setLegendHeight(13*mDensity );
        mValueLineChart.setLegendTextSize(12* mDensity);

        mValueLineChart.setLegendTitle(routeDistance);
        mValueLineChart.setVisibility(View.VISIBLE);
        if (hMax == 0) {
            // Without elevation data the indicator text is made transparent, and the legend shows
            // the no-elevation message instead of a maximum height.
            mValueLineChart.setIndicatorTextColor(getContext().getColor(android.R.color.transparent));
            mValueLineChart.setIndicatorWidth(3*mDensity );
            mValueLineChart.setLegendText(getContext().getString(R.string.chart_no_elevationdata));
        } else {
            mValueLineChart.setLegendText(String.format(Locale.ENGLISH, "%s %s", getContext().getString(R.string.max_), Utils.formatAlti(hMax, mMetric)));
        }

        mValueLineChart.setOnPointFocusedListener(onPointFocusedListener);

        // but to drop the chart
        final ImageButton butDropChart = convertView.findViewById(R.id.but_drop_chart);
        // Switches between a collapsed state, with only the message visible and its height
        // reported to the host, and an expanded state that reports twice the chart height.
        butDropChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View ll_r = convertView.findViewById(R.id.ll_routename);
                if (ll_r.getVisibility() == View.VISIBLE){
                    ll_r.setVisibility(View.GONE);
                    mValueLineChart.setVisibility(View.GONE);
                    butDropChart.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_arrow_drop_down_24));
                    if (mInfaRouteTracking != null){
                        mInfaRouteTracking.setmHeight(mTvMsg.getHeight());
                    }
                } else {
                    ll_r.setVisibility(View.VISIBLE);
                    mValueLineChart.setVisibility(View.VISIBLE);
                    butDropChart.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_arrow_drop_up_24));
                    if (mInfaRouteTracking != null){
                        mInfaRouteTracking.setmHeight(mValueLineChart.getHeight()*2);
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * ValueLineSeries
     */
    private void loadRouteChartData()  {


        // Clears earlier series, so repeated loads do not stack lines on the chart.
        mValueLineChart.getDataSeries().clear();

        final ValueLineSeries series = new ValueLineSeries();

        // add series
        for (int i = 0; i < mLllh.size(); i++) {
            // One chart point per route point, in list order, with the point height as its value;
            // the chart index therefore equals the index into mLllh.
            final ValueLinePoint point = new ValueLinePoint((float) mLllh.get(i).h);
            series.addPoint(point);
        }

        series.setColor(Color.parseColor("green"));
        mValueLineChart.addSeries(series);
        mValueLineChart.setLegendTitle(null);

        String x_unit = "m";
        // Only the unit label changes; the height values themselves are passed to the chart
        // unchanged.
        if (!mMetric) {x_unit = "ft";}

        mValueLineChart.setLegendText(null);
        mValueLineChart.setIndicatorTextUnit(x_unit);

        mValueLineChart.startAnimation();


        final int focusedIndex = mValueLineChart.getFocusedPointIndex();
        myLog.i("ifoc " + focusedIndex);

        // getTogoDistance clamps a focus index of -1 to 0, so with no focus the distance covers
        // the whole route.
        final double togoDistance = getTogoDistance(focusedIndex);

        final String msg = String.format("%s %s", msgToGo, Utils.formatDist(togoDistance, mMetric));
        mTvMsg.setTextColor(Color.parseColor("#FF000000"));
        mTvMsg.setText(msg);

        // Tapping the message opens the instruction dialog, which returns at once when there are
        // no instructions.
        mTvMsg.setOnClickListener(clickInstruction);

    }

    /**
     *  current location
     * @param route_point$ focused point of route
     */
    public void setRoutePoint(final int route_point$){
        myLog.i("route_point$ "+ route_point$ );
        // The index must be valid for the chart, whose points match mLllh one to one.
        mValueLineChart.setFocusedPoint(route_point$);
    }

    /**
     * process new location
     * @param loc new location
     * @param instruction the next instruction
     * @param nearestInstruction$ the nearest instruction
     */
    public void processNewLocation(final LatLong loc, final AlminavInstruction instruction, final int nearestInstruction$){

        // The counter goes 0, 1, 2, and so on, and only even values pass, so every second location
        // is handled. A reset to -1 makes the very next location count as 0 and be processed.
        mLocationCount++;

        if (mLocationCount % 2 != 0) {return;} // process only every second location


        myLog.i("mLocations$ " + mLocationCount);
        myLog.i(nearestInstruction$ + " nearestInstruction$ " );

        TapRouteResult tapRouteResult;
        // This is null only when the route has no points.
        tapRouteResult = getLocDistance(loc);

        if (tapRouteResult == null) {
            myLog.i("tapRouteResult = null");
            return;
        }

        final double deviationMeter = Math.pow(2, 8); // 256 m

        // The deviation is whole meters. Any value below 256 counts as on the route, so 255 m
        // still shows progress and 256 m shows the warning.
        if (tapRouteResult.deviation_meters < deviationMeter ) {

            // Detaching the listener around setRoutePoint keeps any focus callback from that call
            // from resetting mLocationCount and rewriting the message.
            mValueLineChart.setOnPointFocusedListener(null);

            setRoutePoint(tapRouteResult.route_point$);

            mValueLineChart.setOnPointFocusedListener(onPointFocusedListener);

            final String msg;
            if (instruction == null) {
                // Total route length minus the length up to the end of the nearest segment. For
                // example, 5000 m minus 1200 m shows 3800 m to go.
                final double togoDistance = tapRouteResult.route_distance_meters - tapRouteResult.route_distpart_meters;
                msg = String.format("%s %s", msgToGo, Utils.formatDist(togoDistance, mMetric));
                mTvMsg.setText(msg);

                if (mAlminavInstructionList != null) {
                    final int nearestInstruction = getNearestInstruction(tapRouteResult.route_distpart_meters);

                    // Stored one above the nearest index, so the dialog inserts the
                    // current-position entry after that instruction.
                    mTvMsg.setTag(R.id.nearest_instruction_nr, nearestInstruction + 1); // increase by 1 for insertion

                    // To Destination
                    final AlminavInstruction insertInstruction = new AlminavInstruction(getContext(), 5, "",
                            0, (int) tapRouteResult.route_distpart_meters, tapRouteResult.route_point);

                    final String insertInstructionString;

                    try {
                        insertInstructionString = insertInstruction.toJson();
                        mTvMsg.setTag(R.id.insert_instruction, insertInstructionString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        myLog.I(e.getMessage());
                    }

                }

                // The right-hand list icon appears only when instructions exist, since without
                // them a tap opens no dialog.
                mTvMsg.setCompoundDrawablesWithIntrinsicBounds(mDrawableArriveDestination, null,
                        mAlminavInstructionList == null ? null : mDrawableListInstructions, null);
            } else {

                double distance = 0;
                // Straight-line distance from the location to the instruction point, scaled by
                // 1000 like the other distances in this class.
                distance = Utils.getDistanceKm(loc.getLatitude(), loc.getLongitude(), instruction.getLatLong().latitude, instruction.getLatLong().longitude);
                distance *= 1000;

                msg = String.format(Locale.ENGLISH, "%s %s %s", instruction.getText(), instruction.getName(), Utils.formatDistM(distance, mMetric));

                mTvMsg.setText(msg);
                final Drawable d1 = instruction.getIcon();
                mTvMsg.setCompoundDrawablesWithIntrinsicBounds(d1, null, mDrawableListInstructions, null);

                // Takes the index given by the caller as it is. Clearing the insert tag keeps the
                // dialog from adding an extra row and from shifting its focused row.
                mTvMsg.setTag(R.id.nearest_instruction_nr, nearestInstruction$);
                mTvMsg.setTag(R.id.insert_instruction, null);

            }

            mTvMsg.setOnClickListener(clickInstruction);
            mTvMsg.setTextColor(Color.parseColor("#FF000000"));

        } else {
            // Off the route, the message turns red, a tap asks the host to recalculate the route,
            // and the host is told the segment end index so it can show the deviation.
            final String msg = String.format("%s %s", msgRouteDeviation, Utils.formatDist(tapRouteResult.deviation_meters, mMetric) );
            mTvMsg.setTextColor(Color.parseColor("#FFFF0000"));
            mTvMsg.setText(msg);
            mTvMsg.setOnClickListener(processDeviation);
            mTvMsg.setCompoundDrawablesWithIntrinsicBounds(null, null, mDrawableRecalc, null);
            if (mInfaRouteTracking != null) {mInfaRouteTracking.routeDeviation(mLllh, tapRouteResult.route_point$);}  // show deviation on map
        }

    }

    /**
     * Adds instruction lengths until the sum reaches the distance, then returns the index before
     * the one that reached it, never below 0. For lengths 100, 200 and 300, a distance of 250
     * reaches the sum at index 1 and returns 0, 50 returns 0, and 700 never reaches it and returns
     * 2.
     */
    private int getNearestInstruction(double route_dist_part_meters) {
        int sumDist = 0;
        int nearestInstruction = mAlminavInstructionList.size();
        for (int i = 0; i < mAlminavInstructionList.size(); i++) {
            sumDist += mAlminavInstructionList.get(i).getLengthM();
            myLog.i("[" + i + "] " + mAlminavInstructionList.get(i).getLengthM() + " sumDist " + sumDist);
            if (sumDist >=  route_dist_part_meters) {
                nearestInstruction = i;
                myLog.i("distance " + (int)route_dist_part_meters);
                myLog.i("sumDist >= distance [" + i + "] " + mAlminavInstructionList.get(i).getLengthM() + " sumDist " + sumDist);
                break;
            }
        }
        nearestInstruction = Math.max(0, nearestInstruction - 1);
        myLog.i("nearestInstruction$ " + nearestInstruction);
        return nearestInstruction;
    }

    /**
     * Sums the segment lengths from the given point to the last point. With points 0 to 3 and
     * index 1, it adds segments 1–2 and 2–3.
     */
    private double getTogoDistance(int route_point$){
        if (route_point$ < 0) {route_point$ = 0;} // ifoc can be -1
        double togoDistance = 0;

        for (int i = route_point$ + 1; i < mLllh.size(); i++) {
            togoDistance += 1000 * Utils.getDistanceKm(mLllh.get(i).latitude, mLllh.get(i).longitude
                    , mLllh.get(i - 1).latitude, mLllh.get(i - 1).longitude);
        }

        return  togoDistance;
    }

    private TapRouteResult getLocDistance(LatLong loc){
        if (mLllh == null || mLllh.isEmpty()){
            myLog.I("mLllh.isEmpty");
            return null;
        }

        // Starts at the largest int, so with a single point, where the loop never runs, the result
        // is treated as a deviation.
        int deviation = Integer.MAX_VALUE;
        LatLong nearestPointOnLine = mLllh.get(0);
        int route_point$ = 0;
        double route_distance_meters = 0;
        double route_distpart_meters = 0;

        // compute distance between several segments
        for (int i = 1; i < mLllh.size(); i++) {
            // Each segment is compared by the distance from the location to the nearest point on
            // that segment; the distance is truncated to whole meters.
            final LatLong nl = Utils.nearestPointOnLine(mLllh.get(i - 1), mLllh.get(i), loc);
            final int deviationNew = (int) (1000 * Utils.getDistanceKm(nl.latitude, nl.longitude, loc.latitude, loc.longitude));
            route_distance_meters +=  1000*Utils.getDistanceKm(mLllh.get(i).latitude, mLllh.get(i).longitude, mLllh.get(i - 1).latitude, mLllh.get(i - 1).longitude);

            // A strict comparison keeps the earlier segment on ties. route_point$ is the index of
            // the segment end, and the distance along the route includes that whole segment.
            if (deviationNew < deviation) {
                deviation = deviationNew;
                nearestPointOnLine = nl;
                route_point$ = i;
                route_distpart_meters = route_distance_meters;
            }
        }

        return new TapRouteResult(deviation, nearestPointOnLine, route_distance_meters, route_distpart_meters, route_point$);
    }

    /**
     * Host callbacks; every call site checks for a null host first.
     */
    public interface InfaRouteTracking {
        void setMapPosition(LatLong loc);
        void routeDeviation(final ArrayList<LatLongH> lllh, final int ifoc);
        void setmHeight(int height);
        void setMapPosition(int ifoc, ArrayList<LatLongH> lllh);
        void recalc(final ArrayList<LatLongH> lllh, final String routeName);
    }

    public  String getRouteName() {
        return mRouteName;
    }


    /**
     * Sends the current points and the cleaned-up route name to the host for recalculation.
     */
    View.OnClickListener processDeviation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mInfaRouteTracking != null) mInfaRouteTracking.recalc(mLllh, mRouteName);
        }
    };


    ValueLineChart.OnPointFocusedListener onPointFocusedListener =
            new ValueLineChart.OnPointFocusedListener() {
                @Override
                public void onPointFocused(int i) {
                    // Any focus change, including one that comes from a location, makes the next
                    // location pass the every-second filter.
                    mLocationCount = -1;  // set new location if focused point changes
                    myLog.i("_PointPos " + i);

                    if (mInfaRouteTracking != null){mInfaRouteTracking.setMapPosition(i, mLllh);}

                    final double togoDistance = getTogoDistance(i);
                    final String msg = String.format("%s %s",msgToGo, Utils.formatDist(togoDistance, mMetric));

                    mTvMsg.setTextColor(Color.parseColor("#FF000000"));
                    mTvMsg.setText(msg);
                    mTvMsg.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                    // Shows only the arrive icon and a white background; the click handler set
                    // earlier stays in place.
                    mTvMsg.setCompoundDrawablesWithIntrinsicBounds(mDrawableArriveDestination, null, null, null);

                }
            };


    /**
     * Null until setCallBacks is called; until then no host reaction happens.
     */
    private InfaRouteTracking  mInfaRouteTracking;

    public void setCallBacks(InfaRouteTracking infaRouteTracking){
        mInfaRouteTracking = infaRouteTracking;
    }

    View.OnClickListener clickInstruction = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                callDlgInstructions(v);
            } catch (JSONException e) {
                e.printStackTrace();
                myLog.I(e.getMessage());
            }
        }
    };

    /**
     * Reads the two tags that processNewLocation or loadRouteChartData left on the tapped view,
     * builds the instruction list for the dialog, and opens it as a child fragment.
     */
    private void callDlgInstructions(View v) throws JSONException {
        if (mAlminavInstructionList == null ) {
            myLog.i("mAlminavInstructionList = null");
            return;}

        // get nearest instruction
        int nearestInstruction$ = 0;
        if (v.getTag(R.id.nearest_instruction_nr) != null) {
            // The tag holds a boxed Integer, which the cast unboxes.
            nearestInstruction$ = ((int) v.getTag(R.id.nearest_instruction_nr));}

        // get new instruction nearest_instruction_nr
        String insertInstruction = null;
        if (v.getTag(R.id.insert_instruction) != null) {
            insertInstruction = (String) v.getTag(R.id.insert_instruction);}

        myLog.i("nearestInstruction$ " + nearestInstruction$);

        final DlgFragmentListInstructions dlgFragmentListInstructions = new DlgFragmentListInstructions();
        final Bundle args = new Bundle();
        // With an inserted entry the focus moves one row down, onto that entry, which
        // createInstructionStrings puts right after row nearestInstruction$.
        final int new_nearest_instruction = insertInstruction != null ? nearestInstruction$ + 1 : nearestInstruction$;
        args.putInt("arg.nearest.instruction", new_nearest_instruction);
        final ArrayList<String> instructionStrings = createInstructionStrings(nearestInstruction$, insertInstruction);
        args.putStringArrayList("arg.instruction.list", instructionStrings);

        dlgFragmentListInstructions.setArguments(args);
        dlgFragmentListInstructions.setInfaInstruction(new DlgFragmentListInstructions.InfaInstruction() {
            @Override
            public void setPosition(String instruction, int position) {
                myLog.i(instruction);

                try {

                    JSONObject jObj = new JSONObject(instruction);
                    AlminavInstruction alminavInstruction = new AlminavInstruction(getContext(), jObj);

                    // Resetting the counter makes processNewLocation handle this call instead of
                    // skipping it as an odd count.
                    mLocationCount = -1; // reset so this location is processed
                    // The chosen instruction point is handled as if it were the current location,
                    // with the dialog position as the nearest instruction.
                    processNewLocation(alminavInstruction.getLatLong(), alminavInstruction, position);
                    if (mInfaRouteTracking != null) {mInfaRouteTracking.setMapPosition(alminavInstruction.getLatLong());}

                } catch (JSONException e) {
                    myLog.I("JSON Error in " + instruction);
                    myLog.I(e.getMessage());
                    e.printStackTrace();
                }

            }
        });
        dlgFragmentListInstructions.show(getChildFragmentManager(), DlgFragmentListInstructions.class.getSimpleName());
    }

    /**
     * Writes a running start distance into each instruction object of the shared list, so the
     * lengths 100 and 200 give starts of 0 and 100. It then adds the insert string after row
     * nearestInstrcution, counted from 0. If that row is beyond the list, nothing is inserted.
     */
    private ArrayList<String> createInstructionStrings(final int nearestInstrcution, final String insertInstruction) throws JSONException {
        myLog.i("insertInstruction " + nearestInstrcution + " " + insertInstruction);
        ArrayList<String> instructionStrings = new ArrayList<>();
        int distance = 0;
        int row = 1;
        for (AlminavInstruction instruction: mAlminavInstructionList){
            instruction.setDistanceM(distance);
            final String instrString = instruction.toJson();
            myLog.i(instrString);
            instructionStrings.add(instrString);
            if (insertInstruction != null) {
                // Rows count from 1, so with nearestInstrcution 2 the insert string follows the
                // third instruction and lands at index 3.
                if (row == nearestInstrcution +1) {
                    instructionStrings.add(insertInstruction);
                }
            }
            distance += instruction.getLengthM();
            row++;
        }
        return instructionStrings;
    }



}
