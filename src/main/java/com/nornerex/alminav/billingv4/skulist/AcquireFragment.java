/*
 * Shows a full-screen dialog that lists in-app products fetched through a BillingProvider, with a
 * loading view and an error text over the list. The query starts only once both the views and the
 * provider exist: whichever of onCreateView and onManagerReady runs second calls
 * handleManagerAndUiReady, which shows the wait screen and runs querySkuDetails. querySkuDetails
 * builds a new adapter and UiManager, takes the INAPP SKU ids from the delegates factory and
 * passes them to addSkuRows, whose asynchronous callback turns the returned details into rows. For
 * the "import" SKU the callback also writes preference values. The callback finishes by hiding the
 * wait screen, and mFeedbackMsg then decides whether an error line is shown.
 */
package com.nornerex.alminav.billingv4.skulist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornerex.alminav.R;
import com.nornerex.alminav.billingv4.billing.BillingProvider;
import com.nornerex.alminav.billingv4.skulist.row.SkuRowData;
import com.nornerex.alminav.billingv4.skulist.row.UiManager;
import com.nornerex.core.MyLog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main fragment that displays list of items available for purchase.
 */

public class AcquireFragment extends DialogFragment {

    private final MyLog myLog = new MyLog(false);

    private View mLoadingView;
    private SkusAdapter mAdapter;
    /**
     * Context kept from onAttach; the billing callback uses it to open default preferences and to
     * build the layout manager.
     */
    private Context mActivity;
    private RecyclerView mRecyclerView;
    private BillingProvider mBillingProvider;
    private TextView mErrorTextView;
    /**
     * Error text from the last query; an empty string means no error, and setWaitScreen(false)
     * shows it only when it is non-empty.
     */
    private String mFeedbackMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied in onCreate so the frameless fullscreen style is in place before the dialog is
        // built, making the fragment cover the whole screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myLog.i("");

        final View view = inflater.inflate(R.layout.acquire_fragment, container, false);

        mErrorTextView = view.findViewById(R.id.error_textview);
        mRecyclerView = view.findViewById(R.id.list);
        mLoadingView = view.findViewById(R.id.screen_wait);

