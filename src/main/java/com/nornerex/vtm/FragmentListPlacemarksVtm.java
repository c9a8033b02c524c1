/*
 * Lists the map's point-of-interest markers for selection, import and export. The backing list is
 * rebuilt from the shared POI layer of the MapHandler singleton by createItemList, which filters
 * it by route category and name and sorts it by distance from the map centre or by title. Row
 * clicks keep mSelectedIndex, which the map, remove and navigate buttons read, and most list
 * changes reset that index to -1 and clear the list's choices. Import reads "#"-separated lines
 * from a document the user picks into the layer, and export writes the layer's non-route markers
 * to a cache file that is then handed to sendPlacemarkFile.
 */
package com.nornerex.vtm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.nornerex.core.ui.FragmentListPlacemarks;
import com.nornerex.core.views.BopfRoutePreview;
import com.nornerex.core.views.CheckableLinearLayout;
import com.nornerex.core.views.Poi_History_AutoCompleteTextView;
import com.nornerex.vtm.data.GeoPointH;
import com.nornerex.vtm.data.MarkerItemNamed;
import com.nornerex.vtm.data.MyMarkerInterface;
import com.nornerex.vtm.data.Poi;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

public class FragmentListPlacemarksVtm  extends FragmentListPlacemarks
{
    /**
     * Reference point for the distance column, the bearing arrows and distance sorting;
     * createItemList sets it from the "map.center" argument.
     */
    protected GeoPoint mGeoPoint;
    /**
     * Backing list of the adapter; it is cleared and refilled in place, never replaced, so the
     * adapter built in createListView keeps seeing its current contents.
     */
    private final List<MarkerInterface> mItemList = new ArrayList<>();
    
    /**
     * Created in createListView; loadPoiFile, resetPlacemarks and the listeners call
     * notifyDataSetChanged on it after each rebuild.
     */
    private ArrayAdapter<MarkerInterface> mPoiAdapter;

    private List<MarkerInterface> getItemList()
    {
        return mItemList;
    }

    private ArrayAdapter<MarkerInterface> getPoiAdapter()
    {
        return mPoiAdapter;
    }

    /**
     * Looked up on every call, so the fragment always works on the layer that MapHandler currently
     * holds rather than a stored copy.
     */
    private ItemizedLayer getPoiLayer() { return MapHandler.getInstance().getPoiLayer(); }

