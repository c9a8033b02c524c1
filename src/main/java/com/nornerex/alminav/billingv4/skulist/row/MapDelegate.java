/*
 * Drives the row for the "import_onemap" product: the button reads owned or buy, and is disabled,
 * according to whether premium has been purchased, with a small crown icon. A click shows the
 * already-purchased toast when premium is owned. The base class handles every click either way.
 */
package com.nornerex.alminav.billingv4.skulist.row;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nornerex.alminav.R;
import com.nornerex.alminav.billingv4.billing.BillingProvider;
import com.nornerex.core.MyLog;
import com.android.billingclient.api.BillingClient;

/**
 * This class defines how UI behaves for a map import product.
 */

public class MapDelegate extends UiManagingDelegate {
    /**
     * Key under which the factory registers this delegate, and so one of the ids sent in the INAPP
     * query.
     */
    public static final String SKU_ID = "import_onemap";
    private final MyLog myLog = new MyLog(false);

    public MapDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);

        myLog.i(String.format("%s %s", "isPremiumPurchased",
                String.valueOf(mBillingProvider.isPremiumPurchased())));

        int txtId = mBillingProvider.isPremiumPurchased()
                ? R.string.button_own : R.string.button_buy;

        holder.button.setText(txtId);
        // Disabled once premium is owned, so the label and the enabled state follow the same
        // check.
        holder.button.setEnabled(!mBillingProvider.isPremiumPurchased());
        holder.skuIcon.setImageDrawable(
                VectorDrawableCompat.create(holder.itemView.getResources(),
                        R.drawable.ic_crown_24dp, null));
    }

    @Override
    public void onButtonClicked(SkuRowData data) {
        if (data != null) {
            // Unlike PremiumDelegate, the toast does not stop the base handler below from running.
            if (mBillingProvider.isPremiumPurchased()) {
                showAlreadyPurchasedToast();
            }
        }

        super.onButtonClicked(data);
    }

    @Override
    public String getType() {
        // INAPP puts this SKU in the list the factory returns for in-app queries.
        return BillingClient.SkuType.INAPP;
    }
}
