/*
 * JNA callback delivering an integer error code for a device id.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnErrorCallback extends Callback {
    void invoke(String deviceId, int code);
}
