// Stand-in for QMUI's device helper (served only as an AAR that reads its own R). See README.
package com.qmuiteam.qmui.util;

import android.os.Build;

public class QMUIDeviceHelper {
    public static boolean isMIUI() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }
}
