package com.nornerex.alminav.billingv4.billing;

/**
 * What the purchase list and its rows need from the screen that hosts them.
 */
public interface BillingProvider {
    BillingManager getBillingManager();

    boolean isPremiumPurchased();
}
