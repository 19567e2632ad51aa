/*
 * One Robolectric test runs BillingClient's purchase flow against a local billing server that has
 * been given one product. launchBillingFlow returns code 0 at once. The pay sheet shows the
 * product's name and price only after the client has fetched them. Pressing back on the sheet then
 * reports code 1 to the purchase listener.
 */
package com.misaza.sdk.billings.api;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.findShownView;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idleUntil;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.pressSheetButton;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.misaza.sdk.billings.R;
import com.misaza.sdkbox.core.sdkbox.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;

import billingserver.BillingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingFlowTest {

    @Test
    public void productMissingFromTheCacheIsFetchedByTheFlow() throws Exception {
        BillingServer server = SdkTestSupport.startBillingServer();
        try {
            server.putProduct("com.misaza.bcr1.gems60", "consumable", "60 gems", "8.00", 800, "CNY");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            List<Integer> results = new ArrayList<>();
            // The listener records only response codes and ignores the purchases; the API URL
            // points the client at the local server.
            BillingClient client = BillingClient.newBuilder(activity).setAppId("bcr1app").setAppSecret("bcr1secret2024")
                    .setBundleId("com.misaza.bcr1").setApiUrl("http://127.0.0.1:18080/")
                    .setListener((result, purchases) -> results.add(result.getResponseCode())).build();

            assertEquals(0, client.launchBillingFlow(activity, "com.misaza.bcr1.gems60").getResponseCode());
            // Polls the looper until the sheet's name view exists, because the product is not yet
            // known when the flow starts.
            idleUntil(() -> findShownView(R.id.gw_pay_dialog_tv_product_name) != null);
            assertEquals("60 gems", ((TextView) findShownView(R.id.gw_pay_dialog_tv_product_name)).getText().toString());
            // The price text is the sign for CNY followed by the "8.00" string given to
            // putProduct.
            assertEquals("¥8.00", ((TextView) findShownView(R.id.gw_pay_dialog_tv_product_price)).getText().toString());

            pressSheetButton(R.id.gw_pay_dialog_btn_back);
            idleUntil(() -> !results.isEmpty());
            // Exactly one result, code 1, reaches the listener after back is pressed.
            assertEquals(List.of(1), results);
        } finally {
            server.stop();
        }
    }
}
