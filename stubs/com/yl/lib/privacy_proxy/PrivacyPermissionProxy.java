// Stand-in for PrivacySentry's privacy proxy (com.yl.lib, not served): each call passes straight
// through to the Android call it guards. See README.
package com.yl.lib.privacy_proxy;

import android.app.Activity;

public class PrivacyPermissionProxy {
    public static class Proxy {
        public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