    public FragmentListPlacemarksVtm() {
        // constructor intentionally left blank
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After a recreation both switches come back from the saved state; on a first start the
        // route switch is on only when the caller reports route placemarks and the stored
        // preference is also true.
        if (savedInstanceState != null) {
            mbIncludeRoutes  = savedInstanceState.getBoolean("mbIncludeRoutes", false);
            mbSortDist  = savedInstanceState.getBoolean("mbSortDist", true);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                mbIncludeRoutes = args.getBoolean("route.placemarks.found") && sharedPref.getBoolean("pref.show.route.placemarks", false);
                myLog.i("mbIncludeRoutes " + mbIncludeRoutes);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Sorting after the base view is built makes the first list order follow mbSortDist.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        sortItems();
        return result;
    }

    @Override
	public void createItemList()
    {
        Bundle args = getArguments();
        if (args != null) {
            // The array holds latitude at index 0 and longitude at index 1; it is read on each
            // rebuild, so mGeoPoint follows the arguments.
            double[] center = args.getDoubleArray("map.center");
            mGeoPoint = new GeoPoint(center[0], center[1]);
        }
        mItemList.clear();
        for (final MarkerInterface markerItem : getPoiLayer().getItemList())
        {
            // Every layer item is cast to MyMarkerInterface, so the layer must hold only items of
            // that type.
            MyMarkerInterface myMarkerInterface = (MyMarkerInterface)markerItem;

            // Markers with category "ROUTE_" pass only while the route switch is on; every other
            // marker always passes this check.
            if (!myMarkerInterface.getCategory().equals("ROUTE_"))
            {
                // The name filter is a case-sensitive substring test on the title, and an empty or
                // null filter lets every item through.
                if (TextUtils.isEmpty(mNameFilter) || myMarkerInterface.getTitle().contains(mNameFilter))
                    mItemList.add(markerItem);
            }
            else
            {
                if (mbIncludeRoutes)
                {
                    if (TextUtils.isEmpty(mNameFilter) || myMarkerInterface.getTitle().contains(mNameFilter))
                        mItemList.add(markerItem);
                }
            }
        }

        sortItems();
        // The "no items" text shows only when filtering left the list empty.
        mRootView.findViewById(R.id.tv_no_items).setVisibility(mItemList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Replaces the layer's contents with the markers read from the stream, one per line, then
     * rebuilds and redraws the list.
     */
    private void loadPoiFile(InputStream inputStream) {

        boolean bWrongPoi = false;

        // The layer is emptied first, so the duplicate check further down only finds markers added
        // earlier from the same stream.
        MapHandler.getInstance().clearPoiLayer();

        try {

            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

            String line = br.readLine();
            while (line != null) {
                myLog.I(line);
                // Each line must split into exactly eight fields, in the same order the Poi
                // constructor takes them in writeTempPlacemarkFile: title, category, description,
                // dbName, dbId, latitude, longitude, altitude. String.split drops trailing empty
                // strings, so a line ending in empty fields also fails the length check.
                String[] poi_split = line.split("#");

                if (poi_split.length != 8) {
                    myLog.I("poi has wrong format " + line);
                    bWrongPoi = true;
                    // The next line has to be read before continue, or the loop would keep
                    // handling the same line.
                    line = br.readLine();
                    continue;
                }

                try {
                    // A bad number in fields 5 to 7 throws NumberFormatException, which skips just
                    // this line and sets the warning flag.
                    Poi poi = new Poi(poi_split[0], poi_split[1], poi_split[2], poi_split[3],
                            poi_split[4], Double.parseDouble(poi_split[5]),
                            Double.parseDouble(poi_split[6]), Double.parseDouble(poi_split[7]), getContext());

                    myLog.i(poi.getName() + " getCategory " + poi.getCategory());

                    GeoPointH p = new GeoPointH(poi.getLatlong().latitude, poi.getLatlong().longitude, poi.getAltitude());
                    MarkerItemNamed itemNamed = MapHandler.getInstance().createMarkerItemNamed(getActivity(),
                            p,
                            poi.getDrawableResId(),
                            0.5f, 1.0f,
                            poi.getName(), poi.getCategory(),
                            poi.getDescription(),
                            poi_split[3], poi_split[4]);

                    // A marker is added only when no layer item has the same dbName and dbId, but
                    // "dbDummy" entries (compared ignoring case) are always added, so several of
                    // them can share an id.
                    if (!checkPoiMarker(poi) || poi.dbName.equalsIgnoreCase("dbDummy"))
                        MapHandler.getInstance().addPoi(itemNamed);
                } catch (NumberFormatException e) {
                    bWrongPoi = true;
                    myLog.I("poi has wrong format " + line);
                }

                line = br.readLine();
            }
            br.close();

            // The list is rebuilt only after the whole stream has been read, and the toast appears
            // once however many lines were rejected.
            createItemList();
            mPoiAdapter.notifyDataSetChanged();

            if (bWrongPoi)
                Toast.makeText(getContext(), getString(R.string.pois_invalid), Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            myLog.I(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                // The finally block closes the stream even when reading fails before br.close is
                // reached.
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                myLog.I(e.getMessage());
            }
        }
    }

    /**
     * mbSortDist picks the order: nearest first when true, title order when false.
     */
    private void sortItems()
    {
        if (mbSortDist)
            sortByDist();
        else
            sortByName();
    }

    private void sortByName()
    {
        // Titles are compared ignoring case, so "alps" and "Alps" sort as equal.
        Collections.sort(getItemList(), new Comparator<MarkerInterface>() {

            public int compare(MarkerInterface markerItem1, MarkerInterface markerItem2) {
                MyMarkerInterface myMarkerInterface1 = (MyMarkerInterface)markerItem1;
                MyMarkerInterface myMarkerInterface2 = (MyMarkerInterface)markerItem2;
                return myMarkerInterface1.getTitle().compareToIgnoreCase (myMarkerInterface2.getTitle());
            }
        });
    }

    /**
     * Returns true when any layer marker has both the same dbName and the same dbId as the given
     * Poi, compared with equals.
     */
    private boolean checkPoiMarker(Poi poi) {
        for (MarkerInterface markerItem : MapHandler.getInstance().getPoiLayer().getItemList())
        {
            MyMarkerInterface myMarkerInterface = (MyMarkerInterface)markerItem;
            if (myMarkerInterface.getDbName().equals(poi.dbName) && myMarkerInterface.getDbId().equals(poi.dbId))
                return true;
        }
        return false;
    }

    @Override
    public void resetPlacemarks() {
        // The callback is told first and may be null; the layer is then emptied, so the rebuilt
        // list is empty.
        if (infaDlgFragmentListPlacemarks != null)
            infaDlgFragmentListPlacemarks.resetPlacemarks();
        MapHandler.getInstance().getPoiLayer().removeAllItems();
        createItemList();
        // All three selection buttons are hidden, since no item can be selected in an empty list.
        mRootView.findViewById(R.id.but_map).setVisibility(View.INVISIBLE);
        mRootView.findViewById(R.id.but_remove).setVisibility(View.INVISIBLE);
        mRootView.findViewById(R.id.but_navto).setVisibility(View.INVISIBLE);
        getPoiAdapter().notifyDataSetChanged();
    }

    @Override
    public void sendPlacemarks() {
        ItemizedLayer poiLayer = MapHandler.getInstance().getPoiLayer();
        // Without a layer there is nothing to write, so the user gets an error toast and no
        // dialog.
        if (poiLayer == null) {
            myLog.I("PoiLayer = null");
            Toast.makeText(getContext(), getString(R.string.could_not_save_pois), Toast.LENGTH_LONG).show();
            return;
        }

        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(getString(R.string.poi_save));

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.ll_textinput, null);
        TextInputEditText tvFileName = layout.findViewById(R.id.tv);
        // The default name joins the prefix, which already ends in an underscore, with a further
        // underscore and an eight-digit year-month-day date, so it contains two underscores in a
        // row.
        String routeName = String.format("%s_%s", "placemarks3D_", new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis()));
        tvFileName.setText(routeName);

        alert.setView(layout);
        alert.setPositiveButton(getString(R.string.uc_checkmark), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is read when the check button is pressed, so edits in the dialog are
                // used; an empty name writes nothing and the dialog just closes.
                String fileName = tvFileName.getText().toString();
                if (!TextUtils.isEmpty(fileName))
                {
                    try {
                        File destFile = writeTempPlacemarkFile(fileName, poiLayer);
                        // The file is sent only after it was fully written; a write error is
                        // logged and nothing is sent.
                        sendPlacemarkFile(destFile);
                    } catch (IOException e) {
                        myLog.I(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        });

        alert.setNegativeButton(getString(R.string.uc_close), null);
        alert.create().show();
    }


    @Override
    public void createListView()
    {
    	final ListView listView = mRootView.findViewById(R.id.pois_list);

        // The adapter holds mItemList itself, so a refill of that list followed by
        // notifyDataSetChanged is enough to update the rows.
        mPoiAdapter = new ArrayAdapter<MarkerInterface>(getContext(), R.layout.poiselection_dialog_item, mItemList)
        {
            @NonNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A recycled row already carries its ViewHolder in the tag, so the child views are
                // looked up only when a new row is inflated.
                View rowView = convertView;
                // reuse views
                if (rowView == null)
                {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.poiselection_dialog_item, parent, false);
                    // configure view holder
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.tv1 = rowView.findViewById(R.id.poi_name);
                    viewHolder.tv2 = rowView.findViewById(R.id.poi_dist);
                    viewHolder.tvAltitude = rowView.findViewById(R.id.poi_alti);
                    viewHolder.tvLatlon = rowView.findViewById(R.id.poi_latlon);
                    rowView.setTag(viewHolder);
                }

                // fill data
                ViewHolder holder = (ViewHolder) rowView.getTag();
                MyMarkerInterface markerItem = (MyMarkerInterface)getItem(position);
                if (markerItem != null){
                    holder.tv1.setText(markerItem.getTitle());

                    // Every item point is cast to GeoPointH to get its altitude; a NaN altitude
                    // leaves the altitude column empty.
                    double alti = ((GeoPointH)markerItem.getPoint()).getAltitude();
                    if (!Double.isNaN(alti)) {
                        holder.tvAltitude.setText(formatAlti(alti));
                    } else {
                        holder.tvAltitude.setText("");
                    }

                    float bearing = com.nornerex.core.utils.Utils.getBearing(mGeoPoint.getLatitude(), mGeoPoint.getLongitude(), markerItem.getPoint().getLatitude(), markerItem.getPoint().getLongitude());
                    // The bearing is moved into 0 to 360, for example -90 becomes 270, before it
                    // selects a direction arrow.
                    if (bearing < 0)
                        bearing += 360;

                    // Points more than 50 metres away get the distance plus a direction arrow;
                    // nearer points show only the distance, where a direction would say little.
                    if (markerItem.getPoint().sphericalDistance(mGeoPoint) > 50)
                    {
                        String distString = String.format("%s %s", com.nornerex.core.utils.Utils.formatDist(markerItem.getPoint().sphericalDistance(mGeoPoint), mbMetric),
                                com.nornerex.core.utils.Utils.getArrowDirection(bearing, getContext()));
                        holder.tv2.setText(distString);
                    }
                    else
                    {
                        String distString = com.nornerex.core.utils.Utils.formatDist(markerItem.getPoint().sphericalDistance(mGeoPoint), mbMetric);
                        holder.tv2.setText(distString);
                    }

                    holder.tvLatlon.setText(geoPointString(markerItem.getPoint()));

                    Drawable poiColor = ContextCompat.getDrawable(getContext(), markerItem.getDrawableResId());
                    holder.tv1.setCompoundDrawablesWithIntrinsicBounds(poiColor, null, null, null);

                    CheckableLinearLayout checkableLayout = (CheckableLinearLayout)rowView;
                    // The row is checked from mSelectedIndex, so recycled rows never keep a stale
                    // check mark.
                    checkableLayout.setChecked(position == mSelectedIndex);

                }else{
                    holder.tv1.setText("unknown");
                }

                return rowView;
            }
        };
        // Assign adapter to ListView
        listView.setAdapter(mPoiAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The item is taken from mItemList by position, which matches the adapter because
                // both use the same list.
                MyMarkerInterface markerItem = (MyMarkerInterface) mItemList.get(position);
                TextView tvText = view.findViewById(R.id.poi_name);
                CheckableLinearLayout checkableLayout = (CheckableLinearLayout)view;
                boolean isCB_checked = checkableLayout.isChecked();
                myLog.i("isChecked = " + isCB_checked);
                // Clicking the already selected row deselects it, so a second click toggles the
                // selection off.
                if (position == mSelectedIndex)
                {
                    listView.clearChoices();
                    checkableLayout.setChecked(false);
                    isCB_checked = false;
                }

                if (isCB_checked)
                    mSelectedIndex = position;
                else
                    mSelectedIndex = -1;

                // A selection swaps the common buttons for the action buttons, and the navigate
                // button is shown only for non-route items.
                mLLActionButtons.setVisibility(isCB_checked ? View.VISIBLE : View.GONE);
                mLLCommonButtons.setVisibility(isCB_checked ? View.GONE : View.VISIBLE);
                mRootView.findViewById(R.id.but_navto).setVisibility(isCB_checked && !markerItem.getCategory().equals("ROUTE_") ? View.VISIBLE : View.GONE);

                myLog.i(position + " " + tvText.getText().toString());
                // Selecting a route opens its preview, if a preview image exists.
                if (markerItem.getCategory().equals("ROUTE_") && isCB_checked)
                {
                    showRoutePreview (markerItem.getTitle());
                }
                // Redrawing updates every row's check mark from the new mSelectedIndex.
                mPoiAdapter.notifyDataSetChanged();
            }
        });

        mRootView.findViewById(R.id.but_map).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With a selection the placemark goes to the caller; without one the caller is
                // just finished.
                if (mSelectedIndex != -1 && !getItemList().isEmpty())
                {
                    MyMarkerInterface markerItem = (MyMarkerInterface)getItemList().get(mSelectedIndex);
                    // Routes are passed with the KML text that getKmlString returns for their
                    // title, and other placemarks with a null KML string.
                    if (markerItem.getCategory().equals("ROUTE_")) {
                        String kmlString = getKmlString(markerItem.getTitle());
                        infaDlgFragmentListPlacemarks.selectPlacemark(markerItem.getTitle(), kmlString, new LatLong(markerItem.getPoint().getLatitude(), markerItem.getPoint().getLongitude()));
                        return;
                    }

                    infaDlgFragmentListPlacemarks.selectPlacemark(markerItem.getTitle(), null, new LatLong(markerItem.getPoint().getLatitude(), markerItem.getPoint().getLongitude()));
                    return;
                }
                infaDlgFragmentListPlacemarks.finishCaller();
            }
        });

        mRootView.findViewById(R.id.but_remove).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removes the selected item from the layer itself and not only from this list,
                // then rebuilds the list from the layer.
                getPoiLayer().removeItem(getItemList().get(mSelectedIndex));
                mSelectedIndex = -1;
                listView.clearChoices();
                createItemList();
                mRootView.findViewById(R.id.but_map).setVisibility(View.INVISIBLE);
                mRootView.findViewById(R.id.but_remove).setVisibility(View.INVISIBLE);
                mRootView.findViewById(R.id.but_navto).setVisibility(View.INVISIBLE);
                getPoiAdapter().notifyDataSetChanged();
                mRootView.findViewById(R.id.tv_no_items).setVisibility(getPoiAdapter().getCount() > 0 ? View.GONE : View.VISIBLE);
            }
        });

        mRootView.findViewById(R.id.but_navto).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The navigation target is the selected item's point, read through mSelectedIndex.
                if (!getItemList().isEmpty())
                    infaDlgFragmentListPlacemarks.setDestination(new LatLong(getItemList().get(mSelectedIndex).getPoint().getLatitude(), getItemList().get(mSelectedIndex).getPoint().getLongitude()));
                else
                    infaDlgFragmentListPlacemarks.finishCaller();
            }
        });

        final SwitchCompat cbIncludeRoutes = mRootView.findViewById(R.id.include_routes);
        cbIncludeRoutes.setChecked(mbIncludeRoutes);
        cbIncludeRoutes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The switch state is stored in the same preference that onCreate reads, so the
                // choice carries over to later openings.
                mbIncludeRoutes = cbIncludeRoutes.isChecked();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("pref.show.route.placemarks", mbIncludeRoutes);
                editor.apply();

                // The selection is cleared before the rebuild, because item positions change when
                // routes are added or removed.
                mSelectedIndex = -1;
                listView.clearChoices();
                mLLActionButtons.setVisibility(View.GONE);
                mLLCommonButtons.setVisibility(View.VISIBLE);

                createItemList();
                sortItems();
                getPoiAdapter().notifyDataSetChanged();
            }
        });

        final SwitchCompat cbpoilist = mRootView.findViewById(R.id.pois_sortdistance);
        cbpoilist.setChecked(mbSortDist);
        cbpoilist.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the order changes here, but positions still move, so the selection is
                // cleared before sorting.
                mbSortDist = cbpoilist.isChecked();
                mSelectedIndex = -1;
                listView.clearChoices();
                mLLActionButtons.setVisibility(View.GONE);
                mLLCommonButtons.setVisibility(View.VISIBLE);

                sortItems();
                getPoiAdapter().notifyDataSetChanged();
            }
        });

        // The search field starts hidden and is shown by the search button.
        final Poi_History_AutoCompleteTextView inputSearch = mRootView.findViewById(R.id.inputsearch);
        inputSearch.setVisibility(View.GONE);
        inputSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
            {
                // When user changed the Text
                mNameFilter = cs.toString();
                mSelectedIndex = -1;
                listView.clearChoices();
                mLLActionButtons.setVisibility(View.GONE);
                mLLCommonButtons.setVisibility(View.VISIBLE);
                createItemList();
                getPoiAdapter().notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            }

            @Override
            public void afterTextChanged(Editable arg0)
            {
            }
        });

        inputSearch.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // The search text is saved to the history when the field loses focus.
                if (!hasFocus)
                    inputSearch.saveSearch(getContext());
            }
        });

        ImageButton ibSearch = mRootView.findViewById(R.id.but_search);
        ibSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hiding the field also removes the filter; typing "clear" in any letter case
                // before hiding empties the search history as well.
                if (inputSearch.getVisibility() == View.VISIBLE)
                {
                    inputSearch.setVisibility(View.GONE);
                    if (inputSearch.getText().toString().equalsIgnoreCase("clear"))
                    {
                        inputSearch.clearSearch_history(getContext());
                        // Setting the text to "" fires onTextChanged, which already rebuilds the
                        // list with an empty filter before the lines below run again.
                        inputSearch.setText("");
                    }
                    mNameFilter = "";
                    mSelectedIndex = -1;
                    listView.clearChoices();
                    mLLActionButtons.setVisibility(View.GONE);
                    mLLCommonButtons.setVisibility(View.VISIBLE);
                    createItemList();
                    getPoiAdapter().notifyDataSetChanged();
                }
                else
                {
                    inputSearch.setVisibility(View.VISIBLE);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                myLog.i(String.valueOf(i));
                // A long press removes that row's item from the layer at once, with no
                // confirmation.
                getPoiLayer().removeItem(getItemList().get(i));
                mSelectedIndex = -1;
                listView.clearChoices();
                mLLActionButtons.setVisibility(View.GONE);
                mLLCommonButtons.setVisibility(View.VISIBLE);
                createItemList();
                getPoiAdapter().notifyDataSetChanged();

                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

    }

    private File writeTempPlacemarkFile(String fileName, ItemizedLayer poiLayer) throws IOException {
        // The file goes into the app's cache directory with ".txt" added to the chosen name, and
        // an existing file of that name is overwritten.
        File tempFile = new File(getContext().getCacheDir(), fileName + ".txt");
        FileWriter fw = new FileWriter(tempFile);

        try {
            // Every layer item is written, not just the filtered list, and each point must be a
            // GeoPointH for the altitude cast.
            for (MarkerInterface markerItem : poiLayer.getItemList())
            {
                MyMarkerInterface myMarkerInterface = (MyMarkerInterface)markerItem;
                Poi poi = new Poi(myMarkerInterface.getTitle(),
                        myMarkerInterface.getCategory(),
                        myMarkerInterface.getDescription(),
                        myMarkerInterface.getDbName(),
                        myMarkerInterface.getDbId(),
                        myMarkerInterface.getPoint().getLatitude(),
                        myMarkerInterface.getPoint().getLongitude(),
                        ((GeoPointH)myMarkerInterface.getPoint()).getAltitude(),
                        getContext());

                // Route markers are left out, so only plain placemarks are exported, one record
                // per line.
                if (!poi.getCategory().equals("ROUTE_"))
                    fw.append(poi.createRecord()).append(System.lineSeparator());
            }
            fw.flush();
        } finally {
            // Closing in finally keeps the file handle from leaking when a write fails.
            fw.close();
        }
        return tempFile;
    }

    @Override
    protected void showRoutePreview(String routeName)
    {
        // The preview image name is the route name in lower case with every ".gpx" and ".kml"
        // removed and ".jpg" added, for example "Alps.GPX" becomes "alps.jpg".
        String previewJpg = String.format("%s%s", routeName.toLowerCase().replace(".gpx", "").replace(".kml", ""), ".jpg");
        // Previews are looked up in the "routes" folder of the app's files directory; when none is
        // found the call is only logged.
        String routesPath = getContext().getFilesDir().getPath() + File.separator + "routes";
        File routeFile = new File(routesPath, previewJpg);
        if (routeFile.exists())
        {
            BopfRoutePreview bopfRoutePreview = new BopfRoutePreview();
            Bundle args = new Bundle();
            args.putString("arg.route.name", routeName);
            bopfRoutePreview.setArguments(args);
            bopfRoutePreview.setInfaRoutePreview(new BopfRoutePreview.InfaRoutePreview() {
                @Override
                public void selected(String name, String kmlString) {
                    // The callback reads mSelectedIndex when the user picks the route, so it uses
                    // the item that is selected at that moment.
                    MyMarkerInterface markerItem = (MyMarkerInterface)getItemList().get(mSelectedIndex);
                    infaDlgFragmentListPlacemarks.selectPlacemark(name, kmlString, new LatLong(markerItem.getPoint().getLatitude(), markerItem.getPoint().getLongitude()));
                }
            });
            bopfRoutePreview.show(getChildFragmentManager(), BopfRoutePreview.class.getSimpleName());
        } else {
            myLog.I(routeFile.getPath() + " not found");
        }
    }

    private void sortByDist()
    {
        // Sorts nearest first; mGeoPoint must be set before this runs.
        Collections.sort(getItemList(), new Comparator<MarkerInterface>() {

            public int compare(MarkerInterface markerItem1, MarkerInterface markerItem2) {
                // ascending order
                Double markerDist1 = markerItem1.getPoint().sphericalDistance(mGeoPoint);
                Double markerDist2 = markerItem2.getPoint().sphericalDistance(mGeoPoint);
                return markerDist1.compareTo (markerDist2);
            }
        });
    }

    /**
     * Registered as a field initializer, so registration happens when the fragment is constructed,
     * before it is started, which the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> mImportExternalPoisResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled picker or a result without a URI is only logged, and the layer
                    // is left as it was.
                    Intent data = result.getData();
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            myLog.i("Uri: " + uri.toString());
                            myLog.i("Uri: " + Uri.decode(uri.toString()));
                            try {
                                // Importing replaces every marker in the layer, because
                                // loadPoiFile clears it first.
                                loadExternalPois(getActivity().getContentResolver(), uri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            myLog.I("data.getData() = null");
                        }
                    } else {
                        myLog.I("result.getData() = null");
                    }
                }
            });

    @Override
    public void launchFileProvider() {
        // Lets the user pick any openable document of any MIME type; the result arrives in
        // mImportExternalPoisResultLauncher.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        mImportExternalPoisResultLauncher.launch(intent);
    }

    private void loadExternalPois(ContentResolver cr, Uri inputUri) throws FileNotFoundException {

        // openInputStream throws FileNotFoundException when the URI cannot be opened, and the
        // result callback catches it.
        loadPoiFile(cr.openInputStream(inputUri));
    }
}
