package com.branozo.onesdk.platform.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission check and request for the game. The activity forwards its
 * onRequestPermissionsResult here; the result goes to the listener.
 */
public class PermissionHelper {

    /** Request code of this helper's permission requests. */
    public static final int REQUEST_CODE = 3001;

    private Activity _activity;
    private RequestPermissionListener _listener;

    public PermissionHelper(Activity activity, RequestPermissionListener listener) {
        _activity = activity;
        _listener = listener;
    }

    /**
     * @return the permissions of the list that are not granted yet
     */
    public List<String> checkPermission(List<String> permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(_activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Asks Android for the missing permissions of the list. When none is missing the listener
     * is answered at once with code 1.
     */
    public void requestPermission(List<String> permissions) {
        List<String> missing = checkPermission(permissions);
        if (missing.isEmpty()) {
            _listener.requestComplete(1, "");
            return;
        }
        ActivityCompat.requestPermissions(_activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Answers the listener for this helper's request code only. An interrupted request (empty
     * results) counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        boolean granted = grantResults.length > 0 && denied.isEmpty();
        _listener.requestComplete(granted ? 1 : -1, TextUtils.join(",", denied));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
