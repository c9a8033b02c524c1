/*
 * Builds list rows that show a text, an optional second text and an icon, and greys out rows that
 * don't match a filter string. The static initListItems factories store the row layout, bottom
 * padding and icon placement in static fields, then call a constructor that passes that layout id
 * to ArrayAdapter, so a factory must run before any constructor is used. All instances share these
 * static fields, and each factory call overwrites them. getView reuses row views through a
 * ViewHolder kept in the view tag, and it reads icons and second-line texts by the same position
 * as the item.
 */
package com.nornerex.core.data;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;

import java.util.ArrayList;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private static final MyLog myLog = new MyLog(false);

    /**
     * Icons in the same order as the items; getView calls get(position) for every row that matches
     * the filter, so this list needs at least as many entries as there are items.
     */
    final List<Drawable> imageDrawables;      // List of icons
    /**
     * Second-line texts in item order; this stays null unless the four-argument constructor is
     * used, and then the second text view is left unfilled.
     */
    private List<String> items2;              // List of items for second textview
    /**
     * Matched case-insensitively as a substring of each item; null leaves every row enabled.
     */
    private String mFilter;
    /**
     * Read by every constructor when it calls super, so it must be set by initListItems before
     * construction.
     */
    private static int mItemLayoutId;
    /**
     * Used only when the icon sits below the text; only the list-based factories set it, so the
     * other factories keep the last value.
     */
    private static int mPaddingBottom=0;
    /**
     * True puts the icon below the text and centres it; false puts it at the start of the text.
     */
    private static boolean mbDrawableBottom = false;
    /**
     * Filled only by the menu-based factory and set to null by the others.
     */
    static List<String> titlesCondensed;

    /**
     * notifyDataSetChanged makes the list call getView again, so rows are re-enabled or greyed
     * under the new filter.
     */
    public void setFilter(String filter) {
        mFilter = filter;
        notifyDataSetChanged();
    }

    public static List<String> getTitlesCondensed() {return titlesCondensed;}

    public ArrayAdapterWithIcon(Context context, List<String> items, List<Drawable> imageDrawables) {
        super(context, mItemLayoutId, items);
        myLog.i("[1]");
        this.imageDrawables = imageDrawables;
        myLog.i("getCount() "+getCount());
    }

    public ArrayAdapterWithIcon(Context context, List<String> items1, List<String> items2, List<Drawable> imageDrawables) {
        // android.R.id.text1 tells ArrayAdapter which view in the row layout holds the item text.
        super(context, mItemLayoutId, android.R.id.text1, items1);
        myLog.i("[2]");
        this.imageDrawables = imageDrawables;
        this.items2 = items2;
        myLog.i("getCount() "+getCount());
    }

    public ArrayAdapterWithIcon(Context context, int textViewResourceId, int imageArrayId) {
        super(context, mItemLayoutId, context.getResources()
                .getStringArray(textViewResourceId));

        // The TypedArray resolves each entry of the array resource to a drawable resource id.
        TypedArray imgs = context.getResources().obtainTypedArray(imageArrayId);
        // The instance initializer of this anonymous ArrayList loads one drawable per array entry;
        // getContext() already works because super has run. -1 is the id returned when an entry
        // holds no resource.
        imageDrawables = new ArrayList<Drawable>() {
            {
                for (int i = 0; i < imgs.length(); i++) {
                    add(ContextCompat.getDrawable(getContext(), imgs.getResourceId(i, -1)));
                }
            }
        };
        myLog.i("[3]");
        // Recycled only after the loop above has read every entry.
        imgs.recycle();
        myLog.i("getCount() "+getCount());
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private ImageView icon;
        private TextView tvText1; // first textview
        private TextView tvText2; // second textview (optional)
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when the list has no recycled view; otherwise the cached
        // holder is taken from its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mItemLayoutId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvText1 = convertView.findViewById(android.R.id.text1);
            viewHolder.tvText2 = convertView.findViewById(android.R.id.text2);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The icon goes on the second text view when the layout has one, and on the first
        // otherwise.
        TextView tv = viewHolder.tvText2==null ? viewHolder.tvText1 : viewHolder.tvText2;
        viewHolder.tvText1.setText(getItem(position));
        // Items not matching the filter are shown disabled and without icon
        if (mFilter != null && !getItem(position).toLowerCase().contains(mFilter.toLowerCase())) {
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            viewHolder.tvText1.setEnabled(false);
            if (viewHolder.tvText2!=null)
                viewHolder.tvText2.setEnabled(false);
        } else {
            viewHolder.tvText1.setEnabled(true);
            if (viewHolder.tvText2!=null)
                viewHolder.tvText2.setEnabled(true);
            tv.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    mbDrawableBottom ? null : imageDrawables.get(position),
                    null,
                    null,
                    mbDrawableBottom ? imageDrawables.get(position) : null);

            // Converts 12 dp to pixels for the icon gap; on a display with density 2.0 this gives
            // 24 px.
            tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    getContext().getResources().getDisplayMetrics()));
        }
        //Store Title for later identification of view
        viewHolder.tvText1.setTag(R.id.tag_title, getItem(position));
        // In bottom mode the row gets mPaddingBottom below it and centred texts; otherwise it gets
        // a fixed 8 px start padding, in raw pixels.
        if (mbDrawableBottom) {
            tv.setPadding(0, 0, 0, mPaddingBottom);
            viewHolder.tvText1.setGravity(Gravity.CENTER);
            if (viewHolder.tvText2!=null && items2!=null) {
                viewHolder.tvText2.setGravity(Gravity.CENTER);

                viewHolder.tvText2.setText(items2.get(position));
            }
        } else {
            tv.setPadding(8, 0, 0, 0);
            if (viewHolder.tvText2!=null && items2!=null)
                viewHolder.tvText2.setText(items2.get(position));
        }

        return convertView;
    }

    /**
     * Builds the adapter from the items of the menu resource 'id'.
     *
     * @param parent - context
     * @param id - menu_id
     */
    static public ArrayAdapterWithIcon initListItems(Context parent, final int id, int itemLayoutId, boolean bDrawableBottom) {
        myLog.i("[1]");
        // Set before construction because the constructor passes this id to ArrayAdapter.
        mItemLayoutId = itemLayoutId;
        mbDrawableBottom = bDrawableBottom;

        // The PopupMenu only supplies an empty Menu for the MenuInflater to fill; it is never
        // shown.
        PopupMenu popupMenu = new PopupMenu(parent, null);
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = new MenuInflater(parent);
        inflater.inflate(id, menu);

        MenuItem menuItems[] = new MenuItem[menu.size()];
        myLog.i("menuItems " + menu.size());
        ArrayList<String> menuItemsTitle = new ArrayList<String>();
        ArrayList<Drawable> menuIcons = new ArrayList<Drawable>();
        titlesCondensed = new ArrayList<String>();

        // Titles, icons and condensed titles are collected in menu order, so the same index refers
        // to the same item in all three lists.
        for (int i = 0; i < menu.size(); i++) {
            menuItems[i] = menu.getItem(i);
            menuItemsTitle.add(menuItems[i].getTitle().toString());
            menuIcons.add(menuItems[i].getIcon());
            menuItems[i].getTitleCondensed();
            titlesCondensed.add(menuItems[i].getTitleCondensed().toString());
        }
        myLog.i("mbDrawableBottom "+mbDrawableBottom);
        return new ArrayAdapterWithIcon(parent, menuItemsTitle, menuIcons);
    }

    /**
     *
     * @param parent - context
     * @param textViewResourceId
     * @param imageResourceArrayId
     * @param itemLayoutId
     */
    static public ArrayAdapterWithIcon initListItems(Context parent, final  int textViewResourceId,
                                                     int imageResourceArrayId, int itemLayoutId, boolean bDrawableBottom) {
        myLog.i("[2]");
        mItemLayoutId = itemLayoutId;
        mbDrawableBottom = bDrawableBottom;
        // Cleared so the condensed titles of an earlier menu-based adapter do not remain.
        titlesCondensed=null;
        return new ArrayAdapterWithIcon(parent, textViewResourceId, imageResourceArrayId);
    }

    /**
     *
     * @param parent - context
     * @param items
     * @param images
     * @param itemLayoutId
     */
    static public ArrayAdapterWithIcon initListItems(Context parent, List<String> items,
                                                     List<Drawable> images, int itemLayoutId,
                                                     int paddingBottom, boolean bDrawableBottom) {
        myLog.i("[3]");
        mItemLayoutId = itemLayoutId;
        // Stored in the shared static, so it also applies to adapters built earlier.
        mPaddingBottom = paddingBottom;
        mbDrawableBottom = bDrawableBottom;
        titlesCondensed=null;
        return new ArrayAdapterWithIcon(parent, items, images);
    }

    /**
     *
     * @param parent - context
     * @param items1
     * @param items2
     * @param images
     * @param itemLayoutId
     */
    static public ArrayAdapterWithIcon initListItems(Context parent, List<String> items1,
                                                     List<String> items2, List<Drawable> images, int itemLayoutId,
                                                     int paddingBottom, boolean bDrawableBottom) {
        myLog.i("[4]");
        mItemLayoutId = itemLayoutId;
        mPaddingBottom = paddingBottom;
        mbDrawableBottom = bDrawableBottom;
        titlesCondensed=null;
        return new ArrayAdapterWithIcon(parent, items1, items2, images);
    }

}
