/*
 * Native callback reporting a device's contact state as an int.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

public interface OnContactStateChangeCallback extends Callback {
    void invoke(String deviceId, int state);
}
