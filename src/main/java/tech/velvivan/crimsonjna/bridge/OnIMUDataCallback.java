/*
 * Native callback passing a device's IMU sample structure by reference.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

public interface OnIMUDataCallback extends Callback {
    void invoke(String deviceId, ImuData.ByReference imuData);
}
