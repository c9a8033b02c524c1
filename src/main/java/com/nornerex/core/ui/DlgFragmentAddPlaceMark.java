/*
 * Presents a fullscreen dialog where the user types a placemark name and picks a category from a
 * list built from HmapPoiCats, each row showing the category's icon and label. Choosing a row
 * records its index and reveals the Done button. Done with a non-empty name dismisses the dialog
 * and passes the name and chosen category id to the IFDlgFragmentAddPoi set through setCallBacks,
 * which must be called before Done is tapped.
 */
package com.nornerex.core.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;
import com.nornerex.core.data.HmapPoiCats;

public class DlgFragmentAddPlaceMark extends DialogFragment {

    private final MyLog myLog = new MyLog(false);
    private IFDlgFragmentAddPoi iFDlgFragmentAddPoi;
    /**
     * Index into items of the tapped row, or -1 before any row is chosen.
     */
    private int mSelectedIndex=-1;
    private Item[] items;

    public void setCallBacks(IFDlgFragmentAddPoi caller) {
        iFDlgFragmentAddPoi = caller;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated properly.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dlg_fragment_add_poi, container, false);

        final ListView catList = view.findViewById(R.id.cat_list);
        
        // Must run before listCats, which wraps the items array filled here.
        poicatSelectableIcons();

        final EditText etPoiName = view.findViewById(R.id.poi_name);
        etPoiName.requestFocus();

        final View butDone=view.findViewById(R.id.but_done);
        // Hidden until a category row is tapped, so Done cannot be pressed before a choice is
        // made.
        butDone.setVisibility(View.INVISIBLE);
        butDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name keeps the dialog open and only shows a hint.
                if (TextUtils.isEmpty(etPoiName.getText().toString())) {
                    Toast.makeText(getContext(), getString(R.string.enter_placemark_name),
                            Toast.LENGTH_LONG).show();
                } else {
                    dismiss();
                    // Without a selection the category id falls back to the TOURIST_ string
                    // resource.
                    if (mSelectedIndex!=-1)
                        iFDlgFragmentAddPoi.addPoi(etPoiName.getText().toString(), items[mSelectedIndex].id);
                    else
                        iFDlgFragmentAddPoi.addPoi(etPoiName.getText().toString(), getString(R.string.TOURIST_));
                }
            }
        });



        final ListAdapter adapter = listCats();
        catList.setAdapter(adapter);
        catList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        catList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions match items indexes because the adapter is built directly on that
                // array.
                mSelectedIndex=position;
                myLog.i(items[mSelectedIndex].id);
                butDone.setVisibility(View.VISIBLE);
            }
        });

        // exit button
        view.findViewById(R.id.but_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    private void poicatSelectableIcons() {
        final HmapPoiCats h = new HmapPoiCats(getContext());
        items = new Item[h.size()];
        int i=0;
        // Items follow the map's key iteration order, which in turn sets the list order.
        for (String key : h.keySet()) {
            items[i]=new Item(key, h.get(key), h.getIcon(key));
            i++;
        }
    }

    private ListAdapter listCats() {
        return new ArrayAdapter<Item>(getContext(),
                android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Cast the list view each item as text view
                View v = super.getView(position, convertView, parent);
                // super.getView inflates or reuses the single-choice row; its text and icon are
                // then replaced with the item's label and icon.
                TextView tv = v.findViewById(android.R.id.text1);

                // Scale the icon to the list width
                int wParent = parent.getMeasuredWidth();

                Drawable iconDrawable = getContext().getDrawable(items[position].icon);
                // The icon is a square a tenth of the list width, e.g. 108 px on a 1080 px wide
                // list.
                int usage = (int) (wParent * .1);
                iconDrawable.setBounds(0,0,usage,usage);
                tv.setCompoundDrawables(iconDrawable,null, null, null);
                // Converts 10 dp to pixels with rounding, e.g. density 2.75 gives 27.5 + 0.5, cast
                // to 28.
                tv.setCompoundDrawablePadding((int) (10.f * getResources().getDisplayMetrics().density + 0.5f));

                tv.setTextAppearance(android.R.style.TextAppearance_Material_Medium);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setText(items[position].text);

                return v;

            }
        };
    }

    /**
     * Category entry: id is the HmapPoiCats key passed to addPoi, text is the label shown, and
     * icon is a drawable resource id.
     */
    static class Item {
        private final String text;
        private final String id;
        private final int icon;

        Item(String id, String text, int icon) {
            this.id=id;
            this.text = text;
            this.icon = icon;
        }
    }

    /**
     * Receives the entered placemark name and the chosen category id.
     */
    public interface IFDlgFragmentAddPoi {
        void addPoi(String pname, String catid);
    }
}
