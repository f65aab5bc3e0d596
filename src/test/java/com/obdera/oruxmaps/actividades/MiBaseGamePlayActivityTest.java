/*
 * Tests the purchase screen and the gold subscription check against the billing client's test
 * purchases. Each test either sets these purchases or leaves them empty, and the teardown clears
 * them. The screen's playing and paused states are read after purchase lists are fed straight to
 * the billing manager's listener.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import unnamed.SubscriptionUtil;

/** The purchase screen and the subscription gate, with the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MiBaseGamePlayActivityTest {
    /**
     * Purchase JSON for the monthly gold product, purchased and acknowledged. The tests pair it
     * with signatures and swap its product id.
     */
    private static final String MONTHLY = "{\"orderId\":\"o1\",\"productId\":\"gold_monthly\",\"purchaseState\":0,"
            + "\"purchaseToken\":\"t1\",\"acknowledged\":true}";

    @After
    public void tearDown() {
        // The test purchases are static, so clearing them keeps one test's purchases from reaching
        // the next.
        BillingClient.setTestPurchases(null);
    }

    private static MiBaseGamePlayActivity open() {
        MiBaseGamePlayActivity screen = Robolectric.buildActivity(MiBaseGamePlayActivity.class).setup().get();
        // Runs what the activity posted to the main looper during setup, before the test reads its
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void showsUnpaidAndNothingOnSale() {
        MiBaseGamePlayActivity screen = open();

        assertFalse(screen.isPlaying());
        assertFalse(screen.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.screen_main).getVisibility());
        screen.findViewById(R.id.button_purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        // With no products on offer, the dialog's list holds a single message row.
        assertEquals(screen.getString(R.string.gp_no_products), list.getAdapter().getItem(0));
    }

    @Test
    public void aStorePurchaseWithoutTheAppsSignatureIsRefused() throws Exception {
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(MONTHLY, "c2lnbmF0dXJl")));

        MiBaseGamePlayActivity screen = open();
        assertFalse(screen.isPlaying());

        // Loads the dispatcher with the test purchase set. An empty item list afterwards means the
        // purchase was not accepted.
        Aplicacion.instance.getDispatcher().startLoading(Aplicacion.instance, () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Aplicacion.instance.getDispatcher().items.isEmpty());
        assertFalse(SubscriptionUtil.hasGoldSubscription());
    }

    @Test
    public void checkedPurchasesMarkTheirSubscriptionActive() throws Exception {
        MiBaseGamePlayActivity screen = open();

        screen.billingManager.getListener().onPurchasesLoaded(Arrays.asList(new Purchase(MONTHLY, "s")));
        assertTrue(screen.isPlaying());
        assertFalse(screen.isPaused());
        screen.billingManager.getListener().onPurchasesLoaded(Arrays.asList(
                new Purchase(MONTHLY.replace("gold_monthly", "gold_yearly"), "s")));
        assertFalse(screen.isPlaying());
        assertTrue(screen.isPaused());
    }
}
