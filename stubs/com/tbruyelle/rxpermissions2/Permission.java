// Stand-in for RxPermissions (not served). See README.
package com.tbruyelle.rxpermissions2;

/** The answer for one permission, or for several combined. */
public class Permission {
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
