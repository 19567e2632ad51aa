/*
 * initialize decides once which graphics API to force and stores it in apiOverride, and
 * updateUnityCommandLineArguments later reads that field to append -force-vulkan or -force-gles or
 * return the line unchanged. Fixed device checks run first; only when none of them decides is the
 * VkQuality library started, queried and stopped. The remaining private methods read Build fields
 * and package features or log the library's numeric codes by name.
 */
package com.misaza.gamelauncher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.games.vkquality.VKQuality;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chooses which graphics API Unity is forced to use, based on the device's
 * manufacturer, SoC, Android version and Vulkan support.
 */
public class VKQualitySelector
{
    /**
     * Override values for apiOverride; NONE adds no flag, leaving Unity's own API choice.
     */
    private static final int OVERRIDE_NONE = 0;
    private static final int OVERRIDE_GLES = 1;
    private static final int OVERRIDE_VULKAN = 2;
    private static final String LOG_TAG = "VKQUALITY";

    private final Context context;
    /**
     * Stays NONE if initialize is never called, a device check returns early, or VkQuality fails
     * to start.
     */
    private int apiOverride = OVERRIDE_NONE;


    public VKQualitySelector(Context context) {
        this.context = context;
    }


    /**
     * Checks run in order and the first match wins; when none of checks 1 to 4 decides, VkQuality
     * recommends VULKAN, GLES or nothing.
     */
    public void initialize() {
        if (isHuawei() // 1. If huawei then do not use VkQuality.
                || isMtk() // 2. If the Soc vendor is MediaTek, do not use VkQuality.
        ) {
            apiOverride = OVERRIDE_NONE;
            return;
        }

        // 3. If the device is a legacy device (up to Android 12), do not use Vulkan.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            apiOverride = OVERRIDE_NONE;
            return;
        }

        // 4. Qualcomm SoC with Vulkan 1.1 or later on API 34 or later: force Vulkan.
        if (isQualcomm() && supportVulkanHigher() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            apiOverride = OVERRIDE_VULKAN;
            return;
        }

