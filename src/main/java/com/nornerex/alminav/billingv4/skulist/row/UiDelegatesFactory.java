package com.nornerex.alminav.billingv4.skulist.row;

import com.nornerex.alminav.billingv4.billing.BillingProvider;
import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class instantiates corresponding {@link UiManagingDelegate} for all the SKUs this
 * {@link UiManager} knows about.
 */
public class UiDelegatesFactory {

    /**
     * One delegate per SKU id. A SKU is offered only if it has an entry here.
     */
    private final Map<String, UiManagingDelegate> uiDelegates = new HashMap<>();

    public UiDelegatesFactory(BillingProvider billingProvider) {
        uiDelegates.put(MapDelegate.SKU_ID, new MapDelegate(billingProvider));

        uiDelegates.put(PremiumDelegate.SKU_ID, new PremiumDelegate(billingProvider));
    }

    /**
     * Returns a new list of the SKU ids whose delegate reports itemType. HashMap order makes the
     * order unspecified, and the list is empty if no delegate matches.
     */
    public final List<String> getSkuList(@BillingClient.SkuType final String itemType) {
        List<String> list  = new ArrayList<>();
        for (String k: uiDelegates.keySet()) {
            if (uiDelegates.get(k).getType().equals(itemType)) {
                list.add(k);
            }
        }
        return list;
    }

    /**
     * Bind view holder for sku.
     *
     * @param data SKU data bean for this row.
     * @param viewHolder item view holder itself
     */
    public void onBindViewHolder(SkuRowData data, RowViewHolder viewHolder) {
        // Every row's SKU must be a key here. An unknown SKU makes get return null, and the call
        // throws NullPointerException.
        uiDelegates.get(data.getSku()).onBindViewHolder(data, viewHolder);
    }

    /**
     * Handle purchase button clicks.
     *
     * @param data SKU data bean for this row.
     */
    public void onButtonClicked(SkuRowData data) {
        // Same precondition as binding: data must be non-null and its SKU must be a key.
        uiDelegates.get(data.getSku()).onButtonClicked(data);
    }
}
