/*
 * JNA callback delivering meditation with median and lq values per device.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Callback;

public interface OnMeditationCallback extends Callback {
   void invoke(String deviceId, float meditation, float median, float lq);
}
