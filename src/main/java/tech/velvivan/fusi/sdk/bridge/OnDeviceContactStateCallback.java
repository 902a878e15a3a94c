/*
 * JNA callback delivering a device's contact state as an int.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnDeviceContactStateCallback extends Callback {
    void invoke(String deviceId, int state);
}
