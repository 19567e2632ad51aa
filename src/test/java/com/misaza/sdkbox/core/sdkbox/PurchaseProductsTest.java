/*
 * Checks where product prices come from. Loading reports false with the configured catalog while
 * the billing connection cannot complete, and again when the server is down. Once the server has
 * products, loading reports true, and the server's price for gems_60 replaces the configured one.
 * The same activity and listener are reused, so each load() call clears the earlier result first.
 */
package com.misaza.sdkbox.core.sdkbox;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idleUntil;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.initializeSdk;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startBillingServer;
import static org.junit.Assert.assertEquals;

import com.misaza.gamelauncher.GameLauncherActivity;
import com.misaza.sdkbox.core.sdkbox.iap.GSProductData;

import java.util.List;

import billingserver.BillingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseProductsTest {

    /**
     * Clears earlier results, triggers loadProducts, waits for one answer and checks its success
     * flag. It returns the product list from slot 1.
     */
    @SuppressWarnings("unchecked")
    private static List<GSProductData> load(SdkTestSupport.RecordingListener listener, boolean success) {
        listener.productsUpdated.clear();
        GameSdkService.loadProducts();
        idleUntil(() -> !listener.productsUpdated.isEmpty());
        assertEquals(success, listener.productsUpdated.get(0)[0]);
        return (List<GSProductData>) listener.productsUpdated.get(0)[1];
    }

    /**
     * A billing connection that fails (the window is not attached yet, so the connection's
     * follow-up can't be posted), then a server that is down, both report false with the
     * configured products; a reachable server's prices replace them.
     */
    @Test
    public void serverPricesReplaceCatalogPricesAndServerDownReportsFalse() throws Exception {
        // The controller is kept rather than just the activity, so the window can be made visible
        // later on.
        ActivityController<GameLauncherActivity> controller =
                Robolectric.buildActivity(GameLauncherActivity.class).create().start().resume();
        initializeSdk(controller.get());
        SdkTestSupport.RecordingListener listener = new SdkTestSupport.RecordingListener();
        GameSdkService.setPurchaseListener(listener);
        // The first load fails, and gems_60 keeps its configured price of "6.00".
        assertEquals("6.00", load(listener, false).get(0).price);

        // Making the activity visible lets the connection complete. The load still fails because
        // no server is running yet.
        controller.visible();
        List<GSProductData> configured = load(listener, false);
        assertEquals("6.00", configured.get(0).price);

        BillingServer server = startBillingServer();
        try {
            // Products are registered on the server under store skus. The second product has a
            // server price of "0.00" and 0 cents.
            server.putProduct("com.misaza.bcr1.gems60", "consumable", "60 gems", "8.00", 800, "CNY");
            server.putProduct("com.misaza.bcr1.monthcard", "nonconsumable", "Month card", "0.00", 0, "CNY");
            List<GSProductData> products = load(listener, true);
            // Results come back under the game-side id gems_60, with the server's "8.00" and 800
            // cents.
            assertEquals("gems_60", products.get(0).productId);
            assertEquals("8.00", products.get(0).price);
            assertEquals(800, products.get(0).priceCents);
            // The second product reports "30.00" and 3000 cents, not the server's "0.00" and 0.
            assertEquals("30.00", products.get(1).price);
            assertEquals(3000, products.get(1).priceCents);
        } finally {
            server.stop();
        }
    }
}
