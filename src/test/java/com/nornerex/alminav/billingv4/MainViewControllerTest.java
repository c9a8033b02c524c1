/*
 * Drives purchase handling in BillingV3Activity's view controller by calling its update listener
 * directly with Purchase objects built from JSON, then reads default preferences and the upgrade
 * TextView. A purchase of "import" turns on premium and stores its order id, token and date, while
 * an unknown SKU changes nothing. An "import_onemap" purchase is first sent for consumption, and
 * only a consume reported as OK sets onemapfree. start() builds a fresh activity for every test.
 */
package com.nornerex.alminav.billingv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.nornerex.alminav.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** MainViewController's purchase handling, fed purchases as the BillingManager callback hands them on. */
@RunWith(RobolectricTestRunner.class)
public class MainViewControllerTest {
    private BillingV3Activity activity;
    private SharedPreferences prefs;

    @Before
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillingV3Activity.class);
        // setup() takes the activity through create, start and resume, so its views and view
        // controller exist before feed() is called.
        activity = Robolectric.buildActivity(BillingV3Activity.class, intent).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * The JSON fixes orderId "GPA.2222" and a purchaseTime in milliseconds, which is what the
     * stored date text is formatted from; only the SKU and the token vary. The final idle runs UI
     * work posted by the listener.
     */
    private void feed(String sku, String token) throws Exception {
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.2222\",\"packageName\":\"com.nornerex.alminav\","
                + "\"productId\":\"" + sku + "\",\"purchaseTime\":1700049600000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"" + token + "\",\"acknowledged\":true}", "signature");
        activity.getViewController().getUpdateListener().onPurchasesUpdated(Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String upgradeText() {
        return ((TextView) activity.findViewById(R.id.tvupgrade)).getText().toString();
    }

    private String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the message of the most recently shown platform AlertDialog, the way the
        // controller reports errors and results.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void premiumPurchaseIsStoredAndShown() throws Exception {
        feed("other", "token-0");
        // A SKU the controller does not know leaves both the premium flag and the stored token at
        // their defaults.
        assertFalse(prefs.getBoolean("proversion", false));
        assertEquals("", prefs.getString("purchase.token", ""));

        feed("import", "token-1");
        assertTrue(activity.isPremiumPurchased());
        assertTrue(prefs.getBoolean("proversion", false));
        assertEquals("GPA.2222", prefs.getString("purchase.orderid", ""));
        assertEquals("token-1", prefs.getString("purchase.token", ""));
        assertEquals("2023-11-15", prefs.getString("purchase.date", ""));
        // Premium replaces the free-download count in the upgrade text.
        assertEquals("Premium version: unlimited map downloads.", upgradeText());
    }

    @Test
    public void oneMapPurchaseIsConsumedBeforeItCounts() throws Exception {
        // the consume goes to the client, which has no billing service: error alert, nothing added
        feed("import_onemap", "token-2");
        // The alert message carries the response code the client returned for the failed consume.
        assertTrue(latestAlert().startsWith("Error while consuming: "));
        assertTrue(latestAlert().endsWith("(code 3)"));
        assertFalse(prefs.getBoolean("onemapfree", false));
        assertFalse(activity.isPremiumPurchased());

        // a consume the client confirms adds the free map
        activity.getViewController().getUpdateListener().onConsumeFinished("token-2",
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
        // Calling onConsumeFinished with OK and the same token stands in for the client confirming
        // the consume.
        assertEquals("One more map download has been added.", latestAlert());
        assertTrue(prefs.getBoolean("onemapfree", false));
        // With no maps installed, 2 free downloads plus 1 bought one-map download give 3.
        assertEquals("Free map downloads left: 3", upgradeText());
    }
}
