/*
 * Shows a list of placemarks parsed from "#"-separated strings and lets the user filter, sort,
 * select, show on map, navigate to, delete, export and import them. The raw strings in
 * mPlaceMarkStrings are the source: createItemList rebuilds mItemList from them, applying the name
 * filter and the route switch, computing distance and bearing from mMapPos, then sorting. The
 * adapter wraps mItemList, so each rebuild is followed by notifyDataSetChanged. mSelectedIndex
 * indexes into mItemList, and each action that rebuilds or reorders the list resets it to -1 and
 * swaps the action buttons back to the common ones. Changes are reported to the host through
 * infaDlgFragmentListPlacemarks whenever it is set.
 */
package com.nornerex.map2d;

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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.nornerex.core.MyLog;
import com.nornerex.core.data.PlaceMark;
import com.nornerex.core.ui.FragmentListPlacemarks;
import com.nornerex.core.utils.Utils;
import com.nornerex.core.views.BopfRoutePreview;
import com.nornerex.core.views.CheckableLinearLayout;
import com.nornerex.core.views.Poi_History_AutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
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
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

public class FragmentListPlacemarks2D extends FragmentListPlacemarks {
    MyLog myLog = new MyLog(false);
    /**
     * Logged in place of a host call whenever infaDlgFragmentListPlacemarks is null.
     */
    private static final String ERRMSG01 = "infaDlgFragmentListPlacemarks = null";

    /**
     * Origin for the distance and bearing of every item. It is saved in state so that distances
     * stay the same after recreation.
     */
    LatLong mMapPos;
    /**
     * Each entry must split into 8 "#" fields to be shown. deleteItem edits this list, and an
     * import replaces it.
     */
    ArrayList <String> mPlaceMarkStrings;

    /**
     * The adapter is built over this same instance, so it is cleared and refilled in place rather
     * than reassigned.
     */
    private final List<PlaceMark> mItemList = new ArrayList<>();
    /**
     * Assigned in createListView. Every handler that refreshes the list goes through it.
     */
    private ArrayAdapter<PlaceMark> mPoiAdapter;

    private List<PlaceMark> getItemList(){
        return mItemList;
    }

    private ArrayAdapter<PlaceMark> getPoiAdapter(){
        return mPoiAdapter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads these keys back before it looks at the arguments.
        outState.putStringArrayList("placemark.strings", mPlaceMarkStrings);
        outState.putDoubleArray("map.center", new double[]{mMapPos.latitude, mMapPos.longitude});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence, and the arguments are read only on first creation. When
        // the flag is absent, sorting by distance defaults to on.
        if (savedInstanceState != null) {
            double[] a = savedInstanceState.getDoubleArray("map.center");
            mMapPos = new LatLong(a[0], a[1]);

            mbIncludeRoutes = savedInstanceState.getBoolean("mbIncludeRoutes", false);
            mbSortDist = savedInstanceState.getBoolean("mbSortDist", true);

            mPlaceMarkStrings = savedInstanceState.getStringArrayList("placemark.strings");
        } else {
            Bundle args = getArguments();
            if (args != null) {
                double[] a = args.getDoubleArray("map.center");
                mMapPos = new LatLong(a[0], a[1]);

                mPlaceMarkStrings = args.getStringArrayList("placemark.strings");

                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Routes are included only if the caller found route placemarks and the stored
                // preference is on. For example, found = true with pref = false gives false.
                mbIncludeRoutes = args.getBoolean("route.placemarks.found");
                mbIncludeRoutes = mbIncludeRoutes && mPref.getBoolean("pref.show.route.placemarks", false);
            }
        }

        myLog.i("placemarkStrings.size() " + mPlaceMarkStrings.size());
        myLog.i("mbIncludeRoutes " + mbIncludeRoutes);
    }