        // The provider may already have been set by an earlier onManagerReady call, and then the
        // query starts now; otherwise a billing-unavailable message stays up until onManagerReady
        // arrives.
        if (mBillingProvider != null) {
            mErrorTextView.setVisibility(View.INVISIBLE);
            mErrorTextView.setText("");
            handleManagerAndUiReady();
        } else {
            myLog.i("mBillingProvider = null");
            mErrorTextView.setVisibility(View.VISIBLE);
            mErrorTextView.setText(getString(R.string.error_billing_unavailable));
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myLog.i("dismiss");
                dismiss();
            }
        });
        toolbar.setTitle(R.string.button_purchases);

        return view;
    }

    /**
     * Rebinds the existing rows without a new query, so delegates re-read purchase state; it does
     * nothing until querySkuDetails has created an adapter.
     */
    public void refreshUI() {
        myLog.i("Looks like purchases list might have been updated - refreshing the UI");

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onManagerReady(BillingProvider billingProvider) {
        myLog.i("");

        // Stored before the view check so that onCreateView, if it runs later, sees the provider
        // and starts the query itself.
        mBillingProvider = billingProvider;

        // A null list means the view is not created yet; the query is then left to onCreateView.
        if (mRecyclerView != null) {
            // Once we have the manager, we should set up the UI.
            if (mErrorTextView != null) {
                mErrorTextView.setVisibility(View.INVISIBLE);
                mErrorTextView.setText("");
            }

            myLog.i("launch handleManagerAndUiReady");
            handleManagerAndUiReady();
        } else {
            myLog.i("mRecyclerView = null");
            if (mErrorTextView != null) {
                mErrorTextView.setVisibility(View.VISIBLE);
                mErrorTextView.setText(getString(R.string.error_billing_unavailable));
            }
        }
    }

    /**
     * true hides the list, shows the loading view and clears the error text; false shows the list
     * and then mFeedbackMsg if it has text, so after a SERVICE_UNAVAILABLE result the two-line
     * message appears under the list.
     */
    private void setWaitScreen(final boolean set) {
        myLog.i(String.valueOf(set));

        mRecyclerView.setVisibility(set ? View.GONE : View.VISIBLE);
        mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
        if (mFeedbackMsg != null) {
            myLog.i("mFeedbackMsg = "+ mFeedbackMsg);
        } else {
            myLog.i("mFeedbackMsg = null");
        }
        // While waiting, the error text is always cleared, even if a message is pending.
        if (set || mFeedbackMsg == null || TextUtils.isEmpty(mFeedbackMsg)) {
            mErrorTextView.setVisibility(View.INVISIBLE);
            mErrorTextView.setText("");
        } else {
            mErrorTextView.setVisibility(View.VISIBLE);
            mErrorTextView.setText(mFeedbackMsg);
            myLog.i(mFeedbackMsg);
        }
    }

    private void handleManagerAndUiReady() {
        myLog.i("launch setWaitScreen");
        setWaitScreen(true);
        myLog.i("launch querySkuDetails");
        querySkuDetails();
    }

    /**
     * Hides the loading view and picks a message from the billing client's response code:
     * BILLING_UNAVAILABLE gets its own text, any other non-OK code the default text, and OK means
     * billing works but no products came back; skipped when the activity is gone or finishing.
     */
    private void displayAnErrorIfNeeded() {
        if (getActivity() == null || getActivity().isFinishing()) {
            myLog.i("No need to show an error - activity is finishing already");
            return;
        }

        mLoadingView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);

        // Reads through mBillingProvider, so it needs the provider to be set.
        int billingResponseCode = mBillingProvider.getBillingManager().getBillingClientResponseCode();

        if (billingResponseCode != BillingClient.BillingResponseCode.OK) {
            switch (billingResponseCode) {
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    mErrorTextView.setText(getText(R.string.error_billing_unavailable));
                    myLog.I(getText(R.string.error_billing_unavailable).toString());
                    break;
                default:
                    mErrorTextView.setText(getText(R.string.error_billing_default));
                    myLog.I(getText(R.string.error_billing_default).toString());
            }
        } else {
            mErrorTextView.setText(getText(R.string.error_no_skus));
            myLog.I(getText(R.string.error_no_skus).toString());
        }
    }

    /**
     * Does nothing when the fragment has no activity or it is finishing; otherwise every call
     * builds a fresh adapter and UiManager and an empty row list.
     */
    private void querySkuDetails() {
        myLog.i("");
        if (getActivity() == null || getActivity().isFinishing()) {
        } else {
            ArrayList<SkuRowData> data = new ArrayList<>();

            mAdapter = new SkusAdapter();
            // The adapter and UiManager point at each other, so the UiManager is set on the
            // adapter before any row can be bound.
            UiManager uiManager = createUiManager(mAdapter, mBillingProvider);
            mAdapter.setUiManager(uiManager);

            // The ids requested are those the delegates factory reports for INAPP, so adding a
            // delegate of that type adds its SKU to the query.
            final List<String> inappSkus = uiManager.getDelegatesFactory().getSkuList(BillingClient.SkuType.INAPP);
            for (String k : inappSkus) {
                myLog.I(k);
            }

            // The Runnable runs at the end of the callback for every result, so the wait screen is
            // always lifted once the query answers.
            addSkuRows(data, inappSkus, BillingClient.SkuType.INAPP, new Runnable() {
                @Override
                public void run() {
                    myLog.i("");
                    setWaitScreen(false);
                }
            });
        }
    }

    /**
     * Clears mFeedbackMsg, shows the query-started text and asks the billing manager for details
     * of skusList; rows are appended to inList in the listener, and executeWhenFinished runs last.
     */
    private void addSkuRows(final List<SkuRowData> inList, List<String> skusList,
                            final @BillingClient.SkuType String billingType, final Runnable executeWhenFinished) {
        myLog.i(billingType);
        // Reset before each query so an earlier error is not shown again after a later success.
        mFeedbackMsg = "";
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.setText(getString(R.string.start_query));
        mBillingProvider
                .getBillingManager()
                .querySkuDetailsAsync(billingType, skusList,
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult result,
                                                             List<SkuDetails> skuDetailsList) {
                                myLog.i("result.getResponseCode() "+ result.getResponseCode());
                                // On a non-OK code no rows are added; the message names the SKU
                                // type and code, and SERVICE_UNAVAILABLE adds a no-connection line
                                // on a second line.
                                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    String stringError = getContext()
                                            .getString(R.string.billing_query_error, billingType,
                                                    result.getResponseCode());
                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                                        String stringError2 = getString(R.string.noconnection);
                                        mFeedbackMsg = String.format("%s\n%s", stringError, stringError2);
                                    } else {
                                        mFeedbackMsg = stringError;
                                    }
                                    myLog.i(mFeedbackMsg);
                                } else {
                                    // OK with a null or empty list adds nothing and leaves
                                    // mFeedbackMsg empty, so the wait screen is lifted on an empty
                                    // list with no error text.
                                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                        myLog.i("ResponseCode " + result.getResponseCode());
                                        for (SkuDetails k : skuDetailsList) {
                                            String skuName = k.getSku();
                                            myLog.I("Description "+ k.getDescription());
                                            myLog.I("Sku         "+ skuName);

                                            // The id is matched ignoring case; "proversion" is
                                            // only ever set to true here, never cleared.
                                            if (skuName.equalsIgnoreCase("import")
                                                    && mBillingProvider.isPremiumPurchased()) {
                                                myLog.I("You are Premium! Congratulations!!!");
                                                // Set Premium mode activated
                                                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                                                final SharedPreferences.Editor edit = prefs.edit();
                                                edit.putBoolean("proversion", true);
                                                edit.apply();

                                            }

                                            myLog.I("Title       "+ k.getTitle());
                                            myLog.I("Type        "+ k.getType());
                                            myLog.I("JSON        "+ k.getOriginalJson());
                                            try {
                                                // productId and skuDetailsToken are read from the
                                                // raw JSON; if either key is missing, getString
                                                // throws JSONException, which is logged, and the row
                                                // is still added below.
                                                final JSONObject json = new JSONObject(k.getOriginalJson());
                                                String productId = json.getString("productId");
                                                myLog.I("productId "+ productId);
                                                String purchaseToken = json.getString("skuDetailsToken");
                                                myLog.I("skuDetailsToken "+ purchaseToken);
                                                // Stored for "import" on each query, under its own
                                                // key: "purchase.token" keeps the purchase token.
                                                if (skuName.equalsIgnoreCase("import")) {
                                                    // Keep original token for "premium"
                                                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                                                    final SharedPreferences.Editor edit = prefs.edit();
                                                    // Overwritten on every query that returns "import",
                                                    // whether or not it was bought.
                                                    edit.putString("skudetails.token", purchaseToken);
                                                    edit.apply();
                                                }
                                            } catch (JSONException e) {
                                                myLog.I(e.getMessage());
                                                e.printStackTrace();
                                            }
                                            inList.add(new SkuRowData(k, 1, billingType));
                                        }
                                        if (inList.size() == 0) {
                                            displayAnErrorIfNeeded();
                                        } else {
                                            // The adapter, card decoration and layout manager are
                                            // set only while the list has no adapter, so repeated
                                            // queries do not stack decorations; the context check
                                            // guards the LinearLayoutManager.
                                            if ((mRecyclerView.getAdapter() == null) && (mActivity != null)) {
                                                mRecyclerView.setAdapter(mAdapter);
                                                mRecyclerView.addItemDecoration(new CardsWithHeadersDecoration(mAdapter,
                                                        8, 1));
                                                mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
                                            }

                                            // Hands the accumulated rows to the adapter.
                                            mAdapter.updateData(inList);
                                        }
                                    }
                                }
                                if (executeWhenFinished != null) {
                                    executeWhenFinished.run();
                                }
                            }
                        });
    }

    /**
     * Protected hook so a subclass can supply its own UiManager for the adapter and provider.
     */
    protected UiManager createUiManager(SkusAdapter adapter,
                                        BillingProvider provider) {
        return new UiManager(adapter, provider);
    }
}
