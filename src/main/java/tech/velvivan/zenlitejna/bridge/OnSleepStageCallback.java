/*
 * JNA callback delivering a sleep stage, its confidence and drowsiness per device.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Callback;

public interface OnSleepStageCallback extends Callback {
   void invoke(String deviceId, int stage, float confidence, float drowsiness);
}
