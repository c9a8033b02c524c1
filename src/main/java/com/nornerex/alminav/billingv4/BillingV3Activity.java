/*
 * Runs the purchase screen. It builds the view controller and the billing manager, then shows
 * either a premium view or a free-imports view from stored preferences. The controller's update
 * listener is passed to the billing manager, so billing callbacks come back into this activity
 * through onBillingManagerSetupFinished, alert and showRefreshedUi. The purchase button opens the
 * acquire dialog, which is told the manager is ready either right away or when setup finishes
 * later. Screen orientation is locked while the activity lives and restored in onDestroy.
 */
package com.nornerex.alminav.billingv4;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.nornerex.alminav.R;
import com.nornerex.alminav.billingv4.billing.BillingManager;
import com.nornerex.alminav.billingv4.billing.BillingProvider;
import com.nornerex.alminav.billingv4.skulist.AcquireFragment;
import com.nornerex.core.MyLog;
import com.nornerex.core.utils.Utils;
import com.android.billingclient.api.BillingClient;

public class BillingV3Activity extends FragmentActivity

        implements BillingProvider {
    private final MyLog myLog = new MyLog(false);

    // The dialog that shows the skus.
    private AcquireFragment mAcquireFragment;
    // Reference to billing manager
    private BillingManager mBillingManager;
    // View controller for the UI
    private MainViewController mViewController;
    // View screens to show users.
    private View mScreenWait;
    private View mScreenMain;
    // Restore 'requestedOrientation' when done
    private int mPrevOrientation;
    /**
     * Kept as a field because updateUi switches its label between the purchase text and the
     * show-purchase text.
     */
    private Button mButPurchase;

    /**
     * onCreate rejects any package name starting with this prefix by throwing a RuntimeException,
     * so such a build cannot open this screen.
     */
    private static final String DEFAULT_PACKAGE_PREFIX = "com.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The navigation arrow finishes the activity, and onDestroy then releases the billing
        // manager and restores orientation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     myLog.i("finish");
                                                     finish();
                                                 }
                                             }
        );
        toolbar.setTitle(R.string.button_purchase);

        // Must be created before the billing manager, because the manager's constructor takes this
        // controller's update listener. It must also exist before updateUi, which reads the
        // premium flag through it.
        mViewController = new MainViewController(this);

        // The sample package name must not be used
        if (getPackageName().startsWith(DEFAULT_PACKAGE_PREFIX)) {
            throw new RuntimeException("Please change the sample's package name!");
        }

        // Restore the fragment's instance
        if (savedInstanceState != null) {
            // After the activity is recreated, the fragment manager brings back a dialog that was
            // showing, under the same tag that onPurchaseButtonClicked uses. Binding it here keeps
            // isAcquireFragmentShown and the setup callback pointed at that instance rather than
            // at a new one.
            mAcquireFragment = (AcquireFragment)
                    getSupportFragmentManager().findFragmentByTag(AcquireFragment.class.getSimpleName());
        }

        // lock screen
        mPrevOrientation = getRequestedOrientation();
        // The earlier value is kept in mPrevOrientation so that onDestroy can put it back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Create and initialize BillingManager which talks to BillingLibrary
        mBillingManager = new BillingManager(this, mViewController.getUpdateListener());

        mScreenWait = findViewById(R.id.screen_wait);
        mScreenMain = findViewById(R.id.screen_main);

        // Pressing this button leads to the in-app billing dialog.
        mButPurchase = findViewById(R.id.button_purchase);
        mButPurchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                onPurchaseButtonClicked(arg0);
            }
        });

        // Force Update Screen
        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start a query to the Google billing services for current purchases
        if (mBillingManager != null) {
            // Purchases are queried only while the client reports OK; for any other code the code
            // is logged and no query is made.
            if (mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
                mBillingManager.queryPurchases();
            } else {
                myLog.i("mBillingManager.getBillingClientResponseCode() " + mBillingManager.getBillingClientResponseCode());
            }
        } else {
            myLog.I("mBillingManager = null");
        }
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;

    }

    @Override
    public boolean isPremiumPurchased() {
        return mViewController.isPremiumPurchased();

    }

    /**
     * Handler to Purchase Button here
     *
     * @param arg0 arg0
     */
    public void onPurchaseButtonClicked(final View arg0) {
        myLog.i("Purchase button clicked.");
        if (mAcquireFragment == null) {
            mAcquireFragment = new AcquireFragment();
        }

        // A fragment that exists but is not visible, for example after it was dismissed, is shown
        // again as the same instance.
        if (!isAcquireFragmentShown()) {
            mAcquireFragment.show(getSupportFragmentManager(), AcquireFragment.class.getSimpleName());
            if (mBillingManager != null) {
                // Any code numerically above SERVICE_DISCONNECTED passes, and the fragment is then
                // told the manager is ready. For lower codes this step is skipped, and
                // onBillingManagerSetupFinished informs the fragment once setup completes.
                if (mBillingManager.getBillingClientResponseCode() > BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    mAcquireFragment.onManagerReady(this);
                } else {
                    myLog.i("mBillingManager.getBillingClientResponseCode() " + mBillingManager.getBillingClientResponseCode());
                }
            } else {
                myLog.I("mBillingManager = null");
            }
        }
    }

    @Override
    public void onDestroy() {
        myLog.i("Destroying helper.");
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        // Runs before super.onDestroy and undoes the lock taken in onCreate.
        setRequestedOrientation(mPrevOrientation);
        super.onDestroy();
    }

    /**
     * The update listener calls this after a purchase update or a consumption. It hides the wait
     * screen, redraws the status from preferences and, if the dialog has been created, refreshes
     * its list.
     */
    public void showRefreshedUi() {
        myLog.i("");
        setWaitScreen(false);
        updateUi();
        if (mAcquireFragment != null) {
            mAcquireFragment.refreshUI();
        }
    }

    /**
     * Show an alert dialog to the user with a simple message
     *
     * @param messageId resource id of the message to be shown
     */
    void alert(int messageId) {
        // With a null optional parameter the three-argument overload uses the message resource
        // unchanged, so the 0 is never formatted.
        alert(messageId, null, 0);
    }

    /**
     * Show an alert dialog to the user with 2 parameters
     *
     * @param messageId   resource id of the message to be shown
     * @param optionalParam if message has a placeholder parameter, its value
     * @param responseCode response code to be shown in the dialog
     */
    void alert(int messageId, Object optionalParam, int responseCode) {
        // Throws instead of posting to the main thread, so every caller must already be on the
        // main thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Dialog could be shown only from the main thread");
        }
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setNeutralButton("OK", null);

        if (optionalParam == null) {
            bld.setMessage(messageId);
        } else {
            // The message resource is a format string with two arguments, the parameter and the
            // response code; for example, alert_error_consuming receives the BillingResult and its
            // response code.
            bld.setMessage(
                    getResources().getString(messageId, optionalParam, responseCode));
        }
        bld.create().show();
    }

    /**
     * Covers a dialog that was opened before setup finished, when onPurchaseButtonClicked skipped
     * onManagerReady. A null fragment means the dialog was never created, and nothing is done.
     */
    void onBillingManagerSetupFinished() {
        myLog.i("");
        if (mAcquireFragment != null) {
            mAcquireFragment.onManagerReady(this);
        }
    }

    private int getLayoutResId() {
        return R.layout.activity_billing;
    }

    public MainViewController getViewController() {
        return mViewController;
    }

    /**
     * Exactly one of the two screens is visible: true shows the wait screen, false shows the main
     * screen.
     */
    private void setWaitScreen(boolean set) {
        mScreenMain.setVisibility(set ? View.GONE : View.VISIBLE);
        mScreenWait.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    private void setImageResourceWithTestTag(ImageView imageView, int resId) {
        imageView.setImageResource(resId);
        imageView.setTag(resId);
    }

    private void updateUi() {

        // Force Update Screen
        myLog.i("Updating the UI. Thread: " + Thread.currentThread().getName());

        TextView tvupgrade = this.findViewById(R.id.tvupgrade);

        // Non-premium path. Utils.checkUpgrade returns the number of free imports, or -1, which is
        // displayed the same way as premium.
        if (!isPremiumPurchased()) {
            int iAllowedImports = Utils.checkUpgrade(this); //get free import status
            myLog.i("iAllowedImports " + iAllowedImports);

            if (iAllowedImports == -1) // Premium is done
            {
                tvupgrade.setText(getString(R.string.tvpremium));
                // Load image for Premium
                tvupgrade.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_crown_36dp), null, null, null);
            } else {
                // The count is inserted into the status text. Above 0 a smaller crown is set; at 0
                // the view keeps whatever drawable it already had.
                tvupgrade.setText(getString(R.string.infoupgrade_mapstatus, iAllowedImports)); // Get Text from strings.xml and add Integer to there

                if (iAllowedImports > 0) {
                    tvupgrade.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_crown_24dp), null, null, null);
                }
            }
            mButPurchase.setText(getString(R.string.button_purchase));

        } else {
            myLog.i("isPremiumPurchased() " + isPremiumPurchased());
            // Update buttons
            tvupgrade.setText(getString(R.string.tvpremium));

            // Load image for Premium
            tvupgrade.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_crown_36dp), null, null, null);

            mButPurchase.setText(getString(R.string.show_purchase));

            // Get purchaseToken
            final String purchaseToken;
            // MainViewController writes these three values when an import purchase arrives. A
            // missing key yields an empty string, so the token and the fields below then show
            // blank.
            purchaseToken = PreferenceManager.getDefaultSharedPreferences(this).getString("purchase.token", "");
            myLog.i("purchaseToken " + purchaseToken);

            // Get purchaseDate
            final String purchaseDate;
            purchaseDate = PreferenceManager.getDefaultSharedPreferences(this).getString("purchase.date", "");
            myLog.i("purchaseDate " + purchaseDate);

            // Get purchaseOrderid
            final String purchaseOrderid;
            purchaseOrderid = PreferenceManager.getDefaultSharedPreferences(this).getString("purchase.orderid", "");
            myLog.i("purchaseOrderid " + purchaseOrderid);

            // While premium is active, show as button purchase token
            final Button butToken = findViewById(R.id.button_purchase_token);
            // The listener is set again on every premium refresh and captures the token read
            // during this call.
            butToken.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("purchase.token", purchaseToken);
                    // getSystemService may return null, in which case copying is skipped but the
                    // dialog still shows the token.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(BillingV3Activity.this)
                            .setTitle(butToken.getText())
                            .setMessage(purchaseToken)
                            .create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                }
            });


            TextView tvpurchaseorderid = findViewById(R.id.purchase_orderid);
            tvpurchaseorderid.setText(purchaseOrderid);

            TextView tvpurchasedate = findViewById(R.id.purchase_date);
            tvpurchasedate.setText(purchaseDate);
        }
    }

    public boolean isAcquireFragmentShown() {
        // False when the fragment was never created or is not currently visible;
        // onPurchaseButtonClicked uses this to avoid a second show() call.
        boolean bResult = mAcquireFragment != null && mAcquireFragment.isVisible();
        myLog.i("bResult " + bResult);
        return bResult;
    }

    public DialogFragment getDialogFragment() {
        return mAcquireFragment;
    }
}
