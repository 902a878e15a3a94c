/*
 * JNA callback delivering a device's new connectivity as an int.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnConnectionChangeCallback extends Callback {
    void invoke(String deviceId, int connectivity);
}
