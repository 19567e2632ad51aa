/*
 * Covers the login life cycle on the tap channel. A cancelled login reports LoginError 101 with
 * inner code 2 and leaves no user. A successful login builds a LocalUser from the TapTap account,
 * with the session token encoding the account's access token. updateUserUid stores the uid on the
 * service and on the user. Logout clears the uid, the user and the TapTap account.
 */
package com.misaza.sdkbox.core.sdkbox;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idleUntil;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.initializeSdk;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.login;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.misaza.gamelauncher.GameLauncherActivity;
import com.misaza.sdkbox.core.sdkbox.login.ILoginResultCallback;
import com.misaza.sdkbox.core.sdkbox.login.LoginError;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSdkLoginTest {

    @Test
    public void cancelledLoginThenLoginUidAndLogout() throws Exception {
        GameLauncherActivity game = startGame();
        initializeSdk(game);

        LoginError[] error = {null};
        // Scripts the next TapTap login to be cancelled before startLogin runs.
        TapTapLogin.answerNextLogin(TapTapLogin.ANSWER_CANCEL);
        GameSdkService.startLogin(game, new ILoginResultCallback() {
            @Override
            public void onLoginSuccess() {
                // Throwing here makes the test fail if a cancelled login is ever reported as a
                // success.
                throw new AssertionError("cancelled login succeeded");
            }

            @Override
            public void onLoginError(LoginError e) {
                error[0] = e;
            }
        });
        // The error arrives asynchronously, so the test waits until the callback has stored it.
        idleUntil(() -> error[0] != null);
        assertEquals(101, error[0].getCode());
        assertEquals(2, error[0].getInnerErrorCode());
        assertNull(GameSdkService.getCurrentUser());

        login(game);
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        LocalUser user = GameSdkService.getCurrentUser();
        assertEquals("tap", user.getChannel());
        assertTrue(user.isAuthenticated());
        assertEquals(account.getUnionId(), user.getOpenId());
        assertEquals(account.getUnionId(), user.getUnionId());
        // The session token is Base64 of a JSON object holding the access token's kid and mac_key,
        // plus the scope "public_profile basic_info".
        JSONObject token = new JSONObject(new String(Base64.decode(user.getSessionToken(), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(account.getAccessToken().getKid(), token.getString("kid"));
        assertEquals(account.getAccessToken().getMacKey(), token.getString("mac_key"));
        assertEquals("public_profile basic_info", token.getString("scope"));

        GameSdkService.updateUserUid("player-42");
        // The uid is read only after idling, so any work queued by updateUserUid has run.
        SdkTestSupport.idle();
        assertEquals("player-42", GameSdkService.getUserUid());
        assertEquals("player-42", GameSdkService.getCurrentUser().getUid());

        // Logout is checked after idling. It leaves the uid, the current user and TapTap's account
        // all null.
        GameSdkService.logout(game);
        SdkTestSupport.idle();
        assertNull(GameSdkService.getUserUid());
        assertNull(GameSdkService.getCurrentUser());
        assertNull(TapTapLogin.getCurrentTapAccount());
    }
}
