/*
 * The first init call registers a lifecycle callback that records each created or resumed
 * activity. The activity is held weakly, so getCurrentActivity can return null once it is
 * collected.
 */
package com.kongzue.dialogx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the DialogX library (its AAR's resources can't be linked by Debian's aapt): it
 * knows the current activity, on which the dialogs show.
 */
public class DialogX {
    public enum THEME {LIGHT, DARK}

    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static boolean isCallbackRegistered = false;

    public static void init(Context context) {
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
        }
        Application application = (Application) context.getApplicationContext();
        if (isCallbackRegistered) {
            return;
        }
        isCallbackRegistered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }
}
