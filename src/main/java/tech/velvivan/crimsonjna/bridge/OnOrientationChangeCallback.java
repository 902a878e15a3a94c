/*
 * Native callback reporting a device's orientation as an int code.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

public interface OnOrientationChangeCallback extends Callback {
    void invoke(String deviceId, int orientation);
}
