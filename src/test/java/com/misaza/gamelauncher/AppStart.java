/*
 * Runs the whole start as one Robolectric test that prints what happens instead of asserting it.
 * It sets up the device, builds SplashActivity and accepts the policy. It skips the permission
 * intents the splash started and builds GameLauncherActivity from the first explicit one. Then it
 * starts the billing server and, through GameSdkService, drives initialize, login, product
 * loading, a purchase from the pay sheet and finishing the transaction.
 */
package com.misaza.gamelauncher;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idle;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import com.alipay.sdk.app.PayTask;
import com.misaza.sdk.billings.R;
import com.misaza.sdkbox.core.sdkbox.GameSdkService;
import com.misaza.sdkbox.core.sdkbox.SdkTestSupport;
import com.misaza.sdkbox.core.sdkbox.iap.GSProductData;
import com.misaza.sdkbox.core.sdkbox.iap.GSPurchaseData;

import java.util.List;

import billingserver.BillingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the app launched in its host, Robolectric, on a Qualcomm device with Vulkan 1.1, from
 * the launcher to the game activity; then the game-side example, playing the part of the game's
 * scripts against the billing server stand-in. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        // Vulkan version packing puts the major number at bit 22 and the minor at bit 12, so this
        // value is 1.1. LauncherTest uses the same value for its Vulkan 1.1 cases.
        vulkan.version = (1 << 22) | (1 << 12);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(vulkan);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        idle();
        // Once the looper has been idled, the policy is the latest dialog shown. Its positive
        // button stores the confirmation, and the next idle runs whatever the button posted.
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("privacy accepted: " + GameSdkService.isPrivacyConfirmed(splash));
        Intent next;
        // Started intents come back in start order. The ones without a component are permission
        // requests and are only printed. The first one with a component is used to build the game
        // activity, so that activity sees the splash's extras.
        while ((next = shadowOf(splash).getNextStartedActivity()).getComponent() == null) {
            System.out.println("permissions asked: " + next.getAction());
        }
        GameLauncherActivity game = Robolectric.buildActivity(GameLauncherActivity.class, next).setup().get();
        // The extra shows the command line after onCreate has rewritten it for this device.
        System.out.println("Unity command line: " + game.getIntent().getStringExtra("unity"));

        BillingServer server = SdkTestSupport.startBillingServer();
        try {
            playGameScripts(game, server);
        } finally {
            // The server is stopped even when a step throws.
            server.stop();
        }
    }

    private static void playGameScripts(GameLauncherActivity game, BillingServer server) throws Exception {
        SdkTestSupport.initializeSdk(game);
        System.out.println("initialize: channel " + GameSdkService.getCurrentChannel()
                + ", IAP " + GameSdkService.isIAPSupported());
        SdkTestSupport.login(game);
        System.out.println("login: " + GameSdkService.getCurrentUser());
        GameSdkService.updateUserUid("player-1");
        System.out.println("uid: " + GameSdkService.getUserUid());

        SdkTestSupport.RecordingListener listener = new SdkTestSupport.RecordingListener();
        GameSdkService.setPurchaseListener(listener);
        GameSdkService.loadProducts();
        // idleUntil runs the looper until the listener has recorded a callback. Each record is an
        // Object array: index 0 holds the code and index 1 the payload, here the product list.
        idleUntil(() -> !listener.productsUpdated.isEmpty());
        for (GSProductData product : (List<GSProductData>) listener.productsUpdated.get(0)[1]) {
            System.out.println("product: " + product.toJson());
        }

        // The answer for the next payment is set before the purchase that uses it.
        PayTask.answerNextPayment("9000");
        GameSdkService.purchaseItem("gems_60");
        SdkTestSupport.pressSheetButton(R.id.gw_pay_dialog_btn_alipay);
        // The order reaches the server only after the pay button is pressed; the purchase callback
        // is awaited after the server marks that order paid.
        idleUntil(() -> server.getLastOrderId() != null);
        server.markPaid(server.getLastOrderId());
        idleUntil(() -> !listener.purchased.isEmpty());
        GSPurchaseData purchase = (GSPurchaseData) listener.purchased.get(0)[1];
        System.out.println("purchased: code " + listener.purchased.get(0)[0] + ", " + purchase.toJson());

        // Finishing uses the transaction id and token taken from the recorded purchase.
        GameSdkService.finishTransaction(purchase.getTransactionId(), purchase.getPurchaseToken());
        idleUntil(() -> !listener.finished.isEmpty());
        System.out.println("finished: code " + listener.finished.get(0)[0] + ", " + listener.finished.get(0)[1]);
    }
}
