/*
 * Shows a bottom sheet listing POI categories, each with a display name and icon, headed by an
 * "all" entry. onCreateView builds the entries from HmapPoiCats, wraps them in an adapter that
 * draws each icon left of its text, and attaches a click listener. A tap passes the entry's name,
 * display name and icon id to the callback given through setCallBacks, then dismisses the sheet;
 * without a callback the sheet just closes.
 */
package com.nornerex.core.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.HmapPoiCats;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * shows a list of categories
 */

public class DlgFragmentListPoiCats extends BottomSheetDialogFragment {

    private InfaDlgFragmentListCategories infaDlgFragmentListCategories;
    /**
     * Index 0 holds the "all" entry, and the rest follow the key order of HmapPoiCats.
     */
    private CategoryItems[] categoryItems;
    private final MyLog myLog = new MyLog(false);

    public DlgFragmentListPoiCats() {
    }

    private ListAdapter createAdapter() {

        // simple_list_item_1 supplies a plain text row with id text1, which getView decorates.
        ListAdapter listAdapter = new ArrayAdapter<CategoryItems>(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, categoryItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                myLog.i(position+ " " + categoryItems[position].name);

                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);

                //  put the image on the text view
                textView.setText(categoryItems[position].display_name);
                // Forces the medium text appearance on every row.
                textView.setTextAppearance(android.R.style.TextAppearance_Medium);
                textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), categoryItems[position].iconId),null,null,null);

                // 5dp in pixels
                int padds = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(padds);
                textView.setPadding(0, 0, 0, padds);

                return view;
            }
        };

        return listAdapter;
    }


    /**
     * creates the list of POI categories
     */
    private void createCategoryItems() {

        // Maps each category key to its display name and supplies an icon per key through getIcon.
        HmapPoiCats poiCats = new HmapPoiCats(getContext());

        categoryItems = new CategoryItems[poiCats.size()];

        // Add special categories
        categoryItems[0] = new CategoryItems(getString(R.string.all), getString(R.string.all).toUpperCase(), R.drawable.ic_baseline_select_all_32);

        // Next free slot after the special entry.
        int position = 1;

        for (String selectedPoiCat: poiCats.keySet()) {

            // skip the ROUTE_ entry
            if (!selectedPoiCat.equals("ROUTE_")) {
                // Key becomes the name, the mapped value the display text.
                categoryItems[position] = new CategoryItems(selectedPoiCat, poiCats.get(selectedPoiCat), poiCats.getIcon(selectedPoiCat));
                position++;
            }
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
    }

    /**
     * Row holding category key, display text and drawable id; display_name is private yet readable
     * from the enclosing class.
     */
    public static class CategoryItems {
        public final String name;
        public final int iconId;
        private final String display_name;

        public CategoryItems(String name, String display_name, int iconId) {
            this.name = name;
            this.iconId = iconId;
            this.display_name = display_name;
        }
    }


    /////////////////////////////////////////////////////////////////////////////
    // Call back
    public interface InfaDlgFragmentListCategories {
        /**
         * Receives the category key, its display text and its icon drawable id.
         */
        void selectCategory(String category, String category_disp, int icon);
    }

    public void setCallBacks(InfaDlgFragmentListCategories infaDlgFragmentListCategories) {
        this.infaDlgFragmentListCategories = infaDlgFragmentListCategories;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.list_poicats, container, false);

        // Entries must exist before createAdapter wraps the array.
        createCategoryItems();

        // -----------------------------------
        ListView listView = view.findViewById(R.id.list_poicats);

        // use a custom default adapter to get icons in the ListView
        ListAdapter listAdapter = createAdapter();

        // Set the ArrayAdapter as the ListView's adapter.
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener( new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                myLog.i("position " + position);
                if(infaDlgFragmentListCategories != null){
                    // Position -1 means no valid row, so nothing is reported.
                    if(position != -1)
                        infaDlgFragmentListCategories.selectCategory(categoryItems[position].name, categoryItems[position].display_name, categoryItems[position].iconId);
                }

                // Closes the sheet whether or not a category was reported.
                dismiss();
            }
        });

        return view;
    }
}
