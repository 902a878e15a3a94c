/*
 * Native callback carrying a device id and its meditation value.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

public interface OnMeditationCallback extends Callback {
    void invoke(String deviceId, float meditation);
}
