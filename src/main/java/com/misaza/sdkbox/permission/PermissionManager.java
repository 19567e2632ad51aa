/*
 * Checks for and asks for runtime permissions through a builder. with stores the activity and
 * permissions collects names. callback then either answers at once or adds a RequestFragment that
 * carries the names and the callback. The fragment asks the system in onCreate and splits the
 * answer into granted and denied lists. It then removes itself and calls onDenied before
 * onGranted. hasPermissions and openSettings are standalone helpers.
 */
package com.misaza.sdkbox.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests: with(activity).permissions(list).callback(callback). The system
 * prompt is asked from a headless fragment, so its answer comes back without the activity's help.
 */
public class PermissionManager {
    private static final String FRAGMENT_TAG = "sdkbox_permission_request";
    private static final int REQUEST_CODE = 0x5DB;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public static PermissionManager with(Activity activity) {
        return new PermissionManager(activity);
    }

    public PermissionManager permissions(List<String> permissions) {
        // Calls add up, and a name passed twice is kept twice.
        this.permissions.addAll(permissions);
        return this;
    }

    /**
     * Starts the request. When every permission is already granted, onGranted(all, true) comes at
     * once.
     */
    public void callback(PermissionCallback callback) {
        String[] requested = permissions.toArray(new String[0]);
        if (hasPermissions(activity, requested)) {
            // The callback gets a copy of the list, so changes it makes don't reach this builder.
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.requested = requested;
        fragment.callback = callback;
        // The fragment has no view and is added by tag; commitAllowingStateLoss lets the add go
        // through even after the activity's state was saved.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    public static boolean hasPermissions(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first missing permission. An empty array gives true, so an empty
            // request answers onGranted at once.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens this app's details page in the system settings.
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Asks the system when it is created and removes itself once the answer is in.
     */
    public static class RequestFragment extends Fragment {
        /**
         * These are set directly before the fragment is added and are not kept in arguments. A
         * fragment re-created by the system has both null, so it asks nothing and drops any
         * result.
         */
        String[] requested;
        PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (requested != null) {
                requestPermissions(requested, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean alwaysDenied = false;
            for (int i = 0; i < permissions.length; i++) {
                // A permission with no matching grant result, as when the result arrays are empty,
                // counts as denied.
                if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                    // Becomes true as soon as one denied permission has no rationale to show. For
                    // example, A denied with a rationale and B denied without one gives true.
                    alwaysDenied |= !shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            // The fragment removes itself before answering, whichever way the request went.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (!denied.isEmpty()) {
                callback.onDenied(denied, alwaysDenied);
            }
            if (!granted.isEmpty()) {
                // allGranted is true only when nothing was denied. Granted [A] and denied [B]
                // gives onDenied([B], …) and then onGranted([A], false).
                callback.onGranted(granted, denied.isEmpty());
            }
        }
    }
}
