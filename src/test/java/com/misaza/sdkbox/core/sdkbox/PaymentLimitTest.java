/*
 * Checks checkPaymentLimit against the anti-addiction state. Before any anti-addiction check it
 * answers "3:not initialized". After a check with no limit set, amounts pass without being sent to
 * TapTapCompliance. With a limit of 500 for age range 8, amounts are forwarded: 600 is refused,
 * 300 passes, and an amount beyond int range is refused locally. submitPaymentResult forwards the
 * paid amount.
 */
package com.misaza.sdkbox.core.sdkbox;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idle;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.initializeSdk;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.login;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misaza.gamelauncher.GameLauncherActivity;
import com.taptap.sdk.compliance.TapTapCompliance;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentLimitTest {

    /**
     * Returns "code:detail", or null if the callback never ran within the two idle passes.
     */
    private static String checkPaymentLimit(long amount) {
        String[] answer = {null};
        GameSdkService.checkPaymentLimit(amount, (code, detail) -> answer[0] = code + ":" + detail);
        idle();
        idle();
        return answer[0];
    }

    @Test
    public void paymentLimitFollowsComplianceAndAgeRange() {
        GameLauncherActivity game = startGame();
        initializeSdk(game);
        login(game);

        assertEquals("3:not initialized", checkPaymentLimit(600));

        // A null callback is accepted. The check is run only to set up the anti-addiction state
        // for later calls.
        GameSdkService.checkAntiAddiction(null);
        idle();
        assertEquals("0:ok", checkPaymentLimit(600));
        // With no payment limit configured, 600 passes and no amount reaches TapTapCompliance.
        assertTrue(TapTapCompliance.getCheckedAmounts().isEmpty());

        TapTapCompliance.answerStartup(500, 8);
        TapTapCompliance.setPaymentLimit(500);
        GameSdkService.checkAntiAddiction(null);
        idle();
        // Amounts are compared against the limit of 500: 600 gives "3:limit" and 300 gives "0:ok".
        // Both are forwarded to TapTapCompliance.
        assertEquals("3:limit", checkPaymentLimit(600));
        assertEquals("0:ok", checkPaymentLimit(300));
        assertEquals(List.of(600, 300), TapTapCompliance.getCheckedAmounts());
        // 3,000,000,000 is larger than the int maximum of 2,147,483,647, so the check answers
        // "3:priceCents overflow".
        assertEquals("3:priceCents overflow", checkPaymentLimit(3_000_000_000L));

        GameSdkService.submitPaymentResult(600);
        idle();
        assertEquals(List.of(600), TapTapCompliance.getSubmittedAmounts());
    }
}
