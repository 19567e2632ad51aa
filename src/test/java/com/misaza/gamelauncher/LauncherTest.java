/*
 * Robolectric tests of the launch path. They cover the splash on a first run with the privacy
 * policy accepted or declined, and a later run after acceptance. They also cover how
 * GameLauncherActivity rewrites Unity's command line for a given manufacturer, SoC and Vulkan
 * version. Acceptance is written and read under privacy_confirmed, the key PrivacyDialog uses.
 * Started activities are read from the splash's shadow.
 */
package com.misaza.gamelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.misaza.bcr1.R;
import com.misaza.sdkbox.core.GlobalPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private SplashActivity launchSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper clock by 200 ms, so work the splash posts with a delay up to
        // that point runs before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        return splash;
    }

    /**
     * The activities the splash started, as "component class or action" names.
     */
    private static List<String> started(SplashActivity splash) {
        // Each call drains the shadow's queue of started intents, so a second call returns only
        // intents started since the first.
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
            // Explicit intents give their class name. Others give the action followed by
            // Arrays.toString of the requested permissions, e.g. the request action plus
            // "[android.permission.READ_EXTERNAL_STORAGE]", which is the form checked below.
            names.add(i.getComponent() != null ? i.getComponent().getClassName()
                    : i.getAction() + Arrays.toString(i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        }
        return names;
    }

    @Test
    public void firstRunShowsSplashAndPolicyThenAgreeStartsGame() {
        SplashActivity splash = launchSplash();

        ImageView image = splash.findViewById(R.id.splashView);
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        // The splash image is expected to be a bitmap 96 pixels wide.
        assertEquals(96, drawable.getBitmap().getWidth());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // The policy text is the dialog's message, so the test matches one passage of it.
        assertTrue(message.getText().toString().contains("本游戏仅在提供服务所需的范围内收集设备信息"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the button's handler posted, including the activity starts and the
        // finish checked next.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GlobalPreferences.getBoolean(splash, "privacy_confirmed", false));
        assertTrue(splash.isFinishing());
        List<String> started = started(splash);
        assertTrue(started.contains(GameLauncherActivity.class.getName()));
        assertTrue(started.contains(PackageManager.ACTION_REQUEST_PERMISSIONS + "[" + Manifest.permission.READ_EXTERNAL_STORAGE + "]"));
    }

    @Test
    public void laterRunGoesStraightToGame() {
        // commit writes synchronously, so the confirmation is in place before the splash reads it.
        GlobalPreferences.getGlobalPrefsEditor(RuntimeEnvironment.getApplication()).putBoolean("privacy_confirmed", true).commit();
        SplashActivity splash = launchSplash();

        // No dialog at all means the policy is skipped once confirmed.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(started(splash).contains(GameLauncherActivity.class.getName()));
    }

    @Test
    public void declineShowsClosingAlert() {
        SplashActivity splash = launchSplash();
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        policy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The closing alert must be a new dialog and not the policy dialog returned again.
        assertTrue(alert != policy && alert.isShowing());
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals("已拒绝用户隐私政策，应用程序即将关闭", message.getText().toString());
        assertFalse(GlobalPreferences.getBoolean(splash, "privacy_confirmed", false));
        // Declining starts nothing, not even the permission request.
        assertTrue(started(splash).isEmpty());
    }

    /**
     * Sets up the device, launches the game with "-a" and reads the extra back. The activity
     * stores its rewritten command line in its own intent during onCreate, so setup is enough to
     * see the result.
     */
    private String unityCommandLine(String manufacturer, String soc, int vulkanVersion) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setSystemOnChipManufacturer(soc);
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        vulkan.version = vulkanVersion;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(vulkan);
        ActivityController<GameLauncherActivity> game = Robolectric.buildActivity(GameLauncherActivity.class,
                new Intent().putExtra("unity", "-a")).setup();
        return game.get().getIntent().getStringExtra("unity");
    }

    @Test
    public void qualcommWithVulkan11ForcesVulkan() {
        // (1 << 22) | (1 << 12) packs Vulkan 1.1. With a QTI SoC and Xiaomi as the maker, "
        // -force-vulkan" is appended to "-a".
        assertEquals("-a -force-vulkan", unityCommandLine("Xiaomi", "QTI", (1 << 22) | (1 << 12)));
    }

    @Test
    public void huaweiLeavesCommandLineUnchanged() {
        // The same SoC and Vulkan version with HUAWEI as the maker leave "-a" unchanged.
        assertEquals("-a", unityCommandLine("HUAWEI", "QTI", (1 << 22) | (1 << 12)));
    }

    @Test
    public void vulkan10ForcesGlesThroughVkQuality() {
        // 1 << 22 alone packs Vulkan 1.0, which appends " -force-gles" instead.
        assertEquals("-a -force-gles", unityCommandLine("Xiaomi", "QTI", 1 << 22));
    }
}
