/*
 * Keeps the list of SKU rows and serves them by position, both to the RecyclerView and, as a
 * RowDataProvider, to the decoration and the UiManager. Creating and binding rows is passed on to
 * the UiManager.
 */
package com.nornerex.alminav.billingv4.skulist;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nornerex.alminav.billingv4.skulist.row.RowDataProvider;
import com.nornerex.alminav.billingv4.skulist.row.RowViewHolder;
import com.nornerex.alminav.billingv4.skulist.row.SkuRowData;
import com.nornerex.alminav.billingv4.skulist.row.UiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the purchase list; its UiManager makes and binds the rows.
 */
public class SkusAdapter extends RecyclerView.Adapter<RowViewHolder> implements RowDataProvider {
    /**
     * Must be set before the list creates its first row, or onCreateViewHolder fails.
     */
    private UiManager mUiManager;
    private List<SkuRowData> mListData = new ArrayList<>();

    public void setUiManager(UiManager uiManager) {
        mUiManager = uiManager;
    }

    public void updateData(List<SkuRowData> data) {
        // The list is kept by reference and every row is redrawn.
        mListData = data;
        notifyDataSetChanged();
    }

    @Override
    public SkuRowData getData(int position) {
        // Out-of-range positions, such as -1 for the row before the first, give null instead of an
        // exception.
        return position >= 0 && position < mListData.size() ? mListData.get(position) : null;
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One view type: every row uses the same layout.
        return mUiManager.onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        mUiManager.onBindViewHolder(getData(position), holder);
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }
}
