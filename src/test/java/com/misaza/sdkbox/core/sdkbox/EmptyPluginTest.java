/*
 * Shows the fallback when the app's meta-data has no "ingame.sdk.plugin.tap" entry. The plugin
 * factory serves EmptySdkChannelPlugin, the channel is "none", IAP is unsupported and the TapTap
 * SDK is never given options. Login still produces an authenticated "none" user, and the
 * anti-addiction check answers OK.
 */
package com.misaza.sdkbox.core.sdkbox;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.answerPermissions;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idle;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.login;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.misaza.gamelauncher.GameLauncherActivity;
import com.misaza.sdkbox.plugin.EmptySdkChannelPlugin;
import com.taptap.sdk.core.TapTapSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmptyPluginTest {

    @Test
    public void withoutPluginMetaDataTheEmptyPluginsServe() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The meta-data entry is removed before startGame and initialize, because that is where
        // the plugin lookup reads it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName)
                .applicationInfo.metaData.remove("ingame.sdk.plugin.tap");
        GameLauncherActivity game = startGame();

        GameSdkService.initialize(game);
        // Answering the permission request is the point at which a channel plugin would start.
        // TapTapSdk options stay null afterwards.
        answerPermissions(game, true);
        idle();

        assertTrue(ChannelPluginFactory.getInstance().getMainStoreSdk() instanceof EmptySdkChannelPlugin);
        assertNull(TapTapSdk.getOptions());
        assertEquals("none", GameSdkService.getCurrentChannel());
        assertFalse(GameSdkService.isIAPSupported());

        login(game);
        assertEquals("none", GameSdkService.getCurrentUser().getChannel());
        assertTrue(GameSdkService.getCurrentUser().isAuthenticated());

        // A one-element array lets the lambda store the code. Starting at -1 means a missing
        // callback fails the OK assertion.
        int[] code = {-1};
        GameSdkService.checkAntiAddiction((errCode, detail) -> code[0] = errCode);
        idle();
        assertEquals(GameSdkService.Const.OK, code[0]);
    }
}
