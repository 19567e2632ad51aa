/*
 * Carries out the facade calls against the main store plugin that ChannelPluginFactory selects.
 * Most calls go through checkedRun, which posts the work to the UI thread of the weakly held
 * activity last given to initialize, startLogin or logout. The caller returns before that work
 * runs, and the work is dropped when no activity is held. initialize scans plugins, loads configs
 * and requests permissions, and the plugins are initialized from the permission helper's callback.
 * The uid, sandbox flag and purchase listener are kept here so that they outlive the plugin calls
 * that use them.
 */
package com.misaza.sdkbox.core.sdkbox;

import android.app.Activity;
import android.app.Application;

import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.GLog;
import com.misaza.sdkbox.core.sdkbox.iap.GamePurchaseListener;
import com.misaza.sdkbox.core.sdkbox.iap.IGamePurchaseManager;
import com.misaza.sdkbox.core.sdkbox.login.ILoginResultCallback;
import com.misaza.sdkbox.core.sdkbox.login.LoginError;
import com.misaza.sdkbox.core.utils.TaskCallback;
import com.misaza.sdkbox.extensions.permissionext.AndPermissionHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class GameSdkServiceImpl {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile GameSdkServiceImpl instance;
    private Application mApplication;
    /**
     * Held weakly; once the activity is collected, checkedRun drops new work until another
     * activity is set.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Guards initialize, but it is set inside the posted runnable, so it turns true only after
     * that runnable has run.
     */
    private boolean isInitialized = false;
    private boolean isSandbox = false;
    /**
     * Kept here so that loadProducts can hand it to the purchase manager again.
     */
    private GamePurchaseListener purchaseListener = null;
    /**
     * Set by updateUserUid and cleared by logout.
     */
    private String currentUid;

    private GameSdkServiceImpl() {
    }

    public static GameSdkServiceImpl getInstance() {
        if (instance == null) {
            synchronized (GameSdkServiceImpl.class) {
                if (instance == null) {
                    instance = new GameSdkServiceImpl();
                }
            }
        }
        return instance;
    }

    /**
     * From a non-UI thread the runnable is only queued, and it later runs outside this lock and
     * try. On the UI thread runOnUiThread runs it at once, still inside both. A null activity or
     * runnable returns silently, so any callback inside run is never invoked.
     */
    private void checkedRun(Runnable run) {
        try {
            synchronized (this) {
                if (getActivity() == null || run == null) {
                    return;
                }
                getActivity().runOnUiThread(run);
            }
        } catch (Exception e) {
            GLog.logError("Error occurred while executing," + e);
        }
    }

    private Activity getActivity() {
        return activityRef != null ?
                activityRef.get()
                : null;
    }

    /**
     * Called by initialize, logout and startLogin, so each of these changes which activity later
     * work is posted to.
     */
    private void setActivity(Activity act) {
        activityRef = new WeakReference<>(act);
        mApplication = act.getApplication();
        AppUtils.setAppLocale(Locale.US);
    }

    /**
     * Without a main store plugin, or with one lacking anti-addiction, the callback gets OK and a
     * message instead of a plugin result.
     */
    public void checkAntiAddiction(TaskCallback callback) {
        checkedRun(() -> {
            IStoreSdkPlugin sdkPlugin = ChannelPluginFactory.getInstance().getMainStoreSdk();
            if (sdkPlugin == null || !sdkPlugin.isAntiAddictionIntegrated()) {
                if (callback != null) {
                    callback.onCallback(GameSdkService.Const.OK, "no anti-addiction sdk found");
                }
                return;
            }
            sdkPlugin.checkAntiAddiction(callback);
        });
    }

    /**
     * Uses the same OK fallback as checkAntiAddiction; productAmount is passed on unchanged.
     */
    public void checkPaymentLimit(long productAmount, TaskCallback callback) {
        checkedRun(() -> {
            IStoreSdkPlugin sdkPlugin = ChannelPluginFactory.getInstance().getMainStoreSdk();
            if (sdkPlugin == null || !sdkPlugin.isAntiAddictionIntegrated()) {
                if (callback != null) {
                    callback.onCallback(GameSdkService.Const.OK, "no anti-addiction sdk found");
                }
                return;
            }
            sdkPlugin.checkPaymentLimit(productAmount, callback);
        });
    }

    /**
     * Does nothing when there is no main store plugin or it has no purchase manager.
     */
    public void finishTransaction(String paymentId, String paymentPayload) {
        checkedRun(() -> {
            IStoreSdkPlugin mainSdk = ChannelPluginFactory.getInstance().getMainStoreSdk();
            if (mainSdk == null) {
                return;
            }
            IGamePurchaseManager purchaseManager = mainSdk.getPurchaseManager();
            if (purchaseManager == null) {
                return;
            }
            purchaseManager.finishTransaction(paymentId, paymentPayload);
        });
    }

    /**
     * Runs on the caller's thread, not through checkedRun, and may trigger a plugin rescan through
     * getMainStoreSdk.
     */
    public String getCurrentChannel() {
        IStoreSdkPlugin mainSdk = ChannelPluginFactory.getInstance().getMainStoreSdk();
        if (mainSdk == null) {
            return "";
        }
        return mainSdk.getChannelName();
    }

    public LocalUser getCurrentUser() {
        IStoreSdkPlugin mainSdk = ChannelPluginFactory.getInstance().getMainStoreSdk();
        if (mainSdk == null) {
            return null;
        }
        return mainSdk.getStorageProvider().getLocalUser();
    }

    public String getUserUid() {
        return currentUid;
    }

    /**
     * The order is: remember the activity, post the runnable, then on the UI thread scan plugins,
     * load configs and request permissions. ChannelPluginFactory.initialize runs from the
     * permission callback and scans again before it initializes the plugins.
     */
    public void initialize(Activity activity) {
        synchronized (this) {
            if (isInitialized) {
                return;
            }
            setActivity(activity);
            checkedRun(() -> {
                try {
                    // Gives the factory its activity and fills its registries before the config
                    // and permission steps run.
                    ChannelPluginFactory.getInstance().findCustomSdks(activity);
                    SdkConfigReader.loadConfigs(activity);
                    AndPermissionHelper.autoRequestPermission(activity, () -> {
                        ChannelPluginFactory.getInstance().initialize(activity);
                    });
                    // Set once autoRequestPermission returns, which need not mean its callback has
                    // run; an exception in these steps leaves it false, so a later initialize call
                    // tries again.
                    isInitialized = true;
                } catch (Exception e) {
                    isInitialized = false;
                    GLog.logError("Sdk Initialize fail " + e);
                }
            });
        }
    }

    /**
     * Locks this object like isIAPSupported; false when there is no main store plugin.
     */
    public synchronized boolean isAntiAddictionIntegrated() {
        IStoreSdkPlugin sdkPlugin = ChannelPluginFactory.getInstance().getMainStoreSdk();
        if (sdkPlugin == null) {
            return false;
        }
        return sdkPlugin.isAntiAddictionIntegrated();
    }

    public synchronized boolean isIAPSupported() {
        IStoreSdkPlugin mainStorePlugin = ChannelPluginFactory.getInstance().getMainStoreSdk();
        if (mainStorePlugin == null) {
            return false;
        }
        return mainStorePlugin.isIAPIntegrated();
    }

    public boolean isSandbox() {
        return isSandbox;
    }

    /**
     * The stored listener is attached before loading starts, so a listener set earlier through
     * setPurchaseListener is in place.
     */
    public void loadProducts() {
        checkedRun(() -> {
            IStoreSdkPlugin mainSdk = ChannelPluginFactory.getInstance().getMainStoreSdk();
            if (mainSdk == null) {
                return;
            }
            IGamePurchaseManager purchaseManager = mainSdk.getPurchaseManager();
            if (purchaseManager == null) {
                return;
            }

            purchaseManager.setPurchaseListener(purchaseListener);
            purchaseManager.loadProducts();
        });
    }

    /**
     * The uid is cleared at once on the caller's thread, while the plugin's logout runs later on
     * the UI thread of the given activity.
     */
    public synchronized void logout(Activity activity) {
        currentUid = null;
        setActivity(activity);

        checkedRun(() -> {
            IStoreSdkPlugin mainSdk = ChannelPluginFactory.getInstance().getMainStoreSdk();
            if (mainSdk == null) {
                return;
            }
            mainSdk.logout();
        });
    }

    public void purchaseItem(String productID) {
        checkedRun(() -> {
            IStoreSdkPlugin mainSdk = ChannelPluginFactory.getInstance().getMainStoreSdk();
            if (mainSdk == null) {
                return;
            }
            IGamePurchaseManager purchaseManager = mainSdk.getPurchaseManager();
            if (purchaseManager == null) {
                return;
            }
            purchaseManager.purchaseItem(productID);
        });
    }

    public void queryPurchaseData() {
        checkedRun(() -> {
            IStoreSdkPlugin mainSdk = ChannelPluginFactory.getInstance().getMainStoreSdk();
            if (mainSdk == null) {
                return;
            }
            IGamePurchaseManager purchaseManager = mainSdk.getPurchaseManager();
            if (purchaseManager == null) {
                return;
            }
            purchaseManager.queryPurchaseData();
        });
    }

    /**
     * The listener is stored inside the posted runnable, so it is kept only when an activity is
     * held. Without a purchase manager it waits for loadProducts to attach it.
     */
    public void setPurchaseListener(GamePurchaseListener listener) {
        checkedRun(() -> {
            purchaseListener = listener;
            IStoreSdkPlugin mainSdk = ChannelPluginFactory.getInstance().getMainStoreSdk();
            if (mainSdk == null) {
                return;
            }

            IGamePurchaseManager purchaseManager = mainSdk.getPurchaseManager();
            if (purchaseManager == null) {
                return;
            }

            purchaseManager.setPurchaseListener(purchaseListener);
        });

    }

    /**
     * Only stores the flag; isSandbox reads it back.
     */
    public void setSandbox(boolean sandbox) {
        isSandbox = sandbox;
    }

    /**
     * The held activity is replaced before posting, so the login runs on the UI thread of the
     * activity passed here.
     */
    public void startLogin(Activity activity, ILoginResultCallback callback) {
        setActivity(activity);

        checkedRun(() -> {
            IStoreSdkPlugin mainSdk = ChannelPluginFactory.getInstance().getMainStoreSdk();
            if (mainSdk == null) {
                if (callback != null) {
                    // LOGIN_FAIL with inner code 0 means there is no store plugin.
                    callback.onLoginError(new LoginError(LoginError.LOGIN_FAIL, 0, "no sdk found"));
                }
                return;
            }

            mainSdk.startLogin(callback);
        });
    }

    /**
     * Reported only to a store plugin that integrates anti-addiction, always with currency CNY.
     */
    public void submitPaymentResult(long productAmount) {
        checkedRun(() -> {
            IStoreSdkPlugin sdkPlugin = ChannelPluginFactory.getInstance().getMainStoreSdk();
            if (sdkPlugin == null || !sdkPlugin.isAntiAddictionIntegrated()) {
                return;
            }
            sdkPlugin.submitPaymentResult("CNY", productAmount);
        });
    }

    /**
     * The uid is stored at once. The posted runnable then writes it into the plugin's local user,
     * or starts a login that writes it on success when there is no local user.
     */
    public void updateUserUid(String uid) {
        this.currentUid = uid;

        checkedRun(() -> {
            IStoreSdkPlugin mainSdk = ChannelPluginFactory.getInstance().getMainStoreSdk();
            if (mainSdk == null) {
                return;
            }
            LocalUser user = mainSdk.getStorageProvider().getLocalUser();
            if (user != null) {
                user.setUid(uid);
            } else {
                tryReLogin(uid);
            }
        });
    }

    /**
     * Called from updateUserUid's runnable, which is already on the UI thread, so startLogin runs
     * the login at once with the held activity. Login errors are ignored, so the uid reaches the
     * local user only after a successful login.
     */
    private void tryReLogin(String uid) {
        // 启动登录,并更新本地ID
        startLogin(getActivity(), new ILoginResultCallback() {
            @Override
            public void onLoginSuccess() {
                IStoreSdkPlugin mainSdk = ChannelPluginFactory.getInstance().getMainStoreSdk();
                if (mainSdk == null) {
                    return;
                }
                LocalUser user = mainSdk.getStorageProvider().getLocalUser();
                user.setUid(uid);
            }

            @Override
            public void onLoginError(LoginError e) {

            }
        });
    }
}