    @Override
    public void createItemList() {
        myLog.i("");
        // Cleared in place because the adapter holds this list.
        mItemList.clear();
        boolean bRouteFound = false;
        for(String pl: mPlaceMarkStrings){
            // Each string must split on "#" into exactly 8 fields, and fields 5 to 7 must parse as
            // doubles, e.g. "a#b#c#d#e#1.0#2.0#3.0". String.split drops trailing empty fields, so
            // a string ending in "#" yields fewer than 8 and is skipped. A string with a
            // non-numeric field 5 to 7 is logged and skipped.
            String [] parts = pl.split("#");
            if (parts.length == 8) {
                // This runs before the name filter and the route switch, so the include-routes
                // switch stays visible even when every route is filtered out or hidden.
                if (parts[1].equals("ROUTE_")) {
                    bRouteFound = true;
                }

                // Case-sensitive substring match on field 0. TextUtils.isEmpty treats a null
                // filter as empty, which keeps every entry.
                if (!TextUtils.isEmpty(mNameFilter) &&
                        !parts[0].contains(mNameFilter)) {
                    myLog.i("non matching poi name: " + pl);
                    continue;
                }

                PlaceMark pm;
                try {
                    pm = new PlaceMark(parts[0], parts[1], parts[2], parts[3],parts[4],Double.parseDouble(parts[5]), Double.parseDouble(parts[6]), Double.parseDouble(parts[7]), getContext());
                } catch (NumberFormatException e) {
                    myLog.I("invalid placemark string " + pl);
                    continue;
                }
                // Distance must be set before sortItems, because sortByDist compares getDistM
                // values.
                pm.setDistM(mMapPos);
                pm.setBearing(mMapPos, getContext());

                // Entries in category "ROUTE_" are kept only when routes are included. All other
                // entries are always kept.
                if(mbIncludeRoutes) {
                    mItemList.add(pm);
                } else {
                    if(!pm.getCategory().equals("ROUTE_")){
                        mItemList.add(pm);
                    }
                }
            } else {
                myLog.I("invalid placemark string " + pl);
            }
        }
        myLog.i("mItemList " + mItemList.size());
        // Hides the route switch entirely when no string has category "ROUTE_".
        mRootView.findViewById(R.id.include_routes).setVisibility(bRouteFound? View.VISIBLE: View.GONE);
        // Sorting happens after the list is complete, so the filter and the route switch never see
        // a partial order.
        sortItems();

        // The empty-state text appears when parsing, filtering or route exclusion leaves nothing.
        mRootView.findViewById(R.id.tv_no_items).setVisibility(mItemList.size() > 0? View.GONE: View.VISIBLE);
    }

