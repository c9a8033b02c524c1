/*
 * Presents a full-screen dialog listing the country maps whose ".map" file is not yet in the app's
 * "almimaps_smalltiles" directory, each row showing a translated name and a flag icon. Candidate
 * names come from Const.COUNTRY_MAPS, and the translated name, flag drawable and size are found by
 * building resource names from each country string. Tapping a row checks it and shows the download
 * button, and tapping the checked row again clears it and hides the button. Pressing the button
 * reports the chosen country's raw name, translated name and summed size to the callback given
 * through setCallBacks, then closes the dialog; tapping the title only closes it.
 */
package com.nornerex.core.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.nornerex.core.Const;
import com.nornerex.core.MyLog;
import com.nornerex.core.R;

import java.io.File;
import java.util.ArrayList;

/**
 * shows a list of countries
 */

public class DlgFragmentListCountries extends DialogFragment  {

    /**
     * Receiver of the chosen country; while it is null, the download button only closes the
     * dialog.
     */
    private InfaDlgFragmentListCountries infaDlgFragmentListCountries;
    /**
     * Rows backing the adapter, rebuilt by createCountryItems whenever the adapter is created, so
     * a list position indexes straight into this array.
     */
    private CountryItem[] countryItems;
    private final MyLog myLog = new MyLog(false);

    public DlgFragmentListCountries() {
    }

    /**
     * Position of the checked row, or -1 when none is checked; the download button uses it to pick
     * the country.
     */
    private int mLastSelectionPos = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No frame plus a full-screen light Material theme without action bar makes the dialog
        // cover the whole screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key "mLastSelectionPos".
        outState.putInt("mLastSelectionPos", mLastSelectionPos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.list_countries, container, false);

