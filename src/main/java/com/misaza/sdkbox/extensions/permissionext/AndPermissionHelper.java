/*
 * Requests the runtime permissions the app declares from a fixed candidate set, then runs a
 * caller's task on the UI thread whatever the user decides. The public entry point stores the task
 * in shared static state. The private overload keeps only manifest-declared candidates, asks
 * PermissionManager for them and maps its granted and denied callbacks onto PermissionListener
 * events. Each event runs the stored task and clears it.
 */
package com.misaza.sdkbox.extensions.permissionext;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.misaza.sdkbox.permission.PermissionCallback;
import com.misaza.sdkbox.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class AndPermissionHelper {
    /**
     * Candidates below API 28 (P); from P on only storage is requested, chosen by
     * Build.VERSION.SDK_INT in the private overload.
     */
    final static String[] requestedBeforeP = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
    final static String[] requestedSinceP = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    private final static ReentrantLock m_lock = new ReentrantLock();

    private static boolean isPermissionChecking = false;
    /**
     * Task waiting for the permission outcome; it is shared across calls, so a second call made
     * before the first is answered replaces it.
     */
    private static Runnable currentReq = null;

    /**
     * Holds both the class monitor and m_lock while setting up the request; both are released once
     * the request has started, not when the user answers.
     */
    public static synchronized void autoRequestPermission(final Activity activity,Runnable req) {
        m_lock.lock();
        isPermissionChecking = true;
        try{
            currentReq = req;
            autoRequestPermission(activity, new PermissionListener() {
                @Override
                public void onAlwaysDenied(List<String> deniedPermissions) {
                    // Running and then clearing the task makes it fire at most once, even when
                    // onDenied raises both onAlwaysDenied and onNoPermissionSucceed for one
                    // result.
                    if (currentReq != null) {
                        activity.runOnUiThread(currentReq);
                        currentReq = null;
                    }
                    isPermissionChecking = false;
                }

                @Override
                public void onAlwaysSucceed(List<String> permittedPermissions) {
                    if(currentReq!=null) {
                        activity.runOnUiThread(currentReq);
                        currentReq = null;
                    }
                    isPermissionChecking = false;
                }

                @Override
                public void onPartialSucceed(List<String> permittedPermissions, List<String> deniedPermissions) {
                    if(currentReq!=null) {
                        activity.runOnUiThread(currentReq);
                        currentReq = null;
                    }
                    isPermissionChecking = false;
                }

                @Override
                public void onNoPermissionSucceed(List<String> deniedPermissions) {
                    if(currentReq!=null) {
                        activity.runOnUiThread(currentReq);
                        currentReq = null;
                    }
                    isPermissionChecking = false;
                }
            });
        }catch (Exception e){
            // An exception while starting the request is only logged, and the stored task is not
            // run on this path.
            Log.e("Permission", e.toString());
        }finally {
            m_lock.unlock();
        }

    }

    public static boolean isPermissionDefined(Context context, String permission) {
        try {
            // Reads the permissions the manifest requests; if the package lookup fails, the error
            // is printed and the permission counts as not declared.
            String[] requestedPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // null when the manifest declares no permissions
            if (requestedPermissions == null) return false;
            for (String p : requestedPermissions) {
                if (p.equals(permission)) return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }


    public static boolean isPermissionGranted(Activity activity,String permission){
        return PermissionManager.hasPermissions(activity, new String[]{permission});
    }

    public static void showPermissionSettings(Context context){
        PermissionManager.openSettings(context);
    }

    /**
     * Last denied list reported by PermissionManager; it is kept across requests and passed to
     * onPartialSucceed.
     */
    private static List<String> deniedPermissions = new ArrayList<>();

    private static synchronized void autoRequestPermission(final Activity activity, final PermissionListener listener) {
        Log.w("Permission", "Permission checking");
        final List<String> permissionsToRequest = new ArrayList<>();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            for(String requested :requestedSinceP) {
                if (isPermissionDefined(activity, requested))
                    permissionsToRequest.add(requested);
            }
        }else{
            for(String requested :requestedBeforeP) {
                if (isPermissionDefined(activity, requested))
                    permissionsToRequest.add(requested);
            }
        }
        // Nothing to ask for, e.g. on API 28+ with storage undeclared: success is reported at once
        // with the empty list, so the caller's task still runs.
        if(permissionsToRequest.isEmpty()){
            if(listener!=null)
                listener.onAlwaysSucceed(permissionsToRequest);
            return;
        }
        PermissionManager.with(activity).permissions(permissionsToRequest).callback(new PermissionCallback() {
            @Override
            public void onGranted(List<String> list, boolean allGranted) {
                if(listener!=null){
                    if(allGranted){
                        listener.onAlwaysSucceed(list);
                    }else if(list.size() < permissionsToRequest.size()){
                        listener.onPartialSucceed(list, deniedPermissions);
                    }
                }
            }

            @Override
            public void onDenied(List<String> list, boolean alwaysDenied) {
                // Remembered for the partial branch of onGranted.
                deniedPermissions = list;
                if(alwaysDenied){
                    if(listener!=null)
                        listener.onAlwaysDenied(list);
                }
                // All requested permissions were denied, e.g. 2 of 2 below API 28; this check runs
                // even after onAlwaysDenied, so both events can fire.
                if(deniedPermissions.size() >= permissionsToRequest.size()){
                    if(listener!=null)
                        listener.onNoPermissionSucceed(deniedPermissions);
                }
            }
        });
    }
}
