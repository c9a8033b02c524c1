/*
 * Shows the items of a menu as a list, each row holding the item's icon and title, with one
 * position highlighted. Subclasses implement initListItems to fill menu and menuItems from the
 * given menu resource id. The constructor calls it before building the adapter, so the array must
 * be ready when it returns.
 */
package com.nornerex.core.views;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nornerex.core.R;

public abstract class MenuListView extends ListView {
    protected Menu menu;
    protected MenuItem[] menuItems;

    public Menu getMenu() {
        return menu;
    }

    public MenuListView(Context context, int popupmenu, final int selectedPosition, float density) {
        super(context);

        // Converts ten density-independent pixels to pixels; for example, density 2.0 gives 20 px
        // between icon and title.
        final float fpadding = density * 10;
        final int selectColor = context.getColor(R.color.listpopupmenu_selector);
        final int colorTransparent = context.getColor(android.R.color.transparent);

        initListItems(popupmenu);

        setAdapter(
                /* Rows show the menu item's icon next to its title; the selected row is highlighted. */
                new ArrayAdapter<MenuItem>(context, android.R.layout.simple_list_item_1, android.R.id.text1, menuItems) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                /* Use super class to create the View */
                        View view = super.getView(position, convertView, parent);
                        TextView tv = view.findViewById(android.R.id.text1);
                        tv.setText(getItem(position).getTitle());
                        tv.setCompoundDrawablePadding((int) (fpadding));
                        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(getItem(position).getIcon(), null, null, null);
                        // Rows are recycled through convertView, so non-selected rows must have
                        // the highlight reset explicitly.
                        if (position == selectedPosition) {
                            tv.setBackgroundColor(selectColor);
                        }
                        else
                            tv.setBackgroundColor(colorTransparent);

                        // The tag carries the menu item id, so a row's view identifies its item.
                        view.setTag(getItem(position).getItemId());
                        return view;
                    }
                });
    }

    protected abstract void initListItems(int menuId);
}
