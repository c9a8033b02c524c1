/*
 * Tests BillingV3Activity's upgrade screen in the unpaid and paid states, together with
 * Utils.checkUpgrade's count of free imports. State is staged by writing default preferences and
 * by creating empty files in the almimaps_smalltiles folder under the app's files directory.
 * Without a Play billing service the real client reports unavailable, so the SKU-row test shows
 * AcquireFragment with a BillingManager subclass that answers the SKU query synchronously. Results
 * are read from view texts, the clipboard, the latest AlertDialog and the latest toast.
 */
package com.nornerex.alminav.billingv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.nornerex.alminav.R;
import com.nornerex.alminav.billingv4.billing.BillingManager;
import com.nornerex.alminav.billingv4.billing.BillingProvider;
import com.nornerex.alminav.billingv4.skulist.AcquireFragment;
import com.nornerex.core.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The upgrade screen as MainActivity's menu item "upgrade" and a map's download.upgrade result open it. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences the activity and Utils read, so writes made here are
     * the state the screen starts from.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** Both callers start it with a plain intent. */
    private BillingV3Activity start() {
        Intent intent = new Intent(context, BillingV3Activity.class);
        BillingV3Activity activity = Robolectric.buildActivity(BillingV3Activity.class, intent).setup().get();
        // Runs the work queued on the main looper during start-up before a test reads any views.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void installMaps(String... names) throws Exception {
        // Empty files are enough because checkUpgrade counts by file name, as
        // checkUpgradeCountsFreeImports shows; mkdirs also copes with a folder that already
        // exists.
        File folder = new File(context.getFilesDir(), "almimaps_smalltiles");
        folder.mkdirs();
        for (String name : names) {
            new File(folder, name).createNewFile();
        }
    }

    /** Test code only: the prefs a bought "import" leaves behind. */
    private void setPaid() {
        // apply() updates the in-memory preferences at once, so an activity started right
        // afterwards already sees the paid state.
        prefs.edit().putBoolean("proversion", true).putString("purchase.token", "token-1")
                .putString("purchase.orderid", "GPA.1111").putString("purchase.date", "2023-11-15").apply();
    }

    private static String text(View root, int id) {
        // Throws if the id is missing under root or its view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidShowsTheFreeImportsLeft() throws Exception {
        installMaps("n52e013.map");
        BillingV3Activity activity = start();

        // One installed tile map out of 2 free imports leaves 1.
        assertEquals("Free map downloads left: 1", text(activity.getWindow().getDecorView(), R.id.tvupgrade));
        assertNotNull(((TextView) activity.findViewById(R.id.tvupgrade)).getCompoundDrawablesRelative()[0]);
        assertEquals("Upgrade", text(activity.getWindow().getDecorView(), R.id.button_purchase));
        // no Play service to bind: the client answers BILLING_UNAVAILABLE and nothing is bought
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                activity.getBillingManager().getBillingClientResponseCode());
        assertFalse(activity.isPremiumPurchased());
        assertFalse(prefs.getBoolean("proversion", false));
    }

    @Test
    public void purchaseListShowsTheBillingError() {
        BillingV3Activity activity = start();
        // The Upgrade button opens the purchase-list dialog fragment. Its SKU query fails with the
        // unavailable client, so the error text is shown and no adapter is set.
        activity.findViewById(R.id.button_purchase).performClick();
        idle();

        View list = activity.getDialogFragment().getView();
        assertEquals("Error querying inapp products (code 3)", text(list, R.id.error_textview));
        assertEquals(View.VISIBLE, list.findViewById(R.id.error_textview).getVisibility());
        assertNull(((RecyclerView) list.findViewById(R.id.list)).getAdapter());
        assertFalse(prefs.getBoolean("proversion", false));
    }

    @Test
    public void paidStateShowsThePurchase() {
        setPaid();
        BillingV3Activity activity = start();
        View root = activity.getWindow().getDecorView();

        assertEquals("Premium version: unlimited map downloads.", text(root, R.id.tvupgrade));
        assertEquals("Show purchase", text(root, R.id.button_purchase));
        assertEquals("GPA.1111", text(root, R.id.purchase_orderid));
        assertEquals("2023-11-15", text(root, R.id.purchase_date));

        // The token button copies the stored purchase token to the clipboard and also shows it in
        // an alert.
        activity.findViewById(R.id.button_purchase_token).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("token-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("token-1", shadowOf(dialog).getMessage().toString());
    }

    /** The SKU rows, answered by a manager the test feeds; the SKU token no longer replaces the purchase token. */
    @Test
    public void skuRowsKeepThePurchaseToken() throws Exception {
        setPaid();
        final BillingV3Activity activity = start();
        final List<SkuDetails> skus = Arrays.asList(
                new SkuDetails("{\"productId\":\"import\",\"type\":\"inapp\",\"title\":\"Premium\",\"price\":\"4,99 €\","
                        + "\"description\":\"Unlimited maps\",\"skuDetailsToken\":\"sku-token\"}"),
                new SkuDetails("{\"productId\":\"import_onemap\",\"type\":\"inapp\",\"title\":\"One map\",\"price\":\"0,99 €\","
                        + "\"description\":\"One more map\",\"skuDetailsToken\":\"sku-token-2\"}"));
        // Only querySkuDetailsAsync is overridden: it answers at once with OK and both SKUs, so
        // the fragment gets rows without a billing service.
        final BillingManager answering = new BillingManager(activity, activity.getViewController().getUpdateListener()) {
            @Override
            public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
                listener.onSkuDetailsResponse(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.OK).build(), skus);
            }
        };
        AcquireFragment fragment = new AcquireFragment();
        fragment.show(activity.getSupportFragmentManager(), "acquire");
        // The provider is handed in right after show(), and idle() then runs the pending
        // transaction and any queued work.
        fragment.onManagerReady(new BillingProvider() {
            public BillingManager getBillingManager() { return answering; }
            public boolean isPremiumPurchased() { return activity.isPremiumPurchased(); }
        });
        idle();

        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // A RecyclerView creates its child rows only during layout, so without measure() and
        // layout() getChildCount() would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        View premium = null, oneMap = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are told apart by title, and any row that is not "Premium" is taken as the
            // one-map row.
            if (text(row, R.id.sku_title).equals("Premium")) premium = row; else oneMap = row;
        }
        assertEquals("4,99 €", text(premium, R.id.sku_price));
        // The owned premium row shows "Owned" together with the purchase date stored in
        // preferences.
        assertEquals("Owned\n2023-11-15", text(premium, R.id.sku_button));
        assertEquals("Owned", text(oneMap, R.id.sku_button));
        // With premium owned, the one-map row reads "Owned" and is disabled, so it cannot be
        // bought again.
        assertFalse(oneMap.findViewById(R.id.sku_button).isEnabled());
        premium.findViewById(R.id.sku_button).performClick();
        assertEquals("You own this already.", ShadowToast.getTextOfLatestToast());

        // The purchase token stays as it was, and the SKU token is stored under its own key,
        // skudetails.token.
        assertEquals("token-1", prefs.getString("purchase.token", ""));
        assertEquals("sku-token", prefs.getString("skudetails.token", ""));
    }

    /** Utils.checkUpgrade: 2 free imports (+1 bought one-map), only installed tile maps count, never below 0; premium is -1. */
    @Test
    public void checkUpgradeCountsFreeImports() throws Exception {
        assertEquals(2, Utils.checkUpgrade(context));
        installMaps("world.map", "berlin.map", "n52e013.map.zip", "n52e013.map");
        // Of the four files only "n52e013.map" counts; world.map, berlin.map and the .zip file do
        // not, so 2 - 1 = 1.
        assertEquals(1, Utils.checkUpgrade(context));
        prefs.edit().putBoolean("onemapfree", true).apply();
        // The bought one-map download raises the allowance to 3, so 3 - 1 = 2.
        assertEquals(2, Utils.checkUpgrade(context));
        installMaps("n52e014.map", "s01w001.map", "n53e013.map");
        // Four counted maps against 3 allowed would give -1, but the result stops at 0.
        assertEquals(0, Utils.checkUpgrade(context));
        prefs.edit().putBoolean("proversion", true).apply();
        // Premium returns -1 whatever maps are installed.
        assertEquals(-1, Utils.checkUpgrade(context));
    }
}
