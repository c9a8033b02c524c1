package com.nornerex.alminav.billingv4.skulist.row;

/**
 * This interface provides access to row data.
 */
public interface RowDataProvider {
    /**
     * The position is an adapter index. What is returned for an out-of-range position is up to the
     * implementer.
     */
    SkuRowData getData(int position);
}
