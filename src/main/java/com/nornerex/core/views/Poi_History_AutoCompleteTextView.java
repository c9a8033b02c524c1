package com.nornerex.core.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Same history field, but its entries are kept in a separate file from the base class list.
 */
public class Poi_History_AutoCompleteTextView extends History_AutoCompleteTextView {

    public Poi_History_AutoCompleteTextView(Context context) {
        super(context);
        // The base constructor already used this override; these lines repeat that setup and
        // replace the adapter with a new one.
        fileName = getFileName();
        setHistoryHolderAdapter(context);
        setThreshold(1); // min. 1 characters have to be entered to display the history list
    }

    public Poi_History_AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fileName = getFileName();
        setHistoryHolderAdapter(context);
        setThreshold(1); // min. 1 characters have to be entered to display the history list
    }

    public Poi_History_AutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fileName = getFileName();
        setHistoryHolderAdapter( context);
        setThreshold(1); // min. 1 characters have to be entered to display the history list
    }

    public String getFileName() {
        return "poiname_filter";
    }

}
