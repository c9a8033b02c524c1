/*
 * Sits between the purchase list and the per-SKU delegates: it inflates each row with itself as
 * the click listener, passes binding to the delegates factory, and turns a clicked position back
 * into that row's data before passing the click on.
 */
package com.nornerex.alminav.billingv4.skulist.row;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornerex.alminav.R;
import com.nornerex.alminav.billingv4.billing.BillingProvider;

/**
 * Makes the rows of the purchase list and hands their binding and button clicks to the delegate
 * of each row's SKU.
 */
public class UiManager implements RowViewHolder.OnButtonClickListener {
    private final RowDataProvider mRowDataProvider;
    private final UiDelegatesFactory mDelegatesFactory;

    public UiManager(RowDataProvider rowDataProvider, BillingProvider billingProvider) {
        mRowDataProvider = rowDataProvider;
        mDelegatesFactory = new UiDelegatesFactory(billingProvider);
    }

    public UiDelegatesFactory getDelegatesFactory() {
        return mDelegatesFactory;
    }

    public RowViewHolder onCreateViewHolder(ViewGroup parent) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.sku_details_row, parent, false);
        // The manager itself becomes the holder's click listener, so every click comes back to
        // onButtonClicked.
        return new RowViewHolder(item, this);
    }

    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        mDelegatesFactory.onBindViewHolder(data, holder);
    }

    @Override
    public void onButtonClicked(int position) {
        // A position of -1 or past the end gives null, and the click is then ignored.
        SkuRowData data = mRowDataProvider.getData(position);
        if (data != null) {
            mDelegatesFactory.onButtonClicked(data);
        }
    }
}
