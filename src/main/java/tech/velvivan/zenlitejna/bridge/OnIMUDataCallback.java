/*
 * Callback receiving a device id and a pointer to IMUData.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Callback;

public interface OnIMUDataCallback extends Callback {
   void invoke(String deviceId, IMUData.IMUDataByReference data);
}
