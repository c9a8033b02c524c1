package com.nornerex.alminav.billingv4.skulist.row;

import com.android.billingclient.api.SkuDetails;

/**
 * One row of the purchase list: a SKU's details and the row's type (rows of one type form one
 * group of cards).
 */
public class SkuRowData {
    private final SkuDetails mSkuDetails;
    private final int mRowType;

    /**
     * @param billingType the SKU type the details were queried with (the same as details.getType())
     */
    public SkuRowData(SkuDetails details, int rowType, String billingType) {
        mSkuDetails = details;
        mRowType = rowType;
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public String getSku() {
        return mSkuDetails.getSku();
    }

    public int getRowType() {
        return mRowType;
    }
}
