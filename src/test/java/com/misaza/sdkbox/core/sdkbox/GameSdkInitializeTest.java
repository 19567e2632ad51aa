/*
 * Checks initialization with the tap plugin configured. initialize() selects TapSdkChannelPlugin
 * and the config values become readable at once, but the TapTap SDK only receives its options
 * after the permission answer. Once started, the plugin supplies a purchase manager, IAP and
 * anti-addiction support, the "tap" channel and at least one ad SDK.
 */
package com.misaza.sdkbox.core.sdkbox;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.answerPermissions;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idle;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idleUntil;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misaza.gamelauncher.GameLauncherActivity;
import com.misaza.sdkbox.plugin.taptap.TapSdkChannelPlugin;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSdkInitializeTest {

    @Test
    public void initializeFindsTapPluginAndStartsItAfterThePermissionAnswer() {
        GameLauncherActivity game = startGame();
        GameSdkService.initialize(game);
        // After idling, but before any permission answer, the options are still null. This shows
        // the TapTap start waits for the answer.
        idle();

        IStoreSdkPlugin plugin = ChannelPluginFactory.getInstance().getMainStoreSdk();
        assertTrue(plugin instanceof TapSdkChannelPlugin);
        assertEquals("bcr1tapclient", SdkConfigReader.getString("tap.oauth.client_id"));
        assertNull(TapTapSdk.getOptions());

        answerPermissions(game, true);
        // The start runs across several looper passes, so the test waits on a condition instead of
        // idling a fixed number of times.
        idleUntil(() -> TapTapSdk.getOptions() != null);

        TapTapSdkOptions options = TapTapSdk.getOptions();
        assertEquals("bcr1tapclient", options.getClientId());
        assertEquals("bcr1taptoken", options.getClientToken());
        assertEquals(1, options.getRegion());
        assertNotNull(ChannelPluginFactory.getInstance().getMainStoreSdk().getPurchaseManager());
        assertTrue(GameSdkService.isIAPSupported());
        assertTrue(GameSdkService.isAntiAddictionIntegrated());
        assertEquals("tap", GameSdkService.getCurrentChannel());
        assertFalse(ChannelPluginFactory.getInstance().getAllAdSdk().isEmpty());
    }
}
