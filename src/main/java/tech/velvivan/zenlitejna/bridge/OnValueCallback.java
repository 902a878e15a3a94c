/*
 * JNA callback delivering a single float value for a device id.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Callback;

public interface OnValueCallback extends Callback {
   void invoke(String deviceId, float value);
}
