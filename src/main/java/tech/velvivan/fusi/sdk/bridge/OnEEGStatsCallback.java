/*
 * JNA callback delivering a device's band powers by reference.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnEEGStatsCallback extends Callback {
    void invoke(String deviceId, EEGStats.ByReference stats);
}