    @Override
    public void createListView() {
        final ListView listView = mRootView.findViewById(R.id.pois_list);
        // Adapter over mItemList. It uses the same item layout that is inflated below.
        mPoiAdapter = new ArrayAdapter<PlaceMark>(getContext(),
                R.layout.poiselection_dialog_item, mItemList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only fresh rows are inflated. A recycled row already carries its ViewHolder in
                // its tag, so the findViewById lookups are skipped.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(
                            R.layout.poiselection_dialog_item, parent, false);
                    ViewHolder v = new ViewHolder();
                    v.tv1 = convertView.findViewById(R.id.poi_name);
                    v.tv2 = convertView.findViewById(R.id.poi_dist);
                    v.tvAltitude = convertView.findViewById(R.id.poi_alti);
                    v.tvLatlon = convertView.findViewById(R.id.poi_latlon);
                    convertView.setTag(v);
                }
                ViewHolder holder = (ViewHolder) convertView.getTag();
                PlaceMark si = this.getItem(position);
                if(si != null) {
                    holder.tv1.setText(si.getName());
                    double altitude = si.getAltitude();
                    // A NaN altitude shows as blank text rather than a formatted number.
                    if (!Double.isNaN(altitude)){
                        holder.tvAltitude.setText(formatAlti(altitude));
                    } else {
                        holder.tvAltitude.setText("");
                    }
                    // The bearing is appended only above 50 in getDistM units. For example, 120
                    // shows the distance plus the bearing, while 30 shows the distance alone.
                    if(si.getDistM() > 50) {
                        String s = String.format("%s %s", Utils.formatDist(si.getDistM(), mbMetric), si.getBearingFormatted());
                        holder.tv2.setText(s);
                    } else {
                        holder.tv2.setText(Utils.formatDist(si.getDistM(), mbMetric));
                    }
                    // Locale.ENGLISH keeps a dot as the decimal separator on every device. For
                    // example, 48.13719 prints as "lat=48.1372".
                    String s = String.format(Locale.ENGLISH,"lat=%.4f lon=%.4f", si.getLatlong().getLatitude(), si.getLatlong().getLongitude());
                    holder.tvLatlon.setText(s);
                    Drawable top = ContextCompat.getDrawable(getContext(), si.getDrawableResId());
                    holder.tv1.setCompoundDrawablesWithIntrinsicBounds(top, null, null, null);

                    CheckableLinearLayout c = (CheckableLinearLayout) convertView;
                    // The check state is set on every bind from mSelectedIndex, so a recycled row
                    // never keeps the check of the row it last showed.
                    c.setChecked(position == mSelectedIndex ? true : false);
                } else {
                    holder.tv1.setText("unknown");
                }
                return convertView;
            }
        };
        listView.setAdapter(mPoiAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In single-choice mode, ListView has already checked the tapped row before this
                // runs. Tapping the selected row again therefore unchecks it explicitly, which
                // toggles the selection off.
                PlaceMark pm = mItemList.get(position);
                TextView v = view.findViewById(R.id.poi_name);
                CheckableLinearLayout cbl = (CheckableLinearLayout) view;
                boolean isChecked = cbl.isChecked();
                myLog.i("isChecked = " + isChecked);
                if (position == mSelectedIndex) {
                    listView.clearChoices();
                    cbl.setChecked(false);
                    isChecked = false;
                }

                if (isChecked) {
                    mSelectedIndex = position;
                } else {
                    mSelectedIndex = -1;
                }

                // Action buttons replace the common buttons while a row is selected. Navigate-to
                // is hidden for routes.
                mLLActionButtons.setVisibility(isChecked? View.VISIBLE: View.GONE);
                mLLCommonButtons.setVisibility(isChecked? View.GONE: View.VISIBLE);
                mRootView.findViewById(R.id.but_navto).setVisibility(isChecked && !pm.getCategory().equals("ROUTE_")? View.VISIBLE: View.GONE);

                myLog.i(position + " " + v .getText().toString());
                // The route preview opens only when a route row becomes selected, not when it is
                // deselected.
                if(pm.getCategory().equals("ROUTE_") && isChecked){
                    showRoutePreview(pm.getName());
                }

                // Rebinds every row, so a row that was checked before loses its mark through
                // getView.
                mPoiAdapter.notifyDataSetChanged();
            }
        });

        mRootView.findViewById(R.id.but_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a selection, the host gets the name and position, plus a KML string for
                // routes and null otherwise. With no selection, the host is asked to finish
                // instead.
                if(mSelectedIndex != -1 && !getItemList().isEmpty()) {
                    PlaceMark pm = getItemList().get(mSelectedIndex);
                    String kmlString = null;
                    if(pm.getCategory().equals("ROUTE_")){
                        kmlString = getKmlString(pm.getName());
                    }
                    if (infaDlgFragmentListPlacemarks != null) {
                        infaDlgFragmentListPlacemarks.selectPlacemark(pm.getName(), kmlString, pm.getLatlong());
                    } else {
                        myLog.I(ERRMSG01);
                    }
                } else {
                    if (infaDlgFragmentListPlacemarks != null) {
                        infaDlgFragmentListPlacemarks.finishCaller();
                    } else {
                        myLog.I(ERRMSG01);
                    }
                }
            }
        });
        mRootView.findViewById(R.id.but_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reads getItemList().get(mSelectedIndex), and the button is visible only
                // while a row is selected. The item is read before deleteItem rebuilds mItemList
                // and shifts the indices.
                if (infaDlgFragmentListPlacemarks != null) {
                    infaDlgFragmentListPlacemarks.removePlacemark(getItemList().get(mSelectedIndex));
                } else {
                    myLog.I(ERRMSG01);
                }
                deleteItem(getItemList().get(mSelectedIndex).getName());
                mSelectedIndex = -1;
                listView.clearChoices();
                mLLActionButtons.setVisibility(View.GONE);
                mLLCommonButtons.setVisibility(View.VISIBLE);
                getPoiAdapter().notifyDataSetChanged();

                // Uses the adapter count after deleteItem has rebuilt mItemList.
                mRootView.findViewById(R.id.tv_no_items).setVisibility(getPoiAdapter().getCount() > 0? View.GONE: View.VISIBLE);
            }
        });
        mRootView.findViewById(R.id.but_navto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is visible only for a selected non-route row, so mSelectedIndex
                // points at the item to navigate to.
                if(!getItemList().isEmpty()) {
                    if (infaDlgFragmentListPlacemarks != null) {
                        infaDlgFragmentListPlacemarks.setDestination(getItemList().get(mSelectedIndex).getLatlong());
                    } else {
                        myLog.I(ERRMSG01);
                    }
                } else {
                    if (infaDlgFragmentListPlacemarks != null) {
                        infaDlgFragmentListPlacemarks.finishCaller();
                    } else {
                        myLog.I(ERRMSG01);
                    }
                }
            }
        });
        SwitchCompat cbIncludeRoutes = mRootView.findViewById(R.id.include_routes);
        cbIncludeRoutes.setChecked(mbIncludeRoutes);
        cbIncludeRoutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persisting the choice means the next first-time onCreate starts from it (see the
                // preference check there).
                mbIncludeRoutes = cbIncludeRoutes.isChecked();
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                mPref.edit()
                        .putBoolean("pref.show.route.placemarks", mbIncludeRoutes)
                        .apply();

                // The selection is cleared before the rebuild, because including or excluding
                // routes changes which item sits at each index.
                mSelectedIndex = -1;
                listView.clearChoices();
                mLLActionButtons.setVisibility(View.GONE);
                mLLCommonButtons.setVisibility(View.VISIBLE);

                createItemList();
                getPoiAdapter().notifyDataSetChanged();
            }
        });

        final SwitchCompat cbpoilist = mRootView
                .findViewById(R.id.pois_sortdistance);
        cbpoilist.setChecked(mbSortDist);
        cbpoilist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the order changes, so the list is re-sorted without reparsing. This choice
                // is not written to preferences.
                mbSortDist = cbpoilist.isChecked();
                listView.clearChoices();
                mSelectedIndex = -1;
                mLLActionButtons.setVisibility(View.GONE);
                mLLCommonButtons.setVisibility(View.VISIBLE);
                sortItems();
                getPoiAdapter().notifyDataSetChanged();
            }
        });

        final Poi_History_AutoCompleteTextView inputSearch = mRootView
                .findViewById(R.id.inputsearch);
        // Hidden until the search button reveals it.
        inputSearch.setVisibility(View.GONE);
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // Each keystroke rebuilds the list with the new filter and drops the selection,
                // because indices change.
                mNameFilter = cs.toString();
                mSelectedIndex = -1;
                listView.clearChoices();
                mLLActionButtons.setVisibility(View.GONE);
                mLLCommonButtons.setVisibility(View.VISIBLE);
                createItemList();
                getPoiAdapter().notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        inputSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // History is saved when the field loses focus, not on every keystroke.
                if (!hasFocus) {
                    inputSearch.saveSearch(getContext());
                }
            }

        });
        ImageButton mSearch = mRootView.findViewById(R.id.but_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button toggles the field. Hiding it clears the filter and rebuilds
                // the full list.
                if (inputSearch.getVisibility() == View.VISIBLE) {
                    inputSearch.setVisibility(View.GONE);
                    // Typing "clear" in any case and then hiding the field wipes the search
                    // history. setText("") also fires onTextChanged, which rebuilds once with an
                    // empty filter before the rebuild below.
                    if (inputSearch.getText().toString()
                            .equalsIgnoreCase("clear")) {
                        inputSearch.clearSearch_history(getContext());
                        inputSearch.setText("");
                    }
                    mNameFilter = "";
                    mSelectedIndex = -1;
                    listView.clearChoices();
                    mLLActionButtons.setVisibility(View.GONE);
                    mLLCommonButtons.setVisibility(View.VISIBLE);
                    createItemList();
                    getPoiAdapter().notifyDataSetChanged();
                } else {
                    inputSearch.setVisibility(View.VISIBLE);
                }
            }
        });

        // A long press deletes at once, with no confirmation. The placemark is read before
        // deleteItem rebuilds the list.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                myLog.i(String.valueOf(position));
                PlaceMark pm = getItemList().get(position);
                deleteItem(pm.getName());
                if (infaDlgFragmentListPlacemarks != null){
                    infaDlgFragmentListPlacemarks.removePlacemark(pm);
                }

                mSelectedIndex = -1;
                listView.clearChoices();
                mLLActionButtons.setVisibility(View.GONE);
                mLLCommonButtons.setVisibility(View.VISIBLE);
                getPoiAdapter().notifyDataSetChanged();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

    }

    private void sortItems(){
        if(mbSortDist) {
            sortByDist();
        } else {
            sortByName();
        }
    }

    private void sortByDist(){
        myLog.i("");
        // Ascending, nearest first. Collections.sort is stable, so equal distances keep their
        // parse order.
        Collections.sort(mItemList, new Comparator<PlaceMark>() {
            public int compare(PlaceMark p1, PlaceMark p2) {
                if (p1.getDistM() > p2.getDistM()) {
                    return 1;
                } else if (p1.getDistM() == p2.getDistM()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
    }

    private void sortByName() {
        // Case-insensitive, so "alpha" sorts before "Beta".
        Collections.sort(mItemList, new Comparator<PlaceMark>() {
            public int compare(PlaceMark p1, PlaceMark p2) {
                return p1.getName().compareToIgnoreCase(p2.getName());
            }
        });
    }

    private void deleteItem(String poiName) {
        // The list is copied, then the original is refilled in place. Strings without 8 fields or
        // with bad numbers are dropped from mPlaceMarkStrings here, whereas createItemList only
        // skips them.
        ArrayList <String> tmp = new ArrayList(mPlaceMarkStrings);
        mPlaceMarkStrings.clear();
        String nameToDelete = poiName;
        for(String s: tmp){
            String[] a = s.split("#");
            if(a.length == 8) {
                PlaceMark pm;
                try {
                    pm = new PlaceMark(a[0], a[1], a[2], a[3], a[4],Double.parseDouble(a[5]), Double.parseDouble(a[6]), Double.parseDouble(a[7]), getContext());
                } catch (NumberFormatException e) {
                    continue;
                }
                // Matching is on PlaceMark.getName, which field 0 feeds through the constructor.
                if(pm.getName().equals(nameToDelete)) {
                    // only the first placemark with this name is removed
                    nameToDelete = "";
                } else {
                    mPlaceMarkStrings.add(s);
                }
            }
        }
        // Rebuilds mItemList so it again mirrors the reduced strings.
        createItemList();
    }

    @Override
    public void resetPlacemarks(){
        // The host is told to reset first. The local strings are then cleared and the list
        // rebuilt, which shows the empty-state text.
        if (infaDlgFragmentListPlacemarks != null){
            infaDlgFragmentListPlacemarks.resetPlacemarks();
        } else {
            myLog.I(ERRMSG01);
        }
        mPlaceMarkStrings.clear();
        createItemList();
        // The selection is cleared after the rebuild, and the adapter is notified last so it sees
        // the empty list.
        mSelectedIndex = -1;
        mLLActionButtons.setVisibility(View.GONE);
        mLLCommonButtons.setVisibility(View.VISIBLE);
        getPoiAdapter().notifyDataSetChanged();
    }

    @Override
    public void sendPlacemarks(){
        // Dialog for naming the exported file. The default name is "placemarks_" followed by the
        // current day as yyyyMMdd.
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(getString(R.string.poi_save));

        View dialogView = getLayoutInflater()
                .inflate(R.layout.ll_textinput, null);
        final TextInputEditText tvFileName = dialogView
                .findViewById(R.id.tv);
        String defaultName = String.format("%s_%s", "placemarks", new SimpleDateFormat("yyyyMMdd")
                .format(System.currentTimeMillis()));
        tvFileName.setText(defaultName);
        alert.setView(dialogView);
        alert.setPositiveButton(getString(R.string.uc_checkmark),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        String fileName = tvFileName.getText().toString();
                        // An empty name does nothing. Write or send failures are only logged, and
                        // the dialog closes anyway.
                        if (!TextUtils.isEmpty(fileName)) {
                            try {
                                File tempPlacemarkFile = writeTempPlacemarkFile(fileName);
                                sendPlacemarkFile(tempPlacemarkFile);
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

    private File writeTempPlacemarkFile(String fileName) throws IOException {
        // Written to the app cache dir as the given name plus ".txt". FileWriter replaces any
        // existing file of that name.
        File tempPlacemarkFile = new File(getContext().getCacheDir(), fileName + ".txt");
        try (FileWriter fw = new FileWriter(tempPlacemarkFile)) {
            for(String s: mPlaceMarkStrings){
                // Any string containing "ROUTE_" anywhere is skipped, not only those whose
                // category field is "ROUTE_". Each kept string is written on its own line.
                if(!s.contains("ROUTE_")){
                    fw.append(s).append(System.lineSeparator());
                }
            }
            fw.flush();
        }

        return tempPlacemarkFile;
    }

    /**
     * Registered at field initialisation, because the Activity Result API requires registration
     * before the fragment is started.
     */
    ActivityResultLauncher<Intent> mImportExternalPoisResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A null intent or URI means the picker returned nothing to import; only a log
                    // line follows.
                    Intent intent = result.getData();
                    if (intent != null) {
                        Uri uri = intent.getData();
                        if (uri != null) {
                            myLog.i("Uri: " + Uri.decode(uri.toString()));
                            try {
                                InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                                // The imported strings replace the current list entirely. An
                                // empty file leaves the list as it is and only the toast appears.
                                ArrayList<String> imported = readExternalPlacemarks(inputStream);
                                if (!imported.isEmpty()) {
                                    mPlaceMarkStrings = imported;
                                    myLog.i("placemarkStrings " + mPlaceMarkStrings.size());
                                    createItemList();
                                    getPoiAdapter().notifyDataSetChanged();
                                    if (infaDlgFragmentListPlacemarks != null){
                                        // Hands the imported strings to the host once the local
                                        // list has been rebuilt from them.
                                        infaDlgFragmentListPlacemarks.restore_Placemarks(mPlaceMarkStrings);
                                    } else {
                                        myLog.I(ERRMSG01);
                                    }
                                } else {
                                    Toast.makeText(getContext(),
                                            getString(R.string.no_existing_placemarks),
                                            Toast.LENGTH_LONG).show();
                                    myLog.I(getString(R.string.no_existing_placemarks));
                                }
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
        myLog.i("");
        // Lets the user pick any openable document of any MIME type.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Requests that the granted read permission on the chosen URI can be persisted.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        mImportExternalPoisResultLauncher.launch(intent);
    }

    private ArrayList<String> readExternalPlacemarks(InputStream inputStream) {
        return readPlacemarks((FileInputStream) inputStream);
    }

    private ArrayList<String> readPlacemarks(FileInputStream fis){
        ArrayList<String> res = new ArrayList<>();
        // Try-with-resources closes the reader and the stream. The platform default charset
        // decodes the bytes.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Only truly empty lines are skipped. Malformed lines are kept here and filtered
                // later by createItemList.
                if(!line.isEmpty()){
                    res.add(line);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    @Override
    protected void showRoutePreview(String fName) {
        // Builds the preview image name by lowercasing and removing ".gpx" and ".kml". For
        // example, "Tour.GPX" becomes "tour.gpx", then "tour", then "tour.jpg".
        String jpgFName = String.format("%s%s", fName.toLowerCase().replace(".gpx", "").replace(".kml", ""), ".jpg");
        String path = getContext().getFilesDir().getPath() + File.separator + "routes";
        File jpgFile = new File(path, jpgFName);
        // The preview dialog opens only when that image exists under filesDir/routes.
        if (jpgFile.exists()) {
            BopfRoutePreview routePreview = new BopfRoutePreview();
            Bundle b = new Bundle();
            b.putString("arg.route.name", fName);
            routePreview.setArguments(b);
            routePreview.setInfaRoutePreview(new BopfRoutePreview.InfaRoutePreview(){
                @Override
                public void selected(String routeName, String kmlString){
                    // When the user confirms the preview, the host gets the route name and KML
                    // together with the position of the row selected at that moment.
                    final PlaceMark pl = getItemList().get(mSelectedIndex);
                    infaDlgFragmentListPlacemarks.selectPlacemark(routeName, kmlString, new LatLong(pl.getLatlong().getLatitude(),pl.getLatlong().getLongitude()));
                }
            });
            routePreview.show(getChildFragmentManager(), BopfRoutePreview.class.getSimpleName());
        } else {
            myLog.I(jpgFile.getPath() + " not found");
        }
    }
}
