/*
 * Wraps one billing client for a screen. The constructor starts the connection and, on success,
 * tells the listener that setup is finished and queries the owned purchases. Every request goes
 * through executeServiceRequest, which runs it at once while mIsServiceConnected is set and
 * otherwise reconnects first; a disconnect clears the flag, so the next request reconnects.
 * Purchases from the purchase flow and from the query both pass through deliverPurchases before
 * the listener sees them. destroy ends the connection.
 */
package com.nornerex.alminav.billingv4.billing;

import android.app.Activity;
import android.content.Context;

import com.nornerex.core.MyLog;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing client: connects it, queries the purchases and the SKU details, starts
 * the purchase flow and consumes. The client answers on its own threads; every reply reaches the
 * caller on the UI thread. Only purchases
 * in the purchased state are handed on (pending ones are not bought yet); bought ones not yet
 * acknowledged are acknowledged, else Play refunds them.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final MyLog myLog = new MyLog(false);

    /** Response code before the first connection attempt has finished. */
    private static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * Listener of the purchases and consumptions, called on the UI thread.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, BillingResult result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /** What a request does when the client cannot be connected. */
    private interface FailedRequest {
        void onFailed(BillingResult result);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;
    /**
     * Set only by a successful connection callback and cleared by onBillingServiceDisconnected;
     * executeServiceRequest reads it to choose between running at once and reconnecting.
     */
    private boolean mIsServiceConnected;
    /**
     * Overwritten by every finished connection attempt, successful or not.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // The client accepts pending purchases, which is why deliverPurchases must skip them;
        // setListener(this) routes purchase-flow results to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();

        // No failure handler here: a failed first connection only records its response code. On
        // success the flag is already set, so queryPurchases runs at once.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                queryPurchases();
            }
        }, null);
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Response code of the last connection attempt; BILLING_MANAGER_NOT_INITIALIZED before the first.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Purchases made in the purchase flow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any other code, a cancelled flow among them, is only logged and the listener is not
        // told.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            deliverPurchases(purchases);
        } else {
            myLog.i("onPurchasesUpdated() code " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }

    /**
     * Queries the in-app purchases the account owns and hands them to the listener.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Only in-app products are queried; subscriptions are not.
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On an error code the listener is not called, so it keeps
                                // whatever it showed before.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    deliverPurchases(purchases);
                                } else {
                                    myLog.i("queryPurchases() code " + billingResult.getResponseCode());
                                }
                            }
                        });
                    }
                });
            }
        }, new FailedRequest() {
            @Override
            public void onFailed(BillingResult result) {
                myLog.i("queryPurchases() not connected, code " + result.getResponseCode());
            }
        });
    }

    /**
     * The listener hears back either way: with the client's answer, or with the connection's
     * failed result and a null list.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                            }
                        });
                    }
                });
            }
        }, new FailedRequest() {
            @Override
            public void onFailed(BillingResult result) {
                // Already on the UI thread, since startServiceConnection posts its callback there.
                listener.onSkuDetailsResponse(result, null);
            }
        });
    }

    public void initiatePurchaseFlow(final SkuDetails skuDetails) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                // Only the launch result is known here; a completed purchase arrives later through
                // onPurchasesUpdated.
                BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
                myLog.i("launchBillingFlow() code " + result.getResponseCode());
            }
        }, new FailedRequest() {
            @Override
            public void onFailed(BillingResult result) {
                myLog.i("initiatePurchaseFlow() not connected, code " + result.getResponseCode());
            }
        });
    }

    /**
     * The listener always gets onConsumeFinished for this token, with either the client's result
     * or the failed connection result.
     */
    public void consumeAsync(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(final BillingResult billingResult, final String token) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBillingUpdatesListener.onConsumeFinished(token, billingResult);
                            }
                        });
                    }
                });
            }
        }, new FailedRequest() {
            @Override
            public void onFailed(BillingResult result) {
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, result);
            }
        });
    }

    public void destroy() {
        myLog.i("Destroying the manager.");
        mBillingClient.endConnection();
    }

    private void deliverPurchases(List<Purchase> purchases) {
        // A new list, so the caller's list is never changed; if every purchase is pending, the
        // listener gets an empty list.
        List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                myLog.i("Not bought yet: " + purchase.getOrderId());
                continue;
            }
            // Acknowledging is not awaited: [bought and unacknowledged, pending] sends one
            // acknowledgement and delivers a list of one. If the acknowledgement fails, a later
            // queryPurchases finds the purchase still unacknowledged and tries again.
            if (!purchase.isAcknowledged()) {
                acknowledge(purchase.getPurchaseToken());
            }
            bought.add(purchase);
        }
        mBillingUpdatesListener.onPurchasesUpdated(bought);
    }

    private void acknowledge(final String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // Sent straight to the client rather than through executeServiceRequest, since it only
        // runs after a reply from a connected client; its result is only logged.
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                myLog.i("acknowledgePurchase() code " + billingResult.getResponseCode());
            }
        });
    }

    /**
     * Runs the request now if the client is connected, else after connecting; if connecting fails,
     * onFailed gets the client's answer (null: nothing to tell).
     */
    private void executeServiceRequest(Runnable request, FailedRequest onFailed) {
        if (mIsServiceConnected) {
            // Runs on the caller's thread.
            request.run();
        } else {
            // The request then runs later, on the UI thread, and only if the connection succeeds.
            startServiceConnection(request, onFailed);
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess, final FailedRequest onFailed) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                // Moves to the UI thread so the flag, the code and the follow-up all run there.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myLog.i("Setup finished. Response code: " + billingResult.getResponseCode());
                        mBillingClientResponseCode = billingResult.getResponseCode();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mIsServiceConnected = true;
                            executeOnSuccess.run();
                        } else if (onFailed != null) {
                            onFailed.onFailed(billingResult);
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; the flag makes the next request start a new connection.
                mIsServiceConnected = false;
            }
        });
    }
}
