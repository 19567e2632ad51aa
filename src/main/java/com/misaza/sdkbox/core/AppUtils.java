/*
 * Static Android helpers for joining URLs, converting UTF-8 text to and from Base64, reading
 * manifest meta-data, adjusting locale and font scale, checking the device, reading asset text and
 * shutting down the process. The static initializer loads the native library the first time the
 * class is used, before the native killProcess can run. getAppSignature caches its result in a
 * static map under the class lock, and killApp takes that same lock. Many helpers catch their own
 * exceptions and return a fallback instead: an empty string, the caller's default or the input
 * URL.
 */
package com.misaza.sdkbox.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppUtils {
    private final static String TAG = "AppUtils";

    private native static void killProcess();

    static {
        NDKUtils.loadLibrary();
    }

    public static URL combineUrl(URL url, String path){
        URL ret = url;
        do{
            try {
                URI uri = url.toURI();
                String pathAll = "/";
                String uriPath = uri.getPath();
                //去除多余的目录
                String uriPathDest = path.replaceAll("//+","/");
                if(uriPathDest.startsWith("/")){
                    pathAll = uriPathDest;
                }else if(uriPath.endsWith("/")){
                    pathAll = uri.getPath() + uriPathDest;
                }else{
                    pathAll = uri.getPath() + "/" + uriPathDest;
                }

                // Characters not allowed in a URI, such as a space, make resolve throw, and the
                // original url is returned.
                ret =  uri.resolve(pathAll).toURL();
            }catch (Exception e){
                break;
            }
        }while (false);

        return ret;
    }

    /**
     * For malformed Base64, Base64.decode throws IllegalArgumentException to the caller, because
     * only the String construction is inside the try.
     */
    public static String decodeBase64(String base64Text){
        String ret = "";
        do{
            byte[] decode = Base64.decode(base64Text.getBytes(), Base64.DEFAULT);
            try {
                ret = new String(decode, "UTF8");
            } catch (Exception e) {
                Log.e(TAG, "decodeBase64 error." + e);
            }
        }while (false);

        return ret;
    }

    /**
     * Base64.DEFAULT inserts a newline every 76 output characters and ends with one, so the result
     * is not a single-line token. A null text is caught and gives "".
     */
    public static String encodeBase64(String text){
        String ret = "";
        do{
            try {
                byte[] textEncode = text.getBytes("UTF8");
                ret =  Base64.encodeToString(textEncode, Base64.DEFAULT);
            } catch (Exception e) {
                Log.e(TAG, "encodeBase64 error." + e);
            }
        }while (false);
        return ret;
    }

    private static final String appFingerPrint = "app_fingerprint";
    /**
     * Holds the signature under one fixed key and is guarded by the class lock of the synchronized
     * getAppSignature.
     */
    private static final Map<String, String> keyStore = new HashMap<>();
    /**
     * Returns the cached value if there is one and otherwise asks native code. Only a non-empty
     * result is cached, so a null or empty answer is returned as "" and the next call asks again.
     */
    public synchronized static String getAppSignature(Context context){
        if(keyStore.containsKey(appFingerPrint)){
            return keyStore.get(appFingerPrint);
        }

        String appSign = ApkHelper.getSignature(context);

        if(TextUtils.isEmpty(appSign)){
            appSign = "";
        }else{
            keyStore.put(appFingerPrint, appSign);
        }
        return appSign;
    }

    /**
     * 设置Locale。建议在进入游戏时调用（尤其在Activity的onCreate中调用），这样整个游戏内都可以用新的Locale。
     */
    public static void setAppLocale(Locale loc) {

        // Changes only the JVM default Locale; the Resources configuration locale is left as it
        // is.
        Locale.setDefault(loc);
    }

    /**
     * 保证在onCreate函数的那个Activity被调用。
     */
    public static void adjustFontScale(Activity activity, float fontScale) {

        // Copies the configuration so that only fontScale differs and the live Configuration
        // object is not edited in place.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.fontScale = fontScale;

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Only densityDpi is clamped, and density is left unchanged; for example, a 160 dpi device
        // is reported as 240 (DENSITY_HIGH) in these metrics.
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
            metrics.densityDpi = DisplayMetrics.DENSITY_HIGH;
        // Resets scaledDensity to density before the update, dropping any font scale already
        // folded into it.
        metrics.scaledDensity = metrics.density;

        activity.getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }


    /**
     * Reads the app's meta-data by name and strips one leading type prefix, matched
     * case-insensitively: "string:" (7 chars), "s:" (2) or "int:" (4). For example, "int:100"
     * gives "100" and "S:abc" gives "abc". With no meta-data at all, or with a missing key and a
     * null defVal, the thrown exception is caught and defVal is returned. A non-string entry
     * yields defVal, because Bundle.getString returns the default for other types.
     */
    public static String getManifestInfo(Context context, String name, String defVal){
        String value = defVal;
        do {
            try {
                Context appCtx = context.getApplicationContext();
                PackageManager pManager = appCtx.getPackageManager();

                ApplicationInfo appInfo = pManager.getApplicationInfo(appCtx.getPackageName(), PackageManager.GET_META_DATA);

                Bundle bundle = appInfo.metaData;
                value = bundle.getString(name, defVal);
                if(value.toLowerCase().startsWith("string:")){
                    value = value.substring(7);
                }else if(value.toLowerCase().startsWith("s:")){
                    value = value.substring(2);
                } else if(value.toLowerCase().startsWith("int:")){
                    value = value.substring(4);
                }
                return value;
            }catch (Exception e){
                break;
            }
        }while (false);

        return defVal;
    }

    public static String getManifestInfo(Context context, String name){
        return getManifestInfo(context, name, "");
    }

    /**
     * The Activity overloads repeat the Context logic; an Activity argument selects them by
     * overload resolution and gets the same result.
     */
    public static String getManifestInfo(Activity activity, String name){
        return getManifestInfo(activity, name, "");
    }

    public static String getManifestInfo(Activity activity, String name, String defVal) {
        String value = defVal;
        do {
            try {
                Context appCtx = activity.getApplicationContext();
                PackageManager pManager = appCtx.getPackageManager();

                ApplicationInfo appInfo = pManager.getApplicationInfo(appCtx.getPackageName(), PackageManager.GET_META_DATA);

                Bundle bundle = appInfo.metaData;
                value = bundle.getString(name, defVal);
                if(value.toLowerCase().startsWith("string:")){
                    value = value.substring(7);
                }else if(value.toLowerCase().startsWith("s:")){
                    value = value.substring(2);
                } else if(value.toLowerCase().startsWith("int:")){
                    value = value.substring(4);
                }
                return value;
            }catch (Exception e){
                break;
            }
        }while (false);

        return defVal;
    }

    // An x86 ABI or a missing (or "goldfish") light sensor is taken as an emulator
    public static boolean isEmulatorDevice(Context ctx){
        try{
            boolean hasX86 = false;
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis != null) {
                for (String i: abis) {
                    if (i != null && i.contains("x86")) {
                        hasX86 = true;
                        break;
                    }
                }
            }

            // Without a SENSOR_SERVICE, getDefaultSensor throws NullPointerException, which is
            // caught and reported as not an emulator.
            SensorManager sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            boolean hasLightSensor = false;
            if (lightSensor != null) {
                hasLightSensor = true;
                String sensorName = lightSensor.getName();
                if(sensorName != null && sensorName.toLowerCase().contains("goldfish")){
                    hasLightSensor = false;
                }
            }

            if(hasX86 || !hasLightSensor){
                return true;
            }
        }catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * 检查是否是调试模式（始终返回false）
     * @return 调试模式
     */
    public static boolean isDebugApp(){
        return false;
    }


    /**
     * Returns "" only when the package lookup fails; a manifest without a versionName gives null.
     */
    public static String getAppVersionName(Context ctx) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = ctx.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * readLine strips line endings and each line is re-ended with "\n", so "a\r\nb" becomes
     * "a\nb\n". On any IOException, including a missing asset, "" is returned and any text read so
     * far is dropped.
     */
    public static String readTextFileFromAssets(Context context, String fileName){
        String ret = "";
        try (InputStream fileIn = context.getResources().getAssets().open(fileName)) {
            InputStreamReader inputreader = new InputStreamReader(fileIn, StandardCharsets.UTF_8);
            BufferedReader buffreader = new BufferedReader(inputreader);
            StringBuilder sb = new StringBuilder();
            String line;
            while (( line = buffreader.readLine()) != null) {
                sb.append(line).append("\n");
            }

            ret = sb.toString();
        } catch (IOException e) {
            Log.e(TAG, "readTextFileFromAssets error. fileName:" + fileName + "\n" + e);
        }
        return ret;
    }

    /**
     * Holds the class lock that getAppSignature also uses, so a signature lookup in progress
     * finishes first. The activity is finished, then the native killProcess runs, and
     * System.exit(0) runs only if that call returns.
     */
    public static void killApp(Activity activity){
        synchronized (AppUtils.class) {
            if(activity != null) {
                activity.finish();
            }

            AppUtils.killProcess();

            System.exit(0);
        }
    }
}
