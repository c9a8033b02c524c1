package com.nornerex.alminav.billingv4.skulist.row;

import android.widget.Toast;

import com.nornerex.alminav.R;
import com.nornerex.alminav.billingv4.billing.BillingProvider;
import com.android.billingclient.api.SkuDetails;

/**
 * How the row of one SKU shows and what its button does; a subclass per SKU.
 */
public abstract class UiManagingDelegate {

    protected final BillingProvider mBillingProvider;

    public UiManagingDelegate(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
    }

    /**
     * The SKU type of this delegate's product (BillingClient.SkuType).
     */
    public abstract String getType();

    /**
     * Shows the SKU's title, price and description.
     */
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        SkuDetails details = data.getSkuDetails();
        holder.title.setText(details.getTitle());
        holder.price.setText(details.getPrice());
        holder.description.setText(details.getDescription());
        holder.button.setEnabled(true);
    }

    /**
     * Starts the purchase flow of the row's SKU.
     */
    public void onButtonClicked(SkuRowData data) {
        mBillingProvider.getBillingManager().initiatePurchaseFlow(data.getSkuDetails());
    }

    protected void showAlreadyPurchasedToast() {
        Toast.makeText(mBillingProvider.getBillingManager().getContext(),
                R.string.alert_already_purchased, Toast.LENGTH_SHORT).show();
    }
}
