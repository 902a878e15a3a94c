// Stand-in for PrivacySentry's privacy proxy (com.yl.lib, not served): each call passes straight
// through to the Android call it guards. See README.
package com.yl.lib.privacy_proxy;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class PrivacyProxyCallJava {
    public static boolean isWifiEnabled(WifiManager manager) {
        return manager.isWifiEnabled();
    }

    public static int getIpAddress(WifiInfo info) {
        return info.getIpAddress();
    }
}
