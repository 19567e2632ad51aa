/*
 * Discovers SDK plugin classes named in the app manifest's meta-data, creates them and keeps them
 * in two registries keyed by class name: one for store plugins and one for ad plugins.
 * findCustomSdks does the scan and leaves at least one entry in each registry by adding the empty
 * plugins as fallbacks. getMainStoreSdk and getAllAdSdk read the registries, but until initialize
 * has run they rescan first, using the stored activity. initialize scans once, registers the
 * device identifier and marks the factory initialized. It then initializes the main store plugin
 * and every ad plugin on the UI thread. Every method except getInstance locks on the singleton.
 */
package com.misaza.sdkbox.core.sdkbox;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.misaza.oaid.DeviceIdentifier;
import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.plugin.EmptyAdSdkPlugin;
import com.misaza.sdkbox.plugin.EmptySdkChannelPlugin;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChannelPluginFactory {
    /**
     * Only meta-data keys starting with this prefix count as plugin entries; the value
     * AppUtils.getManifestInfo returns for such a key is loaded as a class name.
     */
    private static final String PLUGIN_PREFIX = "ingame.sdk.plugin.";
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ChannelPluginFactory m_Instance = null;
    private WeakReference<Activity> _activityRef;
    /**
     * Set only by initialize; while it is false, getAllAdSdk and getMainStoreSdk rescan the
     * manifest on every call.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);

    private final ConcurrentMap<String, IAdSdkPlugin> m_AdSdkPluginRegistry = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, IStoreSdkPlugin> m_StorePluginRegistry = new ConcurrentHashMap<>();
    /**
     * Class name of the store plugin that getMainStoreSdk picked, cached so later calls return the
     * same plugin while that key stays registered.
     */
    private String mainStorePluginName;

    private ChannelPluginFactory() {
    }

    public static ChannelPluginFactory getInstance() {
        if (m_Instance == null) {
            synchronized (ChannelPluginFactory.class) {
                if (m_Instance == null) {
                    m_Instance = new ChannelPluginFactory();
                }
            }
        }
        return m_Instance;
    }

    /**
     * Only the ad registry is cleared first, so store plugins from earlier scans stay registered;
     * a store class found again is replaced by a new instance under the same class name.
     */
    public synchronized void findCustomSdks(Activity activity) {
        _activityRef = new WeakReference<>(activity);
        m_AdSdkPluginRegistry.clear();

        ClassLoader classLoader = ChannelPluginFactory.class.getClassLoader();
        Set<String> keySet;
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the lookup fails, including when the app has no meta-data and metaData is null,
            // the scan goes on with no keys and ends with only the empty plugins.
            keySet = appInfo.metaData.keySet();
        } catch (Exception e) {
            e.printStackTrace();
            keySet = new HashSet<>();
        }
        for (String key : keySet) {
            if (!key.startsWith(PLUGIN_PREFIX)) {
                continue;
            }

            String pluginClassName = AppUtils.getManifestInfo(activity, key, null);
            if (TextUtils.isEmpty(pluginClassName)) {
                continue;
            }

            try {
                // The class must be visible to the class loader that loaded this factory.
                Class<?> cls = classLoader.loadClass(pluginClassName);
                if (cls == null) {
                    continue;
                }
                boolean isChannelPlugin = SdkChannelPlugin.class.isAssignableFrom(cls);
                // A manifest entry naming EmptySdkChannelPlugin is skipped; that class is added
                // below only as the fallback when no store plugin is registered.
                if (isChannelPlugin && cls.equals(EmptySdkChannelPlugin.class)) {
                    continue;
                }
                // newInstance needs a public no-argument constructor, and a class that is not a
                // SdkChannelPlugin fails this cast; either failure is logged by the catch below,
                // and the key is skipped.
                SdkChannelPlugin obj = (SdkChannelPlugin) cls.newInstance();
                boolean isStorePlugin = IStoreSdkPlugin.class.isAssignableFrom(obj.getClass());
                boolean isAdPlugin = IAdSdkPlugin.class.isAssignableFrom(obj.getClass());

                String className = obj.getClass().getName();
                // A class implementing both interfaces is bound once for each registry it joins
                // and is stored in both maps under its class name.
                if (isChannelPlugin && isStorePlugin) {
                    obj.bind(activity);
                    m_StorePluginRegistry.put(className, (IStoreSdkPlugin) obj);
                }
                if (isChannelPlugin && isAdPlugin) {
                    obj.bind(activity);
                    m_AdSdkPluginRegistry.put(className, (IAdSdkPlugin) obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The fallbacks mean that after any scan neither registry is empty, so getAllAdSdk and
        // getMainStoreSdk have something to return.
        if (m_AdSdkPluginRegistry.isEmpty()) {
            EmptyAdSdkPlugin emptySdkPlugin = new EmptyAdSdkPlugin();
            emptySdkPlugin.bind(activity);
            m_AdSdkPluginRegistry.put(EmptyAdSdkPlugin.class.getName(), emptySdkPlugin);
        }

        if (m_StorePluginRegistry.isEmpty()) {
            EmptySdkChannelPlugin sdkPlugin = new EmptySdkChannelPlugin();
            sdkPlugin.bind(activity);
            m_StorePluginRegistry.put(EmptySdkChannelPlugin.class.getName(), sdkPlugin);
        }
    }

    /**
     * Returns the live values view of the map, so a later scan changes what a caller that kept the
     * collection will iterate.
     */
    public synchronized Collection<IAdSdkPlugin> getAllAdSdk() {
        if (!isInitialized.get()) {
            findCustomSdks(_activityRef.get());
        }
        return m_AdSdkPluginRegistry.values();
    }

    /**
     * Uses the cached name while it is still registered; otherwise it takes the first entry the
     * map iterates and caches its name. ConcurrentHashMap order is not registration order, so when
     * there are several store plugins, manifest order does not decide which one wins. Returns null
     * only when the registry is empty.
     */
    public synchronized IStoreSdkPlugin getMainStoreSdk() {
        if (!isInitialized.get()) {
            findCustomSdks(_activityRef.get());
        }

        if (mainStorePluginName != null && m_StorePluginRegistry.containsKey(mainStorePluginName)) {
            return m_StorePluginRegistry.get(mainStorePluginName);
        }

        if (m_StorePluginRegistry.isEmpty()) {
            return null;
        }

        IStoreSdkPlugin mainInstance = m_StorePluginRegistry.values().stream().findFirst().orElse(null);
        if (mainInstance != null) {
            mainStorePluginName = mainInstance.getClass().getName();
        }
        return mainInstance;
    }


    /**
     * The activity is recorded on every call, but the scan and plugin initialization happen only
     * once.
     */
    public synchronized void initialize(Activity activity) {
        _activityRef = new WeakReference<>(activity);

        if (isInitialized.get()) {
            return;
        }
        findCustomSdks(activity);

        DeviceIdentifier.register(activity.getApplication());

        // Set before posting, so that the getMainStoreSdk and getAllAdSdk calls inside the
        // runnable use this scan instead of rescanning.
        isInitialized.set(true);
        // runOnUiThread runs the block at once when already on the UI thread and queues it
        // otherwise; the main store plugin is initialized before any ad plugin.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IStoreSdkPlugin mainSdk = getMainStoreSdk();
                if (mainSdk != null) {
                    mainSdk.asPlugin().initialize(activity);
                }
                Collection<IAdSdkPlugin> adPlugins = getAllAdSdk();
                for (IAdSdkPlugin plugin : adPlugins) {
                    if (plugin == null) {
                        continue;
                    }
                    plugin.asPlugin().initialize(activity);
                }
            }
        });
    }
}