        // 5. Otherwise VkQuality recommends the API for this device.
        initializeVKQuality();
    }

    private void initializeVKQuality() {
        VKQuality vkQuality = new VKQuality(context);
        // An empty base name with no flags
        int result = vkQuality.StartVkQualityWithFlags("", 0);

        // Zero means the library started; any other code is only logged, leaving apiOverride at
        // NONE and skipping StopVkQuality.
        if (result == 0) {
            int recommendation = vkQuality.GetVkQuality();
            handleLogVkQualityResult(recommendation);
            switch (recommendation) {
                case 0: // RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH
                case 1: // RECOMMENDATION_VULKAN_BECAUSE_PREDICTION_MATCH
                case 2: // RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID
                    apiOverride = OVERRIDE_VULKAN;
                    break;
                // For no device match, Vulkan is forced only when supportVulkanHigher holds;
                // otherwise apiOverride stays NONE rather than becoming GLES.
                case 5: // RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH
                    outputNoDeviceMatch();
                    if (supportVulkanHigher()) {
                        apiOverride = OVERRIDE_VULKAN;
                    }
                    break;
                // Besides codes 3, 4 and 6, this also sends -2 (not ready), -1 (not initialized)
                // and any unknown value to GLES.
                default:
                    apiOverride = OVERRIDE_GLES;
                    break;
            }

            vkQuality.StopVkQuality();
        } else {
            handleLogVkQualityError(result);
        }
    }

    private boolean supportVulkanHigher() {
        // hasSystemFeature with a version is true when the declared Vulkan version is at least the
        // one given; below API 33 the result is false without any query.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ( // api 33
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 4198400) || // Vulkan 1.1
                        context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 4202496) || // Vulkan 1.2
                        context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 4206592)); // Vulkan 1.3
    }

    private boolean isHuawei() {
        // Lowercasing makes "HONOR" or "Huawei" match the prefixes; an empty manufacturer becomes
        // "unknown", which matches neither.
        String deviceBrand = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
        if (TextUtils.isEmpty(deviceBrand)) {
            deviceBrand = "unknown";
        }

        return deviceBrand.startsWith("huawei") || deviceBrand.startsWith("honor");
    }

    private boolean isQualcomm() {
        return isTargetSoc("qualcomm") || isTargetSoc("qcom") || isTargetSoc("qti");
    }

    private boolean isMtk() {
        return isTargetSoc("mediatek") || isTargetSoc("mtk");
    }

    /**
     * Matches the whole lowercased SOC_MANUFACTURER exactly; below API 31 soc stays empty, so
     * isQualcomm and isMtk are both false there.
     */
    private boolean isTargetSoc(String platform) {
        String soc = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            soc = Build.SOC_MANUFACTURER.toLowerCase(Locale.US);
        }
        if (soc.equals(platform)) {
            return true;
        }
        return false;
    }

    /**
     * Logs the device identity as JSON indented by 2 spaces at warning level; the SoC fields are
     * empty below API 31, and a JSONException skips the log.
     */
    private void outputNoDeviceMatch() {
        String deviceBrand = Build.BRAND;
        String deviceName = Build.DEVICE;
        String deviceManufacturer = "";
        String deviceModel = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            deviceManufacturer = Build.SOC_MANUFACTURER;
            deviceModel = Build.SOC_MODEL;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("brand", deviceBrand);
            json.put("device", deviceName);
            json.put("socManufacturer", deviceManufacturer);
            json.put("socModel", deviceModel);
            json.put("sdkVersion", Build.VERSION.SDK_INT);
            Log.w(LOG_TAG, "No Device Match For VKQuality:" + json.toString(2));
        } catch (JSONException ignored) {
        }
    }

    /**
     * 将渲染API的正确命令行选项添加到命令行字符串。
     *
     * @param cmdLine Unity启动命令字符串
     * @return 用合适的渲染API命令更新的启动命令字符串
     */
    public String updateUnityCommandLineArguments(String cmdLine)
    {
        // Each branch logs the decision at info level before returning.
        if(apiOverride == OVERRIDE_VULKAN) {
            Log.i(LOG_TAG, "Passing -force-vulkan");
            return appendCommandLineArgument(cmdLine, "-force-vulkan");
        } else if(apiOverride == OVERRIDE_GLES) {
            Log.i(LOG_TAG, "Passing -force-gles");
            return appendCommandLineArgument(cmdLine, "-force-gles");
        } else {
            Log.i(LOG_TAG, "No override passed");
            return cmdLine;
        }
    }

    /**
     * Turns a GetVkQuality code into its name and logs it at info level; unlisted codes are logged
     * with their number.
     */
    private String handleLogVkQualityResult(int recommendation) {
        String text = "";
        switch(recommendation) {
            case -2:
                text = "RECOMMENDATION_NOT_READY";
                break;
            case 0:
                text = "RECOMMENDATION_VULKAN_BECAUSE_DEVICE_MATCH";
                break;
            case 1:
                text = "RECOMMENDATION_VULKAN_BECAUSE_PREDICTION_MATCH";
                break;
            case 2:
                text = "RECOMMENDATION_VULKAN_BECAUSE_FUTURE_ANDROID";
                break;
            case 3:
                text = "RECOMMENDATION_GLES_BECAUSE_OLD_DEVICE";
                break;
            case 4:
                text = "RECOMMENDATION_GLES_BECAUSE_OLD_DRIVER";
                break;
            case 5:
                text = "RECOMMENDATION_GLES_BECAUSE_NO_DEVICE_MATCH";
                break;
            case 6:
                text = "RECOMMENDATION_GLES_BECAUSE_PREDICTION_MATCH";
                break;
            case -1:
                text = "RECOMMENDATION_ERROR_NOT_INITIALIZED";
                break;
            default:
                text = "Unknown getVkQuality result: " + recommendation;
                break;
        }
        Log.i(LOG_TAG, text);
        return text;
    }

    /**
     * Same mapping for StartVkQualityWithFlags failure codes, logged at error level.
     */
    private String handleLogVkQualityError(int result) {
        String text = "";
        switch (result) {
            case -5:
                text = "ERROR_MISSING_DATA_FILE";
                break;
            case -4:
                text = "ERROR_INVALID_DATA_FILE";
                break;
            case -3:
                text = "ERROR_INVALID_DATA_VERSION";
                break;
            case -2:
                text = "ERROR_NO_VULKAN";
                break;
            case -1:
                text = "ERROR_INITIALIZATION_FAILURE";
                break;
            default:
                text = "Unknown startVkQuality result: " + result;
        }
        Log.e(LOG_TAG, text);
        return text;
    }


    /**
     * Example: "-a" and "-force-vulkan" give "-a -force-vulkan"; a null or empty cmdApp gives the
     * argument alone, and a null or empty args returns cmdApp unchanged.
     */
    private String appendCommandLineArgument(String cmdApp, String args) {
        if(args != null && !args.isEmpty()) {
            if(cmdApp != null && !cmdApp.isEmpty())
                return cmdApp + " " + args;
            else
                return args;
        }
        return cmdApp;
    }
}
