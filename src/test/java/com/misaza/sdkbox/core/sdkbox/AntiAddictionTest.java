/*
 * Checks how TapTapCompliance startup answers map onto checkAntiAddiction callbacks and onto the
 * anti-addiction fields of the current user. Each check() call scripts a compliance code and an
 * age range, runs the check and records "code:detail". The scripted answers give: 500 → 0 "ok",
 * 1030 → 1, 1050 → 2, 1000 → 3 "logout", 9002 → 4 and 4242 → 5 "code:4242". The user's limit,
 * restriction flag and age range change along the way.
 */
package com.misaza.sdkbox.core.sdkbox;

import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.idle;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.initializeSdk;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.login;
import static com.misaza.sdkbox.core.sdkbox.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misaza.gamelauncher.GameLauncherActivity;
import com.taptap.sdk.compliance.TapTapCompliance;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    /**
     * Callback results in arrival order, each written as "code:detail". Tests remove or clear
     * entries after checking them.
     */
    private final List<String> answers = new ArrayList<>();

    private void check(int complianceCode, int ageRange) {
        TapTapCompliance.answerStartup(complianceCode, ageRange);
        GameSdkService.checkAntiAddiction((code, detail) -> answers.add(code + ":" + detail));
        // Idles twice so that work queued during the first pass also runs before the assertions
        // read `answers`.
        idle();
        idle();
    }

    @Test
    public void complianceCodesMapToCallbackCodesAndUserLimits() {
        GameLauncherActivity game = startGame();
        initializeSdk(game);
        login(game);
        LocalUser user = GameSdkService.getCurrentUser();

        check(500, 18);
        assertEquals("0:ok", answers.remove(0));
        assertFalse(user.isAakRestricted());
        assertEquals(0, user.getAakUserLimit());
        assertEquals(18, user.getAakAgeRange());

        check(1030, 12);
        // The same restricting answer given twice produces only one callback, as the single-entry
        // list below shows. The user stays restricted with limit 1.
        check(1030, 12);
        assertEquals(List.of("1:login_age restricted"), answers);
        assertTrue(user.isAakRestricted());
        assertEquals(1, user.getAakUserLimit());
        answers.clear();

        check(1050, 12);
        assertEquals("2:login_time_restricted", answers.remove(0));
        assertEquals(2, user.getAakUserLimit());

        check(1000, 12);
        assertEquals("3:logout", answers.remove(0));
        // Logout sets the user limit to 4 and resets the age range to -1.
        assertEquals(4, user.getAakUserLimit());
        assertEquals(-1, user.getAakAgeRange());

        check(9002, 16);
        assertEquals("4:unknown_error", answers.remove(0));
        assertEquals(16, user.getAakAgeRange());

        // With the limit set by hand to 2, unknown code 4242 leaves the limit at 2. It still marks
        // the user restricted and resets the age range to -1.
        user.setAakUserLimit(2);
        check(4242, 16);
        assertEquals("5:code:4242", answers.remove(0));
        assertEquals(-1, user.getAakAgeRange());
        assertTrue(user.isAakRestricted());
        assertEquals(2, user.getAakUserLimit());
    }
}
