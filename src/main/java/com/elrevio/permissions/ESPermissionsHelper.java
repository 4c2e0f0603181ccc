/*
 * Runs single Android runtime permission requests for an activity and reports each outcome through
 * a callback keyed by request code. dispatchPermissionRequest checks whether the permission is
 * already held: if so, it reports granted at once; otherwise requestPermission shows a rationale
 * dialog or asks the system directly, then stores the callback in a static map. The host activity
 * must forward its system permission result to onRequestPermissionsResultHelper, which looks up
 * the stored callback and passes on the first permission's result.
 */
package com.elrevio.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.elrevio.managers.LogMgr;

import java.util.HashMap;
import java.util.Map;

public class ESPermissionsHelper {
    private static final String TAG = ESPermissionsHelper.class.getSimpleName();

    public static final int PERMISSION_DENIED = PackageManager.PERMISSION_DENIED;
    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * Shared by all requests. An entry is added only when the system request is actually made, and
     * entries are never removed, so reusing a request code replaces the earlier callback.
     */
    private static Map<Integer, ESPermissionHelperCallback> callbacks = new HashMap<Integer, ESPermissionHelperCallback>();

    public interface ESPermissionHelperCallback {
        void onRequestPermissionsResult(int requestCode, String permission, int grantResult);
    }

    /**
     * True only when the permission is currently denied; any other status makes dispatch report
     * granted without asking.
     */
    private static boolean needsPermissionRequest(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PERMISSION_DENIED;
    }

    private static void requestPermission(final ESPermissionRequest permissionRequest) {
        final Activity activity = permissionRequest.getActivity();
        final String permission = permissionRequest.getPermission();
        final int requestCode = permissionRequest.getRequestCode();
        final ESPermissionHelperCallback callback = permissionRequest.getCallback();

        // get the explanation title and message if passed in
        String rationaleTitle = permissionRequest.getRationaleTitle();
        String rationaleMessage = permissionRequest.getRationaleMessage();
        boolean hasRationaleTitle = !TextUtils.isEmpty(rationaleTitle);
        boolean hasRationaleMessage = !TextUtils.isEmpty(rationaleMessage);
        // The dialog appears only if at least one of the two texts is non-empty and the platform
        // also says a rationale should be shown.
        boolean userWantsToExplainNeedForPermission = (hasRationaleTitle || hasRationaleMessage);

        // let the user see the reason for requesting this permission
        if (userWantsToExplainNeedForPermission &&
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

            if (hasRationaleTitle) {
                alertBuilder.setTitle(rationaleTitle);
            }

            if (hasRationaleMessage) {
                alertBuilder.setMessage(rationaleMessage);
            }

            alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // request the permission
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    // The callback is stored only after OK, so Cancel reports denied directly and
                    // leaves no map entry.
                    callbacks.put(requestCode, callback);
                }
            });

            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // simulate permission request result
                    callback.onRequestPermissionsResult(requestCode, permission, PERMISSION_DENIED);
                    LogMgr.warn(TAG, "User didn't grant permission = " + permission);
                }
            });

            AlertDialog dialog = alertBuilder.create();
            dialog.show();
        }
        else {
            // request the permission
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            callbacks.put(requestCode, callback);
        }
    }

    public static void dispatchPermissionRequest(ESPermissionRequest permissionRequest) {
        final Activity activity = permissionRequest.getActivity();
        final String permission = permissionRequest.getPermission();
        final int requestCode = permissionRequest.getRequestCode();
        final ESPermissionHelperCallback callback = permissionRequest.getCallback();

        if (needsPermissionRequest(activity, permission)) {
            requestPermission(permissionRequest);
        }
        else {
            // simulate permission request result
            callback.onRequestPermissionsResult(requestCode, permission, PERMISSION_GRANTED);
        }
    }

    public static void onRequestPermissionsResultHelper(int requestCode,
                                                        String[] permissions,
                                                        int[] grantResults)
    {
        ESPermissionHelperCallback callback = callbacks.get(requestCode);
        if (null != callback) {
            // An empty results array is treated as the user cancelling the prompt, and the
            // callback then gets denied with an empty permission name. Otherwise only index 0 is
            // read, which matches the single-permission requests made here.
            boolean requestWasCancelledByUser = (grantResults.length <= 0);
            final int grantResult = (requestWasCancelledByUser) ? PERMISSION_DENIED : grantResults[0];
            final String permission = (requestWasCancelledByUser) ? "" : permissions[0];
            callback.onRequestPermissionsResult(requestCode, permission, grantResult);
        }
        else {
            // Reached when this request code was never stored, for example a result for a request
            // that did not pass through requestPermission.
            LogMgr.error(TAG, "Permission requested but callback is undefined!");
        }
    }

}
