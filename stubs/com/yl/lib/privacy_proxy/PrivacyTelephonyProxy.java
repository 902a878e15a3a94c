// Stand-in for PrivacySentry's privacy proxy (com.yl.lib, not served): each call passes straight
// through to the Android call it guards. See README.
package com.yl.lib.privacy_proxy;

import android.telephony.TelephonyManager;

public class PrivacyTelephonyProxy {
    public static class TelephonyProxy {
        public static String getSimOperator(TelephonyManager manager) {
            return manager.getSimOperator();
        }

        public static int getSimState(TelephonyManager manager) {
            return manager.getSimState();
        }
    }
}
