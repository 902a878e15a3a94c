// Stand-in for PrivacySentry's privacy proxy (com.yl.lib, not served): each call passes straight
// through to the Android call it guards. See README.
package com.yl.lib.privacy_proxy;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.util.List;

public class PrivacyProxyCall {
    public static class Proxy {
        public static List<ScanResult> getScanResults(WifiManager manager) {
            return manager.getScanResults();
        }

        public static List<WifiConfiguration> getConfiguredNetworks(WifiManager manager) {
            return manager.getConfiguredNetworks();
        }

        public static String getSSID(WifiInfo info) {
            return info.getSSID();
        }

        public static String getBSSID(WifiInfo info) {
            return info.getBSSID();
        }
    }
}
