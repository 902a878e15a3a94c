/*
 * Callback receiving a device id and a pointer to EEGStats.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Callback;

public interface OnEEGStatsCallback extends Callback {
   void invoke(String deviceId, EEGStats.EEGStatsByReference stats);
}
