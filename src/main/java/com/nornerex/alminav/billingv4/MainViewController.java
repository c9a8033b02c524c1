/*
 * Holds the premium flag for the billing screen and turns billing callbacks into stored
 * preferences and UI refreshes. The flag is loaded from preferences at construction. The inner
 * listener, which the activity passes to the billing manager, sets the flag when an import
 * purchase arrives and saves that purchase's order id, token and date for the activity's updateUi
 * to read. A one-map purchase is consumed instead, and the result of the consumption is reported
 * through the activity's alert before the screen is refreshed.
 */
package com.nornerex.alminav.billingv4;

import androidx.preference.PreferenceManager;

import com.nornerex.alminav.R;
import com.nornerex.alminav.billingv4.billing.BillingManager;
import com.nornerex.core.MyLog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

// UI management class
public class MainViewController {
    MyLog myLog = new MyLog(false);

    private final BillingV3Activity mActivity;
    /**
     * A single listener instance is handed out by getUpdateListener, and each of its callbacks
     * calls back into mActivity.
     */
    private final UpdateListener mUpdateListener = new UpdateListener();

    /**
     * Set only from the proversion preference or by an import purchase; nothing in this class sets
     * it back to false.
     */
    private boolean mIsPremium;

    public MainViewController(BillingV3Activity activity) {
        this.mActivity = activity;

        loadData();
    }

    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    public boolean isPremiumPurchased() {
        return mIsPremium;
    }

    private void saveData() {
        // Records that a one-map purchase was consumed; loadData reads this key only to log it.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("onemapfree", true).apply();
    }

    private void loadData() {
        boolean bOneMapFree = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("onemapfree", false);
        myLog.i(String.format("%s %s", "bOneMapFree", bOneMapFree));

        mIsPremium = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("proversion", false);
        myLog.i(String.format("%s %s", "mIsPremium", mIsPremium));
    }


    /**
     * Listener that's called when we finish querying and consuming purchases
     */
    class UpdateListener implements BillingManager.BillingUpdatesListener {
        /**
         * The constructor is private, so only this controller's own field creates the listener.
         */
        private UpdateListener() {}

        @Override
        public void onBillingClientSetupFinished() {
            mActivity.onBillingManagerSetupFinished();
        }

        @Override
        public void onConsumeFinished(String token, BillingResult result) {
            myLog.i("Consumption finished. Purchase token: " + token + ", result: " + result);

            // Note: We know this is the "import_onemap" SKU, because it's the one we consume in onPurchasesUpdated() method.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // On OK the flag is saved before the alert is shown. Any other code shows
                // alert_error_consuming, formatted with the result and its response code.
                myLog.i("Consumption successful. Provisioning.");
                saveData();
                mActivity.alert(R.string.alert_add_import);
            } else {
                mActivity.alert(R.string.alert_error_consuming, result, result.getResponseCode());
            }
            // The refresh runs on success and on failure alike.
            mActivity.showRefreshedUi();
            myLog.i("End consumption flow.");
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            // An empty list skips the loop, but the UI is still refreshed below.
            myLog.i("purchaseList.size() " + purchaseList.size());
            for (Purchase purchase : purchaseList) {
                myLog.i(purchase.getOriginalJson());
                ArrayList<String> skuArrayList = purchase.getSkus();
                for (String sku : skuArrayList) {
                    myLog.i(sku);
                }

                // The branches exclude each other, so a purchase listing both products is handled
                // only as an import.
                if ((skuArrayList.contains("import")) || skuArrayList.contains("import".toLowerCase())) {
                    myLog.I("You are Premium! Congratulations!!!");
                    // Each value is written with its own edit and apply. The date is formatted
                    // from the purchase time in milliseconds as a four-digit year, month and day
                    // in the device's default time zone.
                    PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("proversion", true).apply();

                    // Save order id
                    PreferenceManager.getDefaultSharedPreferences(mActivity)
                            .edit().putString("purchase.orderid", purchase.getOrderId()).apply();

                    // Save purchaseToken
                    PreferenceManager.getDefaultSharedPreferences(mActivity)
                            .edit().putString("purchase.token", purchase.getPurchaseToken()).apply();

                    // Save purchase date
                    PreferenceManager.getDefaultSharedPreferences(mActivity)
                            .edit().putString("purchase.date", new SimpleDateFormat("yyyy-MM-dd")
                                    .format(purchase.getPurchaseTime())).apply();

                    mIsPremium = true;

                } else if (skuArrayList.contains("import_onemap")) {
                    myLog.i("We have one map. Consuming it.");
                    // Consumption runs asynchronously, and its outcome arrives later in
                    // onConsumeFinished.
                    mActivity.getBillingManager().consumeAsync(purchase.getPurchaseToken());
                } else {
                    myLog.i("No purchase found");
                }
            }

            mActivity.showRefreshedUi();
        }
    }

}
