package com.google.android.games.vkquality;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Stand-in for the VkQuality library (not served): its recommendation is worked out from the
 * device's API level and Vulkan version. It ships no device list, so it never claims a match.
 */
public class VKQuality {
    private static final int VULKAN_1_1 = (1 << 22) | (1 << 12);

    private final Context context;
    private boolean started = false;

    public VKQuality(Context context) {
        this.context = context;
    }

    /**
     * 0 when started; -2 (ERROR_NO_VULKAN) when the device reports no Vulkan hardware version.
     */
    public int StartVkQualityWithFlags(String dataFilename, int flags) {
        if (vulkanVersion() == 0) {
            return -2;
        }
        started = true;
        return 0;
    }

    public int GetVkQuality() {
        if (!started) {
            return -1; // RECOMMENDATION_ERROR_NOT_INITIALIZED
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 3; // RECOMMENDATION_GLES_BECAUSE_OLD_DEVICE
        }
        if (vulkanVersion() < VULKAN_1_1) {
            return 4; // RECOMMENDATION_GLES_BECAUSE_OLD_DRIVER
        }
        if (Build.VERSION.SDK_INT > 34) {
            return 2; // RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID
        }
        return 5; // RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH
    }

    public void StopVkQuality() {
        started = false;
    }

    private int vulkanVersion() {
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        if (features != null) {
            for (FeatureInfo feature : features) {
                if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)) {
                    return feature.version;
                }
            }
        }
        return 0;
    }
}
