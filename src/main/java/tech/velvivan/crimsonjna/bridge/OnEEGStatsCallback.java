/*
 * Native callback passing a device's band-power stats by reference.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

public interface OnEEGStatsCallback extends Callback {
    void invoke(String deviceId, BrainWaveStats.ByReference stats);
}
