/*
 * Runs a WeChat Pay purchase twice. With no WeChat package installed, pressing the WeChat button
 * on the pay-method sheet must give onItemPurchased code 6 and an alert saying WeChat is not
 * installed. A package named com.tencent.mm is then installed and the WeChat API factory is set to
 * answer the next request with 0. On the second attempt the test captures the intent that starts
 * WXPayEntryActivity, marks the order paid and creates that activity from the intent. It expects
 * the activity to finish at once and the purchase to be reported with code 0 and the server's
 * order id.
 */
package com.misaza.sdkbox.core.sdkbox;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idleUntil;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.pressSheetButton;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startBillingServer;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startGame;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startPurchasing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.misaza.gamelauncher.GameLauncherActivity;
import com.misaza.sdk.billings.R;
import com.misaza.sdk.billings.wechat.WXPayEntryActivity;
import com.misaza.sdkbox.core.sdkbox.iap.GSPurchaseData;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import billingserver.BillingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WechatPurchaseTest {

    @Test
    public void wechatMissingThenInstalledAndPaidThroughTheEntryActivity() throws Exception {
        BillingServer server = startBillingServer();
        try {
            GameLauncherActivity game = startGame();
            SdkTestSupport.RecordingListener listener = startPurchasing(game);
            // The uid is set after login, and the orders created below belong to this account.
            GameSdkService.updateUserUid("player-9");

            GameSdkService.purchaseItem("gems_60");
            pressSheetButton(R.id.gw_pay_dialog_btn_wxpay);
            idleUntil(() -> !listener.purchased.isEmpty());
            assertEquals(6, listener.purchased.get(0)[0]);
            // The test finds the AlertDialog that is showing; get() throws if there is none, which
            // fails the test.
            TextView message = ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d instanceof AlertDialog && d.isShowing())
                    .map(d -> (TextView) d.findViewById(android.R.id.message)).findFirst().get();
            assertEquals("当前设备未安装微信，无法继续支付。", message.getText().toString());

            PackageInfo wechat = new PackageInfo();
            wechat.packageName = "com.tencent.mm";
            // The second attempt sees WeChat as present only because the package is installed
            // through the shadow package manager.
            shadowOf(game.getPackageManager()).installPackage(wechat);
            WXAPIFactory.answerNextRequest(0);
            // The list is cleared so the next wait needs the second purchase's callback, not the
            // earlier failure still in the list.
            listener.purchased.clear();
            GameSdkService.purchaseItem("gems_60");
            pressSheetButton(R.id.gw_pay_dialog_btn_wxpay);
            Intent[] answer = {null};
            // getNextStartedActivity removes intents one at a time. Intents with no component are
            // passed over, and the first one that names a component ends the wait.
            idleUntil(() -> {
                Intent started = shadowOf(game.getApplication()).getNextStartedActivity();
                answer[0] = started != null && started.getComponent() != null ? started : answer[0];
                return answer[0] != null;
            });
            // The entry activity is expected in the wxapi subpackage of the game's package,
            // com.misaza.bcr1.
            assertEquals("com.misaza.bcr1.wxapi.WXPayEntryActivity", answer[0].getComponent().getClassName());
            // The order is marked paid before the entry activity is created, so the purchase
            // reported afterwards can carry code 0.
            server.markPaid(server.getLastOrderId());

            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer[0]).create().get();
            // Creating the activity is enough for it to handle the intent and finish itself.
            assertTrue(entry.isFinishing());
            idleUntil(() -> !listener.purchased.isEmpty());
            assertEquals(0, listener.purchased.get(0)[0]);
            assertEquals(server.getLastOrderId(), ((GSPurchaseData) listener.purchased.get(0)[1]).getTransactionId());
        } finally {
            server.stop();
        }
    }
}
