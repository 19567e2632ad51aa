/*
 * Drives a complete Alipay purchase through GameSdkService against a local BillingServer. The
 * player picks Alipay on the pay sheet, and the SDK creates an order on the server. The test then
 * marks that order paid and waits for the listener to receive the purchase. After that it queries,
 * finishes, queries again and finishes with a blank id. The steps depend on each other: markPaid
 * needs the order id that the server records only after the create-flow request, and
 * finishTransaction needs the transaction id and token from the delivered purchase.
 */
package com.misaza.sdkbox.core.sdkbox;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idleUntil;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.pressSheetButton;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startBillingServer;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startGame;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startPurchasing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.alipay.sdk.app.PayTask;
import com.misaza.gamelauncher.GameLauncherActivity;
import com.misaza.sdk.billings.R;
import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.sdkbox.iap.GSPurchaseData;

import billingserver.BillingServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayPurchaseTest {
    private BillingServer server;

    @Before
    public void startServer() throws Exception {
        server = startBillingServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void paidPurchaseIsDeliveredQueriedAndFinished() throws Exception {
        GameLauncherActivity game = startGame();
        // Installs a signing certificate before the purchase starts, so the fingerprint sent with
        // the create-flow request comes from a real certificate.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
                new Signature[]{new Signature("bcr1 certificate".getBytes())};
        SdkTestSupport.RecordingListener listener = startPurchasing(game);
        // A uid must be set before purchaseItem. Without one, PurchaseErrorsTest shows the
        // purchase ending with code 6 before the server is contacted.
        GameSdkService.updateUserUid("player-42");

        // Scripts the answer PayTask gives to the next payment. It is consumed by the Alipay step
        // started by the button press below.
        PayTask.answerNextPayment("9000");
        GameSdkService.purchaseItem("gems_60");
        pressSheetButton(R.id.gw_pay_dialog_btn_alipay);
        // Waits until the server has created the order, because markPaid needs its id. The SDK
        // then learns the order is paid and reports the purchase.
        idleUntil(() -> server.getLastOrderId() != null);
        server.markPaid(server.getLastOrderId());
        idleUntil(() -> !listener.purchased.isEmpty());

        // A purchase result is an array whose slot 0 holds the code (0 here) and slot 1 the
        // GSPurchaseData.
        assertEquals(0, listener.purchased.get(0)[0]);
        GSPurchaseData data = (GSPurchaseData) listener.purchased.get(0)[1];
        assertEquals("gems_60", data.getProductId());
        // The game-side product id gems_60 maps to the store sku com.misaza.bcr1.gems60. The
        // server's order id becomes the transaction id.
        assertEquals("com.misaza.bcr1.gems60", data.getSku());
        assertEquals("tap", data.getChannel());
        assertEquals(server.getLastOrderId(), data.getTransactionId());
        assertTrue(!data.getPurchaseToken().isEmpty());

        JSONObject request = server.getLastCreateFlowRequest();
        LocalUser user = GameSdkService.getCurrentUser();
        assertEquals("player-42", request.getString("accountIdentifier"));
        assertEquals("tap", request.getString("channel"));
        assertEquals(user.getOpenId(), request.getString("openId"));
        assertEquals("ALIPAY", request.getString("payMethod"));
        // The fingerprint is a SHA-1 digest written as two hex digits per byte, joined by colons:
        // 20 × 2 + 19 = 59 characters.
        assertEquals(59, request.getString("fingerprint").length());
        assertEquals(AppUtils.getAppSignature(game), request.getString("fingerprint"));

        GameSdkService.queryPurchaseData();
        idleUntil(() -> !listener.queried.isEmpty());
        assertEquals(data.getTransactionId(), listener.queried.get(0).get(0).getTransactionId());

        GameSdkService.finishTransaction(data.getTransactionId(), data.getPurchaseToken());
        idleUntil(() -> !listener.finished.isEmpty());
        assertEquals(0, listener.finished.get(0)[0]);
        assertEquals(data.getTransactionId(), listener.finished.get(0)[1]);

        GameSdkService.queryPurchaseData();
        // Waits for the second query specifically, so the assertion reads the answer given after
        // the finish.
        idleUntil(() -> listener.queried.size() == 2);
        // Once the transaction is finished, the query reports null rather than the old purchase.
        assertNull(listener.queried.get(1));

        // A blank transaction id makes finishTransaction answer with code 6.
        GameSdkService.finishTransaction("", data.getPurchaseToken());
        idleUntil(() -> listener.finished.size() == 2);
        assertEquals(6, listener.finished.get(1)[0]);
    }
}
