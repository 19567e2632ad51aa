/*
 * Checks three ways a purchase fails without creating an order. With no uid set, the purchase ends
 * with code 6. With an unknown product id, it also ends with code 6. Pressing the sheet's back
 * button ends it with code 1 and closes the sheet. After all three, the server has seen no
 * create-flow request.
 */
package com.misaza.sdkbox.core.sdkbox;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.findShownView;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idleUntil;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.pressSheetButton;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startBillingServer;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startGame;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startPurchasing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.misaza.gamelauncher.GameLauncherActivity;
import com.misaza.sdk.billings.R;

import billingserver.BillingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseErrorsTest {

    @Test
    public void noUidUnknownProductAndBackButton() throws Exception {
        BillingServer server = startBillingServer();
        try {
            GameLauncherActivity game = startGame();
            SdkTestSupport.RecordingListener listener = startPurchasing(game);

            GameSdkService.purchaseItem("gems_60");
            // Each wait uses the exact list size, so the test reads the outcome of the purchase it
            // just started, not an earlier one.
            idleUntil(() -> listener.purchased.size() == 1);
            assertEquals(6, listener.purchased.get(0)[0]);
            assertNull(server.getLastCreateFlowRequest());

            GameSdkService.updateUserUid("player-1");
            GameSdkService.purchaseItem("no_such_product");
            idleUntil(() -> listener.purchased.size() == 2);
            assertEquals(6, listener.purchased.get(1)[0]);

            GameSdkService.purchaseItem("gems_60");
            pressSheetButton(R.id.gw_pay_dialog_btn_back);
            idleUntil(() -> listener.purchased.size() == 3);
            assertEquals(1, listener.purchased.get(2)[0]);
            // A null result means the pay sheet's back button is no longer shown, so the sheet was
            // dismissed.
            assertNull(findShownView(R.id.gw_pay_dialog_btn_back));
            assertNull(server.getLastCreateFlowRequest());
        } finally {
            server.stop();
        }
    }
}
