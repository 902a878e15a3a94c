/*
 * JNA callback delivering one meditation value for a device id.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnMeditationCallback extends Callback {
    void invoke(String deviceId, double meditation);
}
