package com.sysavan.react.opentok;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tracks pending runtime-permission requests by request code and sends each activity permission
 * result back to the matching request's success or error callback.
 */
public class RNPermissionHelper implements PermissionListener {
    public enum ErrorStatus {
        PERMISSIONS_DENIED,
        GENERAL_ERROR
    }

    /// The react context.
    private final ReactApplicationContext appContext;

    /// Requests dictionary.
    private final HashMap<Integer, RNPermissionHelperRequest> requests;

    /// Default RNPermissionHelper constructor.
    /// @param context The react context (from your module).
    public RNPermissionHelper(ReactApplicationContext context) {
        appContext = context;
        requests = new HashMap<Integer, RNPermissionHelperRequest>();
    }

    /// Permission aware activity.
    private PermissionAwareActivity getPermissionAwareActivity() {
        // Throws instead of returning null; requestMultiplePermissions catches the
        // IllegalStateException and reports it as GENERAL_ERROR.
        Activity activity = appContext.getCurrentActivity();

        if (activity == null) {
            throw new IllegalStateException("Tried to use permissions API while not attached to an Activity.");
        } else if (!(activity instanceof PermissionAwareActivity)) {
            throw new IllegalStateException("Tried to use permissions API but the host Activity doesn't implement PermissionAwareActivity.");
        }

        return (PermissionAwareActivity) activity;
    }

    /// Request multiple permissions.
    /// @param perms The target permissions.
    /// @param req A RN request wrapper.
    /// @return True if already had permissions, else False.
    private boolean requestMultiplePermissions(String[] perms, RNPermissionHelperRequest req) {
        // Below API 23 permissions are granted at install time, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            List<String> missingPerms = new ArrayList<String>();
            Context context = appContext.getBaseContext();

            for (String perm : perms) {
                // Only permissions not yet granted are collected. If camera is granted and
                // microphone is not, only microphone is requested.
                if (context.checkPermission(perm, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    missingPerms.add(perm);
                }
            }

            if (missingPerms.size() == 0) {
                return true;
            }

            try {
                // The request is registered before the activity is asked, so the later result can
                // find it by code. If asking throws, the entry is removed again.
                requests.put(req.requestCode, req);
                PermissionAwareActivity currentActivity = getPermissionAwareActivity();
                currentActivity.requestPermissions(missingPerms.toArray(new String[0]), req.requestCode, this);
            } catch (IllegalStateException e) {
                // getPermissionAwareActivity can throw illegalstateexception
                if (requests.containsKey(req.requestCode)) {
                    requests.remove(req.requestCode);
                }

                req.error(ErrorStatus.GENERAL_ERROR, e);
            }

            // False means the outcome arrives later, through onRequestPermissionsResult or
            // req.error. The caller must not report success.
            return false;
        }
    }

    /// Check if we have a single permission.
    /// @param perm Target permission.
    /// @return True if already had permission, else False.
    private boolean hasPermission(String perm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            Context context = appContext.getBaseContext();
            return context.checkPermission(perm, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /// Check if we have multiple permissions.
    /// @param perms Target permissions.
    /// @return True if already had permission, else False.
    private boolean hasPermissions(String[] perms) {
        for (String perm : perms) {
            if (!hasPermission(perm)) {
                return false;
            }
        }

        return true;
    }

    /// Starting point for a permission request operation.
    /// @param req A RN request wrapper.
    public void checkPermissions(RNPermissionHelperRequest req) {
        // Both branches finish the request, so its map entry is dropped before success is
        // reported.
        if (hasPermissions(req.permissions)) {
            if (requests.containsKey(req.requestCode)) {
                requests.remove(req.requestCode);
            }

            req.success();
        } else if (requestMultiplePermissions(req.permissions, req)) {
            if (requests.containsKey(req.requestCode)) {
                requests.remove(req.requestCode);
            }

            req.success();
        }
    }

    /// Check if permissions have been denied.
    /// @param permissions Target permissions.
    /// @param grantResults Results.
    /// @param req A RN request wrapper.
    private boolean permissionsDenied(String[] permissions, int[] grantResults, RNPermissionHelperRequest req)
    {
        PermissionAwareActivity currentActivity = getPermissionAwareActivity();

        // grantResults is read with the same index as permissions, so the two arrays must be the
        // same length.
        for (int i = 0, size = permissions.length; i < size; i++) {
            String perm = permissions[i];

            if (grantResults[i] == PackageManager.PERMISSION_DENIED)
            {
                if (currentActivity == null)
                {
                    throw new IllegalStateException("Can't show rationale dialog for null Activity");
                }
                else if (!currentActivity.shouldShowRequestPermissionRationale(perm))
                {
                    // The system will not show a rationale here, so the final message is shown and
                    // the request ends with PERMISSIONS_DENIED.
                    showRationaleAlertDialog(req.permAskFinal, false, req);
                    return true;
                }
                // Show alert dialog if user doesn't allow permissions for camera, microphone or internet.
                else if (Manifest.permission.RECORD_AUDIO.equals(perm) ||
                        Manifest.permission.CAMERA.equals(perm) ||
                        Manifest.permission.INTERNET.equals(perm)
                )
                {
                    // For camera, microphone or internet, permAsk is shown and the request is
                    // retried once the user confirms.
                    showRationaleAlertDialog(req.permAsk, true, req);
                    return true;
                }
            }
        }

        // A denied permission that matches neither case is passed over. The caller then re-runs
        // checkPermissions, which asks again for whatever is still missing.
        return false;
    }

    /// Show a rationale alert dialog.
    /// @param message Message to show the user.
    /// @param attemptReopenPerms Should we just attempt to open this request again?
    /// @param req A RN request wrapper.
    private void showRationaleAlertDialog(String message, final boolean attemptReopenPerms, final RNPermissionHelperRequest req)
    {
        Activity currentActivity = (Activity) getPermissionAwareActivity();

        if (currentActivity == null)
        {
            throw new IllegalStateException("Can't show rationale dialog for null Activity");
        }

        // The dialog cannot be cancelled, so its one button is the only way out, and that button
        // always either retries or reports the error.
        new AlertDialog.Builder(currentActivity)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (attemptReopenPerms) {
                            // The retry keeps the same request code, so the existing map entry is
                            // reused.
                            checkPermissions(req);
                        } else {
                            if (requests.containsKey(req.requestCode)) {
                                requests.remove(req.requestCode);
                            }

                            req.error(ErrorStatus.PERMISSIONS_DENIED, null);
                        }
                    }
                })
                .create()
                .show();
    }

    /// Permission request result.
    /// @param requestCode The request ID.
    /// @param permissions Target permissions.
    /// @param grantResults The results.
    /// @return False if permissions were denied, else True.
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == requestCode) {
            // Codes not in the map, or from requests already finished, are ignored and answered
            // with true.
            RNPermissionHelperRequest req = requests.get(requestCode);

            if (req == null) {
                // The request does not exist.
                return true;
            }

            // While the rationale dialog is open, the request stays unresolved until its button is
            // pressed.
            if (permissionsDenied(permissions, grantResults, req)) {
                // Prevent forward progress.
                return false;
            }

            // grantResults is not trusted directly. A new check succeeds if everything is now
            // granted, and otherwise asks again for the missing permissions.
            checkPermissions(req);
        }

        return true;
    }

    void handleError(ErrorStatus error, Exception e) {}
}