        final Button but_download = view.findViewById(R.id.but_download);
        but_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a callback or a checked row nothing is reported, yet the dialog still
                // closes below.
                if(infaDlgFragmentListCountries != null){
                    if(mLastSelectionPos >=0) {
                        // Valid because countryItems was filled in the same order as the adapter's
                        // rows.
                        String countryName = countryItems[mLastSelectionPos].name;
                        // The size is the sum of the two integer resources found by getSize; for
                        // example values 120 and 80 report 200, and a missing resource adds 0.
                        infaDlgFragmentListCountries.selectCountry(countryName, getTranslatedCountryName(countryName), getSize(countryName));
                    }
                }
                dismiss();
            }
        });

        TextView title = view.findViewById(R.id.countries_title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // -----------------------------------
        final ListView listView = view.findViewById(R.id.list_countries);
        // Scrolls to the stored row only when a real index is held; -1 means no selection.
        if(mLastSelectionPos >= 0)
            listView.setSelection(mLastSelectionPos);

        // use a custom default adapter to get icons in the listview
        ListAdapter listAdapter = createAdapter();

        // Set the ArrayAdapter as the ListView's adapter.
        listView.setAdapter(listAdapter);
        // Single-choice mode makes the ListView track a checked position, which the click handler
        // compares against the stored index.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener( new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                // The ListView has already checked the tapped row when this runs, so a match means
                // the checked row was tapped again: tapping row 3 from -1 stores 3 and shows the
                // button, and tapping row 3 again unchecks it, hides the button and resets to -1.
                if(mLastSelectionPos == listView.getCheckedItemPosition()) {
                    listView.setItemChecked(mLastSelectionPos, false); // toggle same entry
                    but_download.setVisibility(View.GONE);
                    mLastSelectionPos = -1;
                } else {
                    mLastSelectionPos = position;
                    but_download.setVisibility(View.VISIBLE);
                }
            }
        });

        return view;
    }


    /**
     * Immutable row: the raw map name used for file and resource lookups, the text shown, and the
     * flag drawable id.
     */
    public static class CountryItem {
        public final String name, name_translated;
        public final int iconId;

        public CountryItem(String name, String name_translated, int iconId) {
            this.name = name;
            this.name_translated = name_translated;
            this.iconId = iconId;
        }
    }

    /**
     * Rebuilds countryItems first so the adapter wraps the current set of missing maps.
     */
    private ListAdapter createAdapter() {

        // Initialize/get map info
        createCountryItems();

        // The single-choice layout gives each row a checkable text view with id text1, which
        // getView then decorates.
        ListAdapter listAdapter = new ArrayAdapter<CountryItem>(getContext(), android.R.layout.select_dialog_singlechoice, android.R.id.text1, countryItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                myLog.i(position+ " " + countryItems[position].name);

                View view = super.getView(position, convertView, parent);

                //  put the image on the text view
                TextView textView = view.findViewById(android.R.id.text1);
                // Replaces the adapter's default toString text with the translated name.
                textView.setText(countryItems[position].name_translated);

                textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), countryItems[position].iconId),null,null,null);

                // Converts 5dp to whole pixels with rounding; at density 2.625 this is 5 * 2.625 +
                // 0.5 = 13.625, giving 13 px.
                int dP5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dP5);

                return view;
            }
        };

        return listAdapter;
    }

    /**
     * Keeps only countries whose "<name>.map" file is absent from the map directory, preserving
     * the order of Const.COUNTRY_MAPS.
     */
    private void createCountryItems() {
        ArrayList<String> relevantCountries = new ArrayList<>();
        // only show maps for not downloaded countries
        File mapdir = new File(getContext().getFilesDir(), "almimaps_smalltiles");
        myLog.i(mapdir.getPath());
        for (String country : Const.COUNTRY_MAPS) {
            if(!(new File(mapdir, country +".map").exists())) {
                relevantCountries.add(country);
            }
        }

        // Sized to the number of missing maps found in the first pass.
        countryItems = new CountryItem[relevantCountries.size()];
        int i = 0;
        for (String country : relevantCountries) {
            if(!(new File(mapdir, country +".map").exists())) {
                // Translated name and flag id are resolved once per row here, not on every
                // getView.
                countryItems[i] = new CountryItem(country, getTranslatedCountryName(country) ,getFlagId(country));
                i++;
            }
        }
    }

    /**
     * sum of the map size and the car graph size from the integer resources
     * @param country
     * @return
     */
    private int getSize(String country) {
        int ret = 0;

        // Resource names are built as "<country>_mapsize" and "<country>_ghzsize_car".
        String mapSize = country+"_mapsize";
        String geoSize = country+"_ghzsize_car";

        // getIdentifier returns 0 when no resource of that name exists, which the checks below
        // treat as a part adding nothing.
        int resIdMap = getContext().getResources().getIdentifier(mapSize, "integer", getContext().getPackageName());
        int resIdGeo = getContext().getResources().getIdentifier(geoSize, "integer", getContext().getPackageName());

        if (resIdMap != 0) {
            ret += getContext().getResources().getInteger(resIdMap);
        } else {
            myLog.I("resource identifier not found for integer " + mapSize);
        }

        if (resIdGeo != 0) {
            ret += getContext().getResources().getInteger(resIdGeo);
        } else {
            myLog.I("resource identifier not found for integer " + geoSize);
        }

        return ret;
    }

    /**
     * drawable resource id of the country flag
     * @param country
     * @return
     */
    private int getFlagId(String country) {

        // Looks up the drawable "flag_<country>" and returns 0, after logging, when it does not
        // exist.
        String flag = "flag_" + country;
        int resId = getContext().getResources().getIdentifier(flag, "drawable", getContext().getPackageName());
        if (resId == 0) {
            myLog.I("resource identifier not found for drawable " + flag);
        }

        return resId;
    }

    /**
     * get from string resource
     * @return
     */
    private String getTranslatedCountryName(String mapname) {
        // The string resource shares the map's own name; when none exists the raw map name is
        // returned unchanged.
        int resIdTranslated = getContext().getResources().getIdentifier(mapname, "string", getContext().getPackageName());
        if (resIdTranslated != 0) {
            myLog.i("relevantCountries.add "+mapname+" " + getString(resIdTranslated));
            mapname = getString(resIdTranslated);
        }

        return mapname;
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
    }


    /////////////////////////////////////////////////////////////////////////////
    // Call back
    public interface InfaDlgFragmentListCountries {
        /**
         * Receives the raw map name, its translated name and the summed size from getSize.
         */
        void selectCountry(String country, String country_translated, int size);
    }

    /**
     * Must be set before the download button is pressed for the choice to be delivered.
     */
    public void setCallBacks(InfaDlgFragmentListCountries infaDlgFragmentListCountries ) {
        this.infaDlgFragmentListCountries = infaDlgFragmentListCountries;
    }

}
