/*
 * Robolectric tests of AppUtils helpers against the test application. They cover URL joining,
 * manifest meta-data lookup, Base64 round trips, asset reading, the version name and emulator
 * detection. Manifest values and device traits are changed through Robolectric shadows before each
 * call.
 */
package com.misaza.sdkbox.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void combineUrl() throws Exception {
        // A base path ending in a slash keeps its last segment.
        assertEquals("http://h:1/v/api/x", AppUtils.combineUrl(new URL("http://h:1/v/"), "api/x").toString());
        // A base without the trailing slash still keeps "v" as a directory, where plain relative
        // URL resolution would drop it.
        assertEquals("http://h:1/v/api/x", AppUtils.combineUrl(new URL("http://h:1/v"), "api/x").toString());
        // A leading slash on the path resolves from the host root, dropping "v".
        assertEquals("http://h:1/api/x", AppUtils.combineUrl(new URL("http://h:1/v/"), "/api/x").toString());
        // Repeated slashes in the path collapse to one.
        assertEquals("http://h:1/v/api/x", AppUtils.combineUrl(new URL("http://h:1/v/"), "api//x").toString());
    }

    @Test
    public void manifestInfoStripsTypePrefixes() {
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // The type prefix is cut off whatever its case or length: "String:", "s:" and "INT:" are
        // all removed.
        metaData.putString("k.string", "String:abc");
        metaData.putString("k.s", "s:def");
        metaData.putString("k.int", "INT:42");
        assertEquals("abc", AppUtils.getManifestInfo((Context) app, "k.string"));
        assertEquals("def", AppUtils.getManifestInfo((Context) app, "k.s"));
        assertEquals("42", AppUtils.getManifestInfo((Context) app, "k.int"));
        // A missing key gives the fallback passed to the three-argument overload.
        assertEquals("fallback", AppUtils.getManifestInfo(app, "k.missing", "fallback"));
        // This key comes from the app's own manifest, not from the values put in above.
        assertEquals("com.misaza.gamelauncher.GameLauncherActivity", AppUtils.getManifestInfo((Context) app, "game_jump_activity"));
    }

    @Test
    public void base64AssetsAndVersion() {
        String text = "支付 ok/\n";
        // Non-ASCII text and a newline survive encoding and then decoding.
        assertEquals(text, AppUtils.decodeBase64(AppUtils.encodeBase64(text)));
        // A missing asset gives an empty string rather than an exception.
        assertEquals("", AppUtils.readTextFileFromAssets(app, "missing.json"));
        assertTrue(AppUtils.readTextFileFromAssets(app, "ingame-sdk-config.json").contains("gamesdk.apiurl"));
        assertEquals("1.0.42", AppUtils.getAppVersionName(app));
    }

    @Test
    public void emulatorFromX86AbiOrMissingLightSensor() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        // An arm ABI alone counts as an emulator while no light sensor is registered.
        assertTrue(AppUtils.isEmulatorDevice(app));

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // Adding a light sensor makes the same device count as real.
        assertFalse(AppUtils.isEmulatorDevice(app));

        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        // An x86_64 ABI counts as an emulator even with the sensor present.
        assertTrue(AppUtils.isEmulatorDevice(app));
    }
}
