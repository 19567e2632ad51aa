/*
 * Unit-level checks on the SDK's data models and the fallback purchase client. They cover the JSON
 * produced by GSPurchaseData, LocalUser and LoginError, what LocalUser.copyFrom keeps, and how
 * EmptyPurchaseClient answers every request with an error or empty result.
 */
package com.misaza.sdkbox.core.sdkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misaza.sdkbox.core.sdkbox.iap.EmptyPurchaseClient;
import com.misaza.sdkbox.core.sdkbox.iap.GSPurchaseData;
import com.misaza.sdkbox.core.sdkbox.login.LoginError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsJsonTest {

    @Test
    public void purchaseDataJsonFillsEmptyPayloadAndSignature() throws Exception {
        // A null transactionId is written as "", while the unset purchaseToken is left out. The
        // also-unset payloadJson and signature are still written, as "".
        JSONObject json = new JSONObject(GSPurchaseData.newBuilder().setProductId("gems").setTransactionId(null)
                .setAlreadyOwned(true).build().toJson());
        assertEquals("gs-purchase-data", json.getString("api"));
        assertEquals("gems", json.getString("productId"));
        assertEquals("", json.getString("transactionId"));
        assertFalse(json.has("purchaseToken"));
        assertEquals("", json.getString("payloadJson"));
        assertEquals("", json.getString("signature"));
        assertTrue(json.getBoolean("alreadyOwned"));
    }

    @Test
    public void localUserJsonWritesOptionalKeysOnlyWhenSet() throws Exception {
        LocalUser user = new LocalUser();
        user.setChannel("tap");
        JSONObject plain = new JSONObject(user.toJson());
        // aakRestricted, uid and sandbox are written only once set. aakAgeRange is always present
        // and defaults to -1.
        assertFalse(plain.has("aakRestricted") || plain.has("uid") || plain.has("sandbox"));
        assertEquals(-1, plain.getInt("aakAgeRange"));

        user.setAakRestricted(true);
        user.setAakUserLimit(2);
        user.setUid("u1");
        user.setSandbox(true);
        JSONObject full = new JSONObject(user.toJson());
        assertEquals(2, full.getInt("aakUserLimit"));
        assertEquals("u1", full.getString("uid"));
        assertTrue(full.getBoolean("sandbox"));
    }

    @Test
    public void copyFromKeepsLimitsWhenTheOtherIsUnrestricted() {
        LocalUser user = new LocalUser();
        user.setAakRestricted(true);
        user.setAakUserLimit(2);
        LocalUser other = new LocalUser();
        other.setChannel("tap");
        other.setAakUserLimit(0);

        // copyFrom takes the other user's channel and its unrestricted flag. Because the other
        // user is unrestricted, the existing limit of 2 is kept instead of being replaced by its
        // 0.
        user.copyFrom(other);
        assertEquals("tap", user.getChannel());
        assertFalse(user.isAakRestricted());
        assertEquals(2, user.getAakUserLimit());
    }

    @Test
    public void loginErrorJson() throws Exception {
        // The constructor arguments are code, inner error code and message, written as "code",
        // "innerErrorCode" and "message".
        JSONObject json = new JSONObject(new LoginError(101, 2, "USER CANCEL").toJson());
        assertEquals(101, json.getInt("code"));
        assertEquals(2, json.getInt("innerErrorCode"));
        assertEquals("USER CANCEL", json.getString("message"));
    }

    @Test
    public void emptyPurchaseClientAnswersErrors() {
        EmptyPurchaseClient client = new EmptyPurchaseClient(SdkTestSupport.startGame());
        SdkTestSupport.RecordingListener listener = new SdkTestSupport.RecordingListener();
        client.setPurchaseListener(listener);
        // Every call on the empty client answers its listener directly, which is why the results
        // can be read without idling.
        client.loadProducts();
        client.purchaseItem("gems_60");
        client.finishTransaction("t1", "token");
        client.queryPurchaseData();

        // Loading products reports false. Purchase and finish report code 6, with finish echoing
        // the transaction id "t1". Query reports null, and the product config still holds two
        // products.
        assertEquals(false, listener.productsUpdated.get(0)[0]);
        assertEquals(6, listener.purchased.get(0)[0]);
        assertEquals(6, listener.finished.get(0)[0]);
        assertEquals("t1", listener.finished.get(0)[1]);
        assertNull(listener.queried.get(0));
        assertEquals(2, client.getProductConfig().getProducts().size());
    }
}
