/*
 * Provides an autocomplete text field whose suggestions come from past entries, stored as one
 * comma-separated string under the key "history" in a private SharedPreferences file named by
 * getFileName. Each constructor picks the file, installs the inner adapter and sets a
 * one-character threshold. saveSearch merges the current trimmed text into the stored string. The
 * adapter's filter re-reads that string on every query and keeps the entries containing the typed
 * text, so saved entries appear without rebuilding the adapter. clearSearch_history wipes the
 * whole file.
 */
package com.nornerex.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.nornerex.core.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class History_AutoCompleteTextView extends AppCompatAutoCompleteTextView {
    MyLog myLog = new MyLog(false);
    private static final String HISTORY = "history";
    String history = "";
    public String fileName;

    public History_AutoCompleteTextView(Context context) {
        super(context);
        // getFileName is overridable and called here, so a subclass override (the POI field
        // returns its own name) selects a separate preferences file.
        fileName = getFileName();
        setHistoryHolderAdapter(context);
        // Suggestions appear after a single typed character.
        setThreshold(1);
    }

    public History_AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fileName = getFileName();
        setHistoryHolderAdapter(context);
        setThreshold(1);
    }

    public History_AutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fileName = getFileName();
        setHistoryHolderAdapter(context);
        setThreshold(1);
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
    }

    public void setHistoryHolderAdapter(Context con) {
        setAdapter(new Search_history_adapter(con, android.R.layout.simple_list_item_1));
    }

    public void saveSearch(Context con) {
        setThreshold(1);
        SharedPreferences settings = con.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        history = settings.getString(HISTORY, "");

        // Splitting tolerates spaces around commas. An empty stored string yields one empty entry,
        // so empty text counts as already present and is never written.
        String locations[] = history.split("\\s*,\\s*");
        List<String> historyList = new ArrayList<String>();
        boolean isExist = false;
        for (String location : locations) {
            if (location.equals(getText().toString().trim()))
                isExist = true;
            historyList.add(location);
        }
        if (!isExist) {
            // The first entry is stored as is, without the length filter applied below.
            if (history.equals("")) {
                history = getText().toString().trim();
                editor.putString(HISTORY, history);
            }
            else {
                historyList.add(getText().toString().trim());
                // Uses natural String order, so uppercase letters sort before lowercase ones.
                Collections.sort(historyList);
                history = "";
                for (int i = 0; i < historyList.size(); i++) {
                    String s = historyList.get(i);
                    // Entries of one character or less are dropped on rebuild. For example, stored
                    // "Bern,Zug" plus text "Aarau" gives "Aarau,Bern,Zug", while text "X" would be
                    // added and then skipped here.
                    if (s.length() > 1) {
                        if (i < historyList.size() - 1) {
                            history = history + s + ",";
                        }
                        else {
                            history = history + s;
                        }
                    }
                }
                editor.putString(HISTORY, history);
            }
            myLog.i("history " + history);
            // apply writes asynchronously and is reached only when something new was added.
            editor.apply();
        }
    }

    public void clearSearch_history(Context con) {
        SharedPreferences settings = con.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Removes every key in this file, not just the history entry.
        editor.clear();
        editor.apply();
        myLog.I("history cleared");
    }

    /**
     * Returns true as soon as a digit, an uppercase letter and a lowercase letter have all been
     * seen. "a1B" is true at its third character, while "abc" and the empty string are false.
     */
    private boolean checkStringUppercase(String i) {
        boolean s1 = false;
        boolean s2 = false;
        boolean s3 = false;
        for (int j = 0; j < i.length(); j++) {
            char c = i.charAt(j);
            if (Character.isDigit(c)) {
                s1 = true;
            }
            else if (Character.isUpperCase(c)) {
                s2 = true;
            }
            else if (Character.isLowerCase(c)) {
                s3 = true;

            }
            if (s1 && s2 && s3) return true;
        }
        return false;
    }

    public String getFileName() {
        return "routename_filter";
    }


    /**
     * Serves suggestions from history_listG, which each filter pass replaces, rather than from
     * ArrayAdapter's own item list, which stays empty.
     */
    public class Search_history_adapter extends ArrayAdapter<String> implements Filterable {
        public List<String> history_list = new ArrayList<>();
        List<String> history_listG = new ArrayList<>();
        String history = "";
        private final Context con;

        public Search_history_adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            con = context;
        }

        public int getCount() {
            return history_listG.size();
        }

        /**
         * An out-of-range position yields an empty string instead of throwing.
         */
        public String getItem(int pos) {
            try {
                return history_listG.get(pos);
            }
            catch (Exception e) {
                myLog.I(e.getMessage());
                return "";
            }
        }

        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    try {
                        if (results != null && results.values != null) {
                            // A null constraint leaves values null, so the previous matches are
                            // kept but the view is invalidated.
                            history_listG = (List<String>) results.values;
                        }
                        if (results != null && results.count > 0) {
                            notifyDataSetChanged();
                        }
                        else {
                            notifyDataSetInvalidated();
                        }
                    }
                    catch (Exception e) {
                    }
                }

                @Override
                protected FilterResults performFiltering(final CharSequence constraint) {
                    // Runs on the Filter's worker thread and re-reads preferences each time, so
                    // entries saved since the last query are included.
                    SharedPreferences settings = con.getSharedPreferences(fileName, Context.MODE_PRIVATE);
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        myLog.i("CONSTRAINT " + constraint.toString());
                        history = settings.getString(HISTORY, "");
                        history_list = Arrays.asList(history.split("\\s*,\\s*"));
                        List<String> matches = new ArrayList<>();
                        for (int i = 0; i < history_list.size(); i++) {
                            String history_list_text = history_list.get(i);
                            // This is a case-sensitive substring match: with history "Aarau,Bern"
                            // and input "ar", only "Aarau" matches.
                            if (history_list_text.contains(constraint)) {
                                matches.add(history_list_text);
                            }
                        }
                        filterResults.values = matches;
                        filterResults.count = matches.size();
                    }
                    return filterResults;
                }
            };
        }
    }
}
