/*
 * Checks that an order paid before the game starts is reported by queryPurchaseData and can then
 * be finished. The test posts a create_flow request straight to the billing server, using the app
 * id, secret, bundle id and API URL from the SDK config asset, and marks the resulting order paid.
 * It then starts the game, initializes the SDK, logs in and sets the same account id. After
 * products load, it expects the query to return exactly that order, finishes it with the returned
 * token, and expects code 0 with the same transaction id.
 */
package com.misaza.sdkbox.core.sdkbox;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idleUntil;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.initializeSdk;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startBillingServer;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startGame;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.login;
import static org.junit.Assert.assertEquals;

import com.misaza.gamelauncher.GameLauncherActivity;
import com.misaza.sdkbox.core.sdkbox.iap.GSPurchaseData;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import billingserver.BillingServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseQueryAfterRestartTest {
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
    public void paidOrderOfAnEarlierRunIsQueriedAndFinished() throws Exception {
        // Reading the asset the app ships gives the request the same credentials and base URL the
        // SDK itself uses.
        JSONObject config = new JSONObject(Files.readString(Paths.get("src/main/assets/ingame-sdk-config.json")));
        // The request names the store sku, but the query below must report the product id
        // "gems_60", so the test also covers mapping sku to product id through the catalog.
        JSONObject createFlow = new JSONObject().put("appId", config.getString("gamesdk.appid"))
                .put("appSecret", config.getString("gamesdk.appsecret"))
                .put("bundleId", config.getString("gamesdk.bundleid"))
                .put("sku", "com.misaza.bcr1.gems60").put("accountIdentifier", "hero-42").put("payMethod", "ALIPAY");
        HttpURLConnection connection = (HttpURLConnection) new URL(config.getString("gamesdk.apiurl")
                + "api/v1/purchase/create_flow").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(createFlow.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Only the HTTP status is checked; the order id is taken from the server object instead of
        // the reply body.
        assertEquals(200, connection.getResponseCode());
        String orderId = server.getLastOrderId();
        // An order paid but never finished is what an earlier run that stopped before finishing
        // would leave behind.
        server.markPaid(orderId);

        GameLauncherActivity game = startGame();
        initializeSdk(game);
        login(game);
        // The uid has to equal the order's accountIdentifier, "hero-42", because purchases are
        // matched to the account.
        GameSdkService.updateUserUid("hero-42");
        SdkTestSupport.RecordingListener listener = new SdkTestSupport.RecordingListener();
        GameSdkService.setPurchaseListener(listener);
        GameSdkService.loadProducts();
        idleUntil(() -> !listener.productsUpdated.isEmpty());

        GameSdkService.queryPurchaseData();
        idleUntil(() -> !listener.queried.isEmpty());
        List<GSPurchaseData> purchases = listener.queried.get(0);
        assertEquals(1, purchases.size());
        assertEquals("gems_60", purchases.get(0).getProductId());
        assertEquals(orderId, purchases.get(0).getTransactionId());

        GameSdkService.finishTransaction(orderId, purchases.get(0).getPurchaseToken());
        idleUntil(() -> !listener.finished.isEmpty());
        // Each finished entry is {responseCode, transactionId}; 0 here means the transaction was
        // finished.
        assertEquals(0, listener.finished.get(0)[0]);
        assertEquals(orderId, listener.finished.get(0)[1]);
    }
}
