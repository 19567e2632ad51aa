/*
 * Runs three Alipay purchases with one listener and a single BillingServer, each reaching a
 * different outcome. With no scripted payment answer, the purchase ends with code 1 and no data.
 * With a payment answer but an order the server never marks paid, it ends with code 6 and no data.
 * After setSandbox(true), the create-flow request carries sandbox=true and Alipay's EnvUtils is
 * switched to sandbox.
 */
package com.misaza.sdkbox.core.sdkbox;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idleUntil;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.pressSheetButton;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startBillingServer;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startGame;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startPurchasing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.misaza.gamelauncher.GameLauncherActivity;
import com.misaza.sdk.billings.R;

import billingserver.BillingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayUnpaidTest {

    /**
     * Clears earlier results first, so get(0) is the outcome of this purchase alone. It waits
     * until exactly that outcome has been recorded.
     */
    private static Object[] purchase(SdkTestSupport.RecordingListener listener) {
        listener.purchased.clear();
        GameSdkService.purchaseItem("gems_60");
        pressSheetButton(R.id.gw_pay_dialog_btn_alipay);
        idleUntil(() -> !listener.purchased.isEmpty());
        return listener.purchased.get(0);
    }

    @Test
    public void unpaidOrdersEndWithCancelOrErrorAndSandboxReachesServerAndAlipay() throws Exception {
        BillingServer server = startBillingServer();
        try {
            GameLauncherActivity game = startGame();
            SdkTestSupport.RecordingListener listener = startPurchasing(game);
            GameSdkService.updateUserUid("player-7");

            // No PayTask answer is scripted for this purchase, and the result is code 1 with null
            // data.
            Object[] unpaid = purchase(listener);
            assertEquals(1, unpaid[0]);
            assertNull(unpaid[1]);
            // The "sandbox" key is left out of the create-flow request entirely until
            // setSandbox(true) has been called.
            assertFalse(server.getLastCreateFlowRequest().has("sandbox"));

            PayTask.answerNextPayment("9000");
            // The payment step answers, but the server is never told the order is paid, so the
            // purchase ends with code 6.
            Object[] neverPaid = purchase(listener);
            assertEquals(6, neverPaid[0]);
            assertNull(neverPaid[1]);

            GameSdkService.setSandbox(true);
            // The result of this purchase is ignored. Only the sandbox effects on the server
            // request and on EnvUtils are checked.
            purchase(listener);
            assertTrue(server.getLastCreateFlowRequest().getBoolean("sandbox"));
            assertTrue(EnvUtils.isSandBox());
        } finally {
            server.stop();
        }
    }
}
