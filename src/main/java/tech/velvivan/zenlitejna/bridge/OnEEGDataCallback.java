/*
 * Native code calls invoke with a device id and an EEGPacket pointer.
 */
package tech.velvivan.zenlitejna.bridge;

import com.sun.jna.Callback;

public interface OnEEGDataCallback extends Callback {
   void invoke(String deviceId, EEGPacket.EEGPacketByReference packet);
}
