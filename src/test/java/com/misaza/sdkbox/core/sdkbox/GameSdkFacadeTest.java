/*
 * Checks two static helpers on GameSdkService. getAppSignature turns the app's signing certificate
 * into a colon-separated SHA-1 fingerprint. withException wraps a message and stack text into a
 * UnityRuntimeException.
 */
package com.misaza.sdkbox.core.sdkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.misaza.gamelauncher.GameLauncherActivity;

import java.security.MessageDigest;
import java.util.StringJoiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSdkFacadeTest {

    @Test
    public void appSignatureIsTheCertificateFingerprintAndEmptyIsAskedAgain() throws Exception {
        GameLauncherActivity game = SdkTestSupport.startGame();
        // With no signature installed the result is "". The call after a certificate is installed
        // returns the real fingerprint, so the empty result is not kept.
        assertEquals("", GameSdkService.getAppSignature(game));

        byte[] certificate = "bcr1 signing certificate".getBytes();
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};
        // Builds the expected value the same way: each SHA-1 byte as two uppercase hex digits,
        // joined by ":". For example, bytes 0x0a and 0xff give "0A:FF".
        StringJoiner expected = new StringJoiner(":");
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate)) {
            expected.add(String.format("%02X", b));
        }
        assertEquals(expected.toString(), GameSdkService.getAppSignature(game));
    }

    @Test
    public void withExceptionCarriesMessageAndStackText() {
        // The first argument becomes the exception's message. The stack text travels as the
        // message of its cause.
        UnityRuntimeException e = GameSdkService.withException("NullReferenceException", "at Game.Update()");
        assertEquals("NullReferenceException", e.getMessage());
        assertEquals("at Game.Update()", e.getCause().getMessage());
        assertTrue(e instanceof RuntimeException);
    }
}
