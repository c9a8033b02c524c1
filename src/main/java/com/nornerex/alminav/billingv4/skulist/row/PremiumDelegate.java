/*
 * Drives the row for the "import" premium product. When premium is owned, the button reads the
 * owned text, with the stored "purchase.date" on a second line if one exists. Otherwise it offers
 * the buy text, and in both cases the row shows a larger crown icon. A click on an owned product
 * only shows the already-purchased toast. Every other click, including one with null data, goes to
 * the base handler.
 */
package com.nornerex.alminav.billingv4.skulist.row;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.nornerex.alminav.R;
import com.nornerex.alminav.billingv4.billing.BillingProvider;
import com.android.billingclient.api.BillingClient;

/**
 * This class defines how UI behaves for a premium access product.
 */

public class PremiumDelegate extends UiManagingDelegate {
    /**
     * Same id that AcquireFragment checks to set "proversion" and store "skudetails.token"; also the
     * factory key for this delegate.
     */
    public static final String SKU_ID = "import";

    public PremiumDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);


        // Preferences come from the billing manager's context, the same default store the purchase
        // date is read from.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mBillingProvider.getBillingManager().getContext());
        final String mDate = prefs.getString("purchase.date", "");
        String txtProOwn;
        // With "purchase.date" absent or empty the label is just the owned text; with a stored
        // value it becomes the owned text, a newline, then that value.
        if (mDate != null && !TextUtils.isEmpty(mDate)) {
            txtProOwn = String.format("%s\n%s", mBillingProvider.getBillingManager().getContext().getString(R.string.button_own), mDate);
        } else {
            txtProOwn = mBillingProvider.getBillingManager().getContext().getString(R.string.button_own);
        }
        final String txtProBuy = mBillingProvider.getBillingManager().getContext().getString(R.string.button_buy);
        // Both labels are built first, and the purchase state picks one of them.
        String txt = mBillingProvider.isPremiumPurchased() ? txtProOwn : txtProBuy;

        holder.button.setText(txt);
        holder.skuIcon.setImageDrawable(
                VectorDrawableCompat.create(holder.itemView.getResources(),
                        R.drawable.ic_crown_36dp, null));
    }

    @Override
    public void onButtonClicked(SkuRowData data) {
        if (data != null) {
            // Owned premium stops here with a toast, so the base handler never starts a second
            // purchase.
            if (mBillingProvider.isPremiumPurchased()) {
                showAlreadyPurchasedToast();
            } else {
                super.onButtonClicked(data);
            }
        } else {
            super.onButtonClicked(data);
        }
    }

    @Override
    public String getType() {
        // INAPP puts this SKU in the list the factory returns for in-app queries.
        return BillingClient.SkuType.INAPP;
    }
}
