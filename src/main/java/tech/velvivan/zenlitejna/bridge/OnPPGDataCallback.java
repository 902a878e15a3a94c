/*
 * Callback receiving a device id and a pointer to PPGData.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Callback;

public interface OnPPGDataCallback extends Callback {
   void invoke(String deviceId, PPGData.PPGDataByReference data);
}
