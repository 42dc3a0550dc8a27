package com.branozo.onesdk.platform.permission;

/**
 * Result of {@link PermissionHelper#requestPermission}.
 */
public interface RequestPermissionListener {

    /**
     * @param code 1 when every requested permission is granted, -1 otherwise
     * @param msg the permissions still denied, joined with "," ("" when none)
     */
    void requestComplete(int code, String msg);
}
