/*
 * Helpers that drive GameLauncherActivity and the GameSdkService facade under Robolectric in the
 * order a game does: start the activity, initialize the SDK and answer its permission prompt, log
 * in, then set the purchase listener and load products. Every wait goes through idleUntil, which
 * pumps the main looper in 100 ms steps so that callbacks posted from HTTP threads run on the test
 * thread. RecordingListener stores each purchase callback in public lists that tests poll and
 * assert on. The pay-method sheet is reached by searching the shown dialogs for a view id.
 */
package com.misaza.sdkbox.core.sdkbox;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.misaza.gamelauncher.GameLauncherActivity;
import com.misaza.sdkbox.core.sdkbox.iap.GSProductData;
import com.misaza.sdkbox.core.sdkbox.iap.GSPurchaseData;
import com.misaza.sdkbox.core.sdkbox.iap.GamePurchaseListener;
import com.misaza.sdkbox.core.sdkbox.login.ILoginResultCallback;
import com.misaza.sdkbox.core.sdkbox.login.LoginError;
import com.taptap.sdk.core.TapTapSdk;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import billingserver.BillingServer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the game activity and the SDK facade as the game's scripts do.
 */
public final class SdkTestSupport {

    /**
     * Runs the main looper, advancing its clock, until done holds; replies from HTTP threads come
     * in meanwhile.
     */
    public static void idleUntil(BooleanSupplier done) {
        // The 30 s limit is measured in wall-clock time, because the looper's own clock is paused
        // and only moves when idleFor advances it.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // idleFor moves the paused main looper's clock forward 100 ms and runs the messages
            // that fall due, so delayed posts fire. The short real sleep that follows gives other
            // threads time to post their replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A single 100 ms step of the main looper, for places where there is no condition to wait on.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static GameLauncherActivity startGame() {
        return Robolectric.buildActivity(GameLauncherActivity.class).setup().get();
    }

    public static BillingServer startBillingServer() throws Exception {
        BillingServer server = new BillingServer("src/main/assets/ingame-sdk-config.json",
                "src/main/assets/ingame-iap-products.json");
        server.start();
        return server;
    }

    /**
     * Answers the system's permission prompt that the activity asked for.
     */
    public static void answerPermissions(Activity activity, boolean grant) {
        idle();
        // Robolectric records the permission request as an activity started for a result; if the
        // activity asked for nothing, the assertion fails.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no permission request", request);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every requested permission gets the same answer; for example, two names with grant true
        // give {GRANTED, GRANTED}.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // A grant also updates the application's permission state, so later permission checks
        // match the result. A denial leaves that state as it was.
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // The answer is delivered through the activity's result path, with the names and results
        // extras filled in as the system fills them.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    /**
     * initialize, the permission answer, then the TapTap plugin's SDK start.
     */
    public static void initializeSdk(Activity activity) {
        GameSdkService.initialize(activity);
        answerPermissions(activity, true);
        // Initialization counts as complete once TapTapSdk.getOptions() is no longer null.
        idleUntil(() -> TapTapSdk.getOptions() != null);
    }

    public static void login(Activity activity) {
        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read.
        boolean[] done = {false};
        GameSdkService.startLogin(activity, new ILoginResultCallback() {
            @Override
            public void onLoginSuccess() {
                done[0] = true;
            }

            @Override
            public void onLoginError(LoginError error) {
                // A login error fails the test, with the error's JSON as the message.
                throw new AssertionError(error.toJson());
            }
        });
        idleUntil(() -> done[0]);
    }

    /**
     * initialize and login as the game does, then the purchase listener and the product load.
     */
    public static RecordingListener startPurchasing(Activity activity) {
        initializeSdk(activity);
        login(activity);
        RecordingListener listener = new RecordingListener();
        GameSdkService.setPurchaseListener(listener);
        GameSdkService.loadProducts();
        // The method returns after the first onProductsUpdated call, whether that call reported
        // success or failure.
        idleUntil(() -> !listener.productsUpdated.isEmpty());
        return listener;
    }

    /**
     * Waits for the pay-method sheet and presses one of its buttons.
     */
    public static void pressSheetButton(int id) {
        // The view is looked up again after the wait because the lambda's result is not kept.
        idleUntil(() -> findShownView(id) != null);
        findShownView(id).performClick();
    }

    /**
     * The shown dialog holding the view, or null.
     */
    public static View findShownView(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs in the shown list that are no longer showing are skipped, so a view left on
            // a dismissed sheet is not returned.
            View view = dialog.isShowing() ? dialog.findViewById(id) : null;
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Records what the purchase manager reports.
     */
    public static class RecordingListener implements GamePurchaseListener {
        /**
         * Each entry holds one callback's arguments in order; for example, purchased holds
         * {responseCode, purchaseData}.
         */
        public final List<Object[]> purchased = new ArrayList<>();
        public final List<Object[]> productsUpdated = new ArrayList<>();
        public final List<Object[]> finished = new ArrayList<>();
        public final List<List<GSPurchaseData>> queried = new ArrayList<>();

        @Override
        public void onItemPurchased(int responseCode, GSPurchaseData purchaseData) {
            purchased.add(new Object[]{responseCode, purchaseData});
        }

        @Override
        public void onProductsUpdated(boolean success, List<GSProductData> products) {
            productsUpdated.add(new Object[]{success, products});
        }

        @Override
        public void onPurchaseTransactionFinished(int responseCode, String transactionId) {
            finished.add(new Object[]{responseCode, transactionId});
        }

        @Override
        public void onQueryPurchaseUpdated(List<GSPurchaseData> purchases) {
            queried.add(purchases);
        }
    }
}
